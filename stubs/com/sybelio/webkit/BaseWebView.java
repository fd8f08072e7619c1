package com.sybelio.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.sybelio.webkit.hydra.IHydraWebView;

/**
 * Stand-in for the maker's web-view library (not served by any registry): a WebView with JavaScript
 * on, whose bridge object is added under one fixed JS name.
 */
public class BaseWebView extends WebView implements IHydraWebView {
    /** The name the pages call the native bridge by. */
    public static final String JS_INTERFACE_NAME = "hydra";

    @SuppressLint("SetJavaScriptEnabled")
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object bridge) {
        addJavascriptInterface(bridge, JS_INTERFACE_NAME);
    }
}
