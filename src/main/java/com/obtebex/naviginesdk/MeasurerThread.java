/*
 * Collects radio measurements on its own thread. WIFI access points arrive through a broadcast
 * receiver. Bluetooth LE records arrive through a scan callback; they are buffered and later
 * parsed by the run loop into iBeacon or plain BLE entries. All entries go into one time-ordered
 * list of WScanResult, which the loop prunes to the last SCAN_MAX_DELAY ms and callers read
 * through getScanResults. This object's monitor guards the list, the LE buffer, the state and the
 * scan settings, because receivers, LE callbacks, the loop and callers all touch them. The loop
 * wakes about every 100 ms to prune, parse, handle a stop request, keep WIFI scans going and
 * alternate Bluetooth scan and pause phases while scanning is enabled.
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

/**
* Thread that scans WIFI networks and Bluetooth LE devices (including iBeacons)
* and keeps the recent scan results.
**/
public class MeasurerThread extends Thread
{
    /**
    *  Tag for debug messages.
    **/
    public static final String TAG = "ObtebexSDK.Measurer";
    
    /**
    * Special state used by main thread to terminate the thread.
    **/
    public static final int STATE_STOP = -1;
    
    /**
    * Maximal age in ms of kept scan results and maximal delay between WIFI updates.
    **/
    public static final int SCAN_MAX_DELAY = 10000;
    
    /**
    * Timeout in ms for Bluetooth scanning.
    **/
    public static final int BLUETOOTH_SCAN_TIMEOUT = 1000;
    
    /**
    * Minimal timeout in ms for sleep between Bluetooth scans.
    **/
    public static final int BLUETOOTH_SLEEP_TIMEOUT = 100;
    
    /**
    * Flag for enabling/disabling WIFI scanning.
    **/
    public static boolean WIFI_SCAN_ENABLED = true;
    
    /**
    * Flag for enabling/disabling Bluetooth scanning.
    **/
    public static boolean BLUETOOTH_SCAN_ENABLED = true;
    
    /**
    * Debug level: 0 - no output, 1 - errors only, 2 - minimal output, 3 - all output.
    **/
    public static int DEBUG_LEVEL = 0;
    
    private Context mContext = null;
    /**
     * Only STATE_STOP has meaning here: terminate sets it, and the loop compares against it on
     * each pass.
     */
    private int mState = 0;
    /**
     * Time of the last WIFI result batch or forced restart; the loop requests a new scan once more
     * than SCAN_MAX_DELAY ms pass without either.
     */
    private long mWifiTime = 0;
    private WifiManager mWifiManager = null;
    private BroadcastReceiver mWifiBroadcastReceiver = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Entries are appended with the current time, so append order is time order and the loop can
     * drop expired entries as a leading run.
     */
    private ArrayList<WScanResult> mScanResults = new ArrayList<WScanResult>();
    private boolean mBluetoothScanning = false;
    /**
     * Time of the last LE scan start or stop; the loop measures both the scan phase and the pause
     * phase from it.
     */
    private long mBluetoothTime = 0;
    private int mBluetoothScanTimeout = BLUETOOTH_SCAN_TIMEOUT;
    private int mBluetoothSleepTimeout = BLUETOOTH_SLEEP_TIMEOUT;
    
    /**
     * Stays null when there is no adapter or when creating the callback threw; every Bluetooth
     * start and stop is skipped then.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
    /**
     * Starts false, so nothing is scanned until setScanEnabled(true) is called; the loop, the WIFI
     * receiver and setScanEnabled all read it.
     */
    private boolean mScanEnabled = false;
    private boolean mWifiScanEnabled = false;
    
    private String mDeviceId = "";
    private String mDeviceName = "";
    private String mMacAddress = "";
    
    /**
    * Constructor that stores the context and starts this thread.
    **/
    public MeasurerThread(Context context)
    {
        mContext = context;
        // Priority is set before start so the first pass already runs with it; run begins at once,
        // which is why mContext is assigned first.
        super.setPriority(Thread.MAX_PRIORITY);
        super.start();
    }
    
    /**
    * Terminate the current thread.
    **/
    public synchronized void terminate()
    {
        // The loop sees this on its next pass, at most about 100 ms later, and does its cleanup on
        // its own thread; this call does not wait for that.
        mState = STATE_STOP;
    }
    
