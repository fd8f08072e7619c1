/*
 * Binds a StuTitleBean, the student heading above that student's pages in the recognition summary,
 * putting studentName into tv_stu_name and studentNumber into tv_stu_number.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.StuTitleBean;

import me.drakeet.multitype.ItemViewBinder;

/**
 * A student's name and number above the student's pages in the recognition summary.
 */
public class StuTitleViewBinder extends ItemViewBinder<StuTitleBean, BaseRecyclerViewHolder> {

    @NonNull
    @Override
    protected BaseRecyclerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.paper_stu_item_title, parent, false);
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, @NonNull StuTitleBean item) {
        // Both values are shown as given, with no formatting.
        holder.setText(R.id.tv_stu_name, item.studentName);
        holder.setText(R.id.tv_stu_number, item.studentNumber);
    }
}
