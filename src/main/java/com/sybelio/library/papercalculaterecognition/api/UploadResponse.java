package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonObject;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link CoverImageRequest}: {@code {"data":{"results":[{code, backCoverImgUrl}]}}}.
 */
public class UploadResponse extends ApiResponseData {
    private JsonObject data;

    /** JSON of {@code bean.UploadInfoResult}, "" without one. */
    public String getJson() {
        return data == null ? "" : data.toString();
    }
}
