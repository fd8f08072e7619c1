package com.sybelio.library.papercalculaterecognition.bean;

/**
 * One photo of a student.
 */
public class StuImageBean {
    public String imageUrl;
}
