/*
 * Shows a teacher's photo of a page that has not been corrected yet and asks the server to analyse
 * its questions. loadImage() parses the JSON text in dataSource into a detail bean and then starts
 * two independent paths. One is a Glide download of the photo, which is decoded and passed to the
 * inherited parseData. The other is an analysis request built from the bean's forms. Every outcome
 * of requestAnalysis (merged results, request failure, or no usable tasks) updates the shared
 * image object and sends event 77039 with it. Both asynchronous callbacks return early once the
 * fragment is no longer added, so late results never touch a detached page.
 */
package com.sybelio.library.papercalculaterecognition.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sybelio.library.papercalculaterecognition.R;
import com.sybelio.library.papercalculaterecognition.api.AnalysisRequest;
import com.sybelio.library.papercalculaterecognition.api.AnalysisResponse;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.view.PaperLoadingView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sybelio.manager.EventCenterManager;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师端查看没有批改的口算图片
 */
public class TeacherNoCorrectPictureFragment extends TeacherOcrDrawPictureFragment {

    /**
     * Hidden as soon as a load starts, and again when the download succeeds or fails.
     */
    public PaperLoadingView loadingView;

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);
        loadingView = (PaperLoadingView) rootView.findViewById(R.id.loading_view);
    }

    @Override
    public void showDetail(OcrMentalImageDetailBean detail) {
        super.showDetail(detail);
        // Runs after the parent's showDetail, so this page tag replaces the "ocr_tool" tag the
        // parent sets.
        scaleView.setFromPage("WrongTopic");
    }

    public void requestAnalysis(JSONArray tasks, String imageUrl) {

        // A null or empty task array sends no request and goes straight to the fixed message in
        // the else branch.
        if (tasks != null && tasks.length() > 0) {
            ApiRequestSender.send(new AnalysisRequest(imageUrl, tasks), new RequestCallback() {
                @Override
                public void onSuccess(ApiResponseData responseData) {
                    if (!isAdded()) return;
                    AnalysisResponse response = (AnalysisResponse) responseData;
                    // putAll overwrites entries whose keys are already present, so the server's
                    // values replace earlier ones.
                    image.resultMap.putAll(response.getResultMap());
                    image.answerMap.putAll(response.getAnswerMap());
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77039, image));
                }

                @Override
                public void onFailed(int code, String error) {
                    if (!isAdded()) return;
                    // Both the failure path and the no-task branch set score to "1" and a fixed
                    // message text, then send the same event as success.
                    image.score = "1";
                    image.answerText = "\u8bf7\u6c42\u89e3\u6790\u7ed3\u679c\u5931\u8d25";
                    EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77039, image));
                }
            });

        } else {
            image.score = "1";
            image.answerText = "\u6ca1\u6709\u67e5\u5230\u5bf9\u5e94\u7684\u9898\u76ee";
            EventCenterManager.synSendEvent(new EventCenterManager.EventMessage(77039, image));
        }
    }

    /**
     * Builds one task per form: "qid" is the keypoint and "text" is the first answer's text, each
     * added only when the form's judge is 0, 1, 3 or 4 and the value is non-empty. E.g. judge 1,
     * keypoint "k" and answers "12" then "5" give {"qid":"k","text":"12"}, while a form with judge
     * 2 yields an empty task that is dropped. Null forms send nothing and fire no event; an empty
     * forms list reaches requestAnalysis with no tasks.
     */
    public void submitFormAnswers(OcrMentalImageDetailBean detail) {

        try {
            ArrayList<OcrMentalImageDetailBean.FormsBean> detailForms = detail.forms;
            String url = detail.img_url;
            JSONArray tasks = new JSONArray();
            if (detailForms != null) {
                for (int formsIndex = 0; formsIndex < detailForms.size(); formsIndex++) {
                    JSONObject task = new JSONObject();
                    String qId = detailForms.get(formsIndex).keypoint;
                    List<OcrMentalImageDetailBean.FormsBean.AnswersBean> answerBeanList = detailForms.get(formsIndex).answers;
                    int judge = detailForms.get(formsIndex).judge;
                    if (judge == 0 || judge == 4 || judge == 3 || judge == 1) {
                        if (!Utils.isStringEmpty(qId)) {
                            task.put("qid", qId);
                        }
                    }

                    if (answerBeanList != null) {
                        for (int answerIndex = 0; answerIndex < answerBeanList.size(); answerIndex++) {
                            if (answerIndex == 0) {
                                int answerJudge = answerBeanList.get(answerIndex).judge;
                                if (judge == 0 || judge == 4 || judge == 3 || judge == 1) {
                                    String text = answerBeanList.get(answerIndex).text;
                                    if (!Utils.isStringEmpty(text)) {
                                        task.put("text", text);
                                    }
                                }
                            }
                        }
                    }

                    // optString returns "" for a missing key, so a task with neither field is
                    // skipped here.
                    String text = task.optString("text");
                    String questionIntervalId = task.optString("qid");
                    if (!Utils.isStringEmpty(text) || !Utils.isStringEmpty(questionIntervalId)) {
                        tasks.put(task);
                    }

                }
                requestAnalysis(tasks, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadImage(OcrMentalImageDetailBean mentalImageDetailBean) {

        if (getActivity() == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        if (mentalImageDetailBean != null) {
            String imageUrl = mentalImageDetailBean.img_url;
            // Glide downloads the URL into its cache and delivers the local file rather than a
            // decoded image.
            Glide.with(getActivity()).asFile().load(imageUrl).into(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                    if(!isAdded()) return;
                    if (loadingView != null && scaleView != null) {
                        loadingView.setVisibility(View.GONE);
                        File localFile = resource;
                        if (localFile != null) {
                            // The path is stored in both imagePath and image.fileName before
                            // decoding, so both are set even when decoding fails.
                            imagePath = localFile.getAbsolutePath();
                            image.fileName = imagePath;
                            if (!Utils.isStringEmpty(imagePath)) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, so
                                // a 4000x3000 photo takes about 24 MB rather than 48 MB.
                                options.inPreferredConfig =
                                        Bitmap.Config.RGB_565;
                                try {
                                    bitmap = BitmapFactory.
                                            decodeFile(imagePath, options);
                                    // Only a decoded bitmap goes through parseData; a null result
                                    // or any exception falls back to scaleView loading the file by
                                    // URI.
                                    if (bitmap != null) {
                                        parseData();
                                    } else {
                                        scaleView.setImage(ImageSource.uri(imagePath));
                                    }
                                } catch (Exception e) {
                                    scaleView.setImage(ImageSource.uri(imagePath));
                                }
                            }
                        }
                    }

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    if(!isAdded()) return;
                    if(loadingView != null){
                        loadingView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.orc_viewpager_layout;
    }

    @Override
    public void loadImage() {
        // The host sets the detail as JSON text, which stays in dataSource for parseData once the
        // photo is downloaded. The image download and the analysis request start together, and
        // neither waits for the other.
        OcrMentalImageDetailBean mentalImageDetailBean = dataSource instanceof String
                ? parseBean((String) dataSource) : null;
        // A dataSource that is not a String, or text that parseBean does not turn into a bean,
        // starts neither the download nor the request.
        if (mentalImageDetailBean != null) {
            loadImage(mentalImageDetailBean);
            submitFormAnswers(mentalImageDetailBean);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles the decoded pixels when the view goes away and clears the field, so a second
        // pass finds nothing to recycle; System.gc() is only a hint to the runtime.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }

        System.gc();
    }
}
