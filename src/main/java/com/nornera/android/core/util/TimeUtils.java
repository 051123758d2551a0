package com.nornera.android.core.util;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

/**
 * Utils class to manipulate time related data.
 */
public final class TimeUtils
{

    private TimeUtils()
    {
    }

    /**
     * Converts elapsed real time interval to current timestamp with the same time unit.
     */
    public static long convertElapsedIntervalToDate(long interval)
    {
        // Boot time in wall-clock terms: e.g. now 1000000 with 400000 elapsed gives a start at
        // 600000, plus interval.
        long timeIndex = SystemClock.elapsedRealtime();
        long timestamp = System.currentTimeMillis();
        long startTime = timestamp - timeIndex;
        return startTime + interval;
    }

    /**
     * Gets an instance of a calendar with the given time.
     */
    public static Calendar getCalendarForHour(int hour, int minute)
    {
        // Keeps today's date; the hour may already be in the past.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Gets the current hour (in 24hs format)
     */
    public static int getCurrentHour()
    {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Checks if there is enough time elapsed.
     */
    public static boolean hasElapsedEnoughTime(long startTime, long timeInterval)
    {
        // A startTime of 0 means never started and counts as elapsed. startTime must come from
        // elapsedRealtime.
        return startTime == 0 || SystemClock.elapsedRealtime() - startTime >= timeInterval;
    }
}
