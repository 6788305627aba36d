/*
 * Provides a process-wide logger that writes to Android's log and, if a file path is set, also
 * appends a timestamped line to that file. Every method synchronizes on the class, so the global
 * level, the per-tag levels and the file path are shared consistently across threads.
 */
package com.obtebex.naviginesdk;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Logger
{
    //! Logs the message if its level is enabled for the tag (or globally)
    public synchronized static void d(String tag, int level, String message)
    {
        int logLevel = mLogLevel;
        if (mTagMap.containsKey(tag)) logLevel = mTagMap.get(tag).intValue();
        // A message at level 0 or below is never written. Once a tag has its own limit, that limit
        // replaces the global one, even when it is lower.
        if (level > 0 && level <= logLevel)
        {
            Log.d(tag, message);
            if (mLogFile != null)
            {
                long timeNow = System.currentTimeMillis();
                String formatMsg = String.format(Locale.ENGLISH, "[%s - %s]: %s\n", ObtebexSDK.timeToString(timeNow), tag, message);
                ObtebexSDK.logMessage(mLogFile, formatMsg, true);
            }
        }
    }
    
    public synchronized static int getLogLevel()               { return mLogLevel; }
    /**
     * Negative values are raised to 0, and a limit of 0 turns output off because d needs 1 <=
     * level <= limit.
     */
    public synchronized static void setLogLevel(int logLevel)  { mLogLevel = Math.max(logLevel, 0); }
    
    public synchronized static void setLogLevel(String tag, int logLevel)
    {
        mTagMap.put(tag, new Integer(Math.max(logLevel, 0)));
    }
    
    public synchronized static void setLogFile(String logFile) { mLogFile = (logFile == null ? null : new String(logFile)); }
    
    private static int                    mLogLevel = 1;
    private static String                 mLogFile  = null;
    private static Map<String, Integer>   mTagMap   = new TreeMap<String, Integer>();
}
