/*
 * Uploads a batch of photographed pages one at a time and shows them in a swipeable image pager
 * with a horizontal thumbnail strip, plus a result layer whose second pager steps through the keys
 * of the shown image. onCreate reads the intent extras, builds the views and posts the first
 * upload. requestUploadResource sends the file at uploadIndex, and its observer writes that
 * image's uploadState; uploadNextImage then picks the next waiting image until onUploadFinished is
 * called. The pagers, the upload callbacks and the event handler all share images, currentPage,
 * uploadIndex, indexOfKey and the isUploading and isPending flags. Subclasses supply hooks such as
 * onRecognitionResult, onUploadFinished, onItemStateChanged and onImageSelected, which are empty
 * here.
 */
package com.sybelio.library.papercalculaterecognition.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.common.util.json.JsonUtils;

import com.sybelio.download.CompletedResource;
import com.sybelio.download.GetResourcesObserver;
import com.sybelio.download.UploadResource;
import com.sybelio.download.UploadResourceParams;
import com.sybelio.library.papercalculaterecognition.MyBaseFragmentActivity;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.activity.PreviewThumbnailClickListener;
import com.sybelio.library.papercalculaterecognition.adapter.PictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.ViewPagerHWAdapter;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.data.AppConfig;
import com.sybelio.library.papercalculaterecognition.manager.ImageCacheManager;
import com.sybelio.library.papercalculaterecognition.manager.PlaybackListener;
import com.sybelio.library.papercalculaterecognition.manager.ServerConfigManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.H5viewPagerAdapter2;
import com.sybelio.library.papercalculaterecognition.teach.TeachManager;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.sybelio.library.papercalculaterecognition.view.ScrollLayout;
import com.sybelio.library.views.ViewPagerFixed;
import com.sybelio.manager.DeviceInfoManager;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.statuscode.StatusMessage;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;

import org.json.JSONException;

/**
 * Serves as its own click listener and as the receiver of the event-center messages subscribed in
 * registerEventListeners; it also overrides the image callbacks onDeleteImage, onRetakeImage and
 * onUploadAgain.
 */
public class BaseOcrUpLoadActivity extends MyBaseFragmentActivity implements View.OnClickListener, PlaybackListener, EventCenterManager.OnHandleEventListener {

    public RecyclerView mRecyclerView;

    public ViewPagerFixed imagePager;

    private ImageView mBackIcon;

    public PaperLoadingView loadingView;

    public PagerAdapter pagerAdapter;

    public PictureUploadAdapter pictureUploadAdapter;

    /**
     * The index in images of the picture shown in the main pager; getCurrentItemKeys and the
     * result layer read from this image.
     */
    public int currentPage = 0;
    /**
     * The index in images of the picture being uploaded; it may equal images.size() when nothing
     * is left to send, so code that indexes with it must check bounds first.
     */
    public int uploadIndex = 0;

    /**
     * Marks a single manual re-upload started by onUploadAgain, as opposed to the batch queue
     * driven by uploadNextImage.
     */
    public boolean isUploading = false;
    private TextView indexText;
    private TextView moreText;

    /**
     * Keeps the thumbnail strip and the subclass in step with whichever image the main pager
     * settles on.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            // The selected position is set before notifyDataSetChanged so that the redraw
            // highlights the new thumbnail.
            pictureUploadAdapter.setSelectedPosition(position);
            mRecyclerView.smoothScrollToPosition(position);

            pictureUploadAdapter.notifyDataSetChanged();

            // position must be a valid index in images; every field of the newly shown image is
            // passed to the subclass hook.
            onItemStateChanged(images.get(currentPage).uploadState, images.get(currentPage).quality,
                    images.get(currentPage).cropLeft, images.get(currentPage).width, images.get(currentPage).height, images.get(currentPage).pageNumber);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPix) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Starts the batch at the uploadIndex chosen by readIntentExtras. For example, with 3 images
     * already done uploadIndex is 3, and since 3 < 4 nothing is sent and onUploadFinished runs at
     * once.
     */
    protected void startInitialUpload() {
        if (images.size() < uploadIndex + 1) {
            onUploadFinished(images);
            return;
        }
        // isPending stays true until the observer reports completion or error, and while it is set
        // onUploadAgain refuses a manual upload.
        isPending = true;
        requestUploadResource();
    }

