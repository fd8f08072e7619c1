package com.sybelio.library.papercalculaterecognition.bean;

/**
 * Extras of a record.
 */
public class Additions {
    /** JSON array of {@link MathBookBean}: the answer cards won with the check. */
    public String yiQiAiMaths;
}
