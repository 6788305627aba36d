/*
 * Collects Wi-Fi, Bluetooth LE and beacon readings on its own thread into one time-stamped list
 * that callers read while it is still being filled. The constructor starts the thread, and run()
 * then looks up the Wi-Fi manager and Bluetooth adapter and loops until terminate() is called.
 * Each pass of the loop drops readings older than STORAGE_TIMEOUT, parses the advertisements the
 * LE callback has queued, and starts Wi-Fi scans or switches LE scanning on and off. Every method
 * that touches shared state holds the object lock; the loop sleeps outside the lock so that
 * callers and callbacks can get in.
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
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

//==================================================================================================
// MeasureThread class: Passive measuring
//==================================================================================================

public class MeasureThread extends Thread
{
    /**
     * Log tag used by every message of this class.
     */
    public static final String TAG = "OBTEBEX_SDK.Measurer";
    
    /**
     * Age in ms after which the loop removes a reading from mScanResults; getScanResults can
     * therefore return nothing older than about this.
     */
    public static final int STORAGE_TIMEOUT = 10000; // 10 seconds
    /**
     * Least gap in ms between two Wi-Fi scan starts, and also the window after a start within
     * which result broadcasts are ignored.
     */
    public static final int WIFI_SCAN_TIMEOUT = 1000; // 1 seconds
    /**
     * Floor for the LE scan-on period; setBluetoothScanEnabled raises smaller requests to this.
     */
    public static final int BLUETOOTH_SCAN_TIMEOUT = 1000; // 1 second
    /**
     * Floor for the LE scan-off period between two scan windows.
     */
    public static final int BLUETOOTH_SLEEP_TIMEOUT = 100; // 100 ms
    public static final int SLEEP_TIMEOUT_ACTIVE  = 100; // 100 ms
    public static final int SLEEP_TIMEOUT_PASSIVE = 1000; // 1 second
    
    /**
     * Logging threshold shared by all instances: 1 logs caught exceptions, 2 logs state changes
     * and filtered access points, 3 logs every scan step and reading.
     */
    public static int DEBUG_LEVEL = 1;
    
    private Context mContext = null;
    /**
     * Read by the loop under the lock; once true, the loop exits and cleanup runs.
     */
    private boolean mStopFlag = false;
    /**
     * Loop pause in ms; passive by default, shortened by setBluetoothScanEnabled so the LE duty
     * cycle is checked often enough.
     */
    private int mSleepTimeout = SLEEP_TIMEOUT_PASSIVE;
    /**
     * Time the last Wi-Fi scan was started; used both to space scans and to reject result
     * broadcasts that arrive too soon.
     */
    private long mWifiTime = 0;
    
    private WifiManager mWifiManager = null;
    private BroadcastReceiver mWifiBroadcastReceiver = null;
    /**
     * Readings of all kinds, appended in arrival order; the purge in run() relies on that order
     * being oldest first.
     */
    private ArrayList<WScanResult> mScanResults = new ArrayList<WScanResult>();
    private boolean mWifiScanEnabled = false;
    /**
     * True from a scan start until the next result broadcast, so the loop does not start a second
     * Wi-Fi scan meanwhile.
     */
    private boolean mWifiScanning = false;
    /**
     * True while LE scanning is on; mBluetoothTime marks when it last switched on or off.
     */
    private boolean mBluetoothScan = false;
    private long mBluetoothTime = 0;
    private int mBluetoothScanTimeout  = BLUETOOTH_SCAN_TIMEOUT;
    private int mBluetoothSleepTimeout = BLUETOOTH_SLEEP_TIMEOUT;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
    private boolean mBluetoothScanEnabled = false;
    /**
     * Latest reading per beacon key since the last getBeaconMap call; a repeated key overwrites
     * the older entry.
     */
    private TreeMap<String,WScanResult> mBeaconMap = new TreeMap<String,WScanResult>();
    
    private String mDeviceId = "";
    private String mDeviceName = "";
    private String mMacAddress = "";
    
    private static String capitalize(String s)
    {
        // Null or empty input gives an empty string rather than an exception.
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) return s;
        return Character.toUpperCase(first) + s.substring(1);
    }
    
    /**
     * Turns bytes into upper-case hex, two digits per byte; masking with 0xFF gives 0..255, so a
     * byte such as -1 prints as FF.
     */
    private static String byteArrayToHex(byte[] a)
    {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
    
    /**
     * Returns the index of the first place where four fixed bytes match, or -1; the bound i + 25 <
     * length guarantees that the reads the loop later makes up to index + 24 stay inside the
     * array.
     */
    private static int parseIBeaconData(byte[] data)
    {
        if (data != null)
        {
            for (int i = 0; i + 25 < data.length; i++)
            {
                if ((data[i] & 0xFF) == 0x4C && (data[i+1] & 0xFF) == 0 && (data[i+2] & 0xFF) == 2 && (data[i+3] & 0xFF) == 21) return i;                    
            }
        }
        return -1;
    }
    
    /**
     * Formats 16 bytes starting at index as hex in groups of 4-2-2-2-6 bytes joined by dashes,
     * giving a 36-character string; the caller passes the match index plus 4.
     */
    private static String getUuid(byte[] data, int index)
    {
        String uuid = "";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index,      index + 4));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index + 4,  index + 6));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index + 6,  index + 8));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index + 8,  index + 10));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, index + 10, index + 16));
        return uuid;
    }
    
    /**
     * Uses the last non-zero byte of the record, clamped to 0..100; bytes are signed, so 0x55
     * gives 85 while any byte of 0x80 or more is negative and gives 0, and an all-zero record
     * gives 0.
     */
    private static int getBattery(byte[] data)
    {
        for (int i = data.length - 1; i >= 0; i--)
        {
            if (data[i] != 0) return Math.min(Math.max((int)data[i], 0), 100);
        }
        return 0;
    }
    
    /**
     * Starts the thread at once, so managers and callbacks are still null until run() has filled
     * them; until then the setters only store their flags.
     */
    public MeasureThread(Context ctx)
    {
        mContext = ctx;
        super.start();
    }
    
    /**
     * Only sets the flag; the thread stops after its current pass and sleep, not at once.
     */
    public synchronized void terminate()
    {
        mStopFlag = true;
    }
    
    public synchronized boolean isWifiEnabled()
    {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }
    
    public synchronized boolean isBluetoothEnabled()
    {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
    
    /**
     * Does nothing while the Wi-Fi manager is null or Wi-Fi is already in the requested state;
     * errors from the platform call are logged and swallowed.
     */
    public synchronized void setWifiEnabled(boolean enabled)
    {
        try
        {
            if (mWifiManager == null) return;
            if (enabled)
            {
                if (mWifiManager.isWifiEnabled()) return;
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Enabling WIFI");
                mWifiManager.setWifiEnabled(true);
            }
            else
            {
                if (!mWifiManager.isWifiEnabled()) return;
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Disabling WIFI");
                mWifiManager.setWifiEnabled(false);
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    /**
     * Same pattern as setWifiEnabled, applied to the Bluetooth adapter.
     */
    public synchronized void setBluetoothEnabled(boolean enabled)
    {
        try
        {
            if (mBluetoothAdapter == null) return;
            if (enabled)
            {
                if (mBluetoothAdapter.isEnabled()) return;
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Enabling BLUETOOTH");
                mBluetoothAdapter.enable();
            }
            else
            {
                if (!mBluetoothAdapter.isEnabled()) return;
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Disabling BLUETOOTH");
                mBluetoothAdapter.disable();
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    public synchronized void setWifiScanEnabled(boolean enabled)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Set wifi scan enabled: %s", enabled ? "true" : "false"));
        
        try
        {
            // The flag is stored even while the manager is null, so run() can register the
            // receiver later if scanning was asked for before the thread set up.
            mWifiScanEnabled = enabled;
            if (mWifiManager == null) return;
            // Unregisters first so that the receiver is never registered twice; an error from
            // unregistering a receiver that was never registered is ignored.
            if (mWifiBroadcastReceiver != null)
            {
                try
                {
                    Context context = mContext;
                    context.unregisterReceiver(mWifiBroadcastReceiver); 
                }
                catch (Throwable e)
                {
                    ;
                }
            }
            
            if (mWifiScanEnabled)
            {
                mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                if (isWifiEnabled())
                {
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning WIFI");
                    // Stamping the start time here makes updateWifi ignore broadcasts within
                    // WIFI_SCAN_TIMEOUT of now and keeps the loop from starting another scan too
                    // early.
                    mWifiTime = DateTimeUtils.currentTimeMillis();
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
    
    public synchronized void setBluetoothScanEnabled(boolean enabled, int scanTimeout, int sleepTimeout)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Set bluetooth scan enabled: %s, scan=%d ms, sleep=%d ms", 
                enabled ? "true" : "false", scanTimeout, sleepTimeout));
        
        try
        {
            mBluetoothScanEnabled = enabled;
            // Requests below the floors are raised to them; for example scan 500 and sleep 50
            // become 1000 and 100.
            mBluetoothScanTimeout  = Math.max(scanTimeout,  BLUETOOTH_SCAN_TIMEOUT);
            mBluetoothSleepTimeout = Math.max(sleepTimeout, BLUETOOTH_SLEEP_TIMEOUT);
            // With LE scanning on, the loop pauses half the sleep period, kept within 100..500 ms;
            // a sleep of 300 gives 150, one of 2000 gives 500, and one of 100 gives 100.
            mSleepTimeout = mBluetoothScanEnabled ? Math.min(Math.max(mBluetoothSleepTimeout / 2, SLEEP_TIMEOUT_ACTIVE), SLEEP_TIMEOUT_ACTIVE * 5):
                                                    SLEEP_TIMEOUT_PASSIVE;
            
            // Calls BeaconService.stopMeasuring while this thread scans LE itself and
            // BeaconService.startMeasuring when it does not.
            if (mBluetoothScanEnabled) BeaconService.stopMeasuring();
            else BeaconService.startMeasuring();
            
            // Restarts LE scanning so the new settings take effect, and sets mBluetoothTime so
            // that the loop measures the next scan or pause window from now.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null)
            {
                if (DEBUG_LEVEL >= 3) Log.d(TAG, "Stop bluetooth scanning!");
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                mBluetoothTime = DateTimeUtils.currentTimeMillis();
                mBluetoothScan = false;
                
                if (mBluetoothScanEnabled)
                {
                    if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start bluetooth scanning!");
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    mBluetoothTime = DateTimeUtils.currentTimeMillis();
                    mBluetoothScan = true;
                }
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    
    /**
     * Returns copies of all readings stamped at or after time, so the caller can change them
     * without touching the shared list.
     */
    public synchronized List<WScanResult> getScanResults(long time)
    {
        List<WScanResult> L = new ArrayList<WScanResult>();
        for (int i = 0; i < mScanResults.size(); i++)
        {
            WScanResult result = mScanResults.get(i);
            if (result.time >= time) L.add(new WScanResult(result));
        }
        return L;
    }
    
    /**
     * Hands over the current map and starts an empty one, so each call returns only beacons seen
     * since the previous call.
     */
    public synchronized Map<String,WScanResult> getBeaconMap()
    {
        Map<String,WScanResult> result = mBeaconMap;
        mBeaconMap = new TreeMap<String,WScanResult>();
        Log.d(TAG, "Get beacon map: " + result.size());
        return result;
    }
    
    public synchronized String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already begins with it; otherwise both
        // are joined with a space.
        if (model.startsWith(manufacturer)) return new String(capitalize(model));
        else return new String(capitalize(manufacturer) + " " + model);
    }
    
    /**
     * Any failure, including a missing service or permission, gives the placeholder string instead
     * of an exception.
     */
    public synchronized String getDeviceId()
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            return new String(telephonyManager.getDeviceId());
        }
        catch (Throwable e) {}
        return new String("00:00:00:00:00:00");
    }
    
    /**
     * A null Wi-Fi manager or missing connection info also ends in the catch and gives the
     * placeholder.
     */
    public synchronized String getMacAddress()
    {
        try
        {
            return new String(mWifiManager.getConnectionInfo().getMacAddress());
        }
        catch (Throwable e) {}
        return new String("00:00:00:00:00:00");
    }
    
    private synchronized void updateWifi(List<ScanResult> scanResults)
    {
        // Runs on the receiver's onReceive call, and holds the lock like the loop does.
        long timeNow = DateTimeUtils.currentTimeMillis();
        // Broadcasts within WIFI_SCAN_TIMEOUT of the last scan start are rejected; with a start at
        // 5000, a broadcast at 5600 is ignored and one at 6200 is kept.
        boolean noScan = Math.abs(mWifiTime - timeNow) > WIFI_SCAN_TIMEOUT;
        // Cleared before the check, so even a rejected broadcast lets the loop start a new scan.
        mWifiScanning = false;
        
        if (!noScan)
        {
            if (DEBUG_LEVEL >= 3) Log.d(TAG, "Duplicating WIFI results: ignoring");
            return;
        }
        
        if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "WIFI update [%s]", DateTimeUtils.currentDate(timeNow)));
        for (int i = 0; i < scanResults.size(); i++)
        {
            ScanResult res = scanResults.get(i);
            // FilterAP.filter gets upper-cased SSID and BSSID; a false result drops the access
            // point.
            if (!FilterAP.filter(res.SSID.toUpperCase(), res.BSSID.toUpperCase()))
            {
                if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "FILTERED OUT: SSID: %s; BSSID: %s", res.SSID, res.BSSID));
                continue;
            }
            
            // Kind 1 marks a Wi-Fi reading; the BSSID is upper-cased so that the same station
            // always yields one address string.
            mScanResults.add(new WScanResult(res.SSID, res.BSSID.toUpperCase(), 1, res.level, 0, 0, res.frequency, 0, timeNow));
            
            if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "BSSID: %s, SSID: %s; LEVEL: %d", res.BSSID, res.SSID, res.level));
        }
    }
    
    private synchronized void updateBluetooth(BluetoothDevice device, int rssi)
    {
        long timeNow = DateTimeUtils.currentTimeMillis();
        if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "BLE update: SSID=%s; ADDRESS=%s; LEVEL=%d [%s]", 
            device.getName(), device.getAddress(), rssi, DateTimeUtils.currentDate(timeNow)));
        
        // Kind 2 marks a plain LE device; a null name is passed through as is.
        mScanResults.add(new WScanResult(device.getName(), device.getAddress().toUpperCase(), 2, rssi, 0, 0, 0, 0, timeNow));
    }
    
    private synchronized void updateBeacon(String uuid, int major, int minor, int rssi, int power, int battery, float distance)
    {
        long timeNow = DateTimeUtils.currentTimeMillis();
        if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "BEACON update: uuid=%s, major=%05d, minor=%05d, rssi=%d, distance=%.2f [%s]", 
            uuid, major, minor, rssi, distance, DateTimeUtils.currentDate(timeNow)));
        
        // Name and address are the same key, with major and minor padded to five digits; for
        // example major 258, minor 3 gives "(00258,00003," followed by the upper-case UUID and
        // ")".
        String name    = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));
        String address = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));
        // Kind 3 marks a beacon reading, carrying power, battery and distance in addition to rssi.
        WScanResult result = new WScanResult(name, address, 3, rssi, power, battery, 0, distance, timeNow);
        mScanResults.add(result);
        // A separate copy goes into the map, so later changes to the list entry do not reach
        // getBeaconMap callers.
        mBeaconMap.put(new String(address), new WScanResult(result));
        BeaconService.addBeacon(uuid, major, minor);
    }
    
    /**
     * Raw LE advertisement queued by the scan callback and parsed later by the loop.
     */
    private class LeScanResult
    {
        public BluetoothDevice device = null;
        public int rssi = 0;
        public byte[] scanRecord = null;
    }
    
    /**
     * Filled by the LE callback and emptied by the loop, both under the object lock.
     */
    private List<LeScanResult> mLeScanResults = new ArrayList<LeScanResult>();
    
    @Override
    public void run()
    {
        Looper.prepare();
        BeaconService.stopMeasuring();
        
        synchronized (this)
        {
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null)
            {
                mWifiBroadcastReceiver = new BroadcastReceiver()
                {
                    public void onReceive(Context c, Intent intent)
                    {
                        updateWifi(mWifiManager.getScanResults());
                    }
                };
                // Registers at start only if scanning was enabled before the thread got here;
                // later changes go through setWifiScanEnabled.
                if (mWifiScanEnabled) mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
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
                            // Keeps only records that have data and an rssi strictly between -120
                            // and 0; the record is copied so that parsing does not depend on the
                            // caller's array.
                            if (scanRecord != null && scanRecord.length > 0 && rssi < 0 && rssi > -120)
                            {
                                LeScanResult result = new LeScanResult();
                                result.device = device;
                                result.rssi = rssi;
                                result.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
                                // The callback only queues under the lock; all parsing happens in
                                // the loop.
                                synchronized(MeasureThread.this) { mLeScanResults.add(result); }
                            }
                        }
                    };
                }
                catch (Throwable e)
                {
                    // Without a callback, LE scanning is skipped by the loop and by
                    // setBluetoothScanEnabled.
                    mLeScanCallBack = null;
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
        
        while(true)
        {
            long timeNow = DateTimeUtils.currentTimeMillis();
            int pos = 0;
            
            synchronized (this)
            {
                // Checked under the lock at the top of each pass, so cleanup runs with the latest
                // state.
                if (mStopFlag) break;
                
                // This is a separate try-catch block which allows the thread to live even if 
                // an exception has occured.
                try
                {
                    // Stops at the first reading still younger than STORAGE_TIMEOUT; all readings
                    // before it are removed in one step.
                    for (pos = 0; pos < mScanResults.size(); pos++)
                    {
                        WScanResult result = mScanResults.get(pos);
                        if (timeNow < result.time + STORAGE_TIMEOUT) break;
                    }
                    
                    if (pos > 0)
                    {
                        mScanResults.subList(0, pos).clear();
                    }
                    
                    for (int i = 0; i < mLeScanResults.size(); i++)
                    {
                        try
                        {
                            LeScanResult result = mLeScanResults.get(i);
                            // A record with the fixed byte pattern is treated as a beacon; any
                            // other record with a device counts as a plain LE reading.
                            int index = parseIBeaconData(result.scanRecord);
                            if (index >= 0)
                            {
                                String uuid = getUuid(result.scanRecord, index + 4);
                                // Two bytes read high first; bytes 0x01 and 0x02 give 1*256+2 =
                                // 258.
                                int major = (result.scanRecord[index + 20] & 0xFF) * 256 + (result.scanRecord[index + 21] & 0xFF);
                                int minor = (result.scanRecord[index + 22] & 0xFF) * 256 + (result.scanRecord[index + 23] & 0xFF);
                                // Reads the byte as signed; 0xC5 is 197, minus 256 gives -59.
                                int power = (result.scanRecord[index + 24] & 0xFF) - 256;
                                int battery = getBattery(result.scanRecord);
                                // Distance is 10 raised to (power - rssi) / 20; with power -59 and
                                // rssi -75 this is 10^0.8, about 6.3.
                                float dist  = (float)Math.pow(10.0, (double)(power - result.rssi) / 20.0);
                                updateBeacon(uuid, major, minor, result.rssi, power, battery, dist);
                            }
                            else if (result.device != null)
                            {
                                updateBluetooth(result.device, result.rssi);
                            }
                        }
                        catch (Throwable e)
                        {
                            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                    // Cleared even after a failing record, so a bad record is not retried on the
                    // next pass.
                    mLeScanResults.clear();
                    
                    // Starts a Wi-Fi scan only after the previous one has reported back and more
                    // than WIFI_SCAN_TIMEOUT has passed since it started.
                    if (isWifiEnabled() && mWifiScanEnabled && !mWifiScanning && timeNow > mWifiTime + WIFI_SCAN_TIMEOUT)
                    {
                        if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning WIFI");
                        mWifiScanning = true;
                        mWifiTime = timeNow;
                        mWifiManager.startScan();
                    }
                    
                    // Duty cycle: LE scanning stays on for mBluetoothScanTimeout, then off for
                    // mBluetoothSleepTimeout; with 1000 and 300, a start at t stops at t+1000 or
                    // later and restarts at t+1300 or later, rounded to the next pass.
                    if (isBluetoothEnabled() && mBluetoothScanEnabled && mLeScanCallBack != null)
                    {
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
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                }
            }
            
            // Sleeping outside the lock lets setters, the receiver and the LE callback run between
            // passes.
            try { Thread.sleep(mSleepTimeout); } catch (Throwable e) {}
        }
        
        synchronized (this)
        {
            try
            {
                if (mWifiManager != null)
                {
                    // Unregisters only if scanning is still enabled, which matches when the
                    // receiver was last registered; errors are ignored.
                    if (mWifiScanEnabled)
                    {
                        try
                        {
                            Context context = mContext;
                            context.unregisterReceiver(mWifiBroadcastReceiver); 
                        }
                        catch (Throwable e)
                        {
                            ;
                        }
                    }
                }
                // Stops LE scanning whether or not it is on, so that no callback keeps feeding the
                // queue after the loop has ended.
                if (mBluetoothAdapter != null && mLeScanCallBack != null)
                {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                }
            }
            catch (Throwable e)
            {
                if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        
        // Calls BeaconService.startMeasuring once this thread has stopped, then quits the looper
        // prepared at the start of run().
        BeaconService.startMeasuring();
        Looper.myLooper().quit();
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stopped");
    }
}
