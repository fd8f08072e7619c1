package com.sybelio.library.papercalculaterecognition.bean;

/**
 * A homework practice: book and what to do in it.
 */
public class PracticesBean {
    public String bookName;
    public String homeworkDetail;

    public PracticesBean(String bookName, String homeworkDetail) {
        this.bookName = bookName;
        this.homeworkDetail = homeworkDetail;
    }
}
