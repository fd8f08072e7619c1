/*
 * Shows one photographed page in a zoomable RectView and, once recognition data arrives, draws
 * judgement and answer marks onto a copy of the photo. The host fills the fields with setImage
 * before the view is built, and onCreateView then binds the views and calls loadImage. When data
 * is present, parseData turns it into an OcrMentalImageDetailBean, and showDetail draws through
 * drawForms and drawAnswers. Bus events carrying an Image with the same imageId drive the scan
 * animation and change uploadState and dataSource. Events are registered in onViewCreated and
 * removed in onDestroy.
 */
package com.sybelio.library.papercalculaterecognition.base;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.AnswerDrawer;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.view.RectView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import app.common.util.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseDrawPictureFragment extends Fragment implements View.OnClickListener,
        EventCenterManager.OnHandleEventListener {
    public RectView scaleView;
    /**
     * Holds either the raw JSON string or the bean that parseData built from it; loadImage only
     * treats the image as ready for drawing while this is non-null.
     */
    public Object dataSource;
    public long imageId = 0;
    public Image image;
    public String imagePath;
    /**
     * The unmarked photo; showDetail draws on a copy, so this stays clean and each redraw starts
     * from the plain image.
     */
    public Bitmap bitmap;
    public View rootView;
    public Paint paint = new Paint();
    public Path path;
    public ArrayList<OcrMentalImageDetailBean.FormsBean> forms;
    public AnswerDrawer drawer;
    /**
     * Compared with "upload_succeed" in loadImage; onHandleEvent also sets "upload_failed" and
     * "upload_unidentifiable".
     */
    public String uploadState;
    public ImageView photoView;
    private ObjectAnimator scanAnimator;
    private boolean userVisible = false;
    /**
     * Mutable ARGB_8888 copy of bitmap with the marks painted on; null until showDetail has drawn
     * once.
     */
    private Bitmap drawnBitmap;

    public BaseDrawPictureFragment() {
        paint.setAntiAlias(true);
        path = new Path();
    }

    public OcrMentalImageDetailBean parseBean(String dataSource) {
        return JsonUtils.fromJson(dataSource, OcrMentalImageDetailBean.class);
    }

    /**
     * Subclasses that override this must call super so these six codes stay registered;
     * unregisterEvents removes the same six.
     */
    @CallSuper
    public void registerEvents() {
        EventCenterManager.addEventListener(77013, this);
        EventCenterManager.addEventListener(77014, this);
        EventCenterManager.addEventListener(77015, this);
        EventCenterManager.addEventListener(77016, this);
        EventCenterManager.addEventListener(77018, this);
        EventCenterManager.addEventListener(77023, this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerEvents();
    }

    @CallSuper
    public void unregisterEvents() {
        EventCenterManager.deleteEventListener(77013, this);
        EventCenterManager.deleteEventListener(77014, this);
        EventCenterManager.deleteEventListener(77015, this);
        EventCenterManager.deleteEventListener(77016, this);
        EventCenterManager.deleteEventListener(77018, this);
        EventCenterManager.deleteEventListener(77023, this);
    }

    public int getLayoutId() {
        return R.layout.teacher_base_draw_pic_layout;
    }

    public Bitmap getDrawnBitmap() {
        return drawnBitmap;
    }

    /**
     * Needs onCreateView to have run, because photoView and rootView are read here.
     */
    public void startScanAnimation() {
        photoView.setVisibility(View.VISIBLE);
        if (scanAnimator == null) {
            // The travel distance is fixed when the animator is first built, at the root height
            // plus 20 px; later size changes do not change it, and later calls only restart it.
            scanAnimator = ObjectAnimator.ofFloat(photoView, "translationY", 0, rootView.getHeight() + 20);
            scanAnimator.setDuration(3000);
            scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        scanAnimator.start();
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
    }

    /**
     * An empty imagePath leaves scaleView showing nothing; setImage has to be called before
     * onCreateView for this to find a path.
     */
    public void loadImage() {
        if (!Utils.isStringEmpty(imagePath)) {
            bitmap = BitmapLoader.loadBitmap(imagePath);
            // Marks are drawn only when the file decodes, the upload has succeeded and there is
            // data; in any other case the plain file is shown by URI.
            if (bitmap == null
                    || !"upload_succeed".equals(uploadState)
                    || dataSource == null) {
                scaleView.setImage(ImageSource.uri(imagePath));
            } else {
                parseData();
            }
        }
    }

    public void stopScanAnimation() {
        if (scanAnimator != null) {
            // end() jumps the animation to its final value before the scan image is hidden; if no
            // animator was ever built, photoView keeps its visibility.
            scanAnimator.end();
            photoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    public void bindViews(View v) {
        scaleView = (RectView) v.findViewById(R.id.scale_imageview);
        photoView = (ImageView) v.findViewById(R.id.iv_paper_scan_photo);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootView);
        loadImage();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEvents();
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage event) {
        // Events without an Image payload, or for another imageId, are dropped, so each fragment
        // in a pager reacts only to its own page.
        if (event.mObject == null)
            return;
        if (!(event.mObject instanceof Image))
            return;
        Image eventImg = (Image) event.mObject;
        long eventImageId = eventImg.imageId;
        switch (event.mEvent) {
            case 77013:
                if (imageId != eventImageId) {
                    return;
                }
                startScanAnimation();
                break;
            case 77014:
                if (imageId != eventImageId) {
                    return;
                }
                stopScanAnimation();
                // The result data arrives in the event image's errorMessage field; it replaces
                // dataSource and is parsed and drawn at once.
                setDataSource(eventImg.errorMessage);
                parseData();
                // Set after drawing, so a view rebuilt later takes the drawing branch of
                // loadImage.
                uploadState = "upload_succeed";
                break;
            case 77016:
                if (imageId != eventImageId) {
                    return;
                }
                stopScanAnimation();
                uploadState = "upload_failed";
                break;
            case 77023:
                if (imageId != eventImageId) {
                    return;
                }
                stopScanAnimation();
                uploadState = "upload_unidentifiable";
                break;
        }
    }

    /**
     * A null image is ignored, and the fields keep their earlier values.
     */
    public void setImage(Image image) {
        if (image != null) {
            this.image = image;
            this.imageId = image.imageId;
            this.imagePath = image.fileName;
            this.uploadState = image.uploadState;
            setDataSource(image.errorMessage);
        }
    }

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * After the first parse, dataSource holds the bean instead of the string. Later calls draw
     * that bean again, so a rebuilt view shows the marks too.
     */
    public void parseData() {
        // If parsing fails to give an OcrMentalImageDetailBean, the check below is false and
        // nothing is drawn.
        if (dataSource != null && dataSource instanceof String) {
            dataSource = parseBean((String) dataSource);
        }
        if (dataSource instanceof OcrMentalImageDetailBean) {
            showDetail((OcrMentalImageDetailBean) dataSource);
        }
    }

    public void drawForms(ArrayList<OcrMentalImageDetailBean.FormsBean> formsBeans, Canvas canvas) {
        for (int k = 0; k < formsBeans.size(); k++) {
            OcrMentalImageDetailBean.FormsBean formBean = formsBeans.get(k);
            // Null form entries are skipped.
            if (formBean != null) {
                drawAnswers(canvas, formBean, formBean.answers, formBean.coordinate, formBean.drawanswer);
            }
        }

    }

    public void drawAnswers(Canvas canvas, OcrMentalImageDetailBean.FormsBean formBean, List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers, List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinateBeans, int drawanswer) {
        // getContext() is passed to the drawer, so nothing is drawn while the fragment is
        // detached.
        if (!isAdded())
            return;
        if (answers != null) {
            for (int j = 0; j < answers.size(); j++) {
                int judge = answers.get(j).judge;
                drawer.drawJudgeMark(canvas, judge, answers.get(j).coordinate, getContext(), paint);
                // With drawanswer 1, each answer gets a judge mark, plus an answer mark (true for
                // judge 0 or 3, false for 4) at its own coordinates.
                if (drawanswer == 1) {
                    if (judge == 0 || judge == 3) {
                        drawer.drawAnswerMark(canvas, answers.get(j).coordinate, true, paint);
                    } else if (judge == 4) {
                        drawer.drawAnswerMark(canvas, answers.get(j).coordinate, false, paint);
                    }
                }
            }
        }
        // With drawanswer 0, one answer mark covers the whole form's coordinates and follows the
        // form's judge. For example, two answers with form judge 4 give two judge marks and one
        // drawAnswerMark(..., false, ...).
        if (drawanswer == 0) {
            int formJudge = formBean.judge;
            if (formJudge == 0 || formJudge == 3) {
                drawer.drawAnswerMark(canvas, coordinateBeans, true, paint);
            } else if (formJudge == 4) {
                drawer.drawAnswerMark(canvas, coordinateBeans, false, paint);
            }
        }
    }

    public void showDetail(OcrMentalImageDetailBean data) {
        forms = data.forms;
        if (bitmap == null) {
            bitmap = BitmapLoader.loadBitmap(imagePath);
        }
        if (null != bitmap && forms != null) {
            // A Canvas needs a mutable bitmap, so the photo is copied rather than drawn on
            // directly.
            drawnBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            scaleView.setForms(forms);
            Canvas canvas = new Canvas(drawnBitmap);
            // drawAnswers calls drawer without a null check, so it must exist before drawForms.
            if (drawer == null) {
                drawer = new AnswerDrawer();
            }
            drawForms(forms, canvas);
            scaleView.setImage(ImageSource.bitmap(drawnBitmap));
        } else {
            // Without a decoded bitmap or any forms, the file is shown unmarked.
            scaleView.setImage(ImageSource.uri(imagePath));
        }
    }
}
