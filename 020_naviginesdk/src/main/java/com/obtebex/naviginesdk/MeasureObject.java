/*
 * A mutable record for one measurement item: a point, a line or a beacon according to `type`, with
 * a new, modified or deleted `status`. It also carries two coordinate pairs, location ids,
 * quality, duration, device details, a list of string entries and beacon parameters. Fields are
 * public and read or written directly. The copy constructor builds new strings and a new entries
 * list, so a copy can be edited without changing its source.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

public class MeasureObject
{
    public static final int MEASURE_POINT = 1;
    public static final int MEASURE_LINE  = 2;
    public static final int BEACON = 3;
    
    public static final int STATUS_NEW  = 1;
    public static final int STATUS_MOD  = 2;
    public static final int STATUS_DEL  = 3;
    
    public String   name = "";
    public String   uuid = "";
    public int      status = 0;      // Status: STATUS_NEW, STATUS_MOD or STATUS_DEL
    public int      type = MEASURE_POINT; // Type: MEASURE_POINT, MEASURE_LINE or BEACON
    public float    kx1 = 0.0f;
    public float    ky1 = 0.0f;
    public float    kx2 = 0.0f;
    public float    ky2 = 0.0f;
    /**
     * Both location fields start at -1 rather than 0 and keep that value until a caller assigns
     * them.
     */
    public int      location    = -1;
    public int      subLocation = -1;
    public int      quality = 0;
    public long     duration = 0;
    public String   deviceId = "";
    public String   deviceModel = "";
    public String   timeLabel = "";
    public List<String> entries = new ArrayList<String>();
    
    public int      beaconId = 0;
    public int      beaconMajor = 0;
    public int      beaconMinor = 0;
    public int      beaconPower = 0;
    public boolean  isFixed = false;
    
    public MeasureObject()
    {
    }
    
    /**
     * `that`, each of its string fields and its entries list are all dereferenced here, so any of
     * them being null throws NullPointerException.
     */
    public MeasureObject(MeasureObject that)
    {
        this.name = new String(that.name);
        this.uuid = new String(that.uuid);
        this.type = that.type;
        this.status = that.status;
        this.kx1 = that.kx1;
        this.ky1 = that.ky1;
        this.kx2 = that.kx2;
        this.ky2 = that.ky2;
        this.location = that.location;
        this.subLocation = that.subLocation;
        this.quality = that.quality;
        this.duration = that.duration;
        this.deviceId = new String(that.deviceId);
        this.deviceModel = new String(that.deviceModel);
        this.timeLabel = new String(that.timeLabel);
        this.isFixed = that.isFixed;
        this.beaconMajor = that.beaconMajor;
        this.beaconMinor = that.beaconMinor;
        this.beaconPower = that.beaconPower;
        this.beaconId = that.beaconId;
        // A fresh list is filled rather than sharing `that.entries`, so adding or removing entries
        // on the copy leaves the source list unchanged.
        this.entries = new ArrayList<String>();
        for (int i = 0; i < that.entries.size(); i++)
            this.entries.add(new String(that.entries.get(i)));
    }
};
