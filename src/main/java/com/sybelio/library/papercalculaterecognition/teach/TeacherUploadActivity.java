/*
 * Runs the teacher-side upload screen for photographed homework. Each image goes through the
 * inherited upload flow, and its recognition JSON arrives in onRecognitionResult. That method
 * records per-question data on images.get(uploadIndex) and sends the answers through TeachManager.
 * It then checks the recognized page against the book JSON and attributes the image to a student,
 * either automatically or later through a selection dialog that calls uploadOcrResult. Every
 * outcome writes an uploadState string on the shared Image, broadcasts an event and advances with
 * uploadNextImage. The back and complete buttons count the unfinished states to decide whether to
 * ask before leaving.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.PictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.TeacherPictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.TeacherUploadHWAdapter;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.OcrRequest;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.base.BaseOcrUpLoadActivity;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.bean.PageInfo;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.fragment.StuOcrResultDialogFragment;
import com.sybelio.library.papercalculaterecognition.fragment.StuSelectBottomDialogFragment;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrReportErrorActivity;
import com.sybelio.library.papercalculaterecognition.view.DrawPointView;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.GsonUtils;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import app.common.util.json.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Teacher variant of the base OCR upload screen. It adds page and student matching, a summary
 * dialog, and in patternMode a progress indicator that also blocks some actions while recognition
 * is running.
 */
public class TeacherUploadActivity extends BaseOcrUpLoadActivity {

    /**
     * Visible only while a patternMode batch is being recognized; requestUploadResource shows it
     * and onUploadFinished hides it.
     */
    private TextView ocrGoingText;
    /**
     * Replaces the progress text once every image is done and shows the total image count.
     */
    private TextView ocrCompleteText;
    /**
     * Its visibility doubles as the "still recognizing" flag that onClick and the 77052 handler
     * check before letting the user act.
     */
    private DrawPointView drawPointView;
    /**
     * Created on the first tap of the remind layout, then refreshed and reused.
     */
    private StuOcrResultDialogFragment ocrResultDialog;

    /**
     * Created once; its listener reads currentPage when the user confirms, not when the dialog is
     * built.
     */
    private StuSelectBottomDialogFragment studentSelectDialog;
    /**
     * Taken from the book JSON; each entry is matched on "studentNumber" and supplies "studentId"
     * and "studentName".
     */
    private JSONArray studentList;

    /**
     * Raw book JSON from AppStyleManager, parsed again for every recognition result to find
     * "pageInfoList".
     */
    private String bookJson;
    private String subject;

    /**
     * When non-empty, every recognized page is attributed to this student and the student-number
     * lookup is skipped.
     */
    private String studentId;
    private String studentName;

    public TextView completeButton;

