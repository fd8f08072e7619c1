package com.sybelio.library.papercalculaterecognition.api;

/**
 * Submits an uploaded workbook cover photo; reply {@link UploadResponse}.
 */
public class CoverImageRequest extends ApiRequestData {

    public CoverImageRequest(String imgUrl) {
        super("/workbook/cover", UploadResponse.class);
        put("imgUrl", imgUrl);
    }
}
