/*
 * Runs a background thread that repeatedly scans Wi-Fi, Bluetooth LE and GPS and turns each
 * reading into a time-stamped WScanResult held in one shared list. Platform callbacks and the
 * provide methods feed updateWifi and updateBluetooth, which parse beacon and Eddystone
 * advertisements, merge them with caches filled from loaded locations, and append results. run()
 * starts and stops scans on timers, prunes results older than STORAGE_TIMEOUT, emits emulated
 * beacon readings and, once per second, averages beacon and Eddystone readings per device. Those
 * averages and each Wi-Fi reading are also kept as Base64 recent signals and mirrored to
 * SharedPreferences. Most shared state is touched inside blocks synchronized on the instance, and
 * getScanResults and getRecentSignals return copies built under that lock.
 */
package com.obtebex.naviginesdk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Class that incapsulates scanning of WiFi and Bluetooth devices, as long as GPS location.
 */
public class MeasureThread extends Thread
{
    public static final String TAG  = "OBTEBEX_SDK.MeasureThread";
    
    // Constant values
    public static final int    STORAGE_TIMEOUT         = 10000;                     // in milliseconds
    /**
     * Wi-Fi timers used by run(): a scan still unanswered after WIFI_SCAN_TIMEOUT is restarted,
     * and a new scan waits WIFI_SLEEP_TIMEOUT after results arrive; on API 28 and above both are
     * 30 s.
     */
    public static final int    WIFI_SCAN_TIMEOUT       = (Build.VERSION.SDK_INT < 28 ? 10000 : 30000);    // in milliseconds
    public static final int    WIFI_SLEEP_TIMEOUT      = (Build.VERSION.SDK_INT < 28 ?  1000 : 30000);    // in milliseconds
    /**
     * run() stops an active BLE scan once BLUETOOTH_SCAN_TIMEOUT has passed since it started, so
     * on API 24 and above one scan lasts 300 s before a pause.
     */
    public static final int    BLUETOOTH_SCAN_TIMEOUT  = (Build.VERSION.SDK_INT < 24 ?  1500 : 300000);   // in milliseconds (1.5 s for API < 24, else 300 s)
    /**
     * Pause between a BLE scan stop and the next start, measured from mBluetoothTime.
     */
    public static final int    BLUETOOTH_SLEEP_TIMEOUT = 500;                       // in milliseconds
    public static final int    RECENT_BEACONS_LIMIT    = 300;                       // number of remembered beacons
    /**
     * Cap on distinct timestamps kept in mSignalTimes; syncRecentSignals drops every signal older
     * than the oldest kept timestamp, which is what bounds mSignalMap.
     */
    public static final int    RECENT_SIGNALS_LIMIT    = 300;                       // number of remembered signals
    /**
     * Assumed power in dBm when a beacon reports none; calculateBeaconDistance substitutes it for
     * a power of 0.
     */
    public static final int    DEFAULT_BEACON_POWER    = (-72);                     // used when the beacon power is unknown
    /**
     * Degrees per radian, about 57.3.
     */
    public static final float  RADIAN                  = (180.0f / (float)Math.PI);
    
    /**
     * Beacon measurement generator (emulator).
     */
    public static class BeaconGenerator
    {
        public String  uuid      = "";
        public int     major     = 0;
        public int     minor     = 0;
        public int     power     = 0;
        /**
         * Milliseconds between emulated readings; generateBeacons adds 0 to 99 ms of random jitter
         * on top of it.
         */
        public int     timeout   = 0;
        /**
         * Inclusive RSSI range from which each emulated reading is drawn uniformly;
         * addBeaconGenerator clamps it so rssiMin is never above rssiMax.
         */
        public int     rssiMin   = 0;
        public int     rssiMax   = 0;
        /**
         * Beacon key built from major, minor and UUID by Beacon.buildBSSID, the same key format
         * real beacon readings carry, so emulated and real readings group together in postBeacons.
         */
        public String  hash      = "";
        public String  address   = "";
        /**
         * Earliest time of the next emulated reading; the constructor sets it one timeout ahead,
         * so a new generator does not fire at once.
         */
        public long    nextTime  = 0;
        
        BeaconGenerator()
        {
        }
        
