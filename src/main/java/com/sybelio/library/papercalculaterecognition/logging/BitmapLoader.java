package com.sybelio.library.papercalculaterecognition.logging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.sybelio.download.CacheManager;
import com.sybelio.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes local photos upright and re-encodes camera/album photos for upload.
 */
public class BitmapLoader {

    /** Longest side a decoded photo may have; larger files are subsampled. */
    private static final int MAX_DECODE_SIZE = 4096;

    private final int maxWidth;
    private final int quality;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param maxWidth       width the compressed photo is scaled down to (never up)
     * @param qualityPercent JPEG quality, 0-100
     */
    public BitmapLoader(int maxWidth, int qualityPercent) {
        this.maxWidth = maxWidth;
        this.quality = qualityPercent;
    }

    /**
     * Result of {@link #compress}, called on the main thread.
     */
    public interface CompressCallback {
        void onCompressed(String newPath);

        void onCompressFailed(String msg, String code);
    }

    /**
     * On a background thread: decodes the photo upright, turns it by the device rotation at shutter
     * time (0, 90, 180 or 270 degrees clockwise), scales it to maxWidth, writes it as a new JPEG in
     * the temp directory and hands its path to the callback.
     */
    public void compress(final String path, final int rotation, final CompressCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String newPath = compressNow(path, rotation);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompressed(newPath);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompressFailed(String.valueOf(e.getMessage()), "-1");
                        }
                    });
                }
            }
        }, "BitmapLoader").start();
    }

    private String compressNow(String path, int rotation) throws IOException {
        Bitmap bitmap = loadBitmap(path);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        Matrix matrix = new Matrix();
        if (rotation % 360 != 0) {
            matrix.postRotate(rotation);
        }
        boolean turned = rotation % 180 != 0;
        int width = turned ? bitmap.getHeight() : bitmap.getWidth();
        if (maxWidth > 0 && width > maxWidth) {
            float scale = (float) maxWidth / width;
            matrix.postScale(scale, scale);
        }
        if (!matrix.isIdentity()) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File file = new File(CacheManager.getInstance().getTmpDirectory(),
                "compress_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Decodes a local photo turned upright by its EXIF orientation, subsampled so that no side
     * exceeds 4096 px. Returns null when the file cannot be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degree = BitmapUtils.readPictureDegree(path);
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
