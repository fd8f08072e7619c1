/*
 * Uploads each photographed page from the intent for recognition, turns each response into
 * per-image state, and shows that state in an image pager, a thumbnail strip and a sliding sheet
 * with a per-question H5 pager. `images` keeps upload order while `resultImages` backs the views,
 * and entries are matched between the two lists by imageId through findImageIndex. uploadImage
 * handles one image per call and, from its callbacks, starts the next pending or failed image
 * until onUploadBatchFinished offers a retry or calls submitOcrResults to save results and show
 * rewards. onHandleEvent reacts to EventCenterManager events, and currentIndex ties every handler
 * to the page on screen.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.download.CompletedResource;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.download.UploadResource;
import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.OrcPictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.api.AnalysisRequest;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.FeedbackRequest;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.SubmitOcrRequest;
import com.sybelio.library.papercalculaterecognition.api.SubmitResponse;
import com.sybelio.library.papercalculaterecognition.bean.MathBookBean;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.bean.SubmitResultBean;
import com.sybelio.library.papercalculaterecognition.callback.ResultCallback;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.manager.RewardManager;
import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.H5viewPagerAdapter2;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.MathBookPageCardAdapter;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.OcrResultViewPageAdapter;
import com.sybelio.library.papercalculaterecognition.view.GalleryTransformer;
import com.sybelio.library.papercalculaterecognition.view.IconSpan;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.ScrollLayout;
import com.sybelio.library.papercalculaterecognition.view.ViewPagerIndicator;
import com.sybelio.library.views.ViewPagerFixed;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.statuscode.StatusMessage;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import app.common.util.json.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测结果页面OcrResultActivity
 * */
public class OcrResultActivity extends MyBaseFragmentActivity implements View.OnClickListener, EventCenterManager.OnHandleEventListener {

    /**
     * Share controls: shareText and awardText serve the single-picture layout (pattern "1"), the
     * header pair serves pattern "2", and onUploadBatchFinished styles them and fills in the award
     * label.
     */
    private TextView shareText;
    private TextView awardText;
    private TextView awardHeaderText;
    private TextView shareHeaderText;
    private View shareLayout;
    /**
     * 混合查看页面
     */
    ViewPagerFixed pageViewPager;

    /**
     * 返回
     */
    private ImageView backIcon;
    /**
     * 报错反馈
     */
    private TextView feedbackText;
    /**
     * 识别结果H5页面
     */
    private ViewPager resultViewPager;
    /**
     * onCreate shows solaLayout only for pattern "1" and thumbnailList only for every other
     * pattern.
     */
    private LinearLayout solaLayout;
    private RecyclerView thumbnailList;

    /**
     * 更多
     */
    private LinearLayout moreLayout;
    /**
     * 左侧切换图片
     */
    private ImageView leftIcon;
    /**
     * 右侧切换图片
     */
    private ImageView rightIcon;
    /*
     * 索引
     * */
    private TextView indexText;
    /**
     * 更多按钮
     */
    private TextView moreText;
    /**
     * 底部工具条
     */
    private RelativeLayout bottomLayout;
    /**
     * 上传图片pageAdapter
     */
    private OcrResultViewPageAdapter pageAdapter;
    /**
     * 上传页面提醒
     */
    private View remindView;
    /**
     * 上传页面提醒关闭图标iv_remind_close
     */
    private ImageView remindCloseIcon;
    /**
     * 上传页提示标题 tv_remind_title
     */
    private TextView remindTitle;
    /**
     * 上传页提示点击跳转链接
     */
    private String remindUrl;

    /**
     * 再拍一次
     */
    private TextView againText;

    /**
     * Shown together with the sheet in event 77022; a click on it closes the sheet, and
     * scrollListener hides it again once the sheet reaches EXIT.
     */
    private View transparentView;
    private ScrollLayout scrollLayout;

    /**
     * Parent mode with an empty studentId stops keypoint analysis, error reports from event 77029
     * and result submission; isLogin only affects the feedback button.
     */
    private boolean isParentMode;
    String studentId;
    /**
     * Sent as the user-id header with every upload.
     */
    private String userId;
    private boolean isLogin;
    private OrcPictureUploadAdapter uploadAdapter;
    /**
     * Replaced in onCreate by the intent's list; uploadIndex and failedIndexes are positions in
     * this list, not in resultImages.
     */
    ArrayList<Image> images = new ArrayList<Image>();
    /**
     * Starts as a copy of AppConfig.imageList, and onCreate appends the intent images after it, so
     * positions differ between the two lists. Example: two entries in AppConfig and three intent
     * images put images[0] at resultImages[2].
     */
    ArrayList<Image> resultImages = new ArrayList<Image>(AppConfig.imageList);
    /**
     * Positions in `images` whose upload failed, rebuilt by the retry dialog; retryCount is the
     * next slot to upload, and reaching the list size ends the retry batch.
     */
    private ArrayList<Integer> failedIndexes = new ArrayList<>();
    private int retryCount = 0;
    /**
     * Position in resultImages of the page pageViewPager shows, set by resultPageListener; clicks,
     * events and upload callbacks read it at the moment they run, not when their work started.
     */
    private int currentIndex = 0;
    private H5viewPagerAdapter2 h5Adapter;
    /**
     * Page id from event 77022; submitFeedback later overwrites it with the reported keypoint, or
     * with an empty string for ids containing "ocr_f".
     */
    private String selectedKeypoint;

    /**
     * Position in the H5 pager within resultImages[currentIndex].imagePaths; event 77022 sets it
     * through findKeypointIndex, the arrow buttons step it by one and h5PageListener follows user
     * swipes.
     */
    private int currentPage = Integer.MAX_VALUE;
    private boolean showGuide;
    /**
     * Shared by both arrow buttons, so a click on either within 500 ms of the last accepted one is
     * ignored.
     */
    private long lastClickTime = 0;
    private boolean isMoreExpanded = false;
    /**
     * Set by the more button before it scrolls, so scrollListener skips its statistics event for
     * that change; the listener clears it after every state change.
     */
    private boolean isManualScroll = false;
    /**
     * Time at which event 77022 opened the sheet; reaching EXIT logs the milliseconds since then.
     */
    private long showStartTime;

    /**
     * 上传的调用接口的当前index
     */
    int uploadIndex = 0;
    /**
     * Set by the retry dialog and passed on as isRetry, which makes uploadImage take its index
     * from failedIndexes instead of the pending scan.
     */
    boolean isRetrying = false;

    /**
     * Set once the back-confirmation dialog opens; from then on showNotRecognizedDialog no longer
     * shows its dialog.
     */
    boolean notRecognized = false;

    /**
     * A value of "tab_book" sends mode "P" with each upload; any other value sends "E".
     */
    private String pictureName;

    /**
     * Cleared whenever a batch, normal or retry, reaches onUploadBatchFinished.
     */
    boolean isUploading;
    /**
     * resultImages position whose data h5Adapter last received; event 77022 refills the adapter
     * only when currentIndex differs from it, and the start value -1 forces the first fill.
     */
    private int lastIndex = -1;

    /**
     * Flipped by each drawer or card click: when true the click slides mathBookRemind out by the
     * page-info width, when false it slides it back to 0.
     */
    private boolean isDrawerOpen = true;

    /**
     * 提交对勾的部分
     */
    private RelativeLayout submitLayout;
    /**
     * Views of the reward overlay that submitOcrResults fills and shows; tv_ok and iv_close hide
     * it again.
     */
    private ImageView closeIcon;
    private LottieAnimationView animationView;
    private TextView numberText;
    private TextView describeText;
    private TextView okText;
    private View remindLayout;
    private View grayView;

    /**
     * Answer-card views: mathBookRemind is the strip with the reward text, and mathBookLayout
     * holds the full card pager with its indicator and title.
     */
    private LinearLayout mathBookRemind;
    private ImageView mathBookDrawer;
    private ImageView mathBookCard;
    private TextView mathBookPageInfo;
    private RelativeLayout mathBookLayout;
    private ImageView mathBookBack;
    private TextView mathBookPageText;
    private ViewPager mathBookViewPager;
    private ViewPagerIndicator mathBookIndicator;
    /**
     * Cards from the submit response; submitOcrResults replaces the list, and both the card title
     * and showAwardSpan read pageNum from its entries.
     */
    private ArrayList<MathBookBean> mathBookPages = new ArrayList<>();

