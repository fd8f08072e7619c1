/*
 * Runs a full-screen camera screen that gathers up to AppConfig.maxImages photos, from the shutter
 * or from an album picker, and shows them in a horizontal thumbnail strip. Each new photo is
 * compressed and passed to a PhotoRecognizer before the set goes to an upload or result screen
 * chosen by homeWorkType. A shutter tap decodes the captured JPEG for a fly-in animation and
 * writes the bytes to a temp file on a background thread. It then appends an Image on the main
 * thread and posts message 1 to mainHandler, which compresses and recognizes that newest image.
 * Album batches arrive as an event, are compressed one by one and recognized together, and results
 * come back through onRecognitionResult, routed by comparing the result path with currentPath.
 * selectedImages is the one list shared by the adapter, counter and button states, so refreshUi
 * has to run after every change to it.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cloud.permission.library.MixPermission;
import com.wonderkiln.camerakit.CameraView;
import com.sybelio.download.CacheManager;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.TakePictureAdapter;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.CameraOrientationHelper;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.PhotoRecognizer;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrResultActivity;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrToolsExampleActivity;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.dialogs.BaseDialog;
import com.sybelio.view.toast.YQZYToast;
import app.common.util.json.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as its own click listener, event-center listener for the five ids registered in onCreate,
 * and recognition listener for the PhotoRecognizer it creates.
 */
