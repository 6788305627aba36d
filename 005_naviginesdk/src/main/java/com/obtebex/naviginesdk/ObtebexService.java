package com.obtebex.naviginesdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * ObtebexService initializes ObtebexSDK in the background (if nobody else did it)
 * and keeps it running until the wakeup timeout expires or the service is stopped.
 */
public class ObtebexService extends IntentService
{
    public static final String TAG = "OBTEBEX_SDK.ObtebexService";
    private static boolean mStarted = false;
    
    private Handler mHandler = null;
    
    // Check if start or wake broadcasts of ObtebexService are pending
    public static boolean isStarted(Context context)
    {
        // The intents differ only by action. With FLAG_NO_CREATE, getBroadcast returns null
        // instead of creating one, so this is true only while a matching PendingIntent with
        // request code 0 already exists.
        Intent intent1 = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
        Intent intent2 = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");
        return ((PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_NO_CREATE) != null) || 
               (PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_NO_CREATE) != null));
    }
    
    /** 
     * Check if service is still running
     */
    public static boolean isWakeUp(Context context)
    {
        // Reads the static flag only; the context argument is not used.
        return mStarted;
    }
    
    /**
     * Start ObtebexService
     */
    public static void startService(Context context)
    {
        Intent intent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
        // Only sends a broadcast with the start action; nothing is started directly here.
        context.sendBroadcast(intent);
    }
    
    /**
     * Stop ObtebexService
     */
    public static void stopService(Context context)
    {
        Intent intent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP");
        context.sendBroadcast(intent);
        // Clearing the flag makes a running onHandleIntent loop exit within about one second.
        mStarted = false;
    }
    
    /**
     * Basic constructor, just forwards arguments to IntentService
     */
    public ObtebexService()
    {
        super("ObtebexService");
        mHandler = new Handler();
    }
    
    /**
     * Basic startup handler (just marks service as started)
     */
    @Override
    public void onCreate()
    {
        Logger.d(TAG, 2, "ObtebexService: created at " + ObtebexSDK.timeToString(
                    System.currentTimeMillis()));
        // A stopService call made before this point is overwritten here.
        mStarted = true;
        super.onCreate();
    }
    
    /**
     * Basic shutdown handler (just marks service as not started)
     */
    @Override
    public void onDestroy()
    {
        Logger.d(TAG, 2, "ObtebexService: destroyed at " + ObtebexSDK.timeToString(
                    System.currentTimeMillis()));
        mStarted = false;
        super.onDestroy();
    }
    
    /**
     * Basic IntentService work handler
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        NavigationThread navigation = ObtebexSDK.getNavigation();
        // An SDK started elsewhere is left alone: no location load, no mode change, no wait and no
        // finish.
        if (navigation != null && navigation.isAlive())
        {
            // SDK is already running, no need to load it
            Logger.d(TAG, 2, "ObtebexSDK is already initialized by someone, exiting...");
            return;
        }
        
        // navigation is read again after initialize, because the earlier value was null or a dead
        // thread. Either failure ends the work without changing mStarted.
        if (!ObtebexSDK.initialize(this, null, null) || (navigation = ObtebexSDK.getNavigation()) == null)
        {
            Logger.d(TAG, 1, "ObtebexSDK couldn't be loaded, exiting...");
            return;
        }
        
        String  userHash           = ObtebexSDK.getUserHash();
        String  serverURL          = ObtebexSDK.getServerUrl();
        String  locationName       = ObtebexSDK.getParameter(this, "location", null);
        // Wakeup timeout in seconds, 10 when the parameter is not set.
        int     timeout            = ObtebexSDK.getParameter(this, "obtebex_service_wakeup_timeout", 10);
        
        if (locationName != null)
            navigation.loadLocation(locationName);
        navigation.setMode(4);
        
        long timeStart   = ObtebexSDK.currentTimeMillis();
        // Seconds to milliseconds. The default 10 gives timeStop = timeStart + 10000.
        long timeStop    = timeStart + timeout * 1000;
        long timeNow     = timeStart;
        
        try {
            // Polls once per second, so the service can stay up to one second past the timeout or
            // a stop request.
            for (; mStarted && (timeNow < timeStop); timeNow = ObtebexSDK.currentTimeMillis())
                ObtebexSDK.sleep(1000);
            
            Logger.d(TAG, 1, "ObtebexService: done");
            // finish is skipped if the wait loop throws.
            ObtebexSDK.finish();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, "ObtebexService caught unhandled exception!");
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
        
        // Cleared on both normal and exceptional exit, so isWakeUp then reports false.
        mStarted = false;
        return;
    }
}
