package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * On confirm, submits feedback for imagePath. detail.img_url and coordinateArray are read at
 * confirm time, not at construction.
 */
class PreviewImageLoader implements ConfirmCallback {
    final RecordPreviewActivity activity;
    final String imagePath;

    PreviewImageLoader(RecordPreviewActivity activity, String str) {
        this.activity = activity;
        this.imagePath = str;
    }

    @Override
    public void onConfirm() {
        this.activity.submitFeedback(this.imagePath, this.activity.detail.img_url, this.activity.coordinateArray);
    }
}
