/*
 * Runs a background loop that, once a second, reads SDK settings, keeps a location archive, an
 * actions.xml file and a remote config fresh through polled loaders, and switches the navigation
 * engine between mode 1 and modes 3 to 5 on timers. onCreate registers a repeating one-minute
 * alarm that starts the service, and takes the engine, home dir and identity from ObtebexSDK.
 * onHandleIntent then drives every update method from its loop until requestToStop sets the static
 * stop flag. Beacon scan results are grouped, averaged and broadcast, then matched against parsed
 * actions to broadcast throttled notifications. Static master mode decides whether this instance
 * may change the engine's mode or load archives.
 */
package com.obtebex.naviginesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObtebexService extends IntentService
{
    private static final String   TAG = "OBTEBEX_SDK.ObtebexService";
    
    private final static String   DEFAULT_SERVER_URL     = "https://api.obtebex.com";
    private final static String   DEFAULT_USER_HASH      = "";
    /**
     * All timeouts in this class are in seconds, because every comparison uses
     * ObtebexSDK.currentTimeMillis() / 1000.
     */
    private final static int      DEFAULT_UPDATE_TIMEOUT = 300;  // 5 minutes
    private final static int      RESTART_TIMEOUT        = 10;   // 10 seconds
    private final static int      NOTIFICATION_TIMEOUT   = 30;   // 30 seconds
    /**
     * The location loader measures this from its last progress change, so a download that keeps
     * advancing is never cut off. The actions and config loaders measure it from their start.
     */
    private final static int      LOADER_TIMEOUT         = 30;   // 30 seconds
    
    public static boolean         SHOW_TOASTS            = false; // Should display toast messages for debugging?
    public static boolean         NAVIGATION_LOG_ENABLED = false; // Records navigation log in xml files
    /**
     * Level 1 adds error stack traces, level 2 adds mode and loader state changes, and level 3
     * adds per-tick loader progress and countdowns.
     */
    public static int             DEBUG_LEVEL            = 2;     // 0 => no debug; greater number => more debugging
    
    /**
     * Set true in onCreate and false in onDestroy and at the end of onHandleIntent. isStarted and
     * requestToStop read it under the class lock.
     */
    private static boolean        mStarted    = false;
    /**
     * Volatile because requestToStop may run on any thread while the worker loop reads the flag
     * every second. onCreate resets it, so a stop request only lasts until the service is created
     * again.
     */
    private static volatile boolean mStopped  = false;
    /**
     * When false, the loop still reads settings, posts beacons and runs the config and action
     * loaders. It never changes the engine mode, loads archives, starts location downloads or
     * obeys the timetable.
     */
    private static boolean        mMasterMode = true;
    
    private Timer                 mTimer      = null;
    private Handler               mHandler    = null;
    
    private String                mHomeDir     = null;
    private String                mCrashDir    = null;
    private String                mUserHash    = null;
    private String                mServerUrl   = null;
    private String                mLocationName = null;
    private int                   mLocationVersion = 0;
    private long                  mNavigationTime = 0;
    private long                  mNotificationTime = 0;
    private long                  mUploadTime = 0;
    private int                   mPacketNumber = 0;
    private int                   mBatteryLevel = 0;
    private boolean               mBluetoothEnabled = true;
    private int                   mBluetoothScanTimeout = 1000;
    private int                   mBluetoothSleepTimeout = 100;
    private int                   mConfigUpdateTimeout = DEFAULT_UPDATE_TIMEOUT;
    private int                   mActionsUpdateTimeout = DEFAULT_UPDATE_TIMEOUT;
    private int                   mLocationUpdateTimeout = DEFAULT_UPDATE_TIMEOUT;
    private int                   mNavigationModeTimeout = 10;
    private int                   mIdleModeTimeout = 30;
    /**
     * One character per hour of the day, indexed by the hour computed in onHandleIntent. A '-'
     * suspends work for that hour. Any string whose length is not exactly 24 disables the check
     * entirely.
     */
    private String                mTimeTable = "++++++++++++++++++++++++";

    /**
     * Handle of the running location download, where 0 means none is running. mLoaderState holds
     * its last reported progress, and mLoaderTime holds the second at which that progress last
     * changed.
     */
    private int                   mLoader = 0;
    private int                   mLoaderState = 0;
    private long                  mLoaderTime = 0;

    /**
     * Stays null when ObtebexSDK.initialize fails in onCreate, which makes the loop exit on its
     * first tick.
     */
    private NavigationThread      mNavigation = null;
    
    /**
     * Posted through mHandler so the toast is built on the handler's thread rather than on the
     * IntentService worker thread that runs the loop.
     */
    public class DisplayToast implements Runnable
    {
        private final Context mContext;
        String mText;
        public DisplayToast(Context context, String text) {
            mContext = context;
            mText = text;
        }
    
        public void run() {
            if (SHOW_TOASTS)
                Toast.makeText(mContext, mText, Toast.LENGTH_LONG).show();
        }
    }

    public static synchronized boolean isStarted()
    {
        return mStarted;
    }
    
    /**
     * Has no effect while the service is not started, so a request made before onCreate is
     * dropped. The loop notices a stop within about one second.
     */
    public static synchronized void requestToStop()
    {
        if (mStarted)
            mStopped = true;
    }

    /**
     * Static and unsynchronized: the loop picks up the new value on its next tick, and the value
     * applies to any later instance.
     */
    public static void setMasterMode(boolean enabled)
    {
        if (DEBUG_LEVEL >= 2) 
            Log.d(TAG, "ObtebexService: MasterMode=" + enabled);

        mMasterMode = enabled;
    }
    
    /**
     * Handler() with no argument binds to the looper of the constructing thread, which for a
     * service is the main thread, so toasts run there.
     */
    public ObtebexService()
    {
        super("ObtebexService");
        mHandler = new Handler();
        mTimer   = new Timer();
    }

    /// Pending intent to start service by timer
    private PendingIntent mPendingIntent = null;

    @Override
    public void onCreate()
    {
        if (DEBUG_LEVEL >= 2) 
            Log.d(TAG, "ObtebexService created; MasterMode=" + mMasterMode);

        mStarted = true;
        mStopped = false;

        // Initialize service starter
        Intent intent = new Intent(getApplicationContext(), ObtebexService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent that
        // restartService builds, because both intents target only this service class.
        mPendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires immediately and then every 60000 ms, waking the device.
        // IntentService queues each delivered start intent while onHandleIntent is busy, so a
        // queued intent only reruns the loop after the current run returns.
        if (alarmManager != null)
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                SystemClock.elapsedRealtime(), 60000, mPendingIntent);

        // Read user hash and server URL
        if (!ObtebexSDK.initialize(getApplicationContext(), null, null))
        {
            // On failure the navigation, home dir and identity fields stay null. The loop then
            // breaks on its first tick and cancels the alarm.
            super.onCreate();
            return;
        }
        
        mNavigation = ObtebexSDK.getNavigation();
        mHomeDir    = ObtebexSDK.getHomeDir();
        mUserHash   = ObtebexSDK.getUserHash();
        mServerUrl  = ObtebexSDK.getServerUrl();
        // Seeds the last-known location name, so that the first loop tick does not treat the
        // stored name as a change.
        mLocationName = ObtebexSDK.getSettings().getString("location_name", "");

        // Mount sentry (exception handler)
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Only clears the flag. If the loop did not exit normally, the repeating alarm stays
        // registered and starts the service again within a minute.
        Log.d(TAG, "ObtebexService destroyed");
        mStarted = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs the whole service lifetime inside one intent. The try block ensures that any
        // throwable from the loop schedules a restart instead of ending the service silently.
        mHandler.post(new DisplayToast(this, "Obtebex service: STARTED"));
    
        try
        {
            while (!mStopped)
            {
                try {
                    // An interrupt is swallowed, so the only way out of the loop is the stop flag,
                    // a missing engine, or an exception.
                    Thread.sleep(1000);
                } catch(Throwable e) {}

                if (mNavigation == null)
                    break;

                long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
                // Seconds of the day divided by 3600. For example, a time of 90000 s gives 90000 %
                // 86400 = 3600, which is hour 1, and that value indexes mTimeTable.
                int currentHour = (int)(timeNow % 86400 / 3600);

                // Retrieving user hash / server URL / location name from Settings
                SharedPreferences preferences = ObtebexSDK.getSettings();
                // Settings are reread every tick, so changes written by other code take effect
                // within a second.
                String  userHash     = preferences.getString("user_hash", "");
                String  serverUrl    = preferences.getString("server_url", DEFAULT_SERVER_URL);
                String  locationName = preferences.getString("location_name", "");
                boolean notificationsNeeded = preferences.getBoolean("notifications_enabled", false);
                // Beacon broadcasts run before the timetable check, so they continue during
                // sleeping hours.
                if (notificationsNeeded)
                    postBeacons();

                // Working time table checking
                if (mMasterMode && mTimeTable.length() == 24 && mTimeTable.charAt(currentHour) == '-')
                {
                    // Reached only in master mode with a 24-character timetable whose character at
                    // the current hour is '-'. Every step below is skipped for that tick.
                    if (DEBUG_LEVEL >= 2) 
                        Log.d(TAG, "TIMETABLE: sleeping hour=" + currentHour);
                    continue;
                }

                // User hash / server URL / location name change checking
                if (!userHash.equals(mUserHash) || !serverUrl.equals(mServerUrl) || !locationName.equals(mLocationName))
                {
                    // Re-initializes the SDK with the new identity before the cached fields are
                    // updated. This keeps the comparison above from firing again on the next tick.
                    ObtebexSDK.initialize(getApplicationContext(), userHash, serverUrl);
                    mUserHash = userHash;
                    mServerUrl = serverUrl;
                    mLocationName = locationName;
                    if (mMasterMode)
                    {
                        // Drops the current archive and returns the engine to mode 1 so that
                        // navigation restarts against the new identity or location.
                        mNavigation.cancelArchive();
                        setIdleMode();
                    }
                }

                // Everything below needs a location name, so with an empty name the loop only
                // posts beacons and watches for settings changes.
                if (mLocationName == null || mLocationName.length() == 0)
                    continue;

                // Location loader updating
                if (mMasterMode)
                    updateLocationLoader();
                // Until the engine holds a location, master mode retries loadArchive on every
                // tick, and config and action updates wait.
                Location location = mNavigation.getLocation();
                if (location == null)
                {
                    if (mMasterMode)
                        loadArchive();
                    continue;
                }

                // Config updating
                updateConfigLoader();
                // Action parsing retries every tick while mActions is null, which covers the case
                // of an actions file that did not exist yet.
                updateActionLoader();
                if (mActions == null)
                    loadActions();

                switch (mNavigation.getMode())
                {
                case 1:
                    // Mode 1 is the mode set by setIdleMode. After mIdleModeTimeout seconds in it
                    // (30 by default) the engine switches to mode 4. Math.abs makes a clock jump
                    // backwards also count as elapsed.
                    if (mMasterMode && Math.abs(timeNow - mNavigationTime) >= mIdleModeTimeout)
                        setNavigationMode();
                    break;

                case 3:
                case 4:
                case 5:
                    // After mNavigationModeTimeout seconds (10 by default) the engine returns to
                    // mode 1 whether or not a position was found. Otherwise, the first non-null
                    // device info ends navigation early.
                    if (mMasterMode && Math.abs(timeNow - mNavigationTime) >= mNavigationModeTimeout)
                    {
                        if (DEBUG_LEVEL >= 2) 
                            Log.d(TAG, "Navigation timeout => switching to IDLE mode");
                        setIdleMode();
                    }
                    else
                    {
                        // A time bound of 0 is passed, so the count covers all scan results the
                        // engine returns, not just new ones.
                        int scanResultsCount = mNavigation.getScanResults(0).size();
                        DeviceInfo device = mNavigation.getDeviceInfo();
                        int errorCode = mNavigation.getErrorCode();
                        if (DEBUG_LEVEL >= 2) 
                            Log.d(TAG, String.format(Locale.ENGLISH, "Scan results: %d  (error code %d)", scanResultsCount, errorCode));

                        if (device != null)
                        {
                            handleDevice(device);

                            if (mMasterMode)
                            {
                                if (DEBUG_LEVEL >= 2) 
                                    Log.d(TAG, "Navigation convergence => switching to IDLE mode");
                                setIdleMode();
                            }
                        }
                    }
                    break;
                }
            }
        
            // Stop service starter
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            // Reached only when the loop ends by stop request or missing engine. Cancelling here
            // prevents the one-minute alarm from starting the service again.
            if (alarmManager != null) 
                alarmManager.cancel(mPendingIntent);
        }
        catch(Throwable e) 
        {
            // Any failure inside the loop, including one from the update helpers, lands here and
            // schedules a fresh start in RESTART_TIMEOUT seconds.
            Log.e(TAG, "ObtebexService caught unhandled exception! Restarting ObtebexService!");
            if (DEBUG_LEVEL >= 1) 
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            restartService(RESTART_TIMEOUT);
        }
        mStarted = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Schedules a start in RESTART_TIMEOUT seconds so the loop resumes after the app's task is
        // swiped away.
        restartService(RESTART_TIMEOUT);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Schedules a one-shot start of this service after the given number of seconds. For example,
     * 10 gives elapsedRealtime() + 10000 ms.
     */
    void restartService(int seconds)
    {
        if (DEBUG_LEVEL >= 2) 
            Log.d(TAG, "ObtebexService will be restarted in " + seconds + " seconds!");

        Intent restartServiceIntent = new Intent(getApplicationContext(), ObtebexService.class);
        // This PendingIntent equals the one from onCreate, and AlarmManager.set replaces any alarm
        // registered with an equal PendingIntent.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 0, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000, restartServicePendingIntent);
    }
    
    /**
     * Moves the engine into mode 4, optionally logging to a new timestamped file, and restarts the
     * timer that the mode switch in onHandleIntent compares against.
     */
    private void setNavigationMode()
    {
        if (mNavigation == null || !mMasterMode)
            return;

        mHandler.post(new DisplayToast(this, "Set NAVIGATION mode"));
        if (DEBUG_LEVEL >= 2) 
            Log.d(TAG, "Set NAVIGATION mode");

        if (NAVIGATION_LOG_ENABLED)
            mNavigation.setLogFile(getLogFile());

        mNavigation.setMode(4);
        mNavigation.setBluetoothScanEnabled(true, 1000, 100);
        // The same timestamp field serves both modes, so each switch resets the countdown for the
        // next one.
        mNavigationTime = ObtebexSDK.currentTimeMillis() / 1000;
    }

    /**
     * Returns the engine to mode 1 and closes any navigation log by passing null. Like
     * setNavigationMode, it does nothing outside master mode.
     */
    private void setIdleMode()
    {
        if (mNavigation == null || !mMasterMode)
            return;

        if (DEBUG_LEVEL >= 2) 
            Log.d(TAG, "Set IDLE mode");

        mHandler.post(new DisplayToast(this, "Set IDLE mode"));
        mNavigation.setLogFile(null);
        mNavigation.setMode(1);
        mNavigationTime = ObtebexSDK.currentTimeMillis() / 1000;
    }

    /**
     * Builds a path of the form home/YYYYMMDD_HHMMSS.xml from the current UTC time. MONTH gets +1
     * because Calendar months start at 0.
     */
    private String getLogFile()
    {
        Calendar calendNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendNow.setTimeInMillis(ObtebexSDK.currentTimeMillis());
                
        return String.format(Locale.ENGLISH, "%s/%04d%02d%02d_%02d%02d%02d.xml",
            ObtebexSDK.getHomeDir(),
            calendNow.get(Calendar.YEAR), calendNow.get(Calendar.MONTH) + 1, calendNow.get(Calendar.DAY_OF_MONTH),
            calendNow.get(Calendar.HOUR_OF_DAY), calendNow.get(Calendar.MINUTE), calendNow.get(Calendar.SECOND));
    }

    /**
     * Polled once per tick in master mode, this method drives a single location download through
     * start, progress, stall timeout, success or error. Each path that ends the download resets
     * all three loader fields so the next tick can start over.
     */
    private void updateLocationLoader()
    {
        if (mNavigation == null || mLocationName == null || mLocationName.length() == 0 || !mMasterMode)
            return;

        String archiveFile = ObtebexSDK.getLocationFile(mLocationName);
        // The file timestamp marks the last successful download, since it is refreshed only when a
        // download reaches state 100.
        long creationTime = ObtebexSDK.getTimeStamp(archiveFile) / 1000;
        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        
        if (mLoader == 0)
        {
            File file = new File(archiveFile);
            // A download starts if the archive file is missing or at least mLocationUpdateTimeout
            // seconds old (300 by default).
            if (!file.exists() || Math.abs(timeNow - creationTime) >= mLocationUpdateTimeout)
            {
                if (DEBUG_LEVEL >= 2) 
                {
                    Log.d(TAG, "Location archive is too old! Starting new download...");
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s: STARTED", mLocationName));
                }
                mLoader = ObtebexSDK.startLocationLoader(mLocationName, false);
                mLoaderState = 0;
                mLoaderTime = timeNow;
            }
            else if (DEBUG_LEVEL >= 3) 
                Log.d(TAG, String.format(Locale.ENGLISH, "Location archive will be updated in %d secs...",
                    Math.max(mLocationUpdateTimeout - (timeNow - creationTime), 0)));
        }
        else
        {
            int state = ObtebexSDK.checkLoader(mLoader);
            if (DEBUG_LEVEL >= 3) 
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s: state=%d", mLocationName, state));
            
            // States 0 to 99 are treated as progress, 100 as finished, and anything else as an
            // error.
            if (state >= 0 && state <= 99)
            {
                // Only a stalled state triggers the timeout. For example, state 40 seen at second
                // 100 and still 40 at second 130 gives 30 >= LOADER_TIMEOUT, so the download is
                // stopped.
                if (mLoaderState != state)
                {
                    mLoaderState = state;
                    mLoaderTime = timeNow;
                }
                else if (Math.abs(timeNow - mLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2) 
                        Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s: TIMEOUT", mLocationName));

                    ObtebexSDK.stopLoader(mLoader);
                    mLoader = 0;
                    mLoaderState = 0;
                    mLoaderTime = 0;
                }
            }
            else if (state == 100)
            {
                ObtebexSDK.stopLoader(mLoader);
                // Refreshing the timestamp starts the next update countdown even when the
                // downloaded version turns out to be unchanged.
                ObtebexSDK.setTimeStamp(archiveFile);
                mLoader = 0;
                mLoaderState = 0;
                mLoaderTime = 0;

                // Checking new location version
                int newVersion = ObtebexSDK.getLocationVersion(mLocationName);
                // A version of 0 marks an unusable archive, so the engine keeps whatever it has
                // loaded.
                if (newVersion == 0)
                {
                    // Location version is invalid
                    if (DEBUG_LEVEL >= 2) 
                        Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s: FAILED (invalid map archive)", mLocationName));
                }
                else
                {
                    Location loc = mNavigation.getLocation();
                    int oldVersion = loc == null ? 0 : loc.version;
                    boolean modified = loc == null ? false : loc.modified;
                    // The archive is reloaded when no location is loaded, when the version
                    // differs, or when the loaded location reports modified.
                    if (newVersion == oldVersion && modified == false)
                    {
                        // Location version is old
                        if (DEBUG_LEVEL >= 2) 
                            Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s: FINISHED (old version: %d)", mLocationName, oldVersion));
                    }
                    else
                    {
                        // Location version is new => let's load the map for NavigationThread!
                        if (DEBUG_LEVEL >= 2) 
                            Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s: FINISHED (new version: %s)", mLocationName, newVersion));
                        loadArchive();
                    }
                }
            }
            else
            {
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s: FAILED (error=%d)", mLocationName, state));
                // An error state ends the download. Because the file timestamp was not refreshed,
                // an old or missing archive triggers a new attempt on the next tick.
                ObtebexSDK.stopLoader(mLoader);
                mLoader = 0;
                mLoaderState = 0;
                mLoaderTime = 0;
            }
        }
    }

    /**
     * Hands the stored archive to the engine only if its version is non-zero. Exceptions are
     * logged and swallowed so that a bad archive cannot reach the loop's restart handler.
     */
    private void loadArchive()
    {
        try {
            if (mNavigation == null || !mMasterMode)
                return;

            String archiveFile = ObtebexSDK.getLocationFile(mLocationName);
            int version = ObtebexSDK.getLocationVersion(mLocationName);
            if (version != 0)
            {
                mNavigation.loadArchive(archiveFile);
                mHandler.post(new DisplayToast(this, String.format(Locale.ENGLISH, 
                    "Obtebex service: location '%s' (ver. %s)", mLocationName, version)));
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading location %s (version: %s)", archiveFile, version));
            }
        } catch(Throwable e) {
            if (DEBUG_LEVEL >= 1) 
                Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Handle of the actions.xml download (0 when none is running) and the second at which it
     * started.
     */
    private int    mActionLoader = 0;
    private long   mActionLoaderTime = 0;

    /**
     * Keeps actions.xml at most mActionsUpdateTimeout seconds old using the same start, poll and
     * finish pattern as the location loader. It runs in both master and non-master mode.
     */
    private void updateActionLoader()
    {
        if (mNavigation == null || mLocationName == null || mLocationName.length() == 0)
            return;

        int locationId = mNavigation.getLocationId();
        // A location id of 0 means the engine has no loaded location to request actions for.
        if (locationId == 0)
            return;

        String actionFile = ObtebexSDK.getLocationDir(mLocationName) + "/actions.xml";
        // The URL is rebuilt on every call from the current server URL, location id and user hash,
        // so changes in any of them apply to the next download.
        String loadUrl = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s", mServerUrl, locationId, mUserHash);
        long creationTime = ObtebexSDK.getTimeStamp(actionFile) / 1000;
        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        
        if (mActionLoader == 0)
        {
            File file = new File(actionFile);
            if (!file.exists() || Math.abs(timeNow - creationTime) >= mActionsUpdateTimeout)
            {
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, "Loading actions.xml: STARTED");
                mActionLoader = ObtebexSDK.startUrlLoader(loadUrl, actionFile);
                mActionLoaderTime = timeNow;
            }
            else if (DEBUG_LEVEL >= 3) 
                Log.d(TAG, String.format(Locale.ENGLISH, "Actions.xml will be updated in %d secs...",
                    Math.max(mActionsUpdateTimeout - (timeNow - creationTime), 0)));
        }
        else
        {
            int state = ObtebexSDK.checkLoader(mActionLoader);
            if (DEBUG_LEVEL >= 3) 
                Log.d(TAG, "Loading actions.xml: state=" + state);
            
            if (state >= 0 && state <= 99)
            {
                // Unlike the location loader, progress does not extend the limit: any download
                // still running 30 s after it started is stopped.
                if (Math.abs(timeNow - mActionLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading actions.xml: TIMEOUT");
                    ObtebexSDK.stopLoader(mActionLoader);
                    mActionLoader = 0;
                    mActionLoaderTime = 0;
                }
            }
            else if (state == 100)
            {
                ObtebexSDK.stopLoader(mActionLoader);
                // The timestamp is refreshed only on success, so after a timeout or an error a
                // stale file is requested again on the next tick.
                ObtebexSDK.setTimeStamp(actionFile);
                mActionLoader = 0;
                mActionLoaderTime = 0;
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, "Actions.xml: FINISHED");
                
                // The new file is parsed immediately, so matching uses fresh actions without
                // waiting for mActions to become null.
                loadActions();
            }
            else
            {
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading actions.xml: FAILED (error=%d)", state));
                ObtebexSDK.stopLoader(mActionLoader);
                mActionLoader = 0;
                mActionLoaderTime = 0;
            }
        }
    }

    /**
     * Replaces mActions with a freshly parsed list whenever the file exists. If the file is
     * missing, mActions keeps its previous value, possibly null.
     */
    private void loadActions()
    {
        if (mNavigation == null || mLocationName == null || mLocationName.length() == 0)
            return;

        String actionFile = ObtebexSDK.getLocationDir(mLocationName) + "/actions.xml";
        File file = new File(actionFile);
        if (file.exists())
        {
            mActions = new ArrayList<Action>();
            Parser.parseActionsXml(actionFile, mActions);
        }
    }

    /**
     * Handle of the config request (0 when none is running) and the second at which it started.
     */
    private int    mConfigLoader = 0;
    private long   mConfigLoaderTime = 0;

    /**
     * Requests the remote config when the "config_update" timestamp is at least
     * mConfigUpdateTimeout seconds old, then rereads settings on success.
     */
    private void updateConfigLoader()
    {
        if (mNavigation == null || mUserHash == null || mServerUrl == null)
            return;

        if (mConfigUpdateTimeout == 0)
            return;

        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        long modificationTime = ObtebexSDK.getTimeStamp("config_update") / 1000;
        // The query carries the user hash as appid plus the device id, model, Wi-Fi address and
        // engine permissions. No Locale is passed to format.
        String loadUrl = String.format("%s/apps/config/get?appid=%s&deviceId=%s&model=%s&wifiAddress=%s&perm=%s&format=json&type=android",
            mServerUrl, mUserHash, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel(), ObtebexSDK.getWifiAddress(), mNavigation.getPermissions());
        
        if (mConfigLoader == 0)
        {
            if (Math.abs(timeNow - modificationTime) >= mConfigUpdateTimeout)
            {
                mConfigLoader = ObtebexSDK.startUrlLoader(loadUrl, null);
                mConfigLoaderTime = timeNow;
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, "Loading config: STARTED: " + loadUrl);
            }
        }
        else
        {
            int state = ObtebexSDK.checkLoader(mConfigLoader);
            if (DEBUG_LEVEL >= 3) 
                Log.d(TAG, "Loading config: state=" + state);
            
            if (state >= 0 && state <= 99)
            {
                if (Math.abs(timeNow - mConfigLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading config: TIMEOUT");
                    // Unlike the other loaders, timeout, success and error all refresh the
                    // timestamp, so a failed request is retried only after the full update
                    // interval.
                    ObtebexSDK.setTimeStamp("config_update");
                    ObtebexSDK.stopLoader(mConfigLoader);
                    mConfigLoader = 0;
                    mConfigLoaderTime = 0;
                }
            }
            else if (state == 100)
            {
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                try {
                    // The response body is only logged. readSettings then reads the values from
                    // the "ObtebexSettings" preferences.
                    String data = new String(ObtebexSDK.getLoaderResponse(mConfigLoader));
                    if (DEBUG_LEVEL >= 2) 
                        Log.d(TAG, "New settings:" + data);
                } catch(Throwable e) {
                    if (DEBUG_LEVEL >= 1) 
                    {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
                
                ObtebexSDK.setTimeStamp("config_update");
                ObtebexSDK.stopLoader(mConfigLoader);
                mConfigLoader = 0;
                mConfigLoaderTime = 0;
                // Runs after the loader is released, so that a re-initialization triggered by
                // readSettings never sees a config loader still marked active.
                readSettings();
            }
            else
            {
                if (DEBUG_LEVEL >= 2) 
                    Log.d(TAG, "Loading config: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("config_update");
                ObtebexSDK.stopLoader(mConfigLoader);
                mConfigLoader = 0;
                mConfigLoaderTime = 0;
            }
        }
    }

    /**
     * Snapshots the identity fields, reloads every tunable from the "ObtebexSettings" preferences,
     * and re-initializes the SDK when the user hash, server URL, location name or location version
     * changed.
     */
    private void readSettings()
    {
        // Old values (before reading new settings)
        String  userHash     = mUserHash;
        String  serverUrl    = mServerUrl;
        String  locationName = mLocationName;
        int     locationVersion = mLocationVersion;
        
        SharedPreferences sharedPref = getSharedPreferences("ObtebexSettings", Context.MODE_PRIVATE);
        mUserHash       = sharedPref.getString("user_hash", DEFAULT_USER_HASH);
        mServerUrl      = sharedPref.getString("server_url", DEFAULT_SERVER_URL);
        mLocationName   = sharedPref.getString("location_name", "");
        mLocationVersion = sharedPref.getInt("location_version", 0);
        mBluetoothEnabled = sharedPref.getBoolean("bluetooth_enabled", false);
        mBluetoothScanTimeout = sharedPref.getInt("bluetooth_scan_timeout", 1000);
        mBluetoothSleepTimeout = sharedPref.getInt("bluetooth_sleep_timeout", 100);
        mConfigUpdateTimeout = sharedPref.getInt("config_update_timeout", DEFAULT_UPDATE_TIMEOUT);
        mLocationUpdateTimeout = sharedPref.getInt("location_update_timeout", DEFAULT_UPDATE_TIMEOUT);
        mActionsUpdateTimeout= sharedPref.getInt("actions_update_timeout", DEFAULT_UPDATE_TIMEOUT);
        mNavigationModeTimeout = sharedPref.getInt("navigation_mode_timeout", 10);
        mIdleModeTimeout = sharedPref.getInt("idle_mode_timeout", 30);
        mTimeTable = sharedPref.getString("working_timetable", "++++++++++++++++++++++++");

        // Keeps the config interval within 1 to 86400 seconds. For example, a stored 0 or 100000
        // both become 86400, one day.
        if (mConfigUpdateTimeout <= 0 || mConfigUpdateTimeout > 86400)
            mConfigUpdateTimeout = 86400;

        // Checking if new user_hash or server_url or location were read from Settings
        if (!mUserHash.equals(userHash) || !mServerUrl.equals(serverUrl) || 
            !mLocationName.equals(locationName) || mLocationVersion != locationVersion)
        {
            // Passing nulls makes initialize read the identity itself. Cancelling the archive
            // forces the location to be loaded again under the new settings.
            ObtebexSDK.initialize(getApplicationContext(), null, null);
            ObtebexSDK.getNavigation().cancelArchive();
        }
    }

    /**
     * Matches BSSIDs of the form (major,minor,uuid). For example, "(12,34,ab-CD)" yields group 1 =
     * 12, group 2 = 34 and group 3 = ab-CD.
     */
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");
    /**
     * Lower time bound for the next scan-result query, in milliseconds.
     */
    private long mPostBeaconsTime = 0;

    /**
     * Reports every beacon seen since the previous call as a BEACON_DETECTED broadcast. It then
     * picks the highest-priority action that any of those beacons matches and posts at most one
     * notification per call.
     */
    private void postBeacons()
    {
        if (mNavigation == null)
            return;

        List<WScanResult> scanResults = mNavigation.getScanResults(mPostBeaconsTime);
        // One millisecond past now becomes the bound for the next query, so results returned by
        // this call are not requested again.
        mPostBeaconsTime = ObtebexSDK.currentTimeMillis() + 1;
        
        // Group beacon scan results by BSSID
        Map<String, List<WScanResult>> beacons = new TreeMap<String, List<WScanResult>>();
        // Results for one BSSID are collected together so that they can be averaged into a single
        // broadcast.
        for (int t = 0; t < scanResults.size(); t++)
        {
            WScanResult result = scanResults.get(t);
            // Only type 3 results are grouped here; all other scan results are ignored.
            if (result.type != 3)
                continue;
        
            if (!beacons.containsKey(result.BSSID))
                beacons.put(result.BSSID, new ArrayList<WScanResult>());
            beacons.get(result.BSSID).add(result);
        }

        Action activeAction = null;

        // TreeMap iterates BSSIDs in ascending string order. On equal priority the earlier
        // beacon's action is kept.
        for (Map.Entry<String, List<WScanResult>> item : beacons.entrySet())
        {
            String bssid = item.getKey();
            List<WScanResult> results = item.getValue();

            Matcher matcher = mBeaconPattern.matcher(bssid);
            if (!matcher.find()) 
                continue;

            try {
                String uuid  = new String(matcher.group(3));
                int major = Integer.parseInt(matcher.group(1));
                int minor = Integer.parseInt(matcher.group(2));
                
                float rssi = 0, dist = 0;
                for (int t = 0; t < results.size(); t++)
                {
                    dist += results.get(t).distance;
                    rssi += results.get(t).level;
                }
                // The mean of the gathered readings; for example, distances 2.0 and 4.0 give 3.0.
                // Math.max prevents division by zero.
                dist /= Math.max(results.size(), 1);
                rssi /= Math.max(results.size(), 1);

                if (DEBUG_LEVEL >= 3) 
                    Log.d(TAG, "Post BEACON: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist);

                // Sending beacon notification to ObtebexSDK clients
                Intent intent = new Intent("com.obtebex.naviginesdk.BEACON_DETECTED");
                // RSSI and distance are sent as float extras, while major and minor are sent as
                // int extras.
                intent.putExtra("beacon_major", major);
                intent.putExtra("beacon_minor", minor);
                intent.putExtra("beacon_uuid", uuid);
                intent.putExtra("beacon_rssi", rssi);
                intent.putExtra("beacon_distance", dist);
                sendBroadcast(intent);
                
                // Checking if current beacon matches with one of known actions
                Action action = matchBeaconForAction(uuid, major, minor);
                if (action == null) 
                    continue;
                    
                // Determine highest priority
                if (activeAction != null && activeAction.priority >= action.priority) 
                    continue;
                
                // Only a strictly higher priority replaces the current candidate.
                activeAction = action;
            } catch(Throwable e) {
                // A major or minor too large for an int makes parseInt throw, so only that beacon
                // is skipped.
                continue;
            }
        }

        // Check notification timeout to prevent it from posting too often
        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        // A global limit across all actions: a notification goes out only if more than
        // NOTIFICATION_TIMEOUT seconds (30) have passed since the last one.
        long notificationCreationTime = ObtebexSDK.getTimeStamp("com.obtebex.naviginesdk.NOTIFICATION_CREATED") / 1000;
        if (activeAction != null && Math.abs(timeNow - notificationCreationTime) > NOTIFICATION_TIMEOUT)
        {
            ObtebexSDK.setTimeStamp("com.obtebex.naviginesdk.NOTIFICATION_CREATED");
            postNotification(activeAction);
        }
    }

    /**
     * Actions parsed from actions.xml. The field stays null until a file has been parsed.
     */
    private List<Action> mActions = null;

    /**
     * Scans actions in list order and returns the first one whose beacon list contains this uuid,
     * major and minor and whose last notification is at least action.frequency seconds old. A
     * throttled match does not stop the search through later actions.
     */
    private Action matchBeaconForAction(String uuid, int major, int minor)
    {
        if (mNavigation == null || mActions == null)
            return null;
    
        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        for (int t = 0; t < mActions.size(); t++)
        {
            Action action = mActions.get(t);
            for (int k = 0; k < action.beacons.size(); k++)
            {
                Beacon beacon = action.beacons.get(k);
                if (beacon.major == major && beacon.minor == minor && beacon.uuid.equals(uuid))
                {
                    // Checking notification frequency
                    long notificationTime = ObtebexSDK.getTimeStamp("notification_" + action.id) / 1000;
                    if (Math.abs(notificationTime - timeNow) >= action.frequency)
                        return action;
                }
            }
        }

        return null;
    }

    /**
     * Stamps the per-action notification time before broadcasting, which starts this action's
     * frequency window checked by matchBeaconForAction.
     */
    private void postNotification(Action action)
    {
        if (mNavigation == null || action == null)
            return;

        // The action id is written in uppercase hex, so id 255 gives IMGFF.png under the home
        // directory.
        String imageFile = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getHomeDir(), action.id);
        if (DEBUG_LEVEL >= 2) 
            Log.d(TAG, String.format(Locale.ENGLISH, "Notification created (id=%d, title=%s, image=%s, path=%s)",
                action.id, action.title, action.image, imageFile));

        ObtebexSDK.setTimeStamp("notification_" + action.id);
        Intent intent = new Intent("com.obtebex.naviginesdk.NOTIFICATION_CREATED");
        intent.putExtra("notification_id", action.id);
        intent.putExtra("notification_title", action.title);
        intent.putExtra("notification_content", action.content);
        intent.putExtra("notification_image_url", action.image);
        intent.putExtra("notification_image_path", imageFile);
        sendBroadcast(intent);
    }

    /**
     * Only logs and toasts the device's sub-location, coordinates and zone names. The mode change
     * after convergence happens in the caller.
     */
    private void handleDevice(DeviceInfo device)
    {
        if (mNavigation == null || mLocationName == null)
            return;

        // Display device coordinates
        StringBuilder zoneStr = new StringBuilder();
        // A null zone list gives an empty zone string instead of an exception. Each name is
        // followed by "; ".
        for (int t = 0; device.zones != null && t < device.zones.size(); t++)
        {
            ZoneInfo zone = device.zones.get(t);
            zoneStr.append(String.format(Locale.ENGLISH, "%s; ", zone.name));
        }
        if (DEBUG_LEVEL >= 2) 
            Log.d(TAG, String.format(Locale.ENGLISH, "Device %s: [%d, %.2f, %.2f];  Zones: %s", 
                device.id, device.subLocation, device.x, device.y, zoneStr.toString()));
        mHandler.post(new DisplayToast(this, String.format(Locale.ENGLISH, 
            "Device [%d, %.2f, %.2f]\nZones: %s", device.subLocation, device.x, device.y, zoneStr.toString())));
    }
}
