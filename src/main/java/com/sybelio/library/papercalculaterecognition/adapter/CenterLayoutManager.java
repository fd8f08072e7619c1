/*
 * Makes a smooth scroll stop with the target item centred in the list, and scroll at a slower
 * pace. smoothScrollToPosition builds a new scroller on each call and starts it with
 * startSmoothScroll.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the box centre minus the view centre and ignores snapPreference. Example: a
            // box of 0..1000 and a view of 100..300 give 500 - 200 = 300, so the view moves 300 px
            // until its centre sits at 500. Halves are truncated by integer division.
            return (boxEnd - boxStart) / 2 + boxStart - ((viewEnd - viewStart) / 2 + viewStart);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // This is milliseconds per pixel. At 400 dpi it gives 0.25, so a 1000 px scroll takes
            // about 250 ms.
            return 100f / displayMetrics.densityDpi;
        }
    }
}
