/*
 * Click handler that logs a contact statistics event tagged with the report page kind, then opens
 * customer service through ComposeSessionManager with the report activity.
 */
package com.sybelio.library.papercalculaterecognition.phototools.activity;

import android.view.View;

import com.sybelio.library.papercalculaterecognition.logging.StatisticsLogger;
import com.sybelio.library.papercalculaterecognition.manager.ComposeSessionManager;

/**
 * 联系客服
 */
class ReportContactClickListener implements View.OnClickListener {

    final OcrReportErrorActivity activity;

    ReportContactClickListener(OcrReportErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String pageName = activity.reportKey;
        // A reportKey of "intent_data_report" logs as "error"; any other value, null included,
        // logs as "feedback".
        if ("intent_data_report".equals(pageName)) {
            pageName = "error";
        } else {
            pageName = "feedback";
        }
        StatisticsLogger.logEvent("m_8o2ojuWph8", "btn_feedbackpage_contact_click", pageName);
        ComposeSessionManager.getInstance().contactCustomerService(activity);
    }
}
