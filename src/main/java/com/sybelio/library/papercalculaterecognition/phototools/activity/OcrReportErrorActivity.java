/*
 * Collects an error report or feedback about a photographed question: the user toggles up to three
 * type options, may edit a description, and taps complete to send it. onCreate reads intent
 * extras, and reportKey picks one of three modes (report, teacher feedback, or general feedback),
 * which sets the header title, the pre-filled hint text and whether the third option is shown.
 * Each option tap flips its flag, restyles that option through AppStyleManager and calls
 * updateCompleteButton, so the button's look follows the three flags. On complete, the flags
 * become a comma-joined type list and reportKey decides which request is sent through
 * ApiRequestSender, after the loading view is shown.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.FeedbackRequest;
import com.sybelio.library.papercalculaterecognition.api.ReportErrorRequest;
import com.sybelio.library.papercalculaterecognition.api.TeacherFeedbackRequest;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.InputLengthFilter;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

public class OcrReportErrorActivity extends MyBaseActivity implements View.OnClickListener {

    private PaperCommonHeaderView headerView;
    /**
     * Read from the "urlPath" extra and passed to every one of the three request kinds.
     */
    private String urlPath;
    private boolean reportOneSelected;
    private boolean reportTwoSelected;
    private boolean reportThreeSelected;
    private TextView completeButton;
    /**
     * Index i holds the type sent for option i+1, so the order must match reportOneView,
     * reportTwoView and reportThreeView.
     */
    String[] feedbackTypes;
    TextView numberText;
    /**
     * Null or any value other than the two known keys selects general feedback mode, both in
     * onCreate and on submit.
     */
    String reportKey;
    private TextView reportOneView;
    private TextView reportTwoView;
    private TextView reportThreeView;
    /**
     * Index 0 is used in report and teacher-feedback modes and index 1 in general feedback mode.
     * They are set as real EditText text, not as hints, so submit code must strip them.
     */
    String[] placeholderTexts;
    EditText editText;
    String keypoint;
    private String reportArray;
    private String studentInfo;
    private String pageId;
    private String sectionId;
    boolean initialized;
    PaperLoadingView loadingView;
    /**
     * Recomputed on every report or teacher-feedback submit, so a previous value never carries
     * over.
     */
    private String keypointParam;


    public OcrReportErrorActivity() {
        this.feedbackTypes = new String[]{"ANSWER_OR_ANALYSIS_ERROR", "CHECK_ERROR", "HAS_QUESTION_UNCHECK"};
        this.placeholderTexts = new String[]{"比如：这个不是我拍的题目", "比如：你用的是哪本练习册"};
        this.initialized = true;
        this.reportOneSelected = false;
        this.reportTwoSelected = false;
        this.reportThreeSelected = false;
        this.keypointParam = "";
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_complete) {
            // Each selected type is followed by a comma, e.g. options one and three give
            // "ANSWER_OR_ANALYSIS_ERROR,HAS_QUESTION_UNCHECK,", and the trailing comma is sent as
            // is.
            StringBuffer types = new StringBuffer("");
            if (this.reportOneSelected) {
                types.append(this.feedbackTypes[0]);
                types.append(",");
            }
            if (this.reportTwoSelected) {
                types.append(this.feedbackTypes[1]);
                types.append(",");
            }
            if (this.reportThreeSelected) {
                types.append(this.feedbackTypes[2]);
                types.append(",");
            }
            // The list is empty only when no option is selected; a toast is shown and nothing is
            // sent.
            if (Utils.isStringEmpty(types.toString())) {
                YQZYToast.getCustomToast("请选择反馈类型").show();
                return;
            }
            // Shown before the mode split, so all three request paths run with the loading view
            // visible.
            this.loadingView.setVisibility(View.VISIBLE);
            if ("intent_data_report".equals(this.reportKey) || "intent_data_teacher_feedback".equals(this.reportKey)) {
                String text = this.editText.getText().toString().trim();
                // This literal is the same string as placeholderTexts[0], the text these two modes
                // pre-fill.
                if ("比如：这个不是我拍的题目".equals(text)) {
                    text = "";
                }
                // A missing keypoint, or one containing "ocr_f", is sent as an empty string. Any
                // other keypoint is passed through unchanged.
                if (this.keypoint == null || this.keypoint.contains("ocr_f")) {
                    this.keypointParam = "";
                } else {
                    this.keypointParam = this.keypoint;
                }
                // Teacher feedback sends pageId and sectionId but no reportArray; report mode
                // sends reportArray instead.
                ApiRequestSender.send("intent_data_teacher_feedback".equals(this.reportKey)
                        ? new TeacherFeedbackRequest(this.keypointParam, this.urlPath, types.toString(), text, this.studentInfo,this.pageId,this.sectionId)
                        : new FeedbackRequest(this.keypointParam, this.urlPath, this.reportArray, types.toString(), text, this.studentInfo),
                        new ReportUploadCallback(this));
                return;
            }

            // Only keys other than the two handled above reach here, so the check below in
            // practice compares against the second hint.
            String typeList = types.toString();
            String text = this.editText.getText().toString().trim();
            // The hint text itself is not sent as a description
            if (("intent_data_report".equals(this.reportKey) ? this.placeholderTexts[0].equals(text) : this.placeholderTexts[1].equals(text))) {
                text = "";
            }
            ApiRequestSender.send(new ReportErrorRequest(typeList, text, this.urlPath, this.studentInfo), new ReportFeedbackCallback(this));
        } else if (R.id.report_one == id) {
            // The style is chosen from the state before the flip below: a selected option gets the
            // plain drawable and grey text back, an unselected one gets the role-based focus look.
            // Options two and three follow the same pattern.
            if (this.reportOneSelected) {
                this.reportOneView.setBackgroundResource(R.drawable.feedback_no_focus);
                this.reportOneView.setTextColor(Color.parseColor("#FF4B4B4B"));
            } else {
                AppStyleManager.getInstance().setViewBackgroundByRole(this.reportOneView, R.drawable.feedback_focus, R.drawable.feedback_yqx_focus);
                AppStyleManager.getInstance().setTextColorByRole(this.reportOneView);
            }
            this.reportOneSelected = !this.reportOneSelected;
            this.updateCompleteButton();
        } else if (R.id.report_two == id) {
            if (this.reportTwoSelected) {
                this.reportTwoView.setBackgroundResource(R.drawable.feedback_no_focus);
                this.reportTwoView.setTextColor(Color.parseColor("#FF4B4B4B"));
            } else {
                AppStyleManager.getInstance().setViewBackgroundByRole(this.reportTwoView, R.drawable.feedback_focus, R.drawable.feedback_yqx_focus);
                AppStyleManager.getInstance().setTextColorByRole(this.reportTwoView);
            }
            this.reportTwoSelected = !this.reportTwoSelected;
            this.updateCompleteButton();
        } else if (R.id.report_three == id) {
            if (this.reportThreeSelected) {
                this.reportThreeView.setBackgroundResource(R.drawable.feedback_no_focus);
                this.reportThreeView.setTextColor(Color.parseColor("#FF4B4B4B"));
            } else {
                AppStyleManager.getInstance().setViewBackgroundByRole(this.reportThreeView, R.drawable.feedback_focus, R.drawable.feedback_yqx_focus);
                AppStyleManager.getInstance().setTextColorByRole(this.reportThreeView);
            }
            this.reportThreeSelected = !this.reportThreeSelected;
            this.updateCompleteButton();
        }
    }


    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.feedback_layout);
        // Without an intent every extra stays null, so reportKey is null and the screen opens in
        // general feedback mode.
        if (getIntent() != null) {
            this.urlPath = getIntent().getStringExtra("urlPath");
            this.reportKey = getIntent().getStringExtra("intent_data_report_key");
            this.keypoint = getIntent().getStringExtra("load_params_keypoint");
            this.reportArray = getIntent().getStringExtra("intent_data_report_array");
            this.studentInfo = getIntent().getStringExtra("intent_key_student_info");
            this.pageId = getIntent().getStringExtra("page_id");
            this.sectionId = getIntent().getStringExtra("section_id");
        }
        this.headerView = (PaperCommonHeaderView) findViewById(R.id.header_view);
        this.reportOneView = (TextView) findViewById(R.id.report_one);
        this.reportTwoView = (TextView) findViewById(R.id.report_two);
        this.reportThreeView = (TextView) findViewById(R.id.report_three);
        // Only teacher-feedback mode relabels the first option; the other modes keep the layout's
        // text.
        if ("intent_data_teacher_feedback".equals(this.reportKey)) {
            this.reportOneView.setText("批改有误");
        }
        this.headerView.setLeftImageResource(R.drawable.back03);
        this.loadingView = (PaperLoadingView) findViewById(R.id.loading_view);
        this.headerView.setOnHeaderClickListener(new ReportErrorHeaderListener( this));
        this.reportOneView.setOnClickListener(this);
        this.reportTwoView.setOnClickListener(this);
        this.reportThreeView.setOnClickListener(this);
        this.completeButton = (TextView) findViewById(R.id.tv_complete);
        this.completeButton.setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.tv_call);
        AppStyleManager.getInstance().setTextColorByRole(textView);
        // The grey look matches the initial all-false flags; updateCompleteButton switches it when
        // any option is selected.
        this.completeButton.setBackgroundResource(R.drawable.around_corner_gray_transparent);
        textView.setOnClickListener(new ReportContactClickListener(this));
        this.numberText = (TextView) findViewById(R.id.tv_number);
        this.editText = (EditText) findViewById(R.id.et_text);
        // Report and teacher-feedback modes hide the third option, so only the first two flags can
        // be set there.
        if ("intent_data_report".equals(this.reportKey) || "intent_data_teacher_feedback".equals(this.reportKey)) {
            this.headerView.setCenterText("报错");
            this.editText.setText(this.placeholderTexts[0]);
            this.reportThreeView.setVisibility(View.GONE);
        } else {
            this.headerView.setCenterText("反馈");
            this.editText.setText(this.placeholderTexts[1]);
            this.reportThreeView.setVisibility(View.VISIBLE);
        }
        // setFilters replaces the whole filter array, so the InputLengthFilter built with 300 is
        // the only filter on this field.
        this.editText.setFilters(new InputFilter[]{new InputLengthFilter(300)});
        this.editText.setOnFocusChangeListener(new ReportFocusListener( this));
        this.editText.addTextChangedListener(new TextLimitWatcher(this));
        // Lets the activity finish when the user touches outside its window, which applies when it
        // is shown as a floating window.
        setFinishOnTouchOutside(true);
    }

    /**
     * Called after every option toggle; any selected flag gives the role-based highlighted
     * background, none gives the grey one again.
     */
    public void updateCompleteButton() {
        if (this.reportOneSelected || this.reportTwoSelected || this.reportThreeSelected) {
            AppStyleManager.getInstance().setViewBackgroundByRole(this.completeButton, R.drawable.around_corner_blue_transparent, R.drawable.around_corner_yqx_red);
            return;
        }
        this.completeButton.setBackgroundResource(R.drawable.around_corner_gray_transparent);
    }
}
