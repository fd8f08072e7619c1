package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

/**
 * A teacher's new judgement of one question, body {@code {questionId, teaJudge, imgUrl, ...}}.
 */
public class UpdateJudgeRequest extends ApiRequestData {

    public UpdateJudgeRequest(String json) {
        super("/teacher/judge", ApiResponseData.class);
        setBody(json);
    }
}
