/*
 * Shows the wrong-item pages of one workbook in a ViewPager2, with a summary bar for the page in
 * view. parseIntentParams reads the workbook id, start index and page list from the "load_params"
 * JSON, and each new pager adapter gets that list with the imagesByIndex map. Page data arrives as
 * event 77047 with a TeachImageBean stored under its type as page index, and updateTitleInfo
 * renders the bean for currentPage. Tapping the count opens TeacherNoCorrectActivity for the
 * current page; its back press sends 77057, which sets needRefresh so onResume drops cached data
 * and rebuilds the adapter.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.PageInfoBean;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.TeacherViewPage2WrongTopicAdapter;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.json.JsonUtils;

/**
 * desc   : 错题页面，使用ViewPager2展示多张页面
 */
public class TeacherWrongTopicActivity extends MyBaseFragmentActivity implements View.OnClickListener,
        EventCenterManager.OnHandleEventListener {

    public ViewPager2 viewPager;

    public TeacherViewPage2WrongTopicAdapter pagerAdapter;

    private ConstraintLayout titleInfoLayout;
    private TextView resultTextView;

    /**
     * Last columnIndex shown; compared so the summary text is set only when it changes.
     */
    private int pageCount;

    private TextView correctTextView;
    private TextView printTextView;
    private PaperCommonHeaderView headerView;

    /**
     * Set by event 77057 and consumed once in onResume.
     */
    private boolean needRefresh;

    private String loadParams;
    private String workbookId;
    /**
     * Page data keyed by page index, filled from event 77047, handed to each new adapter and
     * cleared on refresh.
     */
    private HashMap<Integer, TeachImageBean> imagesByIndex =  new HashMap<>();
    /**
     * One entry per pageIds item, in order, so a pager position maps straight to its wbCatalogId
     * and pageNum.
     */
    private ArrayList<PageInfoBean> pageInfos =  new ArrayList<>();
    /**
     * Page in view; set to index after layout, then by onPageSelected.
     */
    public int currentPage = 0;
    /**
     * Start position from analyParam; optInt gives 0 when it is missing.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.teacher_wrong_topic_layout);

        // Both listeners are removed in onDestroy.
        EventCenterManager.addEventListener(77047, this);
        EventCenterManager.addEventListener(77057, this);

        parseIntentParams();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenterManager.deleteEventListener(77047, this);
        EventCenterManager.deleteEventListener(77057, this);
    }

    /**
     * Starts at -1 so the first bean with a non-negative rowIndex always updates the count view;
     * pageCount starts at 0, so a first columnIndex of 0 keeps the layout's text.
     */
    private int correctCount = -1;
    /**
     * Hides the summary until a bean for the current page has arrived, then updates each text only
     * when its value differs from the last one shown. Example: page 0 with rowIndex 3 shows "3",
     * page 1 with rowIndex 0 hides the count, and going back to page 0 shows "3" again.
     */
    private void updateTitleInfo() {
        TeachImageBean bean = imagesByIndex.get(currentPage);
        if (bean == null) {
            titleInfoLayout.setVisibility(View.GONE);
            return;
        }
        titleInfoLayout.setVisibility(View.VISIBLE);
        if (this.pageCount != bean.columnIndex) {
            this.pageCount = bean.columnIndex;
            resultTextView.setText(JsonUtils.newBuilder("").append(pageCount).append("张页面的拍批结果总结").toString());
        }
        if (this.correctCount != bean.rowIndex) {
            this.correctCount = bean.rowIndex;
            // A zero count hides the view instead of showing 0.
            if (this.correctCount==0){
                correctTextView.setVisibility(View.GONE);
                return;
            }
            correctTextView.setVisibility(View.VISIBLE);
            correctTextView.setText(this.correctCount + "");
        }
    }

    /**
     * Each call builds a new adapter and replaces pagerAdapter; onResume relies on this to reload
     * every page.
     */
    public FragmentStateAdapter createAdapter() {
        pagerAdapter = new TeacherViewPage2WrongTopicAdapter(this, imagesByIndex, pageInfos, workbookId);
        return pagerAdapter;
    }

    /**
     * A missing analyParam shows a toast and finishes; a missing extra or unparsable JSON leaves
     * workbookId null and pageInfos empty.
     */
    public void parseIntentParams() {
        if (getIntent() != null) {
            loadParams = getIntent().getStringExtra("load_params");
            if (loadParams != null) {
                try {
                    JSONObject jsonObject = new JSONObject(loadParams);
                    JSONObject analyParam = jsonObject.optJSONObject("analyParam");
                    if (analyParam == null){
                        YQZYToast.getCustomToast("").show();
                        finish();
                        return;
                    }
                    workbookId = analyParam.optString("workbookId");
                    index = analyParam.optInt("index");
                    JSONArray pageIds = analyParam.optJSONArray("pageIds");
                    String pageNum = "";
                    if (pageIds!=null){
                        for (int i = 0; i < pageIds.length(); i++) {
                            JSONObject pageJsonObject = pageIds.optJSONObject(i);
                            PageInfoBean pageInfoBean = new PageInfoBean();
                            pageInfoBean.pageNum = pageJsonObject.optString("pageNum");
                            pageInfoBean.wbCatalogId = pageJsonObject.optString("wbCatalogId");
                            pageInfos.add(pageInfoBean);
                            // The pageNum at the start index is used only for the click log; it
                            // stays empty when index is outside pageIds.
                            if (index==i){
                                pageNum = pageInfoBean.pageNum;
                            }
                        }
                    }
                    StatisticsLogger.logEvent("", "WrongTopic_DetailedPage_Click", workbookId, pageNum);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void initViews() {
        headerView = (PaperCommonHeaderView) findView(R.id.header_view);
        headerView.setCenterText("");
        headerView.setLeftImageResource(R.drawable.back03);
        headerView.setOnHeaderClickListener(new PaperCommonHeaderView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(int buttonId) {
                if (buttonId == 0) {
                    onBackPressed();
                }
            }
        });

        titleInfoLayout = (ConstraintLayout) findView(R.id.con_title_info);
        PaperLoadingView loadingView = findViewById(R.id.loading_view);
        viewPager = findViewById(R.id.view_pager);
        // Registered before the adapter is set so each selection updates currentPage and the
        // summary.
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(createAdapter());

        resultTextView = (TextView) findView(R.id.tv_result);
        correctTextView = (TextView) findView(R.id.tv_correct);
        printTextView = (TextView) findView(R.id.tv_print);
        printTextView.setOnClickListener(this);
        correctTextView.setOnClickListener(this);

        // Posted so the jump to the start page runs after the pager has been laid out with its
        // adapter; currentPage is set as well so the summary and the count click agree.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                currentPage = index;
                viewPager.setCurrentItem(index);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the mistakes book page at a path read from shared preferences, falling back to the
        // built-in path, with the workbook id as JSON parameters.
        if (R.id.tv_print == id) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("workbookId",workbookId);
                StatisticsLogger.logEvent("", "Page_Wrongbook_load", "2");
                ComposeSessionManager.getInstance().openUrlWithParams(this, SharedPreferencesManager.getString("shared_preferences_set", "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml", "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml"), jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (R.id.tv_correct == id) {
            StatisticsLogger.logEvent("", "WrongTopic_DetailedPage_ChangedBtn_Click");
            Intent intent = new Intent(this, TeacherNoCorrectActivity.class);
            intent.putExtra("workbookId",workbookId);
            intent.putExtra("wbCatalogId",pageInfos.get(currentPage).wbCatalogId);
            intent.putExtra("pageNum",pageInfos.get(currentPage).pageNum);
            startActivity(intent);
        }
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        // 77047 delivers page data; 77057 is sent when TeacherNoCorrectActivity goes back.
        switch (eventMessage.mEvent) {
            case 77047: {
                TeachImageBean imageBean = (TeachImageBean) eventMessage.mObject;
                if (imageBean == null) return;
                int pageIndex = imageBean.type;
                // Only the first bean for a page index is kept until a refresh clears the map.
                if (!imagesByIndex.containsKey(pageIndex)) {
                    imagesByIndex.put(pageIndex, imageBean);
                }
                // Redraws for currentPage, whichever page the bean belongs to.
                updateTitleInfo();
                break;
            }
            case 77057:{
                needRefresh = true;
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the adapter so every page reloads, then returns to the page the user was on.
        // The cached pageCount and correctCount are not reset, so summary texts change only where
        // the new values differ.
        if (needRefresh){
            needRefresh = false;
            imagesByIndex.clear();

            viewPager.setAdapter(createAdapter());
            viewPager.setCurrentItem(currentPage);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only onPageSelected does any work; the other overrides just call super.
     */
    ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {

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
            currentPage = position;
            updateTitleInfo();
        }
    };

}
