package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay: a spinner in the middle of a layer that takes the touches while it shows.
 */
public class PaperLoadingView extends FrameLayout {

    public PaperLoadingView(Context context) {
        this(context, null);
    }

    public PaperLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so taps do not reach the screen below while loading.
        setClickable(true);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
