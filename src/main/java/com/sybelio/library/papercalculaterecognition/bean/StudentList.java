package com.sybelio.library.papercalculaterecognition.bean;

/**
 * A student of the teacher's class.
 */
public class StudentList {
    public String student_id;
    public String student_name;

    public StudentList() {
    }
}
