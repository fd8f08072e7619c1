/*
 * Runs the photo-checking screen. A shutter press saves the JPEG bytes on a background
 * HandlerThread, appends an Image to selectedImages on the main thread and sends message 1 to
 * uiHandler. That message compresses the image through BitmapLoader and ImageProcessCallback.
 * Album picks and other screens arrive as EventCenterManager events that add, replace, clear or
 * queue images for a batch. RecognitionTask scores bitmaps with the MNN session that ModelLoadTask
 * builds from onCreate, then reports to uiHandler, which shows a problem dialog or opens a result
 * screen. uiHandler is set to null in onDestroy, and every sender in this class checks it first,
 * so late results are dropped.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cloud.permission.library.Action;
import com.cloud.permission.library.MixPermission;
import com.taobao.android.mnn.MNNForwardType;
import com.taobao.android.mnn.MNNImageProcess;
import com.taobao.android.mnn.MNNNetInstance;
import com.wonderkiln.camerakit.CameraView;
import com.sybelio.download.CacheManager;
import com.sybelio.view.dialogs.BaseDialog;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.imageloader.transformation.RoundRectTransform;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.ImageProcessResult;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.CameraOrientationHelper;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.OrcWebViewPool;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrResultActivity;
import com.sybelio.library.papercalculaterecognition.teach.OcrTeachResultActivity;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import app.common.util.json.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Camera screen that captures or collects up to AppConfig.maxImages images and scores them with an
 * on-device MNN model. In single mode each photo is judged and opened at once; in multi mode
 * photos pile up until the complete button is pressed.
 */
public class TakePictureActivity extends MyBaseActivity implements View.OnClickListener, EventCenterManager.OnHandleEventListener {
    /**
     * Parallel to FLASH_ICONS: flashIndex picks the same slot in both arrays, so the two must keep
     * the same length and order.
     */
    private static final int[] FLASH_MODES = {0, 3};

    private static final int[] FLASH_ICONS = {R.drawable.flashlight_close, R.drawable.flashlight_open};

    /**
     * Images gathered so far, shown as the thumbnail and count and handed to the result screens.
     * The initial capacity reads AppConfig.maxImages before onCreate sets it from the intent; this
     * only sizes the backing array, and the list still grows past it.
     */
    ArrayList<Image> selectedImages = new ArrayList<>(AppConfig.maxImages);
    /**
     * Set by event 77019. Message 3 starts compressing from index 0, and ImageProcessCallback then
     * moves through the list by position.
     */
    ArrayList<Image> pendingImages;
    RelativeLayout placeholderLayout;
    /**
     * Path of the file last sent for single-image scoring, written by ImageProcessCallback.
     */
    String processedImagePath = "";
    ImageView singleModeView;
    ImageView multipleModeView;
    private int flashIndex;
    private ImageView backButton;
    private TextView sampleButton;
    private ImageView albumButton;
    private ImageView placeholderImage;
    private ImageView takePictureButton;
    private ImageView flashButton;
    private ImageView animationImage;
    TextView completeButton;
    private TextView numberText;
    /**
     * Copied from placeholderX and placeholderY each time the fly-to-thumbnail animation starts.
     */
    private int translateX, translateY;
    /**
     * Window coordinates of the thumbnail layout, measured once after the first layout pass; both
     * stay 0 until then.
     */
    private int placeholderX, placeholderY;
    private FrameLayout cameraFrame;
    private BaseDialog permissionDialog;
    /**
     * Created on the first capture and reused, then quit in onDestroy.
     */
    private Handler backgroundHandler;
    /**
     * Time of the last accepted shutter press, used by the 2500 ms throttle in onClick.
     */
    private long lastCaptureTime = 0L;
    /**
     * Number of batch images that scored 0.5 or below. RecognitionTask raises it through
     * main-thread runnables, and message 77020 resets it after showing its dialog.
     */
    private int errorImageCount = 0;
    private BitmapLoader imageProcessor;
    private CameraView cameraView;
    private LinearLayout indicateLayout;
    /**
     * False means single mode: each photo is scored at once and may open the result screen. True
     * means multi mode: photos collect until the complete button is pressed.
     */
    boolean multiMode = false;
    private String lastImageUrl = "";
    /**
     * Value of the ocrBook extra. Only the exact string "ocrBook" changes behavior here: it picks
     * the teaching result screen and another shutter log label, and hides camera_tab_view.
     */
    private String ocrMode;
    private View cameraTabView;
    private PaperLoadingView loadingView;
    private ArrayList<View> indicatorViews = new ArrayList<>();
    private CameraOrientationHelper cameraOrientationHelper;
    /**
     * Built by ModelLoadTask on a worker thread and read by RecognitionTask.predictScore. It is
     * released in onDestroy, or in ModelLoadTask.onPostExecute if the screen was already
     * destroyed.
     */
    private MNNNetInstance netInstance;
    private MNNNetInstance.Session netSession;
    private MNNNetInstance.Session.Tensor inputTensor;
    /**
     * Registered on cameraView in initViews; its callback only logs ocr_tool_zoom.
     */
    private CameraView.e zoomListener = new CameraView.e() {
        @Override
        public void a() {
            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_zoom");
        }
    };

