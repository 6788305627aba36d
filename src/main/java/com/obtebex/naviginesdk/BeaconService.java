/*
 * Runs a background loop that downloads a per-map XML list of beacons and their linked actions,
 * detects nearby beacons and broadcasts at most one action notification per short interval. Static
 * setters (user hash, map id, measuring on or off, addBeacon) write shared static state that the
 * worker thread in onHandleIntent reads about once a second. Each pass refreshes the cached XML
 * through loadUrl and parseBeacons. It then drains beacons queued by addBeacon and raw scan
 * records collected by the BLE callback, and hands each uuid/major/minor to matchBeacon, which
 * marks linked actions pending. postNotification then broadcasts the earliest pending one, and map
 * id, user hash, download time and per-action notification times persist in the "BeaconService"
 * shared preferences across restarts.
 */
package com.obtebex.naviginesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

public class BeaconService extends IntentService {
    private static final String TAG = "ObtebexSDK.BeaconService";
    private static final int DOWNLOAD_TIMEOUT = 300;     // in sec
    private static final int SCAN_DURATION = 5;          // in sec
    private static final int SCAN_PAUSE = 30;            // in sec
    private static final int NOTIFICATION_TIMEOUT = 10;  // in sec

    /**
     * Log verbosity: 1 logs errors, 2 adds lifecycle and match messages, 3 adds per-pass detail; 0
     * silences every guarded log call.
     */
    public static int DEBUG_LEVEL = 2;

    /**
     * Set in onCreate and cleared in onDestroy; requestToStop only raises STOPPED while this is
     * set.
     */
    private static boolean STARTED = false;
    /**
     * Polled by the worker loop in onHandleIntent and written from other threads through
     * requestToStop, hence volatile.
     */
    private static volatile boolean STOPPED = false;
    /**
     * When false, the loop stops any running scan and leaves collected scan results unread.
     */
    private static boolean SCAN_BLE = true;
    /**
     * Null until set or loaded in onCreate; an empty value makes the worker loop idle.
     */
    private static String USER_HASH = null;
    /**
     * -1 means not yet set, so onCreate loads the persisted value; 0 means no map, which idles the
     * loop and is what setUserHash resets it to.
     */
    private static int MAP_ID = -1;
    /**
     * Holds the most recently constructed service instance, returned by getContext.
     */
    private static Context CONTEXT = null;
    
    /**
     * Epoch seconds of the last download, persisted as download_time so the refresh interval spans
     * restarts.
     */
    private long mDownloadTime = 0;
    /**
     * Path of the file currently loaded into mBeacons and mActions; lets the loop skip reparsing
     * an unchanged cache and reparse when a new MAP_ID changes the path.
     */
    private String mParsedPath = null;
    /**
     * Epoch seconds of the last scan start or stop, which drives the scan duty cycle.
     */
    private long mBluetoothTime = 0;
    private long mNotificationTime = 0;
    private boolean mBluetoothScanning = false;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
    
    /**
     * One scan callback's device, signal strength and copied record, queued for the worker thread.
     */
    private class LeScanResult {
        public BluetoothDevice device = null;
        public int rssi =0;
        public byte[] scanRecord = null;
    }
    /**
     * Filled by the scan callback on a Bluetooth thread and drained by the worker loop; every
     * access is synchronized on the list itself.
     */
    private List<LeScanResult> mLeScanResults = new ArrayList<LeScanResult>();

    /**
     * One beacon identity from the XML or from addBeacon; actions holds the ids of its linked
     * IBeaconAction entries.
     */
    private static class IBeacon {
        public int id = 0;
        public int major = 0;
        public int minor = 0;
        public String uuid = "";
        public int[] actions = null;
    }
    private List<IBeacon> mBeacons = new ArrayList<IBeacon>();

