package com.sybelio.library.papercalculaterecognition.view;

/**
 * Asked by {@link PullToRefrushFrameLayout} for a page of its list.
 */
public interface OnLoadListener {

    /**
     * @param loadMode    1 refresh from the first page, 2 load the next page
     * @param currentPage the page to load, counted from 1
     */
    void loadPage(int loadMode, int currentPage);
}
