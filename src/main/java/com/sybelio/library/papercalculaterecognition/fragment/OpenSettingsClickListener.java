package com.sybelio.library.papercalculaterecognition.fragment;

import android.app.Dialog;
import android.view.View;

import com.sybelio.utils.SharedPreferencesManager;

/**
 * "Go and enable" button of the camera permission explanation: the explanation is shown once,
 * then the permission is asked for.
 */
class OpenSettingsClickListener implements View.OnClickListener {
    private final BaseOcrHomeFragment fragment;
    private final Dialog dialog;

    OpenSettingsClickListener(BaseOcrHomeFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_permission", false);
        fragment.requestCameraPermission();
    }
}
