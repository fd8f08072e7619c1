package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sybelio.library.pulltorefresh.internal.RefreshMode;

/**
 * A list that refreshes when pulled down from its top and loads the next page when scrolled to
 * its end, both through the {@link OnLoadListener}. A spinner shows at the top while refreshing
 * and in the footer while the next page loads. The owner ends a load with {@link #finishRefresh()}
 * (any answer), {@link RefreshListView#onRefreshComplete()} (a next page arrived) or
 * {@link #setLoadMoreStatus} with enLoadMoreStatusHide (no more pages, until the next
 * {@link #setMode}, which each refresh calls).
 */
public class PullToRefrushFrameLayout extends FrameLayout {

    private final RefreshListView listView;
    private final FooterLoadMoreView footerView;
    private final CustomErrorInfoView errorInfoView;
    private final ProgressBar headerProgress;
    private final int pullDistance;

    private OnLoadListener onLoadListener;
    private RefreshMode mode;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean noMore;
    /** Pages loaded since the last refresh. */
    private int currentPage = 1;
    /** Where a pull from the top started, or -1. */
    private float pullStartY = -1;

    public PullToRefrushFrameLayout(Context context) {
        this(context, null);
    }

    public PullToRefrushFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (64 * context.getResources().getDisplayMetrics().density);

        listView = new RefreshListView(context);
        footerView = new FooterLoadMoreView(context);
        listView.addFooterView(footerView, null, false);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        headerProgress = new ProgressBar(context);
        headerProgress.setIndeterminate(true);
        headerProgress.setVisibility(View.GONE);
        addView(headerProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        errorInfoView = new CustomErrorInfoView(context);
        errorInfoView.setVisibility(View.GONE);
        addView(errorInfoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Starts following the list: pulls from the top and scrolls to the end.
     */
    public void init() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (pullStartY < 0 && isListAtTop()) {
                            pullStartY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pullStartY >= 0 && event.getY() - pullStartY > pullDistance) {
                            refresh();
                        }
                        pullStartY = -1;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        pullStartY = -1;
                        break;
                    default:
                        break;
                }
                // The list keeps handling the touch.
                return false;
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Sets how the list refreshes and starts paging over: more pages may load again.
     */
    public void setMode(RefreshMode mode) {
        this.mode = mode;
        noMore = false;
        currentPage = 1;
    }

    /**
     * Ends a refresh or a page load, whatever its answer.
     */
    public void finishRefresh() {
        refreshing = false;
        loadingMore = false;
        headerProgress.setVisibility(View.GONE);
        footerView.setStatus(FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusHide);
    }

    /**
     * enLoadMoreStatusHide: there are no more pages; the footer hides and scrolling to the end
     * loads nothing until the next refresh.
     */
    public void setLoadMoreStatus(FooterLoadMoreView.LoadMoreStatus status) {
        footerView.setStatus(status);
        if (status == FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusHide) {
            noMore = true;
            loadingMore = false;
        }
    }

    public RefreshListView getRefreshableView() {
        return listView;
    }

    /**
     * SUCCESS shows the list, any other status the error panel in its place.
     */
    public void setErrorInfoStatus(CustomErrorInfoView.ErrorInfoStatus status) {
        errorInfoView.setStatus(status);
        listView.setVisibility(status == CustomErrorInfoView.ErrorInfoStatus.SUCCESS ? View.VISIBLE : View.GONE);
    }

    private boolean isListAtTop() {
        return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    private void refresh() {
        if (mode != RefreshMode.PULL_FROM_START || refreshing || loadingMore || onLoadListener == null) {
            return;
        }
        refreshing = true;
        headerProgress.setVisibility(View.VISIBLE);
        onLoadListener.loadPage(1, 1);
    }

    private void loadMore() {
        if (refreshing || loadingMore || noMore || onLoadListener == null || listView.getAdapter() == null
                || listView.getCount() <= listView.getHeaderViewsCount() + listView.getFooterViewsCount()) {
            return;
        }
        loadingMore = true;
        footerView.setStatus(FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusLoading);
        onLoadListener.loadPage(2, currentPage + 1);
    }

    /**
     * The list inside the layout.
     */
    public class RefreshListView extends ListView {

        RefreshListView(Context context) {
            super(context);
        }

        /**
         * A next page arrived: the footer hides and the end of the list may load the one after.
         */
        public void onRefreshComplete() {
            loadingMore = false;
            currentPage++;
            footerView.setStatus(FooterLoadMoreView.LoadMoreStatus.enLoadMoreStatusHide);
        }
    }
}
