package com.sybelio.webkit.hydra;

/** Stand-in for the maker's web-view library (not served by any registry): marker of a JS-bridge web view. */
public interface IHydraWebView {
}
