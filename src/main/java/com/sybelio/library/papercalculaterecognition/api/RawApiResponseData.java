package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link WrongTopicPageApiParameter}:
 * {@code {"data":[{"ocrMentalImageDetail":{...},"errorCount":n,"needCorrectCount":n}]}}.
 */
public class RawApiResponseData extends ApiResponseData {
    private JsonArray data;

    /** The reply as JSON text. */
    public String getRawData() {
        JsonObject raw = new JsonObject();
        raw.add("data", data);
        return raw.toString();
    }
}
