/*
 * Full-screen preview of recognised pages with two pagers. A ViewPager2 swipes between page
 * results held in beans. A ViewPager inside a ScrollLayout panel steps through the graded items
 * (keypoints) of the current page. Selecting a page on the ViewPager2 sets currentIndex and
 * rebuilds keypoints, questionTypes and the counters in loadCurrentState. Event 77022 with a key
 * from that list opens the panel, loads the page's data into the inner adapter and moves it to
 * that key. currentIndex, shownIndex, pendingIndex and ignorePageChange are shared between the
 * click handler, the event handler and the inner pager's listener. Subclasses hook in through
 * createBottomView, onViewsReady, createPageAdapter and attachAdapter.
 */
package com.sybelio.library.papercalculaterecognition.base;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.OcrPreViewPage2Adapter;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.PreViewPageAdapter;
import com.sybelio.library.papercalculaterecognition.teach.TeachManager;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.ScrollLayout;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class BaseOcrPreviewActivity extends MyBaseFragmentActivity implements View.OnClickListener,
        EventCenterManager.OnHandleEventListener {
    /**
     * Index into beans of the ViewPager2 page being shown.
     */
    public int currentIndex = 0;
    /**
     * The currentIndex whose data was last loaded into pagerAdapter; -1 until event 77022 first
     * loads one, which forces a load that time.
     */
    public int shownIndex = -1;
    public boolean hadCorrect;
    /**
     * Counts forms with judge 3 and no teacher tag; reviewCount counts forms loadCurrentState
     * treats as unread. Both are reset for each page.
     */
    public int pendingCount = 0;
    public int totalNumber = 0;
    public int reviewCount = 0;
    public TextView moreText;
    public TextView indexText;
    public TextView topIndexText;
    public TextView feedbackView;
    public ViewPager2 viewPager2;
    public OcrPreViewPage2Adapter pageAdapter2;
    public PaperLoadingView loadingView;
    /**
     * Position of the inner ViewPager, indexing keypoints. It starts at Integer.MAX_VALUE until
     * event 77022 or a page selection sets it.
     */
    private int pendingIndex = Integer.MAX_VALUE;
    private ViewPager viewPager;
    private boolean scrolling;
    private LayoutInflater inflater;
    private LinearLayout moreLayout;
    private RelativeLayout overlayLayout;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ScrollLayout scrollLayout;
    private View transparentView;
    private RelativeLayout bottomLayout;
    private PreViewPageAdapter pagerAdapter;
    private ImageView backIcon;

    /**
     * Shared by the left and right arrows, so taps on either less than 500 ms apart are dropped.
     */
    private long lastClickTime = 0;
    /**
     * Set just before moving the inner pager in code, so the next onPageSelected skips its own
     * update; the code that set it has already called updatePageIndex.
     */
    private boolean ignorePageChange = false;
    /**
     * Images keyed by orientation from event 77039; a later image with the same orientation
     * replaces the earlier one. The map is handed to both pager adapters.
     */
    private HashMap<Integer, Image> imageMap = new HashMap<>();
    /**
     * Keys built with KeypointUtils.buildKey from the form index and keypoint, one for each form
     * with judge 0, 1, 3 or 4; questionTypes runs parallel to it.
     */
    private ArrayList<String> keypoints = new ArrayList<>();
    private ArrayList<Integer> questionTypes = new ArrayList<>();
    private OcrMentalImageDetailBean currentBean;
    private ArrayList<OcrMentalImageDetailBean> beans = new ArrayList<>();
    private ScrollLayout.ScrollListener scrollListener = new ScrollLayout.ScrollListener() {
        @Override
        public void onScrollProgressChanged(float ratio) {
        }

        @Override
        public void onScrollStateChanged(ScrollLayout.ScrollState state) {
            // Each state sets the label of the more button; EXIT also hides the transparent cover.
            // Every state change then clears scrolling.
            if (state.equals(ScrollLayout.ScrollState.CLOSED)) {
                overlayLayout.setVisibility(View.VISIBLE);
                moreText.setText("收起");
            } else if (state.equals(ScrollLayout.ScrollState.OPENED)) {
                overlayLayout.setVisibility(View.VISIBLE);
                moreText.setText("查看更多");
            } else if (state.equals(ScrollLayout.ScrollState.EXIT)) {
                moreText.setText("查看更多");
                transparentView.setVisibility(View.GONE);
            }
            scrolling = false;
        }

        @Override
        public void onChildScroll(int pos) {
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.iv_back == id) {
            onBackPressed();
        } else if (R.id.view_transparent == id) {
            // Tapping the cover outside the panel closes it completely.
            overlayLayout.setVisibility(View.GONE);
            scrollLayout.scrollToExit();
        } else if (R.id.ll_more == id) {
            // switches on the ordinal of the current ScrollLayout.ScrollState
            switch (scrollLayout.getCurrentStatus().ordinal()) {
                case 0:
                    scrollLayout.scrollToOpen();
                    break;
                case 2:
                    scrollLayout.scrollToOpen();
                    // falls through
                case 1:
                    scrollLayout.scrollToClose();
                    break;
                default:
                    break;
            }
        } else if (R.id.left_icon == id) {
            if (System.currentTimeMillis() - lastClickTime < 500)
                return;
            lastClickTime = System.currentTimeMillis();
            // Already at the first key; nothing moves.
            if (pendingIndex == 0) {
                return;
            }
            ignorePageChange = true;
            pendingIndex--;
            // The page is moved here and the label is updated directly; ignorePageChange stops the
            // listener from doing the same update again.
            viewPager.setCurrentItem(pendingIndex);
            updatePageIndex(pendingIndex + 1);
        } else if (R.id.right_icon == id) {
            if (System.currentTimeMillis() - lastClickTime < 500)
                return;
            lastClickTime = System.currentTimeMillis();
            // The last key is keypoints.size() - 1, so this stops at the end of the list.
            if (pendingIndex == keypoints.size() - 1) {
                return;
            }
            ignorePageChange = true;
            pendingIndex++;
            viewPager.setCurrentItem(pendingIndex);
            updatePageIndex(pendingIndex + 1);
        }
    }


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
            // Each page selection rebuilds the key list and counters for the new page; the inner
            // pager is only refilled when the next 77022 arrives.
            currentIndex = position;
            reloadCurrent();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.orc_picture_base_preview_activity);
        // Eleven event codes; onDestroy removes the same eleven.
        EventCenterManager.addEventListener(77030, this);
        EventCenterManager.addEventListener(77022, this);
        EventCenterManager.addEventListener(77024, this);
        EventCenterManager.addEventListener(77025, this);
        EventCenterManager.addEventListener(77026, this);
        EventCenterManager.addEventListener(77027, this);
        EventCenterManager.addEventListener(77028, this);
        EventCenterManager.addEventListener(77029, this);
        EventCenterManager.addEventListener(77041, this);
        EventCenterManager.addEventListener(77039, this);
        EventCenterManager.addEventListener(77044, this);
        initViews();
        // Runs after every view is bound, so subclasses can use them here.
        onViewsReady();
    }

    public void onViewsReady() {

    }

    public void initViews() {
        inflater = LayoutInflater.from(this);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        // createBottomView returns null here, so nothing is added unless a subclass supplies a
        // view.
        View bottomView = createBottomView(inflater, bottomLayout);
        if (bottomView != null) {
            bottomLayout.addView(bottomView);
        }
        loadingView = (PaperLoadingView) findViewById(R.id.loading_view);
        viewPager2 = (ViewPager2) findViewById(R.id.view_pager);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        feedbackView = (TextView) findViewById(R.id.tv_feedback);
        topIndexText = (TextView) findViewById(R.id.tv_index_top);
        scrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
        scrollLayout.setOnScrollChangedListener(scrollListener);
        transparentView = findViewById(R.id.view_transparent);
        viewPager2.registerOnPageChangeCallback(pageChangeCallback);
        // Keeps two pages built on each side of the current one.
        viewPager2.setOffscreenPageLimit(2);
        backIcon.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        transparentView.setOnClickListener(this);
        topIndexText.setOnClickListener(this);
        // Posted, so it runs after onCreate returns and uses any currentIndex a subclass set in
        // onViewsReady.
        viewPager2.post(new Runnable() {
            @Override
            public void run() {
                viewPager2.setCurrentItem(currentIndex);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager2);
        pagerAdapter = new PreViewPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        moreLayout = (LinearLayout) findViewById(R.id.ll_more);
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        indexText = (TextView) findViewById(R.id.tv_index);
        moreText = (TextView) findViewById(R.id.tv_more);
        overlayLayout = (RelativeLayout) findViewById(R.id.rel_layout);
        AppStyleManager.getInstance().setTextColorByRole(moreText);
        moreLayout.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenterManager.deleteEventListener(77030, this);
        EventCenterManager.deleteEventListener(77022, this);
        EventCenterManager.deleteEventListener(77024, this);
        EventCenterManager.deleteEventListener(77025, this);
        EventCenterManager.deleteEventListener(77026, this);
        EventCenterManager.deleteEventListener(77027, this);
        EventCenterManager.deleteEventListener(77028, this);
        EventCenterManager.deleteEventListener(77029, this);
        EventCenterManager.deleteEventListener(77041, this);
        EventCenterManager.deleteEventListener(77039, this);
        EventCenterManager.deleteEventListener(77044, this);
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage event) {
        switch (event.mEvent) {
            case 77022: {
                String keypoint = (String) event.mObject;
                // Keys not in the current page's list are ignored, so stale keys from another page
                // do nothing.
                if (keypoints.contains(keypoint)) {
                    scrollLayout.scrollToOpen();
                    overlayLayout.setVisibility(View.VISIBLE);
                    transparentView.setVisibility(View.VISIBLE);
                    // The inner adapter is refilled only when the outer page has changed since the
                    // last load, or on the first load.
                    if (shownIndex != currentIndex || shownIndex == -1) {
                        ImageCacheManager.getInstance().setDetailBean(currentBean);
                        shownIndex = currentIndex;
                        pagerAdapter.setData(shownIndex, keypoints, keypoint, currentBean, imageMap, questionTypes, "exercisebook");
                        // The refresh can reselect an inner page; this makes the listener skip
                        // that callback.
                        ignorePageChange = true;
                        pagerAdapter.notifyDataSetChanged();
                    }
                    // Example: with keys [a, b, c] and key b, pendingIndex is 1 and the label
                    // reads 2/3.
                    pendingIndex = keypoints.indexOf(keypoint);
                    updatePageIndex(pendingIndex + 1);
                    viewPager.setCurrentItem(pendingIndex, false);
                    // No selection callback comes when the pager already was on that page.
                    ignorePageChange = false;
                    pagerAdapter.notifyDataSetChanged();
                    // This is the same object as the field currentBean, read through the getter.
                    OcrMentalImageDetailBean currentBean = getCurrentBean();
                    if (null != currentBean) {
                        ArrayList<OcrMentalImageDetailBean.FormsBean> formsBeans = currentBean.forms;
                        if (formsBeans != null) {
                            for (int k = 0; k < formsBeans.size(); k++) {
                                OcrMentalImageDetailBean.FormsBean formBean = formsBeans.get(k);
                                if (formBean != null) {
                                    // Rebuilds each form's key the same way loadCurrentState did,
                                    // so only the tapped form's judge is logged.
                                    String curKeyPoint = KeypointUtils.buildKey(k, formBean.keypoint);
                                    if (Utils.isStringEquals(curKeyPoint, keypoint)) {
                                        StatisticsLogger.logEvent("m_mYcgiU6jgN", "ocr_tool_resultlayer",
                                                String.valueOf(formBean.judge), keypoint);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 77027:
                // Closes the panel and hides the overlay.
                scrollLayout.scrollToExit();
                overlayLayout.setVisibility(View.GONE);
                break;
            case 77029: {
                String keypoint = (String) event.mObject;
                // Indexes beans with currentIndex, so the outer pager's current page must have an
                // entry in beans.
                TeachManager.getInstance().showPointDetail(this, keypoint, beans.get(currentIndex), "exercisebook");
                break;
            }
            case 77039:
                Image image = (Image) event.mObject;
                if (image != null) {
                    int orientation = image.orientation;
                    // An image without an orientation key already present is added; otherwise it
                    // replaces the stored one.
                    imageMap.put(orientation, image);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes a 1-based page number. For currentPage 3 of 5 keys, the text is "3/5", and the grey
     * span runs from offset 1 to 3, so only "/5" is greyed.
     */
    private void updatePageIndex(int currentPage) {
        String pageText = currentPage + "/" + keypoints.size();
        SpannableString spannableString = new SpannableString(pageText);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9C9C9C")), String.valueOf(currentPage).length(), pageText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        indexText.setText(spannableString);
        // On the first page the left arrow is disabled; the right arrow is disabled too when there
        // is only one key.
        if (currentPage == 1) {
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_no_icon);
            if (keypoints.size() == 1) {
                rightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);
            } else {
                rightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);
            }
        } else if (currentPage == keypoints.size()) {
            // The last page of several enables left and disables right; any middle page enables
            // both.
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
            rightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);
        } else {
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
            rightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);
        }
    }

    /**
     * Hook for subclasses to add a view into the bottom bar; return null to add none.
     */
    protected View createBottomView(LayoutInflater inflater, RelativeLayout bottomLayout) {
        return null;
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Skips one callback after a move made in code, and clears the flag so later swipes
            // update the label.
            if (ignorePageChange) {
                ignorePageChange = false;
                return;
            }
            // A swipe by hand lands here and updates pendingIndex and the label.
            pendingIndex = position;
            updatePageIndex(pendingIndex + 1);
        }
    };

    public void loadCurrentState() {
        // When currentIndex is past the end of beans, nothing changes and the state of the
        // previously shown page stays.
        if (beans.size() > currentIndex) {
            currentBean = beans.get(currentIndex);
            // A null entry leaves currentBean null but keeps the counters and key lists from
            // before.
            if (null == currentBean) {
                return;
            }
            pendingCount = 0;
            reviewCount = 0;
            totalNumber = currentBean.number;
            ArrayList<OcrMentalImageDetailBean.FormsBean> formsBeans = currentBean.forms;
            String imgUrl = currentBean.img_url;
            int srv_type = currentBean.srv_type;
            hadCorrect = currentBean.hadCorrect;
            // New lists are made rather than cleared, so lists already handed to pagerAdapter are
            // not changed.
            keypoints = new ArrayList<>();
            questionTypes = new ArrayList<>();
            StringBuffer keyBuf = new StringBuffer();
            JSONArray jaFormsArr = new JSONArray();
            if (formsBeans != null) {
                for (int k = 0; k < formsBeans.size(); k++) {
                    String keyString = formsBeans.get(k).keypoint;
                    int judge = formsBeans.get(k).judge;
                    int questionType = formsBeans.get(k).question_type;
                    String teaTag = formsBeans.get(k).teaJudge;
                    String judgeType = formsBeans.get(k).judgeType;
                    boolean hasRead = true;
                    // Read state: with no teacher tag, judgeType "2" counts as read, judge 0 or 3
                    // as unread, and anything else as read. A teacher tag of "1" or "A" counts as
                    // read, and any other tag as unread.
                    if (Utils.isStringEmpty(teaTag)) {
                        if (Utils.isStringEquals(judgeType, "2")) {
                            hasRead = true;
                        } else if (judge == 0 || judge == 3) {
                            hasRead = false;
                        } else {
                            hasRead = true;
                        }
                    } else if (Utils.isStringEquals(teaTag, "1") || Utils.isStringEquals(teaTag, "A")) {
                        hasRead = true;
                    } else {
                        hasRead = false;
                    }

                    if (!hasRead) {
                        reviewCount++;
                    }

                    // For example, forms (judge 3, no tag, judgeType "1"), (judge 2, tag "A") and
                    // (judge 0, tag "B") give reviewCount 2, pendingCount 1 and two keys, because
                    // judge 2 is left out below.
                    if (judge == 3) {
                        if (Utils.isStringEmpty(teaTag)) {
                            pendingCount++;
                        }
                    }

                    if ((judge == 0 || judge == 4 || judge == 3 || judge == 1)) {
                        if (!Utils.isStringEmpty(keyString)) {
                            keyBuf.append(keyString);
                            keyBuf.append(",");
                        }
                        // The key is added even when keyString is empty, because the form index is
                        // part of it.
                        keypoints.add(KeypointUtils.buildKey(k, keyString));
                        questionTypes.add(questionType);
                    }
                }
            }
        }
    }

    public OcrMentalImageDetailBean getCurrentBean() {
        return currentBean;
    }

    public PreViewPageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Also stores the adapter in pageAdapter2; subclasses may return another adapter.
     */
    public FragmentStateAdapter createPageAdapter() {
        pageAdapter2 = new OcrPreViewPage2Adapter(this, beans, imageMap);
        return pageAdapter2;
    }

    public ArrayList<OcrMentalImageDetailBean> getBeans() {
        return beans;
    }

    /**
     * Must run after beans is filled for the pager to show pages.
     */
    public void attachAdapter() {
        viewPager2.setAdapter(createPageAdapter());
        viewPager2.setCurrentItem(currentIndex);
    }

    public void reloadCurrent() {
        loadCurrentState();
    }

    @Override
    public void onBackPressed() {
        // Finishes at once, without popping any fragment back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
