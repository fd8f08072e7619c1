package com.sybelio.library.papercalculaterecognition.teach;

import android.view.View;

/**
 * Close button of the teacher camera's first-use guide: hides the guide.
 */
class GuideCloseClickListener implements View.OnClickListener {
    private final View guideView;

    GuideCloseClickListener(TeaAssistantsTakePicActivity activity, View guideView) {
        this.guideView = guideView;
    }

    @Override
    public void onClick(View view) {
        guideView.setVisibility(View.GONE);
    }
}
