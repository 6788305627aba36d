/*
 * Runs a background thread that drives Wi‑Fi scans and Bluetooth LE scans, polls GPS fixes, and
 * turns what it hears into time-stamped WScanResult entries kept for about ten seconds. Wi‑Fi
 * results arrive through a broadcast receiver and LE advertisements through a scan callback; both
 * append to the shared mScanResults list under this object's lock, and configured beacon
 * generators add synthetic beacon results to the same list. About once a second the loop groups
 * recent beacon results by their (major,minor,uuid) key, averages them and broadcasts a
 * BEACON_DETECTED intent. Wi‑Fi access points and posted beacons are also kept as recent signals,
 * Base64-encoded with a timestamp and written to SharedPreferences at most every ten seconds. The
 * constructor starts the thread; the scan setters may be called before run() has created the
 * system managers, in which case only their flags are kept and run() applies them.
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

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Measurement thread
 */
public class MeasureThread extends Thread
{
    public static final String TAG = "OBTEBEX_SDK.MeasureThread";
    
    /** Timeout of storing WIFI scan results. */
    public static final int STORAGE_TIMEOUT = 10000;
    
    /** Timeout of WIFI scanning. */
    public static final int WIFI_SCAN_TIMEOUT = 10000;
    
    /** WIFI sleep timeout */
    public static final int WIFI_SLEEP_TIMEOUT = 1000;
    
