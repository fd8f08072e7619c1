package com.sybelio.library.papercalculaterecognition.bean;

/**
 * Header row of the students' result list: counts of photos.
 */
public class StuHeadBean {
    public String frame;
    public String noneStuNumber;
    public String rephotographNumber;
}
