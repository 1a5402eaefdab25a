package com.wellelia.yyc_doctor.util;

/**
 * Time conversion used for comment times; the same as DateHandler.UTC2Local.
 */
public class DateTranslate {

    public static String UTC2Local(String utc, boolean dateOnly) {
        return DateHandler.UTC2Local(utc, dateOnly);
    }
}
