/*
 * Forwards adapter-view item clicks to the image picker's selectItem using only the position; the
 * clicked view and the row id are ignored.
 */
package com.sybelio.library.papercalculaterecognition.activity;

import android.view.View;
import android.widget.AdapterView;

class ImageSelectItemClickListener implements AdapterView.OnItemClickListener {
    private final ImageSelectActivity activity;

    ImageSelectItemClickListener(ImageSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.selectItem(position);
    }
}
