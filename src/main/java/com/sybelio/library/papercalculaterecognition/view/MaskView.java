package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims everything but one rectangle of a picture shown fit-inside below it. The rectangle is given
 * in picture pixels; {@link #setScale(float)} (picture pixels per view pixel) and
 * {@link #setOffset(float, float)} (where the picture starts in the view) map it to the view.
 */
public class MaskView extends View {

    private final Paint paint = new Paint();
    private final RectF maskRect = new RectF();
    private float scale = 1f;
    private float offsetX;
    private float offsetY;

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99000000);
    }

    /**
     * The rectangle left clear, from its top-left (x0, y0) to its bottom-right (x2, y2) corner,
     * in picture pixels.
     */
    public void setMaskRect(int x0, int y0, int x2, int y2) {
        maskRect.set(x0, y0, x2, y2);
        invalidate();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = maskRect.left / scale + offsetX;
        float top = maskRect.top / scale + offsetY;
        float right = maskRect.right / scale + offsetX;
        float bottom = maskRect.bottom / scale + offsetY;
        int width = getWidth();
        int height = getHeight();
        // Four bands around the clear rectangle.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
    }
}
