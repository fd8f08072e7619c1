/*
 * Carries a photo's workbook page between Android components by writing its three strings to a
 * Parcel in a fixed order.
 */
package com.sybelio.library.papercalculaterecognition.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Workbook page a photo belongs to.
 */
public class PageInfo implements Parcelable {
    /** Workbook id. */
    public String w_id;
    /** Lesson (catalog) id. */
    public String wc_id;
    public String page_num;

    public PageInfo() {
    }

    /**
     * Must read w_id, wc_id, page_num in the order writeToParcel writes them, or the values land
     * in the wrong fields.
     */
    protected PageInfo(Parcel in) {
        w_id = in.readString();
        wc_id = in.readString();
        page_num = in.readString();
    }

    public static final Creator<PageInfo> CREATOR = new Creator<PageInfo>() {
        @Override
        public PageInfo createFromParcel(Parcel in) {
            return new PageInfo(in);
        }

        @Override
        public PageInfo[] newArray(int size) {
            return new PageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors in the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(w_id);
        dest.writeString(wc_id);
        dest.writeString(page_num);
    }
}
