/*
 * Parcelable entry holding text, an int type, an optional OcrMentalImageDetailBean, and a row and
 * column position.
 */
package com.sybelio.library.papercalculaterecognition.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybelio.library.papercalculaterecognition.bean.OcrMentalImageDetailBean;

public class TeachImageBean implements Parcelable {
    public String text;
    public int type;

    public OcrMentalImageDetailBean detail;

    public int rowIndex;

    public int columnIndex;

    public TeachImageBean() {
    }

    /**
     * Only text, type and detail are parcelled, in the order writeToParcel writes them; rowIndex
     * and columnIndex come back as 0.
     */
    protected TeachImageBean(Parcel in) {
        text = in.readString();
        type = in.readInt();
        // detail is rebuilt with its own class loader and may be null.
        detail = in.readParcelable(OcrMentalImageDetailBean.class.getClassLoader());
    }

    public static final Creator<TeachImageBean> CREATOR = new Creator<TeachImageBean>() {
        @Override
        public TeachImageBean createFromParcel(Parcel in) {
            return new TeachImageBean(in);
        }

        @Override
        public TeachImageBean[] newArray(int size) {
            return new TeachImageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(type);
        dest.writeParcelable(detail, flags);
    }
}
