/*
 * Photos from both sources go through one pipeline. A capture comes in through savePicture, and an
 * album choice comes in as event 77019. Either way the list goes to checkImages, compressNext
 * shrinks the photos one at a time, PhotoRecognizer scores their paths, and onRecognitionResult
 * moves usable photos into selectedImages and counts refused ones. refreshUi redraws the counter,
 * thumbnail and limit state from selectedImages and AppConfig.maxImages, and each change to that
 * list is followed by a call to it. pendingImages, badImageCount and fromAlbum carry one batch
 * from checkImages to its last recognition result.
 */
package com.sybelio.library.papercalculaterecognition.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.cloud.permission.library.Action;
import com.cloud.permission.library.MixPermission;
import com.sybelio.download.CacheManager;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.imageloader.ImageLoader;
import com.sybelio.library.imageloader.transformation.RoundRectTransform;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.ImageSelectActivity;
import com.sybelio.library.papercalculaterecognition.activity.PicturePreviewActivity;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.CameraOrientationHelper;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.manager.PhotoRecognizer;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.view.toast.YQZYToast;
import com.wonderkiln.camerakit.CameraView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.common.util.json.JsonUtils;

/**
 * Camera for single or multi photos, as the photo-check camera: shutter, flash, single/multi tabs,
 * the album, a thumbnail of the photos taken (opens the preview) and a limit from the extra
 * "number". Every
 * photo is compressed and checked by the on-device model; unusable ones are refused. In single mode
 * a usable photo opens the next screen at once, in multi mode the complete button does;
 * which screen is left to {@link #openUpload()}. Event 77034 clears the photos, 77021 finishes.
 */
