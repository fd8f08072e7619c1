/*
 * Binds upload thumbnails with a selection border and a status label drawn from each image's
 * uploadState. The label text can depend on ocrType. The row layout comes from getLayoutId, and
 * the status drawing sits in the public bindStatus method. A subclass can therefore change the
 * layout, and callers can refresh one label without rebinding the whole row. Row clicks go to the
 * PreviewThumbnailClickListener with the position.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.imageloader.transformation.RoundRectTransform;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.utils.Utils;

import java.util.List;

public class PictureUploadAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

    private Context context;
    /**
     * Public, so outside code can read or replace the list directly. Any change still needs the
     * adapter to be notified.
     */
    public List<Image> images;
    /**
     * Defaults to 0, so the first row has the border until changed.
     */
    private int selectedPosition;
    public String ocrType;// 类型：决定识别成功时的文案（作文 stuOcrComposition 或其他）

    private PreviewThumbnailClickListener listener;

    public PictureUploadAdapter(Context context) {
        this.context = context;
    }

    public PictureUploadAdapter(Context context, String ocrType) {
        this.context = context;
        this.ocrType = ocrType;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public BaseRecyclerViewHolder createViewHolder(ViewGroup parent) {
        // Uses getLayoutId rather than a fixed layout, so an override changes the inflated row.
        final View itemView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        return new BaseRecyclerViewHolder(itemView);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setListener(PreviewThumbnailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseRecyclerViewHolder holder, final int position) {
        Image image = images.get(position);

        ImageView iv = (ImageView) (holder.findView(R.id.iv_image));

        // The query suffix is set only inside the http branch, so local paths load with an
        // unchanged name.
        String fileName = image.fileName;
        String suffix = "";
        if (Utils.isStringContains(fileName,"http")) {
            suffix = "";
            if (Utils.isStringContains(fileName,"")) {
                suffix = "?iopcmd=thumbnail&type=4&width=150";
            }
        }
        // Network names skip the disk cache (DiskCacheStrategy.NONE), and local files use
        // DiskCacheStrategy.ALL. The cache choice tests the original fileName, not the suffixed
        // URL.
        ImageLoader.with(context)
                .url(fileName + suffix)
                .transform(new CenterCrop(), new RoundRectTransform(10))
                .placeHolder(R.drawable.image_placeholder)
                .diskCacheStrategy(Utils.isStringContains(fileName,"http")? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL)
                .into(iv);

        ImageView ivBorder = (ImageView) (holder.findView(R.id.iv_border));
        // Recycled rows need the explicit GONE branch to clear an old border.
        if (selectedPosition == position) {
            ivBorder.setVisibility(View.VISIBLE);
        } else {
            ivBorder.setVisibility(View.GONE);
        }

        TextView tvState = (TextView) (holder.findView(R.id.tv_sate));

        bindStatus(image, tvState);

        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThumbnailClick(v, position);
                }
            }
        });
    }

    /**
     * Sets both the background and the text for every state, so a recycled label never keeps old
     * values. A null uploadState matches no literal and takes the final branch.
     */
    public void bindStatus(Image image, TextView tvState) {
        String tvStr = "";
        if ("upload_failed".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_failed_shap);
            tvStr = "";
        } else if ("upload_succeed".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            // ocrType is consulted only for the succeed state. Both branches render quality as its
            // string form.
            if(Utils.isStringEquals("stuOcrComposition",ocrType)){
                tvStr = image.quality + "";
            }else{
                tvStr = "" + image.quality + "";
            }
        } else if ("upload_succeed_chinese".equals(image.uploadState)) {
            // This state alone uses the transparent background, with empty text.
            tvState.setBackgroundResource(R.drawable.around_corner_transparent_upload_tv_shap);
            tvStr = "";
        } else if ("upload_going".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            // Shows remotePath followed by a percent sign, for example 40%.
            tvStr = image.remotePath + "%";
        } else if ("upload_unidentifiable".equals(image.uploadState)) {
            // Shares the failed background with upload_failed and shows no text.
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_failed_shap);
            tvStr = "";
        } else {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            tvStr = "";
        }
        tvState.setText(tvStr);
    }


    public void setImages(List<Image> images) {
        this.images = images;
    }


    /**
     * Public hook that sets the row layout inflated by createViewHolder.
     */
    public @LayoutRes
    int getLayoutId() {
        return R.layout.picture_upload_image_item;
    }

    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createViewHolder(viewGroup);
    }

}
