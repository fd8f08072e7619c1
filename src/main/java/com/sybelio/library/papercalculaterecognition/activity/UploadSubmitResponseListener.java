/*
 * Processes the server reply to a homework submission made from the picture-upload screen. When
 * the nested body has result "success", it notifies the session manager, logs the image count and
 * recognised-detail count plus the result, broadcasts event 77021 and finishes the activity. Any
 * other result is logged and toasted as "message(result)". Network errors log and toast the error
 * code, and every callback returns without effect when the activity is finishing.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.NetworkError;
import com.sybelio.network.api.NetworkResponse;
import com.sybelio.network.api.ResponseListener;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import org.json.JSONObject;

import app.common.util.json.JsonUtils;

/**
 * 作业上传接口反馈处理
 */
class UploadSubmitResponseListener implements ResponseListener {

    private final UpLoadPictureActivity mActivity;

    /**
     * Submitted homework request info; only its string form goes into the result log.
     */
    private final JSONObject mHomeworkInfo;
    private final String mLearningType;

    UploadSubmitResponseListener(UpLoadPictureActivity activity, JSONObject homeworkInfo, String learningType) {
        this.mActivity = activity;
        this.mHomeworkInfo = homeworkInfo;
        this.mLearningType = learningType;
    }

    @Override
    public void onApiCompleted(NetworkResponse response) {
        if (mActivity.isFinishing()){
            return;
        }
        // The loading view is hidden before parsing, so it is gone even when the reply fails to
        // parse.
        mActivity.loadingView.setVisibility(View.GONE);

        try {
            // "body" holds a JSON string that is parsed a second time. A missing body becomes "",
            // and that parse throws into the catch, which only logs it.
            JSONObject json = new JSONObject(response.getData());
            String body = json.optString("body");
            JSONObject bodyJs = new JSONObject(body);
            String result = bodyJs.optString("result");
            if (Utils.isStringEquals(result, "success")) {
                ComposeSessionManager.getInstance().onSubmitSuccess(mActivity);

                // Logs how many images the activity holds next to how many recognised detail
                // entries it submitted.
                StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_img_upload"
                        , mActivity.images.size() + "", mActivity.ocrMentalImageDetails.length() + "");
                // 上传action result log
                StatisticsLogger.logEvent("m_cm7nIMez", "homework_form_submit_result_strategy", "success", "", mHomeworkInfo.toString(), mLearningType);
                // 上传完成 事件
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77021));
                mActivity.finish();
            } else {
                String message = bodyJs.optString("message");
                // For example, message "busy" and result "fail" produce "busy(fail)" in both the
                // log and the toast.
                StatisticsLogger.logEvent("m_cm7nIMez", "homework_form_submit_result_strategy", "failure", message + "(" + result + ")", mHomeworkInfo.toString(), mLearningType);
                YQZYToast.getCustomToast(message + "(" + result + ")").show();
            }
        } catch (Exception ex) {
            JsonUtils.logException(ex);
        }
    }

    @Override
    public void onApiError(NetworkError error) {
        if (mActivity.isFinishing()){
            return;
        }
        // Only the numeric error code is available, so it is turned into text for the log and the
        // toast.
        StatisticsLogger.logEvent("m_cm7nIMez", "homework_form_submit_result_strategy", "failure", "" + error.getErrorCode(), mHomeworkInfo.toString(), mLearningType);
        mActivity.loadingView.setVisibility(View.GONE);
        YQZYToast.getCustomToast("" + error.getErrorCode()).show();
    }
}
