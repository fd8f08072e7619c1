package com.sybelio.library.papercalculaterecognition.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * Button of the "no camera permission" dialog (the brand with its own settings path): closes it.
 */
class GuideDialogClickListener implements View.OnClickListener {
    private final Dialog dialog;

    GuideDialogClickListener(BaseOcrHomeFragment fragment, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
