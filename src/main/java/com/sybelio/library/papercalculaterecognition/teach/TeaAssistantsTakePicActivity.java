/*
 * Camera screen for teacher-assisted capture. initViews shows a one-time guide, skipped for the
 * "teacherOcrBatch" type, and builds the header text from the "load_params" JSON. refreshUi puts
 * that text and the section name into the views; in "teacherOcrBatch" mode it also hides the take
 * button and sets patternMode when more than one page is expected. openUpload hands
 * selectedImages, homeWorkType and patternMode to TeacherUploadActivity, but only for the two
 * batch types.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.base.BaseTakePictureActivity;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeaAssistantsTakePicActivity extends BaseTakePictureActivity {
    // 学生姓名和页码
    public TextView namePageView;
    public TextView scoreInfoView;
    // 区间名称
    private String sectionName;
    // 学生和页码的字符串
    private StringBuffer pageInfoText;

    @Override
    public int getLayoutId() {
        return R.layout.paper_teacher_help_take_picture;
    }

    @Override
    public void initViews() {
        super.initViews();
        // The preferences instance is created before the guide flag is read.
        SharedPreferencesManager.createInstance(this);
        boolean isShowDialog = SharedPreferencesManager.getBoolean("shared_preferences_set",
                "shared_preferences_paper_calculate_guide_teach", true);

        if (isShowDialog && !(Utils.isStringEquals(homeWorkType, "teacherOcrBatch"))) {
            // The flag is written false before the guide is shown, so the guide appears only the
            // first time the stored flag is still true.
            SharedPreferencesManager.putBoolean("shared_preferences_set",
                    "shared_preferences_paper_calculate_guide_teach", false);
            final View guideView = findViewById(R.id.view_stup);
            guideView.setVisibility(View.VISIBLE);
            final ImageView ivDialog = findViewById(R.id.ivDialog);
            ImageView ivClose = findViewById(R.id.ivClose);
            TextView tvExperience = findViewById(R.id.tvExperience);
            final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ivDialog.getLayoutParams();
            // Queued with post so the layout adjustment runs on the UI thread after the current
            // setup finishes.
            ivDialog.post(new GuideDialogLayoutRunnable(this, ivDialog, layoutParams));
            KeypointUtils.expandTouchArea(ivClose,50);
            ivClose.setOnClickListener(new GuideCloseClickListener(this, guideView));
            tvExperience.setOnClickListener(new GuideExperienceClickListener(this, guideView));
        }

        if (getIntent() != null) {
            String params = getIntent().getStringExtra("load_params");
            try {
                // A missing or malformed extra is caught by the broad catch below. When the
                // exception comes here, pageInfoText stays null and refreshUi leaves the header
                // unset.
                JSONObject json = new JSONObject(params);
                JSONArray pageInfoList = json.optJSONArray("pageInfoList");
                pageInfoText = new StringBuffer();
                // Only the "teacherOcrBatch" flow puts the student name and a comma at the front
                // of the header.
                if (Utils.isStringEquals(homeWorkType, "teacherOcrBatch")) {
                    String studentName = json.optString("studentName");
                    pageInfoText.append(studentName).append(",");
                }
                sectionName = json.optString("sectionName");
                if (pageInfoList != null && pageInfoList.length() != 0) {
                    pageInfoText.append("");
                    for (int i = 0; i < pageInfoList.length(); i++) {
                        JSONObject itemJson = pageInfoList.optJSONObject(i);
                        if (itemJson != null) {
                            // Page indexes are appended in list order, and entries that are not
                            // objects are skipped.
                            String pageIndex = itemJson.optString("index");
                            pageInfoText.append(pageIndex);
                            if (i != pageInfoList.length() - 1) {
                                pageInfoText.append("");
                            }
                        }
                    }
                    pageInfoText.append("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onModeToggled(boolean page) {
        super.onModeToggled(page);
        StatisticsLogger.logEvent("", "teacher_btn_single_multiple_switch", page ? "multiple" : "single");
    }

    @Override
    public void refreshUi() {
        super.refreshUi();
        // Applies only to "teacherOcrBatch". patternMode is switched on when pageCount is over 1,
        // and the take button layout is hidden in either case.
        if (Utils.isStringEquals(homeWorkType, "teacherOcrBatch")) {
            if (pageCount > 1) {
                patternMode = true;
            }
            takeButtonLayout.setVisibility(View.GONE);
        }

        // The views are looked up again on each refresh. The null check covers the case where
        // parsing failed before pageInfoText was created.
        namePageView = findViewById(R.id.tv_name_page);
        scoreInfoView = findViewById(R.id.tv_score_info);
        if (pageInfoText != null) {
            namePageView.setText(pageInfoText.toString());
        }
        scoreInfoView.setText(sectionName);
        // Logs which flow opened the camera: "stu_first" for the batch type, otherwise
        // "ocr_first".
        StatisticsLogger.logEvent("", "page_teacher_takephotoes",
                Utils.isStringEquals(homeWorkType, "teacherOcrBatch") ? "stu_first" : "ocr_first");
    }

    @Override
    public void openUpload() {
        // Any other homeWorkType leaves this call doing nothing.
        if (Utils.isStringEquals(homeWorkType, "teacherOcrAllStudentBatch")
                || Utils.isStringEquals(homeWorkType, "teacherOcrBatch")) {
            Intent intent = new Intent(this, TeacherUploadActivity.class);
            intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
            intent.putExtra("homeWorkType", homeWorkType);
            intent.putExtra("key_pattern", patternMode);
            startActivity(intent);
        }
    }
}
