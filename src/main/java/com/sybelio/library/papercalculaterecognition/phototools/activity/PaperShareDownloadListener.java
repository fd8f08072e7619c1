/*
 * Image-download listener for the paper share screen: when a download succeeds, it starts sharing
 * the activity's current shareContent. Progress and errors are ignored.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.imageloader.LoaderOptions;

class PaperShareDownloadListener implements LoaderOptions.ImageDownloadListener {
    final PaperShareActivity activity;

    PaperShareDownloadListener(PaperShareActivity activity) {
        this.activity = activity;
    }

    public void downloadProgress(Object url, int progress) {
    }

    public void downloadSuccess(Object url) {
        this.activity.startShareData(this.activity.shareContent);
    }

    /**
     * An error leaves sharing unstarted and gives no feedback from this listener.
     */
    public void downloadError(Object url, String info) {
    }
}
