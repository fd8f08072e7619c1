/*
 * Shows the recognition results for photographed workbook pages and lets the student submit them
 * only when the photo matches the currently selected workbook. The selected book is read from
 * AppStyleManager into bookData. onPictureStatus compares each photo's pageInfo against it to
 * choose the bottom-bar text, whether submit is visible, and which statistics event to log. A
 * submit click checks the book again and opens a confirmation dialog. uploadResult sends the
 * images through TeachManager and, on success, writes the returned page and section ids back into
 * bookData before moving on to the preview screen.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.base.BaseOcrResultActivity;
import com.sybelio.library.papercalculaterecognition.bean.OcrBookDataBean;
import com.sybelio.library.papercalculaterecognition.bean.PageInfo;
import com.sybelio.library.papercalculaterecognition.api.TeachResultApiResponseData;
import com.sybelio.library.papercalculaterecognition.callback.ApiCallback;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.OcrTeachResultViewPageAdapter;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.dialogs.BaseDialog;
import com.sybelio.view.toast.YQZYToast;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrTeachResultActivity extends BaseOcrResultActivity {
    private TextView infoText;
    private TextView againText;
    private TextView submitText;
    private View mCloseLayout;
    private View remindLayout;
    private OcrBookDataBean bookData;

    @Override
    protected View createBottomView(LayoutInflater layoutInflater, RelativeLayout relativeLayout) {
        // The view is inflated with attachToRoot false, so the base class decides where it is
        // placed. The again and submit labels send their clicks to this activity's onClick, which
        // dispatches on view id.
        View bottomView = layoutInflater.inflate(R.layout.teach_bottom_view, relativeLayout, false);
        infoText = (TextView) bottomView.findViewById(R.id.tv_ocr_info);
        againText = (TextView) bottomView.findViewById(R.id.tv_again);
        submitText = (TextView) bottomView.findViewById(R.id.tv_submit);
        againText.setOnClickListener(this);
        submitText.setOnClickListener(this);
        return bottomView;
    }

    @Override
    public void initIntentData() {
        super.initIntentData();
        // bookData may be null when no book is selected. Every use in initViews, getDataType and
        // onPictureStatus checks for that.
        bookData = AppStyleManager.getInstance().getBookData();
    }

    @Override
    public void initViews() {
        // The page-view event is logged before super.initViews() runs. Missing book data is logged
        // as empty ids rather than skipped.
        String bookId = bookData == null ? "" : bookData.bookId;
        String wcId = bookData == null ? "" : bookData.wcId;
        StatisticsLogger.logEvent("m_mYcgiU6jgN", "page_exercisebook_ocr_outcome_confirm", bookId, wcId);
        super.initViews();
        remindLayout = findViewById(R.id.rel_remind);
        mCloseLayout = findViewById(R.id.iv_teach_close);
        mCloseLayout.setOnClickListener(this);
        SharedPreferencesManager.createInstance(this);
        boolean isShow = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_teach", true);
        // the reminder is only shown the first time
        if (isShow) {
            // The flag is cleared as soon as it is read as true. The reminder therefore appears
            // only on the first opening, even if it is never closed.
            SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_teach", false);
            remindLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getAppKey() {
        return "YOUR_APP_KEY";
    }

    @Override
    public String getDataType() {
        // Without book data the subject falls back to "math". The result of super.getDataType() is
        // discarded.
        if (bookData == null) {
            super.getDataType();
            return "math";
        } else
            return bookData.subject;
    }

    @Override
    public FragmentStatePagerAdapter createPagerAdapter() {
        // The adapter is built from getImages(), the same list that submit and onPictureStatus
        // index with currentIndex.
        return new OcrTeachResultViewPageAdapter(getSupportFragmentManager(), getImages(), false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.orc_picture_teach_result_activity;
    }

    @Override
    public void onPictureStatus(String imageStatus, int count, int number, int uncomplete) {
        // Only a finished recognition is shown; a photo still uploading or failed keeps the bottom
        // as it is.
        if (!Utils.isStringEquals("upload_succeed", imageStatus) && !Utils.isStringEquals("upload_unidentifiable", imageStatus)) {
            return;
        }
        againText.setVisibility(View.VISIBLE);
        // Only an empty result shows the retry hint.
        if (!Utils.isStringEquals("upload_failed", imageStatus) &&(count == 0 && number == 0 && uncomplete == 0)){
            infoText.setText("未检测到可识别的题目，再拍一次试试吧");
            StatisticsLogger.logEvent("m_mYcgiU6jgN", "exercisebook_ocr_result", "4");
            return;
        }else{
            StatisticsLogger.logEvent("m_mYcgiU6jgN", "exercisebook_ocr_result", "3");
            PageInfo pageInfo = images.get(currentIndex).pageInfo;
            // If bookData or pageInfo is null, or the workbook ids differ (which logs event "1"),
            // control falls through to the "not this workbook" text below and submit is hidden.
            if ( bookData != null  && pageInfo != null ) {
                if (Utils.isStringEquals(bookData.bookId, pageInfo.w_id)) {
                    // Same workbook and same lesson shows submit with the counts. Same workbook
                    // but a different lesson logs event "2" and still shows submit, with a
                    // question asking whether to submit anyway.
                    if (Utils.isStringEquals(bookData.wcId, pageInfo.wc_id)) {
                        submitText.setVisibility(View.VISIBLE);
                        if (uncomplete == 0) {
                            infoText.setText("已识别" + count + "题");
                        } else {
                            // The span starts after the three-character prefix, the count's
                            // digits, and the two characters that follow them. For count=12 and
                            // uncomplete=3 the text is "已识别12题,3题未完成", first=2 and last=1, so the
                            // span runs from 7 to 8 and covers only "3".
                            int first = String.valueOf(count).length();
                            int last = String.valueOf(uncomplete).length();
                            SpannableString ss = new SpannableString("已识别" + count + "题," + uncomplete + "题未完成");
                            // highlight the number of unfinished questions
                            ss.setSpan(new ForegroundColorSpan(0xff2384ff), first + 5, last + 5 + first, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            infoText.setText(ss);
                        }
                        return;
                    } else {
                        StatisticsLogger.logEvent("m_mYcgiU6jgN", "exercisebook_ocr_result", "2");
                        infoText.setText("拍照结果不是当前课时页面，确定提交么？");
                        submitText.setVisibility(View.VISIBLE);
                        return;
                    }
                }else{
                    StatisticsLogger.logEvent("m_mYcgiU6jgN", "exercisebook_ocr_result", "1");
                }
            }
        }
        infoText.setText("拍摄页面不是当前练习册，无法提交");
        submitText.setVisibility(View.GONE);
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {

    }

    public void uploadResult() {
        TeachManager.getInstance().submitResults(getImages(), new ApiCallback() {
            @Override
            public void onStart() {
                // Callbacks can arrive after the activity has begun finishing. Each callback
                // returns early then, so it does not touch loadingView.
                if (isFinishing()) return;
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (isFinishing()) return;
                // On error only the loading view is hidden, and the student stays on this screen.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ApiResponseData apiResponseData) {
                if (isFinishing()) return;
                loadingView.setVisibility(View.GONE);
                StatisticsLogger.logEvent("m_mYcgiU6jgN", "page_exercisebook_ocr_result");
                if (apiResponseData instanceof TeachResultApiResponseData) {
                    String json = ((TeachResultApiResponseData) apiResponseData).getData();
                    if (!Utils.isStringEmpty(json)) {
                        try {
                            JSONObject object = new JSONObject(json);
                            String chapterId = object.optString("sectionId");
                            String courseId = object.optString("pageId");
                            // The server's pageId becomes the book's wcId, and its sectionId
                            // replaces the whole sectionId list. Later lesson comparisons
                            // therefore use the submitted page.
                            bookData.wcId = courseId;
                            bookData.sectionId.clear();
                            bookData.sectionId.add(chapterId);
                            String rewardTitle = object.optString("rewardTitle");
                            String rewardNum = object.optString("rewardNum");
                            String rewardDetail = object.optString("rewardDetail");
                            Intent intent = new Intent(OcrTeachResultActivity.this, OcrTeachPreviewActivity.class);
                            // Reward extras are attached only when rewardNum is non-empty, so the
                            // preview screen receives either all three reward values or none of
                            // them.
                            if (!Utils.isStringEmpty(rewardNum)) {
                                intent.putExtra("rewardTitle", rewardTitle);
                                intent.putExtra("rewardNum", rewardNum);
                                intent.putExtra("rewardDetail", rewardDetail);
                            }
                            startActivity(intent);
                            // Event 77021 is sent synchronously before finish(), so listeners are
                            // notified while this activity still exists.
                            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77021));
                            finish();
                        } catch (JSONException e) {
                            // A malformed JSON body is only printed. The loading view is already
                            // hidden and the activity stays open.
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_submit) {
            PageInfo pageInfo = images.get(currentIndex).pageInfo;

            // The book is read again from AppStyleManager rather than taken from bookData, so the
            // check uses the current selection. Only the workbook id is compared here; a lesson
            // mismatch may still be submitted.
            OcrBookDataBean bookDataBean = AppStyleManager.getInstance().getBookData();


            if (bookDataBean == null || pageInfo == null || !Utils.isStringEquals(bookDataBean.bookId, pageInfo.w_id)) {
                YQZYToast.getCustomToast("不是当前练习册的结果，无法提交").show();
                return;
            }
            // The dialog is not cancellable by outside touch (final flag false). Confirm and
            // cancel are handled by the listeners, each given this activity.
            BaseDialog dialog = CommonDialog.create(this, "请确认题目都完成后提交", "提交后老师即可查看到你的作业哦，是否现在提交?", new SubmitConfirmListener(this), new SubmitCancelListener(this), false, "提交", "取消");
            dialog.show();
        } else if (id == R.id.iv_teach_close) {
            remindLayout.setVisibility(View.GONE);
        } else {
            // Any other id, such as a view owned by the base class, is passed to the parent
            // handler.
            super.onClick(v);
        }
    }
}
