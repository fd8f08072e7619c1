/*
 * Binds image thumbnails to list rows, draws a border on the selected row and shows a status label
 * chosen from each image's uploadState string. The caller supplies the list through setImages and
 * the index through setSelectedPosition, then tells the adapter to redraw. A click on a row is
 * passed to the PreviewThumbnailClickListener with that row's position.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.imageloader.transformation.RoundRectTransform;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;

import java.util.List;

public class OrcPictureUploadAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

    private Context context;
    private List<Image> images;
    /**
     * Defaults to 0, so the first row shows the border until another index is set.
     */
    private int selectedPosition;

    private PreviewThumbnailClickListener listener;

    public OrcPictureUploadAdapter(Context context) {
        this.context = context;
    }

    public BaseRecyclerViewHolder createViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.orc_picture_upload_image_item, parent, false);
        return new BaseRecyclerViewHolder(itemView);
    }

    /**
     * Only stores the index. Rows change only after the caller notifies the adapter.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setListener(PreviewThumbnailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseRecyclerViewHolder holder, final int position) {
        // images is not null-checked here. getItemCount returns 0 while images is null, so rows
        // are only bound after setImages.
        Image image = images.get(position);

        ImageView iv = (ImageView) (holder.findView(R.id.iv_image));
        // Loads fileName with a centre crop and then a rounded-corner transform of 10, showing the
        // placeholder until the image arrives.
        ImageLoader.with(context)
                .url(image.fileName)
                .transform(new CenterCrop(), new RoundRectTransform(10))
                .placeHolder(R.drawable.image_placeholder)
                .into(iv);

        ImageView ivBorder = (ImageView) (holder.findView(R.id.iv_border));

        // Rows are recycled, so the other branch must hide the border again.
        if (selectedPosition == position) {
            AppStyleManager.getInstance().setViewBackgroundByRole(ivBorder, R.drawable.border_blue, R.drawable.border_red);
            ivBorder.setVisibility(View.VISIBLE);
        } else {
            ivBorder.setVisibility(View.GONE);
        }

        String tvStr = "";
        final TextView tvState = (TextView) (holder.findView(R.id.tv_sate));
        // The failed and unidentifiable states get the failed background and no text. The succeed
        // state shows quality. The going state shows remotePath followed by %. The orc-going, null
        // and unknown states get the normal background and empty text.
        if ("upload_failed".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_failed_shap);
            tvStr = "";
        } else if ("upload_succeed".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            tvStr = image.quality + "";
        } else if ("upload_going".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            tvStr = image.remotePath + "%";
        } else if ("upload_unidentifiable".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_failed_shap);
            tvStr = "";
        } else if ("upload_orc_going".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            tvStr = "";
        } else {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            tvStr = "";
        }
        tvState.setText(tvStr);
        // The listener field is read at click time, so a later setListener still applies. The
        // position reported is the one captured when the row was bound.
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
