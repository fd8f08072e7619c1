package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

/**
 * General feedback on the photo check: fault codes ("A,B,"), the user's text, the photo url and
 * the student.
 */
public class ReportErrorRequest extends ApiRequestData {

    public ReportErrorRequest(String types, String text, String urlPath, String studentInfo) {
        super("/ocr/report-error", ApiResponseData.class);
        put("types", types);
        put("text", text);
        put("imgUrl", urlPath);
        put("studentInfo", studentInfo);
    }
}
