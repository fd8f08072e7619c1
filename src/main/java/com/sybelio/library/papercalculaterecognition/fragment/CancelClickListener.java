package com.sybelio.library.papercalculaterecognition.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of the camera permission explanation: closes it.
 */
class CancelClickListener implements View.OnClickListener {
    private final Dialog dialog;

    CancelClickListener(BaseOcrHomeFragment fragment, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
