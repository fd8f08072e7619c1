/*
 * Binds the QuestionDetail header of the question layer. It shows the bitmap decoded from the crop
 * path given at construction. Below it sits a horizontal RecyclerView of answer-group tabs built
 * from item.sDetails. The image and the tabs report to the same ItemActionListener: the image with
 * its view id and "image", the tabs through SelectTablayoutAdapter.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.QuestionDetail;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.view.ItemActionListener;
import com.sybelio.utils.Utils;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * Header of the class report's question layer: the crop of the question (a tap reports "image")
 * and a strip of answer-group tabs (a tap reports "tab" with the tab's position).
 */
public class QuestionItemBinder extends ItemViewBinder<QuestionDetail, BaseRecyclerViewHolder> {
    private final MultiTypeAdapter adapter;
    private final ItemActionListener listener;
    private final String cropImagePath;
    private final String judgeType;

    public QuestionItemBinder(MultiTypeAdapter adapter, ItemActionListener listener, String cropImagePath, String judgeType) {
        this.adapter = adapter;
        this.listener = listener;
        this.cropImagePath = cropImagePath;
        this.judgeType = judgeType;
    }

    @NonNull
    @Override
    protected BaseRecyclerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.analyze_question_item, parent, false);
        // The layout manager is set once when the holder is created; the tab adapter is replaced
        // on every bind instead.
        RecyclerView tabs = view.findViewById(R.id.recycler_tab);
        tabs.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, @NonNull QuestionDetail item) {
        final ImageView questionView = holder.findView(R.id.iv_question);
        // With an empty crop path no bitmap is set, so the view keeps what it already showed.
        if (!Utils.isStringEmpty(cropImagePath)) {
            questionView.setImageBitmap(BitmapLoader.loadBitmap(cropImagePath));
        }
        questionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id passed is that of iv_question, the clicked view.
                listener.onAction(v.getId(), "image");
            }
        });
        RecyclerView tabs = holder.findView(R.id.recycler_tab);
        // A new tab adapter is built on each bind from the item's sDetails, so the tabs always
        // match the bound question.
        SelectTablayoutAdapter tabAdapter = new SelectTablayoutAdapter(listener);
        tabAdapter.setTabs(item.sDetails);
        tabs.setAdapter(tabAdapter);
    }
}
