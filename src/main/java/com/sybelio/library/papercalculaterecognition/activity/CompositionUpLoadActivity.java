package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.papercalculaterecognition.base.BaseOcrUpLoadActivity;
import com.sybelio.library.papercalculaterecognition.bean.AIResultBean;
import com.sybelio.library.papercalculaterecognition.model.Image;

import app.common.util.json.JsonUtils;

import com.sybelio.manager.EventCenterManager;

/**
 * Composition (essay) upload, from the homework camera with "intent_key_images" and "homeWorkType":
 * each photo is uploaded for Chinese recognition (the base's defaults), its recognised boxes are
 * drawn on its page, and a page can be retaken, uploaded again or deleted.
 */
public class CompositionUpLoadActivity extends BaseOcrUpLoadActivity {

    /**
     * Hands the photos that remain back to the homework camera (77012 replaces its list) before
     * closing, as the other homework upload screens do; retake and deleting the last page close
     * through here too.
     */
    @Override
    public void onBackPressed() {
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77012, images));
        super.onBackPressed();
    }

    /**
     * A photo counts as recognised when the reply has questions other than judge 2 (not
     * recognised); their number goes to {@code quality}.
     */
    @Override
    public void onRecognitionResult(String data) {
        Image image = images.get(uploadIndex);
        image.errorMessage = data;
        AIResultBean result = JsonUtils.fromJson(data, AIResultBean.class);
        int count = 0;
        if (result != null && result.code == 0 && result.forms != null) {
            for (AIResultBean.FormsBean form : result.forms) {
                if (form.judge != 2) {
                    count++;
                }
            }
        }
        if (result != null && result.number != 0 && count != 0) {
            image.quality = count;
            image.uploadState = "upload_succeed";
            sendEventForCurrentImage(77014);
        } else {
            image.uploadState = "upload_unidentifiable";
            sendEventForCurrentImage(77023);
        }
        uploadNextImage();
    }
}
