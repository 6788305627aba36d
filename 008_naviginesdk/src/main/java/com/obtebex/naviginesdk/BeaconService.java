/*
 * Polls in the background for location-based content. It reacts to iBeacon advertisements received
 * over Bluetooth LE and to beacons queued by the host app, and turns matching beacons into system
 * notifications. The host app sets a user id, map id and measuring flag through static methods. A
 * single loop in onHandleIntent reads that shared state once a second. Each pass it re-downloads
 * and parses an XML list of beacons and actions, drains the scan results, matches them, and posts
 * at most one pending notification. Per-action notification times are kept in SharedPreferences so
 * they survive re-parses and restarts.
 */
package com.obtebex.naviginesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs as an IntentService, so onHandleIntent executes on the service's worker thread and keeps
 * that thread until requestToStop is called; intents that arrive meanwhile wait in the queue.
 */
public class BeaconService extends IntentService
{
    private static final String TAG = "ObtebexSDK.BeaconService";
    /**
     * Seconds between re-downloads of the beacon file for the current map; this is also the retry
     * delay after a failed download, because the download time is stored either way.
     */
    private static final int DOWNLOAD_TIMEOUT = 300; // seconds
    /**
     * A scan that has run this many seconds is stopped on the next loop pass.
     */
    private static final int SCAN_MAX_DELAY = 5; // seconds
    /**
     * Seconds the radio stays idle after stopping a scan before a new scan starts, giving roughly
     * 5 seconds on and 30 seconds off.
     */
    private static final int SCAN_TIMEOUT = 30; // seconds
    /**
     * Minimum number of seconds between two posted notifications, whichever actions they belong
     * to.
     */
    private static final int NOTIFICATION_TIMEOUT = 10; // seconds
    
    /**
     * Log threshold: 1 logs errors, 2 logs setup, parsing and matches, and 3 also logs the
     * per-second loop steps.
     */
    public static int DEBUG_LEVEL = 1;
    
    /**
     * The static flags below are written by the host app's threads and read by the worker loop, so
     * they control the running service without an Intent.
     */
    private static boolean mStarted     = false;
    private static boolean mStopRequest = false;
    private static String  mUserId      = null;
    /**
     * -1 means not yet read from preferences; onCreate loads the stored value only in that state,
     * and 0 means no map selected, which makes the loop idle.
     */
    private static int     mMapId       = -1;
    private static boolean mMeasuring   = true;
    /**
     * Epoch seconds of the last download attempt, persisted as download_time so the 300-second
     * interval spans service restarts.
     */
    private        long    mDownloadTime    = 0;
    /**
     * Epoch seconds of the last scan start or stop, used for the on/off scan cycle.
     */
    private        long    mBluetoothTime   = 0;
    /**
     * Epoch seconds when the last notification was posted, compared against NOTIFICATION_TIMEOUT.
     */
    private        long    mNotificationTime   = 0;
    private        boolean mBluetoothScan   = false;
    /**
     * Path of the file whose content is currently loaded in mBeacons and mActions; a different
     * path means the map changed and the cached file must be parsed again.
     */
    private        String  mParsedPath      = null;
    
    private BluetoothAdapter mBluetoothAdapter     = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
    
    /**
     * One raw advertisement captured by the scan callback, with its own copy of the record bytes.
     */
    private class LeScanResult
    {
        public BluetoothDevice device     = null;
        public int             rssi       = 0;
        public byte[]          scanRecord = null;
    };
    /**
     * Filled by the scan callback and drained by the loop, so every access is guarded by this
     * list's own monitor.
     */
    private List<LeScanResult> mLeScanResults = new ArrayList<LeScanResult>();
    
    /**
     * A beacon identity from the XML file or from addBeacon, plus the ids of the actions it
     * triggers.
     */
    private static class IBeacon
    {
        public int      id      = 0;
        public int      major   = 0;
        public int      minor   = 0;
        /**
         * Matching uses case-sensitive equals against getIBeaconUuid output, so uuids in the XML
         * only match if written in uppercase hex with dashes in the 8-4-4-4-12 layout.
         */
        public String   uuid    = "";
        public int[]    actions = new int[0];
    };
    private List<IBeacon> mBeacons = new ArrayList<IBeacon>();
    
