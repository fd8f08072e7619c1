package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the homework server: the path it is posted to (under
 * {@code ServerConfigManager.getBaseUrl()}), its JSON body and the class its reply is read into.
 * Subclasses fill the body in their constructor.
 */
public abstract class ApiRequestData {
    private final String path;
    private final Class<? extends ApiResponseData> responseClass;
    private final JSONObject params = new JSONObject();
    private String body;

    protected ApiRequestData(String path, Class<? extends ApiResponseData> responseClass) {
        this.path = path;
        this.responseClass = responseClass;
    }

    /** Adds a field to the body; a null value leaves the field out. */
    protected void put(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Sends this JSON text as the body instead of the fields. */
    protected void setBody(String json) {
        body = json;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body != null ? body : params.toString();
    }

    public Class<? extends ApiResponseData> getResponseClass() {
        return responseClass;
    }
}
