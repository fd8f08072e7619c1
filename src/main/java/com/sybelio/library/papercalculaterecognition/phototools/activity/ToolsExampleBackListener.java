package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * Confirm callback for the OCR tools example screen: confirming hands control to the activity's
 * onBackPressed, whatever that method does there.
 */
class ToolsExampleBackListener implements ConfirmCallback {
    final OcrToolsExampleActivity activity;

    ToolsExampleBackListener(OcrToolsExampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        this.activity.onBackPressed();
    }
}
