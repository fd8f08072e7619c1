/*
 * Records the adapter position of the recognition summary's first visible item into the fragment's
 * lastScrollPosition field on each scroll callback.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the first visible row of the recognition summary in the fragment's lastScrollPosition.
 */
class ItemScrollListener extends RecyclerView.OnScrollListener {
    private final StuOcrResultDialogFragment fragment;

    ItemScrollListener(StuOcrResultDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Stores -1 (RecyclerView.NO_POSITION) when nothing is laid out; the cast above needs this
        // list's manager to be a GridLayoutManager.
        fragment.lastScrollPosition = layoutManager.findFirstVisibleItemPosition();
    }
}
