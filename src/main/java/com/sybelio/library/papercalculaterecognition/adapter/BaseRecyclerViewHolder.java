/*
 * Wraps a list row so adapters can fetch child views by id through a per-row cache and chain click
 * and text setters. Each RecyclerView adapter in this package binds its rows through it.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Child views cached by id for this row only, filled lazily by findView.
     */
    private SparseArray<View> views;

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
        views = new SparseArray<>();
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Checks the cache first and calls findViewById only on a miss. A missing id stores null, so
     * that search repeats on each call. The cast is unchecked, so asking for the wrong view type
     * fails at the caller's assignment.
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public BaseRecyclerViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = findView(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * The id must exist in this row and be a TextView, since the result is used without a null
     * check.
     */
    public BaseRecyclerViewHolder setText(int viewId, CharSequence text) {
        TextView textView = findView(viewId);
        textView.setText(text);
        return this;
    }
}
