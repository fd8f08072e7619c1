package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;

/**
 * 确认后提交图片上报
 */
class ImageDetailDialogListener implements ConfirmCallback {

    final OcrResultActivity activity;
    final String imagePath;
    final OcrMentalImageDetailBean bean;

    ImageDetailDialogListener(OcrResultActivity activity, String imagePath, OcrMentalImageDetailBean bean) {
        this.activity = activity;
        this.imagePath = imagePath;
        this.bean = bean;
    }

    @Override
    public void onConfirm() {
        // imagePath (the question key) and img_url are fixed when the dialog is built. reportArray
        // is read from the activity at confirm time.
        activity.submitFeedback(imagePath, bean.img_url, activity.reportArray);
    }
}
