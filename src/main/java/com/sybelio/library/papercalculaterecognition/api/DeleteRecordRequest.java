package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.network.api.ApiResponseData;

/**
 * Deletes photo-check records of a student; ids as "id1,id2,".
 */
public class DeleteRecordRequest extends ApiRequestData {

    public DeleteRecordRequest(String ids, String studentId) {
        super("/ocr/record/delete", ApiResponseData.class);
        put("ids", ids);
        put("studentId", studentId);
    }
}
