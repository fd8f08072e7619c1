package com.sybelio.library.papercalculaterecognition.bean;

/**
 * Spacer or empty-state row of a list, with an optional text.
 */
public class Empty {
    public String text;

    public Empty(String text) {
        this.text = text;
    }
}
