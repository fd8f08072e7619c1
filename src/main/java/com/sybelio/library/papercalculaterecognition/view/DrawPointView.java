/*
 * Draws a row of up to three small dots whose count cycles through 1, 2 and 3 while drawing is on.
 * startDrawing posts a repeating runnable that advances the shared count and redraws. stopDrawing
 * and detaching take that runnable off the queue. onDraw paints as many dots as the count says.
 */
package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Animated "..." after a progress text: one, two, then three dots, over and over while drawing.
 */
public class DrawPointView extends View {

    private static final int POINT_COUNT = 3;
    private static final long STEP_MILLIS = 400L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int shownPoints = POINT_COUNT;
    private boolean drawing;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Wraps the count as 1, 2, 3, 1: with 3 shown, 3 % 3 + 1 gives 1, and with 1 shown, 1
            // % 3 + 1 gives 2.
            shownPoints = shownPoints % POINT_COUNT + 1;
            invalidate();
            // Reposting itself keeps the cycle going until removeCallbacks takes it off the queue.
            postDelayed(this, STEP_MILLIS);
        }
    };

    public DrawPointView(Context context) {
        this(context, null);
    }

    public DrawPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = context.getResources().getDisplayMetrics().density * 1.5f;
        paint.setColor(0xFF0091FF);
    }

    public void startDrawing() {
        // Without this check a second call would queue a second runnable, and the dots would step
        // twice as often.
        if (drawing) {
            return;
        }
        drawing = true;
        shownPoints = 1;
        invalidate();
        postDelayed(step, STEP_MILLIS);
    }

    public void stopDrawing() {
        drawing = false;
        removeCallbacks(step);
        shownPoints = POINT_COUNT;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(step);
        drawing = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is five diameters, for three dots and two gaps of one diameter; at density 2
        // the radius is 3 px, giving a view 30 by 6 px.
        int width = (int) Math.ceil(radius * 2 * (POINT_COUNT * 2 - 1));
        int height = (int) Math.ceil(radius * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots one diameter apart, on the bottom line of the view like the dots of a text.
        float y = getHeight() - radius;
        for (int i = 0; i < shownPoints; i++) {
            canvas.drawCircle(radius + i * radius * 4, y, radius, paint);
        }
    }
}
