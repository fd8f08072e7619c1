/*
 * Confirm callback whose confirm does nothing; the constructor accepts its argument and discards
 * it.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class TakePictureEmptyCallback implements ConfirmCallback {

    TakePictureEmptyCallback(Object listener) {
    }

    @Override
    public void onConfirm() {
    }
}
