/*
 * Turns readings of a monotonic millisecond clock into local wall-clock text: init() stores the
 * offset between the system clock and that monotonic clock, and currentDate() adds it back before
 * formatting. init() must run before currentDate(), or the offset stays 0.
 */
package com.obtebex.naviginesdk;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils
{
    public static long mInitTime = 0;
    
    //------------------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------
    
    public static void init()
    {
        // Captured once, so later system clock changes don't shift converted times. Example: wall
        // 1,700,000,000,000 ms and monotonic 5,000 ms give offset 1,699,999,995,000.
        mInitTime = System.currentTimeMillis() - currentTimeMillis();
    }
    
    //------------------------------------------------------------------------------------
    public static long currentTimeMillis()
    {
        return System.nanoTime() / 1000000L;
    }
    
    //------------------------------------------------------------------------------------
    public static String currentDate(long t)
    {
        Calendar calendNow = Calendar.getInstance();
        calendNow.setTimeInMillis(mInitTime + t);
        int year   = calendNow.get(Calendar.YEAR);
        // Calendar months count from 0, so adding 1 yields 1–12.
        int month  = calendNow.get(Calendar.MONTH) + 1;
        int day    = calendNow.get(Calendar.DATE);
        int hour   = calendNow.get(Calendar.HOUR_OF_DAY);
        int minute = calendNow.get(Calendar.MINUTE);
        int second = calendNow.get(Calendar.SECOND);
        int msec   = calendNow.get(Calendar.MILLISECOND);
        // Locale.ENGLISH keeps ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d.%03d", year, month, day, hour, minute, second, msec);
    }
}
