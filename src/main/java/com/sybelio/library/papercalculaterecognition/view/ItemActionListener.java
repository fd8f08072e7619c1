package com.sybelio.library.papercalculaterecognition.view;

/**
 * Reports an action on an item view: the id of the view acted on and the data it shows.
 */
public interface ItemActionListener {

    void onAction(int viewId, Object viewData);
}
