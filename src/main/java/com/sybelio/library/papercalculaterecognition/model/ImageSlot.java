/*
 * Pairs a key and value fixed at construction with a settable index that stays 0 until setIndex is
 * called.
 */
package com.sybelio.library.papercalculaterecognition.model;

public class ImageSlot {
    private String key;
    private String value;
    private int index;

    public ImageSlot(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
