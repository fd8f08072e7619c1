package com.sybelio.library.papercalculaterecognition.bean;

/**
 * An answer card of the math book, won by a check.
 */
public class MathBookBean {
    public int pageNum;
}
