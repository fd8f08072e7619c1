/*
 * Binds preview thumbnails to list rows, each with a 1-based number label. The selected row gets a
 * contour on its label and a visible border, and every other row has both turned off. Data and
 * selection come from setImages and setSelectedPosition, and row clicks go to the
 * PreviewThumbnailClickListener with the position.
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
import com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.view.ContourTextView;

import java.util.List;

public class PicturePreviewAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

    private Context context;
    private List<Image> images;
    /**
     * Defaults to 0, so the first row is highlighted until the caller sets another index and
     * redraws.
     */
    private int selectedPosition;

    private PreviewThumbnailClickListener listener;

    public PicturePreviewAdapter(Context context) {
        this.context = context;
    }

    public BaseRecyclerViewHolder createViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.picture_preview_image_item, parent, false);
        return new BaseRecyclerViewHolder(itemView);
    }

    public void setSelectedPosition(int selectedPosition) {
        // Only stores the index. Callers must notify the adapter for highlights to move.
        this.selectedPosition = selectedPosition;
    }

    public void setListener(PreviewThumbnailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseRecyclerViewHolder holder, final int position) {
        // Safe because getItemCount reports 0 until setImages supplies a list.
        Image image = images.get(position);

        ImageView iv = (ImageView) (holder.findView(R.id.iv_image));
        ImageLoader.with(context)
                .url(image.fileName)
                .transform(new CenterCrop(), new RoundRectTransform(10))
                .placeHolder(R.drawable.image_placeholder)
                .into(iv);

        // The label is set through the holder as position + 1, so row 0 reads 1 and row 4 reads 5.
        ContourTextView tvNum = (ContourTextView) (holder.findView(R.id.tv_index));
        holder.setText(R.id.tv_index, (position + 1) + "");
        // Both branches are needed because a recycled row may still carry the contour from its
        // last binding.
        if (selectedPosition == position) {
            tvNum.setContourVisible(true);
        } else {
            tvNum.setContourVisible(false);
        }

        ImageView ivBorder = (ImageView) (holder.findView(R.id.iv_border));
        // Uses the same test as the contour, so the border and the contour always mark the same
        // row.
        if (selectedPosition == position) {
            ivBorder.setVisibility(View.VISIBLE);
        } else {
            ivBorder.setVisibility(View.GONE);
        }

        // A new listener is set on each bind, replacing the one left on the recycled row.
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThumbnailClick(v, position);
                }
            }
        });
    }


    public void setImages(List<Image> images) {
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
