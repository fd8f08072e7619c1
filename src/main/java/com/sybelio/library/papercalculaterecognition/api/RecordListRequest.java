package com.sybelio.library.papercalculaterecognition.api;

/**
 * One page (from 1, 20 records a page) of a student's photo-check records; reply
 * {@link RecordListResponse}.
 */
public class RecordListRequest extends ApiRequestData {

    public RecordListRequest(int pageIndex, String studentId) {
        super("/ocr/record/list", RecordListResponse.class);
        put("pageIndex", pageIndex);
        put("pageSize", 20);
        put("studentId", studentId);
    }
}