    /**
     * One notification definition from the XML file, shared by all beacons that list its id.
     */
    private static class IBeaconAction
    {
        public int        id                  = 0;
        public String     title               = null;
        public String     content             = null;
        public String     imageUrl            = null;
        public String     imagePath           = null;
        public Bitmap     imageBitmap         = null;
        /**
         * Sign encodes state: 0 means never shown, a positive value is the epoch second of the
         * match that was last shown, and a negative value means a match at -value is waiting to be
         * posted.
         */
        public long       notificationTime    = 0;
        /**
         * Overwritten by the frequency element; a match only triggers again once more than this
         * many seconds have passed since the stored time.
         */
        public long       notificationTimeout = 30; // 30 seconds default timeout
        /**
         * Breaks ties between pending actions matched in the same second; the higher value wins.
         */
        public int        priority            = 1;
        /**
         * Set only when the active element's text is exactly "1"; disabled actions never become
         * pending.
         */
        public boolean    enabled             = false;
    };
    private List<IBeaconAction> mActions = new ArrayList<IBeaconAction>();
    
    /**
     * Beacons reported by the host app through addBeacon; the loop takes a copy and empties it
     * each second, and both sides lock on BeaconService.class.
     */
    private static List<IBeacon> mStaticBeacons = new ArrayList<IBeacon>();
    
	public static boolean isStarted()
    {
        return mStarted;
    }
    
    /**
     * Has no effect unless the service is running, so a stop requested before onCreate does not
     * end the next run; onCreate and onDestroy both reset the flag.
     */
    public static void requestToStop()
    {
        if(mStarted)
            mStopRequest = true;
    }
    
