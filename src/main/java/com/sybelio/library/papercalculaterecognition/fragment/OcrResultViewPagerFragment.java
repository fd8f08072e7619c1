/*
 * Shows one page image in a zoomable RectView and, once recognition results arrive, draws each
 * question's outline and judge icon onto a mutable copy of that image. The host calls the setters
 * before the view is created, so loadImage can choose between the plain bitmap and the marked one
 * built by showDetail. Broadcasts from EventCenterManager, registered in onViewCreated and removed
 * in onDestroy, start and stop the scan sweep, update uploadState, redraw with new results, and
 * ask for the marked bitmap to be written to a temporary JPEG whose path goes out as event 77041.
 * showDetail drives drawForm, which calls drawQuad and drawJudgeIcon; subclasses override drawForm
 * to change how results are marked.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sybelio.download.CacheManager;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.RectView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 单张图片显示fragment
 */

public class OcrResultViewPagerFragment extends Fragment implements View.OnClickListener, EventCenterManager.OnHandleEventListener {
    private View rootView;
    public RectView scaleImageView;  // 大图显示区域
    private ImageView scanPhotoView;   // 扫描图片动画
    private ObjectAnimator scanAnimator;  // 扫描进度条动画
    public Bitmap sourceBitmap;   // 原图
    /**
     * Set only by showDetail when both the source bitmap and forms are non-null; it is both the
     * bitmap shown and the one saveBitmapToFile writes out.
     */
    private Bitmap annotatedBitmap;     // 画了题目标记的图
    public Paint paint;
    /**
     * Boxed so it can stay null until the first event 77015 arrives; event 77023 only acts once it
     * has been set.
     */
    private Long recognizeTaskId;  // 识别的任务ID
    /**
     * Every event payload is compared with this id, so each page fragment reacts only to
     * broadcasts about its own picture.
     */
    private long imageId;      // 图片ID
    private String imagePath;
    public OcrMentalImageDetailBean detailBean;
    private String uploadState;
    /**
     * Null until showDetail reads the view state, and while it is null onCenterChanged does
     * nothing.
     */
    private PointF lastCenter;
    private float currentScale;
    /**
     * Holds the left edge of the last icon drawn; each drawJudgeIcon call recomputes it before
     * drawing.
     */
    private int markX;

    public PaperLoadingView loadingView;

    /**
     * Replaced by every showDetail call, even with null, and handed to scaleImageView again on
     * each center change.
     */
    public ArrayList<OcrMentalImageDetailBean.FormsBean> forms;

    /**
     * Empty hook that onCreateView runs after the views are bound and before loadImage.
     */
    public void setupViews() {
    }

