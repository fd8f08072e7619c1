package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Error panel of a list, shown in the list's place while its status is not SUCCESS.
 */
public class CustomErrorInfoView extends FrameLayout {

    public enum ErrorInfoStatus {
        /** The list loaded: the panel hides. */
        SUCCESS,
        /** The list failed to load: the panel shows. */
        FAILED
    }

    public CustomErrorInfoView(Context context) {
        this(context, null);
    }

    public CustomErrorInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(ErrorInfoStatus status) {
        setVisibility(status == ErrorInfoStatus.SUCCESS ? View.GONE : View.VISIBLE);
    }
}
