/*
 * Confirm callback: when the user confirms the dialog, it runs the take-picture activity's
 * back-press handling through the reference it holds.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class HomeWorkBackCallback implements ConfirmCallback {

    private final HomeWorkTakePictureActivity mActivity;

    HomeWorkBackCallback(HomeWorkTakePictureActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onConfirm() {
        mActivity.onBackPressed();
    }

}
