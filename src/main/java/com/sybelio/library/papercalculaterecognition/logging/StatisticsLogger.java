package com.sybelio.library.papercalculaterecognition.logging;

import android.text.TextUtils;
import android.util.Log;

/**
 * Analytics events of the screens. The host app would collect them; here each event is written
 * to the Android log.
 */
public class StatisticsLogger {

    private static final String TAG = "StatisticsLogger";

    private StatisticsLogger() {
    }

    /**
     * Logs one event of a module with its values, in order.
     */
    public static void logEvent(String module, String event, String... values) {
        String joined = values == null ? "" : TextUtils.join(",", values);
        Log.i(TAG, module + " " + event + " [" + joined + "]");
    }
}
