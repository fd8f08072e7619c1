/*
 * Binds one StuImageBean of the recognition summary: the page photo is loaded from its imageUrl
 * into iv_stu_image. A tap on it sends event 77054 carrying that same path, so the upload screen
 * can match the page by path.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.StuImageBean;
import com.sybelio.manager.EventCenterManager;

import me.drakeet.multitype.ItemViewBinder;

/**
 * One page photo of a student in the recognition summary. A tap sends 77054 with the photo's path,
 * so the upload screen closes the summary and shows that page.
 */
public class StuImageViewBinder extends ItemViewBinder<StuImageBean, BaseRecyclerViewHolder> {

    @NonNull
    @Override
    protected BaseRecyclerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.paper_stu_item_image, parent, false);
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, @NonNull final StuImageBean item) {
        ImageView imageView = holder.findView(R.id.iv_stu_image);
        // The view's own context drives the load, and the placeholder shows until the photo
        // arrives.
        ImageLoader.with(imageView.getContext()).url(item.imageUrl).placeHolder(R.drawable.image_placeholder).into(imageView);
        // The click listener is replaced on every bind, so a recycled row always sends its current
        // item's path.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent with synSendEvent, and item is captured final so the click reports the
                // bound photo.
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77054, item.imageUrl));
            }
        });
    }
}
