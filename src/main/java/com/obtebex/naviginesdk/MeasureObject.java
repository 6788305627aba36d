package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/** Class represents a single measure object.
 *  <p>There are 3 types of measure objects:</p>
 *  <ol>
 *  <li>{@link MeasureObject#MEASURE_POINT} - measured point</li>
 *  <li>{@link MeasureObject#MEASURE_LINE} - measured line</li>
 *  <li>{@link MeasureObject#BEACON} - beacon</li>
 *  </ol>
 *  <p>Each measure object has a {@link MeasureObject#status}, which is one of following:</p>
 *  <ol>
 *  <li>{@link MeasureObject#STATUS_NEW} - object was added</li>
 *  <li>{@link MeasureObject#STATUS_MOD} - object was modified</li>
 *  <li>{@link MeasureObject#STATUS_DEL} - object was deleted</li>
 *  </ol>
 *  <p>Depending on object type, it may have one or two coordinates 
 *  ({@link MeasureObject#kx1}, {@link MeasureObject#ky1}) as key coordinates,
 *  and ({@link MeasureObject#kx2} and {@link MeasureObject#ky2}) as optional coordinates.</p>
 */
public class MeasureObject
{
    /** Measured point type. */
    public static final int MEASURE_POINT = 1;
    
    /** Measured line type. */
    public static final int MEASURE_LINE = 2;
    
    /** Beacon type. */
    public static final int BEACON = 3;
    
    /**
     * Values for the status field. Its default of 0 matches none of them and marks an object with
     * no status set.
     */
    public static final int STATUS_NEW = 1;
    public static final int STATUS_MOD = 2;
    public static final int STATUS_DEL = 3;
    
    /** Measure object name */
    public String name = "";
    
    /** Measure item update identifier */
    public String uuid = "";
    
    /** Current object status which is one of {@link #STATUS_NEW}, {@link #STATUS_MOD}, {@link #STATUS_DEL} */
    public int status = 0;
    
    /** Measure object type which is one of {@link #MEASURE_POINT}, {@link #MEASURE_LINE},{@link #BEACON}
     *  
     */
    public int type = MEASURE_POINT;
    
    
    /** X-coordinate of the first point or Beacon */
    public float kx1 = 0F;
    
    /** Y-coordinate of the first point or Beacon */
    public float ky1 = 0F;
	    
    /** X-coordinate of the second point */
	public float kx2 = 0F;
	    
    /** Y-coordinate of the second point */
	public float ky2 = 0F;
	
    /** Location identifier */
    public int location = 0;
    
    /** SubLocation identifier */
    public int subLocation = 0;
    
    /** Quality of measured data */
    public int quality = 0;
    
    /** Measurement duration */
    public long duration = 0;
    
    /** Device identifier */
    public String deviceId = "";
    
    /** Device model */
    public String deviceModel = "";
    
    /** Measurement time-stamp */
    public String timeLabel = "";
    
    /** Measured entries */
    public List<String> entries = new ArrayList<String>();
    
    /** iBeacon. identifier */
    public int beaconId = 0;
    
    /** iBeacon. major */
    public int beaconMajor = 0;
    
    /** iBeacon. minor */
    public int beaconMinor = 0;
    
    /** iBeacon. measured power */
    public int beaconPower = 0;
    
    /** iBeacon. navigation power */
    public int beaconPowerNav = 0;
    
    /** Fixed or Roaming beacon*/
    public boolean isFixed = false;
    
    /**
     * A new object is a MEASURE_POINT with status 0, zero coordinates, empty strings and no
     * entries.
     */
    public MeasureObject()
    {
    }
    
    /**
     * Every field is copied whatever the type, including the beacon fields and the second point.
     * cp and all its string fields must be non-null.
     */
    public MeasureObject(MeasureObject cp)
    {
    	this.name     = new String(cp.name);
        this.uuid     = new String(cp.uuid);
        this.status   = cp.status;
        this.type     = cp.type;
        this.kx1      = cp.kx1;
        this.ky1      = cp.ky1;
        this.kx2      = cp.kx2;
        this.ky2      = cp.ky2;
        this.location = cp.location;
        this.subLocation = cp.subLocation;
        this.quality  = cp.quality;
        this.duration = cp.duration;
        this.deviceId    = new String(cp.deviceId);
        this.deviceModel = new String(cp.deviceModel);
        this.timeLabel   = new String(cp.timeLabel);
        // Beacon identifiers and powers are copied even for point and line objects, so a type
        // change keeps them.
        this.beaconId = cp.beaconId;
        this.beaconMajor = cp.beaconMajor;
        this.beaconMinor = cp.beaconMinor;
        this.beaconPower = cp.beaconPower;
        this.beaconPowerNav = cp.beaconPowerNav;
		this.isFixed = cp.isFixed;
        
        // Each entry becomes a new string in a new list in the same order, so editing the copy's
        // list leaves cp untouched. A null entry throws here.
        for (int i = 0; i < cp.entries.size(); ++i)
            this.entries.add(new String(cp.entries.get(i)));
    }
};
