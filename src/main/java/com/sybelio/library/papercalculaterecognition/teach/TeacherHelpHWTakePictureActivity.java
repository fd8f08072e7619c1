/*
 * Homework camera screen for teacher help. It runs recognition through a PhotoRecognizer and
 * forwards the recognized images to TeacherUploadActivity. readIntentExtras creates the recognizer
 * and builds the student and page header from the "load_params" JSON, which initViews then
 * displays. recognizeCurrent and recognizeAll submit file paths; onRecognitionResult either
 * messages mainHandler about the displayed path, or collects successes into selectedImages and
 * counts failures. onAllRecognized and the complete button open the upload screen only for
 * "teacherOcrBatch", and onDestroy releases the recognizer.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.HomeWorkTakePictureActivity;
import com.sybelio.library.papercalculaterecognition.manager.PhotoRecognizer;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrToolsExampleActivity;
import com.sybelio.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherHelpHWTakePictureActivity extends HomeWorkTakePictureActivity implements PhotoRecognizer.RecognizeListener {
    // 学生姓名和页码
    public TextView namePageView;
    public TextView scoreInfoView;
    // 区间名称
    private String sectionName;
    // 学生和页码的字符串
    private StringBuffer studentPageText;
    private PhotoRecognizer photoRecognizer;

    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_teacher_take_picture_home_work;
    }

    @Override
    public void readIntentExtras() {
        super.readIntentExtras();
        // This activity listens for its own recognizer's results, so the callbacks below run for
        // every submitted path.
        photoRecognizer = new PhotoRecognizer(this);
        photoRecognizer.setRecognizeListener(this);
        if (getIntent() != null) {
            String params = getIntent().getStringExtra("load_params");
            try {
                JSONObject json = new JSONObject(params);
                JSONArray pageInfoList = json.optJSONArray("pageInfoList");
                String studentName = json.optString("studentName");
                sectionName = json.optString("sectionName");
                if (pageInfoList != null && pageInfoList.length() != 0) {
                    // The header is built only when pageInfoList has entries; otherwise
                    // studentPageText stays null and initViews leaves the name view unset.
                    studentPageText = new StringBuffer(studentName);
                    studentPageText.append("");
                    for (int i = 0; i < pageInfoList.length(); i++) {
                        JSONObject itemJson = pageInfoList.optJSONObject(i);
                        if (itemJson != null) {
                            String pageIndex = itemJson.optString("index");
                            studentPageText.append(pageIndex);
                            // Commas go between page indexes only, so indexes "1" and "3" give the
                            // name, then "1,3" with no trailing comma.
                            if (i != pageInfoList.length() - 1) {
                                studentPageText.append(",");
                            }
                        }
                    }
                    studentPageText.append("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void initViews() {
        super.initViews();
        namePageView = findViewById(R.id.tv_name_page);
        scoreInfoView = findViewById(R.id.tv_score_info);
        if (studentPageText != null) {
            namePageView.setText(studentPageText.toString());
        }
        scoreInfoView.setText(sectionName);


    }

    @Override
    public void onAllRecognized() {
        openTeacherUpload();
    }

    @Override
    public void onRecognitionResult(boolean isSuccess, String path, boolean allReceived) {
        // A result for the displayed path sends message 77004, with arg1 0 for success and 1 for
        // failure, and returns before selectedImages, failedCount or the allReceived check are
        // touched.
        if (Utils.isStringEquals(currentPath, path)) {
            //识别当前 Path
            Handler handler = mainHandler;
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = 77004;
                message.arg1 = isSuccess ? 0 : 1;
                message.sendToTarget();
            }
            return;
        }

        //已经识别完的可能不是正在显示的图片
        if (isSuccess) {
            //识别成功,加入选中的数组
            if (albumImages != null && albumImages.size() > 0) {
                // Every album image whose fileName equals the path is added, so duplicate file
                // names add more than one entry.
                for (Image image : albumImages) {
                    if (Utils.isStringEquals(image.fileName, path)) {
                        selectedImages.add(image);
                    }
                }
            }
        } else {
            //识别失败,设置失败的数量
            failedCount++;
        }

        // Message 77020 is sent only when the recognizer reports that every result has arrived.
        if (allReceived && mainHandler != null) {
            Message message = mainHandler.obtainMessage();
            message.what = 77020;
            message.sendToTarget();
        }
    }

    @Override
    public void recognizeCurrent() {
        if (photoRecognizer != null) {
            // The single current path is wrapped in a list because recognizeImages takes a list.
            ArrayList<String> list = new ArrayList<>();
            list.add(currentPath);
            photoRecognizer.recognizeImages(list);
        }
    }

    @Override
    public void recognizeAll() {
        // Nothing is submitted when the album is null or empty.
        if (photoRecognizer != null && albumImages != null && albumImages.size() > 0) {
            ArrayList<String> list = new ArrayList<>();
            for (Image image : albumImages) {
                list.add(image.fileName);
            }
            photoRecognizer.recognizeImages(list);
        }
    }

    @Override
    public void openExample() {
        // Only the batch type opens the example screen, and it passes homeWorkType as
        // "load_params".
        if (Utils.isStringEquals(homeWorkType, "teacherOcrBatch")) {
            Intent intent = new Intent(this, OcrToolsExampleActivity.class);
            intent.putExtra("load_params", homeWorkType);
            startActivity(intent);
        }
    }

    private void openTeacherUpload() {
        if (Utils.isStringEquals(homeWorkType, "teacherOcrBatch")) {
            Intent intent = new Intent(this, TeacherUploadActivity.class);
            intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
            intent.putExtra("homeWorkType", homeWorkType);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // The complete button goes straight to upload; every other click is handled by the base
        // class.
        if (R.id.tv_complete == view.getId()) {
            openTeacherUpload();
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onDestroy() {
        // The recognizer is released after the base teardown, and only if readIntentExtras created
        // it.
        super.onDestroy();
        if (photoRecognizer != null) {
            photoRecognizer.release();
        }
    }
}
