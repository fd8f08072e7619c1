/*
 * Result callback for an operation on the teacher result page that the activity tracks with
 * shareInProgress. Only onError clears that flag. onSuccess hides loading and broadcasts event
 * 77040 with the current page's imageId as a Long. onCancel does nothing.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.callback.ResultCallback;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.view.toast.YQZYToast;

/**
 * 结果回调
 */
class TeacherResultCallback implements ResultCallback {

    final TeacherToolsResultActivity activity;

    TeacherResultCallback(TeacherToolsResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(String result) {
        final TeacherToolsResultActivity thisActivity = activity;
        // Cleared before the finishing check, so the flag is reset even when the page is closing.
        thisActivity.shareInProgress = false;
        if (thisActivity.isFinishing()) {
            //这里防止界面已经消失的情况toast异常
            return;
        }
        thisActivity.loadingView.setVisibility(View.GONE);
        YQZYToast.getCustomToast(result).show();
    }

    @Override
    public void onSuccess(Object result) {
        // The cast throws ClassCastException if the result is not a String.
        String value = (String) result;
        final TeacherToolsResultActivity thisActivity = activity;
        if (thisActivity.isFinishing()) {
            return;
        }
        thisActivity.loadingView.setVisibility(View.GONE);
        // The image id comes from currentPage as it stands when the result arrives.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77040,
                Long.valueOf(thisActivity.images.get(thisActivity.currentPage).imageId)));
    }


}
