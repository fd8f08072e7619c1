/*
 * Full-screen cover camera: a tap on the frame reads the current rotation and asks the camera view
 * for a shot. The shot's bytes are written to a temp .jpg, and BitmapLoader then compresses that
 * file using a max width and quality read from settings. The result goes to
 * TakePictureUploadCallback. On resume, the camera permission is checked and either the view's e()
 * is called or the permission is requested. A denial ends in a dialog whose button leaves the
 * screen. onPause calls the view's f(), and onDestroy releases the orientation helper.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.sybelio.download.CacheManager;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.CameraOrientationHelper;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.view.toast.YQZYToast;
import com.wonderkiln.camerakit.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Camera for a workbook cover: one shot, compressed as the photo-check camera compresses, then
 * WorkBookUpLoadActivity with the compressed photo (TakePictureUploadCallback).
 */
public class TakePictureToolsActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Path of the last compressed cover photo.
     */
    String photoPath;
    /**
     * Made visible just before compression starts.
     */
    View loadingView;
    private CameraView cameraView;
    /**
     * Created once in onCreate, so a changed compress setting takes effect the next time the
     * screen opens.
     */
    private BitmapLoader imageProcessor;
    private CameraOrientationHelper cameraOrientationHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.take_picture_tools_layout);
        // The defaults apply when the settings are missing: width 1080 and factor 80.
        int maxWidth = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_max_width_for_compress", 1080);
        int factor = SharedPreferencesManager.getInt("shared_preferences_set", "shared_preferences_factor_for_compress", 80);
        imageProcessor = new BitmapLoader(maxWidth, factor);
        cameraOrientationHelper = new CameraOrientationHelper();
        cameraView = findViewById(R.id.camera_view);
        loadingView = findViewById(R.id.loading_view);
        findViewById(R.id.iv_back).setOnClickListener(this);
        // The whole frame layout acts as the shutter.
        findViewById(R.id.fl_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.fl_layout) {
            // The rotation is read at the tap and captured by the callback, so the value from the
            // moment of the tap is the one saved.
            final int rotation = cameraOrientationHelper.getRotation();
            cameraView.a(new com.wonderkiln.camerakit.g() {
                @Override
                public void a(com.wonderkiln.camerakit.f event) {
                    savePicture(((com.wonderkiln.camerakit.i) event).b(), rotation);
                }
            });
        }
    }

    /**
     * Writes the shot into the temp directory and compresses it; the callback opens the upload.
     */
    private void savePicture(byte[] bytes, int rotation) {
        File photoFile = new File(CacheManager.getInstance().getTmpDirectory(), System.currentTimeMillis() + ".jpg");
        // try-with-resources closes the stream even when the write fails.
        try (OutputStream out = new FileOutputStream(photoFile)) {
            out.write(bytes);
        } catch (IOException e) {
            // On a write failure, a toast shows the exception and the method returns, so nothing
            // is compressed and the loading view stays hidden.
            YQZYToast.getCustomToast(e.toString()).show();
            return;
        }
        // compress reads the path and rotation back from this Image, and the same object goes to
        // the callback.
        Image image = new Image(System.currentTimeMillis(), "", photoFile.getAbsolutePath(), false, rotation);
        loadingView.setVisibility(View.VISIBLE);
        imageProcessor.compress(image.fileName, image.rotation, new TakePictureUploadCallback(this, image));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission revoked while the screen was in the background
        // is requested again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.e();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10022);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10022 matches the request made in onResume; results for other codes are only passed to
        // super.
        if (requestCode == 10022) {
            // Only a single granted result counts; an empty or denied result leads to the dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraView.e();
            } else {
                showCameraPermissionDialog();
            }
        }
    }

    /**
     * No camera: says how to allow it; its button leaves the screen.
     */
    private void showCameraPermissionDialog() {
        ConfirmCallback callback;
        String message;
        // The brand match is an exact string comparison. That one brand gets the shorter settings
        // path and TakePictureBackListener, while every other brand gets two ways to allow the
        // camera and TakePictureExitListener.
        if (DeviceInfoManager.getDeviceInfo().getPhoneBrand().equals("Xiaomi")) {
            callback = new TakePictureBackListener(this);
            message = "请在手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许相机权限";
        } else {
            callback = new TakePictureExitListener(this);
            message = "请尝试以下方法开启：\n\n方法一：手机的【设置】-【应用】-【学习助手】-【权限管理】中，点击允许相机权限\n\n方法二：【360卫士】-【软件管理】-【权限管理】中，允许学习助手获取相机权限";
        }
        CommonDialog.create(this, "没有相机权限", message, callback, false, "我知道了").show();
    }

    @Override
    protected void onPause() {
        // Called before super.onPause, so the view's f() runs while the activity is still in its
        // resumed state.
        cameraView.f();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the orientation helper created in onCreate.
        cameraOrientationHelper.release();
        super.onDestroy();
    }
}
