/*
 * Click listener that only dismisses the guide overlay by setting the activity's guide stub to
 * GONE, without opening the example afterward.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.view.View;

class HomeWorkHideTipClickListener implements View.OnClickListener {
    private final HomeWorkTakePictureActivity mActivity;

    HomeWorkHideTipClickListener(HomeWorkTakePictureActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View view) {
        mActivity.guideStub.setVisibility(View.GONE);
    }
}
