package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonObject;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link RecordListRequest}: {@code {"data":{"processList":[...]}}}.
 */
public class RecordListResponse extends ApiResponseData {
    private JsonObject data;

    /** JSON of {@code bean.RecordBean}, "" without records. */
    public String getResult() {
        return data == null ? "" : data.toString();
    }
}
