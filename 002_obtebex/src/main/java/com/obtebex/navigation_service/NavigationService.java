/*
 * Runs a long-lived background loop that, once a second, drives Y.Navigation through idle,
 * beacon-scan and navigation modes. The same loop fetches remote configuration, asks a server
 * which location nearby proximity beacons belong to, downloads that location's map archive, and
 * posts detected device positions to a notification endpoint. onCreate schedules a repeating
 * 60-second alarm that starts the service, and onHandleIntent loops until requestToStop sets the
 * static stop flag; an uncaught exception schedules a restart instead. Every network step keeps a
 * loader id field that is polled once per pass: 0 means none running, checkLoader states 0 to 99
 * mean in progress, 100 means finished and any other value means failure. Values written to
 * settings by updateConfig or saveLocation take effect when readSettings reloads them on the next
 * pass.
 */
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
import com.obtebex.naviginesdk.NativeUtils;
import com.obtebex.naviginesdk.ObtebexSDK;
import com.obtebex.naviginesdk.SubLocation;
import com.obtebex.naviginesdk.WScanResult;
import com.obtebex.naviginesdk.ZoneInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

//============================================================================================
// Class NavigationService
//============================================================================================

public class NavigationService extends IntentService
{
    public static final String   TAG                  = "OBTEBEX.NavigationService";
    /**
     * Fallback for user_hash in readSettings; the value is also sent as the appid of the config
     * request and as userHash in the notification and beacon posts.
     */
    public static final String   DEFAULT_USER_HASH    = "0000-0000-0000-0000";
    public static final String   DEFAULT_SERVER_URL   = "https://api.service.example";
    public static final String   NOTIFICATION_URL     = "https://direct.service.example";
    public static final String   CLOUD_SETUP_URL      = "https://direct.service.example/device/cloudSetup";
    /**
     * Sender id passed to InstanceID.getToken in getGcmToken; the token obtained is then
     * registered through CLOUD_SETUP_URL by updateCloud.
     */
    public static final String   GCM_SENDER_ID        = "YOUR_GCM_SENDER_ID";

    private static final int     RESTART_TIMEOUT      = 10;    // in seconds
    /**
     * Seconds a URL loader may stay in progress before it is stopped. It also bounds the age of a
     * pending notification, measured from the notification's creation rather than from the start
     * of its upload.
     */
    private static final int     LOADER_TIMEOUT       = 30;    // in seconds
    /**
     * Cap on the zone_strings set; once the set grows past this size, saveZoneString drops the
     * lexicographically first entry.
     */
    private static final int     MAX_HISTORY_SIZE     = 1000;  // maximum size for saved history
    private static final boolean SHOW_TOASTS          = false; // show toasts? (for debugging)
    private static final boolean NAVIGATION_LOG_ENABLED = false; // save navigation history?
    
    // Debug level
    public static int            DEBUG_LEVEL          = 0;
    
    /**
     * Reports the static flag that onCreate sets and onDestroy clears, so it tells whether an
     * instance exists in this process, not whether onHandleIntent is currently looping.
     */
    public static boolean isStarted()
    {
        return mStarted;
    }
    
    /**
     * Sets the volatile stop flag that the loop in onHandleIntent checks once per pass, so the
     * loop ends within about one second. It has no effect while no instance exists, and onDestroy
     * clears the flag again for the next start.
     */
    public static void requestToStop()
    {
        if (mStarted)
            mStopped = true;
    }
    
    /**
     * Static switch for continuous Bluetooth scanning. The change reaches Y.Navigation at once
     * only when it is in mode 1, and then with fixed 1000 and 100 timeouts. While the flag is on,
     * every pass of the loop and setIdleMode re-enable scanning with the configured
     * mBluetoothScanTimeout and mBluetoothSleepTimeout.
     */
    public static void setActiveScanMode(boolean on)
    {
        mActiveScanMode = on;
        if (Y.Navigation != null && Y.Navigation.getMode() == 1)
            Y.Navigation.setBluetoothScanEnabled(on, 1000, 100);
    }
    
    // Services should have a public constructor without arguments
    public NavigationService()
    {
        super("NavigationService");
        // The Handler is bound to the thread that constructs the service, so runnables posted from
        // the worker thread of onHandleIntent run on that thread instead.
        mHandler = new Handler();
    }

    /**
     * Start intent for this service, shared by the repeating alarm set in onCreate and the cancel
     * call at the end of onHandleIntent; cancelling an alarm needs an equal PendingIntent.
     */
    private PendingIntent mPendingIntent = null;
    
    /**
     * DEBUG_LEVEL gates the service's own logging at 1 for errors, 2 for state changes and 3 for
     * per-pass detail. The SDK receives at most 2, so level 3 only adds service logs.
     */
    public static void setDebugLevel(int level)
    {
        DEBUG_LEVEL = level;
        ObtebexSDK.setDebugLevel(Math.min(DEBUG_LEVEL, 2));
    }

    @Override
    public void onCreate()
    {
        // The debug level is read first so that the creation log just below already honours it.
        SharedPreferences settings = getSharedPreferences("ObtebexSettings", 0);
        setDebugLevel(settings.getInt("debug_level", 0));

        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "NavigationService created");

