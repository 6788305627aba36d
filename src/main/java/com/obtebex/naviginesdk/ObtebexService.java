package com.obtebex.naviginesdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/** 
 * A wrapper class for a {@link IntentService}. This service provides a way
 * of using Obtebex SDK in background mode. 
 * 
 * The basic idea is:
 * 
 *       ...
 *       ObtebexService.startService(context); // broadcasts ObtebexService.SERVICE_START
 *       ...
 * 
 * A corresponding trigger must be added to AndroidManifest.xml:
 *        
 *        ...
 *        <receiver android:name="com.obtebex.naviginesdk.ObtebexReceiver">
 *            ...
 *            <intent-filter>
 *                <action android:name="com.obtebex.naviginesdk.ObtebexService.SERVICE_START"/>
 *            </intent-filter>
 *        </receiver>
 *        ...
 *        
 * The status of the service can be accessed via {@link ObtebexService#isStarted(Context)} method:
 *        
 *        ...
 *        boolean started = ObtebexService.isStarted(context); // Checks if ObtebexService was started
 *        ...
 *        
 * The NavigationThread can be accessed via ObtebexSDK.getNavigation() method.        
 *              
 * Under the hood the service is started by pending intents which broadcast
 * "com.obtebex.naviginesdk.ObtebexService.SERVICE_START" and "com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE"
 * (the latter on repetitive basis) in order to (re)activate it. 
 * 
 * ObtebexService can be stopped by the call of {@link ObtebexService#stopService(Context)} method. After the call
 * it broadcasts an intent "com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP". A corresponding trigger
 * must be added to AndroidManifest.xml:
 * 
 *        ...
 *        <receiver android:name="com.obtebex.naviginesdk.ObtebexReceiver">
 *            ...
 *            <intent-filter>
 *                <action android:name="com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP"/>
 *            </intent-filter>
 *        </receiver>
 *        ...
 * 
 * List of parameters for customizing ObtebexService behavior:
 *      
 * Parameter name                         | Default value | Description
 * ---------------------------------------|---------------|--------------------------------------------------------------------------------
 * obtebex_service_wakeup_interval       | 60            | Repetitive wakeup interval (secs)
 * obtebex_service_wakeup_timeout        | 10            | ObtebexService timeout on each wakeup (secs)
 * 
 */
public class ObtebexService extends IntentService
{
    public static final String TAG = "OBTEBEX_SDK.ObtebexService";
    /**
     * Static flag shared by all instances and static callers. onCreate sets it and onDestroy,
     * stopService and the end of each handled intent clear it. The wait loop polls it.
     */
    private static volatile boolean mStarted = false;
    private Handler mHandler = null;
    
    /** Checks if service was started or stopped */
    public static boolean isStarted(Context context)
    {
        // Started means a START or WAKE pending intent with request code 0 still exists.
        // FLAG_NO_CREATE only looks one up and never creates it.
        Intent startIntent  = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
        Intent wakeIntent  = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");
        return (
            PendingIntent.getBroadcast(context, 0, startIntent,  PendingIntent.FLAG_NO_CREATE) != null ||
            PendingIntent.getBroadcast(context, 0, wakeIntent,  PendingIntent.FLAG_NO_CREATE) != null);
    }
    
    /** Checks if service is currently waked up */
    public static boolean isWakeUp(Context context)
    {
        // Reports only the static flag; the context is not used.
        return mStarted;
    }
    
    /** Starts this service */
    public static void startService(Context context) 
    {
        Intent nextIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
        context.sendBroadcast(nextIntent);
    }
    
    /** Stops this service */
    public static void stopService(Context context) 
    {
        Intent nextIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP");
        context.sendBroadcast(nextIntent);
        // Clearing the flag makes a running wait loop in onHandleIntent end within about one
        // second.
        mStarted = false;
    }
    
    public ObtebexService() 
    {
        super("ObtebexService");
        mHandler = new Handler();
    }

    @Override
    public void onCreate()
    {
        Logger.d(TAG, 2, "ObtebexService: created at " + ObtebexSDK.timeToString(System.currentTimeMillis()));
        mStarted = true;
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        Logger.d(TAG, 2, "ObtebexService: destroyed at " + ObtebexSDK.timeToString(System.currentTimeMillis()));
        mStarted = false;
        super.onDestroy();
    }
    
    /**
     * IntentService runs each delivered intent in turn on one worker thread, so a wakeup arriving
     * during a wait queues behind it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        NavigationThread navigation = ObtebexSDK.getNavigation();
        // If a live navigation thread already exists, the service leaves it alone and returns
        // without waiting.
        if (navigation != null && navigation.isAlive()) {
            Logger.d(TAG, 2, "ObtebexSDK is already initialized by someone, exiting...");
        } else if (!ObtebexSDK.initialize(this, null, null) || (navigation = ObtebexSDK.getNavigation()) == null) {
            Logger.d(TAG, 1, "ObtebexSDK couldn't be loaded, exiting...");
        } else {
            ObtebexSDK.getUserHash();
            ObtebexSDK.getServerUrl();
            ObtebexSDK.getParameter(this, "location_file", null);
            ObtebexSDK.getParameter(this, "location_name", null);
            ObtebexSDK.getParameter(this, "location_id",   0);
            int wakeUpTimeout   = ObtebexSDK.getParameter(this, "obtebex_service_wakeup_timeout", Default.OBTEBEX_SERVICE_WAKEUP_TIMEOUT);
             
            navigation.setMode(NavigationThread.MODE_ECONOMIC);

            // Saving current time            
            final long timeNow  = ObtebexSDK.currentTimeMillis();
            // Timeout is in seconds and defaults to 10, so timeNow + 10000 ms.
            final long timeStop = timeNow + wakeUpTimeout * 1000;
            try
            {
                // Staying here for wakeup_timeout secs
                for (long timeNow2 = timeNow; mStarted && timeNow2 < timeStop; timeNow2 = ObtebexSDK.currentTimeMillis())
                {
                    // Polls once per second, so the wait can overrun timeStop by up to a second
                    // and reacts to stopService with the same delay.
                    ObtebexSDK.sleep(1000);
                }
                Logger.d(TAG, 1, "ObtebexService: done");
                // Runs only after a normal wait. A throw skips finish and is only logged.
                ObtebexSDK.finish();
            }
            catch (Throwable error)
            {
                Logger.d(TAG, 1, "ObtebexService caught unhandled exception!");
                Logger.d(TAG, 1, Log.getStackTraceString(error));
            }
            // Cleared after every handled intent, so isWakeUp is false between wakeups even before
            // onDestroy.
            mStarted = false;
        }
    }
};
