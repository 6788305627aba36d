package com.obtebex.naviginesdk;

/** Sensor result object */
public class SensorResult implements Comparable<SensorResult>
{
    /** Accelerometer sensor type */
    public static final int TYPE_ACCELEROMETER = 101;
    
    /** Magnetometer sensor type */
    public static final int TYPE_MAGNETOMETER = 102;
    
    /** Gyroscope sensor type */
    public static final int TYPE_GYROSCOPE = 103;
    
    /** Orientation sensor type */
    public static final int TYPE_ORIENTATION = 104;
    
    /** Type of sensor result object. 
     * It can be one of the constants listed above.
     */
    public int type = 0;
    
    /** Timestamp */
	public long time = 0;
	
    /** Sensor values array (4 values) */
	public double[] values = new double[4]; 
	
	/**
	 * New double arrays are already zero; this only makes the starting values explicit.
	 */
	public SensorResult()
    {
	    values[0] = values[1] = values[2] = values[3] = 0;
    }
    
    /**
     * Copies the four values into this object's own array, so the two objects never share values.
     */
    public SensorResult(SensorResult cp)
    {
        this.type = cp.type;
        this.time = cp.time;
        this.values[0] = cp.values[0];
        this.values[1] = cp.values[1];
        this.values[2] = cp.values[2];
        this.values[3] = cp.values[3];
    }
    
    /**
     * Values are stored in the order x, y, z, azimuth.
     */
    public SensorResult(int type, long time, double x, double y, double z, double azimuth)
    {
        this.type = type;
        this.time = time;
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
        this.values[3] = azimuth;
    }
    
    /** Orders by time, then by type */
    public int compareTo(SensorResult another) 
    {
        // Time is compared first, then type. Equal time and type compare as 0 even when values
        // differ, so a sorted set keeps only one of them.
        if (time < another.time) 
            return -1;
        else if (time > another.time)
            return +1;
        else if (type < another.type)
            return -1;
        else if (type > another.type)
            return +1;
        else
            return 0;
    }
};