    public static void setMapId(int mapId)
    {
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "Beacon service: set map id " + mapId);
        if(mMapId != mapId)
            mMapId = mapId;
    }
    
    /**
     * When the id changes, the map id is reset to 0, so the loop idles until setMapId supplies a
     * map for the new user; userId must not be null because the String copy constructor throws on
     * null.
     */
    public static void setUserId(String userId)
    {
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "Beacon service: set user id " + userId);
        
        if(mUserId == null || !mUserId.equals(userId))
        {
            mMapId = 0;
            mUserId = new String(userId);
        }
    }
    
    /**
     * Takes effect on the next loop pass, which starts scanning again once the 30-second idle
     * window has passed.
     */
    public static void startMeasuring()
    {
        mMeasuring = true;
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "Start measuring bluetooth");
    }
    
    /**
     * The loop then stops any scan in progress and ignores buffered results.
     */
    public static void stopMeasuring()
    {
        mMeasuring = false;
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "Stop measuring bluetooth");
    }
    
    /**
     * Skips a beacon already queued with the same uuid, major and minor, so repeated reports
     * within one second are matched once; it locks the same class monitor that the loop uses to
     * drain the queue.
     */
    public static synchronized void addBeacon(String uuid, int major, int minor)
    {
        for(int i = 0; i < mStaticBeacons.size(); i++)
        {
            IBeacon beacon = mStaticBeacons.get(i);
            if(beacon.uuid.equals(uuid) && beacon.major == major && beacon.minor == minor)
                return;
        }
        
        IBeacon beacon = new IBeacon();
        beacon.uuid  = new String(uuid);
        beacon.major = major;
        beacon.minor = minor;
        mStaticBeacons.add(beacon);
    }
    
    /**
     * Returns the offset of the four marker bytes 4C 00 02 15 in the record, or -1 if the record
     * is null or has no marker. The UUID then sits at offset+4 to offset+19, the major at
     * offset+20 and offset+21, and the minor at offset+22 and offset+23.
     */
    public static int parseIBeaconData(byte[] data)
    {
        if(data != null)
        {
            // The bound i+25 < length requires at least 26 bytes from the marker. For example, in
            // a 30-byte record a marker at 4 is found, while a marker at 5 fails the test because
            // 30 is not less than 30.
            for(int i = 0; i+25 < data.length; i++)
                if((data[i  ] & 0xFF) == 0x4C &&
                   (data[i+1] & 0xFF) == 0x00 &&
                   (data[i+2] & 0xFF) == 0x02 &&
                   (data[i+3] & 0xFF) == 0x15)
                    return i;
        }
        return -1;
    }
    
    /**
     * Formats each byte as two uppercase hex digits after masking to 0..255, so byte -1 becomes
     * "FF" rather than a sign-extended value.
     */
    private static String byteArrayToHex(byte [] a)
    {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
    
    /**
     * Formats the 16 bytes starting at index as 8-4-4-4-12 uppercase hex groups; the caller must
     * make sure index+16 does not exceed the array length.
     */
    public static String getIBeaconUuid(byte[] data, int index)
    {
        String uuid = "";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index    , index + 4 )); uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index + 4, index + 6 )); uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index + 6, index + 8 )); uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index + 8, index + 10)); uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index +10, index + 16));
        return uuid;
    }
    
    public BeaconService()
    {
        super("BeaconService");
    }
    
    /**
     * Restores persisted settings, loads any cached beacon file for the stored map so matching
     * works before the first download, and starts an initial scan when measuring is on.
     */
    @Override
    public void onCreate()
    {
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "BeaconService created");
        
        super.onCreate();
        mStarted = true;
        mStopRequest = false;
        
        SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
        // Values set by the host app before the service starts take precedence over the stored
        // ones.
        if(mMapId == -1) mMapId = settings.getInt("map_id", 0);
        if(mUserId == null) mUserId = settings.getString("user_id", "");
        // With no stored value the download time is 0, so the first loop pass downloads
        // immediately.
        mDownloadTime = settings.getLong("download_time", 0);
        
        long timeNow = System.currentTimeMillis() / 1000L;
        if(DEBUG_LEVEL >= 2)
        {
            Log.d(TAG, "Default user_id: " + mUserId);
            Log.d(TAG, "Default map_id: " + mMapId);
            Log.d(TAG, "Default download_time: " + mDownloadTime);
            Log.d(TAG, "Default download time left (sec): " + (DOWNLOAD_TIMEOUT + mDownloadTime - timeNow));
        }
        
        if(mUserId.length() > 0 && mMapId > 0)
        {
            String beaconsPath = String.format(Locale.ENGLISH, "%s/beacons_%d.xml", getCacheDir().getPath(), mMapId);
            File f = new File(beaconsPath);
            if(f.exists())
            {
                parseBeacons(beaconsPath);
                mParsedPath = beaconsPath;
            }
        }
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter != null)
        {
            try
            {
                // The callback may run on another thread, so it only copies the record into the
                // shared list and leaves all parsing to the loop.
                mLeScanCallBack = new BluetoothAdapter.LeScanCallback()
                {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                    {
                        try
                        {
                            if(scanRecord != null)
                            {
                                LeScanResult result = new LeScanResult();
                                result.device = device;
                                result.rssi = rssi;
                                // Copies the bytes so a later reuse of the array by the caller
                                // cannot change the buffered result.
                                result.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
                                synchronized(mLeScanResults)
                                {
                                    mLeScanResults.add(result);
                                }
                            }
                        }
                        catch(Throwable e)
                        {
                            if(DEBUG_LEVEL >= 1)
                                Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                };
                
                // If measuring is off, the callback is still created so the loop can start
                // scanning later when startMeasuring is called.
                if(mMeasuring)
                {
                    if(DEBUG_LEVEL >= 3)
                        Log.d(TAG, "Start scanning bluetooth");
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    mBluetoothTime = System.currentTimeMillis() / 1000L;
                    mBluetoothScan = true;
                }
            }
            catch(Throwable e)
            {
                // A null callback makes every later start and stop call skip Bluetooth, because
                // each one checks it first.
                mLeScanCallBack = null;
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "BeaconService destroyed");
        
        // Stops a scan that may still be running, since onHandleIntent's own stop only happens
        // when its loop ends.
        if(mBluetoothAdapter != null && mLeScanCallBack != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        
        mStarted = false;
        mStopRequest = false;
        super.onDestroy();
    }
    
    /**
     * Loops once a second until requestToStop. Each pass saves the user and map ids, refreshes the
     * beacon file, matches queued and scanned beacons, runs the scan duty cycle, and may post one
     * notification.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // Only requestToStop ends this loop, so the worker thread is held for the life of the
        // service.
        while(!mStopRequest)
        {
            // The sleep runs at the start of every pass, including passes ended early by continue,
            // so an idle service still wakes only once a second.
            try { Thread.sleep(1000); } catch(Throwable e) {} // one-second pause
            long timeNow = System.currentTimeMillis() / 1000L;
            
            // Stored every pass so values changed through the static setters are restored the next
            // time onCreate runs.
            editor.putInt   ("map_id" , mMapId);
            editor.putString("user_id", mUserId);
            editor.commit();
            
            // Without a user or map, loaded data is dropped and mParsedPath cleared, so the file
            // is parsed again once both are set.
            if(mUserId.length() == 0 || mMapId == 0)
            {
                mBeacons.clear();
                mActions.clear();
                mParsedPath = null;
                if(DEBUG_LEVEL >= 3)
                    Log.d(TAG, "No user_id or map_id");
                continue;
            }
            if(DEBUG_LEVEL >= 3)
                Log.d(TAG, "Download time left (sec): " + (DOWNLOAD_TIMEOUT + mDownloadTime - timeNow));
            
            String beaconsPath = String.format(Locale.ENGLISH, "%s/beacons_%d.xml", getCacheDir().getPath(), mMapId);
            String beaconsUrl = String.format(Locale.ENGLISH, "/actions?userHash=%s&locationId=%d&format=xml", mUserId, mMapId);
            File f = new File(beaconsPath);
            // A download happens when the cache file is missing or 300 seconds have passed;
            // Math.abs also forces a download if the clock moved backwards by that much.
            if(!f.exists() || Math.abs(timeNow - mDownloadTime) >= DOWNLOAD_TIMEOUT)
            {
                loadUrl(beaconsUrl, beaconsPath, 10);
                parseBeacons(beaconsPath);
                mParsedPath = beaconsPath;
                // The timestamp is stored whether or not loadUrl succeeded, so after a failure the
                // existing cache file, if any, is used for another 300 seconds.
                mDownloadTime = timeNow = System.currentTimeMillis() / 1000L;
                
                editor.putLong("download_time", mDownloadTime);
                editor.commit();
            }
            else if(!beaconsPath.equals(mParsedPath))
            {
                parseBeacons(beaconsPath);
                mParsedPath = beaconsPath;
            }
            
            List<IBeacon> scanBeacons = new ArrayList<IBeacon>();
            try
            {
                // Copies and clears the queue under the lock that addBeacon uses, so beacons added
                // during matching wait for the next pass instead of being lost.
                synchronized(BeaconService.class)
                {
                    for(int i = 0; i < mStaticBeacons.size(); i++)
                    {
                        IBeacon beacon = mStaticBeacons.get(i);
                        IBeacon copyBeacon = new IBeacon();
                        copyBeacon.uuid = new String(beacon.uuid);
                        copyBeacon.major = beacon.major;
                        copyBeacon.minor = beacon.minor;
                        scanBeacons.add(copyBeacon);
                    }
                    mStaticBeacons.clear();
                }
            }
            catch(Throwable e) { scanBeacons = null; }
            
            if(scanBeacons != null)
            {
                for(int i = 0; i < scanBeacons.size(); i++)
                {
                    IBeacon beacon = scanBeacons.get(i);
                    if(DEBUG_LEVEL >= 3)
                        Log.d(TAG, String.format(Locale.ENGLISH, "BEACON(1): uuid=%s, major=%d, minor=%d", beacon.uuid, beacon.major, beacon.minor));
                    matchBeacon(beacon.uuid, beacon.major, beacon.minor);
                }
            }
            
            // Buffered results are only read while measuring; otherwise they stay in the list
            // until measuring resumes.
            if(mMeasuring)
            {
                List<LeScanResult> leScanResults;
                synchronized(mLeScanResults)
                {
                    // Swaps the buffer out under the lock so the callback can keep adding while
                    // this pass parses the copy.
                    leScanResults = new ArrayList<LeScanResult>(mLeScanResults);
                    mLeScanResults.clear();
                }
                for(int i = 0; i < leScanResults.size(); i++)
                {
                    LeScanResult result = leScanResults.get(i);
                    int index = parseIBeaconData(result.scanRecord);
                    if(index >= 0)
                    {
                        try
                        {
                            String uuid = getIBeaconUuid(result.scanRecord, index + 4);
                            // Major and minor are big-endian 16-bit values. For example, bytes
                            // 0x01 and 0x2C give 1*256 + 44 = 300.
                            int major = ((result.scanRecord[index+20] & 0xFF) * 256) + (result.scanRecord[index+21] & 0xFF);
                            int minor = ((result.scanRecord[index+22] & 0xFF) * 256) + (result.scanRecord[index+23] & 0xFF);
                            
                            if(DEBUG_LEVEL >= 2)
                                Log.d(TAG, String.format(Locale.ENGLISH, "BEACON(2): uuid=%s, major=%d, minor=%d", uuid, major, minor));
                            matchBeacon(uuid, major, minor);
                        }
                        catch(Throwable e)
                        {
                            if(DEBUG_LEVEL >= 1)
                                Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
                
                if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null)
                {
                    // Stops a scan that has run 5 seconds and resets the timer. The second check
                    // in the same pass then sees 0 elapsed seconds, so the restart comes 30
                    // seconds later, for example a stop at t=5 and a start at t=35.
                    if(Math.abs(timeNow - mBluetoothTime) >= SCAN_MAX_DELAY && mBluetoothScan)
                    {
                        if(DEBUG_LEVEL >= 3)
                            Log.d(TAG, "Stop scanning bluetooth");
                        mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                        mBluetoothTime = timeNow;
                        mBluetoothScan = false;
                    }
                    
                    // Also starts a scan after Bluetooth is switched back on, once 30 seconds have
                    // passed since the last start or stop.
                    if(Math.abs(timeNow - mBluetoothTime) >= SCAN_TIMEOUT && !mBluetoothScan)
                    {
                        if(DEBUG_LEVEL >= 3)
                            Log.d(TAG, "Start scanning bluetooth");
                        mBluetoothAdapter.startLeScan(mLeScanCallBack);
                        mBluetoothTime = timeNow;
                        mBluetoothScan = true;
                    }
                }
            }
            else if(mBluetoothAdapter != null && mLeScanCallBack != null)
            {
                // Called on every pass while measuring is off.
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                mBluetoothScan = false;
            }
            
            timeNow = System.currentTimeMillis() / 1000L;
            // Only pending actions, those with negative times, are candidates. At most one is
            // posted per 10-second window, so others stay pending for later windows.
            if(Math.abs(timeNow - mNotificationTime) >= NOTIFICATION_TIMEOUT)
            {
                IBeaconAction action0 = null;
                for(int i = 0; i < mActions.size(); i++)
                {
                    IBeaconAction action = mActions.get(i);
                    if(action.notificationTime < 0)
                    {
                        // Keeps the candidate with the larger negative value, which is the
                        // earliest match. For example, -1000 from t=1000 beats -1005 from t=1005,
                        // and equal times go to the higher priority.
                        if(action0 == null || action0.notificationTime < action.notificationTime ||
                          (action0.notificationTime == action.notificationTime && action0.priority < action.priority))
                            action0 = action;
                    }
                }
                
                if(action0 != null)
                {
                    // Set before posting, so a post that fails for lack of an icon leaves the
                    // action pending and retries it 10 seconds later.
                    mNotificationTime = timeNow;
                    postNotification(action0);
                }
            }
        }
        
        // Runs when the loop ends after requestToStop, so the radio stops before the intent
        // finishes.
        if(mBluetoothAdapter != null && mLeScanCallBack != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
    }
    
    /**
     * When the app's task is swiped away, the scan is stopped and an alarm restarts the service
     * about one second later.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        if(mBluetoothAdapter != null && mLeScanCallBack != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, "Task removed! Restarting service!!!");
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        
        // Request code 1 with FLAG_ONE_SHOT gives one restart intent; ELAPSED_REALTIME does not
        // wake the device, so the restart can wait until the device is awake.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+1000, restartServicePendingIntent);
        
        super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Looks up a resource id through reflection on the app's generated R class and returns 0 when
     * the class, nested class or field is missing.
     */
    public static int getResourceIdByName(String packageName, String className, String name)
    {
        int id = 0;
        try
        {
            Class r = Class.forName(packageName + ".R");
            Class[] classes = r.getClasses();
            Class desireClass = null;
            
            for(int i = 0; i < classes.length; i++)
            {
                // Nested class names have the form package.R$drawable, so the part after the $ is
                // compared with className.
                if(classes[i].getName().split("\\$")[1].equals(className))
                {
                    desireClass = classes[i];
                    break;
                }
            }
            
            if(desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);
            
            return id;
        }
        catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1)
		Log.e(TAG, Log.getStackTraceString(e));
            return id;
        }
    }
    
    /**
     * Marks as pending every enabled action of every loaded beacon whose uuid, major and minor
     * match exactly. It returns true if any action became pending.
     */
    private boolean matchBeacon(String uuid, int major, int minor)
    {
        long timeNow = System.currentTimeMillis() / 1000L;
        boolean result = false;
        
        for(int j = 0; j < mBeacons.size(); j++)
        {
            IBeacon beacon = mBeacons.get(j);
            if(!beacon.uuid.equals(uuid)) continue;
            if(beacon.major != major) continue;
            if(beacon.minor != minor) continue;
            for(int k = 0; k < beacon.actions.length; k++)
            {
                for(int l = 0; l < mActions.size(); l++)
                {
                    IBeaconAction action = mActions.get(l);
                    if(action.id == beacon.actions[k])
                    {
                        if(DEBUG_LEVEL >= 2)
                            Log.d(TAG, String.format(Locale.ENGLISH, "Action matched: %d (%d sec), uuid=%s, major=%d, minor=%d", action.id, Math.abs(action.notificationTime - timeNow), uuid, major, minor));
                        
                        // A pending action, with a negative time, is never re-marked, so its first
                        // match time is kept. A shown action qualifies again only when more than
                        // its timeout has passed, for example 31 seconds after a match with the
                        // default of 30.
                        if(action.enabled &&
                           action.notificationTime >= 0 &&
                           Math.abs(action.notificationTime - timeNow) > action.notificationTimeout)
                        {
                            // The negative current time records both that the action is pending
                            // and when it matched, and the later sign flip turns it into a
                            // last-shown time.
                            action.notificationTime = -timeNow;
                            
                            SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            String variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
                            // Persisted so a pending state survives the next re-parse, because
                            // parseBeacons rebuilds each action and reads this value back.
                            editor.putLong(variable, action.notificationTime);
                            editor.commit();
                            
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Builds and shows the notification for one pending action, then marks it shown. It returns
     * false without posting if the app has no drawable named notification.
     */
    private boolean postNotification(IBeaconAction action)
    {
        // Loading image
        if(action.imageBitmap == null)
        {
            // Images are cached per action id, so a file downloaded once is reused by later posts
            // and across restarts.
            action.imagePath = String.format(Locale.ENGLISH, "%s/image-beacon-action-%d.png", getCacheDir().getPath(), action.id);
            File f = new File(action.imagePath);
            // If the image cannot be loaded, the bitmap stays null and the notification is posted
            // without a large icon.
            if(f.exists() || loadUrl(action.imageUrl, action.imagePath, 10))
                action.imageBitmap = BitmapFactory.decodeFile(action.imagePath);
        }
        
        Intent beaconIntent = new Intent(this, BeaconActivity.class);
        beaconIntent.putExtra("beacon_action_title", action.title);
        beaconIntent.putExtra("beacon_action_content", action.content);
        beaconIntent.putExtra("beacon_action_image_url", action.imageUrl);
        // The path extra is only added when the file exists, so the activity receives it only if
        // an image was saved.
        if(action.imagePath != null && (new File(action.imagePath)).exists())
            beaconIntent.putExtra("beacon_action_image_path", action.imagePath);
        // Using the action id as request code keeps one pending intent per action, and
        // FLAG_UPDATE_CURRENT replaces its extras with the current text.
        PendingIntent beaconPendingIntent = PendingIntent.getActivity(this, action.id, beaconIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        final int icon = getResourceIdByName(getPackageName(), "drawable", "notification");
        if(icon == 0) return false;
        
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle(action.title);
        notificationBuilder.setContentText(action.content);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(beaconPendingIntent);
        if(action.imageBitmap != null) notificationBuilder.setLargeIcon(action.imageBitmap);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The action id is also the notification id, so a new post for the same action replaces
		// the earlier one.
		notificationManager.notify(action.id, notificationBuilder.build());
        
        // Flips the pending value to positive, so the stored time is when the beacon matched, not
        // when this notification was shown, and the frequency interval counts from the match.
        action.notificationTime = -action.notificationTime;
        SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
        editor.putLong(variable, action.notificationTime);
        editor.commit();
        
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Notification created (id=%d, priority=%d, title=%s, content=%s)", action.id, action.priority, action.title, action.content));
        return true;
    }
    
    /**
     * Downloads the given path from the fixed service host into filename. It returns false on any
     * IOException and leaves an existing file unchanged in that case.
     */
    private boolean loadUrl(String urlToLoad, String filename, int timeout)
    {
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: %s to file %s", urlToLoad, filename));
        
        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedOutputStream bos = null;
        try
        {
            URL url = new URL("https://api.beacons.example" + urlToLoad);
            conn = (HttpURLConnection) url.openConnection();
            // The timeout argument is multiplied by 500 ms, so the value 10 used by callers gives
            // 5000 ms for both connect and read.
            conn.setConnectTimeout(timeout*500);
            conn.setReadTimeout(timeout*500);
            conn.setRequestMethod("GET");
            conn.connect();
            
            // The whole body is buffered before the file is opened, so a failed transfer never
            // truncates a previously cached file.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = conn.getInputStream();
            byte[] byteChunk = new byte[4096];
            int n = 0;
            
            while((n = is.read(byteChunk)) > 0)
            {
                if(DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Read %d bytes", n));
                baos.write(byteChunk, 0, n);
            }
            is.close();
            
            // Any response body read without an IOException is written, since no status code is
            // checked.
            bos = new BufferedOutputStream(new FileOutputStream(filename));
            bos.write(baos.toByteArray());
            bos.flush();
            bos.close();
        }
        catch(IOException e)
        {
            return false;
        }
        finally
        {
            if(is != null) try { is.close(); } catch(IOException e) {}
            if(bos != null) try { bos.close(); } catch(IOException e) {}
            if(conn != null) conn.disconnect();
        }
        
        return true;
    }
    
    /**
     * Replaces mBeacons and mActions with the content of the XML file. It returns false if the
     * file is unreadable or malformed, or if the expected elements are missing.
     */
    private boolean parseBeacons(String filename)
    {
        if(DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Parsing '%s'", filename));
        
        try 
        {
            List<IBeacon> beacons = new ArrayList<IBeacon>();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve doctypes or external entities in downloaded files
            documentBuilderFactory.setExpandEntityReferences(false);
            try { documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch(ParserConfigurationException e) {}
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(filename));
            
            // The lists are cleared before validation, so a failed parse leaves them empty or only
            // partly filled until the next successful parse.
            mBeacons.clear();
            mActions.clear();
            Element rootElem = document.getDocumentElement();
            if(!rootElem.getNodeName().equals("data"))
            {
                if(DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Invalid or corrupted beacons file (no root 'data' element)!");
                return false;
            }
            
            // The code expects a nested data element inside the root data element, then location
            // and sublocations. getElementsByTagName searches all descendants, and a missing
            // element gives null, which throws and lands in the outer catch.
            Element dataElem         = (Element) rootElem.getElementsByTagName("data").item(0);
            Element locationElem     = (Element) dataElem.getElementsByTagName("location").item(0);
            Element sublocationsElem = (Element) locationElem.getElementsByTagName("sublocations").item(0);
            
            NodeList nodes = sublocationsElem.getChildNodes();
            for(int i = 0; i < nodes.getLength(); i++)
            {
                // Parse next sublocation <item> and its <beacons> list
                if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE &&
                   nodes.item(i).getNodeName() .equals("item"))
                {
                    Element elem = (Element)nodes.item(i);
                    Element beaconsElem = (Element) elem.getElementsByTagName("beacons").item(0);
                    NodeList itemNodes = beaconsElem.getChildNodes();
                    
                    // Parse 'item' list
                    for(int j = 0; j < itemNodes.getLength(); j++)
                    {
                        // Parse next <item> in beacon list
                        if(itemNodes.item(j).getNodeType() != Node.ELEMENT_NODE ||
                          !itemNodes.item(j).getNodeName ().equals("item"))
                            continue;
                        
                        Element itemElem = (Element) itemNodes.item(j);
                        NodeList subItemNodes = itemElem.getChildNodes();
                        IBeacon beacon = new IBeacon();
                        
                        // Parse subelements of <item> XML element
                        for(int k = 0; k < subItemNodes.getLength(); k++)
                        {
                            // Parse next subelement of <item>
                            if(subItemNodes.item(k).getNodeType() != Node.ELEMENT_NODE)
                                continue;
                            
                            Element subItemElem = (Element) subItemNodes.item(k);
                            if(subItemElem.getNodeName().equals("id"))
                            {
                                // Unparseable numbers keep their defaults, so id, major and minor
                                // fall back to 0.
                                try { beacon.id = Integer.parseInt(subItemElem.getTextContent()); } catch(Throwable e) {}
                            }
                            else if(subItemElem.getNodeName().equals("uuid"))
                            {
                                beacon.uuid = new String(subItemElem.getTextContent());
                            }
                            else if(subItemElem.getNodeName().equals("major"))
                            {
                                try { beacon.major = Integer.parseInt(subItemElem.getTextContent()); } catch(Throwable e) {}
                            }
                            else if(subItemElem.getNodeName().equals("minor"))
                            {
                                try { beacon.minor = Integer.parseInt(subItemElem.getTextContent()); } catch(Throwable e) {}
                            }
                            else if(subItemElem.getNodeName().equals("actions"))
                            {
                                NodeList actionItemNodes = subItemElem.getElementsByTagName("item");
                                // Every descendant item under actions counts, and the array is
                                // sized before the loop, so each index receives the id of its
                                // action.
                                beacon.actions = new int[actionItemNodes.getLength()];
                                
                                // Iteratively parse action <item> elems
                                for(int n = 0; n < actionItemNodes.getLength(); n++)
                                {
                                    Element actionItemElem = (Element) actionItemNodes.item(n);
                                    NodeList actionSubItemNodes = actionItemElem.getChildNodes();
                                    IBeaconAction action = new IBeaconAction();
                                    
                                    // Parse entries of action
                                    for(int m = 0; m < actionSubItemNodes.getLength(); m++)
                                    {
                                        // Skip non-element nodes
                                        if(actionSubItemNodes.item(m).getNodeType() != Node.ELEMENT_NODE)
                                            continue;
                                        
                                        // Parse next XML subelement of action
                                        Element actionSubItemElem = (Element) actionSubItemNodes.item(m);
                                        if(actionSubItemElem.getNodeName().equals("id"))
                                        {
                                            try { action.id = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable e) {}
                                        }
                                        else if(actionSubItemElem.getNodeName().equals("active"))
                                        {
                                            action.enabled = actionSubItemElem.getTextContent().equals("1");
                                        }
                                        else if(actionSubItemElem.getNodeName().equals("title"))
                                        {
                                            action.title = new String(actionSubItemElem.getTextContent());
                                        }
                                        else if(actionSubItemElem.getNodeName().equals("content"))
                                        {
                                            action.content = new String(actionSubItemElem.getTextContent());
                                        }
                                        else if(actionSubItemElem.getNodeName().equals("image"))
                                        {
                                            action.imageUrl = actionSubItemElem.getTextContent();
                                        }
                                        else if(actionSubItemElem.getNodeName().equals("frequency"))
                                        {
                                            // Sets the resend interval in seconds from the
                                            // frequency text; if that text is not a valid integer,
                                            // the default of 30 is kept.
                                            try { action.notificationTimeout = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable e) {}
                                        }
                                        else if(actionSubItemElem.getNodeName().equals("priority"))
                                        {
                                            try { action.priority = Integer.parseInt(actionSubItemElem.getTextContent()); } catch(Throwable e) {}
                                        }
                                    }
                                    
                                    // Add parsed action to list
                                    beacon.actions[n] = action.id;
                                    if(DEBUG_LEVEL >= 2)
                                        Log.d(TAG, String.format(Locale.ENGLISH, "Match action: id=%d, title=%s", action.id, action.title));
                                    
                                    // An action shared by several beacons is stored once; the
                                    // first occurrence wins, and later duplicates with different
                                    // text are dropped.
                                    int d = 0;
                                    for(d = 0; d < mActions.size(); d++)
                                        if(mActions.get(d).id == action.id)
                                            break;
                                    if(d >= mActions.size())
                                    {
                                        SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
                                        String variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
                                        // Restores the persisted state, so a pending negative or
                                        // last-shown positive time carries over across
                                        // re-downloads; an unknown id starts at 0.
                                        action.notificationTime = settings.getLong(variable, 0);
                                        mActions.add(action);
                                    }
                                }
                            }
                        }
                        
                        // Add parsed Beacon to list
                        if(DEBUG_LEVEL >= 2)
                            Log.d(TAG, String.format(Locale.ENGLISH, "Match beacon: uuid=%s, major=%d, minor=%d (%d actions)", beacon.uuid, beacon.major, beacon.minor, beacon.actions.length));
                        
                        // Beacons are deduplicated by id only. Beacons without a valid id all have
                        // id 0, so only the first of them is kept.
                        int d = 0;
                        for(d = 0; d < mBeacons.size(); d++)
                            if(mBeacons.get(d).id == beacon.id)
                                break;
                        if(d == mBeacons.size()) 
                            mBeacons.add(beacon);
                    }
                }
            }
            
            // A file with no sublocation items still succeeds and leaves both lists empty.
            return true;
        }
        catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }
}
