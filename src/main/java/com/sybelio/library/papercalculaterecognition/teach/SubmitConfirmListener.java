package com.sybelio.library.papercalculaterecognition.teach;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * "Submit" of the submit confirmation on the workbook result screen: submits the checked page.
 */
class SubmitConfirmListener implements ConfirmCallback {
    private final OcrTeachResultActivity activity;

    SubmitConfirmListener(OcrTeachResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.uploadResult();
    }
}
