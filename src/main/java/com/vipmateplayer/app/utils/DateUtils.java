/*
 * Converts dates to and from text with a caller-given SimpleDateFormat pattern under Locale.US, so
 * the output does not follow the device locale; each call builds its own formatter.
 */
package com.vipmateplayer.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static String format(Date date, String pattern) {
        // A null date gives null rather than an exception.
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Reads back what format() wrote; null when the text does not follow the pattern.
     */
    public static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
