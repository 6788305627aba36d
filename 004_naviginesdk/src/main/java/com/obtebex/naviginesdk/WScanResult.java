package com.obtebex.naviginesdk;

/**
 * A single scan measurement. Its natural order runs by time, then type, then BSSID.
 */
public class WScanResult implements Comparable<WScanResult>
{
    public static final int TYPE_WIFI    = 1;
    public static final int TYPE_BLE     = 2;
    public static final int TYPE_BEACON  = 3;
    public static final int TYPE_WIFI_RTT = 4;
    public static final int TYPE_EDDYSTONE = 5;

    public String SSID;
    public String BSSID;
    public int    type;      // one of the TYPE_* constants
    public int    level;     // signal level in dB
    public int    power;     // Tx power at 1m from source (only for beacons)
    public int    battery;   // battery level, percents (only for beacons)
    public int    frequency; // signal frequence, MHz (only for WIFI)
    public float  distance;  // estimated distance to the source in meters (only for WiFi-RTT)
    public float  stddev;    // std deviation of measured distances (only for WiFi-RTT)
    public long   time;      // measurement time in milliseconds
    /**
     * Every constructor sets this to true; the copy constructor takes it from src.
     */
    boolean       real;

    public WScanResult()
    {
        SSID = "";
        BSSID = "";
        type = 0;
        level = 0;
        power = 0;
        battery = 0;
        frequency = 0;
        distance = 0.0f;
        stddev = 0.0f;
        time = 0;   
        real = true;
    }

    public WScanResult(WScanResult src)
    {
        SSID = src.SSID;
        BSSID = src.BSSID;
        type = src.type;
        level = src.level;
        power = src.power;
        battery = src.battery;
        frequency = src.frequency;
        distance = src.distance;
        stddev = src.stddev;
        time = src.time;
        real = src.real;
    }

    /**
     * Null SSID or BSSID becomes "", which keeps compareTo away from a null BSSID. stddev is not a
     * parameter and stays 0.
     */
    public WScanResult(String _SSID, String _BSSID, int _type, int _level, int _power, int _battery, int _frequency,
        float _distance, long _time)
    {
        SSID      = _SSID  != null ? _SSID  : "";
        BSSID     = _BSSID != null ? _BSSID : "";
        type      = _type;
        level     = _level;
        power     = _power;
        battery   = _battery;
        frequency = _frequency;
        distance  = _distance;
        time      = _time;
        real      = true;
    }

    /**
     * Returns 0 only when time, type and BSSID are all equal. Two results that differ only in
     * level or SSID therefore compare as equal.
     */
    public int compareTo(WScanResult other)
    {
        if (time < other.time) return -1;
        if (time > other.time) return 1;
        if (type < other.type) return -1;
        if (type > other.type) return 1;
        return BSSID.compareTo(other.BSSID);
    }
}