public abstract class BaseTakePictureActivity extends MyBaseActivity implements View.OnClickListener,
        EventCenterManager.OnHandleEventListener, PhotoRecognizer.RecognizeListener {
    /**
     * The flash settings and their icons are paired by index; flashIndex always points into both
     * arrays at once.
     */
    private static final int[] FLASH_MODES = {0, 3};
    private static final int[] FLASH_ICONS = {R.drawable.flashlight_close, R.drawable.flashlight_open};

    /**
     * Usable photos in capture order. The last one is the thumbnail, and the size drives the
     * counter, the limit checks and whether the complete button works.
     */
    public ArrayList<Image> selectedImages = new ArrayList<>();
    /** Multi mode (extra "key_pattern" of the next screen). */
    public boolean patternMode;
    public String homeWorkType;
    /** Pages in the "load_params" page list, when the starter gives one. */
    public int pageCount;
    /** The single/multi tabs. */
    public View takeButtonLayout;

    private CameraView cameraView;
    private ImageView singleModeView;
    private ImageView multipleModeView;
    private ImageView albumButton;
    private ImageView takePictureButton;
    private ImageView flashButton;
    private ImageView placeholderImage;
    private RelativeLayout placeholderLayout;
    private FrameLayout cameraFrame;
    private TextView completeButton;
    private TextView numberText;
    private View loadingView;
    private int flashIndex;
    /**
     * Time of the last accepted shutter press in milliseconds. It is 0 at start, so the first
     * press always passes the 2.5 s check.
     */
    private long lastCaptureTime;
    private BitmapLoader bitmapLoader;
    private PhotoRecognizer recognizer;
    private CameraOrientationHelper orientationHelper;
    /** Compressed photos waiting for the model, how many of them were refused, whether from the album. */
    private final ArrayList<Image> pendingImages = new ArrayList<>();
    /**
     * Adds up the refusals over a whole batch and is set back to 0 only when one of the
     * refused-photo dialogs is shown.
     */
    private int badImageCount;
    private boolean fromAlbum;

    public int getLayoutId() {
        return R.layout.paper_base_take_picture_activity;
    }

    /**
     * Opens the screen that takes the photos (single mode: after each usable photo; multi mode:
     * complete button).
     */
    public abstract void openUpload();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which Android requires, so
        // this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        // onDestroy removes these same four codes, so any code added here needs a matching removal
        // there.
        EventCenterManager.addEventListener(77012, this);
        EventCenterManager.addEventListener(77019, this);
        EventCenterManager.addEventListener(77021, this);
        EventCenterManager.addEventListener(77034, this);
        if (getIntent() != null) {
            // Without the extra, the limit falls back to AppConfig.MAX_PICTURE_COUNT. The value is
            // static, and refreshUi, takePicture and openAlbum all read it.
            AppConfig.maxImages = getIntent().getIntExtra("number", AppConfig.MAX_PICTURE_COUNT);
            homeWorkType = getIntent().getStringExtra("homeWorkType");
            try {
                // A missing or unparsable load_params extra throws here and the catch sets 0. An
                // object without pageInfoList also gives 0 through optJSONArray.
                JSONArray pages = new JSONObject(getIntent().getStringExtra("load_params")).optJSONArray("pageInfoList");
                pageCount = pages == null ? 0 : pages.length();
            } catch (Exception e) {
                pageCount = 0;
            }
        }
        // The maximum width and factor for compression come from preferences, defaulting to 1080
        // and 80; the BitmapLoader keeps them for every photo this activity checks.
        int maxWidth = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_max_width_for_compress", 1080);
        int factor = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_factor_for_compress", 80);
        bitmapLoader = new BitmapLoader(maxWidth, factor);
        recognizer = new PhotoRecognizer(this);
        recognizer.setRecognizeListener(this);
        orientationHelper = new CameraOrientationHelper();
        // initViews must come first because refreshUi and showMode use the views it looks up.
        // patternMode is still false here, so the screen opens in single mode.
        initViews();
        refreshUi();
        showMode();
    }

    public void initViews() {
        cameraView = (CameraView) findViewById(R.id.camera_view);
        takeButtonLayout = findViewById(R.id.camera_tab_view);
        singleModeView = (ImageView) findViewById(R.id.tv_camera_one);
        multipleModeView = (ImageView) findViewById(R.id.tv_camera_two);
        albumButton = (ImageView) findViewById(R.id.iv_album);
        takePictureButton = (ImageView) findViewById(R.id.iv_take_picture);
        flashButton = (ImageView) findViewById(R.id.iv_flash);
        placeholderLayout = (RelativeLayout) findViewById(R.id.rel_placeholder);
        placeholderImage = (ImageView) findViewById(R.id.iv_placeholder);
        cameraFrame = (FrameLayout) findViewById(R.id.fl_layout);
        completeButton = (TextView) findViewById(R.id.tv_complete);
        numberText = (TextView) findViewById(R.id.tv_number);
        loadingView = findViewById(R.id.loading_view);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_sample).setOnClickListener(this);
        albumButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        placeholderLayout.setOnClickListener(this);
        singleModeView.setOnClickListener(this);
        multipleModeView.setOnClickListener(this);
    }

    /**
     * The thumbnail shows the newest photo and the count; at the limit the shutter and album are
     * greyed out.
     */
    public void refreshUi() {
        // With no photos, the thumbnail hides and the complete button turns grey and unclickable;
        // onClick also checks the size before calling openUpload.
        if (selectedImages.size() == 0) {
            placeholderLayout.setVisibility(View.INVISIBLE);
            completeButton.setClickable(false);
            completeButton.setBackgroundResource(R.drawable.around_corner_gray_transparent);
        } else {
            placeholderLayout.setVisibility(View.VISIBLE);
            numberText.setText(String.valueOf(selectedImages.size()));
            // fileName is the compressed copy when compression succeeded, because compressNext
            // rewrites it before the photo can reach selectedImages.
            ImageLoader.with(this).url(selectedImages.get(selectedImages.size() - 1).fileName)
                    .transform(new BitmapTransformation[]{new CenterCrop(), new RoundRectTransform(10)}).into(placeholderImage);
            completeButton.setClickable(true);
            AppStyleManager.getInstance().setViewBackgroundByRole(completeButton, R.drawable.around_corner_blue_transparent, R.drawable.around_corner_red_transparent);
        }
        // Full means the size is at or over the limit. For example, with a limit of 9 and 9 photos
        // the camera frame stops taking clicks and the icons go grey, but the shutter and album
        // views keep their listeners.
        boolean full = selectedImages.size() >= AppConfig.maxImages;
        cameraFrame.setClickable(!full);
        if (full) {
            cameraFrame.setBackgroundResource(R.drawable.circle_gray);
            takePictureButton.setImageResource(R.drawable.camera_gray);
            albumButton.setImageResource(R.drawable.take_album_gray_img);
        } else {
            AppStyleManager.getInstance().setViewBackgroundByRole(cameraFrame, R.drawable.circle_blue, R.drawable.circle_red);
            AppStyleManager.getInstance().setImageByRole(takePictureButton, R.drawable.selector_take_pic_bg, R.drawable.selector_take_pic_bg_yqx);
            AppStyleManager.getInstance().setImageByRole(albumButton, R.drawable.take_album_blue_img, R.drawable.take_album_img_study);
        }
    }

    /**
     * A tab was chosen: true for multi mode.
     */
    public void onModeToggled(boolean multi) {
        // Only the flag and the tabs change; selectedImages is kept, so a caller leaving multi
        // mode with photos clears the list first.
        patternMode = multi;
        showMode();
    }

    /** Tabs and complete button as the mode says. */
    private void showMode() {
        singleModeView.setBackgroundResource(patternMode ? R.drawable.camera_left_no_check : R.drawable.camera_left_check);
        multipleModeView.setBackgroundResource(patternMode ? R.drawable.camera_right_check : R.drawable.camera_right_no_check);
        // Single mode needs no complete button because onRecognitionResult opens the next screen
        // itself after a clean batch.
        completeButton.setVisibility(patternMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_sample) {
            ComposeSessionManager.getInstance().openSample(this);
        } else if (id == R.id.iv_take_picture) {
            takePicture();
        } else if (id == R.id.iv_album) {
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The album needs storage permission. When it is granted the album opens; when it is
            // denied a dialog explains how to allow it, and nothing else happens.
            if (MixPermission.hasPermissions(this, storage)) {
                openAlbum();
            } else {
                MixPermission.with(this).runtime().permission(storage).onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        openAlbum();
                    }
                }).onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        CommonDialog.create(BaseTakePictureActivity.this, "没有存储权限", "请尝试以下方法开启：\n \n方法一：手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许存储权限\n \n方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习助手获取存储权限",
                                null, false, "我知道了").show();
                    }
                }).start();
            }
        } else if (id == R.id.iv_flash) {
            // With two entries the index goes 0, 1, 0, …, and the icon and camera setting both
            // follow it.
            flashIndex = (flashIndex + 1) % FLASH_MODES.length;
            flashButton.setImageResource(FLASH_ICONS[flashIndex]);
            cameraView.b(FLASH_MODES[flashIndex]);
        } else if (id == R.id.tv_complete) {
            if (selectedImages.size() > 0) {
                openUpload();
            }
        } else if (id == R.id.rel_placeholder) {
            // Exactly one photo, the first, carries selected=true when the preview opens. The list
            // goes along in the intent, and what is left comes back as event 77012.
            for (int i = 0; i < selectedImages.size(); i++) {
                selectedImages.get(i).selected = i == 0;
            }
            Intent intent = new Intent(this, PicturePreviewActivity.class);
            intent.putParcelableArrayListExtra("intent_key_images", selectedImages);
            startActivity(intent);
        } else if (id == R.id.tv_camera_one) {
            if (selectedImages.size() > 0) {
                // Leaving multi mode drops the photos taken.
                CommonDialog.create(this, "是否退出多张模式？", "还有图片未完成检查，切换后无法保留已拍摄图片", new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }
                }, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        selectedImages.clear();
                        refreshUi();
                        onModeToggled(false);
                    }
                }, false, "继续检查", "退出").show();
            } else if (patternMode) {
                // There are no photos to lose, so single mode is set without asking; a tap while
                // already in single mode falls through and does nothing.
                onModeToggled(false);
            }
        } else if (id == R.id.tv_camera_two) {
            if (!patternMode) {
                // Switching to multi mode loses nothing, so no dialog is shown; a tap while
                // already in multi mode is ignored.
                onModeToggled(true);
            }
        }
    }

    private void takePicture() {
        // This is checked again here because the shutter button keeps its listener at the limit.
        // For example, with limit 9 and 9 photos the toast shows and no capture starts.
        if (selectedImages.size() >= AppConfig.maxImages) {
            YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").append(AppConfig.maxImages).append("张照片").toString()).show();
            return;
        }
        // Presses closer than 2.5 s to the last capture are dropped.
        if (System.currentTimeMillis() - lastCaptureTime < 2500) {
            return;
        }
        // The time is stored when the press is accepted, not when the image arrives, so presses
        // during a slow capture are dropped too.
        lastCaptureTime = System.currentTimeMillis();
        // The rotation is read at the press and captured in the callback, so savePicture gets the
        // angle the device had when the shutter was pressed.
        final int rotation = orientationHelper.getRotation();
        cameraView.a(new com.wonderkiln.camerakit.g() {
            @Override
            public void a(com.wonderkiln.camerakit.f event) {
                savePicture(((com.wonderkiln.camerakit.i) event).b(), rotation);
            }
        });
    }

    /**
     * The album picker, for one photo in single mode or for what is left to the limit; its choice
     * comes back as event 77019.
     */
    private void openAlbum() {
        if (selectedImages.size() >= AppConfig.maxImages) {
            YQZYToast.getCustomToast(JsonUtils.newBuilder("最多支持选择").append(AppConfig.maxImages).append("张照片").toString()).show();
            return;
        }
        Intent intent = new Intent(getIntent()).setClass(this, ImageSelectActivity.class);
        // Multi mode asks for the slots left, so a limit of 9 with 4 photos allows 5; single mode
        // always asks for 1. The copied intent passes this activity's extras on to the picker.
        intent.putExtra("intent_key_number", patternMode ? AppConfig.maxImages - selectedImages.size() : 1);
        startActivity(intent);
    }

    /**
     * Writes the captured JPEG to the temp directory and checks it.
     */
    private void savePicture(byte[] bytes, int rotation) {
        // The file is named by the current time in milliseconds; the 2.5 s gap in takePicture
        // keeps two shutter captures from getting the same name.
        File file = new File(CacheManager.getInstance().getTmpDirectory(), System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            // A failed write shows the exception text and drops the photo unchecked; the loading
            // view has not been shown yet, so nothing needs hiding.
            YQZYToast.getCustomToast(e.toString()).show();
            return;
        }
        final ArrayList<Image> images = new ArrayList<>();
        // The rotation travels with the image so that compressNext can pass it to
        // BitmapLoader.compress.
        images.add(new Image(System.currentTimeMillis(), "", file.getAbsolutePath(), false, rotation));
        // checkImages touches views, so it is posted to the main thread rather than run from the
        // capture callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkImages(images, false);
            }
        });
    }

    /**
     * Compresses the photos one after another, then lets the model score them.
     */
    private void checkImages(ArrayList<Image> images, boolean album) {
        // Each batch overwrites fromAlbum and pendingImages, and the loading view stays until the
        // last recognition result hides it.
        fromAlbum = album;
        loadingView.setVisibility(View.VISIBLE);
        pendingImages.clear();
        pendingImages.addAll(images);
        compressNext(0);
    }

    private void compressNext(final int index) {
        // Past the last index, the batch goes to the model as a list of paths. For example, two
        // photos compress at indexes 0 and 1; then index 2 equals the size and both paths are
        // sent.
        if (index == pendingImages.size()) {
            ArrayList<String> paths = new ArrayList<>();
            for (Image image : pendingImages) {
                paths.add(image.fileName);
            }
            recognizer.recognizeImages(paths);
            return;
        }
        final Image image = pendingImages.get(index);
        // Compression is chained through the callback instead of a loop, so only one photo is
        // compressed at a time and the order is kept.
        bitmapLoader.compress(image.fileName, image.rotation, new BitmapLoader.CompressCallback() {
            @Override
            public void onCompressed(String newPath) {
                // Upload and result screens read the compressed file.
                image.fileName = newPath;
                compressNext(index + 1);
            }

            @Override
            public void onCompressFailed(String msg, String code) {
                // A failed compression keeps the original path and still moves on, so that photo
                // is still scored and can be accepted uncompressed.
                compressNext(index + 1);
            }
        });
    }

    @Override
    public void onRecognitionResult(boolean ok, String path, boolean isLastOne) {
        // A result is matched to its pending photo by path, which after compression is the new
        // path sent to the model; a path that matches no photo adds and counts nothing.
        for (Image image : pendingImages) {
            if (image.fileName.equals(path)) {
                if (ok) {
                    selectedImages.add(image);
                } else {
                    badImageCount++;
                }
            }
        }
        // Until the last result arrives, the loading view stays, and no dialog or navigation
        // happens.
        if (!isLastOne) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        // pendingImages is cleared only now, after every result has been matched against it.
        pendingImages.clear();
        refreshUi();
        // Album batches with refused photos get a dialog whose callbacks reopen the album or show
        // the sample; capture batches get a retake hint instead. The count is reset before either
        // dialog. For example, with 3 album photos and 1 refused, 2 join selectedImages, the title
        // counts 1, and reopening the album asks for the slots left.
        if (badImageCount > 0 && fromAlbum) {
            String title = badImageCount + "张图片有些问题";
            badImageCount = 0;
            CommonDialog.create(this, title, "过亮、过暗、不清晰，可能是照片模糊，倾斜，光线过暗导致", new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    openAlbum();
                }
            }, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    ComposeSessionManager.getInstance().openSample(BaseTakePictureActivity.this);
                }
            }, false, "重新选择", "查看示例").show();
        } else if (badImageCount > 0) {
            badImageCount = 0;
            CommonDialog.create(this, "", "未检测到可识别的题目，也可能是照片模糊，角度不当，建议查看示例重新拍摄哦", new ConfirmCallback() {
                @Override
                public void onConfirm() {
                }
            }, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    ComposeSessionManager.getInstance().openSample(BaseTakePictureActivity.this);
                }
            }, false, "重拍一张", "查看示例").show();
        } else if (!patternMode && selectedImages.size() > 0) {
            // Only a batch with no refusals in single mode moves on by itself. A batch with any
            // refused photo shows a dialog and stays here even in single mode, and in multi mode
            // photos wait for the complete button.
            openUpload();
        }
    }

    private void startCamera() {
        cameraView.e();
        // Every start sets the flash back to the first entry and icon, whatever was chosen before
        // the activity paused.
        flashIndex = 0;
        cameraView.b(FLASH_MODES[flashIndex]);
        flashButton.setImageResource(FLASH_ICONS[flashIndex]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning from another screen calls startCamera again.
        // Without permission, a dialog comes first and the request uses code 10022, which
        // onRequestPermissionsResult checks.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            CommonDialog.create(this, "", "我们需要获取相机权限，用于作业答案拍摄。", new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    ActivityCompat.requestPermissions(BaseTakePictureActivity.this, new String[]{Manifest.permission.CAMERA}, 10022);
                }
            }, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    showNoPermissionDialog();
                }
            }, false, "确定", "取消").show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10022) {
            // One grant starts the camera. Any other result, including the empty array of a
            // cancelled request, shows the no-permission dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                showNoPermissionDialog();
            }
        }
    }

    private void showNoPermissionDialog() {
        CommonDialog.create(this, "没有相机权限", "请尝试以下方法开启：\n\n方法一：手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许相机权限\n\n方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习助手获取相机权限", new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirming goes through onBackPressed, which finishes at once when no photos
                // have been taken.
                onBackPressed();
            }
        }, false, "我知道了").show();
    }

    @Override
    protected void onPause() {
        cameraView.f();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The photos are not kept on exit, so leaving with any photos asks first; with none the
        // activity finishes directly.
        if (selectedImages.size() > 0) {
            CommonDialog.create(this, "是否退出批改？", "还有图片未完成检查，切换后无法保留已拍摄图片", new ConfirmCallback() {
                @Override
                public void onConfirm() {
                }
            }, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    finish();
                }
            }, false, "继续检查", "退出").show();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        recognizer.release();
        orientationHelper.release();
        EventCenterManager.deleteEventListener(77012, this);
        EventCenterManager.deleteEventListener(77019, this);
        EventCenterManager.deleteEventListener(77021, this);
        EventCenterManager.deleteEventListener(77034, this);
        super.onDestroy();
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage msg) {
        switch (msg.mEvent) {
            case 77012:
                // The preview hands back the photos left.
                selectedImages.clear();
                // The preview's list replaces the current one whole, so photos deleted there
                // disappear here. mObject is expected to hold an ArrayList of Image.
                selectedImages.addAll((ArrayList<Image>) msg.mObject);
                refreshUi();
                break;
            case 77019: {
                // The photos chosen in the album.
                ArrayList<Image> chosen = (ArrayList<Image>) msg.mObject;
                // A null or empty choice is ignored, so the loading view is not shown for a batch
                // with nothing in it.
                if (chosen != null && chosen.size() > 0) {
                    checkImages(chosen, true);
                }
                break;
            }
            case 77021:
                // This finishes without the exit question from onBackPressed, even when photos
                // have been taken.
                finish();
                break;
            case 77034:
                // This clears the photos like the exit dialog of the single tab does, but leaves
                // the current mode as it is.
                selectedImages.clear();
                refreshUi();
                break;
            default:
                break;
        }
    }
}
