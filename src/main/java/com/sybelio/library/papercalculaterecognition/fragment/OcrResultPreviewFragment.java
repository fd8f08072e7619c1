/*
 * Previews one OCR-checked worksheet page inside a pager, built from detailBean. Before the view
 * is created, buildSubmitData gathers the keypoint and first recognized answer of each wrong or
 * flagged form. Unless imageMap already holds a result for questionIndex, it submits them through
 * ApiRequestSender, and the reply or a fallback is posted as event 77039 carrying currentImage.
 * loadImage downloads img_url as a file with Glide, decodes it and hands it to showDetail, while
 * drawForm overrides the parent's per-form marking using markDrawer and clipPath. Only while this
 * page is the visible one (userVisible, set by setUserVisibleHint) do events 77055 and 77056
 * select a form or switch between edit and view mode. These two listeners are registered and
 * removed alongside the parent's, and onDestroyView recycles the decoded bitmap.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sybelio.library.papercalculaterecognition.api.AnalysisRequest;
import com.sybelio.library.papercalculaterecognition.api.AnalysisResponse;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.logging.AnswerDrawer;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OcrResultPreviewFragment extends OcrResultViewPagerFragment {

    /**
     * Results already received, keyed by question index; an entry for questionIndex stops both the
     * submission in buildSubmitData and the 77039 post in loadImage.
     */
    private HashMap<Integer, Image> imageMap;
    /**
     * Keys from KeypointUtils.buildKey(formIndex, keypoint), one for each form whose effective
     * judge is 0, 3 or 4.
     */
    public ArrayList<String> keypointKeys;
    public ArrayList<String> answerTexts;
    /**
     * Created in buildSubmitData, which runs only when detailBean is set before onCreateView;
     * loadImage and the request callbacks write into it without a null check.
     */
    public Image currentImage;
    private int questionIndex;
    public AnswerDrawer markDrawer;
    public Path clipPath;
    private String localImagePath;
    /**
     * Kept so that pages not on screen ignore selection and mode events.
     */
    private boolean userVisible = false;


    @Override
    public void onHandleEvent(EventCenterManager.EventMessage eventMessage) {
        // The parent handles every event first, even on hidden pages; only the two events below
        // depend on visibility.
        super.onHandleEvent(eventMessage);
        int eventId = eventMessage.mEvent;
        if (!userVisible) {
            return;
        }
        if (77055 == eventId) {
            // For 77055 the payload is a form key built the same way as keypointKeys.
            String clipKey = (String) eventMessage.mObject;
            if (detailBean != null) {
                ArrayList<OcrMentalImageDetailBean.FormsBean> forms = detailBean.forms;
                if (forms != null && forms.size() > 0) {
                    for (int i = 0; i < forms.size(); i++) {
                        OcrMentalImageDetailBean.FormsBean bean = forms.get(i);
                        if (bean != null) {
                            // Each form's isClip is reset, and only the form whose key matches is
                            // marked; with a key equal to buildKey(2, forms[2].keypoint), only
                            // forms[2] is flagged.
                            if (Utils.isStringEquals(clipKey, KeypointUtils.buildKey(i, bean.keypoint))) {
                                bean.isClip = true;
                                List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> boxes = bean.coordinate;
                                if (boxes != null && boxes.size() > 0) {
                                    //top坐标，
                                    int clipBitmapTop = boxes.get(0).y;
                                    int clipPathStartX = boxes.get(0).x;
                                    //bottom坐标
                                    int clipBottom = boxes.get(1).y;
                                    //两个x坐标间距的一半
                                    int clipHalfWidth = (boxes.get(1).x - clipPathStartX) / 2;

                                    // The view is scrolled to the first coordinate of the selected
                                    // form, and the key is passed along.
                                    scaleImageView.scrollToKeypoint(clipPathStartX, clipBitmapTop, clipKey);
                                }
                            } else {
                                bean.isClip = false;
                            }
                        }
                    }
                }
            }
        } else if (77056 == eventId) {
            // For 77056 the payload is an Integer: 0 switches to edit mode and any other value to
            // view mode.
            int click = (int) eventMessage.mObject;
            if (click == 0) {
                showEditMode();
            } else {
                showViewMode();
            }
        }
    }

    @Override
    public void registerEvents() {
        super.registerEvents();
        EventCenterManager.addEventListener(77055, this);
        EventCenterManager.addEventListener(77056, this);
    }


    @Override
    public void drawForm(Canvas canvas,
                            OcrMentalImageDetailBean.FormsBean form, List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answersBeans,
                            List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coords, int displayMode) {
        // Marks for each answer are drawn only when a form has two or more answers; with a single
        // answer only the form-level mark below appears.
        if (answersBeans != null && answersBeans.size() > 1) {
            for (int j = 0; j < answersBeans.size(); j++) {
                int judge = answersBeans.get(j).judge;
                this.markDrawer.drawJudgeMark(canvas, judge, answersBeans.get(j).coordinate, getContext(), this.paint);
                if (judge == 0 || judge == 3) {
                    this.markDrawer.drawAnswerMark(canvas, answersBeans.get(j).coordinate, true, this.paint);
                }
            }
        }

        int judge = form.judge;//对错
        String teaJudge = form.teaJudge;//老师改的对错

        // A non-empty teacher judgement overrides the recognized one: "1" becomes 1 and any other
        // text becomes 0. For example, judge 3 with teaJudge "1" ends as 1 and gets no answer
        // mark.
        if (!Utils.isStringEmpty(teaJudge)) {
            judge = Utils.isStringEquals(teaJudge, "1") ? 1 : 0;
        }

        this.markDrawer.drawJudgeMark(canvas, judge, coords, getContext(), this.paint);

        if (judge == 0 || judge == 3) {
            this.markDrawer.drawAnswerMark(canvas, coords, true, this.paint);
        } else if (judge == 4) {
            // Judge 4 draws a label through clipPath, which loadImage creates before showDetail
            // runs.
            this.markDrawer.drawLabel(canvas, coords, "", this.paint, clipPath, true, "", "", "", "");
        }
    }

    public void setImageMap(HashMap<Integer, Image> imageHashMap) {
        imageMap = imageHashMap;
    }

    public void setQuestionIndex(int index) {
        questionIndex = index;
    }

    @Override
    public void loadImage() {
        loadingView.setVisibility(View.VISIBLE);

        if (detailBean == null) {
            return;
        }

        String imgUrl = detailBean.img_url;
        // Glide fetches the image into a local file; both callbacks check isAdded because the
        // download can finish after the fragment is detached.
        Glide.with(getActivity())
                .asFile()
                .load(imgUrl)
                .into(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(@NonNull File res, @Nullable Transition<? super File> transition) {
                        if (!isAdded()) {
                            return;
                        }

                        if (loadingView == null || scaleImageView == null) {
                            return;
                        }

                        loadingView.setVisibility(View.GONE);
                        if (res != null) {
                            localImagePath = res.getAbsolutePath();
                            currentImage.fileName = localImagePath;
                            // The orientation field is used to carry this page's question index.
                            currentImage.orientation = questionIndex;
                            if (!Utils.isStringEmpty(localImagePath)) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory
                                // of the decoded page.
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                try {
                                    sourceBitmap = BitmapFactory.decodeFile(localImagePath, options);
                                    if (sourceBitmap != null) {
                                        if (detailBean != null) {
                                            // Created lazily before showDetail, so drawForm always
                                            // has a drawer and a path to use.
                                            if (markDrawer == null) {
                                                markDrawer = new AnswerDrawer();
                                            }

                                            if (clipPath == null) {
                                                clipPath = new Path();
                                            }

                                            showDetail(detailBean, localImagePath, true);
                                            // Uses the same condition as buildSubmitData, so the
                                            // loaded file name is posted only for pages without a
                                            // stored result.
                                            if (imageMap == null || imageMap.get(questionIndex) == null) {
                                                EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77039, currentImage));
                                            }
                                        } else {
                                            scaleImageView.setImage(ImageSource.bitmap(sourceBitmap));
                                        }
                                    } else {
                                        scaleImageView.setImage(ImageSource.uri(res.getAbsolutePath()));
                                    }
                                } catch (Exception exception) {
                                    // A decode exception falls back to letting the view load the
                                    // file by path.
                                    scaleImageView.setImage(ImageSource.uri(res.getAbsolutePath()));
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (!isAdded()) {
                            return;
                        }

                        if (loadingView != null) {
                            // On failure only the spinner is hidden; the zoom view gets no image.
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (detailBean != null) {
            // Runs before the parent creates the view, so keypointKeys, answerTexts and
            // currentImage exist by the time loading and drawing begin.
            buildSubmitData();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void buildSubmitData() {
        try {
            currentImage = new Image();
            ArrayList<OcrMentalImageDetailBean.FormsBean> formsBeans = detailBean.forms;
            String imgUrl = detailBean.img_url;
            int subject = detailBean.srv_type;
            keypointKeys = new ArrayList<>();
            answerTexts = new ArrayList<>();
            if (formsBeans != null) {
                JSONArray answersArray = new JSONArray();
                for (int i = 0; i < formsBeans.size(); i++) {
                    JSONObject answerObject = new JSONObject();
                    String formKeypoint = formsBeans.get(i).keypoint;
                    List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answersBeans = formsBeans.get(i).answers;
                    int formJudge = formsBeans.get(i).judge;//对错
                    String teaJudge = formsBeans.get(i).teaJudge;//老师改的对错
                    if (!Utils.isStringEmpty(teaJudge)) {
                        // Same teacher override as in drawForm, so the submitted forms match the
                        // marks drawn.
                        formJudge = Utils.isStringEquals(teaJudge, "1") ? 1 : 0;
                    }
                    if (formJudge == 0 || formJudge == 4 || formJudge == 3) {
                        // In the student app a judge-3 form still gets a key in keypointKeys but
                        // its keypoint is not sent.
                        if (!Utils.isStringEmpty(formKeypoint) && (formJudge != 3 || AppStyleManager.isTeacherApp())) {
                            answerObject.put("", formKeypoint);
                        }
                        keypointKeys.add(KeypointUtils.buildKey(i, formKeypoint));
                    }
                    if (answersBeans != null) {
                        for (int j = 0; j < answersBeans.size(); j++) {
                            // Only the first answer counts, and only when it is judged 0 and has
                            // recognized text.
                            if (j == 0) {
                                int answerJudge = answersBeans.get(j).judge;
                                if (answerJudge == 0) {
                                    String text = answersBeans.get(j).text;//识别答案
                                    if (!Utils.isStringEmpty(text)) {
                                        answerObject.put("text", text);
                                        answerTexts.add(text);
                                    }
                                }
                            }
                        }
                    }

                    // Forms with neither recognized text nor a keypoint are left out of the
                    // request.
                    if (!Utils.isStringEmpty(answerObject.optString("text")) ||
                            !Utils.isStringEmpty(answerObject.optString(""))) {
                        answersArray.put(answerObject);
                    }
                }
                if (imageMap == null || imageMap.get(questionIndex) == null) {
                    submitAnswers(answersArray, imgUrl);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every path ends with a 77039 post of currentImage: an empty answer list gives a local "no
     * matching question" result, a failed request sets score "1" with empty text, and a success
     * merges the server's maps.
     */
    public void submitAnswers(JSONArray answers, String imgUrl) {
        if (answers != null && answers.length() > 0) {
            AnalysisRequest analysisRequest = new AnalysisRequest(imgUrl, answers);
            ApiRequestSender.send(analysisRequest, new RequestCallback() {

                @Override
                public void onFailed(int statusCode, String exceptionMessage) {
                    if (!isAdded()) {
                        return;
                    }
                    currentImage.score = "1";
                    currentImage.answerText = "";
                    currentImage.orientation = questionIndex;
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77039, currentImage));
                }

                @Override
                public void onSuccess(ApiResponseData result) {
                    if (!isAdded()) {
                        return;
                    }
                    AnalysisResponse response = (AnalysisResponse) result;
                    // putAll merges into the existing maps, so entries with the same key are
                    // replaced.
                    currentImage.resultMap.putAll(response.getResultMap());
                    currentImage.orientation = questionIndex;
                    currentImage.answerMap.putAll(response.getAnswerMap());
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77039, currentImage));
                }
            });
        } else {
            currentImage.score = "1";
            currentImage.answerText = "没有查到对应的题目";
            currentImage.orientation = questionIndex;
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77039, currentImage));
        }
    }

    public void showEditMode() {
        // Any current selection is cleared before edit state 1 is set; view mode uses state 3.
        scaleImageView.setSelectForms(null);
        scaleImageView.setEditMode(true);
        scaleImageView.setEditState(1);
    }

    public void showViewMode() {
        scaleImageView.setEditMode(false);
        scaleImageView.setEditState(3);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bitmap was decoded by this fragment, so it is recycled here and set to null so that
        // later checks treat it as gone.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        System.gc();
    }


    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
        // Mirrors registerEvents, so a destroyed page stops receiving selection and mode events.
        EventCenterManager.deleteEventListener(77055, this);
        EventCenterManager.deleteEventListener(77056, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Read by onHandleEvent, which drops 77055 and 77056 while this is false.
        userVisible = isVisibleToUser;
        Log.e("setUserVisibleHint", "onHandleEvent: "+isVisibleToUser+"============="+questionIndex);
    }
}
