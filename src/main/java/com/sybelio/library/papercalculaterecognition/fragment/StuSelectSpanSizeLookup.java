package com.sybelio.library.papercalculaterecognition.fragment;

import androidx.recyclerview.widget.GridLayoutManager;

import com.sybelio.library.papercalculaterecognition.bean.StudentBean;

/**
 * Spans of the student picker grid: a student takes one of the two columns, the trailing spacer
 * the whole row.
 */
class StuSelectSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final StuSelectBottomDialogFragment fragment;

    StuSelectSpanSizeLookup(StuSelectBottomDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getSpanSize(int position) {
        return fragment.items.get(position) instanceof StudentBean ? 1 : 2;
    }
}
