package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.sybelio.view.toast.YQZYToast;

/**
 * 原因反馈输入监听
 */
class TextLimitWatcher implements TextWatcher {

    private CharSequence text;
    final OcrReportErrorActivity activity;

    TextLimitWatcher(OcrReportErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        text = charSequence;
        if (text != null) {
            // Shows the length against 300 without capping it. For example, 305 characters shows
            // "305/300".
            activity.numberText.setText(text.length() + "/300");
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only warns; text beyond 300 is kept. The text field is set by onTextChanged, which runs
        // before this for each change.
        if (text.length() > 300) {
            YQZYToast.getCustomToast("最多输入300个字").show();
        }
    }
}
