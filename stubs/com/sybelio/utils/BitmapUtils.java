package com.sybelio.utils;

import android.media.ExifInterface;

import java.io.IOException;

/** Stand-in for the maker's bitmap helper (not served by any registry): EXIF rotation of a picture. */
public class BitmapUtils {

    /** Rotation in degrees (0, 90, 180, 270) from the picture's EXIF orientation; 0 if unreadable. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
