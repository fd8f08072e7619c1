package com.sybelio.library.papercalculaterecognition.api;

/**
 * One page of a class report (questions with the class's accuracy and answer groups); reply
 * {@link FormResponseData}.
 */
public class QuestionRequest extends ApiRequestData {

    public QuestionRequest(String sessionId, String bookId, String taskId) {
        super("/teacher/class/page", FormResponseData.class);
        put("sessionId", sessionId);
        put("bookId", bookId);
        put("taskId", taskId);
    }
}
