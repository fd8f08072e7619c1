/*
 * Gson fills detail from the reply's detail object; getDetail returns it as read, or null when the
 * reply has no such field.
 */
package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link QuestionRequest}: {@code {"detail":{...}}}.
 */
public class FormResponseData extends ApiResponseData {
    private OcrMentalImageDetailBean detail;

    public OcrMentalImageDetailBean getDetail() {
        return detail;
    }
}
