/*
 * Shows one scanned page with each recognised answer outlined on it, and can highlight and scroll
 * to one question. On each resume, if the shared map has detail for this page, loadImage downloads
 * the page image as a file through Glide and decodes it. renderPage then draws every form's
 * quadrilateral and label onto a copy of that bitmap and hands it to rectView. It also works out
 * the scale and offset that maskView uses to map image coordinates to view coordinates. Events
 * received through EventCenterManager then select a question, and animateMask highlights it and
 * shifts the views so it can be seen.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.view.MaskView;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.RectView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BBPenPageReportFragment extends Fragment implements View.OnClickListener, EventCenterManager.OnHandleEventListener {
    /**
     * Padding in pixels, from 4 dp, used on both sides of the label text and below it.
     */
    private static final int labelPadding = Utils.dip2px(4);
    private MaskView maskView;

    public String imagePath = "";
    public Bitmap bitmap;
    private Bitmap annotatedBitmap;
    /**
     * Set by renderPage from the page detail; selectQuestion and the rectView center listener read
     * it.
     */
    private ArrayList<OcrMentalImageDetailBean.FormsBean> forms;
    public RectView rectView;
    public PaperLoadingView loadingView;
    /**
     * Shared map keyed by page index: onResume reads this page's detail from it, and loadImage
     * writes the downloaded file path back into this page's entry.
     */
    private HashMap<Integer, TeachImageBean> imageBeanMap;
    public TeachImageBean imageBean;
    public OcrMentalImageDetailBean pageBean;
    /**
     * 填充画笔
     */
    public Paint paint;
    /**
     * Compared with the pageIndex carried by page events so that only the matching page fragment
     * reacts.
     */
    private int pageIndex;

    private View rootView;


    /**
     * Written by handlePageEvent; if forms are not ready yet, renderPage applies it later when it
     * is a valid index, and selectQuestion resets it to -1 once it has been used.
     */
    private int questionIndex = -1; // 需要滚动到的题目序号

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused for every label; drawLabel resets it after each draw so shapes from earlier labels
     * are not drawn again.
     */
    private Path outlinePath = new Path();


    /**
     * Half the rectView height in pixels, set in renderPage; while it is zero, animateMask does
     * nothing.
     */
    private int halfViewHeight = 0;// 渲染前需设置
    /**
     * Remembers how far the views were shifted up when the mask was shown, so that hiding the mask
     * can reverse exactly that shift.
     */
    private int scrollOffset = 0;


    @Override
    public void onDestroy() {
        // Removes the same five event listeners that onViewCreated registers, so events stop
        // reaching this fragment after it is destroyed.
        EventCenterManager.deleteEventListener(77013, this);
        EventCenterManager.deleteEventListener(77060, this);
        EventCenterManager.deleteEventListener(77061, this);
        EventCenterManager.deleteEventListener(77062, this);
        EventCenterManager.deleteEventListener(77063, this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered only once the view exists, because the handlers touch maskView and rectView.
        EventCenterManager.addEventListener(77013, this);
        EventCenterManager.addEventListener(77060, this);
        EventCenterManager.addEventListener(77061, this);
        EventCenterManager.addEventListener(77062, this);
        EventCenterManager.addEventListener(77063, this);
    }

    /**
     * Corners 0 and 2 of the coordinate list are treated as opposite corners of the mask. When
     * hiding, coordinate is not read, so null is accepted.
     */
    private void animateMask(List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate, int visibility) {
        if (!isVisible() || halfViewHeight == 0) {
            return;
        }
        maskView.setVisibility(visibility);

        int offset = 0;

        if (visibility == View.VISIBLE) {
            maskView.setMaskRect(coordinate.get(0).x, coordinate.get(0).y, coordinate.get(2).x, coordinate.get(2).y);

            // The bottom edge is converted from image pixels to view pixels. Example: a bottom y
            // of 1500 with a scale of 2 gives 750; with halfViewHeight 500 the offset becomes 250.
            int y = (int) (coordinate.get(2).y / maskView.getScale());
            if (y > halfViewHeight) {
                // Assigns y minus halfViewHeight to both y and offset; questions in the upper half
                // of the view cause no shift.
                offset = y -= halfViewHeight;
                scrollOffset = offset;
            }
        } else {
            // Hiding reverses the stored shift, for example -250, and clears it so a second hide
            // does nothing.
            offset = -scrollOffset;
            scrollOffset = 0;
        }

        if (offset != 0) {
            // Showing with offset 250 animates from 0 to -250, moving the views up; hiding with
            // -250 animates from -250 back to 0.
            TranslateAnimation animation = new TranslateAnimation(0, 0, offset < 0 ? offset : 0,
                    offset > 0 ? -offset : 0);
            animation.setDuration(100L);

            // The end position is kept only on show; on hide the views return to rest when the
            // animation ends.
            animation.setFillAfter(visibility == View.VISIBLE);
            maskView.setAnimation(animation);
            rectView.setAnimation(animation);

            animation.startNow();
        }
    }

    // 处理点击题目滚动到指定位置的事件
    private void handlePageEvent(JSONObject json, boolean isCenter) {
        try {
            int pageIndex = json.getInt("pageIndex");
            if (pageIndex != this.pageIndex) {
                return;
            }
            questionIndex = json.getInt("questionIndex");

            selectQuestion(isCenter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses questionIndex as an index into forms, so it must already be within range. If forms are
     * missing, it returns before the reset so that renderPage can apply the index later.
     */
    private void selectQuestion(boolean isCenter) {
        if (forms == null || forms.size() == 0) {
            return;
        }
        OcrMentalImageDetailBean.FormsBean bean = forms.get(questionIndex);
        if (bean != null) {
            animateMask(bean.coordinate, View.VISIBLE);
            // Only the centering variant also sends event 77022, with a key built from the
            // question index and that form's keypoint.
            if (isCenter) {
                EventCenterManager.synSendEvent(
                        new EventCenterManager.EventMessage(77022, KeypointUtils.buildKey(questionIndex, bean.keypoint)));
            }
        }
        questionIndex = -1; // 清除需要滚屏的题目序号
    }


    /**
     * Called from onCreateView before the state listener is set; it has no body.
     */
    public void setupViews() {

    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }



    // 画问题和答案备注
    public void drawLabel(Canvas canvas, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate, String labelText, int color) {
        // 计算标题宽高
        textPaint.setTextSize(Utils.dip2px(12));
        // The label height comes from the font metrics (bottom minus top); the width comes from
        // the text bounds and stays 0 for empty text.
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        int labelHeigth = fm.bottom - fm.top;

        Rect bounds = new Rect();
        if (!Utils.isStringEmpty(labelText)) {
            textPaint.getTextBounds(labelText, 0, labelText.length(), bounds);
        }
        int labelWidth = bounds.right - bounds.left;
        // 填充矩形框
        textPaint.setColor(color);
        // The label hangs down and to the left from corner 1. Example: corner 1 at (400, 100),
        // text width 60 and padding 8 px give left 324, top 100 and right 400, with a bottom one
        // padding below the text height.
        RectF rect = new RectF(coordinate.get(1).x - labelWidth - labelPadding * 2,
                coordinate.get(1).y, coordinate.get(1).x, coordinate.get(1).y + labelHeigth + labelPadding);

        // The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners; only the last pair is non-zero, so only the bottom-left corner is rounded.
        outlinePath.addRoundRect(rect, new float[]{0, 0, 0, 0, 0, 0, 10, 10}, Path.Direction.CCW);
        canvas.drawPath(outlinePath, textPaint);

        if (!Utils.isStringEmpty(labelText)) {
            textPaint.setColor(Color.WHITE);
            // The text starts one padding inside the left edge, with its baseline half a padding
            // above the label height below corner 1.
            canvas.drawText(labelText, coordinate.get(1).x - labelWidth - labelPadding, coordinate.get(1).y + labelHeigth
                    - labelPadding / 2, textPaint);
        }
        outlinePath.reset();
    }


    /**
     * 画单个小题
     *
     * @param canvas   画布
     * @param loc      坐标系
     * @param color    色值
     * @param accuracyLevel 非0时绘制标注
     * @param labelTxt 标注内容
     */
    public void drawAnswerOutline(Canvas canvas,
                                  List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> loc,
                                  String color, int accuracyLevel, String labelTxt) {
        // Needs at least four points and uses only the first four; paint must already exist, and
        // renderPage creates it before its drawing loop.
        if (!isAdded()) return;
        if (loc == null || loc.size() <= 3) return;

        paint.setStyle(Paint.Style.FILL);// 设置填充样式
        paint.setAntiAlias(true);// 设置抗锯齿
        paint.setStrokeWidth(2);
        int colorInt = 0;
        try {
            // color arrives without a leading '#'; if it cannot be parsed colorInt stays 0, which is
            // fully transparent, so the outline and label are not visible.
            colorInt = Color.parseColor("#" + color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sixteen floats describe four segments as start and end pairs: 0→1, 1→2, 2→3 and 3→0,
        // which closes the quadrilateral. Fill style has no effect on drawLines; the width comes
        // from the stroke width of 2.
        float[] ptLines = new float[16];
        ptLines[0] = loc.get(0).x;
        ptLines[1] = loc.get(0).y;

        ptLines[2] = loc.get(1).x;
        ptLines[3] = loc.get(1).y;


        ptLines[4] = loc.get(1).x;
        ptLines[5] = loc.get(1).y;

        ptLines[6] = loc.get(2).x;
        ptLines[7] = loc.get(2).y;


        ptLines[8] = loc.get(2).x;
        ptLines[9] = loc.get(2).y;

        ptLines[10] = loc.get(3).x;
        ptLines[11] = loc.get(3).y;


        ptLines[12] = loc.get(3).x;
        ptLines[13] = loc.get(3).y;

        ptLines[14] = loc.get(0).x;
        ptLines[15] = loc.get(0).y;

        paint.setColor(colorInt);
        canvas.drawLines(ptLines, paint);
        // A label is drawn only when accuracyLevel is non-zero and there is text to show.
        if (accuracyLevel != 0 && !Utils.isStringEmpty(labelTxt)) {
            drawLabel(canvas, loc, labelTxt, colorInt);
        }
    }

    public void renderPage(OcrMentalImageDetailBean page, String imagePath) {
        forms = page.forms;
        // Without both a decoded bitmap and forms, the page is shown straight from the file path
        // with no outlines.
        if (bitmap != null && forms != null) {
            // Drawing happens on a mutable ARGB_8888 copy, so the decoded bitmap itself is not
            // marked.
            annotatedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            paint = new Paint();
            Canvas canvas = new Canvas(annotatedBitmap);
            rectView.setForms(forms);
            for (int i = 0; i < forms.size(); i++) {
                OcrMentalImageDetailBean.FormsBean form = forms.get(i);
                if (form == null) {
                    continue;
                }
                drawAnswerOutline(canvas, form.coordinate, form.questionColorValue, form.accuracyLevel, form.qTest);
            }

            rectView.setImage(ImageSource.bitmap(annotatedBitmap));

            int w1 = canvas.getWidth();
            int h1 = canvas.getHeight();
            int w2 = rectView.getWidth();
            int h2 = rectView.getHeight();

            // Each scale is image pixels per view pixel, and the larger one fits the image inside
            // the view. Example: a 2000x1000 image in a 1000x1000 view gives scale 2 and a
            // vertical offset of (1000 - 500) / 2 = 250, which centres the image.
            float scaleX = w1 * 1f / w2;
            float scaleY = h1 * 1f / h2;

            halfViewHeight = h2 / 2;
            if (scaleX > scaleY) {
                maskView.setScale(scaleX);
                maskView.setOffset(0, (h2 - h1 / scaleX) / 2);
            } else {
                maskView.setScale(scaleY);
                maskView.setOffset((w2 - w1 / scaleY) / 2, 0);
            }

            // Event 77033 is sent only after this page is drawn and the mask geometry is set.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77033));
            // Applies a question selected before the page was ready, centring it.
            if (questionIndex >= 0 && questionIndex < forms.size()) {
                selectQuestion(true);
            }


        } else {
            rectView.setImage(ImageSource.uri(imagePath));
        }
    }

    public void onImagePathReady(String imagePath) {
    }

    public void setImageBeanMap(HashMap<Integer, TeachImageBean> imageBeanMap) {
        this.imageBeanMap = imageBeanMap;
    }

    /**
     * Each call creates a fresh imageBean and starts a new Glide download of the page URL into a
     * local file.
     */
    public void loadImage() {
        if (pageBean != null) {
            imageBean = new TeachImageBean();
            final String url = pageBean.img_url;
            Glide.with(getActivity())
                    .asFile()
                    .load(url)

                    .into(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            File file = resource;
                            // The callback can arrive after the fragment has been detached or
                            // before its views exist, so it stops in those cases.
                            if (!isAdded() || loadingView == null || rectView == null || file == null) {
                                return;
                            }
                            imagePath = file.getAbsolutePath();
                            imageBean.text = imagePath;
                            imageBean.type = pageIndex;
                            imageBean.detail = pageBean;

                            // 缓存图片URL对应的本地路径
                            ImageCacheManager.getInstance().savePath(url, imagePath);
                            if (!Utils.isStringEmpty(imagePath)) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                try {
                                    // If decoding returns null or throws, the page is shown from
                                    // the file URI instead, without outlines.
                                    bitmap = BitmapLoader.loadBitmap(imagePath);
                                    if (bitmap != null) {
                                        if (pageBean != null) {
                                            renderPage(pageBean, imagePath);
                                            // The shared map's entry of this page (or a new one)
                                            // gets the local file.
                                            TeachImageBean entry = imageBeanMap != null && imageBeanMap.get(pageIndex) != null
                                                    ? imageBeanMap.get(pageIndex) : imageBean;
                                            entry.text = imagePath;
                                            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77047, entry)); //更新路径
                                        } else {
                                            rectView.setImage(ImageSource.bitmap(bitmap));
                                        }
                                    } else {
                                        rectView.setImage(ImageSource.uri(file.getAbsolutePath()));
                                    }
                                } catch (Exception e) {
                                    rectView.setImage(ImageSource.uri(file.getAbsolutePath()));
                                }
                            }


                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // On failure nothing is shown; the check only avoids work once the
                            // fragment has been detached.
                            if (!isAdded()) {
                                return;
                            }
                        }
                    });

        }
    }

    public void onImageUrlReady(String url) {
    }

    public void onViewReady() {
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the views that the rest of the class uses; rectView, loadingView and maskView must
        // be found here before any load or event handling.
        rootView = inflater.inflate(R.layout.orc_viewpager_layout, container, false);
        rectView = rootView.findViewById(R.id.scale_imageview);
        ImageView scanPhotoView = rootView.findViewById(R.id.iv_paper_scan_photo);
        loadingView = rootView.findViewById(R.id.loading_view);
        maskView = rootView.findViewById(R.id.mask_view);
        setupViews();
        // Each time the visible centre moves to a non-null point, the current forms are passed to
        // rectView again.
        rectView.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                if (newCenter == null) {
                    return;
                }
                if (forms != null) {
                    rectView.setForms(forms);
                }
            }

            @Override
            public void onScaleChanged(float newScale, int origin) {
            }
        });
        onViewReady();
        return rootView;
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        // Events 77060 and 77061 show or hide the mask. Events 77062 and 77063 both carry JSON for
        // handlePageEvent and differ only in whether the question is centred.
        switch (message.mEvent) {
            case 77060:
                animateMask((List<OcrMentalImageDetailBean.FormsBean.CoordinateBean>) message.mObject, View.VISIBLE);
                break;

            case 77061:
                animateMask(null, View.GONE);
                break;

            case 77062:
                handlePageEvent((JSONObject) message.mObject, false);
                break;

            case 77063:
                handlePageEvent((JSONObject) message.mObject, true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page load runs on every resume while the map holds detail for this page, so the image
        // is downloaded and drawn again each time.
        if (imageBeanMap != null && imageBeanMap.get(pageIndex) != null && imageBeanMap.get(pageIndex).detail != null) {
            pageBean = imageBeanMap.get(pageIndex).detail;
            loadImage();
        }
    }
}
