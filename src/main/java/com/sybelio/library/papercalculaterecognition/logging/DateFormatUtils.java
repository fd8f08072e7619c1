package com.sybelio.library.papercalculaterecognition.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Day-level dates for grouping the check records.
 */
public class DateFormatUtils {

    private DateFormatUtils() {
    }

    /**
     * The day of a record time in milliseconds, as yyyy-MM-dd in the device's time zone.
     */
    public static String formatDate(long createAt) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(createAt));
    }
}