        /**
         * Stores values already clamped by addBeaconGenerator and derives a pseudo hardware
         * address: the MD5 digest of the beacon key is rendered as colon-separated hex and cut to
         * 17 characters, which is six bytes in the form XX:XX:XX:XX:XX:XX.
         */
        BeaconGenerator(String _uuid, int _major, int _minor, int _power, int _timeout, int _rssiMin, int _rssiMax)
        {
            uuid      = _uuid;
            major     = _major;
            minor     = _minor;
            power     = _power;
            timeout   = _timeout;
            rssiMin   = _rssiMin;
            rssiMax   = _rssiMax;
            nextTime  = ObtebexSDK.currentTimeMillis() + timeout;
            hash      = Beacon.buildBSSID(major, minor, uuid);
            
            try
            {
                // If the digest fails, address stays empty and the failure is only logged; the
                // other fields are already set.
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(hash.getBytes());
                address = Parser.byteArrayToHex(digest.digest(), ':').substring(0, 17);
            }
            catch (Throwable t)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(t));
            }
        }
    };
    
    private Context                     mContext      = null;       ///< Android context
    private LocationManager             mLocationManager = null;    ///< LocationManager
    private LocationListener            mLocationListener = null;   ///< LocationListener
    private android.location.Location   mLocation      = null;
    private boolean                     mGpsScanEnabled       = false;
    private WifiManager                 mWifiManager          = null;     ///< WiFi manager
    private BroadcastReceiver           mWifiBroadcastReceiver = null;    ///< WiFi broadcast receiver
    private BroadcastReceiver           mRttBroadcastReceiver = null;     ///< RTT broadcast receiver
    /**
     * Last accepted ScanResult per upper-case BSSID; updateWifi compares timestamps against it to
     * drop results repeated from an earlier scan.
     */
    private Map<String, ScanResult>     mWifiScanMap          = new TreeMap<String, ScanResult>();
    private boolean                     mWifiScanEnabled      = false;
    /**
     * True from a successful startScan until updateWifi receives results; together with mWifiTime
     * it selects which Wi-Fi timer run() applies.
     */
    private boolean                     mWifiScanning         = false;    ///< Status of current WIFI scanning
    /**
     * Time of the last successful scan start or of the last result delivery.
     */
    private long                        mWifiTime             = 0;        ///< Time of WIFI state set
    private BluetoothAdapter.LeScanCallback mLeScanCallBack   = null;     ///< Bluetooth scan callback    
    private ScanCallback                mEddyScanCallBack     = null;     ///< Bluetooth Eddystone scan callback
    private BluetoothLeScanner          mBluetoothLeScanner   = null;
    private BluetoothAdapter            mBluetoothAdapter     = null;
    private ScanSettings                mScanSettings         = null;
    /**
     * On API 26 and above BLE results are delivered as broadcasts through this intent instead of
     * mLeScanCallBack; prepareBluetoothScanning creates it.
     */
    private PendingIntent               mPendingIntent        = null;
    private boolean                     mBluetoothScanEnabled = false;
    private boolean                     mBluetoothScanning    = false;    ///< Status of current bluetooth scanning
    /**
     * Time of the last BLE scan start or stop, used for both the scan length and the pause in
     * run().
     */
    private long                        mBluetoothTime        = 0;
    /**
     * Only consulted on the API 26 PendingIntent path, which then passes mScanFilters to the
     * scanner instead of scanning unfiltered.
     */
    private boolean                     mScanFiltersEnabled   = false;    ///< Use Bluetooth scan filters
    private ArrayList<ScanFilter>       mScanFilters          = new ArrayList<ScanFilter>(); ///< Bluetooth scan filters
    private ArrayList<ScanFilter>       mEddyFilters          = new ArrayList<ScanFilter>(); ///< Bluetooth Eddystone filters
    
    // Scan results and beacon caches
    private ArrayList<WScanResult>      mScanResults          = new ArrayList<WScanResult>();
    /**
     * Beacon caches by advertiser address, by beacon name and by BSSID key. The name and BSSID
     * maps are filled by onLocationLoaded; the address map remembers which beacon last resolved
     * for a device, so later packets without identity still resolve.
     */
    private Map<String, Beacon>         mBeaconAddrMap        = new HashMap<String, Beacon>();
    private Map<String, Beacon>         mBeaconNameMap        = new HashMap<String, Beacon>();
    private Map<String, Beacon>         mBeaconBssidMap       = new HashMap<String, Beacon>();
    /**
     * Eddystone state per device address, merging UID frames, which carry identity and power, with
     * TLM frames, which carry battery and arrive in separate packets.
     */
    private Map<String, Eddystone>      mEddystoneAddrMap     = new HashMap<String, Eddystone>();

    // Beacon measurements generators
    private Map<String, BeaconGenerator> mBeaconGeneratorMap = new TreeMap<String, BeaconGenerator>();
    
    // Parse Beacon data
    private static Beacon parseBeaconData(byte[] data) {
        // Walks the record as length-prefixed structures: byte n holds the length L of type plus
        // payload, byte n+1 the type, and the next structure starts at n+L+1. A zero length ends
        // the walk; a structure running past the end makes the whole record invalid. A beacon is
        // returned only when a UUID or a name was found; any exception also yields null.
        try {
            if (data == null || data.length == 0) return null;
            String uuid = "";
            String name = "";
            int major = 0;
            int minor = 0;
            int power = 0;
            int battery = 0;
            
            for (int n = 0; n < data.length; ) {
                int len = ((int)data[n]) & 0xff;
                if (len == 0) break;
                // Example: with 30 bytes, a structure at n=3 with L=27 would end at index 30, so
                // 3+27>=30 rejects the record.
                if (n + len >= data.length) return null;
                int type = ((int)data[n + 1]) & 0xff;
                switch (type) {
                    case 0x16: // Service Data - 16-bit UUID
                        if (len < 10) break;
                        
                        // Service id is read big-endian from the two bytes after the type; each
                        // known id places name and battery at different offsets, and unknown ids
                        // contribute nothing.
                        int serviceUuid = (((int)data[n + 2]) & 0xff) * 256
                                        + (((int)data[n + 3]) & 0xff);
                        switch (serviceUuid) {
                            case 0x0dd0:
                                if (len >= 10) {
                                    // Four payload bytes become the name; a battery byte above 100
                                    // is treated as unknown and stored as 0.
                                    name = new String(data, n + 4, 4);
                                    battery = ((int)data[n + 10]) & 0xff;
                                    if (battery > 100) battery = 0;
                                }
                                break;
                            case 0x6afe:
                                if (len >= 13) {
                                    // Name runs from n+10 to the end of the structure, L-9 bytes,
                                    // because the structure's last byte is at n+L.
                                    name = new String(data, n + 10, len - 9);
                                    battery = ((int)data[n + 8]) & 0xff;
                                    if (battery > 100) battery = 0;
                                }
                                break;
                            case 0xd0d0:
                                if (len >= 12) {
                                    final int minLevel = 0xff;
                                    final int maxLevel = 0x1ff;
                                    // Battery is a little-endian 16-bit level mapped linearly from
                                    // 255..511 onto 0..100 and clamped; e.g. raw 383 gives
                                    // (383-255)*100/256 = 50, and raw 600 gives 134, clamped to
                                    // 100.
                                    battery = (((int)data[n + 11]) & 0xff)
                                            + (((int)data[n + 12]) & 0xff) * 256;
                                    battery = (battery - minLevel) * 100 / (maxLevel - minLevel);
                                    battery = Math.max(Math.min(battery, 100), 0);
                                }
                                break;
                        }
                        break;
                    case 0xff: // Manufacturer Data
                        if (len < 26) break;
                        
                        // Manufacturer id is read little-endian; a structure from any other
                        // manufacturer is skipped and the walk continues.
                        int manufacturer = (((int)data[n + 2]) & 0xff)
                                         + (((int)data[n + 3]) & 0xff) * 256;
                        if (manufacturer != 0x4c &&
                            manufacturer != 0x59) break; // only manufacturer ids 0x4c and 0x59
                        // UUID is the 16 bytes starting at n+6, formatted 8-4-4-4-12 in hex; major
                        // and minor follow as big-endian 16-bit values.
                        uuid += Parser.byteArrayToHex(data, n + 6, 4, '\0')
                             + "-" + Parser.byteArrayToHex(data, n + 10, 2, '\0')
                             + "-" + Parser.byteArrayToHex(data, n + 12, 2, '\0')
                             + "-" + Parser.byteArrayToHex(data, n + 14, 2, '\0')
                             + "-" + Parser.byteArrayToHex(data, n + 16, 6, '\0');
                        major = (((int)data[n + 22]) & 0xff) * 256
                              + (((int)data[n + 23]) & 0xff);
                        minor = (((int)data[n + 24]) & 0xff) * 256
                              + (((int)data[n + 25]) & 0xff);
                        // Power byte read as a negative value: e.g. 0xC5 (197) becomes -59. Index
                        // n+26 stays in range because L is at least 26 and n+L was checked against
                        // the array length.
                        power = (((int)data[n + 26]) & 0xff) - 256;
                        break;
                }
                n += len + 1;
            }
            
            if (uuid.length() != 0 || name.length() != 0) {
                Beacon beacon = new Beacon();
                beacon.major   = major;
                beacon.minor   = minor;
                beacon.uuid    = uuid;
                beacon.name    = name;
                // Only -127..-1 dBm is kept as power; anything else becomes 0, meaning unknown.
                beacon.power   = (power < 0 && power >= -127 ? power : 0);
                beacon.battery = battery;
                return beacon;
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
        
        return null;
    }
    
    // Parse Eddystone data
    private static Eddystone parseEddystoneData(byte[] data) {
        // Looks for the first service-data structure with id 0xaafe and decodes only that frame.
        // Unlike parseBeaconData, a zero length returns null, and a record that ends without such
        // a structure yields an Eddystone with empty identifiers and zero fields.
        try {
            if (data == null || data.length == 0) return null;
            String namespaceId = "";
            String instanceId  = "";
            int power       = 0;
            int temperature = 0;
            int battery     = 0;
            
            for (int n = 0; n < data.length; ) {
                int len = ((int)data[n]) & 0xff;
                if (len == 0) return null;
                if (n + len >= data.length) return null;
                int type = ((int)data[n + 1]) & 0xff;
                int serviceUuid = (((int)data[n + 2]) & 0xff) * 256
                                + (((int)data[n + 3]) & 0xff);
                // Service Data - Eddystone
                if (type != 0x16 || serviceUuid != 0xaafe) {
                    n += len + 1;
                    continue;
                }
                
                // Frame type byte: 0x00 is decoded as a UID frame, 0x20 as a TLM frame, and any
                // other type rejects the whole record.
                byte serviceType = data[n + 4];
                
                switch (serviceType) {
                    case 0x00: // Eddystone UID packet
                        if (len < 18) return null; // wrong data length
                        // Power byte read as a negative value, then a 10-byte namespace and a
                        // 6-byte instance, both as hex strings.
                        power = (((int)data[n + 5]) & 0xff) - 256;
                        namespaceId = Parser.byteArrayToHex(data, n + 6, 10, '\0');
                        instanceId = Parser.byteArrayToHex(data, n + 16, 6, '\0');
                        break;
                    case 0x20: // Eddystone TLM packet
                        if (len < 6) return null; // wrong data length
                        if (data[n + 5] != (byte)0x00) return null; // wrong version (we support only version 0 for now)
                        // Battery is big-endian 16-bit; temperature keeps the sign of its high
                        // byte, e.g. bytes 0xFF, 0x80 give -256 + 128 = -128.
                        battery = (((int)data[n + 6]) & 0xff) * 256
                                + (((int)data[n + 7]) & 0xff);
                        temperature = ((int)data[n + 8]) * 256
                                    + (((int)data[n + 9]) & 0xff);
                        break;
                    default:
                        return null;
                }
                break;
            }
            
            Eddystone eddystone = new Eddystone();
            eddystone.namespaceId = namespaceId;
            eddystone.instanceId  = instanceId;
            // A nonzero power in range is shifted down by 41, e.g. -18 becomes -59; otherwise
            // power stays 0, which calculateBeaconDistance treats as unknown.
            eddystone.power       = (power != 0 && power < 20 && power >= -100 ? power - 41 : 0);
            eddystone.battery     = battery;
            eddystone.temperature = temperature;
            return eddystone;
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
        
        return null;
    }
    
    // Calculates beacon distance
    private static float calculateBeaconDistance(int rssi, int power) {
        // Distance grows tenfold for every 20 dB by which rssi falls below power. Example: power 0
        // becomes -72, and rssi -82 gives 10^(10/20), about 3.16; rssi equal to power gives 1.
        if (power == 0) power = DEFAULT_BEACON_POWER; // default value when the power is unknown
        return (float)Math.pow(10.0, (power - rssi) / (20.0));
    }
    
    /**
     * This method is called when location data is updated and measurement thread will update
     * information about iBeacons.
     * @param loc Location data
     */
    synchronized void onLocationLoaded(Location loc)
    {
        // Puts a new Beacon built from each non-null beacon of every sublocation into the name and
        // BSSID caches; a later beacon with the same name or BSSID replaces an earlier one.
        List<SubLocation> subLocations = loc.subLocations;
        for (int i = 0; i < subLocations.size(); ++i)
        {
            List<Beacon> beacons = subLocations.get(i).beacons;
            for (int j = 0; j < beacons.size(); ++j)
            {
                Beacon b = beacons.get(j);
                if (b != null)
                {
                    Beacon beacon = new Beacon(b);
                    mBeaconNameMap.put(beacon.name, beacon);
                    mBeaconBssidMap.put(beacon.getBSSID(), beacon);
                }
            }
        }
    }
    
    /**
     * This method is called when current location is canceled
     */
    synchronized void onLocationCancelled()
    {
        // Only the three beacon caches are cleared; Eddystone state, generators, scan results and
        // recent signals remain.
        mBeaconAddrMap.clear();
        mBeaconBssidMap.clear();
        mBeaconNameMap.clear();
    }
    
    /**
     * Constructor.
     * Stores the context and starts the measurement thread.
     * @param context Android context instance
     */
    public MeasureThread(Context context)
    {
        // The thread starts itself here. Field initializers have all run before this body, and
        // mContext is set before start, which run() needs at once.
        setName("MeasureThread");
        
        // Set Android context
        mContext = context;
        super.start();
    }
    
    /**
     * Get status of WiFi module.
     * @return <b>true</b> if WiFi is currently enabled and <b>false</b> otherwise
     */
    public boolean isWifiEnabled()
    {
        try {
            // Reads the global setting, which works before mWifiManager exists. The values 1 and 2
            // count as enabled.
            final int wifiOn = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.WIFI_ON, 0);
            return wifiOn == 1 || wifiOn == 2;
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
            return false;
        }
    }
    
    /**
     * Get status of Mobile Network.
     * @return <b>true</b> if Mobile Network is currently enabled and <b>false</b> otherwise
     */
    public boolean isMobileNetworkEnabled()
    {
        try {
            // Calls the non-public getMobileDataEnabled of the connectivity manager's runtime
            // class through reflection; any failure, including a missing method, returns false.
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean)method.invoke(cm);
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
            return false;
        }
    }
    
    /**
     * Get status of Bluetooth module.
     * @return <b>true</b> if Bluetooth is currently enabled and <b>false</b> otherwise
     */
    public boolean isBluetoothEnabled()
    {
        try {
            // Read into a local so all checks use one adapter reference; enabled also requires the
            // adapter to report STATE_ON.
            BluetoothAdapter bluetoothAdapter = mBluetoothAdapter;
            return (bluetoothAdapter != null &&
                    bluetoothAdapter.isEnabled() &&
                    bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
            return false;
        }
    }

    public boolean isGpsProviderEnabled() {
        try {
            final LocationManager lm = mLocationManager;
            if (lm != null) {
                // Returns false until run() has created the location manager.
                return lm.isProviderEnabled("gps");
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }

        return false;
    }

    /**
     * Enable/disable WiFi module.
     * @param status Set <b>true</b> to enable WiFi, and <b>false</b> to disable WiFi
     */
    public void setWifiEnabled(boolean status)
    {
        try {
            // No effect until run() has obtained the Wi-Fi manager; failures are only logged.
            final WifiManager wm = mWifiManager;
            if (wm == null) return;
            if (status) {
                Logger.d(TAG, 2, "Enabling WIFI");
                wm.setWifiEnabled(true);
            } else {
                Logger.d(TAG, 2, "Disabling WIFI");
                wm.setWifiEnabled(false);
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }
    
    /**
     * Enable/disable Bluetooth module.
     * @param state Set <b>true</b> to enable Bluetooth, and <b>false</b> to disable Bluetooth
     */
    public void setBluetoothEnabled(boolean state)
    {
        try {
            // No effect before run() has fetched the adapter; enable or disable is called only
            // when the current state differs from the requested one.
            BluetoothAdapter bluetoothAdapter = mBluetoothAdapter;
            if (bluetoothAdapter == null) return;
            if (state) {
                if (!bluetoothAdapter.isEnabled()) {
                    Logger.d(TAG, 2, "Enabling BLUETOOTH");
                    bluetoothAdapter.enable();
                }
            } else {
                if (bluetoothAdapter.isEnabled()) {
                    Logger.d(TAG, 2, "Disabling BLUETOOTH");
                    bluetoothAdapter.disable();
                }
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }
    
    /**
     * Enable/disable WiFi scanning
     * @param status Set <b>true</b> to enable scanning, or <b>false</b> to disable scanning
     */
    public void setWifiScanEnabled(boolean status)
    {
        try {
            synchronized (this) {
                // The flag is stored even when Wi-Fi is unavailable, and run() checks it together
                // with mWifiManager on every pass.
                mWifiScanEnabled = status;

                if (mWifiManager == null) return;

                // The RTT receiver is unregistered first so repeated calls never leave it
                // registered twice; unregistering one that was not registered throws, which is
                // ignored.
                if (mRttBroadcastReceiver != null) {
                    try {
                        mContext.unregisterReceiver(mRttBroadcastReceiver);
                    } catch (Throwable e) {
                        // DO NOTHING
                    }
                }

                // Registered only while scanning is enabled, so RTT ranging is triggered by each
                // Wi-Fi scan-results broadcast.
                if (mWifiScanEnabled && mRttBroadcastReceiver != null) {
                    mContext.registerReceiver(mRttBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                }
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }
    
    /**
     * Enable/disable Bluetooth/BLE scanning
     * @param status Set <b>true</b> to enable scanning, or <b>false</b> to disable scanning
     */
    public void setBluetoothScanEnabled(boolean status)
    {
        try {
            synchronized (this) {
                // Any running scan is stopped here; when enabled, run() starts a new one after
                // BLUETOOTH_SLEEP_TIMEOUT, and when disabled it stays off.
                mBluetoothScanEnabled = status;
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    Logger.d(TAG, 3, "Stop bluetooth scanning!");
                    stopBluetoothScan();
                }
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }
    
    public void setGpsScanEnabled(boolean status)
    {
        synchronized (this) {
            // Ignored until run() has created the manager and listener, and when the state is
            // unchanged, so updates are not requested twice. The flag changes only if the platform
            // call succeeds.
            if (mLocationManager == null || mLocationListener == null) return;
            if (mGpsScanEnabled == status) return;

            Logger.d(TAG, 2, "GPS scan enabled: " + status);
            try {
                if (status) {
                    // Updates every 1000 ms with no minimum distance keep the GPS provider active;
                    // the listener ignores them and updateGeoLocation reads the last known fix
                    // instead.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0f, mLocationListener);
                    mGpsScanEnabled = true;
                } else {
                    mLocationManager.removeUpdates(mLocationListener);
                    mGpsScanEnabled = false;
                }
            } catch (Throwable e)
            {
                Logger.d(TAG, 1, "setGpsScanEnabled: FAILED");
            }
        }
    }
    
    /**
     * Returns copies of all results stamped at or after time, in insertion order, so callers can
     * use them without holding the lock; time 0 returns everything still buffered.
     */
    public List<WScanResult> getScanResults(long time)
    {
        List<WScanResult> results = new ArrayList<WScanResult>();
        synchronized (this) {
            for (int i = 0; i < mScanResults.size(); ++i) {
                WScanResult result = mScanResults.get(i);
                if (result.time >= time) {
                    results.add(new WScanResult(result));
                }
            }
        }
        return results;
    }
    
    public int getScanResultsNumber()
    {
        synchronized (this) {
            return mScanResults.size();
        }
    }
    
    /**
     * Returns null when the manager is not yet created or the provider call throws, for example
     * without location permission.
     */
    public android.location.Location getLastLocation()
    {
        try {
            return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Add new beacon that will be periodically emulated.
     * @param uuid UUID string: DDDDDDDD-DDDD-DDDD-DDDD-DDDDDDDDDDDD
     * @param major Beacon major, from 0 to 65535
     * @param minor Beacon minor, from 0 to 65535
     * @param power Beacon power
     * @param timeout Desired measurement period (in milliseconds), not less than 100 msec
     * @param rssiMin Min RSSI measurement value
     * @param rssiMax Max RSSI measurement value
     */
    public void addBeaconGenerator(String uuid, int major, int minor, int power, int timeout, int rssiMin, int rssiMax)
    {
        // Invalid identity is ignored without notice. The clamps keep values in range for
        // generateBeacons: timeout at least 100 ms, power and rssiMin within -127..-1, rssiMax
        // between rssiMin and -1, so the random span is never negative. Example: rssiMin -200 and
        // rssiMax 5 become -127 and -1.
        if (uuid == null       || uuid.length() == 0
            || major < 0       || major > 0xffff
            || minor < 0       || minor > 0xffff) return;
        
        timeout  = Math.max(timeout, 100);
        power    = Math.min(Math.max(power, -127), -1);
        rssiMin  = Math.min(Math.max(rssiMin, -127), -1);
        rssiMax  = Math.min(Math.max(rssiMax, rssiMin), -1);
        
        final String hash = Beacon.buildBSSID(major, minor, uuid);
        final BeaconGenerator generator = new BeaconGenerator(uuid, major, minor, power, timeout, rssiMin, rssiMax);
        synchronized (this) {
            // Same major, minor and UUID replaces the existing generator, which restarts its
            // timer.
            mBeaconGeneratorMap.put(hash, generator);
        }
    }

    /**
     * Remove beacon generator.
     * @param uuid Same UUID as in addBeaconGenerator()
     * @param major Same major as in addBeaconGenerator()
     * @param minor Same minor as in addBeaconGenerator()
     */
    public void removeBeaconGenerator(String uuid, int major, int minor)
    {
        // Removes by the same key addBeaconGenerator used; an unknown key changes nothing.
        final String hash = Beacon.buildBSSID(major, minor, uuid);
        synchronized (this) {
            mBeaconGeneratorMap.remove(hash);
        }
    }

    /**
     * Remove all generators.
     */
    public void removeBeaconGenerators()
    {
        synchronized (this) {
            mBeaconGeneratorMap.clear();
        }
    }
    
    private void updateGeoLocation()
    {
        try {
            // Keeps a private copy of the newest GPS fix: a fix replaces mLocation only when its
            // time is later, so repeated polling of the same fix is ignored.
            android.location.Location location    = mLocation;
            android.location.Location newLocation = getLastLocation();
            if (newLocation == null) return;
            if (location == null || location.getTime() < newLocation.getTime()) {
                mLocation = new android.location.Location(newLocation);
                Logger.d(TAG, 3, "Update GPS: latitude=" + (newLocation.getLatitude() / RADIAN)
                                                  + ", longitude=" + (newLocation.getLongitude() / RADIAN)
                                                  + ", accuracy=" + newLocation.getAccuracy());
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }
    
    /**
     * Entry point for Wi-Fi results delivered from outside this class; they pass the same
     * filtering as those from the broadcast receiver.
     */
    void provideWifiMeasurement(List<ScanResult> scanResults)
    {
        updateWifi(scanResults);
    }
    
    private void updateWifi(List<ScanResult> scanResults)
    {
        try {
            synchronized (this) {
                long timeNow = ObtebexSDK.currentTimeMillis();
                android.location.Location location = getLastLocation();
                // Any delivery ends the pending scan and restarts the sleep timer in run(), even
                // if every entry is then filtered out.
                mWifiScanning = false;
                mWifiTime = timeNow;
                for (int i = 0; i < scanResults.size(); ++i) {
                    ScanResult res = scanResults.get(i);
                    // BSSIDs are upper-cased so cache keys and recent-signal keys match whatever
                    // case the platform reports.
                    String bssid   = res.BSSID.toUpperCase();
                    // We skip zero or too big RSSI values
                    if (res.level >= 0 || res.level < -127) continue;
                    // Filtering out unnecessary access points
                    if (!FilterAP.filter(res.SSID.toUpperCase(), bssid)) {
                        Logger.d(TAG, 3, "FILTERED OUT: SSID: " + res.SSID + "; BSSID: " + res.BSSID);
                        continue;
                    }
                    
                    // Check microseconds
                    ScanResult previousResult = mWifiScanMap.get(bssid);
                    // ScanResult.timestamp is microseconds since boot; an access point whose
                    // result is not newer than the stored one comes from a scan already processed
                    // and is skipped.
                    if (previousResult != null && previousResult.timestamp >= res.timestamp) {
                        Logger.d(TAG, 3, "DUPLICATING MEASUREMENT: SSID: " + res.SSID + "; BSSID: " + res.BSSID);
                        continue;
                    }
                    
                    mWifiScanMap.put(bssid, res);
                    // Type 1 marks Wi-Fi; power, battery and distance are zero because only RSSI
                    // is recorded.
                    mScanResults.add(new WScanResult(res.SSID, bssid, 1, res.level, 0, 0, res.frequency, 0.0f, timeNow));
                    Logger.d(TAG, 3, "WIFI: bssid=" + bssid + "; ssid=" + res.SSID + "; rssi=" + res.level + "; time=" + ObtebexSDK.timeToString(timeNow));
                    // Recent-signal key is WIFI: plus the BSSID without colons; the value holds
                    // the SSID as hex, latitude, longitude, altitude, accuracy and the time in
                    // seconds, colon separated, with zeros when no fix exists.
                    String hash = "WIFI:" + bssid.replace(":", "");
                    String data = String.format(Locale.ENGLISH, "%s:%.8f:%.8f:%.2f:%.2f:%d",
                        Parser.stringToHex(res.SSID, '\0'),
                        (location == null ? 0.0 : location.getLatitude()),
                        (location == null ? 0.0 : location.getLongitude()),
                        (location == null ? 0.0 : location.getAltitude()),
                        (location == null ? 0.0f : location.getAccuracy()),
                        timeNow / 1000);
                    addRecentSignal(hash, data);
                }
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }
    
    /**
     * Entry point for BLE advertisements delivered from outside this class, for example from the
     * API 26 broadcast path; they follow the same path as callback results.
     */
    void provideBluetoothMeasurement(String name, String address, int rssi, byte[] scanRecord)
    {
        updateBluetooth(name, address, rssi, scanRecord);
    }
    
    private void updateBluetooth(String name, String address, int rssi, byte[] scanRecord)
    {
        // Parsing happens before taking the lock, so the monitor is held only for cache updates
        // and the append.
        try {
            // Sometimes scanRecord is null. Do not use this BLE scan result
            if (scanRecord == null || scanRecord.length == 0) return;
            
            // Wrong RSSI value
            if (rssi >= 0 || rssi < -127) return;
            
            // Address filters
            if (name == null) name = "";
            address = address.toUpperCase();
            
            // Measurement time
            long timeNow = ObtebexSDK.currentTimeMillis();
            
            // Parsing the services
            final Eddystone parsedEddystone = parseEddystoneData(scanRecord);
            // A record is parsed as Eddystone first; beacon parsing runs only when that returns
            // null.
            final Beacon    parsedBeacon    = (parsedEddystone != null ? null : parseBeaconData(scanRecord));
            
            synchronized (this) {
                WScanResult result = null;
                
                // Updating Eddystone cache
                if (parsedEddystone != null) {
                    // Eddystone results (type 5) need a cache entry: a first TLM frame from a
                    // device is stored but gives no result until a UID frame supplies the
                    // identity.
                    final Eddystone eddystone = updateEddystoneCache(parsedEddystone, address);
                    result = (eddystone == null ? null : new WScanResult(eddystone.instanceId,
                        eddystone.getBSSID(), 5, rssi, eddystone.power, eddystone.battery, 0,
                        calculateBeaconDistance(rssi, eddystone.power), timeNow));
                } else {
                    // This branch always yields a result: type 3 with the beacon's BSSID, name,
                    // power and estimated distance when a beacon resolves, otherwise type 2, a
                    // plain BLE device keyed by its address with no distance.
                    final Beacon beacon = updateBeaconCache(parsedBeacon, address);
                    result = (beacon == null ? new WScanResult(name, address, 2, rssi, 0, 0, 0, 0.0f, timeNow) :
                        new WScanResult(beacon.name,
                          beacon.getBSSID(),
                          3,
                          rssi,
                          beacon.power,
                          beacon.battery,
                          0,
                          calculateBeaconDistance(rssi, beacon.power),
                          timeNow));
                }
                
                if (result != null) {
                    final String deviceType = (result.type == 5 ? "EDDYSTONE"
                                                                : result.type == 3 ? "BEACON" : "BLE");
                    Logger.d(TAG, 3, deviceType + ": bssid=" + result.BSSID + "; rssi=" + rssi
                                                    + "; dist=" + result.distance + "; batt=" + result.battery
                                                    + "; time=" + ObtebexSDK.timeToString(result.time));
                    mScanResults.add(result);
                }
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }
        
    // Updates Eddystone cache and returns full information
    private Eddystone updateEddystoneCache(Eddystone parsedEddystone, String address)
    {
        Eddystone eddystone = null;
        // An empty instanceId means the frame carried no UID, as in a TLM frame. Its nonzero power
        // and battery update the cached entry; for a device not yet known the parsed object is
        // stored and null is returned.
        if (parsedEddystone.instanceId.length() == 0) { // TLM
            eddystone = mEddystoneAddrMap.get(address);
            if (eddystone == null) {
                mEddystoneAddrMap.put(address, parsedEddystone);
            } else {
                if (parsedEddystone.power   != 0) eddystone.power   = parsedEddystone.power;
                if (parsedEddystone.battery != 0) eddystone.battery = parsedEddystone.battery;
            }
        } else { // UID
            // A UID frame creates the entry or fills in identity for an entry created by an
            // earlier TLM frame; once identity is set, later UID frames change nothing and the
            // cached entry is returned.
            eddystone = mEddystoneAddrMap.get(address);
            if (eddystone == null) {
                eddystone = parsedEddystone;
                mEddystoneAddrMap.put(address, eddystone);
            } else if (eddystone.instanceId.length() == 0) {
                eddystone.namespaceId = parsedEddystone.namespaceId;
                eddystone.instanceId  = parsedEddystone.instanceId;
                if (parsedEddystone.power != 0) eddystone.power = parsedEddystone.power;
            }
        }
        return eddystone;
    }
    
    // Updates Beacon cache and returns full information
    private Beacon updateBeaconCache(Beacon parsedBeacon, String address)
    {
        // Finding the beacon in cache
        Beacon beacon = parsedBeacon;
        
        // Name-only records are looked up by name and become null if unknown; UUID-only records
        // are looked up by BSSID key, falling back to the parsed record; records with both keep
        // the parsed object. Nonzero power and battery are then written onto the resolved beacon,
        // which may be a cached object.
        if (parsedBeacon != null) {
            if (parsedBeacon.uuid.length() == 0 && parsedBeacon.name.length() > 0) {
                beacon = mBeaconNameMap.get(parsedBeacon.name);
            }
            if (parsedBeacon.name.length() == 0 && parsedBeacon.uuid.length() > 0) {
                beacon = mBeaconBssidMap.get(parsedBeacon.getBSSID());
                if (beacon == null) beacon = parsedBeacon;
            }
            if (parsedBeacon.power     != 0 && beacon != null) beacon.power = parsedBeacon.power;
            if (parsedBeacon.battery   != 0 && beacon != null) beacon.battery = parsedBeacon.battery;
        }
        
        // When nothing resolved, the beacon last seen at this address is reused, so a packet
        // without identity still reports as that beacon; a resolved beacon is remembered for the
        // address.
        if (beacon == null) {
            beacon = mBeaconAddrMap.get(address);
        } else {
            mBeaconAddrMap.put(address, beacon);
        }
        
        return beacon;
    }
    
    // Posting BEACONs to client side
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Fa-f]{8}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{12})\\)");
    /**
     * Start of the next window to post; postBeacons collects readings stamped at or after it, so
     * the first call takes everything buffered.
     */
    private long mPostBeaconsTime = 0;
    /**
     * Called each loop pass but acts at most once per second: groups new type 3 readings by BSSID,
     * averages distance and RSSI per beacon, keeps power and battery from the last reading, stores
     * a recent signal and reports the beacon to NavigationHelper. Emulated readings are included.
     */
    private void postBeacons()
    {
        // Post data every second
        long timeNow = ObtebexSDK.currentTimeMillis();
        if (timeNow < mPostBeaconsTime + 1000) return;
        final List<WScanResult> scanResults = getScanResults(mPostBeaconsTime);
        // The next window starts 1 ms after this post's time, so readings stamped at timeNow and
        // already collected are not counted again.
        mPostBeaconsTime = timeNow + 1;
        
        Map<String, List<WScanResult>> beaconMap = new TreeMap<String, List<WScanResult>>();
        for (int i = 0; i < scanResults.size(); ++i) {
            WScanResult result = scanResults.get(i);
            if (result.type == 3) {
                if (!beaconMap.containsKey(result.BSSID)) {
                    beaconMap.put(result.BSSID, new ArrayList<WScanResult>());
                }
                beaconMap.get(result.BSSID).add(result);
            }
        }
        
        for (Map.Entry<String, List<WScanResult> > entry: beaconMap.entrySet()) {
            String bssid = entry.getKey();
            List<WScanResult> results = entry.getValue();
            
            final Matcher m = mBeaconPattern.matcher(bssid);
            // Keys that do not contain a parenthesized major, minor and UUID are skipped; a
            // failure inside the try block skips only that beacon.
            if (!m.find()) continue;
            try {
                final String uuid = m.group(3);
                final int major = Integer.parseInt(m.group(1));
                final int minor = Integer.parseInt(m.group(2));
                
                int    power   = 0;
                int    battery = 0;
                float  rssi    = 0.0f;
                float  dist    = 0.0f;
                
                for (int i = 0; i < results.size(); ++i) {
                    dist    += results.get(i).distance;
                    rssi    += results.get(i).level;
                    power    = results.get(i).power;
                    battery  = results.get(i).battery;
                }
                
                // Example: readings of -70 and -80 dBm average to -75; each group holds at least
                // one reading, and max(..., 1) keeps the divisor positive.
                dist /= (float)Math.max(results.size(), 1);
                rssi /= (float)Math.max(results.size(), 1);
                Logger.d(TAG, 3, "Post BEACON: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist  + "; power=" + power + "; battery=" + battery);
                
                final android.location.Location location = getLastLocation();
                final String hash = String.format("BEACON:%d:%d:%s", major, minor, uuid);
                final String data = String.format(Locale.ENGLISH, "%d:%d:%.8f:%.8f:%.2f:%.2f:%d",
                    power,
                    battery,
                    (location == null ? 0.0 : location.getLatitude()),
                    (location == null ? 0.0 : location.getLongitude()),
                    (location == null ? 0.0 : location.getAltitude()),
                    (location == null ? 0.0f : location.getAccuracy()),
                    timeNow / 1000);
                
                addRecentSignal(hash, data);
                NavigationHelper.onBeaconDetected(uuid, major, minor, rssi, dist);
            } catch (Throwable t) {
                // Do nothing
            }
        }
    }
    
    // Posting EDDYSTONEs to client side
    private Pattern mEddystonePattern = Pattern.compile("\\(([0-9A-Fa-f]+),([0-9A-Fa-f]+)\\)");
    private long mPostEddystonesTime = 0;
    /**
     * Same one-second window and averaging as postBeacons, applied to type 5 readings keyed by a
     * parenthesized namespace and instance hex pair; results go only to the recent signals, not to
     * NavigationHelper.
     */
    private void postEddystones()
    {
        // Post data every second
        long timeNow = ObtebexSDK.currentTimeMillis();
        if (timeNow < mPostEddystonesTime + 1000) return;
        final List<WScanResult> scanResults = getScanResults(mPostEddystonesTime);
        mPostEddystonesTime = timeNow + 1;
        Map<String, List<WScanResult>> eddystoneMap = new TreeMap<String, List<WScanResult>>();
        for (int i = 0; i < scanResults.size(); ++i) {
            WScanResult result = scanResults.get(i);
            if (result.type == 5) {
                if (!eddystoneMap.containsKey(result.BSSID)) {
                    eddystoneMap.put(result.BSSID, new ArrayList<WScanResult>());
                }
                eddystoneMap.get(result.BSSID).add(result);
            }
        }
        
        for (Map.Entry<String, List<WScanResult> > entry: eddystoneMap.entrySet()) {
            String bssid = entry.getKey();
            List<WScanResult> results = entry.getValue();
            
            final Matcher m = mEddystonePattern.matcher(bssid);
            if (!m.find()) continue;
            try {
                final String namespaceId = m.group(1);
                final String instanceId  = m.group(2);
                
                int    power   = 0;
                int    battery = 0;
                float  rssi    = 0.0f;
                float  dist    = 0.0f;
                
                for (int i = 0; i < results.size(); ++i) {
                    dist    += results.get(i).distance;
                    rssi    += results.get(i).level;
                    power    = results.get(i).power;
                    battery  = results.get(i).battery;
                }
                
                dist /= (float)Math.max(results.size(), 1);
                rssi /= (float)Math.max(results.size(), 1);
                Logger.d(TAG, 3, "Post EDDYSTONE: namespaceId=" + namespaceId + "; instanceId=" + instanceId + "; rssi=" + rssi + "; dist=" + dist  + "; power=" + power + "; battery=" + battery);
                
                final android.location.Location location = getLastLocation();
                final String hash = String.format("EDDYSTONE:%s:%s", namespaceId, instanceId);
                final String data = String.format(Locale.ENGLISH, "%d:%d:%.8f:%.8f:%.2f:%.2f:%d",
                    power,
                    battery,
                    (location == null ? 0.0 : location.getLatitude()),
                    (location == null ? 0.0 : location.getLongitude()),
                    (location == null ? 0.0 : location.getAltitude()),
                    (location == null ? 0.0f : location.getAccuracy()),
                    timeNow / 1000);
                
                addRecentSignal(hash, data);
            } catch (Throwable t) {
                // Do nothing
            }
        }
    }
    
    // Recent signals storage
    private TreeMap<String, String> mSignalMap = new TreeMap<String, String>();
    /**
     * Sorted distinct timestamps of stored signals, capped at RECENT_SIGNALS_LIMIT by dropping the
     * oldest; its first element is the cutoff syncRecentSignals uses to prune mSignalMap.
     */
    private TreeSet<String> mSignalTimes = new TreeSet<String>();
    /**
     * Time of the last write to SharedPreferences.
     */
    private long mSignalSyncTime = 0;
    
    /**
     * Each signal key keeps only its latest entry, stored as base64(key):base64(data):timestamp.
     * Base64 output has no colons, so the value splits into three parts, and the 13-digit
     * zero-padded timestamp makes string order match time order, e.g. 0999999999999 sorts before
     * 1000000000000.
     */
    private void addRecentSignal(String hash, String data)
    {
        try {
            final long timeNow = ObtebexSDK.currentTimeMillis();
            final String timeStamp = String.format(Locale.ENGLISH, "%013d", timeNow);
            final String hash64 = Base64.encodeToString(hash.getBytes(), Base64.NO_WRAP);
            final String data64 = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
            
            synchronized (this) {
                mSignalMap.put(hash64, hash64 + ":" + data64 + ":" + timeStamp);
                mSignalTimes.add(timeStamp);
                // Signals added within the same millisecond share one timestamp entry, so the cap
                // counts distinct times, not signals.
                if (mSignalTimes.size() > RECENT_SIGNALS_LIMIT) {
                    mSignalTimes.pollFirst();
                }
                // Synchronize on each 10 seconds
                if (Math.abs(timeNow - mSignalSyncTime) > STORAGE_TIMEOUT) {
                    mSignalSyncTime = timeNow;
                    syncRecentSignals();
                }
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
    }

    /**
     * Restores entries saved by syncRecentSignals when the thread starts; entries that do not
     * split into three colon-separated parts are skipped, and the timestamp cap applies as it does
     * for new signals.
     */
    private void initRecentSignals()
    {
        SharedPreferences settings = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage.recentSignals", Context.MODE_PRIVATE);
        Set<String> signalSet = settings.getStringSet("recent_signals", null);

        if (signalSet == null) return;

        synchronized (this) {
            for (String s : signalSet) {
                String[] parts = s.split(":");
                if (parts.length != 3) continue;
                mSignalMap.put(parts[0], s);
                mSignalTimes.add(parts[2]);
                if (mSignalTimes.size() > RECENT_SIGNALS_LIMIT) {
                    mSignalTimes.pollFirst();
                }
            }
        }
    }
    
    /**
     * Runs only from addRecentSignal after a timestamp was added, so first() has an element.
     * Entries older than the oldest kept timestamp are removed from the map and the rest are
     * written as a string set; commit() writes synchronously on the caller's thread while
     * addRecentSignal still holds the lock.
     */
    private void syncRecentSignals()
    {
        TreeSet<String> signalSet = new TreeSet<String>();
        synchronized (this) {
            String timeStamp = mSignalTimes.first();
            Iterator<Map.Entry<String,String> > it = mSignalMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String,String> entry = it.next();
                try {
                    String[] parts = entry.getValue().split(":");
                    if (parts.length != 3 || parts[2].compareTo(timeStamp) < 0) {
                        it.remove();
                        continue;
                    }
                    signalSet.add(entry.getValue());
                } catch (Throwable t) {
                    // DO NOTHING
                }
            }
        }

        final SharedPreferences settings = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage.recentSignals", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("recent_signals", signalSet);
        editor.commit();
    }
    
    /**
     * Get all recent signals
     * @return <b>Map of recent signals</b>
     */
    public Map<String, String> getRecentSignals()
    {
        return getRecentSignals(0);
    }
    
    /**
     * Get the recent signals of the last given number of seconds
     * @param nsecs Number of seconds (0 or less for all signals)
     * @return <b>Map of recent signals</b>
     */
    public Map<String, String> getRecentSignals(int nsecs)
    {
        // For nsecs above 0 the cutoff is now minus nsecs seconds in the same 13-digit form, so
        // nsecs 5 keeps entries stamped within the last 5000 ms. Keys and values come back
        // Base64-decoded.
        String timeStamp = (nsecs > 0 ? String.format(Locale.ENGLISH, "%013d", ObtebexSDK.currentTimeMillis() - nsecs * 1000L)
                                      : "0000000000000");
        Map<String, String> signalMap = new TreeMap<String, String>();

        synchronized (this) {
            for (Map.Entry<String, String> entry : mSignalMap.entrySet()) {
                String[] parts = entry.getValue().split(":");
                if (parts.length != 3 || parts[2].compareTo(timeStamp) < 0) continue;
                String hash = new String(Base64.decode(parts[0], Base64.NO_WRAP));
                String data = new String(Base64.decode(parts[1], Base64.NO_WRAP));
                signalMap.put(hash, data);
            }
        }

        return signalMap;
    }

    private Random mRandom = new Random();

    // Generate beacon measurements
    private void generateBeacons()
    {
        // Each generator whose time has come adds one type 3 reading marked real = false, with
        // RSSI uniform in [rssiMin, rssiMax]; e.g. -90 and -70 give nextInt(21), so -90..-70. The
        // next reading is due after timeout plus 0 to 99 ms.
        final long timeNow = ObtebexSDK.currentTimeMillis();
        synchronized (this) {
            for (Map.Entry<String, BeaconGenerator> entry : mBeaconGeneratorMap.entrySet()) {
                final BeaconGenerator generator = entry.getValue();
                if (timeNow < generator.nextTime) continue;
                final int rssi = generator.rssiMin + mRandom.nextInt(generator.rssiMax - generator.rssiMin + 1);
                generator.nextTime = timeNow + generator.timeout + mRandom.nextInt(100);
                final WScanResult result = new WScanResult();
                result.type       = 3;
                result.BSSID      = Beacon.buildBSSID(generator.major, generator.minor, generator.uuid);
                result.level      = rssi;
                result.power      = (generator.power < 0 && generator.power >= -127 ? generator.power : 0);
                result.battery    = 0;
                result.distance   = calculateBeaconDistance(rssi, generator.power);
                result.time       = timeNow;
                result.real       = false;
                mScanResults.add(result);
            }
        }
    }
    
    // Bluetooth external API
    
    /**
     * Set bluetooth filters enabled/disabled
     * @param status Set <tt>true</tt> to enable bluetooth filters and <tt>false</tt> otherwise
     */
    void setBluetoothFiltersEnabled(boolean status)
    {
        // Restarting an active scan is how a new filter setting takes effect; an idle scan picks
        // it up at its next start.
        synchronized (this) {
            mScanFiltersEnabled = status;
            if (mBluetoothScanning) {
                stopBluetoothScan();
                startBluetoothScan();
            }
        }
    }
    
    // Bluetooth internal API
    
    private void startBluetoothScan()
    {
        // Called with the instance lock held; does nothing if already scanning. On API 21 and
        // above both scan paths use low-latency settings.
        if (mBluetoothAdapter != null && isBluetoothEnabled()) {
            if (mBluetoothScanning) {
                Logger.d(TAG, 2, "Bluetooth is already scanning!");
                return;
            }
            
            if (Build.VERSION.SDK_INT >= 21) { // Lollipop (Android 5.0)
                mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            }
            // On API 26 and above with a PendingIntent, results arrive as broadcasts to
            // BLEBroadcastReceiver, limited to the device-name filters when enabled; otherwise the
            // callback scan is used.
            if (Build.VERSION.SDK_INT >= 26 && mPendingIntent != null) { // Android 8+
                if (mScanFiltersEnabled) {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, mPendingIntent);
                } else {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(null, mScanSettings, mPendingIntent);
                }
            } else if (mLeScanCallBack != null) {
                mBluetoothAdapter.startLeScan(mLeScanCallBack);
            }
            // The Eddystone scan runs alongside the main one, filtered by service UUID and
            // delivered to mEddyScanCallBack.
            if (Build.VERSION.SDK_INT >= 21 && mEddyScanCallBack != null) { // Android 5+
                mBluetoothAdapter.getBluetoothLeScanner().startScan(mEddyFilters, mScanSettings, mEddyScanCallBack);
            }
            
            // Start time feeds the BLUETOOTH_SCAN_TIMEOUT check in run().
            mBluetoothTime = ObtebexSDK.currentTimeMillis();
            mBluetoothScanning = true;
        } else {
            Logger.d(TAG, 2, "Bluetooth is not enabled or adapter is null!");
        }
    }
    
    private void stopBluetoothScan()
    {
        // Stops whichever scans startBluetoothScan chose, using the same API-level and field
        // conditions; the scanner can be null while Bluetooth is off, hence the null checks.
        if (mBluetoothAdapter == null) {
            Logger.d(TAG, 2, "Bluetooth adapter is null!");
            return;
        } else if (!mBluetoothScanning) {
            Logger.d(TAG, 2, "Bluetooth is not scanning!");
            return;
        }
        
        if (Build.VERSION.SDK_INT >= 26 && mPendingIntent != null) { // Oreo
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) mBluetoothAdapter.getBluetoothLeScanner().stopScan(mPendingIntent);
        } else if (mLeScanCallBack != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        }
        if (Build.VERSION.SDK_INT >= 21 && mEddyScanCallBack != null) {
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) mBluetoothAdapter.getBluetoothLeScanner().stopScan(mEddyScanCallBack);
        }
        
        // Stop time starts the BLUETOOTH_SLEEP_TIMEOUT pause before run() restarts scanning.
        mBluetoothTime = ObtebexSDK.currentTimeMillis();
        mBluetoothScanning = false;
    }
    
    private void prepareBluetoothScanning()
    {
        // Below API 26 a callback hands each advertisement to updateBluetooth; from API 26 three
        // fixed device-name filters and a broadcast PendingIntent carrying the o-scan extra are
        // prepared instead.
        if (Build.VERSION.SDK_INT < 26) { // Oreo
            try {
                mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        try {
                            updateBluetooth(device.getName(), device.getAddress(), rssi, scanRecord);
                        } catch (Throwable t) {
                            Logger.d(TAG, 1, Log.getStackTraceString(t));
                        }
                    }
                };
            } catch (Throwable t) {
                mLeScanCallBack = null;
                Logger.d(TAG, 1, Log.getStackTraceString(t));
            }
        } else {
            // Device name filters
            mScanFilters.add(new ScanFilter.Builder().setDeviceName("Kontakt").build());
            mScanFilters.add(new ScanFilter.Builder().setDeviceName("EST").build());
            mScanFilters.add(new ScanFilter.Builder().setDeviceName("KT Beacon Pro").build());
            
            Intent intent = new Intent(mContext, BLEBroadcastReceiver.class);
            intent.putExtra("o-scan", true);
            mPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
    
    private void prepareEddystoneScanning()
    {
        // The service-UUID filter limits this scan to matching advertisements; each result's raw
        // record goes through updateBluetooth like any other BLE packet, and batch results are
        // ignored.
        if (Build.VERSION.SDK_INT >= 21) {
            // Eddystone filters
            mEddyFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")).build());
            
            try {
                // Eddystone callback
                mEddyScanCallBack = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                        final BluetoothDevice device = result.getDevice();
                        updateBluetooth(device.getName(), device.getAddress(), result.getRssi(),
                            result.getScanRecord().getBytes());
                    }
                    @Override
                    public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                        // DO NOTHING
                    }
                    @Override
                    public void onScanFailed(int errorCode) {
                        Logger.d(TAG, 2, "Scan Error Code: " + errorCode);
                    }
                };
            } catch (Throwable t) {
                mEddyScanCallBack = null;
                Logger.d(TAG, 1, Log.getStackTraceString(t));
            }
        }
    }

    @Override
    public void run()
    {
        // Gives this thread a Looper before services are set up; it is quit after the loop ends.
        Looper.prepare(); // Allow current thread to work with events
        
        // Init recently reported signals from shared preferences
        initRecentSignals();

        try {
            // Failures in service setup are logged and the loop still runs with whatever was
            // created; a manager left null disables its branch in the loop.
            mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager != null) {
                try {
                    // The listener only keeps GPS updates flowing; positions are read through
                    // getLastKnownLocation.
                    mLocationListener = new LocationListener() {
                        public void onLocationChanged(android.location.Location location) {
                        }
                        public void onProviderDisabled(String provider) {
                        }
                        public void onProviderEnabled(String provider) {
                        }
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                    };
                } catch (Throwable t) {
                    Logger.d(TAG, 1, Log.getStackTraceString(t));
                    mLocationManager = null;
                    mLocationListener = null;
                }
            }
            
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null) {
                // Wi-Fi results broadcast after each scan are handed to updateWifi; this receiver
                // stays registered until the thread ends.
                mWifiBroadcastReceiver = new BroadcastReceiver() {
                    public void onReceive(Context c, Intent intent) {
                        try {
                            updateWifi(mWifiManager.getScanResults());
                        } catch (Throwable t) {
                            Logger.d(TAG, 1, Log.getStackTraceString(t));
                        }
                    }
                };
                mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }

            // RTT requires API 28 and hardware support; the receiver is only created here and is
            // registered by setWifiScanEnabled(true).
            if (Build.VERSION.SDK_INT >= 28 && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)) {
                mRttBroadcastReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // On each scan-results broadcast, every 802.11mc responder gets its
                            // own ranging request, and results arrive on the main executor.
                            List<ScanResult> scanResults = mWifiManager.getScanResults();
                            for (ScanResult scanResult : scanResults) {
                                // if the AP supports IEEE 802.11mc, it is an RTT responder
                                if (scanResult.is80211mcResponder()) {
                                    RangingRequest.Builder rangingRequestBuilder = new RangingRequest.Builder();
                                    rangingRequestBuilder.addAccessPoint(scanResult);

                                    WifiRttManager rttManager = (WifiRttManager)mContext.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
                                    RangingResultCallback rangingResultCallback = new RangingResultCallback() {
                                        @Override
                                        public void onRangingResults(List<RangingResult> rangingResults) {
                                            for (RangingResult rangingResult : rangingResults) {
                                                synchronized (MeasureThread.this) {
                                                    try {
                                                        // Type 4 readings: distance and its standard
                                                        // deviation are converted from millimetres, e.g.
                                                        // 2500 mm becomes 2.5 m. Errors for a single result
                                                        // are ignored.
                                                        WScanResult wScanResult = new WScanResult();
                                                        wScanResult.type      = 4;
                                                        wScanResult.BSSID     = rangingResult.getMacAddress().toString().toUpperCase();
                                                        wScanResult.distance  = rangingResult.getDistanceMm() / 1000.0f;
                                                        wScanResult.level     = rangingResult.getRssi();
                                                        wScanResult.stddev    = rangingResult.getDistanceStdDevMm() / 1000.0f;

                                                        Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Rtt: mac=%s, dist=%f, level=%d, stddev=%f, attempts=%d/%d",
                                                                wScanResult.BSSID, wScanResult.distance, wScanResult.level, wScanResult.stddev, rangingResult.getNumSuccessfulMeasurements(), rangingResult.getNumAttemptedMeasurements()));

                                                        wScanResult.time      = ObtebexSDK.currentTimeMillis();
                                                        mScanResults.add(wScanResult);
                                                    } catch (Throwable t) {}
                                                }
                                            }
                                        }
                                        @Override
                                        public void onRangingFailure(int code) {}
                                    };
                                    rttManager.startRanging(rangingRequestBuilder.build(), mContext.getMainExecutor(), rangingResultCallback);
                                }
                            }
                        } catch (Throwable t) {}
                    }
                };
            }

            // Bluetooth and Eddystone callbacks are prepared only when an adapter exists.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                prepareBluetoothScanning();
                prepareEddystoneScanning();
            }
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
        
        int sleepTimeout = 0;

        // interrupted() clears the flag when read, so each InterruptedException handler calls
        // interrupt() again to end the loop on the next check.
        while (!interrupted())
        {
            final long timeNow = ObtebexSDK.currentTimeMillis();

            // Without location permission nothing is scanned or posted; the loop checks again
            // after one second.
            if (!ObtebexSDK.checkLocationPermission()) {
                sleepTimeout = 1000;
                try {
                    Thread.sleep(sleepTimeout);
                } catch (InterruptedException e) {
                    interrupt();
                }
                continue;
            }

            // Scan WiFi networks and BLE devices
            synchronized (this) {
                try {
                    // Cleaning old scan results
                    int pos = 0;
                    // Treats the list as ordered by time, since results are appended when made:
                    // the scan stops at the first entry younger than STORAGE_TIMEOUT, e.g. at time
                    // 25000 entries stamped before 15000 are removed.
                    for (pos = 0; pos < mScanResults.size(); ++pos) {
                        WScanResult result = mScanResults.get(pos);
                        if (timeNow < result.time + STORAGE_TIMEOUT) break;
                    }
                    if (pos > 0) mScanResults.subList(0, pos).clear();
                    
                    // Scanning WIFI if WI-FI manager is ready
                    if (isWifiEnabled() && mWifiScanEnabled && mWifiManager != null
                            && ((!mWifiScanning && timeNow > mWifiTime + WIFI_SLEEP_TIMEOUT) ||
                                 (mWifiScanning && timeNow > mWifiTime + WIFI_SCAN_TIMEOUT))) {
                        Logger.d(TAG, 3, "Start scanning WIFI");
                        // A scan starts after WIFI_SLEEP_TIMEOUT idle, or is restarted when
                        // results have not arrived within WIFI_SCAN_TIMEOUT; below API 28 that is
                        // 1 s after results or 10 s after an unanswered start. A refused startScan
                        // leaves the timers unchanged, so the next pass tries again.
                        boolean isWifiScanStarted = mWifiManager.startScan();
                        
                        if (isWifiScanStarted) {
                            mWifiScanning = true;
                            mWifiTime = timeNow;
                        }
                    }
                    
                    // Start/stop BLE scans
                    boolean bluetoothEnabled = isBluetoothEnabled();
                    Logger.d(TAG, 3, "Bluetooth state: enabled=" + bluetoothEnabled +
                                                    "; scanning=" + mBluetoothScanning + ", time=" + timeNow);
                    // Bluetooth turned off under an active scan clears the scanning state so a
                    // fresh scan starts once it is back on.
                    if (!bluetoothEnabled && mBluetoothScanning) {
                        Logger.d(TAG, 3, "Stop bluetooth scanning because bluetooth is disabled!");
                        stopBluetoothScan(); // stop scanning because there is no "real" BLE scanning
                    }
                    if (bluetoothEnabled && mBluetoothScanEnabled) { // Bluetooth is enabled and scanning is requested
                        // Alternates scanning and pausing: start once BLUETOOTH_SLEEP_TIMEOUT has
                        // passed since the last stop, stop once BLUETOOTH_SCAN_TIMEOUT has passed
                        // since the start.
                        if (!mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SLEEP_TIMEOUT) {
                            Logger.d(TAG, 3, "Start bluetooth scanning!");
                            startBluetoothScan();
                        } else if (mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SCAN_TIMEOUT) {
                            Logger.d(TAG, 2, "Stop bluetooth scanning");
                            stopBluetoothScan();
                        }
                    }
                } catch (Throwable t) {
                    Logger.d(TAG, 1, Log.getStackTraceString(t));
                }
            }
            
            // These steps run outside the main lock; generateBeacons and the post methods lock
            // only around shared collections.
            if (mGpsScanEnabled && mLocationManager != null) {
                updateGeoLocation(); // Query GPS periodically
            }
            generateBeacons();
            postBeacons();
            postEddystones();

            // Sleep timeout
            sleepTimeout = (!mBluetoothScanEnabled && !mWifiScanEnabled && mBeaconGeneratorMap.size() <= 0 ? 1000 : 50);
            try {
                if (sleepTimeout > 0) Thread.sleep(sleepTimeout);
            } catch (InterruptedException e) {
                interrupt();
                Logger.d(TAG, 2, "MeasureThread: INTERRUPTED");
            }
        }
        
        try {
            // Deinitializing all connections
            if (mLocationManager != null && mGpsScanEnabled) {
                mLocationManager.removeUpdates(mLocationListener);
            }
            if (mWifiManager != null && mWifiBroadcastReceiver != null) {
                try {
                    mContext.unregisterReceiver(mWifiBroadcastReceiver);
                } catch (Throwable e) {
                    // DO NOTHING
                }
            }
            if (mRttBroadcastReceiver != null) {
                try {
                    mContext.unregisterReceiver(mRttBroadcastReceiver);
                } catch (Throwable e) {
                    // DO NOTHING
                }
            }
            if (mBluetoothAdapter != null) stopBluetoothScan();
        } catch (Throwable t) {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
        }
        // Quits the Looper prepared at the start of run().
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
}
