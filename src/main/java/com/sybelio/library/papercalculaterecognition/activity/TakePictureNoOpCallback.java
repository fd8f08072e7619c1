/*
 * Confirm callback that ignores the activity it is given, so confirming a dialog with it changes
 * nothing.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class TakePictureNoOpCallback implements ConfirmCallback {

    TakePictureNoOpCallback(TakePictureActivity activity) {
    }

    @Override
    public void onConfirm() {
    }
}