    /**
     * Starts as a copy of AppConfig.imageList, but readIntentExtras replaces it whenever an intent
     * exists, and the adapters are built only after that.
     */
    public ArrayList<Image> images = new ArrayList<>(AppConfig.imageList);
    public String userId;

    public String homeWorkType;
    public ScrollLayout scrollLayout;
    public View viewTransparent;
    private ImageView leftIcon;
    private ImageView rightIcon;
    public RelativeLayout resultLayout;

    /**
     * Reacts to the result layer's scroll states by updating isOpened, the label under the more
     * button and the result layout. It logs an event unless the change came from the more button.
     */
    private ScrollLayout.ScrollListener scrollStateListener = new ScrollLayout.ScrollListener() {
        @Override
        public void onScrollProgressChanged(float progress) {

        }

        @Override
        public void onChildScroll(int scrollY) {

        }

        @Override
        public void onScrollStateChanged(ScrollLayout.ScrollState scrollState) {
            // CLOSED shows the layout with the label "收起" (collapse). OPENED shows it with "查看更多"
            // (view more) and tells the subclass with onMoreStateChanged(1).
            if (scrollState.equals(ScrollLayout.ScrollState.CLOSED)) {
                isOpened = true;
                if (!isMoreClick) {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk", "0");
                }

                resultLayout.setVisibility(View.VISIBLE);
                moreText.setText("收起");
            } else if (scrollState.equals(ScrollLayout.ScrollState.OPENED)) {
                isOpened = true;
                if (!isMoreClick) {
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk", "1");
                }
                resultLayout.setVisibility(View.VISIBLE);
                moreText.setText("查看更多");
                onMoreStateChanged(1);

            } else if (scrollState.equals(ScrollLayout.ScrollState.EXIT)) {
                // EXIT means the layer has left the screen. The subclass is told twice, and the
                // time since resultTime, which jumpToItem sets, is logged in milliseconds as a
                // string.
                isOpened = false;
                if (!isMoreClick){
                    StatisticsLogger.logEvent("m_8o2ojuWph8", "o_Av1TAsSuYk", "1");
                }
                moreText.setText("查看更多");
                onResultLayerToggled(false);

                onMoreStateChanged(0);
                StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_resultlayer_show", (System.currentTimeMillis() - resultTime + ""));
            }
            // The flag is cleared after every state change, so a later change that the more button
            // did not cause is logged again.
            isMoreClick = false;
        }
    };
    /**
     * Shows one page per key of the current image, fed by h5PagerAdapter; indexOfKey tracks its
     * position.
     */
    public ViewPager detailPager;
    public H5viewPagerAdapter2 h5PagerAdapter;
    private LinearLayout moreLayout;
    /**
     * Read from the intent extra "key_pattern"; nothing in this class branches on it.
     */
    public boolean patternMode;

