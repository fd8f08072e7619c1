package com.sybelio.library.papercalculaterecognition.api;

/**
 * One page of a workbook's mistakes overview (the page's questions labelled with how many were
 * wrong); reply {@link TeacherImageDetailResponseData}.
 */
public class TeacherImageDetailRequest extends ApiRequestData {

    public TeacherImageDetailRequest(String workbookId, String sourceId, String sourceType) {
        super("/teacher/wrong-topic/page", TeacherImageDetailResponseData.class);
        put("workbookId", workbookId);
        put("sourceId", sourceId);
        put("sourceType", sourceType);
    }
}
