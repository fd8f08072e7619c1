package com.sybelio.library.papercalculaterecognition.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * Button of the "no camera permission" dialog (other brands): closes it.
 */
class CameraDenyClickListener implements View.OnClickListener {
    private final Dialog dialog;

    CameraDenyClickListener(BaseOcrHomeFragment fragment, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
