package com.sybelio.library.papercalculaterecognition.teach;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;

/**
 * "Try it" button of the teacher camera's first-use guide: hides the guide, then opens the sample,
 * as the camera's sample button does.
 */
class GuideExperienceClickListener implements View.OnClickListener {
    private final TeaAssistantsTakePicActivity activity;
    private final View guideView;

    GuideExperienceClickListener(TeaAssistantsTakePicActivity activity, View guideView) {
        this.activity = activity;
        this.guideView = guideView;
    }

    @Override
    public void onClick(View view) {
        guideView.setVisibility(View.GONE);
        ComposeSessionManager.getInstance().openSample(activity);
    }
}