    /**
     * The annotation lets a JSONException from the put calls in the forms loop escape unchecked,
     * because those calls are outside the try block.
     */
    @SneakyThrows
    @Override
    public void onRecognitionResult(String result) {
        OcrMentalImageDetailBean imageData = JsonUtils.fromJson(result, OcrMentalImageDetailBean.class);
        if (imageData == null) {
            markUnidentifiable();
            return;
        }

        // The raw result is kept before the code check, so openTeachingPage and manual student
        // selection can parse it again later.
        images.get(uploadIndex).errorMessage = result;
        images.get(uploadIndex).pageInfo = imageData.page_info;

        // A non-zero code is treated the same as unparseable JSON.
        if (imageData.code != 0) {
            markUnidentifiable();
            return;
        }

        ArrayList<String> imagePaths = new ArrayList<>();
        ArrayList<String> uploadedUrls = new ArrayList<>();
        ArrayList<Integer> indexList = new ArrayList<>();

        List<OcrMentalImageDetailBean.FormsBean> formsList = imageData.forms;
        String processedImageUrl = imageData.img_url;
        JSONArray answers = new JSONArray();
        int wrongCount = 0;
        int unknownCount = 0;

        if (formsList != null) {
            for (int i = 0; i < formsList.size(); i++) {
                String keypoint = formsList.get(i).keypoint;
                List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answerDetailsList = formsList.get(i).answers;
                JSONObject answersJson = new JSONObject();


                // Only the first answer of a form is used, and only when its judge is 0. Example:
                // answers [judge 0 "12", judge 1 "13"] store only "12".
                for (int j = 0; j < answerDetailsList.size(); j++) {
                    if (answerDetailsList.get(j).judge == 0 && j == 0) {

                        String answer = answerDetailsList.get(j).text;

                        if (!Utils.isStringEmpty(answer)) {
                            answersJson.put("text", answer);
                            uploadedUrls.add(answer);
                        }
                    }
                }

                // Example: form judges [0, 1, 3, 4] give wrongCount 1, unknownCount 1 and three
                // entries each in imagePaths and indexList.
                int judge = formsList.get(i).judge; 
                int questionType = formsList.get(i).question_type;

                if (judge == 3) {
                    unknownCount += 1;
                }
                if (judge == 0) {
                    wrongCount += 1;
                }

                if (judge == 0 || judge == 4 || judge == 3) {
                    // Judge 3 still gets a key entry below, but its keypoint never goes into the
                    // uploaded JSON.
                    if (!Utils.isStringEmpty(keypoint) && judge != 3) {
                        answersJson.put("", keypoint);
                    }
                    // imagePaths and indexList are filled in the same branch, so they stay aligned
                    // index by index. checkedMap is keyed by keypoint, so repeated keypoints
                    // collapse to one entry.
                    imagePaths.add(KeypointUtils.buildKey(i, keypoint));
                    indexList.add(questionType);
                    images.get(uploadIndex).checkedMap.put(keypoint, false);
                }

                // A form goes into the uploaded array only if it produced a text or a keypoint.
                if (!Utils.isStringEmpty(answersJson.optString("text")) || !Utils.isStringEmpty(answersJson.optString(""))) {
                    answers.put(answersJson);
                }
            }

            // These calls append rather than replace, so the lists grow if the same index is
            // processed again.
            images.get(uploadIndex).indexList.addAll(indexList);
            images.get(uploadIndex).imagePaths.addAll(imagePaths);
            images.get(uploadIndex).uploadedUrls.addAll(uploadedUrls);
        }

        // A zero number sends the image to markUnidentifiable in the else branch.
        if (imageData.number != 0) {
            // Answers are sent before the page and student checks, so they are uploaded even for
            // images later marked not_page or not_stu.
            TeachManager.getInstance().uploadAnswers(
                    this, answers, processedImageUrl, uploadIndex, images);
            imageData.pictureId = images.get(uploadIndex).imageId;
            images.get(uploadIndex).quality = imageData.number;
            // The wrong and unknown counts are stored in the Image's width and height fields.
            images.get(uploadIndex).width = wrongCount;
            images.get(uploadIndex).height = unknownCount;

            // This state and its event come first; each branch below then overwrites uploadState
            // and advances exactly once.
            images.get(uploadIndex).uploadState = "upload_succeed";
            sendEventForCurrentImage(77014);

            try {
                PageInfo pageInfo = imageData.page_info;
                String studentNumber = imageData.studentId;

                // A missing page_info, missing book JSON or empty page list all lead to the same
                // not_page outcome.
                if (pageInfo == null || Utils.isStringEmpty(bookJson)) {
                    updateImageStatus(77051, "upload_orc_succeed_not_page");
                    return;
                }
                JSONObject jsonObject = new JSONObject(bookJson);
                JSONArray pageInfoList = jsonObject.optJSONArray("pageInfoList");
                if (pageInfoList == null || pageInfoList.length() == 0) {
                    updateImageStatus(77051, "upload_orc_succeed_not_page");
                    return;
                }
                // the recognized page has to belong to the current book
                String pageId = pageInfo.wc_id;
                boolean isExistPage = false;

                // Linear search that stops at the first pageId equal to the recognized wc_id.
                for (int i = 0; i < pageInfoList.length(); i++) {
                    JSONObject obj = pageInfoList.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    if (Utils.isStringEquals(pageId, obj.optString("pageId"))) {
                        isExistPage = true;
                        break;
                    }
                }
                if (!isExistPage) {
                    updateImageStatus(77051, "upload_orc_succeed_not_page");
                    return;
                }

                // The fixed student from the book JSON takes priority over the number the
                // recognizer read.
                if (!Utils.isStringEmpty(this.studentId)) {
                    uploadOcrResult(result, this.studentId, studentName, studentNumber, false);
                    return;
                }
                // The loop does not break, so if several entries share the student number, the
                // last one wins.
                if (!Utils.isStringEmpty(studentNumber) && studentList != null && studentList.length() != 0) {
                    boolean isExistStu = false;
                    String stuName = "";
                    String stuId = "";
                    for (int i = 0; i < studentList.length(); i++) {
                        JSONObject infoJson = studentList.optJSONObject(i);
                        if (Utils.isStringEquals(studentNumber, infoJson.optString("studentNumber"))) {
                            stuId = infoJson.optString("studentId");
                            stuName = infoJson.optString("studentName");
                            isExistStu = true;
                        }
                    }
                    if (!isExistStu) {
                        updateImageStatus(77053, "upload_orc_succeed_not_stu");
                        return;
                    }
                    uploadOcrResult(result, stuId, stuName, studentNumber, false);
                    return;
                }
                // No recognized number or no student list leaves the image in not_stu. That state
                // counts as unfinished, and the selection dialog opened on event 77052 can still
                // attribute it.
                updateImageStatus(77053, "upload_orc_succeed_not_stu");

            } catch (JSONException e) {
                // A malformed book JSON is reported as a page mismatch.
                updateImageStatus(77051, "upload_orc_succeed_not_page");
                e.printStackTrace();
            }
        } else {
            markUnidentifiable();
        }
    }

