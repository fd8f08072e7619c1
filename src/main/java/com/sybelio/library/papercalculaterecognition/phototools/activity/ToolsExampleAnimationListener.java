/*
 * Drives the example animation on the OCR tools screen. Each frame applies the animator's integer
 * value as the image's margins and redraws it. When the value is 0, the scan animation starts and
 * the guide layout gives way to the correct view.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.animation.ValueAnimator;
import android.view.View;

class ToolsExampleAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final OcrToolsExampleActivity activity;
    final ValueAnimator animator;

    ToolsExampleAnimationListener(OcrToolsExampleActivity activity, ValueAnimator valueAnimator) {
        this.activity = activity;
        this.animator = valueAnimator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Reads the value from the animator given at construction rather than from the callback
        // argument.
        int currentValue = ((Integer) this.animator.getAnimatedValue()).intValue();
        // Top and bottom margins are 5 less than the sides; a value of 20 gives margins 20, 15,
        // 20, 15, and 0 gives 0, -5, 0, -5.
        this.activity.imageLayoutParams.setMargins(currentValue, currentValue - 5, currentValue, currentValue - 5);
        this.activity.image.setLayoutParams(this.activity.imageLayoutParams);
        this.activity.image.invalidate();
        // once the image has shrunk back, start scanning and show the result view
        if (currentValue == 0) {
            // Runs on every frame whose value is exactly 0, so these steps repeat if 0 comes up
            // more than once.
            this.activity.startScanAnimation();
            this.activity.guideLayout.setVisibility(View.GONE);
            this.activity.correctView.setVisibility(View.VISIBLE);
        }
    }
}
