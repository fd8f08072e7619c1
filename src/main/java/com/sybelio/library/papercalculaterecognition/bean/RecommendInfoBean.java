package com.sybelio.library.papercalculaterecognition.bean;

/**
 * A recommend button of the home screen.
 */
public class RecommendInfoBean {
    /** "parent" or "teacher". */
    public String button_type;
    public String button_text;
    public String reward_text;
    public String share_title;
    public String share_content;
    public String share_url;
    public String toast_text;
}
