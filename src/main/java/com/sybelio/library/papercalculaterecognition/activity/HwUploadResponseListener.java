/*
 * Handles the server reply to a homework submission made from the upload activity. When the nested
 * body reports result "success", it notifies the session manager, logs upload and result
 * statistics, broadcasts event 77021 and closes the activity. Otherwise it logs the failure and
 * toasts the server message. Every callback does nothing once the activity is finishing, and both
 * completion outcomes hide the loading view first.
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

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.util.json.JsonUtils;

/**
 * 口算作业作业上传监听
 */
class HwUploadResponseListener implements ResponseListener {
    /**
     * Uploaded image URLs; only the length is read, for the upload-count statistic.
     */
    private final JSONArray mImagesUrlObj;

    /**
     * 上传作业的请求信息
     */
    private final JSONObject mHWInfo;

    private final ChineseUploadActivity mActivity;

    HwUploadResponseListener(ChineseUploadActivity activity, JSONArray imagesUrlObj, JSONObject hwImageInfo) {
        mActivity = activity;
        mImagesUrlObj = imagesUrlObj;
        this.mHWInfo = hwImageInfo;
    }

    @Override
    public void onApiCompleted(NetworkResponse response) {
        // Returning early keeps a reply that arrives after the screen starts closing from touching
        // its views or finishing it.
        if (mActivity.isFinishing()) {
            return;
        }
        mActivity.loadingView.setVisibility(View.GONE);

        try {
            // The reply wraps the payload: "body" is a JSON string that is parsed a second time. A
            // missing body becomes "", so the second parse throws into the catch, which only logs
            // it.
            JSONObject json = new JSONObject(response.getData());
            String body = json.optString("body");
            JSONObject bodyJs = new JSONObject(body);
            String result = bodyJs.optString("result");
            if (Utils.isStringEquals(result, "success")) {
                ComposeSessionManager.getInstance().onSubmitSuccess(mActivity);

                StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_img_upload"
                        , mActivity.images.size() + "", mImagesUrlObj.length() + "");
                // 上传action result log
                StatisticsLogger.logEvent("m_cm7nIMez", "homework_form_submit_result_strategy", "success", "", mHWInfo.toString(), mActivity.learningType);
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77021));
                mActivity.finish();
            } else {
                String message = bodyJs.optString("message");
                // The log and toast show the message with the result in parentheses; for example,
                // message "busy" and result "fail" give "busy(fail)".
                StatisticsLogger.logEvent("m_cm7nIMez", "homework_form_submit_result_strategy", "failure", message + "(" + result + ")", mHWInfo.toString(), mActivity.learningType);
                YQZYToast.getCustomToast(message + "(" + result + ")").show();
            }
        } catch (Exception ex) {
            JsonUtils.logException(ex);
        }
    }

    @Override
    public void onApiError(NetworkError error) {
        if (mActivity.isFinishing()) {
            return;
        }
        // A network failure only carries an error code, so both the log entry and the toast use
        // that code as text.
        StatisticsLogger.logEvent("m_cm7nIMez", "homework_form_submit_result_strategy", "failure", "" + error.getErrorCode(), mHWInfo.toString(), mActivity.learningType);
        mActivity.loadingView.setVisibility(View.GONE);
        YQZYToast.getCustomToast("" + error.getErrorCode()).show();
    }
}
