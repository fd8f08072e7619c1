package com.sybelio.library.papercalculaterecognition.callback;

/**
 * Progress and result of a file upload.
 */
public interface UploadCallback {

    void onStart();

    /**
     * @param progress percent sent, 0..100
     * @param tag      tag of the upload
     */
    void onProgress(float progress, String tag);

    /** The upload finished; {@code result} is the remote url. */
    void onSuccess(Object result);

    void onFailure(String error);
}
