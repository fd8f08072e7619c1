/*
 * Receives the result of compressing a captured photo. On success it records the new path on the
 * Image and the activity, hides loading and opens WorkBookUpLoadActivity with that path. On
 * failure it only hides loading, so no upload screen opens and the message and code are dropped.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.content.Intent;
import android.view.View;

import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.model.Image;

/**
 * 包含一次文件上传
 */
class TakePictureUploadCallback implements BitmapLoader.CompressCallback {

    final Image image;
    final TakePictureToolsActivity activity;

    TakePictureUploadCallback(TakePictureToolsActivity activity, Image image) {
        this.activity = activity;
        this.image = image;
    }

    /**
     * The compressed path replaces the image's fileName and is kept in activity.photoPath. It is
     * passed as "load_params", which WorkBookUpLoadActivity reads into imagePath.
     */
    @Override
    public void onCompressed(String newPath) {
        image.fileName = newPath;
        activity.photoPath = newPath;
        // Loading is hidden before the next screen starts, so it is not still visible when the
        // user comes back.
        activity.loadingView.setVisibility(View.GONE);
        Intent workBookCommitIntent = new Intent(activity, WorkBookUpLoadActivity.class);
        workBookCommitIntent.putExtra("load_params", activity.photoPath);
        activity.startActivity(workBookCommitIntent);
    }

    @Override
    public void onCompressFailed(String msg, String code) {
        activity.loadingView.setVisibility(View.GONE);
    }
}
