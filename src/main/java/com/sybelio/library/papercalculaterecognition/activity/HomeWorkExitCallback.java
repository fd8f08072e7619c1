/*
 * Confirm callback for an exit dialog: confirming calls onBackPressed on the held take-picture
 * activity, just as the back callback does.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import com.sybelio.library.dialog.callback.ConfirmCallback;

class HomeWorkExitCallback implements ConfirmCallback {
    private final HomeWorkTakePictureActivity mActivity;

    HomeWorkExitCallback(HomeWorkTakePictureActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onConfirm() {
        mActivity.onBackPressed();
    }
}
