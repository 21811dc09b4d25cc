/*
 * Tests whether a Calendar date falls on certain holidays, working on clones so the input is never
 * changed. The Cyber Monday and weekend checks shift the date back and reuse the Black Friday
 * test. The Easter checks compute that year's Easter arithmetically and compare year and day of
 * year.
 */
package com.solvelin.payment.util;

import java.util.Calendar;

public class DateHelper {
    /* the Friday after the fourth Thursday of November */
    public static boolean isBlackFriday(Calendar date) {
        // Checks the previous day for the fourth Thursday, so a matching Friday falls on day 23 to
        // 29.
        Calendar thursday = (Calendar)date.clone();
        thursday.add(Calendar.DAY_OF_MONTH, -1);
        return  date.get(Calendar.MONTH) == Calendar.NOVEMBER &&
                date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY &&
                thursday.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 4;
    }

    public static boolean isCyberMonday(Calendar date) {
        Calendar cal = (Calendar)date.clone();
        // Cyber Monday is three days after Black Friday.
        cal.add(Calendar.DAY_OF_MONTH, -3);
        return isBlackFriday(cal);
    }

    /* Saturday or Sunday after Black Friday */
    public static boolean isBlackFridayWeekend(Calendar date) {
        Calendar cal = (Calendar)date.clone();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        if (isBlackFriday(cal))
            return true;

        // Moves the same clone back one more day, covering Sunday at two days after.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return isBlackFriday(cal);
    }

    public static boolean isBlackFridayCyberMondayWeekend(Calendar date) {
        return isBlackFriday(date)
           || isBlackFridayWeekend(date)
           || isCyberMonday(date);
    }

    public static boolean isOrthodoxEaster(Calendar date) {
        // Computes Easter in the Julian calendar; (d + e + 114) gives month and day, e.g. d + e =
        // 10 gives 124 / 31 = 4 and 124 % 31 + 1 = 1.
        int year   = date.get(Calendar.YEAR);
        int a      = year % 4;
        int b      = year % 7;
        int c      = year % 19;
        int d      = (19 * c + 15) % 30;
        int e      = (2 * a + 4 * b - d + 34) % 7;
        int month  = (d + e + 114) / 31;
        int day    = (d + e + 114) % 31 + 1;
        // Julian-to-Gregorian gap: for a year 2000 to 2099, 20 - 5 - 2 = 13 days.
        int offset = year / 100 - year / 400 - 2;
        Calendar easter = Calendar.getInstance();
        // clear drops the current time so only year, month and day are set; month-1 converts to
        // Calendar's zero-based month.
        easter.clear();
        easter.set(year, month-1, day);
        // The add rolls across month ends, so day 28 of April plus 13 becomes May 11.
        easter.add(Calendar.DAY_OF_MONTH, offset);

        return date.get(Calendar.YEAR) == easter.get(Calendar.YEAR) &&
               date.get(Calendar.DAY_OF_YEAR) == easter.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isCatholicEaster(Calendar date) {
        // Gregorian computus: h places the paschal full moon, l counts on to Sunday, and m moves
        // some late cases back a week.
        int year  = date.get(Calendar.YEAR);
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b+8) / 25;
        int g = (b-f+1) / 3;
        int h = (19*a+b-d-g+15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32+2*e+2*i-h-k) % 7;
        int m = (a+11*h+22*l) / 451;
        // h + l - 7m = 0 gives month 114 / 31 = 3 and day 114 % 31 + 1 = 22, the earliest possible
        // date.
        int month = (h+l-7*m+114) / 31;
        int day = ((h+l-7*m+114) % 31) + 1;

        Calendar easter = Calendar.getInstance();
        easter.clear();
        easter.set(year, month-1, day);

        return  date.get(Calendar.DAY_OF_YEAR) == easter.get(Calendar.DAY_OF_YEAR) &&
                date.get(Calendar.YEAR)  == easter.get(Calendar.YEAR);
    }
}
