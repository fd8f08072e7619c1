package com.sybelio.library.papercalculaterecognition.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognition result of one photo: the page it shows and its questions (forms) with their judgements and
 * quadrilaterals. Field names are the server's JSON keys. Parcelled as its own JSON, so every field travels.
 */
public class OcrMentalImageDetailBean implements Parcelable {
    public int code;
    /** Number of questions. */
    public int number;
    /** 0: photo-check tool, other: workbook page. */
    public int srv_type;
    public String img_url;
    /** Image url under the other key some replies use. */
    public String imgUrl;
    /** Local image id, set on the client. */
    public long pictureId;
    public ArrayList<FormsBean> forms;
    public PageInfo page_info;
    public String sectionId;
    /** Recognised student number. */
    public String studentId;
    public String keypoint;
    public boolean hadCorrect;

    public OcrMentalImageDetailBean() {
    }

    public static final Creator<OcrMentalImageDetailBean> CREATOR = new Creator<OcrMentalImageDetailBean>() {
        @Override
        public OcrMentalImageDetailBean createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), OcrMentalImageDetailBean.class);
        }

        @Override
        public OcrMentalImageDetailBean[] newArray(int size) {
            return new OcrMentalImageDetailBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * One question on the page.
     */
    public static class FormsBean {
        public String keypoint;
        /** 0 wrong, 1 right, 2 not recognised, 3 wrong/to finish, 4 unsure. */
        public int judge;
        public int question_type;
        /** Teacher's judgement, "1" = right. */
        public String teaJudge;
        /** "2" = judged by hand. */
        public String judgeType;
        public String correctAt;
        /** 0: outline the whole question, 1: outline each answer. */
        public int drawanswer;
        public boolean isClip;
        /** 0..4. */
        public int accuracyLevel;
        public String qTest;
        /** Hex colour without '#'. */
        public String questionColorValue;
        public String qid;
        public QuestionDetail questionDetail;
        public String questionDetailStr;
        public List<AnswersBean> answers;
        /** Four corners: top left, top right, bottom right, bottom left. */
        public List<CoordinateBean> coordinate;

        /**
         * One answer of a question.
         */
        public static class AnswersBean {
            public int judge;
            public String text;
            public List<CoordinateBean> coordinate;
        }

        /**
         * A corner point in image pixels.
         */
        public static class CoordinateBean {
            public int x;
            public int y;
        }
    }
}
