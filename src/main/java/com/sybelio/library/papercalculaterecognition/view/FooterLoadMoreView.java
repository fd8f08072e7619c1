package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Footer row of a list: a spinner while the next page loads, nothing otherwise.
 */
public class FooterLoadMoreView extends FrameLayout {

    public enum LoadMoreStatus {
        /** The next page is loading. */
        enLoadMoreStatusLoading,
        /** Nothing shows (no page loading, or no more pages). */
        enLoadMoreStatusHide
    }

    private final ProgressBar progressBar;

    public FooterLoadMoreView(Context context) {
        this(context, null);
    }

    public FooterLoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(0, padding, 0, padding);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setStatus(LoadMoreStatus status) {
        // The row keeps its place in the list and only its content shows or hides.
        progressBar.setVisibility(status == LoadMoreStatus.enLoadMoreStatusLoading ? View.VISIBLE : View.GONE);
    }
}
