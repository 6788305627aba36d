/*
 * Drives the periodic background wake-up from alarm broadcasts: START arms the first alarm, STOP
 * cancels alarms and their PendingIntents, and WAKE checks the enabled flag and a UTC hour
 * timetable before running the work. On Android 8.0 and later each alarm fires once, so WAKE
 * re-arms the next one and runs the work as job 1 in ObtebexJobService. Earlier versions use one
 * repeating alarm and start ObtebexService. Request code 0 with FLAG_UPDATE_CURRENT means
 * re-arming replaces the earlier alarm instead of adding one.
 */
package com.obtebex.naviginesdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ObtebexReceiver extends BroadcastReceiver
{
	public static final String	TAG = "OBTEBEX_SDK.ObtebexReceiver";

	public void onReceive(Context context, Intent intent)
	{
		final String    action           = intent.getAction();
		final boolean   enabled          = ObtebexSDK.getParameter(context, "obtebex_service_enabled", Default.OBTEBEX_SERVICE_ENABLED);
		final String    timetable        = ObtebexSDK.getParameter(context, "obtebex_service_timetable", Default.OBTEBEX_SERVICE_TIMETABLE);
		long interval = ObtebexSDK.getParameter(context, "obtebex_service_wakeup_interval", Default.OBTEBEX_SERVICE_WAKEUP_INTERVAL);
		// Floor of 60 seconds: a stored 30 becomes 60.
		interval = Math.max(interval, 60L);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    // On Android 8.0 and later the job interval replaces the value above and is floored at
		    // 900 seconds, so a stored 600 becomes 900.
		    interval = ObtebexSDK.getParameter(context, "obtebex_job_service_wakeup_interval", Default.OBTEBEX_JOB_SERVICE_WAKEUP_TIME);
		    interval = Math.max(interval, 900L);
        }
		final int debugLevel             = ObtebexSDK.getParameter(context, "debug_level", 0);

		// Applied before the first log call so this receiver already logs at the configured level.
		Logger.setLogLevel(debugLevel);
		Logger.d(TAG, 2, "Received " + action);

		// A null action throws from equals inside this try and, like any other failure, is only
		// logged, so nothing propagates out of onReceive.
		try {
			if (action.equals("com.obtebex.naviginesdk.ObtebexService.SERVICE_START")) {
				if (!enabled) {
					Logger.d(TAG, 2, "ObtebexService will not be started!");
					return;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Logger.d(TAG, 2, "ObtebexService will be waked up every " + interval + " secs!");
					Intent wakeUpIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");

					// The explicit class must also appear in the STOP and WAKE intents so their
					// PendingIntents match this one.
					wakeUpIntent.setClass(context, ObtebexReceiver.class);

					PendingIntent wakeUpPendingIntent = PendingIntent.getBroadcast(context, 0, wakeUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					if (alarmManager != null) {
						// One-shot alarm that may fire in Doze, at least 15 minutes from now given
						// the 900-second floor.
						alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000l * interval, wakeUpPendingIntent);
					}
				} else {
					Logger.d(TAG, 2, "ObtebexService will be waked up every " + interval + " secs!");
					PendingIntent wakeUpPendingIntent = PendingIntent.getBroadcast(
							context, 0, new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE"), PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					if (alarmManager != null) {
						// First wake-up 5 seconds from now, then every interval seconds until STOP
						// cancels it; WAKE never re-arms on this path.
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, 1000l * interval, wakeUpPendingIntent);
					}
				}
			} else if (action.equals("com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP")) {
				Logger.d(TAG, 2, "ObtebexService will be stopped!");
				Intent startIntent	= new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
				Intent wakeUpIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");

				// The intents must equal the scheduled ones, class included, for the cancels below
				// to hit the armed alarms.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startIntent.setClass(context, ObtebexReceiver.class);
					wakeUpIntent.setClass(context, ObtebexReceiver.class);
				}

				PendingIntent startPendingIntent	= PendingIntent.getBroadcast(context, 0, startIntent,	PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent wakeUpPendingIntent	= PendingIntent.getBroadcast(context, 0, wakeUpIntent,	PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager  alarmManager			= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				if (alarmManager != null) {
					alarmManager.cancel(startPendingIntent);
					alarmManager.cancel(wakeUpPendingIntent);
				}
				// Cancelling the PendingIntents themselves removes them, so a later FLAG_NO_CREATE
				// lookup of the same intent returns null.
				startPendingIntent.cancel();
				wakeUpPendingIntent.cancel();
			} else if (action.equals("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE")) {
				if (!enabled) {
					Logger.d(TAG, 2, "ObtebexService will not be waked up (obtebex_service_enabled=false)!");
					return;
				}

				long now = System.currentTimeMillis() / 1000;
				// Hour of the UTC day: 90000 s gives 90000 % 86400 = 3600, so hour 1.
				int hour = (int)((now % 86400) / 3600);
				
				// The length check comes first so charAt never reads past the string.
				if (timetable.length() != 24 || timetable.charAt(hour) != '+') {
					Logger.d(TAG, 2, "ObtebexService will not be waked up (timetable " + timetable+ ")!");
					// Without this the one-shot chain would end while the hour is blocked; earlier
					// versions keep their repeating alarm.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Intent nextWakeUpIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");
						nextWakeUpIntent.setClass(context, ObtebexReceiver.class);
						PendingIntent nextWakeUpPendingIntent = PendingIntent.getBroadcast(context, 0, nextWakeUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager nextAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						if (nextAlarmManager != null) {
							nextAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000l * interval, nextWakeUpPendingIntent);
						}
					}
					return;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

					// Any pending job 1 is removed before job 1 is scheduled
					// again.
					jobScheduler.cancel(1);

					// The override deadline is twice the interval: with 900 seconds the job runs
					// within 1,800,000 ms even if the network constraint is unmet.
					JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(context, ObtebexJobService.class.getName()))
							.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
							.setMinimumLatency(0)
							.setOverrideDeadline(interval * 1000L * 2)
							.build();

					jobScheduler.schedule(jobInfo);

					Intent wakeUpIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");

					wakeUpIntent.setClass(context, ObtebexReceiver.class);

					PendingIntent wakeUpPendingIntent = PendingIntent.getBroadcast(context, 0, wakeUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					if (alarmManager != null) {
						// Arms the next WAKE one interval from now.
						alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000l * interval, wakeUpPendingIntent);
					}
				} else {
					// Before Android 8.0 the wake-up runs in ObtebexService.
					context.startService(new Intent(context, ObtebexService.class));
				}
			}
		} catch (Throwable e) {
			Logger.d(TAG, 1, Log.getStackTraceString(e));
		}
	}
}
