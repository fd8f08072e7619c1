/*
 * Maps header clicks in the image picker: index 0 backs out, and index 1 broadcasts the selected
 * images as event 77019 and then closes the picker.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
import com.sybelio.manager.EventCenterManager;

class ImageSelectHeaderListener implements PaperCommonHeaderView.OnHeaderClickListener {
    private final ImageSelectActivity imageSelectActivity;

    ImageSelectHeaderListener(ImageSelectActivity imageSelectActivity) {
        this.imageSelectActivity = imageSelectActivity;
    }

    @Override
    public void onHeaderClick(int index) {
        // Any other index is ignored, because the switch has no default branch.
        switch (index) {
            case 0:
                imageSelectActivity.onBackPressed();
                break;
            case 1:
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77019, imageSelectActivity.getSelectedImages()));
                imageSelectActivity.finish();
                break;
        }
    }
}
