/*
 * Links thumbnail clicks to the OCR result activity's page pager: tapping the thumbnail at a
 * position shows that page in pageViewPager.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

/**
 * Has the same simple name as the interface it implements, so the interface is written with its
 * full package name.
 */
class PreviewThumbnailClickListener implements com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener {
    final OcrResultActivity activity;

    PreviewThumbnailClickListener(OcrResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onThumbnailClick(View view, int position) {
        this.activity.pageViewPager.setCurrentItem(position);
    }
}
