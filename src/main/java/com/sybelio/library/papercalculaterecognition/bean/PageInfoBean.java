package com.sybelio.library.papercalculaterecognition.bean;

/**
 * A workbook page in the mistakes overview.
 */
public class PageInfoBean {
    public String pageNum;
    public String wbCatalogId;

    public PageInfoBean() {
    }
}
