package com.wellelia.yyc_doctor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Server times are ISO UTC ("1990-05-01T00:00:00.000Z"); the screens show local
 * time as "yyyy-MM-dd HH:mm:ss".
 */
public class DateHandler {

    private static final String LOCAL_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String[] UTC_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};

    /**
     * Pads a one-digit number to two digits: "3" becomes "03".
     */
    public static String addZero(String number) {
        return number.length() < 2 ? "0" + number : number;
    }

    /**
     * Converts an ISO UTC time to local time; "" (or anything unparsable) gives "".
     *
     * @param dateOnly true for "yyyy-MM-dd" only, false for "yyyy-MM-dd HH:mm:ss"
     */
    public static String UTC2Local(String utc, boolean dateOnly) {
        if (utc == null) {
            return "";
        }
        for (String pattern : UTC_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            parser.setLenient(false);
            try {
                Date date = parser.parse(utc.trim());
                return format(date, dateOnly);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return "";
    }

    /**
     * True when a local time (as UTC2Local gives it) lies before now; an unreadable time counts as past.
     */
    public static boolean isTimePast(String local) {
        if (local == null) {
            return true;
        }
        SimpleDateFormat parser = new SimpleDateFormat(LOCAL_FORMAT, Locale.US);
        try {
            return parser.parse(local.trim()).getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Formats a calendar like UTC2Local.
     *
     * @param dateOnly true for "yyyy-MM-dd" only, false for "yyyy-MM-dd HH:mm:ss"
     */
    public static String getString(Calendar calendar, boolean dateOnly) {
        return format(calendar.getTime(), dateOnly);
    }

    private static String format(Date date, boolean dateOnly) {
        return new SimpleDateFormat(dateOnly ? DATE_FORMAT : LOCAL_FORMAT, Locale.US).format(date);
    }
}
