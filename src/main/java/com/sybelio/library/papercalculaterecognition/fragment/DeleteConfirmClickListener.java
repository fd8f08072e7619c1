package com.sybelio.library.papercalculaterecognition.fragment;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * "Delete" of the record delete dialog: deletes the checked records.
 */
class DeleteConfirmClickListener implements ConfirmCallback {
    final RecordFragment fragment;

    DeleteConfirmClickListener(RecordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        fragment.deleteCheckedRecords();
    }
}
