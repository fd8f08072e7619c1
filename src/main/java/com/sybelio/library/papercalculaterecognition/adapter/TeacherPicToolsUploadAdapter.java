/*
 * PictureUploadAdapter for the teacher tools' photos. It adds one badge: while a photo's
 * uploadState is "upload_orc_going", the badge is a gray background with no text. Every other
 * state is left to the base's bindStatus.
 */
package com.sybelio.library.papercalculaterecognition.adapter;

import android.content.Context;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.model.Image;

/**
 * Thumbnails of the teacher tools' photos: the upload badges, plus one while the photo is being
 * recognised (upload_orc_going).
 */
public class TeacherPicToolsUploadAdapter extends PictureUploadAdapter {

    public TeacherPicToolsUploadAdapter(Context context) {
        super(context);
    }

    /**
     * ocrType is passed straight on to the base adapter.
     */
    public TeacherPicToolsUploadAdapter(Context context, String ocrType) {
        super(context, ocrType);
    }

    @Override
    public void bindStatus(Image image, TextView tvState) {
        // The constant is compared first, so a null uploadState skips this branch and goes to the
        // base.
        if ("upload_orc_going".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            tvState.setText("");
        } else {
            super.bindStatus(image, tvState);
        }
    }
}
