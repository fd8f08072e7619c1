package com.sybelio.library.dialog.callback;

/** Stand-in for the maker's dialog library (not served by any registry): a dialog button's callback. */
public interface ConfirmCallback {
    void onConfirm();
}
