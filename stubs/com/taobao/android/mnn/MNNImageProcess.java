package com.taobao.android.mnn;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

/** Stand-in for the MNN model engine (not served by any registry): fills an input tensor from a bitmap. */
public class MNNImageProcess {

    public enum Format {
        RGB
    }

    public static class Config {
        /** Factor per channel applied to the 0..255 values. */
        public float[] normal = {1f, 1f, 1f};
        public Format dest = Format.RGB;
    }

    /**
     * Fills the tensor with the RGB values of the bitmap times config.normal. The matrix maps each
     * tensor position to a bitmap position (positions outside the bitmap take its edge pixel).
     */
    public static boolean convertBitmap(Bitmap bitmap, MNNNetInstance.Session.Tensor tensor, Config config, Matrix matrix) {
        float[] m = new float[9];
        matrix.getValues(m);
        int w = tensor.width;
        int h = tensor.height;
        float[] data = tensor.data;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = clamp((int) (m[Matrix.MSCALE_X] * x + m[Matrix.MSKEW_X] * y + m[Matrix.MTRANS_X]), bitmap.getWidth());
                int sy = clamp((int) (m[Matrix.MSKEW_Y] * x + m[Matrix.MSCALE_Y] * y + m[Matrix.MTRANS_Y]), bitmap.getHeight());
                int pixel = bitmap.getPixel(sx, sy);
                int i = y * w + x;
                data[i] = Color.red(pixel) * config.normal[0];
                data[w * h + i] = Color.green(pixel) * config.normal[1];
                data[2 * w * h + i] = Color.blue(pixel) * config.normal[2];
            }
        }
        return true;
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }
}
