/*
 * Confirm callback for the take-picture screen: confirming hands control to the activity's
 * onBackPressed, whatever that method does there.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class TakePictureBackListener implements ConfirmCallback {
    final TakePictureToolsActivity activity;

    TakePictureBackListener(TakePictureToolsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        this.activity.onBackPressed();
    }
}
