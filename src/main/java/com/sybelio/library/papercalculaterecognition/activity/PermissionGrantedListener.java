package com.sybelio.library.papercalculaterecognition.activity;

import com.cloud.permission.library.Action;

import java.util.List;

/**
 * Camera permission granted on the homework entry: opens the homework camera.
 */
class PermissionGrantedListener implements Action<List<String>> {

    private final CommitPaperHomeWorkActivity mActivity;

    PermissionGrantedListener(CommitPaperHomeWorkActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onAction(List<String> permissions) {
        mActivity.openTakePicture();
    }
}
