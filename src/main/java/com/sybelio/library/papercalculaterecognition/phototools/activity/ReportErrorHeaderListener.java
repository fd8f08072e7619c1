/*
 * Header click listener for the report-error page: index 0 goes through the activity's
 * onBackPressed so back handling stays in one place, and every other index is ignored.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import com.sybelio.library.papercalculaterecognition.view.PaperCommonHeaderView;

/**
 * 公共标题栏点击结束页面
 */
class ReportErrorHeaderListener implements PaperCommonHeaderView.OnHeaderClickListener {
    final OcrReportErrorActivity activity;

    ReportErrorHeaderListener(OcrReportErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHeaderClick(int index) {
        switch (index) {
            case 0:
                activity.onBackPressed();
                break;
            default:
                break;
        }
    }
}
