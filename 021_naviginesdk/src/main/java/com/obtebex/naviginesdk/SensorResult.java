/*
 * Holds one timestamped reading from a phone sensor, with a type code and four double values. Two
 * copy paths, from another result or from explicit arguments, fill the object's own values array.
 * The natural ordering sorts readings by time and then by type, which lets callers sort
 * mixed-sensor lists chronologically.
 */
package com.obtebex.naviginesdk;

/**
 * The SensorResult class contains data from phone sensors
 */
public class SensorResult implements Comparable<SensorResult>
{
    /** Result type (Any of predefined constants) */
    public int type = 0;
    
    /** Result timestamp in milliseconds */
    public long time = 0;
    
    /** Array of output values */
    public double[] values = new double[] { 0.0, 0.0, 0.0, 0.0 };

    /**
     * These SDK type codes (101–105) differ from Android's Sensor.TYPE_* values, so producers must
     * translate them, as SensorThread does in its switch.
     */
    public static final int TYPE_ACCELEROMETER  = 101;
    public static final int TYPE_MAGNETOMETER   = 102;
    public static final int TYPE_GYROSCOPE      = 103;
    public static final int TYPE_BAROMETER      = 104;
    public static final int TYPE_ORIENTATION    = 105;

    public SensorResult() {}

    /**
     * Copies the four values element by element into this object's own array, so the copy does not
     * share the source's values array; the source must have at least four values.
     */
    public SensorResult(SensorResult result)
    {
        type = result.type;
        time = result.time;
        values[0] = result.values[0];
        values[1] = result.values[1];
        values[2] = result.values[2];
        values[3] = result.values[3];
    }
    
    public SensorResult(int _type, long _time, double value0, double value1, double value2, double value3)
    {
        type = _type;
        time = _time;
        values[0] = value0;
        values[1] = value1;
        values[2] = value2;
        values[3] = value3;
    }
    
    /**
     * Orders by time first and breaks ties by type, e.g. (time 500, type 103) sorts after (500,
     * 101) and before (600, 101); values are not compared, so two readings with equal time and
     * type compare as 0.
     */
    public int compareTo(SensorResult result)
    {
        if (this.time < result.time)   return -1;
        if (this.time > result.time)   return  1;
        if (this.type < result.type)   return -1;
        if (this.type > result.type)   return  1;
        return 0;
    }
};
