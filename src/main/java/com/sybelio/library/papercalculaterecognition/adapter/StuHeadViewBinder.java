/*
 * Binds the StuHeadBean at the top of the recognition summary into three text views: total pages
 * (frame), pages with no student found (noneStuNumber) and pages to retake (rephotographNumber).
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.StuHeadBean;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Header of the recognition summary: number of pages, pages without a student and pages to retake.
 */
public class StuHeadViewBinder extends ItemViewBinder<StuHeadBean, BaseRecyclerViewHolder> {
    private final SelectionListener listener;

    public StuHeadViewBinder(SelectionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    protected BaseRecyclerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.paper_stu_item_head, parent, false);
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, @NonNull StuHeadBean item) {
        // The three values go to the views unformatted; any wording around them comes from the
        // layout.
        holder.setText(R.id.tv_frame, item.frame);
        holder.setText(R.id.tv_none_stu, item.noneStuNumber);
        holder.setText(R.id.tv_rephotograph, item.rephotographNumber);
    }

    /**
     * Told of the number of checked entries.
     */
    public interface SelectionListener {
        /**
         * Receives the number of entries now checked.
         */
        void onCheckedCountChanged(int count);
    }
}
