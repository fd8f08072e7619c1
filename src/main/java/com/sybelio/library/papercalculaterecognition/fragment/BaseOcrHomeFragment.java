/*
 * Home screen of a photo-based checking tool: it shows a config-driven ad banner and starts the
 * camera tool, the record list, the question page or a guide video. Remote config is cached as raw
 * JSON, applied at once from the cache, then refreshed from the network, and its fields are copied
 * into many SharedPreferences keys read elsewhere. The camera entry goes through an optional
 * explanation dialog and a runtime camera permission request. On first use it plays the guide
 * video instead of opening the tool. The shared preference flag
 * "shared_preferences_paper_calculate_guide_example" makes the guide run once. pendingGuideVideo
 * lets a later event 5031 open the tool once the video flow ends.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cloud.permission.library.Action;
import com.cloud.permission.library.MixPermission;
import com.sybelio.library.papercalculaterecognition.MyBaseFragment;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.ConfigRequest;
import com.sybelio.library.papercalculaterecognition.api.ConfigResponse;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.bean.AdList;
import com.sybelio.library.papercalculaterecognition.bean.ConfigBean;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.phototools.activity.RecordActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.TeacherTPToolsActivity;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.view.banner.BannerViewHolder;
import com.sybelio.library.papercalculaterecognition.view.banner.PaperConvenientBanner;
import com.sybelio.library.papercalculaterecognition.view.banner.holder.HolderCreator;
import com.sybelio.library.papercalculaterecognition.view.banner.listener.OnItemClickListener;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import app.common.util.json.JsonUtils;
import support.launch.activity.util.ActivityLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own clicks and to EventCenterManager events; the event listeners are added in
 * onCreateView and must be removed in onDestroy.
 */
public class BaseOcrHomeFragment extends MyBaseFragment implements View.OnClickListener, EventCenterManager.OnHandleEventListener {

    private View rootView;

    private TextView checkQuestionsText;
    private TextView checkRecordText; //检查记录/批改记录
    private PaperConvenientBanner banner;

    /**
     * In-memory copy of the guide preference; every path that acts on it re-reads the preference
     * first, so this copy is only a cache.
     */
    private boolean showGuide;

    /**
     * Raw config JSON cached by the last applyConfig; empty when nothing was ever cached.
     */
    private String configParams;
    /**
     * Intro video address from config; playVideo falls back to a fixed address while this is
     * empty, such as before any config was applied.
     */
    private String introVideoUrl;
    private String mistakesBookUrl;
    private String frequentMistakesUrl;
    /**
     * Set from the config's show_mistakes_book and also written to the "show_mistakes_book"
     * preference.
     */
    public boolean showMistakesBook;
    /**
     * Replaced by each applied config and may become null; banner click positions index into it,
     * so it must stay in the same order as bannerImages.
     */
    private List<AdList> adList = new ArrayList<>();
    /**
     * One image per ad, rebuilt from adList on each applyConfig.
     */
    private ArrayList<String> bannerImages = new ArrayList<>();

    /**
     * Sent as tab_key to the check-questions page; config overwrites it only with a non-empty
     * tab_key.
     */
    private String tabKey = "tab_paper";

