/*
 * Result callback for the report upload from the report-error activity. After a finishing check, a
 * failure hides loading and toasts a fixed message. A success hides loading, thanks the user,
 * broadcasts event 77030 with the activity's keypoint and finishes.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.view.toast.YQZYToast;

/**
 * 上传反馈
 */
class ReportUploadCallback implements RequestCallback {
    final OcrReportErrorActivity activity;

    ReportUploadCallback(OcrReportErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailed(int code, String message) {
        if (activity.isFinishing()) {
            //这里防止界面已经消失的情况toast异常
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        YQZYToast.getCustomToast("上报失败").show();
    }

    @Override
    public void onSuccess(ApiResponseData data) {
        // Returning here also skips the 77030 event, so listeners hear nothing for a response that
        // arrives after the page has closed.
        if (activity.isFinishing()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        YQZYToast.getCustomToast("非常感谢你的反馈，我们会持续优化!").show();
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77030, activity.keypoint));
        activity.finish();
    }
}