    /**
    * Return current state of WIFI.
    **/
    public synchronized boolean isWifiEnabled()
    {
        // False until run has fetched the manager, and always false if WIFI_SCAN_ENABLED was false
        // when the thread started.
        return mWifiManager != null &&
               mWifiManager.isWifiEnabled();
    }
    
    /**
    * Return current state of bluetooth.
    **/
    public synchronized boolean isBluetoothEnabled()
    {
        return mBluetoothAdapter != null &&
               mBluetoothAdapter.isEnabled();
    }
    
    /**
    * Enabling/disabling WIFI service.
    **/
    public synchronized void setWifiEnabled(boolean enable)
    {
        // No request is made when the radio is already in the requested state, so repeated calls
        // do nothing and log nothing.
        if (mWifiManager == null) return;
        if (enable)
        {
            if (mWifiManager.isWifiEnabled())
                return;
            if (DEBUG_LEVEL >= 2)
            {
                Log.d(TAG, "Enabling WIFI");
            }
            mWifiManager.setWifiEnabled(true);
        }
        else
        {
            if (!mWifiManager.isWifiEnabled())
                return;
            if (DEBUG_LEVEL >= 2)
            {
                Log.d(TAG, "Disabling WIFI");
            }
            mWifiManager.setWifiEnabled(false);
        }
    }
    
    /**
    * Enabling/disabling Bluetooth service.
    **/
    public synchronized void setBluetoothEnabled(boolean enable)
    {
        // Same pattern as setWifiEnabled: nothing happens without an adapter or when the adapter
        // is already in the requested state.
        if (mBluetoothAdapter == null) return;
        if (enable)
        {
            if (mBluetoothAdapter.isEnabled())
                return;
            if (DEBUG_LEVEL >= 2)
            {
                Log.d(TAG, "Enabling BLUETOOTH");
            }
            mBluetoothAdapter.enable();
        }
        else
        {
            if (!mBluetoothAdapter.isEnabled())
                return;
            if (DEBUG_LEVEL >= 2)
            {
                Log.d(TAG, "Disabling BLUETOOTH");
            }
            mBluetoothAdapter.disable();
        }
    }
    
    /**
    * Enable/disable scanning.
    **/
    public synchronized void setScanEnabled(boolean enabled)
    {
        // The BeaconService call runs on every call, even when the flag does not change:
        // stopMeasuring when enabling, startMeasuring when disabling.
        if (enabled)
        {
            BeaconService.stopMeasuring();
        }
        else
        {
            BeaconService.startMeasuring();
        }
        if (mScanEnabled == enabled) return;
        mScanEnabled = enabled;
        // With Bluetooth on, any LE scan is stopped and, if scanning is now enabled, restarted at
        // once, which resets the phase timer. When disabling, the loop no longer restarts it.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null)
        {
            if (DEBUG_LEVEL >= 3)
            {
                Log.d(TAG, "Stop bluetooth scanning!");
            }
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
            mBluetoothTime = DateTimeUtils.currentTimeMillis();
            mBluetoothScanning = false;
            
            if (mScanEnabled)
            {
                if (DEBUG_LEVEL >= 3)
                {
                    Log.d(TAG, "Start bluetooth scanning!");
                }
                mBluetoothAdapter.startLeScan(mLeScanCallBack);
                mBluetoothTime = DateTimeUtils.currentTimeMillis();
                mBluetoothScanning = true;
            }
        }
    }
    
    /**
     * Clamps the scan phase to at most BLUETOOTH_SCAN_TIMEOUT and the pause to at least
     * BLUETOOTH_SLEEP_TIMEOUT; for example, (5000, 20) gives 1000 and 100. A scan timeout of zero
     * or less leaves the LE scan running with no pauses, because the loop stops a scan only when
     * the timeout is positive.
     */
    public synchronized void setScanTimeouts(int scanTimeout, int sleepTimeout)
    {
        mBluetoothScanTimeout = Math.min(scanTimeout, BLUETOOTH_SCAN_TIMEOUT);
        mBluetoothSleepTimeout = Math.max(sleepTimeout, BLUETOOTH_SLEEP_TIMEOUT);
    }
    
