/*
 * Shows one uploaded homework photo in a zoomable view, with a reminder panel that reflects the
 * upload state. loadImage picks what to display from uploadState, and onHandleEvent moves
 * uploadState forward as upload events for the same imageId arrive. On success the result JSON
 * held in dataSource becomes an AIResultBean in parseData, which draws a stroked rectangle on a
 * copy of the photo for each form whose judge is not 2. Retake and delete taps go to the
 * PlaybackListener given to setListener, together with imageId.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.base.BaseDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.bean.AIResultBean;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.util.List;

import app.common.util.json.JsonUtils;

public class HWDrawResultFragment extends BaseDrawPictureFragment {

    private View uploadRemindLayout;
    private TextView infoView;
    private TextView titleView;
    private TextView retakeView;
    private TextView deleteView;

    /**
     * Number shown in the result title; parseData adds one per boxed form, and in loadImage's
     * success branch it is then overwritten with image.quality.
     */
    private int questionCount = 0;

    /**
     * Optional; every use is null-checked, so without a listener a tap only hides the panel on
     * delete.
     */
    private PlaybackListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.upload_hw_viewpager_layout;

    }

    @Override
    public void bindViews(View view) {
        super.bindViews(view);
        uploadRemindLayout = view.findViewById(R.id.upload_remind_layout);
        titleView = view.findViewById(R.id.tv_title);
        infoView = view.findViewById(R.id.tv_info);
        retakeView = view.findViewById(R.id.tv_retake);
        deleteView = view.findViewById(R.id.tv_delete);

        // Both buttons are routed to this fragment's onClick, which tells them apart by view id.
        retakeView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
    }

    @Override
    public void loadImage() {
        // Without a path nothing is loaded and the zoom view keeps whatever it had.
        if (Utils.isStringEmpty(imagePath)) {
            return;
        }

        bitmap = BitmapLoader.loadBitmap(imagePath);

        if (bitmap != null) {
            // While uploading, the panel is hidden and the plain decoded photo is shown.
            if ("upload_waiting".equals(uploadState)
                    || "upload_going".equals(uploadState)) {
                uploadRemindLayout.setVisibility(View.GONE);
                scaleView.setImage(ImageSource.bitmap(bitmap));
            } else if ("upload_failed".equals(uploadState)) {
                showNetworkError();
                scaleView.setImage(ImageSource.bitmap(bitmap));
            } else if ("upload_unidentifiable".equals(uploadState)) {
                showUnidentifiable();
                scaleView.setImage(ImageSource.bitmap(bitmap));
            } else if ("upload_succeed".equals(uploadState) && dataSource != null) {
                parseData();
                questionCount = image.quality;
                showRecognizeResult();
            } else {
                // Unknown state: the view loads from the path instead of using the decoded bitmap.
                scaleView.setImage(ImageSource.uri(imagePath));
            }
        } else {
            // Decoding failed, so the view is left to load the file itself from its path.
            scaleView.setImage(ImageSource.uri(imagePath));
        }
    }

    private void showNetworkError() {
        titleView.setText("");
        infoView.setText("可能是网络问题");
        // The padding variant of the background is used only for the network-error case.
        retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent_padding);
        retakeView.setText("");
        uploadRemindLayout.setVisibility(View.VISIBLE);
    }

    private void showRecognizeResult() {
        titleView.setText(JsonUtils.newBuilder("").append(questionCount).append("").toString());
        infoView.setText("未识别题目可能是题型不支持或者照片模糊、倾斜导致");
        retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent);
        retakeView.setText("");
        uploadRemindLayout.setVisibility(View.VISIBLE);
    }

    private void showUnidentifiable() {
        titleView.setText("无可识别题型");
        infoView.setText("可能是照片模糊、倾斜、光线过暗导致");
        retakeView.setBackgroundResource(R.drawable.around_corner_white_transparent);
        retakeView.setText("");
        uploadRemindLayout.setVisibility(View.VISIBLE);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The retake button has two roles: after a failed upload it asks for the same image to be
        // uploaded again, otherwise it asks for a new photo.
        if (R.id.tv_retake == id) {
            if (listener != null) {
                if ("upload_failed".equals(uploadState)) {
                    listener.onUploadAgain(imageId);
                } else {
                    listener.onRetakeImage(imageId);
                }
            }
        } else if (R.id.tv_delete == id) {
            // The panel is hidden even when no listener is set.
            uploadRemindLayout.setVisibility(View.GONE);
            if (listener != null) {
                listener.onDeleteImage(imageId);
            }
        }
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        Object object = eventMessage.mObject;
        if (object == null) {
            return;
        }

        if (!(object instanceof Image)) {
            return;
        }

        Image image = (Image) object;
        long imageId = image.imageId;
        // Events are broadcast to every page, so only those carrying an Image with this page's
        // imageId are handled.
        if (this.imageId != imageId) {
            return;
        }

        switch (eventMessage.mEvent) {
            case 77013:
                startScanAnimation();
                break;

            case 77014:
                stopScanAnimation();
                uploadState = "upload_succeed";
                // The result JSON arrives in image.errorMessage; it is stored as dataSource so
                // parseData can turn it into an AIResultBean.
                setDataSource(image.errorMessage);
                parseData();
                showRecognizeResult();
                break;

            case 77016:
                stopScanAnimation();
                uploadState = "upload_failed";
                showNetworkError();
                break;

            case 77023:
                stopScanAnimation();
                uploadState = "upload_unidentifiable";
                showUnidentifiable();
                break;

            default:
                break;
        }
    }

    @Override
    public void parseData() {
        if (dataSource == null) {
            return;
        }

        if (dataSource instanceof String) {
            // The parsed bean replaces the string, so later calls skip parsing; any other non-null
            // value is cast as an AIResultBean.
            dataSource = parseResult((String) dataSource);
        }

        AIResultBean resultBean = (AIResultBean) dataSource;
        List<AIResultBean.FormsBean> forms = resultBean.forms;

        bitmap = BitmapLoader.loadBitmap(imagePath);

        if (bitmap != null && forms != null) {
            // Canvas needs a mutable bitmap, so drawing happens on an ARGB_8888 copy and the
            // loaded bitmap stays unchanged.
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            paint = new Paint();
            Canvas canvas = new Canvas(mutableBitmap);
            for (int i = 0; i < forms.size(); i++) {
                // Forms with judge 2 get no box and are not counted; for judges [1, 2, 0], two
                // rectangles are drawn and questionCount grows by 2.
                if (forms.get(i).judge != 2) {
                    questionCount++;

                    AIResultBean.FormsBean.BoxBean boxBean = forms.get(i).box;
                    int x = boxBean.left;
                    int y = boxBean.top;
                    int w = boxBean.width;
                    int h = boxBean.height;

                    // 保存画布状态
                    canvas.save();
                    // 绘制矩形
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    // Box values are pixel offsets in the bitmap; left 10 and width 50 give a
                    // rectangle from x 10 to x 60.
                    canvas.drawRect(x, y, x + w, y + h, paint); // 空心矩形
                    // 恢复到没有绘制之前的压栈状态
                    canvas.restore();
                }
            }
            scaleView.setImage(ImageSource.bitmap(mutableBitmap));
        } else {
            // Reached when the photo cannot be decoded or the result has no forms list.
            scaleView.setImage(ImageSource.uri(imagePath));
        }
    }

    public AIResultBean parseResult(String data) {
        return JsonUtils.fromJson(data, AIResultBean.class);
    }
}
