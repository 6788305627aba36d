/*
 * Holds a beacon's placement ids, major, minor and uuid identifiers, name, power and coordinates,
 * with a field-by-field copy constructor.
 */
package com.obtebex.naviginesdk;

public class Beacon
{
    public int id = 0;
    public int location = 0;
    public int subLocation = 0;
    public int major = 0;
    public int minor = 0;
    public String uuid = "";
    public String name = "";
    public int power = 0;
    public float x = 0.0f;
    public float y = 0.0f;

    public Beacon() {}

    public Beacon(Beacon beacon)
    {
        id          = beacon.id;
        location    = beacon.location;
        subLocation = beacon.subLocation;
        major       = beacon.major;
        minor       = beacon.minor;
        uuid        = new String(beacon.uuid);
        name        = new String(beacon.name);
        power       = beacon.power;
        x           = beacon.x;
        y           = beacon.y;
    }

    /**
     * A beacon is valid only when its own id and both placement ids are positive, so a
     * default-constructed beacon is invalid.
     */
    public boolean isValid()
    {
        return id > 0 && location > 0 && subLocation > 0;
    }
}
