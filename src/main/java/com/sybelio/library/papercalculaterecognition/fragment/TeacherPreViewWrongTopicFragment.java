/*
 * Shows one teacher paper page image and draws the recognized question labels on it. loadImage
 * takes the page detail from a shared cache map when it has one, or else fetches it with
 * TeacherImageDetailRequest using the ids given to setParams. Either way, loadImageFromUrl
 * downloads the image file with Glide and builds a TeachImageBean for the page. For a freshly
 * requested page, it sends that bean as event 77047. Forms passed to drawForms are kept, so a
 * keypoint sent as event 77022 while the fragment is resumed can open the mistakes book for the
 * matching question.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.TeacherImageDetailRequest;
import com.sybelio.library.papercalculaterecognition.api.TeacherImageDetailResponseData;
import com.sybelio.library.papercalculaterecognition.base.BaseDrawPictureFragment;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.AnswerDrawer;
import com.sybelio.library.papercalculaterecognition.logging.BitmapLoader;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;
import com.sybelio.library.papercalculaterecognition.model.TeachImageBean;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;
import com.sybelio.view.toast.YQZYToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page fragment whose drawing, scale view, bitmap and paint come from BaseDrawPictureFragment.
 */
public class TeacherPreViewWrongTopicFragment extends BaseDrawPictureFragment {

    //加载控件
    public PaperLoadingView loadingView;

    //口算题传递过来的对象
    public OcrMentalImageDetailBean imageDetail;
    //加载中使用到的实体类
    private HashMap<Integer, TeachImageBean> imageBeanMap;

    /**
     * Key into imageBeanMap for this page, also copied into TeachImageBean.type.
     */
    private int imageIndex;

    //卷子唯一标识
    private String workbookId;
    //训练唯一标识
    private String sourceId;
    //类型
    private String sourceType;

    /**
     * Page order and number from the detail response. They stay 0 when the detail came from
     * imageBeanMap, since only requestImageData sets them.
     */
    private int pageOrder;
    private int pageNumber;
    /**
     * True between onResume and onPause; event 77022 is ignored while it is false.
     */
    private boolean isResumed = false;

    /**
     * Rebuilt on each loadImageFromUrl call and filled in once the file download finishes.
     */
    public TeachImageBean imageBean;
    /**
     * Last list passed to drawForms, kept so that event 77022 can match a keypoint against it; it
     * is null until drawForms has run.
     */
    private ArrayList<OcrMentalImageDetailBean.FormsBean> formsList;


    @Override
    public int getLayoutId() {
        return R.layout.orc_viewpager_layout;
    }

    @Override
    public void loadImage() {
        // loadingView is looked up here, and requestImageData and loadImageFromUrl both call it
        // without a null check.
        loadingView = rootView.findViewById(R.id.loading_view);
        // A cached entry with a detail skips the network. For example, with imageIndex 2 and a map
        // entry at key 2 holding a detail, the image is downloaded at once; otherwise the detail
        // is requested first.
        if (imageBeanMap != null && imageBeanMap.get(imageIndex) != null && imageBeanMap.get(imageIndex).detail != null) {
            imageDetail = imageBeanMap.get(imageIndex).detail;
            loadImageFromUrl();
        } else {
            requestImageData();
        }
    }

    @Override
    public void drawForms(ArrayList<OcrMentalImageDetailBean.FormsBean> formsList, Canvas canvas) {
        // The list is stored before drawing, so later keypoint events see the same forms that were
        // drawn.
        this.formsList = formsList;
        //绘制form
        for (int j = 0; j < formsList.size(); j++) {
            OcrMentalImageDetailBean.FormsBean form = formsList.get(j);
            if (form != null) {
                List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinateList = form.coordinate;
                AnswerDrawer answerDrawer = new AnswerDrawer();

                // Only forms with a non-empty qTest get a label, drawn at the form's coordinates
                // with the inherited paint and path.
                if (!Utils.isStringEmpty(form.qTest)) {
                    answerDrawer.drawLabel(canvas, coordinateList, form.qTest, paint, path, true, "", "", "", "");
                }
            }
        }
    }