    /**
    * Get all scan results provided after given time.
    **/
    public synchronized List<WScanResult> getScanResults(long time)
    {
        // Entries stamped exactly at the cutoff are included. Each match is returned as a new
        // WScanResult built from the kept entry, so the caller gets neither the internal list nor
        // its elements.
        List<WScanResult> results = new ArrayList<WScanResult>();
        for (int i = 0; i < mScanResults.size(); ++i)
        {
            WScanResult res = mScanResults.get(i);
            if (res.time >= time) results.add(new WScanResult(res));
        }
        return results;
    }
    
    /**
    * Get device name. Automatically capitalize result.
    **/
    public synchronized String getDeviceName()
    {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        
        // Avoids repeating the maker; for example, manufacturer "abc" with model "abc X1" gives
        // "Abc X1", while model "X1" gives "Abc X1" from the concatenation.
        if (model.startsWith(manufacturer))
            return new String(capitalize(model));
        else
            return new String(capitalize(manufacturer) + " " + model);
    }
    
    /**
    * Get unique device id delivered by phone manager, or a zero address
    * if it can't be obtained.
    **/
    public synchronized String getDeviceId()
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, such as a missing service, a denied permission or a null id that makes
            // the String constructor throw, falls back to the fixed placeholder.
            return new String(telephonyManager.getDeviceId());
        }
        catch (Throwable e)
        {
            return new String("00:00:00:00:00:00");
        }
    }
    
    /**
    * Get MAC address.
    **/
    public synchronized String getMacAddress()
    {
        try
        {
            // This also throws, and falls back to the placeholder, before run has fetched the WIFI
            // manager or when the manager is null.
            return new String(mWifiManager.getConnectionInfo().getMacAddress());
        }
        catch (Throwable e)
        {
            return new String("00:00:00:00:00:00");
        }
    }
    
    /**
    * Utility function that takes given string and returns a copy of
    * this string with the first character converted to uppercase.
    **/
    private String capitalize(String s)
    {
        // Null and empty input both give an empty string; otherwise only the first character may
        // change.
        if (s == null || s.length() == 0)
            return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }
    
    /**
    * Update with given WIFI scan results, skipping filtered out access points.
    **/
    private synchronized void updateWifi(List<ScanResult> scanResults)
    {
        if (DEBUG_LEVEL >= 3)
        {
            Log.d(TAG, "Wifi update");
        }
        
        // One timestamp covers the whole batch, so a scan's entries expire together. mWifiTime is
        // updated even for an empty list, which keeps the loop from treating the scan as stuck.
        long timeNow = DateTimeUtils.currentTimeMillis();
        for (int i = 0; i < scanResults.size(); ++i)
        {
            ScanResult res = scanResults.get(i);
            
            // Access points are dropped when FilterAP.filter returns false. The filter sees
            // upper-cased SSID and BSSID, but the stored entry keeps the SSID's case and
            // upper-cases only the BSSID.
            if (!FilterAP.filter(res.SSID.toUpperCase(), res.BSSID.toUpperCase()))
            {
                if (DEBUG_LEVEL >= 2)
                {
                    Log.d(TAG, String.format(Locale.ENGLISH, "FILTERED OUT: SSID: %s; BSSID: %s", res.SSID, res.BSSID));
                }
                continue;
            }
            
            mScanResults.add(new WScanResult(res.SSID, res.BSSID.toUpperCase(), WScanResult.TYPE_WIFI, res.level, 0, 0, res.frequency, 0.0f, timeNow));
            
            if (DEBUG_LEVEL >= 3)
            {
                Log.d(TAG, String.format(Locale.ENGLISH, "SSID: %s; LEVEL: %d", res.SSID, res.level));
            }
        }
        mWifiTime = timeNow;
    }
    
    /**
    * Update with given Bluetooth scan result.
    **/
    private void updateBluetooth(BluetoothDevice device, int rssi)
    {
        if (DEBUG_LEVEL >= 3)
        {
            Log.d(TAG, String.format(Locale.ENGLISH, "BLE update: SSID=%s; ADDRESS=%s; LEVEL=%d", device.getName(), device.getAddress(), rssi));
        }
        
        // This method is not synchronized itself; the loop calls it only while holding this
        // object's monitor, which it needs to append to mScanResults.
        long timeNow = DateTimeUtils.currentTimeMillis();
        mScanResults.add(new WScanResult(device.getName(), device.getAddress().toUpperCase(), WScanResult.TYPE_BLE, rssi, 0, 0, 0, 0.0f, timeNow));
    }
    
    /**
    * Update with given iBeacon data.
    **/
    private synchronized void updateBeacon(String uuid, int major, int minor, int rssi, int txPower, int battery, float distance)
    {
        if (DEBUG_LEVEL >= 3)
        {
            Log.d(TAG, String.format(Locale.ENGLISH,
                "BEACON update: uuid=%s, major=%05d, minor=%05d, rssi=%d, distance=%.2f", uuid, major, minor, rssi, distance));
        }
        
        long timeNow = DateTimeUtils.currentTimeMillis();
        // Name and address are the same key, with major and minor zero-padded to five digits; for
        // example, major 1 and minor 23 give "(00001,00023,<UUID>)".
        String name = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));
        String address = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));
        mScanResults.add(new WScanResult(name, address.toUpperCase(), WScanResult.TYPE_BEACON, rssi, txPower, battery, 0, distance, timeNow));
        // BeaconService receives the uuid as parsed, not the upper-cased form used in the key.
        BeaconService.addBeacon(uuid, major, minor);
    }
    
    private static String byteArrayToHex(byte[] data)
    {
        // Masking with 0xFF stops sign extension, so a byte of -1 formats as "FF" and each byte
        // always gives exactly two upper-case hex digits.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b: data)
        {
            sb.append(String.format("%02X", 0xFF & b));
        }
        return sb.toString();
    }
    
    /**
    * Returns the offset of the iBeacon prefix in the scan record, or -1 if there is none.
    **/
    private static int parseIBeaconData(byte[] data)
    {
        if (data != null)
        {
            // The bound requires 26 bytes starting at i, so every offset read later from the
            // match, up to i+24, stays inside the record.
            for (int i = 0; i + 25 < data.length; ++i)
            {
                // Matches a fixed four-byte prefix, and the first match wins; the UUID starts
                // right after it at i+4.
                if ((data[i + 0] & 0xFF) == 0x4C && (data[i + 1] & 0xFF) == 0x00 && (data[i + 2] & 0xFF) == 2 && (data[i + 3] & 0xFF) == 21)
                    return i;
            }
        }
        return -1;
    }
    
    private static String getUuid(byte[] data, int pos)
    {
        String uuid = "";
        
        // Reads the 16 bytes from pos up to pos+16 and joins them in 8-4-4-4-12 hex groups, 36
        // characters with dashes.
        uuid += byteArrayToHex(Arrays.copyOfRange(data, pos + 0, pos + 4));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, pos + 4, pos + 6));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, pos + 6, pos + 8));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, pos + 8, pos + 10));
        uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(data, pos + 10, pos + 16));
        
        return uuid;
    }
    
    private static int getBattery(byte[] data)
    {
        // Scans backwards for the last non-zero byte of the whole record and clamps it to 0..100.
        // Bytes are signed, so 0x64 gives 100, while 0xC8 reads as -56 and gives 0; an all-zero
        // record gives 0.
        for (int pos = data.length - 1; pos >= 0; --pos)
        {
            if (data[pos] != 0x00)
            {
                return Math.min(Math.max(data[pos], 0), 100);
            }
        }
        return 0;
    }
    
    /**
     * Holds raw callback data until the loop parses it; the scan record is a copy taken in the
     * callback.
     */
    private class LeScanResult
    {
        public BluetoothDevice device = null;
        public int rssi = 0;
        public byte[] scanRecord = null;
    }
    
    /**
     * The LE callback fills this buffer and the loop drains and clears it, both under this
     * object's monitor.
     */
    private List<LeScanResult> mLeScanResults = new ArrayList<LeScanResult>();
    
    /**
    * Endless loop of measuring process.
    **/
    public void run()
    {
        // The Looper prepared here is the one quit when the loop handles a stop request.
        Looper.prepare();

        boolean wifiScanEnabled     = false;
        boolean bluetoothScanEnabled = false;
        
        // Called once at start, before any scanning is configured; setScanEnabled and the stop
        // path later make the opposite calls.
        BeaconService.stopMeasuring();
        
        synchronized(this)
        {
            // WIFI_SCAN_ENABLED and BLUETOOTH_SCAN_ENABLED are read only here, so changing them
            // later does not affect a running thread.
            if (WIFI_SCAN_ENABLED)
                mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            // The receiver is registered here only if WIFI is already on; otherwise the loop
            // registers it later, once WIFI is on and scanning is enabled.
            if (mWifiManager != null && isWifiEnabled())
            {
                mWifiBroadcastReceiver = new BroadcastReceiver()
                {
                    public void onReceive(Context context, Intent intent)
                    {
                        // Each results broadcast stores the batch and, if scanning is still
                        // enabled, requests the next scan, so scans chain without help from the
                        // loop.
                        updateWifi(mWifiManager.getScanResults());
                        boolean scanEnabled = false;
                        synchronized (MeasurerThread.this)
                        {
                            scanEnabled = mScanEnabled;
                        }
                        if (scanEnabled)
                        {
                            mWifiManager.startScan();
                        }
                    }
                };
                
                mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                mWifiManager.startScan();
            }
            
            if (BLUETOOTH_SCAN_ENABLED)
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null)
            {
                try
                {
                    mLeScanCallBack = new BluetoothAdapter.LeScanCallback()
                    {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                        {
                            // Null or empty records are ignored; the record is copied and queued,
                            // and all parsing is left to the loop.
                            if (scanRecord != null && scanRecord.length > 0)
                            {
                                LeScanResult result = new LeScanResult();
                                result.device = device;
                                result.rssi = rssi;
                                result.scanRecord = java.util.Arrays.copyOf(scanRecord, scanRecord.length);
                                synchronized (MeasurerThread.this)
                                {
                                    mLeScanResults.add(result);
                                }
                            }
                        }
                    };
                }
                catch (Throwable e)
                {
                    if (DEBUG_LEVEL >= 1)
                    {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                    mLeScanCallBack = null;
                }
            }
        }
        
        while (true)
        {
            long timeNow = DateTimeUtils.currentTimeMillis();
            boolean stopped = false;
            boolean scanEnabled = false;
            synchronized(this)
            {
                stopped = (mState == STATE_STOP);
                scanEnabled = mScanEnabled;
                
                // Remove old scan results, ie results older than 10 seconds
                int expiredCount = 0;
                // Counts the leading expired entries; for example, at timeNow 25000 an entry
                // stamped 14000 expires because 24000 is not after 25000. The first entry still
                // fresh ends the count.
                for (expiredCount = 0; expiredCount < mScanResults.size(); ++expiredCount)
                {
                    WScanResult res = mScanResults.get(expiredCount);
                    if (timeNow < res.time + SCAN_MAX_DELAY)
                        break;
                }
                mScanResults.subList(0, expiredCount).clear();
                
                for (int i = 0; i < mLeScanResults.size(); ++i)
                {
                    try
                    {
                        LeScanResult result = mLeScanResults.get(i);
                        
                        // A record containing the prefix becomes an iBeacon entry; any other
                        // record becomes a plain BLE entry if it has a device.
                        int pos = parseIBeaconData(result.scanRecord);
                        if (pos >= 0)
                        {
                            String  uuid = getUuid(result.scanRecord, pos + 4);
                            // Major and minor are big-endian 16-bit values; for example, bytes
                            // 0x01 and 0x02 give 256 + 2 = 258.
                            int     major = 256 * (0xFF & result.scanRecord[pos + 20]) + (0xFF & result.scanRecord[pos + 21]);
                            int     minor = 256 * (0xFF & result.scanRecord[pos + 22]) + (0xFF & result.scanRecord[pos + 23]);
                            // The byte is read as a negative value: 0xC5 (197) gives -59, and the
                            // range is -256 to -1.
                            int     txPower = (0xFF & result.scanRecord[pos + 24]) - 256;
                            int     battery = getBattery(result.scanRecord);
                            // For example, with txPower -59 and rssi -79, (-59 + 79) / 20 = 1, so
                            // the distance is 10.
                            float   dist = (float)Math.pow(10.0, (double)(txPower - result.rssi) / 20.0);
                            
                            updateBeacon(uuid, major, minor, result.rssi, txPower, battery, dist); 
                        }
                        else if (result.device != null)
                        {
                            updateBluetooth(result.device, result.rssi);
                        }
                    }
                    catch (Throwable e)
                    {
                        if (DEBUG_LEVEL >= 1)
                        {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
                // The buffer is cleared after the batch, including records that threw, so each
                // record is handled only once.
                mLeScanResults.clear();
            }
            
            // Stop is checked only after this pass's LE records are parsed, so records queued
            // before terminate still reach the result list.
            if (stopped)
            {
                if (mWifiManager != null && mWifiBroadcastReceiver != null)
                {
                    mContext.unregisterReceiver(mWifiBroadcastReceiver);
                }
                
                if (mBluetoothAdapter != null && mLeScanCallBack != null)
                {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                }
                
                // Measuring is handed back to BeaconService only after the receiver and the LE
                // scan have been released.
                BeaconService.startMeasuring();
                
                Looper.myLooper().quit();
                if (DEBUG_LEVEL >= 2)
                {
                    Log.d(TAG, "Stopped");
                }
                return;
            }
            
            // When WIFI is off or scanning is disabled, the receiver is unregistered and cleared,
            // so it is created and registered afresh when both are true again.
            if (mWifiManager != null)
            {
                if (isWifiEnabled() && scanEnabled)
                {
                    if (mWifiBroadcastReceiver == null)
                    {
                        mWifiBroadcastReceiver = new BroadcastReceiver()
                        {
                            public void onReceive(Context context, Intent intent)
                            {
                                updateWifi(mWifiManager.getScanResults());
                                boolean scanEnabled = false;
                                synchronized (MeasurerThread.this)
                                {
                                    scanEnabled = mScanEnabled;
                                }
                                if (scanEnabled)
                                {
                                    mWifiManager.startScan();
                                }
                            }
                        };
                        
                        mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                        mWifiManager.startScan();
                    }
                    
                    // If neither results nor a restart have occurred for more than SCAN_MAX_DELAY
                    // ms, a scan is requested and the timer reset, so restarts come at most once
                    // per period.
                    if (timeNow > mWifiTime + SCAN_MAX_DELAY)
                    {
                        // Restart scanning if could not provide WIFI results for 10 seconds
                        if (DEBUG_LEVEL >= 3)
                        {
                            Log.d(TAG, "WIFI update stuck! Restarting!!!");
                        }
                        mWifiManager.startScan();
                        mWifiTime = timeNow;
                    }
                }
                else
                {
                    if (mWifiBroadcastReceiver != null)
                    {
                        mContext.unregisterReceiver(mWifiBroadcastReceiver);
                    }
                    mWifiBroadcastReceiver = null;
                }
            }
            synchronized(this)
            {
            // Alternates phases: a scan stops on the first pass at least the scan timeout after it
            // began, then restarts on the first pass at least the pause timeout after stopping.
            // With defaults and the 100 ms loop, that is about 1000 ms of scanning and 100 ms of
            // pause. Math.abs keeps phases moving if the clock jumps backwards.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null && mScanEnabled)
            {
                if (mBluetoothScanning && mBluetoothScanTimeout > 0 && Math.abs(timeNow - mBluetoothTime) >= mBluetoothScanTimeout)
                {
                    if (DEBUG_LEVEL >= 3)
                    {
                        Log.d(TAG, "Stop bluetooth scanning!");
                    }
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    mBluetoothTime = timeNow;
                    mBluetoothScanning = false;
                }
                if (!mBluetoothScanning && Math.abs(timeNow - mBluetoothTime) >= mBluetoothSleepTimeout)
                {
                    if (DEBUG_LEVEL >= 3)
                    {
                        Log.d(TAG, "Start bluetooth scanning!");
                    }
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    mBluetoothTime = timeNow;
                    mBluetoothScanning = true;
                }
            }
            }
            
            // Sleep for 100ms and restart all operations
            try
            {
                // An interrupt only cuts this sleep short; the loop ends only through terminate.
                sleep(100);
            }
            catch (Throwable e)
            {
            }
        }
    }
}