    /**
     * Set in onUploadBatchFinished; before that, share clicks return silently, and after it a page
     * that did not succeed gets a toast instead.
     */
    private boolean hasUploadFinished = false;
    /**
     * Corner points {x, y} of the reported form, rebuilt in event 77029 and passed to
     * OcrReportErrorActivity as a JSON string.
     */
    JSONArray reportArray;

    /**
     * 分享按钮左侧学豆
     */
    private int shareAward;

    /**
     * Preference gate: while it is false the share controls are never shown or styled.
     */
    private boolean shareAwardShown;
    /**
     * "1" is logged as single in onCreate and selects the single-picture layout; "2" enables the
     * header share controls after the batch.
     */
    private String picturePattern;
    /**
     * Blocks repeated share requests. It is cleared on a reward error or cancel, or when event 77041
     * delivers the share file, but not in onSuccess.
     */
    private boolean isSharing = false;
    /**
     * Upload metrics: start time, size decoded from bounds, and file length, logged with every
     * upload result.
     */
    private long uploadStartTime;
    private int imageWidth;
    private int imageHeight;
    private long fileSize;
    /**
     * Shown while a share request runs; the request's callbacks hide it.
     */
    public PaperLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature requests must come before content is set, so this runs ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.orc_picture_activity);
        // A recreated instance finishes at once instead of rebuilding, since image states and the
        // upload chain live only in fields; it reads no intent and registers no listener.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // Ten event ids are registered here and the same ten are removed in onDestroy; 77024,
        // 77025, 77026 and 77028 fall through to the default case of onHandleEvent.
        EventCenterManager.addEventListener(77030, this);
        EventCenterManager.addEventListener(77022, this);
        EventCenterManager.addEventListener(77024, this);
        EventCenterManager.addEventListener(77025, this);
        EventCenterManager.addEventListener(77026, this);
        EventCenterManager.addEventListener(77027, this);
        EventCenterManager.addEventListener(77028, this);
        EventCenterManager.addEventListener(77029, this);
        EventCenterManager.addEventListener(5030, this);
        EventCenterManager.addEventListener(77041, this);
        isParentMode = AppStyleManager.isParentApp();
        // These preferences are read once; only shareAward is re-read later, by event 5030.
        isLogin = SharedPreferencesManager.getBoolean("shared_preferences_set", "isLogin", false);
        studentId = SharedPreferencesManager.getString("shared_preferences_set", "yqxUserStudentId", "");
        shareAward = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_share_award", 0);
        shareAwardShown = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_share_award_show", false);
        if (getIntent() != null) {
            // The intent images are appended after the AppConfig entries, so every entry of
            // `images` is also in resultImages, which findImageIndex relies on.
            images = getIntent().getParcelableArrayListExtra("intent_key_images");
            picturePattern = getIntent().getStringExtra("load_params_picture_pattern");
            resultImages.addAll(images);
        } else {
            finish();
        }

        // Picks the first image still waiting or going; if there is none, uploadIndex ends at
        // images.size(). Example: states [succeed, failed, waiting] set 3, then 3, then break at
        // 2. An empty list leaves it at 0.
        for (int i = 0; i < images.size(); i++) {
            if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                uploadIndex = i;
                break;
            } else {
                uploadIndex = images.size();
            }
        }
        pictureName = SharedPreferencesManager.getString("shared_preferences_set", "show_orc_picture_name", "tab_paper");
        userId = SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
        showGuide = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_yqxremind", true);

        loadingView = (PaperLoadingView) findViewById(R.id.loading_view);
        thumbnailList = (RecyclerView) findViewById(R.id.recycler_view);
        solaLayout = (LinearLayout) findView(R.id.rel_sola);
        //分享记录开始
        againText = findViewById(R.id.tv_again);
        shareText = (TextView) findView(R.id.tv_share);
        awardText = (TextView) findView(R.id.tv_award);
        shareLayout = findView(R.id.fl_share);
        findView(R.id.fl_share_header);
        // The single-layout share block becomes visible only when the preference gate is on and
        // the pattern is "1".
        if (shareAwardShown) {
            if ("1".equals(picturePattern)) {
                shareLayout.setVisibility(View.VISIBLE);
            }
        }
        shareHeaderText = (TextView) findView(R.id.tv_share_header);
        awardHeaderText = (TextView) findView(R.id.tv_award_header);
        //分享记录结束

        pageViewPager = findViewById(R.id.view_pager);
        backIcon = findViewById(R.id.iv_back);
        feedbackText = findViewById(R.id.tv_feedback);
        scrollLayout = findViewById(R.id.scroll_layout);
        // scrollListener keeps the bottom bar, the more label and the overlay in step with the
        // sheet state.
        scrollLayout.setOnScrollChangedListener(scrollListener);
        transparentView = findViewById(R.id.view_transparent);
        pageViewPager.addOnPageChangeListener(resultPageListener);
        // Keeps two pages on each side of the current one alive in the pager.
        pageViewPager.setOffscreenPageLimit(2);
        // The pager adapter and the thumbnail adapter are both built over resultImages, so pager
        // position, currentIndex and thumbnail selection refer to the same entry.
        pageAdapter = new OcrResultViewPageAdapter(getSupportFragmentManager(), resultImages);
        pageViewPager.setAdapter(pageAdapter);
        // Pattern "1" logs single and shows solaLayout; any other value logs multiple and shows
        // the thumbnail strip.
        if ("1".equals(picturePattern)) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_result", "single");
            AppStyleManager.getInstance().setViewBackgroundByRole(againText, R.drawable.around_corner_blue_transparent, R.drawable.around_corner_yqx_red);
            solaLayout.setVisibility(View.VISIBLE);
            thumbnailList.setVisibility(View.GONE);
        } else {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_result", "multiple");
            solaLayout.setVisibility(View.GONE);
            thumbnailList.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
        uploadAdapter = new OrcPictureUploadAdapter(this);
        uploadAdapter.setImages(resultImages);
        thumbnailList.setAdapter(uploadAdapter);

        backIcon.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        againText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        shareHeaderText.setOnClickListener(this);
        transparentView.setOnClickListener(this);
        uploadAdapter.setListener(new PreviewThumbnailClickListener(this));
        // The pager opens at currentIndex, which is 0 here; PendingLoadRunnable is posted to the
        // pager's queue, so it runs only after onCreate returns.
        pageViewPager.setCurrentItem(currentIndex);
        pageViewPager.post(new PendingLoadRunnable(this));
        resultViewPager = findViewById(R.id.view_pager2);
        // h5Adapter holds no image data until event 77022 hands it some through setData.
        h5Adapter = new H5viewPagerAdapter2(getSupportFragmentManager());
        resultViewPager.setAdapter(h5Adapter);
        resultViewPager.addOnPageChangeListener(h5PageListener);
        moreLayout = findViewById(R.id.ll_more);
        leftIcon = findViewById(R.id.left_icon);
        rightIcon = findViewById(R.id.right_icon);
        indexText = findViewById(R.id.tv_index);
        moreText = findViewById(R.id.tv_more);
        bottomLayout = findViewById(R.id.rel_layout);
        AppStyleManager.getInstance().setTextColorByRole(moreText);
        moreLayout.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
        remindView = findViewById(R.id.yqx_remind_view);
        remindCloseIcon = findViewById(R.id.iv_remind_close);
        remindTitle = findViewById(R.id.tv_remind_title);
        remindCloseIcon.setOnClickListener(this);
        remindTitle.setOnClickListener(this);
        // The reminder opens only when the remote switch is on and its close button has not
        // cleared the guide flag; with the switch on and the flag cleared, the layout's own
        // visibility is left unchanged.
        boolean remindSwitch = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_yqx_remind", false);
        String remindString = SharedPreferencesManager.getString("shared_preferences_set", "shared_preferences_paper_yqx_remind_text", "");
        remindUrl = SharedPreferencesManager.getString("shared_preferences_set", "shared_preferences_paper_yqx_remind_url", "");
        if (remindSwitch) {
            if (showGuide) {
                StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Gjk41aLKsQ");
                remindView.setVisibility(View.VISIBLE);
                remindTitle.setText(remindString);
            }
        } else {
            remindView.setVisibility(View.GONE);
        }
        submitLayout = findViewById(R.id.submit_view);
        closeIcon = findViewById(R.id.iv_close);
        animationView = findViewById(R.id.animation_view);
        numberText = findViewById(R.id.tv_number);
        describeText = findViewById(R.id.tv_describe);
        describeText.setText(AppStyleManager.isParentApp() ? "家长奖励已生成，快去「孩子学情」页-「家长奖励」中发放学豆奖励吧" : "家长奖励已生成，快告诉爸妈登录示例APP，发放学豆奖励吧～");
        okText = findViewById(R.id.tv_ok);
        AppStyleManager.getInstance().setViewBackgroundByRole(okText, R.drawable.around_corner_blue_stroke, R.drawable.around_corner_red_stroke);
        AppStyleManager.getInstance().setTextColorByRole(okText);
        remindLayout = findViewById(R.id.remind_layout);
        grayView = findViewById(R.id.view_gray);
        // grayView's listener branch in onClick is empty, but having a listener makes the view
        // consume its clicks instead of passing them to views beneath it.
        grayView.setOnClickListener(this);
        okText.setOnClickListener(this);
        closeIcon.setOnClickListener(this);

        //托比漫画
        mathBookRemind = (LinearLayout) findView(R.id.math_book_remind);
        mathBookDrawer = (ImageView) findView(R.id.math_book_drawer);
        mathBookCard = (ImageView) findView(R.id.math_book_card);
        mathBookPageInfo = (TextView) findView(R.id.math_book_page_info);
        mathBookLayout = (RelativeLayout) findView(R.id.math_book);
        mathBookBack = (ImageView) findView(R.id.math_book_back);
        mathBookPageText = (TextView) findView(R.id.math_book_page);
        mathBookViewPager = (ViewPager) findView(R.id.math_book_card_view);
        mathBookIndicator = (ViewPagerIndicator) findView(R.id.math_book_viewpage_indicator);
        // Keeps up to 20 cards on each side alive, so paging back and forth does not rebuild them.
        mathBookViewPager.setOffscreenPageLimit(20);
        mathBookViewPager.setCurrentItem(0);
        //设置切换效果
        GalleryTransformer transformer = new GalleryTransformer();
        // The negative page margin of 54 dp pulls neighbouring cards under the current one, and
        // GalleryTransformer is applied to each card as the pager scrolls.
        transformer.setRange(0.8f, 0.6f);
        mathBookViewPager.setPageTransformer(false, transformer);
        mathBookViewPager.addOnPageChangeListener(mathBookPageListener);
        mathBookViewPager.setPageMargin(Utils.dip2px(-54));
        mathBookDrawer.setOnClickListener(this);
        mathBookCard.setOnClickListener(this);
        mathBookPageInfo.setOnClickListener(this);
        mathBookBack.setOnClickListener(this);
        mathBookLayout.setOnClickListener(this);
        StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_result");
    }

    /**
     * Builds the reward line from mathBookPages, which must hold at least one card: pattern "1"
     * names the first card's page number, other patterns give the card count. The tail is then
     * coloured and an arrow icon appended.
     */
    private void showAwardSpan() {
        SpannableString spannableString;
        if ("1".equals(picturePattern)) {
            spannableString = new SpannableString("太棒啦，获得第" + mathBookPages.get(0).pageNum + "页「托比漫画彩蛋」," + "快来看看吧!  ");
        } else {
            spannableString = new SpannableString("太棒啦，获得" + mathBookPages.size() + "张「托比漫画彩蛋」," + "快来看看吧!  ");
        }
        // The last eight characters are the closing phrase, its "!" and two trailing spaces, so
        // the colour starts exactly at the closing phrase whatever page number or count precedes
        // it.
        int position = spannableString.length() - 8;
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FF7C60"));
        spannableString.setSpan(span, position, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mathBookPageInfo.setText(spannableString);
        IconSpan iconSpan = new IconSpan(this, R.drawable.iv_right_come, 2);
        SpannableString iconString = new SpannableString("icon");
        // The icon span covers all four characters of "icon", so the drawable is drawn in their
        // place at the end of the text.
        iconString.setSpan(iconSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mathBookPageInfo.append(iconString);
    }

    /**
     * Updates the feedback button only when images[index] is the page shown. The number and count
     * arguments are not read.
     */
    private void updateFeedbackIfCurrent(int index, String state, int number, int count) {
        // findImageIndex turns images[index] into its resultImages position, which is what
        // currentIndex counts.
        if (currentIndex == findImageIndex(resultImages, images.get(index).imageId)) {
            updateFeedbackVisibility(state);
        }
    }

    /**
     * Opens only while notRecognized is false; the two listeners handle the re-shoot and the
     * supported-types buttons.
     */
    private void showNotRecognizedDialog() {
        if (!notRecognized) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "alert_not_recognize_show");
            CommonDialog.create(this, "", "未检测到可识别的数学题型，也可能是照片模糊、光线太暗或角度不当，再拍一次试试吧", new NotRecognizeAnotherListener(this), new NotRecognizeInfoListener(this), false, "重拍", "查看支持题型").show();
        }
    }

    @Override
    public void onBackPressed() {
        // Any resultImages entry still waiting, going or in recognition means results are unsaved,
        // so a confirmation dialog comes first and notRecognized is set to keep the not-recognized
        // dialog away. Otherwise event 77034 goes out without data and the screen closes.
        boolean isNoUploadFinished = false;
        for (int i = 0; i < resultImages.size(); i++) {
            if ("upload_waiting".equals(resultImages.get(i).uploadState) || "upload_going".equals(resultImages.get(i).uploadState) || "upload_orc_going".equals(resultImages.get(i).uploadState)) {
                isNoUploadFinished = true;
            }
        }
        if (isNoUploadFinished) {
            notRecognized = true;
            CommonDialog.create(this, "", "此时返回将不会保存识别结果,确定要返回么？", new OcrResultFinishListener(this), new OcrResultResetListener(this), false, "确定", "取消").show();

        } else {
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch handles one view id; the more, arrow, share and drawer branches keep state
        // across clicks in fields.
        int id = view.getId();
        if (R.id.iv_back == id) {
            onBackPressed();
        } else if (R.id.tv_feedback == id) {
            Intent intent = new Intent(OcrResultActivity.this, OcrReportErrorActivity.class);
            // The current page's errorMessage holds the raw recognition JSON; its img_url is
            // passed as urlPath only when parsing yields a bean.
            OcrMentalImageDetailBean sBean = JsonUtils.fromJson(resultImages.get(currentIndex).errorMessage, OcrMentalImageDetailBean.class);
            if (sBean != null) {
                intent.putExtra("urlPath", sBean.img_url);
            }
            intent.putExtra("intent_data_report_key", "intent_data_feedback");
            intent.putExtra("intent_key_student_info", studentId);
            startActivity(intent);
            StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_feedback", "ocr_tool_result", "feedback");
        } else if (R.id.view_transparent == id) {
            // Runs the same closing steps as event 77027: unlock the pager, hide the bottom bar
            // and send the sheet to EXIT.
            isMoreExpanded = false;
            pageViewPager.setLocked(false);
            bottomLayout.setVisibility(View.GONE);
            scrollLayout.scrollToExit();
        } else if (R.id.ll_more == id) {
            // isManualScroll is set before scrolling so scrollListener treats the coming state
            // change as button-driven.
            isManualScroll = true;
            switch (scrollLayout.getCurrentStatus()) {
                // The fully shown sheet folds back.
                case CLOSED:
                    scrollLayout.scrollToOpen();
                    break;
                case OPENED:
                    scrollLayout.scrollToClose();
                    break;
                case EXIT:
                    // From EXIT both calls run back to back, ending with scrollToClose.
                    scrollLayout.scrollToOpen();
                    scrollLayout.scrollToClose();
                    break;
                default:
                    break;
            }
            // Flips on every click, including clicks whose sheet state hits the default case.
            isMoreExpanded = !isMoreExpanded;
        } else if (R.id.left_icon == id) {
            // Debounce shared with the right arrow through lastClickTime.
            if ((System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // Page 0 is the lower bound. suppressPageChange makes h5PageListener ignore the
            // selection this setCurrentItem causes, since the indicator is updated here directly.
            // Example: currentPage 2 becomes 1 and the indicator shows 2/N.
            if (currentPage == 0) {
                return;
            }
            suppressPageChange = true;
            currentPage -= 1;
            resultViewPager.setCurrentItem(currentPage);
            updatePageIndicator(currentPage + 1);
        } else if (R.id.right_icon == id) {
            if ((System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            ArrayList<String> imagePaths = resultImages.get(currentIndex).imagePaths;
            // The last entry of the current image's imagePaths is the upper bound; the rest
            // mirrors the left arrow.
            if (currentPage == imagePaths.size() - 1) {
                return;
            }
            suppressPageChange = true;
            currentPage += 1;
            resultViewPager.setCurrentItem(currentPage);
            updatePageIndicator(currentPage + 1);
        } else if (R.id.tv_remind_title == id) {
            // A missing package only leaves packageInfo null: when the package is installed a deep
            // link opens in a new task and "0" is logged, otherwise remindUrl opens in-app and "1"
            // is logged.
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager().getPackageInfo("com.sybelio.jzt", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("exampleparent://platform.example/parent_main"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                StatisticsLogger.logEvent("m_8o2ojuWph8", "o_ub4V6vWBSL", "0");

            } else {
                ComposeSessionManager.getInstance().openUrl(OcrResultActivity.this, remindUrl);
                StatisticsLogger.logEvent("m_8o2ojuWph8", "o_ub4V6vWBSL", "1");
            }
        } else if (R.id.iv_remind_close == id) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "o_RKfzRRUkb3");
            remindView.setVisibility(View.GONE);
            // Persisting false keeps the reminder hidden on later visits, since onCreate reads
            // this flag as showGuide.
            SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_yqxremind", false);
        } else if (R.id.tv_again == id) {
            // With pattern "1" the click is ignored while resultImages[0] is still waiting, going
            // or in recognition; other patterns always pass. Passing sends 77034 with the whole
            // resultImages list, unlike onBackPressed, and closes the screen.
            if ((!"1".equals(picturePattern) || !"upload_going".equals(resultImages.get(0).uploadState) && !"upload_waiting".equals(resultImages.get(0).uploadState) && !"upload_orc_going".equals(resultImages.get(0).uploadState))) {
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_another_click");
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034, resultImages));
                finish();
            }
        } else if (R.id.tv_ok == id) {
            submitLayout.setVisibility(View.GONE);
        } else if (R.id.iv_close == id) {
            submitLayout.setVisibility(View.GONE);
        } else if (R.id.view_gray == id) {
        } else if (R.id.math_book_drawer == id || R.id.math_book_card == id) {
            // The strip moves by the measured width of the page-info text over 500 ms: out when
            // isDrawerOpen is true, back to 0 otherwise.
            int width = mathBookPageInfo.getMeasuredWidth();
            if (isDrawerOpen) {
                mathBookRemind.animate().translationX(width).setDuration(500).start();

            } else {
                mathBookRemind.animate().translationX(0).setDuration(500).start();
            }
            isDrawerOpen = !isDrawerOpen;
        } else if (R.id.math_book_back == id) {
            mathBookLayout.setVisibility(View.GONE);
            mathBookRemind.setVisibility(View.VISIBLE);
            // The width is read in a posted runnable because mathBookRemind has just become
            // visible and may not be measured yet; duration 0 puts the strip at its slid-out
            // offset at once.
            mathBookPageInfo.post(new Runnable() {
                @Override
                public void run() {
                    int width = mathBookPageInfo.getMeasuredWidth();
                    mathBookRemind.animate().translationX(width).setDuration(0).start();
                }
            });

        } else if (R.id.math_book_page_info == id) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "bonus_btn_click", "ocr_tool_result");
            // Opening the cards hides the strip; math_book_back reverses this.
            mathBookLayout.setVisibility(View.VISIBLE);
            mathBookRemind.setVisibility(View.GONE);
        } else if (R.id.math_book == id) {
            //do nothing
        } else if ((R.id.tv_share == id || R.id.tv_share_header == id)) {
            // Sharing needs the whole batch finished and the shown page succeeded; before the
            // batch ends the click is dropped silently, after it a toast explains why.
            if (isSharing) {
                return;
            }
            if (hasUploadFinished && "upload_succeed".equals(resultImages.get(currentIndex).uploadState)) {
                StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_result_share");
            } else {
                if (hasUploadFinished) {
                    YQZYToast.getCustomToast(" 抱歉,无法分享此图片，试试其他图片吧").show();
                }
                return;
            }
            String errorMessage = resultImages.get(currentIndex).errorMessage;
            // An empty response returns before isSharing is set, so the button stays usable.
            if (Utils.isStringEmpty(errorMessage)) {
                return;
            }
            OcrMentalImageDetailBean sBean = JsonUtils.fromJson(errorMessage, OcrMentalImageDetailBean.class);
            isSharing = true;
            loadingView.setVisibility(View.VISIBLE);
            RewardManager.requestShare(sBean, new ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    if (OcrResultActivity.this.isFinishing()) {
                        return;
                    }
                    loadingView.setVisibility(View.GONE);
                    // currentIndex is read when the callback runs, so 77040 carries the id of
                    // whatever page is showing at that moment.
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77040, resultImages.get(currentIndex).imageId));
                }

                @Override
                public void onCancel() {
                    // Cancel and error clear isSharing before the finishing check, so the flag
                    // resets even on a closing screen.
                    isSharing = false;
                    if (isFinishing()) {
                        return;
                    }
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onError(String error) {
                    isSharing = false;
                    if (isFinishing()) {
                        return;
                    }
                    loadingView.setVisibility(View.GONE);
                    YQZYToast.getCustomToast(error).show();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes exactly the ten ids registered in onCreate.
        EventCenterManager.deleteEventListener(77030, this);
        EventCenterManager.deleteEventListener(77022, this);
        EventCenterManager.deleteEventListener(77024, this);
        EventCenterManager.deleteEventListener(77025, this);
        EventCenterManager.deleteEventListener(77026, this);
        EventCenterManager.deleteEventListener(77027, this);
        EventCenterManager.deleteEventListener(77028, this);
        EventCenterManager.deleteEventListener(77029, this);
        EventCenterManager.deleteEventListener(5030, this);
        EventCenterManager.deleteEventListener(77041, this);
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        switch (message.mEvent) {
            case 77022:
                // The object is a page id built by KeypointUtils.buildKey; nothing happens unless
                // the current image's imagePaths contains it.
                selectedKeypoint = (String) message.mObject;
                if (resultImages.get(currentIndex).imagePaths.contains(selectedKeypoint)) {
                    currentPage = findKeypointIndex(selectedKeypoint, resultImages.get(currentIndex).imagePaths);
                    pageViewPager.setLocked(true);
                    scrollLayout.scrollToOpen();
                    bottomLayout.setVisibility(View.VISIBLE);
                    transparentView.setVisibility(View.VISIBLE);
                    showStartTime = System.currentTimeMillis();
                    // The shown image's raw response is handed to ImageCacheManager each time the
                    // sheet opens.
                    ImageCacheManager.getInstance().cache(resultImages.get(currentIndex).errorMessage);
                    // The same image as last time keeps the adapter's data; a new image replaces
                    // it and notifies with suppressPageChange set, so the next onPageSelected is
                    // ignored and currentPage keeps the value from findKeypointIndex.
                    if (lastIndex == currentIndex && lastIndex != -1) {
                    } else {
                        lastIndex = currentIndex;
                        h5Adapter.setData(lastIndex, resultImages, selectedKeypoint);
                        suppressPageChange = true;
                        h5Adapter.notifyDataSetChanged();
                    }
                    // The indicator is one-based: currentPage 0 with four pages shows 1/4.
                    updatePageIndicator(currentPage + 1);
                    resultViewPager.setCurrentItem(currentPage, false);
                    // No page-selected call comes when the pager was already there.
                    suppressPageChange = false;
                    h5Adapter.notifyDataSetChanged();
                }
                break;
            case 77027:
                // Closes the sheet and restores image swiping, the same steps as a click on the
                // transparent overlay.
                scrollLayout.scrollToExit();
                pageViewPager.setLocked(false);
                bottomLayout.setVisibility(View.GONE);
                isMoreExpanded = false;
                break;
            case 77029:
                String keypoint = (String) message.mObject;
                // Parent mode without a child stops here with a toast, before any parsing.
                if (isParentMode && Utils.isStringEmpty(studentId)) {
                    YQZYToast.getCustomToast("登录且添加孩子后才能报错哦～").show();
                    return;
                }
                String errorMessage = resultImages.get(currentIndex).errorMessage;
                if (Utils.isStringEmpty(errorMessage)) {
                    return;
                }
                // errorMessage holds the raw recognition response of the page shown.
                OcrMentalImageDetailBean sBean = JsonUtils.fromJson(errorMessage, OcrMentalImageDetailBean.class);
                ArrayList<OcrMentalImageDetailBean.FormsBean> forms = sBean.forms;
                int srvType = sBean.srv_type;
                if (forms == null) {
                    return;
                }
                // Ids are rebuilt with KeypointUtils.buildKey(i, keypoint) for every form and
                // compared with the event's id; each match replaces reportArray with that form's
                // coordinates, so with several matches the last one wins.
                for (int i = 0; i < forms.size(); i++) {
                    if (KeypointUtils.buildKey(i, forms.get(i).keypoint).equals(keypoint)) {
                        List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate = forms.get(i).coordinate;
                        reportArray = new JSONArray();
                        for (int j = 0; j < coordinate.size(); j++) {
                            OcrMentalImageDetailBean.FormsBean.CoordinateBean coordinateBean = coordinate.get(j);
                            JSONObject pointObj = new JSONObject();
                            // A JSONException on one point skips only that point; the others still
                            // go into the array.
                            try {
                                pointObj.put("x", coordinateBean.x);
                                pointObj.put("y", coordinateBean.y);
                                reportArray.put(pointObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // srv_type 0 asks for confirmation and leaves the report to
                // ImageDetailDialogListener with the keypoint and bean; any other value logs and
                // opens OcrReportErrorActivity with the image url, keypoint, points and student
                // id.
                if (srvType == 0) {
                    CommonDialog.create(this, "", "确定要上报批改错误吗？", new ImageDetailDialogListener(this, keypoint, sBean), new NoOpAlertListener(this), false, "确定", "取消").show();
                } else {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_feedback", "ocr_tool_result", "error");
                    Intent intent = new Intent(OcrResultActivity.this, OcrReportErrorActivity.class);
                    intent.putExtra("urlPath", sBean.img_url);
                    intent.putExtra("intent_data_report_key", "intent_data_report");
                    intent.putExtra("load_params_keypoint", keypoint);
                    intent.putExtra("intent_data_report_array", reportArray.toString());
                    intent.putExtra("intent_key_student_info", studentId);
                    startActivity(intent);
                }
                break;
            case 77030:
                keypoint = (String) message.mObject;
                // Marks the keypoint checked on the page shown when the event arrives.
                resultImages.get(currentIndex).checkedMap.put(keypoint, true);
                break;
            case 77041:
                String path = (String) message.mObject;
                // An empty path shows a file-creation error toast; in both branches isSharing is
                // cleared afterwards so sharing can be tried again.
                if (Utils.isStringEmpty(path)) {
                    YQZYToast.getCustomToast("创建文件异常").show();
                } else {
                    Intent intent = new Intent(this, PaperShareActivity.class);
                    // Width holds wrongCount from the upload result, so this is true when no form
                    // was judged 0 or 3.
                    boolean isAllCorrect = resultImages.get(currentIndex).width == 0;
                    intent.putExtra("filePath", path);
                    intent.putExtra("isAllCorrect", isAllCorrect);
                    // quality on this entry holds wrongCount from the upload result, so ocrNumber
                    // is the wrong count rather than sBean.number.
                    intent.putExtra("ocrNumber", resultImages.get(currentIndex).quality);
                    startActivity(intent);
                }
                isSharing = false;
                break;
            case 5030:
                // Re-reads the award from preferences; when it is non-zero, RewardManager is told
                // with false and the award label of the layout in use is hidden.
                shareAward = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_share_award", 0);
                if (shareAward != 0) {
                    RewardManager.onShareRewarded(false);
                    if ("1".equals(picturePattern)) {
                        awardText.setVisibility(View.GONE);
                    } else {
                        awardHeaderText.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops silently in parent mode without a child. An empty array, meaning no form gave answer
     * text or a qid, marks the image with score "1" and a no-match answer without calling the
     * server; otherwise AnalysisRequest sends url and array, and WrongAnalysisCallback gets the
     * resultImages index.
     */
    private void analyzeKeypoints(JSONArray array, String url, int index) {
        if (isParentMode && Utils.isStringEmpty(studentId)) {
            return;
        }
        if (array == null || array.length() <= 0) {
            resultImages.get(index).score = "1";
            resultImages.get(index).answerText = "没有查到对应的题目";
            return;
        }
        ApiRequestSender.send(new AnalysisRequest(url, array), new WrongAnalysisCallback(this, index, url));
    }

    /**
     * Linear search by imageId returning the first match, or -1. Callers pass the result straight
     * to get, so they rely on every images entry being in resultImages, which onCreate's addAll
     * provides.
     */
    private int findImageIndex(ArrayList<Image> list, long imageId) {
        for (int i = 0; i < list.size(); i++) {

            if (list.get(i).imageId == imageId) {
                return i;
            }
        }
        return -1;
    }

    private void submitOcrResults() {
        // Only succeeded images with a response string are sent, and each string is parsed back so
        // the body embeds objects, not strings. Example: states succeed, unidentifiable, succeed
        // give an array of two. An empty array ends here without a request.
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        for (int i = 0; i < resultImages.size(); i++) {
            String errorMessageJson = resultImages.get(i).errorMessage;
            if (Utils.isStringEmpty(errorMessageJson) || !resultImages.get(i).uploadState.equals("upload_succeed")) {
                continue;
            }
            try {
                array.put(new JSONObject(errorMessageJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (array.length() == 0) {
            return;
        }
        // Body fields: clientType, clientName from BaseAppInfoConfig, the detail array and
        // studentId.
        try {
            object.put("clientType", "android");
            object.put("clientName", BaseAppInfoConfig.getAppKey());
            object.put("ocrMentalImageDetails", array);
            object.put("studentId", studentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Parent mode without a child stops after the body is built, so nothing is sent.
        if (isParentMode && Utils.isStringEmpty(studentId)) {
            return;
        }
        ApiRequestSender.send(new SubmitOcrRequest(object.toString()), new RequestCallback() {
            @Override
            public void onFailed(int error, String message) {
                // Each callback checks isFinishing first so no toast or view change reaches a
                // closing screen.
                if (OcrResultActivity.this.isFinishing()) {
                    return;
                }
                YQZYToast.getCustomToast("网络开小差了，拍照记录未能成功保存").show();
            }

            @Override
            public void onSuccess(ApiResponseData responseData) {
                if (OcrResultActivity.this.isFinishing()) {
                    return;
                }
                SubmitResponse submitResponse = (SubmitResponse) responseData;
                Gson gson = new Gson();
                // An empty result string or an unparsed bean ends here without touching the card
                // or reward views.
                String resultJson = submitResponse.getResultJson();
                if (Utils.isStringEmpty(resultJson)) {
                    return;
                }
                SubmitResultBean submitResultBean = gson.fromJson(resultJson, SubmitResultBean.class);
                if (submitResultBean == null) {
                    return;
                }
                // The old list is cleared and then replaced by the response's list, which may be
                // null; cards appear only for a non-empty list.
                mathBookPages.clear();
                mathBookPages = submitResultBean.yiQiAiMaths;
                if (mathBookPages != null && mathBookPages.size() > 0) {
                    // Card setup sits in its own try, so an exception from the adapter or
                    // indicator still lets the reward overlay below run.
                    try {
                        mathBookRemind.setVisibility(View.VISIBLE);
                        mathBookPageText.setText("第" + mathBookPages.get(0).pageNum + "页答案卡");
                        showAwardSpan();
                        MathBookPageCardAdapter pageCardAdapter = new MathBookPageCardAdapter(OcrResultActivity.this);
                        pageCardAdapter.setPages(mathBookPages);
                        //设置适配器
                        mathBookViewPager.setAdapter(pageCardAdapter);
                        //设置默认显示的页卡
                        mathBookViewPager.setCurrentItem(0);
                        // Binding and then selecting 0 puts the indicator on the first card; with
                        // a single card it is made invisible.
                        mathBookIndicator.bindViewPager(mathBookViewPager);
                        mathBookIndicator.onPageSelected(0);
                        mathBookIndicator.setVisibility(pageCardAdapter.getCount() == 1 ? View.INVISIBLE : View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Only "REWARDED" and "NOT_REWARD" open the overlay; an empty or other value
                // leaves it hidden.
                String rewardType = submitResultBean.rewardType;
                if (!Utils.isStringEmpty(rewardType)) {
                    // REWARDED hides the number, description and ok button and plays the
                    // all-correct animation chosen by app role.
                    if ("REWARDED".equals(rewardType)) {
                        submitLayout.setVisibility(View.VISIBLE);
                        numberText.setVisibility(View.GONE);
                        describeText.setVisibility(View.GONE);
                        okText.setVisibility(View.INVISIBLE);
                        if (AppStyleManager.isParentApp()) {
                            // The asset folder is set before the animation file so Lottie resolves
                            // the animation's images from that folder.
                            animationView.setImageAssetsFolder("yiqixue_submit_all_correct_lottie/");
                            animationView.setAnimation("yiqixue_submit_all_correct_lottie.json");
                        } else {
                            animationView.setImageAssetsFolder("submit_all_correct_lottie/");
                            animationView.setAnimation("submit_all_correct_lottie.json");
                        }
                        animationView.playAnimation();
                    } else if ("NOT_REWARD".equals(rewardType)) {
                        // NOT_REWARD with rewardBean 0 plays the all-correct animation with texts
                        // and reminder hidden; a positive value such as 5 shows "+5" with the
                        // award animation and keeps the description and ok button.
                        int rewardBean = submitResultBean.rewardBean;
                        submitLayout.setVisibility(View.VISIBLE);
                        if (rewardBean == 0) {
                            numberText.setVisibility(View.GONE);
                            describeText.setVisibility(View.GONE);
                            okText.setVisibility(View.INVISIBLE);
                            remindLayout.setVisibility(View.INVISIBLE);
                            if (AppStyleManager.isParentApp()) {
                                animationView.setImageAssetsFolder("yiqixue_submit_all_correct_lottie/");
                                animationView.setAnimation("yiqixue_submit_all_correct_lottie.json");
                            } else {
                                animationView.setImageAssetsFolder("submit_all_correct_lottie/");
                                animationView.setAnimation("submit_all_correct_lottie.json");
                            }
                        } else {
                            numberText.setText("+" + rewardBean);
                            animationView.setImageAssetsFolder("submit_award_lottie/");
                            animationView.setAnimation("submit_award_lottie.json");
                        }
                        animationView.playAnimation();
                    }
                }
            }
        });
    }

    /**
     * Feedback shows only for succeeded or unidentifiable images, and in the parent app only when
     * logged in with a student id.
     */
    private void updateFeedbackVisibility(String state) {
        if ("upload_succeed".equals(state) || "upload_unidentifiable".equals(state)) {
            if (AppStyleManager.isParentApp() && (Utils.isStringEmpty(studentId) || !isLogin)) {
                feedbackText.setVisibility(View.GONE);
            } else {
                feedbackText.setVisibility(View.VISIBLE);
            }
        } else {
            feedbackText.setVisibility(View.GONE);
        }
    }

    /**
     * Ids containing "ocr_f" are reported with an empty keypoint. On success event 77030 carries
     * the original keypoint, and that keypoint is also marked checked on whatever page is current
     * when the callback runs.
     */
    void submitFeedback(String keypoint, String imageUrl, JSONArray array) {
        if (keypoint.contains("ocr_f")) {
            selectedKeypoint = "";
        } else {
            selectedKeypoint = keypoint;
        }
        ApiRequestSender.send(new FeedbackRequest(selectedKeypoint, imageUrl, array.toString()), new RequestCallback() {
            @Override
            public void onFailed(int error, String message) {
                if (OcrResultActivity.this.isFinishing()) {
                    return;
                }
                YQZYToast.getCustomToast("上报失败").show();
            }

            @Override
            public void onSuccess(ApiResponseData responseData) {
                if (OcrResultActivity.this.isFinishing()) {
                    return;
                }
                YQZYToast.getCustomToast("非常感谢你的反馈，我们会持续优化!").show();
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77030, keypoint));
                resultImages.get(currentIndex).checkedMap.put(keypoint, true);
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Maps sheet states to the bottom bar and the more label; every state change logs a statistics
     * event unless isManualScroll is set, and then clears the flag.
     */
    private ScrollLayout.ScrollListener scrollListener = new ScrollLayout.ScrollListener() {
        @Override
        public void onScrollProgressChanged(float progress) {
        }

        @Override
        public void onChildScroll(int position) {

        }

        @Override
        public void onScrollStateChanged(ScrollLayout.ScrollState state) {
            // CLOSED shows "收起" and keeps the bottom bar visible; OPENED shows "查看更多".
            if (state.equals(ScrollLayout.ScrollState.CLOSED)) {
                if (!isManualScroll) {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk", "0");
                }
                bottomLayout.setVisibility(View.VISIBLE);
                moreText.setText("收起");
            } else if (state.equals(ScrollLayout.ScrollState.OPENED)) {
                if (!isManualScroll) {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk", "1");
                }
                bottomLayout.setVisibility(View.VISIBLE);
                moreText.setText("查看更多");
            } else if (state.equals(ScrollLayout.ScrollState.EXIT)) {
                // EXIT hides the overlay and logs how long the sheet was up, measured from
                // showStartTime, whether or not the change was manual.
                if (!isManualScroll) {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk", "1");
                }
                moreText.setText("查看更多");
                transparentView.setVisibility(View.GONE);
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_resultlayer_show", "" + (System.currentTimeMillis() - showStartTime));
            }
            isManualScroll = false;
        }
    };

    /**
     * One-shot guard: set before a programmatic page change and cleared by the first
     * onPageSelected that sees it, which then skips updating currentPage.
     */
    private boolean suppressPageChange = false;

    ViewPager.OnPageChangeListener mathBookPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The card title follows the pager: it shows the pageNum of the selected entry in
            // mathBookPages.
            mathBookIndicator.onPageSelected(position);
            mathBookPageText.setText("第" + mathBookPages.get(position).pageNum + "页答案卡");
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    ViewPager.OnPageChangeListener resultPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Swiping to another image updates currentIndex, feedback visibility and the thumbnail
            // highlight and scrolls the strip to it; currentPage is left alone until the next
            // event 77022.
            currentIndex = position;
            updateFeedbackVisibility(resultImages.get(currentIndex).uploadState);
            uploadAdapter.setSelectedPosition(position);
            thumbnailList.smoothScrollToPosition(position);
            uploadAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    ViewPager.OnPageChangeListener h5PageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Programmatic changes are consumed here; user swipes set currentPage and the
            // one-based indicator, so a swipe to position 3 shows 4/N.
            if (suppressPageChange) {
                suppressPageChange = false;
                return;
            }
            currentPage = position;
            updatePageIndicator(currentPage + 1);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * 上传图片
     */
    void uploadImage(boolean isRetry) {
        // Handles one upload, of images[uploadIndex] or, when isRetry, of
        // images[failedIndexes[retryCount]]. Its callbacks then choose and start the next upload,
        // so only one request runs at a time.
        String url = ServerConfigManager.getInstance().getUploadUrl();
        if (isRetry) {
            uploadIndex = failedIndexes.get(retryCount);
        }
        // Entries in both lists share imageIds, so this lookup yields the same id as
        // images[uploadIndex].imageId.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77013, resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).imageId));
        UploadResourceParams param = new UploadResourceParams();
        // Headers carry app key, the device id as both device-id and session-id, user id, app
        // version, system and protocol.
        HashMap<String, String> map = new HashMap<String, String>(16);
        map.put("appkey", ServerConfigManager.getInstance().getAppKey());
        map.put("device-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        map.put("session-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        map.put("user-id", userId);
        map.put("native-version", Utils.getVersionName(this));
        map.put("sys", "android");
        map.put("protocol", "http");
        param.setHeaders(map);
        param.setmUrl(url);
        param.addStringPair("dtype", "math");
        // dtype is always math; mode follows pictureName.
        param.addStringPair("mode", pictureName.equals("tab_book") ? "P" : "E");
        param.addFilePair("image", images.get(uploadIndex).fileName);
        uploadStartTime = System.currentTimeMillis();
        // inJustDecodeBounds makes decodeFile fill outWidth and outHeight without loading pixels;
        // these and the file length only feed the log lines.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(images.get(uploadIndex).fileName, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        fileSize = new File(images.get(uploadIndex).fileName).length();

        UploadResource.getInstance().getUploadResource(new GetResourcesObserver() {
            @Override
            public void onProgress(int code, String msg) {
                if (OcrResultActivity.this.isFinishing()) {
                    return;
                }
                try {
                    // Each progress callback marks the image going and stores the code as text in
                    // remotePath; code 100 moves it to orc_going, which onBackPressed and tv_again
                    // still treat as busy.
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_going";
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).remotePath = code + "";

                    if (code == 100) {
                        resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_orc_going";
                    }
                    uploadAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    JsonUtils.logException(e);
                }
            }

            @Override
            public void onResourcesCompleted(String s, CompletedResource completedResource) {
                if (OcrResultActivity.this.isFinishing()) {
                    return;
                }
                // The label lets each not-recognized case break out of the try and still reach the
                // shared adapter refresh and next-step code below.
                handle:
                try {
                    // 77015 goes out for every completion, before the response is looked at.
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015, resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).imageId));
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process", "" + (System.currentTimeMillis() - uploadStartTime), "true", imageWidth + "*" + imageHeight, fileSize + "");
                    Gson gson = new Gson();
                    OcrMentalImageDetailBean sBean = gson.fromJson(completedResource.getData(), OcrMentalImageDetailBean.class);
                    // Unparsable or empty data marks both list entries unidentifiable and sends
                    // 77023.
                    if (sBean == null) {
                        updateFeedbackIfCurrent(uploadIndex, "upload_unidentifiable", 0, 0);
                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                        resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_unidentifiable";
                        images.get(uploadIndex).uploadState = "upload_unidentifiable";
                        break handle;
                    }
                    int code = sBean.code;
                    int rotation = resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).rotation;
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_horizontal_vertical", (rotation == 90 || rotation == 270) ? "horizontal" : "vertical", code + "");
                    // The raw response is stored before the code check, so unidentifiable images
                    // keep it too; submitOcrResults still skips them by state.
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).errorMessage = completedResource.getData();
                    int srvType = sBean.srv_type;
                    // A non-zero code is unidentifiable; in pattern "1" the not-recognized dialog
                    // also opens.
                    if (code != 0) {
                        updateFeedbackIfCurrent(uploadIndex, "upload_unidentifiable", 0, 0);
                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                        resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_unidentifiable";
                        images.get(uploadIndex).uploadState = "upload_unidentifiable";
                        if ("1".equals(picturePattern)) {
                            showNotRecognizedDialog();
                        }
                        break handle;
                    }
                    ArrayList<String> keyPoints = new ArrayList<>();
                    ArrayList<String> answerTexts = new ArrayList<>();
                    ArrayList<Integer> indexList = new ArrayList<>();
                    List<OcrMentalImageDetailBean.FormsBean> forms = sBean.forms;
                    String img_url = sBean.img_url;
                    JSONArray array = new JSONArray();
                    // 判定为 0 或 3 的题目计入数量
                    int wrongCount = 0;
                    if (forms != null) {
                        for (int i = 0; i < forms.size(); i++) {
                            String kp = forms.get(i).keypoint;
                            List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers = forms.get(i).answers;
                            JSONObject object = new JSONObject();
                            // Only answers[0] is used: its text enters the analysis object and
                            // answerTexts when its judge is 0 and the text isn't empty.
                            for (int j = 0; j < answers.size(); j++) {
                                if (j == 0) {
                                    if (answers.get(j).judge == 0) {
                                        String text = answers.get(j).text;
                                        if (!Utils.isStringEmpty(text)) {
                                            object.put("text", text);
                                            answerTexts.add(text);
                                        }
                                    }
                                }
                            }
                            int judge = forms.get(i).judge;
                            int question_type = forms.get(i).question_type;
                            // wrongCount counts forms with judge 0 or 3. Forms with judge 0, 3 or
                            // 4 get a keypoint page, a question_type entry and an unchecked flag.
                            // Example: judges [0, 1, 3, 4] give wrongCount 2 and three pages,
                            // built from form indices 0, 2 and 3.
                            if (judge == 0 || judge == 3) {
                                wrongCount += 1;
                            }
                            if (judge == 0 || judge == 4 || judge == 3) {
                                // qid is added for judge 0 or 4 with a non-empty keypoint, never
                                // for judge 3.
                                if (!Utils.isStringEmpty(kp) && judge != 3) {
                                    object.put("qid", kp);
                                }
                                // The page id comes from KeypointUtils.buildKey(i, kp).
                                // Lookups in event 77022 (imagePaths.contains) and event 77029
                                // (the loop over forms) must build the id the same way, or
                                // selections and reports no longer match.
                                keyPoints.add(KeypointUtils.buildKey(i, kp));
                                indexList.add(question_type);
                                // checkedMap is keyed by the raw keypoint, set false for every
                                // form that gets a page.
                                resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).checkedMap.put(kp, false);
                            }
                            // An object enters the analysis array only with text or qid. Example:
                            // a judge 1 form whose first answer has judge 0 and text gives {text};
                            // a judge 1 form whose first answer has judge 1 is dropped.
                            if (!Utils.isStringEmpty(object.optString("text")) || !Utils.isStringEmpty(object.optString("qid"))) {
                                array.put(object);
                            }
                        }
                        // The lists are appended to, not replaced, on the resultImages entry.
                        resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).indexList.addAll(indexList);
                        resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).imagePaths.addAll(keyPoints);
                        resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadedUrls.addAll(answerTexts);
                    }
                    // number 0 is unidentifiable even though the lists above were already filled;
                    // otherwise analysis starts and the feedback button shows succeed.
                    if (sBean.number == 0) {
                        updateFeedbackIfCurrent(uploadIndex, "upload_unidentifiable", 0, 0);
                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                        resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_unidentifiable";
                        images.get(uploadIndex).uploadState = "upload_unidentifiable";
                        break handle;
                    } else {
                        analyzeKeypoints(array, img_url, findImageIndex(resultImages, images.get(uploadIndex).imageId));
                        updateFeedbackIfCurrent(uploadIndex, "upload_succeed", sBean.number, wrongCount);
                        images.get(uploadIndex).errorMessage = completedResource.getData();
                    }
                    // pictureId is set to the imageId so listeners of 77014 can match the bean to
                    // its image.
                    sBean.pictureId = resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).imageId;
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77014, sBean));
                    // Both quality and width on the resultImages entry receive wrongCount. Event
                    // 77041 reads width back and treats 0 as isAllCorrect. The `images` entry
                    // instead gets sBean.number as its quality.
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).quality = wrongCount;
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).width = wrongCount;
                    images.get(uploadIndex).quality = sBean.number;
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_succeed";
                    images.get(uploadIndex).uploadState = "upload_succeed";
                } catch (Exception e) {
                    // Any exception, for example from JSONObject.put or a form without answers,
                    // marks the image unidentifiable and shows the exception text in a toast.
                    e.printStackTrace();
                    updateFeedbackIfCurrent(uploadIndex, "upload_unidentifiable", 0, 0);
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_unidentifiable";
                    images.get(uploadIndex).uploadState = "upload_unidentifiable";
                    YQZYToast.getCustomToast(e.toString()).show();
                }
                // After success or any not-recognized case the strip refreshes and the chain moves
                // on.
                uploadAdapter.notifyDataSetChanged();
                try {
                    // Retry path: advance retryCount and end the batch when it reaches
                    // failedIndexes.size(); otherwise upload the next failed slot.
                    if (isRetry) {
                        retryCount++;
                        if (retryCount == failedIndexes.size()) {
                            onUploadBatchFinished(images);
                            isUploading = false;
                        } else {
                            uploadImage(isRetry);
                        }
                    } else {
                        // Normal path: uploadIndex steps once for each non-pending entry before
                        // the first pending one, which then sets it exactly. Example from
                        // uploadIndex 1 with states [succeed, waiting]: 2, then 1. With nothing
                        // pending it grows past images.size() - 1 and the batch ends.
                        for (int i = 0; i < images.size(); i++) {
                            if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                                uploadIndex = i;
                                break;
                            } else {
                                uploadIndex++;
                            }
                        }
                        if (images.size() < uploadIndex + 1) {
                            onUploadBatchFinished(images);
                            isUploading = false;
                        } else {
                            uploadImage(isRetry);
                        }
                    }
                } catch (Exception e) {
                    JsonUtils.logException(e);
                }
            }

            @Override
            public void onResourcesError(String s, StatusMessage statusMessage) {
                if (OcrResultActivity.this.isFinishing()) {
                    return;
                }
                try {
                    // Failure sends 77015 then 77016 with the imageId and marks both entries
                    // failed; failed images are not pending, so the normal path skips them and the
                    // retry dialog collects them later.
                    updateFeedbackIfCurrent(uploadIndex, "upload_failed", 0, 0);
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015, resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).imageId));
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77016, resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).imageId));
                    resultImages.get(findImageIndex(resultImages, images.get(uploadIndex).imageId)).uploadState = "upload_failed";
                    images.get(uploadIndex).uploadState = "upload_failed";
                    String statusText = statusMessage.getStatusMessage();
                    // "Other exception" logs the throwable's message cut to 150 characters, so a
                    // 200-character message logs its first 150; an empty message logs the status
                    // text. Status code 1003 logs under a separate event name; anything else logs
                    // the status text.
                    if (Utils.isStringEquals(statusText, "Other exception")) {
                        String msg = Utils.getMessageInfoFromThrowable(statusMessage.getException());
                        if (!Utils.isStringEmpty(msg)) {
                            String msgString = "";
                            if (msg.length() > 150) {
                                msgString = msg.substring(0, 150);
                            }
                            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process", "" + (System.currentTimeMillis() - uploadStartTime), "false", imageWidth + "*" + imageHeight, fileSize + "", msg.length() > 150 ? msgString : msg);
                        } else {
                            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process", "" + (System.currentTimeMillis() - uploadStartTime), "false", imageWidth + "*" + imageHeight, fileSize + "", statusMessage.getStatusMessage());
                        }
                    } else if (statusMessage.getStatusCode() == 1003) {
                        StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process_no_network", "" + (System.currentTimeMillis() - uploadStartTime), "false", imageWidth + "*" + imageHeight, fileSize + "", statusMessage.getStatusMessage());
                    } else {
                        StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process", "" + (System.currentTimeMillis() - uploadStartTime), "false", imageWidth + "*" + imageHeight, fileSize + "", statusMessage.getStatusMessage());
                    }
                    uploadAdapter.notifyDataSetChanged();
                    // Same retry or next-image step as after a completion, so a failure never
                    // stops the chain.
                    try {
                        if (isRetry) {
                            retryCount++;
                            if (retryCount == failedIndexes.size()) {
                                onUploadBatchFinished(images);
                                isUploading = false;
                            } else {
                                uploadImage(isRetry);
                            }
                        } else {
                            for (int i = 0; i < images.size(); i++) {
                                if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                                    uploadIndex = i;
                                    break;
                                } else {
                                    uploadIndex++;
                                }
                            }
                            if (images.size() < uploadIndex + 1) {
                                onUploadBatchFinished(images);
                                isUploading = false;
                            } else {
                                uploadImage(isRetry);
                            }
                        }
                    } catch (Exception e) {
                        JsonUtils.logException(e);
                    }
                } catch (Exception e) {
                    JsonUtils.logException(e);
                }
            }

        }, param);
    }

    /**
     * Runs once per batch, whether the normal or the retry chain ends it.
     */
    private void onUploadBatchFinished(ArrayList<Image> images) {
        int failedCount = 0;
        for (int i = 0; i < images.size(); i++) {
            if ("upload_failed".equals(images.get(i).uploadState)) {
                failedCount++;
            }
        }
        // One StringBuilder suffices because at most one branch below appends to it.
        StringBuilder sb = new StringBuilder();
        // false only when every image failed, including an empty list; it decides whether cancel
        // still submits.
        boolean isCanRetry = images.size() != failedCount;
        // Set before the share controls are styled, so share clicks work from now on.
        hasUploadFinished = true;
        if (shareAwardShown) {
            // Pattern "1" styles the share button only when the shown page succeeded; the award
            // reads "+N" with a label chosen by teacher role. Pattern "2" shows the header share
            // and award.
            if ("1".equals(picturePattern) && "upload_succeed".equals(resultImages.get(currentIndex).uploadState)) {
                AppStyleManager.getInstance().setViewBackgroundByRole(shareText, R.drawable.around_corner_blue_stroke, R.drawable.around_corner_red_stroke);
                AppStyleManager.getInstance().setTextColorByRole(shareText);
                if (shareAward != 0) {
                    awardText.setVisibility(View.VISIBLE);
                    awardText.setText(AppStyleManager.isTeacherApp() ? sb.append("园丁豆+").append(shareAward).toString() : sb.append("学豆+").append(shareAward).toString());
                } else {
                    awardText.setVisibility(View.GONE);
                }
            } else if ("2".equals(picturePattern)) {
                shareHeaderText.setVisibility(View.VISIBLE);
                if (shareAward != 0) {
                    awardHeaderText.setVisibility(View.VISIBLE);
                    awardHeaderText.setText(AppStyleManager.isTeacherApp() ? sb.append("园丁豆+").append(shareAward).toString() : sb.append("学豆+").append(shareAward).toString());
                } else {
                    awardHeaderText.setVisibility(View.GONE);
                }
            }
        }
        // A single failed image gets the plain message, no failures submit at once, otherwise the
        // message counts failures. Example: four images with one failure name 1.
        if (images.size() == 1 && failedCount != 0) {
            showRetryDialog(isCanRetry, "上传失败", "照片上传失败了，可以先去检查下网络，再重试");
        } else if (failedCount == 0) {
            submitOcrResults();
        } else {
            showRetryDialog(isCanRetry, "上传失败", "有" + failedCount + "张照片上传失败了，可以先去检查下网络，再重试");
        }
    }

    /**
     * The dialog's "重试" callback retries failed images; its "取消" callback submits the succeeded
     * images unless every image failed.
     */
    private void showRetryDialog(boolean isCanRetry, String title, String msg) {
        CommonDialog.create(this, title, msg, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Retry rebuilds failedIndexes from the "upload_failed" states in images and
                // restarts from retryCount 0.
                if (failedIndexes != null) {
                    failedIndexes.clear();
                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i).uploadState.equals("upload_failed")) {
                            failedIndexes.add(i);
                        }
                    }
                    retryCount = 0;
                    isRetrying = true;
                    uploadImage(isRetrying);
                }
            }
        }, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // With isCanRetry false nothing succeeded, so cancel submits nothing.
                if (isCanRetry) {
                    submitOcrResults();
                }
            }
        }, false, "重试", "取消").show();
    }

    /**
     * Writes "position/total" and greys from the slash to the end: position 3 of 12 gives "3/12"
     * with "/12" grey.
     */
    private void updatePageIndicator(int position) {
        String content = position + "/" + resultImages.get(currentIndex).imagePaths.size();
        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9C9C9C")), String.valueOf(position).length(), content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        indexText.setText(spannableString);

        // Position 1 gives the left arrow its no_icon drawables, and the right too when there is a
        // single page; the last position does so for the right and restores the left; any other
        // position restores both.
        if (position == 1) {
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_no_icon, R.drawable.orc_switch_left_no_icon_yqx);
            if (resultImages.get(currentIndex).imagePaths.size() == 1) {
                AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_no_icon, R.drawable.orc_switch_right_no_icon_yqx);
                return;
            }
        } else if (position == resultImages.get(currentIndex).imagePaths.size()) {
            AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_no_icon, R.drawable.orc_switch_right_no_icon_yqx);
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_icon, R.drawable.orc_switch_left_icon_yqx);
            return;
        } else {
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_icon, R.drawable.orc_switch_left_icon_yqx);
        }
        AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_icon, R.drawable.orc_switch_right_icon_yqx);
    }

    /**
     * Returns the position of the first entry equal to the id, or 0 when the id is null or absent.
     * The local currentPage shadows the field, which this method leaves unchanged.
     */
    public int findKeypointIndex(String selectedKeypoint, ArrayList<String> imagePaths) {
        int currentPage = 0;
        if (selectedKeypoint == null) {
            return currentPage;
        }
        for (int i = 0; i < imagePaths.size(); i++) {
            String key = imagePaths.get(i);
            if (selectedKeypoint.equals(key)) {
                currentPage = i;
                break;
            }
        }
        return currentPage;
    }
}
