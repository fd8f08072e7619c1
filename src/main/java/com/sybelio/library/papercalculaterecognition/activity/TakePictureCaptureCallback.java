/*
 * Confirm callback that removes the processed image's path from the selection and refreshes the
 * screen; nothing happens when the selection list is null.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class TakePictureCaptureCallback implements ConfirmCallback {

    private final TakePictureActivity activity;

    TakePictureCaptureCallback(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        if (activity.selectedImages != null) {
            TakePictureActivity.removeImageByPath(activity.selectedImages, activity.processedImagePath);
            activity.refreshUi();
        }
    }
}
