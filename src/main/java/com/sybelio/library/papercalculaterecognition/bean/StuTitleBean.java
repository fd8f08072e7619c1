package com.sybelio.library.papercalculaterecognition.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A student row with the student's photos.
 */
public class StuTitleBean {
    public String studentName;
    public String studentId;
    public String studentNumber;
    public List<StuImageBean> stuImageBeanList = new ArrayList<>();
}
