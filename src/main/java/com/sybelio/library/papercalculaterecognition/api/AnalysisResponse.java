/*
 * Gson fills the private fields from the reply. The two map getters turn the per-question objects
 * into org.json objects keyed by question id through the shared toMap helper, while the count and
 * time getters return the fields as read.
 */
package com.sybelio.library.papercalculaterecognition.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybelio.network.api.ApiResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply of {@link AnalysisRequest}: {@code {"results":{qid:{...}}, "answers":{qid:{...}},
 * "questionCount", "wrongCount", "costTime"}}.
 */
public class AnalysisResponse extends ApiResponseData {
    private JsonObject results;
    private JsonObject answers;
    private int questionCount;
    private int wrongCount;
    private long costTime;

    /** Analysis of each question, by question id. */
    public HashMap<String, JSONObject> getResultMap() {
        return toMap(results);
    }

    /** Answer of each question, by question id. */
    public HashMap<String, JSONObject> getAnswerMap() {
        return toMap(answers);
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    /** Time the server took, in milliseconds. */
    public long getCostTime() {
        return costTime;
    }

    private static HashMap<String, JSONObject> toMap(JsonObject object) {
        // Each entry is re-serialised from Gson and parsed again by org.json. A missing object
        // gives an empty map, and a value that is not a JSON object (a number, an array or null)
        // throws, is printed and skipped, so the map can have fewer keys than the reply.
        HashMap<String, JSONObject> map = new HashMap<>();
        if (object != null) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                try {
                    map.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }
}
