/*
 * This activity uploads a batch of photographed pages to a recognition server one at a time, shows
 * each page with its result, and lets the user submit the collected results. The images from the
 * intent are appended to allImages, which starts as a copy of AppConfig.imageList. The images list
 * keeps only the intent's images, and currentIndex points into it at the next image to upload.
 * startUpload is posted after the views are set up and starts uploadNextImage, whose observer
 * records each reply in both lists and then calls uploadNextImage again for the next pending image
 * until currentIndex passes the end. The pager, the thumbnail strip and the submit dialog all read
 * allImages, and entries in the two lists are matched by imageId through findImageIndex.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.sybelio.download.CacheManager;
import com.sybelio.download.CompletedResource;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.download.UploadResource;
import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.PictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.api.RecognizeRequestData;
import com.sybelio.library.papercalculaterecognition.api.ResultApiRequest;
import com.sybelio.library.papercalculaterecognition.bean.AIResultBean;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.fragment.UpLoadViewPagerFragment;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.NetworkUtils;
import com.sybelio.network.api.ApiRequest;
import com.sybelio.statuscode.StatusMessage;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.dialogs.BaseDialog;
import com.sybelio.view.toast.YQZYToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.util.json.JsonUtils;

public class UpLoadPictureActivity extends MyBaseFragmentActivity implements View.OnClickListener, PlaybackListener {
    /**
     * initImages replaces this with the intent's list. currentIndex indexes into it, and upload
     * states are written here as well as into the matching allImages entry.
     */
    ArrayList<Image> images = new ArrayList<>();
    /**
     * The copy of AppConfig.imageList is taken when the activity object is built, before the
     * intent's images are added to it. The pager adapter, the thumbnail adapter, the submit dialog
     * and the event sent from onBackPressed all use this list.
     */
    ArrayList<Image> allImages = new ArrayList<>(AppConfig.imageList);
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private ImageView backImage;
    private TextView completeButton;
    /**
     * This is the page shown in the pager. The page listener updates it, and initViews applies it
     * once.
     */
    private int currentPosition = 0;
    /**
     * This is a position in images, not in allImages. When it is images.size() or more, nothing is
     * left to upload.
     */
    public int currentIndex = 0;

    PaperLoadingView loadingView;
    private String userId;
    private String homeworkText;
    /**
     * onUploadAgain sets this flag, and together with isUploadingAll it stops a second upload from
     * starting while one is running.
     */
    boolean isSending = false;
    PictureUploadAdapter pictureUploadAdapter;
    /**
     * showSubmitDialog rebuilds this array each time the dialog is created. It carries one parsed
     * reply for each image that is submitted.
     */
    JSONArray ocrMentalImageDetails;
    /**
     * This flag is true while the uploadNextImage chain runs. The chain clears it once the scan
     * for the next pending image passes the last entry.
     */
    private boolean isUploadingAll = false;
    /**
     * These four measurements describe the upload in flight, and StatisticsLogger receives them
     * when that upload's reply or error arrives. Only one set exists, so starting an upload
     * overwrites the values of the previous one.
     */
    long startTime;
    int pictureWidth;
    int pictureHeight;
    long fileSize;

    /**
     * Keeps the thumbnail strip's selection and scroll position in step with the page the user
     * swipes to.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            // Thumbnail clicks call viewPager.setCurrentItem, so they also pass through here, and
            // the adapter position is the same as the page position because both read allImages.
            pictureUploadAdapter.setSelectedPosition(position);
            recyclerView.smoothScrollToPosition(position);
            pictureUploadAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    public void onUploadAgain(final long imageId) {
        // Only one upload may run at a time. A retry is refused with a toast while the batch chain
        // or another retry is running.
        if (isSending||isUploadingAll){
            YQZYToast.getCustomToast("只能一张一张上传，请稍后。").show();
        }else{
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77018, imageId));
            isSending = true;
            final int index = findImageIndex(allImages, imageId);
            final String url = ServerConfigManager.getInstance().getUploadUrl();
            // Posts event 77013 carrying the id of the image being retried, just before its
            // request is built.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77013,allImages.get(index).imageId));
            final UploadResourceParams params = new UploadResourceParams();
            final Map<String, String> headers = new HashMap<>(16);
            // The same empty-homeworkText test chooses the app key here and the dtype field below.
            // With no text the dtype is math, and otherwise the text is attached and the dtype is
            // eng.
            headers.put("appkey", ServerConfigManager.getInstance().getAppKey(Utils.isStringEmpty(homeworkText)));
            headers.put("device-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
            // The session-id header repeats the device id.
            headers.put("session-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
            headers.put("user-id", userId);
            headers.put("native-version", Utils.getVersionName(UpLoadPictureActivity.this));
            headers.put("sys", "android");
            headers.put("protocol", "http");
            params.setHeaders(headers);
            params.setmUrl(url);
            params.addStringPair("mode", "E");
            params.addFilePair("image", allImages.get(index).fileName);
            if(Utils.isStringEmpty(homeworkText)){
                params.addStringPair("dtype", "math");
            }else{
                params.addStringPair("text",homeworkText);
                params.addStringPair("dtype", "eng");
            }
            startTime= System.currentTimeMillis();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile reads only the image header. outWidth and
            // outHeight are filled in without the pixels being loaded, and the returned bitmap is
            // ignored.
            options.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(allImages.get(index).fileName,options);
            pictureWidth = options.outWidth;
            pictureHeight = options.outHeight;
            File file = new File(allImages.get(index).fileName);
            fileSize =file.length();
            // The upload's progress and completion go to UploadProgressObserver, which is given
            // this activity and the Image being retried, not the anonymous observer used by the
            // batch chain.
            UploadResource.getInstance().getUploadResource(new UploadProgressObserver(UpLoadPictureActivity.this,allImages.get(index)), params);
        }
    }


    /**
     * Scans in order and returns the position of the first entry whose imageId matches, or -1 when
     * none does.
     */
    private int findImageIndex(ArrayList<Image> allImages, long imageId) {
        for (int i = 0; i < allImages.size(); i++) {
            if (allImages.get(i).imageId == imageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The confirm callback collects the results and sends them, and the cancel callback does
     * nothing. hasUnidentifiable only chooses the confirm button's label.
     */
    private void showSubmitDialog(String title,String msg,boolean hasUnidentifiable) {
        // Resetting the array here means results gathered from an earlier showing of the dialog
        // are not sent twice.
        ocrMentalImageDetails = new JSONArray();
        BaseDialog dialog = CommonDialog.create(this, title, msg, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Collects the stored response of each succeeded or unidentifiable image and moves
                // its file into the cache. An image whose reply could not be read has no stored
                // response and is left out. A parse failure stops the collection at that image, but
                // the submission still goes ahead with the details gathered so far.
                try {
                    for (int i = 0; i < allImages.size(); i++) {
                        if ((allImages.get(i).uploadState.equals("upload_unidentifiable")||
                                allImages.get(i).uploadState.equals("upload_succeed")) && !Utils.isStringEmpty(allImages.get(i).errorMessage)) {
                            String response = allImages.get(i).errorMessage;
                            JSONObject detailJson=new JSONObject(response);
                            ocrMentalImageDetails.put(detailJson);
                            moveImageToCache(detailJson, i);
                        }
                    }
                } catch (Exception e) {
                    JsonUtils.logException(e);
                }
                // Without a network the user only sees a toast. Any files moved into the cache by
                // the loop above stay there, and the dialog can be opened again to retry.
                if (NetworkUtils.isNetworkAvailable()) {
                    loadingView.setVisibility(View.VISIBLE);
                    // All of these values come from the shared-preferences store named
                    // shared_preferences_set. They default to 0 or an empty string when they were
                    // never written.
                    long homeworkListenTime = SharedPreferencesManager.getLong("shared_preferences_set", "homeworkListenTime", 0);
                    long consumeTime =SharedPreferencesManager.getLong("shared_preferences_set", "consumeTime", 0);
                    String homeworkId =SharedPreferencesManager.getString("shared_preferences_set", "homeworkId", "");
                    String configType=SharedPreferencesManager.getString("shared_preferences_set", "configType", "");
                    String learningType=SharedPreferencesManager.getString("shared_preferences_set", "learningType", "");
                    String yqxUserStudentId=SharedPreferencesManager.getString("shared_preferences_set", "yqxUserStudentId", "");
                    final JSONObject requestJson = new JSONObject();
                    JSONObject homeworkInfo = new JSONObject();
                    try {
                        requestJson.put("homework_id", homeworkId);
                        requestJson.put("objective_config_type", configType);
                        requestJson.put("learning_type",learningType);
                        // consume_time is now minus the stored consumeTime plus
                        // homeworkListenTime. For example, a stored 1,000,000 ms, a current time
                        // of 1,600,000 ms and a listen time of 30,000 ms give 630,000 ms.
                        requestJson.put("consume_time",System.currentTimeMillis()-consumeTime+homeworkListenTime);
                        requestJson.put("ocr_mental_image_details",ocrMentalImageDetails);
                        // homeworkInfo is not part of the request. It is handed only to
                        // UploadSubmitResponseListener, together with learningType.
                        homeworkInfo.put("homework_id",homeworkId);
                        homeworkInfo.put("subject","MATH");
                        homeworkInfo.put("homework_form_id",configType);

                    } catch (Exception e) {
                        JsonUtils.logException(e);
                    }
                    // This local variable hides the field. In the parent app the request is made
                    // for the stored student id instead of the logged-in user.
                    String userId;
                    if (!AppStyleManager.isParentApp()) {
                        userId = UpLoadPictureActivity.this.userId;
                    }else{
                        userId = yqxUserStudentId;
                    }
                    // The whole request object is sent as a JSON string inside
                    // RecognizeRequestData, and the response goes to UploadSubmitResponseListener.
                    RecognizeRequestData request = new RecognizeRequestData(userId,
                            requestJson.toString());
                    ApiRequest resultApiRequest =new ResultApiRequest(
                            new UploadSubmitResponseListener(UpLoadPictureActivity.this,homeworkInfo,learningType));
                    resultApiRequest.request(request);
                } else {
                    YQZYToast.getCustomToast("网络未连接，请检查后重试").show();
                }
            }
        }, new ConfirmCallback() {
            @Override
            public void onConfirm() {
            }
        }, false, hasUnidentifiable ? "继续提交" : "确定", "取消");
        dialog.show();
    }

    /**
     * Removes every entry with the given id, not just the first one. Removing through the iterator
     * avoids the ConcurrentModificationException that removing from the list during the loop would
     * cause.
     */
    public static void removeImagesById(List<Image> list, long imageId) {
        Iterator<Image> iterator = list.iterator();
        while (iterator.hasNext()) {
            Image image = iterator.next();
            if (image.imageId == imageId) {
                iterator.remove();
            }
        }
    }



    /**
     * Builds one page fragment for each allImages entry, and creates a new fragment each time the
     * pager asks for one.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            UpLoadViewPagerFragment fragment = new UpLoadViewPagerFragment();
            // For succeeded or unidentifiable images, the raw server reply stored in errorMessage
            // is parsed back into an AIResultBean for the page to show. Other states get no
            // result.
            if ("upload_succeed".equals(allImages.get(position).uploadState)||
                    "upload_unidentifiable".equals(allImages.get(position).uploadState)) {
                AIResultBean aiResultBean = JsonUtils.fromJson(allImages.get(position).errorMessage,AIResultBean.class);
                fragment.setRecognitionResult(aiResultBean);
            }
            // quality holds the count of forms whose judge is not 2, worked out when the reply
            // arrived, and it is passed on as the question number.
            fragment.setQuestionNumber(allImages.get(position).quality);
            fragment.setStatus(allImages.get(position).uploadState);
            fragment.setImagePath(allImages.get(position).fileName);
            fragment.setPictureId(allImages.get(position).imageId);
            fragment.setUploadCallback(UpLoadPictureActivity.this);
            return fragment;
        }

        /**
         * Returning POSITION_NONE makes the pager drop and rebuild every page on
         * notifyDataSetChanged. Deletions and state changes therefore show up, where kept
         * fragments would otherwise show stale pages.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (allImages != null){
                return allImages.size();
            }else{
                return 0;
            }
        }
    }

    /**
     * Moves an image's local file into the cache directory under a name built from the MD5 of the
     * path part of img_url. For example, an img_url whose path is /a/b.jpg gives
     * Utils.md5("/a/b.jpg").
     */
    private void moveImageToCache(JSONObject detailJson, int position) {
        // optString returns an empty string, not null, when the key is missing.
        String url = detailJson.optString("img_url");
        if (url!=null){
            Uri uri = Uri.parse(url);
            String filePath = uri.getPath();
            String fileName = Utils.md5(filePath);
            File cacheDir =  CacheManager.getInstance().getTmpDirectory();
            if(cacheDir != null) {
                File cacheFile = new File(cacheDir, fileName);
                File srcFile = new File(allImages.get(position).fileName);
                // renameTo returns false when the move fails. In that case fileName keeps pointing
                // at the original file, and only a successful move updates the entry.
                if(srcFile.renameTo(cacheFile)) {
                    allImages.get(position).fileName = cacheFile.getAbsolutePath();
                }
            }
        }

    }

    /**
     * Removes the image, refreshes the pager and then leaves the screen, so the caller receives
     * the shortened list.
     */
    @Override
    public void onRetakeImage(long imageId) {
        removeImagesById(allImages,imageId);
        viewPagerAdapter.notifyDataSetChanged();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Sends event 77012 carrying allImages before finishing. Whoever receives it gets the list
        // as it stands, including removals and the current upload states.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77012, allImages));
        finish();
    }

    /**
     * Unlike onRetakeImage, this stays on the screen while images remain and only returns once the list
     * is empty.
     */
    @Override
    public void onDeleteImage(long imageId) {
        removeImagesById(allImages,imageId);
        viewPagerAdapter.notifyDataSetChanged();
        if (allImages.size()==0) {
            onBackPressed();
        }else{
            // When images remain, the thumbnails are redrawn and the complete button is worked out
            // again. Removing the last non-failed image greys the button out.
            pictureUploadAdapter.notifyDataSetChanged();
            updateCompleteButton(allImages);
        }

    }

    /**
     * Uploads images.get(currentIndex). Its observer then moves currentIndex on and calls this
     * method again while a pending image remains. Callers first check that currentIndex <
     * images.size().
     */
    private void uploadNextImage() {
        final String url = ServerConfigManager.getInstance().getUploadUrl();
        // Posts event 77013 with the id of the allImages entry that matches the current image.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77013,allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).imageId));
        final UploadResourceParams params = new UploadResourceParams();
        final Map<String, String> headers = new HashMap<>(16);
        headers.put("device-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        headers.put("session-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        headers.put("user-id", userId);
        headers.put("native-version", Utils.getVersionName(UpLoadPictureActivity.this));
        headers.put("sys", "android");
        headers.put("protocol", "http");
        // These are the same headers as in onUploadAgain, added in a different order, with the app
        // key chosen by whether homeworkText is empty.
        headers.put("appkey", ServerConfigManager.getInstance().getAppKey(Utils.isStringEmpty(homeworkText)));
        params.setHeaders(headers);
        params.setmUrl(url);
        params.addStringPair("mode", "E");
        params.addFilePair("image", images.get(currentIndex).fileName);
        if(Utils.isStringEmpty(homeworkText)){
            params.addStringPair("dtype", "math");
        }else{
            params.addStringPair("text",homeworkText);
            params.addStringPair("dtype", "eng");
        }
        startTime= System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(images.get(currentIndex).fileName,options);
        pictureWidth =options.outWidth;
        pictureHeight =options.outHeight;
        File file = new File(images.get(currentIndex).fileName);
        fileSize =file.length();
        UploadResource.getInstance().getUploadResource(new GetResourcesObserver() {
            @Override
            public void onProgress(int progress, String flag) {
                // After the activity starts finishing, each callback returns at once. No views are
                // touched, and no further upload in the chain is started.
                if (isFinishing()){
                    return;
                }
                int index=findImageIndex(allImages,images.get(currentIndex).imageId);
                // Progress is written only to the allImages entry, which the thumbnail adapter
                // reads. The percentage is kept as a string in remotePath.
                allImages.get(index).uploadState="upload_going";
                allImages.get(index).remotePath =String.valueOf(progress);
                pictureUploadAdapter.notifyDataSetChanged();
            }

            @Override
            public void onResourcesCompleted(String flag, CompletedResource completedResource) {
                if (isFinishing()){
                    return;
                }
                try {
                    Gson gson = new Gson();
                    AIResultBean aiResultBean = gson.fromJson(completedResource.getData(), AIResultBean.class);
                    if (aiResultBean!=null){
                        // The raw reply is stored on the allImages entry whenever it parses to a
                        // non-null bean, whatever the code is. The pager and the submit dialog
                        // read it from there later.
                        allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).errorMessage=completedResource.getData();
                        if (aiResultBean.code == 0) {
                            // quality counts the forms whose judge is not 2. For example, forms
                            // judged 1, 2 and 0 give a quality of 2.
                            int quality = 0;
                            if(aiResultBean.forms != null) {
                                for(int i = 0; i < aiResultBean.forms.size(); ++i) {
                                    if (aiResultBean.forms.get(i).judge != 2) {
                                        quality++;
                                    }
                                }
                            }

                            // An image counts as succeeded only when the code is 0, number is
                            // non-zero and quality is non-zero. For example, code 0, number 3 and
                            // every form judged 2 gives quality 0, so the image is marked
                            // unidentifiable.
                            if (aiResultBean.number != 0 && quality != 0) {
                                images.get(currentIndex).errorMessage = completedResource.getData();
                                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015,allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).imageId));
                                // The bean is tagged with the image id before event 77014 sends it
                                // on.
                                aiResultBean.pictureId= allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).imageId;
                                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77014, aiResultBean));
                                allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).quality = quality;
                                images.get(currentIndex).quality = quality;
                                allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).uploadState = "upload_succeed";
                                images.get(currentIndex).uploadState = "upload_succeed";
                            }else {
                                // Every path that is not a success posts event 77015 with the
                                // image id and event 77023, then marks the image unidentifiable in
                                // both lists.
                                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015,allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).imageId));
                                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                                allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).uploadState = "upload_unidentifiable";
                                images.get(currentIndex).uploadState = "upload_unidentifiable";
                            }

                        }else {
                            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015,allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).imageId));
                            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                            allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).uploadState = "upload_unidentifiable";
                            images.get(currentIndex).uploadState = "upload_unidentifiable";
                        }
                    }else {
                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015,allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).imageId));
                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                        allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).uploadState = "upload_unidentifiable";
                        images.get(currentIndex).uploadState = "upload_unidentifiable";
                    }

                } catch (Exception e) {
                    // A parse exception counts as unidentifiable in the same way as a bad reply,
                    // and the exception text is also shown in a toast.
                    e.printStackTrace();
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015,allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).imageId));
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                    allImages.get(findImageIndex(allImages,images.get(currentIndex).imageId)).uploadState = "upload_unidentifiable";
                    images.get(currentIndex).uploadState = "upload_unidentifiable";
                    YQZYToast.getCustomToast(e.toString()).show();
                }
                pictureUploadAdapter.notifyDataSetChanged();
                // This is logged as "true" for every reply that arrives, whether the image
                // succeeded or not, with the duration, the WxH size and the byte count.
                StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", (System.currentTimeMillis() - startTime)+"", "true", pictureWidth+"*"+pictureHeight, fileSize+"");
                try {
                    // The just-finished image is no longer waiting or going, so the scan passes
                    // over it. Each skipped entry adds one to currentIndex. For example, with
                    // currentIndex 1 and two finished images, currentIndex becomes 2 and then 3,
                    // which ends the batch.
                    for (int i = 0; i < images.size(); ++i) {
                        if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                            currentIndex = i;
                            break;
                        }
                        ++currentIndex;
                    }
                    // images.size() < currentIndex + 1 means currentIndex is past the end and the
                    // batch is done. The complete button is recomputed and isUploadingAll is
                    // cleared, which lets single-image retries through onUploadAgain.
                    if (images.size() < currentIndex + 1) {
                        updateCompleteButton(allImages);
                        isUploadingAll=false;
                    } else {
                        uploadNextImage();
                    }
                }catch (Exception e){
                    JsonUtils.logException(e);
                }
            }

            @Override
            public void onResourcesError(String flag, StatusMessage statusMessage) {
                if (isFinishing()){
                    return;
                }
                try {
                    // Posts event 77015 and then event 77016 with the failed image's id, then logs
                    // exactly one of three statistics events.
                    int index = findImageIndex(allImages, images.get(currentIndex).imageId);
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015,allImages.get(index).imageId));
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77016, allImages.get(index).imageId));
                    if (Utils.isStringEquals(statusMessage.getStatusMessage(), "Other exception")) {
                        String newMessage = Utils.getMessageInfoFromThrowable(statusMessage.getException());
                        if (!Utils.isStringEmpty(newMessage)) {
                            // A message longer than 150 characters is logged as its first 150
                            // characters, and a shorter one is logged whole. For example, a
                            // 200-character message logs characters 0 to 149.
                            String truncatedMessage = newMessage.length() > 150 ? newMessage.substring(0, 150) : "";
                            StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", (System.currentTimeMillis() - startTime)+"", "false", pictureWidth+"*"+pictureHeight, fileSize+"", newMessage.length() > 150 ? truncatedMessage : newMessage);
                        } else {
                            StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", (System.currentTimeMillis() - startTime)+"", "false", pictureWidth+"*"+pictureHeight, fileSize+"", statusMessage.getStatusMessage());
                        }
                    } else if (statusMessage.getStatusCode() == 1003) {
                        // Status code 1003 is logged under the no-network event name with the
                        // status text.
                        StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process_no_network", (System.currentTimeMillis()-startTime)+"","false",pictureWidth+"*"+pictureHeight,fileSize+"",statusMessage.getStatusMessage());
                    } else {
                        StatisticsLogger.logEvent("m_cm7nIMez", "ocr_arithmetic_pic_process", (System.currentTimeMillis()-startTime)+"","false",pictureWidth+"*"+pictureHeight,fileSize+"",statusMessage.getStatusMessage());
                    }
                    // Failed images are left out of submission, because only succeeded and
                    // unidentifiable images are collected. They also count toward greying out the
                    // complete button.
                    allImages.get(index).uploadState="upload_failed";
                    images.get(currentIndex).uploadState="upload_failed";
                    pictureUploadAdapter.notifyDataSetChanged();
                    // This scan works the same way as the one after a completed reply, so a
                    // failure still moves the batch on to the next pending image.
                    for (int i = 0; i < images.size(); ++i) {
                        if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                            currentIndex = i;
                            break;
                        }
                        ++currentIndex;
                    }
                    if (images.size() < currentIndex + 1) {
                        updateCompleteButton(allImages);
                        isUploadingAll=false;
                    } else {
                        uploadNextImage();
                    }
                }catch (Exception e){
                    JsonUtils.logException(e);
                }
            }
        }, params);

    }

    /**
     * Takes the batch from the intent, adds it to allImages and points currentIndex at the first
     * image that is still waiting or going.
     */
    protected void initImages() {
        if (getIntent() != null) {
            images = getIntent().getParcelableArrayListExtra("intent_key_images");
            allImages.addAll(images);
        }
        for (int i = 0; i < images.size(); i++) {
            if ("upload_waiting".equals(images.get(i).uploadState) || "upload_going".equals(images.get(i).uploadState)) {
                currentIndex = i;
                break;
            }
            // Each entry that is not pending sets currentIndex to the list size, so with nothing
            // pending it ends at images.size(). With an empty list the loop never runs,
            // currentIndex stays 0, and startUpload only works out the button state.
            currentIndex = images.size();
        }

    }

    /**
     * The button can be clicked unless every image failed. With an empty list the failed count of
     * 0 equals the size of 0, so the button is greyed out. The parameter hides the images field.
     */
    protected void updateCompleteButton(ArrayList<Image> images){
        int failedCount = 0;
        for (int i = 0; i < images.size(); ++i) {
            if ("upload_failed".equals(images.get(i).uploadState)) {
                ++failedCount;
            }
        }
        if (failedCount == images.size()) {
            // 全部图片上传失败，不能提交
            completeButton.setClickable(false);
            completeButton.setBackgroundResource(R.drawable.around_corner_gray_transparent);
        }else {
            completeButton.setClickable(true);
            completeButton.setBackgroundResource(R.drawable.around_corner_blue_transparent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.upload_picture_activity);
        // The user id and homework text are read before initViews, because the upload posted from
        // initViews uses both in its headers and fields.
        userId=SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
        homeworkText=SharedPreferencesManager.getString("shared_preferences_set", "homeworkText", "");
        // initImages must run before initViews, because the adapters read allImages and
        // startUpload reads currentIndex.
        initImages();
        initViews();
    }

    protected void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        viewPager = findViewById(R.id.view_pager);
        backImage = findViewById(R.id.iv_back);
        completeButton = findViewById(R.id.tv_complete);
        loadingView=findViewById(R.id.loading_view);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Keeps two pages on each side of the current page alive.
        viewPager.setOffscreenPageLimit(2);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        pictureUploadAdapter = new PictureUploadAdapter(this);
        pictureUploadAdapter.setImages(allImages);
        recyclerView.setAdapter(pictureUploadAdapter);
        backImage.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        // setOnClickListener makes the view clickable, so this call has to come after it for the
        // button to start disabled. updateCompleteButton enables it later.
        completeButton.setClickable(false);
        pictureUploadAdapter.setListener(new PreviewThumbnailClickListener() {
            @Override
            public void onThumbnailClick(View view, int position) {
                // Moving the pager fires the page listener, which updates the selection and
                // scrolls the thumbnail strip.
                viewPager.setCurrentItem(position);
                pictureUploadAdapter.notifyDataSetChanged();
            }
        });
        viewPager.setCurrentItem(currentPosition);
        // Posting to the view's message queue delays the first upload until the current
        // main-thread work, including the rest of onCreate, has finished.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                startUpload();
            }
        });

    }

    /**
     * When no image is pending it only works out the button state. Otherwise it marks the batch as
     * running and starts the chain at currentIndex.
     */
    protected void startUpload() {
        if(images.size() < currentIndex + 1) {
            updateCompleteButton(allImages);
        }else {
            isUploadingAll=true;
            uploadNextImage();
        }
    }



    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_complete) {
            boolean hasUnidentifiable=false;
            // Any entry in allImages that is unidentifiable switches the dialog to its warning
            // message and the "continue submitting" label.
            for (int j = 0; j < allImages.size(); j++) {
                if (Utils.isStringEquals(allImages.get(j).uploadState,"upload_unidentifiable")) {
                    hasUnidentifiable=true;
                }
            }
            showSubmitDialog("提交练习后无法修改",hasUnidentifiable?"发现有无法识别的图片，是否继续提交？":"练习会被上传给老师并且自动识别批改",hasUnidentifiable);
        }
    }
}
