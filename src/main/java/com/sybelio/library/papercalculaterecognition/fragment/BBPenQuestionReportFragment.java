/*
 * Shows a teacher's report as a pager of scanned pages, with a sliding bottom panel that previews
 * the listed questions of the current page one at a time. The JSON argument under "teacherOcrBook"
 * supplies the request ids, and loadReport fetches the report. On success it fills detailBeans per
 * page, rebuilds the question lists and preview images for mPageIndex, binds the page adapter,
 * then jumps to a requested page and question. Events 77022, 77027 and 77047 arrive through
 * EventCenterManager to open a question's preview, hide the panel or add a page's bean, and
 * selecting a preview sends 77063 with the page and form index. keypoints, types, qids and
 * formIndexes are parallel lists indexed by preview position and are rebuilt together whenever
 * mPageIndex changes.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.bean.TeacherBBPenReportData;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.TeacherReportRequest;
import com.sybelio.library.papercalculaterecognition.api.TeacherReportResponse;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.BBPenQuestionReportAdapter;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.PreViewPageAdapter;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeacherTeachPreviewActivity;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.ScrollLayout;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.GsonUtils;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BBPenQuestionReportFragment extends Fragment implements View.OnClickListener, EventCenterManager.OnHandleEventListener {

    /**
     * Raw argument JSON, passed unchanged to the correction screen opened from tv_correct.
     */
    private String mOcrBookJson;
    private String mGroupId;
    private String mResourceId;
    private String mType;
    /**
     * Null until the report request succeeds; buildImages and restoreTargetPosition read its
     * per-page details.
     */
    private TeacherBBPenReportData mReportData;
    /**
     * imageUrl and qid name the target page image and form keypoint; if either is empty, the
     * report starts on the first page with its first listed question.
     */
    private String imageUrl;
    private String qid;

    public ViewPager2 mViewPager;
    private ScrollLayout mScrollLayout;
    private LinearLayout mMoreLayout;

    private ViewPager mPreViewPage;
    private ImageView mLeftIcon, mRightIcon;
    public TextView mQuestionCountText, mMoreText, mPageCountText;
    private RelativeLayout mPanelLayout;
    private View mTransparentView;
    public PaperLoadingView mLoadingView;

    private PreViewPageAdapter mPreViewPageAdapter;
    public BBPenQuestionReportAdapter mReportAdapter;
    /**
     * Index of the page shown in mViewPager; the question lists, the images and the 77063 events
     * all refer to it.
     */
    public int mPageIndex = 0;
    /**
     * Preview position of the selected question, one less than the number the indicator shows.
     */
    private int mQuestionIndex = Integer.MAX_VALUE;
    /**
     * Page whose questions the preview adapter was last given; -1 before the first preview, which
     * forces the first setData.
     */
    public int mLastPreviewPageIndex = -1;
    /**
     * Time of the last accepted arrow tap, used for the 500 ms throttle.
     */
    private long mLastArrowClickTime = 0;

    private OcrMentalImageDetailBean ocrImageDetailBean;
    /**
     * Detail beans keyed by page index, filled from the report and by event 77047, and passed to
     * the page adapter.
     */
    private HashMap<Integer, TeachImageBean> detailBeans = new HashMap<>();
    /**
     * Preview images of the current page keyed by preview position.
     */
    private HashMap<Integer, Image> images = new HashMap<>();
    /**
     * keypoints, qids and types are parallel to formIndexes: entry n of each describes preview
     * position n.
     */
    private ArrayList<String> keypoints = new ArrayList<>();
    private ArrayList<String> qids = new ArrayList<>();
    private ArrayList<Integer> types = new ArrayList<>();
    /** Form index (in the page's forms) of each preview position. */
    private ArrayList<Integer> formIndexes = new ArrayList<>();
    private boolean isScrolling;
    /**
     * Set before the preview pager is moved from code, so the resulting selectQuestion call still
     * sends its event but leaves mQuestionIndex and the indicator, already updated, alone.
     */
    private boolean disableNextSelect = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.teacher_bbpen_all_report_fragment, container, false);
        // The three listeners added here are removed in onDetach.
        EventCenterManager.addEventListener(77022, this);
        EventCenterManager.addEventListener(77027, this);
        EventCenterManager.addEventListener(77047, this);
        initViews(rootView);
        // Runs after initViews because loadReport and its callbacks use the views it finds.
        readArguments();
        StatisticsLogger.logEvent("m_XIw7xod77W",
                "TeacherReport_Overall_load",
                "Page");
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventCenterManager.deleteEventListener(77022, this);
        EventCenterManager.deleteEventListener(77027, this);
        EventCenterManager.deleteEventListener(77047, this);
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        int eventId = eventMessage.mEvent;
        switch (eventId) {
            // 77027 slides the panel out and hides it.
            case 77027:
                mScrollLayout.scrollToExit();
                mPanelLayout.setVisibility(View.GONE);
                break;
            case 77022: // 展开预览窗口知识点
                // The object is a key built by KeypointUtils.buildKey; keys not among the current
                // page's keypoints are ignored.
                String kindPointQid = (String) eventMessage.mObject;
                if (keypoints.contains(kindPointQid)) {
                    if (mScrollLayout.getCurrentStatus() == ScrollLayout.ScrollState.EXIT) {//拖出
                        mScrollLayout.scrollToOpen();
                    }
                    mPanelLayout.setVisibility(View.VISIBLE);
                    mTransparentView.setVisibility(View.VISIBLE);

                    // Preview data is rebuilt only when the page changed since the last preview,
                    // so reopening on the same page keeps the adapter's pages.
                    if (mLastPreviewPageIndex != mPageIndex
                            || mLastPreviewPageIndex == -1) {
                        ImageCacheManager.getInstance().setDetailBean(ocrImageDetailBean);
                        mLastPreviewPageIndex = mPageIndex;
                        mPreViewPageAdapter.setData(mLastPreviewPageIndex, keypoints, kindPointQid, ocrImageDetailBean, images,
                                types, mType, true);
                        disableNextSelect = true;
                        mPreViewPageAdapter.notifyDataSetChanged();
                    }

                    // With keypoints [k0, k1, k2] and key k1, the index is 1 and the indicator
                    // shows 2/3.
                    mQuestionIndex = keypoints.indexOf(kindPointQid);
                    updateIndicator(mQuestionIndex + 1);
                    mPreViewPage.setCurrentItem(mQuestionIndex, false);
                    // No page-selected call comes when the pager was already there.
                    disableNextSelect = false;
                    mPreViewPageAdapter.notifyDataSetChanged();
                    // qids is parallel to keypoints, so the same index gives the question's qid;
                    // an index error is caught and only the log is skipped.
                    try {
                        StatisticsLogger.logEvent("m_XIw7xod77W",
                                "TeacherReport_Overall_Questions_click",
                                qids.get(mQuestionIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 77047:
                TeachImageBean imageBean = (TeachImageBean) eventMessage.mObject;
                if (imageBean != null) {
                    // The bean's type field is used as the page index; an index already present
                    // keeps its bean.
                    int pageIndex = imageBean.type;
                    if (!detailBeans.containsKey(pageIndex)) {
                        detailBeans.put(pageIndex, imageBean);
                        // Only the question lists are rebuilt here; images keeps its current
                        // entries.
                        refreshQuestions();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the dim overlay closes the panel and announces it with event 77061.
        if (R.id.view_transparent == id) {
            mPanelLayout.setVisibility(View.GONE);
            mScrollLayout.scrollToExit();
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77061));
        } else if (R.id.ll_more == id) {
            // From EXIT the panel is opened and then closed at once; OPENED closes it; CLOSED, the
            // fully shown panel, folds back.
            switch (mScrollLayout.getCurrentStatus()) {
                case CLOSED:
                    mScrollLayout.scrollToOpen();
                    break;
                case EXIT:
                    mScrollLayout.scrollToOpen();
                    // falls through
                case OPENED:
                    mScrollLayout.scrollToClose();
                    break;
            }
        } else if (R.id.left_icon == id) { // 上一个预览
            // Taps less than 500 ms after the last accepted one are dropped without moving the
            // timestamp.
            if (System.currentTimeMillis() - mLastArrowClickTime < 500) {
                return;
            }
            mLastArrowClickTime = System.currentTimeMillis();
            // Already at the first question, so there is nothing to go back to.
            if (mQuestionIndex == 0) {
                return;
            }
            // setCurrentItem below calls selectQuestion through preViewPageListener when the item
            // changes; the flag stops that call from updating the index a second time.
            disableNextSelect = true;
            --mQuestionIndex;
            mPreViewPage.setCurrentItem(mQuestionIndex);
            updateIndicator(mQuestionIndex + 1);
            try {
                StatisticsLogger.logEvent("m_XIw7xod77W",
                        "TeacherReport_Overall_Layer_QAnchor_click",
                        "last");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (R.id.right_icon == id) { // 下一个预览
            if (System.currentTimeMillis() - mLastArrowClickTime < 500) {
                return;
            }
            mLastArrowClickTime = System.currentTimeMillis();
            // Already at the last question.
            if (mQuestionIndex == keypoints.size() - 1) {
                return;
            }
            disableNextSelect = true;
            ++mQuestionIndex;
            mPreViewPage.setCurrentItem(mQuestionIndex);
            updateIndicator(mQuestionIndex + 1);
            try {
                StatisticsLogger.logEvent("m_XIw7xod77W",
                        "TeacherReport_Overall_Layer_QAnchor_click",
                        "next");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (R.id.tv_correct == id) {//修改
            // Opens the correction screen with the same book JSON this fragment received.
            Intent intent = new Intent(this.getActivity(), OcrTeacherTeachPreviewActivity.class);
            intent.putExtra("teacherOcrBook", mOcrBookJson);
            BBPenQuestionReportFragment.this.startActivity(intent);
        }
    }

    /**
     * questionIndex is a preview position; the page is told the form index of that question.
     */
    private void selectQuestion(int questionIndex) {
        // With forms judged [2, 0, 1], positions 0 and 1 map to forms 1 and 2, so selecting
        // position 0 sends questionIndex 1. A bad position makes get throw, which skips the event
        // but not the steps below.
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("pageIndex", mPageIndex);
            jsonData.put("questionIndex", formIndexes.get(questionIndex));
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77063, jsonData));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A move made from code already set mQuestionIndex and the indicator, so here only the
        // flag is consumed.
        if (disableNextSelect) {
            disableNextSelect = false;
            return;
        }
        mQuestionIndex = questionIndex;
        updateIndicator(mQuestionIndex + 1);
    }

    private void updateIndicator(int index) {
        // For index 3 of 10 the text is "3/10" and the span covers offsets 1 to 4, greying "/10"
        // while "3" keeps the view's color.
        String text = index + "/" + keypoints.size();
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FF9C9C9C"));
        spannableString.setSpan(span, String.valueOf(index).length(), text.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mQuestionCountText.setText(spannableString);

        // index 1 is tested first, so a single question shows both arrows disabled; the last of
        // several disables only the right one.
        if (index == 1) {
            mLeftIcon.setBackgroundResource(R.drawable.orc_switch_left_no_icon);
            if (keypoints.size() == 1) {
                mRightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);
            } else {
                mRightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);
            }
        } else if (index == keypoints.size()) {
            mLeftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
            mRightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);
        } else {
            mLeftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
            mRightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);
        }

    }

    /**
     * Fills images with the listed questions of page mPageIndex, keyed by preview position, with
     * orientation holding that position. Any exception, such as bad JSON or an index out of range,
     * stops the loop and keeps the entries already put.
     */
    private void buildImages() {
        // Entries of a longer previous page must not remain.
        images.clear();
        try {
            // A null mReportData or a page index out of range throws here and leaves images empty.
            OcrMentalImageDetailBean bean = mReportData.ocrMentalImageDetails.get(mPageIndex);
            ArrayList<OcrMentalImageDetailBean.FormsBean> questions = bean.forms;
            if (questions != null) {
                for (int position = 0, count = formIndexes.size(); position < count; position++) {
                    // refreshCurrentPage calls refreshQuestions first, so formIndexes describes
                    // this same page.
                    int i = formIndexes.get(position);
                    Image image = new Image();
                    image.score = "0";
                    image.answerText = "";
                    // Prefers img_url and falls back to imgUrl when img_url is empty.
                    image.fileName = Utils.isStringEmpty(bean.img_url) ? bean.imgUrl : bean.img_url;
                    OcrMentalImageDetailBean.FormsBean question = questions.get(i);
                    // Uses the stored detail string when present, otherwise serializes
                    // questionDetail with Gson.
                    image.ocrJson = new JSONObject(Utils.isStringEmpty(question.questionDetailStr) ?
                            GsonUtils.getGsson().toJson(question.questionDetail)
                            : question.questionDetailStr);
                    image.orientation = position;
                    image.pageNumber = bean.srv_type;
                    images.put(position, image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the parallel question lists for mPageIndex from detailBeans; without a bean or a
     * detail for that page, the lists keep their previous contents.
     */
    public void refreshQuestions() {
        if (detailBeans.get(mPageIndex) != null) {
            ocrImageDetailBean = detailBeans.get(mPageIndex).detail;
            if (ocrImageDetailBean != null) {
                ArrayList<OcrMentalImageDetailBean.FormsBean> forms = ocrImageDetailBean.forms;
                // New list objects replace the old ones rather than clearing them.
                keypoints = new ArrayList<>();
                types = new ArrayList<>();
                qids = new ArrayList<>();
                formIndexes = new ArrayList<>();
                if (forms != null) {
                    for (int i = 0, count = forms.size(); i < count; i++) {
                        OcrMentalImageDetailBean.FormsBean form = forms.get(i);
                        int judge = form.judge;
                        // Only forms with judge 0, 1, 3 or 4 are listed, so a preview position can
                        // differ from the form's position; formIndexes maps one to the other and
                        // buildKey still receives the original form index i.
                        if (judge == 0 || judge == 4 || judge == 3 || judge == 1) {
                            keypoints.add(KeypointUtils.buildKey(i, form.keypoint));
                            types.add(form.question_type);
                            qids.add(form.qid);
                            formIndexes.add(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the more label and the panel visibility in step with the panel's scroll state.
     */
    private ScrollLayout.ScrollListener listener = new ScrollLayout.ScrollListener() {
        @Override
        public void onScrollProgressChanged(float y) {
        }

        @Override
        public void onChildScroll(int y) {
        }

        @Override
        public void onScrollStateChanged(ScrollLayout.ScrollState state) {

            // CLOSED is the fully shown panel, so its label offers to fold it; OPENED and EXIT
            // offer to show more.
            if (state.equals(ScrollLayout.ScrollState.CLOSED)) {
                mPanelLayout.setVisibility(View.VISIBLE);
                mMoreText.setText("收起");
            } else if (state.equals(ScrollLayout.ScrollState.OPENED)) {
                mPanelLayout.setVisibility(View.VISIBLE);
                mMoreText.setText("查看更多");
            } else if (state.equals(ScrollLayout.ScrollState.EXIT)) {
                mMoreText.setText("查看更多");
                // Only EXIT hides the overlay; the other two states leave it as it is.
                mTransparentView.setVisibility(View.GONE);
            }
            isScrolling = false;
        }
    };

    ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // A page change moves every per-page structure: the counter, the question lists and
            // the images. On the second of five pages the counter reads 2/5.
            mPageIndex = position;
            mPageCountText.setText((mPageIndex + 1) + "/" + detailBeans.size());
            refreshCurrentPage();
        }
    };

    /**
     * Swipes and moves made from code both reach selectQuestion through this listener.
     */
    ViewPager.OnPageChangeListener preViewPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            selectQuestion(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * The bottom bar is inflated into layout_bottom, and its tv_correct is routed to onClick.
     */
    public void initViews(View rootView) {
        // The bottom bar with "change" (tv_correct), as on the class completion screen.
        RelativeLayout bottomLayout = rootView.findViewById(R.id.layout_bottom);
        View bottomView = LayoutInflater.from(getActivity()).inflate(R.layout.teacher_teach_comple_bottom_view, bottomLayout, false);
        bottomView.findViewById(R.id.tv_correct).setOnClickListener(this);
        bottomLayout.addView(bottomView);
        mLoadingView = rootView.findViewById(R.id.loading_view);
        mViewPager = rootView.findViewById(R.id.view_pager);
        mPageCountText = rootView.findViewById(R.id.tv_feedback);

        mScrollLayout = rootView.findViewById(R.id.scroll_layout);
        mScrollLayout.setOnScrollChangedListener(listener);
        mTransparentView = rootView.findViewById(R.id.view_transparent);
        mViewPager.registerOnPageChangeCallback(callback);
        // Keeps two pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(2);

        mPageCountText.setOnClickListener(this);
        mTransparentView.setOnClickListener(this);

        // Applies mPageIndex once the pager has been laid out.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(mPageIndex);
            }
        });

        mPreViewPage = rootView.findViewById(R.id.view_pager2);
        // The preview adapter uses the activity's fragment manager, so getActivity must be
        // non-null when initViews runs.
        mPreViewPageAdapter = new PreViewPageAdapter(getActivity().getSupportFragmentManager());
        mPreViewPage.setAdapter(mPreViewPageAdapter);
        mPreViewPage.addOnPageChangeListener(preViewPageListener);

        mMoreLayout = rootView.findViewById(R.id.ll_more);
        mLeftIcon = rootView.findViewById(R.id.left_icon);
        mRightIcon = rootView.findViewById(R.id.right_icon);
        mQuestionCountText = rootView.findViewById(R.id.tv_index);
        mMoreText = rootView.findViewById(R.id.tv_more);
        mPanelLayout = rootView.findViewById(R.id.rel_layout);
        AppStyleManager.getInstance().setTextColorByRole(mMoreText);

        mMoreLayout.setOnClickListener(this);
        mRightIcon.setOnClickListener(this);
        mLeftIcon.setOnClickListener(this);
    }

    /**
     * Builds the page adapter from detailBeans and keeps it in mReportAdapter.
     */
    public FragmentStateAdapter createAdapter() {
        mReportAdapter = new BBPenQuestionReportAdapter(getActivity(), detailBeans, mGroupId, mType);
        return mReportAdapter;
    }

    /**
     * Moves to the page and question named in the arguments, or to the first page and its first
     * listed question when either value is empty.
     */
    public void restoreTargetPosition() {
        if (!imageUrl.isEmpty() && !qid.isEmpty()) {
            for (int i = 0, count = mReportData.ocrMentalImageDetails.size(); i < count; i++) {
                OcrMentalImageDetailBean imageDetailBean = mReportData.ocrMentalImageDetails.get(i);
                // Pages are matched by img_url only, and each match sets mPageIndex, so with
                // duplicates the last matching page wins.
                if (Utils.isStringEquals(imageDetailBean.img_url, imageUrl)) {
                    mPageIndex = i;
                    mViewPager.setCurrentItem(mPageIndex);
                    for (int j = 0, size = imageDetailBean.forms.size(); j < size; j++) {
                        OcrMentalImageDetailBean.FormsBean formsBean = imageDetailBean.forms.get(j);
                        // Forms are matched by keypoint against qid, and each match schedules its
                        // own selection.
                        if (Utils.isStringEquals(formsBean.keypoint, qid)) {
                            int formIndex = j;
                            // The selection runs 1000 ms later and reads formIndexes at that time,
                            // not at the time it was scheduled.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The form's preview position; a form not listed is not selected.
                                    int position = formIndexes.indexOf(formIndex);
                                    if (position >= 0) {
                                        selectQuestion(position);
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
            }
        } else if (mReportData.ocrMentalImageDetails.size() > 0) {
            OcrMentalImageDetailBean imageDetailBean = mReportData.ocrMentalImageDetails.get(0);
            mPageIndex = 0;
            mViewPager.setCurrentItem(mPageIndex);
            if (imageDetailBean.forms.size() > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A page whose forms are all filtered out selects nothing.
                        if (formIndexes.size() > 0) {
                            selectQuestion(0);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Parses the book JSON and starts loading; a parse error stops before loadReport, so nothing
     * is requested.
     */
    public void readArguments() {
        if (getArguments() != null) {
            mOcrBookJson = getArguments().getString("teacherOcrBook");
            if (mOcrBookJson != null) {
                try {
                    JSONObject data = new JSONObject(mOcrBookJson);
                    mGroupId = data.optString("groupId");
                    mResourceId = data.optString("resourceId");
                    mType = data.optString("type");
                    imageUrl = data.optString("image_url");
                    // Strips every backslash, so an escaped url such as a\/b.jpg becomes a/b.jpg
                    // before it is compared with img_url.
                    imageUrl = imageUrl.replace("\\", "");
                    qid = data.optString("qid");
                    loadReport();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests the report for the resource, type and group read from the arguments, and shows the
     * loading view until either callback runs.
     */
    public void loadReport() {
        mLoadingView.setVisibility(View.VISIBLE);
        TeacherReportRequest teacherReportRequest = new TeacherReportRequest(mResourceId, mType, mGroupId);
        ApiRequestSender.send(teacherReportRequest, new RequestCallback() {
            @Override
            public void onFailed(int errorCode, String extraData) {
                // The callback may arrive after the fragment is detached; in that case it does
                // nothing.
                if (!isAdded()) {
                    return;
                }
                mLoadingView.setVisibility(View.GONE);
                YQZYToast.getCustomToast(extraData).show();
            }

            @Override
            public void onSuccess(ApiResponseData result) {
                if (!isAdded()) {
                    return;
                }
                mLoadingView.setVisibility(View.GONE);
                TeacherReportResponse teacherReportResponse = (TeacherReportResponse) result;
                mReportData = teacherReportResponse.getReportData();
                // Pages are keyed 0 to n-1, and put replaces any bean an earlier 77047 event left
                // under the same index.
                for (int i = 0, count = mReportData.ocrMentalImageDetails.size(); i < count; i++) {
                    TeachImageBean imageBean = new TeachImageBean();
                    imageBean.detail = mReportData.ocrMentalImageDetails.get(i);
                    detailBeans.put(i, imageBean);
                }
                mPageCountText.setText((mPageIndex + 1) + "/" + detailBeans.size());
                // The question lists are built before the adapter is bound and before
                // restoreTargetPosition schedules a selection that reads them.
                refreshCurrentPage();
                bindReportAdapter();
                restoreTargetPosition();
            }
        });
    }

    /**
     * Replaces the page adapter and moves to mPageIndex.
     */
    public void bindReportAdapter() {
        mViewPager.setAdapter(createAdapter());
        mViewPager.setCurrentItem(mPageIndex);
    }

    /**
     * refreshQuestions must run first because buildImages walks the formIndexes it builds.
     */
    public void refreshCurrentPage() {
        refreshQuestions();
        buildImages();
    }

}
