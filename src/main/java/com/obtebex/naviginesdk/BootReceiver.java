package com.obtebex.naviginesdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* NOTE: For this receiver to start the service,
 * "obtebex_service_enabled" parameter must be set to true.
 * 
 * On boot or package replacement the receiver will schedule
 * the ObtebexService start broadcast in 60 secs.
 */
public class BootReceiver extends BroadcastReceiver
{
    public static final String TAG = "OBTEBEX_SDK.BootReceiver";
    
    /**
     * Only boot completion and package replacement are acted on, and both schedule the same
     * one-shot alarm. Any other action is logged and ignored.
     */
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        boolean serviceEnabled = ObtebexSDK.getParameter(context, "obtebex_service_enabled", false);
        Logger.d(TAG, 2, "Received " + action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            if (serviceEnabled) {
                Logger.d(TAG, 2, "ObtebexService will be started in 60 seconds!");
                // We'll start ObtebexService in 60 secs
                Intent nextIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
                // The START action and request code 0 must match what ObtebexReceiver cancels and
                // what ObtebexService.isStarted looks up. FLAG_UPDATE_CURRENT reuses an existing
                // pending intent instead of adding a second.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    long interval = 60 * 1000; // 60 sec.
                    // RTC_WAKEUP fires even while the device sleeps. This alarm is one-shot,
                    // firing once at now + 60000 ms.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
                }
            } else {
                Logger.d(TAG, 2, "ObtebexService will not be started!");
            }
        }
    };
};
