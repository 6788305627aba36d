/*
 * Runs a long-lived background loop that wakes once per second to read beacon scan results from a
 * navigation engine, broadcast them, refresh settings from shared preferences and drive three
 * download loaders: remote config, location archive and the actions list. onCreate schedules a
 * repeating wake-up alarm, initializes the SDK and reads settings; onHandleIntent then loops until
 * requestToStop raises the stop flag, skipping hours marked '-' in the timetable. Each loader is a
 * small state machine held in fields. A handle of 0 means idle, a loader starts when its file is
 * stale or missing, and it is polled every tick and reset on completion, error or a 30-second
 * timeout. In master mode the loop also switches the engine between idle and navigation modes,
 * timed by timestamps kept in the SDK.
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

import org.json.JSONObject;

/**
 * Background service that manages navigation modes, downloads and beacon notifications
 */

public class ObtebexService extends IntentService
{
    /**
     * ObtebexService constants
     */
	private static final String TAG = "OBTEBEX_SDK.ObtebexService";
    private static final String DEFAULT_SERVER_URL = "https://api.obtebex.com";
    private static final String DEFAULT_USER_HASH = "";
    /**
     * Default refresh interval for config and actions downloads, in seconds, because every
     * comparison below works on SDK time divided by 1000.
     */
    private static final int DEFAULT_UPDATE_TIMEOUT = 300;
    /**
     * Seconds used both as the restart delay after a crash or task removal and as the default
     * navigation-mode duration.
     */
    private static final int RESTART_TIMEOUT = 10;
    private static final int NOTIFICATION_TIMEOUT = 30;  // Seconds
    private static final int LOADER_TIMEOUT = 30;        // Seconds
    
    /**
     * Set SHOW_TOASTS=true to enable displaying debug messages as Android Toasts
     * Set NAVIGATION_LOG_ENABLED=true to enable Navigation Log for debugging purposes
     * Change DEBUG_LEVEL value to control the amount of displayed information in Android Log
     */
    public static boolean SHOW_TOASTS = false;
    public static boolean NAVIGATION_LOG_ENABLED = false;
    /**
     * Log thresholds used below: 1 logs stack traces, 2 logs state changes and loader milestones,
     * and 3 adds per-tick loader states and beacon details.
     */
    public static int DEBUG_LEVEL = 2;
    
    /**
     * Static so isStarted can answer without an instance; set in onCreate and cleared in onDestroy
     * and when the loop exits.
     */
    private static boolean mStarted = false;
    /**
     * Volatile because requestToStop writes it from another thread while the worker thread polls
     * it once per loop pass.
     */
    private static volatile boolean mStopped = false;
    /**
     * When false, mode switching, archive loading and the reset of loaded data in readSettings are
     * all skipped, while beacon posting and config refresh still run.
     */
    private static boolean mMasterMode = true;
    
    /**
     * Seconds between actions downloads; 0 or a negative value means the file is fetched only when
     * it is missing.
     */
    private int  mActionsUpdateTimeout   = DEFAULT_UPDATE_TIMEOUT;
    
    private boolean mBluetoothEnabled       = true;
    /**
     * Passed with the sleep timeout to setBluetoothScanEnabled each time navigation mode starts.
     */
    private int     mBluetoothScanTimeout   = 1000;
    private int     mBluetoothSleepTimeout  = 100;
    
    /**
     * Seconds between config downloads; readSettings forces it into the range 1 to 86400.
     */
    private int     mConfigUpdateTimeout    = DEFAULT_UPDATE_TIMEOUT;
    
    /**
     * Seconds the engine stays idle; the loop adds the navigation timeout because both are
     * measured from the start of the last navigation mode.
     */
    private int     mIdleModeTimeout        = NOTIFICATION_TIMEOUT;
    /**
     * A value of 0 means no location is configured, which disables the location and actions
     * loaders and mode switching.
     */
    private int     mLocationId             = 0;
    private String  mLocationFile           = null;
    /**
     * Seconds after which the archive is downloaded again; 0 or a negative value means only a
     * missing file triggers a download.
     */
    private int     mLocationUpdateTimeout  = 0;
    
    /**
     * Seconds a navigation mode may run before the loop forces idle mode.
     */
    private int     mNavigationModeTimeout  = RESTART_TIMEOUT;
    /**
     * Gates only the notification step of postBeacons; beacon broadcasts are sent either way.
     */
    private boolean mNotificationsEnabled   = true;
    
    /**
     * One character per hour of the day; '-' marks a sleeping hour, any other character a working
     * hour, and a string not exactly 24 characters long is ignored.
     */
    private String  mTimeTable              = "++++++++++++++++++++++++";
    
    private String  mServerUrl              = "";
    private String  mUserHash               = "";
    
    private Timer   mTimer                  = null;
    /**
     * Created in the constructor, so it is bound to the main thread's looper and lets the worker
     * loop show toasts on that thread.
     */
    private Handler mHandler                = null;
    /**
     * Set in onCreate only when SDK initialization succeeds; if it stays null the loop exits on
     * its first pass.
     */
    private NavigationThread mNavigation    = null;
    /**
     * Location currently loaded in the engine; readSettings clears it when the account or location
     * changes, which makes the loaders load it again.
     */
    private Location      mLocation         = null;
    /**
     * Parsed actions for the current location; while null, updateActionLoader tries to parse the
     * file on disk every tick.
     */
    private List<Action>  mActions          = null;

