/*
 * Draws one circle per page of the bound pager's adapter, one diameter apart and centred in the
 * view, with the circle at the selected index in the highlight colour. The page count is read from
 * the adapter on every measure and draw. The selected index is only what onPageSelected last
 * received.
 */
package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of a pager, the selected one highlighted. The pager's listener
 * calls {@link #onPageSelected(int)}.
 */
public class ViewPagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, 3 dp.
     */
    private final float radius;
    private ViewPager viewPager;
    private int selected;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = context.getResources().getDisplayMetrics().density * 3;
    }

    /**
     * Takes the number of dots from the pager's adapter.
     */
    public void bindViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Layout is requested because the measured width depends on the page count.
        requestLayout();
        invalidate();
    }

    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    private int getCount() {
        // With no pager or no adapter, the count is 0 and nothing is drawn.
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dots one diameter apart.
        int width = (int) Math.ceil(radius * 2 * Math.max(getCount() * 2 - 1, 0));
        // For example, 5 dots with radius 6 need 12 * (5 * 2 - 1) = 108 px of width, and zero
        // pages give width 0 through the max. The height is one diameter.
        int height = (int) Math.ceil(radius * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        // The left edge of the centred row plus one radius gives the first centre. Centres then
        // step 4 radii, which is one dot plus one gap.
        float start = (getWidth() - radius * 2 * (count * 2 - 1)) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // selected is not checked against the count, so an index outside 0..count-1 leaves
            // every dot in the dim colour.
            paint.setColor(i == selected ? 0xFF0091FF : 0x33000000);
            canvas.drawCircle(start + i * radius * 4, y, radius, paint);
        }
    }
}
