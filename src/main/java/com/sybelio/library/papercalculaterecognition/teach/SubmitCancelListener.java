package com.sybelio.library.papercalculaterecognition.teach;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * "Cancel" of the submit confirmation on the workbook result screen: the dialog only closes.
 */
class SubmitCancelListener implements ConfirmCallback {
    private final OcrTeachResultActivity activity;

    SubmitCancelListener(OcrTeachResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
    }
}