    /**
     * notificationTime encodes state by sign: 0 means never notified, a positive value is the
     * epoch second of the match that last led to a broadcast, and -t marks an action matched at t
     * and waiting to be broadcast. notificationTimeout is the minimum gap in seconds before the
     * action may match again, and priority breaks ties among pending actions.
     */
    private static class IBeaconAction {
        public int id = 0;
        public String title = null;
        public String content = null;
        public String imageUrl = null;
        public Bitmap imageBitmap = null;
        public long notificationTime = 0;
        public long notificationTimeout = 30;
        public int priority = 1;
        public boolean enabled = false;
    }
    /**
     * One entry per distinct action id across all beacons of the parsed file.
     */
    private List<IBeaconAction> mActions = new ArrayList<IBeaconAction>();

    /**
     * Queue of beacons reported through addBeacon, shared across threads under its own lock and
     * emptied on every loop pass.
     */
    private static List<IBeacon> mStaticBeacons = new ArrayList<IBeacon>();

    public static boolean isStarted() { return STARTED; }
    /**
     * Has no effect unless the service is running; the loop notices within about a second and
     * leaves onHandleIntent.
     */
    public static void requestToStop() { if (STARTED) STOPPED = true; }

    @SuppressWarnings("unused")
    public static void setMapId(int mapId) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Beacon service: set map id: " + mapId);
        // The next loop pass persists the new id and, if its cached file differs from the parsed
        // one, reparses or downloads it.
        if (MAP_ID != mapId) MAP_ID = mapId;
    }
    @SuppressWarnings("unused")
    public static void setUserHash(String userHash) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Beacon service: set user hash");
        // A different hash resets MAP_ID to 0, so the loop idles until setMapId supplies a map for
        // that user.
        if (USER_HASH == null || !USER_HASH.equals(userHash)) {
            MAP_ID = 0;
            USER_HASH = new String(userHash);
        }
    }
    
    @SuppressWarnings("unused")
    public static void startMeasuring() {
        // Read on the next loop pass; after stopMeasuring, scanning resumes once 30 s have passed
        // since the last duty-cycle start or stop.
        SCAN_BLE = true;
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Start measuring bluetooth");
    }
    @SuppressWarnings("unused")
    public static void stopMeasuring() {
        SCAN_BLE = false;
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stop measuring bluetooth");
    }

    /**
     * Queues a beacon for the next loop pass, skipping an identical uuid/major/minor already
     * waiting; duplicates are caught only within the current queue, since the loop empties it each
     * pass.
     */
    public static void addBeacon(String uuid, int major, int minor) {
        synchronized (mStaticBeacons) {
            for (int i = 0; i < mStaticBeacons.size(); ++i) {
                IBeacon beacon = mStaticBeacons.get(i);
                if (beacon.uuid.equals(uuid) && beacon.major == major && beacon.minor == minor) return;
            }
            IBeacon beacon = new IBeacon();
            beacon.uuid = new String(uuid);
            beacon.major = major;
            beacon.minor = minor;
            mStaticBeacons.add(beacon);
        }
    }
    
    /**
     * Returns the offset of the first four-byte prefix 4C 00 02 15 in the record, or -1 for null
     * or no match. The bound i + 25 < length needs 26 bytes from the match, which covers the
     * caller's reads up to index + 23.
     */
    public static int parseIBeaconData(byte[] data) {
        if (data != null) {
            for (int i = 0; i + 25 < data.length; ++i)
                if ((data[i] & 0xFF) == 0x4C && (data[i + 1] & 0xFF) == 0x00 && 
                    (data[i + 2] & 0xFF) == 0x02 && (data[i + 3] & 0xFF) == 0x15)
                    return i;
        }
        return -1;
    }

    /**
     * Two upper-case hex digits per byte; the mask stops negative bytes from sign-extending, so
     * (byte)0xAB becomes "AB" rather than a longer value.
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a) sb.append(String.format("%02X", b&0xff));
        return sb.toString();
    }
    
    /**
     * Formats the 16 bytes from index as 8-4-4-4-12 upper-case hex groups joined by dashes.
     * matchBeacon compares with String.equals, so uuids in the XML must use this same upper-case
     * dashed form to match.
     */
    public static String getIBeaconUuid(byte[] data, int index) {
        String uuid = "";
        uuid += byteArrayToHex(Arrays.copyOfRange(data,index + 0, index + 4));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data,index + 4, index + 6));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data,index + 6, index + 8));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data,index + 8, index + 10));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data,index + 10, index + 16));
        return uuid;
    }

    /**
     * Null until a service instance has been constructed.
     */
    public static Context getContext() {
        return CONTEXT;
    }
    
    /**
     * The name passed to IntentService is used for its worker thread, which runs onHandleIntent.
     */
    public BeaconService() {
        super("BeaconService");
        CONTEXT = this;
    }
    
    /**
     * Restores persisted map, user and download time when the static setters have not supplied
     * them, loads any cached beacon file so matching works before the first download, and starts
     * the first BLE scan.
     */
    @Override
    public void onCreate() {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "BeaconService created");
        super.onCreate();
        STARTED = true;
        STOPPED = false;

        SharedPreferences settings = getSharedPreferences("BeaconService", 0);
        // Only -1 triggers the load, so a map id set before start, including 0, takes precedence
        // over the stored one.
        if (MAP_ID == -1) MAP_ID = settings.getInt("map_id", 0);
        if (USER_HASH == null) USER_HASH = settings.getString("user_id", "");
        mDownloadTime = settings.getLong("download_time", 0);
        long timeNow = (System.currentTimeMillis() / 1000);
    
        if (DEBUG_LEVEL >= 2) {
            Log.d(TAG, "Default user_id set: " + (USER_HASH.length() > 0));
            Log.d(TAG, "Default map_id: " + MAP_ID);
            Log.d(TAG, "Default download_time: " + mDownloadTime);
            Log.d(TAG, "Default download time left (sec): " + (mDownloadTime + DOWNLOAD_TIMEOUT - timeNow));
        }

        // Parsing here sets mParsedPath, so the first loop pass reparses only if it downloads or
        // the map changes.
        if (USER_HASH.length() > 0 && MAP_ID > 0) {
            String beaconsPath = String.format(Locale.ENGLISH, "%s/beacons_%d.xml", getCacheDir().getPath(), MAP_ID);
            File f = new File(beaconsPath);
            if (f.exists()) {
                parseBeacons(beaconsPath);
                mParsedPath = beaconsPath;
            }
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            try {
                // Runs on a Bluetooth thread: it only copies the record and queues it under the
                // list lock, leaving decoding to the worker loop.
                mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        try {
                            if (scanRecord != null) {
                                LeScanResult result = new LeScanResult();
                                result.device = device;
                                result.rssi = rssi;
                                result.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
                                synchronized (mLeScanResults) { mLeScanResults.add(result); }
                            }
                        } catch (Throwable error) {
                            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(error));
                        }
                    }
                };
                
                // Setting mBluetoothTime here starts the duty cycle, so the loop stops this scan
                // after SCAN_DURATION.
                if (SCAN_BLE) {
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning bluetooth");
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    mBluetoothTime = (System.currentTimeMillis() / 1000);
                    mBluetoothScanning = true;
                }
            } catch (Throwable error) {
                mLeScanCallBack = null;
            }
        }
    }

    /**
     * Stops the scan and resets both flags so a later start begins with STOPPED false.
     */
    @Override
    public void onDestroy() { 
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "BeaconService destroyed");
        if (mBluetoothAdapter != null && mLeScanCallBack != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        STARTED = false;
        STOPPED = false;
        super.onDestroy();
    }

    /**
     * Worker loop, one pass per second until requestToStop. Each pass persists map and user,
     * refreshes beacon data, matches queued and scanned beacons, runs the scan duty cycle and may
     * post one notification. IntentService handles intents one at a time, so intents queued behind
     * this one wait until the loop ends.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences settings = getSharedPreferences("BeaconService", 0);
        SharedPreferences.Editor editor = settings.edit();
        
        while (!STOPPED) {
            try { Thread.sleep(1000); } catch (Throwable error) {}
            
            // Server host and SSL flag are read on every pass, so preference changes apply without
            // a restart.
            String locationAddress = settings.getString("location_server_address", "api.obtebex.com");
            boolean sslEnabled = settings.getBoolean("location_server_ssl_enabled", true);
            String protocol = (sslEnabled) ? "https" : "http";
            long timeNow = (System.currentTimeMillis() / 1000);
            
            // Persisted on every pass so onCreate can restore the latest values after a restart.
            editor.putInt("map_id", MAP_ID);
            editor.putString("user_id", USER_HASH);
            editor.commit();
            
            // Without a user and map there is nothing to match; clearing mParsedPath forces a
            // reparse once both are set again.
            if (USER_HASH.length() == 0 || MAP_ID == 0) {
                mBeacons.clear();
                mActions.clear();
                mParsedPath = null;
                if (DEBUG_LEVEL >= 3) Log.d(TAG, "No user_id or map_id");
                continue;
            }

            if (DEBUG_LEVEL >= 3) Log.d(TAG, "Download time left (sec): " + (mDownloadTime + DOWNLOAD_TIMEOUT - timeNow));

            String beaconsPath = String.format(Locale.ENGLISH, "%s/beacons_%d.xml", getCacheDir().getPath(), MAP_ID);
            String beaconsUrl = String.format(Locale.ENGLISH, "%s://%s/actions?userHash=%s&locationId=%d&format=xml",
                protocol, locationAddress, USER_HASH, MAP_ID);

            File f = new File(beaconsPath);
            // Downloads when the cache is missing or DOWNLOAD_TIMEOUT old; Math.abs also refreshes
            // when the clock moves back that far. E.g. a download at 1000 keeps the cache at 1299
            // and downloads again at 1300.
            if (!f.exists() || Math.abs(timeNow - mDownloadTime) >= DOWNLOAD_TIMEOUT) {
                loadUrl(beaconsUrl, beaconsPath, 10);
                parseBeacons(beaconsPath);
                mParsedPath = beaconsPath;
                timeNow = (System.currentTimeMillis() / 1000);
                mDownloadTime = timeNow;
                editor.putLong("download_time", mDownloadTime);
                editor.commit();
            } else if (!beaconsPath.equals(mParsedPath)) {
                parseBeacons(beaconsPath);
                mParsedPath = beaconsPath;
            }

            // Copies and empties the queue under the lock, then matches outside it, so addBeacon
            // callers are not held during matching.
            List<IBeacon> scanBeacons = new ArrayList<IBeacon>();
            try {
                synchronized (mStaticBeacons) {
                    for (int i = 0; i < mStaticBeacons.size(); ++i) {
                        IBeacon beacon = mStaticBeacons.get(i);
                        IBeacon copyBeacon = new IBeacon();
                        copyBeacon.uuid = new String(beacon.uuid);
                        copyBeacon.major = beacon.major;
                        copyBeacon.minor = beacon.minor;
                        scanBeacons.add(copyBeacon);
                    }
                    mStaticBeacons.clear();
                }
            } catch (Throwable error) { scanBeacons = null; }
            
            if (scanBeacons != null) {
                for (int i = 0; i < scanBeacons.size(); ++i) {
                    IBeacon beacon = scanBeacons.get(i);
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH,
                        "BEACON(1): uuid=%s, major=%d, minor=%d", beacon.uuid, beacon.major, beacon.minor));
                    matchBeacon(beacon.uuid, beacon.major, beacon.minor);
                }
            }

            if (SCAN_BLE) {
                List<LeScanResult> leScanResults;
                // Takes the collected records under the lock so the callback can keep adding while
                // this pass decodes them.
                synchronized (mLeScanResults) {
                    leScanResults = new ArrayList<LeScanResult>(mLeScanResults);
                    mLeScanResults.clear();
                }
                for (int i = 0; i < leScanResults.size(); ++i) {
                    LeScanResult result = leScanResults.get(i);
                    // Records without the prefix are dropped.
                    int index = parseIBeaconData(result.scanRecord);
                    if (index >= 0) {
                        try {
                            // The UUID starts 4 bytes after the prefix and runs 16 bytes; major
                            // and minor are big-endian 16-bit values at offsets 20 and 22, e.g.
                            // bytes 0x01 0x02 give 258.
                            String uuid = BeaconService.getIBeaconUuid(result.scanRecord, index + 4);
                            int major = ((result.scanRecord[index + 20] & 0xFF) * 0x100) + ((result.scanRecord[index + 21] & 0xFF));
                            int minor = ((result.scanRecord[index + 22] & 0xFF) * 0x100) + ((result.scanRecord[index + 23] & 0xFF));

                            if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
                                "BEACON(2): uuid=%s, major=%d, minor=%d", uuid, major, minor));
                            matchBeacon(uuid, major, minor);
                        }
                        catch(Throwable error) {
                            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(error));
                        }
                    }
                }
                
                // Duty cycle: a scan runs at least SCAN_DURATION (5 s), then pauses SCAN_PAUSE
                // (30 s). mBluetoothTime marks the last start or stop, so the start check below
                // cannot fire in the same pass as a stop.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null &&
                    Math.abs(timeNow - mBluetoothTime) >= SCAN_DURATION && mBluetoothScanning) {
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, "Stop scanning bluetooth");
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    mBluetoothTime = timeNow;
                    mBluetoothScanning = false;
                }
                
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null && 
                    Math.abs(timeNow - mBluetoothTime) >= SCAN_PAUSE && !mBluetoothScanning) {
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning bluetooth");
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    mBluetoothTime = timeNow;
                    mBluetoothScanning = true;
                }
            } else {
                // Turning measuring off stops scanning without updating mBluetoothTime.
                if (mBluetoothAdapter != null && mLeScanCallBack != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    mBluetoothScanning = false;
                }
            }

            // Posts at most one broadcast per NOTIFICATION_TIMEOUT; pending actions are those with
            // a negative notificationTime.
            timeNow = (System.currentTimeMillis() / 1000);
            if (Math.abs(timeNow - mNotificationTime) >= NOTIFICATION_TIMEOUT) {
                IBeaconAction nextAction = null;
                for (int i = 0; i < mActions.size(); ++i) {
                    IBeaconAction action = mActions.get(i);
                    // Keeps the larger negative value, which is the earliest match: -1000 (matched
                    // at 1000) beats -1005 (matched at 1005). Equal times go to the higher
                    // priority.
                    if (action.notificationTime < 0 && (nextAction == null || nextAction.notificationTime < action.notificationTime ||
                        (nextAction.notificationTime == action.notificationTime && nextAction.priority < action.priority)))
                        nextAction = action;
                }
                
                if (nextAction != null) {
                    mNotificationTime = timeNow;
                    postNotification(nextAction);
                }
            }
        }
        
        // Stops scanning once requestToStop ends the loop, before onHandleIntent returns.
        if (mBluetoothAdapter != null && mLeScanCallBack != null) mBluetoothAdapter.stopLeScan(mLeScanCallBack);
    }
    
    /**
     * Stops scanning and schedules a one-shot alarm on elapsed real time that starts this service
     * again one second later, so it keeps running after the app's task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mBluetoothAdapter != null && mLeScanCallBack != null) mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Task removed! Restarting service!!!");
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(),
            1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Finds a generated resource id by reflection: loads packageName.R, picks the nested class
     * whose name after '$' equals className, and reads its static int field called name. Returns 0
     * when the class or field is not found or any step throws.
     */
    public static int getResourceIdByName(String packageName, String className, String name) {
        try {
            Class r = Class.forName(packageName + ".R");
            Class[] classes = r.getClasses();
            Class desiredClass = null;
            for (int i = 0; i < classes.length; ++i)
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desiredClass = classes[i];
                    break;
                }
            if (desiredClass != null)
                return desiredClass.getField(name).getInt(desiredClass);
        }
        catch (Throwable error) {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(error));
        }
        return 0;
    }
    
    /**
     * Marks each action linked to any parsed beacon with this uuid/major/minor as pending when the
     * action is enabled, not already pending, and its last match is more than notificationTimeout
     * seconds old. The pending time is persisted under notification_time_<id> so it survives
     * restarts; returns true if any action became pending.
     */
    private boolean matchBeacon(String uuid, int major, int minor) {
        boolean result = false;
        long timeNow = (System.currentTimeMillis() / 1000);
        for (int j = 0; j < mBeacons.size(); ++j) {
            IBeacon beacon = mBeacons.get(j);
            if (beacon.uuid.equals(uuid) && beacon.major == major && beacon.minor == minor) {
                for (int k = 0; k < beacon.actions.length; ++k) {
                    for (int l = 0; l < mActions.size(); ++l) {
                        IBeaconAction action = mActions.get(l);
                        if (action.id == beacon.actions[k]) {
                            if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
                                "Action matched: %d (%d sec), uuid=%s, major=%d, minor=%d",
                                action.id, Math.abs(action.notificationTime - timeNow),
                                uuid, major, minor));
                            // E.g. with a frequency of 30 and a last match at 1000, a sighting at
                            // 1030 is ignored and one at 1031 sets -1031. A never-notified action
                            // has time 0 and qualifies at once.
                            if (action.enabled && action.notificationTime >= 0 &&
                                Math.abs(action.notificationTime - timeNow) > action.notificationTimeout) {
                                action.notificationTime = -timeNow;
                                SharedPreferences settings = getSharedPreferences("BeaconService", 0);
                                SharedPreferences.Editor editor = settings.edit();
                                String variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
                                editor.putLong(variable, action.notificationTime);
                                editor.commit();
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Broadcasts the action's id, title, content and image URL, then flips notificationTime back
     * to positive so it is no longer pending; the stored value is the match time, from which
     * matchBeacon measures the frequency gap.
     */
    private boolean postNotification(IBeaconAction action) {
        Intent beaconIntent = new Intent("com.obtebex.obtebex.beacon_action");
        beaconIntent.putExtra("beacon_action_id", action.id);
        beaconIntent.putExtra("beacon_action_title", action.title);
        beaconIntent.putExtra("beacon_action_content", action.content);
        beaconIntent.putExtra("beacon_action_image_url", action.imageUrl);
        sendBroadcast(beaconIntent);
        
        Log.d(TAG, String.format(Locale.ENGLISH, "Broadcast send (id=%d, priority=%d, title=%s, content=%s, imageUrl=%s)",
            action.id, action.priority, action.title, action.content, action.imageUrl));

        action.notificationTime = -action.notificationTime;
        SharedPreferences settings = getSharedPreferences("BeaconService", 0);
        SharedPreferences.Editor editor = settings.edit();
        String variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
        editor.putLong(variable, action.notificationTime);
        editor.commit();

        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
            "Notification created (id=%d, priority=%d, title=%s, content=%s)",
            action.id, action.priority, action.title, action.content));
        return true;
    }
    
    /**
     * Reads the whole response into memory and only then opens the file, so a request that fails
     * midway leaves the existing cache untouched. Returns true on success and false on any
     * IOException, which includes an HTTP error status since HttpURLConnection.getInputStream
     * throws for it.
     */
    private boolean loadUrl(String urlToLoad, String filename, int timeout) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
            "Loading url to file %s", filename));
        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedOutputStream bos = null;
        try {
            URL url = new URL(urlToLoad);
            conn = (HttpURLConnection)url.openConnection();
            // The timeout argument is scaled by 500, so the caller's 10 gives 5000 ms for
            // connecting and for each read.
            conn.setConnectTimeout(timeout * 500);
            conn.setReadTimeout(timeout * 500);
            conn.setRequestMethod("GET");
            conn.connect();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = conn.getInputStream();
            byte[] byteChunk = new byte[4096];
            int n = 0;
                    
            // read returns -1 at end of stream; a zero-length read also ends the loop.
            while ((n = is.read(byteChunk)) > 0) {
                if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Read %d bytes", n));
                baos.write(byteChunk, 0, n);
            }
            is.close();

            bos = new BufferedOutputStream(new FileOutputStream(filename));
            bos.write(baos.toByteArray());
            bos.flush();
            bos.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) try { is.close(); } catch (IOException e) {}
            if (bos != null) try { bos.close(); } catch (IOException e) {}
            if (conn != null) conn.disconnect();
        }
    }
    
    /**
     * Rebuilds mBeacons and mActions from the cached XML by walking data, location and
     * sublocations, then each sublocation item's beacons/item entries with id, uuid, major, minor
     * and actions/item children. Returns true only when the whole walk completes.
     */
    private boolean parseBeacons(final String filename) {
        boolean result = false;
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Parsing '%s'", filename));
        try {
            List<IBeacon> tmpBeacons = new ArrayList<IBeacon>();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it, to keep external entities out
            try { documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
            catch (ParserConfigurationException error) {}
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(filename));
            // Clearing happens after the XML has parsed, so an unreadable file keeps the previous
            // lists; a missing element later throws and leaves the lists holding only what was
            // added before it.
            mBeacons.clear();
            mActions.clear();

            Element rootElem = document.getDocumentElement();
            // A wrong root returns false with both lists already empty.
            if (!rootElem.getNodeName().equals("data")) {
                if (DEBUG_LEVEL >= 1) Log.e(TAG, "Invalid or corrupted beacons file (no root 'data' element)!");
                return result;
            }
            
            Element dataElem = (Element)rootElem.getElementsByTagName("data").item(0);
            Element locationElem = (Element)dataElem.getElementsByTagName("location").item(0);
            Element sublocationsElem = (Element)locationElem.getElementsByTagName("sublocations").item(0);
            NodeList nodes = sublocationsElem.getChildNodes();

            for (int i = 0; i < nodes.getLength(); ++i) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                if (nodes.item(i).getNodeName().equals("item")) {
                    Element elem = (Element)nodes.item(i);
                    Element beaconsElem = (Element)elem.getElementsByTagName("beacons").item(0);
                    NodeList itemNodes = beaconsElem.getChildNodes();
                    for (int j = 0; j < itemNodes.getLength(); ++j) {
                        if (itemNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        if (itemNodes.item(j).getNodeName().equals("item")) {
                            Element itemElem = (Element)itemNodes.item(j);
                            NodeList subItemNodes = itemElem.getChildNodes();
                            // EXPLORE TAG 'ITEM'
                            IBeacon beacon = new IBeacon();
                            // Defaults to no actions when the item lacks an actions element, so
                            // matchBeacon never meets a null array.
                            beacon.actions = new int[0];
                            for (int k = 0; k < subItemNodes.getLength(); ++k) {
                                if (subItemNodes.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
                                Element subItemElem = (Element)subItemNodes.item(k);
                                if (subItemElem.getNodeName().equals("id")) {
                                    // Unparseable numbers are ignored, keeping the field's default
                                    // of 0.
                                    try { beacon.id = Integer.parseInt(subItemElem.getTextContent()); }
                                    catch(Throwable error) {}
                                } else if (subItemElem.getNodeName().equals("uuid")) {
                                    beacon.uuid = new String(subItemElem.getTextContent());
                                } else if (subItemElem.getNodeName().equals("major")) {
                                    try { beacon.major = Integer.parseInt(subItemElem.getTextContent()); }
                                    catch(Throwable error) {}
                                } else if (subItemElem.getNodeName().equals("minor")) {
                                    try { beacon.minor = Integer.parseInt(subItemElem.getTextContent()); }
                                    catch(Throwable error) {}
                                } else if (subItemElem.getNodeName().equals("actions")) {
                                    // getElementsByTagName searches all descendants, so item
                                    // elements nested anywhere under actions each count as an
                                    // action.
                                    NodeList actionItemNodes = subItemElem.getElementsByTagName("item");
                                    beacon.actions = new int[actionItemNodes.getLength()];
                                    for (int n = 0; n < actionItemNodes.getLength(); ++n) {
                                        // EXPLORE SUBTAG 'ACTIONS'
                                        Element actionItemElem = (Element)actionItemNodes.item(n);
                                        NodeList actionSubItemNodes = actionItemElem.getChildNodes();
                                        IBeaconAction action = new IBeaconAction();
                                        for (int m = 0; m < actionSubItemNodes.getLength(); ++m) {
                                            if (actionSubItemNodes.item(m).getNodeType() != Node.ELEMENT_NODE) continue;
                                            Element actionSubItemElem = (Element)actionSubItemNodes.item(m);
                                            if (actionSubItemElem.getNodeName().equals("id")) {
                                                try { action.id = Integer.parseInt(actionSubItemElem.getTextContent()); }
                                                catch(Throwable error) {}
                                            } else if (actionSubItemElem.getNodeName().equals("active")) {
                                                // Only the exact text 1 enables the action; any
                                                // other text, or no active element, leaves it
                                                // disabled.
                                                action.enabled = actionSubItemElem.getTextContent().equals("1");
                                            } else if (actionSubItemElem.getNodeName().equals("title")) {
                                                action.title = new String(actionSubItemElem.getTextContent());
                                            } else if (actionSubItemElem.getNodeName().equals("content")) {
                                                action.content = new String(actionSubItemElem.getTextContent());
                                            } else if (actionSubItemElem.getNodeName().equals("image")) {
                                                action.imageUrl = actionSubItemElem.getTextContent();
                                            } else if (actionSubItemElem.getNodeName().equals("frequency")) {
                                                // frequency replaces the 30 s default gap between
                                                // matches.
                                                try { action.notificationTimeout = Integer.parseInt(actionSubItemElem.getTextContent()); }
                                                catch(Throwable error) {}
                                            } else if (actionSubItemElem.getNodeName().equals("priority")) {
                                                try { action.priority = Integer.parseInt(actionSubItemElem.getTextContent()); }
                                                catch(Throwable error) {}
                                            }
                                        }
                                        
                                        beacon.actions[n] = action.id;
                                        if (DEBUG_LEVEL >= 2) Log.d(TAG, 
                                            String.format(Locale.ENGLISH, "Match action: id=%d, title=%s", action.id, action.title));
                                        
                                        // Only the first action with a given id is kept, restoring
                                        // its persisted notification time (0 if none was stored);
                                        // later duplicates still add their id to the beacon.
                                        int d = 0;
                                        for (d = 0; d < mActions.size(); ++d) if (mActions.get(d).id == action.id) break;
                                        if (d >= mActions.size()) {
                                            SharedPreferences settings = getSharedPreferences("BeaconService", 0);
                                            String variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
                                            action.notificationTime = settings.getLong(variable, 0);
                                            mActions.add(action);
                                        }
                                    }
                                }
                            }
                            
                            if (DEBUG_LEVEL >= 2) Log.d(TAG, 
                                String.format(Locale.ENGLISH, "Match beacon: uuid=%s, major=%d, minor=%d (%d actions)",
                                    beacon.uuid, beacon.major, beacon.minor, beacon.actions.length));
                            
                            // Beacons are unique by id; beacons without an id all share 0, so only
                            // the first of them is kept.
                            int d = 0;
                            for (d = 0; d < mBeacons.size(); ++d) if (mBeacons.get(d).id == beacon.id) break;
                            if (d == mBeacons.size()) mBeacons.add(beacon);
                        }
                    }
                }
            }
            
            result = true;
        } catch (Throwable error) {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(error));
            result = false;
        }
        return result;
    }
}
