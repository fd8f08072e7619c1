package com.sybelio.library.papercalculaterecognition.bean;

import java.util.List;

/**
 * How the class answered one question: students grouped by judgement.
 */
public class QuestionDetail {
    public List<SDetailsBean> sDetails;

    /**
     * One judgement group.
     */
    public static class SDetailsBean {
        public String judgeName;
        public int stuNum;
        /** Selected tab (client only). */
        public boolean isSelect;
        public List<String> stuNames;
    }
}
