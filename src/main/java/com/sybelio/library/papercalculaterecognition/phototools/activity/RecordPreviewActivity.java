/*
 * Shows recognized homework records one per page in a horizontal pager, and a sliding layer that
 * steps through the current record's questions whose judge value is 0, 3 or 4. Records arrive
 * either as one JSON detail in the intent or as a list left in the static recordCache. The pager
 * selects a record, loadCurrentRecord turns its forms into the keypoints list, and events from
 * EventCenterManager drive the rest: selecting a keypoint, reporting an error, collecting page
 * images and finishing a share. The handlers share processList, currentPosition, detail,
 * keypoints, imageMap and several flags, so loadCurrentRecord must run for the selected record
 * before any keypoint event uses them.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.TakePictureActivity;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.FeedbackRequest;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.bean.Additions;
import com.sybelio.library.papercalculaterecognition.bean.MathBookBean;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.bean.RecordBean;
import com.sybelio.library.papercalculaterecognition.bean.YqyUserInfo;
import com.sybelio.library.papercalculaterecognition.callback.ResultCallback;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.fragment.OcrResultPreviewFragment;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.manager.RewardManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.MathBookPageCardAdapter;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.PreViewPageAdapter;
import com.sybelio.library.papercalculaterecognition.view.GalleryTransformer;
import com.sybelio.library.papercalculaterecognition.view.IconSpan;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.ScrollLayout;
import com.sybelio.library.papercalculaterecognition.view.ViewPagerIndicator;
import com.sybelio.library.views.ViewPagerFixed;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import app.common.util.json.JsonUtils;
import support.launch.activity.util.ActivityLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordPreviewActivity extends MyBaseFragmentActivity implements View.OnClickListener, EventCenterManager.OnHandleEventListener {
    /**
     * Handoff from the opening screen: onCreate reads the "recordPreviewList" entry, copies it
     * into processList and then clears the whole map, so each list is used by one opening only.
     */
    public static HashMap<String, ArrayList> recordCache = new HashMap<>();
    public PaperLoadingView loadingView;
    private ViewPagerAdapter pageAdapter;
    private ViewPagerFixed pageViewPager;
    /**
     * Coordinates of the last form that matched a report-error event, as {x, y} objects; null
     * until such a match happens.
     */
    JSONArray coordinateArray;
    OcrMentalImageDetailBean detail;
    private PreViewPageAdapter previewAdapter;
    private ViewPager previewPager;
    private TextView indexText;
    private TextView feedbackText;
    private TextView shareText, awardText;
    private LinearLayout moreLayout;
    private ImageView backIcon;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private View transparentView;
    private TextView moreText;
    private RelativeLayout expandPanel;
    private ScrollLayout scrollLayout;
    /**
     * Set when a share starts; reset by a share error or by event 77041, so a second tap on share
     * does nothing meanwhile.
     */
    private boolean sharing;
    /**
     * Built keys of the current record's forms with judge 0, 3 or 4, in form order; rebuilt by
     * loadCurrentRecord on every record change.
     */
    private ArrayList<String> keypoints;
    private ArrayList<Integer> questionTypes;
    /**
     * Position inside keypoints shown by the preview pager. It stays Integer.MAX_VALUE until event
     * 77022 or a preview page selection sets it.
     */
    private int currentIndex = Integer.MAX_VALUE;
    /**
     * Time of the last accepted arrow tap, used to drop taps that come within 500 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * awardCount is the stored share award shown on the award label; wrongCount counts the current
     * record's forms with judge 0 or 3 and feeds isAllCorrect when sharing.
     */
    private int awardCount, wrongCount;
    private boolean expanded = false;
    /**
     * Record index the preview adapter was last filled for; -1 means it was never filled.
     */
    private int lastPosition = -1;
    private String studentId;
    /**
     * Set just before this class moves the preview pager itself, so previewPageListener skips that
     * one selection and currentIndex is not overwritten.
     */
    private boolean ignorePageSelect = false;
    private boolean loggedIn;
    private LinearLayout mathBookRemind;
    private ImageView drawerIcon;
    private ImageView cardIcon;
    private TextView pageInfoText;
    private RelativeLayout mathBookPanel;
    private ImageView mathBookBack;
    private TextView mathBookPageText;
    private ViewPager mathBookCardPager;
    private ViewPagerIndicator mathBookIndicator;
    private Additions additions;
    private ArrayList<MathBookBean> mathBookList;
    /**
     * Chooses the slide direction of the next drawer or card tap: true moves the hint by the text
     * width, false moves it back to 0.
     */
    private boolean mathBookHidden = true;
    /**
     * Every record that can be paged; starts empty and is filled only in onCreate, and the record
     * pager's count follows its size.
     */
    private ArrayList<RecordBean.ProcessListBean> processList = new ArrayList<>();
    /**
     * Index into processList of the record on screen; loadCurrentRecord reads it.
     */
    private int currentPosition = 0;
    private String selectedKeypoint;
    /**
     * Page images keyed by record index, filled by event 77039.
     */
    private HashMap<Integer, Image> imageMap = new HashMap<>();
    private YqyUserInfo studentInfo;
    /**
     * True while the sliding layer is in the CLOSED or OPENED state; postSelectedKeypoint uses it
     * to send at once or after a delay.
     */
    public boolean scrollOpened = false;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.iv_back == id) {
            onBackPressed();
            return;
        }
        if (R.id.tv_feedback == id) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_feedback", "recognize_history", "feedback");
            // Without a loaded detail there is no image URL to report, so the tap is ignored.
            if (detail != null) {
                Intent intent = new Intent(this, OcrReportErrorActivity.class);
                intent.putExtra("urlPath", detail.img_url);
                intent.putExtra("intent_key_student_info", studentId);
                intent.putExtra("intent_data_report_key", "intent_data_feedback");
                startActivity(intent);
            }
            return;
        }
        if (R.id.view_transparent == id) {
            // Tapping the dim area behind the layer hides the panel, slides the layer out and
            // resets the label and flag, matching what event 77027 does.
            expandPanel.setVisibility(View.GONE);
            scrollLayout.scrollToExit();
            moreText.setText("查看更多");
            expanded = false;
            return;
        }
        if (R.id.ll_more == id) {
            switch (scrollLayout.getCurrentStatus()) {
                // The fully shown layer folds back. The 'expanded' flag flips in every case.
                case CLOSED:
                    scrollLayout.scrollToOpen();
                    break;
                case OPENED:
                    scrollLayout.scrollToClose();
                    break;
                case EXIT:
                    scrollLayout.setToOpen();
                    scrollLayout.scrollToClose();
                    break;
            }
            expanded = !expanded;
            return;
        }
        if (R.id.left_icon == id) {
            // Arrow taps within 500 ms of the last accepted one are dropped, so a double tap moves
            // one step, not two.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            if (currentIndex == 0) {
                return;
            }
            // The flag makes the listener skip the selection this call causes;
            // updateIndexAndArrows gets the 1-based position, e.g. currentIndex 2 becomes "3/…".
            ignorePageSelect = true;
            currentIndex--;
            previewPager.setCurrentItem(currentIndex);
            updateIndexAndArrows(currentIndex + 1);
            return;
        }
        if (R.id.right_icon == id) {
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // At the last keypoint the right arrow does nothing; for 4 keypoints that is
            // currentIndex 3.
            if (currentIndex == keypoints.size() - 1) {
                return;
            }
            ignorePageSelect = true;
            currentIndex++;
            previewPager.setCurrentItem(currentIndex);
            updateIndexAndArrows(currentIndex + 1);
            return;
        }
        if (R.id.tv_again == id) {
            // The teacher app opens its own photo tool and closes this screen without logging the
            // event below.
            if (AppStyleManager.isTeacherApp()) {
                Intent intent = new Intent(this, TeacherTPToolsActivity.class);
                intent.putExtra("number", 10);
                intent.putExtra("homeWorkType", "takePictureTools");
                ActivityLauncher.start(this, intent);
                finish();
                return;
            }
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_recognize_history_another_click");
            // Stored "close_entrance" flag and download URL: only the student app with both set
            // opens the download page; otherwise the photo screen opens for 10 pictures.
            boolean isShowParentDownload = SharedPreferencesManager.getBoolean("shared_preferences_set", "close_entrance", false);
            String url = SharedPreferencesManager.getString("shared_preferences_set", "parent_download_url", "");
            if (isShowParentDownload && !Utils.isStringEmpty(url) && AppStyleManager.isStudentApp()) {
                ComposeSessionManager.getInstance().openDownloadPage(this, url);
            } else {
                Intent intent = new Intent(this, TakePictureActivity.class);
                intent.putExtra("number", 10);
                startActivity(intent);
            }
            // This screen finishes after either branch, so going back does not return here.
            finish();
            return;
        }
        if (id == R.id.math_book_drawer || id == R.id.math_book_card) {
            // The hint slides by the width of pageInfoText over 500 ms, and the flag flips so the
            // next tap slides it the other way.
            int target = pageInfoText.getMeasuredWidth();
            ViewPropertyAnimator animator = mathBookHidden ? mathBookRemind.animate().translationX(target) : mathBookRemind.animate().translationX(0);
            animator.setDuration(500).start();
            mathBookHidden = !mathBookHidden;
            return;

        }
        if (id == R.id.math_book_back) {
            mathBookPanel.setVisibility(View.GONE);
            mathBookRemind.setVisibility(View.VISIBLE);
            // Posted so the width is read after the hint, just made visible, has been laid out;
            // setDuration(0) moves it there without animation.
            pageInfoText.post(new Runnable() {
                @Override
                public void run() {
                    int target = pageInfoText.getMeasuredWidth();
                    mathBookRemind.animate().translationX(target).setDuration(0).start();
                }
            });
            return;
        }
        if (id == R.id.math_book_page_info) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "bonus_btn_click", "recognize_history");
            // Opens the full answer-card panel and hides the small hint while it is shown.
            mathBookPanel.setVisibility(View.VISIBLE);
            mathBookRemind.setVisibility(View.GONE);
            return;
        }
        if (R.id.tv_share == id) {
            // Only the first tap starts a share; the flag stays set until the share ends.
            if (!sharing) {
                sharing = true;
                shareRecord();
            } else {
                return;
            }
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.record_preview_activity);
        // Each id registered here is removed again in onDestroy; without that, the event bus would
        // keep calling a destroyed activity.
        EventCenterManager.addEventListener(77027, this);
        EventCenterManager.addEventListener(77022, this);
        EventCenterManager.addEventListener(77024, this);
        EventCenterManager.addEventListener(77025, this);
        EventCenterManager.addEventListener(77028, this);
        EventCenterManager.addEventListener(77029, this);
        EventCenterManager.addEventListener(77033, this);
        EventCenterManager.addEventListener(77039, this);
        EventCenterManager.addEventListener(77041, this);
        EventCenterManager.addEventListener(5030, this);
        loggedIn = SharedPreferencesManager.getBoolean("shared_preferences_set", "isLogin", false);
        awardCount = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_share_award", 0);
        // The parent app never shows a share award, so the count is forced to 0 and the label
        // below stays hidden.
        if (AppStyleManager.isParentApp()) {
            awardCount = 0;
        }
        boolean awardShown = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_share_award_show", false);
        if (getIntent() != null) {
            // A single detail JSON opens one record; its "sid" field becomes the student id used
            // for feedback and reports.
            String detailJson = getIntent().getStringExtra("ocrMentalImageDetail");
            if (!Utils.isStringEmpty(detailJson)) {
                try {
                    JSONObject js = new JSONObject(detailJson);
                    studentId = js.optString("sid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!Utils.isStringEmpty(detailJson)) {
                    // The detail is wrapped in a ProcessListBean with no additions, so the math
                    // book hint stays hidden for this record.
                    detail = JsonUtils.fromJson(detailJson, OcrMentalImageDetailBean.class);
                    RecordBean.ProcessListBean record = new RecordBean.ProcessListBean();
                    record.ocrMentalImageDetail = detail;
                    this.processList.add(record);
                }
                loadCurrentRecord();
            } else {
                // Without a detail JSON the records come from recordCache, with the student id and
                // info taken from other extras.
                studentId = getIntent().getStringExtra("yqxUserStudentId");
                studentInfo = getIntent().getParcelableExtra("intent_key_student_info_all");
                ArrayList cachedList = recordCache.get("recordPreviewList");

                if (cachedList == null || cachedList.size() == 0) {
                    // With nothing to show the activity finishes, but onCreate still runs to its
                    // end with an empty processList and a zero-page pager.
                    finish();
                } else {
                    this.processList.addAll(cachedList);
                    // Cleared right after the copy, so the static map does not keep records once
                    // this screen has them.
                    clearRecordCache();
                    System.out.println(this.processList);
                    // The tapped record's index, e.g. 3 opens the fourth record; the pager is
                    // moved there at the end of onCreate.
                    currentPosition = getIntent().getIntExtra("nowPosition", 0);
                    loadCurrentRecord();
                }
            }
        }
        findView(R.id.fl_share);
        shareText = (TextView) findView(R.id.tv_share);
        awardText = (TextView) findView(R.id.tv_award);
        pageViewPager = (ViewPagerFixed) findViewById(R.id.view_pager);
        pageViewPager.addOnPageChangeListener(pageChangeListener);
        // Keeps one record page on each side of the current one alive.
        pageViewPager.setOffscreenPageLimit(1);
        pageAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        pageViewPager.setAdapter(pageAdapter);
        loadingView = (PaperLoadingView) findViewById(R.id.loading_view);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        TextView anotherText = (TextView) findViewById(R.id.tv_again);
        feedbackText = (TextView) findViewById(R.id.tv_feedback);
        // In the parent app, feedback needs both a known student id and a logged-in user.
        if (AppStyleManager.isParentApp() && (Utils.isStringEmpty(studentId) || !loggedIn)) {
            feedbackText.setVisibility(View.GONE);
        }
        transparentView = findViewById(R.id.view_transparent);
        transparentView.setOnClickListener(this);
        anotherText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        previewPager = (ViewPager) findViewById(R.id.view_pager2);
        previewAdapter = new PreViewPageAdapter(getSupportFragmentManager());
        previewPager.setAdapter(previewAdapter);
        previewPager.addOnPageChangeListener(previewPageListener);
        scrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
        scrollLayout.setOnScrollChangedListener(scrollListener);
        moreLayout = (LinearLayout) findViewById(R.id.ll_more);
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        indexText = (TextView) findViewById(R.id.tv_index);
        moreText = (TextView) findViewById(R.id.tv_more);
        expandPanel = (RelativeLayout) findViewById(R.id.rel_layout);
        AppStyleManager.getInstance().setTextColorByRole(moreText);
        moreLayout.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
        pageViewPager.setCurrentItem(0);

        mathBookRemind = (LinearLayout) findView(R.id.math_book_remind);
        drawerIcon = (ImageView) findView(R.id.math_book_drawer);
        cardIcon = (ImageView) findView(R.id.math_book_card);
        pageInfoText = (TextView) findView(R.id.math_book_page_info);
        mathBookPanel = (RelativeLayout) findView(R.id.math_book);
        mathBookBack = (ImageView) findView(R.id.math_book_back);
        mathBookPageText = (TextView) findView(R.id.math_book_page);
        mathBookCardPager = (ViewPager) findView(R.id.math_book_card_view);
        mathBookIndicator = (ViewPagerIndicator) findView(R.id.math_book_viewpage_indicator);
        // Keeps up to 20 answer cards on each side built, so swiping through cards does not
        // rebuild them.
        mathBookCardPager.setOffscreenPageLimit(20);
        mathBookCardPager.setCurrentItem(0);
        GalleryTransformer transformer = new GalleryTransformer();
        transformer.setRange(0.8f, 0.6f);
        mathBookCardPager.setPageTransformer(false, transformer);
        mathBookCardPager.addOnPageChangeListener(cardPageListener);
        // A negative page margin of 54 dp makes neighbouring cards overlap the current one for the
        // gallery transform.
        mathBookCardPager.setPageMargin(Utils.dip2px(-54));
        drawerIcon.setOnClickListener(this);
        cardIcon.setOnClickListener(this);
        pageInfoText.setOnClickListener(this);
        mathBookBack.setOnClickListener(this);
        mathBookPanel.setOnClickListener(this);
        shareText.setOnClickListener(this);

        // For a non-zero position this fires onPageSelected, which reloads the record and shows
        // the hint; without animation the start page appears at once.
        pageViewPager.setCurrentItem(currentPosition, false);
        // ViewPager reports no selection for the page it starts on.
        if (currentPosition == 0) {
            showMathBookHint();
        }
        // The award label shows only while the share award is on.
        if (awardCount == 0 || !awardShown) {
            awardText.setVisibility(View.GONE);
        } else {
            awardText.setVisibility(View.VISIBLE);
            awardText.setText(AppStyleManager.isTeacherApp() ? "园丁豆+" + awardCount : "学豆+" + awardCount);
        }
    }

    @Override
    protected void onDestroy() {
        EventCenterManager.deleteEventListener(77027, this);
        EventCenterManager.deleteEventListener(77022, this);
        EventCenterManager.deleteEventListener(77024, this);
        EventCenterManager.deleteEventListener(77025, this);
        EventCenterManager.deleteEventListener(77028, this);
        EventCenterManager.deleteEventListener(77029, this);
        EventCenterManager.deleteEventListener(77033, this);
        EventCenterManager.deleteEventListener(77039, this);
        EventCenterManager.deleteEventListener(77041, this);
        EventCenterManager.deleteEventListener(5030, this);
        super.onDestroy();
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        switch (message.mEvent) {
            case 77027:
                // Event 77027 closes the layer the same way a tap on the dim area does.
                scrollLayout.scrollToExit();
                expandPanel.setVisibility(View.GONE);
                expanded = false;
                break;
            case 77022:
                // Event 77022 carries a keypoint key; keys not in the current record's list are
                // ignored.
                selectedKeypoint = (String) message.mObject;
                if (!keypoints.contains(selectedKeypoint)) {
                    return;
                }
                scrollLayout.setToOpen();
                expandPanel.setVisibility(View.VISIBLE);
                // The preview adapter is refilled only when the record changed since the last
                // fill, or on the first fill; otherwise only its position moves.
                if (lastPosition != currentPosition || lastPosition == -1) {
                    ImageCacheManager.getInstance().setDetailBean(detail);
                    lastPosition = currentPosition;
                    previewAdapter.setData(lastPosition, keypoints, selectedKeypoint, detail, imageMap, questionTypes, "recognize_history");
                    previewAdapter.notifyDataSetChanged();
                }
                ignorePageSelect = true;
                // indexOfKeypoint returns the key's position, which the guard above has just
                // checked to exist.
                currentIndex = indexOfKeypoint(selectedKeypoint, keypoints);
                updateIndexAndArrows(currentIndex + 1);
                previewPager.setCurrentItem(currentIndex, false);
                previewAdapter.notifyDataSetChanged();
                // Cleared here as well, because setCurrentItem to the page already shown produces
                // no selection for the listener to consume.
                ignorePageSelect = false;
                postSelectedKeypoint(selectedKeypoint);
                break;
            case 77029:
                final String keypoint = (String) message.mObject;
                // In the parent app, reporting needs a stored student id; without one a toast
                // explains and nothing else happens.
                if (AppStyleManager.isParentApp() && Utils.isStringEmpty(SharedPreferencesManager.getString("shared_preferences_set", "yqxUserStudentId", ""))) {
                    YQZYToast.getCustomToast("登录且添加孩子后才能报错哦～").show();
                    return;
                }
                ArrayList<OcrMentalImageDetailBean.FormsBean> forms = detail.forms;
                int type = detail.srv_type;
                if (forms != null) {
                    for (int i = 0; i < forms.size(); i++) {
                        // The event key is matched against each form's built key, so two forms
                        // with the same keypoint text are kept apart by their index.
                        String key = KeypointUtils.buildKey(i, forms.get(i).keypoint);
                        if (key.equals(keypoint)) {
                            // Appends ":imageUrl,keypoint" to a stored string of reported faults,
                            // e.g. ":u1,k1" becomes ":u1,k1:u2,k2".
                            SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_record_click_fault",
                                    SharedPreferencesManager.getString("shared_preferences_set", "shared_preferences_record_click_fault", "") + ":" + detail.img_url + "," + keypoint);

                            // Marks the form as reported in the in-memory detail shared with the
                            // page fragment.
                            forms.get(i).correctAt = "1";
                            // 上报错误的坐标
                            coordinateArray = new JSONArray();
                            List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinateBeans = forms.get(i).coordinate;
                            for (int j = 0; j < coordinateBeans.size(); j++) {
                                JSONObject coord = new JSONObject();
                                OcrMentalImageDetailBean.FormsBean.CoordinateBean coordinate = coordinateBeans.get(j);
                                try {
                                    coord.put("x", coordinate.x);
                                    coord.put("y", coordinate.y);
                                    coordinateArray.put(coord);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    // srv_type 0 asks for confirmation in a dialog; any other type opens the error
                    // report screen with the matched form's coordinates as JSON text.
                    if (type == 0) {
                        CommonDialog.create(this, "", "确定要上报批改错误吗？",
                                new RecordPreviewReportListener(this, keypoint),
                                new RecordPreviewEmptyListener(this), false, "确定", "取消").show();
                        break;
                    } else {
                        StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_feedback", "recognize_history", "error");
                        Intent intent = new Intent(this, OcrReportErrorActivity.class);
                        if (detail != null) {
                            intent.putExtra("urlPath", detail.img_url);
                        }
                        intent.putExtra("intent_key_student_info", studentId);
                        intent.putExtra("intent_data_report_key", "intent_data_report");
                        intent.putExtra("load_params_keypoint", keypoint);
                        intent.putExtra("intent_data_report_array", coordinateArray.toString());
                        startActivity(intent);
                    }
                }

                break;
            case 77039:
                Image image = (Image) message.mObject;
                if (image != null) {
                    // Filled from events keyed by the record index the page stores in orientation.
                    // This map is the same instance handed to every page fragment and to the
                    // preview adapter.
                    imageMap.put(image.orientation, image);
                }
                break;
            case 77041:
                // Event 77041 delivers the path of the share image; an empty path ends the share
                // with a toast.
                String path = (String) message.mObject;
                if (Utils.isStringEmpty(path)) {
                    YQZYToast.getCustomToast("创建文件异常").show();
                    sharing = false;
                } else {
                    Intent intent = new Intent(this, PaperShareActivity.class);
                    intent.putExtra("filePath", path);
                    // isAllCorrect comes from the current record's wrongCount, e.g. true only when
                    // no form has judge 0 or 3.
                    intent.putExtra("isAllCorrect", wrongCount == 0);
                    intent.putExtra("ocrNumber", detail.number);
                    if (studentInfo != null) {
                        intent.putExtra("intent_key_student_info_all", studentInfo);
                    }
                    startActivity(intent);
                    sharing = false;
                }
                break;
            case 5030:
                // The parent app ignores event 5030, since it never shows an award.
                if (AppStyleManager.isParentApp()) {
                    break;
                }
                awardCount = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_share_award", 0);
                // A non-zero stored award is handed to RewardManager and the label is hidden.
                if (awardCount != 0) {
                    RewardManager.onShareRewarded(false);
                    awardText.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void clearRecordCache() {
        // Empties the whole static map, not only the "recordPreviewList" entry.
        recordCache.clear();
    }

    ViewPager.OnPageChangeListener cardPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mathBookIndicator.onPageSelected(position);
            mathBookPageText.setText(JsonUtils.newBuilder("第").append(mathBookList.get(position).pageNum).append("页答案卡").toString());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private ScrollLayout.ScrollListener scrollListener = new ScrollLayout.ScrollListener() {
        @Override
        public void onScrollStateChanged(ScrollLayout.ScrollState state) {
            if (state.equals(ScrollLayout.ScrollState.CLOSED)) {
                scrollOpened = true;
                expandPanel.setVisibility(View.VISIBLE);
                moreText.setText("收起");
            } else if (state.equals(ScrollLayout.ScrollState.OPENED)) {
                // While the layer is OPENED the record pager is locked, so a horizontal swipe
                // cannot change the record under the open layer; EXIT unlocks it.
                pageViewPager.setLocked(true);
                scrollOpened = true;
                expandPanel.setVisibility(View.VISIBLE);
                moreText.setText("查看更多");
                notifyScrollState(1);
            } else if (state.equals(ScrollLayout.ScrollState.EXIT)) {
                pageViewPager.setLocked(false);
                scrollOpened = false;
                moreText.setText("查看更多");
                // On exit, listeners get state 0 through event 77056; OPENED sends 1.
                transparentView.setVisibility(View.GONE);
                notifyScrollState(0);
            }
        }

        @Override
        public void onScrollProgressChanged(float offset) {
        }

        @Override
        public void onChildScroll(int currentCenter) {
        }
    };
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Reloads the selected record and its math book hint.
        @Override
        public void onPageSelected(int position) {
            // Reloads keypoints, detail and additions for the newly selected record before the
            // hint reads additions.
            currentPosition = position;
            loadCurrentRecord();
            showMathBookHint();

            // Reaching the last record shows a toast that there is no more data.
            if (position == processList.size() - 1) {
                YQZYToast.getCustomToast("没有更多数据了").show();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Shows the math book hint only when the record's additions carry a non-empty, parseable list.
     * A parse failure hides the hint and toasts the exception text.
     */
    private void showMathBookHint() {
        if (additions != null) {
            String json = additions.yiQiAiMaths;
            if (!Utils.isStringEmpty(json)) {
                try {
                    mathBookList = new Gson().fromJson(json, new MathBookListTypeToken(RecordPreviewActivity.this).getType());
                    // A null or empty parsed list leaves the hint's visibility as it was before
                    // this call.
                    if (mathBookList != null && mathBookList.size() > 0) {
                        try {
                            mathBookRemind.setVisibility(View.VISIBLE);
                            mathBookPageText.setText("第" + mathBookList.get(0).pageNum + "页答案卡");
                            showCardHint(mathBookList);
                            MathBookPageCardAdapter adapter = new MathBookPageCardAdapter(RecordPreviewActivity.this);
                            adapter.setPages(mathBookList);
                            mathBookCardPager.setAdapter(adapter);
                            mathBookCardPager.setCurrentItem(0);
                            mathBookIndicator.bindViewPager(mathBookCardPager);
                            mathBookIndicator.onPageSelected(0);
                            // The indicator is hidden for a single card, since one dot carries no
                            // information.
                            mathBookIndicator.setVisibility(adapter.getCount() == 1 ? View.INVISIBLE : View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mathBookRemind.setVisibility(View.GONE);
                    YQZYToast.getCustomToast(e.toString()).show();
                }
            } else {
                mathBookRemind.setVisibility(View.GONE);
            }
        } else {
            mathBookRemind.setVisibility(View.GONE);
        }
    }

    /**
     * Fills pageInfoText with the first card's page number in the hint text, colors its closing
     * phrase and appends an arrow icon.
     */
    private void showCardHint(ArrayList<MathBookBean> mathBookList) {
        SpannableString hintSpan = new SpannableString(JsonUtils.newBuilder("太棒啦，获得第")
                .append(mathBookList.get(0).pageNum).append("页「托比漫画彩蛋」,")
                .append("快来看看吧!  ").toString());
        // The last eight characters are exactly the closing phrase "快来看看吧!" plus its two trailing
        // spaces, so only that phrase is colored.
        hintSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7C60")), hintSpan.length() - 8, hintSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pageInfoText.setText(hintSpan);
        IconSpan iconSpan = new IconSpan(this, R.drawable.iv_right_come, 2);
        SpannableString span = new SpannableString("icon");
        // The four characters of "icon" are replaced on screen by the drawable, so the text shows
        // the icon instead of the word.
        span.setSpan(iconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pageInfoText.append(span);
    }

    ViewPager.OnPageChangeListener previewPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // skip the selection caused by our own setCurrentItem call
            if (ignorePageSelect) {
                ignorePageSelect = false;
                return;
            }
            // A selection made by the user's swipe becomes the new position, e.g. swiping to page
            // 4 shows "5/…".
            currentIndex = position;
            updateIndexAndArrows(currentIndex + 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Derives the current record's keypoints, question types and wrongCount from its forms; a null
     * record or detail returns early and leaves the previous keypoints in place.
     */
    private void loadCurrentRecord() {
        wrongCount = 0;
        // currentPosition must be within processList; an empty list makes this call throw, which
        // is why onCreate skips it when the cache is empty.
        RecordBean.ProcessListBean element = processList.get(currentPosition);
        if (element == null) {
            return;
        }

        additions = element.additions;
        detail = element.ocrMentalImageDetail;
        if (detail == null) {
            return;
        }

        ArrayList<OcrMentalImageDetailBean.FormsBean> forms = detail.forms;
        String webPicUrl = detail.img_url;
        int type = detail.srv_type;
        // New lists are created on each load, so an adapter filled earlier keeps the previous
        // record's list until event 77022 refills it.
        keypoints = new ArrayList<String>();
        questionTypes = new ArrayList<>();
        StringBuffer unknowsKeypoints = new StringBuffer();
        JSONArray coordinateArray = new JSONArray();
        if (forms != null) {
            for (int i = 0; i < forms.size(); i++) {
                String keypoint = forms.get(i).keypoint;
                int judge = forms.get(i).judge;
                int questionType = forms.get(i).question_type;

                String teaJudge = forms.get(i).teaJudge;
                // A non-empty teacher judgement overrides the recognizer's: "1" gives 1, any other
                // text gives 0.
                if (!Utils.isStringEmpty(teaJudge)) {
                    judge = Utils.isStringEquals(teaJudge, "1") ? 1 : 0;
                }

                // Judge 0 or 3 counts as wrong; judge 4 is listed below but not counted, e.g.
                // judges [1, 0, 4, 3] give wrongCount 2 and three keypoints.
                if (judge == 0 || judge == 3) {
                    wrongCount++;
                }

                if (judge == 0 || judge == 4 || judge == 3) {
                    if (!Utils.isStringEmpty(keypoint)) {
                        unknowsKeypoints.append(keypoint);
                        unknowsKeypoints.append(",");
                    }
                    // Keys carry the form index, so keypoints and questionTypes stay in the same
                    // order and position.
                    keypoints.add(KeypointUtils.buildKey(i, keypoint));
                    questionTypes.add(questionType);
                }
            }
        }

    }

    /**
     * index is 1-based and is drawn as "index/total"; the arrow backgrounds show whether a step
     * left or right is possible.
     */
    private void updateIndexAndArrows(int index) {
        // The keypoint is sent only when currentIndex is inside the list, which skips the
        // Integer.MAX_VALUE start value.
        if (keypoints.size() > currentIndex) {
            postSelectedKeypoint(keypoints.get(currentIndex));
        }
        String indexStr = index + "/" + keypoints.size();
        SpannableString spanString = new SpannableString(indexStr);
        // The gray span starts after the index digits, e.g. "12/20" is gray from position 2, so
        // "/20" is gray and "12" keeps its color.
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9C9C9C")), String.valueOf(index).length(), indexStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        indexText.setText(spanString);
        // At index 1 the left arrow is disabled and the right too when there is one keypoint; at
        // the last index only the right one is; in between both are enabled.
        if (index == 1) {
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_no_icon, R.drawable.orc_switch_left_no_icon_yqx);
            if (keypoints.size() == 1) {
                AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_no_icon, R.drawable.orc_switch_right_no_icon_yqx);
            } else {
                AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_icon, R.drawable.orc_switch_right_icon_yqx);
            }
        } else if (index == keypoints.size()) {
            AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_no_icon, R.drawable.orc_switch_right_no_icon_yqx);
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_icon, R.drawable.orc_switch_left_icon_yqx);
        } else {
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_icon, R.drawable.orc_switch_left_icon_yqx);
            AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_icon, R.drawable.orc_switch_right_icon_yqx);
        }
    }

    /**
     * One OcrResultPreviewFragment per record, built on demand from processList; the state adapter
     * may destroy pages beyond the offscreen limit and rebuild them.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            if (processList == null || processList.size() == 0) {
                return 0;
            }
            return processList.size();
        }

        @Override
        public Fragment getItem(int i) {
            // Every page gets the same imageMap instance and its record index, so images reported
            // for a page land under that index.
            OcrResultPreviewFragment fragment = new OcrResultPreviewFragment();
            fragment.setDetailBean(processList.get(i).ocrMentalImageDetail);
            fragment.setImageMap(imageMap);
            fragment.setQuestionIndex(i);
            fragment.setImagePath(processList.get(i).ocrMentalImageDetail.img_url);
            return fragment;
        }
    }

    /**
     * Returns the first matching index, or 0 when the key is null or absent, e.g. looking for k2
     * in [k0, k1, k2] returns 2.
     */
    public int indexOfKeypoint(String keypoint, ArrayList<String> keypoints) {
        if (keypoint == null) {
            return 0;
        }
        for (int i = 0; i < keypoints.size(); i++) {
            if (keypoint.equals(keypoints.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sends event 77055 with the key at once while the layer is open; otherwise the event goes out
     * 700 ms later on the calling thread's looper.
     */
    public void postSelectedKeypoint(final String keypoint) {
        if (scrollOpened) {
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77055, keypoint));
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77055, keypoint));
                }
            }, 700l);
        }
    }

    /**
     * Shows the loader and asks RewardManager to share the detail; success hides the loader and
     * sends event 77042 with the image URL, and the sharing flag stays set until event 77041
     * arrives.
     */
    public void shareRecord() {
        loadingView.setVisibility(View.VISIBLE);
        RewardManager.requestShare(detail, new ResultCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(Object obj) {
                String beans = (String) obj;
                // A result that arrives after the screen began finishing touches no views.
                if (isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77042, detail.img_url));
            }

            @Override
            public void onError(String error) {
                // The sharing flag is reset before the finishing check, so a failed share always
                // allows another try.
                sharing = false;
                if (isFinishing()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                YQZYToast.getCustomToast(error).show();
            }
        });
    }

    /**
     * Broadcasts 1 for an opened layer and 0 for an exited one as event 77056.
     */
    public void notifyScrollState(int state) {
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77056, state));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends a feedback request for one keypoint with its image URL and coordinates; on success it
     * toasts thanks and sends event 77030 with the unmodified key.
     */
    final void submitFeedback(final String keypoint, String imageUrl, final JSONArray coordinateArray) {
        // Keys containing "ocr_f" are sent with an empty keypoint; this also overwrites the
        // selectedKeypoint field.
        if (keypoint.contains("ocr_f")) {
            selectedKeypoint = "";
        } else {
            selectedKeypoint = keypoint;
        }
        ApiRequestSender.send(new FeedbackRequest(selectedKeypoint, imageUrl, coordinateArray.toString(), studentId), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponseData data) {
                if (isFinishing()) {
                    return;
                }
                YQZYToast.getCustomToast("非常感谢你的反馈，我们会持续优化!").show();
                // The event carries the original key, including "ocr_f" keys, not the value that
                // was sent.
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77030, keypoint));
            }

            @Override
            public void onFailed(int errorCode, String error) {
                if (isFinishing()) {
                    return;
                }
                YQZYToast.getCustomToast("上报失败").show();
            }
        });
    }
}
