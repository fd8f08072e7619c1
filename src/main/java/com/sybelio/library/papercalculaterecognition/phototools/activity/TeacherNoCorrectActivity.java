/*
 * Shows the wrong items of one workbook page that still need a teacher's check, filling the parent
 * result screen from a server request instead of an upload. The workbook, catalog and page ids
 * from the intent form the request in startInitialUpload, and buildImage turns each returned entry
 * into an Image in the shared images list that the pager and thumbnail adapters render. Counters
 * stored in Image fields drive the count label and the lookTopic view, and openMistakesBook
 * re-parses the JSON kept in each Image. A back press sends event 77057 so the caller reloads.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.adapter.PictureUploadAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.TeacherOcrResultAdapter;
import com.sybelio.library.papercalculaterecognition.adapter.TeacherPicToolsUploadAdapter;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RawApiResponseData;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.WrongTopicPageApiParameter;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.manager.OrcWebViewPool;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.adapter.TeacheToolsH5viewPagerAdapter;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherNoCorrectActivity extends TeacherToolsResultActivity {
    private String workbookId;
    private String wbCatalogId;
    private String pageNum;

    /**
     * Packs one page's detail JSON into generic Image fields: errorMessage keeps the raw JSON for
     * openMistakesBook, width the server's needCorrectCount, and orientation the entry's position
     * in the response. The counters and key lists are filled only when the JSON has forms;
     * otherwise those fields keep the Image defaults.
     */
    private Image buildImage(String jsonData, int needCorrectCount,int uploadOrder) {
        Image image = new Image();
        image.errorMessage = jsonData.toString();
        image.width = needCorrectCount;
        image.orientation = uploadOrder;
        image.uploadState = "upload_succeed";

        OcrMentalImageDetailBean bean = parseBean(jsonData);
        List<String> exceptionKeyList = new ArrayList<>();
        List<String> correctKeyList = new ArrayList<>();
        List<OcrMentalImageDetailBean.FormsBean> forms = bean.forms;
        String img_url = bean.img_url;
        if (forms!=null){
            int unkonwCount = 0;
            int rightCount = 0;
            int errorCount = 0;
            // Example: judges 1, 4, 4 with teaJudge "1", 3 and 2 become 1, 4, 1, 3, 2 after the
            // override, giving rightCount 2, errorCount 1 and unkonwCount 1; items 0 and 2 get
            // correct keys, items 1 and 3 exception keys, and item 4 no key.
            for (int i = 0; i < forms.size(); i++) {
                OcrMentalImageDetailBean.FormsBean formsBean = forms.get(i);
                String keypoint = formsBean.keypoint;
                int judge = formsBean.judge;
                String teaJudge = formsBean.teaJudge;
                // 老师的判定优先于自动判定
                if (!Utils.isStringEmpty(teaJudge)) {
                    // Any non-empty teacher verdict other than "1" counts as wrong (0).
                    if (Utils.isStringEquals(teaJudge, "1")) {
                        judge = 1;
                    } else {
                        judge = 0;
                    }
                }
                if (judge == 3) {
                    unkonwCount++;
                }
                if (judge == 1) {
                    rightCount++;
                }
                // Counts only automatically judged wrong items with no teacher verdict; this
                // pending count ends up in totalPages.
                if (judge == 4 && Utils.isStringEmpty(teaJudge)) {
                    errorCount++;
                }
                // The key is built from the item's index and its keypoint.
                if (judge == 0 || judge == 4 || judge == 3 || judge == 1) {
                    String keypointDesc = KeypointUtils.buildKey(i, keypoint);
                    if (judge == 1) {
                        correctKeyList.add(keypointDesc);
                    } else {
                        exceptionKeyList.add(keypointDesc);
                    }
                }
            }
            // imagePaths holds the non-correct keys, tagList the correct keys, height the unknown
            // count, cropLeft the right count and totalPages the pending wrong count.
            image.fileName = img_url;
            image.imagePaths.addAll(exceptionKeyList);
            image.tagList.addAll(correctKeyList);
            image.height = unkonwCount;
            image.cropLeft = rightCount;
            image.totalPages = errorCount;
        }
        return image;
    }

    private void showCorrectCount(int totalCount){
        ocrNumber.setText("" + totalCount + "");
    }

    /**
     * Hides lookTopic when the page in view has no pending wrong items.
     */
    private void updateLookTopic(){
        int totalPages = images.get(currentPage).totalPages;
        int visibility = totalPages==0?View.GONE:View.VISIBLE;
        lookTopic.setVisibility(visibility);
    }

    /**
     * Ignores the counts passed in and shows the current page's pending wrong count, so the label
     * matches the page in view.
     */
    @Override
    public void updateCounts(int rightCount, int wrongCount, int unknownCount, int srv_type){
        showCorrectCount(images.get(currentPage).totalPages);
        updateLookTopic();
    }

    /**
     * Refreshes the "current/total" indicator and the pending count; the state arguments are not
     * used.
     */
    @Override
    public void onItemStateChanged(String uploadState, int quality,
                                   int cropLeft, int width, int height, int pageNumber) {
        indexTop.setText((currentPage + 1) + "/" + images.size());
        showCorrectCount(images.get(currentPage).totalPages);
        updateLookTopic();
    }

    @Override
    public PagerAdapter getH5PagerAdapter() {
        if (h5PagerAdapter == null) {
            h5PagerAdapter = new TeacheToolsH5viewPagerAdapter(getSupportFragmentManager(),"WrongTopic");
        }
        return h5PagerAdapter;
    }

    @Override
    public PictureUploadAdapter getThumbnailAdapter() {
        // Created on the first call and given the images list that startInitialUpload later
        // refills before notifying it.
        if (pictureUploadAdapter == null) {
            pictureUploadAdapter = new TeacherPicToolsUploadAdapter(this,"teacherToolsAnaly");
            pictureUploadAdapter.setImages(images);
        }
        return pictureUploadAdapter;
    }

    @Override
    public PagerAdapter getImagePagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new TeacherOcrResultAdapter(getSupportFragmentManager(),images);
        }
        return pagerAdapter;
    }

    @Override
    protected void readIntentExtras() {
        // The preloaded WebViews are released by the pool in onDestroy.
        OrcWebViewPool.getInstance().preloadWebViews(this);
        patternMode = true;
        // These extras are put by TeacherWrongTopicActivity when its count view is tapped.
        workbookId = getIntent().getStringExtra("workbookId");
        wbCatalogId = getIntent().getStringExtra("wbCatalogId");
        pageNum = getIntent().getStringExtra("pageNum");
    }

    @Override
    public void initViews() {
        super.initViews();

        // The page indicator stays hidden until startInitialUpload has loaded pages.
        indexTop.setVisibility(View.GONE);
        lookTopic.setCompoundDrawables(null, null, null, null);
        lookTopic.setTextSize(12);
        lookTopic.setText("");
        lookTopic.setBackgroundResource(R.drawable.around_corner_eaf6fefe_14dp);
    }

    @Override
    protected void startInitialUpload(){
        // Replaces the parent's upload step with a page request; the loading view is hidden on
        // both success and failure unless the activity is finishing.
        loadingView.setVisibility(View.VISIBLE);
        ApiRequestSender.send(new WrongTopicPageApiParameter(workbookId,wbCatalogId,pageNum), new RequestCallback() {
            @Override
            public void onFailed(int code, String msg) {
                if (isFinishing()) {
                    return;
                }

                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ApiResponseData response) {
                if (isFinishing()) {
                    return;
                }

                loadingView.setVisibility(View.GONE);

                // The body is expected as {"data":[...]}, each entry holding ocrMentalImageDetail,
                // errorCount and needCorrectCount.
                String content = ((RawApiResponseData) response).getRawData();
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if (jsonArray!=null){
                        // The list is cleared only when a data array is present; without one the
                        // old pages stay, yet the adapters are still notified.
                        images.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject itemObject = jsonArray.optJSONObject(i);
                            JSONObject containerObject = itemObject.optJSONObject("ocrMentalImageDetail");
                            int errorCount = itemObject.optInt("errorCount",0);
                            int needCorrectCount = itemObject.optInt("needCorrectCount",0);

                            Image image = buildImage(containerObject.toString(),needCorrectCount,i);
                            images.add(image);
                            // The first page's label comes from needCorrectCount; later refreshes
                            // through updateCounts and onItemStateChanged show totalPages instead.
                            if (i==0){
                                showCorrectCount(needCorrectCount);
                            }
                        }
                    }
                    pagerAdapter.notifyDataSetChanged();
                    getThumbnailAdapter().notifyDataSetChanged();
                    indexTop.setVisibility(View.VISIBLE);
                    indexTop.setText((currentPage + 1) + "/" + images.size());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sent before finish() so TeacherWrongTopicActivity sets its refresh flag and rebuilds its
        // pager on resume.
        EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77057));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OrcWebViewPool.getInstance().release();
    }

    @Override
    public void trackFeedbackClick() {
        StatisticsLogger.logEvent("", "page_ocr_tool_feedback", "WrongTopic", "feedback");
    }

    /**
     * Re-parses the current page's JSON from errorMessage and jumps to the first form judged wrong
     * (4) with no teacher verdict and a non-empty keypoint; if none matches, nothing happens.
     */
    @Override
    public void openMistakesBook() {
        StatisticsLogger.logEvent("", "WrongTopic_ChangedPage_ChangedBtn_Click");
        Image image = images.get(currentPage);
        if (image==null)return;
        OcrMentalImageDetailBean bean = parseBean(image.errorMessage);
        if (bean == null)return;
        List<OcrMentalImageDetailBean.FormsBean> forms = bean.forms;
        if (forms==null)return;
        // 跳到第一道未经老师判定的错题
        for (OcrMentalImageDetailBean.FormsBean form : forms) {
            if (form!=null){
                String teaJudge = form.teaJudge;
                int judge = form.judge;
                String keypoint = form.keypoint;
                if (judge==4&&Utils.isStringEmpty(teaJudge)&&!Utils.isStringEmpty(keypoint)){
                    jumpToItem(keypoint);
                    return;
                }
            }
        }
    }
}
