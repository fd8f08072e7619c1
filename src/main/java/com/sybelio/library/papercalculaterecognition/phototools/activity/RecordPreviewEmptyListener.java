/*
 * Confirm callback for the record preview screen that takes no action on confirm and does not keep
 * the activity it is given.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class RecordPreviewEmptyListener implements ConfirmCallback {
    RecordPreviewEmptyListener(RecordPreviewActivity activity) {
    }

    @Override
    public void onConfirm() {
    }
}
