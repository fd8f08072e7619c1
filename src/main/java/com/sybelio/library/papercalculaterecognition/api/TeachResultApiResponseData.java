package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonObject;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link TeachResultRequest}: {@code {"data":{sectionId, pageId, rewardTitle, rewardNum,
 * rewardDetail}}}.
 */
public class TeachResultApiResponseData extends ApiResponseData {
    private JsonObject data;

    /** The data object as JSON text, "" without one. */
    public String getData() {
        return data == null ? "" : data.toString();
    }
}
