/*
 * Gson reads the reply's data object into a TeacherBBPenReportData; getReportData returns it as
 * read, or null without a data field.
 */
package com.sybelio.library.papercalculaterecognition.api;

import com.sybelio.library.papercalculaterecognition.bean.TeacherBBPenReportData;
import com.sybelio.network.api.ApiResponseData;

/**
 * Reply of {@link TeacherReportRequest}: {@code {"data":{"ocrMentalImageDetails":[...]}}}.
 */
public class TeacherReportResponse extends ApiResponseData {
    private TeacherBBPenReportData data;

    public TeacherBBPenReportData getReportData() {
        return data;
    }
}
