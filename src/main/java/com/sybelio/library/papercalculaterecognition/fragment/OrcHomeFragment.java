/*
 * Binds click handling for the camera, video, animation and two share views, and shows the share
 * buttons described by the loaded config. onConfigLoaded fills the parent and teacher buttons and
 * sets a reward flag for each role that has reward text. onClick builds a share bundle from the
 * matching config entry and marks that role as shared. When event 5030 arrives, onHandleEvent
 * grants a reward for a role only if that role is shared and still reward-flagged and the fragment
 * is visible. It then clears the flag so the reward is granted once. onResume clears the shared
 * flags, so only a share clicked since the latest resume can earn a reward.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelio.config.BaseAppInfoConfig;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.ConfigBean;
import com.sybelio.library.papercalculaterecognition.bean.RecommendInfoBean;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.RewardManager;
import com.sybelio.library.papercalculaterecognition.view.CustomTextView;
import com.sybelio.library.papercalculaterecognition.view.RelLottieSwitchView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

import java.util.ArrayList;

public class OrcHomeFragment extends BaseOcrHomeFragment {

    private ImageView playVideoView;

    private RelLottieSwitchView animationView;
    private FrameLayout shareParentLayout;
    private FrameLayout shareTeacherLayout;
    private TextView shareParentText;
    private TextView awardParentText;
    private TextView shareTeacherText;
    private TextView awardTeacherText;
    private RelativeLayout cameraLayout;
    private ArrayList<RecommendInfoBean> recommendList;
    /**
     * Stays false unless loadSavedConfig finds arguments. It decides which header is shown in
     * initViews.
     */
    private boolean teacherHome;
    // 标注是否已分享
    private boolean parentShared = false, teacherShared = false;
    // 标注分享回调有奖励
    private boolean parentRewardShown = false, teacherRewardShown = false;
    private CustomTextView headerLeftButton;

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        cameraLayout = v.findViewById(R.id.camera_layout);
        animationView = v.findViewById(R.id.animation_view_lottie);
        LinearLayout recommendLayout = v.findViewById(R.id.ll_recommend);
        shareParentLayout = v.findViewById(R.id.fl_share_parent);
        shareTeacherLayout = v.findViewById(R.id.fl_share_teacher);
        shareParentText = v.findViewById(R.id.tv_share_parent);
        awardParentText = v.findViewById(R.id.tv_award_parent);
        shareTeacherText = v.findViewById(R.id.tv_share_teacher);
        awardTeacherText = v.findViewById(R.id.tv_award_teacher);
        playVideoView = v.findViewById(R.id.iv_play_video);
        playVideoView.setOnClickListener(this);

        shareParentLayout.setOnClickListener(this);
        shareTeacherLayout.setOnClickListener(this);
        animationView.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        View titleView = v.findViewById(R.id.title_view);
        headerLeftButton = v.findViewById(R.id.common_header_left_button);
        headerLeftButton.setOnClickListener(this);
        // The superclass setup runs only after this class's views are bound and their listeners
        // set.
        super.initViews(v, savedInstanceState);
        // The left header button replaces the title only in the new style and outside teacher
        // mode. In every other case the title is shown.
        if (AppStyleManager.isNewStyle() && !teacherHome) {
            headerLeftButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            headerLeftButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigLoaded(ConfigBean config) {
        super.onConfigLoaded(config);
        // The list is kept so that onClick can read the share details later.
        recommendList = config.recommend_button_list;
        // With no entries, neither share layout is made visible by this method.
        if (recommendList == null || recommendList.size() <= 0) {
            return;
        }
        for (int i = 0; i < recommendList.size(); i++) {
            RecommendInfoBean recommend = recommendList.get(i);
            if (recommend == null) {
                continue;
            }
            // Each entry is matched by type. If several entries share a type, the last one's text
            // and reward settings stay in effect.
            if ("parent".equals(recommend.button_type)) {
                shareParentLayout.setVisibility(View.VISIBLE);
                if (!Utils.isStringEmpty(recommend.button_text)) {
                    shareParentText.setText(recommend.button_text);
                }
                if (Utils.isStringEmpty(recommend.reward_text)) {
                    awardParentText.setVisibility(View.GONE);
                } else {
                    // This flag both adds the toast text to the share bundle and permits the
                    // reward when event 5030 arrives.
                    parentRewardShown = true;
                    awardParentText.setVisibility(View.VISIBLE);
                    awardParentText.setText(recommend.reward_text);
                }
            }
            if ("teacher".equals(recommend.button_type)) {
                shareTeacherLayout.setVisibility(View.VISIBLE);
                if (!Utils.isStringEmpty(recommend.button_text)) {
                    shareTeacherText.setText(recommend.button_text);
                }
                if (Utils.isStringEmpty(recommend.reward_text)) {
                    awardTeacherText.setVisibility(View.GONE);
                } else {
                    teacherRewardShown = true;
                    awardTeacherText.setVisibility(View.VISIBLE);
                    awardTeacherText.setText(recommend.reward_text);
                }
            }
        }
    }

    @Override
    protected void loadSavedConfig() {
        super.loadSavedConfig();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // If arguments exist but lack the key, this defaults to true.
            teacherHome = bundle.getBoolean("teacher_home", true);
        }
    }

    @Override
    public void onClick(View v) {
        // The superclass handles every click first. Ids other than the two share layouts return
        // without sharing.
        super.onClick(v);
        int id = v.getId();
        Bundle bundle;
        if (id == R.id.fl_share_parent) {
            bundle = new Bundle();
            // putString overwrites existing keys, so the last matching entry wins. With no
            // matching entry, the share starts with a bundle that holds no keys.
            if (recommendList != null && recommendList.size() > 0) {
                for (int i = 0; i < recommendList.size(); i++) {
                    RecommendInfoBean recommend = recommendList.get(i);
                    if (recommend != null && "parent".equals(recommend.button_type)) {
                        bundle.putString("title", recommend.share_title);
                        bundle.putString("content", recommend.share_content);
                        // The host prefix is joined directly to the entry's share_url and then
                        // passed through changeWebviewHost.
                        bundle.putString("url", Utils.changeWebviewHost(BaseAppInfoConfig.getHost() + recommend.share_url));
                        // The toast text is included only while the reward is still pending for
                        // this role.
                        if (parentRewardShown) {
                            bundle.putString("desc", recommend.toast_text);
                        }
                        bundle.putString("key_share_from", "photo_correction_tool_share");
                    }
                }
            }
            // This marks the share for the reward check in onHandleEvent. onResume clears the
            // mark.
            parentShared = true;
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_share", "parent");
        } else if (id == R.id.fl_share_teacher) {
            bundle = new Bundle();
            if (recommendList != null && recommendList.size() > 0) {
                for (int i = 0; i < recommendList.size(); i++) {
                    RecommendInfoBean recommend = recommendList.get(i);
                    if (recommend != null && "teacher".equals(recommend.button_type)) {
                        bundle.putString("title", recommend.share_title);
                        bundle.putString("content", recommend.share_content);
                        bundle.putString("url", Utils.changeWebviewHost(BaseAppInfoConfig.getHost() + recommend.share_url));
                        if (teacherRewardShown) {
                            bundle.putString("desc", recommend.toast_text);
                        }
                        bundle.putString("key_share_from", "photo_correction_tool_share");
                    }
                }
            }
            teacherShared = true;
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_share", "teacher");
        } else {
            return;
        }
        ComposeSessionManager.getInstance().share(getActivity(), bundle);
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        super.onHandleEvent(message);
        switch (message.mEvent) {
            case 5030:
                // All three conditions must hold for each role. Clearing the flag afterwards hides
                // the reward text and stops a second reward.
                if (parentShared && parentRewardShown && isVisible()) {  // 家长分享有奖励
                    RewardManager.onShareRewarded(true);
                    awardParentText.setVisibility(View.GONE);
                    parentRewardShown = false;
                }
                if (teacherShared && teacherRewardShown && isVisible()) {  // 老师分享有奖励
                    RewardManager.onShareRewarded(false);
                    awardTeacherText.setVisibility(View.GONE);
                    teacherRewardShown = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the shared flags are reset. The reward flags stay as they are until a reward is
        // granted or the config is reloaded.
        parentShared = false;
        teacherShared = false;
    }

}
