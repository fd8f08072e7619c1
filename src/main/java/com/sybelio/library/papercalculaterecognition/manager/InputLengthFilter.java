package com.sybelio.library.papercalculaterecognition.manager;

import android.text.InputFilter;

/**
 * Caps the text of an input field at a number of characters; typing or pasting past it is cut off.
 */
public class InputLengthFilter extends InputFilter.LengthFilter {

    public InputLengthFilter(int max) {
        super(max);
    }
}
