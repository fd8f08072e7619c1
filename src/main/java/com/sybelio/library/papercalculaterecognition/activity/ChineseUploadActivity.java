/*
 * Shows the homework photos in a pager with a thumbnail strip, uploads them one at a time, and
 * submits the urls of the photos that uploaded. onCreate calls initData, which reads the image
 * list and sets currentIndex to the first image still waiting or going. initView then binds both
 * adapters to that same list and posts startUpload. Each callback in uploadCurrent records
 * progress, url or failure on the Image itself and chains to the next pending image until
 * currentIndex passes the end. The singleUploading and uploadingAll flags keep a retry from
 * overlapping a running upload, and leaving the screen sends the list out as event 77012.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sybelio.download.CacheManager;
import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.adapter.PictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.UpLoadHomeworkAdapter;
import com.sybelio.library.papercalculaterecognition.callback.UploadCallback;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.manager.RewardManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.NetworkUtils;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.util.json.JsonUtils;

public class ChineseUploadActivity extends MyBaseFragmentActivity implements View.OnClickListener, PlaybackListener, ViewPager.OnPageChangeListener {

    PaperLoadingView loadingView;

    private TextView tipText;

    private RecyclerView recyclerView;

    private ViewPager viewPager;
    private ImageView backView;
    private TextView completeButton;
    private UpLoadHomeworkAdapter homeworkAdapter;
    private PictureUploadAdapter pictureAdapter;
    /**
     * Both adapters are handed this list object in initView, so removals and state changes made
     * here show up once the adapters are notified.
     */
    ArrayList<Image> images = new ArrayList<>(AppConfig.imageList);
    /**
     * Page shown in the pager, kept in step by onPageSelected.
     */
    private int currentPosition = 0;
    /**
     * True while a retry from onUploadAgain runs, as uploadingAll is true while the batch from
     * startUpload runs; either one blocks a new retry.
     */
    private boolean singleUploading = false;
    private boolean uploadingAll = false;
    /**
     * Position in images of the upload in progress or the next one to start; a value of
     * images.size() or more means nothing is left.
     */
    public int currentIndex = 0;
    String learningType;

    @Override
    public void onDeleteImage(long imageId) {
        // Removes every image with this id, not just the first.
        Iterator<Image> iterator = images.iterator();
        while (iterator.hasNext()) {
            if(iterator.next().imageId == imageId ){
                iterator.remove();
            }
        }

        homeworkAdapter.notifyDataSetChanged();
        // With nothing left the screen closes through onBackPressed, which still publishes the now
        // empty list.
        if (images.size() == 0) {

            onBackPressed();
        } else {
            pictureAdapter.notifyDataSetChanged();
            updateCompleteButton(images);
        }
    }

    @Override
    public void onUploadAgain(long imageId) {
        if (singleUploading || uploadingAll) {
            YQZYToast.getCustomToast("只能一张一张上传，请稍后。").show();
            return;
        }
        // Event 77018 carries the id of the image being retried.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77018, imageId));
        singleUploading = true;
        int index = -1;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).imageId == imageId) {
                index = i;
                break;
            }
        }
        currentIndex = index;
        uploadCurrent();
    }

    /**
     * Removes the photo and goes back to the camera to take it again.
     */
    @Override
    public void onRetakeImage(long imageId) {
        UpLoadPictureActivity.removeImagesById(images, imageId);
        homeworkAdapter.notifyDataSetChanged();
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.iv_back == id) {
            onBackPressed();

        } else if (R.id.tv_complete == id) {
            try {
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < images.size(); i++) {
                    // Only images in the succeeded state take part; onSuccess stored their
                    // uploaded url in errorMessage.
                    if (images.get(i).uploadState.equals("upload_succeed_chinese")) {
                        String remotePath = images.get(i).errorMessage;
                        // Runs before the network check, so the local files are moved into the
                        // cache even when the submit is not sent.
                        renameCachedFile(remotePath, i);
                        JSONObject json = new JSONObject();
                        json.put("img_url", remotePath);
                        jsonArray.put(json);
                    }
                }

                if (NetworkUtils.isNetworkAvailable()) {
                    // The homework and form ids are read from the same preferences file used in
                    // onCreate; the listener gets both the url array and this info.
                    JSONObject hwInfo = new JSONObject();
                    hwInfo.put("homework_id", SharedPreferencesManager.getString("shared_preferences_set", "homeworkId", ""));
                    hwInfo.put("homework_form_id", SharedPreferencesManager.getString("shared_preferences_set", "configType", ""));
                    RewardManager.submit(jsonArray, new HwUploadResponseListener(this, jsonArray, hwInfo));
                } else {
                    YQZYToast.getCustomToast("网络未连接，请检查后重试").show();
                }
            } catch (Exception e) {
                JsonUtils.logException(e);
            }

        }
    }

    // Moves the local file into the cache directory, named after the md5 of the uploaded url's path
    private void renameCachedFile(String imagePath, int position) {
        // A null url leaves the file where it is; hashing only uri.getPath() means a query string
        // does not change the cache name.
        if (imagePath != null) {
            Uri uri = Uri.parse(imagePath);
            String md5 = Utils.md5(uri.getPath());
            File cacheFile = null;
            File tmpDirectory = CacheManager.getInstance().getTmpDirectory();
            if (tmpDirectory != null) {
                cacheFile = new File(tmpDirectory, md5);
                File sourceFile = new File(images.get(position).fileName);
                // fileName is updated only when the move succeeds, so after a failed rename the
                // image still points at its original file.
                if (sourceFile.renameTo(cacheFile)) {
                    images.get(position).fileName = cacheFile.getAbsolutePath();
                }
            }
        }

    }


    /**
     * Uploads the image at currentIndex. In a batch, each callback moves on to the next image
     * whose state is still waiting or going; a single upload stops after one result. The
     * callbacks mark the image they were started for, so deleting another image meanwhile does
     * not move them onto a different one.
     */
    private void uploadCurrent() {
        final Image image = images.get(currentIndex);
        RewardManager.uploadImage(image.fileName, new UploadCallback() {
            @Override
            public void onStart() {
                // Each callback does nothing once the activity is finishing, so a late result
                // never touches the views of a closing screen.
                if (isFinishing()) {
                    return;
                }
            }

            @Override
            public void onProgress(float progress, String tag) {
                if (isFinishing()) {
                    return;
                }
                image.uploadState = "upload_going";
                // While the upload runs, remotePath holds the whole-number percentage as text, for
                // example 42.7 becomes "42".
                image.remotePath = (int) progress + "";
                pictureAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(Object resultObject) {
                if (isFinishing()) {
                    return;
                }
                image.uploadState = "upload_succeed_chinese";

                // The result string becomes the url that onClick later sends as img_url.
                image.errorMessage = (String) resultObject;
                pictureAdapter.notifyDataSetChanged();
                // A single upload started from onUploadAgain ends here and leaves the batch position
                // alone.
                if (singleUploading) {
                    updateCompleteButton(images);
                    singleUploading = false;
                    return;
                }
                // Scans from the start: a pending image sets currentIndex to its position, and
                // every other image adds one. With states [succeed, succeed, waiting] and
                // currentIndex 0, the count reaches 2 and the scan stops there. With none pending
                // in a list of 3, currentIndex only grows, so it ends at 3 or more.
                for (int i = 0; i < images.size(); i++) {
                    if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                        currentIndex = i;
                        break;
                    }
                    currentIndex++;

                }


                // This test is the same as currentIndex >= size: the batch is over, so the button
                // is refreshed and the batch flag is cleared.
                if (images.size() < currentIndex + 1) {
                    updateCompleteButton(images);
                    uploadingAll = false;
                } else {
                    uploadCurrent();
                }
            }

            @Override
            public void onFailure(String error) {
                if (isFinishing()) {
                    return;
                }
                // The image that just failed is no longer waiting or going, so the scan below
                // cannot pick it again and the batch carries on.
                image.uploadState = "upload_failed";
                // Event 77016 carries the id of the failed image.
                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77016, image.imageId));
                pictureAdapter.notifyDataSetChanged();
                if (singleUploading) {
                    updateCompleteButton(images);
                    singleUploading = false;
                    return;
                }
                for (int i = 0; i < images.size(); i++) {
                    if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                        currentIndex = i;
                        break;
                    }
                    currentIndex++;
                }

                if (images.size() < currentIndex + 1) {
                    updateCompleteButton(images);
                    uploadingAll = false;
                } else {
                    uploadCurrent();
                }

            }
        });
    }


    protected void initData() {

        if (getIntent() != null) {
            // This replaces the copy of AppConfig.imageList made at construction with the list passed
            // in the intent.
            images = getIntent().getParcelableArrayListExtra("intent_key_images");
        }

        // If no image is waiting or going, the loop leaves currentIndex at images.size(), and an
        // empty list leaves it at 0; both make startUpload skip uploading.
        for (int i = 0; i < images.size(); i++) {
            if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                currentIndex = i;
                break;
            }

            currentIndex = images.size();
        }

    }


    protected void updateCompleteButton(ArrayList<Image> images) {

        // The button is disabled only when every image failed; with 3 images and 1 failed it is
        // enabled. An empty list also counts as all failed and disables it.
        int count = 0;
        for (int i = 0; i < images.size(); i++) {
            if ("upload_failed".equals(images.get(i).uploadState)) {
                count++;
            }
        }
        if (count == images.size()) {
            completeButton.setClickable(false);
            completeButton.setBackgroundResource(R.drawable.around_corner_gray_transparent);
        } else {
            completeButton.setClickable(true);
            completeButton.setBackgroundResource(R.drawable.around_corner_blue_transparent);
        }

    }


    protected void initView() {


        tipText = (TextView) findView(R.id.tv_number);
        tipText.setText("听写内容将提交给老师，提交后不可修改");

        recyclerView = findViewById(R.id.recycler_view);
        viewPager = findViewById(R.id.view_pager);
        backView = (ImageView) findViewById(R.id.iv_back);
        completeButton = (TextView) findViewById(R.id.tv_complete);
        loadingView = (PaperLoadingView) findViewById(R.id.loading_view);
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);

        //设置adapter 列表与内容
        homeworkAdapter = new UpLoadHomeworkAdapter(getSupportFragmentManager(), images, this, "2");
        viewPager.setAdapter(homeworkAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        pictureAdapter = new PictureUploadAdapter(this);
        pictureAdapter.setImages(images);
        recyclerView.setAdapter(pictureAdapter);

        backView.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        // Starts disabled; updateCompleteButton turns it on once an upload finishes.
        completeButton.setClickable(false);

        pictureAdapter.setListener(new PreviewThumbnailClickListener() {
            @Override
            public void onThumbnailClick(View v, int position) {
                // Changing the page triggers onPageSelected, which moves the thumbnail selection.
                viewPager.setCurrentItem(position);
                pictureAdapter.notifyDataSetChanged();
            }
        });

        viewPager.setCurrentItem(currentPosition);
        // startUpload runs from a posted Runnable, so it begins only after initView and onCreate
        // have returned.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                startUpload();
            }
        });

    }


    protected void startUpload() {

        // When nothing is pending (currentIndex at or past the end), this only refreshes the
        // button; otherwise the batch flag is set before the first upload.
        if (images.size() < currentIndex + 1) {
            updateCompleteButton(images);
        } else {
            uploadingAll = true;
            uploadCurrent();
        }

    }


    @Override
    public void onBackPressed() {
        // Publishes the current list as event 77012, so listeners get the removals and upload
        // states before the activity finishes.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77012, images));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects it once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.upload_picture_activity);
        SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
        learningType = SharedPreferencesManager.getString("shared_preferences_set", "learningType", "");
        // initData must run before initView, because the adapters are built around whatever list
        // images holds at that point.
        initData();
        initView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the thumbnail strip on the same position as the pager and scrolls it into view.
        currentPosition = position;
        pictureAdapter.setSelectedPosition(position);
        recyclerView.smoothScrollToPosition(position);
        pictureAdapter.notifyDataSetChanged();
    }

}
