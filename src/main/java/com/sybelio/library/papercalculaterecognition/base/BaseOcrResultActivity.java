/*
 * Shows the recognition results for a list of photographed pages and uploads each photo for
 * recognition, one after another. initIntentData takes the Image list from the intent and picks
 * the first image still waiting or uploading. initViews posts the first uploadPictures call, and
 * each upload's completion or error callback chooses the next image, so uploadIndex always names
 * the image being sent. Parsed results are written back into the shared Image entries and reported
 * to subclasses through onPictureStatus and to other screens through EventCenterManager events. A
 * second pager inside a slide-up result layer is filled when a keypoint event arrives and is kept
 * in step with its page indicator through selectedPosition and ignorePageSelect.
 */
package com.sybelio.library.papercalculaterecognition.base;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.sybelio.download.CompletedResource;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.download.UploadResource;
import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.dialog.callback.ConfirmCallback;
import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.dialog.CommonDialog;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.H5viewPagerAdapter2;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.OcrResultViewPageAdapter;
import com.sybelio.library.papercalculaterecognition.teach.TeachManager;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.ScrollLayout;
import com.sybelio.library.views.ViewPagerFixed;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.statuscode.StatusMessage;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.util.json.JsonUtils;

/**
 * 识别结果页面基类
 */
public class BaseOcrResultActivity extends MyBaseFragmentActivity implements
        View.OnClickListener, EventCenterManager.OnHandleEventListener {

    private LayoutInflater layoutInflater;
    /**
     * Container that receives the optional view returned by createBottomView; nothing is added
     * when the hook returns null.
     */
    private RelativeLayout bottomLayout;
    /**
     * Start capacity comes from AppConfig, but initIntentData replaces this list with the one
     * carried by the intent, so the same Image objects are shared with the adapters and the event
     * receivers.
     */
    public ArrayList<Image> images = new ArrayList<>(AppConfig.MAX_PICTURE_COUNT);//解析过的图片数据
    private ViewPagerFixed viewPager;
    private ImageView backButton;
    public PaperLoadingView loadingView;
    /**
     * Indexes of images in upload_failed state, gathered when the user taps retry; a retry batch
     * walks them in order using finishedCount as the cursor.
     */
    ArrayList<Integer> pendingIndexes = new ArrayList<>();
    /**
     * Read from shared preferences in initIntentData and sent as the user-id header of every
     * upload; an empty string when no login id is stored.
     */
    private String userId;
    /**
     * Never set to true in this class, so the first upload chain runs in the state-driven mode of
     * uploadPictures rather than the pendingIndexes mode.
     */
    boolean autoUpload = false;
    /**
     * Page shown in the main result pager; updated by currentPageListener and used to pick whose
     * keypoint paths the result layer works on.
     */
    public int currentIndex = 0;
    /**
     * Index into images of the upload in progress; the upload callbacks read it rather than
     * capturing their own index, so it must not change until the callback has finished with it.
     */
    public int uploadIndex = 0;
    public TextView feedbackText;
    private ScrollLayout scrollLayout;
    private LinearLayout moreLayout;
    private ImageView leftIcon;
    private ImageView rightIcon;
    /**
     * Slide-up layer that holds the picture pager and its indicator; shown on event 77022 and
     * hidden on exit.
     */
    private RelativeLayout resultLayer;
    /**
     * Full-screen overlay shown together with the result layer; tapping it closes the layer, and
     * the scroll listener hides it once the layer reaches EXIT.
     */
    private View transparentView;
    public TextView indexText;
    /**
     * Pager of keypoint pictures inside the result layer, driven by pagerAdapter and by the left
     * and right arrows.
     */
    private ViewPager pictureViewPager;
    private H5viewPagerAdapter2 pagerAdapter;
    public TextView againText;
    /**
     * Set true when an upload chain starts in initViews and back to false when a chain reaches its
     * last image.
     */
    private boolean isUploading;
    /**
     * Page of pictureViewPager; stays at Integer.MAX_VALUE until the first 77022 event sets it
     * from the tapped path.
     */
    private int selectedPosition = Integer.MAX_VALUE;
    /**
     * Index of the image whose data was last handed to pagerAdapter, so the adapter is only
     * reloaded when the layer opens for a different image; -1 means nothing loaded yet.
     */
    private int lastLoadedIndex = -1;
    /**
     * Time of the last accepted arrow tap, used to drop taps that come within 500 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * Set when the result layer opens; the scroll listener logs the time since then when the layer
     * reaches EXIT.
     */
    private long layerShowTime;
    public TextView moreText;
    /**
     * Set by a tap on the "more" bar so the scroll listener can tell the resulting state change
     * from one made by dragging and skip its statistics event.
     */
    private boolean isMoreClicked = false;
    /**
     * Upload start time and the bounds and byte size of the uploaded file; all four are filled
     * just before each upload and only read by the statistics calls in its callbacks.
     */
    private long uploadStartTime;
    private int imageWidth;
    private int imageHeight;
    private long fileSize;
    boolean isReady;
    /**
     * Reacts to the result layer's scroll states: it toggles the "more" bar label, keeps the layer
     * visible while open, and logs drag-driven changes and how long the layer was shown.
     */
    private ScrollLayout.ScrollListener scrollListener = new ScrollLayout.ScrollListener() {
        @Override
        public void onChildScroll(int index) {

        }

        @Override
        public void onScrollProgressChanged(float ratio) {

        }

        @Override
        public void onScrollStateChanged(ScrollLayout.ScrollState state) {
            // CLOSED is the fully shown layer, so the bar offers to collapse it; OPENED and EXIT
            // offer to see more.
            if (state.equals(ScrollLayout.ScrollState.CLOSED)) {
                if (!isMoreClicked) {
                    // Logged with "0" for CLOSED and "1" for OPENED or EXIT, but only when the
                    // user dragged instead of tapping the bar.
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk","0");
                }
                resultLayer.setVisibility(View.VISIBLE);
                moreText.setText("收起");
            } else if (state.equals(ScrollLayout.ScrollState.OPENED)) {
                if (!isMoreClicked) {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk","1");
                }
                resultLayer.setVisibility(View.VISIBLE);
                moreText.setText("查看更多");
            }else if (state.equals(ScrollLayout.ScrollState.EXIT)) {
                if (!isMoreClicked) {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk","1");
                }
                moreText.setText("查看更多");
                transparentView.setVisibility(View.GONE);
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_resultlayer_show",
                        System.currentTimeMillis() - layerShowTime + "");
            }
            // Cleared after every state, so a tap on the bar suppresses the statistics event for
            // exactly the next state change.
            isMoreClicked = false;
        }
    };
    /**
     * Number of retry-batch uploads that have finished, successful or not; when it equals
     * pendingIndexes.size() the batch is over.
     */
    int finishedCount = 0;
    /**
     * Set just before a programmatic page change of pictureViewPager so pictureSyncListener skips
     * the selection callback that change causes, since the caller already updated selectedPosition
     * and the indicator.
     */
    private boolean ignorePageSelect = false;
    /**
     * Keeps currentIndex in step with the main pager and reports the newly shown image's stored
     * state to the subclass.
     */
    ViewPager.OnPageChangeListener currentPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // After a successful recognition the Image's quality holds the answer count, width the
            // quality count and height the count of judge value 3, so these arguments line up with
            // those updateImageStatus passes to onPictureStatus.
            currentIndex = position;
            String uploadState = images.get(currentIndex).uploadState;
            int quality = images.get(currentIndex).quality;
            int width = images.get(currentIndex).width;
            int height = images.get(currentIndex).height;
            onPictureStatus(uploadState, quality,width, height);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Asks for confirmation when any image is still queued, uploading or awaiting recognition,
     * because leaving then drops the results; otherwise it leaves at once.
     */
    @Override
    public void onBackPressed() {
        boolean uploading=false;
        for (int i = 0; i < images.size(); i++) {
            // The loop keeps scanning after a match, but one match is enough to set the flag.
            if ("upload_waiting".equals(images.get(i).uploadState)
                    || "upload_going".equals(images.get(i).uploadState)||"upload_orc_going".equals(images.get(i).uploadState)) {
                uploading=true;
            }
        }
        if(uploading){
            // The dialog text warns that going back now will not save the recognition results;
            // confirming finishes the activity, cancelling keeps it open.
            CommonDialog.create(this, "", "此时返回将不会保存识别结果,确定要返回么？",
                    new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    }, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {

                        }
                    }, false, "确定", "取消").show();
        }else {
            // Event 77034 is sent without the image list here, while the "again" button sends the
            // same code with the list attached.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034));
            finish();
        }


    }

    @Override
    public void onClick(View view) {
        // Central click handler for the back button, overlay, "more" bar, picture arrows and the
        // "again" button registered in initViews.
        int id = view.getId();
        if (R.id.iv_back == id) {
            onBackPressed();
        } else if (R.id.view_transparent == id) {
            // Closing from the overlay undoes what event 77022 did: the main pager is unlocked and
            // the layer is hidden and scrolled out.
            viewPager.setLocked(false);
            resultLayer.setVisibility(View.GONE);
            scrollLayout.scrollToExit();
        } else if (R.id.ll_more == id) {
            // Marks the coming scroll-state change as tap-driven so scrollListener does not log
            // it.
            isMoreClicked = true;
            // OPENED has no break, so the layer is set open and then scrolled closed as for EXIT.
            // CLOSED, the fully shown layer, goes back to OPENED.
            switch (scrollLayout.getCurrentStatus()) {
                case OPENED:
                    scrollLayout.setToOpen();
                case EXIT:
                    scrollLayout.scrollToClose();
                    break;
                case CLOSED:
                    scrollLayout.scrollToOpen();
                    break;
                default:
                    break;
            }
        } else if (R.id.left_icon == id) {
            // Debounce: a second tap within 500 ms of the last accepted one on either arrow is
            // ignored.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // Already on the first picture, so there is nothing to the left.
            if (selectedPosition == 0) {
                return;
            }
            // The flag makes pictureSyncListener skip the callback from setCurrentItem, because
            // the position and indicator are updated here directly.
            ignorePageSelect = true;
            selectedPosition--;
            pictureViewPager.setCurrentItem(selectedPosition);
            updateIndicator(selectedPosition + 1);
        } else if (R.id.right_icon == id) {
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // The right bound comes from the keypoint paths of the image shown in the main pager;
            // e.g. with 4 paths, taps stop once selectedPosition is 3.
            ArrayList<String> urls = images.get(currentIndex).imagePaths;
            if (selectedPosition == urls.size()-1) {
                return;
            }
            ignorePageSelect = true;
            selectedPosition++;
            pictureViewPager.setCurrentItem(selectedPosition);
            updateIndicator(selectedPosition + 1);
        } else if (R.id.tv_again == id) {
            // Sends event 77034 with the full image list so the receiver can carry the images
            // over, then leaves this screen.
            StatisticsLogger.logEvent("m_8o2ojuWph8","ocr_tool_another_click");
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77034, images));
            finish();
        }
    }

    /**
     * Sets up a full-screen window, registers for nine event codes, loads the intent data and
     * builds the views, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        // A recreated activity is closed instead of restored, so the upload chain is never
        // restarted from saved state.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // Each code registered here is removed again in onDestroy; the two lists must be kept
        // identical.
        EventCenterManager.addEventListener(77030, this);
        EventCenterManager.addEventListener(77022, this);
        EventCenterManager.addEventListener(77024, this);
        EventCenterManager.addEventListener(77025, this);
        EventCenterManager.addEventListener(77026, this);
        EventCenterManager.addEventListener(77027, this);
        EventCenterManager.addEventListener(77028, this);
        EventCenterManager.addEventListener(77029, this);
        EventCenterManager.addEventListener(77041, this);
        // initViews depends on images and uploadIndex, which initIntentData fills, so this order
        // must stay.
        initIntentData();
        initViews();
        StatisticsLogger.logEvent("m_8o2ojuWph8","page_ocr_tool_result");
    }

    /**
     * Unregisters the same nine event codes that onCreate registered, so no events reach a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenterManager.deleteEventListener(77030, this);
        EventCenterManager.deleteEventListener(77022, this);
        EventCenterManager.deleteEventListener(77024, this);
        EventCenterManager.deleteEventListener(77025, this);
        EventCenterManager.deleteEventListener(77026, this);
        EventCenterManager.deleteEventListener(77027, this);
        EventCenterManager.deleteEventListener(77028, this);
        EventCenterManager.deleteEventListener(77029, this);
        EventCenterManager.deleteEventListener(77041, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles events from the result fragments and teaching screens: 77022 opens the layer on a
     * tapped keypoint path, 77027 closes it, 77029 opens teaching for a key, and 77030 marks a
     * keypoint as checked.
     */
    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        switch (message.mEvent) {
            case 77022:
                // The event carries a keypoint path built by KeypointUtils.buildKey; paths that do
                // not belong to the current image are ignored.
                String path = (String) message.mObject;
                if (images.get(currentIndex).imagePaths.contains(path)){
                    // findPosition returns 0 for a path it cannot find, but the contains check
                    // above ensures a real index here.
                    selectedPosition = findPosition(path, images.get(currentIndex).imagePaths);
                    // The main pager is locked so swiping inside the layer cannot change which
                    // image currentIndex points at.
                    viewPager.setLocked(true);
                    scrollLayout.setToOpen();
                    resultLayer.setVisibility(View.VISIBLE);
                    transparentView.setVisibility(View.VISIBLE);
                    layerShowTime = System.currentTimeMillis();
                    // The current image's raw recognition JSON is handed to ImageCacheManager
                    // before the adapter is filled.
                    ImageCacheManager.getInstance().cache(images.get(currentIndex).errorMessage);
                    // The adapter is only reloaded when the layer opens for a different image than
                    // last time; reopening on the same image just moves to the new page.
                    if (lastLoadedIndex != currentIndex || lastLoadedIndex == -1) {
                        lastLoadedIndex = currentIndex;
                        pagerAdapter.setData(lastLoadedIndex, images, path);
                        ignorePageSelect = true;
                        // A reload can move the pager and fire a selection, which the flag set
                        // above swallows.
                        pagerAdapter.notifyDataSetChanged();
                    }
                    updateIndicator(selectedPosition + 1);
                    pictureViewPager.setCurrentItem(selectedPosition, false);
                    // No selection callback comes when the pager already was on that page.
                    ignorePageSelect = false;
                    pagerAdapter.notifyDataSetChanged();
                    // The stored JSON is parsed again only to find the form whose key matches the
                    // tapped path and log its judge value.
                    OcrMentalImageDetailBean bean = JsonUtils.fromJson(images.get(currentIndex).errorMessage,OcrMentalImageDetailBean.class);
                    if(bean!=null){
                        ArrayList<OcrMentalImageDetailBean.FormsBean> forms = bean.forms;
                        if(forms!=null){
                            for (int i = 0; i < forms.size(); i++) {
                                OcrMentalImageDetailBean.FormsBean formsBean = forms.get(i);
                                // A form's key is rebuilt from its index and keypoint exactly as
                                // the upload callback built the paths, so a match means this form
                                // is the tapped one.
                                if(formsBean!=null&&Utils.isStringEquals(KeypointUtils.buildKey(i,formsBean.keypoint),path)){
                                    StatisticsLogger.logEvent("m_mYcgiU6jgN","ocr_tool_resultlayer",String.valueOf(formsBean.judge),path);
                                }
                            }
                        }
                    }

                }
                break;

            // Close request from another screen; the same steps as tapping the overlay.
            case 77027:
                scrollLayout.scrollToExit();
                viewPager.setLocked(false);
                resultLayer.setVisibility(View.GONE);
                break;

            // Passes the key along with the whole image list and the current index to
            // TeachManager.
            case 77029:
                String key = (String) message.mObject;

                TeachManager.getInstance().openTeach(this, key, images, currentIndex);
                break;
            // Records that the keypoint in the message has been viewed; the upload callback put
            // each such keypoint into checkedMap as false.
            case 77030:
                String keypoint = (String) message.mObject;
                images.get(currentIndex).checkedMap.put(keypoint, true);

                break;
            default:
                break;
        }

    }


    /**
     * Shows a failure dialog; "重试" (retry) rebuilds pendingIndexes from every image now in
     * upload_failed state and starts a retry batch, and cancel leaves them failed.
     */
    private void showErrorDialog(String title, String msg) {
        CommonDialog.create(this, title, msg,
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The cursor is reset before the list is rebuilt so the batch starts with
                        // the first failed image, e.g. failures at indexes 1 and 3 give
                        // pendingIndexes [1, 3] and uploads in that order.
                        finishedCount = 0;
                        pendingIndexes.clear();
                        for (int j = 0; j < images.size(); j++) {
                            if ("upload_failed".equals(images.get(j).uploadState)) {
                                pendingIndexes.add(j);
                            }
                        }
                        // With no failed images there is nothing to retry and no upload is
                        // started.
                        if (!pendingIndexes.isEmpty()) {
                            uploadPictures(true);
                        }

                    }
                }, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }
                }, false, "重试", "取消").show();
    }

    /**
     * Uploads images.get(uploadIndex) and, from its completion or error callback, starts the next
     * upload by calling itself again. With fromItem true the next index comes from pendingIndexes
     * at finishedCount; otherwise the callback scans images for the next waiting or uploading
     * entry. When the chain runs out, any images left failed are reported in a retry dialog.
     */
    private void uploadPictures(final boolean fromItem) {
        String url = ServerConfigManager.getInstance().getUploadUrl();
        // In retry mode the image to send is taken from the pending list; e.g. with pendingIndexes
        // [1, 3] and finishedCount 1, image 3 is sent.
        if (fromItem){
            uploadIndex = pendingIndexes.get(finishedCount);
        }
        // Announces the start of this image's upload with its image id under code 77013.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage
                (77013, images.get(uploadIndex).imageId));
        UploadResourceParams params = new UploadResourceParams();
        HashMap<String, String> headers = new HashMap<String, String>(16);
        headers.put("appkey", getAppKey());
        headers.put("device-id", DeviceInfoManager.getDeviceInfo()
                .getDeviceId());
        // session-id carries the device id as well, so the two headers hold the same value.
        headers.put(
                "session-id",
                DeviceInfoManager.getDeviceInfo()
                        .getDeviceId());
        headers.put("user-id", userId);
        headers.put("native-version",
                Utils.getVersionName(this));
        headers.put("sys", "android");
        headers.put("protocol", "http");
        params.setHeaders(headers);
        params.setmUrl(url);
        // The data type comes from the overridable getDataType, "math" by default, and is sent
        // with the fixed mode value "E".
        params.addStringPair("dtype", getDataType());
        params.addStringPair("mode", "E");

        // The multipart part named "image" is the local file of the image being sent.
        params.addFilePair("image", images.get(uploadIndex).fileName);
        uploadStartTime = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the picture size without building a bitmap; outWidth and
        // outHeight are -1 when the file cannot be decoded, and those values then go into the
        // statistics.
        options.inJustDecodeBounds = true;
        //返回的bitmap为null
        BitmapFactory.decodeFile(images.get(uploadIndex).fileName, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        File file = new File(images.get(uploadIndex).fileName);
        // File.length() is 0 for a missing file, so the logged size is 0 rather than an error.
        fileSize = file.length();
        UploadResource
                .getInstance()
                .getUploadResource(
                        new GetResourcesObserver() {
                            // Progress callbacks mark the image as uploading and keep the
                            // percentage as text in remotePath; at 100 the file has been sent and
                            // the image waits for the recognition answer.
                            public void onProgress(int progress,
                                                   String resourcePath) {
                                // Callbacks that arrive after the activity started finishing are
                                // dropped, which also stops the upload chain.
                                if (isFinishing()) {
                                    return;
                                }
                                try {
                                    images.get(uploadIndex).uploadState = "upload_going";
                                    images.get(uploadIndex).remotePath = progress + "";
                                    if (progress == 100){
                                        images.get(uploadIndex).uploadState = "upload_orc_going";
                                    }

                                } catch (Exception e) {
                                    JsonUtils.logException(e);
                                }
                            }

                            // Parses the server's recognition answer into the current Image,
                            // reports the outcome, then moves the chain to the next image.
                            public void onResourcesCompleted(String resourcePath,

                                                             CompletedResource resource) {
                                if (isFinishing()) {
                                    return;
                                }
                                try {
                                    // 77015 is sent on both success and error for the image that
                                    // just finished.
                                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015, images.get(uploadIndex).imageId));

                                    StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process",
                                            System.currentTimeMillis() - uploadStartTime + "",
                                            "true",
                                            imageWidth + "*" + imageHeight,
                                            fileSize + "");

                                    // The response body is kept as raw JSON in errorMessage and
                                    // parsed here; a null parse result, a non-zero code and a zero
                                    // answer number all lead to the unidentifiable state.
                                    OcrMentalImageDetailBean ocrMentalImageDetailBean = new Gson().fromJson(resource.getData(), OcrMentalImageDetailBean.class);
                                    if (ocrMentalImageDetailBean != null) {
                                        int rotation = images.get(uploadIndex).rotation;
                                        // A rotation of 90 or 270 is logged as horizontal,
                                        // anything else as vertical.
                                        StatisticsLogger.logEvent("m_8o2ojuWph8","ocr_tool_pic_horizontal_vertical",rotation == 90 || rotation == 270 ? "horizontal" : "vertical",ocrMentalImageDetailBean.code+"");
                                        //存储errorMessage
                                        images.get(uploadIndex).errorMessage = resource.getData();
                                        //pageInfo
                                        images.get(uploadIndex).pageInfo = ocrMentalImageDetailBean.page_info;
                                        int srvType = ocrMentalImageDetailBean.srv_type;
                                        //ocrStatus
                                        int ocrStatus = ocrMentalImageDetailBean.code;
                                        // Only code 0 is treated as a recognised page; everything
                                        // else goes to the unidentifiable branch below.
                                        if (ocrStatus == 0) {
                                            ArrayList<String> imagePaths = new ArrayList<>();
                                            ArrayList<String> uploadedList = new ArrayList<>();
                                            ArrayList<Integer> indexList = new ArrayList<>();
                                            List<OcrMentalImageDetailBean.FormsBean> forms = ocrMentalImageDetailBean.forms;
                                            String imgUrl = ocrMentalImageDetailBean.img_url;
                                            JSONArray jsonArray = new JSONArray();
                                            // quality counts forms with judge 0 or 3 and
                                            // judgeThreeCount counts judge 3 alone; e.g. judges
                                            // [0, 3, 1, 3] give quality 3 and judgeThreeCount 2.
                                            int quality = 0;
                                            int judgeThreeCount = 0;
                                            if (forms != null) {
                                                for (int i = 0; i < forms.size(); i++) {
                                                    String keypoint = forms.get(i).keypoint;
                                                    List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answers = forms.get(i).answers;
                                                    JSONObject jsonObject = new JSONObject();
                                                    for (int j = 0; j < answers.size(); j++) {
                                                        // Only the first answer of each form is used, and
                                                        // its text is kept only when that answer's judge is
                                                        // 0 and the text is not empty.
                                                        if (j == 0) {
                                                            if (answers.get(j).judge == 0) {
                                                                String text = answers.get(j).text;
                                                                if (!Utils.isStringEmpty(text)) {
                                                                    jsonObject.put("text", text);
                                                                    uploadedList.add(text);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    int judge = forms.get(i).judge;
                                                    int subjectType = forms.get(i).question_type;
                                                    if (judge == 3) {
                                                        judgeThreeCount++;
                                                    }
                                                    if (judge == 0 || judge == 3) {
                                                        quality++;
                                                    }
                                                    // Forms with judge 0, 1, 3 or 4 become keypoint
                                                    // pages: a path built from the form index and
                                                    // keypoint, their question type, and an unchecked
                                                    // checkedMap entry; other judge values add no page.
                                                    if (judge == 0 || judge == 4 || judge == 3 || judge == 1) {
                                                        if (!Utils.isStringEmpty(keypoint)) {
                                                            // The qid is left out for judge 3 even when a
                                                            // keypoint exists, so such forms reach the answer
                                                            // upload only if their first answer had text.
                                                            if (judge != 3) {
                                                                jsonObject.put("qid", keypoint);
                                                            }
                                                        }
                                                        imagePaths.add(KeypointUtils.buildKey(i, keypoint));
                                                        indexList.add(subjectType);

                                                        // A null or empty keypoint is still used as a
                                                        // checkedMap key and in the built path.
                                                        images.get(uploadIndex).checkedMap.put(keypoint, false);
                                                    }
                                                    // A form is sent only when it carries a text or a
                                                    // qid; an empty JSON object is skipped.
                                                    if (!(Utils.isStringEmpty(jsonObject.optString("text")) && Utils.isStringEmpty(jsonObject.optString("qid")))) {
                                                        jsonArray.put(jsonObject);
                                                    }
                                                }
                                                // The lists are appended, not replaced, so a second
                                                // upload of the same Image adds its paths after
                                                // those already present.
                                                images.get(uploadIndex).indexList.addAll(indexList);
                                                images.get(uploadIndex).imagePaths.addAll(imagePaths);
                                                images.get(uploadIndex).uploadedUrls.addAll(uploadedList);
                                            }
                                            // number is the recognised answer count; zero means
                                            // nothing usable was found, even with code 0.
                                            if (ocrMentalImageDetailBean.number != 0) {
                                                TeachManager.getInstance().uploadAnswers(BaseOcrResultActivity.this,jsonArray, imgUrl, uploadIndex, images);

                                                // width and height are reused to hold the quality
                                                // count and the judge 3 count; currentPageListener
                                                // reads them back in that sense.
                                                images.get(uploadIndex).width = quality;
                                                images.get(uploadIndex).height = judgeThreeCount;
                                                // Reports to the subclass while width and height
                                                // already hold the new counts, so onPictureStatus
                                                // sees the final values.
                                                updateImageStatus(uploadIndex, "upload_succeed", ocrMentalImageDetailBean.number, quality);
                                                ocrMentalImageDetailBean.pictureId = images.get(uploadIndex).imageId;
                                                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77014, ocrMentalImageDetailBean));
                                                // quality is given the answer number, which
                                                // currentPageListener passes as the count argument.
                                                images.get(uploadIndex).quality = ocrMentalImageDetailBean.number;
                                                images.get(uploadIndex).uploadState = "upload_succeed";
                                            } else {
                                                // A zero answer number is reported as unidentifiable
                                                // with zero counts and event 77023.
                                                updateImageStatus(uploadIndex,"upload_unidentifiable", 0, 0);
                                                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                                                images.get(uploadIndex).uploadState = "upload_unidentifiable";
                                            }
                                        } else {
                                            updateImageStatus(uploadIndex, "upload_unidentifiable", 0, 0);
                                            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                                            images.get(uploadIndex).uploadState = "upload_unidentifiable";
                                        }
                                    } else {
                                        updateImageStatus(uploadIndex, "upload_unidentifiable", 0, 0);
                                        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                                        images.get(uploadIndex).uploadState = "upload_unidentifiable";
                                    }

                                } catch (Exception e) {
                                    // Any exception while parsing or reporting marks the image
                                    // unidentifiable and shows the exception text in a toast, so
                                    // the chain below still continues.
                                    e.printStackTrace();
                                    updateImageStatus(uploadIndex, "upload_unidentifiable", 0, 0);
                                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77023));
                                    images.get(uploadIndex).uploadState = "upload_unidentifiable";
                                    YQZYToast.getCustomToast(e.toString()).show();
                                }

                                try {
                                    // Continues the chain in a separate try so a failure in the
                                    // result handling above cannot stop the next upload from
                                    // starting.
                                    if (fromItem) {
                                        finishedCount++;
                                        // The last retry upload has finished; the failed images
                                        // are counted again and offered for another retry.
                                        if (finishedCount == pendingIndexes.size()) {
                                            int errorImagesCount = 0;
                                            for (int i = 0; i < images.size(); i++) {
                                                if ("upload_failed".equals(images.get(i).uploadState)) {
                                                    errorImagesCount++;
                                                }
                                            }

                                            int total = images.size();
                                            // A single-image list gets a shorter message;
                                            // otherwise the count of failed photos is named, e.g.
                                            // "有2张照片上传失败了".
                                            if (errorImagesCount != 0) {
                                                String msg;
                                                if (images.size() == 1) {
                                                    msg = "照片上传失败了，可以先去检查下网络，再重试";
                                                } else {
                                                    msg = "有" + errorImagesCount + "张照片上传失败了，可以先去检查下网络，再重试";
                                                }
                                                showErrorDialog("上传失败", msg);
                                            }
                                            isUploading = false;
                                        } else {
                                            uploadPictures(fromItem);
                                        }

                                    } else {
                                        //通过state判断
                                        for (int i = 0; i < images.size(); i++) {
                                            // uploadIndex is bumped on every non-matching entry
                                            // and set outright on a match; e.g. with 3 images,
                                            // uploadIndex 0 just done and image 1 waiting, it
                                            // becomes 1 and then matches 1; with nothing waiting
                                            // it ends at 0 + 3 = 3, which stops the chain.
                                            if ("upload_waiting".equals(images.get(i).uploadState)
                                                    || "upload_going".equals(images.get(i).uploadState)) {
                                                uploadIndex = i;
                                                break;
                                            }
                                            uploadIndex++;
                                        }
                                        // An index past the end means no image is left waiting or
                                        // uploading, so the chain ends with the failure count.
                                        if (images.size() < uploadIndex + 1) {

                                            int errorImagesCount = 0;
                                            for (int i = 0; i < images.size(); i++) {
                                                if ("upload_failed".equals(images.get(i).uploadState)) {
                                                    errorImagesCount++;
                                                }
                                            }
                                            int total = images.size();
                                            if (errorImagesCount != 0) {
                                                String msg;
                                                if (images.size() == 1) {
                                                    msg = "照片上传失败了，可以先去检查下网络，再重试";
                                                } else {
                                                    msg = "有" + errorImagesCount + "张照片上传失败了，可以先去检查下网络，再重试";
                                                }
                                                showErrorDialog("上传失败", msg);
                                            }
                                            isUploading = false;
                                        } else {
                                            uploadPictures(fromItem);
                                        }
                                    }

                                } catch (Exception e) {
                                    JsonUtils.logException(e);
                                }
                            }

                            // Marks the current image failed, logs the failure by kind, then
                            // continues the chain exactly as the completion callback does.
                            public void onResourcesError(String resourcePath,
                                                         StatusMessage statusMessage) {
                                if (isFinishing()) {
                                    return;
                                }
                                try {
                                    // The subclass is told before the state field changes, and
                                    // 77015 and 77016 both carry the image id.
                                    updateImageStatus(uploadIndex, "upload_failed", 0, 0);
                                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77015, images.get(uploadIndex).imageId));
                                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77016, images.get(uploadIndex).imageId));
                                    images.get(uploadIndex).uploadState = "upload_failed";

                                    // For "Other exception" the throwable's message is logged if
                                    // there is one, otherwise the status text itself.
                                    if (Utils.isStringEquals(statusMessage.getStatusMessage(), "Other exception")) {
                                        String message = Utils.getMessageInfoFromThrowable(statusMessage.getException());
                                        if (!Utils.isStringEmpty(message)) {
                                            // Messages longer than 150 characters are cut to their
                                            // first 150; shorter ones are logged whole.
                                            String shortMessage = message.length() > 150 ? message.substring(0, 150) : "";
                                            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process",
                                                    System.currentTimeMillis() - uploadStartTime + "",
                                                    "false",
                                                    imageWidth + "*" + imageHeight,
                                                    fileSize + "",
                                                    message.length() > 150 ? shortMessage : message);
                                        } else {
                                            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process",
                                                    System.currentTimeMillis() - uploadStartTime + "",
                                                    "false",
                                                    imageWidth + "*" + imageHeight,
                                                    fileSize + "",
                                                    statusMessage.getStatusMessage());
                                        }
                                    } else if (statusMessage.getStatusCode() == 1003) {
                                        // Status code 1003 is logged under a separate event name;
                                        // all other errors use the generic one.
                                        StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process_no_network",
                                                System.currentTimeMillis() - uploadStartTime + "",
                                                "false",
                                                imageWidth + "*" + imageHeight,
                                                fileSize + "",
                                                statusMessage.getStatusMessage());
                                    } else {
                                        StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_process",
                                                System.currentTimeMillis() - uploadStartTime + "",
                                                "false",
                                                imageWidth + "*" + imageHeight,
                                                fileSize + "",
                                                statusMessage.getStatusMessage());
                                    }
                                    // Same continuation as in onResourcesCompleted: retry mode
                                    // advances finishedCount, state mode scans for the next
                                    // waiting or uploading image.
                                    if (fromItem) {
                                        finishedCount++;
                                        if (finishedCount == pendingIndexes.size()) {
                                            int errorImagesCount = 0;
                                            for (int i = 0; i < images.size(); i++) {
                                                if ("upload_failed".equals(images.get(i).uploadState)) {
                                                    errorImagesCount++;
                                                }
                                            }

                                            int total = images.size();
                                            if (errorImagesCount != 0) {
                                                String msg;
                                                if (images.size() == 1) {
                                                    msg = "照片上传失败了，可以先去检查下网络，再重试";
                                                } else {
                                                    msg = "有" + errorImagesCount + "张照片上传失败了，可以先去检查下网络，再重试";
                                                }
                                                showErrorDialog("上传失败", msg);
                                            }
                                            isUploading = false;
                                        } else {
                                            uploadPictures(fromItem);
                                        }

                                    } else {
                                        //通过state判断
                                        for (int i = 0; i < images.size(); i++) {
                                            if ("upload_waiting".equals(images.get(i).uploadState)
                                                    || "upload_going".equals(images.get(i).uploadState)) {
                                                uploadIndex = i;
                                                break;
                                            }
                                            uploadIndex++;
                                        }
                                        if (images.size() < uploadIndex + 1) {

                                            int errorImagesCount = 0;
                                            for (int i = 0; i < images.size(); i++) {
                                                if ("upload_failed".equals(images.get(i).uploadState)) {
                                                    errorImagesCount++;
                                                }
                                            }
                                            int total = images.size();
                                            if (errorImagesCount != 0) {
                                                String msg;
                                                if (images.size() == 1) {
                                                    msg = "照片上传失败了，可以先去检查下网络，再重试";
                                                } else {
                                                    msg = "有" + errorImagesCount + "张照片上传失败了，可以先去检查下网络，再重试";
                                                }
                                                showErrorDialog("上传失败", msg);
                                            }
                                            isUploading = false;
                                        } else {
                                            uploadPictures(fromItem);
                                        }
                                    }
                                } catch (Exception e) {
                                    JsonUtils.logException(e);
                                }
                            }
                        }, params);

    }

    /**
     * 更新当前的滑动悬浮窗上的页码
     */
    private void updateIndicator(int position) {
        //下一页 与前一页
        String text = position + "/" + images.get(currentIndex).imagePaths.size();
        // The position digits keep the default colour and the "/total" part is grey; e.g. "3/12"
        // gets the span from index 1 to 4.
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF9C9C9C"));
        spannableString.setSpan(colorSpan, String.valueOf(position).length(), text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        indexText.setText(spannableString);
        // The left arrow is dimmed on the first page and the right arrow on the last; a single
        // page dims both and returns early.
        if (position == 1) {
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_no_icon, R.drawable.orc_switch_left_no_icon_yqx);
            if (images.get(currentIndex).imagePaths.size() == 1) {
                AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_no_icon, R.drawable.orc_switch_right_no_icon_yqx);
                return;
            }
        } else if (position == images.get(currentIndex).imagePaths.size()) {
            // Last of several pages: right dimmed, left active, and it returns before the right
            // arrow is set active below.
            AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_no_icon, R.drawable.orc_switch_right_no_icon_yqx);
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_icon, R.drawable.orc_switch_left_icon_yqx);
            return;

        } else {
            AppStyleManager.getInstance().setViewBackgroundByRole(leftIcon, R.drawable.orc_switch_left_icon, R.drawable.orc_switch_left_icon_yqx);
        }
        // Reached for the first of several pages and for middle pages, both of which have a page
        // to the right.
        AppStyleManager.getInstance().setViewBackgroundByRole(rightIcon, R.drawable.orc_switch_right_icon, R.drawable.orc_switch_right_icon_yqx);

    }

    /**
     * Index of url in urls; 0 both for a null url and for no match, so a 0 result cannot tell the
     * first entry from a miss.
     */
    public int findPosition(String url, ArrayList<String> urls) {
        if (url == null) {
            return 0;
        }
        for (int x = 0; x < urls.size(); x++) {
            if ((url).equals(urls.get(x))) {
                return x;
            }
        }
        return 0;
    }

    /**
     * Hook for subclasses to supply a bottom bar; returning null leaves layout_bottom empty.
     */
    protected View createBottomView(LayoutInflater layoutInflater, RelativeLayout layoutBottom) {
        return null;
    }

    /**
     * Sent as the appkey header of each upload; subclasses may override it.
     */
    public String getAppKey() {
        return ServerConfigManager.getInstance().getAppKey();
    }

    /**
     * Forwards an upload result to onPictureStatus only when it concerns the image on screen;
     * results for other images are seen later through currentPageListener.
     */
    public void updateImageStatus(int selectedIndex, String uploadState, int count, int quality) {
        if (currentIndex == selectedIndex) {
            int height = images.get(currentIndex).height;
            onPictureStatus(uploadState, count, quality, height);
        }
    }
    /**
     * Empty hook for subclasses, called with the image's state, its answer count, its quality
     * count and its judge 3 count.
     */
    public void onPictureStatus(String status, int count, int quality, int height) {

    }

    /**
     * Value of the dtype form field sent with each upload.
     */
    public String getDataType() {
        return "math";
    }

    /**
     * Layout inflated in onCreate; an override must still contain every view id that initViews
     * looks up.
     */
    public int getLayoutId() {
        return R.layout.orc_picture_base_activity;
    }

    /**
     * Adapter for the main result pager, built over the shared images list.
     */
    public FragmentStatePagerAdapter createPagerAdapter() {
        return new OcrResultViewPageAdapter(getSupportFragmentManager(), images);
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    /**
     * Loads the image list from the intent and sets uploadIndex to the first image still waiting
     * or uploading, or to images.size() when there is none, which tells initViews not to start an
     * upload.
     */
    public void initIntentData() {
        if (getIntent() != null) {
            // The list arrives through the "intent_key_images" extra as Parcelable Image objects.
            images = getIntent().getParcelableArrayListExtra("intent_key_images");
            getIntent().getStringExtra("load_params_picture_pattern");
        } else {
            finish();
        }
        // For a list with no matching entries each pass sets uploadIndex to the size; for an empty
        // list the loop never runs and uploadIndex stays 0, which still stops the start check in
        // initViews.
        for (int i = 0; i < images.size(); i++) {
            if ("upload_waiting".equals(images.get(i).uploadState)
                    || "upload_going".equals(images.get(i).uploadState)) {
                uploadIndex = i;
                break;
            }
            uploadIndex = images.size();
        }

        SharedPreferencesManager.getString("shared_preferences_set", "show_orc_picture_name", "tab_paper");
        // An empty user id is sent when no login id has been saved.
        userId = SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");

    }

    /**
     * Finds the views, wires the listeners and adapters, starts the upload chain on a posted
     * runnable, and adds the subclass's bottom view.
     */
    public void initViews() {
        layoutInflater = LayoutInflater.from(this);
        loadingView = (PaperLoadingView) findViewById(R.id.loading_view);
        againText = (TextView) findViewById(R.id.tv_again);
        viewPager = (ViewPagerFixed) findViewById(R.id.view_pager);
        backButton = (ImageView) findViewById(R.id.iv_back);
        feedbackText = (TextView) findViewById(R.id.tv_feedback);
        scrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
        scrollLayout.setOnScrollChangedListener(scrollListener);
        transparentView = findViewById(R.id.view_transparent);

        /**
         * 显示的内容的适配器和监听器
         */
        viewPager.addOnPageChangeListener(currentPageListener);
        viewPager.setOffscreenPageLimit(2);
        // The adapter is created after the page listener is added and before the current item is
        // set.
        viewPager.setAdapter(createPagerAdapter());
        backButton.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        againText.setOnClickListener(this);
        transparentView.setOnClickListener(this);

        viewPager.setCurrentItem(currentIndex);
        // Posting delays the first upload until the pager has been laid out and attached.
        viewPager.post(new Runnable() {

            @Override
            public void run() {

                // No image is waiting or uploading, so no upload chain is started and isUploading
                // stays false.
                if (images.size() < uploadIndex + 1) {
                    return;
                }

                isUploading = true;
                // autoUpload is false here, so this first chain uses the state-driven mode of
                // uploadPictures.
                uploadPictures(autoUpload);

            }
        });

        pictureViewPager = (ViewPager) findViewById(R.id.view_pager2);
        // The picture adapter starts empty; it receives data on the first 77022 event.
        pagerAdapter = new H5viewPagerAdapter2(getSupportFragmentManager());
        pictureViewPager.setAdapter(pagerAdapter);
        pictureViewPager.addOnPageChangeListener(pictureSyncListener);
        moreLayout = (LinearLayout) findViewById(R.id.ll_more);
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        indexText = (TextView) findViewById(R.id.tv_index);
        moreText = (TextView) findViewById(R.id.tv_more);
        resultLayer = (RelativeLayout) findViewById(R.id.rel_layout);
        // The "more" label's colour is set by AppStyleManager, like the arrows in updateIndicator.
        AppStyleManager.getInstance().setTextColorByRole(moreText);
        moreLayout.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);

        // 创建底部View
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        // Bottom view from the subclass hook; null leaves the container as inflated.
        View bottomView = createBottomView(layoutInflater, bottomLayout);
        if (bottomView != null) {
            bottomLayout.addView(bottomView);
        }

    }


    /**
     * Mirrors user swipes of the picture pager into selectedPosition and the page indicator, but
     * skips one callback after a programmatic page change.
     */
    ViewPager.OnPageChangeListener pictureSyncListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // The flag is cleared as it is used, so it swallows exactly one selection callback.
            if (ignorePageSelect) {
                ignorePageSelect = false;
                return;
            }
            selectedPosition = position;
            updateIndicator(selectedPosition + 1);
        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


}
