/*
 * Shows a teacher's preview of one student's recognized pages and lets the teacher step between
 * the students passed in. onViewsReady parses the "teacherOcrBook" JSON extra into the student id,
 * section ids, retake flag and student list, then calls refreshStudentNav and loadPreviewData.
 * loadPreviewData fetches image details through OcrTeacherTeachLogic, replaces getBeans(), picks
 * the starting page, and then calls reloadCurrent and attachAdapter. Clicking a neighbour's name
 * moves studentIndex, updates studentId and fetches again. Page events arrive in onHandleEvent and
 * either open the error report screen, update a form and shared preferences, or post a
 * TeacherJudgeRunnable.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.OcrTeacherTeachApiResponseData;
import com.sybelio.library.papercalculaterecognition.base.BaseOcrPreviewActivity;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.bean.PageInfo;
import com.sybelio.library.papercalculaterecognition.bean.StudentList;
import com.sybelio.library.papercalculaterecognition.callback.ApiCallback;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.OrcWebViewPool;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrReportErrorActivity;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ocr.logic.OcrTeacherTeachLogic;

public class OcrTeacherTeachPreviewActivity extends BaseOcrPreviewActivity {

    String teacherOcrBook; // 传过来的参数
    private List<StudentList> studentList = new ArrayList<>();//学生列表数据
    /**
     * Position of the current student in studentList. The boundary checks in onClick keep it in
     * range, and it stays 0 when no entry matches the incoming studentId.
     */
    private int studentIndex;
    /**
     * Sent with the page fetch, the error report intent and each judgment. After onViewsReady it
     * changes only through updateCurrentStudent.
     */
    String studentId;
    /**
     * Replaced in onViewsReady by optJSONArray, which returns null when the key is missing or is
     * not an array.
     */
    JSONArray sectionIds = new JSONArray();
    /**
     * Combined with hadCorrect, this decides whether the retake button is shown and whether a
     * click on it opens the confirm dialog.
     */
    boolean showTakePicture;
    private TextView selectNameView;
    private TextView leftNameView;
    private TextView rightNameView;
    private TextView ocrInfoView;
    private TextView againView;
    private TextView submitView;
    String subject;
    String currentStudentName;
    /**
     * Page id to open first. When it is empty or matches no page, loadPreviewData starts at page
     * 0.
     */
    private String targetWcId;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The teacher app gets the student navigation views. Other apps get the statistics view with
     * its buttons hidden. Because each branch leaves the other branch's views null,
     * refreshStudentNav checks isTeacherApp and reloadCurrent checks ocrInfoView for null before
     * using them.
     */
    @Override
    protected View createBottomView(LayoutInflater layoutInflater, RelativeLayout layoutContainer) {
        View bottomView = null;
        if (AppStyleManager.isTeacherApp()) {
            bottomView = layoutInflater.inflate(R.layout.teacher_teach_pre_bottom_view, layoutContainer, false);
            // 选择学生
            selectNameView = bottomView.findViewById(R.id.tv_select_name);
            // 左边的名字
            leftNameView = bottomView.findViewById(R.id.tv_left_name);
            // 右边的名字
            rightNameView = bottomView.findViewById(R.id.tv_right_name);
            // Both labels route to this activity's onClick, which tells them apart by view id.
            leftNameView.setOnClickListener(this);
            rightNameView.setOnClickListener(this);
        } else {
            bottomView = layoutInflater.inflate(R.layout.teach_bottom_view, layoutContainer, false);
            ocrInfoView = bottomView.findViewById(R.id.tv_ocr_info);
            againView = bottomView.findViewById(R.id.tv_again);
            submitView = bottomView.findViewById(R.id.tv_submit);
            bottomView.findViewById(R.id.cons_layout).setVisibility(View.GONE);
            againView.setVisibility(View.GONE);
            submitView.setVisibility(View.GONE);
        }

        return bottomView;
    }

    /**
     * 显示当前页码、重拍按钮和识别统计
     */
    @Override
    public void reloadCurrent() {
        // Runs before the checks below, which read hadCorrect and the counters.
        loadCurrentState();
        topIndexText.setVisibility(View.VISIBLE);
        // The page number is shown 1-based, so currentIndex 2 with 5 beans gives "3/5".
        topIndexText.setText(currentIndex + 1 + "/" + getBeans().size());
        // Retake is offered only while the page is not yet corrected, and only if the intent
        // allowed retakes or this is the teacher app. onClick tests the same condition before it
        // shows the dialog.
        if ((showTakePicture && !hadCorrect) || (AppStyleManager.isTeacherApp() && !hadCorrect)) {
            feedbackView.setVisibility(View.VISIBLE);
            feedbackView.setText("");
        } else {
            feedbackView.setVisibility(View.GONE);
        }
        if (ocrInfoView != null) {
            // Zero counts are left out. For example, total 10, review 0 and pending 3 give "10,3".
            StringBuffer info = new StringBuffer("" + totalNumber + "");
            if (reviewCount != 0) {
                info.append(",");
                info.append(reviewCount);
                info.append("");
            }
            if (pendingCount != 0) {
                info.append(",");
                info.append(pendingCount);
                info.append("");
            }
            ocrInfoView.setText(info.toString());
        }
    }

    /**
     * 加载页面所需数据
     */
    public void loadPreviewData() {

        // Each callback returns early once the activity is finishing, so a late response never
        // touches the views of a closing screen.
        OcrTeacherTeachLogic.executeOcrTeacherTeachLogic(sectionIds, studentId, new ApiCallback() {

            @Override
            public void onStart() {
                if (isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                //错误提示
                YQZYToast.getCustomToast(errorMsg).show();
            }

            @Override
            public void onSuccess(ApiResponseData data) {
                if (isFinishing()) {
                    return;
                }

                //填充数据
                getBeans().clear();
                List<OcrMentalImageDetailBean> list = ((OcrTeacherTeachApiResponseData) data).getImageDetails();
                if (list != null) {
                    getBeans().addAll(list);
                }
                // The index is reset before the target page is searched, and shownIndex is set to
                // -1, a value no list position can have.
                currentIndex = 0;
                shownIndex = -1;
                // Every page is scanned, so if several pages match targetWcId the last match wins.
                // For example, a match at position 3 sets currentIndex to 3.
                if (!Utils.isStringEmpty(targetWcId) && list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        OcrMentalImageDetailBean bean = list.get(i);

                        PageInfo pageInfo = bean.page_info;
                        if (pageInfo != null && Utils.isStringEquals(targetWcId, pageInfo.wc_id)) {
                            currentIndex = i;
                        }
                    }
                }
                // reloadCurrent runs before attachAdapter, so the page counter and buttons already
                // reflect the new list.
                reloadCurrent();
                attachAdapter();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Releases the web views preloaded in initViews, then finishes without calling super.
        OrcWebViewPool.getInstance().release();
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // On a navigation click, the steps run in this order: move the index, update studentId,
        // request the data, refresh the labels. The fetch is asynchronous, so the labels change
        // before the new pages arrive. For example, with 3 students at index 1, clicking right
        // gives index 2, and a second right click is ignored because size equals index + 1.
        if (id == R.id.tv_left_name) {
            // 点击了左边的名字
            if (studentIndex == 0) {
                return;
            }
            StatisticsLogger.logEvent("", "studentreport_switch_student", "previous");
            studentIndex--;
            updateCurrentStudent();
            loadPreviewData();
            refreshStudentNav();
        } else if (id == R.id.tv_right_name) {
            //点击了右边的名字
            if (studentList.size() == studentIndex + 1) {
                return;
            }
            StatisticsLogger.logEvent("", "studentreport_switch_student", "next");
            studentIndex++;
            updateCurrentStudent();
            loadPreviewData();
            refreshStudentNav();
        } else if (id == R.id.tv_feedback) {
            if ((showTakePicture && !hadCorrect) || (AppStyleManager.isTeacherApp() && !hadCorrect)) {
                String mContent = "重拍将会覆盖当前图片，是否确定重拍";
                // The confirm and cancel listeners receive this activity; the dialog itself
                // changes nothing.
                CommonDialog mCommonDialog = CommonDialog.create(this, "", mContent, new RetakeConfirmListener(this), new RetakeCancelListener(this), false, "", "");
                mCommonDialog.show();
            }
        }
    }

    /***手动标错监控事件***/
    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        switch (eventMessage.mEvent) {
            // Opens the error report screen for the current image, passing the student, the
            // keypoint string carried by the event, the page id when page_info exists, and the
            // section id. Nothing happens when there is no current bean.
            case 77029:
                String keyPointF = (String) eventMessage.mObject;
                OcrMentalImageDetailBean currentBean = getCurrentBean();
                if (currentBean != null) {
                    Intent mIntent = new Intent(this, OcrReportErrorActivity.class);
                    mIntent.putExtra("urlPath", currentBean.img_url);
                    mIntent.putExtra("intent_key_student_info", studentId);
                    mIntent.putExtra("intent_data_report_key", "intent_data_teacher_feedback");
                    mIntent.putExtra("load_params_keypoint", keyPointF);
                    PageInfo pageInfo = currentBean.page_info;
                    if (pageInfo != null) {
                        mIntent.putExtra("page_id", pageInfo.wc_id);
                    }
                    mIntent.putExtra("section_id", currentBean.sectionId);
                    startActivity(mIntent);
                }
                break;
            // Finds each form whose key, built from its index and keypoint, equals the event's
            // string. For each match it appends ":" + image url + "," + key to the stored string
            // and sets correctAt to "1".
            case 77030:
                String keyPointR = (String) eventMessage.mObject;
                ArrayList<OcrMentalImageDetailBean.FormsBean> forms = getCurrentBean().forms;
                if (forms != null) {
                    for (int i = 0; i < forms.size(); i++) {
                        if (KeypointUtils.buildKey(i, forms.get(i).keypoint).equals(keyPointR)) {
                            SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_record_click_fault", SharedPreferencesManager.getString("shared_preferences_set",
                                    "shared_preferences_record_click_fault", "") + ":" + getCurrentBean().img_url + "," + keyPointR);
                            forms.get(i).correctAt = "1";
                        }
                    }
                }
                break;
            // Parses the event's JSON and reads three fields. It adds pageId and sectionId only
            // when page_info exists, then always adds studentId before posting the judgment to the
            // UI thread.
            case 77044:
                //作答正误
                String params = (String) eventMessage.mObject;
                try {
                    JSONObject judgeObject = new JSONObject(params);
                    final String questionId = judgeObject.optString("questionId");
                    final String judgeType = judgeObject.optString("judgeType");
                    final String teaJudge = judgeObject.optString("teaJudge");
                    // The inner catch lets the runnable still be posted if adding a field fails. A
                    // parse failure in the outer try skips the whole judgment.
                    try {
                        OcrMentalImageDetailBean currentBean1 = getCurrentBean();
                        if (currentBean1 != null) {
                            PageInfo pageInfo = currentBean1.page_info;
                            if (pageInfo != null) {
                                judgeObject.put("pageId", pageInfo.wc_id);
                                judgeObject.put("sectionId", currentBean1.sectionId);
                            }
                        }
                        judgeObject.put("studentId", studentId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new TeacherJudgeRunnable(this, questionId, judgeObject, judgeType, teaJudge));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
        // Every event except the error report one is also passed on to the base class.
        if (eventMessage.mEvent != 77029) {
            super.onHandleEvent(eventMessage);
        }
    }



    /**
     * Returns "" for positions at or past the end of the list, and for null entries, so callers
     * can ask for a neighbour that does not exist.
     */
    private String studentNameAt(int position) {
        String studentName = "";
        if (studentList.size() > position) {
            StudentList bean = studentList.get(position);
            if (bean != null) {
                studentName = bean.student_name;
            }
        }
        return studentName;
    }

    /**
     * Leaves studentId unchanged when the index is out of range.
     */
    private void updateCurrentStudent() {
        if (studentList.size() > studentIndex) {
            StudentList bean = studentList.get(studentIndex);
            studentId = bean.student_id;
        }
    }

    /**
     * Titles the current student with a 1-based count, such as "Name(2/3)", and labels the
     * neighbours on each side. The first student hides the left label, the last hides the right
     * label, and a single student hides both, because the first branch shows the right label only
     * when the size is over 1.
     */
    @SuppressLint("")
    private void refreshStudentNav() {
        //只有老师才有数据
        if (AppStyleManager.isTeacherApp() && studentList.size() > 0) {
            currentStudentName = studentNameAt(studentIndex);
            selectNameView.setText(studentNameAt(studentIndex) + "(" + (studentIndex + 1) + "/" + studentList.size() + ")");
            if (studentIndex == 0) {
                leftNameView.setVisibility(View.GONE);
                rightNameView.setVisibility(studentList.size() > 1 ? View.VISIBLE : View.GONE);
                rightNameView.setText(studentNameAt(studentIndex + 1));
            } else if (studentList.size() == studentIndex + 1) {
                rightNameView.setVisibility(View.GONE);
                leftNameView.setVisibility(View.VISIBLE);
                leftNameView.setText(studentNameAt(studentIndex - 1));
            } else {
                leftNameView.setVisibility(View.VISIBLE);
                rightNameView.setVisibility(View.VISIBLE);
                rightNameView.setText(studentNameAt(studentIndex + 1));
                leftNameView.setText(studentNameAt(studentIndex - 1));
            }

        }

    }

    /**
     * Without the extra, nothing is parsed or loaded. studentIndex takes the array position of the
     * last entry whose id equals studentId.
     */
    @Override
    public void onViewsReady() {
        //获取intent数据
        teacherOcrBook = getIntent().getStringExtra("teacherOcrBook");
        if (teacherOcrBook != null) {
            try {
                JSONObject json = new JSONObject(teacherOcrBook);
                studentId = json.optString("studentId");
                targetWcId = json.optString("");
                sectionIds = json.optJSONArray("sectionId");
                showTakePicture = json.optBoolean("isShowTakePicture");
                subject = json.optString("subject");
                JSONArray array = json.optJSONArray("studentList");
                if (array != null) {
                    studentList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject studentJson = array.optJSONObject(i);
                        if (studentJson != null) {
                            StudentList bean = new StudentList();
                            String id = studentJson.optString("studentId");
                            if (Utils.isStringEquals(studentId, id)) {
                                studentIndex = i;
                            }
                            bean.student_id = id;
                            bean.student_name = studentJson.optString("studentName");
                            studentList.add(bean);
                        }
                    }
                }
                // The labels are filled before the fetch starts. Malformed JSON throws and skips
                // both calls.
                refreshStudentNav();
                loadPreviewData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initViews() {
        // Web views are preloaded before the base setup, and teacher mode is set on the pager
        // adapter after super.initViews returns.
        OrcWebViewPool.getInstance().preloadWebViews(this);
        super.initViews();
        getPagerAdapter().setTeacherMode(true);
    }
}
