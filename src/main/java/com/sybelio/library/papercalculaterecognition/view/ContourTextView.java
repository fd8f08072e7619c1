package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view (a thumbnail's index) that can draw a ring around its text, in the text colour.
 */
public class ContourTextView extends TextView {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean contourVisible;

    public ContourTextView(Context context) {
        this(context, null);
    }

    public ContourTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1.5f);
    }

    /**
     * Shows or hides the ring (shown on the selected thumbnail).
     */
    public void setContourVisible(boolean visible) {
        if (contourVisible != visible) {
            contourVisible = visible;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (contourVisible) {
            ringPaint.setColor(getCurrentTextColor());
            float radius = (Math.min(getWidth(), getHeight()) - ringPaint.getStrokeWidth()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
        }
    }
}