        Intent serviceIntent = new Intent(getApplicationContext(), NavigationService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields a PendingIntent equal to the one
        // restartService builds, so both refer to the same alarm.
        mPendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null)
        {
            // Fires immediately and then every 60 seconds, waking the device. Each firing sends a
            // start intent, which creates the service again if it is not running and is otherwise
            // queued behind the running onHandleIntent.
            alarmService.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                                      60 * 1000, mPendingIntent);
        }
        
        // Marks an instance as present and arms the loop, so onHandleIntent enters its while body
        // and requestToStop takes effect from here on.
        mStarted = true;
        mStopped = false;
        
        Y.initialize(getApplication(), null, null);
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "NavigationService destroyed");
        
        Y.finish();
        
        // Returning both static flags to their initial values makes isStarted report false and
        // lets a later instance start with its loop enabled.
        mStarted = false;
        mStopped = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        mHandler.post(new DisplayToast(this, "Navigation service: STARTED"));

        try
        {
            // One pass per second until requestToStop. Interruptions of Thread.sleep are
            // swallowed, so an interrupt shortens the pause instead of ending the loop.
            while (!mStopped)
            {
                try { Thread.sleep(1000); } catch (Throwable e) {};

                // Nothing below runs until Y.Navigation exists; postBeacons relies on this check
                // because it does not test for null itself.
                if (Y.Navigation == null)
                    continue;
                
                // Hour index from whole seconds modulo one day: for timeNow = 90000, 90000 % 86400
                // = 3600 and 3600 / 3600 = 1, so timetable character 1 decides this pass. No time
                // zone is applied to the count.
                long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
                int  hour    = (int)((timeNow % 86400) / 3600);
                
                // On the first pass mUserHash and mServerUrl are still null, so updateCloud,
                // updateConfig and the location helpers return at once until readSettings below
                // has loaded them.
                updateCloud();  // Connect to Google Cloud Messaging Server

                // Update configuration (server url, user hash, current location, etc.)
                // Running for the first time, we try to load the configuration (if it is time)
                updateConfig();
                
                // Sending notification (if there is any)
                updateNotification();
                
                // Beacon broadcasts happen on every pass, even in hours the timetable marks as
                // sleeping, because the timetable test comes after this call.
                postBeacons();
                
                // Updating service settings from SharedPreferences
                readSettings();
                
                // With active scan mode on, Bluetooth and scanning are re-enabled on every pass
                // with the configured timeouts, whatever mode Y.Navigation is in.
                if (mActiveScanMode)
                {
                    Y.Navigation.setBluetoothEnabled(true);
                    Y.Navigation.setBluetoothScanEnabled(true, mBluetoothScanTimeout, mBluetoothSleepTimeout);
                }
                
                // Check if we are on time today!
                if (mTimeTable.length() == 24 && mTimeTable.charAt(hour) == '-')
                {
                    // Only a timetable of exactly 24 characters is honoured; any other length lets
                    // every hour run. A '-' at the hour index skips the rest of the pass, so no
                    // location or navigation work happens during that hour.
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "TIMETABLE: sleeping hour=" + hour);
                    continue;
                }
                
                // Check if no location is uploaded!
                if (Y.Navigation.hasLocation() == false)
                {
                    // Without a loaded location, the pass is spent on updateLocation, which either
                    // loads the known archive or runs the beacon scan and server lookup; the mode
                    // timing below is skipped.
                    updateLocation();
                    continue;
                }
                
                // navigation_time is stamped when an archive is loaded and after each pass that
                // yields a device position, so this difference is the time since the later of
                // those events.
                long navigationTimeStamp = ObtebexSDK.getTimeStamp("navigation_time") / 1000;
                
                // Check if trace was responded long ago :(
                if (Math.abs(timeNow - navigationTimeStamp) >= mLocationUpdateTimeout)
                {
                    // Trying to detect the location from beacons
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "NAVIGATION: no navigation for " + mLocationUpdateTimeout + " seconds => switching to BEACON_SCAN mode!");
                    // After mLocationUpdateTimeout seconds (300 by default) with neither event,
                    // mode 1 is set and the saved name and version are cleared. Clearing them
                    // makes updateLocation fall back to a beacon lookup instead of reloading the
                    // same archive. The archive is cancelled as well.
                    setIdleMode();
                    cancelLocation();
                    Y.Navigation.cancelArchive();
                    continue;
                }
                
                // The helpers below set mode 1 (setIdleMode), mode 2 (setScanMode) and mode 4
                // (setNavigationMode). Modes 3, 4 and 5 share the navigating branch, and any other
                // mode, including 2, does nothing here.
                switch (Y.Navigation.getMode())
                {
                    case 1:
                    {
                        // mNavigationTime holds the time of the last mode switch. In idle mode,
                        // navigation starts mIdleModeTimeout seconds after that switch, or at once
                        // in active scan mode: idle from t=1000 with the default 30 gives
                        // navigation at t=1030.
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, String.format(Locale.ENGLISH, "NAVIGATION [%s v.%d]: starting in %d seconds",
                                                     mLocationName, mLocationVersion,
                                                     Math.max(mNavigationTime + mIdleModeTimeout - timeNow, 0)));
                        
                        // Check if it's time to enable navigation!
                        if (mActiveScanMode || Math.abs(timeNow - mNavigationTime) >= mIdleModeTimeout)
                        {
                            setNavigationMode();
                            
                            if (DEBUG_LEVEL >= 2)
                                Log.d(TAG, "NAVIGATION: started for " + mNavigationModeTimeout + " seconds");
                        }
                        break;
                    }
                    
                    // Navigation lasts at most mNavigationModeTimeout seconds. Started at t=1030
                    // with the default 10, a pass at t=1040 that has found no device returns to
                    // idle, which restarts the idle wait.
                    case 3:
                    case 4:
                    case 5:
                    {
                        // Check if navigation time is expired
                        if (Math.abs(timeNow - mNavigationTime) >= mNavigationModeTimeout)
                        {
                            if (DEBUG_LEVEL >= 2)
                                Log.d(TAG, "NAVIGATION: timeout => switching to IDLE mode");
                            setIdleMode();
                            continue;
                        }
                        
                        DeviceInfo  device  = Y.Navigation.getDeviceInfo();
                        // The scan result count and the error code are read only for the log line
                        // below; the outcome of this branch depends on getDeviceInfo alone.
                        int         results = Y.Navigation.getScanResults(0).size();
                        int         error   = Y.Navigation.getErrorCode();
                        
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, String.format(Locale.ENGLISH, "NAVIGATION: scan results: %d (error code %d)", results, error));
                        // Without a device position, the branch waits for the next pass, until the
                        // timeout above ends navigation.
                        if (device == null)
                            break;
                        
                        // Handle device
                        handleDevice(device);
                        // A position counts as success: stamping navigation_time keeps the
                        // location-lost check above from firing, and the switch to idle starts the
                        // next idle wait.
                        ObtebexSDK.setTimeStamp("navigation_time");
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, "NAVIGATION: success => switching to IDLE mode");
                        setIdleMode();
                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }
            }            

            // Reached only after a requested stop. Cancelling the repeating alarm keeps it from
            // starting the service again, whereas the exception path below schedules a restart
            // instead.
            AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null)
                alarmService.cancel(mPendingIntent);
        }
        catch (Throwable e)
        {
            // Any Throwable from a pass ends the loop and skips the alarm cancel above;
            // restartService then arranges a new start RESTART_TIMEOUT seconds later.
            Log.e(TAG, "Navigation service caught unhandled exception! Restarting service!");
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(e));
            restartService(RESTART_TIMEOUT);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // When the app's task is removed, a restart is scheduled RESTART_TIMEOUT seconds ahead
        // before the default handling runs.
        restartService(RESTART_TIMEOUT);
        super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Schedules one wakeup alarm timeout seconds ahead on the elapsed-realtime clock: 10 gives
     * elapsedRealtime() + 10000 ms. The intent and request code match those in onCreate, so
     * AlarmManager treats this as the same PendingIntent and replaces the 60-second repeating
     * alarm with this single one. onCreate sets the repeating alarm again when the service is
     * created.
     */
    void restartService(int timeout)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "NavigationService will be restarted in " + timeout + " seconds!");
        
        Intent       serviceIntent = new Intent(getApplicationContext(), NavigationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, 
                                                               serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout * 1000,
                         pendingIntent);
    }
    
    /**
     * Builds a path under the SDK home directory, named from the current UTC time as
     * yyyyMMdd_HHmmss.xml; Calendar.MONTH is zero-based, hence the +1. Returns null while
     * Y.Navigation is null.
     */
    private String getLogFile()
    {
        if (Y.Navigation == null)
            return null;
        
        Calendar calendNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendNow.setTimeInMillis(ObtebexSDK.currentTimeMillis());
        return String.format(Locale.ENGLISH, "%s/%04d%02d%02d_%02d%02d%02d.xml",
                             ObtebexSDK.getHomeDir(),
                             calendNow.get(Calendar.YEAR),
                             calendNow.get(Calendar.MONTH)+1,
                             calendNow.get(Calendar.DAY_OF_MONTH),
                             calendNow.get(Calendar.HOUR_OF_DAY),
                             calendNow.get(Calendar.MINUTE),
                             calendNow.get(Calendar.SECOND));
    }
    
    /**
     * Switches Y.Navigation to mode 4 with sensors off and Bluetooth scanning on. The adapter is
     * turned on only when configuration or active scan mode asks for it. Resetting mNavigationTime
     * starts the navigation timeout that the loop checks.
     */
    private void setNavigationMode()
    {
        if (Y.Navigation == null)
            return;
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set NAVIGATION mode");
        mHandler.post(new DisplayToast(this, "Set NAVIGATION mode"));
        
        // Enable navigation
        Y.Navigation.setMode(4);
        Y.Navigation.setSensorsEnabled(false, 0);
        
        // Enable bluetooth
        if (mBluetoothEnabled || mActiveScanMode)
            Y.Navigation.setBluetoothEnabled(true);
        
        // Enable bluetooth scan
        Y.Navigation.setBluetoothScanEnabled(true, mBluetoothScanTimeout, mBluetoothSleepTimeout);
        
        mNavigationTime = ObtebexSDK.currentTimeMillis() / 1000;
    }
    
    /**
     * Switches Y.Navigation to mode 1 and resets mNavigationTime, so the idle wait before the next
     * navigation starts now. Bluetooth is touched only in active scan mode, where scanning stays
     * on.
     */
    private void setIdleMode()
    {
        if (Y.Navigation == null)
            return;
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set IDLE mode");
        mHandler.post(new DisplayToast(this, "Set IDLE mode"));
        
        Y.Navigation.setMode(1);

        if (mActiveScanMode)
        {
            Y.Navigation.setBluetoothEnabled(true);
            Y.Navigation.setBluetoothScanEnabled(true, mBluetoothScanTimeout, mBluetoothSleepTimeout);
        }
        
        mNavigationTime = ObtebexSDK.currentTimeMillis() / 1000;
    }

    /**
     * Switches to mode 2 for the beacon lookup in updateLocation. Unlike the other two mode
     * helpers, it leaves mNavigationTime alone; the scan length is measured from the scan_mode
     * stamp that the caller sets.
     */
    private void setScanMode()
    {
        if (Y.Navigation == null)
            return;

        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set SCAN mode");
        mHandler.post(new DisplayToast(this, "Set SCAN mode"));
        
        Y.Navigation.setMode(2);
        Y.Navigation.setSensorsEnabled(false, 0);
        
        // Enable bluetooth
        if (mBluetoothEnabled || mActiveScanMode)
            Y.Navigation.setBluetoothEnabled(true);
        
        // Enable bluetooth scan
        Y.Navigation.setBluetoothScanEnabled(true, mBluetoothScanTimeout, mBluetoothSleepTimeout);
    }

    /**
     * Turns a device position into a zone record: it logs the position, builds a <Z .../> string
     * with the position scaled to the sublocation size, and replaces any pending notification with
     * one for this record. The record is also appended to the stored history. Nothing happens
     * without a location, a device and a matching sublocation.
     */
    private void handleDevice(DeviceInfo device)
    {
        if (Y.Navigation == null)
            return;
        
        Location location = Y.Navigation.getLocation();
        if (location == null || device == null)
            return;
        SubLocation subLoc = location.getSubLocation(device.subLocation);
        if (subLoc == null)
            return;
        
        // This first pass over the zones collects names for the log and the toast only; the record
        // below uses zone ids.
        StringBuilder zones = new StringBuilder();
        for (int i = 0; device.zones != null && i < device.zones.size(); i++)
        {
            ZoneInfo zone = device.zones.get(i);
            zones.append(String.format(Locale.ENGLISH, "%s; ", zone.name));
        }
        
        if (DEBUG_LEVEL >= 2)
        {
            Log.d(TAG, String.format(Locale.ENGLISH,
                                     "Device %s: [%d, %.2f, %.2f];  Zones: %s",
                                     device.id, device.subLocation,
                                     device.x, device.y, zones.toString()));
        }
        mHandler.post(new DisplayToast(this, String.format(Locale.ENGLISH,
                                                           "Device [%d, %.2f, %.2f]\nZones: %s",
                                                           device.subLocation,
                                                           device.x, device.y, zones.toString())));

        // Zone ids are joined with commas and no trailing separator, so ids 3 and 7 give "3,7" and
        // a device with no zones gives an empty z attribute.
        zones = new StringBuilder();
        for (int i = 0; device.zones != null && i < device.zones.size(); i++)
        {
            ZoneInfo zone = device.zones.get(i);
            zones.append(String.format(Locale.ENGLISH, "%d", zone.id, zone.name));
            if (i + 1 < device.zones.size())
                zones.append(",");
        }
        
        // We assume that all zones are in the same sub-location as its device
        String zoneString = String.format(Locale.ENGLISH, 
                                          "<Z d=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" z=\"%s\"/>",
                                          device.time, device.subLocation,
                                          device.x / Math.max(subLoc.width, 0.01f),
                                          device.y / Math.max(subLoc.height, 0.01f),
                                          zones.toString());
        // The record above divides x and y by the sublocation width and height, each floored at
        // 0.01 to avoid a zero divisor: x = 12.5 on a width of 50 gives kx="0.250000". Cancelling
        // the previous notification stops its running upload, if any, before it is replaced.
        if (mNotification != null)
            mNotification.cancel();
        mNotification = new NotificationInfo(zoneString);
        // The record is also kept in zone_strings, so later uploads resend it until one of them
        // succeeds.
        saveZoneString(zoneString);
    }  
    
    /**
     * Copies the stored set into a new TreeSet instead of changing the set returned by
     * getStringSet, which SharedPreferences does not allow callers to modify. Equal strings
     * collapse into one entry. Once the set exceeds MAX_HISTORY_SIZE, the lexicographically first
     * string is dropped; adding one entry to a set of at most 1000 needs at most one removal.
     */
    private void saveZoneString(String zoneString)
    {
        Set<String> zoneStringSet = ObtebexSDK.getSettings().getStringSet("zone_strings", null);
        
        TreeSet<String> treeSet = new TreeSet<String>();
        if (zoneStringSet != null)
            treeSet.addAll(zoneStringSet);
        
        treeSet.add(zoneString);
        
        if (treeSet.size() > MAX_HISTORY_SIZE)
            treeSet.pollFirst();
        
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putStringSet("zone_strings", treeSet);
        editor.commit();
    }

    /**
     * Putting null for a string set removes the key, so the next getStringSet returns the null
     * default and the next upload carries only records added after this point.
     */
    private void clearZoneStrings()
    {
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putStringSet("zone_strings", null);
        editor.commit();
    }

    /**
     * Drives one upload per pending notification across passes. A notification that is finished,
     * or older than LOADER_TIMEOUT seconds since creation, is cancelled and dropped. Otherwise, a
     * loaderId of 0 starts a POST of all stored zone records with device details, and a positive
     * id is polled. Success clears the stored records and failure keeps them; either way finished
     * is set, so the following pass drops the notification.
     */
    private void updateNotification()
    {
        if (mNotification == null)
            return;
        
        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        NotificationInfo notification = mNotification;
        
        String loadUrl = NOTIFICATION_URL;
        if (notification.finished || Math.abs(timeNow - notification.timeLabel) >= LOADER_TIMEOUT)
        {
            mNotification.cancel();
            mNotification = null;
            return;
        }
        
        if (notification.loaderId == 0) // Starting loading URL
        {
            // All stored records go out in a single xml field, one per line, in sorted TreeSet
            // order.
            StringBuilder xmlBuilder = new StringBuilder();
            Set<String> zoneStringSet = ObtebexSDK.getSettings().getStringSet("zone_strings", null);
            if (zoneStringSet != null)
            {
                for (String zoneStr: new TreeSet<String>(zoneStringSet))
                    xmlBuilder.append(zoneStr + "\n");
            }
            
            Map<String, String> params = new TreeMap<String, String>();
            // The parameters sit in a TreeMap, so getPostRequest receives them sorted by key.
            params.put("batteryLevel", new Integer(ObtebexSDK.getBatteryLevel()).toString());
            params.put("deviceId",     ObtebexSDK.getDeviceId());
            params.put("localTime",    ObtebexSDK.timeToString(ObtebexSDK.currentTimeMillis()));
            params.put("wifiAddress",  ObtebexSDK.getWifiAddress());
            params.put("userHash",     mUserHash);
            params.put("xml",          xmlBuilder.toString());

            String request = ObtebexSDK.getPostRequest(loadUrl, params);
            // A returned id of 0 leaves the notification in its starting state, so later passes
            // post again until the 30-second age limit drops it.
            notification.loaderId = NativeUtils.jniStartUrlPoster(loadUrl, request, null);
            
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading %s: STARTED", loadUrl));
        }
        else if (notification.loaderId > 0) // Checking URL loading
        {
            int state = ObtebexSDK.checkLoader(notification.loaderId);
            // States 0 to 99 mean the upload is still running; the age check above bounds how long
            // this can go on.
            if (state >= 0 && state <= 99) // Loading is still in progress
                return;
            
            if (state == 100) // Finished
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading %s: FINISHED", loadUrl));

                ObtebexSDK.stopLoader(notification.loaderId);
                notification.loaderId = 0;
                notification.finished = true;
                // Only a successful upload clears the history; after a failure the records remain
                // for the next notification's upload.
                clearZoneStrings();
            }
            else // Failed
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading URL %s: FAILED (state=%d)", loadUrl, state));

                ObtebexSDK.stopLoader(notification.loaderId);
                notification.loaderId = 0;
                notification.finished = true;
            }
        }
    }
    
    /**
     * Runnable carrying a context and a message, posted to mHandler at mode switches, device
     * positions and archive loads.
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
        
        public void run()
        {
        }
    }
    
    /**
     * Lower time bound for the next postBeacons call; starting at 0 means the first call takes
     * every scan result available.
     */
    private long mPostBeaconsTime = 0;
    /**
     * Matches beacon BSSIDs of the form (major,minor,UUID), with decimal major and minor and an
     * upper-case hex UUID with hyphens: "(100,7,AB-12)" yields 100, 7 and "AB-12". Because find is
     * used, text around the parentheses is allowed.
     */
    private static final Pattern BEACON_PATTERN = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-F\\-]+)\\)");

    /**
     * Broadcasts one BEACON_DETECTED intent per proximity beacon seen since the previous call.
     * Each intent carries major, minor, UUID and the mean reported distance. The beacon_detected
     * stamp is set when any type-3 result was seen. Depends on the loop's null check for
     * Y.Navigation.
     */
    private void postBeacons()
    {
        // Getting only new scan results
        List<WScanResult> scanResults = Y.Navigation.getScanResults(mPostBeaconsTime);
        // The next call asks only for results from after this moment, so readings are not
        // broadcast twice.
        mPostBeaconsTime = ObtebexSDK.currentTimeMillis()+1;
        // Grouping by BSSID in a TreeMap gives one broadcast per beacon, in BSSID order, however
        // many readings that beacon produced.
        Map<String, List<WScanResult>> beaconMap = new TreeMap<String, List<WScanResult>>();
        
        for (int i = 0; i < scanResults.size(); i++)
        {
            WScanResult result = scanResults.get(i);
            if (result.type != 3)
                continue; // We're only interested in proximity beacons here...

            if (!beaconMap.containsKey(result.BSSID))
                beaconMap.put(result.BSSID, new ArrayList<WScanResult>());
            beaconMap.get(result.BSSID).add(result);
        }
        
        for (Map.Entry<String, List<WScanResult>> entry: beaconMap.entrySet())
        {
            String              bssid   = entry.getKey();
            List<WScanResult>   results = entry.getValue();
            Matcher m = BEACON_PATTERN.matcher(bssid);
            // BSSIDs not in beacon form are skipped here, though they still count toward the
            // beacon_detected stamp below.
            if (!m.find())
                continue;
            
            try
            {
                String  uuid  = new String(m.group(3));
                // parseInt can still fail on a digit string beyond the int range; the catch below
                // then skips only that beacon.
                int     major = Integer.parseInt(m.group(1));
                int     minor = Integer.parseInt(m.group(2));
                float   dist = 0;
                
                for (int i = 0; i < results.size(); ++i)
                    dist += results.get(i).distance;
                // Mean of all readings: distances 1.5 and 2.5 give 2.0. The max guard matters only
                // for an empty list, which the grouping above never produces.
                dist /= Math.max(results.size(), 1);
                
                Intent intent = new Intent("com.obtebex.navigation_service.BEACON_DETECTED");
                intent.putExtra("beacon_major", major);
                intent.putExtra("beacon_minor", minor);
                intent.putExtra("beacon_uuid",  uuid);
                intent.putExtra("beacon_distance",  dist);
                sendBroadcast(intent);
            }
            catch (Throwable e)
            {
                if (DEBUG_LEVEL >= 1) Log.e(TAG, "Unable to detect close beacon! Cancel beacon!");
            }
        }
        
        if (beaconMap.size() > 0)
            ObtebexSDK.setTimeStamp("beacon_detected");
    }
    
    /**
     * Asks InstanceID for a token for GCM_SENDER_ID; any failure returns null, and updateCloud
     * then asks again on the next pass. getToken blocks on network work, which is why it runs on
     * the worker thread here.
     */
    private String getGcmToken()
    {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            return instanceID.getToken(GCM_SENDER_ID, "GCM", null);
        }
        catch (Throwable e)
        {
            return null;
        }
    }
    
    /**
     * Id and start time of the byBeacon lookup started by startBeaconLoader; an id of 0 means no
     * lookup is running.
     */
    private int mBeaconLoader = 0;
    private long mBeaconLoaderTime = 0;
    
    /**
     * Finds and loads the current location. With a saved name and a positive version, it hands off
     * to updateLocationLoader. Otherwise, while no lookup is running, it cycles between modes 1
     * and 2: it starts a scan mLocationUpdateTimeout seconds after the last one, and after
     * mScanModeTimeout seconds of scanning it returns to idle and sends the results to the server.
     * A running lookup is polled until it finishes, fails or passes LOADER_TIMEOUT.
     */
    private void updateLocation()
    {
        if (Y.Navigation == null || mUserHash == null || mServerUrl == null)
            return;

        // Check if location is uploaded
        if (mLocationName != null && mLocationName.length() > 0 && mLocationVersion > 0)
        {
            updateLocationLoader();
            return;
        }

        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        long scanTime = ObtebexSDK.getTimeStamp("scan_mode") / 1000;

        String loadUrl = mServerUrl + "/locations/byBeacon?format=json&type=android";
        if (mBeaconLoader == 0)
        {
            switch (Y.Navigation.getMode())
            {
                case 1:
                {
                    // Checking if it's time to scan for beacons
                    if (DEBUG_LEVEL >= 3)
                        Log.d(TAG, "BEACON_SCAN: starting in " + Math.max(scanTime + mLocationUpdateTimeout - timeNow, 0) + " seconds");

                    // With the defaults, a scan stamped at t=1000 blocks a new one until t=1300.
                    if (Math.abs(timeNow - scanTime) < mLocationUpdateTimeout)
                        break;

                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "BEACON_SCAN: STARTED for " + mScanModeTimeout + " seconds");
                    ObtebexSDK.setTimeStamp("scan_mode");
                    setScanMode();
                    break;
                }
                
                case 2:
                {
                    List<WScanResult> scanResults = Y.Navigation.getScanResults(0);
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "BEACON_SCAN: " + scanResults.size() + " scan results");
                    // Results are read on every scanning pass for the log, but only those present
                    // once mScanModeTimeout seconds have passed are sent: with the default 5, a
                    // scan started at t=1300 ends at the first pass from t=1305 on.
                    if (Math.abs(timeNow - scanTime) < mScanModeTimeout)
                        break;
                    
                    setIdleMode();
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "BEACON_SCAN: STOPPED");

                    // startBeaconLoader keeps only type-3 results and starts nothing if none
                    // remain, in which case the next scan waits another mLocationUpdateTimeout
                    // seconds.
                    if (scanResults.size() > 0)
                    {
                        startBeaconLoader(scanResults);
                        break;
                    }
                    
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "BEACON_SCAN: No beacons found => you are nowhere!");
                    break;
                }
            }
            return;
        }
        
        if (mBeaconLoader > 0)
        {
            int state = ObtebexSDK.checkLoader(mBeaconLoader);
            if (DEBUG_LEVEL >= 3)
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading %s: state=%d", loadUrl, state));

            // A lookup still running after LOADER_TIMEOUT seconds is stopped. Because the
            // scan_mode stamp is unchanged, the cycle then waits for the next scheduled scan.
            if (state >= 0 && state <= 99)
            {
                if (Math.abs(timeNow - mBeaconLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, String.format(Locale.ENGLISH, "Loading URL %s: TIMEOUT", loadUrl));
                    
                    ObtebexSDK.stopLoader(mBeaconLoader);
                    mBeaconLoader = 0;
                    mBeaconLoaderTime = 0;
                }
            }
            else if (state == 100)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading %s: FINISHED", loadUrl));

                try
                {
                    String data = new String(ObtebexSDK.getLoaderResponse(mBeaconLoader));
                    if (DEBUG_LEVEL >= 3)
                        Log.d(TAG, "Data:" + data);
                    
                    // The response must be a JSON object with title and version_id; a missing
                    // field or a malformed body throws, and the catch clears the saved location
                    // instead.
                    JSONObject jRoot = new JSONObject(data);
                    saveLocation(jRoot.getString("title"), jRoot.getInt("version_id"));
                }
                catch (Throwable e)
                {
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                    cancelLocation();
                }
                
                // The loader is stopped on both the parsed and the failed path before its id is
                // reset, so no loader is left behind.
                ObtebexSDK.stopLoader(mBeaconLoader);
                mBeaconLoader     = 0;
                mBeaconLoaderTime = 0;
            }
            else
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH,
                                             "Loading URL %s: FAILED (state=%d)",
                                             loadUrl, state));

                ObtebexSDK.stopLoader(mBeaconLoader);
                mBeaconLoader     = 0;
                mBeaconLoaderTime = 0;
            }
        }
    }
    
    /**
     * Posts the proximity beacons from a scan to the byBeacon endpoint. The TreeMap keeps one
     * result per BSSID, so the last reading of each beacon supplies its power and battery values.
     * Each beacon becomes one <B .../> line. The device's last known position, when there is one,
     * is added as latitude, longitude and fix time in seconds.
     */
    private void startBeaconLoader(List<WScanResult> scanResults)
    {
        if (Y.Navigation == null || mUserHash == null || mServerUrl == null)
            return;
        
        String loadUrl = mServerUrl + "/locations/byBeacon?format=json&type=android";
        Map<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
        for (int i = 0; i < scanResults.size(); i++)
        {
            WScanResult result = scanResults.get(i);
            if (result.type != 3)
                continue; // We're only interested in proximity beacons here...
            beaconMap.put(result.BSSID, result);
        }
        
        StringBuilder xmlBuilder = new StringBuilder();
        // With no proximity beacons, no request is made and mBeaconLoader stays 0.
        if (beaconMap.size() == 0)
            return;
        
        for (Map.Entry<String, WScanResult> entry: beaconMap.entrySet())
        {
            WScanResult result = entry.getValue();
            Matcher m = BEACON_PATTERN.matcher(result.BSSID);
            if (!m.find())
                continue;
            
            try
            {
                String  uuid  = new String(m.group(3));
                int     major = Integer.parseInt(m.group(1));
                int     minor = Integer.parseInt(m.group(2));
                xmlBuilder.append(String.format(Locale.ENGLISH,
                                                "<B major=\"%d\" minor=\"%d\" uuid=\"%s\" power=\"%d\" battery=\"%d\"/>\n",
                                                major, minor, uuid, result.power, result.battery));
            }
            catch (Throwable e) {}
        }
        
        Map<String, String> params = new TreeMap<String, String>();
        params.put("deviceId", ObtebexSDK.getDeviceId());
        params.put("userHash", mUserHash);
        params.put("xml",      xmlBuilder.toString());
        android.location.Location location = ObtebexSDK.getLastKnownLocation();
        if (location != null)
        {
            // Coordinates are printed to eight decimals and the fix time in whole seconds: 1.5,
            // 2.25 and a fix at 3000 ms give "1.50000000,2.25000000,3".
            params.put("location", String.format(Locale.ENGLISH, "%.8f,%.8f,%d",
                                                 location.getLatitude(),
                                                 location.getLongitude(),
                                                 location.getTime() / 1000));
        }
        String request = ObtebexSDK.getPostRequest(loadUrl, params);
        // The id and start time let updateLocation poll this lookup and time it out after
        // LOADER_TIMEOUT seconds.
        mBeaconLoader = NativeUtils.jniStartUrlPoster(loadUrl, request, null);
        mBeaconLoaderTime = ObtebexSDK.currentTimeMillis() / 1000;
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading %s: STARTED", loadUrl));
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, request);
    }

    /**
     * Stores the location name and version both in memory and in settings, so the next
     * updateLocation pass moves on to loading the archive. Does nothing until readSettings has
     * loaded the user hash and server URL.
     */
    private void saveLocation(String locationName, int locationVersion)
    {
        if (Y.Navigation == null || mUserHash == null || mServerUrl == null)
            return;
        
        if (locationName == null || locationName.length() == 0 && locationVersion == 0)
            cancelLocation();
        
        if (DEBUG_LEVEL >= 2)
        {
            Log.d(TAG, "NEW LOCATION DETECTED: " + locationName + " v." + locationVersion);
        }

        mLocationName    = locationName;
        mLocationVersion = locationVersion;
        saveString("location_name",    mLocationName);
        saveInt   ("location_version", mLocationVersion);
    }
    
    /**
     * Saves an empty name and version 0, the state that makes updateLocation start a beacon
     * lookup. Does nothing until readSettings has loaded the user hash and server URL.
     */
    private void cancelLocation()
    {
        if (Y.Navigation == null || mUserHash == null || mServerUrl == null)
            return;
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "LOCATION CANCELLED");
        
        mLocationName    = "";
        mLocationVersion = 0;
        saveString("location_name",    mLocationName);
        saveInt   ("location_version", mLocationVersion);
    }
    
    /**
     * State of the map archive download: the loader id (0 when none), the last progress value
     * seen, and when that value last changed.
     */
    private int  mLoader      = 0;
    private int  mLoaderState = 0;
    private long mLoaderTime  = 0;
    
    /**
     * Loads the archive for the saved location. When the file exists and its version equals the
     * saved one, it is loaded at once; otherwise a download is started and polled on later passes.
     * A completed download is loaded and its actual version saved. Each load stamps
     * navigation_time, so the loop's location-lost check counts from the load.
     */
    private void updateLocationLoader()
    {
        if (Y.Navigation == null || mLocationName == null || mLocationName.length() == 0 || mLocationVersion == 0)
            return;
        
        String     archiveFile = ObtebexSDK.getLocationFile(mLocationName);
        long       timeNow     = ObtebexSDK.currentTimeMillis() / 1000;
        int        version     = ObtebexSDK.getLocationVersion(mLocationName);
        
        if (mLoader == 0)
        {
            File file = new File(archiveFile);
            if (file.exists() && version == mLocationVersion)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Location %s (v.%d) is up to date!", mLocationName, mLocationVersion));
                mHandler.post(new DisplayToast(this, String.format(Locale.ENGLISH, "NavigationService: location '%s' (ver. %d)",
                                                                   mLocationName, mLocationVersion)));
                // A matching archive already on disk is loaded without any network request.
                Y.Navigation.loadArchive(archiveFile);
                ObtebexSDK.setTimeStamp("navigation_time");
            }
            else
            {
                if (DEBUG_LEVEL >= 2)
                {
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s (v.%d): STARTED",
                                             mLocationName, mLocationVersion));
                }

                mLoader      = ObtebexSDK.startLocationLoader(mLocationName, false);
                mLoaderState = 0;
                // The start time gives the stall timeout below its first reference point.
                mLoaderTime  = timeNow;
            }
            return;
        }
        
        int state = ObtebexSDK.checkLoader(mLoader);
        if (DEBUG_LEVEL >= 3)
        {
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s (v.%d): state=%d",
                                     mLocationName, mLocationVersion, state));
        }
        // The timeout counts from the last change in progress, not from the start. A download at
        // state 10 at t=100 that still reports 10 at t=130 is stopped, while one that keeps
        // advancing may run longer.
        if (state >= 0 && state <= 99)
        {
            if (mLoaderState != state)
            {
                mLoaderState  = state;
                mLoaderTime   = timeNow;
            }
            else if (Math.abs(timeNow - mLoaderTime) >= LOADER_TIMEOUT)
            {
                if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s (v.%d): TIMEOUT", mLocationName, mLocationVersion));

                ObtebexSDK.stopLoader(mLoader);
                
                mLoader     = 0;
                mLoaderState = 0;
                mLoaderTime  = 0;
            }
        }
        else if (state == 100)
        {
            ObtebexSDK.stopLoader(mLoader);
            
            mLoader      = 0;
            mLoaderState = 0;
            mLoaderTime  = 0;
            
            if (DEBUG_LEVEL >= 2)
            {
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s (v.%d): FINISHED",
                                         mLocationName, mLocationVersion));
            }
            
            /* Take the version of the downloaded archive */
            mLocationVersion = ObtebexSDK.getLocationVersion(mLocationName);
            // saveLocation records the version read from the downloaded archive, which can differ
            // from the version the server named, so the up-to-date test on later passes compares
            // against what is on disk.
            saveLocation(mLocationName, mLocationVersion);
            
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, String.format(Locale.ENGLISH, "Location %s (v.%d) is up to date!", mLocationName, mLocationVersion));
            mHandler.post(new DisplayToast(this, String.format(Locale.ENGLISH, "NavigationService: location '%s' (ver. %d)",
                                                               mLocationName, mLocationVersion)));

            Y.Navigation.loadArchive(archiveFile);
            ObtebexSDK.setTimeStamp("navigation_time");
        }
        else
        {
            if (DEBUG_LEVEL >= 2)
            {
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading map %s (v.%d): FAILED (error=%d)",
                                         mLocationName, mLocationVersion, state));
            }

            // After a failure or a timeout, mLoader is 0 again, so the next pass that reaches this
            // method checks the file and starts a new download.
            ObtebexSDK.stopLoader(mLoader);
            
            mLoader      = 0;
            mLoaderState = 0;
            mLoaderTime  = 0;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    private int  mConfigLoader = 0;
    /**
     * Id and start time of the config request; an id of 0 means none is running.
     */
    private long mConfigLoaderTime = 0;
    
    /**
     * Fetches the app configuration for mUserHash every mConfigUpdateTimeout seconds, measured
     * from the config_update stamp. The stamp is set after success, failure and timeout alike, so
     * a failed request is retried only after the full interval. Known keys in the JSON reply are
     * written to settings and applied at once by readSettings.
     */
    private void updateConfig()
    {
        if (Y.Navigation == null || mUserHash == null || mServerUrl == null)
            return;
        
        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        long timeStamp = ObtebexSDK.getTimeStamp("config_update") / 1000;
        String loadUrl = String.format("%s/apps/config/get?appid=%s&format=json&type=android", mServerUrl, mUserHash);
        if (mConfigLoader == 0)
        {
            if (Math.abs(timeNow - timeStamp) >= mConfigUpdateTimeout)
            {
                mConfigLoader     = ObtebexSDK.startUrlLoader(loadUrl, null);
                mConfigLoaderTime = timeNow;

                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading config: STARTED: " + loadUrl);
            }
            return;
        }
        
        if (mConfigLoader > 0)
        {
            int state = ObtebexSDK.checkLoader(mConfigLoader);
            if (DEBUG_LEVEL >= 3)
                Log.d(TAG, "Loading config: state=" + state);
            
            if (state >= 0 && state <= 99)
            {
                if (Math.abs(timeNow - mConfigLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Loading config: TIMEOUT");

                    ObtebexSDK.setTimeStamp("config_update");
                    ObtebexSDK.stopLoader(mConfigLoader);
                    
                    mConfigLoader = 0;
                    mConfigLoaderTime  = 0;
                }
            }
            else if (state == 100)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                
                try
                {
                    String data = new String(ObtebexSDK.getLoaderResponse(mConfigLoader));
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "New settings:" + data);
                    
                    // Each key is committed as soon as it is read, so a bad value later in the
                    // reply leaves the earlier keys saved; after the catch, the stamp and cleanup
                    // still run.
                    JSONObject jRoot = new JSONObject(data);
                    
                    if (jRoot.has("config_update_timeout"))
                        saveInt("config_update_timeout", jRoot.getInt("config_update_timeout"));

                    if (jRoot.has("location_update_timeout"))
                        saveInt("location_update_timeout", jRoot.getInt("location_update_timeout"));

                    if (jRoot.has("bluetooth_enabled"))
                        saveBoolean("bluetooth_enabled", jRoot.getBoolean("bluetooth_enabled"));
                    
                    if (jRoot.has("bluetooth_scan_timeout"))
                        saveInt("bluetooth_scan_timeout", jRoot.getInt("bluetooth_scan_timeout"));

                    if (jRoot.has("bluetooth_sleep_timeout"))
                        saveInt("bluetooth_sleep_timeout", jRoot.getInt("bluetooth_sleep_timeout"));

                    if (jRoot.has("navigation_mode_timeout"))
                        saveInt("navigation_mode_timeout", jRoot.getInt("navigation_mode_timeout"));
                    
                    if (jRoot.has("idle_mode_timeout"))
                        saveInt("idle_mode_timeout", jRoot.getInt("idle_mode_timeout"));
                    
                    if (jRoot.has("scan_mode_timeout"))
                        saveInt("scan_mode_timeout", jRoot.getInt("scan_mode_timeout"));

                    if (jRoot.has("working_timetable"))
                        saveString("working_timetable", jRoot.getString("working_timetable"));
                }
                catch (Throwable e)
                {
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                }
               
                ObtebexSDK.setTimeStamp("config_update");
                ObtebexSDK.stopLoader(mConfigLoader);
                
                mConfigLoader      = 0;
                mConfigLoaderTime  = 0;
                // Applies the new timeouts and timetable without waiting for the readSettings call
                // later in the same pass.
                readSettings();
            }
            else
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading config: FAILED (error=" + state + ")");

                ObtebexSDK.setTimeStamp("config_update");
                ObtebexSDK.stopLoader(mConfigLoader);
                
                mConfigLoader     = 0;
                mConfigLoaderTime = 0;
            }
        }
    }
    
    /**
     * All three save helpers commit synchronously to the SDK's settings, so a later read in the
     * same pass sees the new value.
     */
    private void saveInt(String name, int value)
    {
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putInt(name, value);
        editor.commit();
    }
    
    private void saveBoolean(String name, boolean value)
    {
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putBoolean(name, value);
        editor.commit();
    }
    
    private void saveString(String name, String value)
    {
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putString(name, value);
        editor.commit();
    }
    
    /**
     * Reloads every setting on each pass, falling back to the built-in defaults. When the user
     * hash, server URL, location name or version differs from the previous values, the SDK is
     * initialized again and its archive cancelled. On the first call the previous values are null,
     * so this reinitialization happens then.
     */
    private void readSettings()
    {
        String oldUserHash    = mUserHash;
        String oldServerUrl   = mServerUrl;
        String oldLocation    = mLocationName;
        int    oldVersion     = mLocationVersion;

        SharedPreferences settings = getSharedPreferences("ObtebexSettings", 0);
        mUserHash    = settings.getString ("user_hash",    DEFAULT_USER_HASH);
        mServerUrl   = settings.getString ("server_url",   DEFAULT_SERVER_URL);
        mLocationName    = settings.getString ("location_name",    "");
        mLocationVersion = settings.getInt    ("location_version", 0);
        
        mBluetoothEnabled        = settings.getBoolean("bluetooth_enabled",       false);
        mBluetoothScanTimeout    = settings.getInt   ("bluetooth_scan_timeout",   1000);
        mBluetoothSleepTimeout   = settings.getInt   ("bluetooth_sleep_timeout",  100);
        mConfigUpdateTimeout     = settings.getInt   ("config_update_timeout",    300);
        mLocationUpdateTimeout   = settings.getInt   ("location_update_timeout",  300);
        mNavigationModeTimeout   = settings.getInt   ("navigation_mode_timeout",  10);
        mIdleModeTimeout         = settings.getInt   ("idle_mode_timeout",        30);
        mScanModeTimeout         = settings.getInt   ("scan_mode_timeout",        5);
        mTimeTable  = settings.getString("working_timetable", "++++++++++++++++++++++++");
           
        // Only the config interval is bounded: 0, negative values and anything above 86400 all
        // become 86400 seconds, one day.
        if (mConfigUpdateTimeout <= 0 || mConfigUpdateTimeout > 86400)
            mConfigUpdateTimeout = 86400;

        if (mUserHash.equals(oldUserHash) == false || mServerUrl.equals(oldServerUrl) == false ||
            mLocationName.equals(oldLocation) == false || mLocationVersion != oldVersion)
        {
            ObtebexSDK.initialize(getApplicationContext(), null, null);
            ObtebexSDK.getNavigation().cancelArchive();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    private String       mGcmToken = null;
    private String       mUserHash = null;
    private String       mServerUrl = null;
    private String       mLocationName     = null;
    private int          mLocationVersion  = 0;
    /**
     * 0 means no registration is running, a positive value is a running loader, and -1 marks
     * registration as done; updateCloud's branches test only 0 and positive values, so no further
     * registration work happens for this instance.
     */
    private int          mCloudLoader = 0;
    /**
     * Seconds at the last switch made by setIdleMode or setNavigationMode; the loop measures both
     * the idle and the navigation durations from it.
     */
    private long         mNavigationTime = 0;
    private long         mUploadTime = 0;
    /**
     * Start of the running cloud request, used for the LOADER_TIMEOUT check.
     */
    private long         mCloudLoaderTime = 0;
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    private void updateCloud()
    {
        // Registers the GCM token with CLOUD_SETUP_URL. The first pass only obtains the token.
        // Later passes post it when it differs from the gcm_token saved after the last successful
        // registration, and save it once the post succeeds.
        if (Y.Navigation == null || mUserHash == null || mServerUrl == null)
            return;
        
        // current time
        long timeNow = ObtebexSDK.currentTimeMillis() / 1000;
        String oldToken = ObtebexSDK.getSettings().getString("gcm_token", "");
        
        if (mGcmToken == null)
        {
            // A null token leaves mGcmToken null, so the token request is repeated on the next
            // pass.
            mGcmToken = getGcmToken();
            
            if (DEBUG_LEVEL >= 2)
            {
                Log.d(TAG, "GcmToken: " + mGcmToken);
                if (mGcmToken != null && !mGcmToken.equals(oldToken))
                    Log.d(TAG, "GcmToken CHANGED!");
            }
            return;
        }
         
        if (mCloudLoader == 0)
        {
            // An unchanged token needs no post; mCloudLoader then stays 0 and this comparison
            // repeats on every pass.
            if (oldToken.equals(mGcmToken) == false)
            {
                Map<String, String> params = new TreeMap<String, String>();
                params.put("deviceId",    ObtebexSDK.getDeviceId());
                params.put("deviceModel", ObtebexSDK.getDeviceModel());
                params.put("deviceType",  "android");
                params.put("token",       mGcmToken);
                String request = ObtebexSDK.getPostRequest(CLOUD_SETUP_URL, params);
                mCloudLoader = NativeUtils.jniStartUrlPoster(CLOUD_SETUP_URL, request, null);
                mCloudLoaderTime = timeNow;
                
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Cloud setup: STARTED");
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, request);
            }
            return;
        }
        
        if (mCloudLoader > 0)
        {
            int state = ObtebexSDK.checkLoader(mCloudLoader);
            if (DEBUG_LEVEL >= 3)
                Log.d(TAG, "Cloud setup: state=" + state);
            
            if (state >= 0 && state <= 99)
            {
                // A timeout or failure resets the id to 0, so the post starts again on the next
                // pass.
                if (Math.abs(timeNow - mCloudLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Cloud setup: TIMEOUT");
                    
                    ObtebexSDK.stopLoader(mCloudLoader);
                    mCloudLoader = 0;
                    mCloudLoaderTime  = 0;
                }
            }
            else if (state == 100)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Cloud setup: FINISHED"));

                // The token is saved only after the server accepted it, so a failed post keeps the
                // old value and with it the mismatch that triggers a retry.
                saveString("gcm_token", mGcmToken);
                ObtebexSDK.stopLoader(mCloudLoader);
                mCloudLoader = -1; // cloud setup is done
                mCloudLoaderTime  = 0;
            }
            else
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Cloud setup: FAILED (error=" + state + ")");
                
                ObtebexSDK.stopLoader(mCloudLoader);
                mCloudLoader     = 0;
                mCloudLoaderTime = 0;
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////

    // Notification information
    private class NotificationInfo
    {
        /**
         * The record that created this notification; the upload itself sends the whole stored
         * history.
         */
        public String        zoneString = null;
        /**
         * Creation time in seconds; updateNotification drops the notification once it is
         * LOADER_TIMEOUT seconds old.
         */
        public long          timeLabel  = 0;
        public boolean       finished   = false;
        /**
         * 0 before the upload starts and after it ends; a positive id while it runs.
         */
        public int           loaderId   = 0;
        
        public NotificationInfo(String zonestr)
        {
            zoneString = zonestr;
            timeLabel  = ObtebexSDK.currentTimeMillis()/1000;
            finished   = false;
        }
        
        /**
         * Stops a running upload and resets the id; calling it again after the reset does nothing.
         */
        public void cancel()
        {
            if (loaderId > 0)
            {
                ObtebexSDK.stopLoader(loaderId);
                loaderId = 0;
            }
        }
    }
    
    /**
     * The single pending notification; handleDevice replaces it, and updateNotification drops it
     * when it is finished or too old.
     */
    private NotificationInfo mNotification = null;
    private Handler          mHandler = null;

    // Current state
    private static boolean   mStarted         = false;
    /**
     * Volatile because requestToStop may be called from another thread while the worker loop reads
     * the flag.
     */
    private static volatile boolean mStopped  = false;
    /**
     * Static so that setActiveScanMode can change it without an instance; the loop and all three
     * mode helpers read it.
     */
    private static boolean   mActiveScanMode  = false;
    
    // Current settings
    private boolean          mBluetoothEnabled        = false;
    /**
     * Defaults matching those in readSettings; each value is replaced from settings on every pass.
     */
    private int              mBluetoothScanTimeout    = 1000;
    private int              mBluetoothSleepTimeout   = 100;
    /**
     * Seconds between config requests, bounded to 1 through 86400 by readSettings.
     */
    private int              mConfigUpdateTimeout     = 300;
    /**
     * Seconds without navigation before the location is dropped, and also the wait between beacon
     * scans.
     */
    private int              mLocationUpdateTimeout   = 300;
    private int              mNavigationModeTimeout   = 10;  // How long to stay in navigation mode
    private int              mIdleModeTimeout         = 30;  // How often to switch to NavigationMode
    /**
     * Seconds a beacon scan runs before its results are sent.
     */
    private int              mScanModeTimeout         = 5;
    /**
     * One character per hour index; a '-' marks an hour in which the loop skips location and
     * navigation work.
     */
    private String           mTimeTable  = "++++++++++++++++++++++++";
}
