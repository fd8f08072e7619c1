/*
 * Clears the report text field on its first focus change, gained or lost, while initialized is
 * set. Clearing the flag leaves later changes alone.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

/**
 * 提示词
 */
class ReportFocusListener implements View.OnFocusChangeListener {

    final OcrReportErrorActivity activity;

    ReportFocusListener(OcrReportErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (activity.initialized) {
            activity.initialized = false;
            activity.editText.setText("");
        }
    }
}
