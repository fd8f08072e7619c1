package com.sybelio.library.papercalculaterecognition.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of one day, under a date header.
 */
public class RecordTimeBean {
    public String time;
    public List<RecordBean.ProcessListBean> processList = new ArrayList<>();

    public RecordTimeBean(String time) {
        this.time = time;
    }
}
