package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Body of a homework result submit ({@link ResultApiRequest}), sent as
 * {@code {"userId":..., "data":{homework_id, objective_config_type, learning_type, consume_time,
 * ocr_mental_image_details}}}.
 */
public class RecognizeRequestData {
    private final String userId;
    private final JsonElement data;

    public RecognizeRequestData(String userId, String jsonBody) {
        this.userId = userId;
        this.data = JsonParser.parseString(jsonBody);
    }
}
