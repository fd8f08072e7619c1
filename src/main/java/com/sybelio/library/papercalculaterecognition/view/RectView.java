package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.manager.EventCenterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The zoomable photo of a result page that knows its questions (forms, each a quadrilateral in
 * picture pixels). A tap inside a question sends event 77022 with the question's key
 * ({@link KeypointUtils#buildKey}), which opens the detail layer at it. Over the picture it
 * outlines the selected questions, and every question in edit state.
 */
public class RectView extends SubsamplingScaleImageView {

    /** Edit state: every question is outlined. */
    private static final int STATE_EDIT = 1;

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outlinePath = new Path();
    private final float strokeWidth;
    private final GestureDetector tapDetector;

    private ArrayList<OcrMentalImageDetailBean.FormsBean> forms;
    private List<OcrMentalImageDetailBean.FormsBean> selectForms;
    private boolean editMode;
    private int editState = 3;
    private String fromPage;

    public RectView(Context context) {
        this(context, null);
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = context.getResources().getDisplayMetrics().density * 2;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xFF0091FF);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * The questions of the picture shown.
     */
    public void setForms(ArrayList<OcrMentalImageDetailBean.FormsBean> forms) {
        this.forms = forms;
        invalidate();
    }

    /**
     * The questions outlined as selected; null selects none.
     */
    public void setSelectForms(List<OcrMentalImageDetailBean.FormsBean> selectForms) {
        this.selectForms = selectForms;
        invalidate();
    }

    /**
     * In edit mode a tapped question also becomes the selection.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * 1 (edit) outlines every question, 3 (view) only the selected ones.
     */
    public void setEditState(int editState) {
        this.editState = editState;
        invalidate();
    }

    /**
     * The page showing this view: "ocr_tool", "WrongTopic" or "exercisebook".
     */
    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    /**
     * Selects the question with the given key and moves the picture so that its point (x, y),
     * in picture pixels, comes to the middle of the view, a quarter of its height from the top
     * (above a detail layer covering the lower half).
     */
    public void scrollToKeypoint(int x, int y, String key) {
        List<OcrMentalImageDetailBean.FormsBean> selected = new ArrayList<>();
        if (forms != null) {
            for (int i = 0; i < forms.size(); i++) {
                OcrMentalImageDetailBean.FormsBean form = forms.get(i);
                if (form != null && KeypointUtils.buildKey(i, form.keypoint).equals(key)) {
                    selected.add(form);
                }
            }
        }
        setSelectForms(selected);
        if (isReady()) {
            AnimationBuilder animation = animateCenter(new PointF(x, y + getHeight() / 4f / getScale()));
            if (animation != null) {
                animation.start();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void onTap(float viewX, float viewY) {
        PointF point = viewToSourceCoord(viewX, viewY);
        if (point == null || forms == null) {
            return;
        }
        for (int i = 0; i < forms.size(); i++) {
            OcrMentalImageDetailBean.FormsBean form = forms.get(i);
            if (form != null && contains(form.coordinate, point.x, point.y)) {
                if (editMode) {
                    List<OcrMentalImageDetailBean.FormsBean> selected = new ArrayList<>();
                    selected.add(form);
                    setSelectForms(selected);
                }
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77022,
                        KeypointUtils.buildKey(i, form.keypoint)));
                return;
            }
        }
    }

    /**
     * Whether the polygon of the corners holds the point (even-odd rule).
     */
    private static boolean contains(List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> corners, float x, float y) {
        if (corners == null || corners.size() < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
            OcrMentalImageDetailBean.FormsBean.CoordinateBean a = corners.get(i);
            OcrMentalImageDetailBean.FormsBean.CoordinateBean b = corners.get(j);
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (float) (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady() || forms == null) {
            return;
        }
        for (OcrMentalImageDetailBean.FormsBean form : forms) {
            if (form == null || form.coordinate == null || form.coordinate.size() < 3) {
                continue;
            }
            boolean selected = selectForms != null && selectForms.contains(form);
            if (!selected && editState != STATE_EDIT) {
                continue;
            }
            outlinePath.reset();
            for (int i = 0; i < form.coordinate.size(); i++) {
                OcrMentalImageDetailBean.FormsBean.CoordinateBean corner = form.coordinate.get(i);
                PointF point = sourceToViewCoord(corner.x, corner.y);
                if (point == null) {
                    return;
                }
                if (i == 0) {
                    outlinePath.moveTo(point.x, point.y);
                } else {
                    outlinePath.lineTo(point.x, point.y);
                }
            }
            outlinePath.close();
            outlinePaint.setStrokeWidth(selected ? strokeWidth * 1.5f : strokeWidth);
            canvas.drawPath(outlinePath, outlinePaint);
        }
    }
}
