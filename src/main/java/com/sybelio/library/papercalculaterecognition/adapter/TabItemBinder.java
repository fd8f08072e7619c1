/*
 * Binds one student name, given as a plain String, under the selected answer group of the question
 * layer, into tv_name of analyze_student_item. The adapter and listener passed in are only stored.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.view.ItemActionListener;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * One student name under the selected answer group of the question layer.
 */
public class TabItemBinder extends ItemViewBinder<String, BaseRecyclerViewHolder> {
    private final MultiTypeAdapter adapter;
    private final ItemActionListener listener;

    public TabItemBinder(MultiTypeAdapter adapter, ItemActionListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @NonNull
    @Override
    protected BaseRecyclerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.analyze_student_item, parent, false);
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, @NonNull String item) {
        // The bound item is the name itself, so it is displayed as it is.
        holder.setText(R.id.tv_name, item);
    }
}
