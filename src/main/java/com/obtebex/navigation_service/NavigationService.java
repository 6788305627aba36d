package com.obtebex.navigation_service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.obtebex.naviginesdk.DeviceInfo;
import com.obtebex.naviginesdk.Location;
import com.obtebex.naviginesdk.Logger;
import com.obtebex.naviginesdk.NativeUtils;
import com.obtebex.naviginesdk.NavigationHelper;
import com.obtebex.naviginesdk.NavigationThread;
import com.obtebex.naviginesdk.ObtebexSDK;
import com.obtebex.naviginesdk.SubLocation;
import com.obtebex.naviginesdk.Zone;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

public class NavigationService extends IntentService
{
    //////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////                 GLOBAL VARIABLES                 /////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    public  static final String TAG                   = "OBTEBEX.NavigationService";
    public  static final String DEFAULT_USER_HASH     = "0000-0000-0000-0000";
    public  static final String DEFAULT_SERVER_URL    = "https://api.vendor.example";
    public  static final String NOTIFICATION_URL      = "https://direct.vendor.example";
    public  static final String CLOUD_SETUP_URL       = NOTIFICATION_URL + "/device/cloudSetup";
    public  static final String GCM_SENDER_ID         = "YOUR_GCM_SENDER_ID";

    private static final int    RESTART_TIMEOUT       = 10; // seconds
    private static final int    LOADER_TIMEOUT        = 30; // seconds

    private static final int    MAX_HISTORY_SIZE      = 1000;
    private static final boolean SHOW_TOASTS          = false;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static final boolean NAVIGATION_LOG_ENABLED = false;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private static boolean mStarted = false;
    private static volatile boolean mStopped = false;
    
    private Handler       mHandler = null;
    private String        mGcmToken = null;
    private DeviceInfo    mDevice = null;
    
    /**
     * Holds one zone report and the state of its upload. timeLabel is in seconds; loaderId 0 means
     * no upload is running.
     */
    private class NotificationInfo
    {
        public String zoneString = null;  // Zone string in XML form
        public long   timeLabel = 0;      // Time when notification info was set
        public boolean finished = false;  // Notification sending was finished
        
        public int   loaderId = 0;        // Notification sending loader ID
        
        public NotificationInfo(String zonestr)
        {
            zoneString = zonestr;
            timeLabel  = ObtebexSDK.currentTimeMillis()/1000;
            finished   = false;
        }
        
        /**
         * Stops only a running upload; the finished flag is left as it is.
         */
        public void cancel()
        {
            if(loaderId > 0)
            {
                ObtebexSDK.stopLoader(loaderId);
                loaderId = 0;
            }
        }
    };
    
    private NotificationInfo mNotification = null;   // NULL if there are no active notifications
    
    public static boolean isStarted()
    {
        return mStarted;
    }
    
    public static void requestToStop()
    {
        // A stop request made before the service has started is ignored.
        if(mStarted) mStopped = true;
    }
    
    public NavigationService()
    {
        super("NavigationService");
        // The Handler is bound to the thread that creates the service, so Runnables posted from
        // the worker thread in onHandleIntent run on that thread.
        mHandler = new Handler();
    }
    

    
    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////                     SERVICE INFRASTRUCTURE                //////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private PendingIntent mPendingIntent = null;
    
    @Override public void onCreate()
    {
        int logLevel = ObtebexSDK.getParameter(this, "debug_level", 0);
        Logger.setLogLevel(logLevel);
        
        Logger.d(TAG, 2, "NavigationService created");

        Intent alarmIntent = new Intent(getApplicationContext(), NavigationService.class);
        mPendingIntent = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Fires immediately and then every 60000 ms. While onHandleIntent is looping, these
        // intents queue up behind it. Once mStopped is set, each queued intent leaves the loop at
        // once, because mStopped is reset only in onCreate and onDestroy.
        if(alarmManager != null) alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 60000, mPendingIntent);
        mStarted = true;
        mStopped = false;

