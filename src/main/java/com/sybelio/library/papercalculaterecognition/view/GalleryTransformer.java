package com.sybelio.library.papercalculaterecognition.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Gallery look for a pager of cards: the centred card is full size and opaque, its neighbours
 * shrink and fade down to the range set by {@link #setRange(float, float)}.
 */
public class GalleryTransformer implements ViewPager.PageTransformer {

    private float minScale = 1f;
    private float minAlpha = 1f;

    /**
     * @param scale scale of a card one page away from the centre
     * @param alpha alpha of a card one page away from the centre
     */
    public void setRange(float scale, float alpha) {
        this.minScale = scale;
        this.minAlpha = alpha;
    }

    @Override
    public void transformPage(View page, float position) {
        // 0 at the centre, 1 one page or more away.
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1f - (1f - minScale) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - minAlpha) * distance);
    }
}
