/*
 * Plain student record; isSelect marks whether it is chosen in the pick list.
 */
package com.sybelio.library.papercalculaterecognition.bean;

/**
 * A student to pick.
 */
public class StudentBean {
    public String studentId;
    public String studentName;
    public String studentNumber;
    public boolean isSelect;
}
