package com.sybelio.library.papercalculaterecognition.view.banner.listener;

/**
 * Receives taps on the banner's pages.
 */
public interface OnItemClickListener {

    void onItemClick(int position);
}
