package com.sybelio.library.papercalculaterecognition.view;

import android.content.Context;
import android.util.AttributeSet;

import com.sybelio.webkit.BaseWebView;

/**
 * The web view of the result pages (pooled by OrcWebViewPool, used by the report page).
 */
public class OrcWebView extends BaseWebView {

    public OrcWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
