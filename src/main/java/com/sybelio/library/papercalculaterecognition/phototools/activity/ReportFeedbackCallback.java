/*
 * Handles the feedback request result for the report-error activity. Both paths return first if
 * the activity is finishing. A failure hides loading and toasts a fixed failure text. A success
 * hides loading, finishes the activity and toasts success.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.view.toast.YQZYToast;

/**
 * 反馈接口
 */
class ReportFeedbackCallback implements RequestCallback {

    final OcrReportErrorActivity activity;

    ReportFeedbackCallback(OcrReportErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailed(int code, String message) {
        // The server code and message are not shown; the failure toast text never changes.
        if (activity.isFinishing()) {
            //这里防止界面已经消失的情况toast异常
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        YQZYToast.getCustomToast("反馈失败").show();
    }

    @Override
    public void onSuccess(ApiResponseData data) {
        if (activity.isFinishing()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        activity.finish();
        YQZYToast.getCustomToast("反馈成功").show();
    }
}
