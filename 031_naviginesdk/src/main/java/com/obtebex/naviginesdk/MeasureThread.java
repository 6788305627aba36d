/*
 * Runs a background thread that gathers Wi-Fi access points and Bluetooth LE devices into one
 * time-stamped list of WScanResult entries, keeps about ten seconds of them, and turns beacon
 * advertisements into per-second broadcasts. Scan callbacks append to the list through updateWifi
 * and updateBluetooth. The run loop prunes old entries and restarts scans on fixed timers, and
 * postBeacons groups the newest beacon entries by identity, averages them and sends a
 * BEACON_DETECTED intent. Recently seen beacons are also kept in a map keyed by uuid, major and
 * minor, and written to SharedPreferences so they survive restarts. Public getters and setters
 * share the list and flags with the thread by synchronizing on this object.
 */
package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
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

public class MeasureThread extends Thread
{
    public static final String TAG = "ObtebexSDK.Measurer";
    /**
     * Milliseconds a scan result stays in mScanResults before run drops it, and also the minimum
     * gap between writes of recent beacons to storage.
     */
    public static final int STORAGE_TIMEOUT = 10000;
    /**
     * Minimum milliseconds between Wi-Fi scan starts; updateWifi drops results delivered within
     * this window after a start.
     */
    public static final int WIFI_SLEEP_TIMEOUT = 1000;
    /**
     * On SDK below 24, a BLE scan runs this many milliseconds before run stops it.
     */
    public static final int BLUETOOTH_SCAN_TIMEOUT = 1000;
    /**
     * Idle milliseconds after a BLE scan stops before run starts the next one.
     */
    public static final int BLUETOOTH_SLEEP_TIMEOUT = 200;
    /**
     * Cap on distinct timestamps kept in mTimeStamps, which bounds how far back the recent-beacon
     * map reaches.
     */
    public static final int RECENT_BEACONS_LIMIT = 100;
    
    private Context mContext = null;
    /**
     * Set only by terminate and read by the run loop on each pass.
     */
    private boolean mStopFlag = false;
    
    private WifiManager mWifiManager = null;
    private BroadcastReceiver mWifiBroadcastReceiver = null;
    private boolean mWifiScanEnabled  = false;
    /**
     * True from a scan start until the next results broadcast; while it is true, run starts no
     * other Wi-Fi scan.
     */
    private boolean mWifiScanning     = false;
    /**
     * Time of the last Wi-Fi scan start, used both for the scan interval and for the duplicate
     * check in updateWifi.
     */
    private long    mWifiTime         = 0;

    private BluetoothAdapter          mBluetoothAdapter    = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
    private boolean                   mBluetoothScanEnabled = false;
    private boolean                   mBluetoothScanning    = false;
    /**
     * Time of the last BLE scan start or stop; run measures both the scanning and the idle period
     * from it.
     */
    private long                      mBluetoothTime        = 0;

    /**
     * Results are appended in arrival order, so timestamps grow from front to back, and run relies
     * on that to prune from the front.
     */
    private ArrayList<WScanResult> mScanResults = new ArrayList<WScanResult>();

    /**
     * Starts the thread at once, so the managers and callbacks are created asynchronously in run;
     * setters called before then see null managers and only store their flag.
     */
    public MeasureThread(Context context)
    {
        mContext = context;
        // This static call replaces the default handler for every thread in the process, not only
        // this one.
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        super.start();
    }

    /**
     * The loop sees the flag on its next pass, so stopping can take up to one sleep period of at
     * most a second.
     */
    public synchronized void terminate()
    {
        mStopFlag = true;
    }

