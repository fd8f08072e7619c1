/*
 * On confirm, returns the camera screen to single mode: it checks the left tab, unchecks the right
 * tab, hides the complete button, clears the selection and hides the placeholder.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.view.View;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.R;

class TakePictureResetCallback implements ConfirmCallback {

    private final TakePictureActivity activity;

    TakePictureResetCallback(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.singleModeView.setBackgroundResource(R.drawable.camera_left_check);
        activity.multipleModeView.setBackgroundResource(R.drawable.camera_right_no_check);
        activity.completeButton.setVisibility(View.GONE);
        activity.multiMode = false;
        // The selection is cleared without a null check, so selectedImages must exist when this
        // runs.
        activity.selectedImages.clear();
        activity.placeholderLayout.setVisibility(View.INVISIBLE);
    }
}