    @Override
    public void initViews() {
        // The base views must exist first, because the code below reads patternMode, images and
        // uploadIndex.
        super.initViews();

        completeButton = (TextView) findViewById(R.id.tv_complete);
        completeButton.setOnClickListener(this);

        // The label depends on whether this is single mode outside teacherOcrBatch.
        completeButton.setText(!patternMode && !Utils.isStringEquals(this.homeWorkType, "teacherOcrBatch") ? "" : "");

        completeButton.setClickable(true);
        completeButton.setBackgroundResource(R.drawable.around_corner_blue_transparent);

        ConstraintLayout remindLayout = (ConstraintLayout) findViewById(R.id.ll_ocr_remind);
        ocrGoingText = (TextView) findViewById(R.id.tv_ocr_going);
        drawPointView = (DrawPointView) findViewById(R.id.draw_point_view);
        ocrCompleteText = (TextView) findViewById(R.id.tv_ocr_complete);
        remindLayout.setOnClickListener(this);
        // The summary entry point is shown only in patternMode.
        remindLayout.setVisibility(patternMode ? View.VISIBLE : View.GONE);

        // If every image was already processed when the views are built, the screen goes straight
        // to the completed state instead of the progress indicator.
        if (patternMode && !Utils.isStringEquals(this.homeWorkType, "teacherOcrBatch") && uploadIndex == images.size()) {
            ocrCompleteText.setVisibility(View.VISIBLE);
            ocrCompleteText.setText(JsonUtils.newBuilder("").append(images.size()).append("").toString());
            ocrGoingText.setVisibility(View.GONE);
            drawPointView.setVisibility(View.GONE);
        }
    }

