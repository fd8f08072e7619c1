package com.sybelio.library.papercalculaterecognition.api;

/**
 * Fetches the photo-tool config; reply {@link ConfigResponse}.
 */
public class ConfigRequest extends ApiRequestData {

    public ConfigRequest() {
        super("/ocr/config", ConfigResponse.class);
    }
}
