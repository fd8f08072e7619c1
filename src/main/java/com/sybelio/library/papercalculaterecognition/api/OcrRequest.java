package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

/**
 * Saves one student's checked workbook page, body
 * {@code {clientType, clientName, studentId, ocrMentalImageDetails[]}}.
 */
public class OcrRequest extends ApiRequestData {

    public OcrRequest(String json) {
        super("/teacher/ocr/submit", ApiResponseData.class);
        setBody(json);
    }
}
