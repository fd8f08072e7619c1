/*
 * Confirm callback that does nothing, used as a dialog's cancel action; the activity passed in is
 * ignored.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * 取消按钮，不做处理
 */
class EmptyWorkBookDialogListener implements ConfirmCallback {

    EmptyWorkBookDialogListener(WorkBookUpLoadActivity activity) {
    }

    @Override
    public void onConfirm() {

    }

}
