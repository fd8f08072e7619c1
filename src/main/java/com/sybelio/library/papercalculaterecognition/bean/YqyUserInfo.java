package com.sybelio.library.papercalculaterecognition.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Student info handed over by the host; the library only passes it on between screens.
 */
public class YqyUserInfo implements Parcelable {

    public YqyUserInfo() {
    }

    public static final Creator<YqyUserInfo> CREATOR = new Creator<YqyUserInfo>() {
        @Override
        public YqyUserInfo createFromParcel(Parcel in) {
            return new YqyUserInfo();
        }

        @Override
        public YqyUserInfo[] newArray(int size) {
            return new YqyUserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