    /**
     * Needs images, homeWorkType and uploadIndex already set, because the adapters are built from
     * them here and the first upload is posted from here.
     */
    public void initViews() {
        mRecyclerView = this.findViewById(R.id.recycler_view);
        imagePager = this.findViewById(R.id.view_pager);
        mBackIcon = this.findViewById(R.id.iv_back);
        loadingView = this.findViewById(R.id.loading_view);
        imagePager.addOnPageChangeListener(onPageChangeListener);
        // Keeps two pages on each side of the shown image alive.
        imagePager.setOffscreenPageLimit(2);
        imagePager.setAdapter(getImagePagerAdapter());

        mRecyclerView.setLayoutManager(createLayoutManager());
        // getThumbnailAdapter creates pictureUploadAdapter, so this call must come before the
        // thumbnail listener is set below.
        mRecyclerView.setAdapter(getThumbnailAdapter());

        mBackIcon.setOnClickListener(this);

        pictureUploadAdapter.setListener(new PreviewThumbnailClickListener() {
            @Override
            public void onThumbnailClick(final View view, final int position) {
                // Moving the pager fires onPageSelected, which updates currentPage and the
                // selection.
                imagePager.setCurrentItem(position);
                pictureUploadAdapter.notifyDataSetChanged();
            }
        });

        imagePager.setCurrentItem(currentPage);
        // The first upload is posted to the view's queue, so it runs after onCreate has returned
        // rather than inside initViews.
        imagePager.post(new Runnable() {
            @Override
            public void run() {
                startInitialUpload();
            }
        });
        scrollLayout = this.findViewById(R.id.scroll_layout);
        scrollLayout.setOnScrollChangedListener(scrollStateListener);

        viewTransparent = this.findViewById(R.id.view_transparent);

        detailPager = (ViewPager) this.findViewById(R.id.view_pager2);
        // Uses the same support fragment manager as the main pager adapter.
        detailPager.setAdapter(getH5PagerAdapter());
        detailPager.addOnPageChangeListener(detailPageChangeListener);
        viewTransparent.setOnClickListener(this);

        moreLayout = (LinearLayout) this.findViewById(R.id.ll_more);
        leftIcon = (ImageView) this.findViewById(R.id.left_icon);
        rightIcon = (ImageView) this.findViewById(R.id.right_icon);
        indexText = (TextView) this.findViewById(R.id.tv_index);
        moreText = (TextView) this.findViewById(R.id.tv_more);
        resultLayout = (RelativeLayout) this.findViewById(R.id.rel_layout);

        moreLayout.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id: back, the transparent overlay, the more button, and
        // the two key arrows.
        int id = v.getId();
        if (R.id.iv_back == id) {
            onBackPressed();
        } else if (R.id.view_transparent == id) { //透传点击
            // Hides the result layer and unlocks swiping of the main pager; jumpToItem locks it
            // while the layer is shown.
            imagePager.setLocked(false);
            resultLayout.setVisibility(View.GONE);

            scrollLayout.scrollToExit();
        } else if (R.id.ll_more == id) {
            isMoreClick = true;
            // Cases 0, 1 and 2 follow the declaration order of ScrollLayout's status enum, so
            // reordering that enum changes which scroll each case runs.
            switch (scrollLayout.getCurrentStatus().ordinal()) {
                case 0:
                    scrollLayout.scrollToOpen();
                    break;
                case 1:
                    scrollLayout.scrollToClose();
                    break;
                case 2:
                    scrollLayout.scrollToOpen();
                    scrollLayout.scrollToClose();
                    break;
                default:
                    break;
            }
        } else if (R.id.left_icon == id) {
            // Clicks that come within 500 ms of the previous arrow click are ignored; both arrows
            // share lastClickTime.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // On the first key the left arrow does nothing.
            if (indexOfKey == 0) {
                return;
            }
            // Set so that detailPageChangeListener skips its own setPageIndex call for this move,
            // because indexOfKey and the indicator are already updated here.
            jumpBySwipe = true;
            indexOfKey--;
            detailPager.setCurrentItem(indexOfKey);
            updatePageIndicator(indexOfKey + 1);
        } else if (R.id.right_icon == id) {
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            ArrayList<String> currentItemKeys = getCurrentItemKeys();
            // On the last key of the current image the right arrow does nothing.
            if (indexOfKey == currentItemKeys.size() - 1) {
                return;
            }
            jumpBySwipe = true;
            indexOfKey++;
            detailPager.setCurrentItem(indexOfKey);
            updatePageIndicator(indexOfKey + 1);
        }
    }

    /**
     * Set when the layer reaches CLOSED or OPENED and cleared on EXIT.
     */
    public boolean isOpened;
    private long lastClickTime = 0L;


