package com.sybelio.library.papercalculaterecognition.teach;

import android.content.Intent;

import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.activity.TakePictureActivity;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Retake" of the retake confirmation on a student's workbook pages: opens the camera for the page
 * on screen, whose new photo replaces it. The teacher app photographs it for the student shown
 * (TeaAssistantsTakePicActivity, one student's pages; the upload reads that student from the book
 * JSON); the student's own app uses the workbook camera.
 */
class RetakeConfirmListener implements ConfirmCallback {
    private final OcrTeacherTeachPreviewActivity activity;

    RetakeConfirmListener(OcrTeacherTeachPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        OcrMentalImageDetailBean bean = activity.getCurrentBean();
        if (bean == null) {
            return;
        }
        Intent intent;
        if (AppStyleManager.isTeacherApp()) {
            try {
                JSONObject book = new JSONObject(activity.teacherOcrBook);
                book.put("studentId", activity.studentId);
                book.put("studentName", activity.currentStudentName);
                AppStyleManager.getInstance().setBookId(book.toString());
                JSONObject page = new JSONObject();
                page.put("index", bean.page_info == null ? "" : bean.page_info.page_num);
                JSONObject params = new JSONObject();
                params.put("pageInfoList", new JSONArray().put(page));
                params.put("studentName", activity.currentStudentName);
                intent = new Intent(activity, TeaAssistantsTakePicActivity.class);
                intent.putExtra("load_params", params.toString());
                intent.putExtra("homeWorkType", "teacherOcrBatch");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else {
            intent = new Intent(activity, TakePictureActivity.class);
            intent.putExtra("ocrBook", "ocrBook");
            intent.putExtra("number", 1);
        }
        activity.startActivity(intent);
    }
}
