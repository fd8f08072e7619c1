/*
 * On confirm, drops the processed image's path from the selection when a selection list exists and
 * refreshes the screen, then always opens the sample, even when the list is null.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class TakePictureCaptureAndJumpCallback implements ConfirmCallback {

    private final TakePictureActivity activity;

    TakePictureCaptureAndJumpCallback(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        if (activity.selectedImages != null) {
            TakePictureActivity.removeImageByPath(activity.selectedImages, activity.processedImagePath);
            activity.refreshUi();
        }
        activity.openSample();
    }
}
