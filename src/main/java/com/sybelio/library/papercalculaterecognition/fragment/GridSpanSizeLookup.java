package com.sybelio.library.papercalculaterecognition.fragment;

import androidx.recyclerview.widget.GridLayoutManager;

import com.sybelio.library.papercalculaterecognition.bean.StuImageBean;

/**
 * Spans of the recognition summary grid: a page photo takes one of the four columns, the header,
 * student titles and spacers take the whole row.
 */
class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final StuOcrResultDialogFragment fragment;

    GridSpanSizeLookup(StuOcrResultDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getSpanSize(int position) {
        return fragment.items.get(position) instanceof StuImageBean ? 1 : 4;
    }
}
