package com.sybelio.library.papercalculaterecognition.api;

/**
 * Saves a photo-check batch {@code {clientType, clientName, ocrMentalImageDetails[], studentId}}
 * as records; reply {@link SubmitResponse}.
 */
public class SubmitOcrRequest extends ApiRequestData {

    public SubmitOcrRequest(String json) {
        super("/ocr/submit", SubmitResponse.class);
        setBody(json);
    }
}
