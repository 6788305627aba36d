/*
 * Runs a background thread that gathers Wi-Fi access points, BLE devices and beacon advertisements
 * into a time-stamped list of WScanResult, keeping each result for ten seconds. The constructor
 * starts the thread. run first obtains the Wi-Fi manager and Bluetooth adapter, then loops: it
 * drops expired results, parses the BLE advertisements queued by the scan callback, restarts a
 * stalled Wi-Fi scan, and switches BLE scanning on and off in cycles. Wi-Fi results arrive through
 * a broadcast receiver that calls updateWifi, which requests the next scan at once. Callers turn
 * scanning on with setWifiScanEnabled and setBluetoothScanEnabled, read results with
 * getScanResults and getBeaconMap, and end the loop with terminate.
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

/** @addtogroup ObtebexCore
*   @{
*/

public class MeasureThread extends Thread
{
    public static final String TAG                   = "ObtebexSDK.Measurer";
    /**
     * All timeouts here are in milliseconds. The run loop drops a scan result once it is this old.
     */
    public static final int STORAGE_TIMEOUT          = 10000;
    /**
     * If no Wi-Fi results have arrived for this long, the run loop requests a new scan itself.
     */
    public static final int WIFI_SCAN_TIMEOUT        = 3000;
    /**
     * Shortest BLE scan window; setBluetoothScanEnabled raises smaller requested values to this.
     */
    public static final int BLUETOOTH_SCAN_TIMEOUT   = 1000;
    /**
     * Shortest pause between BLE scan windows; smaller requested values are raised to this.
     */
    public static final int BLUETOOTH_SLEEP_TIMEOUT  = 100;
    /**
     * Lower bound on the loop sleep while BLE scanning is on; SLEEP_TIMEOUT_PASSIVE is used while
     * it is off.
     */
    public static final int SLEEP_TIMEOUT_ACTIVE     = 100;
    public static final int SLEEP_TIMEOUT_PASSIVE    = 1000;

    /**
     * Level 1 logs caught exceptions, level 2 logs state changes and filtered-out access points,
     * and level 3 logs every single result.
     */
    public static  int DEBUG_LEVEL = 1;

    private Context                         mContext = null;
    /**
     * Set by terminate and checked once per loop pass, so the thread stops within about one sleep
     * interval.
     */
    private boolean                         mStopFlag = false;
    private int                             mSleepTimeout = SLEEP_TIMEOUT_PASSIVE;
    /**
     * Time of the last Wi-Fi startScan. updateWifi resets it whenever results arrive, so the
     * loop's own restart fires only when results stall.
     */
    private long                            mWifiTime = 0;
    private WifiManager                     mWifiManager = null;
    private BroadcastReceiver               mWifiBroadcastReceiver = null;
    /**
     * Results are appended with the current time, so the oldest sit at the front; the expiry step
     * in run relies on this order.
     */
    private ArrayList<WScanResult>          mScanResults = new ArrayList<WScanResult>();
    private boolean                         mWifiScanEnabled = false;
    /**
     * True while an LE scan is running; mBluetoothTime holds the time of the last start or stop
     * and drives the on/off cycle.
     */
    private boolean                         mBluetoothScan = false;
    private long                            mBluetoothTime = 0;
    private int                             mBluetoothScanTimeout  = BLUETOOTH_SCAN_TIMEOUT;
    private int                             mBluetoothSleepTimeout = BLUETOOTH_SLEEP_TIMEOUT;
    private BluetoothAdapter                mBluetoothAdapter = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
    private boolean                         mBluetoothScanEnabled = false;
    /**
     * Keyed by the "(major,minor,UUID)" string built in updateBeacon. getBeaconMap hands this map
     * out and replaces it with an empty one.
     */
    private TreeMap<String, WScanResult>    mBeaconMap = new TreeMap<String, WScanResult>();

    private String                          mDeviceId = "";
    private String                          mDeviceName = "";
    private String                          mMacAddress = "";

