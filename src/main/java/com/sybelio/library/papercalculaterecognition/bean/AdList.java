package com.sybelio.library.papercalculaterecognition.bean;

/**
 * One home banner: image and the page it opens.
 */
public class AdList {
    public String img;
    public String url;
}
