package com.sybelio.library.papercalculaterecognition.bean;

import java.util.ArrayList;

/**
 * Reply to a photo-check submit: answer cards won and the reward.
 */
public class SubmitResultBean {
    public ArrayList<MathBookBean> yiQiAiMaths;
    /** "REWARDED" or "NOT_REWARD". */
    public String rewardType;
    public int rewardBean;
}
