package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonObject;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link SubmitOcrRequest}: {@code {"data":{yiQiAiMaths, rewardType, rewardBean}}}.
 */
public class SubmitResponse extends ApiResponseData {
    private JsonObject data;

    /** JSON of {@code bean.SubmitResultBean}, "" without one. */
    public String getResultJson() {
        return data == null ? "" : data.toString();
    }
}
