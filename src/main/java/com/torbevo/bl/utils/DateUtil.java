package com.torbevo.bl.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /** The time in seconds since 1970, as text; "0" when the date does not parse. */
    public static String date2TimeStamp(String date, String format) {
        try {
            // Milliseconds become whole seconds, with the remainder dropped.
            return String.valueOf(new SimpleDateFormat(format, Locale.CHINA).parse(date).getTime() / 1000);
        } catch (ParseException | NullPointerException e) {
            // A null date or format also gives "0".
            return "0";
        }
    }

    /** What is left from nowDate to endDate, as "HH:mm:ss". */
    public static String getDatePoorHour(Date endDate, Date nowDate) {
        // A past end clamps to "00:00:00". Hours are not capped: 90061 s gives "25:01:01".
        long diff = Math.max(0, (endDate.getTime() - nowDate.getTime()) / 1000);
        return String.format(Locale.CHINA, "%02d:%02d:%02d", diff / 3600, diff % 3600 / 60, diff % 60);
    }
}
