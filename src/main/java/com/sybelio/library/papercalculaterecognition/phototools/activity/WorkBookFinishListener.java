/*
 * Confirm callback for the back dialog of the cover upload screen; it finishes
 * WorkBookUpLoadActivity without uploading.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * 确认返回时结束页面
 */
class WorkBookFinishListener implements ConfirmCallback {

    final WorkBookUpLoadActivity activity;

    WorkBookFinishListener(WorkBookUpLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.finish();

    }
}
