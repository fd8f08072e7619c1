package com.sybelio.library.papercalculaterecognition.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The workbook the teacher works on.
 */
public class OcrBookDataBean {
    public String bookId;
    public String wcId;
    public String subject;
    public List<String> sectionId = new ArrayList<>();
}
