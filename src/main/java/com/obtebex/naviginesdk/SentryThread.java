package com.obtebex.naviginesdk;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends the crash files that SentryExceptionHandler writes to the server, the oldest first, and
 * deletes each once the server has taken it. Starts itself; runs until terminate().
 */
public class SentryThread extends Thread
{
    public static final String TAG = "ObtebexSDK.SentryThread";

    private final String mCrashDir;
    private volatile boolean mTerminated = false;
    private int mLoader = 0;
    private File mFile = null;

    public SentryThread(String crashDir)
    {
        mCrashDir = crashDir;
        setDaemon(true);
        start();
    }

    public void terminate()
    {
        mTerminated = true;
        interrupt();
    }

    @Override
    public void run()
    {
        while (!mTerminated)
        {
            try
            {
                if (mLoader == 0)
                    sendOldest();
                else
                    checkSending();
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, "Sending crash failed: " + e);
            }

            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
        }

        if (mLoader > 0)
            ObtebexSDK.stopLoader(mLoader);
    }

    private void sendOldest() throws Exception
    {
        File[] files = (mCrashDir == null) ? null : new File(mCrashDir).listFiles();
        if (files == null)
            return;

        File oldest = null;
        for (File file : files)
        {
            if (file.isFile() && (oldest == null || file.lastModified() < oldest.lastModified()))
                oldest = file;
        }
        if (oldest == null)
            return;

        byte[] data = new byte[(int)oldest.length()];
        FileInputStream in = new FileInputStream(oldest);
        int offset = 0;
        while (offset < data.length)
        {
            int n = in.read(data, offset, data.length - offset);
            if (n < 0)
                break;
            offset += n;
        }
        in.close();

        Map<String, String> params = new TreeMap<String, String>();
        params.put("crash", new String(data, 0, offset, "UTF-8"));
        params.put("fileName", oldest.getName());
        params.put("deviceId", ObtebexSDK.getDeviceId());
        params.put("deviceModel", ObtebexSDK.getDeviceModel());
        params.put("userHash", ObtebexSDK.getUserHash());
        params.put("buildVersion", "e44e2c64");
        params.put("buildDate", "2017-08-15");

        mFile = oldest;
        mLoader = ObtebexSDK.startUrlPoster(ObtebexSDK.getServerUrl() + "/crashes", params, null);
        Logger.d(TAG, 2, "Sending crash " + oldest.getName() + ": STARTED");
    }

    private void checkSending()
    {
        int state = ObtebexSDK.checkLoader(mLoader);
        if (state == 100)
        {
            Logger.d(TAG, 2, "Sending crash " + mFile.getName() + ": FINISHED");
            mFile.delete();
        }
        else if (state >= 0 && ObtebexSDK.getLoaderTime(mLoader) <= 30 * 1000)
        {
            return;
        }
        else
        {
            Logger.d(TAG, 1, "Sending crash " + mFile.getName() + ": FAILED, state=" + state);
        }
        ObtebexSDK.stopLoader(mLoader);
        mLoader = 0;
        mFile = null;
    }
}