        // The next line is needed to make sure ObtebexSDK is initialized:
        NavigationManager.initialize(getApplication(), null, null);
        // Called last, so the alarm and the mStarted/mStopped flags are set before IntentService
        // starts its worker thread.
        super.onCreate();
    }
    
    @Override public void onDestroy()
    {
        Logger.d(TAG, 2, "NavigationService destroyed");

        NavigationManager.finish();
        mStarted = false;
        mStopped = false;
        super.onDestroy();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////                MAIN ALGORITHM IMPLEMENTATION                 //////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    //================================================================================================
    @Override
    protected void onHandleIntent(Intent intent)
    {
        mHandler.post(new DisplayToast(this, "Navigation service: STARTED"));
        try
        {
            while (!mStopped)
            {
                try
                {
                    // Each pass takes about one second. Cloud and notification updates run on
                    // every pass once NavigationManager.Navigation is set.
                    Thread.sleep(1000);
                } catch (Throwable e)  { }

                if (NavigationManager.Navigation == null)
                    continue;

                long timeNow = ObtebexSDK.currentTimeMillis()/1000L;
                // Hour of the day from seconds since midnight. For example, timeNow % 86400 =
                // 45000 gives 45000 / 3600 = hour 12, the index into the timetable.
                int hour = (int)((timeNow % 86400)/3600);
                
                updateCloud();
                updateNotification();
                
                String timeTable = ObtebexSDK.getParameter(this, "advertising__working_timetable", "++++++++++++++++++++++++");
                // The timetable is used only when it has exactly 24 characters, one per hour; '-'
                // marks an hour to skip. Any other length is ignored and every hour is active.
                // Cloud and notification updates above still run in skipped hours.
                if(timeTable.length() == 24 && timeTable.charAt(hour) == '-')
                {
                    Logger.d(TAG, 2, "TIMETABLE: sleeping hour=" + hour);
                    continue;
                }
                
                if(!NavigationManager.Navigation.hasLocation())
                {
                    updateLocation();
                    continue;
                }
                
                // Mode 4 is the navigation mode
                if(NavigationManager.Navigation.getMode() != NavigationThread.MODE_ECONOMIC)
                {
                    NavigationManager.Navigation.setMode(NavigationThread.MODE_ECONOMIC);
                    continue;
                }
                
                // Having reached this point we are definitely in navigation mode
                // So, we simply wait for device in navigation mode
                long navigationTimeStamp = ObtebexSDK.getTimeStamp("advertising__navigation_time")/1000L;
                long detectLocationTimeout = ObtebexSDK.getParameter(this, "advertising__detect_location_timeout", 300);

                // Math.abs also trips the timeout when the clock has moved backwards past the
                // stored timestamp.
                if(Math.abs(timeNow - navigationTimeStamp) >= detectLocationTimeout)
                {
                    // If no navigation for the detect-location timeout
                    // we should finish navigation in current location
                    Logger.d(TAG, 2, "NAVIGATION: no navigation for " + detectLocationTimeout + " seconds => switching to DETECT_LOCATION mode!");
                    // Clearing the stored location name and version sends updateLocation back to
                    // beacon detection instead of the map loader.
                    cancelLocation();
                    continue;
                }
                else
                {
                    Logger.d(TAG, 2, "NAVIGATION [" + NavigationManager.Navigation.getLocationName() + " v." + NavigationManager.Navigation.getLocationVersion() + "]: scan results=" + NavigationManager.Navigation.getScanResultsNumber() + ", error code=" + NavigationManager.Navigation.getErrorCode() + ", wait=" + (timeNow - navigationTimeStamp) + " seconds");
                }
                
                DeviceInfo device = NavigationManager.Navigation.getDeviceInfo();
                // A device is handled only if its timeLabel is newer than the last one handled.
                // Refreshing the navigation timestamp then restarts the detect-location timeout
                // countdown.
                if(device != null && (mDevice == null || mDevice.timeLabel < device.timeLabel))
                {
                    mDevice = device;
                    handleDevice(mDevice);
                    ObtebexSDK.setTimeStamp("advertising__navigation_time");
                }
            } // while (!mStopped)
            
            // If service is requested to stop, we should stop alarm, too!
            AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
            // Cancels the repeating alarm so the service is not started again after a requested
            // stop.
            if(alarmManager != null) alarmManager.cancel(mPendingIntent);
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, "Navigation service caught unhandled exception! Restarting service!");
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            restartService(RESTART_TIMEOUT);
        }
    }
    //================================================================================================
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        restartService(RESTART_TIMEOUT);
        super.onTaskRemoved(rootIntent);
    }
    //================================================================================================
    void restartService(int timeout)
    {
        Logger.d(TAG, 2, "NavigationService will be restarted in " + timeout + " seconds!");
        final Intent alarmIntent = new Intent(getApplicationContext(), NavigationService.class);
        final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // The request code and intent match those built in onCreate, so AlarmManager replaces the
        // repeating alarm with this one-shot alarm; onCreate sets up the repeating alarm again
        // when the service comes back. With the timeout of 10 this fires 10 * 1000 = 10000 ms from
        // now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000*timeout, pendingIntent);
    }
    //################################################################################################
    //==================================== LOG INFORMATION =========================================
    //################################################################################################

    private String getLogFile()
    {
        if(NavigationManager.Navigation == null) return null;

        Calendar calendNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendNow.setTimeInMillis(ObtebexSDK.currentTimeMillis());
        // File name pattern is yyyyMMdd_HHmmss.xml in UTC. Calendar.MONTH is zero-based, hence the
        // + 1.
        return String.format(Locale.ENGLISH, "%s/%04d%02d%02d_%02d%02d%02d.xml",
                    ObtebexSDK.getHomeDir(),
                    calendNow.get(Calendar.YEAR),
                    calendNow.get(Calendar.MONTH) + 1,
                    calendNow.get(Calendar.DAY_OF_MONTH),
                    calendNow.get(Calendar.HOUR_OF_DAY),
                    calendNow.get(Calendar.MINUTE),
                    calendNow.get(Calendar.SECOND));
    }
    
    //################################################################################################
    //================================== DISPLAYING TOASTS =========================================
    //################################################################################################
    
    public class DisplayToast implements Runnable
    {
        private final Context mContext;
        String mText;

        public DisplayToast(Context context, String text)
        {
            this.mContext = context;
            mText = text;
        }

        public void run()
        {
            // Toasts are disabled
        }
    }

    //################################################################################################
    //================================== GCM & ADVERTISING STUFF ===================================
    //################################################################################################

    private void handleDevice(DeviceInfo device)
    {
        if(NavigationManager.Navigation == null) return;
        
        // NB: PLEASE DO NOT CHANGE HERE ANYTHING! THIS IS A BUSINESS LOGIC!!!
        
        com.obtebex.naviginesdk.Location location = NavigationManager.Navigation.getLocation();
        if(location == null || device == null) return;
        
        SubLocation subLoc = location.getSubLocation(device.subLocation);
        if (subLoc == null) return;

        StringBuilder builder = new StringBuilder();

        int i;

        // A null zone list yields an empty zone string.
        for (i = 0; device.zones != null && i < device.zones.size(); i++)
        {
            Zone zone = device.zones.get(i);
            builder.append(String.format(Locale.ENGLISH, "%s; ", zone.name));
        }

        Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Device %s: [%d, %.2f, %.2f];  Zones: %s",
                            device.id, device.subLocation, device.x, device.y, builder.toString()));
        mHandler.post(new DisplayToast(this, String.format(Locale.ENGLISH,
                            "Device [%d, %.2f, %.2f]\nZones: %s",
                            device.subLocation, device.x, device.y, builder.toString())));

        builder = new StringBuilder();

        for (i = 0; device.zones != null && i < device.zones.size(); i++)
        {
            Zone zone = device.zones.get(i);
            builder.append(String.format(Locale.ENGLISH, "%d", zone.id, zone.name));
            if (i + 1 < device.zones.size()) builder.append(",");
        }

        String zoneString = String.format(Locale.ENGLISH,
                    "<Z d=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" z=\"%s\"/>",
                    ObtebexSDK.timeToString(device.timeLabel),
                    device.subLocation,
                    device.x / Math.max(subLoc.width,  0.01F),
                    device.y / Math.max(subLoc.height, 0.01F),
                    builder.toString());

        // Stops any upload still running for the previous position. Its zone string is already in
        // the stored history, so it goes out with the next upload.
        if (mNotification != null)
            mNotification.cancel();

        mNotification = new NotificationInfo(zoneString);

        saveZoneString(zoneString);
    }

    private void saveZoneString(String zoneString)
    {
        // Add new string to list of stored zone strings --->
        Set<String> zoneStringSet = ObtebexSDK.getSettings().getStringSet("advertising__zone_strings", null);
        // The set returned by getStringSet must not be modified in place, so the entries are
        // copied into a new TreeSet before adding.
        TreeSet<String> treeSet = new TreeSet<>();
        if (zoneStringSet != null) treeSet.addAll(zoneStringSet);
        treeSet.add(zoneString);
        // At most one entry is added per call, so removing one keeps the set at MAX_HISTORY_SIZE
        // (1000) or fewer. pollFirst drops the lexicographically smallest string, which is the
        // oldest only if timeToString output sorts in time order. An exact duplicate is not added
        // twice.
        if (treeSet.size() > MAX_HISTORY_SIZE) treeSet.pollFirst();

        // Save the updated zone strings:
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putStringSet("advertising__zone_strings", treeSet);
        editor.commit();
        // <--- Add new string to list of stored zone strings
    }

    private void clearZoneStrings()
    {
        // Clear old zone strings -->
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putStringSet("advertising__zone_strings", null);
        editor.commit();
    }

    private void updateNotification()
    {
        if(mNotification == null) return;
        long timeNow = ObtebexSDK.currentTimeMillis()/1000L;

        NotificationInfo info = mNotification;
        String loadUrl = NOTIFICATION_URL;

        // An upload is tried only within LOADER_TIMEOUT (30) seconds of the notification being
        // created. After that, or once it has finished, the notification is cancelled and dropped
        // on the next pass, whether or not it succeeded.
        if(!info.finished && Math.abs(timeNow - info.timeLabel) < LOADER_TIMEOUT)
        {
            if(info.loaderId == 0)
            {
                StringBuilder xmlBuilder = new StringBuilder();

                // Add zone strings to xml buffer --->
                Set<String> zoneStringSet = ObtebexSDK.getSettings().getStringSet("advertising__zone_strings", null);
                if (zoneStringSet != null)
                {
                    // Sorted copy; each stored zone string goes on its own line of the xml
                    // parameter.
                    Set<String> treeSet = new TreeSet<>(zoneStringSet);
                    for (String zoneStr : treeSet) xmlBuilder.append(zoneStr + "\n");
                }
                // <--- Add zone strings to xml buffer

                Map<String,String> params = new TreeMap<String,String>();
                params.put("batteryLevel", (new Integer(ObtebexSDK.getBatteryLevel())).toString());
                params.put("deviceId",     ObtebexSDK.getDeviceId());
                params.put("localTime",    ObtebexSDK.timeToString(ObtebexSDK.currentTimeMillis()));
                params.put("wifiAddress",  ObtebexSDK.getWifiAddress());
                params.put("userHash",     ObtebexSDK.getUserHash());
                params.put("xml",          xmlBuilder.toString());

                String request = ObtebexSDK.getPostRequest(loadUrl, params);
                info.loaderId = NativeUtils.jniStartUrlPoster(loadUrl, request, null);
                Logger.d(TAG, 2, "Loading " + loadUrl + ": STARTED");
            }
            else if(info.loaderId > 0)
            {
                int state = ObtebexSDK.checkLoader(info.loaderId);
                // Loader states 0..99 are treated as in progress, 100 as success and anything else
                // as an error code.
                if(state >= 0 && state <= 99)
                {
                    // Do nothing
                }
                else if(state == 100)
                {
                    Logger.d(TAG, 2, "Loading " + loadUrl + ": FINISHED");
                    ObtebexSDK.stopLoader(info.loaderId); info.loaderId = 0;
                    info.finished = true;

                    // Zone strings are cleared only after a successful upload. On failure or
                    // timeout they stay stored and go out with the next notification.
                    clearZoneStrings(); // Discard old zone strings because they have been just sent to the server
                }
                else
                {
                    Logger.d(TAG, 2, "Loading URL " + loadUrl + ": FAILED with error=" + state);
                    ObtebexSDK.stopLoader(info.loaderId); info.loaderId = 0;
                    info.finished = true;
                }
            }
        }
        else
        {
            mNotification.cancel();
            mNotification = null;
        }
    }
    
    //################################################################################################
    //==================================== LOCATION STUFF ==========================================
    //################################################################################################
    
    private int  mBeaconLoader     = 0;
    private long mBeaconLoaderTime = 0;
    
    private void updateLocation()
    {
        if(NavigationManager.Navigation == null) return;
        
        String userHash  = ObtebexSDK.getUserHash();
        String serverUrl = ObtebexSDK.getServerUrl();
        
        String locationName = ObtebexSDK.getParameter(this, "advertising__location_name",        "");
        int   locationVersion = ObtebexSDK.getParameter(this, "advertising__location_version",    0);
        
        if(userHash == null || userHash.length() == 0 ||
           serverUrl == null || serverUrl.length() == 0) return;
        
        // Once a location name and a positive version are stored, only the map loader runs.
        // Otherwise beacon detection runs at most once per detect-location timeout.
        if(locationName.length() > 0 && locationVersion > 0)
        {
            // The location is already detected
            // We should call updateLocationLoader()
            updateLocationLoader();
        }
        else
        {
            long timeNow = ObtebexSDK.currentTimeMillis()/1000L;
            long detectLocationTime = ObtebexSDK.getTimeStamp("advertising__detect_location")/1000L;
            int  detectLocationTimeout = ObtebexSDK.getParameter(this, "advertising__detect_location_timeout", 300);
            
            if(mBeaconLoader == 0)
            {
                if(Math.abs(timeNow - detectLocationTime) < detectLocationTimeout)
                {
                    // Seconds left until detection may run again. For example, last detection at
                    // 1000, timeout 300 and now 1100 gives 1000 + 300 - 1100 = 200.
                    long sleepTime = (detectLocationTime + detectLocationTimeout - timeNow);
                    Logger.d(TAG, 3, "DETECT_LOCATION: starting in " + sleepTime + " seconds");
                    return; // Nothing to do - just sleeping
                }
                // The timestamp is set before signals are checked, so even a pass that finds no
                // beacons waits a full timeout before trying again.
                ObtebexSDK.setTimeStamp("advertising__detect_location");
                
                // With the defaults, signals from the last 10 + 30 + 5 = 45 seconds are used.
                int nsecs = ObtebexSDK.getParameter(this, "economic__active_phase_timeout", 10)
                          + ObtebexSDK.getParameter(this, "economic__sleep_phase_timeout",  30)
                          + 5;
                Map<String,String> recentSignals = NavigationManager.Navigation.getRecentSignals(nsecs);
                if(recentSignals == null || recentSignals.size() == 0)
                {
                    // No recent signals - we are nowhere!
                    Logger.d(TAG, 2, "DETECT_LOCATION: no beacons found => you are nowhere!");
                    return; // Nothing to do - just sleeping
                }
                String data = NavigationHelper.toByBeaconFormat(recentSignals);
                String loadUrl = serverUrl + "/v0/locations/byBeacon";
                Map<String,String> params = new TreeMap<String,String>();
                params.put("data", data);
                String request = ObtebexSDK.getPostRequest(loadUrl, params);
                mBeaconLoader = NativeUtils.jniStartUrlPoster(loadUrl, request, null);
                mBeaconLoaderTime = ObtebexSDK.currentTimeMillis()/1000L;
                Logger.d(TAG, 2, "DETECT_LOCATION: STARTED");
                Logger.d(TAG, 3, request);
            }
            else if(mBeaconLoader > 0)
            {
                int state = ObtebexSDK.checkLoader(mBeaconLoader);
                Logger.d(TAG, 3, "DETECT_LOCATION: state=" + state);
                if(state >= 0 && state <= 99)
                {
                    // Unlike the map loader, this timeout counts from the start of the request,
                    // whatever progress is reported.
                    if(Math.abs(timeNow - mBeaconLoaderTime) >= LOADER_TIMEOUT)
                    {
                        Logger.d(TAG, 2, "DETECT_LOCATION: TIMEOUT");
                        ObtebexSDK.stopLoader(mBeaconLoader);
                        mBeaconLoader = 0;
                        mBeaconLoaderTime = 0;
                    }
                }
                else if(state == 100)
                {
                    Logger.d(TAG, 2, "DETECT_LOCATION: FINISHED");
                    try
                    {
                        String data = new String(ObtebexSDK.getLoaderResponse(mBeaconLoader));
                        Logger.d(TAG, 3, "Data:" + data);
                        JSONObject jRoot = new JSONObject(data);
                        saveLocation(jRoot.getString("title"), jRoot.getInt("version_id"));
                    }
                    catch(Throwable e)
                    {
                        Logger.d(TAG, 1, Log.getStackTraceString(e));
                        // A missing field or bad JSON clears the location; the loader is still
                        // stopped just below.
                        cancelLocation();
                    }
                    ObtebexSDK.stopLoader(mBeaconLoader);
                    mBeaconLoader = 0;
                    mBeaconLoaderTime = 0;
                }
                else
                {
                    Logger.d(TAG, 2, "DETECT_LOCATION: FAILED with error=" + state);
                    ObtebexSDK.stopLoader(mBeaconLoader);
                    mBeaconLoader = 0;
                    mBeaconLoaderTime = 0;
                }
            }
        }
    }
    
    private void saveLocation(String locationName, int locationVersion)
    {
        if(NavigationManager.Navigation == null) return;
        
        // Only a null name, or an empty name together with version 0, cancels the location. An
        // empty name with a nonzero version is stored, but updateLocationLoader ignores it.
        if(locationName == null || (locationName.length() == 0 && locationVersion == 0))
        {
            cancelLocation();
            return;
        }

        Logger.d(TAG, 2, "NEW LOCATION DETECTED: " + locationName + " v." + locationVersion);
        ObtebexSDK.setParameter(this, "advertising__location_name",    locationName);
        ObtebexSDK.setParameter(this, "advertising__location_version", locationVersion);
    }
    
    private void cancelLocation()
    {
        if(NavigationManager.Navigation == null) return;
        
        Logger.d(TAG, 2, "LOCATION CANCELLED");
        ObtebexSDK.setParameter(this, "advertising__location_name",    "");
        ObtebexSDK.setParameter(this, "advertising__location_version", 0);
        
        NavigationManager.Navigation.cancelLocation();
    }
    
    //################################################################################################
    //================================ LOCATION LOADER STUFF =======================================
    //################################################################################################
    
    private int  mLoader      = 0;
    private int  mLoaderState = 0;
    private long mLoaderTime  = 0;
    
    private void updateLocationLoader()
    {
        if(NavigationManager.Navigation == null) return;
        
        String locationName    = ObtebexSDK.getParameter(this, "advertising__location_name",    "");
        int    locationVersion = ObtebexSDK.getParameter(this, "advertising__location_version", 0);
        
        if(locationName.length() == 0 || locationVersion == 0) return;
        
        String archiveFile = ObtebexSDK.getLocationFile(locationName);
        long timeNow = ObtebexSDK.currentTimeMillis()/1000L;
        int version = ObtebexSDK.getLocationVersion(locationName);
        
        if(mLoader == 0)
        {
            File f = new File(archiveFile);
            // The stored archive is reused only when the file exists and its version equals the
            // requested version; otherwise it is downloaded again.
            if (f.exists() && version == locationVersion)
            {
                // Archive has been already downloaded
                Logger.d(TAG, 2, "Location " + locationName + " v." + locationVersion + " is up to date");
                mHandler.post(new DisplayToast(this,
                              "NavigationService: location " + locationName + " v." + locationVersion));
                // While the map loader is idle, this branch runs on every call in which the stored
                // archive is current.
                NavigationManager.Navigation.loadLocation(archiveFile);
                ObtebexSDK.setTimeStamp("advertising__navigation_time");
            }
            else
            {
                Logger.d(TAG, 2, "Loading map " + locationName + " v." + locationVersion + ": STARTED");
                mLoader = ObtebexSDK.startLocationLoader(locationName, false);
                mLoaderState = 0;
                mLoaderTime = timeNow;
            }
        }
        else
        {
            int state = ObtebexSDK.checkLoader(mLoader);
            Logger.d(TAG, 3, "Loading map " + locationName + " v." + locationVersion + ": state=" + state);
            if(state >= 0 && state <= 99)
            {
                // The stall timer restarts whenever the reported state changes, so a download only
                // times out after 30 seconds with no progress change, not 30 seconds in total.
                if(mLoaderState != state)
                {
                    mLoaderState = state;
                    mLoaderTime = timeNow;
                }
                else if(Math.abs(timeNow - mLoaderTime) >= LOADER_TIMEOUT)
                {
                    Logger.d(TAG, 2, "Loading map " + locationName + " v." + locationVersion + ": TIMEOUT");
                    ObtebexSDK.stopLoader(mLoader);
                    mLoader = 0;
                    mLoaderState = 0;
                    mLoaderTime  = 0;
                }
            }
            else if(state == 100)
            {
                ObtebexSDK.stopLoader(mLoader);
                mLoader = 0;
                mLoaderState = 0;
                mLoaderTime  = 0;
                    
                Logger.d(TAG, 2, "Loading map " + locationName + " v." + locationVersion + ": FINISHED");
                // Stores the version the SDK reports after the download, which is not necessarily
                // the version that was requested.
                saveLocation(locationName, ObtebexSDK.getLocationVersion(locationName));
                Logger.d(TAG, 2, "Location " + locationName + " v." + locationVersion + " is up to date!");
                
                mHandler.post(new DisplayToast(this,
                              "NavigationService: location " + locationName + " v." + locationVersion));
                NavigationManager.Navigation.loadLocation(archiveFile);
                ObtebexSDK.setTimeStamp("advertising__navigation_time");
            }
            else
            {
                Logger.d(TAG, 2, "Loading map " + locationName + " v." + locationVersion + ": FAILED with error=" + state);
                ObtebexSDK.stopLoader(mLoader);
                mLoader = 0;
                mLoaderState = 0;
                mLoaderTime  = 0;
            }
        }
    }
    
    //################################################################################################
    //================================ CLOUD SETUP STUFF ===========================================
    //################################################################################################
    
    private int  mCloudLoader     = 0;
    private long mCloudLoaderTime = 0;
    
    private void updateCloud()
    {
        if(NavigationManager.Navigation == null) return;
        
        String userHash  = ObtebexSDK.getUserHash();
        String serverUrl = ObtebexSDK.getServerUrl();
        
        if(userHash == null || userHash.length() == 0 ||
           serverUrl == null || serverUrl.length() == 0) return;
        
        long timeNow = ObtebexSDK.currentTimeMillis()/1000L;
        String oldToken = ObtebexSDK.getParameter(this, "gcm_token", "");
        
        if(mGcmToken == null)
        {
            try
            {
                final InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                mGcmToken = instanceID.getToken(GCM_SENDER_ID, "GCM", null);
                Logger.d(TAG, 2, "GcmToken: received");
                // Only logged here; the new token is sent on a later pass, in the branch below,
                // because this branch and that one never run on the same pass.
                if(!mGcmToken.equals(oldToken))
                {
                    Logger.d(TAG, 2, "GcmToken CHANGED!");
                }
            }
            catch(Throwable e) { }
        }
        else if(mCloudLoader == 0)
        {
            // Registration runs only when the token differs from the last one saved after a
            // successful setup, so a failed or timed-out attempt is retried on the next pass.
            if(!oldToken.equals(mGcmToken))
            {
                Map<String,String> params = new TreeMap<String,String>();
                params.put("deviceId", ObtebexSDK.getDeviceId());
                params.put("deviceModel", ObtebexSDK.getDeviceModel());
                params.put("deviceType", "android");
                params.put("token", mGcmToken);
                String request = ObtebexSDK.getPostRequest(CLOUD_SETUP_URL, params);
                mCloudLoader = NativeUtils.jniStartUrlPoster(CLOUD_SETUP_URL, request, null);
                mCloudLoaderTime = timeNow;
                Logger.d(TAG, 2, "Cloud setup: STARTED");
            }
        }
        else if(mCloudLoader > 0)
        {
            int state = ObtebexSDK.checkLoader(mCloudLoader);
            Logger.d(TAG, 3, "Cloud setup: state=" + state);
            if(state >= 0 && state <= 99)
            {
                if(Math.abs(timeNow - mCloudLoaderTime) >= LOADER_TIMEOUT)
                {
                    Logger.d(TAG, 2, "Cloud setup: TIMEOUT");
                    ObtebexSDK.stopLoader(mCloudLoader);
                    mCloudLoader = 0;
                    mCloudLoaderTime = 0;
                }
            }
            else if(state == 100)
            {
                Logger.d(TAG, 2, "Cloud setup: FINISHED");
                ObtebexSDK.setParameter(this, "gcm_token", mGcmToken);
                ObtebexSDK.stopLoader(mCloudLoader);
                // -1 is neither 0 nor positive, so no branch below starts or polls a cloud setup
                // again while this instance lives. The token is saved first so a later instance
                // sends it only if it changes.
                mCloudLoader = -1;
                mCloudLoaderTime = 0;
            }
            else
            {
                Logger.d(TAG, 2, "Cloud setup: FAILED with error=" + state);
                ObtebexSDK.stopLoader(mCloudLoader);
                mCloudLoader = 0;
                mCloudLoaderTime = 0;
            }
        }
    }
}
