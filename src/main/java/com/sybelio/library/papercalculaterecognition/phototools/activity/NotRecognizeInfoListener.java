/*
 * On confirming, builds a JSON payload from stored preferences and opens a page through
 * ComposeSessionManager, passing the payload as a string. The tab key comes from the
 * "show_orc_picture_name" preference and defaults to "tab_paper". The payload also carries a fixed
 * renderType of "questionType" and a student id. A statistics event is logged just before the page
 * opens.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.utils.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

class NotRecognizeInfoListener implements ConfirmCallback {
    final OcrResultActivity activity;

    NotRecognizeInfoListener(OcrResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        // Comes from the same preference file as the tab key and defaults to an empty string; it
        // is sent only when the app is not the parent app.
        String loginUserId = SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
        String tabKey = SharedPreferencesManager.getString("shared_preferences_set", "show_orc_picture_name", "tab_paper");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tab_key", tabKey);
            jsonObject.put("renderType", "questionType");
            // the parent app reports the selected student instead of the logged-in user
            jsonObject.put("studentId", AppStyleManager.isParentApp() ? this.activity.studentId : loginUserId);
        } catch (JSONException e) {
            // A failed put only prints the trace; the page still opens with whatever fields were
            // added before the failure.
            e.printStackTrace();
        }
        StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_alert_not_recognize_info");
        ComposeSessionManager.getInstance().openPage(this.activity, jsonObject.toString());
    }
}
