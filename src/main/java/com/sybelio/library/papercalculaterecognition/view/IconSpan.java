package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws a drawable in place of the text it covers, vertically centred on the line, with some
 * space on each side.
 */
public class IconSpan extends ReplacementSpan {

    private final Drawable drawable;
    private final int padding;

    /**
     * @param drawableRes the drawable to show
     * @param padding     space on each side, in dp
     */
    public IconSpan(Context context, int drawableRes, int padding) {
        this.drawable = context.getResources().getDrawable(drawableRes, context.getTheme());
        this.drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        this.padding = Math.round(padding * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return drawable.getBounds().width() + padding * 2;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        canvas.save();
        canvas.translate(x + padding, top + (bottom - top - drawable.getBounds().height()) / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
