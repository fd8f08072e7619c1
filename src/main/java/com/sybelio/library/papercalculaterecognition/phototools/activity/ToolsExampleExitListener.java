package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * Confirm callback for the OCR tools example screen that calls onBackPressed, acting just like
 * ToolsExampleBackListener.
 */
class ToolsExampleExitListener implements ConfirmCallback {
    final OcrToolsExampleActivity activity;

    ToolsExampleExitListener(OcrToolsExampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        this.activity.onBackPressed();
    }
}
