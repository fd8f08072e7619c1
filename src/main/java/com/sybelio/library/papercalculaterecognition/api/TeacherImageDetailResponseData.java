package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link TeacherImageDetailRequest}: {@code {imageDetail, pageOrder, pageNumber}}.
 */
public class TeacherImageDetailResponseData extends ApiResponseData {
    private OcrMentalImageDetailBean imageDetail;
    /** Questions of the page still to be judged by the teacher. */
    private int pageOrder;
    /** Checked photos of the page. */
    private int pageNumber;

    public OcrMentalImageDetailBean getImageDetail() {
        return imageDetail;
    }

    public int getPageOrder() {
        return pageOrder;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
