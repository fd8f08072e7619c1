package com.sybelio.library.papercalculaterecognition.adapter;

import android.content.Context;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.model.Image;

/**
 * Thumbnails of the teacher upload. Besides the upload states of the base, a page shows the
 * student it was submitted for, or what it still needs: a new photo or a student.
 */
public class TeacherPictureUploadAdapter extends PictureUploadAdapter {

    public TeacherPictureUploadAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindStatus(Image image, TextView tvState) {
        if ("upload_succeed_port".equals(image.uploadState)) {
            // submitted: sourcePath holds the student's name
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_tv_shap);
            tvState.setText(image.sourcePath);
        } else if ("upload_failed_port".equals(image.uploadState)
                || "upload_orc_succeed_not_page".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_failed_shap);
            tvState.setText("重拍");
        } else if ("upload_orc_succeed_not_stu".equals(image.uploadState)) {
            tvState.setBackgroundResource(R.drawable.around_corner_gray_upload_failed_shap);
            tvState.setText("选择学生");
        } else {
            super.bindStatus(image, tvState);
        }
    }
}
