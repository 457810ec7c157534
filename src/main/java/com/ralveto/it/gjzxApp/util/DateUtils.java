/*
 * Formats a timestamp relative to the device's current local day, for display in lists.
 */
package com.ralveto.it.gjzxApp.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Short time for lists: "HH:mm" today, 昨天 yesterday, "M月d日" this year, else "yyyy年M月d日".
     * withTime adds " HH:mm" to the last three.
     */
    public static String getTimeStringAutoShort2(long millis, boolean withTime) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        // today is set to midnight at the start of the current day. yesterday and tomorrow are the
        // midnights one day before and after, giving the half-open ranges [yesterday, today) and
        // [today, tomorrow).
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String clock = format("HH:mm", millis);
        // Example at 10:00: a time at 08:30 the same day gives "08:30" whatever withTime is. A
        // time at 23:00 the day before gives "昨天", or "昨天 23:00" with withTime. Times after today
        // fall through to the date patterns.
        if (!time.before(today) && time.before(tomorrow)) {
            return clock;
        }
        String day;
        if (!time.before(yesterday) && time.before(today)) {
            day = "昨天";
        } else if (time.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            day = format("M月d日", millis);
        } else {
            day = format("yyyy年M月d日", millis);
        }
        return withTime ? day + " " + clock : day;
    }

    private static String format(String pattern, long millis) {
        // SimpleDateFormat is not thread-safe, so a new instance is made for each call instead of
        // sharing one.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
