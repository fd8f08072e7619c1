package com.sybelio.library.papercalculaterecognition.api;

/**
 * Submits checked workbook pages, body {@code {studentId, bookId, sectionId, ocrMentalImageDetails[]}}
 * (the recognition results of the pages); reply {@link TeachResultApiResponseData}.
 */
public class TeachResultRequest extends ApiRequestData {

    public TeachResultRequest(String json) {
        super("/teach/submit", TeachResultApiResponseData.class);
        setBody(json);
    }
}
