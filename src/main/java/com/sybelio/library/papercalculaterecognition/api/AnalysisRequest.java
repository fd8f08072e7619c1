package com.sybelio.library.papercalculaterecognition.api;

import org.json.JSONArray;

/**
 * Answer analysis of the questions of a photo, tasks {@code [{qid, text}]}; reply
 * {@link AnalysisResponse}.
 */
public class AnalysisRequest extends ApiRequestData {

    public AnalysisRequest(String imgUrl, JSONArray tasks) {
        super("/ocr/analysis", AnalysisResponse.class);
        put("imgUrl", imgUrl);
        put("tasks", tasks);
    }
}