    /**
     * Common exit for each result: set the state, broadcast the Image synchronously, refresh the
     * thumbnails, then start the next upload.
     */
    private void updateImageStatus(int eventId, String uploadState) {
        images.get(uploadIndex).uploadState = uploadState;
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(eventId, images.get(uploadIndex)));
        getThumbnailAdapter().notifyDataSetChanged();
        uploadNextImage();
    }

    /**
     * Sends one recognition result for one student. isFromStuSelect only changes what happens on
     * failure: a manual pick shows the server message and returns to not_stu so it can be retried,
     * while the automatic path marks the upload as failed.
     */
    private void uploadOcrResult(String ocrResult, String studentId, final String studentName,
                                 final String studentNumber, final boolean isFromStuSelect) {
        JSONObject params = new JSONObject();
        JSONArray ocrMentalImageDetails = new JSONArray();
        JSONObject ocrInfo = null;
        try {
            ocrInfo = new JSONObject(ocrResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request always carries a one-element array holding the raw recognition JSON.
        ocrMentalImageDetails.put(ocrInfo);
        try {
            params.put("clientType", "android");
            params.put("clientName", BaseAppInfoConfig.getAppKey());
            params.put("studentId", studentId);
            params.put("ocrMentalImageDetails", ocrMentalImageDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The automatic path returns right after this call without advancing, so uploadIndex still
        // points at the same image when the callback runs.
        ApiRequestSender.send(new OcrRequest(params.toString()), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponseData responseData) {
                // Once the activity is finishing, responses are ignored, so no state change or
                // further upload starts after leaving.
                if (isFinishing()) {
                    return;
                }

                // The matched student's name, id and number are stored in the Image's sourcePath,
                // thumbnailPath and ocrText fields.
                images.get(uploadIndex).sourcePath = studentName;
                images.get(uploadIndex).thumbnailPath = studentId;
                images.get(uploadIndex).ocrText = studentNumber;

                Log.e("devuser", JsonUtils.newBuilder("onApiCompleted: ").append(studentName).append("==========").append(studentId).toString());
                updateImageStatus(77049, "upload_succeed_port");
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                if (isFinishing()) {
                    return;
                }

                if (isFromStuSelect) {
                    YQZYToast.getCustomToast(errMsg).show();
                    updateImageStatus(77053, "upload_orc_succeed_not_stu");
                } else {
                    updateImageStatus(77050, "upload_failed_port");
                }
            }
        });
    }

    /**
     * The shared list is emptied before it is broadcast, so listeners receive the empty list. The
     * page then closes with no transition animation.
     */
    private void clearAndFinish() {
        images.clear();
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77012, images));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Counts images still needing action: going, waiting, failed, failed_port and not_stu.
     * Succeed_port, unidentifiable and not_page are not counted. Example: [succeed_port, not_stu,
     * unidentifiable] gives 1.
     */
    private int countUnfinishedImages() {
        int count = 0;
        if (images != null && images.size() > 0) {
            for (Image image : images) {
                if (image != null && (Utils.isStringEquals(image.uploadState, "upload_going") || Utils
                        .isStringEquals(image.uploadState, "upload_failed") || Utils.isStringEquals(image.uploadState, "upload_failed_port") || Utils.isStringEquals(image.uploadState, "upload_waiting") || Utils
                        .isStringEquals(image.uploadState, "upload_orc_succeed_not_stu"))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Same sequence as updateImageStatus, but the event goes through sendEventForCurrentImage.
     */
    private void markUnidentifiable() {
        images.get(uploadIndex).uploadState = "upload_unidentifiable";
        sendEventForCurrentImage(77023);
        getThumbnailAdapter().notifyDataSetChanged();
        uploadNextImage();
    }

    @Override
    public void registerEventListeners() {
        super.registerEventListeners();
        EventCenterManager.addEventListener(77052, this);
        EventCenterManager.addEventListener(77054, this);
    }


    /**
     * Switches to the completed state only if the progress text is visible, so repeated calls do
     * nothing.
     */
    @Override
    protected void onUploadFinished(ArrayList<Image> images) {
        if (patternMode && ocrGoingText.getVisibility() == View.VISIBLE && !Utils.isStringEquals(this.homeWorkType, "teacherOcrBatch")) {
            drawPointView.stopDrawing();
            ocrCompleteText.setVisibility(View.VISIBLE);
            ocrCompleteText.setText(JsonUtils.newBuilder("").append(this.images.size()).append("").toString());
            ocrGoingText.setVisibility(View.GONE);
            drawPointView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResultLayerToggled(boolean visible) {
        viewTransparent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The first callback takes no action. On confirm, isFinishFirst in patternMode broadcasts
     * 77021 and finishes without clearing images; every other case clears the list and finishes.
     */
    public void showExitConfirmDialog(final boolean isFinishFirst) {
        CommonDialog dialog = CommonDialog.create(this, "还有未上传成功或未填学号的图片", "确定要返回么？", new ConfirmCallback() {
            @Override
            public void onConfirm() {

            }
        }, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (patternMode && isFinishFirst) {
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77021));
                    finish();
                } else {
                    clearAndFinish();
                }

            }
        }, false, "", "");

        dialog.show();
    }

    @Override
    public void unregisterEventListeners() {
        super.unregisterEventListeners();
        EventCenterManager.deleteEventListener(77052, this);
        EventCenterManager.deleteEventListener(77054, this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Parses the raw result stored for the image on screen and opens the error-report page for one
     * keypoint. It passes the activity's studentId field, not the student matched for that image.
     * Page and section ids are added only when page info exists.
     */
    @Override
    public void openTeachingPage(String keyPoint) {
        String ocrResult = images.get(currentPage).errorMessage;
        OcrMentalImageDetailBean imageData = GsonUtils.getGsson().fromJson(ocrResult, OcrMentalImageDetailBean.class);
        if (imageData == null) {
            return;
        }

        Intent intent = new Intent(TeacherUploadActivity.this, OcrReportErrorActivity.class);
        intent.putExtra("urlPath", imageData.img_url);
        intent.putExtra("intent_key_student_info", studentId);
        intent.putExtra("intent_data_report_key", "intent_data_teacher_feedback");
        intent.putExtra("load_params_keypoint", keyPoint);

        PageInfo pageInfo = imageData.page_info;
        if (pageInfo != null) {
            intent.putExtra("page_id", pageInfo.wc_id);
            intent.putExtra("section_id", imageData.sectionId);
        }

        startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.teacher_upload_picture_activity;
    }

    /**
     * Built on first use and reused, so every status update refreshes the same adapter.
     */
    @Override
    public PictureUploadAdapter getThumbnailAdapter() {
        if (pictureUploadAdapter == null) {
            pictureUploadAdapter = new TeacherPictureUploadAdapter(this);
            pictureUploadAdapter.setImages(images);
        }
        return pictureUploadAdapter;
    }

    @Override
    public UploadResourceParams buildUploadParams() {
        String uploadUrl = ServerConfigManager.getInstance().getUploadUrl();
        UploadResourceParams params = new UploadResourceParams();
        HashMap<String, String> headers = new HashMap<String, String>(16);
        headers.put("appkey", getAppKey());
        headers.put("device-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        headers.put("session-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        headers.put("user-id", userId);
        headers.put("native-version", Utils.getVersionName(this));
        headers.put("protocol", "http");
        params.setHeaders(headers);
        params.setmUrl(uploadUrl);
        params.addStringPair("dtype", getSubjectType());
        params.addStringPair("mode", "");
        params.addFilePair("image", images.get(uploadIndex).fileName);
        return params;
    }

    @Override
    public PagerAdapter getImagePagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new TeacherUploadHWAdapter(getSupportFragmentManager(), images, this);
        }
        return pagerAdapter;
    }


    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        bookJson = AppStyleManager.getInstance().getBookId();
        if (!Utils.isStringEmpty(bookJson)) {
            try {
                JSONObject bookObject = new JSONObject(bookJson);
                subject = bookObject.optString("subject");
                studentList = bookObject.optJSONArray("studentList");
                studentId = bookObject.optString("studentId");
                studentName = bookObject.optString("studentName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The logged labels record single or multiple mode and whether the flow starts from
        // students or from recognition.
        StatisticsLogger.logEvent(
                "", "page_teacher_ocr_results", patternMode ? "multiple" : "single",
                Utils.isStringEquals(homeWorkType, "teacherOcrBatch") ? "stu_first" : "ocr_first"
        );
    }

    @Override
    public void exitPage() {
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77012, images));
        finish();
    }

    @Override
    public void onBackPressed() {
        if (countUnfinishedImages() != 0) {
            showExitConfirmDialog(false);
        } else {
            clearAndFinish();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_complete) {
            // Taps are ignored while the patternMode progress animation is visible.
            if (patternMode && drawPointView != null && drawPointView.getVisibility() == View.VISIBLE) {
                return;
            }
            if (countUnfinishedImages() != 0) {
                showExitConfirmDialog(true);
            } else {
                // With nothing unfinished, patternMode and teacherOcrBatch keep the images and
                // broadcast 77021; single mode clears the list instead.
                if (patternMode || Utils.isStringEquals(this.homeWorkType, "teacherOcrBatch")) {
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77021));
                    finish();
                    return;
                }
                clearAndFinish();
            }

        } else if (id == R.id.ll_ocr_remind) {
            if (patternMode && drawPointView != null && drawPointView.getVisibility() == View.VISIBLE) {
                return;
            }
            // Tapping again closes the dialog if it is showing; otherwise it refreshes the dialog
            // and shows it.
            if (ocrResultDialog == null) {
                ocrResultDialog = new StuOcrResultDialogFragment(studentList, images);
            } else {
                ocrResultDialog.refresh();
            }
            if (ocrResultDialog.isAdded()) {
                ocrResultDialog.dismiss();
            } else {
                StatisticsLogger.logEvent("", "page_teacher_ocr_statistics_results");
                ocrResultDialog.show(getSupportFragmentManager(), "");
            }

        }
    }

    /**
     * Supplies the appkey header used in buildUploadParams.
     */
    public String getAppKey() {
        return "";
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        // Opens the student picker for the image on screen. It is refused when no student list was
        // loaded or while patternMode recognition is still running.
        if (eventMessage.mEvent == 77052) {
            long mistakeId = (long) eventMessage.mObject;
            if (studentList == null || studentList.length() == 0) {
                YQZYToast.getCustomToast("没有学生信息").show();
                return;
            }

            if (patternMode && drawPointView != null && drawPointView.getVisibility() == View.VISIBLE) {
                YQZYToast.getCustomToast("检查中,全部识别完成后可以选择学生").show();
                return;
            }

            if (studentSelectDialog == null) {
                studentSelectDialog = new StuSelectBottomDialogFragment(studentList);
                // The listener is attached once at creation. Setting uploadIndex to currentPage
                // makes uploadOcrResult and updateImageStatus act on the viewed image, and
                // uploadNextImage then continues from that index.
                studentSelectDialog.setListener(new StuSelectBottomDialogFragment.StudentSelectListener() {
                    @Override
                    public void onStudentConfirmed(String studentId, String studentName, String studentNumber) {
                        String ocrResult = images.get(currentPage).errorMessage;
                        uploadIndex = currentPage;
                        uploadOcrResult(ocrResult, studentId, studentName, studentNumber, true);
                    }
                });

            }
            if (studentSelectDialog.isAdded()) {
                studentSelectDialog.dismiss();
            } else {
                StatisticsLogger.logEvent("", "picker_choose_student");
                studentSelectDialog.show(getSupportFragmentManager(), "");
            }

        } else if (eventMessage.mEvent == 77054) {
            // The payload is a file path. The results dialog is closed and the pager moves to the
            // image with that fileName; with no break, the last match wins.
            String imagePath = (String) eventMessage.mObject;
            if (ocrResultDialog != null) {
                ocrResultDialog.dismiss();
            }
            if (images != null & images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    Image image = images.get(i);
                    if (image != null && Utils.isStringEquals(imagePath, image.fileName)) {
                        imagePager.setCurrentItem(i);
                    }
                }
            }
        }
        // The base class still handles every event, including the two handled here.
        super.onHandleEvent(eventMessage);
    }

    /**
     * Sent as the upload's dtype and defaults to "math" when the book JSON gave no subject.
     */
    public String getSubjectType() {
        if (Utils.isStringEmpty(subject)) {
            return "math";
        }
        return subject;
    }

    @Override
    public void requestUploadResource() {
        // After the base starts an upload, the progress indicator is shown only if it is currently
        // hidden, so it starts once per batch.
        super.requestUploadResource();
        if (patternMode && ocrGoingText.getVisibility() == View.GONE && !Utils.isStringEquals(this.homeWorkType, "teacherOcrBatch")) {
            ocrGoingText.setVisibility(View.VISIBLE);
            drawPointView.setVisibility(View.VISIBLE);
            ocrCompleteText.setVisibility(View.GONE);
            drawPointView.startDrawing();
        }
    }

}
