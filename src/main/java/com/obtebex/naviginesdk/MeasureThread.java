/*
 * Runs a background thread that gathers GPS fixes, Wi-Fi access points and Bluetooth LE devices
 * and beacons into one time-stamped list, plus a persisted map of recently seen signals. The
 * public setters store the requested scan state. Once run() has created the system managers, the
 * setters also start or stop the scans. Wi-Fi broadcasts and LE scan callbacks feed updateWifi and
 * updateBluetooth, which append WScanResult entries. On each pass, the run() loop drops entries
 * older than STORAGE_TIMEOUT, restarts scans on their timers and polls the last GPS fix; about
 * once a second it averages beacon readings, records them as recent signals and broadcasts them.
 * Shared state is guarded by the object's monitor, and terminate() ends the loop, after which
 * scans are released.
 */
package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Measurements thread class
 *  This class is needed to perform signals measurements (GNSS, WIFI, BT, BLE_BEACON) independently from main thread
 */
public class MeasureThread extends Thread
{
    public static final String TAG                   = "OBTEBEX_SDK.Measurer";
    /**
     * Age in ms after which entries are pruned from mScanResults; also the minimum gap between
     * writes of recent signals to shared preferences.
     */
    public static final int    STORAGE_TIMEOUT       = 10000;
    /**
     * Minimum ms between Wi-Fi scan starts; results that arrive within this time after a start are
     * discarded by updateWifi.
     */
    public static final int    WIFI_SLEEP_TIMEOUT    = 1000;
    /**
     * Below Android 7, an LE scan that has run longer than this is stopped, and the loop restarts
     * it after BLUETOOTH_SLEEP_TIMEOUT.
     */
    public static final int    BLUETOOTH_SCAN_TIMEOUT  = 1000;
    public static final int    BLUETOOTH_SLEEP_TIMEOUT = 200;
    /**
     * Upper bound on the timestamps kept in mSignalTimes; the oldest one kept is the cutoff used
     * when pruning mSignalMap at sync.
     */
    public static final int    RECENT_BEACONS_LIMIT  = 300;
    public static final int    RECENT_SIGNALS_LIMIT  = 300;
    public static final float  RADIAN                = 57.295776F;

    private Context                   mContext                  = null;
    private boolean                   mStopFlag                 = false;
    private LocationManager           mLocationManager          = null;
    private LocationListener          mLocationListener         = null;
    private android.location.Location mLocation                 = null;
    /**
     * True only while the location listener is registered with the GPS provider.
     */
    private boolean                   mGpsScanEnabled           = false;
    /**
     * The caller's last requested GPS state, kept so run() can apply it once the location manager
     * exists.
     */
    private boolean                   mGpsScanRequested         = false;
    private WifiManager               mWifiManager              = null;
    private BroadcastReceiver         mWifiBroadcastReceiver    = null;
    private boolean                   mWifiScanEnabled          = false;
    /**
     * Set when a Wi-Fi scan is started and cleared when results arrive, so the loop does not start
     * a second scan while one is pending.
     */
    private boolean                   mWifiScanning             = false;
    private long                      mWifiTime                 = 0;
    private BluetoothAdapter          mBluetoothAdapter         = null;
    private BluetoothAdapter.LeScanCallback
                                      mLeScanCallBack           = null;
    private boolean                   mBluetoothScanEnabled     = false;
    private boolean                   mBluetoothScanning        = false;
    /**
     * Time of the last LE scan start or stop; both Bluetooth timeouts are measured from it.
     */
    private long                      mBluetoothTime            = 0;
    /**
     * Entries are appended with the current time, so they stay in time order; the loop relies on
     * this when it prunes from the front.
     */
    private ArrayList<WScanResult>    mScanResults              = new ArrayList<>();
    /**
     * Copy of each new GPS fix, capped at 100 entries by dropping the oldest.
     */
    private List<android.location.Location> mLocationResults    = new ArrayList<>();

    //----------------------------------------------------------------------
    // MeasureThread: public methods
    //----------------------------------------------------------------------
    public MeasureThread(Context context)
    {
        mContext = context;
        // This sets the default handler for every thread in the process that has no handler of its
        // own, not just this thread.
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        // The thread starts from the constructor. Until run() has created the managers, the
        // scan setters only record the asked state, and run() applies it once they exist.
        super.start();
    }

    public synchronized void terminate()
    {
        // run() checks the flag at the top of each pass, so the thread stops after its current
        // sleep of up to about one second.
        mStopFlag = true;
    }

