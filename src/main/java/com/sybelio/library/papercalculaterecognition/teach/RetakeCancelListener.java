package com.sybelio.library.papercalculaterecognition.teach;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * "Cancel" of the retake confirmation on a student's workbook pages: the dialog only closes.
 */
class RetakeCancelListener implements ConfirmCallback {
    private final OcrTeacherTeachPreviewActivity activity;

    RetakeCancelListener(OcrTeacherTeachPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
    }
}
