package com.sybelio.library.papercalculaterecognition.manager;

/**
 * Actions on one photo of an upload screen; each one passes the photo's imageId.
 */
public interface PlaybackListener {
        void onDeleteImage(long imageId);
        void onUploadAgain(long imageId);
        void onRetakeImage(long imageId);
    }
