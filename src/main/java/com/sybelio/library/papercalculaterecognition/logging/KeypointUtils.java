package com.sybelio.library.papercalculaterecognition.logging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;

import com.sybelio.download.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Question keys, asset copying, touch areas and cached crops shared by the result screens.
 */
public class KeypointUtils {

    private KeypointUtils() {
    }

    /**
     * The key of one question of a result page, the same on every screen and H5 page. A question
     * with a keypoint is keyed by the keypoint itself, so raw keypoints and built keys compare
     * equal; a question without one gets a synthetic key containing "ocr_f" and its index, which
     * the report screens send as an empty keypoint.
     */
    public static String buildKey(int formIndex, String keypoint) {
        if (!TextUtils.isEmpty(keypoint)) {
            return keypoint;
        }
        return "ocr_f_" + formIndex;
    }

    /**
     * Copies an asset file to destPath (the model engine only opens files by path).
     */
    public static void copyAssetFile(Context context, String asset, String destPath) {
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the view react to touches px pixels around it, through a TouchDelegate on its parent.
     */
    public static void expandTouchArea(final View view, final int px) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.left -= px;
                rect.top -= px;
                rect.right += px;
                rect.bottom += px;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /**
     * Saves the bitmap as JPEG to {@code <tmp dir>/<name>.jpg} and returns its absolute path, or ""
     * when it could not be written.
     */
    public static String saveBitmap(Bitmap bitmap, String name) {
        File file = new File(CacheManager.getInstance().getTmpDirectory(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