    /**
     * Auxiliary class to handle displaying info messages as Android Toasts
     */
    public class DisplayToast implements Runnable
    {
        private final Context mContext;
        String mText;

        public DisplayToast(Context context, String text)
        {
            mContext = context;
            mText    = text;
        }

        /**
         * Checks SHOW_TOASTS when the runnable runs rather than when it is posted, so posting
         * stays harmless while toasts are off.
         */
        public void run()
        {
            if (SHOW_TOASTS)
                Toast.makeText(mContext, mText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns status of service: started/stopped
     */
    public synchronized static boolean isStarted()
    {
    	return mStarted;
    }
    
    /**
     * Request to stop the service
     */
    public synchronized static void requestToStop()
    {
    	// A stop request made before the service has started is ignored, and onCreate clears the
    	// flag again for each new instance.
    	if (mStarted)
            mStopped = true;
    }

    /**
     * Set MasterMode (for debugging purposes)
     */
    public static void setMasterMode(boolean mode)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "ObtebexService: MasterMode=" + mode);
        // Static and read on every loop pass, so a change takes effect on the next tick of a
        // running service.
        mMasterMode = mode;
    }

    /**
     * Constructor
     */
    public ObtebexService()
    {
        // IntentService uses this name for its worker thread, on which onHandleIntent runs.
        super("ObtebexService");
        mHandler   = new Handler();
        mTimer     = new Timer();
    }

    /**
     * Kept so that a normal loop exit can cancel the same repeating alarm set in onCreate.
     */
    private PendingIntent mPendingIntent = null;

    /**
     * Service start callback
     */
    @Override public void onCreate()
    {
        super.onCreate();
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "ObtebexService created; MasterMode=" + mMasterMode);
        
        // Clearing the stop flag here lets a new instance run even after a previous one was told
        // to stop.
        mStarted = true;
        mStopped = false;
        
