/*
 * When a thumbnail is tapped, moves the preview pager to that page, then notifies the thumbnail
 * adapter so its rows rebind against the new current page.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.view.View;

class PicturePreviewThumbnailListener implements PreviewThumbnailClickListener {
    private final PicturePreviewActivity activity;

    PicturePreviewThumbnailListener(PicturePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onThumbnailClick(View view, int position) {
        activity.viewPager.setCurrentItem(position);
        activity.thumbnailAdapter.notifyDataSetChanged();
    }
}
