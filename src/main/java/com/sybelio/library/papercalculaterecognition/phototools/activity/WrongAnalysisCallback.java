/*
 * Receives the wrong-answer analysis for one image on the OCR result screen, identified by its
 * index in resultImages and by picId. On success, the returned result and answer maps are merged
 * into that image's maps, and a statistics event records question count, wrong count, cost time
 * and picId. On failure the image gets score "1" and a failure message as its answer text. Neither
 * path does anything once the activity is finishing.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.papercalculaterecognition.api.AnalysisResponse;
import com.sybelio.library.papercalculaterecognition.api.RequestCallback;
import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.network.api.ApiResponseData;

import java.util.HashMap;

import org.json.JSONObject;

class WrongAnalysisCallback implements RequestCallback {
    final OcrResultActivity activity;
    /**
     * Position in resultImages; it must still be valid when the reply arrives, or get() throws.
     */
    final int index;
    final String picId;

    WrongAnalysisCallback(OcrResultActivity activity, int index, String picId) {
        this.activity = activity;
        this.index = index;
        this.picId = picId;
    }

    @Override
    public void onFailed(int errCode, String errInfo) {
        if (!this.activity.isFinishing()) {
            this.activity.resultImages.get(this.index).score = "1";
            this.activity.resultImages.get(this.index).answerText = "请求解析结果失败";
        }
    }

    @Override
    public void onSuccess(ApiResponseData response) {
        if (!this.activity.isFinishing()) {
            // The response is cast to AnalysisResponse; any other type would throw
            // ClassCastException.
            AnalysisResponse analysisResponse = (AnalysisResponse) response;
            HashMap<String, JSONObject> resultMap = analysisResponse.getResultMap();
            if (resultMap != null && resultMap.size() > 0) {
                // putAll adds new keys and overwrites existing ones, so a repeated analysis
                // replaces entries with the same key; a null or empty map leaves the image's map
                // unchanged.
                this.activity.resultImages.get(this.index).resultMap.putAll(resultMap);
            }
            HashMap<String, JSONObject> answerMap = analysisResponse.getAnswerMap();
            if (answerMap != null && answerMap.size() > 0) {
                this.activity.resultImages.get(this.index).answerMap.putAll(answerMap);
            }
            // The numeric counts and cost time are turned into strings by joining them with an
            // empty string.
            StatisticsLogger.logEvent("m_8o2ojuWph8", "ocr_tool_pic_paper_wrong_analysis", "" + analysisResponse.getQuestionCount(), "" + analysisResponse.getWrongCount(), "" + analysisResponse.getCostTime(), this.picId);
        }
    }
}
