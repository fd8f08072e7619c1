package com.sybelio.library.papercalculaterecognition.bean;

import java.util.List;

/**
 * One page of the photo-check records.
 */
public class RecordBean {
    public List<ProcessListBean> processList;

    /**
     * One checked photo.
     */
    public static class ProcessListBean {
        /** Time of the check, in milliseconds. */
        public long createAt;
        public String id;
        /** Ticked in the list's edit mode (client only). */
        public boolean isCheck;
        public OcrMentalImageDetailBean ocrMentalImageDetail;
        public Additions additions;

        public ProcessListBean() {
        }
    }
}
