/*
 * Filters messages by a global or per-tag level, sends those that pass to the Android info log,
 * and also appends a timestamped line to a file once one is set; the setters change the static
 * state that d() reads.
 */
package com.obtebex.naviginesdk;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Logger
{
    private static int mLogLevel = 1;
    private static String mLogFile = null;

    private static Map<String, Integer> mTagMap = new TreeMap<String, Integer>();

    static void d(final String tag, int level, String message)
    {
        int logLevel = mLogLevel;
        // A per-tag level replaces the global one: with global 1 and the tag set to 3, a level-2
        // message passes.
        if (mTagMap.containsKey(tag)) logLevel = mTagMap.get(tag);

        // Level 0 or below never logs, so setting a level of 0 silences that scope.
        if (level <= 0 || level > logLevel) return;

        Log.i(tag, message);
        
        if (mLogFile != null)
        {
            long timeNow = System.currentTimeMillis();
            String formatMsg = String.format(Locale.ENGLISH, "[%s - %s]: %s\n",
                ObtebexSDK.timeToString(timeNow), tag, message);
            ObtebexSDK.logMessage(mLogFile, formatMsg, true);
        }
    }

    static int getLogLevel()
    {
        return mLogLevel;
    }
    
    static void setLogLevel(int level)
    {
        mLogLevel = Math.max(level, 0);
    }

    static void setLogLevel(final String tag, int level)
    {
        mTagMap.put(tag, new Integer(Math.max(level, 0)));
    }

    static void setLogFile(final String logFile)
    {
        mLogFile = logFile;
    }
}
