/*
 * Describes one photo as it moves through selection, cropping, upload and OCR scoring, with upload
 * status, paths and recognition results held in public fields. The class is Parcelable so it can
 * be passed between Android components. writeToParcel and the Parcel constructor must read and
 * write the same fields in the same order.
 */
package com.sybelio.library.papercalculaterecognition.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybelio.library.papercalculaterecognition.bean.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Image implements Parcelable {

    public long imageId;
    public String localPath;
    public String fileName;
    public int width;
    public int height;
    public boolean selected;
    public int rotation;
    public PageInfo pageInfo;
    public boolean cropped;
    public int orientation;
    public int uploadProgress = 0;
    /**
     * Uploads start in the "upload_waiting" state, with uploadProgress at 0.
     */
    public String uploadState = "upload_waiting";
    public String remotePath = "";
    public String errorMessage = "";

    public int quality;

    /**
     * Not written to the parcel, like answerMap, pageNumber, totalPages, cropLeft, resultMap,
     * checkedMap, indexList, ocrText and tagList. After unparcelling these hold their initial
     * values: null, 0, "" or empty collections.
     */
    public JSONObject ocrJson;
    public HashMap<String, JSONObject> answerMap = new HashMap<>();
    public int pageNumber;
    public int totalPages;
    public String score = "0";
    public String answerText = "";

    public int cropLeft;
    public HashMap<String, JSONObject> resultMap = new HashMap<>();
    public HashMap<String, Boolean> checkedMap = new HashMap<>();
    public ArrayList<String> imagePaths = new ArrayList<>();

    public ArrayList<String> uploadedUrls = new ArrayList<>();



    public ArrayList<Integer> indexList = new ArrayList<>();

    public String sourcePath = "";
    public String thumbnailPath = "";

    public String ocrText = "";

    public ArrayList<String> tagList = new ArrayList<>();

    public Image() {
    }

    /**
     * Sets only identity, path, selection and rotation; every other field keeps its initializer.
     */
    public Image(long imageId, String localPath, String fileName, boolean selected, int rotation) {
        this.imageId = imageId;
        this.localPath = localPath;
        this.fileName = fileName;
        this.selected = selected;
        this.rotation = rotation;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding a field means inserting its read and
     * its write at the same position, or every later value shifts.
     */
    protected Image(Parcel in) {
        imageId = in.readLong();
        localPath = in.readString();
        fileName = in.readString();
        rotation = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false.
        selected = in.readByte() != 0;
        cropped = in.readByte() != 0;
        orientation = in.readInt();
        uploadProgress = in.readInt();
        uploadState = in.readString();
        remotePath = in.readString();
        quality = in.readInt();
        errorMessage = in.readString();
        width = in.readInt();
        height = in.readInt();
        score = in.readString();
        answerText = in.readString();
        imagePaths = in.createStringArrayList();
        uploadedUrls = in.createStringArrayList();
        // pageInfo is rebuilt with PageInfo's class loader and may be null.
        pageInfo = in.readParcelable(PageInfo.class.getClassLoader());
        sourcePath = in.readString();
        thumbnailPath = in.readString();
    }


    /**
     * Android uses this to rebuild images from a parcel and to size arrays of them.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(imageId);
        dest.writeString(localPath);
        dest.writeString(fileName);
        dest.writeInt(rotation);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (cropped ? 1 : 0));
        dest.writeInt(orientation);
        dest.writeInt(uploadProgress);
        dest.writeString(uploadState);
        dest.writeString(remotePath);
        dest.writeInt(quality);
        dest.writeString(errorMessage);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(score);
        dest.writeString(answerText);
        dest.writeStringList(imagePaths);
        dest.writeStringList(uploadedUrls);
        dest.writeParcelable(pageInfo, flags);
        dest.writeString(sourcePath);
        dest.writeString(thumbnailPath);
    }
}
