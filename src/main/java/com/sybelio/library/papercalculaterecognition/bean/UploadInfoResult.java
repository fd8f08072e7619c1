package com.sybelio.library.papercalculaterecognition.bean;

import java.util.List;

/**
 * Reply of a workbook cover submit.
 */
public class UploadInfoResult {
    public List<ResultsBean> results;

    /**
     * One submitted cover.
     */
    public static class ResultsBean {
        /** 1 = accepted. */
        public int code;
        public String backCoverImgUrl;
    }
}