    @Override
    public void registerEvents() {
        super.registerEvents();
        // Removed again in unregisterEvents.
        EventCenterManager.addEventListener(77022,this);
    }

    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
        EventCenterManager.deleteEventListener(77022,this);
    }

    /**
     * Supplies the cache, the page index and the three ids sent in TeacherImageDetailRequest.
     * loadImage and requestImageData read these values, so this is expected to be called before
     * them.
     */
    public void setParams(HashMap<Integer, TeachImageBean> imageBeanMap, int imageIndex, String workbookId, String sourceId, String sourceType) {
        this.imageBeanMap = imageBeanMap;
        this.imageIndex = imageIndex;
        this.sourceId = sourceId;
        this.workbookId = workbookId;
        this.sourceType = sourceType;
    }

    public void loadImageFromUrl() {
        // Without a detail, or while detached from an activity, nothing happens and the loading
        // view is left as it was.
        if (imageDetail != null && getActivity() != null) {
            loadingView.setVisibility(View.VISIBLE);
            imageBean = new TeachImageBean();
            String path = imageDetail.img_url;
            // Glide fetches the image as a local file, so that its path can be stored in the bean
            // and decoded into a bitmap.
            Glide.with(getActivity())
                    .asFile()
                    .load(path)
                    .into(new SimpleTarget<File>() {   //下载图片文件,完成后执行onResourceReady
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            // The download completes asynchronously, so a detached fragment or
                            // released views end the callback here.
                            if (!isAdded()){
                                return;
                            }
                            if (loadingView == null || scaleView == null) {
                                return;
                            }
                            loadingView.setVisibility(View.GONE);
                            imagePath = resource.getAbsolutePath();

                            // Here text is the local file path, type the page index, and rowIndex
                            // and columnIndex the page order and number.
                            imageBean.text = imagePath;
                            imageBean.type = imageIndex;
                            imageBean.detail = imageDetail;
                            imageBean.rowIndex = pageOrder;
                            imageBean.columnIndex = pageNumber;

                            if (!Utils.isStringEmpty(imagePath)) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                try {
                                    // A decoded bitmap goes through showDetail when a detail
                                    // exists. A null bitmap or a decoding exception falls back to
                                    // loading the file into the scale view by its path.
                                    bitmap = BitmapLoader.loadBitmap(imagePath);
                                    if (bitmap != null) {
                                        if (imageDetail != null) { //如果图片中有关键节点,需要展示
                                            showDetail(imageDetail);
                                            // Any existing entry at imageIndex, even one without a
                                            // detail, stops the 77047 event. Only an index missing
                                            // from the map sends the bean synchronously; for
                                            // example, a missing index 2 sends a bean with type 2.
                                            if (imageBeanMap != null && imageBeanMap.get(imageIndex) != null) {
                                                return;
                                            }
                                            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77047, imageBean));
                                        } else {
                                            scaleView.setImage(ImageSource.bitmap(bitmap));
                                        }
                                    } else {
                                        scaleView.setImage(ImageSource.uri(resource.getAbsolutePath()));
                                    }
                                } catch (Exception e) {
                                    scaleView.setImage(ImageSource.uri(resource.getAbsolutePath()));
                                }

                            }

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // On failure only the loading view is hidden; there is no retry.
                            if (!isAdded()){
                                return;
                            }
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    });


        }
    }


    /**
     * 数据请求
     */
    public void requestImageData() {
        // Uses loadingView, which loadImage assigns before calling this method.
        loadingView.setVisibility(View.VISIBLE);
        TeacherImageDetailRequest request = new TeacherImageDetailRequest(workbookId, sourceId, sourceType);
        ApiRequestSender.send(request, new RequestCallback() {
            @Override
            public void onFailed(int requestId, String msg) {
                if (!isAdded()){
                    return;
                }
                // On failure the loader is hidden and the returned message is shown as a toast.
                loadingView.setVisibility(View.GONE);
                YQZYToast.getCustomToast(msg).show();
            }

            @Override
            public void onSuccess(ApiResponseData apiResponseData) {
                if (!isAdded()){
                    return;
                }
                loadingView.setVisibility(View.GONE);
                // The response is cast to TeacherImageDetailResponseData. The page order and
                // number stored next are what loadImageFromUrl copies into the bean.
                TeacherImageDetailResponseData response = (TeacherImageDetailResponseData) apiResponseData;
                imageDetail = response.getImageDetail();
                pageOrder = response.getPageOrder();
                pageNumber = response.getPageNumber();
                loadImageFromUrl();
            }
        });
    }


    @Override
    public void onHandleEvent(EventCenterManager.EventMessage message) {
        super.onHandleEvent(message);
        // Event 77022 carries a keypoint string. Only a resumed fragment acts on it, and only
        // forms with that keypoint and a non-empty qTest open the mistakes book; these are the
        // forms that got a label in drawForms.
        if (message.mEvent == 77022) {
            Log.e("devuser", "onHandleEvent: " + isUserVisible());
            if (isResumed) {
                String keypoint = (String) message.mObject;
                if (formsList != null) {
                    for (OcrMentalImageDetailBean.FormsBean formsBean : formsList) {
                        if (Utils.isStringEquals(formsBean.keypoint, keypoint) && !Utils.isStringEmpty(formsBean.qTest)) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // The workbookId reaches the page as a JSON parameter string.
                                jsonObject.put("workbookId", workbookId);
                                // Logs the mistakes-book page load with the value "2", unlike the
                                // "0" logged by the home screen's print entry.
                                StatisticsLogger.logEvent("m_8o2ojuWph8","Page_Wrongbook_load","2");
                                // The page URL comes from SharedPreferencesManager, with the
                                // built-in mistakesBook path given as its default.
                                ComposeSessionManager.getInstance().openUrlWithParams(getActivity(), SharedPreferencesManager.getString("shared_preferences_set",
                                        "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml",
                                        "/resources/apps/student/student-practice/v3.0.0/paper-tool/mistakesBook.vhtml"), jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, keypoint events are ignored until the next onResume.
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }
}
