/*
 * Confirm callback that broadcasts event 77034 and finishes the teacher result activity; unlike
 * the OCR finish listener it has no flag to clear.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.manager.EventCenterManager;

/**
 * 老师端结束页面
 */
class TeacherResultFinishListener implements ConfirmCallback {
    final TeacherToolsResultActivity activity;

    TeacherResultFinishListener(TeacherToolsResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034));
        activity.finish();
    }
}