public class HomeWorkTakePictureActivity extends MyBaseActivity
        implements View.OnClickListener, EventCenterManager.OnHandleEventListener, PhotoRecognizer.RecognizeListener {


    /**
     * Parallel to flashIcons: flashIndex picks from both arrays, so the two must keep the same
     * length; with two entries the index toggles 0, 1, 0.
     */
    private static final int[] flashModes = new int[]{0, 3};

    private static final int[] flashIcons = new int[]{R.drawable.flashlight_close, R.drawable.flashlight_open};

    /**
     * Built in readIntentExtras from stored width and factor settings; recognizeImage uses it
     * before every recognition.
     */
    private BitmapLoader imageCompressor;

    /**
     * The batch from the most recent 77019 event; recognizeImage walks it in order, and
     * onRecognitionResult copies each successfully recognized entry into selectedImages.
     */
    public ArrayList<Image> albumImages;

    /**
     * The capacity uses AppConfig.maxImages at construction, before readIntentExtras overwrites
     * it. The same instance is handed to the adapter, so it must be changed in place and never
     * reassigned.
     */
    public ArrayList<Image> selectedImages = new ArrayList<>(AppConfig.maxImages);

    /**
     * Path of the latest single shot: set to the saved file, then to the compressed file, and used
     * both to route recognition results and to remove the shot in showRetakeDialog.
     */
    public String currentPath = "";

    public String homeWorkType;

    /**
     * Time in milliseconds of the last accepted shutter tap; starting at 0 lets the first tap
     * through the 2500 ms check.
     */
    private long lastShotTime = 0L;

    private ImageView backView;

    private ImageView albumView;

    private ImageView placeholderView;

    private ImageView takePictureView;

    private ImageView flashView;

    private TextView sampleText;

    private TextView completeView;

    private TextView countText;

    private CameraView cameraView;

    private ImageView animationView;

    private PaperLoadingView loadingView;

    private FrameLayout takeButtonLayout;

    private LinearLayout indicatorLayout;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private TakePictureAdapter takePictureAdapter;

    private PhotoRecognizer photoRecognizer;

    /**
     * Created on the first capture and reused, so every file write runs on one thread in the order
     * it was posted.
     */
    private Handler backgroundHandler;

    /**
     * Counts failed album recognitions until the batch-done message shows the error dialog and
     * resets it to 0.
     */
    public int failedCount = 0;

    private CameraOrientationHelper orientationHelper;

    /**
     * Reset to 0 in every onResume so the icon and the camera's mode agree after returning.
     */
    private int flashIndex;

    /**
     * Set in playFlyAnimation to the window position of the placeholder when the list is empty,
     * otherwise to the strip's; used as the base of the flight offsets.
     */
    private int animStartX;

    private int animTargetY;

    ViewStub guideStub;

    /**
     * Filled once by updateViewLocations after the first layout; they stay 0 until then.
     */
    private int recyclerX;

    private int recyclerY;

    private int recyclerWidth;

    private int placeholderX;

    private int placeholderY;

    /**
     * Holds only indicatorLayout, added in onCreate.
     */
    private ArrayList<View> indicatorViews = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds content, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        // The same five ids are removed in onDestroy; any id added here needs a matching removal
        // there.
        EventCenterManager.addEventListener(77012, this);
        EventCenterManager.addEventListener(77010, this);
        EventCenterManager.addEventListener(77019, this);
        EventCenterManager.addEventListener(77021, this);
        EventCenterManager.addEventListener(77034, this);
        // Runs before initViews and refreshUi so the adapter, placeholder and counter already see
        // maxImages and any images passed in the Intent.
        readIntentExtras();
        initViews();
        // Created after initViews because its results end up in mainHandler cases that touch
        // loadingView.
        photoRecognizer = new PhotoRecognizer(this);
        photoRecognizer.setRecognizeListener(this);
        // Needs the views bound by initViews; with 2 passed images and a limit of 9 the counter
        // reads "(2/9)".
        refreshUi();
        indicatorViews.add(indicatorLayout);
        // The guide is skipped for the composition and teacher batch types. For other types the
        // flag defaults to true and is written false before the guide is shown, so it appears only
        // on the first launch.
        if (!Utils.isStringEquals(homeWorkType, "stuOcrComposition") && !Utils.isStringEquals(homeWorkType, "teacherOcrBatch")) {
            SharedPreferencesManager.createInstance(this);
            boolean isFirstGuide = SharedPreferencesManager.getBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_three", true);
            if (isFirstGuide) {
                SharedPreferencesManager.putBoolean("shared_preferences_set", "shared_preferences_paper_calculate_guide_three", false);
                // Making the ViewStub visible inflates its layout, and only after that can
                // iv_close and tv_enter_sample be found.
                guideStub.setVisibility(View.VISIBLE);
                ImageView closeView = findViewById(R.id.iv_close);
                TextView seeSampleView = findViewById(R.id.tv_enter_sample);
                int seeSampleBg;
                // Picks close icon and sample button background together by app style, so both
                // match one theme.
                if (AppStyleManager.isParentApp()) {
                    closeView.setBackgroundResource(R.drawable.guide_close);
                    seeSampleBg = R.drawable.around_corner_red;
                } else {
                    closeView.setBackgroundResource(R.drawable.close);
                    seeSampleBg = R.drawable.around_corner_blue;
                }
                seeSampleView.setBackgroundResource(seeSampleBg);
                closeView.setOnClickListener(new HomeWorkHideTipClickListener(this));
                findViewById(R.id.tv_enter_sample).setOnClickListener(new HomeWorkHideTipAndResetClickListener(this));
            }
        }
        // orientationHelper is only read when the shutter is tapped.
        orientationHelper = new CameraOrientationHelper();
    }

    /**
     * onCreate inflates whatever this returns, so an override must keep every id that initViews
     * looks up.
     */
    public int getLayoutId() {
        return R.layout.activity_paper_take_picture_home_work;
    }

    /**
     * RecyclerView和占位图的位置更新
     */
    public void updateViewLocations() {
        if (recyclerView == null) {
            return;
        }
        // Window coordinates are stored rather than read at animation time; playFlyAnimation uses
        // these fields as the start and target of its flight.
        int[] recyclerViewLocation = new int[2];
        recyclerView.getLocationInWindow(recyclerViewLocation);
        recyclerX = recyclerViewLocation[0];
        recyclerY = recyclerViewLocation[1];
        recyclerWidth = recyclerView.getMeasuredWidth();
        int[] placeLocation = new int[2];
        placeholderView.getLocationInWindow(placeLocation);
        placeholderX = placeLocation[0];
        placeholderY = placeLocation[1];
    }

    public void readIntentExtras() {
        if (getIntent() != null) {
            // Writes a static value read throughout this class; with no "number" extra it becomes
            // MAX_PICTURE_COUNT, which later makes the complete button open OcrResultActivity.
            AppConfig.maxImages = getIntent().getIntExtra("number", AppConfig.MAX_PICTURE_COUNT);
            homeWorkType = getIntent().getStringExtra("homeWorkType");
            ArrayList<Image> images = getIntent().
                    getParcelableArrayListExtra("intent_key_images");
            if (images != null) {
                selectedImages.addAll(images);
            }
        }
        // Compression settings come from preferences, defaulting to 1080 for maximum width and 80
        // for the factor.
        int maxWidth = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_max_width_for_compress", 1080);
        int factor = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_factor_for_compress", 80);
        imageCompressor = new BitmapLoader(maxWidth, factor);
    }

    public void initViews() {
        cameraView = findViewById(R.id.camera_view);
        backView = findViewById(R.id.iv_back);
        sampleText = findViewById(R.id.tv_sample);
        albumView = findViewById(R.id.iv_album);
        placeholderView = findViewById(R.id.iv_placeholder);
        takePictureView = findViewById(R.id.iv_take_picture);
        flashView = findViewById(R.id.iv_flash);
        guideStub = findViewById(R.id.guide_view);
        animationView = findViewById(R.id.iv_animation);
        takeButtonLayout = findViewById(R.id.fl_layout);
        completeView = findViewById(R.id.tv_complete);
        countText = findViewById(R.id.tv_number);
        loadingView = findViewById(R.id.loading_view);
        recyclerView = findViewById(R.id.recycler_view);
        indicatorLayout = findViewById(R.id.ll_indicate);
        takePictureAdapter = new TakePictureAdapter(this);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);//设置布局管理器
        recyclerView.setAdapter(takePictureAdapter);//设置Adapter
        // Passes the same list the activity changes, so additions and removals show up once
        // refreshUi calls notifyDataSetChanged.
        takePictureAdapter.setImages(selectedImages);//设置初始化图片列表
        takePictureAdapter.setListener(new PreviewThumbnailClickListener() {
            @Override
            public void onThumbnailClick(View preview, int position) {
                //删除缩略图
                if (preview == null) {
                    // A null preview is handled as a delete of that position; the size check keeps
                    // an empty list from being indexed.
                    if (selectedImages.size() > 0) {
                        selectedImages.remove(position);
                        refreshUi();
                        StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_subnail_delete_click");
                    }
                    return;
                }
                StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_subnail_click");
                //跳转到预览页
                Intent previewIntent = new Intent(HomeWorkTakePictureActivity.this, PicturePreviewActivity.class);
                ArrayList<Image> list = selectedImages;
                int size = list.size();
                // Marks only the tapped image as selected on the shared Image objects: tapping
                // position 1 of 3 gives false, true, false.
                for (int i = 0; i < size; i++) {
                    Image img = list.get(i);
                    if (position == i) {
                        img.selected = true;
                    } else {
                        img.selected = false;
                    }
                }
                previewIntent.putParcelableArrayListExtra("intent_key_images", list);
                previewIntent.putExtra("homeWorkType", homeWorkType);
                startActivity(previewIntent);
            }
        });
        // The placeholder is visible only when nothing is selected; refreshUi applies the same
        // rule on every change.
        placeholderView.setVisibility(selectedImages.size() == 0 ? View.VISIBLE : View.GONE);
        backView.setOnClickListener(this);
        sampleText.setOnClickListener(this);
        albumView.setOnClickListener(this);
        takePictureView.setOnClickListener(this);
        flashView.setOnClickListener(this);
        completeView.setOnClickListener(this);
        //为RecyclerView添加全局布局监听
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first means positions are captured only after the first layout;
                // later layout changes don't update them.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateViewLocations();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photoRecognizer != null) {
            photoRecognizer.release();
        }
        if (backgroundHandler != null) {
            // quitSafely from API 18 lets file writes already posted finish; quit on older
            // versions drops pending ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
        // Drops pending button re-enable runnables and unhandled messages; nulling it makes the
        // null checks elsewhere skip sending after destroy.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        EventCenterManager.deleteEventListener(77012, this);
        EventCenterManager.deleteEventListener(77010, this);
        EventCenterManager.deleteEventListener(77019, this);
        EventCenterManager.deleteEventListener(77021, this);
        EventCenterManager.deleteEventListener(77034, this);
    }

    public void playFlyAnimation() {
        if (selectedImages != null) {
            //透明度动画  1.0->0.2
            AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.2f);
            //缩放动画  1.0->0.0 %
            ScaleAnimation animation2 = new ScaleAnimation(
                    1.0f, 0.0f,
                    1.0f, 0.0f
            );
            // Empty list: the image flies toward the placeholder; otherwise toward the strip's
            // left edge.
            if (selectedImages.size() == 0) {
                animStartX = placeholderX;
                animTargetY = placeholderY;
            } else {
                animStartX = recyclerX;
                animTargetY = recyclerY;
            }
            // Each thumbnail is taken as 47 dp. With base 100 px, 3 images and 94 px per item the
            // X offset is 100 + 282 = 382, which is capped to recyclerWidth if that is smaller,
            // say 300.
            int itemWidth = Utils.dip2px(this, 47);
            int offsetX = animStartX + selectedImages.size() * itemWidth;
            int finalOffsetX = offsetX <= recyclerWidth ? offsetX : recyclerWidth;
            TranslateAnimation animation3 = new TranslateAnimation(
                    0.0f, finalOffsetX,
                    0f, animTargetY);

            // false lets each child keep its own interpolator, while the set's 1000 ms duration is
            // pushed down to all three children.
            AnimationSet animSet = new AnimationSet(false);
            animSet.setDuration(1000);
            animSet.addAnimation(animation1);
            animSet.addAnimation(animation2);
            animSet.addAnimation(animation3);

            animationView.startAnimation(animSet);
            // The animation view is hidden when the set ends, so it is visible only while flying.
            animSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }


    public Bitmap decodeBitmap(byte[] bytes) {
        Bitmap resultBitmap = null;
        // Null bytes give null; decodeByteArray also returns null for data it can't decode.
        if (bytes != null) {
            resultBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return resultBitmap;
    }

    private void saveCapture(com.wonderkiln.camerakit.i capturedImage, final int orientation) {
        // The same bytes are decoded for the animation here on the calling thread and written
        // unchanged to disk below.
        final byte[] jpegBytes = capturedImage.b();
        // 显示图片飞入缩略图列表的动画
        final Bitmap bitmap = decodeBitmap(jpegBytes);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                animationView.setImageBitmap(bitmap);
                animationView.setVisibility(View.VISIBLE);
                playFlyAnimation();
            }
        });
        //在后台线程存储图片，这样就可以再次拍了
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        backgroundHandler.post(new Runnable() {
            public void run() {
                File tmpDirectory = CacheManager.getInstance().getTmpDirectory();
                if (tmpDirectory != null) {
                    // The file is named by the current time in milliseconds inside the cache
                    // manager's temp directory.
                    File imageFile = new File(tmpDirectory, System.currentTimeMillis() + ".jpg");
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(imageFile);
                        outputStream.write(jpegBytes);
                        // Closing and nulling here means the finally block only closes the stream
                        // when opening succeeded but the write failed.
                        outputStream.close();
                        outputStream = null;
                        final String savedPath = imageFile.getAbsolutePath();
                        // currentPath and the list are changed on the main thread, which reads
                        // them. A result whose path equals currentPath is treated as the
                        // single-shot result; any other path is treated as part of an album batch.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentPath = savedPath;
                                if (selectedImages != null) {
                                    // The orientation read at tap time is stored with the image;
                                    // recognizeImage later passes image.rotation to the
                                    // compressor.
                                    selectedImages.add(new Image(System.currentTimeMillis(), "", currentPath, false, orientation));
                                }
                                //通知压缩
                                Message msg = new Message();
                                // Message 1 makes mainHandler compress and recognize the last
                                // element of selectedImages, which this add has just made the new
                                // shot.
                                msg.what = 1;
                                if (mainHandler != null) {
                                    mainHandler.sendMessage(msg);
                                }
                            }
                        });
                    } catch (IOException writeError) {
                        YQZYToast.getCustomToast(writeError.toString()).show();
                    } finally {
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException closeError) {
                            YQZYToast.getCustomToast(closeError.toString()).show();
                        }
                    }
                } else {
                    // A missing temp directory skips the write entirely, so no Image is added for
                    // this shot.
                    YQZYToast.getCustomToast("创建文件夹失败").show();
                }
            }
        });
    }

    /**
     * Created during construction on the main thread, so it runs on the main looper. Cases ending
     * in break reach refreshUi, and cases that return skip it.
     */
    @SuppressLint("HandlerLeak")
    public Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Guards the get below against an empty list, which a clear event can cause
                    // before this message is handled.
                    if (selectedImages.size() <= 0) {
                        return;
                    }
                    //识别最新添加的一张照片
                    Image lastImage = selectedImages.get(selectedImages.size() - 1);
                    loadingView.setVisibility(View.VISIBLE);
                    recognizeImage(lastImage, false);
                    break;
                case 2:
                    // Sent by the event handlers after the list changes; it only reaches the
                    // refreshUi call below.
                    break;
                case 3:
                    if (albumImages != null && albumImages.size() > 0) {
                        loadingView.setVisibility(View.VISIBLE);
                        // Starts the album chain with the first image; recognizeImage then moves
                        // through the rest by index.
                        recognizeImage(albumImages.get(0), true);
                    }
                    return;
                //单张图片识别结果返回时，用于判断当前图片是否有效。
                case 77004:
                    loadingView.setVisibility(View.GONE);
                    // arg1 is set to 1 for failure and 0 for success in onRecognitionResult.
                    if (msg.arg1 != 0) {
                        //识别失败
                        showRetakeDialog("", "未检测到可识别的题目，也可能是照片模糊，角度不当，建议查看示例重新拍摄哦");
                        return;
                    }
                    // With a limit of one photo a single successful shot completes the set;
                    // onAllRecognized does nothing in this class.
                    if (AppConfig.maxImages == 1) {
                        onAllRecognized();
                    }
                    return;
                case 77020:
                    loadingView.setVisibility(View.GONE);
                    if (failedCount != 0) {
                        // With 2 failures the title reads "2张图片有些问题"; the count is then reset so
                        // the next batch starts from zero.
                        showErrorDialog(failedCount + "张图片有些问题", "过亮、过暗、不清晰，可能是照片模糊，倾斜，光线过暗导致");
                        failedCount = 0;
                    } else {
                        if (AppConfig.maxImages == 1) {
                            onAllRecognized();
                        }
                    }
                    break;
                default:
                    return;
            }
            refreshUi();
        }
    };

    public void onAllRecognized() {
        // 此处无需处理
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sends the current list as event 77017 through the event center after the default back
        // handling runs.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77017, selectedImages));
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_sample) {
            openExample();
        } else if (id == R.id.iv_album) {
            //相册
            completeView.setClickable(false);
            takePictureView.setClickable(false);
            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takePictureView.setClickable(true);
                        completeView.setClickable(true);
                    }
                }, 1000);
            }
            // Storage permission is requested at runtime; only the granted branch opens the
            // picker, and the denied branch shows a guide dialog.
            MixPermission.with(this)
                    .runtime()
                    .permission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .onGranted(grantedList -> {
                        StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_album_click");
                        if (selectedImages.size() >= AppConfig.maxImages) {
                            YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").
                                    append(AppConfig.maxImages).
                                    append("张照片").toString()).show();
                        } else {
                            // This activity's own launch Intent is retargeted, so
                            // ImageSelectActivity gets all of its original extras too.
                            // intent_key_number is the remaining slots: max 10 with 3 selected
                            // gives 7.
                            Intent intent = getIntent();
                            intent.setClass(HomeWorkTakePictureActivity.this, ImageSelectActivity.class);
                            intent.putExtra("intent_key_number", AppConfig.maxImages - selectedImages.size());
                            // homeWorkType is written again because the picker reuses this Intent,
                            // which may not have carried it.
                            intent.putExtra("homeWorkType", homeWorkType);
                            startActivity(intent);
                            if (Utils.isStringEquals(homeWorkType, "stuOcrComposition")) {
                                StatisticsLogger.logEvent("m_5qNdyQ1Y11E", "PictureCorrect_album_click");
                            }
                        }
                    })
                    .onDenied(deniedList -> {
                        // The callback closes nothing beyond the dialog's own behavior; this
                        // dialog is not cancelable because of the false argument.
                        BaseDialog baseDialog = CommonDialog.create(HomeWorkTakePictureActivity.this, "没有存储权限", "请尝试以下方法开启：\n \n方法一：手机的【设置】-【应用】-【学习乐园】-【权限管理】中，点击允许存储权限\n \n方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习乐园获取存储权限", new TakePictureEmptyCallback(HomeWorkTakePictureActivity.this), false, "我知道了");
                        baseDialog.show();
                    })
                    .start();
        } else if (id == R.id.iv_take_picture) {
            // Same 1000 ms lock as the album tap, here on complete and album while a shot is
            // taken.
            completeView.setClickable(false);
            albumView.setClickable(false);
            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumView.setClickable(true);
                        completeView.setClickable(true);
                    }
                }, 1000);
            }
            if (AppStyleManager.isParentApp()) {
                ComposeSessionManager.getInstance().logEvent("ocr_tool_shutter_click");
            } else {
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_shutter_click");
            }
            // Checked before the debounce, so a tap at the limit doesn't move lastShotTime.
            if (selectedImages.size() >= AppConfig.maxImages) {
                YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").
                        append(AppConfig.maxImages).
                        append("张照片").toString()).show();
                return;
            }
            //防止连点，2.5s响应时间
            if ((System.currentTimeMillis() - lastShotTime) < 2500) {
                return;
            }
            lastShotTime = System.currentTimeMillis();
            try {
                if (cameraView != null) {
                    // Read at tap time and captured by the callback, so the saved image keeps the
                    // orientation the device had when tapped.
                    final int orientation = orientationHelper.getRotation();
                    cameraView.a(new com.wonderkiln.camerakit.g() {

                        @Override
                        public void a(com.wonderkiln.camerakit.f cameraKitEvent) {

                            // The event is cast to the capture type that saveCapture reads its
                            // bytes from; exceptions thrown synchronously in this block are logged
                            // and swallowed below.
                            saveCapture((com.wonderkiln.camerakit.i) cameraKitEvent, orientation);

                        }

                    });
                }
            } catch (Exception e) {
                JsonUtils.logException(e);
            }
        } else if (id == R.id.iv_flash) {
            if (cameraView != null) {
                // Modulo the array length wraps 1 back to 0, and the same index then sets both the
                // icon and the camera's mode.
                flashIndex = (flashIndex + 1) % flashModes.length;
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_flash_click", flashIndex == 0 ? "no" : "off");
                flashView.setImageResource(flashIcons[flashIndex]);
                cameraView.b(flashModes[flashIndex]);
            }
        } else if (R.id.tv_complete == id) {
            // Locks shutter and album for 1000 ms while the next screen opens.
            takePictureView.setClickable(false);
            albumView.setClickable(false);
            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumView.setClickable(true);
                        takePictureView.setClickable(true);
                    }
                }, 1000);
            }
            // Nothing is sent with an empty list; the button's clickable state from refreshUi
            // normally prevents this anyway.
            if (selectedImages.size() == 0) {
                return;
            }
            // Routes by homeWorkType: composition goes to CompositionUpLoadActivity with the type,
            // dictation and "3" go to ChineseUploadActivity, and other types go by the photo
            // limit.
            if (Utils.isStringEquals(homeWorkType, "stuOcrComposition")) {
                Intent intent = new Intent(this, CompositionUpLoadActivity.class);
                intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
                intent.putExtra("homeWorkType", homeWorkType);
                startActivity(intent);
            } else if (Utils.isStringEquals(homeWorkType, "stuOcrDictation")) {
                Intent intent = new Intent(HomeWorkTakePictureActivity.this, ChineseUploadActivity.class);
                intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
                startActivity(intent);
            } else if (Utils.isStringEquals(homeWorkType, "3")) {
                Intent intent = new Intent(HomeWorkTakePictureActivity.this, ChineseUploadActivity.class);
                intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
                startActivity(intent);
            } else {
                Intent intent;
                // A limit equal to MAX_PICTURE_COUNT, the value used when no "number" extra was
                // given, opens OcrResultActivity; any other limit opens UpLoadPictureActivity.
                if (AppConfig.maxImages == AppConfig.MAX_PICTURE_COUNT) {
                    intent = new Intent(HomeWorkTakePictureActivity.this, OcrResultActivity.class);
                    // multi-photo pattern, as the photo-check camera passes it
                    intent.putExtra("load_params_picture_pattern", "2");
                } else {
                    intent = new Intent(HomeWorkTakePictureActivity.this, UpLoadPictureActivity.class);
                }
                intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
                startActivity(intent);

                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_done_click");
            }
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so the camera call happens while the activity is still in its
        // resumed state.
        cameraView.f();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception from the camera calls in this block is handled as a missing camera
            // permission and shown as a dialog.
            cameraView.e();
            flashIndex = 0;
            cameraView.b(flashModes[flashIndex]);
            flashView.setImageResource(flashIcons[flashIndex]);
        } catch (Exception e) {
            e.printStackTrace();
            ConfirmCallback callback;
            String content;
            // One phone brand gets a shorter instruction and a callback that goes back; every
            // other brand gets two methods and an exit callback.
            if (DeviceInfoManager.getDeviceInfo().getPhoneBrand().equals("Xiaomi")) {
                callback = new HomeWorkBackCallback(this);
                content = "请在手机的【设置】-【应用】-【学习乐园】-【权限管理】中，点击允许相机权限";
            } else {
                callback = new HomeWorkExitCallback(this);
                content = "请尝试以下方法开启：\n"
                        + "\n方法一：手机的【设置】-【应用】-【学习乐园】-【权限管理】中，点击允许相机权限"
                        + "\n"
                        + "\n方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习乐园获取相机权限";
            }
            BaseDialog baseDialog = CommonDialog.create(this, "没有相机权限", content, callback,
                    false, "我知道了");
            baseDialog.show();
        }
    }

    public void refreshUi() {
        //左下角本次选择的数量
        countText.setText(JsonUtils.newBuilder("(").append(selectedImages.size()).append("/").
                append(AppConfig.maxImages).append(")").toString());
        //判断占位图显示与否
        placeholderView.setVisibility(selectedImages.size() == 0 ? View.VISIBLE : View.GONE);
        takePictureAdapter.notifyDataSetChanged();
        // Keeps the newest thumbnail in view after each change.
        recyclerView.scrollToPosition(takePictureAdapter.getItemCount() - 1);
        //改变完成按钮状态
        completeView.setClickable(selectedImages.size() != 0);
        completeView.setBackgroundResource(selectedImages.size() == 0 ? R.drawable.around_corner_gray_transparent : R.drawable.around_corner_blue_transparent);
        //改变中间置灰按钮状态
        if (selectedImages.size() >= AppConfig.maxImages) {
            takeButtonLayout.setClickable(false);
            takeButtonLayout.setBackgroundResource(R.drawable.circle_gray);
            takePictureView.setImageResource(R.drawable.camera_gray);
            albumView.setImageResource(R.drawable.take_album_gray_img);
        } else {
            takeButtonLayout.setClickable(true);
            takeButtonLayout.setBackgroundResource(R.drawable.circle_blue);
            takePictureView.setImageResource(R.drawable.selector_take_pic_bg);
            albumView.setImageResource(R.drawable.take_album_blue_img);
        }
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        switch (eventMessage.mEvent) {
            case 77010: {
                ArrayList<Image> imagesFromCrop = (ArrayList<Image>) eventMessage.mObject;
                // Appends the received images, then routes the refresh through mainHandler so
                // refreshUi runs on the main looper.
                selectedImages.addAll(imagesFromCrop);
                Message cropMsg = new Message();
                cropMsg.what = 2;
                if (this.mainHandler != null) {
                    this.mainHandler.sendMessage(cropMsg);
                }
                break;
            }
            //清除所有，换成事件中的图片
            case 77012: {
                // Clears and refills the list instead of reassigning it, because the adapter holds
                // this same instance.
                selectedImages.clear();
                ArrayList<Image> images = (ArrayList<Image>) eventMessage.mObject;
                selectedImages.addAll(images);
                Message msg = new Message();
                msg.what = 2;
                if (this.mainHandler != null) {
                    this.mainHandler.sendMessage(msg);
                }
                break;
            }
            case 77019: {
                // Replaces the album batch; message 3 then starts compressing it from the first
                // image.
                albumImages = (ArrayList<Image>) eventMessage.mObject;
                Message message = new Message();
                message.what = 3;
                if (this.mainHandler != null) {
                    this.mainHandler.sendMessage(message);
                }
                break;
            }
            case 77021:
                // Closes this screen when the event center sends 77021.
                finish();
                break;
            case 77034: {
                // Empties the selection; message 2 refreshes the counter, placeholder and buttons.
                selectedImages.clear();
                Message msg = new Message();
                msg.what = 2;
                if (this.mainHandler != null) {
                    this.mainHandler.sendMessage(msg);
                }
                break;
            }
        }
    }

    public void openExample() {
        // Composition opens the example screen with the type passed as "load_params"; every other
        // type goes through ComposeSessionManager.
        if (Utils.isStringEquals(homeWorkType, "stuOcrComposition")) {
            StatisticsLogger.logEvent("m_5qNdyQ1Y11E", "PictureCorrect_Example_click");
            Intent intent = new Intent(this, OcrToolsExampleActivity.class);
            intent.putExtra("load_params", homeWorkType);
            startActivity(intent);
        } else {
            ComposeSessionManager.getInstance().openSample(this);
        }
    }

    /**
     * 压缩单张图片后识别；isAlbum 为 true 时依次处理相册中的下一张
     */
    private void recognizeImage(final Image image, final boolean isAlbum) {
        // Compresses using the image's stored rotation and, on success, replaces fileName with the
        // compressed path, so later path comparisons and removals use the compressed file.
        imageCompressor.compress(image.fileName, image.rotation, new BitmapLoader.CompressCallback() {
            @Override
            public void onCompressed(String path) {
                image.fileName = path;
                if (isAlbum) {
                    ArrayList<Image> list = albumImages;
                    // The position is found with indexOf on the current batch. For 3 album images
                    // it compresses #0, #1 and #2, then recognizeAll sends all three paths.
                    int index = list.indexOf(image);
                    if (index == list.size() - 1) {
                        recognizeAll();
                    } else {
                        recognizeImage(list.get(index + 1), true);
                    }
                } else {
                    // currentPath is moved to the compressed path before recognition, so the
                    // result's path still matches it and showRetakeDialog can remove the image
                    // whose fileName was just updated.
                    currentPath = path;
                    recognizeCurrent();
                }
            }

            @Override
            public void onCompressFailed(String message, String code) {
                // A failed compression still advances the chain; the image keeps its original
                // fileName, so recognizeAll sends that path instead.
                if (isAlbum) {
                    ArrayList<Image> list = albumImages;
                    int index = list.indexOf(image);
                    if (index == albumImages.size() - 1) {
                        recognizeAll();
                    } else {
                        recognizeImage(list.get(index + 1), true);
                    }
                } else {
                    // On failure currentPath and the image's fileName both stay the saved path, so
                    // the result still routes as the single shot.
                    recognizeCurrent();
                }
            }
        });
    }

    /**
     * 显示识别错误的弹框
     */
    public void showErrorDialog(String title, String content) {
        // The first button reopens the album picker with the remaining slots, unless the limit is
        // reached, in which case a toast shows. The second opens the example; both refresh the UI
        // first.
        BaseDialog baseDialog = CommonDialog.create(this, title,
                content, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        refreshUi();
                        if (selectedImages.size() >= AppConfig.maxImages) {
                            YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").append(AppConfig.maxImages).append("张照片").toString()).show();
                        } else {
                            Intent intent = getIntent();
                            intent.setClass(HomeWorkTakePictureActivity.this, ImageSelectActivity.class);
                            intent.putExtra("intent_key_number", AppConfig.maxImages - selectedImages.size());
                            intent.putExtra("homeWorkType", homeWorkType);
                            startActivity(intent);
                            if (Utils.isStringEquals(homeWorkType, "stuOcrComposition")) {
                                StatisticsLogger.logEvent("m_5qNdyQ1Y11E", "PictureCorrect_album_click");
                            }
                        }
                    }
                }, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        openExample();
                        refreshUi();
                    }
                }, false, "重新选择", "查看示例");
        baseDialog.show();
    }

    @Override
    public void onRecognitionResult(boolean success, String targetPath, boolean isLastOne) {
        // Equality with currentPath marks the single-shot result; any other path is treated as
        // part of the album batch.
        if (Utils.isStringEquals(currentPath, targetPath)) { //追拍的单张识别结果
            if (this.mainHandler != null) {
                Message singleMsg = this.mainHandler.obtainMessage();
                singleMsg.what = 77004;
                // 1 表示识别失败
                singleMsg.arg1 = !success ? 1 : 0;
                singleMsg.sendToTarget();
            }
        } else {
            if (success) {
                // Album images join selectedImages only after successful recognition, matched by
                // their compressed fileName.
                if (albumImages != null && albumImages.size() > 0) {
                    for (Image image : albumImages) {
                        if (Utils.isStringEquals(image.fileName, targetPath)) {
                            selectedImages.add(image);
                        }
                    }
                }
            } else {
                // Failures are only counted here; the dialog waits for the last result.
                failedCount++;
            }
            // Only the last result of a batch posts 77020, which hides the loading view and
            // reports any failures at once.
            if (isLastOne) { //最后一张图片的多张识别结果
                Handler handler = this.mainHandler;
                if (handler != null) {
                    Message batchMsg = handler.obtainMessage();
                    batchMsg.what = 77020;
                    batchMsg.sendToTarget();
                }
            }
        }
    }

    /**
     * 从列表中移除路径与给定路径相同的图片
     */
    public static void removeImageByPath(List<Image> list, String path) {
        // Removes every element whose fileName equals path, not only the first; the iterator's
        // remove avoids a ConcurrentModificationException during the loop.
        Iterator<Image> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().fileName.equals(path)) {
                iterator.remove();
            }
        }
    }

    public void showRetakeDialog(String title, String content) {
        // Both buttons remove the current shot by currentPath and refresh; the second then opens
        // the example.
        BaseDialog baseDialog = CommonDialog.create(this, title, content, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (selectedImages != null) {
                    removeImageByPath(selectedImages, currentPath);
                    refreshUi();
                }
            }
        }, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (selectedImages != null) {
                    removeImageByPath(selectedImages, currentPath);
                    refreshUi();
                }
                openExample();
            }
        }, false, "重拍一张", "查看示例");
        baseDialog.show();
    }

    /**
     * 识别当前图片
     */
    public void recognizeCurrent() {
        // Sends a one-element list; the result returns through onRecognitionResult with
        // currentPath as its target.
        if (photoRecognizer != null) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(currentPath);
            photoRecognizer.recognizeImages(paths);
        }
    }

    /**
     * 识别相册中选择的全部图片
     */
    public void recognizeAll() {
        // Sends every album image's fileName in batch order; an empty or missing batch sends
        // nothing, so no batch-done message follows.
        if (photoRecognizer != null) {
            if (albumImages != null && albumImages.size() > 0) {
                ArrayList<String> paths = new ArrayList<>();
                for (Image image : albumImages) {
                    paths.add(image.fileName);
                }
                photoRecognizer.recognizeImages(paths);
            }
        }
    }
}