    public synchronized boolean isWifiEnabled()
    {
        // Reads the global Wi-Fi setting instead of asking WifiManager; any value other than 1,
        // including a missing setting, counts as off.
        return (Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.WIFI_ON, 0) == 1);
    }

    public synchronized boolean isMobileNetworkEnabled()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class cmClass = Class.forName(cm.getClass().getName());
            // getDeclaredMethod only finds the method if the runtime class itself declares it; any
            // failure, including a null result during unboxing, is logged and yields false.
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(cm);
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    public synchronized boolean isBluetoothEnabled()
    {
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    public synchronized void setWifiEnabled(boolean enabled)
    {
        try {
            // Does nothing until run has fetched the manager.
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
                // The adapter is toggled only when its state differs, so repeated calls neither
                // act nor log.
                if (!mBluetoothAdapter.isEnabled()) {
                    Logger.d(TAG, 2, "Enabling BLUETOOTH");
                    mBluetoothAdapter.enable();
                }
            } else {
                if (mBluetoothAdapter.isEnabled()) {
                    Logger.d(TAG, 2, "Disabling BLUETOOTH");
                    mBluetoothAdapter.disable();
                }
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }

    public synchronized void setWifiScanEnabled(boolean enabled)
    {
        Logger.d(TAG, 2, "Set wifi scan enabled: " + enabled);
        try {
            // The flag is stored before the null check, so run registers the receiver later if
            // scanning was enabled this early.
            mWifiScanEnabled = enabled;
            if (mWifiManager == null) return;
            
            if (mWifiBroadcastReceiver != null) {
                // Unregistering first prevents a double registration when enabling twice; the
                // exception thrown for a receiver that was not registered is ignored.
                try { mContext.unregisterReceiver(mWifiBroadcastReceiver); }
                catch (Throwable e) {}
            }
            
            if (mWifiScanEnabled) {
                mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                // Starts a scan immediately instead of waiting for the loop, and stamps mWifiTime,
                // so updateWifi drops results that arrive within a second.
                if (isWifiEnabled()) {
                    Logger.d(TAG, 3, "Start scanning WIFI");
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
            // Both enabling and disabling only stop a running BLE scan and reset mBluetoothTime;
            // the run loop starts a new scan after the idle delay if the flag is on.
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

    /**
     * Returns entries stamped at or after time, each as a new WScanResult built from the stored
     * one, in a new list not shared with the thread.
     */
    public synchronized List<WScanResult> getScanResults(long time)
    {
        List<WScanResult> results = new ArrayList<WScanResult>();
        for (int i = 0; i < mScanResults.size(); ++i) {
            WScanResult result = mScanResults.get(i);
            if (result.time >= time) results.add(new WScanResult(result));
        }
        return results;
    }

    public synchronized int getScanResultsNumber()
    {
        return mScanResults.size();
    }

    /**
     * Called from the scan-results broadcast; clearing mWifiScanning lets run schedule the next
     * scan even when these results are dropped.
     */
    private synchronized void updateWifi(List<ScanResult> scanResults)
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        // Example: a scan started at 5000 and a broadcast at 5800 give a gap of 800, not above
        // 1000, so nothing is stored; at 6200 the results are kept.
        boolean noScan = (Math.abs(mWifiTime - timeNow) > WIFI_SLEEP_TIMEOUT);
        mWifiScanning = false;
        if (!noScan) {
            Logger.d(TAG, 3, "Duplicating WIFI results: ignoring");
            return;
        }
        for (int i = 0; i < scanResults.size(); ++i) {
            ScanResult res = scanResults.get(i);
            // FilterAP.filter returning false drops the access point; SSID and BSSID are passed in
            // upper case.
            if (!FilterAP.filter(res.SSID.toUpperCase(), res.BSSID.toUpperCase())) {
                Logger.d(TAG, 3, "FILTERED OUT: SSID: " + res.SSID + "; BSSID: " + res.BSSID);
            } else if (res.level < 0 && res.level >= -127) {
                mScanResults.add(new WScanResult(res.SSID, res.BSSID.toUpperCase(), 1, res.level, 0, 0, res.frequency, 0.0f, timeNow));
                Logger.d(TAG, 3, "WIFI: bssid=" + res.BSSID + "; ssid=" + res.SSID + "; rssi=" + res.level + "; time=" + ObtebexSDK.timeToString(timeNow));
            }
        }
    }
    
    /**
     * Runs on the BLE callback thread; it takes the lock only around the list append, so parsing
     * happens outside it.
     */
    private void updateBluetooth(String name, String address, int rssi, byte[] scanRecord)
    {
        // Advertisements without a scan record, or with an RSSI outside -127 to -1, are ignored.
        if (scanRecord == null || scanRecord.length == 0) return;
        if (rssi >= 0 || rssi < -127) return;
        if (name == null) name = "";
        long timeNow = ObtebexSDK.currentTimeMillis();

        // A record that parses as a beacon is stored as type 3 under its beacon identity; anything
        // else becomes a type 2 entry keyed by the upper-cased device address.
        WScanResult result = parseBeaconData(scanRecord, rssi);
        if (result != null) {
            result.time = timeNow;
            Logger.d(TAG, 3, "BEACON: bssid=" + result.BSSID + "; ssid=" + result.SSID + "; rssi=" + rssi + "; dist=" + result.distance + "; time=" + ObtebexSDK.timeToString(result.time));
            synchronized(this) {
                mScanResults.add(result);
            }
        } else {
            Logger.d(TAG, 3, "BLE: bssid=" + address + "; rssi=" + rssi + "; time=" + ObtebexSDK.timeToString(timeNow));
            synchronized(this) {
                mScanResults.add(new WScanResult(name, address.toUpperCase(), 2, rssi, 0, 0, 0, 0.0f, timeNow));
            }
        }
    }
    
    private static String byteArrayToHex(byte[] a)
    {
        // Each byte becomes two upper-case hex digits; masking with 0xff keeps negative bytes from
        // being sign-extended.
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
    
    private static String byteArrayToHex(byte[] a, int pos, int len)
    {
        StringBuilder sb = new StringBuilder(len * 2);
        // Stops at the array end, so a range that runs past it yields fewer digits instead of an
        // exception.
        for (int i = pos; i < pos + len && i < a.length; ++i)
            sb.append(String.format("%02X", a[i] & 0xff));
        return sb.toString();
    }
    
    /**
     * Walks the record as a chain of structures: a length byte that counts the type byte plus
     * payload, then the type byte, then length minus one payload bytes. Only a matching
     * manufacturer structure sets ok; service data structures only supply the software id and
     * battery.
     */
    private static WScanResult parseBeaconData(byte[] data, int rssi)
    {
        try {
            if (data == null || data.length == 0) return null;
            int major = 0, minor = 0, battery = 0, tx_power_at_1 = 0;
            String software_id = "";
            String uuid = "";
            boolean ok = false;

            for (int i = 0; i < data.length;) {
                int field_len = (data[i++] & 0xff);
                if (field_len == 0) break;
                // Here i is on the type byte, so the structure spans i to i + field_len - 1; if
                // that passes the end, the whole record is rejected even when an earlier structure
                // already matched.
                if (i + field_len - 1 >= data.length) { ok = false; break; }
                int type = (data[i++] & 0xff);
                switch(type)
                {
                    case 0x16: {// 16 bit service data field
                        // After the type byte, i points at the first payload byte and the payload
                        // holds field_len - 1 bytes, so field_len 10 covers indexes i to i + 8.
                        if (field_len < 10) break;
                        // The service id is read big-endian, unlike the company id below.
                        int serviceId = ((data[i + 0] & 0xff) * 256 + (data[i + 1] & 0xff));
                        if (field_len == 10 && serviceId == 0x0dd0) {
                            // Four payload bytes become the SSID of the result, decoded with the
                            // platform default charset.
                            software_id = new String(data, i + 2, 4);
                            battery = (data[i + 8] & 0xff);
                            battery = Math.max(Math.min(battery, 100), 0);
                            break;
                        }
                        if (field_len == 12 && serviceId == 0xd0d0) {
                            // Little-endian 16-bit value, rescaled and clamped to 0 to 100.
                            // Example: bytes 0x85 0x01 give 389, and (389 - 319) * 100 / 140 = 50.
                            battery = (data[i + 9] & 0xff) + (data[i + 10] & 0xff) * 256;
                            battery = (battery - 319) * 100 / 140;
                            battery = Math.max(Math.min(battery, 100), 0);
                        }
                        break;
                    }
                    case 0xff: {// manufacturer specific data: uuid, major, minor, tx power
                        // A 25-byte payload: a two-byte little-endian company id, two skipped
                        // bytes, 16 uuid bytes printed as 8-4-4-4-12 hex groups, big-endian major
                        // and minor, and one power byte.
                        if (field_len != 26) break;
                        int companyId = ((data[i + 0] & 0xff) + (data[i + 1] & 0xff) * 256);
                        if (companyId != 0x4c && companyId != 0x59) break;
                        uuid += byteArrayToHex(data, i + 4, 4) + "-" + byteArrayToHex(data, i + 8, 2) + "-" + byteArrayToHex(data, i + 10, 2) + "-" + byteArrayToHex(data, i + 12, 2) + "-" + byteArrayToHex(data, i + 14, 6);
                        major          = (data[i + 20] & 0xff) * 256 + (data[i + 21] & 0xff);
                        minor          = (data[i + 22] & 0xff) * 256 + (data[i + 23] & 0xff);
                        // Subtracting 256 always gives a negative value. Example: 0xC5 is 197,
                        // giving -59, while 0x00 gives -256.
                        tx_power_at_1  = (data[i + 24] & 0xff) - 256;
                        ok = true;
                        break;
                    }
                    default:
                        break;
                }
                
                // i is already past the type byte, so adding field_len - 1 lands on the next
                // length byte.
                i += field_len - 1;
            }
            
            if (!ok) return null;
            WScanResult result = new WScanResult();
            result.type        = 3;
            // postBeacons parses this identity back. Example: major 1, minor 2 and uuid U give
            // (00001,00002,U).
            result.BSSID       = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid);
            result.SSID        = software_id;
            result.level       = rssi;
            // A power below -127 is stored as 0, but the distance below still uses the raw value.
            result.power       = (tx_power_at_1 <= 0 && tx_power_at_1 >= -127) ? tx_power_at_1 : 0;
            result.battery     = battery;
            result.distance    = calculateBeaconDistance(result.level, tx_power_at_1);
            return result;
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }
    
    /**
     * 10 to the power (power - rssi) / 20. Example: power -59 and rssi -79 give 10^(20 / 20) = 10;
     * an rssi equal to the power gives 1.
     */
    private static float calculateBeaconDistance(int rssi, int power)
    {
        return (float) Math.pow(10.0, (double) (power - rssi) / 20.0);
    }
    
    /**
     * Matches the identity built by parseBeaconData: groups 1 and 2 are the zero-padded major and
     * minor, and group 3 is the uuid.
     */
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");
    /**
     * Start of the next window of results that postBeacons reads; only the run thread touches it.
     */
    private long    mPostBeaconsTime = 0;
    
    /**
     * Runs at most once a second from the run loop. It reads the results of the new window, groups
     * type 3 entries by identity in sorted order, and sends one broadcast per beacon.
     */
    private void postBeacons()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        if (timeNow < mPostBeaconsTime + 1000) return;
        List<WScanResult> scanResults = getScanResults(mPostBeaconsTime);
        // The next window starts one millisecond after now, so results read in this call are not
        // counted again.
        mPostBeaconsTime = timeNow + 1;
        
        Map<String, List<WScanResult>> beaconMap = new TreeMap<String, List<WScanResult>>();
        for (int i = 0; i < scanResults.size(); ++i)
        {
            WScanResult result = scanResults.get(i);
            if (result.type == 3) {
                if (!beaconMap.containsKey(result.BSSID))
                    beaconMap.put(result.BSSID, new ArrayList<WScanResult>());
                beaconMap.get(result.BSSID).add(result);
            }
        }
        
        for (Map.Entry<String, List<WScanResult>> entry : beaconMap.entrySet())
        {
            String bssid = entry.getKey();
            List<WScanResult> results = entry.getValue();
            
            Matcher m = mBeaconPattern.matcher(bssid);
            // An identity the pattern does not match is skipped, and a failure inside the try
            // skips only that beacon.
            if (!m.find()) continue;
            try {
                String uuid  = new String(m.group(3));
                int major    = Integer.parseInt(m.group(1));
                int minor    = Integer.parseInt(m.group(2));
                
                int tx_power_at_1 = 0, battery = 0;
                float rssi = 0.0f, dist = 0.0f;
                for (int i = 0; i < results.size(); ++i) {
                    dist += results.get(i).distance;
                    rssi += results.get(i).level;
                    // Power and battery are not averaged; the last sample in the group wins.
                    tx_power_at_1 = results.get(i).power;
                    battery    = results.get(i).battery;
                }
                
                // Averages over the group; the max keeps the divisor at least 1.
                dist = dist / (float)Math.max(results.size(), 1);
                rssi = rssi / (float)Math.max(results.size(), 1);
                Logger.d(TAG, 3, "Post BEACON: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist + "; power=" + tx_power_at_1 + "; battery=" + battery);
                
                // Also refreshes the stored record for this beacon with its latest power, battery
                // and time.
                addRecentBeacon(uuid, major, minor, tx_power_at_1, battery);
                
                Intent intent = new Intent("com.obtebex.naviginesdk.BEACON_DETECTED");
                intent.putExtra("beacon_major",    major);
                intent.putExtra("beacon_minor",    minor);
                intent.putExtra("beacon_uuid",     uuid);
                intent.putExtra("beacon_rssi",     rssi);
                intent.putExtra("beacon_power",    tx_power_at_1);
                intent.putExtra("beacon_battery",  battery);
                intent.putExtra("beacon_distance", dist);
                mContext.sendBroadcast(intent);
            }
            catch (Throwable e) {}
        }
    }
    
    /**
     * Latest record string for each uuid:major:minor identity.
     */
    private TreeMap<String, String> mBeaconMap = new TreeMap<String, String>();
    /**
     * Distinct 13-digit sighting times, at most RECENT_BEACONS_LIMIT of them; the first element is
     * the cutoff syncRecentBeacons uses to drop beacons.
     */
    private TreeSet<String> mTimeStamps = new TreeSet<String>();
    private long            mBeaconSyncTime = 0;
    
    private synchronized void addRecentBeacon(String uuid, int major, int minor, int tx_power_at_1, int battery)
    {
        try {
            long timeNow = ObtebexSDK.currentTimeMillis();
            String beaconId  = String.format(Locale.ENGLISH, "%s:%d:%d", uuid, major, minor);
            // The layout is uuid:major:minor:power:battery:time. The uuid uses hyphens, and a
            // negative power such as -59 adds no colon, so split(":") yields six parts;
            // zero-padding the time to 13 digits keeps string order equal to numeric order.
            String beaconStr = String.format(Locale.ENGLISH, "%s:%d:%d:%d:%d:%013d", uuid, major, minor, tx_power_at_1, battery, timeNow);
            String timeStamp = String.format(Locale.ENGLISH, "%013d", timeNow);
            
            mBeaconMap.put(beaconId, beaconStr);
            mTimeStamps.add(timeStamp);
            // Dropping the oldest timestamp moves the cutoff forward; sightings in the same
            // millisecond share one entry, so the limit counts milliseconds, not sightings.
            if (mTimeStamps.size() > RECENT_BEACONS_LIMIT)
                mTimeStamps.pollFirst();
            
            // Writes to storage at most once per STORAGE_TIMEOUT. Because mBeaconSyncTime starts
            // at 0, the first call writes at once, and abs also lets a clock that moved backwards
            // trigger a write.
            if (Math.abs(timeNow - mBeaconSyncTime) > STORAGE_TIMEOUT) {
                mBeaconSyncTime = timeNow;
                syncRecentBeacons();
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }
    
    /**
     * Runs once at the start of run. It rebuilds the identity key from the first three fields of
     * each saved record and the timestamp set from the sixth, under the same cap.
     */
    private synchronized void initRecentBeacons()
    {
        Set<String> beaconSet = ObtebexSDK.getSettings().getStringSet("recent_beacons", null);
        if (beaconSet != null) {
            for (String s : beaconSet) {
                String[] parts = s.split(":"); //  parts= [uuid] [major] [minor] [tx_power_at_1] [battery] [time]
                mBeaconMap.put(parts[0] + ":" + parts[1] + ":" + parts[2], s);
                mTimeStamps.add(parts[5]);
                if (mTimeStamps.size() > RECENT_BEACONS_LIMIT)
                    mTimeStamps.pollFirst();
            }
        }
    }
    
    /**
     * Needs at least one timestamp, which addRecentBeacon provides by adding one before calling.
     * It drops map entries older than the cutoff and stores the rest as a fresh set; commit writes
     * synchronously while the lock is held.
     */
    private synchronized void syncRecentBeacons()
    {
        String timeStamp = mTimeStamps.first();
        TreeSet<String> beaconSet = new TreeSet<String>();
        
        Iterator<Map.Entry<String, String> > it = mBeaconMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            String[] parts = entry.getValue().split(":"); //  parts= [uuid] [major] [minor] [tx_power_at_1] [battery] [time]
            if (parts[5].compareTo(timeStamp) < 0) {
                it.remove();
                continue;
            }
            beaconSet.add(entry.getValue());
        }
        
        SharedPreferences.Editor editor = ObtebexSDK.getSettings().edit();
        editor.putStringSet("recent_beacons", beaconSet);
        editor.commit();
    }
    
    /**
     * Every record held, in identity order, including those restored from storage.
     */
    public synchronized List<String> getRecentBeacons()
    {
        List<String> beacons = new ArrayList<String>();
        for (Map.Entry<String, String> entry : mBeaconMap.entrySet())
        {
            beacons.add(entry.getValue());
        }
        return beacons;
    }
    
    public synchronized List<String> getRecentBeacons(int nsecs)
    {
        // Example: nsecs 30 at time 100000 gives the cutoff 0000000070000, so records stamped
        // 70000 or later are returned.
        String timeStamp = String.format(Locale.ENGLISH, "%013d", ObtebexSDK.currentTimeMillis() - nsecs * 1000);
        List<String> beacons = new ArrayList<String>();
        
        for (Map.Entry<String, String> entry : mBeaconMap.entrySet())
        {
            String[] parts = entry.getValue().split(":"); //  parts= [uuid] [major] [minor] [tx_power_at_1] [battery] [time]
            if (parts[5].compareTo(timeStamp) >= 0)
                beacons.add(entry.getValue());
        }
        
        return beacons;
    }
    
    /**
     * Creates the Wi-Fi receiver and the BLE callback under the lock, then loops until terminate:
     * prune results, schedule scans, post beacons, sleep. On exit it unregisters the receiver,
     * stops BLE scanning and quits the looper prepared here.
     */
    @Override
    public void run()
    {
        long timeNow = 0;
        Looper.prepare();
        initRecentBeacons();
        synchronized(this) {
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null) {
                mWifiBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try { updateWifi(mWifiManager.getScanResults()); }
                        catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
                    }
                };
                // Covers setWifiScanEnabled calls made before the manager existed, which stored
                // the flag but returned early.
                if (mWifiScanEnabled)
                    mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                try {
                    mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
                            try { updateBluetooth(device.getName(), device.getAddress(), rssi, scanRecord); }
                            catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
                        }
                    };
                } catch (Throwable e) {
                    mLeScanCallBack = null;
                    Logger.d(TAG, 1, Log.getStackTraceString(e));
                }
            }
        }
        
        while (!mStopFlag)
        {
            timeNow = ObtebexSDK.currentTimeMillis();
            synchronized(this) {
                try {
                    int pos = 0;
                    // Because entries are in time order, the scan stops at the first fresh entry
                    // and everything before it is removed in one clear. Example: at 25000, an
                    // entry stamped 14000 goes and one stamped 16000 stays.
                    for (pos = 0; pos < mScanResults.size(); ++pos) {
                        WScanResult result = mScanResults.get(pos);
                        if (timeNow < result.time + STORAGE_TIMEOUT)
                            break;
                    }
                    if (pos > 0) mScanResults.subList(0, pos).clear();
                    
                    // A new Wi-Fi scan starts only after the previous one has delivered results
                    // and more than a second has passed since it began.
                    if (isWifiEnabled() && mWifiScanEnabled && mWifiManager != null && !mWifiScanning && timeNow > mWifiTime + WIFI_SLEEP_TIMEOUT) {
                        Logger.d(TAG, 3, "Start scanning WIFI");
                        mWifiScanning = true;
                        mWifiTime = timeNow;
                        mWifiManager.startScan();
                    }
                    
                    // BLE scanning alternates between about BLUETOOTH_SCAN_TIMEOUT on and
                    // BLUETOOTH_SLEEP_TIMEOUT off, both timed from mBluetoothTime. Example: start
                    // at 0, stop once past 1000, then restart once past 1200.
                    if (isBluetoothEnabled() && mBluetoothScanEnabled && mLeScanCallBack != null) {
                        // On SDK 24+ a running scan is kept going instead of being restarted periodically
                        if (!mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SLEEP_TIMEOUT) {
                            Logger.d(TAG, 3, "Start bluetooth scanning!");
                            mBluetoothAdapter.startLeScan(mLeScanCallBack);
                            mBluetoothScanning = true;
                            mBluetoothTime = timeNow;
                        } else if (mBluetoothScanning && timeNow > mBluetoothTime + BLUETOOTH_SCAN_TIMEOUT && Build.VERSION.SDK_INT < 24) {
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
            // Called outside the lock; it locks through getScanResults and addRecentBeacon.
            postBeacons();
            
            int sleepTimeout = 1000;
            // Polling every 100 ms while any scan is enabled keeps scan starts and stops within
            // 100 ms of their timers; otherwise the loop wakes once a second.
            if (mBluetoothScanEnabled || mWifiScanEnabled) sleepTimeout = 100;
            
            try { Thread.sleep(sleepTimeout); }
            catch (Throwable e) {}
        }
        
        synchronized (this) {
            try {
                // Unregisters only while the scan flag is set, the same condition under which the
                // receiver is registered.
                if (mWifiManager != null && mWifiScanEnabled) {
                    try { mContext.unregisterReceiver  (mWifiBroadcastReceiver); }
                    catch (Throwable e) {}
                }
                if (mBluetoothAdapter != null && mLeScanCallBack != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                }
            } catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
}
