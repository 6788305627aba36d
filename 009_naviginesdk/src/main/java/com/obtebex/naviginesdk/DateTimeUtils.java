/*
 * Reads wall-clock time from the native layer and formats millisecond timestamps as UTC text; the
 * two methods do not depend on each other.
 */
package com.obtebex.naviginesdk;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils
{
    /*-------------------------------------------------------------
     * Get current time since EPOCH in milliseconds
     *-------------------------------------------------------------*/
    public static long currentTimeMillis()
    {
        // Element 0 is treated as whole seconds and element 1 as the millisecond remainder; for
        // example, {1000, 250} yields 1000250.
        int[] data = NativeUtils.jniGetCurrentTimeMillis();
        // Widening to long before the multiply keeps seconds * 1000 from overflowing int, which it
        // would once seconds exceed about 2.1 million.
        long nsecs = (long)data[0];
        long msecs = (long)data[1];
        return nsecs * 1000 + msecs;
    }

    /*-------------------------------------------------------------
     * Get string representation (UTC) of the given time
     *-------------------------------------------------------------*/
    public static String currentDate(long time)
    {
        // A fresh UTC calendar on each call keeps the output independent of the device's time
        // zone.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(time);
        // Calendar months are zero-based, hence the +1, and Locale.ENGLISH keeps ASCII digits; for
        // example, time 0 gives 1970-01-01 00:00:00.000.
        return String.format(Locale.ENGLISH,
                             "%04d-%02d-%02d %02d:%02d:%02d.%03d",
                             cal.get(Calendar.YEAR),
                             cal.get(Calendar.MONTH) + 1,
                             cal.get(Calendar.DAY_OF_MONTH),
                             cal.get(Calendar.HOUR_OF_DAY),
                             cal.get(Calendar.MINUTE),
                             cal.get(Calendar.SECOND),
                             cal.get(Calendar.MILLISECOND));
    }
}
