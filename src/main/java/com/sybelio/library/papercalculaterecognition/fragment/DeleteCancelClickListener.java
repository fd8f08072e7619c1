package com.sybelio.library.papercalculaterecognition.fragment;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * "Cancel" of the record delete dialog: nothing to do, the dialog closes.
 */
class DeleteCancelClickListener implements ConfirmCallback {

    DeleteCancelClickListener(RecordFragment fragment) {
    }

    @Override
    public void onConfirm() {
    }
}
