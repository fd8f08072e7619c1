/*
 * Binds one StudentBean of the student picker. The row shows name and number, with a blue outline
 * when isSelect is set. A tap clears isSelect on every student in the shared list, sets the tapped
 * one to its flipped value, and refreshes the whole adapter. It then tells the
 * PreviewThumbnailClickListener the row's adapter position, both when selecting and when clearing.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener;
import com.sybelio.library.papercalculaterecognition.bean.StudentBean;

import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * One student of the student picker. A tap selects that student alone (a second tap clears it),
 * refreshes the list and tells the listener.
 */
public class StudentViewBinder extends ItemViewBinder<StudentBean, BaseRecyclerViewHolder> {
    private final MultiTypeAdapter adapter;
    /**
     * This list is what gets cleared on a tap, so it must hold the same objects the adapter shows
     * for only one outline to remain.
     */
    private final List<StudentBean> students;
    private final PreviewThumbnailClickListener listener;

    public StudentViewBinder(MultiTypeAdapter adapter, List<StudentBean> students, PreviewThumbnailClickListener listener) {
        this.adapter = adapter;
        this.students = students;
        this.listener = listener;
    }

    @NonNull
    @Override
    protected BaseRecyclerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.paper_stu_item_student, parent, false);
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull final BaseRecyclerViewHolder holder, @NonNull final StudentBean item) {
        holder.setText(R.id.tv_student_name, item.studentName);
        holder.setText(R.id.tv_student_number, item.studentNumber);
        holder.getItemView().setBackgroundResource(item.isSelect
                ? R.drawable.around_corner_blue_stroke : R.drawable.around_corner_gray_transparent);
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flipped value is taken before the loop clears the item too. If A is selected
                // and A is tapped, select is false and no one stays selected. If B is tapped,
                // select is true, so A clears and B is set.
                boolean select = !item.isSelect;
                for (StudentBean student : students) {
                    student.isSelect = false;
                }
                item.isSelect = select;
                // A full refresh is needed because the previously selected row elsewhere in the
                // list must lose its outline.
                adapter.notifyDataSetChanged();
                // The position counts every row of the multitype list, not only students, and can
                // be NO_POSITION (-1) while an update is pending.
                listener.onThumbnailClick(v, holder.getAdapterPosition());
            }
        });
    }
}
