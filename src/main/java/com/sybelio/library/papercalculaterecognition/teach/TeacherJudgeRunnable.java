/*
 * Runs a teacher's judgement change: it shows the loading view, sends the prepared body, and
 * handles the reply on the activity. On success it updates the page currently on screen. The steps
 * run in a fixed order: the matching forms are changed, the counts are reloaded, the adapter is
 * notified, then event 77046 is sent with the bean and event 77045 with a JSON summary. On failure
 * it hides the loading view and shows a toast.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.UpdateJudgeRequest;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a teacher's new judgement of one question of the page on screen. On success the
 * question's forms take the judgement, the counts are rebuilt and the page is redrawn (77046);
 * 77045 tells the H5 pages.
 */
class TeacherJudgeRunnable implements Runnable {
    private final OcrTeacherTeachPreviewActivity activity;
    /**
     * Compared with each form's keypoint; it is also sent as "keyPoint" in the 77045 summary.
     */
    private final String questionId;
    /**
     * Built by the caller and sent unchanged as the request body.
     */
    private final JSONObject body;
    private final String judgeType;
    /**
     * Copied into each matching form and also sent as the "action" of the 77045 summary.
     */
    private final String teaJudge;

    TeacherJudgeRunnable(OcrTeacherTeachPreviewActivity activity, String questionId, JSONObject body,
                         String judgeType, String teaJudge) {
        this.activity = activity;
        this.questionId = questionId;
        this.body = body;
        this.judgeType = judgeType;
        this.teaJudge = teaJudge;
    }

    @Override
    public void run() {
        activity.loadingView.setVisibility(View.VISIBLE);
        ApiRequestSender.send(new UpdateJudgeRequest(body.toString()), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponseData data) {
                // Once the activity is finishing, nothing on screen is touched, and neither event
                // is sent.
                if (activity.isFinishing()) {
                    return;
                }
                activity.loadingView.setVisibility(View.GONE);
                // The page is read when the reply arrives. If no page is shown, the form update,
                // the reload and both events are skipped.
                OcrMentalImageDetailBean bean = activity.getCurrentBean();
                if (bean == null) {
                    return;
                }
                if (bean.forms != null) {
                    // Every form with that keypoint takes the new values. If forms is null, the
                    // loop is skipped, but the reload and the events still run.
                    for (OcrMentalImageDetailBean.FormsBean form : bean.forms) {
                        if (Utils.isStringEquals(form.keypoint, questionId)) {
                            form.teaJudge = teaJudge;
                            form.judgeType = judgeType;
                        }
                    }
                }
                // The reload comes after the forms change so that the counts are rebuilt from the
                // new judgements. The adapter is notified afterwards so the pages redraw with
                // them.
                activity.reloadCurrent();
                activity.getPagerAdapter().notifyDataSetChanged();
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77046, bean));
                JSONObject params = new JSONObject();
                try {
                    params.put("keyPoint", questionId);
                    params.put("type", "2");
                    params.put("action", teaJudge);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77045, params.toString()));
            }

            @Override
            public void onFailed(int code, String msg) {
                if (activity.isFinishing()) {
                    return;
                }
                activity.loadingView.setVisibility(View.GONE);
                // An empty server message is replaced by a fixed retry text.
                YQZYToast.getCustomToast(Utils.isStringEmpty(msg) ? "修改失败，请重试" : msg).show();
            }
        });
    }
}