    /** Duration of Bluetooth scanning. */
    public static final int BLUETOOTH_SCAN_TIMEOUT = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? 1500 : 300000);
    
    /** Sleep timeout between Bluetooth scanning. */
    public static final int BLUETOOTH_SLEEP_TIMEOUT = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? 500 : 3000);
    
    /** Limit for saving recent bluetooth beacons. */
    public static final int RECENT_BEACONS_LIMIT = 300;
    
    /** Limit for saving recent signals. */
    public static final int RECENT_SIGNALS_LIMIT = 300;
    
    /** Default beacon power used for calculating beacon distance. */
    public static final int DEFAULT_BEACON_POWER = -72;
    
    /** Radians-to-degree ratio. */
    public static final float RADIAN = 57.295776f;
    
    // PUBLIC METHODS:
    
    /** Constructor. */
    public MeasureThread(Context context)
    {
        mContext = context;
        
        // When the crash_messages_enabled parameter is true, a process-wide default handler is
        // installed, so uncaught exceptions on every thread, not only this one, go to
        // SentryExceptionHandler with the crash directory.
        if (ObtebexSDK.getParameter(mContext, "crash_messages_enabled", false))
        {
            Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        }
        
        // The thread starts itself from the constructor, so callers must not call start() again; a
        // second start() on a Thread throws IllegalThreadStateException.
        super.start();
    }
    
    /** Stopping thread. */
    synchronized public void terminate()
    {
        // Only sets the flag; the loop in run() sees it at its next pass, after at most one sleep
        // of 50 or 1000 ms, and then releases GPS, the Wi‑Fi receiver and the LE scan.
        mStopFlag = true;
    }
    
    /** Check WIFI status. */
    synchronized public boolean isWifiEnabled()
    {
        try
        {
            // Reads the global WIFI_ON setting instead of asking WifiManager, so it works before
            // run() has fetched the manager; only the value 1 counts as on, a missing setting
            // reads as 0, and any error returns false.
            return (Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.WIFI_ON, 0) == 1);
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            return false;
        }
    }
    
    /** Check Mobile network status. */
    synchronized public boolean isMobileNetworkEnabled()
    {
        try
        {
            // getMobileDataEnabled is looked up by reflection on the manager's runtime class and
            // forced accessible; if the lookup or the call fails in any way, mobile data is
            // reported as off.
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> c = Class.forName(cm.getClass().getName());
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            return (Boolean)m.invoke(cm);
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            return false;
        }
    }
    
    /** Check Bluetooth status. */
    synchronized public boolean isBluetoothEnabled()
    {
        try
        {
            // mBluetoothAdapter stays null until run() fetches the default adapter, and stays null
            // on devices without one, so both cases report false.
            return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            return false;
        }
    }
    
    /** Check if location GPS is enabled. */
    synchronized public boolean isGpsProviderEnabled()
    {
        try
        {
            // Reports false until run() has fetched the LocationManager.
            return (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            return false;
        }
    }
    
    /** Enable or disable WIFI service. */
    @SuppressWarnings("deprecation")
    synchronized public void setWifiEnabled(boolean status)
    {
        try
        {
            // Returns without effect until run() has fetched the WifiManager.
            if (mWifiManager == null)
                return;
            
            if (status)
            {
                Logger.d(TAG, 2, "Enabling WIFI");
                mWifiManager.setWifiEnabled(true);
            }
            else
            {
                Logger.d(TAG, 2, "Disabling WIFI");
                mWifiManager.setWifiEnabled(false);
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /** Enable or disable Bluetooth service. */
    @SuppressWarnings("deprecation")
    synchronized public void setBluetoothEnabled(boolean status)
    {
        try
        {
            if (mBluetoothAdapter == null)
                return;
            
            if (status)
            {
                // Enabling is only requested when the adapter is off and disabling only when it is
                // on, so repeated calls with the same status do nothing.
                if (mBluetoothAdapter.isEnabled())
                    return;
                
                Logger.d(TAG, 2, "Enabling BLUETOOTH");
                mBluetoothAdapter.enable();
            }
            else if (mBluetoothAdapter.isEnabled())
            {
                Logger.d(TAG, 2, "Disabling BLUETOOTH");
                mBluetoothAdapter.disable();
                return;
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /** Enable/disable measuring WIFI. */
    synchronized public void setWifiScanEnabled(boolean status)
    {
        Logger.d(TAG, 2, "Set wifi scan enabled: " + status);
        
        try
        {
            // The flag is stored before the null check so a call made before run() still takes
            // effect: run() registers the receiver when it finds this flag set.
            mWifiScanEnabled = status;
            
            if (mWifiManager == null)
                return;
            
            // The receiver is unregistered first so that enabling twice does not leave it
            // registered twice; the exception thrown for a receiver that was not registered is
            // swallowed.
            if (mWifiBroadcastReceiver != null)
            {
                try { mContext.unregisterReceiver(mWifiBroadcastReceiver); }
                catch (Throwable e) { /*DO NOTHING*/ }
            }
            
            if (mWifiScanEnabled)
            {
                // Registering for SCAN_RESULTS_AVAILABLE_ACTION routes each finished scan to
                // updateWifi through the receiver built in run().
                mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                
                // A scan starts at once instead of waiting for the loop; mWifiScanning and
                // mWifiTime mark it, so the loop waits up to WIFI_SCAN_TIMEOUT for its results
                // before starting another.
                if (isWifiEnabled())
                {
                    Logger.d(TAG, 3, "Start scanning WIFI");
                    mWifiTime = ObtebexSDK.currentTimeMillis();
                    mWifiScanning = true;
                    mWifiManager.startScan();
                }
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /** Enable/disable measuring Bluetooth. */
    synchronized public void setBluetoothScanEnabled(boolean status)
    {
        Logger.d(TAG, 2, "Set bluetooth scan enabled: " + status);
        
        try
        {
            // Whatever the status, any running LE scan is stopped here and the timer reset; with
            // the flag true, the loop in run() starts a new scan after BLUETOOTH_SLEEP_TIMEOUT
            // (0.5 s before Android N, 3 s from N on).
            mBluetoothScanEnabled = status;
            
            // Before run() has built the callback, or while Bluetooth is off, only the flag is
            // recorded.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mLeScanCallBack == null)
                return;
            
            Logger.d(TAG, 3, "Stop bluetooth scanning!");
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
            mBluetoothScanning = false;
            mBluetoothTime = ObtebexSDK.currentTimeMillis();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /** Enable/disable measuring GPS. */
    synchronized public void setGpsScanEnabled(boolean status)
    {
        if (mLocationManager == null || mLocationListener == null)
        {
            // Until run() has created the manager and listener, only this flag is recorded.
            mGpsScanEnabled = status;
            return;
        }
        
        // Once the manager exists, a call with the current status returns early, so a repeated
        // call does not request updates again for the same listener.
        if (mGpsScanEnabled == status)
            return;
        
        Logger.d(TAG, 2, "GPS scan enabled: " + status);
        
        try
        {
            if (status)
            {
                // Updates come from the GPS provider at most every 1000 ms with no distance
                // threshold; the listener ignores them and updateLocation polls
                // getLastKnownLocation instead. The flag changes only after the call succeeds, so
                // a failure keeps the previous state.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
                mGpsScanEnabled = true;
            }
            else
            {
                mLocationManager.removeUpdates(mLocationListener);
                mGpsScanEnabled = false;
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, "SetGpsScanEnabled: FAILED");
        }
    }
    
    /** Get all measurements starting from the given moment */
    synchronized public List<WScanResult> getScanResults(long startTime)
    {
        // Builds new WScanResult objects from each stored result whose time is at or after
        // startTime, so the caller works on its own objects outside this lock.
        List<WScanResult> L = new ArrayList<>();
        
        for (int i = 0; i < mScanResults.size(); i++)
        {
            WScanResult result = mScanResults.get(i);
            if (result.time >= startTime)
                L.add(new WScanResult(result));
        }
        
        return L;
    }
    
    /** Get size of scan results. */
    synchronized public int getScanResultsNumber()
    {
        // Counts only what the pruning in run() has kept, roughly the results of the last
        // STORAGE_TIMEOUT (10 s).
        return mScanResults.size();
    }
    
    /** Get last known Android Location. */
    public android.location.Location getLastLocation()
    {
        // Not synchronized; before run() sets mLocationManager the call throws and null is
        // returned, as it is when the permission is missing or no GPS fix is known.
        try
        {
            return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch (Throwable e)
        {
            return null;
        }
    }
    
    /** Set custom beacon map */
    synchronized public void setBeaconMap(Map<String,Beacon> beaconMap)
    {
        // The old entries are cleared first, so passing null or an empty map removes all custom
        // beacons; entries are copied so later changes to the caller's map itself don't reach this
        // one.
        mBeaconMap.clear();
        
        if (beaconMap != null)
        {
            for (Map.Entry<String,Beacon> entry: beaconMap.entrySet())
            {
                mBeaconMap.put(entry.getKey(), entry.getValue());
            }
        }
    }
    
    /** Add custom beacon generator. */
    synchronized public void addBeaconGenerator(String uuid, int major, int minor,
        int power, int timeout, int rssiMin, int rssiMax)
    {
        // A null or empty uuid, or a major or minor outside 0..65535, makes the call a silent
        // no-op.
        if (uuid == null || uuid.length() == 0 || major < 0 || major > 65535 || minor < 0 || minor > 65535)
            return;
        
        // Values are clamped instead of rejected: timeout is at least 100 ms, power and rssiMin
        // lie in -127..-1, and rssiMax lies between rssiMin and -1. For example rssiMin -150 and
        // rssiMax -200 both become -127, so every generated RSSI is -127.
        timeout = Math.max(timeout, 100);
        power   = Math.min(Math.max(power, -127), -1);
        rssiMin = Math.min(Math.max(rssiMin, -127), -1);
        rssiMax = Math.min(Math.max(rssiMax, rssiMin), -1);
        
        // The key has the same zero-padded (major,minor,uuid) form that parseBeaconData uses for
        // BSSID, e.g. major 1 and minor 2 give (00001,00002,uuid); adding again with the same key
        // replaces the generator and restarts its timer.
        String hash = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid);
        mBeaconGeneratorMap.put(hash, new BeaconGenerator(uuid, major, minor, power, timeout, rssiMin, rssiMax));
    }
    
    /** Remove custom beacon generator. */
    synchronized public void removeBeaconGenerator(String uuid, int major, int minor)
    {
        // The uuid must match the added one character for character, since the key is compared as
        // a string; no range check is done, so an unknown key is simply not found.
        String hash = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid);
        mBeaconGeneratorMap.remove(hash);
    }
    
    /** Remove all custom beacon generators. */
    synchronized public void removeBeaconGenerators()
    {
        mBeaconGeneratorMap.clear();
    }
    
    // MAIN THREAD METHOD:
    
    public void run()
    {
        // Gives this thread a Looper, which requestLocationUpdates with a listener and no Looper
        // argument needs on the calling thread; it is quit at the end of run().
        Looper.prepare();
        
        // Restore recent signals from persistent storage
        initRecentSignals();
        
        // All system objects are created under the lock, so the synchronized setters see either
        // null or fully built objects. Flags set before this point are applied here: GPS updates
        // are requested and the Wi‑Fi receiver registered when their flags are on.
        synchronized (this)
        {
            try
            {
                mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
                if (mLocationManager != null)
                {
                    try
                    {
                        // The listener only keeps GPS updates flowing; fixes are read through
                        // getLastKnownLocation in updateLocation.
                        mLocationListener = new LocationListener()
                        {
                            public void onLocationChanged(android.location.Location loc) { /* DO_NOTHING */ }
                            public void onProviderDisabled(String provider) { /* DO_NOTHING */ }
                            public void onProviderEnabled(String provider) { /* DO_NOTHING */ }
                            public void onStatusChanged(String provider, int status, Bundle extras) { /* DO_NOTHING */ }
                        };
                    }
                    catch (Throwable e)
                    {
                        Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
                        mLocationManager = null;
                        mLocationListener = null;
                    }
                    // Applies a setGpsScanEnabled(true) made before the manager existed; if the
                    // request fails the flag is cleared so the loop won't poll.
                    if (mGpsScanEnabled && mLocationManager != null)
                    {
                        try { mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener); }
                        catch (Throwable e) { mGpsScanEnabled = false; }
                    }
                }
                
                mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager != null)
                {
                    // Registered without a Handler, the receiver runs on the app's main thread,
                    // where updateWifi takes this object's lock.
                    mWifiBroadcastReceiver = new BroadcastReceiver()
                    {
                        public void onReceive(Context c, Intent intent)
                        {
                            try
                            {
                                updateWifi(mWifiManager.getScanResults());
                                mWifiScanning = false;
                            }
                            catch (Throwable e)
                            {
                                Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
                            }
                        }
                    };
                }
                
                // Applies a setWifiScanEnabled(true) made before the WifiManager existed; the
                // first scan is then started by the loop, since mWifiTime is still 0.
                if (mWifiScanEnabled && mWifiBroadcastReceiver != null)
                    mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                
                // Null on devices without Bluetooth, in which case no LE callback is built and the
                // loop never starts an LE scan.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null)
                {
                    try
                    {
                        mLeScanCallBack = new BluetoothAdapter.LeScanCallback()
                        {
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                            {
                                try
                                {
                                    // Runs on a thread chosen by the platform; updateBluetooth
                                    // decodes outside the lock and takes it only to store results.
                                    updateBluetooth(device.getName(), device.getAddress(), rssi, scanRecord);
                                }
                                catch (Throwable e)
                                {
                                    Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
                                }
                            }
                        };
                    }
                    catch (Throwable e)
                    {
                        mLeScanCallBack = null;
                        Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
                    }
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            }
        }
        
        // Each pass sleeps about 50 ms while any scan or generator is active and 1000 ms
        // otherwise; mStopFlag is checked only here, at the start of a pass.
        while (mStopFlag == false)
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            
            // Without location permission nothing is pruned, scanned, generated or posted; the
            // loop just rechecks every second.
            if (!ObtebexSDK.checkLocationPermission())
            {
                ObtebexSDK.sleep(1000);
                continue;
            }
            
            // Managing Wifi scanning:
            synchronized (this)
            {
                try
                {
                    // Clearing old scan_results
                    int pos = 0;
                    // Pruning removes only the leading run of expired results and stops at the
                    // first one younger than STORAGE_TIMEOUT (10 s): with timeNow 50000, a result
                    // at 39000 goes (49000 is not after 50000) while one at 41000 stays, with
                    // everything after it.
                    for (pos = 0; pos < mScanResults.size(); pos++)
                    {
                        WScanResult result = mScanResults.get(pos);
                        if (timeNow < result.time + STORAGE_TIMEOUT)
                            break;
                    }
                    if (pos > 0)
                        mScanResults.subList(0, pos).clear();
                    
                    // A scan starts when none is running and more than WIFI_SLEEP_TIMEOUT (1 s)
                    // has passed since the last start or result, or when one has run longer than
                    // WIFI_SCAN_TIMEOUT (10 s) without results and is started again. The system
                    // Wi‑Fi setting must be on and setWifiScanEnabled(true) must have been called.
                    if (isWifiEnabled() && mWifiScanEnabled && mWifiManager != null &&
                        ((!mWifiScanning && timeNow > mWifiTime + WIFI_SLEEP_TIMEOUT) ||
                        (mWifiScanning && timeNow > mWifiTime + WIFI_SCAN_TIMEOUT)))
                    {
                        Logger.d(TAG, 3, "Start scanning WIFI");
                        mWifiScanning = true;
                        mWifiTime = timeNow;
                        mWifiManager.startScan();
                    }
                    
                    // Managing Bluetooth scanning:
                    boolean bluetoothEnabled = isBluetoothEnabled();
                    Logger.d(TAG, 3, "Bluetooth state: enabled=" + bluetoothEnabled +
                        "; scanning=" + mBluetoothScanning + ", time=" + timeNow);
                    
                    // If Bluetooth is turned off during a scan, the scan is stopped and the flag
                    // cleared, so after Bluetooth returns scanning resumes with the usual pause.
                    if (!bluetoothEnabled && mLeScanCallBack != null && mBluetoothScanning)
                    {
                        Logger.d(TAG, 3, "Stop bluetooth scanning because bluetooth is disabled!");
                        mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                        mBluetoothScanning = false;
                        mBluetoothTime = timeNow;
                    }
                    
                    // Scanning alternates between BLUETOOTH_SCAN_TIMEOUT of scanning and
                    // BLUETOOTH_SLEEP_TIMEOUT of pause: 1.5 s and 0.5 s before Android N, 300 s
                    // and 3 s from N on; mBluetoothTime marks the last start or stop.
                    if (bluetoothEnabled && mBluetoothScanEnabled && mLeScanCallBack != null)
                    {
                        if (!mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SLEEP_TIMEOUT)
                        {
                            Logger.d(TAG, 3, "Start bluetooth scanning!");
                            mBluetoothAdapter.startLeScan(mLeScanCallBack);
                            mBluetoothScanning = true;
                            mBluetoothTime = timeNow;
                        }
                        else if (mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SCAN_TIMEOUT)
                        {
                            Logger.d(TAG, 3, "Stop bluetooth scanning!");
                            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                            mBluetoothScanning = false;
                            mBluetoothTime = timeNow;
                        }
                    }
                }
                catch (Throwable e)
                {
                    Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
                }
            }
            
            // Managing GPS detection:
            if (mGpsScanEnabled && mLocationManager != null)
            {
                // Polls the last known GPS fix on every pass; updateLocation skips a fix it has
                // already stored.
                updateLocation();
            }
            
            // Handling beacon generators:
            generateBeacons();
            
            // Posting beacons to broadcast receiver:
            postBeacons();
            
            // Sleeping a bit...
            int sleepTimeout = ((mBluetoothScanEnabled || mWifiScanEnabled || mBeaconGeneratorMap.size() > 0) ? 50 : 1000);
            // The short sleep keeps generator timing and the once-a-second beacon posting close to
            // schedule while anything is being measured.
            ObtebexSDK.sleep(sleepTimeout);
        }
        
        // Cleanup follows the flags: updates are removed and the receiver unregistered only if
        // their flags are still on, since a setter that turned them off has already released them.
        synchronized (this)
        {
            try
            {
                if (mLocationManager != null && mGpsScanEnabled)
                {
                    mLocationManager.removeUpdates(mLocationListener);
                }
                
                if (mWifiManager != null && mWifiScanEnabled)
                {
                    try { mContext.unregisterReceiver(mWifiBroadcastReceiver); }
                    catch (Throwable e) { /*DO NOTHING*/ }
                }
                
                if (mBluetoothAdapter != null && mLeScanCallBack != null)
                {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            }
        }
        
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
    
    // PRIVATE METHODS:
    
    private synchronized void updateLocation()
    {
        try
        {
            // Getting last known location
            android.location.Location location = getLastLocation();
            if (location == null)
                return;
            
            // A fix with the same time as the stored one is the same fix seen again, so
            // mLocationResults gets one entry per new fix.
            if (mLocation != null && mLocation.getTime() == location.getTime())
                return;
            
            // Copies are kept rather than the manager's object; mLocationResults holds the newest
            // 100, dropping the oldest from the front.
            mLocation = new android.location.Location(location);
            mLocationResults.add(new android.location.Location(location));
            if (mLocationResults.size() > 100)
                mLocationResults.remove(0);
            
            Logger.d(TAG, 3, "Update GPS: latitude=" + mLocation.getLatitude() / RADIAN +
                ", longitude=" + mLocation.getLongitude() / RADIAN + ", accuracy=" + mLocation.getAccuracy());
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /**
     * Called from the Wi‑Fi receiver with the system's latest results. Each access point that
     * passes the level, FilterAP and duplicate checks becomes a type-1 WScanResult stamped with
     * the current time and a recent-signal entry carrying the last GPS fix.
     */
    private synchronized void updateWifi(List<ScanResult> scanResults)
    {
        try
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            android.location.Location location = getLastLocation();
            
            // Clearing mWifiScanning and setting mWifiTime to the arrival time makes the loop wait
            // WIFI_SLEEP_TIMEOUT from now before the next scan.
            mWifiScanning = false;
            mWifiTime = timeNow;
            
            for (int i = 0; i < scanResults.size(); i++)
            {
                ScanResult res = scanResults.get(i);
                String bssid = res.BSSID.toUpperCase();
                // Only levels from -127 to -1 dBm are kept; 0, positive or lower readings are
                // dropped.
                if (res.level >= 0 || res.level < -127)
                    continue;
                
                // FILTER OUT AP:
                if (!FilterAP.filter(res.SSID.toUpperCase(), bssid))
                {
                    Logger.d(TAG, 3, "FILTERED OUT: SSID: " + res.SSID + "; BSSID: " + res.BSSID);
                    continue;
                }
                
                // Check if this is not a duplicate:
                ScanResult res0 = mWifiScanMap.get(bssid);
                // A result whose ScanResult timestamp is not newer than the one last stored for
                // the same upper-cased BSSID counts as already recorded and is skipped.
                if (res0 != null && res0.timestamp >= res.timestamp)
                {
                    Logger.d(TAG, 3, "DUPLICATING MEASUREMENT: SSID: " + res.SSID + "; BSSID: " + res.BSSID);
                    continue;
                }
                
                // Storing new wifi scan result:
                mWifiScanMap.put(bssid, res);
                // The time is the arrival time here, not the ScanResult timestamp, so pruning and
                // getScanResults compare it with the same clock as every other entry.
                mScanResults.add(new WScanResult(res.SSID, bssid, 1, res.level, 0, 0, res.frequency, 0.0f, timeNow));
                Logger.d(TAG, 3, "WIFI: bssid=" + bssid + "; ssid=" + res.SSID + "; rssi=" + res.level + "; time=" + ObtebexSDK.timeToString(timeNow));
                
                // Adding WIFI signal to recent measurements:
                String hash = ("WIFI:" + bssid.replace(":",""));
                // The key drops the colons, e.g. AA:BB:CC:DD:EE:FF becomes WIFI:AABBCCDDEEFF; the
                // data holds the SSID as hex, the last GPS latitude, longitude, altitude and
                // accuracy (all 0 without a fix) and the time in whole seconds, joined by colons.
                String data = String.format(Locale.ENGLISH, "%s:%.8f:%.8f:%.2f:%.2f:%d", Parser.stringToHex(res.SSID, (char)0),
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
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /**
     * Handles one LE advertisement. Records with iBeacon data become type-3 results and are
     * remembered by device address in mScanMap; later advertisements from that address without
     * iBeacon data are still recorded as that beacon with the new RSSI, and any other device
     * becomes a type-2 result under its address.
     */
    private void updateBluetooth(String name, String address, int rssi, byte[] scanRecord)
    {
        try
        {
            // An empty advertisement has nothing to decode and is ignored, as is any RSSI outside
            // -127..-1.
            if (scanRecord == null || scanRecord.length == 0)
                return;
            
            // Filter out bad bluetooth signals:
            if (rssi >= 0 || rssi < -127)
                return;
            
            if (name == null)
                name = "";
            
            // Upper-casing keeps mScanMap keys consistent for the same device.
            address = address.toUpperCase();
            long timeNow = ObtebexSDK.currentTimeMillis();
            // Decoding runs before the lock is taken, so the callback thread does not hold it
            // while parsing.
            WScanResult result = parseBeaconData(scanRecord, rssi);
            
            if (result != null)
            {
                result.time = timeNow;
                Logger.d(TAG, 3, "BEACON: bssid=" + result.BSSID + "; ssid=" + result.SSID +
                    "; rssi=" + rssi + "; dist=" + result.distance + "; time=" + ObtebexSDK.timeToString(result.time));
                synchronized (this)
                {
                    mScanResults.add(result);
                    // A separate object is remembered, so later edits to the list entry don't
                    // change the stored beacon data.
                    mScanMap.put(address, new WScanResult(result));
                }
            }
            else
            {
                Logger.d(TAG, 3, "BLE: bssid=" + address + "; rssi=" + rssi + "; time=" + ObtebexSDK.timeToString(timeNow));
                synchronized (this)
                {
                    if (mScanMap.containsKey(address))
                    {
                        // The copy keeps the beacon's BSSID, power and battery but takes the new
                        // time and RSSI, and the distance is recomputed from them.
                        result = new WScanResult(mScanMap.get(address));
                        result.time = timeNow;
                        result.level = rssi;
                        result.distance = calculateBeaconDistance(rssi, result.power);
                    }
                    else
                    {
                        // Type 2 is a plain BLE device keyed by its upper-cased address, with the
                        // advertised name or an empty string as SSID.
                        result = new WScanResult(name, address, 2, rssi, 0, 0, 0, 0.0f, timeNow);
                    }
                    
                    mScanResults.add(result);
                }
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /**
     * Walks the advertisement's length-prefixed structures and returns a type-3 result only when
     * an iBeacon structure was found and produced a 36-character UUID; name and battery come from
     * service-data structures when present. Any exception returns null.
     */
    private WScanResult parseBeaconData(byte[] scanRecord, int rssi)
    {
        try
        {
            if (scanRecord == null || scanRecord.length == 0)
                return null;
            
            int battery = 0;
            int power   = 0;
            int major   = 0;
            int minor   = 0;
            String ssid = "";
            String uuid = "";
            boolean ok  = false;
            int length  = 0;
            
            // Each structure starts with a length byte that counts the type byte and the data, so
            // the next one begins length + 1 bytes later. A zero length ends the record, and a
            // structure running past the end rejects the whole record, even if an iBeacon was
            // already found.
            for (int n = 0; n < scanRecord.length; n += length + 1)
            {
                // Decoding scan record:
                length = scanRecord[n] & 0xff;
                if (length == 0) break;
                if (n + length >= scanRecord.length) { ok = false; break; }
                // The type byte selects the decoder below; service data (type 0x16) is matched on
                // a 16-bit value read big-endian, while the manufacturer company identifier is
                // read little-endian.
                int id = scanRecord[n+1] & 0xff;
                
                // Manufacturer data (type 0xff) with at least 26 bytes and one of two company
                // identifiers. The UUID is 16 bytes from offset 6, written as 4-2-2-2-6 byte
                // groups with dashes; major and minor are big-endian, and the last byte is a
                // signed power, e.g. 0xC5 gives 197 - 256 = -59.
                if (id == 0xff && length >= 26 && (((scanRecord[n+2] & 0xff) + (scanRecord[n+3] & 0xff)*256) == 0x004C || ((scanRecord[n+2] & 0xff) + (scanRecord[n+3] & 0xff)*256) == 0x0059))
                {
                    // iBeacon found here
                    uuid  = uuid + Parser.byteArrayToHex(scanRecord, n+6, 4, '\0') + "-";
                    uuid  = uuid + Parser.byteArrayToHex(scanRecord, n+10, 2, '\0') + "-";
                    uuid  = uuid + Parser.byteArrayToHex(scanRecord, n+12, 2, '\0') + "-";
                    uuid  = uuid + Parser.byteArrayToHex(scanRecord, n+14, 2, '\0') + "-";
                    uuid  = uuid + Parser.byteArrayToHex(scanRecord, n+16, 6, '\0');
                    major = (scanRecord[n+22] & 0xff)*256 + (scanRecord[n+23] & 0xff);
                    minor = (scanRecord[n+24] & 0xff)*256 + (scanRecord[n+25] & 0xff);
                    power = (scanRecord[n+26] & 0xff) - 256;
                    ok = true;
                }
                else if (id == 0x16 && length >= 10 && ((scanRecord[n+2] & 0xff)*256 + (scanRecord[n+3] & 0xff)) == 0x0DD0)
                {
                    // Service data with name and battery level
                    ssid = new String(scanRecord, n+4, 4);
                    // Battery is a percent byte; anything over 100 is stored as 0.
                    battery = scanRecord[n+10] & 0xff;
                    if (battery > 100) battery = 0;
                }
                else if (id == 0x16 && length >= 13 && ((scanRecord[n+2] & 0xff)*256 + (scanRecord[n+3] & 0xff)) == 0x6AFE)
                {
                    // Service data with name and battery level
                    ssid = new String(scanRecord, n+9, 4);
                    // In this layout the battery byte sits at offset 8, before the 4-byte name at
                    // offset 9.
                    battery = scanRecord[n+8] & 0xff;
                    if (battery > 100) battery = 0;
                }
                else if (id == 0x16 && length >= 12 && ((scanRecord[n+2] & 0xff)*256 + (scanRecord[n+3] & 0xff)) == 0xD0D0)
                {
                    // Service data with battery level as raw value, scaled to percents
                    int minLevel = 0xFF;
                    int maxLevel = 0x1FF;
                    battery = ((scanRecord[n+11] & 0xff) + (scanRecord[n+12] & 0xff)*256);
                    // The raw little-endian value from offsets 11 and 12 maps linearly from
                    // 255..511 to 0..100 and is clamped: 384 gives (129 × 100) / 256 = 50 in
                    // integer arithmetic, and anything below 255 gives 0.
                    battery = ((battery-minLevel)*100)/(maxLevel-minLevel);
                    battery = Math.max(Math.min(battery, 100), 0);
                }
            }
            
            // Without an iBeacon structure there is no key to group the beacon by, so the caller
            // records the device as plain BLE.
            if (!ok || uuid.length() != 36)
                return null;
            
            WScanResult result = new WScanResult();
            result.type     = 3;
            // The same zero-padded (major,minor,uuid) key that generators use and postBeacons'
            // pattern matches, e.g. (00001,00002,xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx).
            result.BSSID    = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid);
            result.SSID     = ssid;
            result.level    = rssi;
            // A power outside -127..-1, such as a power byte of 0x00 giving -256, is stored as 0,
            // which calculateBeaconDistance replaces with DEFAULT_BEACON_POWER.
            result.power    = (power < 0 && power >= -127 ? power : 0);
            result.battery  = battery;
            result.distance = calculateBeaconDistance(rssi, result.power);
            return result;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            return null;
        }
    }
    
    /**
     * Computes 10^((power - rssi) / 20), with power 0 meaning unknown and replaced by -72. For
     * power -72, an RSSI of -72 gives 1 and -92 gives 10; each further 20 dB weaker multiplies the
     * result by ten.
     */
    private static float calculateBeaconDistance(int rssi, int power)
    {
        if (power == 0)
            power = DEFAULT_BEACON_POWER;
        
        return (float)Math.pow(10.0, (power - rssi) / 20.0);
    }
    
    // PRIVATE FIELDS:
    
    private Context mContext = null;
    
    /**
     * Set by terminate(); run() leaves its loop once it sees it.
     */
    private boolean mStopFlag = false;
    
    private LocationManager mLocationManager = null;
    
    private LocationListener mLocationListener = null;
    
    /**
     * The last fix stored by updateLocation; its time is used to skip repeated fixes.
     */
    private android.location.Location mLocation = null;
    
    /**
     * Before run() creates the manager this only records the request; afterwards it tracks whether
     * GPS updates are requested.
     */
    private boolean mGpsScanEnabled = false;
    
    private WifiManager mWifiManager = null;
    
    private BroadcastReceiver mWifiBroadcastReceiver = null;
    
    /**
     * Latest ScanResult per upper-cased BSSID, used only to drop results already recorded.
     */
    private Map<String,ScanResult> mWifiScanMap = new TreeMap<>();
    
    private boolean mWifiScanEnabled = false;
    
    /**
     * True from a scan's start until its results arrive; the loop starts a new one if results take
     * longer than WIFI_SCAN_TIMEOUT.
     */
    private boolean mWifiScanning = false;
    
    /**
     * Time of the last scan start or result arrival; both the pause and the scan timeout count
     * from it.
     */
    private long mWifiTime = 0;
    
    private BluetoothAdapter mBluetoothAdapter = null;
    
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
    
    private boolean mBluetoothScanEnabled = false;
    
    /**
     * True while an LE scan runs; the loop and setBluetoothScanEnabled clear it when they stop the
     * scan.
     */
    private boolean mBluetoothScanning = false;
    
    /**
     * Time of the last LE scan start or stop; the scan and pause durations count from it.
     */
    private long mBluetoothTime = 0;
    
    /**
     * Time-stamped results from Wi‑Fi, BLE and generators, shared by all threads under this
     * object's lock and pruned by run() to the last STORAGE_TIMEOUT.
     */
    private ArrayList<WScanResult> mScanResults = new ArrayList<>();
    
    /**
     * The newest 100 distinct GPS fixes.
     */
    private List<android.location.Location> mLocationResults = new ArrayList<>();
    
    /**
     * Last beacon result per device address, from real iBeacon records and from generators under
     * their derived address; used to recognise later advertisements of the same device.
     */
    private Map<String,WScanResult> mScanMap = new TreeMap<>();
    
    private Map<String,Beacon> mBeaconMap = new TreeMap<>();
    
    /** Beacon generator. */
    public static class BeaconGenerator
    {
        /**
         * Settings of one synthetic beacon; through addBeaconGenerator they arrive already
         * clamped.
         */
        public String uuid    = "";
        public int    major   = 0;
        public int    minor   = 0;
        public int    power   = 0;
        public int    timeout = 0;
        public int    rssiMin = 0;
        public int    rssiMax = 0;
        /**
         * The same key as in mBeaconGeneratorMap.
         */
        public String hash    = "";
        /**
         * Derived from hash in the constructor; used as the device address key in mScanMap.
         */
        public String address = "";
        /**
         * Earliest time of the next synthetic reading.
         */
        public long   nextTime = 0;
        
        BeaconGenerator() {}
        
        BeaconGenerator(String _uuid, int _major, int _minor,
            int _power, int _timeout, int _rssiMin, int _rssiMax)
        {
            uuid    = _uuid;
            major   = _major;
            minor   = _minor;
            power   = _power;
            timeout = _timeout;
            rssiMin = _rssiMin;
            rssiMax = _rssiMax;
            // The first reading is due one timeout after creation, not at once.
            nextTime = ObtebexSDK.currentTimeMillis() + timeout;
            hash = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid);
            try
            {
                // The address is the first 17 characters of the colon-separated hex MD5 of the
                // hash, so the same uuid, major and minor always give the same address; if the
                // digest fails the address stays empty.
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.update(hash.getBytes());
                address = Parser.byteArrayToHex(m.digest(), ':').substring(0, 17);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
            }
        }
    }
    
    /**
     * Generators keyed by their (major,minor,uuid) string; a non-empty map keeps the loop on its
     * 50 ms sleep.
     */
    private Map<String,BeaconGenerator> mBeaconGeneratorMap = new TreeMap<>();
    
    // POSTING BEACONS TO BROADCASTER:
    
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Fa-f]{8}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{12})\\)");
    
    /**
     * Start of the next collection window; it also limits posting to about once per second.
     */
    private long mPostBeaconsTime = 0;
    
    /**
     * Collects beacon results (type 3) since the previous post, groups them by BSSID, and for each
     * group records a recent signal and broadcasts com.obtebex.naviginesdk.BEACON_DETECTED with
     * the averaged RSSI and distance. Real and generated results with the same key are averaged
     * together.
     */
    private void postBeacons()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        // With mPostBeaconsTime at 0 the first call posts everything in the list; later calls wait
        // until just over 1000 ms after the previous call.
        if (timeNow < mPostBeaconsTime + 1000) return;
        List<WScanResult> scanResults = getScanResults(mPostBeaconsTime);
        // The next window starts one millisecond after this call's time, so results already
        // collected here are not posted twice.
        mPostBeaconsTime = timeNow + 1;
        
        Map<String,List<WScanResult>> beaconMap = new TreeMap<>();
        
        // Preparing beacon map
        for (int i = 0; i < scanResults.size(); i++)
        {
            WScanResult result = scanResults.get(i);
            if (result.type != 3)
                continue;
            if (!beaconMap.containsKey(result.BSSID))
                beaconMap.put(result.BSSID, new ArrayList<WScanResult>());
            beaconMap.get(result.BSSID).add(result);
        }
        
        // Looping over beacon map:
        for (Map.Entry<String,List<WScanResult>> entry: beaconMap.entrySet())
        {
            String bssid = entry.getKey();
            List<WScanResult> results = entry.getValue();
            
            // Try matching incoming beacon to BEACON pattern:
            Matcher m = mBeaconPattern.matcher(bssid);
            // Keys not of the (digits,digits,UUID) form are skipped; parseBeaconData and
            // generateBeacons both produce matching keys.
            if (!m.find()) continue;
            
            try
            {
                // parseInt drops the padding zeros, so the broadcast and the recent-signal key
                // carry plain numbers, e.g. 00001 becomes 1.
                String uuid = m.group(3);
                int major = Integer.parseInt(m.group(1));
                int minor = Integer.parseInt(m.group(2));
                
                int power = 0;
                int battery = 0;
                float rssi = 0.0f;
                float dist = 0.0f;
                
                // RSSI and distance are arithmetic means over the window; power and battery come
                // from the last result. RSSIs -70 and -80 with distances 1 and 10 give -75 and
                // 5.5, a mean of distances rather than the distance of the mean RSSI.
                for (int i = 0; i < results.size(); i++)
                {
                    dist += results.get(i).distance;
                    rssi += results.get(i).level;
                    power = results.get(i).power;
                    battery = results.get(i).battery;
                }
                
                dist /= Math.max(results.size(), 1);
                rssi /= Math.max(results.size(), 1);
                
                Logger.d(TAG, 3, "Post BEACON: major=" + major + "; minor=" + minor +
                    "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist + "; power=" + power +
                    "; battery=" + battery);
                
                // Adding beacon signal to recent measurements:
                android.location.Location location = getLastLocation();
                // The key reads e.g. BEACON:1:2:uuid; the data holds power, battery, the last GPS
                // latitude, longitude, altitude and accuracy (0 without a fix) and the time in
                // seconds, colon-separated.
                String hash = String.format(Locale.ENGLISH, "BEACON:%d:%d:%s", major, minor, uuid);
                String data = String.format(Locale.ENGLISH, "%d:%d:%.8f:%.8f:%.2f:%.2f:%d", power, battery,
                    (location == null ? 0.0 : location.getLatitude()),
                    (location == null ? 0.0 : location.getLongitude()),
                    (location == null ? 0.0 : location.getAltitude()),
                    (location == null ? 0.0f : location.getAccuracy()),
                    timeNow / 1000);
                addRecentSignal(hash, data);
                
                // Receivers get major, minor and uuid from the key, RSSI and distance as float
                // means, and power and battery as ints.
                Intent intent = new Intent("com.obtebex.naviginesdk.BEACON_DETECTED");
                intent.putExtra("beacon_major", major);
                intent.putExtra("beacon_minor", minor);
                intent.putExtra("beacon_uuid", uuid);
                intent.putExtra("beacon_rssi", rssi);
                intent.putExtra("beacon_power", power);
                intent.putExtra("beacon_battery", battery);
                intent.putExtra("beacon_distance", dist);
                mContext.sendBroadcast(intent);
            }
            catch (Throwable e)
            {
                // DO_NOTHING
            }
        }
    }
    
    // Recent signals:
    private TreeMap<String,String> mSignalMap = new TreeMap<>();
    
    /**
     * Timestamps of added signals as 13-digit strings, capped at RECENT_SIGNALS_LIMIT; its
     * smallest entry is the cutoff syncRecentSignals uses to drop old entries from mSignalMap,
     * whose values read hash64:data64:timestamp.
     */
    private TreeSet<String> mSignalTimes = new TreeSet<>();
    
    /**
     * Time of the last write to SharedPreferences; starting at 0 makes the first added signal
     * trigger a write.
     */
    private long mSignalSyncTime = 0;
    
    /**
     * Stores or replaces the entry for a hash, so only the newest data per signal is kept, and
     * writes the map to SharedPreferences at most once per STORAGE_TIMEOUT.
     */
    private synchronized void addRecentSignal(String hash, String data)
    {
        try
        {
            // Time now (in milliseconds)
            long timeNow = ObtebexSDK.currentTimeMillis();
            
            // Timestamp as string (for TreeSet)
            String timeStamp = String.format(Locale.ENGLISH, "%013d", timeNow);
            
            // Store new signal item in signal map:
            String hash64 = Base64.encodeToString(hash.getBytes(), Base64.NO_WRAP);
            // Both parts use Base64 with NO_WRAP, whose alphabet has no colon, so the stored value
            // always splits into exactly three parts on ':'.
            String data64 = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
            // Padding the time to 13 digits makes string order match numeric order, e.g. 1000 ms
            // becomes 0000000001000.
            mSignalMap.put(hash64, hash64 + ":" + data64 + ":" + timeStamp);
            // A replaced entry leaves its old timestamp in mSignalTimes; signals added in the same
            // millisecond share one timestamp.
            mSignalTimes.add(timeStamp);
            
            // Limit size of TreeSet by 300 items:
            if (mSignalTimes.size() > RECENT_SIGNALS_LIMIT)
            {
                // Dropping the smallest timestamp raises the cutoff; map entries older than it are
                // removed only at the next sync.
                mSignalTimes.pollFirst();
            }
            
            // Synchronize signal map with persistent storage:
            if (Math.abs(timeNow - mSignalSyncTime) > STORAGE_TIMEOUT)
            {
                // Because of Math.abs, a clock moved back by more than 10 s also triggers a write.
                mSignalSyncTime = timeNow;
                syncRecentSignals();
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
        }
    }
    
    /**
     * Restores mSignalMap and mSignalTimes from SharedPreferences at the start of run(), before
     * any new signal is added. Strings that don't split into three parts are skipped, and the
     * timestamp set is capped as in addRecentSignal, so the oldest drop out whatever order the
     * stored set is read in.
     */
    private synchronized void initRecentSignals()
    {
        SharedPreferences settings = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage.recentSignals", 0);
        Set<String> signalSet = settings.getStringSet("recent_signals", null);
        if (signalSet != null)
        {
            for (String s: signalSet)
            {
                String[] parts = s.split(":");
                if (parts.length != 3) continue;
                mSignalMap.put(parts[0], s);
                mSignalTimes.add(parts[2]);
                if (mSignalTimes.size() > RECENT_SIGNALS_LIMIT)
                {
                    mSignalTimes.pollFirst();
                }
            }
        }
    }
    
    /**
     * Drops every map entry older than the smallest kept timestamp and stores the rest as a string
     * set; commit() writes synchronously while the lock is held. It is only called right after
     * addRecentSignal added a timestamp, so first() has an element.
     */
    private synchronized void syncRecentSignals()
    {
        // Get first (least) timestamp:
        String timeStamp = mSignalTimes.first();
        
        TreeSet<String> signalSet = new TreeSet<>();
        
        Iterator<Map.Entry<String, String>> it = mSignalMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            try
            {
                String[] parts = entry.getValue().split(":");
                // Entries that don't split into three parts are removed as well.
                if (parts.length == 3 && parts[2].compareTo(timeStamp) >= 0)
                {
                    signalSet.add(entry.getValue());
                }
                else
                {
                    it.remove();
                }
            }
            catch (Throwable e)
            {
                // DO NOTHING
            }
        }
        
        // Finally, store new signal set to SharedPreferences
        SharedPreferences settings = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage.recentSignals", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("recent_signals", signalSet);
        editor.commit();
    }
    
    /**
     * Returns decoded hash-to-data pairs for every stored signal, e.g. WIFI:AABBCCDDEEFF to its
     * SSID, position and time string; decoding uses the default charset, as getBytes() did when
     * encoding.
     */
    public synchronized Map<String, String> getRecentSignals()
    {
        Map<String, String> signalMap = new TreeMap<>();
        for (Map.Entry<String, String> entry : mSignalMap.entrySet())
        {
            String[] parts = entry.getValue().split(":");
            if (parts.length == 3)
            {
                String hash = new String(Base64.decode(parts[0], Base64.NO_WRAP));
                String data = new String(Base64.decode(parts[1], Base64.NO_WRAP));
                signalMap.put(hash, data);
            }
        }
        return signalMap;
    }
    
    /**
     * Keeps only entries stamped within the last nsecs seconds, compared as 13-digit strings;
     * nsecs * 1000L is computed in long, so a value such as 3,000,000 s does not overflow int.
     * Zero or a negative nsecs keeps only entries stamped now or later.
     */
    public synchronized Map<String, String> getRecentSignals(int nsecs)
    {
        String timeStamp = String.format(Locale.ENGLISH, "%013d", ObtebexSDK.currentTimeMillis() - nsecs * 1000L);
        
        Map<String, String> signalMap = new TreeMap<>();
        
        for (Map.Entry<String, String> entry : mSignalMap.entrySet())
        {
            String[] parts = entry.getValue().split(":");
            if (parts.length == 3 && parts[2].compareTo(timeStamp) >= 0)
            {
                String hash = new String(Base64.decode(parts[0], Base64.NO_WRAP));
                String data = new String(Base64.decode(parts[1], Base64.NO_WRAP));
                signalMap.put(hash, data);
            }
        }
        
        return signalMap;
    }
    
    /**
     * Shared by all instances; supplies generator RSSI values and timing jitter.
     */
    private static Random mRandom = new Random();
    
    /**
     * Called once per loop pass under the lock. Each generator whose time has come adds one
     * synthetic beacon result marked real = false and is rescheduled.
     */
    private synchronized void generateBeacons()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        
        for (Map.Entry<String, BeaconGenerator> entry : mBeaconGeneratorMap.entrySet())
        {
            BeaconGenerator G = entry.getValue();
            if (timeNow < G.nextTime)
                continue;
            
            // RSSI is uniform over rssiMin..rssiMax inclusive, e.g. -80..-70 gives one of 11
            // values; the clamping in addBeaconGenerator keeps rssiMax at or above rssiMin, so the
            // bound passed to nextInt is positive.
            int rssi = G.rssiMin + mRandom.nextInt(G.rssiMax - G.rssiMin + 1);
            // The next reading is due timeout plus 0..99 ms of jitter later, so a 1000 ms timeout
            // fires every 1000 to 1099 ms, plus up to one loop pass.
            G.nextTime = timeNow + G.timeout + mRandom.nextInt(100);
            
            WScanResult result = new WScanResult();
            result.type     = 3;
            result.BSSID    = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", G.major, G.minor, G.uuid);
            result.level    = rssi;
            result.power    = (G.power < 0 && G.power >= -127 ? G.power : 0);
            result.battery  = 0;
            // For generators added through addBeaconGenerator the power is already in -127..-1, so
            // the distance never falls back to DEFAULT_BEACON_POWER.
            result.distance = calculateBeaconDistance(rssi, G.power);
            result.time     = timeNow;
            result.real     = false;
            
            mScanResults.add(result);
            // Stored under the generator's derived address, so mScanMap holds it like a real
            // beacon seen from that address.
            mScanMap.put(G.address, new WScanResult(result));
        }
    }
}
