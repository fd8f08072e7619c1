/*
 * Binds an Empty to the paper_stu_item_empty2 layout, the spacer row between students of the
 * recognition summary, with the Empty's text in tv_empty.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.Empty;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Space row between two students of the recognition summary, showing the Empty's text.
 */
public class EmptyViewBinder2 extends ItemViewBinder<Empty, BaseRecyclerViewHolder> {

    @NonNull
    @Override
    protected BaseRecyclerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.paper_stu_item_empty2, parent, false);
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, @NonNull Empty item) {
        // Only the text changes per item; the spacing comes from the layout.
        holder.setText(R.id.tv_empty, item.text);
    }
}
