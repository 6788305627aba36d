/*
 * Holds one sensor reading: a type code, a millisecond time and four values. Its natural order is
 * by time, then by type, so a sorted list interleaves sensors chronologically.
 */
package com.obtebex.naviginesdk;

/**
 * Single sensor measurement: sensor type, time and up to four values.
 * Ordered by time, then by type.
 */
public class SensorResult implements Comparable<SensorResult>
{
    /**
     * These codes are used by SensorThread in place of Android sensor types. A default-constructed
     * result has type 0.
     */
    public static final int TYPE_ACCELEROMETER = 101;
    public static final int TYPE_MAGNETOMETER  = 102;
    public static final int TYPE_GYROSCOPE     = 103;
    public static final int TYPE_BAROMETER     = 104;
    
    public SensorResult()
    {
        this.type         = 0;
        this.time         = 0;
        this.values[0]    = 0;
        this.values[1]    = 0;
        this.values[2]    = 0;
        this.values[3]    = 0;
    }
    public SensorResult(SensorResult src)
    {
        this.type         = src.type;
        this.time         = src.time;
        this.values[0]    = src.values[0];
        this.values[1]    = src.values[1];
        this.values[2]    = src.values[2];
        this.values[3]    = src.values[3];
    }
    public SensorResult(int _type, long _time, double v1, double v2, double v3, double v4)
    {
        this.type         = _type;
        this.time         = _time;
        this.values[0]    = v1;
        this.values[1]    = v2;
        this.values[2]    = v3;
        this.values[3]    = v4;
    }
    
    /**
     * Example: time 100 with type 103 sorts after time 100 with type 101, and before time 101 with
     * type 101. Equal time and type compare as 0 regardless of the values.
     */
    public int     compareTo(SensorResult e) 
    { 
        if (time < e.time) return -1;
        if (time > e.time) return +1;
        if (type < e.type) return -1;
        if (type > e.type) return +1;
        return 0;
    }
    
    public int       type;
    public long      time;
    /**
     * Always four slots. The copy constructor copies the elements into this object's own array.
     */
    public double[]  values = new double[4];
}
