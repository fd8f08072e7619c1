/*
 * Runs on the teacher result page to record a teacher's judgement for one keypoint. It shows
 * loading and sends the caller-built judge JSON through UpdateJudgeRequest. On success it rewrites
 * the current page's stored errorMessage JSON and pushes the images back into the pager adapter.
 * It then reparses that JSON into a bean, applies its forms and broadcasts events 77046 and 77045.
 * A failure hides loading and toasts the server message, or a default text when the message is
 * empty. Both callbacks return early while the activity is finishing.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.adapter.TeacherOcrResultAdapter;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.UpdateJudgeRequest;
import com.sybelio.library.papercalculaterecognition.base.BaseOcrUpLoadActivity;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.bean.PageInfo;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新考点时执行的操作
 */
class KeypointUpdateTask implements Runnable {

    /**
     * Value written into each matching form's teaJudge and later sent as the 77045 "action".
     */
    final TeacherToolsResultActivity activity;
    final String judgeResult;
    /**
     * Request body, serialized as a whole; this task never edits it.
     */
    final JSONObject json;
    final String keypoint;

    KeypointUpdateTask(TeacherToolsResultActivity activity, String keypoint, JSONObject json, String judgeResult) {
        this.activity = activity;
        this.keypoint = keypoint;
        this.json = json;
        this.judgeResult = judgeResult;
    }

    @Override
    public void run() {
        activity.loadingView.setVisibility(View.VISIBLE);
        // Built before the request and filled further on success, so the 77045 payload carries
        // keyPoint, type and action.
        final JSONObject params = new JSONObject();
        try {
            params.put("keyPoint", keypoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequestSender.send(new UpdateJudgeRequest(json.toString()), new RequestCallback() {
            @Override
            public void onFailed(int code, String message) {
                if (activity.isFinishing()) {
                    //这里防止界面已经消失的情况toast异常
                    return;
                }
                activity.loadingView.setVisibility(View.GONE);
                YQZYToast.getCustomToast(Utils.isStringEmpty(message) ? "修改失败，请重试" : message).show();
            }

            @Override
            public void onSuccess(ApiResponseData data) {
                if (activity.isFinishing()) {
                    return;
                }
                BaseOcrUpLoadActivity thisActivity = activity;
                // currentPage is read when the response arrives, not when the task was created, so
                // the page shown at that moment is the one edited.
                final String jsonString = thisActivity.images.get(thisActivity.currentPage).errorMessage;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A page whose errorMessage does not parse ends here with loading hidden, no
                // adapter update and no events.
                if (jsonObject == null) {
                    activity.loadingView.setVisibility(View.GONE);
                    return;
                }
                JSONArray formArray = jsonObject.optJSONArray("forms");
                if (formArray != null) {
                    for (int i = 0; i < formArray.length(); i++) {
                        JSONObject item = formArray.optJSONObject(i);
                        String value = item.optString("keypoint");
                        // Every form whose keypoint matches is updated, not just the first; two
                        // forms both with keypoint "k1" both get teaJudge set.
                        if (Utils.isStringEquals(value, keypoint)) {
                            try {
                                // 1- 代表老师选择对了
                                item.put("teaJudge", judgeResult);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Stored back as a string, so later reads of errorMessage and the adapter's copy
                // see the new teaJudge.
                thisActivity.images.get(thisActivity.currentPage).errorMessage = jsonObject.toString();
                ((TeacherOcrResultAdapter) thisActivity.pagerAdapter).setImages(thisActivity.images);
                // The 77046 receivers redraw from this bean and clip to its keypoint.
                OcrMentalImageDetailBean imageDetailBean = activity.parseBean(jsonObject.toString());
                imageDetailBean.keypoint = keypoint;
                PageInfo page = imageDetailBean.page_info;
                // Only a page_info with non-empty page_num, w_id and wc_id counts as traceable to
                // a question book.
                boolean traceToQuestionBook = page != null &&
                        !Utils.isStringEmpty(page.page_num) &&
                        !Utils.isStringEmpty(page.w_id) &&
                        !Utils.isStringEmpty(page.wc_id);
                // For example, judgeResult "0" on a traceable page shows the toast, while "1" or
                // an untraceable page shows nothing.
                if (traceToQuestionBook && !Utils.isStringEquals("" + "1", judgeResult)) {
                    YQZYToast.getCustomToast("新增 1 题到错题本中").show();
                }
                activity.applyForms(imageDetailBean, false);
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77046, imageDetailBean));
                activity.loadingView.setVisibility(View.GONE);
                // Type "2" is added together with the action, next to the keyPoint already set
                // before the request.
                try {
                    params.put("type", "2");
                    params.put("action", judgeResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77045, params.toString()));
            }
        });
    }
}
