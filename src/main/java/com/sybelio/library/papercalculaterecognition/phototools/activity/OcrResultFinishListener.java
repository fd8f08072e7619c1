/*
 * Confirm callback that broadcasts event 77034, finishes the OCR result activity and then clears
 * its notRecognized flag, in that order.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.manager.EventCenterManager;

/**
 * ocr 结果页完结操作
 */
class OcrResultFinishListener implements ConfirmCallback {

    final OcrResultActivity activity;

    OcrResultFinishListener(OcrResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034));
        activity.finish();
        activity.notRecognized = false;
    }
}