    public synchronized boolean isWifiEnabled()
    {
        try {
            // Any failure reading the global setting is logged and reported as Wi-Fi off.
            int wifiOn = Settings.Global.getInt(mContext.getContentResolver(), "wifi_on", 0);
            return (wifiOn == 1 || wifiOn == 2);
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    public synchronized boolean isMobileNetworkEnabled()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Calls the hidden getMobileDataEnabled through reflection; if the method is missing
            // or the call is refused, the exception is caught and false is returned.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean)method.invoke(cm);
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    public synchronized boolean isBluetoothEnabled()
    {
        try {
            // The adapter is null until run() initialises it, so this reports false before then.
            return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    public synchronized boolean isGpsProviderEnabled()
    {
        try {
            return (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    public synchronized void setWifiEnabled(boolean enabled)
    {
        try {
            // Before run() has created the Wi-Fi manager, the call does nothing.
            if (mWifiManager == null) return;
            if (enabled) {
                Logger.d(TAG, 2, "Enabling WIFI");
                mWifiManager.setWifiEnabled(true);
            } else {
                Logger.d(TAG, 2, "Disabling WIFI");
                mWifiManager.setWifiEnabled(false);
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    public synchronized void setBluetoothEnabled(boolean enabled)
    {
        try {
            if (mBluetoothAdapter == null) return;
            if (enabled) {
                // Each branch returns early when the adapter is already in the requested state, so
                // no redundant enable or disable is issued.
                if (mBluetoothAdapter.isEnabled()) return;
                Logger.d(TAG, 2, "Enabling BLUETOOTH");
                mBluetoothAdapter.enable();
            } else {
                if (!mBluetoothAdapter.isEnabled()) return;
                Logger.d(TAG, 2, "Disabling BLUETOOTH");
                mBluetoothAdapter.disable();
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    public synchronized void setWifiScanEnabled(boolean enabled)
    {
        Logger.d(TAG, 2, "Set wifi scan enabled: " + enabled);
        try {
            // The flag is stored before the null check so that run() can apply it once the manager
            // exists.
            mWifiScanEnabled = enabled;
            if (mWifiManager == null) return;
            // The receiver is unregistered first so it is never registered twice; unregistering
            // one that is not registered throws, and that exception is swallowed here.
            if (mWifiBroadcastReceiver != null) {
                try {
                    // Possible exception if not registered!
                    mContext.unregisterReceiver(mWifiBroadcastReceiver);
                } catch (Throwable e) {
                }
            }
            if (mWifiScanEnabled) {
                mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                // If Wi-Fi is off, no scan starts now; the loop starts one once Wi-Fi is on.
                if (isWifiEnabled()) {
                    Logger.d(TAG, 3, "Start scanning WIFI");
                    // Stamping the start time here means results delivered within
                    // WIFI_SLEEP_TIMEOUT of this start are discarded by updateWifi.
                    mWifiTime = ObtebexSDK.currentTimeMillis();
                    mWifiScanning = true;
                    mWifiManager.startScan();
                }
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    public synchronized void setBluetoothScanEnabled(boolean enabled)
    {
        Logger.d(TAG, 2, "Set bluetooth scan enabled: " + enabled);
        try {
            mBluetoothScanEnabled = enabled;
            // Any running LE scan is stopped whatever the new value. When enabling, the loop
            // starts a fresh scan once BLUETOOTH_SLEEP_TIMEOUT has passed since the reset of
            // mBluetoothTime.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null) {
                Logger.d(TAG, 3, "Stop bluetooth scanning!");
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                mBluetoothScanning = false;
                mBluetoothTime = ObtebexSDK.currentTimeMillis();
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    public synchronized void setGpsScanEnabled(boolean enabled)
    {
        // The request is recorded even when the manager is not ready, and run() replays it after
        // initialisation.
        mGpsScanRequested = enabled;
        if (mLocationManager == null || mLocationListener == null) return;
        // Skipping an unchanged state keeps the listener from being registered or removed twice.
        if (mGpsScanEnabled == enabled) return;
        Logger.d(TAG, 2, "GPS scan enabled: " + enabled);
        try {
            if (enabled) {
                // Updates come at most every 1000 ms with no minimum distance. The listener's
                // callbacks are empty; fixes are read by polling getLastKnownLocation in
                // updateLocation.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
                mGpsScanEnabled = true;
            } else {
                mLocationManager.removeUpdates(mLocationListener);
                mGpsScanEnabled = false;
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    public void provideBluetoothMeasurement(String name, String address, int rssi, byte[] scanRecord)
    {
        // Measurements from an outside source go through the same parsing and storage as the LE
        // scan callback.
        updateBluetooth(name, address, rssi, scanRecord);
    }

    /**
     * Returns a new list of copy-constructed entries whose time is at or after the given time, so
     * callers do not share the stored objects.
     */
    public synchronized List<WScanResult> getScanResults(long time)
    {
        List<WScanResult> results = new ArrayList<WScanResult>();
        for (int i = 0; i < mScanResults.size(); ++i) {
            WScanResult result = mScanResults.get(i);
            if (result.time >= time) {
                results.add(new WScanResult(result));
            }
        }
        return results;
    }

    public synchronized int getScanResultsNumber()
    {
        return mScanResults.size();
    }

    /**
     * Not synchronized. A null manager before initialisation, or a refused permission, throws
     * inside the try, and null is returned.
     */
    public android.location.Location getLastLocation()
    {
        try {
            return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Throwable e) {
            return null;
        }
    }

    //----------------------------------------------------------------------
    // MeasureThread: private methods
    //----------------------------------------------------------------------
    private synchronized void updateLocation()
    {
        try
        {
            android.location.Location location = getLastLocation();
            if (location == null) return;
            // A fix with the same time as the previous one is the same fix, so nothing is recorded
            // again.
            if (mLocation != null && mLocation.getTime() == location.getTime()) return;

            mLocation = new android.location.Location(location);
            mLocationResults.add(new android.location.Location(location));
            if (mLocationResults.size() > 100) mLocationResults.remove(0);

            Logger.d(TAG, 3, "Update GPS: " +
                 "latitude="   + mLocation.getLatitude()  + ", " +
                 "longitude="  + mLocation.getLongitude() + ", " +
                 "accuracy="   + mLocation.getAccuracy());
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }


    /**
     * Called from the Wi-Fi broadcast receiver with the manager's latest results; it stores
     * accepted access points and records each one as a recent signal.
     */
    private synchronized void updateWifi(List<ScanResult> scanResults)
    {
        try
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            // Example: after a scan start at 5000 ms, results at 5600 ms give a difference of 600,
            // which is not above 1000, so they are ignored; results at 7200 ms are processed.
            boolean noScan = (Math.abs(mWifiTime - timeNow) > WIFI_SLEEP_TIMEOUT);
            // Cleared before the check, so the loop may start the next scan whether or not this
            // batch is used.
            mWifiScanning = false;
            if (!noScan) {
                Logger.d(TAG, 3, "Duplicating WIFI results: ignoring");
                return;
            }

            // One location is fetched per batch and attached to every access point in it.
            android.location.Location location = getLastLocation();
            for (int i = 0; i < scanResults.size(); ++i)
            {
                ScanResult res = scanResults.get(i);
                // Entries for which FilterAP.filter returns false on the upper-cased SSID and
                // BSSID are skipped.
                if (!FilterAP.filter(res.SSID.toUpperCase(), res.BSSID.toUpperCase())) {
                    Logger.d(TAG, 3, "FILTERED OUT: SSID: " + res.SSID + "; BSSID: " + res.BSSID);
                    continue;
                }
                // Only RSSI values from -127 to -1 are accepted.
                if (res.level >= 0 || res.level < -127) continue;

                mScanResults.add(new WScanResult(res.SSID, res.BSSID.toUpperCase(), WScanResult.TYPE_WIFI, res.level,
                    0, 0, res.frequency, 0, timeNow));
                Logger.d(TAG, 3, "WIFI: " +
                    "bssid=" + res.BSSID + "; " +
                    "ssid=" + res.SSID + "; " +
                    "rssi=" + res.level + "; " +
                    "time=" + ObtebexSDK.timeToString(timeNow));
                // Example: BSSID "aa:bb:cc:dd:ee:ff" gives key "WIFI:AABBCCDDEEFF", so repeated
                // sightings of one access point replace its earlier entry in mSignalMap.
                String hash = "WIFI:" + res.BSSID.replace(":", "").toUpperCase();
                // Colon-separated record: the SSID converted by Parser.stringToHex, latitude,
                // longitude, altitude, accuracy, and time in whole seconds. Location fields are
                // zero when there is no fix.
                String data = String.format(Locale.ENGLISH, "%s:%.8f:%.8f:%.2f:%.2f:%d",
                    Parser.stringToHex(res.SSID, (char)0),
                    (location == null ? 0.0 : location.getLatitude()),
                    (location == null ? 0.0 : location.getLongitude()),
                    (location == null ? 0.0 : location.getAltitude()),
                    (location == null ? 0.0f : location.getAccuracy()),
                    timeNow / 1000);
                addRecentSignal(hash, data);
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    /**
     * Walks an advertising record as a sequence of length-prefixed fields and returns a beacon
     * result only when a manufacturer-specific field with an accepted company ID is found.
     * Otherwise it returns null, and the caller stores a plain BLE entry.
     */
    private static WScanResult parseBeaconData(byte[] data, int rssi)
    {
        try
        {
            if (data == null || data.length == 0) return null;
            String deviceUuid = "";
            String deviceName = "";
            int deviceMajor = 0;
            int deviceMinor = 0;
            int powerLevel = 0;
            int batteryCharge = 0;
            boolean success = false;
            int len;
            // Each field: length byte, type byte, then (length - 1) bytes of payload
            for (int n = 0; n < data.length; n += len + 1)
            {
                // Check field length
                len = 0xff & data[n];
                // A zero length ends the walk, as it marks the padding after the last field.
                if (len == 0) break;
                // The field's last byte is at n+len and must lie inside the array. Example: with
                // 30 bytes, n=0 and len=26 passes, but n=4 and len=26 does not.
                if (n + len >= data.length)
                {
                    // A truncated field clears success even if an earlier field set it, so the
                    // whole record yields null.
                    success = false;
                    break;
                }

                // Check field type
                int type = 0xff & data[n+1];
                switch (type)
                {
                    case 0x16:
                        if (len >= 10) {
                            // The first two payload bytes are read big-endian, with n+2 as the
                            // high byte.
                            int uuid16 = (0xff & data[n+2])*256 + (0xff & data[n+3]);
                            if (len == 10 && uuid16 == 0x0DD0) {
                                deviceName = new String(data, n+4, 4);
                                // The single byte is clamped to the range 0 to 100.
                                batteryCharge = (0xff & data[n+10]);
                                batteryCharge = Math.max(Math.min(batteryCharge, 100), 0);
                            } else if (len == 12 && uuid16 == 0xD0D0) {
                                // Little-endian 16-bit value, mapped linearly and clamped to 0 to
                                // 100. Example: 389 gives (389-319)*100/140 = 50.
                                int batteryVoltage = (0xff & data[n+11]) + (0xff & data[n+12])*256;
                                batteryCharge = (batteryVoltage - 319)*100/140;
                                batteryCharge = Math.max(Math.min(batteryCharge, 100), 0);
                            }
                        }
                        break;
                    case 0xFF:
                        // Check the company ID (first 2 bytes, little-endian)
                        if (len >= 26) {
                            int companyId = (0xff & data[n+2]) + (0xff & data[n+3])*256;
                            if (companyId != 0x004C && companyId != 0x0059) break; // Only 0x004C (Apple) and 0x0059 are accepted
                            // Bytes n+4 and n+5 are not read. The 16 bytes at n+6 to n+21 become
                            // five hyphen-separated hex groups of 4, 2, 2, 2 and 6 bytes.
                            deviceUuid += Parser.byteArrayToHex(data, n+6, 4, '\0');  // 4 bytes
                            deviceUuid += "-";
                            deviceUuid += Parser.byteArrayToHex(data, n+10, 2, '\0'); // 2 bytes
                            deviceUuid += "-";
                            deviceUuid += Parser.byteArrayToHex(data, n+12, 2, '\0'); // 2 bytes
                            deviceUuid += "-";
                            deviceUuid += Parser.byteArrayToHex(data, n+14, 2, '\0'); // 2 bytes
                            deviceUuid += "-";
                            deviceUuid += Parser.byteArrayToHex(data, n+16, 6, '\0'); // 6 bytes
                            // Major and minor are both big-endian 16-bit values.
                            deviceMajor = (0xff & data[n+22])*256 + (0xff & data[n+23]); // 2 bytes
                            deviceMinor = (0xff & data[n+24])*256 + (0xff & data[n+25]); // 2 bytes
                            // Turns the unsigned byte into a negative value. Example: 0xC5 is 197,
                            // giving -59.
                            powerLevel = (0xff & data[n+26]) - 256; // Power at 1 meter distance
                            success = true;
                        }
                        break;
                }
            }
            if (!success) return null;
            WScanResult result = new WScanResult();
            result.type = WScanResult.TYPE_BEACON;
            // Example: major 1 and minor 23 give "(00001,00023,<uuid>)", the form that
            // mBeaconPattern parses back in postBeacons.
            result.BSSID = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", deviceMajor, deviceMinor, deviceUuid);
            result.SSID = deviceName;
            result.level = rssi;
            // An out-of-range power is stored as 0, while the distance below is computed from the
            // raw value.
            result.power = (powerLevel > 0 || powerLevel < -127) ? 0 : powerLevel;
            result.battery = batteryCharge;
            result.distance = calculateBeaconDistance(rssi, powerLevel);
            return result;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    private static float calculateBeaconDistance(int rssi, int power)
    {
        // Log-distance model with exponent 2. Example: power -59 and rssi -79 give 10^(20/20) =
        // 10; an rssi equal to the power gives 1.
        return (float)Math.pow(10.0, (power - rssi) / 20.0);
    }

    /**
     * Runs on the LE callback thread or the caller of provideBluetoothMeasurement. Parsing happens
     * outside the lock, and only the list append is synchronized.
     */
    private void updateBluetooth(String rawName, String address, int rssi, byte[] scanRecord)
    {
        try
        {
            if (scanRecord == null || scanRecord.length == 0) return;
            // The same RSSI range is applied as for Wi-Fi: -127 to -1.
            if (rssi >= 0 || rssi < -127) return;
            String name = (rawName != null) ? rawName : "";
            long timeNow = ObtebexSDK.currentTimeMillis();
            WScanResult result = parseBeaconData(scanRecord, rssi);
            if (result != null) {
                result.time = timeNow;
                Logger.d(TAG, 3, "BEACON: " +
                    "bssid=" + result.BSSID + "; " +
                    "ssid=" + result.SSID + "; " +
                    "rssi=" + rssi + "; " +
                    "dist=" + result.distance + "; " +
                    "time=" + ObtebexSDK.timeToString(result.time));
                synchronized (this) {
                    mScanResults.add(result);
                }
            } else {
                Logger.d(TAG, 3, "BLE: " +
                    "bssid=" + address + "; " +
                    "rssi=" + rssi + "; " +
                    "time=" + ObtebexSDK.timeToString(timeNow));
                synchronized (this) {
                    // A record that is not a recognised beacon is kept as a TYPE_BLE entry under
                    // the upper-cased device address.
                    mScanResults.add(new WScanResult(name, address.toUpperCase(), WScanResult.TYPE_BLE, rssi,
                        0, 0, 0, 0, timeNow));
                }
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    /**
     * Groups 1 and 2 capture major and minor, and group 3 the UUID, from the BSSID built in
     * parseBeaconData.
     */
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");
    /**
     * Start of the next collection window; it is read and written only by this thread.
     */
    private long mPostBeaconsTime = 0;

    /**
     * At most once a second, groups the beacon entries gathered since the last post by BSSID. It
     * averages RSSI and distance, takes power and battery from the latest reading, records a
     * recent signal and broadcasts one intent per beacon.
     */
    private void postBeacons()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        // Throttles posting to once per 1000 ms.
        if (timeNow < mPostBeaconsTime + 1000) return;

        List<WScanResult> scanResults = getScanResults(mPostBeaconsTime);
        // getScanResults includes entries at exactly the start time, so starting the next window
        // one ms later keeps entries stamped timeNow from being counted twice. The first call uses
        // time 0 and takes every entry still held.
        mPostBeaconsTime = timeNow + 1;

        // A TreeMap makes beacons be processed in BSSID order.
        Map<String, List<WScanResult>> beaconMap = new TreeMap<String, List<WScanResult>>();
        for (int i = 0; i < scanResults.size(); ++i)
        {
            WScanResult result = scanResults.get(i);
            if (result.type != WScanResult.TYPE_BEACON) continue;
            if (!beaconMap.containsKey(result.BSSID)) {
                beaconMap.put(result.BSSID, new ArrayList<WScanResult>());
            }
            beaconMap.get(result.BSSID).add(result);
        }
        for (Map.Entry<String, List<WScanResult>> entry: beaconMap.entrySet())
        {
            String bssid = entry.getKey();
            List<WScanResult> results = entry.getValue();
            Matcher m = mBeaconPattern.matcher(bssid);
            // Keys that do not match the beacon pattern are skipped.
            if (!m.find()) continue;
            try {
                String deviceUuid = new String(m.group(3));
                int deviceMajor = Integer.parseInt(m.group(1));
                int deviceMinor = Integer.parseInt(m.group(2));

                int powerLevel = 0;
                int batteryCharge = 0;
                float rssi = 0;
                float dist = 0;
                // Entries are in time order, so power and battery end up as the most recent
                // reading's values.
                for (int i = 0; i < results.size(); ++i) {
                    dist += results.get(i).distance;
                    rssi += results.get(i).level;
                    powerLevel = results.get(i).power;
                    batteryCharge = results.get(i).battery;
                }
                // Example: distances 2.0 and 4.0 average to 3.0. Math.max keeps the divisor at
                // least 1.
                dist /= Math.max(results.size(), 1);
                rssi /= Math.max(results.size(), 1);
                Logger.d(TAG, 3, "Post BEACON: " +
                    "major="   + deviceMajor + "; " +
                    "minor="   + deviceMinor + "; " +
                    "uuid="    + deviceUuid + "; " +
                    "rssi="    + rssi + "; " +
                    "dist="    + dist + "; " +
                    "power="   + powerLevel + "; " +
                    "battery=" + batteryCharge);

                android.location.Location location = getLastLocation();
                // The key includes major, minor and UUID, so each beacon has a single entry in the
                // recent signals.
                String hash = String.format(Locale.ENGLISH, "BEACON:%d:%d:%s", deviceMajor, deviceMinor, deviceUuid);
                String data = String.format(Locale.ENGLISH, "%d:%d:%.8f:%.8f:%.2f:%.2f:%d",
                    powerLevel,
                    batteryCharge,
                    (location == null ? 0.0 : location.getLatitude()),
                    (location == null ? 0.0 : location.getLongitude()),
                    (location == null ? 0.0 : location.getAltitude()),
                    (location == null ? 0.0f : location.getAccuracy()),
                    timeNow / 1000);
                addRecentSignal(hash, data);

                // RSSI and distance are added as float extras; major, minor, power and battery as
                // int extras.
                Intent intent = new Intent("com.obtebex.naviginesdk.BEACON_DETECTED");
                intent.putExtra("beacon_major",      deviceMajor);
                intent.putExtra("beacon_minor",      deviceMinor);
                intent.putExtra("beacon_uuid",       deviceUuid);
                intent.putExtra("beacon_rssi",       rssi);
                intent.putExtra("beacon_power",      powerLevel);
                intent.putExtra("beacon_battery",    batteryCharge);
                intent.putExtra("beacon_distance",   dist);
                mContext.sendBroadcast(intent);
            } catch (Throwable e) {}
        }
    }

    /**
     * Keys are Base64 of the hash. NO_WRAP Base64 contains no colon, so every value splits on ':'
     * into exactly three parts.
     */
    private TreeMap<String, String> mSignalMap = new TreeMap<String, String>(); // <hash, hash:data:timestamp>
    /**
     * Thirteen-digit zero-padded strings sort lexicographically in the same order as their numeric
     * values.
     */
    private TreeSet<String> mSignalTimes = new TreeSet<String>(); // <timestamps>
    private long mSignalSyncTime = 0;

    private synchronized void addRecentSignal(String hash, String data)
    {
        try
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            // Example: 987654321 becomes "0000987654321".
            String timeStamp = String.format(Locale.ENGLISH, "%013d", timeNow);
            String hash64 = Base64.encodeToString(hash.getBytes(), Base64.NO_WRAP);
            String data64 = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
            // A new sighting of the same signal replaces its entry. The map itself is pruned only
            // in syncRecentSignals.
            mSignalMap.put(hash64, hash64 + ":" + data64 + ":" + timeStamp);
            mSignalTimes.add(timeStamp);
            // Keeps only the newest RECENT_BEACONS_LIMIT distinct timestamps; pollFirst drops the
            // smallest.
            if (mSignalTimes.size() > RECENT_BEACONS_LIMIT) mSignalTimes.pollFirst();
            // The absolute difference also triggers a sync if the clock moves backwards. With
            // mSignalSyncTime at 0, the first signal syncs at once.
            if (Math.abs(timeNow - mSignalSyncTime) > STORAGE_TIMEOUT) {
                mSignalSyncTime = timeNow;
                syncRecentSignals();
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    /**
     * Restores the persisted signals at the start of run(), trimming the timestamp set the same
     * way as addRecentSignal; values that do not split into three parts are skipped.
     */
    private synchronized void initRecentSignals()
    {
        SharedPreferences settings = mContext.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        Set<String> signalSet = settings.getStringSet("recent_signals", null);
        if (signalSet == null) return;
        for (String s: signalSet) {
            String[] parts = s.split(":");
            if (parts.length != 3) continue;
            mSignalMap.put(parts[0], s);
            mSignalTimes.add(parts[2]);
            if (mSignalTimes.size() > RECENT_BEACONS_LIMIT) mSignalTimes.pollFirst();
        }
    }

    /**
     * Removes map entries older than the oldest kept timestamp and writes the rest to preferences.
     * It needs mSignalTimes to be non-empty, which holds because its only caller has just added a
     * timestamp.
     */
    private synchronized void syncRecentSignals()
    {
        String timeStamp = mSignalTimes.first();
        TreeSet<String> signalSet = new TreeSet<String>();
        for (Iterator<Map.Entry<String, String>> iter = mSignalMap.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry<String, String> entry = iter.next();
            try {
                String[] parts = entry.getValue().split(":");
                if (parts.length == 3 && parts[2].compareTo(timeStamp) >= 0) {
                    signalSet.add(entry.getValue());
                } else {
                    iter.remove();
                }
            } catch (Throwable e) {}
        }
        SharedPreferences settings = mContext.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("recent_signals", signalSet);
        // commit writes synchronously, and it does so while the object's lock is held.
        editor.commit();
    }

    /**
     * Decodes every stored entry back into its readable hash and data.
     */
    public synchronized Map<String, String> getRecentSignals()
    {
        Map<String, String> signalMap = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry: mSignalMap.entrySet()) {
            String[] parts = entry.getValue().split(":");
            if (parts.length != 3) continue;
            String hash = new String(Base64.decode(parts[0], Base64.NO_WRAP));
            String data = new String(Base64.decode(parts[1], Base64.NO_WRAP));
            signalMap.put(hash, data);
        }
        return signalMap;
    }

    public synchronized Map<String, String> getRecentSignals(int nsecs)
    {
        // Example: nsecs 5 sets the cutoff at now minus 5000 ms, padded to 13 digits for string
        // comparison. The long multiply avoids int overflow.
        String timeStamp = String.format(Locale.ENGLISH, "%013d", ObtebexSDK.currentTimeMillis() - nsecs * 1000L);
        Map<String, String> signalMap = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry: mSignalMap.entrySet()) {
            String[] parts = entry.getValue().split(":");
            if (parts.length != 3 || parts[2].compareTo(timeStamp) < 0) continue;
            String hash = new String(Base64.decode(parts[0], Base64.NO_WRAP));
            String data = new String(Base64.decode(parts[1], Base64.NO_WRAP));
            signalMap.put(hash, data);
        }
        return signalMap;
    }

    @Override
    public void run()
    {
        // requestLocationUpdates without a Looper argument needs one on the calling thread, which
        // includes the GPS request replayed at the end of initialisation.
        Looper.prepare();
        initRecentSignals();

        // Initializing location, wifi and bluetooth scanners
        synchronized(this)
        {
            try
            {
                // Create location manager
                mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

                if (mLocationManager != null)
                {
                    try
                    {
                        mLocationListener = new LocationListener()
                        {
                            public void onLocationChanged(android.location.Location location) {}
                            public void onProviderDisabled(String s) {}
                            public void onProviderEnabled(String s) {}
                            public void onStatusChanged(String s, int i, Bundle b) {}
                        };
                    }
                    catch (Throwable e)
                    {
                        Logger.d(TAG, 1, Log.getStackTraceString(e));
                        // If the listener cannot be created, GPS is turned off for the thread's
                        // lifetime by clearing both fields.
                        mLocationManager = null;
                        mLocationListener = null;
                    }
                }

                // Create wifi manager
                mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager != null)
                {
                    mWifiBroadcastReceiver = new BroadcastReceiver() {
                        public void onReceive(Context c, Intent intent) {
                            try {
                                // Each scan-results broadcast hands the manager's current result
                                // list to updateWifi.
                                updateWifi(mWifiManager.getScanResults());
                            } catch (Throwable e) {
                                Logger.d(TAG, 1, Log.getStackTraceString(e));
                            }
                        }
                    };
                }

                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null)
                {
                    try {
                        mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                            public void onLeScan (final BluetoothDevice device, int rssi, byte[] scanRecord) {
                                try {
                                    // Each LE advertisement is passed to updateBluetooth with the
                                    // device's name and address.
                                    updateBluetooth(device.getName(), device.getAddress(), rssi, scanRecord);
                                } catch (Throwable e) {
                                    Logger.d(TAG, 1, Log.getStackTraceString(e));
                                }
                            }
                        };
                    } catch (Throwable e) {
                        mLeScanCallBack = null;
                        Logger.d(TAG, 1, Log.getStackTraceString(e));
                    }
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
            // Applies the scan states requested before initialisation. The monitor is re-entrant,
            // so calling synchronized setters here does not block.
            if (mWifiScanEnabled) setWifiScanEnabled(true);
            if (mGpsScanRequested) setGpsScanEnabled(true);
        }

        while (!mStopFlag)
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            // Without location permission, the pass does no work and is retried every second.
            if (!ObtebexSDK.checkLocationPermission())
            {
                ObtebexSDK.sleep(1000);
                continue;
            }
            synchronized(this)
            {
                try {
                    int pos = 0;
                    // Finds the first entry younger than STORAGE_TIMEOUT and drops everything
                    // before it. Example: at now=30000 with times 15000, 22000 and 25000, the
                    // first entry is removed (25000 ≤ 30000) and the scan stops at 22000 (32000 >
                    // 30000), so pos=1.
                    for (pos = 0; pos < mScanResults.size(); ++pos) {
                        WScanResult result = mScanResults.get(pos);
                        if (timeNow < result.time + STORAGE_TIMEOUT) break;
                    }
                    if (pos > 0) {
                        mScanResults.subList(0, pos).clear();
                    }

                    // A new Wi-Fi scan starts only when no scan is pending and more than
                    // WIFI_SLEEP_TIMEOUT has passed since the last start.
                    if (isWifiEnabled() && mWifiScanEnabled && mWifiManager != null &&
                        !mWifiScanning && timeNow > mWifiTime + WIFI_SLEEP_TIMEOUT)
                    {
                        Logger.d(TAG, 3, "Start scanning WIFI");
                        mWifiScanning = true;
                        mWifiTime = timeNow;
                        mWifiManager.startScan();
                    }

                    boolean bluetoothEnabled = isBluetoothEnabled();
                    Logger.d(TAG, 3, "Bluetooth state: enabled=" + bluetoothEnabled + "; scanning=" + mBluetoothScanning);
                    // If the adapter was turned off mid-scan, the scan is stopped and marked idle,
                    // so it starts again once Bluetooth is back on.
                    if (!bluetoothEnabled && mLeScanCallBack != null && mBluetoothScanning) {
                        Logger.d(TAG, 3, "Stop bluetooth scanning because bluetooth is disabled!");
                        mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                        mBluetoothScanning = false;
                        mBluetoothTime = timeNow;
                    }

                    if (bluetoothEnabled && mLeScanCallBack != null && mBluetoothScanEnabled) {
                        // The resulting cycle is start, stop after BLUETOOTH_SCAN_TIMEOUT (below
                        // Android 7 only), then start again after BLUETOOTH_SLEEP_TIMEOUT.
                        if (!mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SLEEP_TIMEOUT) {
                            Logger.d(TAG, 3, "Start bluetooth scanning!");
                            mBluetoothAdapter.startLeScan(mLeScanCallBack);
                            mBluetoothScanning = true;
                            mBluetoothTime = timeNow;
                        } else if (mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SCAN_TIMEOUT &&
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        {
                            // Periodic scan restart only below Android 7
                            Logger.d(TAG, 3, "Stop bluetooth scanning!");
                            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                            mBluetoothScanning = false;
                            mBluetoothTime = timeNow;
                        }
                    }
                } catch (Throwable e) {
                    Logger.d(TAG, 1, Log.getStackTraceString(e));
                }
            }

            // GPS is read by polling the last known fix rather than through the listener.
            if (mGpsScanEnabled && mLocationManager != null) updateLocation();
            postBeacons();
            // Polls every 100 ms while any radio scan is enabled, otherwise every 1000 ms.
            int sleepTimeout = (!mBluetoothScanEnabled && !mWifiScanEnabled) ? 1000 : 100;
            ObtebexSDK.sleep(sleepTimeout);
        }

        // Releasing location, wifi and bluetooth scanners
        synchronized(this)
        {
            try
            {
                // Removes the location listener, unregisters the Wi-Fi receiver and stops LE
                // scanning before the thread exits.
                if (mLocationManager != null && mGpsScanEnabled) mLocationManager.removeUpdates(mLocationListener);
                if (mWifiManager != null && mWifiScanEnabled) {
                    try {
                        mContext.unregisterReceiver(mWifiBroadcastReceiver);
                    } catch (Throwable e) {
                    }
                }
                if (mBluetoothAdapter != null && mLeScanCallBack != null) mBluetoothAdapter.stopLeScan(mLeScanCallBack);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }

        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
};
