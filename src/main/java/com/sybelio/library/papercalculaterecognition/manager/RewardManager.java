package com.sybelio.library.papercalculaterecognition.manager;

import com.sybelio.download.CompletedResource;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.download.UploadResource;
import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.papercalculaterecognition.api.RecognizeRequestData;
import com.sybelio.library.papercalculaterecognition.api.ResultApiRequest;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.callback.ResultCallback;
import com.sybelio.library.papercalculaterecognition.callback.UploadCallback;
import com.sybelio.network.api.ResponseListener;
import com.sybelio.statuscode.StatusMessage;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share rewards (the award shown on the share buttons), the cloud upload of one homework photo and
 * the dictation homework submit.
 */
public class RewardManager {

    private static final String PREFS = "shared_preferences_set";

    private RewardManager() {
    }

    /**
     * Prepares the share of a checked photo: the callback gets the url of the photo the share
     * image is made from.
     */
    public static void requestShare(OcrMentalImageDetailBean bean, ResultCallback<String> callback) {
        callback.onSuccess(bean.img_url);
    }

    /**
     * A share was rewarded (fromParent: from the parent's button, else the teacher's): the award
     * is paid once, so the stored award and its badge are cleared.
     */
    public static void onShareRewarded(boolean fromParent) {
        SharedPreferencesManager.putInt(PREFS, "shared_preferences_share_award", 0);
        SharedPreferencesManager.putBoolean(PREFS, "shared_preferences_share_award_show", false);
    }

    /**
     * Uploads one photo to the server's upload path; the callback gets the progress and then the
     * url of the stored photo.
     */
    public static void uploadImage(String path, final UploadCallback callback) {
        UploadResourceParams params = new UploadResourceParams();
        params.setmUrl(ServerConfigManager.getInstance().getUploadUrl());
        params.addFilePair("image", path);
        params.addStringPair("dtype", "chi");
        params.addStringPair("appkey", ServerConfigManager.getInstance().getAppKey(false));
        callback.onStart();
        UploadResource.getInstance().getUploadResource(new GetResourcesObserver() {
            @Override
            public void onProgress(int percent, String id) {
                callback.onProgress(percent, id);
            }

            @Override
            public void onResourcesCompleted(String id, CompletedResource resource) {
                String data;
                String url;
                try {
                    data = resource.getData();
                    url = new JSONObject(data).optString("img_url");
                } catch (JSONException e) {
                    callback.onFailure(e.getMessage());
                    return;
                }
                // A reply without a photo url is a failed upload.
                if (Utils.isStringEmpty(url)) {
                    callback.onFailure(data);
                } else {
                    callback.onSuccess(url);
                }
            }

            @Override
            public void onResourcesError(String id, StatusMessage status) {
                callback.onFailure(status.getStatusMessage());
            }
        }, params);
    }

    /**
     * Submits the dictation homework: the stored homework settings with the uploaded photos
     * ([{img_url}]) as its image details, for the logged-in user (the parent app: the selected
     * student). The reply goes to the listener.
     */
    public static void submit(JSONArray imgUrls, ResponseListener listener) {
        long homeworkListenTime = SharedPreferencesManager.getLong(PREFS, "homeworkListenTime", 0);
        long consumeTime = SharedPreferencesManager.getLong(PREFS, "consumeTime", 0);
        JSONObject body = new JSONObject();
        try {
            body.put("homework_id", SharedPreferencesManager.getString(PREFS, "homeworkId", ""));
            body.put("objective_config_type", SharedPreferencesManager.getString(PREFS, "configType", ""));
            body.put("learning_type", SharedPreferencesManager.getString(PREFS, "learningType", ""));
            body.put("consume_time", System.currentTimeMillis() - consumeTime + homeworkListenTime);
            body.put("ocr_mental_image_details", imgUrls);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String userId = AppStyleManager.isParentApp()
                ? SharedPreferencesManager.getString(PREFS, "yqxUserStudentId", "")
                : SharedPreferencesManager.getString(PREFS, "login_user_id", "");
        new ResultApiRequest(listener).request(new RecognizeRequestData(userId, body.toString()));
    }
}
