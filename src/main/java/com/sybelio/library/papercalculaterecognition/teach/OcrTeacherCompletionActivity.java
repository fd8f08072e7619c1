/*
 * Shows a teacher's completed OCR pages in an outer ViewPager2 and, on request, opens a sliding
 * panel whose inner ViewPager steps through the selected questions of one page. onCreate builds
 * the views first and then reads the "teacherOcrBook" JSON extra, which supplies the page ids, the
 * starting page and the count of pending students. Page details arrive later through event 77047
 * and are stored in imageBeans by page index, and the question list for the current page is
 * rebuilt from them. Event 77022 opens the panel on a given question key and 77027 closes it. The
 * arrow buttons and the inner pager keep the shared position and the index label in step.
 */
package com.sybelio.library.papercalculaterecognition.teach;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.OcrPreCompletionViewPage2Adapter;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.PreViewCompletionPageAdapter;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.ScrollLayout;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OcrTeacherCompletionActivity extends MyBaseFragmentActivity implements View.OnClickListener , EventCenterManager.OnHandleEventListener{
    /**
     * Outer pager with one item per entry in allPageIds; its adapter is set only in setupPager.
     */
    public ViewPager2 pageViewPager;

    /**
     * Index of the outer page on screen, and the key buildQuestionList uses to look up imageBeans.
     * It is set from the wcId match in parseBookJson and on each outer page selection.
     */
    public int currentIndex = 0;
    private ImageView backIcon, rightIcon, leftIcon;
    public TextView feedbackText,indexText,moreText,correctText,numberText,numberInfoText;
    private LayoutInflater inflater;
    private ViewPager questionPager;
    public OcrPreCompletionViewPage2Adapter completionAdapter;
    private ScrollLayout scrollLayout;
    private View transparentView;
    private LinearLayout moreLayout;
    private boolean isAnimating;

    private RelativeLayout panelLayout;
    private RelativeLayout bottomLayout;

    /**
     * Zero-based index of the inner question pager. It starts at Integer.MAX_VALUE and gets a real
     * value only once event 77022 or an inner page selection sets it.
     */
    private int position=Integer.MAX_VALUE;

    /**
     * Outer page index whose questions were last loaded into the inner adapter. The value -1 means
     * nothing has been loaded yet.
     */
    public int lastLoadedIndex = -1;
    /**
     * Both arrow buttons share this time, so a tap on either within 500 ms of the last accepted
     * tap is ignored.
     */
    private long lastClickTime = 0;

    /**
     * One-shot flag: when it is true, the next inner onPageSelected only clears it. A programmatic
     * setCurrentItem then doesn't overwrite position or redraw the indicator a second time.
     */
    private boolean suppressSelect = false;
    /**
     * Keys of the current page's listed questions, matched by index with questionTypes.
     * buildQuestionList replaces both lists whole.
     */
    private ArrayList<String> questionKeys = new ArrayList<>();
    private ArrayList<Integer> questionTypes = new ArrayList<>();

    /**
     * Page ids from analyParam.pageIds, in order; their count is the total in the "n/total" text
     * of feedbackText.
     */
    private  ArrayList<String> allPageIds = new ArrayList<>();

    private String groupId,sectionId;

    private OcrMentalImageDetailBean detailBean;

    private String teacherOcrBook;


    ScrollLayout.ScrollListener scrollListener = new ScrollLayout.ScrollListener() {

        @Override
        public void onChildScroll(int offset) {
        }

        @Override
        public void onScrollStateChanged(ScrollLayout.ScrollState scrollState) {
            // Each state switches the label of the more button. EXIT also hides the transparent
            // overlay, so that overlay stops catching taps.
            if (scrollState.equals(ScrollLayout.ScrollState.CLOSED)) {
                panelLayout.setVisibility(View.VISIBLE);
                moreText.setText("收起");

            } else if (scrollState.equals(ScrollLayout.ScrollState.OPENED)) {
                panelLayout.setVisibility(View.VISIBLE);
                moreText.setText("查看更多");

            } else if (scrollState.equals(ScrollLayout.ScrollState.EXIT)) {
                moreText.setText("查看更多");
                transparentView.setVisibility(View.GONE);

            }
            isAnimating = false;

        }

        @Override
        public void onScrollProgressChanged(float progress) {
        }
    };

    /**
     * Page details keyed by outer page index; buildQuestionList reads the entry for currentIndex.
     */
    private HashMap<Integer, TeachImageBean> imageBeans = new HashMap<Integer, TeachImageBean>();

    ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Tracks the outer page and rebuilds its question list; the counter uses allPageIds,
            // not the per-page questionKeys.
            currentIndex = position;
            feedbackText.setText((currentIndex + 1) + "/" + allPageIds.size());

            // The question keys are rebuilt for the new page, but the inner adapter is left alone.
            // It is reloaded on the next 77022 because lastLoadedIndex then differs from
            // currentIndex.
            refreshQuestions();

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener =new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int arg) {
            // A selection caused by the arrow buttons or by a 77022 reload is swallowed here,
            // since those paths already set position and the indicator themselves.
            if (suppressSelect) {
                suppressSelect = false;
                return;
            }
            position=arg;
            // position is zero-based and the indicator one-based, so inner page 0 shows as "1/n".
            updateIndicator(position+1);

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.iv_back == id) {
            onBackPressed();

        } else if (R.id.view_transparent == id) {
            panelLayout.setVisibility(View.GONE);
            scrollLayout.scrollToExit();

        } else if (R.id.ll_more ==id) {
            // The branch taken depends on the declaration order of ScrollLayout.ScrollState, so
            // reordering that enum changes what this button does.
            switch (scrollLayout.getCurrentStatus().ordinal()) {
                // The fully shown panel folds back.
                case 0:
                    scrollLayout.scrollToOpen();
                    return;
                // scrollToOpen runs here and then, through the fall-through, scrollToClose right
                // after it.
                case 2:
                    scrollLayout.scrollToOpen();
                    // falls through
                case 1:
                    scrollLayout.scrollToClose();
                default:
                    return;

            }
        } else if (R.id.left_icon ==id) {
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            // At the first question nothing moves, but the debounce time above has already been
            // updated.
            if (position == 0) {
                return;
            }

            // Set before setCurrentItem so the listener skips the selection this call causes; the
            // indicator is updated directly below instead.
            suppressSelect = true;
            position--;
            questionPager.setCurrentItem(position);
            updateIndicator(position+1);


        } else if (R.id.right_icon ==id) {
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // Stops at the last entry of questionKeys, which is index size - 1.
            if(position == questionKeys.size() - 1){
                return;
            }

            suppressSelect = true;
            position++;

            questionPager.setCurrentItem(position);

            updateIndicator(position+1);

        } else if (R.id.tv_correct ==id) {
            // Passes the same book JSON on to the preview screen and then closes this screen
            // through onBackPressed, which only calls finish.
            Intent intent = new Intent(this,OcrTeacherTeachPreviewActivity.class);
            intent.putExtra("teacherOcrBook",teacherOcrBook);
            startActivity(intent);
            onBackPressed();

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls come before setContentView, which requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.orc_picture_completion_activity);

        // onDestroy removes the same three event ids, so any id added here needs a matching delete
        // there.
        EventCenterManager.addEventListener(77022,this);
        EventCenterManager.addEventListener(77027,this);
        EventCenterManager.addEventListener(77047,this);

        // initViews must run first. parseBookJson writes to feedbackText and the bottom bar's text
        // views and calls setupPager on pageViewPager, and initViews finds all of these.
        initViews();
        parseBookJson();
        StatisticsLogger.logEvent("m_mYcgiU6jgN", "page_classreport_q_report");


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenterManager.deleteEventListener(77022,this);
        EventCenterManager.deleteEventListener(77027,this);
        EventCenterManager.deleteEventListener(77047,this);

    }

    private void updateIndicator(int position){
        String ratio = position +"/"+ questionKeys.size();
        SpannableString span = new SpannableString(ratio);
        // For position 3 of 7 the text is "3/7", and the grey span covers "/7", starting right
        // after the digits of position.
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9C9C9C")), String.valueOf(position).length(), ratio.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        indexText.setText(span);

        // The first question gets the disabled left icon and the last gets the disabled right
        // icon. With a single question, the first branch disables both.
        if(position == 1){
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_no_icon);

            if(questionKeys.size() == 1){
                rightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);
            }else {
                rightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);
            }

        }else if(position == questionKeys.size()){
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
            rightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);

        }else {
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
            rightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);

        }
    }

    /**
     * Builds the bottom bar and stores its three text views in fields; parseBookJson needs these
     * fields set before it runs.
     */
    protected View createBottomView(LayoutInflater inflater,RelativeLayout layoutBottom) {
        View view = inflater.inflate(R.layout.teacher_teach_comple_bottom_view, layoutBottom, false);
        correctText = view.findViewById(R.id.tv_correct);
        numberText = view.findViewById(R.id.tv_number);
        numberInfoText = view.findViewById(R.id.tv_number_info);

        correctText.setOnClickListener(this);

        return view;
    }

    public void buildQuestionList() {
         // Works on whichever page is current when called, even when 77047 delivered a bean for
         // another index. If the bean has no detail, detailBean becomes null and both lists keep
         // their earlier contents.
         if(imageBeans.get(currentIndex) != null){
            detailBean = imageBeans.get(currentIndex).detail;


            if (detailBean != null) {
                ArrayList<OcrMentalImageDetailBean.FormsBean> forms = detailBean.forms;

                questionKeys = new ArrayList<>();
                questionTypes = new ArrayList<>();

                if (forms != null) {
                    for (int i = 0; i < forms.size(); i++) {
                        String keypoint = forms.get(i).keypoint;
                        int judge = forms.get(i).judge;
                        int questionType = forms.get(i).question_type;

                        // only these judge results are listed in the preview pager
                        if (judge == 0 || judge == 4 || judge == 3 || judge == 1) {
                            // The key uses the index in the full forms list, not in the filtered
                            // list, so each key stays tied to the form's original position.
                            questionKeys.add(KeypointUtils.buildKey(i, keypoint));
                            questionTypes.add(questionType);

                        }

                    }
                }

            }
        }
    }

    public FragmentStateAdapter createPageAdapter() {
        // Also stored in completionAdapter, so each call replaces the adapter that the public
        // field points to.
        completionAdapter = new OcrPreCompletionViewPage2Adapter(this, imageBeans, allPageIds,groupId,sectionId);
        return completionAdapter;
    }

    public void parseBookJson(){
        if(getIntent() != null){
            teacherOcrBook = getIntent().getStringExtra("teacherOcrBook");
            if(teacherOcrBook != null){

                try {
                    JSONObject object = new JSONObject(teacherOcrBook);
                    String typeString = object.optString("type");

                    // analyParam is checked as text first. The outer pager is set up only when it
                    // is present and not empty.
                    if(!Utils.isStringEmpty(object.optString("analyParam"))){

                        JSONObject analysisParam = object.optJSONObject("analyParam");
                        String wcId = analysisParam.optString("wcId");
                         groupId = analysisParam.optString("groupId");
                         sectionId = analysisParam.optString("sectionId");

                        JSONArray pageIds = analysisParam.optJSONArray("pageIds");
                        if(pageIds != null && pageIds.length() > 0){
                            for (int i = 0; i < pageIds.length(); i++) {
                                String pageId = pageIds.optString(i);
                                allPageIds.add(pageId);
                                // If several ids match wcId, the last one wins. With no match,
                                // currentIndex keeps its earlier value, 0 on the first run.
                                if(Utils.isStringEquals(pageId,wcId)){
                                    currentIndex = i;
                                }
                            }
                        }

                        // A wcId that matches the third of ten ids gives "3/10".
                        feedbackText.setText((currentIndex + 1) + "/" + allPageIds.size());
                        setupPager();
                    }

                    // Without a non-empty studentList, the whole pending-correction block is
                    // hidden.
                    JSONArray studentList = object.optJSONArray("studentList");
                    if(studentList != null && studentList.length() > 0){
                        int count = studentList.length();
                        SpannableString spanString = new SpannableString(count+"人待批改");

                        // Only the count digits are colored, e.g. "12" in "12人待批改".
                        spanString.setSpan(new ForegroundColorSpan(0xFF2384FF), 0, String.valueOf(count).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        numberText.setText(spanString);
                        numberText.setVisibility(View.VISIBLE);
                        correctText.setVisibility(View.VISIBLE);
                        numberInfoText.setVisibility(View.VISIBLE);

                    }else {
                        numberText.setVisibility(View.GONE);
                        correctText.setVisibility(View.GONE);
                        numberInfoText.setVisibility(View.GONE);

                    }

                    // The two batch types hide the correct button and the count even when students
                    // are pending. numberInfoText keeps the visibility set above.
                    if (Utils.isStringEquals(typeString, "teacherOcrAllStudentBatch") || Utils.isStringEquals(typeString,"teacherOcrBatch")) {
                        correctText.setVisibility(View.GONE);
                        numberText.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    public void initViews() {
        inflater = LayoutInflater.from(this);

        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        View customView = createBottomView(inflater, this.bottomLayout);
        if (customView != null) {
            bottomLayout.addView(customView);
        }

        PaperLoadingView loadingView = (PaperLoadingView) findViewById(R.id.loading_view);

        pageViewPager = findViewById(R.id.view_pager);
        backIcon = findViewById(R.id.iv_back);
        feedbackText = findViewById(R.id.tv_feedback);
        scrollLayout = findViewById(R.id.scroll_layout);
        scrollLayout.setOnScrollChangedListener(scrollListener);
        transparentView = findViewById(R.id.view_transparent);

        pageViewPager.registerOnPageChangeCallback(pageChangeCallback);
        // Keeps two pages on each side of the current one in the view hierarchy, so a short swipe
        // doesn't rebuild them.
        pageViewPager.setOffscreenPageLimit(2);

        backIcon.setOnClickListener(this);
        feedbackText.setOnClickListener(this);

        transparentView.setOnClickListener(this);

        // The posted task runs after onCreate returns. It reads the currentIndex that
        // parseBookJson set from wcId and applies it again once the pager is laid out.
        pageViewPager.post(new Runnable() {
            @Override
            public void run() {
                pageViewPager.setCurrentItem(currentIndex);
            }
        });

        questionPager=findViewById(R.id.view_pager2);
        // Starts empty until event 77022 calls setData on it.
        previewPagerAdapter = new PreViewCompletionPageAdapter(getSupportFragmentManager());
        questionPager.setAdapter(previewPagerAdapter);
        questionPager.addOnPageChangeListener(pageChangeListener);

        moreLayout=findViewById(R.id.ll_more);
        leftIcon=findViewById(R.id.left_icon);
        rightIcon=findViewById(R.id.right_icon);
        indexText=findViewById(R.id.tv_index);
        moreText=findViewById(R.id.tv_more);
        panelLayout=findViewById(R.id.rel_layout);


        AppStyleManager.getInstance().setTextColorByRole(moreText);

        moreLayout.setOnClickListener(this);
        rightIcon .setOnClickListener(this);
        leftIcon .setOnClickListener(this);

    }

    private PreViewCompletionPageAdapter previewPagerAdapter;

    /**
     * The adapter must be set before selecting currentIndex, because a pager without an adapter
     * has no page to move to.
     */
    public void setupPager(){
        pageViewPager.setAdapter(createPageAdapter());
        pageViewPager.setCurrentItem(currentIndex);
    }

    public void refreshQuestions() {

        buildQuestionList();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        switch (eventMessage.mEvent) {

            case 77022:
                String questionKey = (String) eventMessage.mObject;
                // Keys that are not in the current page's list are ignored, so a request for
                // another page's question does nothing.
                if(questionKeys.contains(questionKey)){
                    scrollLayout.scrollToOpen();
                    panelLayout.setVisibility(View.VISIBLE);
                    transparentView.setVisibility(View.VISIBLE);
                    // The adapter is refilled only when the outer page changed since the last
                    // load. Otherwise the pager keeps its pages and only moves.
                    if (lastLoadedIndex != currentIndex || lastLoadedIndex == -1) {
                        ImageCacheManager.getInstance().setDetailBean(detailBean);
                        lastLoadedIndex = currentIndex;
                        previewPagerAdapter.setData(lastLoadedIndex,questionKeys,questionKey,detailBean,imageBeans,questionTypes);
                        // Any selection callback the reload triggers is swallowed, so that only
                        // the indexOf below sets position.
                        suppressSelect = true;
                        previewPagerAdapter.notifyDataSetChanged();
                    }
                    // The index is within the current page's filtered list, so it runs from 0 to
                    // questionKeys.size() - 1.
                    position = questionKeys.indexOf(questionKey);
                    updateIndicator(position+1);
                    questionPager.setCurrentItem(position,false);
                    // No selection callback comes when the pager already was on that page.
                    suppressSelect = false;
                    previewPagerAdapter.notifyDataSetChanged();
                }

                break;

            case 77027:
                // Closes the panel but keeps position and lastLoadedIndex, so reopening on the
                // same page reuses the loaded adapter.
                scrollLayout.scrollToExit();
                panelLayout.setVisibility(View.GONE);
                break;

            case 77047:
                TeachImageBean imageBean = (TeachImageBean) eventMessage.mObject;
                if(imageBean != null){
                    // The bean's type serves as the page index key; a second bean for an index
                    // already stored is dropped.
                    int index = imageBean.type;
                    if(!imageBeans.containsKey(index)){
                        imageBeans.put(index,imageBean);
                        // Rebuilds for currentIndex, not for index, so a bean for another page
                        // changes the list only once that page becomes current.
                        buildQuestionList();
                    }
                }

                break;
            default:
                break;
        }

    }
}
