/*
 * Holds one measurement record, which is a point, a line or a beacon as chosen by type, together
 * with its coordinates, location, device details, beacon identifiers and a list of string entries.
 * Objects are plain mutable data, and the copy constructor builds a new object whose strings and
 * entries list are newly allocated rather than shared with the source.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/** @ingroup ObtebexSDK
*   @internal @brief Internal object used to describe measurements
*/
public class MeasureObject
{
    /**
     * Codes stored in type; a new object starts as MEASURE_POINT.
     */
    public static final int MEASURE_POINT = 1;
    public static final int MEASURE_LINE  = 2;
    public static final int BEACON        = 3;

    /**
     * Codes stored in status; the field starts at 0, which equals STATUS_OLD.
     */
    public static final int STATUS_OLD    = 0;
    public static final int STATUS_NEW    = 1;
    public static final int STATUS_MOD    = 2;
    public static final int STATUS_DEL    = 3;

    public String       name   = "";
    public String       uuid   = "";
    public int          status = 0;
    public int          type   = MEASURE_POINT;
    public float        x1     = 0;
    public float        y1     = 0;
    public float        x2     = 0;
    public float        y2     = 0;
    public float        kx1    = 0;
    public float        ky1    = 0;
    public float        kx2    = 0;
    public float        ky2    = 0;
    /**
     * Location and sublocation start at -1 rather than 0 until they are assigned.
     */
    public int          location    = -1;
    public int          subLocation = -1;
    public int          quality = 0;
    public long         duration = 0;
    public String       deviceId      = "";
    public String       deviceModel   = "";
    public String       deviceAddress = "";
    public String       deviceFirmware = "";
    public String       timeLabel = "";

    /**
     * Starts as an empty list rather than null, so the copy constructor can iterate it on a
     * default-built source.
     */
    public List<String>     entries  = new ArrayList<String>();

    public int          beaconId    = 0;
    public int          beaconMajor = 0;
    public int          beaconMinor = 0;
    public int          beaconPower = 0;

    public boolean      isFixed   = false; // True if measurement is associated with a fixed point

    public MeasureObject()
    {
    }

    /**
     * The source must not be null, and neither may its strings or entries list, because new String
     * and source.entries.size() throw NullPointerException on null.
     */
    public MeasureObject(MeasureObject source)
    {
        name         = new String(source.name);
        uuid         = new String(source.uuid);
        type         = source.type;
        status       = source.status;
        x1           = source.x1;
        y1           = source.y1;
        x2           = source.x2;
        y2           = source.y2;
        kx1          = source.kx1;
        ky1          = source.ky1;
        kx2          = source.kx2;
        ky2          = source.ky2;
        location     = source.location;
        subLocation  = source.subLocation;
        quality      = source.quality;
        duration     = source.duration;
        deviceId     = new String(source.deviceId);
        deviceModel  = new String(source.deviceModel);
        deviceAddress = new String(source.deviceAddress);
        deviceFirmware = new String(source.deviceFirmware);
        timeLabel    = new String(source.timeLabel);
        isFixed      = source.isFixed;
        beaconMajor  = source.beaconMajor;
        beaconMinor  = source.beaconMinor;
        beaconId     = source.beaconId;
        beaconPower  = source.beaconPower;
        // A fresh list is built so that adding to or removing from one object's entries never
        // changes the other's.
        entries      = new ArrayList<String>();
        for(int i = 0; i < source.entries.size(); i++)
            entries.add(new String(source.entries.get(i)));
    }
};
