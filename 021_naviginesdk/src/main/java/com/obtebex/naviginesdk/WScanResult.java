/*
 * Holds one detected emitter reading: its identifiers, type, signal level, power, battery,
 * frequency, estimated distance and detection time. Results sort by time, then by type, then by
 * BSSID, so a sorted list groups readings by moment and kind.
 */
package com.obtebex.naviginesdk;

public class WScanResult implements Comparable<WScanResult>
{
    /**
     * Values for the type field; the default type 0 matches none of them.
     */
    public static final int  TYPE_WIFI = 1;
    public static final int  TYPE_BLE = 2;
    public static final int  TYPE_BEACON = 3;
    public static final int  TYPE_WIFI_RTT = 4;
    
    /// SSID of emitter
    public String   SSID        = "";
    
    /// Identifier of emitter
    public String   BSSID       = "";
    
    /// Type of emitter (WScanResult.TYPE_* constant)
    public int      type        = 0;
    
    /// Signal level
    public int      level       = 0;
    
    /// Transmission power
    public int      power       = 0;
    
    /// Emitter battery level
    public int      battery     = 0;
    
    /// Frequency
    public int      frequency   = 0;
    
    /// Estimated distance
    public float    distance    = 0.0f;
    
    /// Estimated distance standard deviation
    public float    stddev      = 0;
    
    /// Timestamp when this emitter was detected
    public long     time        = 0;
    
    /// Whether this scan result is real (not fake)
    boolean  real = true;
    
    public WScanResult()
    {
    }
    
    public WScanResult(WScanResult res)
    {
        SSID      = res.SSID;
        BSSID     = res.BSSID;
        type      = res.type;
        level     = res.level;
        power     = res.power;
        battery   = res.battery;
        frequency = res.frequency;
        distance  = res.distance;
        time      = res.time;
        real      = res.real;
    }
    
    public WScanResult(String _SSID, String _BSSID, int _type,
                       int _level, int _power, int _battery, int _freq, float _distance, long _time)
    {
        // Null identifiers become empty strings, so results built here never make compareTo call a
        // method on a null BSSID; real keeps its default true.
        SSID      = (_SSID != null ? _SSID : "");
        BSSID     = (_BSSID != null ? _BSSID : "");
        type      = _type;
        level     = _level;
        power     = _power;
        battery   = _battery;
        frequency = _freq;
        distance  = _distance;
        time      = _time;
    }
    
    /**
     * For two results with the same time and types 1 and 3, the type decides and the result is -1;
     * when time and type are both equal, the string order of BSSID decides.
     */
    public int  compareTo(WScanResult rhs)
    {
        if (time < rhs.time) return -1;
        if (time > rhs.time) return 1;
        if (type < rhs.type) return -1;
        if (type > rhs.type) return 1;
        return BSSID.compareTo(rhs.BSSID);
    }
};
