/*
 * Confirm callback that only clears the activity's notRecognized flag; it neither finishes the
 * activity nor sends any event.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * ocr 结果页标记还原操作
 */
class OcrResultResetListener implements ConfirmCallback {

    final OcrResultActivity activity;

    OcrResultResetListener(OcrResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.notRecognized = false;
    }
}
