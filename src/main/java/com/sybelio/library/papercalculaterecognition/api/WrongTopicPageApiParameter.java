package com.sybelio.library.papercalculaterecognition.api;

/**
 * The checked photos (with the teacher's judgements) of one workbook page; reply
 * {@link RawApiResponseData}.
 */
public class WrongTopicPageApiParameter extends ApiRequestData {

    public WrongTopicPageApiParameter(String workbookId, String wbCatalogId, String pageNum) {
        super("/teacher/wrong-topic/photos", RawApiResponseData.class);
        put("workbookId", workbookId);
        put("wbCatalogId", wbCatalogId);
        put("pageNum", pageNum);
    }
}