    /**
     * The thread starts at once, but the managers are only set when run reaches its setup block.
     * Until then isWifiEnabled and isBluetoothEnabled return false, and setWifiEnabled and
     * setBluetoothEnabled do nothing.
     */
    public MeasureThread(Context context)
    {
        mContext = context;
        super.start();
    }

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
     * Returns early when the radio is already in the requested state, so no redundant toggle is
     * issued.
     */
    public synchronized void setWifiEnabled(boolean value)
    {
        if (mWifiManager == null) return;
        if (value)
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

    public synchronized void setBluetoothEnabled(boolean value)
    {
        if (mBluetoothAdapter == null) return;
        if (value)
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

    public synchronized void setWifiScanEnabled(boolean enabled)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Set wifi scan enabled: %s", enabled ? "true" : "false"));
        // The flag is stored before the null check, so the run loop still sees it even when there
        // is no Wi-Fi manager.
        mWifiScanEnabled = enabled;
        if (mWifiManager == null) return;

        // The receiver is unregistered before it is registered again, so it never ends up
        // registered twice. The try block absorbs the exception Android throws when the receiver
        // was not registered.
        if (mWifiBroadcastReceiver != null)
        {
            try { mContext.unregisterReceiver(mWifiBroadcastReceiver); } catch (Throwable e) {}
        }
        if (mWifiScanEnabled)
        {
            mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // The first scan starts right away, and its time is recorded so that the loop's
            // three-second restart timer counts from now.
            if (isWifiEnabled())
            {
                mWifiManager.startScan();
                mWifiTime = DateTimeUtils.currentTimeMillis();
            }
        }
    }

    public synchronized void setBluetoothScanEnabled(boolean enabled, int scanTimeout, int sleepTimeout)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Set bluetooth scan enabled: %s, scan=%d ms, sleep=%d ms",
                enabled ? "true" : "false", scanTimeout, sleepTimeout));

        mBluetoothScanEnabled  = enabled;
        // For example, a call with scanTimeout 500 and sleepTimeout 50 becomes a 1000 ms scan
        // window and a 100 ms pause.
        mBluetoothScanTimeout  = Math.max(scanTimeout, BLUETOOTH_SCAN_TIMEOUT);
        mBluetoothSleepTimeout = Math.max(sleepTimeout, BLUETOOTH_SLEEP_TIMEOUT);
        // The loop sleeps for half the BLE pause, kept between 100 and 500 ms. A 100 ms pause
        // gives max(50,100)=100 ms, and a 2000 ms pause gives min(1000,500)=500 ms. With scanning
        // disabled the loop sleeps for 1000 ms.
        mSleepTimeout          = enabled ? Math.min(Math.max(mBluetoothSleepTimeout / 2, SLEEP_TIMEOUT_ACTIVE), 500) : SLEEP_TIMEOUT_PASSIVE;

        // BeaconService is told to stop measuring while this thread scans BLE itself, and to start
        // again when it does not.
        if (mBluetoothScanEnabled) BeaconService.stopMeasuring();
        else BeaconService.startMeasuring();

        // A running scan is stopped so the new settings take effect. It is restarted only if
        // scanning stays enabled, and otherwise it is left stopped.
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

    /**
     * Returns a new list holding every stored result whose time is at or after leadTime. For
     * example, passing now minus 2000 yields the last two seconds of results.
     */
    public synchronized List<WScanResult> getScanResults(long leadTime)
    {
        List<WScanResult> L = new ArrayList<WScanResult>();
        for (int i = 0; i < mScanResults.size(); i++)
        {
            WScanResult res = mScanResults.get(i);
            if (res.time >= leadTime) L.add(new WScanResult(res));
        }
        return L;
    }

    /**
     * Hands over the beacons gathered since the previous call and starts an empty map. Each beacon
     * therefore appears at most once per call, holding its latest reading.
     */
    public synchronized Map<String, WScanResult> getBeaconMap()
    {
        TreeMap<String, WScanResult> L = mBeaconMap;
        mBeaconMap = new TreeMap<String, WScanResult>();
        Log.d(TAG, "Get beacon map: " + L.size());
        return L;
    }

    public synchronized String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. For example, manufacturer "samsung" with model
        // "SM-G900" gives "Samsung SM-G900", while a model that already begins with the
        // manufacturer name is used alone.
        if (model.startsWith(manufacturer))
            return new String(capitalize(model));
        else
            return new String(capitalize(manufacturer) + " " + model);
    }

    public synchronized String getDeviceId()
    {
        // Any Throwable, including a null manager or a null id passed to new String, yields the
        // fixed fallback string.
        try
        {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            return new String(manager.getDeviceId());
        }
        catch (Throwable ex) { return new String("00:00:00:00:00:00"); }
    }

    public synchronized String getMacAddress()
    {
        // If called before run has set mWifiManager, the resulting NullPointerException is caught
        // and the fallback string is returned.
        try
        {
            return new String(mWifiManager.getConnectionInfo().getMacAddress());
        }
        catch (Throwable ex) { return new String("00:00:00:00:00:00"); }
    }

    private String capitalize(String s)
    {
        // Upper-cases only the first character and leaves the rest unchanged; null or empty input
        // gives "".
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }

    // Called synchronously
    private synchronized void updateWifi(List<ScanResult> scanResults)
    {
        // Invoked from the broadcast receiver each time scan results are delivered.
        if (DEBUG_LEVEL >= 3) Log.d(TAG, "Wifi update");
        final long timeNow = DateTimeUtils.currentTimeMillis();
        for (int i = 0; i < scanResults.size(); i++)
        {
            ScanResult res = scanResults.get(i);

            // A result is kept only when FilterAP.filter accepts its upper-cased SSID and BSSID;
            // stored results keep the SSID's original case.
            if (!FilterAP.filter(res.SSID.toUpperCase(), res.BSSID.toUpperCase()))
            {
                if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "FILTERED OUT: SSID: %s; BSSID: %s", res.SSID, res.BSSID));
                continue;
            }
            // Result type 1: WiFi access point
            mScanResults.add(new WScanResult (res.SSID, res.BSSID.toUpperCase(), 1, res.level, 0, 0, res.frequency, 0.0f, timeNow));
            if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "SSID: %s; LEVEL: %d", res.SSID, res.level));
        }

        // Requesting the next scan straight away chains scans back to back. Resetting mWifiTime
        // also keeps the run loop's fallback restart from firing.
        if (isWifiEnabled() && mWifiScanEnabled)
        {
            mWifiManager.startScan();
            mWifiTime = timeNow;
        }
    }

    // Called synchronously
    private synchronized void updateBluetooth(BluetoothDevice device, int rssi)
    {
        if (DEBUG_LEVEL >= 3)
             Log.d(TAG, String.format(Locale.ENGLISH, "BLE update: SSID=%s; ADDRESS=%s; LEVEL=%d", device.getName(), device.getAddress(), rssi));

        // BLE devices that are not beacons are stored with type 2 and an upper-cased address.
        final long timeNow = DateTimeUtils.currentTimeMillis();
        // Result type 2: BLE device
        mScanResults.add(new WScanResult (device.getName(), device.getAddress().toUpperCase(), 2, rssi, 0, 0, 0, 0.0f, timeNow));
    }

    // Called synchronously
    private synchronized void updateBeacon(String uuid, int major, int minor, int rssi, int power, int battery, float distance)
    {
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "BEACON update: uuid=%s, major=%05d, minor=%05d, rssi=%d, distance=%.2f", uuid, major, minor, rssi, distance));

        final long timeNow = DateTimeUtils.currentTimeMillis();
        // SSID and address are the same string. For example, major 258 with minor 7 gives
        // "(00258,00007,<UUID>)" with the UUID upper-cased.
        String ssid    = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));
        String address = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));

        // Result type 3: iBeacon
        WScanResult res = new WScanResult(ssid, address, 3, rssi, power, battery, 0, distance, timeNow);
        mScanResults.add(res);
        // Because the key is the beacon's address, a later reading of the same beacon replaces the
        // earlier one in the map.
        mBeaconMap.put(new String(address), new WScanResult(res));
        BeaconService.addBeacon(uuid, major, minor);
     }

    // Parsing utilities -----------------------------------------------------
    private static String byteArrayToHex(byte[] a)
    {
        StringBuilder sb = new StringBuilder(a.length * 2);
        // Masking with 0xff avoids sign extension, so byte -1 prints as "FF" rather than as a
        // negative number.
        for (byte b : a) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    private static int parseIBeaconData(byte[] scanRecord)
    {
        if (scanRecord != null)
        {
            // The bound keeps bytes i through i+25 inside the array, which covers the fields at
            // offsets up to 24 that the run loop reads from the returned index.
            for (int i = 0; i + 25 < scanRecord.length; i++)
            {
                // Returns the index of the first place where this four-byte marker appears, or -1
                // if it never does.
                if (    (scanRecord[i] & 0xFF) == 0x4c &&
                        (scanRecord[i + 1] & 0xFF) == 0x00 &&
                        (scanRecord[i + 2] & 0xFF) == 0x02 &&
                        (scanRecord[i + 3] & 0xFF) == 0x15 ) return i;
            }
        }
        return -1;
    }

    private static String getUuid(byte[] scanRecord, int startIndex)
    {
        String uuid = "";
        // Formats the 16 bytes after startIndex as hex groups of 8-4-4-4-12 digits joined by
        // dashes.
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, startIndex,     startIndex + 4));  uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, startIndex + 4, startIndex + 6));  uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, startIndex + 6, startIndex + 8));  uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, startIndex + 8, startIndex + 10)); uuid += "-";
        uuid += byteArrayToHex(Arrays.copyOfRange(scanRecord, startIndex + 10, startIndex + 16));
        return uuid;
    }

    private static int getBattery(byte[] scanRecord)
    {
        // Takes the last non-zero byte and clamps it to 0..100. Bytes are signed, so a value of
        // 0x80 or above reads as negative and gives 0. For example, a trailing 0x5A gives 90, and
        // an all-zero record gives 0.
        for (int i = scanRecord.length - 1; i >= 0; i--)
            if (scanRecord[i] != 0)
                return Math.min(Math.max(scanRecord[i],0), 100);
        return 0;
    }

    // BLE scanning ---------------------------------------------------------

    private class LeScanResult
    {
        /**
         * Holds one raw advertisement queued by the BLE callback until the run loop parses it.
         */
        public BluetoothDevice  device = null;
        public int              rssi = 0;
        public byte []          scanRecord = null;
    };

    /**
     * Filled by the scan callback under this object's lock and drained on every loop pass.
     */
    private List<LeScanResult> mLeScanResults = new ArrayList<LeScanResult>();

    @Override
    public void run()
    {
        Looper.prepare();
        // BeaconService measuring is stopped while this thread runs, and it is started again after
        // the loop ends.
        BeaconService.stopMeasuring();

        synchronized (this)
        {
            // The managers are set under the lock so that the synchronized public methods see them
            // consistently.
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null)
                mWifiBroadcastReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context c, Intent intent)
                    {
                        updateWifi(mWifiManager.getScanResults());
                    }
                };

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null)
            {
                // Bluetooth callback
                try
                {
                    mLeScanCallBack = new BluetoothAdapter.LeScanCallback()
                    {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                        {
                            // Empty records are ignored. The record is copied so the queued data
                            // does not share the callback's array.
                            if (scanRecord != null && scanRecord.length > 0)
                            {
                                LeScanResult result = new LeScanResult();
                                result.device = device;
                                result.rssi = rssi;
                                result.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
                                synchronized(MeasureThread.this) {mLeScanResults.add(result);}
                            }
                        }
                    };
                }
                catch(Throwable ex)
                {
                    // If the callback cannot be created it stays null, and every BLE start and
                    // stop checks for that, so BLE scanning is simply skipped.
                    mLeScanCallBack = null;
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(ex));
                }
            }
        }

        while(!mStopFlag)
        {
            long timeNow = DateTimeUtils.currentTimeMillis();

            synchronized (this)
            {
                // Remove expired scan results
                int pos = 0;
                // The scan stops at the first result that has not expired. For example, a result
                // timed at 1000 when now is 11500 fails 11500 < 11000 and is removed.
                for (pos = 0; pos < mScanResults.size(); pos++)
                {
                    WScanResult res = mScanResults.get(pos);
                    if (timeNow < res.time + STORAGE_TIMEOUT) break;
                }
                if (pos > 0) mScanResults.subList(0, pos).clear();

                // Parse BLE callbacks
                for (int n = 0; n < mLeScanResults.size(); n++)
                {
                    try
                    {
                        LeScanResult result = mLeScanResults.get(n);
                        int startIndex = parseIBeaconData(result.scanRecord);
                        if (startIndex >= 0) // IBeacon
                        {
                            String  uuid   = getUuid(result.scanRecord,startIndex + 4);
                            // Big-endian value from two bytes; for example, 0x01 followed by 0x02
                            // gives 1*256+2 = 258.
                            int     major  = (result.scanRecord[startIndex + 20] & 0xff) * 256 + (result.scanRecord[startIndex + 21] & 0xff);
                            int     minor  = (result.scanRecord[startIndex + 22] & 0xff) * 256 + (result.scanRecord[startIndex + 23] & 0xff);
                            // The byte is read as unsigned and then shifted into -256..-1; for
                            // example, 0xC5 (197) gives -59.
                            int     power  = (result.scanRecord[startIndex + 24] & 0xff) - 256;
                            int     battery= getBattery(result.scanRecord);
                            // Estimated distance is 10^((power-rssi)/20). For example, power -59
                            // with rssi -79 gives 10^1 = 10.
                            float   dist   = (float)Math.pow(10.0, (power - result.rssi) / 20.0);
                            updateBeacon(uuid, major, minor, result.rssi, power, battery, dist);
                        }
                        else if (result.device != null)
                        {
                            // Records without the beacon marker are stored as plain BLE devices,
                            // provided a device was reported.
                            updateBluetooth(result.device, result.rssi);
                        }
                    }
                    catch(Throwable ex)
                    {
                        // A malformed record is logged and skipped, and the remaining queued
                        // records are still parsed.
                        if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(ex));
                    }
                }
                mLeScanResults.clear();
            }

            // Restarting wifi scan
            if (isWifiEnabled() && mWifiScanEnabled && timeNow > mWifiTime+WIFI_SCAN_TIMEOUT)
            {
                if (DEBUG_LEVEL >= 3) Log.d(TAG, "Restarting wifi scan!");
                mWifiManager.startScan();
                mWifiTime = timeNow;
            }

            // Restarting bluetooth scan
            synchronized (this) {
            if (isBluetoothEnabled() && mBluetoothScanEnabled && mLeScanCallBack != null)
            {
                // Alternates between scanning and pausing. With defaults, scanning runs for 1000
                // ms and then pauses for 100 ms. Math.abs makes a backward clock jump also count
                // as elapsed time.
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

            // Sleeping for timeout
            try { sleep(mSleepTimeout); } catch (Throwable t) {}
        }

        // Cleanup after terminate: the Wi-Fi receiver is unregistered if scanning was enabled, and
        // any LE scan is stopped.
        if (mWifiManager != null && mWifiScanEnabled)
        {
            try {mContext.unregisterReceiver(mWifiBroadcastReceiver);}  catch(Throwable ex) {}
        }

        if (mBluetoothAdapter != null && mLeScanCallBack != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        BeaconService.startMeasuring();

        Looper.myLooper().quit();
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stopped");
    }
}

/** @} */ // end of ObtebexCore
