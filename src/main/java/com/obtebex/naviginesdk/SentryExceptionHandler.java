package com.obtebex.naviginesdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Uncaught-exception handler: writes the crash (time, thread, stack trace) into a file of the
 * crash folder, which SentryThread sends to the server, then hands on to the handler it replaced.
 */
public class SentryExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final String mCrashDir;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public SentryExceptionHandler(String crashDir)
    {
        mCrashDir = crashDir;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Replacing one of ours must not chain them: one crash would then write one file per link
        if (previous instanceof SentryExceptionHandler)
            previous = ((SentryExceptionHandler)previous).mPrevious;
        mPrevious = previous;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        try
        {
            if (mCrashDir != null)
            {
                File dir = new File(mCrashDir);
                dir.mkdirs();

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                long time = System.currentTimeMillis();

                StringWriter text = new StringWriter();
                PrintWriter writer = new PrintWriter(text);
                writer.println("Time: " + format.format(new Date(time)) + " UTC");
                writer.println("Thread: " + t.getName());
                e.printStackTrace(writer);
                writer.flush();

                File file = new File(dir, "crash-" + time + "-" + t.getId() + ".txt");
                FileOutputStream out = new FileOutputStream(file);
                out.write(text.toString().getBytes("UTF-8"));
                out.close();
            }
        }
        catch (Throwable ignored)
        {
        }

        if (mPrevious != null)
            mPrevious.uncaughtException(t, e);
    }
}
