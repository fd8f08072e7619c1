package com.sybelio.library.papercalculaterecognition.fragment;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Spans of the question layer's 5-column grid: the question header and the empty row take the
 * whole row, each student name one column.
 */
class AnalyzeSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final CompletionVPAnalyzeFragment fragment;

    AnalyzeSpanSizeLookup(CompletionVPAnalyzeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getSpanSize(int position) {
        return fragment.items.get(position) instanceof String ? 1 : 5;
    }
}