    /**
     * Shown when a single photo scores 0.5 or below. Its two buttons hand control to
     * TakePictureCaptureCallback and TakePictureCaptureAndJumpCallback.
     */
    private void showNoQuestionDialog() {
        String title = "";
        String content = "未检测到可识别的题目，也可能是照片模糊，角度不当，建议查看示例重新拍摄哦";
        CommonDialog.create(this, title, content, new TakePictureCaptureCallback(this),
                new TakePictureCaptureAndJumpCallback(this), false, "重拍一张", "查看示例").show();
    }

    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * it is bound to the main looper and every case below runs there. Message 1 scores the newest
     * capture, 2 refreshes the UI, 3 starts a batch from pendingImages, 77004 carries a single
     * score in arg1, and 77020 ends a batch.
     */
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The save adds to selectedImages before sending message 1, so the
                    // last element is the photo just taken. batchMode false sends it down the
                    // single-image path of ImageProcessCallback.
                    if (selectedImages.size() > 0) { // 应该大于 0 ，保护代码提交
                        Image image = selectedImages.get(selectedImages.size() - 1);
                        loadingView.setVisibility(View.VISIBLE);
                        processImage(image, false);
                        if (multiMode) {
                            refreshUi();
                        }
                    }
                    break;
                case 2:
                    refreshUi();
                    break;
                case 3:
                    // An unset or empty batch is skipped, so the loading view is not shown without
                    // work behind it.
                    if (pendingImages != null && pendingImages.size() > 0) {
                        loadingView.setVisibility(View.VISIBLE);
                        processImage(pendingImages.get(0), true);
                    }
                    break;
                case 77004:
                    loadingView.setVisibility(View.GONE);
                    // arg1 is 1 when the score was above 0.5 and 0 otherwise, as set in
                    // RecognitionTask.doInBackground.
                    int resultState = msg.arg1;
                    if (resultState == 0) {
                        showNoQuestionDialog();
                    } else {
                        // In multi mode a usable photo just stays in selectedImages, because
                        // message 1 already refreshed the thumbnail and count.
                        if (!multiMode) {
                            // Nothing is opened if the selection was emptied, for example by event
                            // 77034, before the score arrived.
                            if (selectedImages.size() == 0) {
                                return;
                            }
                            openOcrResult();
                        }
                    }
                    break;
                // The whole batch has been scored. errorImageCount was counted on this thread
                // before this message arrived, and is cleared here so the next batch
                // starts from 0.
                case 77020:
                    loadingView.setVisibility(View.GONE);
                    if (multiMode) {
                        if (errorImageCount != 0) {
                            showChoiceDialog(errorImageCount + "张图片有些问题", "过亮、过暗、不清晰，可能是照片模糊，倾斜，光线过暗导致");
                            errorImageCount = 0;
                        }
                        refreshUi();
                    } else {
                        if (errorImageCount != 0) {
                            showChoiceDialog(errorImageCount + "张图片有些问题", "过亮、过暗、不清晰，可能是照片模糊，倾斜，光线过暗导致");
                            errorImageCount = 0;
                        } else {
                            if (selectedImages.size() == 0) {
                                return;
                            }
                            openOcrResult();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Back returns early; every other id is matched in a single else-if chain.
        int id = v.getId();
        if (id == R.id.iv_back) {//关闭
            onBackPressed();
            return;
        }
        if (id == R.id.tv_sample) {//示例
            openSample();
        } else if (id == R.id.iv_album) {//相册
            // The album, shutter and complete buttons each lock the other two buttons for 1000 ms.
            // The posted runnable unlocks them unless onDestroy has already removed it from
            // uiHandler.
            completeButton.setClickable(false);
            takePictureButton.setClickable(false);
            Handler handler = uiHandler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takePictureButton.setClickable(true);
                        completeButton.setClickable(true);
                    }
                }, 1000);
            }
            // With storage permission the album opens at once. Without it, an explanation dialog
            // comes first, and only its confirm button starts the runtime request.
            if (MixPermission.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_album_click");
                openAlbum();
            } else {
                CommonDialog.create(this, "", "我们需要获取存储权限，用于选择相册作业图片。", new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        MixPermission.with(TakePictureActivity.this)
                                .runtime()
                                .permission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                .onGranted(new Action<List<String>>() {
                                    @Override
                                    public void onAction(List<String> data) {
                                        StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_album_click");
                                        openAlbum();
                                    }
                                })
                                .onDenied(new Action<List<String>>() {
                                    @Override
                                    public void onAction(List<String> data) {
                                        CommonDialog.create(TakePictureActivity.this, "没有存储权限", "请尝试以下方法开启：" + "\n \n" + "方法一：手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许存储权限" + "\n \n" + "方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习助手获取存储权限",
                                                new TakePictureIdleCallback(this), false, "我知道了").show();
                                    }
                                })
                                .start();
                    }
                }, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Cancelling the explanation shows the same manual-settings text, with a
                        // button that does nothing more.
                        CommonDialog.create(TakePictureActivity.this, "没有存储权限", "请尝试以下方法开启：" + "\n \n" + "方法一：手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许存储权限" + "\n \n" + "方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习助手获取存储权限",
                                new ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {

                                    }
                                }, false, "我知道了").show();
                    }
                }, false, "确定", "取消").show();
            }
        } else if (id == R.id.iv_take_picture) {//拍照
            completeButton.setClickable(false);
            albumButton.setClickable(false);
            Handler handler = uiHandler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumButton.setClickable(true);
                        completeButton.setClickable(true);
                    }
                }, 1000);
            }
            if (AppStyleManager.isParentApp()) {
                ComposeSessionManager.getInstance().logEvent("ocr_tool_shutter_click");
            } else {
                // In the parent app the press is logged through ComposeSessionManager. Otherwise
                // the log label depends on whether ocrMode is "ocrBook".
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_shutter_click", Utils.isStringEquals(ocrMode, "ocrBook") ? "exercisebook" : "ocr_tool");
            }
            // Three gates in order: the image limit, then a 2500 ms throttle, then the capture.
            // Example: presses at 0 ms, 2000 ms and 2600 ms; the second is dropped silently and
            // the third is taken. A press refused by the limit leaves lastCaptureTime unchanged.
            if (selectedImages.size() >= AppConfig.maxImages) {
                YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").append(AppConfig.maxImages).append("张照片").toString()).show();
            } else if (System.currentTimeMillis() - lastCaptureTime < 2500) {
                // ignore
            } else {
                lastCaptureTime = System.currentTimeMillis();
                try {
                    if (cameraView != null) {
                        // Read at the press and held in a final local, so the saved Image gets
                        // this value even if the phone turns before the capture completes.
                        final int rotation = cameraOrientationHelper.getRotation();
                        cameraView.a(new com.wonderkiln.camerakit.g() {
                            @Override
                            public void a(com.wonderkiln.camerakit.f event) {
                                com.wonderkiln.camerakit.i capturedImage = (com.wonderkiln.camerakit.i) event;
                                saveCapturedImage(capturedImage, rotation);
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception from the capture call is only logged. lastCaptureTime was
                    // already set, so the next press still waits 2500 ms.
                    JsonUtils.logException(e);
                }
            }
        } else if (id == R.id.iv_flash) {//闪现灯
            if (cameraView != null) {
                // Cycles through the two slots: 0 → 1 → 0. The icon and the camera mode are both
                // set from the new index.
                flashIndex = (flashIndex + 1) % FLASH_MODES.length;
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_flash_click", flashIndex == 0 ? "no" : "off");
                flashButton.setImageResource(FLASH_ICONS[flashIndex]);
                cameraView.b(FLASH_MODES[flashIndex]);
            }
        } else if (R.id.tv_complete == id) {// 完成
            albumButton.setClickable(false);
            takePictureButton.setClickable(false);
            Handler handler = uiHandler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumButton.setClickable(true);
                        takePictureButton.setClickable(true);
                    }
                }, 1000);
            }
            if (selectedImages.size() == 0) {
                return;
            }
            Intent intent = null;
            // When the limit equals MAX_PICTURE_COUNT, the list goes to OcrResultActivity with
            // pattern "2". Any other limit sends it to UpLoadPictureActivity.
            if (AppConfig.maxImages == AppConfig.MAX_PICTURE_COUNT) {
                intent = new Intent(this, OcrResultActivity.class);
                intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
                intent.putExtra("load_params_picture_pattern", "2");
            } else {
                intent = new Intent(this, UpLoadPictureActivity.class);
                intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
            }
            startActivity(intent);
            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_done_click");
        } else if (R.id.rel_placeholder == id) {// 预览
            StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_ocr_tool_subnail_click");
            Intent intent = new Intent(this, PicturePreviewActivity.class);
            // The preview opens at the first image: only index 0 is marked selected. Every other
            // flag is cleared, so marks left on these shared Image objects do not carry over.
            for (int index = 0; index < selectedImages.size(); index++) {
                Image imageData = selectedImages.get(index);
                if (index == 0) {
                    imageData.selected = true;
                } else {
                    imageData.selected = false;
                }
            }
            intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
            startActivity(intent);
        } else if (R.id.tv_camera_one == id) {// 单张
            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_switch", "single");
            // Leaving multi mode with photos taken needs confirmation, which goes through
            // TakePictureResetCallback. With no photos it switches straight back to single mode
            // and hides the complete button.
            if (selectedImages.size() > 0) {
                CommonDialog.create(this, "是否退出多张模式？", "还有图片未完成检查，切换后无法保留已拍摄图片", new TakePictureNoOpCallback(this), new TakePictureResetCallback(this), false, "继续检查", "退出").show();
            } else if (multiMode) {
                singleModeView.setBackgroundResource(R.drawable.camera_left_check);
                multipleModeView.setBackgroundResource(R.drawable.camera_right_no_check);
                completeButton.setVisibility(View.GONE);
                multiMode = false;
            }
        } else if (R.id.tv_camera_two == id) {// 多张
            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_switch", "multiple");
            if (multiMode) {
                return;
            }
            // Switching on keeps selectedImages, so photos already taken show in the thumbnail and
            // count at once.
            singleModeView.setBackgroundResource(R.drawable.camera_left_no_check);
            multipleModeView.setBackgroundResource(R.drawable.camera_right_check);
            completeButton.setVisibility(View.VISIBLE);
            refreshUi();
            multiMode = true;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        OrcWebViewPool.getInstance().preloadWebViews(this);
        // These five event ids are the ones onHandleEvent handles and onDestroy unregisters; the
        // two lists must match.
        EventCenterManager.addEventListener(77012, this);
        EventCenterManager.addEventListener(77010, this);
        EventCenterManager.addEventListener(77019, this);
        EventCenterManager.addEventListener(77021, this);
        EventCenterManager.addEventListener(77034, this);
        if (getIntent() != null) {
            // Static and shared, so this value also governs later screens that read
            // AppConfig.maxImages. It falls back to 10 when the extra is missing.
            AppConfig.maxImages = getIntent().getIntExtra("number", AppConfig.MAX_PICTURE_COUNT);
            // Images passed in at launch seed the selection, so the thumbnail and count show them
            // from the start.
            ArrayList<Image> images = getIntent().getParcelableArrayListExtra("intent_key_images");
            if (images != null) {
                selectedImages.addAll(images);
            }
            ocrMode = getIntent().getStringExtra("ocrBook");
        }
        // 获取压缩配置
        int maxWidth = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_max_width_for_compress", 1080);
        // Compression settings come from shared preferences, falling back to width 1080 and factor
        // 80. BitmapLoader applies them to each later compress call from processImage.
        int factor = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_factor_for_compress", 80);
        imageProcessor = new BitmapLoader(maxWidth, factor);
        initViews();
        refreshUi();
        indicatorViews.add(indicateLayout);
        cameraOrientationHelper = new CameraOrientationHelper();
        // Scoring relies on netSession and inputTensor, which this task sets on its worker thread.
        new ModelLoadTask().execute("");
    }

    @Override
    protected void onDestroy() {
        // Teardown order: free the model, stop the save thread, then drop uiHandler. On API 18 and
        // later, quitSafely still handles messages already due; older versions use quit.
        if (netInstance != null) {
            netInstance.release();
            netInstance = null;
        }
        if (backgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
        if (uiHandler != null) {
            // A null token matches everything, so this drops pending messages and the 1000 ms
            // button-unlock runnables.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        cameraOrientationHelper.release();
        EventCenterManager.deleteEventListener(77012, this);
        EventCenterManager.deleteEventListener(77010, this);
        EventCenterManager.deleteEventListener(77019, this);
        EventCenterManager.deleteEventListener(77021, this);
        EventCenterManager.deleteEventListener(77034, this);
        super.onDestroy();
    }

    private void saveCapturedImage(com.wonderkiln.camerakit.i capturedImage, int rotation) {
        // Called from the capture callback. The decoded bitmap only feeds the multi-mode
        // animation; the file written below holds the original bytes, not a re-encoded bitmap.
        final byte[] bytes = capturedImage.b();
        // 转换为 Bitmap
        final Bitmap bitmap = toBitmap(bytes);
        if (multiMode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animationImage.setImageBitmap(bitmap);
                    animationImage.setVisibility(View.VISIBLE);
                    playPlaceholderAnimation();
                }
            });
        }
        // One worker thread handles every save, so saves run one after another in press order.
        if (backgroundHandler == null) { // 创建线程处理保存图片
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                File tmpDirectory = CacheManager.getInstance().getTmpDirectory();
                if (tmpDirectory != null) {
                    // Named by the current time in milliseconds with a .jpg suffix.
                    File photoFile = new File(tmpDirectory, System.currentTimeMillis() + ".jpg");
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(photoFile);
                        outputStream.write(bytes);
                        outputStream.close();
                        final String savedPath = photoFile.getAbsolutePath();
                        // The list is changed on the main thread, which reads it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selectedImages != null) {
                                    // Added before message 1 is sent, so the UI handler finds this
                                    // image last in the list.
                                    selectedImages.add(new Image(System.currentTimeMillis(), "", savedPath, false, rotation));
                                }
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = savedPath;
                                if (uiHandler != null) {
                                    uiHandler.sendMessage(msg);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A failed write reports the error and sends no message 1, so nothing is
                        // added or scored.
                        YQZYToast.getCustomToast(e.toString()).show();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                YQZYToast.getCustomToast(e.toString()).show();
                            }
                        }
                    }
                } else {
                    // Without a temp directory the photo is not saved or scored.
                    YQZYToast.getCustomToast("创建文件夹失败").show();
                }
            }
        });
    }

    /**
     * batchMode picks the path in ImageProcessCallback: true continues through pendingImages,
     * false scores this one image on its own.
     */
    void processImage(Image image, boolean batchMode) {
        // The callback holds this Image so it can overwrite fileName with the compressed path
        // before scoring.
        imageProcessor.compress(image.fileName, image.rotation, new ImageProcessCallback(this, image, batchMode));
    }

    /**
     * Shown after a batch with unusable images. One button reopens the album and the other opens
     * the sample; both refresh the thumbnail and count.
     */
    private void showChoiceDialog(String title, String text) {
        CommonDialog.create(this, title, text, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                //重新选择
                refreshUi();
                openAlbum();
            }
        }, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                //查看示例
                openSample();
                refreshUi();
            }
        }, false, "重新选择", "查看示例").show();
    }

    /**
     * Removes every entry whose fileName equals path, not just the first. Removal goes through the
     * iterator so the loop keeps a valid position.
     */
    public static void removeImageByPath(List<Image> list, String path) {
        for (Iterator<Image> iterator = list.iterator(); iterator.hasNext(); ) {
            if (iterator.next().fileName.equals(path)) {
                iterator.remove();
            }
        }
    }

    private void openAlbum() {
        // Example: with a limit of 9 and 3 images, the picker is told 6; in single mode it is told
        // 1. Reusing getIntent() sends the launch extras along and also changes this activity's
        // own intent to point at ImageSelectActivity.
        if (selectedImages.size() >= AppConfig.maxImages) {
            YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").append(AppConfig.maxImages).append("张照片").toString()).show();
            return;
        }
        Intent intent = getIntent();
        intent.setClass(this, ImageSelectActivity.class);
        if (!multiMode) {
            intent.putExtra("intent_key_number", 1);
        } else {
            intent.putExtra("intent_key_number", AppConfig.maxImages - selectedImages.size());
        }
        startActivity(intent);
    }

    final void openSample() {
        ComposeSessionManager.getInstance().openSample(this);
    }

    private void showCameraPermissionDialog() {
        // Any earlier permission dialog is dismissed first, so only one is on screen. In both
        // branches its button backs out through onBackPressed.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            permissionDialog = null;
        }
        String message;
        ConfirmCallback onCallback;
        // One phone brand gets a single settings hint; all others get two methods.
        if (DeviceInfoManager.getDeviceInfo().getPhoneBrand().equals("Xiaomi")) {
            message = "请在手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许相机权限";
            onCallback = new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    onBackPressed();
                }
            };
        } else {
            message = "请尝试以下方法开启：\n\n方法一：手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许相机权限\n\n方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习助手获取相机权限";
            onCallback = new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    onBackPressed();
                }
            };
        }
        permissionDialog = CommonDialog.create(this, "没有相机权限", message, onCallback, false, "我知道了");
        permissionDialog.show();
    }

    /**
     * Redraws everything from selectedImages alone: the last image's thumbnail and the count, the
     * complete button, and the capture controls.
     */
    final void refreshUi() {
        if (selectedImages.size() == 0) {
            placeholderLayout.setVisibility(View.INVISIBLE);
        } else {
            placeholderLayout.setVisibility(View.VISIBLE);
            numberText.setText("" + selectedImages.size());
            Image lastImage = selectedImages.get(selectedImages.size() - 1);
            lastImageUrl = lastImage.fileName;
            ImageLoader.with(this).url(lastImageUrl).transform(new BitmapTransformation[]{new CenterCrop(),
                    new RoundRectTransform(10)}).into(placeholderImage);
        }
        if (selectedImages.size() == 0) {
            completeButton.setClickable(false);
            completeButton.setBackgroundResource(R.drawable.around_corner_gray_transparent);
        } else {
            completeButton.setClickable(true);
            AppStyleManager.getInstance().setViewBackgroundByRole(completeButton, R.drawable.around_corner_blue_transparent, R.drawable.around_corner_red_transparent);
        }
        // Example: with a limit of 9 and 9 images, the shutter and album turn grey and the shutter
        // frame becomes unclickable. The method returns before the styled images are reapplied.
        if (selectedImages.size() >= AppConfig.maxImages) {
            cameraFrame.setClickable(false);
            cameraFrame.setBackgroundResource(R.drawable.circle_gray);
            takePictureButton.setImageResource(R.drawable.camera_gray);
            albumButton.setImageResource(R.drawable.take_album_gray_img);
            return;
        }
        cameraFrame.setClickable(true);
        AppStyleManager.getInstance().setViewBackgroundByRole(cameraFrame, R.drawable.circle_blue, R.drawable.circle_red);
        AppStyleManager.getInstance().setImageByRole(takePictureButton, R.drawable.selector_take_pic_bg, R.drawable.selector_take_pic_bg_yqx);
        AppStyleManager.getInstance().setImageByRole(albumButton, R.drawable.take_album_blue_img, R.drawable.take_album_img_study);
    }

    /**
     * Runs on every resume once permission is held, and resets the flash to slot 0 so the icon and
     * mode match. Any throw here is treated as a missing camera permission.
     */
    private void startCamera() {
        try {
            cameraView.e();
            flashIndex = 0;
            cameraView.b(FLASH_MODES[flashIndex]);
            flashButton.setImageResource(FLASH_ICONS[flashIndex]);
        } catch (Exception e) {
            e.printStackTrace();
            showCameraPermissionDialog();
        }
    }

    /**
     * Returns null for null input; BitmapFactory also returns null for bytes it cannot decode.
     */
    public Bitmap toBitmap(byte[] data) {
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    /**
     * The list constructor selects the batch path. The bitmap constructor leaves images empty,
     * which sends doInBackground down the single-bitmap path.
     */
    class RecognitionTask extends AsyncTask {
        private ArrayList<Image> images = new ArrayList<Image>();
        private Bitmap bitmap;

        RecognitionTask(ArrayList<Image> images) {
            this.images = images;
        }

        RecognitionTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        // 后台线程
        @Override
        protected Object doInBackground(Object[] objects) {
            // Images scoring above 0.5 are appended to selectedImages; the rest only raise
            // errorImageCount. Both are changed on the main thread, which reads them.
            if (images.size() > 0) {
                // Each result is posted to the main looper before message 77020 is queued on that
                // same looper, so every addition and count is in place when 77020 is handled.
                for (final Image image : images) {
                    String path = image.fileName;
                    // fileName is read after compression, so this loads the compressed file, or
                    // the original if compression failed.
                    Bitmap bitmap = BitmapLoader.loadBitmap(path);
                    final boolean usable = predictScore(bitmap) > 0.5;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (usable) {
                                selectedImages.add(image);
                            } else {
                                errorImageCount++;
                            }
                        }
                    });
                }
                Handler handler = uiHandler;
                if (handler != null) {
                    android.os.Message message = handler.obtainMessage();
                    message.what = 77020;
                    message.sendToTarget();
                }
            } else {
                float score = predictScore(bitmap);
                Handler handler = uiHandler;
                if (handler != null) {
                    android.os.Message message = handler.obtainMessage();
                    message.what = 77004;
                    // Example: a score of 0.73 sends arg1 1; a score of exactly 0.5 sends 0.
                    message.arg1 = score > 0.5 ? 1 : 0;
                    message.sendToTarget();
                }
            }
            return null;
        }

        /**
         * Needs the session and input tensor from ModelLoadTask. A null bitmap is not run through
         * the model and returns 1.0, which counts as usable.
         */
        private float predictScore(Bitmap bitmap) {
            if (bitmap == null) {
                return 1.0f;
            }
            MNNImageProcess.Config config = new MNNImageProcess.Config();
            // Each channel is multiplied by 0.00392, so 255 becomes about 1.0.
            config.normal = new float[]{0.00392f, 0.00392f, 0.00392f};
            config.dest = MNNImageProcess.Format.RGB;
            Matrix matrix = new Matrix();
            // The forward matrix maps the bitmap onto a 256×256 grid, and inverting it maps grid
            // points back to bitmap pixels. Example: for a 1024×768 bitmap the scales are 0.25 and
            // 0.333, and the inverse is 4 and 3.
            matrix.postScale(256.f / bitmap.getWidth(), 256.f / bitmap.getHeight());
            matrix.invert(matrix);
            MNNImageProcess.convertBitmap(bitmap, inputTensor, config, matrix);
            netSession.run();
            MNNNetInstance.Session.Tensor outputTensor = netSession.getOutput(null);
            float[] scores = outputTensor.getFloatData();
            // Only the second output value is used; callers compare it with 0.5.
            return scores[1];
        }

        // 结果处理
        @Override
        protected void onPostExecute(Object o) {
            ImageProcessResult result = (ImageProcessResult) o;
        }
    }

    /**
     * Asset name of the model, also used as its file name in the cache directory.
     */
    private static final String MODEL = "illegal_pics_v0.1.mnn";

    private class ModelLoadTask extends AsyncTask {

        //doInBackground方法内部执行后台任务,不可在此方法内修改UI
        @Override
        protected Object doInBackground(Object[] params) {
            String modelFile = null;

            // createFromFile takes a path, so the asset is first copied into the cache directory.
            modelFile = getCacheDir() + "/" + MODEL;
            KeypointUtils.copyAssetFile(getBaseContext(), MODEL, modelFile);
            netInstance = MNNNetInstance.createFromFile(TakePictureActivity.this, modelFile);
            MNNNetInstance.Config config = new MNNNetInstance.Config();
            // Four CPU threads. The session and its input tensor are kept in fields so every
            // predictScore call can reuse them.
            config.numThread = 4;
            config.forwardType = MNNForwardType.FORWARD_CPU.type;
            netSession = netInstance.createSession(config); //model load
            inputTensor = netSession.getInput(null);

            return "success";
        }

        //onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(Object result) {
            String resultMsg = (String) result;
            // A screen closed while the model loaded found nothing to release in onDestroy.
            if (isDestroyed() && netInstance != null) {
                netInstance.release();
                netInstance = null;
            }
        }
    }

    @Override
    protected void onPause() {
        if (cameraView != null) {
            cameraView.f();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10022 must match the request code in checkCameraPermission.
        if (requestCode == 10022) {
            // Accepted only when the single requested permission was granted.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraView.a(cameraView.b());
                // The camera start waits 1000 ms after the grant.
                cameraView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCamera();
                    }
                }, 1000);
            } else {
                showCameraPermissionDialog();
            }
        }
    }

    /**
     * Runs on every onResume. Without permission an explanation dialog comes first: confirm asks
     * the system with code 10022, and cancel shows the no-permission dialog, whose button backs
     * out.
     */
    protected void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            CommonDialog.create(this, "", "我们需要获取相机权限，用于作业答案拍摄。", new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    ActivityCompat.requestPermissions(TakePictureActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            10022);
                }
            }, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    showCameraPermissionDialog();
                }
            }, false, "确定", "取消").show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkCameraPermission();
    }

    public int getLayoutId() {
        return R.layout.activity_paper_take_picture;
    }

    /**
     * Records the thumbnail's window position as the target for playPlaceholderAnimation.
     */
    public void measurePlaceholder() {
        RelativeLayout placeholderLayout = this.placeholderLayout;
        if (placeholderLayout != null) {
            placeholderLayout.getMeasuredWidth();
            int[] location = new int[2];
            this.placeholderLayout.getLocationInWindow(location);
            placeholderX = location[0];
            placeholderY = location[1];
        }
    }

    /**
     * ocrBook mode opens the teaching result screen. Either screen gets the whole selectedImages
     * list with pattern "1".
     */
    public void openOcrResult() {
        Intent intent;
        if (Utils.isStringEquals(ocrMode, "ocrBook")) {
            intent = new Intent(this, OcrTeachResultActivity.class);
        } else {
            intent = new Intent(this, OcrResultActivity.class);
        }
        intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
        intent.putExtra("load_params_picture_pattern", "1");
        startActivity(intent);
    }

    public void initViews() {
        String model = Build.MODEL;
        cameraView = (CameraView) findViewById(R.id.camera_view);
        if (!Utils.isStringEmpty(model) && model.equals("D7")) {
            if (AppStyleManager.isParentApp()) {
                cameraView.a(true);
            }
        }
        cameraView.a(zoomListener);
        RelativeLayout layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
        singleModeView = (ImageView) findViewById(R.id.tv_camera_one);
        multipleModeView = (ImageView) findViewById(R.id.tv_camera_two);

        cameraTabView = findViewById(R.id.camera_tab_view);

        backButton = (ImageView) findViewById(R.id.iv_back);
        sampleButton = (TextView) findViewById(R.id.tv_sample);
        albumButton = (ImageView) findViewById(R.id.iv_album);
        placeholderLayout = (RelativeLayout) findViewById(R.id.rel_placeholder);
        placeholderImage = (ImageView) findViewById(R.id.iv_placeholder);
        takePictureButton = (ImageView) findViewById(R.id.iv_take_picture);
        flashButton = (ImageView) findViewById(R.id.iv_flash);
        animationImage = (ImageView) findViewById(R.id.iv_animation);
        cameraFrame = (FrameLayout) findViewById(R.id.fl_layout);
        completeButton = (TextView) findViewById(R.id.tv_complete);
        numberText = (TextView) findViewById(R.id.tv_number);
        loadingView = (PaperLoadingView) findViewById(R.id.loading_view);
        TextView indicateOne = (TextView) findViewById(R.id.tv_indicate_one);
        TextView indicateTwo = (TextView) findViewById(R.id.tv_indicate_two);
        indicateLayout = (LinearLayout) findViewById(R.id.ll_indicate);

        backButton.setOnClickListener(this);
        sampleButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        placeholderLayout.setOnClickListener(this);
        singleModeView.setOnClickListener(this);
        multipleModeView.setOnClickListener(this);

        // Measures once after the first layout and then removes itself, so later layouts do not
        // remeasure.
        placeholderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                placeholderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                measurePlaceholder();
            }
        });
        AppStyleManager.getInstance().setViewBackgroundByRole(numberText, R.drawable.camera_left_tab_focus, R.drawable.camera_left_tab_red_focus);
        // Same visibility rule as refreshUi, applied before onCreate's first refreshUi call.
        if (selectedImages.size() == 0) {
            placeholderLayout.setVisibility(View.INVISIBLE);
        } else {
            placeholderLayout.setVisibility(View.VISIBLE);
            numberText.setText("" + selectedImages.size());
        }
        if (Utils.isStringEquals(ocrMode, "ocrBook")) {
            cameraTabView.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks the captured frame toward the thumbnail over 1000 ms while fading to 0.2, then hides
     * it. The translation uses the thumbnail's window position as pixel offsets. The scale has no
     * pivot, so it shrinks toward the view's top-left corner.
     */
    public void playPlaceholderAnimation() {
        if (selectedImages != null) {
            // 渐变,宽度逐渐变小，高度逐渐变小，同时X轴、Y轴平移到接近图片的位置
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f);
            translateX = placeholderX;
            translateY = placeholderY;
            TranslateAnimation translateAnimation = new TranslateAnimation(0, translateX, 0, translateY);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.setDuration(1000);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);
            animationImage.startAnimation(animationSet);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // With photos taken, leaving needs confirmation. Both exits release the web view pool
        // before finish.
        if (selectedImages.size() > 0) {
            // 有拍好的图片，显示提示框
            CommonDialog.create(this, "是否退出批改？", "还有图片未完成检查，切换后无法保留已拍摄图片", new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    //继续检查
                }
            }, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    //退出
                    OrcWebViewPool.getInstance().release();
                    finish();
                }
            }, false, "继续检查", "退出").show();
        } else {
            OrcWebViewPool.getInstance().release();
            finish();
        }
    }

    /**
     * Events change selectedImages here and then send message 2, so refreshUi runs on uiHandler's
     * looper. 77010 appends, 77012 replaces, 77019 queues a batch via message 3, 77021 closes the
     * screen and 77034 clears the selection.
     */
    public void onHandleEvent(EventCenterManager.EventMessage msg) {
        switch (msg.mEvent) {
            case 77010: {
                ArrayList dataList = (ArrayList) msg.mObject;
                selectedImages.addAll(dataList);
                android.os.Message message = new android.os.Message();
                message.what = 2;
                if (uiHandler != null) {
                    uiHandler.sendMessage(message);
                }
            }
            break;
            case 77012: {
                // Cleared first, so the incoming list becomes the whole selection.
                selectedImages.clear();
                ArrayList dataList = (ArrayList) msg.mObject;
                selectedImages.addAll(dataList);
                android.os.Message message = new android.os.Message();
                message.what = 2;
                if (uiHandler != null) {
                    uiHandler.sendMessage(message);
                }
            }
            break;
            case 77019: {
                // The list object itself is kept, not copied, and ImageProcessCallback later finds
                // images in it with indexOf.
                pendingImages = (ArrayList) msg.mObject;
                android.os.Message message = new android.os.Message();
                message.what = 3;
                if (uiHandler != null) {
                    uiHandler.sendMessage(message);
                }
            }
            break;
            case 77021: {
                finish();
            }
            break;
            case 77034: {
                selectedImages.clear();
                android.os.Message message = new android.os.Message();
                message.what = 2;
                if (uiHandler != null) {
                    uiHandler.sendMessage(message);
                }
            }
            break;
            default:
                break;
        }
    }
}
