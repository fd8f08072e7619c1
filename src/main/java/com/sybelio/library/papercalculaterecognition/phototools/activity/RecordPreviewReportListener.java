package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

/**
 * On confirm, submits feedback for keypoint. detail.img_url and coordinateArray are read at
 * confirm time, not at construction.
 */
class RecordPreviewReportListener implements ConfirmCallback {
    final RecordPreviewActivity activity;
    final String keypoint;

    RecordPreviewReportListener(RecordPreviewActivity activity, String keypoint) {
        this.activity = activity;
        this.keypoint = keypoint;
    }

    @Override
    public void onConfirm() {
        this.activity.submitFeedback(this.keypoint, this.activity.detail.img_url, this.activity.coordinateArray);
    }
}