    /**
     * Tells a swipe by the user from a move made by code: a move made by code sets jumpBySwipe,
     * which is consumed here exactly once.
     */
    ViewPager.OnPageChangeListener detailPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPix) {
        }

        @Override
        public void onPageSelected(int position) {
            if (jumpBySwipe) {
                jumpBySwipe = false;
                return;
            }
            setPageIndex(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Turns the 0-based pager position into the 1-based number that the indicator shows.
     */
    public void setPageIndex(int position) {
        indexOfKey = position;
        updatePageIndicator(indexOfKey + 1);
    }

    /**
     * Removes every image with a matching id, not only the first; Iterator.remove is used so the
     * list can be changed during the loop.
     */
    public static void removeImageById(final List<Image> array, final long imageId) {
        for (Iterator<Image> i = array.iterator(); i.hasNext();) {
            Image image = i.next();
            if (image.imageId == imageId) {
                i.remove();
            }
        }
    }

    /**
     * Returns 0 both for a null path and for a path it cannot find, which is the same as the first
     * key's index; jumpToItem checks contains first.
     */
    public int findKeyIndex(String clickPath, ArrayList<String> imageKeys) {
        if (clickPath == null) return 0;
        for (int i = 0; i < imageKeys.size(); i++) {
            if (clickPath.equals(imageKeys.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Falls back to 0 for an unknown id, just as findKeyIndex does.
     */
    public int indexOfImageId(ArrayList<Image> images, long imageId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).imageId == imageId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onDeleteImage(final long imageId) {
        // The pager is notified before the empty check. An empty list closes the screen; otherwise
        // the remaining images are reported as finished. uploadIndex moves with the image it points
        // at, so a running upload still marks its own image.
        if (indexOfImageId(images, imageId) < uploadIndex) {
            // For images A, B and C with uploadIndex 2 (C), deleting A at index 0 lowers
            // uploadIndex to 1, so it still points to C. Deleting C itself leaves it at 2, which
            // now equals the size and counts as past the end.
            uploadIndex--;
        }
        removeImageById(images, imageId);
        pagerAdapter.notifyDataSetChanged();
        if (images.size() == 0) {
            onBackPressed();
            return;
        }
        pictureUploadAdapter.notifyDataSetChanged();
        onUploadFinished(images);

    }

    @Override
    public void onRetakeImage(final long imageId) {
        // The thumbnail adapter is not notified here, because exitPage closes the screen.
        removeImageById(images, imageId);
        pagerAdapter.notifyDataSetChanged();
        exitPage();
    }

    @Override
    public void onUploadAgain(final long imageId) {
        // Only one upload may run at a time. indexOfImageId falls back to 0 for an unknown id, so
        // such an id re-uploads the first image. isUploading stays set until uploadNextImage ends
        // this single upload.
        if (!isUploading && !isPending) {
            // The event carries the image id and is sent before uploadIndex moves.
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77018, imageId));
            uploadIndex = indexOfImageId(images, imageId);
            isUploading = true;
            requestUploadResource();
        } else {
            YQZYToast.getCustomToast("只能一张一张上传，请稍后。").show();
        }
    }

    /**
     * Opens the result layer at the key path of the current image; a path that is not among that
     * image's keys is ignored. The main pager stays locked until the overlay click or event 77027
     * unlocks it.
     */
    public void jumpToItem(String path) {
        if (getCurrentItemKeys().contains(path)) {
            indexOfKey = findKeyIndex(path, getCurrentItemKeys());

            imagePager.setLocked(true);
            scrollLayout.scrollToOpen();
            resultLayout.setVisibility(View.VISIBLE);
            onResultLayerToggled(true);

            resultTime = System.currentTimeMillis();
            // errorMessage holds the JSON that logJudgeResults parses as the recognition detail of
            // the current image.
            ImageCacheManager.getInstance().cache(images.get(currentPage).errorMessage);
            // The detail pager's data is reloaded only when the shown image differs from the one
            // last loaded; the starting value of -1 forces the first load.
            if (lastLoadedPage != currentPage || lastLoadedPage == -1) {
                lastLoadedPage = currentPage;

                h5PagerAdapter.setData(lastLoadedPage, images, path);
                // Set so that a page-selected call caused by the reload does not overwrite
                // indexOfKey.
                jumpBySwipe = true;
                h5PagerAdapter.notifyDataSetChanged();
            }

            updatePageIndicator(indexOfKey + 1);

            // false jumps without a smooth scroll.
            detailPager.setCurrentItem(indexOfKey, false);
            // No page-selected call comes when the pager was already there.
            jumpBySwipe = false;

            logJudgeResults(path, images.get(currentPage).errorMessage);
            h5PagerAdapter.notifyDataSetChanged();

            onImageSelected(path);

        }
    }


    /**
     * Parses errorMessage, builds a key for each form from its position and keypoint, and logs the
     * judge value of each form whose key equals path. If parsing yields null or the form list is
     * null, nothing is logged.
     */
    public void logJudgeResults(final String path, final String errorMessage) {

        OcrMentalImageDetailBean ocrMentalImageDetailBean = JsonUtils.fromJson(errorMessage, OcrMentalImageDetailBean.class);
        if (ocrMentalImageDetailBean != null) {
            final ArrayList<OcrMentalImageDetailBean.FormsBean> forms = ocrMentalImageDetailBean.forms;
            if (forms != null) {
                for (int i = 0; i < forms.size(); i++) {
                    final OcrMentalImageDetailBean.FormsBean formsBean = forms.get(i);
                    if (formsBean != null) {
                        final String key = KeypointUtils.buildKey(i, formsBean.keypoint);
                        if (Utils.isStringEquals(key, path)) {
                            StatisticsLogger.logEvent("m_mYcgiU6jgN", "ocr_tool_resultlayer", String.valueOf(formsBean.judge), path);
                        }
                    }
                }
            }
        }
    }

    protected void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent != null) {
            // The intent must carry this extra, because the loop below reads images straight away.
            images = getIntent().getParcelableArrayListExtra("intent_key_images");
            // Defaults to an empty string when no user is stored; it is sent as the "user-id"
            // upload field.
            userId = SharedPreferencesManager.getString("shared_preferences_set", "login_user_id", "");
            homeWorkType = getIntent().getStringExtra("homeWorkType");
            patternMode = getIntent().getBooleanExtra("key_pattern", false);
        }
        // Picks the first image still waiting or going as the upload start; if none is,
        // uploadIndex becomes images.size(). With an empty list the loop never runs and uploadIndex
        // stays 0, which still counts as past the end in startInitialUpload.
        for (int i = 0; i < images.size(); i++) {

            if ("upload_waiting".equals(images.get(i).uploadState) ||
                    "upload_going".equals(images.get(i).uploadState)) {

                this.uploadIndex = i;
                break;
            } else {
                // This runs for each finished image ahead of a waiting one and is later
                // overwritten. For states [done, waiting], i=0 sets 2 and i=1 then sets 1.
                this.uploadIndex = images.size();
            }
        }
    }

    /**
     * ScrollLayout 展开和收起的回调
     */
    public void onResultLayerToggled(boolean opened) {
        // 刚展开还是刚关闭
    }

    /**
     * Subclasses can override this to leave the screen some other way after a retake.
     */
    public void exitPage() {
        onBackPressed();
    }

    /**
     * Reports upload changes only when the shown image is the one uploading; once uploadIndex has
     * passed the end, it never matches.
     */
    public void refreshCurrentItem() {
        if (currentPage == uploadIndex) {
            onItemStateChanged(images.get(currentPage).uploadState, images.get(currentPage).quality,
                    images.get(currentPage).cropLeft, images.get(currentPage).width, images.get(currentPage).height, images.get(currentPage).pageNumber);
        }
    }

    /**
     * Built once from the images list at the time of the first call; later calls return the same
     * adapter.
     */
    public PictureUploadAdapter getThumbnailAdapter() {
        if (pictureUploadAdapter == null) {
            pictureUploadAdapter = new PictureUploadAdapter(this, homeWorkType);
            pictureUploadAdapter.setImages(images);
        }
        return pictureUploadAdapter;
    }

    /**
     * Built once on first call and passed the activity as the third argument; later calls return
     * the same instance.
     */
    public PagerAdapter getImagePagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new ViewPagerHWAdapter(getSupportFragmentManager(), images, this);
        }
        return pagerAdapter;
    }

    /**
     * Built once on first call; its data is set later in jumpToItem.
     */
    public PagerAdapter getH5PagerAdapter() {
        if (h5PagerAdapter == null) {
            h5PagerAdapter = new H5viewPagerAdapter2(getSupportFragmentManager());
        }
        return h5PagerAdapter;
    }

    public int getLayoutId() {
        return R.layout.paper_base_upload_picture_activity;
    }

    /**
     * A horizontal, non-reversed list for the thumbnail strip.
     */
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * The moment jumpToItem opened the result layer; EXIT logs the time since then.
     */
    public long resultTime;

    /**
     * The image index whose keys h5PagerAdapter holds now; -1 until the first jumpToItem.
     */
    public int lastLoadedPage = -1;

    /**
     * Sends the event for the image at uploadIndex, then starts an asynchronous upload with
     * parameters built at this moment. Each callback does nothing once the activity is finishing.
     * On non-empty data only onRecognitionResult is called; the queue advances here only on the
     * empty-data, JSONException and error paths.
     */
    public void requestUploadResource() {
        sendEventForCurrentImage(77013);
        UploadResource.getInstance().getUploadResource(new GetResourcesObserver() {
            @Override
            public void onResourcesCompleted(String resourcesId, CompletedResource resource) {
                if (isFinishing()) {
                    return;
                }
                // Cleared before the data is handled, so onUploadAgain can accept a request again.
                isPending = false;
                try {
                    final String data = resource.getData();

                    if (!Utils.isStringEmpty(data)) {
                        onRecognitionResult(data);
                    } else {
                        images.get(uploadIndex).uploadState = "upload_unidentifiable";
                        sendEventForCurrentImage(77023);
                        uploadNextImage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    images.get(uploadIndex).uploadState = "upload_unidentifiable";
                    sendEventForCurrentImage(77023);
                    YQZYToast.getCustomToast(e.toString()).show();
                    uploadNextImage();
                }
                // The thumbnails are redrawn after both the success and the JSONException
                // outcomes.
                pictureUploadAdapter.notifyDataSetChanged();

            }

            @Override
            public void onResourcesError(String resourcesId, StatusMessage statusMessage) {
                if (isFinishing()) {
                    return;
                }
                isPending = false;
                try {
                    // A failed upload marks the image "upload_failed" and moves on; any exception
                    // in this step is logged, not thrown.
                    images.get(uploadIndex).uploadState = "upload_failed";
                    sendEventForCurrentImage(77016);
                    pictureUploadAdapter.notifyDataSetChanged();
                    uploadNextImage();
                } catch (Exception e) {
                    JsonUtils.logException(e);
                }
            }

            @Override
            public void onProgress(int progress, String id) {
                if (isFinishing()) {
                    return;
                }
                // Bounds-checked because uploadIndex can sit past the end; the progress number is
                // stored as text in remotePath.
                if (uploadIndex < images.size()) {
                    images.get(uploadIndex).uploadState = "upload_going";
                    images.get(uploadIndex).remotePath = progress + "";
                    pictureUploadAdapter.notifyDataSetChanged();
                }
            }
        }, buildUploadParams());
    }


    /**
     * True from the start of an upload until a completion or error callback arrives.
     */
    private boolean isPending;

    public void sendEventForCurrentImage(int eventCode) {
        // uploadIndex must be in range here, because the image itself is the event payload;
        // refreshCurrentItem then updates the shown item.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(eventCode, images.get(uploadIndex)));
        refreshCurrentItem();
    }

    public void uploadNextImage() {
        // While isUploading is set the queue does not advance; the single upload ends here and the
        // batch is reported finished instead.
        if (isUploading) {
            isUploading = false;
            onUploadFinished(images);
            return;
        }
        try {
            // This loop does not reset uploadIndex: each non-waiting image adds one to its current
            // value, and the first waiting or going image overwrites it with its own index. When
            // none is waiting, uploadIndex ends at least images.size() higher. For example, from 1
            // with three finished images it reaches 4, so the check below ends the batch.
            for (int i = 0; i < images.size(); i++) {

                if ("upload_waiting".equals(images.get(i).uploadState) ||
                        "upload_going".equals(images.get(i).uploadState)) {
                    this.uploadIndex = i;
                    break;
                } else {
                    this.uploadIndex++;
                }
            }
            // With 3 images and uploadIndex 4, 3 < 5 holds, so the batch ends.
            if (images.size() < uploadIndex + 1) {
                onUploadFinished(images);
                return;
            }
            // Exceptions from building the parameters or sending the upload are logged, and the
            // queue stops.
            requestUploadResource();
        } catch (Exception e) {
            JsonUtils.logException(e);
        }
    }

    /**
     * Receives the non-empty result data of the upload at uploadIndex; empty here.
     */
    public void onRecognitionResult(final String data) {
    }


    /**
     * Attaches the file of the image at uploadIndex under the field "image" and adds fixed and
     * per-device string fields; the device id is sent under both "device-id" and "session-id".
     */
    public UploadResourceParams buildUploadParams() {
        String url = ServerConfigManager.getInstance().getUploadUrl();
        UploadResourceParams params = new UploadResourceParams();
        params.setmUrl(url);
        params.addFilePair("image", images.get(uploadIndex).fileName);
        params.addStringPair("dtype", "chi");
        params.addStringPair("device-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        params.addStringPair("session-id", DeviceInfoManager.getDeviceInfo().getDeviceId());
        params.addStringPair("user-id", userId);
        params.addStringPair("native-version", Utils.getVersionName(this));
        params.addStringPair("sys", "android");
        params.addStringPair("protocol", "http");
        params.addStringPair("appkey", ServerConfigManager.getInstance().getAppKey(false));

        return params;
    }

    /**
     * Called with the whole list when the queue runs out, after a delete that leaves images, and
     * when a single re-upload ends.
     */
    protected void onUploadFinished(final ArrayList<Image> images) {
    }


    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* requestWindowFeature需在setContentView之前调用，否则会发生的崩溃 **/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs after the no-title request and before setContentView, so the layout is laid out
        // full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        // Listeners are registered here and removed in onDestroy.
        registerEventListeners();
        // Intent extras must be read before initViews, because the adapters are built from images
        // and homeWorkType, and the first upload uses uploadIndex.
        readIntentExtras();
        initViews();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * All key navigation works on the imagePaths of the image at currentPage, so changing
     * currentPage changes which keys the arrows and indicator use.
     */
    public ArrayList<String> getCurrentItemKeys() {
        return images.get(currentPage).imagePaths;
    }


    /**
     * ScrollLayout 展开和收起的回调,逻辑代码在子类中
     */
    public void onMoreStateChanged(int opened) {
        // 刚展开还是刚关闭
    }

    /**
     * Set by the more button so that the scroll listener skips its logging for that one change.
     */
    private boolean isMoreClick = false;
    /**
     * Stays at Integer.MAX_VALUE until jumpToItem or setPageIndex sets a real key position.
     */
    public int indexOfKey = Integer.MAX_VALUE;

    /**
     * A one-shot flag: code that moves detailPager sets it, and the next onPageSelected clears it
     * without touching indexOfKey.
     */
    public boolean jumpBySwipe = false;


    // 更新界面的页码指示器
    public void updatePageIndicator(int page) {
        // For page = 2 and 5 keys the text is "2/5", and the grey span covers "/5" from index 1 to 5.
        // The first key dims the left arrow, the last key dims the right one, and a single key
        // dims both.
        String textShow = page + "/" + getCurrentItemKeys().size();
        SpannableString spannableString = new SpannableString(textShow);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF9C9C9C"));
        spannableString.setSpan(colorSpan, String.valueOf(page).length(), textShow.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        indexText.setText(spannableString);

        if (page == 1) {
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_no_icon);
            if (getCurrentItemKeys().size() == 1) {
                rightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);
            } else {
                rightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);
            }
        } else if (page == getCurrentItemKeys().size()) {
            rightIcon.setBackgroundResource(R.drawable.orc_switch_right_no_icon);
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
        } else {
            rightIcon.setBackgroundResource(R.drawable.orc_switch_right_icon);
            leftIcon.setBackgroundResource(R.drawable.orc_switch_left_icon);
        }
    }


    /**
     * Receives the key path opened by jumpToItem.
     */
    public void onImageSelected(String path) {
    }

    /**
     * Receives the fields of the shown image on page change and on upload events for that image.
     */
    public void onItemStateChanged(String uploadState, int quality, int cropLeft,
                                      int width, int height, int pageNumber) {

    }

    /**
     * Subscribes to eleven codes; onHandleEvent here acts on four of them, and the rest reach its
     * default branch.
     */
    public void registerEventListeners() {
        EventCenterManager.addEventListener(77030, this);
        EventCenterManager.addEventListener(77022, this);
        EventCenterManager.addEventListener(77024, this);
        EventCenterManager.addEventListener(77025, this);
        EventCenterManager.addEventListener(77026, this);
        EventCenterManager.addEventListener(77027, this);
        EventCenterManager.addEventListener(77028, this);
        EventCenterManager.addEventListener(77029, this);
        EventCenterManager.addEventListener(77041, this);
        EventCenterManager.addEventListener(77039, this);
        EventCenterManager.addEventListener(77044, this);

    }

    /**
     * Must list the same codes as registerEventListeners, because onDestroy relies on it to stop
     * delivery to this activity.
     */
    public void unregisterEventListeners() {
        EventCenterManager.deleteEventListener(77030, this);
        EventCenterManager.deleteEventListener(77022, this);
        EventCenterManager.deleteEventListener(77024, this);
        EventCenterManager.deleteEventListener(77025, this);
        EventCenterManager.deleteEventListener(77026, this);
        EventCenterManager.deleteEventListener(77027, this);
        EventCenterManager.deleteEventListener(77028, this);
        EventCenterManager.deleteEventListener(77029, this);
        EventCenterManager.deleteEventListener(77041, this);
        EventCenterManager.deleteEventListener(77039, this);
        EventCenterManager.deleteEventListener(77044, this);
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before the superclass tears the activity down.
        unregisterEventListeners();
        super.onDestroy();
    }

    public void openTeachingPage(String key) {
        // Passes the whole list and currentPage along with the key.
        TeachManager.getInstance().openTeach(this, key, images, currentPage);
    }

    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        switch (message.mEvent) {

            case 77022: {
                // The payload must be a String key of the current image, otherwise jumpToItem
                // ignores it.
                String key = (String) message.mObject;
                jumpToItem(key);
            }
            break;

            case 77027:
                // Does the same as a click on the transparent overlay.
                scrollLayout.scrollToExit();
                imagePager.setLocked(false);
                resultLayout.setVisibility(View.GONE);
                break;

            case 77029:
                final String key = (String) message.mObject;
                openTeachingPage(key);
                break;

            case 77030: {
                String path = (String) message.mObject;
                // Marks the key as checked in the current image's checkedMap; a repeated event
                // leaves it true.
                images.get(currentPage).checkedMap.put(path, true);
            }
            break;

            default:
                break;
        }
    }

}
