/*
 * Converts between times and text: it turns a millisecond duration into a rounded count with a
 * localized unit, formats the current time or a given instant with a pattern or a locale date
 * style, and parses a patterned string back into epoch seconds. Values named timestamp are in
 * seconds and go through getMs before formatting. Every getDate overload ends in getDate(long,
 * DateFormat).
 */
package com.solvelin.appsupport.helper;

import android.content.Context;

import com.solvelin.appsupport.R;
import com.solvelin.payment.util.IabHelper;
import com.zalvotec.analytics.A;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TH {

    public static String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";
    public static String FORMAT_DATE = "yyyy-MM-dd";
    public static String FORMAT_DATE_HOUR_MIN = "yyyy-MM-dd HH:mm";

    /**
     * Picks the largest unit whose value exceeds 0.9 and rounds it. For example, 80,000,000 ms is
     * 0.926 days, giving "1" days. 50,000,000 ms is 0.58 days, so it falls to 13.9 hours, giving
     * "14" hours.
     */
    public static String getReadableTimeDuration(Context context, long ms) {
        float sec = ms / 1000f;
        float days = sec / 86400f;
        if (days > .9f)
            return Math.round(days) + " " + context.getString(R.string.t_days);
        float hours = sec / 3600f;
        if (hours > .9f)
            return Math.round(hours) + " " + context.getString(R.string.t_hours);
        float min = sec / 60f;
        if (min > .9f)
            return Math.round(min) + " " + context.getString(R.string.t_minutes);
        // Reached when the duration is at most 54 seconds, including zero or negative input.
        return Math.round(sec) + " " + context.getString(R.string.t_seconds);
    }

    @Deprecated
    public static String getReadableTime(long ms) {
        return IabHelper.getDate(ms, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static String debMs(long millis) {
        return millis + "=" + IabHelper.getDate(millis, "yyyy-MM-dd HH:mm:ss.SSS");
    }
    /**
     * The timestamp is in seconds, so it is scaled to milliseconds before formatting, and the
     * output has no milliseconds part.
     */
    public static String debTs(long timestamp) {
        return timestamp + "=" + IabHelper.getDate(getMs(timestamp), "yyyy-MM-dd HH:mm:ss");
    }

    // current time

    public static String getDate(String dateFormat) {
        return getDate(System.currentTimeMillis(), dateFormat);
    }

    public static String getFullDate() {
        // This formats the date only, in the locale's FULL style, with no time of day.
        return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.FULL,
                Locale.getDefault()));
    }

    public static String getLongDate() {
        return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.LONG,
                Locale.getDefault()));
    }

    public static String getMediumDate() {
        return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault()));
    }

    public static String getShortDate() {
        return getDate(System.currentTimeMillis(), DateFormat.getDateInstance(DateFormat.SHORT,
                Locale.getDefault()));
    }

    // current date as yyyy-MM-dd
    public static String getDbDate() {
        return getDate("yyyy-MM-dd");
    }

    public static String get12hTime() {
        // Uses a 12-hour clock with an AM/PM marker, so 14:05 becomes "02:05" followed by the
        // locale's PM text.
        return getDate("hh:mm a");
    }

    public static String get24hTime() {
        return getDate("HH:mm");
    }

    // date from timestamp

    public static String getTsDate(long timestamp, String dateFormat) {
        return getDate(getMs(timestamp), dateFormat);
    }

    public static String getDate(long ms, String dateFormat) {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // calls.
        return getDate(ms, new SimpleDateFormat(dateFormat, Locale.getDefault()));
    }

    public static String getDate(long ms, DateFormat df) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // The formatter's own time zone decides which fields are printed; the Calendar only
        // carries the instant.
        return df.format(c.getTime());
    }


    /**
     * Returns 0 when parsing throws, when the pattern is invalid, or when parsing yields null, so
     * a failure looks the same as the epoch.
     */
    public static long getTs(String date, String dateFormat) {
        try {
            SimpleDateFormat mdformat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            Date d = mdformat.parse(date);
            if (d == null) {
                // Only this null branch reports the bad input and pattern before returning 0;
                // exceptions return 0 silently.
                A.sendNonFatalException(new Error("Invalid date=" + date + " not in format=" + dateFormat));
                return 0;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            // Integer division drops the milliseconds, so 1,500 ms becomes 1.
            return c.getTimeInMillis()/1000;
        }
        catch (Exception e) {
            return 0;
        }
    }


    public static long getMs(long timestamp) {
        // No overflow check is made, so timestamps above about 9.2e15 wrap around.
        return timestamp * 1000;
    }
}
