package com.sybelio.library.papercalculaterecognition.activity;

import com.cloud.permission.library.Action;

import java.util.List;

/**
 * Camera permission denied on the homework entry: tells how to allow it.
 */
class PermissionDeniedListener implements Action<List<String>> {

    private final CommitPaperHomeWorkActivity mActivity;

    PermissionDeniedListener(CommitPaperHomeWorkActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onAction(List<String> permissions) {
        mActivity.showCameraPermissionDialog();
    }
}
