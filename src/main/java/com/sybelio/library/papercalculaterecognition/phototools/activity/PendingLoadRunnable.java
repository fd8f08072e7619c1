/*
 * Deferred task that resumes image upload in the OCR result activity, passing along the activity's
 * retry flag.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

class PendingLoadRunnable implements Runnable {
    final OcrResultActivity activity;

    PendingLoadRunnable(OcrResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Proceeds only while uploadIndex is a valid position in images; with 3 images, indexes 0
        // to 2 start an upload and 3 does nothing.
        if (this.activity.images.size() >= this.activity.uploadIndex + 1) {
            // isUploading is set before uploadImage runs.
            this.activity.isUploading = true;
            this.activity.uploadImage(this.activity.isRetrying);
        }
    }
}
