/*
 * Teacher-side home screen of the paper recognition feature, built on BaseOcrHomeFragment. Launch
 * arguments read in loadSavedConfig decide whether the header shows a title bar or a back button,
 * and whether the header title layout appears at all. initViews then routes the clicks of its
 * views to this fragment. Taps on the wrong-topic and print-topic entries log a statistics event
 * and open a web page through ComposeSessionManager. Two global events, registered in
 * loadSavedConfig and removed in onDestroy, open the record list or play the guide video.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.view.CustomTextView;
import com.sybelio.library.papercalculaterecognition.view.RelLottieSwitchView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.Utils;

/**
 * 首页老师
 */
public class TeacherOcrHomeFragment extends BaseOcrHomeFragment {

    //播放视频
    private TextView playVideoView;

    //拍照识别
    private RelativeLayout cameraLayout;

    //播放光圈
    private RelLottieSwitchView lottieSwitchView;
    //标题
    private CustomTextView headerCenterTitle;
    //返回
    private CustomTextView headerLeftButton;
    //错题本
    private ConstraintLayout wrongTopicLayout;
    //打印错题集
    private ConstraintLayout printTopicLayout;
    //老师作业过来
    private boolean isTeacherHome = true;
    //是否显示标题
    private boolean showTitle = true;

    @Override
    public int getLayoutId() {
        return R.layout.teacher_take_picture_home_activity;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        playVideoView = view.findViewById(R.id.iv_play_video);
        playVideoView.setOnClickListener(this);
        cameraLayout = view.findViewById(R.id.camera_layout);
        lottieSwitchView = view.findViewById(R.id.animation_view_lottie);
        View titleLayoutView = view.findViewById(R.id.title_view);
        headerCenterTitle =  view.findViewById(R.id.primary_common_header_center_title);
        headerLeftButton = view.findViewById(R.id.common_header_left_button);
        headerLeftButton.setOnClickListener(this);
        lottieSwitchView.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        // The back button only shows when the teacher app hosts this screen away from its home
        // (teacher_home argument false); in every other case the title layout shows instead. Both
        // flags default to true, so they only reflect the arguments if loadSavedConfig has already
        // run.
        if (AppStyleManager.isTeacherApp() && !isTeacherHome){
            headerLeftButton.setVisibility(View.VISIBLE);
            titleLayoutView.setVisibility(View.GONE);
            headerCenterTitle.setVisibility(View.GONE);
        }else {
            titleLayoutView.setVisibility(View.VISIBLE);
            headerLeftButton.setVisibility(View.GONE);
        }
        wrongTopicLayout = view.findViewById(R.id.con_wrong_topic);
        printTopicLayout = view.findViewById(R.id.con_print_topic);
        printTopicLayout.setOnClickListener(this);
        wrongTopicLayout.setOnClickListener(this);
        // A false key_show_title hides the whole header title layout, whatever the branch above
        // chose.
        view.findViewById(R.id.primary_common_header_title_layout).setVisibility(showTitle ? View.VISIBLE : View.GONE);
        super.initViews(view, savedInstanceState);
    }

    @Override
    protected void loadSavedConfig() {
        super.loadSavedConfig();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key keeps the default true, which means teacher home with a visible title.
            isTeacherHome = bundle.getBoolean("teacher_home", true);
            showTitle = bundle.getBoolean("key_show_title", true);
        }
        // These two listeners are removed again in onDestroy, and their event ids are dispatched
        // in onHandleEvent.
        EventCenterManager.addEventListener(77059, this);
        EventCenterManager.addEventListener(77058, this);
    }

    @Override
    public void onConfigApplied() {
        super.onConfigApplied();
    }


    @Override
    public void onClick(View v) {
        // Base handling runs first for every click, and only the two entries below get extra work
        // here.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.con_wrong_topic) {
            StatisticsLogger.logEvent("m_8o2ojuWph8","Btn_WrongTopic_Click");
            // An empty configured URL falls back to the built-in frequentMistakes page path.
            ComposeSessionManager.getInstance().openUrl(getActivity(), Utils.isStringEmpty(getFrequentMistakesUrl()) ? "/resources/apps/student/student-practice/v3.0.0/paper-tool/frequentMistakes.vhtml" : getFrequentMistakesUrl());
        } else if (id == R.id.con_print_topic) {

            // The print entry opens the mistakes book and logs the page-load event with the value
            // "0".
            StatisticsLogger.logEvent("m_8o2ojuWph8","Page_Wrongbook_load","0");
            ComposeSessionManager.getInstance().openUrl(getActivity(), Utils.isStringEmpty(getMistakesBookUrl()) ? "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml" : getMistakesBookUrl());
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in loadSavedConfig, so the event center no longer calls into a
        // destroyed fragment.
        EventCenterManager.deleteEventListener(77059, this);
        EventCenterManager.deleteEventListener(77058, this);
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        super.onHandleEvent(message);
        // 77059 opens the record list and 77058 plays the guide video, through inherited methods;
        // any other id is left to super.
        if (message.mEvent == 77059) {
            openRecordList();
        } else if (message.mEvent == 77058) {
            playGuideVideo();
        }
    }


}
