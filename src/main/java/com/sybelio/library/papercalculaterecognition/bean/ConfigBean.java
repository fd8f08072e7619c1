/*
 * Only public fields with no logic, so a key missing from the reply leaves numbers at 0, booleans
 * false and lists or strings null; callers must check before use.
 */
package com.sybelio.library.papercalculaterecognition.bean;

import java.util.ArrayList;

/**
 * Photo-tool configuration from the server (object {@code ocr_mental_config}).
 */
public class ConfigBean {
    public ArrayList<AdList> ad_list;
    public String tab_key;
    public int image_width;
    public double image_quality;
    public int image_bright_th;
    public int image_dark_th;
    /**
     * A String, unlike the int brightness thresholds beside it.
     */
    public String image_clear_th;
    public boolean show_parent_link;
    public String parent_link_text;
    public String parent_link_url;
    public boolean active_or_buy_book;
    public String support_url;
    public String answer_and_analysis_url;
    public String introduction_video_url;
    public int share_reward_integral_num;
    public boolean show_share_entrance;
    public ArrayList<String> share_channels;
    public String parent_download_url;
    public boolean close_entrance;
    public boolean show_mistakes_book;
    public String mistakes_book;
    public String frequent_mistakes;
    /**
     * Each button's button_type is parent or teacher.
     */
    public ArrayList<RecommendInfoBean> recommend_button_list;
}
