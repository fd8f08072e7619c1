/*
 * Lays out one TextView per title in a horizontal LinearLayout inside the scroll view and paints a
 * selection line under the current tab. setTabs rebuilds the row and selects index 0. Taps go
 * through onTabClick, which asks the listener before changing the selection. setCurrentTab
 * recolours the texts, queues a scroll that centres the tab and triggers a redraw. onDraw reads
 * currentTab on every frame to place the line, so currentTab is the state that selection,
 * scrolling and drawing share.
 */
package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A scrollable strip of text tabs (one per student on the records screen) with a line under the
 * selected one. A tap on a tab selects it and reports it to the {@link OnTabSelectListener},
 * unless the listener intercepts the selection.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Receives the taps on tabs.
     */
    public interface OnTabSelectListener {
        /** Another tab was selected. */
        void onTabSelect(int position);

        /** The selected tab was tapped again. */
        void onTabReselect(int position);

        /** True keeps the tapped tab from being selected. */
        boolean shouldInterceptTabSelect();
    }

    /**
     * Text colour of the current tab, and also the colour of the indicator line, which the
     * constructor sets on the paint.
     */
    private static final int SELECTED_COLOR = 0xFF0091FF;
    private static final int NORMAL_COLOR = 0xFF4B4B4B;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Indicator thickness in pixels, 2 dp: at density 3 this is 6 px.
     */
    private final float indicatorHeight;
    /**
     * Horizontal padding of each tab in pixels (15 dp, truncated). The indicator is inset by the
     * same amount on both sides, so it spans the text and not the padding.
     */
    private final int tabPadding;
    private OnTabSelectListener listener;
    /**
     * Index of the selected tab. It is not range-checked: a position with no child leaves every
     * text in the normal colour and draws no line, because getChildAt returns null there.
     */
    private int currentTab;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        indicatorHeight = 2 * density;
        tabPadding = (int) (15 * density);
        indicatorPaint.setColor(SELECTED_COLOR);
        setHorizontalScrollBarEnabled(false);
        // Clears the will-not-draw flag so the framework calls onDraw, which paints the indicator.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        // The container wraps its content width, so it can grow wider than the scroll view and be
        // scrolled.
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows one tab per title; the first is selected.
     */
    public void setTabs(List<String> titles) {
        // Old tabs are cleared first, so calling setTabs again replaces the row instead of adding
        // to it.
        tabsContainer.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            // A final copy of the index for the click callback, because the loop variable can't be
            // captured by the anonymous class.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Always resets the selection to the first tab without notifying the listener. With an
        // empty list there is no child 0, so nothing is highlighted.
        setCurrentTab(0);
    }

    /**
     * Selects a tab and scrolls it into view, without reporting it.
     */
    public void setCurrentTab(int position) {
        currentTab = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
        }
        final View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // The scroll is posted because a newly added tab may not be laid out yet. Run after
            // layout, its left edge and width are known.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab in the view. For example, with a view width of 400 and a tab
                    // at left 500 that is 100 wide, it scrolls to 500 - (400 - 100) / 2 = 350. The
                    // scroll view clamps targets outside its range, such as negative ones near the
                    // start.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
        // Redraws so the indicator moves to the new tab at once.
        invalidate();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void onTabClick(int position) {
        // Interception is checked first, so an intercepted tap neither selects a tab nor reports a
        // reselect.
        if (listener != null && listener.shouldInterceptTabSelect()) {
            return;
        }
        // A tap on the tab already selected only reports onTabReselect and changes nothing.
        if (position == currentTab) {
            if (listener != null) {
                listener.onTabReselect(position);
            }
            return;
        }
        // The selection is updated before the listener is called, so the listener sees the new tab
        // already highlighted.
        setCurrentTab(position);
        if (listener != null) {
            listener.onTabSelect(position);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentTab);
        if (tab != null) {
            // Tab edges are in the container's coordinates, which match this view's scrolled
            // content, so the line stays under its tab while scrolling. It runs along the bottom
            // edge, indicatorHeight tall.
            canvas.drawRect(tab.getLeft() + tabPadding, getHeight() - indicatorHeight,
                    tab.getRight() - tabPadding, getHeight(), indicatorPaint);
        }
    }
}
