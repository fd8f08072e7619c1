package com.sybelio.library.papercalculaterecognition.teach;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.sybelio.library.papercalculaterecognition.api.AnalysisRequest;
import com.sybelio.library.papercalculaterecognition.api.AnalysisResponse;
import com.sybelio.library.papercalculaterecognition.api.ApiRequestSender;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.api.TeachResultRequest;
import com.sybelio.library.papercalculaterecognition.bean.OcrBookDataBean;
import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.library.papercalculaterecognition.callback.ApiCallback;
import com.sybelio.library.papercalculaterecognition.logging.KeypointUtils;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.AppStyleManager;
import com.sybelio.library.papercalculaterecognition.model.Image;
import com.sybelio.library.papercalculaterecognition.phototools.activity.OcrReportErrorActivity;
import com.sybelio.network.api.ApiResponseData;
import com.sybelio.utils.SharedPreferencesManager;
import com.sybelio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workbook (teach) flow shared by the result screens: reporting one question, the answer analysis
 * of a checked photo and the submit of the checked pages.
 */
public class TeachManager {

    private static final String PREFS = "shared_preferences_set";

    private static final TeachManager INSTANCE = new TeachManager();

    private TeachManager() {
    }

    public static TeachManager getInstance() {
        return INSTANCE;
    }

    /**
     * A question's report tap (event 77029) on a result screen: opens the error report for the
     * question with this key on the photo at index.
     */
    public void openTeach(Activity activity, String key, ArrayList<Image> images, int index) {
        String result = images.get(index).errorMessage;
        if (Utils.isStringEmpty(result)) {
            return;
        }
        OcrMentalImageDetailBean bean = new Gson().fromJson(result, OcrMentalImageDetailBean.class);
        if (bean != null) {
            openReport(activity, key, bean);
        }
    }

    /**
     * A question's report tap on a preview of saved pages: opens the error report for the question
     * with this key; source is the page it comes from (e.g. "exercisebook").
     */
    public void showPointDetail(Activity activity, String key, OcrMentalImageDetailBean bean, String source) {
        StatisticsLogger.logEvent("m_8o2ojuWph8", "page_ocr_tool_feedback", source, "error");
        openReport(activity, key, bean);
    }

    /**
     * Asks for the analysis of the answers ([{text, qid}]) of the photo at imageUrl and stores it in
     * the Image at imageIndex (resultMap, answerMap); a failure leaves score "1" and a message.
     */
    public void uploadAnswers(final Activity activity, JSONArray answers, String imageUrl, final int imageIndex,
                              final ArrayList<Image> images) {
        ApiRequestSender.send(new AnalysisRequest(imageUrl, answers), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponseData response) {
                if (activity.isFinishing()) {
                    return;
                }
                AnalysisResponse analysis = (AnalysisResponse) response;
                Image image = images.get(imageIndex);
                if (analysis.getResultMap() != null) {
                    image.resultMap.putAll(analysis.getResultMap());
                }
                if (analysis.getAnswerMap() != null) {
                    image.answerMap.putAll(analysis.getAnswerMap());
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (activity.isFinishing()) {
                    return;
                }
                images.get(imageIndex).score = "1";
                images.get(imageIndex).answerText = "请求解析结果失败";
            }
        });
    }

    /**
     * Submits the checked workbook pages: the recognition results of the photos that were checked,
     * for the current book and section, as the logged-in user (the parent app: the selected
     * student). The reply is a TeachResultApiResponseData; callback may be null.
     */
    public void submitResults(ArrayList<Image> images, final ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            OcrBookDataBean book = AppStyleManager.getInstance().getBookData();
            body.put("studentId", AppStyleManager.isParentApp()
                    ? SharedPreferencesManager.getString(PREFS, "yqxUserStudentId", "")
                    : SharedPreferencesManager.getString(PREFS, "login_user_id", ""));
            body.put("bookId", book == null ? "" : book.bookId);
            body.put("sectionId", book == null || book.sectionId.isEmpty() ? "" : book.sectionId.get(0));
            JSONArray details = new JSONArray();
            for (Image image : images) {
                if ("upload_succeed".equals(image.uploadState) && !Utils.isStringEmpty(image.errorMessage)) {
                    details.put(new JSONObject(image.errorMessage));
                }
            }
            body.put("ocrMentalImageDetails", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onStart();
        }
        ApiRequestSender.send(new TeachResultRequest(body.toString()), new RequestCallback() {
            @Override
            public void onSuccess(ApiResponseData response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        });
    }

    /**
     * Opens the error report for one question, with the corners of the matching question.
     */
    private static void openReport(Activity activity, String key, OcrMentalImageDetailBean bean) {
        JSONArray corners = new JSONArray();
        if (bean.forms != null) {
            for (int i = 0; i < bean.forms.size(); i++) {
                if (KeypointUtils.buildKey(i, bean.forms.get(i).keypoint).equals(key)
                        && bean.forms.get(i).coordinate != null) {
                    corners = new JSONArray();
                    List<OcrMentalImageDetailBean.FormsBean.CoordinateBean> coordinate = bean.forms.get(i).coordinate;
                    for (OcrMentalImageDetailBean.FormsBean.CoordinateBean point : coordinate) {
                        JSONObject pointObj = new JSONObject();
                        try {
                            pointObj.put("x", point.x);
                            pointObj.put("y", point.y);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        corners.put(pointObj);
                    }
                }
            }
        }
        Intent intent = new Intent(activity, OcrReportErrorActivity.class);
        intent.putExtra("urlPath", bean.img_url);
        intent.putExtra("intent_data_report_key", "intent_data_report");
        intent.putExtra("load_params_keypoint", key);
        intent.putExtra("intent_data_report_array", corners.toString());
        activity.startActivity(intent);
    }
}
