/*
 * equals, hashCode and the disk cache key all depend on the radius, so Glide caches each radius
 * apart; outWidth and outHeight are ignored.
 */
package com.sybelio.library.imageloader.transformation;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the maker's image-loader library (not served by any registry): rounded corners of a
 * radius in pixels, as Glide's RoundedCorners (final there, so this does the same work).
 */
public class RoundRectTransform extends BitmapTransformation {
    private static final String ID = "com.sybelio.library.imageloader.transformation.RoundRectTransform";
    private final int radius;

    public RoundRectTransform(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundRectTransform && ((RoundRectTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }
}
