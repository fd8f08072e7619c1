/*
 * Takes the result of compressing one image and decides what runs next. In batch mode it walks
 * activity.pendingImages one image at a time. Each callback compresses the next entry, and after
 * the last one it starts a RecognitionTask on the whole list. In single mode it loads that one
 * file and scores only that bitmap.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.graphics.Bitmap;

import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.model.Image;

class ImageProcessCallback implements BitmapLoader.CompressCallback {
    final Image image;
    final TakePictureActivity activity;
    final boolean batchMode;

    public ImageProcessCallback(TakePictureActivity activity, Image image, boolean batchMode) {
        this.activity = activity;
        this.image = image;
        this.batchMode = batchMode;
    }

    @Override
    public void onCompressed(String path) {
        // The Image is changed in place, so any list that holds it now points at the compressed
        // file, including selectedImages in single mode.
        image.fileName = path;
        if (batchMode) {
            int taskIndex =  activity.pendingImages.indexOf(image);
            // Example: with three pending images, indexes 0 and 1 start the next compression and
            // index 2 starts recognition of the whole list.
            if (taskIndex == activity.pendingImages.size() - 1) {
                activity.new RecognitionTask(activity.pendingImages).execute("");
            } else {
                activity.processImage(activity.pendingImages.get(taskIndex + 1), batchMode);
            }
        } else {
            activity.processedImagePath = path;
            Bitmap bitmap = BitmapLoader.loadBitmap(activity.processedImagePath);
            activity.new RecognitionTask(bitmap).execute("");
        }
    }

    @Override
    public void onCompressFailed(String msg, String code) {
        // A failed compression still moves the batch on. The image keeps its old fileName, so the
        // uncompressed file is the one scored later.
        if (batchMode) {
            int taskIndex =  activity.pendingImages.indexOf(image);
            if (taskIndex == activity.pendingImages.size() - 1) {
                activity.new RecognitionTask(activity.pendingImages).execute("");
            } else {
                activity.processImage(activity.pendingImages.get(taskIndex + 1), batchMode);
            }
        } else {
            // The uncompressed photo is scored, and is the one the retake dialog removes.
            activity.processedImagePath = image.fileName;
            Bitmap bitmap = BitmapLoader.loadBitmap(activity.processedImagePath);
            activity.new RecognitionTask(bitmap).execute("");
        }
    }
}
