package com.sybelio.library.papercalculaterecognition.bean;

import java.util.List;

/**
 * Class report: the recognised pages.
 */
public class TeacherBBPenReportData {
    public List<OcrMentalImageDetailBean> ocrMentalImageDetails;
}
