/*
 * Each setter folds into one Glide RequestOptions, and into() starts the load. The listener form
 * calls only downloadSuccess or downloadError, never downloadProgress, and returns false so that
 * Glide still sets the image.
 */
package com.sybelio.library.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Stand-in for the maker's image-loader library (not served by any registry): a thin builder over
 * Glide, e.g. {@code ImageLoader.with(context).url(path).transform(...).placeHolder(res).into(view)}.
 */
public class ImageLoader {
    private final Context context;
    private String url;
    private RequestOptions options = new RequestOptions();

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /** A web address or a local file path. */
    public ImageLoader url(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader transform(BitmapTransformation... transformations) {
        options = options.transform(transformations);
        return this;
    }

    public ImageLoader placeHolder(int resId) {
        options = options.placeholder(resId);
        return this;
    }

    public ImageLoader diskCacheStrategy(DiskCacheStrategy strategy) {
        options = options.diskCacheStrategy(strategy);
        return this;
    }

    public void into(ImageView view) {
        Glide.with(context).load(url).apply(options).into(view);
    }

    /** As {@link #into(ImageView)}, telling listener when the image is there or failed. */
    public void into(ImageView view, final LoaderOptions.ImageDownloadListener listener) {
        Glide.with(context).load(url).apply(options).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                listener.downloadError(model, e == null ? "" : e.getMessage());
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                listener.downloadSuccess(model);
                return false;
            }
        }).into(view);
    }
}
