/*
 * Click listener for the guide overlay: a click sets the activity's guide stub to GONE, then asks
 * the activity to open its example.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.view.View;

class HomeWorkHideTipAndResetClickListener implements View.OnClickListener {
    private final HomeWorkTakePictureActivity mActivity;

    HomeWorkHideTipAndResetClickListener(HomeWorkTakePictureActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View view) {
        mActivity.guideStub.setVisibility(View.GONE);
        mActivity.openExample();
    }
}
