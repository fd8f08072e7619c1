package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonObject;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link ConfigRequest}: {@code {"data":{"ocr_mental_config":{...}}}}.
 */
public class ConfigResponse extends ApiResponseData {
    private JsonObject data;

    /** The config JSON as the server sent it (object {@code ocr_mental_config}), "" without one. */
    public String getConfigJson() {
        return data == null ? "" : data.toString();
    }
}
