/*
 * Runs the scheduled wake-up on Android 8.0 and later. onStartJob hands the work to JobTask.
 * JobTask initializes the SDK unless a live navigation thread already exists, switches it to
 * economic mode and keeps it running for up to the wake-up timeout. It then finishes the SDK and
 * calls jobFinished. The static mStarted flag is shared by the lifecycle methods, stopService and
 * the task, and clearing it ends the wait within about a second. startService and stopService only
 * send START and STOP broadcasts to ObtebexReceiver, which owns the alarms.
 */
package com.obtebex.naviginesdk;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class ObtebexJobService  extends JobService{
    public static final String TAG = "OBTEBEX_SDK.ObtebexJobService";
    /**
     * Volatile because the background task polls it while other threads write it.
     */
    private static volatile boolean mStarted = true;

    /**
     * Checks if Obtebex service has been started.
     *
     * @param context - current context
     * @return true if Obtebex service has been started
     */
    public static boolean isStarted(Context context)
    {
        Intent startIntent  = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
        Intent wakeIntent  = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");
        // With FLAG_NO_CREATE this returns null when no matching PendingIntent exists, so the
        // check never creates one. Request code 0 and the implicit intents match those that
        // ObtebexService, ObtebexReceiver and BootReceiver schedule.
        PendingIntent pendingStartIntent = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_NO_CREATE);
        PendingIntent pendingWakeIntent = PendingIntent.getBroadcast(context, 0, wakeIntent, PendingIntent.FLAG_NO_CREATE);
        return (pendingStartIntent != null || pendingWakeIntent != null);
    }

    /**
     * Checks if Obtebex service is awake.
     *
     * @param context - current context
     * @return true if Obtebex service is loaded and not finished
     */
    public static boolean isWakeUp(Context context) { return mStarted; }

    /**
     * Starts Obtebex service.
     *
     * @param context - current context
     */
    public static void startService(Context context)
    {
        Intent startIntent  = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
        // An explicit class makes the broadcast reach ObtebexReceiver on Android 8.0 and later,
        // where manifest receivers generally don't get implicit broadcasts.
        startIntent.setClass(context, ObtebexReceiver.class);
        context.sendBroadcast(startIntent);
    }

    /**
     * Stops Obtebex service, cancels all scheduled tasks.
     *
     * @param context - current context
     */
    public static void stopService(Context context)
    {
        Intent stopIntent   = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP");
        stopIntent.setClass(context, ObtebexReceiver.class);
        context.sendBroadcast(stopIntent);
        // Clearing the flag ends a running JobTask wait loop at its next one-second check.
        mStarted = false;
    }

    @Override
    public void onCreate()
    {
        Logger.d(TAG, 2, "ObtebexJobService: created at " +
                ObtebexSDK.timeToString(System.currentTimeMillis()));
        mStarted = true;
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        Logger.d(TAG, 2, "ObtebexJobService: destroyed at " +
                ObtebexSDK.timeToString(System.currentTimeMillis()));
        mStarted = false;
        super.onDestroy();
    }

    /**
     * A static nested class keeps only the explicit service and job references it needs to report
     * completion.
     */
    static private class JobTask extends AsyncTask<JobParameters, Void, Void> {
        private final JobService mService;
        private JobParameters mJob;
        public JobTask(JobService service, JobParameters job) {
            super();
            mService = service;
            mJob = job;
        }

        @Override
        protected Void doInBackground(JobParameters... params) {
            NavigationThread thread = ObtebexSDK.getNavigation();
            // A live thread means the SDK already runs elsewhere; the task leaves it alone, and
            // onPostExecute still reports the job finished.
            if (thread != null && thread.isAlive()) {
                Logger.d(TAG, 2, "ObtebexSDK is already initialized by someone, exiting...");
                return null;
            }
            if (!ObtebexSDK.initialize(mService, null, null)) {
                Logger.d(TAG, 1, "ObtebexSDK couldn't be loaded, exiting...");
                return null;
            }
            thread = ObtebexSDK.getNavigation();
            if (thread == null) {
                Logger.d(TAG, 1, "ObtebexSDK couldn't be loaded, exiting...");
                return null;
            }
            // Marks the SDK as service-run; at the end the SDK is finished only if this flag is
            // still set.
            ObtebexSDK.setServiceEnabled(true);
            ObtebexSDK.getUserHash();
            ObtebexSDK.getServerUrl();
            String location = ObtebexSDK.getParameter(mService, "location_file", (String)null);
            int wakeUpTimeout = ObtebexSDK.getParameter(mService, "obtebex_service_wakeup_timeout",
                    Default.OBTEBEX_SERVICE_WAKEUP_TIMEOUT);

            if (location != null) {
                thread.loadLocation(location);
            }
            // economic mode
            thread.setMode(NavigationThread.MODE_ECONOMIC);


            long now = ObtebexSDK.currentTimeMillis();
            // The default timeout of 10 seconds gives finishTime = now + 10,000 ms.
            long finishTime = now + wakeUpTimeout * 1000;

            try {
                // Polls once per second, so the run ends at the timeout or about a second after
                // mStarted is cleared.
                while (mStarted && now < finishTime) {
                    ObtebexSDK.sleep(1000);
                    now = ObtebexSDK.currentTimeMillis();
                }
                Logger.d(TAG, 1, "ObtebexJobService: done");

                if (ObtebexSDK.isServiceEnabled()) {
                    ObtebexSDK.finish();
                }
            } catch (Throwable e) {
                Logger.d(TAG, 1, "ObtebexJobService caught unhandled exception!");
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
            // Cleared after a full run, including one that threw, so isWakeUp then reports false.
            mStarted = false;
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // false asks for no reschedule. The next run comes from the alarm set by
            // ObtebexReceiver.
            mService.jobFinished(mJob, false);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new JobTask(this, params).execute();
        // true tells JobScheduler the work continues on the background thread; the job stays
        // active until onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks JobScheduler to reschedule the job if the system stops it early.
        return true;
    }
}
