package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

/**
 * Reports a wrongly marked question: its keypoint, the photo url, the question's corners (JSON
 * array), the chosen fault codes ("A,B,"), the user's text and the student.
 */
public class FeedbackRequest extends ApiRequestData {

    public FeedbackRequest(String keypoint, String imgUrl, String reportArray, String types, String text,
                           String studentInfo) {
        super("/ocr/feedback", ApiResponseData.class);
        put("keypoint", keypoint);
        put("imgUrl", imgUrl);
        put("reportArray", reportArray);
        put("types", types);
        put("text", text);
        put("studentInfo", studentInfo);
    }

    public FeedbackRequest(String keypoint, String imgUrl, String reportArray) {
        this(keypoint, imgUrl, reportArray, "", "", "");
    }

    public FeedbackRequest(String keypoint, String imgUrl, String reportArray, String studentId) {
        this(keypoint, imgUrl, reportArray, "", "", studentId);
    }
}
