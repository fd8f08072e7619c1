package com.sybelio.library.papercalculaterecognition.view.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * One banner page: an image loaded from its url.
 */
public class BannerViewHolder {

    private ImageView imageView;

    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * Loads the page's image, showing the placeholder drawable (-1 for none) meanwhile.
     */
    public void updateUI(String url, int placeholderRes) {
        RequestBuilder<Drawable> request = Glide.with(imageView).load(url);
        if (placeholderRes != -1) {
            request = request.placeholder(placeholderRes);
        }
        request.into(imageView);
    }
}