        Intent intent = new Intent(getApplicationContext(), ObtebexService.class);
        // Request code 0 and the same explicit intent as restartService, so both calls refer to
        // one matching PendingIntent.
        mPendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null)
        {
            // Fires every 60,000 ms (one minute) starting now and wakes the device; each firing
            // sends a start intent, which IntentService queues behind the running loop, so the
            // alarm mainly brings the service back after it was killed.
            alarmService.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 60000, mPendingIntent);
        }

        // Pushed before initialize so the SDK uses this log level from the start.
        ObtebexSDK.setDebugLevel(DEBUG_LEVEL);

        // On failure mNavigation stays null and settings are not read, so onHandleIntent leaves
        // its loop after the first one-second sleep.
        if (!ObtebexSDK.initialize(this, null, null))
            return;

        // Installs a process-wide handler for uncaught exceptions, given the SDK's crash
        // directory.
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));

        mNavigation = ObtebexSDK.getNavigation();
    	readSettings();
    }
    
    /**
     * Service stop callback
     */
    @Override public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "ObtebexService destroyed");
        // Cancels the timer created in the constructor; mStarted is cleared so isStarted reports
        // false even if the loop did not clear it.
        if (mTimer != null)
            mTimer.cancel();
        mStarted = false;
    }

    /**
     * Main service callback
     */
    @Override protected void onHandleIntent(Intent workIntent)
    {
        mHandler.post(new DisplayToast(this, "ObtebexService: STARTED"));
        
        try
        {
            // The stop flag is checked once per pass, so a stop request takes effect within about
            // one second.
            while (!mStopped)
            {
                try
                {
                    // Sleeping first spaces each pass one second apart; an interrupt is swallowed
                    // and the pass just runs early.
                    Thread.sleep(1000);
                }
                catch (Throwable error)  {}
                
                if (mNavigation == null)
                    break;
                
                // Seconds from the SDK clock; the hour is the remainder within a day, e.g. 90000 %
                // 86400 = 3600, and 3600 / 3600 gives hour 1.
                long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
                int hour = (int)((timeNow % 86400) / 3600);
                // A sleeping hour skips the whole pass, including beacon posting and settings
                // refresh, until a working hour comes.
                if (mMasterMode && mTimeTable.length() == 24 && mTimeTable.charAt(hour) == '-')
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "TIMETABLE: sleeping hour=" + hour);
                    continue;
                }
                
                if (mLocation == null)
                {
                    // Adopts a location the engine already holds so that a matching archive is not
                    // loaded a second time.
                    Location location = mNavigation.getLocation();
                    // Only adopt the navigation location when it is the configured archive file.
                    if (location != null && mLocationFile != null && mLocationFile.equals(location.archiveFile))
                        mLocation = location;
                }
                
                // Order matters: settings are refreshed before the loaders use them, and since the
                // actions loader needs mLocation, which the location loader may set, actions start
                // one tick after an archive loads.
                postBeacons();
                readSettings();
                updateConfigLoader();
                updateActionLoader();
                updateLocationLoader();
                
                // Mode switching runs only in master mode and only once the configured archive is
                // the one loaded in the engine.
                if (mMasterMode && mLocationId != 0 &&
                    mLocationFile != null && mLocationFile.length() != 0 &&
                    mLocation != null && mLocationFile.equals(mLocation.archiveFile))
                {
                    // Time the last navigation mode began, in seconds; setIdleMode never updates
                    // it.
                    long navigationTimeStamp = ObtebexSDK.getTimeStamp("ObtebexService.NAVIGATION_MODE") / 1000;
                    
                    // Mode 1 is handled as idle and 3 to 5 as active navigation; setNavigationMode
                    // always selects 4, and any other mode is left alone.
                    switch (mNavigation.getMode())
                    {
                        case 1:  // Idle mode
                            // Example: idle 30 s plus navigation 10 s means navigation restarts 40
                            // s after the previous one began; Math.abs also lets a clock that
                            // jumped backwards trigger it.
                            if (Math.abs(timeNow - navigationTimeStamp) >= mIdleModeTimeout + mNavigationModeTimeout)
                                setNavigationMode();
                            continue;
                        
                        case 3:
                        case 4:
                        case 5:
                            // A navigation mode ends after the timeout whether or not a position
                            // was found.
                            if (Math.abs(timeNow - navigationTimeStamp) >= mNavigationModeTimeout)
                            {
                                if (DEBUG_LEVEL >= 2)
                                    Log.d(TAG, "Navigation timeout => switching to IDLE mode");
                                setIdleMode();
                            }
                            else
                            {
                                // Argument 0 requests results from time 0; the count and error
                                // code are only logged.
                                int numResults = mNavigation.getScanResults(0).size();
                                int errCode = mNavigation.getErrorCode();
                                DeviceInfo device = mNavigation.getDeviceInfo();
                                if (DEBUG_LEVEL >= 2)
                                    Log.d(TAG, String.format(Locale.ENGLISH, "Scan results: %d  (error code %d)", numResults, errCode));
                                // A non-null device means the engine produced a position, so it is
                                // reported and the engine goes idle before the timeout.
                                if (device != null)
                                {
                                    handleDevice(device);
                                    if (DEBUG_LEVEL >= 2)
                                        Log.d(TAG, "Navigation convergence => switching to IDLE mode");
                                    setIdleMode();
                                }
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
            
            // Reached only when the loop ends normally; cancelling the alarm stops the
            // once-a-minute restarts.
            AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) alarmService.cancel(mPendingIntent);
        }
        catch (Throwable error)
        {
            // Any throwable escaping the loop ends this run and schedules a new start after
            // RESTART_TIMEOUT seconds.
            Log.e(TAG, "ObtebexService caught unhandled exception! Restarting ObtebexService!");
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(error));
            restartService(RESTART_TIMEOUT);
        }
        
        // Cleared after both normal and failed exits so isStarted reflects that the loop is no
        // longer running.
        mStarted = false;
    }
    
    /**
     * Task removed callback
     */
    @Override public void onTaskRemoved(Intent rootIntent)
    {
        // Schedules a start after the app's task is removed, so the loop can resume when the
        // process is ended with it.
        restartService(RESTART_TIMEOUT);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Schedules a one-shot wake-up alarm, e.g. 10 seconds gives elapsedRealtime plus 10000 ms,
     * using the same PendingIntent match as onCreate, which AlarmManager treats as the same alarm.
     */
    void restartService(int seconds)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "ObtebexService will be restarted in " + seconds + " seconds!");

        Intent intent = new Intent(getApplicationContext(), ObtebexService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000, pendingIntent);
    }

    /**
     * Set NAVIGATION mode for navigation signal scanning
     */
    private void setNavigationMode()
    {
        if (mNavigation == null || mMasterMode == false)
            return;
        mHandler.post(new DisplayToast(this, "Set NAVIGATION mode"));
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set NAVIGATION mode");
        // With logging on, each navigation session gets its own file named after its start time.
        if (NAVIGATION_LOG_ENABLED)
            mNavigation.setLogFile(getLogFile());
        mNavigation.setMode(4);
        // Scanning uses the scan and sleep timeouts from settings, so new config values apply from
        // the next navigation mode.
        mNavigation.setBluetoothScanEnabled(true, mBluetoothScanTimeout, mBluetoothSleepTimeout);
        // Marks the start of this session; the loop measures both the navigation and the idle
        // durations from it.
        ObtebexSDK.setTimeStamp("ObtebexService.NAVIGATION_MODE");
    }
    
    /**
     * Set IDLE mode for beacon scanning
     */
    private void setIdleMode()
    {
        if (mNavigation == null || mMasterMode == false)
            return;
        mHandler.post(new DisplayToast(this, "Set IDLE mode"));
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set IDLE mode");

        // Detaching the log file here ends the per-session navigation log started in
        // setNavigationMode.
        mNavigation.setLogFile(null);
        mNavigation.setMode(1);
    }

	/**
     * Returns navigation log file path in the SDK home directory,
     * named after the current UTC time: "YYYYMMDD_hhmmss.xml"
     */
	private String getLogFile()
	{
    	// Example: SDK time 09:05:03 UTC gives a name ending in _090503.xml; MONTH is zero-based,
    	// hence the +1.
    	Calendar calendNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	calendNow.setTimeInMillis(ObtebexSDK.currentTimeMillis());
    	return String.format(Locale.ENGLISH, "%s/%04d%02d%02d_%02d%02d%02d.xml", ObtebexSDK.getHomeDir(),
        	calendNow.get(Calendar.YEAR), calendNow.get(Calendar.MONTH)+1, calendNow.get(Calendar.DAY_OF_MONTH),
        	calendNow.get(Calendar.HOUR_OF_DAY), calendNow.get(Calendar.MINUTE), calendNow.get(Calendar.SECOND));
	}
	
    /**
     * Handle of the running archive download; 0 means none is running.
     */
    private int mLocationLoader = 0;
    /**
     * Last progress value (0 to 99) reported by the loader, used to tell a stall from slow
     * progress.
     */
    private int mLocationLoaderState = 0;
    /**
     * Seconds when the progress value last changed, or when the download started.
     */
    private long mLocationLoaderTime = 0;

    /**
     * Check if location loader has finished
     * If error code is returned or loader has been waiting for too long - force its stopping
     */
    private void updateLocationLoader()
    {
        // Downloads need master mode, a non-empty user hash and server URL, and a configured
        // location id and file.
        if (mNavigation == null || mMasterMode == false)
            return;
        
        if (mUserHash == null || mUserHash.length() == 0)  // Invalid user hash
            return;
        
        if (mServerUrl == null || mServerUrl.length() == 0)  // Invalid server URL
            return;
        
        if (mLocationId == 0 || mLocationFile == null || mLocationFile.length() == 0)  // Invalid location ID or file
            return;
        
        // Time of the last completed download of this file, in seconds; set only when the loader
        // reports 100.
        long timeStamp = ObtebexSDK.getTimeStamp(mLocationFile) / 1000;
        long timeNow   = ObtebexSDK.currentTimeMillis() / 1000;
        
        // While no location is loaded, the file on disk is loaded every tick, so an existing
        // archive is used before any download finishes.
        if (mLocation == null)
            loadArchive();
    
        if (mLocationLoader == 0)
        {
            File archive = new File(mLocationFile);
            // Example: with a 3600 s timeout and a download completed 4000 s ago, a new download
            // starts; a missing file starts one whatever the timeout is.
            if (!archive.exists() || (mLocationUpdateTimeout > 0 && mLocationUpdateTimeout <= Math.abs(timeNow - timeStamp)))
            {
                if (DEBUG_LEVEL >= 2)
                {
                    Log.d(TAG, "Location archive is too old! Starting new download...");
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map #%d: STARTED (%s)", mLocationId, mLocationFile));
                }
                mLocationLoader = ObtebexSDK.startLocationLoader(mLocationId, mLocationFile, false);
                mLocationLoaderState = 0;
                mLocationLoaderTime  = timeNow;
            }
            else
            {
                if (mLocationUpdateTimeout > 0 && DEBUG_LEVEL >= 3)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Location archive will be updated in %d secs...", Math.max(mLocationUpdateTimeout - (timeNow - timeStamp), 0)));
            }
            return;
        }
        
        // Values 0 to 99 are treated as progress, 100 as done, and anything else as an error code.
        int loaderState = ObtebexSDK.checkLoader(mLocationLoader);
        
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading map #%d: state=%d", mLocationId, loaderState));
        
        if (loaderState >= 0 && loaderState <= 99)
        {
            // Any change in progress restarts the 30-second window; e.g. progress 40 at 100 s and
            // still 40 at 130 s aborts the download.
            if (mLocationLoaderState != loaderState)
            {
                mLocationLoaderState = loaderState;
                mLocationLoaderTime  = timeNow;
            }
            else if (Math.abs(timeNow - mLocationLoaderTime) >= LOADER_TIMEOUT)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map #%d: TIMEOUT", mLocationId));
                // After a timeout the handle is 0, so the next tick checks file age again and may
                // start a fresh download at once.
                ObtebexSDK.stopLoader(mLocationLoader);
                mLocationLoader = 0;
                mLocationLoaderState = 0;
                mLocationLoaderTime  = 0;
            }
            return;
        }
        else if (loaderState == 100)  // Download complete
        {
            ObtebexSDK.stopLoader(mLocationLoader);
            // Stamped before the version check, so an invalid archive is not fetched again until
            // the update timeout elapses.
            ObtebexSDK.setTimeStamp(mLocationFile);
            
            mLocationLoader = 0;
            mLocationLoaderState = 0;
            mLocationLoaderTime  = 0;
        
            // A version of 0 means the downloaded file is not a valid archive; the current
            // location stays loaded.
            int newVersion = ObtebexSDK.getArchiveVersion(mLocationFile);
            if (newVersion == 0)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map #%d: FAILED (invalid map archive)", mLocationId));
                return;
            }
            
            int oldVersion = (mLocation != null) ? mLocation.version : 0;
            boolean oldModified = (mLocation != null) ? mLocation.modified : false;
            
            // Reloads when the version differs or the loaded location is flagged modified; an
            // identical unmodified version is kept as is.
            if (newVersion != oldVersion || oldModified)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map #%d: FINISHED (new version: %d)", mLocationId, newVersion));
                loadArchive();
            }
            else
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map #%d: FINISHED (old version: %d)", mLocationId, oldVersion));
            }
        }
        else  // Error occured
        {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading map #%d: FAILED (error=%d)", mLocationId, loaderState));
            // The handle is reset, so the next tick starts a new download if the file is still
            // missing or stale.
            ObtebexSDK.stopLoader(mLocationLoader);
            mLocationLoader = 0;
            mLocationLoaderState = 0;
            mLocationLoaderTime  = 0;
        }
    }
	
    /**
     * Load location archive file
     */
	private void loadArchive()
	{
        try
        {
            // Any failure inside is logged and leaves mLocation unchanged, so the caller retries
            // on a later tick.
            if (mNavigation == null || mMasterMode == false)
                return;
            
            if (mLocationId == 0 || mLocationFile == null || mLocationFile.length() == 0)
                return;
        
            int version = ObtebexSDK.getArchiveVersion(mLocationFile);
            // Checking the version first keeps an unreadable file out of the engine.
            if (version == 0 || !mNavigation.loadArchive(mLocationFile))
                return;
        
            // The location object comes from the engine after the load, so its id and archive file
            // are what the actions loader compares against.
            mLocation = mNavigation.getLocation();
    	
            mHandler.post(new DisplayToast(this, String.format(Locale.ENGLISH, "ObtebexService: location #%d (ver. %d)", mLocationId, version)));
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading location #%d (file: %s, version: %d)", mLocationId, mLocationFile, version));
        }
        catch (Throwable error)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(error));
        }
	}
	
    /**
     * Handle of the running actions download, 0 when none runs; the time field holds its start in
     * seconds.
     */
    private int mActionLoader = 0;
    private long mActionLoaderTime = 0;

    /**
     * Check if action loader has finished
     * If error code is returned or loader has been waiting for too long - force its stopping
     */
    private void updateActionLoader()
    {
        // Actions are only fetched for the location actually loaded, whose id and archive file
        // both match the settings.
        if (mNavigation == null || mLocation == null)
            return;
        
        if (mUserHash == null || mUserHash.length() == 0)  // Invalid user hash
            return;
        
        if (mServerUrl == null || mServerUrl.length() == 0)  // Invalid server URL
            return;

        if (mLocationId == 0 || mLocationId != mLocation.id)  // Invalid location ID
            return;
        
        if (mLocationFile == null || mLocationFile.length() == 0 || !mLocationFile.equals(mLocation.archiveFile))  // Invalid location file
            return;

        // The file sits beside the archive, e.g. location 7 with archive dir/map gives
        // dir/actions-7.xml.
        String actionDir  = new File(mLocationFile).getParent();
        String actionFile = String.format(Locale.ENGLISH, "%s/actions-%d.xml", actionDir, mLocationId);
        // The query carries the location id and user hash and asks the server for XML.
        String actionUrl  = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s", mServerUrl, mLocationId, mUserHash);

        long timeStamp = ObtebexSDK.getTimeStamp(actionFile) / 1000;
        long timeNow   = ObtebexSDK.currentTimeMillis() / 1000;
    
        // Parses a file left from an earlier run before deciding whether to download.
        if (mActions == null)
            loadActions(actionFile);
    
        if (mActionLoader == 0)
        {
            File archive = new File(actionFile);
            // Same staleness rule as the archive: a missing file, or one older than a positive
            // timeout.
            if (!archive.exists() || (mActionsUpdateTimeout > 0 && mActionsUpdateTimeout <= Math.abs(timeNow - timeStamp)))
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading actions.xml: STARTED");
                mActionLoader = ObtebexSDK.startUrlLoader(actionUrl, actionFile);
                mActionLoaderTime = timeNow;
            }
            else
            {
                if (mActionsUpdateTimeout > 0 && DEBUG_LEVEL >= 3)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Actions.xml will be updated in %d secs...", Math.max(mActionsUpdateTimeout - (timeNow - timeStamp), 0)));
            }
            return;
        }
        
        int loaderState = ObtebexSDK.checkLoader(mActionLoader);
        
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, "Loading actions.xml: state=" + loaderState);
        
        if (loaderState >= 0 && loaderState <= 99)
        {
            // Unlike the location loader, this timeout counts from the start, so any download
            // lasting 30 s or more is aborted.
            if (Math.abs(timeNow - mActionLoaderTime) >= LOADER_TIMEOUT)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading actions.xml: TIMEOUT");
                ObtebexSDK.stopLoader(mActionLoader);
                mActionLoader = 0;
                mActionLoaderTime = 0;
            }
            return;
        }
        else if (loaderState == 100)
        {
            ObtebexSDK.stopLoader(mActionLoader);
            // Stamped on success only, so after an error or timeout the next tick may start again.
            ObtebexSDK.setTimeStamp(actionFile);
            
            mActionLoader = 0;
            mActionLoaderTime = 0;

            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "Actions.xml: FINISHED");
            // Parsing the new file replaces the whole action list.
            loadActions(actionFile);
        }
        else  // Error occured
        {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading actions.xml: FAILED (error=%d)", loaderState));
            ObtebexSDK.stopLoader(mActionLoader);
            mActionLoader = 0;
            mActionLoaderTime = 0;
        }
    }

    /**
     * Load location actions file
     */
	private void loadActions(String actionFile)
	{
        // Same guards as updateActionLoader, because this is also called directly from there.
        if (mNavigation == null || mLocation == null)
            return;
        
        if (mLocationId == 0 || mLocationId != mLocation.id)  // Invalid location ID
            return;
        
        if (mLocationFile == null || mLocationFile.length() == 0 || !mLocationFile.equals(mLocation.archiveFile))  // Invalid location file
            return;

        // If the file is missing, mActions keeps its previous value, which may be null.
        if (new File(actionFile).exists())
        {
            // A fresh list each time, so actions from an older file never mix with the new ones.
            mActions = new ArrayList<Action>();
            Parser.parseActionsXml(actionFile, mActions);
        }
	}
	
	/**
	 * Handle of the running config download, 0 when none runs; the time field holds its start in
	 * seconds.
	 */
	private int  mConfigLoader = 0;
    private long mConfigLoaderTime = 0;

    /**
     * Check if config loader has finished
     * If error code is returned or loader has been waiting for too long - force its stopping
     */
    private void updateConfigLoader()
    {
        if (mNavigation == null)
            return;
        
        if (mUserHash == null || mUserHash.length() == 0)  // Invalid user hash
            return;
        
        if (mServerUrl == null || mServerUrl.length() == 0)  // Invalid server URL
            return;
        
        if (mConfigUpdateTimeout == 0)
            return;
        
        long timeNow   = ObtebexSDK.currentTimeMillis() / 1000;
        // Stamped after a timeout, an error or a success, so every outcome waits a full interval
        // before the next attempt.
        long timeStamp = ObtebexSDK.getTimeStamp("ObtebexService.CONFIG_UPDATE") / 1000;
        
        String configUrl = String.format("%s/apps/config/get?appid=%s&deviceId=%s&model=%s&wifiAddress=%s&perm=%s&format=json&type=android",
            mServerUrl, mUserHash, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel().replace(" ", "%20"), ObtebexSDK.getWifiAddress(), mNavigation.getPermissions());
        
        if (mConfigLoader == 0)
        {
            // Example: with a 300 s interval and a last attempt 200 s ago, nothing starts; at 300
            // s a download begins.
            if (Math.abs(timeNow - timeStamp) >= mConfigUpdateTimeout)
            {
                // A null destination keeps the response in memory, where getLoaderResponse reads
                // it once the state reaches 100.
                mConfigLoader = ObtebexSDK.startUrlLoader(configUrl, null);
                mConfigLoaderTime = timeNow;
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading config: STARTED: " + configUrl.replace(mUserHash, "***"));
            }
            return;
        }
        
        int loaderState = ObtebexSDK.checkLoader(mConfigLoader);
        
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, "Loading config: state=" + loaderState);
        
        if (loaderState >= 0 && loaderState <= 99)
        {
            if (Math.abs(timeNow - mConfigLoaderTime) >= LOADER_TIMEOUT)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading config: TIMEOUT");
                // Stamping on timeout makes a server that does not answer wait a full interval
                // instead of being retried every tick.
                ObtebexSDK.setTimeStamp("ObtebexService.CONFIG_UPDATE");
                ObtebexSDK.stopLoader(mConfigLoader);
                mConfigLoader = 0;
                mConfigLoaderTime = 0;
            }
            return;
        }
        else if (loaderState == 100)
        {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
            try
            {
                // Bytes are decoded with the platform default charset.
                String response = new String(ObtebexSDK.getLoaderResponse(mConfigLoader));
                
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "New settings:" + response);
                
                JSONObject jRoot = new JSONObject(response);
                // Each key present is saved through setParameter; missing keys keep their stored
                // values, and a value of the wrong type throws and skips all keys after it.
                if (jRoot.has("actions_update_timeout"))   ObtebexSDK.setParameter(this, "actions_update_timeout",   jRoot.getInt("actions_update_timeout"));
                if (jRoot.has("bluetooth_enabled"))        ObtebexSDK.setParameter(this, "bluetooth_enabled",        jRoot.getBoolean("bluetooth_enabled"));
                if (jRoot.has("bluetooth_scan_timeout"))   ObtebexSDK.setParameter(this, "bluetooth_scan_timeout",   jRoot.getInt("bluetooth_scan_timeout"));
                if (jRoot.has("bluetooth_sleep_timeout"))  ObtebexSDK.setParameter(this, "bluetooth_sleep_timeout",  jRoot.getInt("bluetooth_sleep_timeout"));
                if (jRoot.has("config_update_timeout"))    ObtebexSDK.setParameter(this, "config_update_timeout",    jRoot.getInt("config_update_timeout"));
                if (jRoot.has("idle_mode_timeout"))        ObtebexSDK.setParameter(this, "idle_mode_timeout",        jRoot.getInt("idle_mode_timeout"));
                if (jRoot.has("location_update_timeout"))  ObtebexSDK.setParameter(this, "location_update_timeout",  jRoot.getInt("location_update_timeout"));
                if (jRoot.has("navigation_mode_timeout"))  ObtebexSDK.setParameter(this, "navigation_mode_timeout",  jRoot.getInt("navigation_mode_timeout"));
                if (jRoot.has("notifications_enabled"))    ObtebexSDK.setParameter(this, "notifications_enabled",    jRoot.getBoolean("notifications_enabled"));
                if (jRoot.has("post_beacons_timeout"))     ObtebexSDK.setParameter(this, "post_beacons_timeout",     jRoot.getInt("post_beacons_timeout"));
                if (jRoot.has("post_messages_timeout"))    ObtebexSDK.setParameter(this, "post_messages_timeout",    jRoot.getInt("post_messages_timeout"));
                if (jRoot.has("scan_mode_timeout"))        ObtebexSDK.setParameter(this, "scan_mode_timeout",        jRoot.getInt("scan_mode_timeout"));
                if (jRoot.has("working_timetable"))        ObtebexSDK.setParameter(this, "working_timetable",        jRoot.getString("working_timetable"));
            }
            catch (Throwable error)
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, Log.getStackTraceString(error));
            }
            
            // Stamped even when parsing failed, so a bad response is not fetched again until the
            // interval passes.
            ObtebexSDK.setTimeStamp("ObtebexService.CONFIG_UPDATE");
            ObtebexSDK.stopLoader(mConfigLoader);
            mConfigLoader = 0;
            mConfigLoaderTime = 0;            
            
            // Applies the newly stored values in the same tick instead of waiting for the next
            // pass.
            readSettings();
        }
        else  // Error occured
        {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "Loading config: FAILED (error=" + loaderState + ")");
            ObtebexSDK.setTimeStamp("ObtebexService.CONFIG_UPDATE");
            ObtebexSDK.stopLoader(mConfigLoader);
            mConfigLoader = 0;
            mConfigLoaderTime = 0;
        }
    }
    
    /**
     * Read service settings from shared preferences
     */
    private void readSettings()
    {
        // Previous values are saved so that changes can be detected after reloading from
        // preferences.
        int    locationId   = mLocationId;
        String locationFile = mLocationFile;
        String userHash     = mUserHash;
        String serverUrl    = mServerUrl;
        
        // Mode 0 is private mode; setParameter presumably writes to this same file.
        SharedPreferences settings = getSharedPreferences("ObtebexSettings", 0);
        
        mUserHash   = settings.getString("user_hash", DEFAULT_USER_HASH);
        mServerUrl  = settings.getString("server_url", DEFAULT_SERVER_URL);
        mLocationId = settings.getInt   ("location_id", 0);
        mLocationFile = settings.getString("location_file", "");
        
        // Boolean settings default to false when absent, unlike the field initializers, which are
        // true.
        mBluetoothEnabled     = settings.getBoolean("bluetooth_enabled", false);
        mBluetoothScanTimeout  = settings.getInt("bluetooth_scan_timeout", 1000);
        mBluetoothSleepTimeout = settings.getInt("bluetooth_sleep_timeout", 100);
        
        mConfigUpdateTimeout    = settings.getInt("config_update_timeout", DEFAULT_UPDATE_TIMEOUT);
        mLocationUpdateTimeout  = settings.getInt("location_update_timeout", 0);
        mActionsUpdateTimeout   = settings.getInt("actions_update_timeout", DEFAULT_UPDATE_TIMEOUT);
        mNavigationModeTimeout  = settings.getInt("navigation_mode_timeout", RESTART_TIMEOUT);
        mIdleModeTimeout        = settings.getInt("idle_mode_timeout", NOTIFICATION_TIMEOUT);
        
        mNotificationsEnabled = settings.getBoolean("notifications_enabled", false);
        mTimeTable            = settings.getString("working_timetable", "++++++++++++++++++++++++");
        
        // Example: 0 or 100000 both become 86400, so the config is fetched at least once a day.
        if (mConfigUpdateTimeout <= 0 || mConfigUpdateTimeout > 86400)  // Invalid config update timeout
            mConfigUpdateTimeout = 86400;
        
        // Reset the loaded location and actions when the account or location changes
        if (mMasterMode)
        {
            // A new account or server re-initializes the SDK and drops the loaded location and
            // actions so they load again for the new account.
            if (!mUserHash.equals(userHash) || !mServerUrl.equals(serverUrl))
            {
                if (DEBUG_LEVEL >= 2)
                {
                    Log.d(TAG, "ObtebexSettings: user_hash     = " + (mUserHash.length() == 0 ? "" : "***"));
                    Log.d(TAG, "ObtebexSettings: server_url    = " + mServerUrl);
                }
                ObtebexSDK.initialize(this, null, null);
                mLocation = null;
                mActions  = null;
            }
            
            // A new location id or file drops loaded data, so the next tick loads the new archive
            // and its actions.
            if (mLocationId != locationId || !mLocationFile.equals(locationFile))
            {
                if (DEBUG_LEVEL >= 2)
                {
                    Log.d(TAG, "ObtebexSettings: location_id   = " + mLocationId);
                    Log.d(TAG, "ObtebexSettings: location_file = " + mLocationFile);
                }
                mLocation = null;
                mActions  = null;
            }
        }
    }

    /**
     * Matches names of the form (major,minor,uuid), e.g. (100,7,AB-12) gives major 100, minor 7
     * and uuid AB-12.
     */
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");
    /**
     * Time argument for the next getScanResults call: 0 at first, then the SDK clock in ms plus 1,
     * taken just after the previous call.
     */
    private long mPostBeaconsTime  = 0;
    
    /**
     * Broadcast detected iBeacons and post a notification for the best matching action
     */
    private void postBeacons()
    {
        if (mNavigation == null)
            return;
        
        List<WScanResult> scanResults = mNavigation.getScanResults(mPostBeaconsTime);
        mPostBeaconsTime = ObtebexSDK.currentTimeMillis() + 1;
        
        // Groups records by BSSID in a sorted map, so broadcasts go out in BSSID order and ties in
        // action priority favour the earliest.
        Map<String, List<WScanResult>> beacons = new TreeMap<String, List<WScanResult>>();
        for (int i = 0; i < scanResults.size(); i++)
        {
            WScanResult record = scanResults.get(i);
            // Only records of type 3 are handled as beacons.
            if (record.type == 3)  // Beacon record
            {
                if (!beacons.containsKey(record.BSSID))
                    beacons.put(record.BSSID, new ArrayList<WScanResult>());
                beacons.get(record.BSSID).add(record);
            }
        }
        
        Action  matchedAction  = null;
        
        for (Map.Entry<String, List<WScanResult>> entry : beacons.entrySet())
        {
            String BSSID = entry.getKey();
            List<WScanResult> records = entry.getValue();
            Matcher matcher = mBeaconPattern.matcher(BSSID);
            // Names that do not fit the (major,minor,uuid) form are skipped.
            if (!matcher.find())
                continue;
            
            // A parse failure, such as a major beyond int range, skips only this beacon.
            try
            {
                String uuid  = new String(matcher.group(3));
                int    major = Integer.parseInt(matcher.group(1));
                int    minor = Integer.parseInt(matcher.group(2));
                float  level = 0.0f;
                float  dist  = 0.0f;
                
                for (int i = 0; i < records.size(); i++)
                {
                    dist  += records.get(i).distance;
                    level += records.get(i).level;
                }
                
                // Averages over all records for the beacon, e.g. distances 2.0 and 4.0 give 3.0;
                // max(...,1) avoids dividing by zero.
                dist  /= Math.max(records.size(), 1);
                level /= Math.max(records.size(), 1);
                
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, "Post BEACON: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + level  + "; dist=" + dist);
                
                // Send beacon info to the app
                Intent intent = new Intent("com.obtebex.naviginesdk.BEACON_DETECTED");
                // Restricting the broadcast to this app's package keeps other apps from receiving
                // it.
                intent.setPackage(getPackageName());
                intent.putExtra("beacon_major",    major);
                intent.putExtra("beacon_minor",    minor);
                intent.putExtra("beacon_uuid",     uuid);
                intent.putExtra("beacon_rssi",     level);
                intent.putExtra("beacon_distance", dist);
                sendBroadcast(intent);

                Action action = matchBeaconForAction(uuid, major, minor);
                // The strictly greater test keeps the first action found when priorities are
                // equal.
                if (action != null && (matchedAction == null || matchedAction.priority < action.priority))
                    matchedAction = action;
            }
            catch (Throwable error) {}
        }
        
        // Notifications can be turned off while beacon broadcasts continue.
        if (!mNotificationsEnabled)
            return;
        
        long timeNow  = ObtebexSDK.currentTimeMillis() / 1000;
        long timeStamp = ObtebexSDK.getTimeStamp("ObtebexService.NOTIFICATION_CREATED") / 1000;
        
        // At most one notification per 30 s across all actions: last at 100 s, none at 130 s, one
        // at 131 s.
        if (matchedAction != null && Math.abs(timeNow - timeStamp) > NOTIFICATION_TIMEOUT)
        {
            ObtebexSDK.setTimeStamp("ObtebexService.NOTIFICATION_CREATED");
            postNotification(matchedAction);
        }
    }

    /**
     * Returns the first action, in list order, that lists this beacon and whose own frequency
     * interval has passed; choosing by priority is left to postBeacons.
     */
    private Action matchBeaconForAction(String uuid, int major, int minor)
    {
        if (mNavigation == null)
            return null;
        if (mActions == null)
            return null;

        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;

        for (int i = 0; i < mActions.size(); i++)
        {
            Action action = mActions.get(i);
            for (int j = 0; j < action.beacons.size(); j++)
            {
                Beacon beacon = action.beacons.get(j);
                if (beacon.major == major && beacon.minor == minor && beacon.uuid.equals(uuid))
                {
                    long timeStamp = ObtebexSDK.getTimeStamp("ObtebexService.NOTIFICATION_" + action.id) / 1000;
                    // Per-action rate limit in seconds, e.g. frequency 600 and last notification
                    // 300 s ago skips the action and tries later ones.
                    if (Math.abs(timeStamp - timeNow) >= action.frequency)
                        return action;
                }
            }
        }

        return null;
    }

    /**
     *  Trigger notification about new location action
     */
    private void postNotification(Action action)
    {
        if (mNavigation == null || action == null)
            return;

        // The action id is written in uppercase hex, e.g. id 255 gives IMGFF.png in the SDK home
        // directory.
        String imagePath = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getHomeDir(), action.id);

        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Notification created (id=%d, title=%s, image=%s, path=%s)", action.id, action.title, action.image, imagePath));
        
        // The per-action stamp is what matchBeaconForAction compares against the action's
        // frequency.
        ObtebexSDK.setTimeStamp("ObtebexService.NOTIFICATION_" + action.id);

        // Sends the action's id, title, content, image URL and local image path to this app's own
        // receivers.
        Intent intent = new Intent("com.obtebex.naviginesdk.NOTIFICATION_CREATED");
        intent.setPackage(getPackageName());
        intent.putExtra("notification_id",          action.id);
        intent.putExtra("notification_title",       action.title);
        intent.putExtra("notification_content",     action.content);
        intent.putExtra("notification_image_url", action.image);
        intent.putExtra("notification_image_path",  imagePath);
        sendBroadcast(intent);
    }

    /**
     * Process new navigation device state
     */
    private void handleDevice(DeviceInfo device)
    {
        if (mNavigation == null)
            return;

        StringBuilder zoneNames = new StringBuilder();
        // A null zone list gives an empty name string; otherwise names end in "; ", e.g. "Hall;
        // Lobby; ".
        for (int i = 0; device.zones != null && i < device.zones.size(); i++)
        {
            ZoneInfo zone = device.zones.get(i);
            zoneNames.append(String.format(Locale.ENGLISH, "%s; ", zone.name));
        }

        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Device %s: [%d, %.2f, %.2f];  Zones: %s", device.id, device.subLocation, device.x, device.y, zoneNames.toString()));

        // Shows the position on screen only when toasts are enabled; the log line above needs
        // DEBUG_LEVEL of 2 or more.
        mHandler.post(new DisplayToast(this, 
            String.format(Locale.ENGLISH, "Device [%d, %.2f, %.2f]\nZones: %s", device.subLocation, device.x, device.y, zoneNames.toString())));
    }
}
