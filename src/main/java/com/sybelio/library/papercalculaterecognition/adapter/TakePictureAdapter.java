/*
 * Shows the captured pictures as thumbnails, each with a delete icon. The delete icon and the
 * image report clicks to the same PreviewThumbnailClickListener, and they differ only in the view
 * argument. A delete tap passes null, and an image tap passes the tapped view, so the listener
 * must check for null to tell them apart.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.imageloader.transformation.RoundRectTransform;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.HomeWorkTakePictureActivity;
import com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.ArrayList;

public class TakePictureAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

    private Context context;
    private ArrayList<Image> images;

    private PreviewThumbnailClickListener listener;

    /**
     * Requires the take-picture activity, but keeps it only as a Context for inflation and image
     * loading.
     */
    public TakePictureAdapter(HomeWorkTakePictureActivity context) {
        this.context = context;
    }

    public BaseRecyclerViewHolder createViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.take_picture_image_item, parent, false);
        return new BaseRecyclerViewHolder(itemView);
    }

    public void setListener(PreviewThumbnailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseRecyclerViewHolder holder, final int position) {
        // Safe because getItemCount returns 0 until setImages supplies a list.
        Image image = images.get(position);

        ImageView iv = (ImageView) (holder.findView(R.id.iv_image));
        // Loads fileName with a centre crop and then a rounded-corner transform of 10, with a
        // placeholder shown until the image loads.
        ImageLoader.with(context)
                .url(image.fileName)
                .transform(new CenterCrop(), new RoundRectTransform(10))
                .placeHolder(R.drawable.image_placeholder)
                .into(iv);

        ImageView ivDelete = (ImageView) (holder.findView(R.id.iv_delete));
        // The icon drawable is chosen through AppStyleManager from two candidates.
        AppStyleManager.getInstance().setViewBackgroundByRole(ivDelete,R.drawable.delete_big, R.drawable.delete_big_yqx);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A null view here is what marks this click as a delete request for position.
                    listener.onThumbnailClick(null, position);
                }
            }
        });

        // This listener is on the image view, not the whole row, so taps on the rest of the row
        // are not reported.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThumbnailClick(v, position);
                }
            }
        });
    }


    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createViewHolder(viewGroup);
    }

}
