/*
 * Runs a background worker thread that gathers radio readings and stores each as a timestamped
 * WScanResult. It records Wi-Fi access points, Bluetooth LE packets that match a fixed beacon byte
 * pattern, and other BLE devices. The constructor starts the thread. run() creates the Wi-Fi
 * receiver and LE callback, then loops: it prunes results older than STORAGE_TIMEOUT, decodes
 * queued LE packets, starts Wi-Fi scans and switches LE scanning on and off. The Wi-Fi receiver,
 * LE callback, loop and public getters and setters all share state under this object's monitor.
 * terminate() sets a flag the loop checks each pass, after which the receiver is unregistered and
 * LE scanning stopped.
 */
package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MeasureThread extends Thread
{
    // Constants:
    public static final String TAG = "OBTEBEX_SDK.Measurer";
    /**
     * Each loop pass removes results this many ms old or older from the head of mScanResults, so
     * getScanResults can never reach further back than this.
     */
    public static final int  STORAGE_TIMEOUT = 10000;   // ms
    /**
     * Used twice: as the minimum gap between Wi-Fi scan starts, and as the window around a scan
     * start in which a results broadcast is ignored.
     */
    public static final int  WIFI_SCAN_TIMEOUT = 1000;  // ms
    /**
     * Default scan-on period for LE scanning, and the lower bound that setBluetoothScanEnabled
     * raises smaller values to.
     */
    public static final int  BLUETOOTH_SCAN_TIMEOUT = 1000; // ms
    /**
     * Default pause between LE scans, and the lower bound for the sleep value passed to
     * setBluetoothScanEnabled.
     */
    public static final int  BLUETOOTH_SLEEP_TIMEOUT = 100; // ms
    
    /**
     * With LE scanning enabled, the loop sleep is derived from the LE sleep timeout and clamped
     * between ACTIVE and five times ACTIVE; with it disabled, PASSIVE is used.
     */
    public static final int  SLEEP_TIMEOUT_ACTIVE  = 100;
    public static final int  SLEEP_TIMEOUT_PASSIVE = 1000;
    
    /**
     * Shared by all instances: at 1 or more, errors are logged; at 2 or more, state changes; at 3
     * or more, a line for each scan and result.
     */
    public static int DEBUG_LEVEL = 1;
    
    private Context                   mContext;
    /**
     * Read under the monitor at the top of each loop pass, so the loop ends at most one sleep
     * after terminate() is called.
     */
    private boolean                   mStopFlag;
    /**
     * Starts at 1000 ms, equal to SLEEP_TIMEOUT_PASSIVE, until setBluetoothScanEnabled sets it.
     */
    private int                       mSleepTimeout;
    
    /**
     * Time of the last Wi-Fi scan start; it paces new scans and decides whether an incoming
     * broadcast is dropped as a duplicate.
     */
    private long                      mWifiTime;
    private WifiManager               mWifiManager;
    private BroadcastReceiver         mWifiBroadcastReceiver;
    /**
     * Pruning clears only a leading run of expired entries, so it relies on entries being appended
     * in time order.
     */
    private ArrayList<WScanResult>    mScanResults;
    private boolean                   mWifiScanEnabled;
    /**
     * True from a Wi-Fi scan start until the next results broadcast reaches updateWifi; while it
     * is set, the loop starts no further scan.
     */
    private boolean                   mWifiScanning;
    
    /**
     * Whether an LE scan is running now; the loop flips it to alternate scan and pause periods,
     * both timed from mBluetoothTime.
     */
    private boolean                   mBluetoothScan;
    private long                      mBluetoothTime;
    private int                       mBluetoothScanTimeout;
    private int                       mBluetoothSleepTimeout;
    private BluetoothAdapter          mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack;
    private boolean                   mBluetoothScanEnabled;
    /**
     * Latest reading per beacon key since the last getBeaconMap call, which hands this map over
     * and replaces it.
     */
    private TreeMap<String, WScanResult> mBeaconMap;
    private String                    mDeviceId;
    private String                    mDeviceName;
    private String                    mMacAddress;
    
    // Capitalize a string
    private static String capitalize(final String line)
    {
        // Null or empty input gives "", and a first letter already upper case returns the input
        // unchanged; e.g. "phone" becomes "Phone".
        if (line == null || line.length() == 0)
            return "";
        
        char firstChar = line.charAt(0);
        if (Character.isUpperCase(firstChar))
        {
            return line;
        }
        else
        {
            return Character.toUpperCase(firstChar) + line.substring(1);
        }
    }
    
    private static String byteArrayToHex(byte[] a)
    {
        // Each byte becomes two upper-case hex digits after masking to 0..255; e.g. bytes {0x0A,
        // (byte)0xFF} give "0AFF".
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b: a)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
    
    /**
     * Returns the first offset holding one of two company-ID values followed by bytes 0, 2 and 21,
     * or -1 for a null record or no match. The bound index + 25 < length guarantees that bytes
     * through index+25 exist, so the caller can read up to index+24 and start the battery search
     * at index+25.
     */
    private static int parseIBeaconData(byte[] scanRecord)
    {
        if (scanRecord != null)
        {
            for (int index = 0; index + 25 < scanRecord.length; ++index)
            {
                if (((scanRecord[index] & 0xff) == 76 || (scanRecord[index] & 0xff) == 89) && // Company ID
                    (scanRecord[index+1] & 0xff) == 0 &&
                    (scanRecord[index+2] & 0xff) == 2 &&
                    (scanRecord[index+3] & 0xff) == 21)
                {
                    return index;
                }
            }
        }
        return -1;
    }
    
    /**
     * Formats the 16 bytes starting at index as 8-4-4-4-12 hex groups; e.g. bytes 00..0F give
     * "00010203-0405-0607-0809-0A0B0C0D0E0F".
     */
    private static String getUuid(byte[] scanRecord, int index)
    {
        String uuid = "";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, index, index + 4));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, index + 4, index + 6));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, index + 6, index + 8));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, index + 8, index + 10));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, index + 10, index + 16));
        return uuid;
    }
    
    /**
     * Scans back from the record's end down to index. The first non-zero byte is clamped to
     * 0..100, and 0 is returned when every tail byte is zero. Bytes are signed, so raw values 128
     * to 255 read as negative and clamp to 0.
     */
    private static int getBattery(byte[] scanRecord, int index)
    {
        // Battery level is taken from the last non-zero byte in the tail of scan record
        for (int i = scanRecord.length-1; i >= index; --i)
            if (scanRecord[i] != 0)
                return Math.min(Math.max(scanRecord[i], 0), 100);
        return 0;
    }
    
    /**
     * Log-distance estimate with exponent 2: 10^((power - rssi) / 20). E.g. power -59 and rssi -79
     * give 10^(20/20) = 10; rssi equal to power gives 1.
     */
    private float calculateBeaconDistance(int rssi, int power)
    {
        return (float)Math.pow(10.0, (power - rssi) / (10.0 * 2.0));
    }
    
    // Class, corresponding to a single scan result
    private class LeScanResult
    {
        public BluetoothDevice device = null;
        public int             rssi = 0;
        public byte[]          scanRecord = null;
    };
    
    /**
     * Filled by the LE callback and drained then cleared on each loop pass; every access holds the
     * monitor.
     */
    private List<LeScanResult> mLeScanResults;
    
    // Constructor
    public MeasureThread(Context context)
    {
        // Every field is set before super.start() below, so run() starts from initialised state.
        mContext = context;
        mStopFlag = false;
        // The same as SLEEP_TIMEOUT_PASSIVE until setBluetoothScanEnabled changes it.
        mSleepTimeout = 1000;
        mWifiTime = 0;
        mWifiManager = null;
        mWifiBroadcastReceiver = null;
        mScanResults = new ArrayList<WScanResult>();
        mWifiScanEnabled = false;
        mWifiScanning = false;
        
        mLeScanResults = new ArrayList<LeScanResult>();
        mBluetoothScan = false;
        mBluetoothTime = 0;
        mBluetoothScanTimeout = BLUETOOTH_SCAN_TIMEOUT;
        mBluetoothSleepTimeout = BLUETOOTH_SLEEP_TIMEOUT;
        mBluetoothAdapter = null;
        mLeScanCallBack = null;
        mBluetoothScanEnabled = false;
        mBeaconMap = new TreeMap<String, WScanResult>();
        mDeviceId = "";
        mDeviceName = "";
        mMacAddress = "";
        
        // Replaces the process-wide default handler for uncaught exceptions in every thread, not
        // only this one.
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        // The thread starts here, so callers must not call start() again; doing so throws
        // IllegalThreadStateException.
        super.start();
    }
    
    // Terminate thread
    public synchronized void terminate()
    {
        // Only sets the flag; the loop sees it on its next pass, up to mSleepTimeout ms later,
        // then releases the receiver and LE scanning.
        mStopFlag = true;
    }
    
    // Check if WiFi is enabled
    public synchronized boolean isWifiEnabled()
    {
        // Returns false until run() has fetched the WifiManager, so a call made right after
        // construction can report false.
        return (mWifiManager != null && mWifiManager.isWifiEnabled());
    }
    
    // Check if Bluetooth is enabled
    public synchronized boolean isBluetoothEnabled()
    {
        // Returns false until run() has fetched the default adapter.
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }
    
    // Enable/disable WIFI
    public synchronized void setWifiEnabled(boolean enable)
    {
        // Does nothing before run() has the manager or when the radio is already in the requested
        // state; platform errors are logged, not rethrown.
        try
        {
            if (mWifiManager == null)
                return;
            
            if (enable)
            {
                if (mWifiManager.isWifiEnabled())
                    return;
                
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Enabling WIFI");
                mWifiManager.setWifiEnabled(true);
            }
            else
            {
                if (!mWifiManager.isWifiEnabled())
                    return;
                
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Disabling WIFI");
                mWifiManager.setWifiEnabled(false);
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    // Enable/disable BLUETOOTH
    public synchronized void setBluetoothEnabled(boolean enable)
    {
        // Same pattern as setWifiEnabled: does nothing without an adapter or when already in the
        // requested state, and logs any error.
        try
        {
            if (mBluetoothAdapter == null)
                return;
            
            if (enable)
            {
                if (mBluetoothAdapter.isEnabled())
                    return;
                
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Enabling BLUETOOTH");
                mBluetoothAdapter.enable();
            }
            else
            {
                if (!mBluetoothAdapter.isEnabled())
                    return;
                
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Disabling BLUETOOTH");
                mBluetoothAdapter.disable();
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    // Enable/disable Wi-Fi scanning
    public synchronized void setWifiScanEnabled(boolean flag)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Set wifi scan enabled: %s", flag ? "true" : "false"));
        try
        {
            // The flag is stored before the manager check, so a call made before run() has the
            // manager still counts when run() decides whether to register the receiver.
            mWifiScanEnabled = flag;
            if (mWifiManager == null)
                return;
            
            // Unregistering first keeps the receiver from being registered twice; the exception
            // thrown when it was not registered is ignored.
            if (mWifiBroadcastReceiver != null)
            {
                try
                {
                    mContext.unregisterReceiver(mWifiBroadcastReceiver);
                }
                catch (Throwable e) {}
            }
            
            // When scanning is disabled, the receiver stays unregistered, so no further results
            // reach updateWifi.
            if (mWifiScanEnabled)
            {
                mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                // Starts a scan at once instead of waiting for the loop, recording its start time
                // and marking a scan in progress.
                if (isWifiEnabled())
                {
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning WIFI");
                    mWifiTime = ObtebexSDK.currentTimeMillis();
                    mWifiScanning = true;
                    mWifiManager.startScan();
                }
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    public synchronized void setBluetoothScanEnabled(boolean flag, int scan_timeout, int sleep_timeout)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Set bluetooth scan enabled: %s, scan=%d ms, sleep=%d ms", flag ? "true" : "false", scan_timeout, sleep_timeout));
        try
        {
            mBluetoothScanEnabled = flag;
            // Values below the defaults are raised to them; e.g. scan 500 becomes 1000 ms and
            // sleep 50 becomes 100 ms.
            mBluetoothScanTimeout = Math.max(scan_timeout, BLUETOOTH_SCAN_TIMEOUT);
            mBluetoothSleepTimeout = Math.max(sleep_timeout, BLUETOOTH_SLEEP_TIMEOUT);
            // When enabled, half the LE sleep is clamped to 100..500 ms: sleep 100 gives 100, 600
            // gives 300, 2000 gives 500. When disabled, the loop sleeps 1000 ms.
            mSleepTimeout = flag? Math.min(Math.max(mBluetoothSleepTimeout/2, SLEEP_TIMEOUT_ACTIVE), SLEEP_TIMEOUT_ACTIVE*5): SLEEP_TIMEOUT_PASSIVE;
            // A running scan is stopped and, if enabled, restarted at once so the new timing
            // counts from now; skipped until run() has created the adapter and callback.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null)
            {
                if (DEBUG_LEVEL >= 3) Log.d(TAG, "Stop bluetooth scanning!");
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                mBluetoothTime = ObtebexSDK.currentTimeMillis();
                mBluetoothScan = false;
                if (mBluetoothScanEnabled)
                {
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start bluetooth scanning!");
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    mBluetoothTime = ObtebexSDK.currentTimeMillis();
                    mBluetoothScan = true;
                }
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    // Return recent scan results
    public synchronized List<WScanResult> getScanResults(long timeFrom)
    {
        // Matching entries keep their stored order, and each is wrapped in a new WScanResult, so
        // the returned list is separate from mScanResults.
        List<WScanResult> res = new ArrayList<WScanResult>();
        for (int i = 0; i < mScanResults.size(); i++)
        {
            WScanResult data = mScanResults.get(i);
            if (data.time >= timeFrom)
            {
                res.add(new WScanResult(data));
            }
        }
        return res;
    }
    
    // Extract beacon map
    public synchronized Map<String, WScanResult> getBeaconMap()
    {
        // Hands over the collected map and starts an empty one, so each reading is returned by at
        // most one call; an immediate second call gets an empty map.
        Map<String, WScanResult> res = mBeaconMap;
        mBeaconMap = new TreeMap<String, WScanResult>();
        Log.d(TAG, "Get beacon map: " + res.size());
        return res;
    }
    
    private synchronized void updateWifi(List<ScanResult> scanResults)
    {
        final long timeNow = ObtebexSDK.currentTimeMillis();
        // A broadcast within WIFI_SCAN_TIMEOUT of the last scan start, on either side, is dropped.
        // E.g. with a scan started at t, a broadcast at t+400 is ignored and one at t+1500 is
        // stored. mWifiScanning is cleared in both cases so the loop can start the next scan.
        final boolean noScan = (Math.abs(mWifiTime - timeNow) > WIFI_SCAN_TIMEOUT);
        mWifiScanning = false;
        if (!noScan)
        {
            if (DEBUG_LEVEL >= 3) Log.d(TAG, "Duplicating WIFI results: ignoring");
            return;
        }
        
        if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "WIFI update [%s]", ObtebexSDK.timeToString(timeNow)));
        for (int i = 0; i < scanResults.size(); ++i)
        {
            ScanResult res = scanResults.get(i);
            // Access points that FilterAP rejects, given their upper-cased SSID and BSSID, are
            // skipped.
            if (!FilterAP.filter(res.SSID.toUpperCase(), res.BSSID.toUpperCase()))
            {
                if (DEBUG_LEVEL >= 3)
                {
                    Log.d(TAG, String.format(Locale.ENGLISH, "FILTERED OUT: SSID: %s; BSSID: %s", res.SSID, res.BSSID));
                }
                continue;
            }
            
            // Levels of 0 or above, or below -120, are treated as invalid and skipped.
            if (res.level >= 0 || res.level < -120)
                continue;
            
            // Stored as type 1 with the BSSID upper-cased, and the whole batch shares the single
            // timestamp timeNow.
            mScanResults.add(new WScanResult(res.SSID, res.BSSID.toUpperCase(), 1, res.level, 0, 0, res.frequency, 0.0f, timeNow));
            if (DEBUG_LEVEL >= 3)
            {
                Log.d(TAG, String.format(Locale.ENGLISH, "BSSID: %s, SSID: %s; LEVEL: %d", res.BSSID, res.SSID, res.level));
            }
        }
    }
    
    private synchronized void updateBluetooth(BluetoothDevice device, int rssi)
    {
        // Repeats the RSSI range check that the LE callback already applies before queueing.
        if (rssi >= 0 || rssi < -120)
            return;
        
        final long timeNow = ObtebexSDK.currentTimeMillis();
        if (DEBUG_LEVEL >= 3)
        {
            Log.d(TAG, String.format(Locale.ENGLISH, "BLE update: SSID=%s; ADDRESS=%s; LEVEL=%d [%s]", device.getName(), device.getAddress(), rssi, ObtebexSDK.timeToString(timeNow)));
        }
        
        // A non-beacon device is stored as type 2 under its upper-cased address; its name is
        // passed as returned.
        WScanResult data = new WScanResult(device.getName(), device.getAddress().toUpperCase(), 2, rssi, 0, 0, 0, 0.0f, timeNow);
        mScanResults.add(data);
    }
    
    private synchronized void updateBeacon(String uuid, int major, int minor, int rssi, int power, int battery, float distance)
    {
        if (rssi >= 0 || rssi < -120)
            return;
        
        final long timeNow = ObtebexSDK.currentTimeMillis();
        if (DEBUG_LEVEL >= 3)
        {
            Log.d(TAG, String.format(Locale.ENGLISH, "BEACON update: uuid=%s, major=%05d, minor=%05d, rssi=%d, distance=%.2f [%s]", uuid, major, minor, rssi, distance, ObtebexSDK.timeToString(timeNow)));
        }
        
        // The key joins major, minor and the upper-cased uuid; e.g. major 1 and minor 23 give
        // "(00001,00023,<UUID>)". It serves as both the SSID and the address of a type 3 result.
        String ssid_address = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));
        WScanResult data = new WScanResult(ssid_address, ssid_address, 3, rssi, power, battery, 0, distance, timeNow);
        // Added to the time-ordered list, while the map below keeps only the newest reading per
        // key and replaces any older one.
        mScanResults.add(data);
        
        // Update latest beacon map:
        mBeaconMap.put(new String(ssid_address), new WScanResult(data));
    }
    
    public void run()
    {
        int i;
        // Gives this thread a message queue, which is ended by quit() at the end of run.
        Looper.prepare();
        // Setup holds the monitor, so the synchronized setters wait until the manager, receiver,
        // adapter and callback are all assigned.
        synchronized (this)
        {
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null)
            {
                // registerReceiver is called without a handler, so broadcasts arrive on the main
                // thread; updateWifi then takes the monitor.
                mWifiBroadcastReceiver = new BroadcastReceiver()
                {
                    public void onReceive(Context context, Intent intent)
                    {
                        updateWifi(mWifiManager.getScanResults());
                    }
                };
                // Registers only if scanning was enabled before this point; later changes go
                // through setWifiScanEnabled.
                if (mWifiScanEnabled)
                    mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null)
            {
                try
                {
                    mLeScanCallBack = new BluetoothAdapter.LeScanCallback()
                    {
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                        {
                            // Only packets with a non-empty record and RSSI in -120..-1 are
                            // queued. The record is copied so the queued bytes do not depend on
                            // the array passed in. Decoding happens later in the loop.
                            if (scanRecord != null && scanRecord.length > 0 && rssi < 0 && rssi >= -120)
                            {
                                LeScanResult leScanResult = new LeScanResult();
                                leScanResult.device = device;
                                leScanResult.rssi = rssi;
                                leScanResult.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
                                synchronized (MeasureThread.this)
                                {
                                    mLeScanResults.add(leScanResult);
                                }
                            }
                        }
                    };
                }
                catch (Throwable e)
                {
                    // With no callback, every LE scan step is skipped for the thread's whole life,
                    // since each one checks for null.
                    mLeScanCallBack = null;
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
        
        while (true)
        {
            // One timestamp per pass, taken before the monitor is acquired, serves for pruning and
            // scan pacing.
            final long timeNow = ObtebexSDK.currentTimeMillis();
            synchronized (this)
            {
                if (mStopFlag)
                    break;
                
                // Scanning...
                try
                {
                    // Calculate the position of the first scan result which is YOUNGER than STORAGE_TIMEOUT
                    for (i = 0; i < mScanResults.size(); ++i)
                    {
                        WScanResult data = mScanResults.get(i);
                        // Stops at the first entry still younger than STORAGE_TIMEOUT. E.g. with
                        // now 25000 and entries at 10000, 14000 and 16000, i ends at 2 and two
                        // entries are removed.
                        if (timeNow < data.time + STORAGE_TIMEOUT)
                            break;
                    }
                    // Remove OLD scan results from the head
                    if (i > 0)
                    {
                        mScanResults.subList(0, i).clear();
                    }
                    
                    // Each packet is decoded in its own try, so one bad record does not stop the
                    // rest; the queue is cleared afterwards either way.
                    for (i = 0; i < mLeScanResults.size(); i++)
                    {
                        try
                        {
                            LeScanResult leScanResult = mLeScanResults.get(i);
                            int index = parseIBeaconData(leScanResult.scanRecord);
                            
                            if (index >= 0)
                            {
                                // Offsets are relative to the match: uuid at +4..+19, major at
                                // +20..+21, minor at +22..+23, power at +24, and the battery
                                // search from +25.
                                String uuid = getUuid(leScanResult.scanRecord, index + 4);
                                // Two bytes read big-endian; e.g. 0x01 and 0x2C give 1*256 + 44 =
                                // 300.
                                int major = (leScanResult.scanRecord[index + 20] & 0xff) * 0x100 + (leScanResult.scanRecord[index + 21] & 0xff);
                                int minor = (leScanResult.scanRecord[index + 22] & 0xff) * 0x100 + (leScanResult.scanRecord[index + 23] & 0xff);
                                // The power byte is read as a negative number: raw 0xC5 (197)
                                // gives 197 - 256 = -59.
                                int power = (leScanResult.scanRecord[index + 24] & 0xff) - 256;
                                int battery = getBattery(leScanResult.scanRecord, index + 25);
                                float dist = calculateBeaconDistance(leScanResult.rssi, power);
                                updateBeacon(uuid, major, minor, leScanResult.rssi, power, battery, dist);
                            }
                            else if (leScanResult.device != null)
                            {
                                // Packets that do not match the beacon pattern are stored as plain
                                // BLE readings when a device was reported.
                                updateBluetooth(leScanResult.device, leScanResult.rssi);
                            }
                        }
                        catch (Throwable e)
                        {
                            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                    mLeScanResults.clear();
                    
                    // A new Wi-Fi scan starts only after the previous results arrived and more
                    // than WIFI_SCAN_TIMEOUT ms has passed since the last start.
                    if (isWifiEnabled() && mWifiScanEnabled && !mWifiScanning && timeNow > mWifiTime + WIFI_SCAN_TIMEOUT)
                    {
                        if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning WIFI");
                        mWifiScanning = true;
                        mWifiTime = timeNow;
                        mWifiManager.startScan();
                    }
                    
                    if (isBluetoothEnabled() && mBluetoothScanEnabled && mLeScanCallBack != null)
                    {
                        // LE scanning alternates between scanning for mBluetoothScanTimeout and
                        // pausing for mBluetoothSleepTimeout, both timed from mBluetoothTime. At
                        // most one switch happens per pass, so the real periods round up to
                        // multiples of the loop sleep.
                        if (mBluetoothScan && Math.abs(timeNow - mBluetoothTime) >= mBluetoothScanTimeout)
                        {
                            if (DEBUG_LEVEL >= 3) Log.d(TAG, "Stop bluetooth scanning!");
                            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                            mBluetoothTime = timeNow;
                            mBluetoothScan = false;
                        }
                        else if (!mBluetoothScan && Math.abs(timeNow - mBluetoothTime) >= mBluetoothSleepTimeout)
                        {
                            if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start bluetooth scanning!");
                            mBluetoothAdapter.startLeScan(mLeScanCallBack);
                            mBluetoothTime = timeNow;
                            mBluetoothScan = true;
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Errors are logged and the loop carries on, so one failing pass does not stop
                    // collection.
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                }
            }
            
            try
            {
                // Sleeps outside the monitor so the callbacks and callers can take it between
                // passes; an interrupt only shortens this one pause.
                Thread.sleep(mSleepTimeout);
            }
            catch (Throwable e) { }
        }
        
        // Unregistering the receivers and stopping Bluetooth scanning
        synchronized (this)
        {
            try
            {
                // Unregisters only while the flag is set, because the receiver is registered only
                // then.
                if (mWifiManager != null && mWifiScanEnabled)
                {
                    try
                    {
                        mContext.unregisterReceiver(mWifiBroadcastReceiver);
                    }
                    catch (Throwable e) { }
                }
                if (mBluetoothAdapter != null && mLeScanCallBack != null)
                {
                    // Stops LE scanning whether or not a scan is running at this point.
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                }
            }
            catch (Throwable e)
            {
                if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        
        Looper.myLooper().quit();
        
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stopped");
    }
};
