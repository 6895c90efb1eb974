/*
 * Rewrites a server date string in a caller's pattern by trying known input patterns in turn and
 * formatting the first one that parses.
 */
package com.torbevo.bl.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XDateUtil {
    /** Re-writes a server time ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") in another format. */
    public static String getStringByFormat(String strDate, String format) {
        if (strDate == null) return "";
        // Longest pattern first: "yyyy-MM-dd" would also accept "2020-01-02 10:30:00", because
        // parse stops after what it matches, and the time would be lost.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.CHINA).parse(strDate);
                return new SimpleDateFormat(format, Locale.CHINA).format(date);
            } catch (ParseException ignored) {
            }
        }
        // Text that none of the patterns can read comes back unchanged rather than empty.
        return strDate;
    }
}
