/*
 * Describes one Bluetooth beacon as public mutable fields. A copy constructor duplicates all
 * fields, including the package-private battery level. A composite key built from major, minor and
 * uuid identifies the beacon within the package.
 */
package com.obtebex.naviginesdk;

import java.util.Locale;

/**
 * The Beacon class describes a physical Bluetooth beacon
 */
public class Beacon
{
    public int    id         = 0;
    public int    location   = 0;
    public int    subLocation= 0;
    public int    major      = 0;
    public int    minor      = 0;
    public String uuid       = "";
    public String name       = "";
    public int    power      = 0;
    public float  x          = 0.0f;
    public float  y          = 0.0f;
    
    int battery = 0;

    public Beacon() {}
    
    /**
     * Copies every field, including package-private battery; the uuid and name String references
     * are shared with the source, while primitives are copied by value.
     */
    public Beacon(Beacon beacon)
    {
        id          = beacon.id;
        location    = beacon.location;
        subLocation = beacon.subLocation;
        major       = beacon.major;
        minor       = beacon.minor;
        uuid        = beacon.uuid;
        name        = beacon.name;
        power       = beacon.power;
        x           = beacon.x;
        y           = beacon.y;
        battery     = beacon.battery;
    }

    /**
     * A beacon counts as valid only when id, location and subLocation are all positive, so an
     * instance from the no-argument constructor (all zeros) is invalid until those are filled in.
     */
    public boolean isValid()
    {
        return (id > 0 && location > 0 && subLocation > 0);
    }
    
    String getBSSID()
    {
        return buildBSSID(major, minor, uuid);
    }
    
    /**
     * Builds the key as "(major,minor,uuid)", e.g. major 1, minor 2, uuid "abc" gives "(1,2,abc)";
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    static String buildBSSID(int major, int minor, String uuid)
    {
        return String.format(Locale.ENGLISH, "(%d,%d,%s)", major, minor, uuid);
    }
};
