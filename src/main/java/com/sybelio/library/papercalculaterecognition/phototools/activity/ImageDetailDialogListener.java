package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;

/**
 * 确认后提交图片上报
 */
class ImageDetailDialogListener implements ConfirmCallback {

    final OcrResultActivity activity;
    final String keypoint;
    final OcrMentalImageDetailBean bean;

    ImageDetailDialogListener(OcrResultActivity activity, String keypoint, OcrMentalImageDetailBean bean) {
        this.activity = activity;
        this.keypoint = keypoint;
        this.bean = bean;
    }

    @Override
    public void onConfirm() {
        // keypoint (the question key) and img_url are fixed when the dialog is built. reportArray
        // is read from the activity at confirm time.
        activity.submitFeedback(keypoint, bean.img_url, activity.reportArray);
    }
}
