package com.sybelio.library.papercalculaterecognition.teach;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Runs once the guide image is laid out: gives it the height that keeps its picture's proportions
 * at the width it got.
 */
class GuideDialogLayoutRunnable implements Runnable {
    private final TeaAssistantsTakePicActivity activity;
    private final ImageView imageView;
    private final ConstraintLayout.LayoutParams layoutParams;

    GuideDialogLayoutRunnable(TeaAssistantsTakePicActivity activity, ImageView imageView, ConstraintLayout.LayoutParams layoutParams) {
        this.activity = activity;
        this.imageView = imageView;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        Drawable drawable = imageView.getDrawable();
        if (activity.isFinishing() || drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        layoutParams.height = imageView.getWidth() * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        imageView.setLayoutParams(layoutParams);
    }
}
