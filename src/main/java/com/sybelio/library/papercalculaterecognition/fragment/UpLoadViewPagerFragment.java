/*
 * Shows one uploaded paper photo as a zoomable page and keeps its upload state on screen. The host
 * sets the path, picture id, status, mode and any earlier recognition result before the view is
 * made, and onCreateView picks the image and prompt from that status. After onViewCreated
 * registers for upload events, onHandleEvent matches each event to this page's picture id. It then
 * moves the page between scanning, succeeded, failed and unidentifiable, drawing result boxes on a
 * copy of the photo. The retake and delete buttons hand the picture id back through the callback.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.AIResultBean;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.util.List;

public class UpLoadViewPagerFragment extends Fragment implements View.OnClickListener, EventCenterManager.OnHandleEventListener {

    private String imagePath;
    private ImageView scanPhotoView;
    private SubsamplingScaleImageView scaleImageView;
    private ObjectAnimator translateAnimator;
    private long pictureId;
    /**
     * Holds one of the TAG_UPLOAD_ values, or null if never set; the setter gives the starting
     * value, events overwrite it, and onClick reads it to choose between retrying and retaking.
     */
    private String status;
    private static final String TAG_UPLOAD_GOING = "upload_going";
    private static final String TAG_UPLOAD_SUCCEED = "upload_succeed";
    private static final String TAG_UPLOAD_FAILED = "upload_failed";
    private static final String TAG_UPLOAD_UNIDENTIFIABLE = "upload_unidentifiable";
    private static final String TAG_UPLOAD_WAITING = "upload_waiting";
    private View rootView;
    private PlaybackListener uploadCallback;
    /**
     * onCreateView draws only an AIResultBean or an Image here; a result of any other type leaves
     * the success branch without setting an image.
     */
    private Object recognitionResult;
    private Bitmap originalBitmap;
    private Bitmap markedBitmap;
    private TextView titleView;
    private Paint paint;
    private int recognizedCount = 0; // 0:0题 1:1题...
    private View remindLayout;
    private TextView infoView;
    private TextView retakeView;
    private TextView deleteView;
    /**
     * Id from the latest end-of-upload event, recorded by every page whether or not it matches;
     * event 77023 carries no id of its own and is matched against this, so it is ignored while
     * this is still null.
     */
    private Long targetPictureId;
    private int questionNumber;
    /**
     * The value "2" turns off the scan sweep in startScanAnimation.
     */
    private String mode;

    /**
     * Decodes the photo again and copies it into a mutable ARGB_8888 bitmap, because a Canvas can
     * only draw on a mutable one; the original stays unmarked. Each form whose judge is not 2 adds
     * one to recognizedCount and gets a 2px outline. If decoding fails or forms is null, the plain
     * photo is shown by URI and the count is unchanged.
     */
    private void drawResultBoxes(AIResultBean resultBean) {
        List<AIResultBean.FormsBean> forms = resultBean.forms;
        originalBitmap = BitmapLoader.loadBitmap(imagePath);
        if (null != originalBitmap && null != forms) {
            markedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            paint = new Paint();
            Canvas canvas = new Canvas(markedBitmap);
            for (int i = 0; i < forms.size(); i++) {
                int judge = forms.get(i).judge;
                // Example: judges [0, 2, 1] draw two boxes and add 2 to recognizedCount.
                if (judge != 2) { //已识别
                    recognizedCount++;
                    AIResultBean.FormsBean.BoxBean boxBean = forms.get(i).box;
                    int left = boxBean.left;
                    int top = boxBean.top;
                    int width = boxBean.width;
                    int height = boxBean.height;
                    // The box is stored as origin plus size, so the corners are derived: left 10,
                    // top 20, width 100, height 50 gives right 110 and bottom 70 in bitmap pixels.
                    int right = left + width;
                    int bottom = top + height;
                    canvas.save();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2f);
                    canvas.drawRect(left, top, right, bottom, paint);
                    canvas.restore();
                }
            }
            scaleImageView.setImage(ImageSource.bitmap(markedBitmap));
        } else {
            scaleImageView.setImage(ImageSource.uri(imagePath));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan sweep repeats without end; it must not outlive the page.
        if (translateAnimator != null) {
            translateAnimator.cancel();
        }
        // These ids must match those added in onViewCreated; any id left registered keeps this
        // fragment in the event center, which would still call its handlers after destruction.
        EventCenterManager.deleteEventListener(77013, this);
        EventCenterManager.deleteEventListener(77014, this);
        EventCenterManager.deleteEventListener(77015, this);
        EventCenterManager.deleteEventListener(77016, this);
        EventCenterManager.deleteEventListener(77018, this);
        EventCenterManager.deleteEventListener(77023, this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are added once the view exists because every handler writes to views found in
        // onCreateView.
        EventCenterManager.addEventListener(77013, this);
        EventCenterManager.addEventListener(77014, this);
        EventCenterManager.addEventListener(77015, this);
        EventCenterManager.addEventListener(77016, this);
        EventCenterManager.addEventListener(77018, this);
        EventCenterManager.addEventListener(77023, this);
    }

    /**
     * Creates the animator on the first call only and reuses it afterwards, so the travel distance
     * comes from the root height at that first call. Example: a root 800px high sweeps the scan
     * image from 0 to 820px over 3000 ms, then jumps back to the top and repeats until it is ended
     * or cancelled.
     */
    public void startScanAnimation() {
        if ("2".equals(mode)) {
            return;
        }
        scanPhotoView.setVisibility(View.VISIBLE);
        if (translateAnimator == null) {
            translateAnimator = ObjectAnimator.ofFloat(scanPhotoView, "translationY", 0f, rootView.getHeight() + 20);
            translateAnimator.setDuration(3000);
            translateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            translateAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        translateAnimator.start();
    }

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }

    public void setPictureId(long pictureId) {
        this.pictureId = pictureId;
    }

    public void setUploadCallback(PlaybackListener uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    public void setRecognitionResult(Object recognitionResult) {
        this.recognitionResult = recognitionResult;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tv_retake == id) {
            if (uploadCallback != null) {
                // In the failed state the same picture is sent again; in every other state the
                // user is asked to take it again.
                if (TAG_UPLOAD_FAILED.equals(status)) {
                    uploadCallback.onUploadAgain(pictureId);
                } else {
                    uploadCallback.onRetakeImage(pictureId);
                }
            }
        } else if (R.id.tv_delete == id) {
            // The prompt is hidden before the callback, so it is gone even when no callback is
            // set.
            remindLayout.setVisibility(View.GONE);
            if (uploadCallback != null) {
                uploadCallback.onDeleteImage(pictureId);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.upload_viewpager_layout, container, false);
        scaleImageView = rootView.findViewById(R.id.scale_imageview);
        scanPhotoView = rootView.findViewById(R.id.iv_paper_scan_photo);
        remindLayout = rootView.findViewById(R.id.upload_remind_layout);
        titleView = rootView.findViewById(R.id.tv_title);
        infoView = rootView.findViewById(R.id.tv_info);
        retakeView = rootView.findViewById(R.id.tv_retake);
        deleteView = rootView.findViewById(R.id.tv_delete);
        retakeView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        // With an empty path no image is set at all and the bare layout is returned.
        if (!Utils.isStringEmpty(imagePath)) {
            originalBitmap = BitmapLoader.loadBitmap(imagePath);
            if (null != originalBitmap) {
                // Waiting and uploading pages show only the photo; the scan sweep starts later, on
                // event 77013.
                if (TAG_UPLOAD_WAITING.equals(status) || TAG_UPLOAD_GOING.equals(status)) {
                    remindLayout.setVisibility(View.GONE);
                    scaleImageView.setImage(ImageSource.bitmap(originalBitmap));
                } else if (TAG_UPLOAD_FAILED.equals(status)) {
                    titleView.setText("");
                    infoView.setText("\u53ef\u80fd\u662f\u7f51\u7edc\u95ee\u9898");
                    retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent_padding);
                    retakeView.setText("");
                    scaleImageView.setImage(ImageSource.bitmap(originalBitmap));
                    remindLayout.setVisibility(View.VISIBLE);
                } else if (TAG_UPLOAD_UNIDENTIFIABLE.equals(status)) {
                    titleView.setText("\u65e0\u53ef\u8bc6\u522b\u9898\u578b");
                    infoView.setText("\u53ef\u80fd\u662f\u7167\u7247\u6a21\u7cca\u3001\u503e\u659c\u3001\u5149\u7ebf\u8fc7\u6697\u5bfc\u81f4");
                    retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent);
                    retakeView.setText("");
                    remindLayout.setVisibility(View.VISIBLE);
                    scaleImageView.setImage(ImageSource.bitmap(originalBitmap));
                } else if (TAG_UPLOAD_SUCCEED.equals(status)) {
                    // Without a result the photo is shown by URI and the prompt keeps its layout
                    // default visibility.
                    if (null == recognitionResult) {
                        scaleImageView.setImage(ImageSource.uri(imagePath));
                    } else {
                        if (recognitionResult instanceof AIResultBean) {
                            drawResultBoxes((AIResultBean) recognitionResult);
                            // The title here shows the question number given by the host, whereas
                            // the live success event shows recognizedCount.
                            titleView.setText("" + questionNumber + "");
                            infoView.setText("\u672a\u8bc6\u522b\u9898\u76ee\u53ef\u80fd\u662f\u9898\u578b\u4e0d\u652f\u6301\u6216\u8005\u7167\u7247\u6a21\u7cca\u3001\u503e\u659c\u5bfc\u81f4");
                        } else if (recognitionResult instanceof Image) {
                            Image imageInfo = (Image) recognitionResult;
                            titleView.setText("" + imageInfo.quality + "");
                            infoView.setText("\u672a\u8bc6\u522b\u9898\u76ee\u53ef\u80fd\u662f\u5b57\u8ff9\u4e0d\u6e05\u6216\u8005\u7167\u7247\u6a21\u7cca\u3001\u503e\u659c\u5bfc\u81f4");
                            scaleImageView.setImage(ImageSource.bitmap(originalBitmap));
                        }
                        retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent);
                        retakeView.setText("");
                        remindLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null or unknown status just shows the photo.
                    scaleImageView.setImage(ImageSource.uri(imagePath));
                }
            } else {
                // If decoding fails, the image view is left to load the path itself.
                scaleImageView.setImage(ImageSource.uri(imagePath));
            }
        }
        return rootView;
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        // Every page receives every event, so each case first compares the payload's id with this
        // page's pictureId. For 77013, 77016 and 77018 the payload is unboxed from a Long, and
        // 77015 casts it to Long.
        switch (message.mEvent) {
            // 上传中
            case 77013: {
                long pictureId = (long) message.mObject;
                if (this.pictureId == pictureId) {
                    startScanAnimation();
                }
                break;
            }
            // 上传成功
            case 77014: {
                // A success payload is either an AIResultBean matched by pictureId or an Image
                // matched by imageId; only the AIResultBean path redraws the photo with boxes.
                if (message.mObject instanceof AIResultBean) {
                    AIResultBean resultBean = (AIResultBean) message.mObject;
                    if (this.pictureId == resultBean.pictureId) {
                        status = TAG_UPLOAD_SUCCEED;
                        drawResultBoxes(resultBean);
                        // Read after drawResultBoxes, which has just added this result's
                        // recognized forms to the count.
                        titleView.setText("" + recognizedCount + "");
                        infoView.setText("\u672a\u8bc6\u522b\u9898\u76ee\u53ef\u80fd\u662f\u9898\u578b\u4e0d\u652f\u6301\u6216\u8005\u7167\u7247\u6a21\u7cca\u3001\u503e\u659c\u5bfc\u81f4");
                        retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent);
                        retakeView.setText("");
                        remindLayout.setVisibility(View.VISIBLE);
                    }
                } else if (message.mObject instanceof Image) {
                    Image imageInfo = (Image) message.mObject;
                    if (this.pictureId == imageInfo.imageId) {
                        status = TAG_UPLOAD_SUCCEED;
                        titleView.setText("" + imageInfo.quality + "");
                        infoView.setText("\u672a\u8bc6\u522b\u9898\u76ee\u53ef\u80fd\u662f\u5b57\u8ff9\u4e0d\u6e05\u6216\u8005\u7167\u7247\u6a21\u7cca\u3001\u503e\u659c\u5bfc\u81f4");
                        retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent);
                        retakeView.setText("");
                        remindLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            // 上传失败
            case 77016: {
                long pictureId = (long) message.mObject;
                if (this.pictureId == pictureId) {
                    status = TAG_UPLOAD_FAILED;
                    titleView.setText("");
                    infoView.setText("\u53ef\u80fd\u662f\u7f51\u7edc\u95ee\u9898");
                    retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent_padding);
                    retakeView.setText("");
                } else {
                    // Returning here keeps other pages' prompts hidden; only the matching page
                    // reaches the setVisibility below.
                    return;
                }
                remindLayout.setVisibility(View.VISIBLE);
                break;
            }
            // 上传成功但是无结果，按上一次上传结束的图片 id 匹配
            case 77023: {
                // Relies on event 77015 arriving first; otherwise targetPictureId is null or names
                // an earlier upload.
                if (targetPictureId != null && this.pictureId == targetPictureId) {
                    status = TAG_UPLOAD_UNIDENTIFIABLE;
                    titleView.setText("\u65e0\u53ef\u8bc6\u522b\u9898\u578b");
                    infoView.setText("\u53ef\u80fd\u662f\u7167\u7247\u6a21\u7cca\u3001\u503e\u659c\u3001\u5149\u7ebf\u8fc7\u6697\u5bfc\u81f4");
                    retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent);
                    retakeView.setText("");
                } else {
                    return;
                }
                remindLayout.setVisibility(View.VISIBLE);
                break;
            }
            // 上传结束
            case 77015: {
                // The Long field is compared with the long pictureId by unboxing. end() jumps the
                // sweep to its final position and stops it; only the matching page ends its
                // animation and hides the scan image.
                targetPictureId = (Long) message.mObject;
                if (pictureId == targetPictureId && translateAnimator != null) {
                    translateAnimator.end();
                    scanPhotoView.setVisibility(View.GONE);
                }
                break;
            }
            // 隐藏提示
            case 77018: {
                // Hides only the matching page's prompt and leaves its status unchanged.
                long pictureId = (long) message.mObject;
                if (this.pictureId == pictureId) {
                    remindLayout.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }
}
