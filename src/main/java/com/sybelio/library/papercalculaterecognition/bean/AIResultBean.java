package com.sybelio.library.papercalculaterecognition.bean;

import java.util.List;

/**
 * Recognition result of a homework photo: one box per question with its judgement.
 */
public class AIResultBean {
    public int code;
    public int number;
    /** Local image id, set on the client. */
    public long pictureId;
    public List<FormsBean> forms;

    /**
     * One judged question.
     */
    public static class FormsBean {
        public int judge;
        public BoxBean box;

        /**
         * Question box in image pixels.
         */
        public static class BoxBean {
            public int left;
            public int top;
            public int width;
            public int height;
        }
    }
}
