/*
 * Formats a Calendar, or parses a string, with a pattern the caller supplies. Each call builds a
 * new formatter from the default date-time instance and replaces its pattern.
 */
package com.hf.rain.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static String getDate(Calendar cal, String pattern) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getDateTimeInstance();
        formatter.applyPattern(pattern);
        return formatter.format(cal.getTime());
    }


    /**
     * Returns null when the string does not match the pattern; the ParseException is only printed.
     */
    public static Date getDate(String dateString, String pattern) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getDateTimeInstance();
        formatter.applyPattern(pattern);
        try {
            return formatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

}
