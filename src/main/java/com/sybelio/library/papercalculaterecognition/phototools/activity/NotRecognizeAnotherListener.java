/*
 * On confirming, logs a statistics event and sends the activity's resultImages through
 * EventCenterManager under event code 77034, then finishes the OCR result activity.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.manager.EventCenterManager;

class NotRecognizeAnotherListener implements ConfirmCallback {
    final OcrResultActivity activity;

    NotRecognizeAnotherListener(OcrResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_alert_not_recognize_another");
        // The message carries the activity's own resultImages list and is sent before finish() is
        // called.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034, this.activity.resultImages));
        this.activity.finish();
    }
}
