package com.obtebex.naviginesdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * Obtebex receiver is a helpful class to handle ObtebexSDK start/stop alarms (ObtebexService).
 * 
 * This receiver is meant to be used in case when an application starts ObtebexService
 * using {@link ObtebexService#startService(Context)} and {@link ObtebexService#stopService(Context)} methods.
 * In this case ObtebexReceiver can be used in some cases:
 * 
 * 1) Once obtebex service was started using {@link ObtebexService#startService(Context)} method, it sends
 *    a broadcast "com.obtebex.naviginesdk.ObtebexService.SERVICE_START" which will be received by ObtebexReceiver.
 *    In this case "com.obtebex.naviginesdk.ObtebexService.SERVICE_START" trigger must be added to AndroidManifest.xml:
 * 
 *         ...
 *         <receiver android:name="com.obtebex.naviginesdk.ObtebexReceiver">
 *             ...
 *             <intent-filter>
 *                 <action android:name="com.obtebex.naviginesdk.ObtebexService.SERVICE_START"/>
 *             </intent-filter>
 *         </receiver>
 *         ...
 *         
 * 2) Once obtebex service was stopped using {@link ObtebexService#stopService(Context)} method, it sends
 *    a broadcast "com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP" which will be received by ObtebexReceiver.
 *    In this case "com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP" trigger must be added to AndroidManifest.xml:
 * 
 *         ...
 *         <receiver android:name="com.obtebex.naviginesdk.ObtebexReceiver">
 *             ...
 *             <intent-filter>
 *                 <action android:name="com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP"/>
 *             </intent-filter>
 *         </receiver>
 *         ...
 * 
 * 3) Once obtebex service was started (by a ObtebexReceiver), a repeating alarm broadcasts
 *    "com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE" which will be received by ObtebexReceiver.
 *    In this case "com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE" trigger must be added to AndroidManifest.xml:
 * 
 *         ...
 *         <receiver android:name="com.obtebex.naviginesdk.ObtebexReceiver">
 *             ...
 *             <intent-filter>
 *                 <action android:name="com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE"/>
 *             </intent-filter>
 *         </receiver>
 *         ...
 *         
 */
public class ObtebexReceiver extends BroadcastReceiver
{
    public static final String TAG = "OBTEBEX_SDK.ObtebexReceiver";
    
    /**
     * Handles only the START, STOP and WAKE actions; others are logged and ignored. The enabled
     * flag and interval are read again on every broadcast.
     */
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        boolean serviceEnabled = ObtebexSDK.getParameter(context, "obtebex_service_enabled", false);
        long serviceWakeUp = ObtebexSDK.getParameter(context, "obtebex_service_wakeup_interval", Default.OBTEBEX_SERVICE_WAKEUP_INTERVAL);
        // The wakeup interval is clamped to at least 60 s. A configured 30 becomes 60, while 120
        // stays 120.
        serviceWakeUp = Math.max(serviceWakeUp, 60);
        Logger.d(TAG, 2, "Received " + action);
        if (action.equals("com.obtebex.naviginesdk.ObtebexService.SERVICE_START")) {
            if (serviceEnabled) {
                Logger.d(TAG, 2, "ObtebexService will be waked up every " + serviceWakeUp + " secs!");
                // We'll wake up ObtebexService every "wakeup_interval" secs

                Intent nextIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");
                // Request code 0 and the WAKE action must match the intents rebuilt at STOP and in
                // ObtebexService.isStarted, or cancelling would miss this alarm.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // The first wakeup comes 5 s after START, then every serviceWakeUp * 1000 ms
                    // (60 gives 60000 ms). On newer platforms the system may shift repeating
                    // alarms.
                    long interval = 5 * 1000; // 5 sec.
                    long timeout  = serviceWakeUp * 1000; // "wakeup_interval" secs
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, timeout, pi);
                }
            } else {
                Logger.d(TAG, 2, "ObtebexService will not be started!");
            }
        } else if (action.equals("com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP")) {
            Logger.d(TAG, 2, "ObtebexService will be stopped!");
            // We'll stop all pending intents

            PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START"), PendingIntent.FLAG_UPDATE_CURRENT);
            // These rebuild the same action and request code 0 used when scheduling, so they
            // resolve to the existing pending intents rather than new ones.
            PendingIntent wakePendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE"), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Without an AlarmManager the alarms are not cancelled, but the pending intents below
            // are still cancelled.
            if (alarmManager != null) {
                alarmManager.cancel(startPendingIntent);
                alarmManager.cancel(wakePendingIntent);
            }
            // Cancelling the pending intents themselves makes isStarted, which looks them up with
            // FLAG_NO_CREATE, report false.
            startPendingIntent.cancel();
            wakePendingIntent.cancel();
        } else if (action.equals("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE")) {
            // When the flag is off the repeating alarm keeps firing, but the service is not
            // started.
            if (serviceEnabled) {
                Intent nextIntent = new Intent(context, ObtebexService.class);
                context.startService(nextIntent);
            } else {
                Logger.d(TAG, 2, "ObtebexService will not be waked up!");
            }
        }
    };
};
