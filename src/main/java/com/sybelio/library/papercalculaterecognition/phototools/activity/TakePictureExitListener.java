/*
 * Confirm callback for the take-picture screen that calls the activity's onBackPressed, acting
 * just like TakePictureBackListener.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class TakePictureExitListener implements ConfirmCallback {
    final TakePictureToolsActivity activity;

    TakePictureExitListener(TakePictureToolsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        this.activity.onBackPressed();
    }
}
