package io.dcloud;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Both methods give milliseconds, so their values can be compared directly.
 */
public class TimeUtils {
    /**
     * "yyyy-MM-dd HH:mm:ss" in the device's time zone; 0 for null or unreadable text, which reads
     * as long past.
     */
    public static long dateToTimestamp(String date) {
        if (date == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }
}
