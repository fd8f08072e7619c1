/*
 * Builds a /teacher/feedback body with one field per constructor argument; put leaves out any
 * argument passed as null.
 */
package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

/**
 * A teacher's report of a wrongly marked question of a workbook page.
 */
public class TeacherFeedbackRequest extends ApiRequestData {

    public TeacherFeedbackRequest(String keypoint, String urlPath, String types, String text, String studentInfo,
                                  String pageId, String sectionId) {
        super("/teacher/feedback", ApiResponseData.class);
        put("keypoint", keypoint);
        // urlPath is sent under the key imgUrl, while every other key matches its parameter name.
        put("imgUrl", urlPath);
        put("types", types);
        put("text", text);
        put("studentInfo", studentInfo);
        put("pageId", pageId);
        put("sectionId", sectionId);
    }
}