    /**
     * Set only when the guide video is played for the first time; cleared by openTeacherTools;
     * event 5031 acts only while it is true.
     */
    private boolean pendingGuideVideo = false; // 标记引导视频播放后是否需要启动相机

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onHandleEvent acts on 5029 and 5031; each id added here has a matching delete in
        // onDestroy.
        EventCenterManager.addEventListener(5029, this);
        EventCenterManager.addEventListener(5030, this);
        EventCenterManager.addEventListener(5031, this);
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Must run before initViews, which applies the cached configParams read here.
        loadSavedConfig();
        initViews(rootView, savedInstanceState);
        AppConfig.entryType = 10;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same three ids added in onCreateView.
        EventCenterManager.deleteEventListener(5029, this);
        EventCenterManager.deleteEventListener(5030, this);
        EventCenterManager.deleteEventListener(5031, this);
    }

    @Override
    public void onClick(View v) {
        // Each view id goes to one action; ids not listed here are ignored.
        int id = v.getId();
        if (id == R.id.iv_camera || id == R.id.orc_icon_remind || id == R.id.animation_view_lottie || id == R.id.camera_layout
        ) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_homepage_info_click", "7+8=100");
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_homepage_shutter_click");
            // A device that reports no cameras gets only a toast, and no permission request is
            // made.
            if (Camera.getNumberOfCameras() == 0) {
                YQZYToast.getCustomToast("该设备没有摄像头").show();
            } else {
                // The explanation dialog appears only while the preference (default true) is set
                // and the permission is missing; otherwise the runtime request is made directly.
                boolean hasPermission = MixPermission.hasPermissions(getActivity(), new String[]{"android.permission.CAMERA"});
                //权限未开启且未弹窗引导点击后进入引导
                if (SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_permission", true)
                        && !hasPermission
                ) {
                    // The dialog's own view carries the message and both buttons; the listeners
                    // get the fragment and the dialog so they can act on both.
                    Dialog dialog = new Dialog(getActivity());
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.common_dialog_layout, null, false);
                    TextView msgText = view.findViewById(R.id.base_custom_alert_dialog_msg_text);
                    Button btnOK = view.findViewById(R.id.base_custom_alert_dialog_positive_button);
                    Button btnCancel = view.findViewById(R.id.base_custom_alert_dialog_negative_button);
                    msgText.setText("我们需要获取相机权限，以便使用相机采集练习图像");
                    btnOK.setText("好的，去开启");
                    btnOK.setOnClickListener(new OpenSettingsClickListener(this, dialog));
                    btnCancel.setText("取消");
                    btnCancel.setOnClickListener(new CancelClickListener(this, dialog));
                    dialog.setContentView(view);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // A transparent window background leaves only the inflated layout's own
                        // drawing visible.
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    dialog.show();
                } else {
                    // Reached when the permission is already held or the explanation preference is
                    // off; the grant result then decides the camera or guide path.
                    requestCameraPermission();
                }
            }
        } else if (R.id.tv_check_questions == id) {
            // The parent app opens the page for the selected child, the other apps for the
            // logged-in user; the id defaults to "" and the page is opened with it anyway.
            String studentId = AppStyleManager.isParentApp()
                    ? SharedPreferencesManager.getString("shared_preferences_set", "yqxUserStudentId", "")
                    : SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
            // With string values these puts are not expected to throw; if one did, the page would
            // still open with the fields put so far.
            JSONObject params = new JSONObject();
            try {
                params.put("tab_key", tabKey);
                params.put("renderType", "workBook");
                params.put("studentId", studentId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ComposeSessionManager.getInstance()
                    .openPage(getActivity(), params.toString());
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_homepage_info_click");
        } else if (R.id.tv_check_record == id) {
            openRecordList();
        } else if (id == R.id.iv_play_video) {
            // Plays the guide video and, on first use only, marks that the tool should open
            // afterwards.
            playGuideVideo();
        } else if (id == R.id.common_header_left_button) {
            // Header back button closes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    }

    /**
     * Empty hook called from applyConfig with the parsed bean after the banner and most
     * preferences are set, but before introVideoUrl and the mistakes-book fields are updated.
     */
    public void onConfigLoaded(ConfigBean config) {

    }

    /**
     * Packs the address, orientation and indicator flag into a Bundle and opens the player through
     * ComposeSessionManager.
     */
    public void playVideo() {
        Bundle bundle = new Bundle();
        bundle.putString("key_play_url", Utils.isStringEmpty(introVideoUrl) ? "http://v.media.example/other/2019619/5d0a18b9b433271bf50527cf.mp4" : introVideoUrl);
        bundle.putInt("key_play_orientation", 1);
        bundle.putBoolean("center_indicate", true);
        ComposeSessionManager.getInstance().open(getActivity(),bundle);
    }

    /**
     * Empty hook called as the last step of applyConfig, when every field and preference from the
     * config is set.
     */
    public void onConfigApplied() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.take_picture_home_activity;
    }

    /**
     * Event 5029 always starts a camera permission request; event 5031 does so only while
     * pendingGuideVideo is set; any other event is ignored.
     */
    public void onHandleEvent(EventCenterManager.EventMessage event) {
        if (event.mEvent == 5029) {
            MixPermission.with(this).runtime()
                    .permission(new String[]{"android.permission.CAMERA"})
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            // Opening the tool here skips the guide, so the guide flag is cleared
                            // next and the video is not offered again.
                            openTeacherTools();
                            SharedPreferencesManager.putBoolean(
                                    "shared_preferences_set",
                                    "shared_preferences_paper_calculate_guide_example",
                                    false
                            );
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            // A denial shows the settings guidance dialog and leaves the flag
                            // unchanged.
                            showCameraDeniedDialog();
                        }
                    })
                    .start();
        } else if (event.mEvent == 5031 && pendingGuideVideo) {
            MixPermission.with(this).runtime()
                    .permission(new String[]{"android.permission.CAMERA"})
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            // openTeacherTools also clears pendingGuideVideo, so a repeated 5031
                            // does nothing.
                            openTeacherTools();
                            pendingGuideVideo = false;
                            SharedPreferencesManager.putBoolean(
                                    "shared_preferences_set",
                                    "shared_preferences_paper_calculate_guide_example",
                                    false
                            );
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            showCameraDeniedDialog();
                        }
                    })
                    .start();
        }
    }

    /* 从本地缓存读取配置(initViews()之前调用) */
    protected void loadSavedConfig() {
        // An empty string means no cached config, and initViews then skips the immediate
        // applyConfig.
        configParams = SharedPreferencesManager.getString("shared_preferences_set", "shared_preferences_paper_config_params", "");
        // Defaults to true, so a fresh install shows the guide on its first camera entry.
        showGuide = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_example", true);
    }

    /* 初始化视图并加载配置 */
    protected void initViews(View parent, Bundle savedInstanceState) {
        checkQuestionsText = parent.findViewById(R.id.tv_check_questions);
        TextView checkCameraname = parent.findViewById(R.id.tv_name_camera);
        checkRecordText = parent.findViewById(R.id.tv_check_record);

        // Student apps label the record entry as a check record, other apps as a grading record.
        checkRecordText.setText(AppStyleManager.isStudentApp() ? "检查记录" : "批改记录");
        banner = parent.findViewById(R.id.banner_layout);
        // Posted to the view's queue so it runs after the current layout pass. Height keeps a
        // 660:120 ratio to the screen width less 15dp per side; for example, a 1080px-wide screen
        // at density 3 gives 1080 - 90 = 990 wide and 990 * 120 / 660 = 180px high. The cast
        // requires the banner's parent to be a LinearLayout.
        banner.post(new Runnable() {
            @Override
            public void run() {
                int parentWidth = getResources().getDisplayMetrics().widthPixels - (2 * Utils.dip2px(15));
                int mainBannerHeight = parentWidth * 120 / 660;
                LinearLayout.LayoutParams vpLP = (LinearLayout.LayoutParams) banner.getLayoutParams();
                vpLP.height = mainBannerHeight;
                banner.setLayoutParams(vpLP);
            }
        });

        checkQuestionsText.setOnClickListener(this);
        checkRecordText.setOnClickListener(this);
        StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_homepage", "1.6.20.2025==417");

        // The cached config fills the banner at once; fetchConfig then replaces it when the
        // network reply arrives.
        if (!Utils.isStringEmpty(configParams)) {
            applyConfig(configParams);
        }
        fetchConfig();
    }

    /**
     * When the config closed the entrance, a parent download address exists, and this is the
     * student app, opens the download page instead of the tool. Both preferences are written by
     * applyConfig.
     */
    protected void openTeacherTools() {
        pendingGuideVideo = false;
        boolean closeEntrance = SharedPreferencesManager.getBoolean("shared_preferences_set", "close_entrance", false);
        String parentDownloadUrl = SharedPreferencesManager.getString("shared_preferences_set", "parent_download_url", "");
        if (closeEntrance && !Utils.isStringEmpty(parentDownloadUrl) && AppStyleManager.isStudentApp()) {
            ComposeSessionManager.getInstance().openDownloadPage(getActivity(),parentDownloadUrl);
        } else {
            Intent intent = new Intent(getActivity(), TeacherTPToolsActivity.class);
            intent.putExtra("number", 10);
            intent.putExtra("homeWorkType", "takePictureTools");
            ActivityLauncher.start(getActivity(),intent);
        }
    }

    /**
     * Grant leads to the guide or the tool; denial leads to the guidance dialog.
     */
    final void requestCameraPermission() {
        MixPermission.with(getContext()).runtime()
                .permission(new String[]{"android.permission.CAMERA"})
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        startCameraOrGuide();
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        showCameraDeniedDialog();
                    }
                })
                .start();
    }

    /**
     * Re-reads the preference because the event handlers and playGuideVideo may have cleared it.
     * On first use it clears the flag before playing, so the guide plays once, and sets
     * pendingGuideVideo so that a later event 5031 opens the tool.
     */
    private void startCameraOrGuide() {
        showGuide = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_example", true);
        if (showGuide) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_guide", "ocr_tool_btn");
            SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_example", false);
            playVideo();
            pendingGuideVideo = true;
            StatisticsLogger.logEvent("m_8o2ojuWph8", "page_guide_video", "ocr_tool");
        } else {
            openTeacherTools();
        }
    }

    /**
     * Asynchronous request; both callbacks return early once the fragment is detached so no view
     * is touched. A failure leaves the cached config in place, and only a ConfigResponse with
     * non-empty JSON is applied.
     */
    public void fetchConfig() {
        ConfigRequest request = new ConfigRequest();
        ApiRequestSender.send(request, new RequestCallback() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onSuccess(ApiResponseData data) {
                if (!isAdded()) {
                    return;
                }
                if (data instanceof ConfigResponse) {
                    String configJson = ((ConfigResponse) data).getConfigJson();
                    if (!Utils.isStringEmpty(configJson)) {
                        applyConfig(configJson);
                    }
                }
            }
        });
    }

    private void applyConfig(String configJson) {
        // The raw string is stored before parsing, so the cache holds whatever was last given,
        // even text that fails to parse.
        SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_paper_config_params", configJson);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return;
        }
        //ocr拍照识别配置
        String ocrMentalConfig = jsonObject.optString("ocr_mental_config");
        if (!Utils.isStringEmpty(ocrMentalConfig)) {
            ConfigBean ocrMentalConfigBean = JsonUtils.fromJson(ocrMentalConfig, ConfigBean.class);
            if (null != ocrMentalConfigBean) {
                // Auto-turning is stopped and the image list is emptied before the pages are
                // rebuilt from the new ad list.
                bannerImages.clear();
                banner.stopTurning();

                // A null list hides the banner without calling showBanner; an empty list hides it,
                // and showBanner then hides it again.
                adList = ocrMentalConfigBean.ad_list;
                if (adList != null) {
                    if (adList.size() == 0) {
                        banner.setVisibility(View.INVISIBLE);
                    } else {
                        banner.setVisibility(View.VISIBLE);
                        for (int i = 0; i < adList.size(); i++) {
                            // Images are added in ad order, so a banner position equals the
                            // matching adList index.
                            bannerImages.add(adList.get(i).img);
                        }
                    }
                    showBanner(bannerImages);
                } else {
                    banner.setVisibility(View.INVISIBLE);
                }
                String curTabKey = ocrMentalConfigBean.tab_key;
                // The field and the preference keep the previous value when the config has no
                // tab_key.
                if(!Utils.isStringEmpty(curTabKey)) {
                    tabKey = curTabKey;
                }
                // Written even when tab_key was empty, then holding the previous or default value.
                SharedPreferencesManager.putString("shared_preferences_set", "show_orc_picture_name", tabKey);
                // A width of 0 leaves the previously stored maximum width unchanged.
                if (ocrMentalConfigBean.image_width != 0) {
                    SharedPreferencesManager.putInt("shared_preferences_set", "shared_preferences_max_width_for_compress", ocrMentalConfigBean.image_width);
                }
                // Quality is scaled to a whole percentage, truncated by the cast; for example, 0.5
                // is stored as 50.
                SharedPreferencesManager.putInt("shared_preferences_set", "shared_preferences_factor_for_compress", (int) (ocrMentalConfigBean.image_quality * 100));
                // The fields from here on are stored unconditionally, so missing fields overwrite
                // older values with the bean's defaults.
                SharedPreferencesManager.putInt("shared_preferences_set", "shared_preferences_factor_for_bright", ocrMentalConfigBean.image_bright_th);
                SharedPreferencesManager.putInt("shared_preferences_set", "shared_preferences_factor_for_dark", ocrMentalConfigBean.image_dark_th);
                SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_factor_for_clear", ocrMentalConfigBean.image_clear_th);
                SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_yqx_remind", ocrMentalConfigBean.show_parent_link);
                SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_paper_yqx_remind_text", ocrMentalConfigBean.parent_link_text);
                SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_paper_yqx_remind_url", ocrMentalConfigBean.parent_link_url);
                SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_yqx_remind_math_book", ocrMentalConfigBean.active_or_buy_book);
                SharedPreferencesManager.putString("shared_preferences_set", "/resources/apps/hwh5/homework-apps/student-app-exam/v2.5.0/paper-tool/support.vhtml", ocrMentalConfigBean.support_url);
                SharedPreferencesManager.putString("shared_preferences_set", "/resources/apps/student/student-practice/v3.0.0/paper-tool/indexPhoto.vhtml", ocrMentalConfigBean.answer_and_analysis_url);
                onConfigLoaded(ocrMentalConfigBean);
                introVideoUrl = ocrMentalConfigBean.introduction_video_url;
                SharedPreferencesManager.putInt("shared_preferences_set", "shared_preferences_share_award", ocrMentalConfigBean.share_reward_integral_num);
                //是否显示积分奖励文本，以及内容
                SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_share_award_show", ocrMentalConfigBean.show_share_entrance);
                //分享渠道
                ArrayList<String> channels = ocrMentalConfigBean.share_channels;
                // Each channel is followed by a comma, so ["a","b"] is stored as "a,b," and a null
                // or empty list is stored as "".
                StringBuffer sb = new StringBuffer();
                if (channels != null && channels.size() > 0) {
                    for (int i = 0; i < channels.size(); i++) {
                        sb.append(channels.get(i));
                        sb.append(",");
                    }
                }
                SharedPreferencesManager.putString("shared_preferences_set", "shared_preferences_share_channel", sb.toString());
                // These two values are read back by openTeacherTools.
                SharedPreferencesManager.putString("shared_preferences_set", "parent_download_url", ocrMentalConfigBean.parent_download_url);
                SharedPreferencesManager.putBoolean("shared_preferences_set", "close_entrance", ocrMentalConfigBean.close_entrance);
                showMistakesBook = ocrMentalConfigBean.show_mistakes_book;
                SharedPreferencesManager.putBoolean("shared_preferences_set", "show_mistakes_book", showMistakesBook);
                mistakesBookUrl = ocrMentalConfigBean.mistakes_book;
                frequentMistakesUrl = ocrMentalConfigBean.frequent_mistakes;
                SharedPreferencesManager.putString("shared_preferences_set", "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml", mistakesBookUrl);
                onConfigApplied();
            }
        }

    }

    //相机权限未打开，去提示开启
    private void showCameraDeniedDialog() {
        // Nothing is shown once the fragment has no activity. One phone brand gets the
        // single-method message and GuideDialogClickListener; all others get the two-method
        // message and CameraDenyClickListener.
        if (getActivity() != null) {
            if (DeviceInfoManager.getDeviceInfo().getPhoneBrand().equals("Xiaomi")) {
                Dialog dialog = new Dialog(getActivity());
                View view = LayoutInflater.from(getContext()).inflate(R.layout.common_single_dialog_layout, null, false);
                TextView titleText = view.findViewById(R.id.base_alert_title_text);
                TextView msgText = view.findViewById(R.id.base_custom_alert_dialog_msg_text);
                Button btnOK = view.findViewById(R.id.base_custom_alert_dialog_positive_button);
                titleText.setText("没有相机权限");
                msgText.setText("请在手机的【设置】-【应用】-【示例应用】-【权限管理】中，点击允许相机权限");
                btnOK.setText("我知道了");
                btnOK.setOnClickListener(new GuideDialogClickListener(this, dialog));
                dialog.setContentView(view);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
            } else {
                Dialog dialog = new Dialog(getActivity());
                View view = LayoutInflater.from(getContext()).inflate(R.layout.common_single_dialog_layout, null, false);
                TextView titleText = view.findViewById(R.id.base_alert_title_text);
                TextView msgText = view.findViewById(R.id.base_custom_alert_dialog_msg_text);
                Button btnOK = view.findViewById(R.id.base_custom_alert_dialog_positive_button);
                titleText.setText("没有相机权限");
                msgText.setText("请尝试以下方法开启：\n \n方法一：手机的【设置】-【应用】-【示例应用】-【权限管理】中，点击允许相机权限\n \n方法二：【360卫士】-【软件管理】-【权限管理】中，允许示例应用获取相机权限");
                btnOK.setText("我知道了");
                btnOK.setOnClickListener(new CameraDenyClickListener(this, dialog));
                dialog.setContentView(view);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
            }
        }
    }

    /**
     * 点击banner进入营销文案页面
     *
     * @param banners
     */
    public void showBanner(ArrayList<String> banners) {
        // A null or empty list stops turning and hides the banner before any other check.
        if (banners == null || banners.size() == 0) {
            banner.stopTurning();
            banner.setVisibility(View.INVISIBLE);
            return;
        } else {
            banner.setVisibility(View.VISIBLE);
        }
        final Activity activity = getActivity();
        // Pages are not built for a missing or finishing activity, though visibility was already
        // set above.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (null == banner) {
            return;
        }
        // A single page turns off manual paging and looping; two or more turn both on.
        if (banners.size() == 1) {
            banner.setManualPageable(false);
            banner.setCanLoop(false);
        } else {
            banner.setManualPageable(true);
            banner.setCanLoop(true);
        }
        // Page holders come from BannerViewHolder, and the two drawables are the normal and
        // focused indicator dots.
        banner.setPages(new HolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerViewHolder();
            }
        },
                banners, -1).setPageIndicator
                (new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused}).
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Position indexes adList, which relies on banners having been built from
                        // adList in the same order; ads without a url do nothing on click.
                        if (!Utils.isStringEmpty(adList.get(position).url)) {
                            ComposeSessionManager.getInstance()
                                    .openUrl(getActivity(),adList.get(position).url);
                        }
                    }
                });
    }

    protected void openRecordList(){
        // Opens the record list and logs the click after starting it.
        Intent intent = new Intent(getActivity(), RecordActivity.class);
        ActivityLauncher.start(getActivity(),intent);
        StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_homepage_result_list_click");
    }

    /**
     * Null until a config carrying frequent_mistakes has been applied.
     */
    public String getFrequentMistakesUrl() {
        return frequentMistakesUrl;
    }

    /**
     * Null until a config carrying mistakes_book has been applied; the same value is also stored
     * in a preference.
     */
    public String getMistakesBookUrl() {
        return mistakesBookUrl;
    }

    /**
     * Always plays the video, but only while the guide flag is still set does it clear the flag
     * and set pendingGuideVideo, so only a first viewing leads to the tool through event 5031.
     */
    protected void playGuideVideo(){
        showGuide = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_example", true);
        if(showGuide){
            SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_example", false);
            pendingGuideVideo = true; // 引导视频结束后需打开拍照工具
        }
        playVideo();
        StatisticsLogger.logEvent("m_8o2ojuWph8","page_guide_video","home");
    }
}