    /**
     * Does nothing when imagePath is empty. If BitmapLoader returns null, the view is given the
     * path as a URI and decodes it itself.
     */
    public void loadImage() {
        if (!Utils.isStringEmpty(imagePath)) {
            sourceBitmap = BitmapLoader.loadBitmap(imagePath);
            if (sourceBitmap != null) {
                // Example: with uploadState "upload_going" the plain bitmap is shown even if a
                // bean is set, while with uploadState null and a bean present the marked image is
                // drawn. showDetail with fromPath false loads imagePath again and replaces
                // sourceBitmap.
                if ("upload_waiting".equals(uploadState) || "upload_going".equals(uploadState) || "upload_failed".equals(uploadState)
                        || "upload_unidentifiable".equals(uploadState) || detailBean == null) {
                    scaleImageView.setImage(ImageSource.bitmap(sourceBitmap));
                } else {
                    showDetail(detailBean, "", false);
                }
            } else {
                scaleImageView.setImage(ImageSource.uri(imagePath));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.orc_viewpager_layout, container, false);
        scaleImageView = rootView.findViewById(R.id.scale_imageview);
        scanPhotoView = rootView.findViewById(R.id.iv_paper_scan_photo);
        AppStyleManager.getInstance().setImageByRole(scanPhotoView, R.drawable.img_common_papr_camera_scan, R.drawable.img_common_papr_camera_scan_yqx);
        loadingView = rootView.findViewById(R.id.loading_view);
        setupViews();
        // Runs before the state listener below is attached, so a center change caused by the first
        // image is not reported to it.
        loadImage();
        scaleImageView.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                currentScale = newScale;
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                // Both centers must be known; on each move the current forms are passed to the
                // view again so its overlay follows the image.
                if (newCenter != null && lastCenter != null) {
                    float offsetCurrentX = newCenter.x - lastCenter.x;
                    float offsetCurrentY = newCenter.y - lastCenter.y;  // 移动之后, 中心点的偏移量
                    if (forms != null) {
                        for (int j = 0; j < forms.size(); j++) {
                            List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate = forms.get(j).coordinate;
                            if (coordinate != null) {
                                for (int i = 0; i < coordinate.size(); i++) {
                                    coordinate.get(i).x = coordinate.get(i).x;
                                    coordinate.get(i).y = coordinate.get(i).y;
                                }
                            }
                        }
                        scaleImageView.setForms(forms);
                    }
                }
            }
        });
        // Empty hook that runs after the listener is attached, with the inflated root view.
        onContentCreated(rootView);
        return rootView;
    }


    public void onContentCreated(View rootView) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregisterEvents in onDestroy, so this fragment keeps listening from view
        // creation until it is destroyed, even while its view is gone.
        registerEvents();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroy() {
        unregisterEvents();
        // The scan sweep repeats without end; it must not outlive the page.
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
        super.onDestroy();
    }


    @Override
    public void onHandleEvent(EventCenterManager.EventMessage msg) {
        switch (msg.mEvent) {
            case 77013: // 开始扫描动画
                // The payload is unboxed to long, so a payload that is not a Long throws
                // ClassCastException.
                long taskId = (long) msg.mObject;
                if (imageId == taskId) {
                    startScanAnimation();
                }
                break;
            case 77015: // 结束扫描动画
                // The id is stored even when it belongs to another picture; event 77023 later
                // compares it with imageId.
                recognizeTaskId = (Long) msg.mObject;
                if (imageId == recognizeTaskId) {
                    // If the sweep never started there is no animator, and the scan image keeps
                    // its current visibility.
                    if (scanAnimator != null) {
                        scanAnimator.end();
                        scanPhotoView.setVisibility(View.GONE);
                    }
                }
                break;
            case 77014:
                OcrMentalImageDetailBean imageDetailBean = (OcrMentalImageDetailBean) msg.mObject;
                // Only forms and bitmaps change here; the detailBean field keeps the bean it was
                // given through setDetailBean.
                if (imageId == imageDetailBean.pictureId) {
                    uploadState = "upload_succeed";
                    showDetail(imageDetailBean, "", false);
                }
                break;
            case 77023:
                // 与最近一次记录的任务ID比较
                if (recognizeTaskId != null && imageId == recognizeTaskId) {
                    uploadState = "upload_unidentifiable";
                }
                break;
            case 77016:
                long failedImageId = (long) msg.mObject;
                if (imageId == failedImageId) {
                    uploadState = "upload_failed";
                }
                break;
            // Events 77040 and 77042 both save the marked bitmap; 77040 matches on the picture id
            // and 77042 on the image path.
            case 77040:
                long insertImageId = (long) msg.mObject;
                if (imageId != insertImageId) {
                    return;
                }

                saveBitmapToFile(annotatedBitmap);
                break;
            case 77042:
                String path = (String) msg.mObject;
                // TextUtils.equals treats two nulls as equal, so a null path matches a fragment
                // whose imagePath is still null.
                if (!TextUtils.equals(imagePath, path)) {
                    return;
                }

                saveBitmapToFile(annotatedBitmap);
                break;
            default:
                break;
        }
    }

    public void registerEvents() {
        EventCenterManager.addEventListener(77046, this);
        EventCenterManager.addEventListener(77013, this);
        EventCenterManager.addEventListener(77014, this);
        EventCenterManager.addEventListener(77015, this);
        EventCenterManager.addEventListener(77016, this);
        EventCenterManager.addEventListener(77040, this);
        EventCenterManager.addEventListener(77023, this);
        EventCenterManager.addEventListener(77042, this);
    }

    /**
     * Must list the same event codes as registerEvents so that no registration outlives the
     * fragment.
     */
    public void unregisterEvents() {
        EventCenterManager.deleteEventListener(77046, this);
        EventCenterManager.deleteEventListener(77013, this);
        EventCenterManager.deleteEventListener(77014, this);
        EventCenterManager.deleteEventListener(77015, this);
        EventCenterManager.deleteEventListener(77016, this);
        EventCenterManager.deleteEventListener(77040, this);
        EventCenterManager.deleteEventListener(77023, this);
        EventCenterManager.deleteEventListener(77042, this);
    }

    // 缓存bitmap到临时文件, 并发送文件路径
    public void saveBitmapToFile(Bitmap bmp) {
        // The cache's temporary directory is created on demand, including any missing parent
        // directories.
        File tmpPath = CacheManager.getInstance().getTmpDirectory();
        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }
        // The name is the current time in milliseconds, so two saves within the same millisecond
        // write to the same file and the later one overwrites it.
        File tmpFile = new File(tmpPath, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(tmpFile)) {
            // Quality 100 is the highest JPEG setting, and JPEG keeps no alpha, so transparent
            // pixels are not preserved.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();

            // The path is sent only after compress and flush succeed; try-with-resources closes
            // the stream after the send.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77041, tmpFile.getAbsolutePath()));
        } catch (Exception e) {
            // Receivers always get event 77041. On any failure they get an empty path, including
            // when annotatedBitmap is still null and compress throws; the stream is closed and the
            // unfinished file removed.
            tmpFile.delete();
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77041, ""));
        }
    }

    /**
     * Expects a non-null bean. When fromPath is false, path is ignored and the image is
     * reloaded from imagePath. Whenever the bean has forms, they replace the current forms.
     */
    public void showDetail(OcrMentalImageDetailBean imageDetailBean, String path, boolean fromPath) {
        forms = imageDetailBean.forms;
        if (fromPath) {
            // Decoding directly as ARGB_8888 means the copy below needs no change of pixel format.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            sourceBitmap = BitmapFactory.decodeFile(path, options);
        } else {
            sourceBitmap = BitmapLoader.loadBitmap(imagePath);
        }

        // Without both a bitmap and forms, the image is shown from its URI with no marks, and
        // annotatedBitmap keeps any value it already had.
        if (sourceBitmap != null && forms != null) {
            // Canvas can only draw into a mutable bitmap, and copying keeps sourceBitmap free of
            // marks.
            annotatedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // Must be created before drawForm runs, because drawQuad and drawJudgeIcon draw with
            // this shared field.
            paint = new Paint();
            Canvas canvas = new Canvas(annotatedBitmap);
            scaleImageView.setForms(forms);
            for (int k = 0; k < forms.size(); k++) {
                OcrMentalImageDetailBean.FormsBean formsBean = forms.get(k);
                // Null entries in the list are skipped rather than drawn.
                if (formsBean != null) {
                    drawForm(canvas, formsBean, formsBean.answers, formsBean.coordinate, formsBean.drawanswer);
                }
            }
            scaleImageView.setImage(ImageSource.bitmap(annotatedBitmap));
            if (fromPath) {
                // Event 77033 is sent only for path-based loads, after the marked image has been
                // set.
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77033));
            }
        } else {
            if (fromPath) {
                scaleImageView.setImage(ImageSource.uri(path));
            } else {
                scaleImageView.setImage(ImageSource.uri(imagePath));
            }
        }

        // getState can return null before the view has an image ready; lastCenter then keeps its
        // earlier value.
        ImageViewState imageViewState = scaleImageView.getState();
        if (imageViewState != null) {
            lastCenter = imageViewState.getCenter();
            imageViewState.getScale();
        }
    }


    /**
     * Draws a judge icon for every answer. In mode 1 it also outlines each answer box, in red for
     * judge 0 or 3 and in blue for judge 4, with no outline for judge 1. In mode 0 only the whole
     * form is outlined, by form.judge. Other modes draw icons only. Example: mode 1 with an answer
     * judged 3 gives a cross icon and a red box.
     */
    public void drawForm(Canvas canvas, OcrMentalImageDetailBean.FormsBean form, List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers,
                         List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coords, int displayMode) {
        if (answers != null) {
            for (int i = 0; i < answers.size(); i++) {
                int judge = answers.get(i).judge;
                drawJudgeIcon(canvas, judge, answers.get(i).coordinate);
                if (displayMode == 1) {
                    switch (judge) {
                        case 0:
                        case 3: // 错
                            drawQuad(canvas, answers.get(i).coordinate, true);
                            break;
                        case 4: // 不确定
                            drawQuad(canvas, answers.get(i).coordinate, false);
                            break;
                    }
                }
            }
        }
        if (displayMode == 0) {
            int judge = form.judge;
            switch (judge) {
                case 0:
                case 3: // 错
                    drawQuad(canvas, coords, true);
                    break;
                case 4: // 不确定
                    drawQuad(canvas, coords, false);
                    break;
            }
        }
    }

    public void setDisplayMode(int displayMode) {
    }

    // 画正确或错误题目的标注
    public void drawQuad(Canvas canvas, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate, boolean incorrect) {
        // Returns without drawing while the fragment is not attached to an activity.
        if (!this.isAdded()) {
            return;
        }

        // At least four points are needed and only the first four are used; a list with three or
        // fewer points draws nothing.
        if (coordinate == null || coordinate.size() <= 3) {
            return;
        }

        // drawLines reads four floats per segment, so these 16 values form the edges 0-1, 1-2, 2-3
        // and 3-0 that close the quadrilateral.
        float[] pts = new float[]{
                coordinate.get(0).x, coordinate.get(0).y, coordinate.get(1).x, coordinate.get(1).y,
                coordinate.get(1).x, coordinate.get(1).y, coordinate.get(2).x, coordinate.get(2).y,
                coordinate.get(2).x, coordinate.get(2).y, coordinate.get(3).x, coordinate.get(3).y,
                coordinate.get(3).x, coordinate.get(3).y, coordinate.get(0).x, coordinate.get(0).y,
        };

        // setColor also resets alpha, so alpha is set afterwards: 230 of 255 is about 90% opaque
        // for wrong answers, and 204 is 80% for uncertain ones.
        if (incorrect) {
            paint.setColor(Color.RED);
            paint.setAlpha(230);
        } else {
            paint.setColor(Color.parseColor("#2EAAF7"));
            paint.setAlpha(204);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The stroke width is two pixels of the bitmap, so on screen it grows and shrinks with the
        // zoom.
        paint.setStrokeWidth(2);
        canvas.drawLines(pts, paint);
    }

    /**
     * Places the icon to the right of the box: x is the larger x of points 1 and 2, and the icon
     * is shifted down by half the gap between their y values. Example: points (100,50) and
     * (100,90), a 30-pixel icon and a canvas 1000 wide give offsetY 20, markX 100 + 10 = 110 and
     * top 50 + 20 - 15 = 55. If x plus the icon width is past the edge, markX is set so the icon's
     * right edge meets the canvas edge.
     */
    public void drawJudgeIcon(Canvas canvas, int judge, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinateBeans) {
        // getResources on a detached fragment throws IllegalStateException; this guard keeps
        // drawing from reaching it.
        if (!this.isAdded()) {
            return;
        }

        Bitmap map = null;   // 题目打叉或者打对号图片标记
        if (coordinateBeans != null && coordinateBeans.size() > 3) {
            int x = 0;
            int x1 = coordinateBeans.get(1).x;
            int x2 = coordinateBeans.get(2).x;
            if (x1 > x2) {
                x = x1;
            } else {
                x = x2;
            }

            int y = coordinateBeans.get(1).y;
            int y1 = coordinateBeans.get(1).y;
            int y2 = coordinateBeans.get(2).y;

            int offsetY = (y2 - y1) / 2;

            // Judge values other than 0, 1, 3 and 4 draw no icon; each case decodes its drawable
            // again on every call.
            switch (judge) {
                case 0:
                case 3:
                    map = BitmapFactory.decodeResource(getResources(), R.drawable.ai_mark_icon);
                    int canvasWidth = canvas.getWidth();
                    if (x + map.getWidth() > canvasWidth) {
                        markX = canvasWidth - map.getWidth();
                    } else {
                        markX = x + (map.getWidth() / 3);
                    }
                    canvas.drawBitmap(map, markX, y + offsetY - (map.getWidth() / 2), paint);
                    break;
                case 1: // 正确
                    map = BitmapFactory.decodeResource(getResources(), R.drawable.ai_successful_icon);
                    int canvasWidth2 = canvas.getWidth();
                    if (x + map.getWidth() > canvasWidth2) {
                        markX = canvasWidth2 - map.getWidth();
                    } else {
                        markX = x + (map.getWidth() / 3);
                    }
                    canvas.drawBitmap(map, markX, y + offsetY - (map.getWidth() / 2), paint);
                    break;
                case 4: // 不确定
                    map = BitmapFactory.decodeResource(getResources(), R.drawable.ai_unidentification_icon);
                    int canvasWidth3 = canvas.getWidth();
                    if (x + map.getWidth() > canvasWidth3) {
                        markX = canvasWidth3 - map.getWidth();
                    } else {
                        markX = x + (map.getWidth() / 3);
                    }
                    canvas.drawBitmap(map, markX, y + offsetY - (map.getWidth() / 2), paint);
                    break;
            }
        }
    }

    /**
     * The animator is built only once, so the height captured on the first call is reused by every
     * later restart.
     */
    public void startScanAnimation() {
        scanPhotoView.setVisibility(View.VISIBLE);
        if (scanAnimator == null) {
            // Slides from the top to 20 pixels past the bottom of the root view, so the scan bar
            // leaves the view completely; before layout the height is 0.
            scanAnimator = ObjectAnimator.ofFloat(scanPhotoView, "translationY", 0f, rootView.getHeight() + 20);
            scanAnimator.setDuration(3000);
            // The sweep repeats without end, every 3000 ms, until event 77015 ends it or the page is
            // destroyed.
            scanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scanAnimator.setRepeatMode(ObjectAnimator.RESTART);
        }
        scanAnimator.start();
    }

    /**
     * The four setters must be called before onCreateView, because loadImage reads all of these
     * fields.
     */
    public void setPictureId(long imageId) {
        this.imageId = imageId;
    }

    public void setDetailBean(OcrMentalImageDetailBean bean) {
        detailBean = bean;
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    public void setUploadState(String state) {
        uploadState = state;
    }
}
