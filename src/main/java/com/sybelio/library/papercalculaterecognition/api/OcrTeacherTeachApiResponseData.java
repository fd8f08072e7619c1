/*
 * Gson fills imageDetails from the reply's array. The field starts as an empty list, and the
 * getter returns the stored list itself, so a caller that changes it changes this reply.
 */
package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;
import com.sybelio.network.api.ApiResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply with one student's checked workbook pages: {@code {"imageDetails":[...]}}.
 */
public class OcrTeacherTeachApiResponseData extends ApiResponseData {
    private List<OcrMentalImageDetailBean> imageDetails = new ArrayList<>();

    public List<OcrMentalImageDetailBean> getImageDetails() {
        return imageDetails;
    }
}
