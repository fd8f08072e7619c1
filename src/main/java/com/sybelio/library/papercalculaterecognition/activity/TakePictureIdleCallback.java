/*
 * Confirming through this callback has no effect, and the constructor ignores its argument.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class TakePictureIdleCallback implements ConfirmCallback {

    TakePictureIdleCallback(Object listener) {
    }

    @Override
    public void onConfirm() {
    }
}
