/*
 * Shows a captured cover photo full screen and uploads it. Tapping complete adds an IMAGE FileInfo
 * to selectedFiles and uploads the file with UploadResultObserver. On success that observer calls
 * uploadImage, which sends the returned server path in a CoverImageRequest. The back key, the back
 * icon and the rephotograph button all open a confirm dialog whose confirm finishes the page.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.sybelio.download.CacheManager;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.JsCallNativeFunction;
import com.sybelio.library.papercalculaterecognition.MyBaseActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.CoverImageRequest;
import com.sybelio.library.papercalculaterecognition.api.UploadFileRequest;
import com.sybelio.library.papercalculaterecognition.bean.FileInfo;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.utils.FileUtils;
import com.sybelio.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 教辅封面上传
 */
public class WorkBookUpLoadActivity extends MyBaseActivity implements View.OnClickListener, JsCallNativeFunction {

    /**
     * Local path from the "load_params" extra; stays null when the extra is absent.
     */
    private String imagePath;
    /**
     * Size of the file at imagePath, set once in initViews; remains 0 if it cannot be read.
     */
    private long fileSize = 0;
    private ImageView backButton;
    private TextView rephotographButton;
    private TextView completeButton;
    private SubsamplingScaleImageView pictureView;
    PaperLoadingView loadingView;
    /**
     * Metadata serialized into the upload request; UploadResultObserver clears it on each
     * completion or error.
     */
    List<FileInfo> selectedFiles = new ArrayList<>();

    @Override
    public void onBackPressed() {
        CommonDialog.create(this, "", "封面图片还没有上传哦，确认要返回吗？",
                new WorkBookFinishListener(this), new EmptyWorkBookDialogListener(this),
                false, "确定", "取消").show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Rephotograph goes through the same confirm dialog as back, so leaving to retake also
        // needs confirmation.
        if (id == R.id.iv_back || id == R.id.tv_rephotograph) {
            onBackPressed();
        } else if (id == R.id.tv_complete) {
            // Loading stays visible until the upload result, or the cover request that follows it,
            // is handled.
            loadingView.setVisibility(View.VISIBLE);
            FileInfo info = new FileInfo();
            info.type = "IMAGE";
            info.size = fileSize;
            // One entry is added per tap; the list is emptied only when a result comes back.
            selectedFiles.add(info);
            UploadFileRequest request = new UploadFileRequest();
            request.setFilePath(imagePath);
            request.setFilesJson((new Gson().toJson(selectedFiles)));
            ApiRequestSender.uploadFile(request, new UploadResultObserver(this));
        }
    }

    /**
     * Renames the file at imagePath, not at path, into the cache tmp directory under the MD5 of
     * path's URI path part. Returns the new absolute path on success. Otherwise it returns path
     * unchanged, as it does when path is null, the tmp directory is null or the rename fails.
     */
    final String moveToCache(String path) {
        if (path != null) {
            File temp = null;
            String newPath = Utils.md5(Uri.parse(path).getPath());
            final File tempDir = CacheManager.getInstance().getTmpDirectory();
            if (tempDir != null) {
                temp = new File(tempDir, newPath);
                if (new File(imagePath).renameTo(temp)) {
                    path = temp.getAbsolutePath();
                }
            }
        }
        return path;
    }

    /**
     * Called by UploadResultObserver with the server path of the uploaded image;
     * UploadResultCallback handles the response.
     */
    final void uploadImage(String path) {
        ApiRequestSender.send(new CoverImageRequest(path), new UploadResultCallback(this));
    }

    /**
     * Confirming submits content through ComposeSessionManager, broadcasts event 77036 and
     * finishes this page.
     */
    public void showThanksDialog(final String content) {
        CommonDialog.create(this, "", "感谢反馈，我们会加快支持，你可以先拍照检查口算哦~", new ConfirmCallback() {
            @Override
            public void onConfirm() {
                ComposeSessionManager.getInstance().submitFeedback(content);
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77036));
                finish();
            }
        }, false, "我知道了").show();
    }

    public int getLayoutId() {
        return R.layout.work_book_layout;
    }

    public void readIntentParams() {
        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra("load_params");
        }
    }

    public void initViews() {
        pictureView = findViewById(R.id.iv_picture);
        rephotographButton = findViewById(R.id.tv_rephotograph);
        completeButton = findViewById(R.id.tv_complete);
        AppStyleManager.getInstance().setTextColorByRole(rephotographButton);
        AppStyleManager.getInstance().setViewBackgroundByRole(rephotographButton, R.drawable.around_corner_blue_stroke, R.drawable.around_corner_red_stroke);
        AppStyleManager.getInstance().setViewBackgroundByRole(completeButton, R.drawable.around_corner_blue_transparent, R.drawable.around_corner_yqx_red);
        backButton = findViewById(R.id.iv_back);
        loadingView = findViewById(R.id.loading_view);
        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        rephotographButton.setOnClickListener(this);
        // The picture is set only for a non-empty path that BitmapLoader can decode; otherwise the
        // view stays empty.
        if (!Utils.isStringEmpty(imagePath)) {
            Bitmap bitmap = BitmapLoader.loadBitmap(imagePath);
            if (bitmap != null) {
                pictureView.setImage(ImageSource.bitmap(bitmap));
            }
        }
        // A null imagePath makes new File throw NullPointerException, which is caught here.
        try {
            fileSize = FileUtils.sizeOf(new File(imagePath));
        } catch (IllegalArgumentException | NullPointerException e) {
            // 文件不存在或没有路径时大小保持为 0
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and the order here keeps that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getLayoutId());
        // Must come before initViews, which reads imagePath to load the bitmap and measure
        // fileSize.
        readIntentParams();
        initViews();
    }
}
