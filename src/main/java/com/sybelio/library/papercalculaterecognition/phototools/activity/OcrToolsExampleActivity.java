/*
 * Shows a guide screen before the first photo: a camera preview, an example image sized to a fixed
 * aspect ratio, and a bouncing reminder image above the shutter. Tapping the shutter area hides
 * the bubbles and reminder and starts a ValueAnimator driven by ToolsExampleAnimationListener.
 * startScanAnimation sweeps a scan image down over the camera view and, when it ends, opens the
 * composition example or the result example depending on the "load_params" extra, then finishes.
 * The animation field is shared by the reminder and scan animations, so whichever started last is
 * the one held. onResume shows a permission dialog if starting the camera view throws, and back
 * navigation may open another screen before finishing.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.wonderkiln.camerakit.CameraView;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.CompositionExampleActivity;
import com.sybelio.library.papercalculaterecognition.activity.TakePictureActivity;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;

public class OcrToolsExampleActivity extends MyBaseActivity implements View.OnClickListener {

    View guideLayout;
    private ImageView backButton;
    private CameraView cameraView;
    private RelativeLayout contentLayout, bottomLayout;
    private int screenHeight;
    ImageView image;
    private ImageView remindImage;
    /**
     * Only the ratio 826/616 is used, to derive the content height from its width in onCreate.
     */
    private int exampleWidth = 616;
    private int exampleHeight = 826;
    private ImageView scanPhoto;
    /**
     * Holds either the reminder animation or the scan animation; startScanAnimation overwrites it.
     */
    private TranslateAnimation animation;
    private ImageView bubbleIcon1;
    private ImageView bubbleIcon2;
    private ImageView bubbleIcon3;
    private TextView titleView;
    RelativeLayout.LayoutParams imageLayoutParams;
    private String loadParams;
    TextView correctView;

    @Override
    public void onClick(View v) {
        // Logs the click, hides all three bubbles, and stops the reminder only when it is still
        // visible, so a second tap skips that cleanup.
        if (R.id.fl_layout == v.getId()) {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_guidepage_shutter_click");
            bubbleIcon2.setVisibility(View.GONE);
            bubbleIcon1.setVisibility(View.GONE);
            bubbleIcon3.setVisibility(View.GONE);
            if (null != animation && remindImage.getVisibility() == View.VISIBLE) {
                animation.cancel();
                remindImage.setAnimation(null);
                animation = null;
                remindImage.animate().cancel();
                remindImage.setVisibility(View.GONE);
            }
            // Counts from 23dp in pixels down to 0 over 500 ms; the update listener is attached
            // after start() is called.
            ValueAnimator animator = ValueAnimator.ofInt(Utils.dip2px(23), 0).setDuration(500);
            animator.start();
            animator.addUpdateListener(new ToolsExampleAnimationListener(this, animator));
        }
        if (R.id.iv_back == v.getId()) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception here leads to a dialog instead of a crash; the dialog's callback
            // decides what happens next.
            cameraView.e();
        } catch (Exception e) {
            e.printStackTrace();
            ConfirmCallback callback;
            String message;
            String title = "没有相机权限";
            // One phone brand gets a single set of steps and the back-style callback; every other
            // brand gets two alternative methods and the exit-style callback.
            if (DeviceInfoManager.getDeviceInfo().getPhoneBrand().equals("Xiaomi")) {
                callback = new ToolsExampleBackListener(this);
                message = "请在手机的【设置】-【应用】-【一起作业】-【权限管理】中，点击允许相机权限";
            } else {
                callback = new ToolsExampleExitListener(this);
                message = "请尝试以下方法开启：\n\n方法一：手机的【设置】-【应用】-【一起作业】-【权限管理】中，点击允许相机权限\n\n方法二：【360卫士】-【软件管理】-【权限管理】中，允许一起作业获取相机权限";
            }
            CommonDialog.create(this, title, message, callback, false, "我知道了").show();
        }
    }

    /**
     * Moves the reminder 30 px up and back, 500 ms each way, repeating without end until the
     * shutter tap cancels it.
     */
    private void startRemindAnimation() {
        animation = new TranslateAnimation(0, 0, 0, -30);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(500);
        animation.setRepeatCount(TranslateAnimation.INFINITE);
        remindImage.setAnimation(animation);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 65dp at density 2.75 gives
     * 178.75 + 0.5, so 179.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public void startScanAnimation() {
        scanPhoto.setVisibility(View.VISIBLE);
        // The extra 40 px carries the scan image fully past the camera view's bottom edge.
        animation = new TranslateAnimation(0, 0, 0, cameraView.getHeight() + 40);
        animation.setDuration(1000);
        scanPhoto.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the exact "stuOcrComposition" value opens the composition example; any
                // other value, including null, opens the result example with load_params
                // forwarded.
                if (Utils.isStringEquals(loadParams, "stuOcrComposition")) {
                    startActivity(new Intent(OcrToolsExampleActivity.this, CompositionExampleActivity.class));
                } else  {
                    Intent intent = new Intent(OcrToolsExampleActivity.this, OcrToolsExampleResultActivity.class);
                    intent.putExtra("load_params", loadParams);
                    startActivity(intent);
                }
                // Finishing here removes the guide from the back stack once the next screen is
                // started.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only when no load_params was given does back navigation open another screen, and only in
        // the student app; otherwise it just finishes.
        if (Utils.isStringEmpty(loadParams)) {
            boolean closeEntrance = SharedPreferencesManager.getBoolean("shared_preferences_set", "close_entrance", false);
            String parentDownloadUrl = SharedPreferencesManager.getString("shared_preferences_set", "parent_download_url", "");
            if (AppStyleManager.isStudentApp()) {
                // The download page is opened only when the close_entrance flag is set and a
                // non-empty parent download URL is stored; otherwise the photo screen opens.
                if (closeEntrance && !Utils.isStringEmpty(parentDownloadUrl)) {
                    ComposeSessionManager.getInstance().openDownloadPage(this, parentDownloadUrl);
                } else {
                    startActivity(new Intent(this, TakePictureActivity.class));
                }
            }
        }
        finish();

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orc_tool_example_layout);
        if (getIntent() != null) {
            loadParams = getIntent().getStringExtra("load_params");
        }
        titleView = findViewById(R.id.primary_common_header_center_title);
        bubbleIcon3 = (ImageView) findViewById(R.id.iv_bubble_icon3);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        remindImage = (ImageView) findViewById(R.id.iv_remind_animation);
        image = (ImageView) findViewById(R.id.iv_image);
        // Composition mode swaps the example image, shows the third bubble and sets its own title;
        // other modes keep the layout defaults.
        if (Utils.isStringEquals(loadParams, "stuOcrComposition")) {
            image.setImageDrawable(getResources().getDrawable(R.drawable.tool_example_drawable3));
            bubbleIcon3.setVisibility(View.VISIBLE);
            titleView.setText("语文习作智能拍照批改");
        }
        imageLayoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        bubbleIcon1 = (ImageView) findViewById(R.id.iv_bubble_icon1);
        bubbleIcon2 = (ImageView) findViewById(R.id.iv_bubble_icon2);
        guideLayout = findViewById(R.id.fl_layout);
        backButton = (ImageView) findViewById(R.id.iv_back);
        scanPhoto = (ImageView) findViewById(R.id.iv_paper_scan_photo);
        AppStyleManager.getInstance().setViewBackgroundByRole(scanPhoto, R.drawable.img_common_papr_camera_scan,
                R.drawable.img_common_papr_camera_scan_yqx);
        ImageView takePicture = (ImageView) findViewById(R.id.iv_take_picture);
        AppStyleManager.getInstance().setViewBackgroundByRole(guideLayout, R.drawable.circle_blue, R.drawable.circle_red);
        AppStyleManager.getInstance().setViewBackgroundByRole(takePicture, R.drawable.selector_take_pic_bg, R.drawable.selector_take_pic_bg_yqx);
        correctView = (TextView) findViewById(R.id.tv_correct);
        contentLayout = (RelativeLayout) findViewById(R.id.rel_content);
        bottomLayout = (RelativeLayout) findViewById(R.id.rel_bottom);
        guideLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        // Posted so it runs after layout, when the content's width and screen position are known.
        contentLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                int[] location = new int[2];
                contentLayout.getLocationOnScreen(location);
                int locationY = location[1];
                float contentWidth = contentLayout.getWidth();
                // For example, a width of 1080 gives 826 / 616 × 1080 ≈ 1448; with y = 200 on a
                // 2000 px screen, 1648 fits, so 1448 is kept.
                int height = (int) (exampleHeight * 1.0f / exampleWidth * contentWidth);
                // If the content would pass the screen bottom, height cancels out and the layout height
                // becomes screenHeight − y − 200dp. For example, 2000 − 200 − 550 gives 1250.
                if (screenHeight < height + locationY) {
                    layoutParams.height = height - Utils.dip2px(200f) - height - locationY + screenHeight;
                } else {
                    layoutParams.height = height;
                }
                contentLayout.setLayoutParams(layoutParams);
            }
        });
        // Positions the reminder from the bottom bar's height, which is only known after layout.
        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) remindImage.getLayoutParams();
                int lineHeight = bottomLayout.getHeight();
                int remindImageHeight = dpToPx(65f);
                // Bottom margin is −(bar/2 − image/2) + 30, e.g. a 300 px bar and a 195 px image
                // give −(150 − 97) + 30 = −23.
                layoutParams.setMargins(0, 0, 0, -(lineHeight / 2 - remindImageHeight / 2) + 30);
                remindImage.setLayoutParams(layoutParams);
                startRemindAnimation();
                int height = bottomLayout.getHeight();
                // The listener stays registered while the bar's height is 0, so each such pass
                // repeats the margin and restarts the reminder animation.
                if (height != 0) {
                    bottomLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        bottomLayout.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        StatisticsLogger.logEvent("m_8o2ojuWph8", "page_guidepage");


    }

    @Override
    protected void onPause() {
        cameraView.f();
        super.onPause();
    }


}
