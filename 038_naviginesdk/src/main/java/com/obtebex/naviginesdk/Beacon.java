/*
 * Holds one BLE beacon's identifiers, owning location, map position, transmit power and battery as
 * plain mutable fields, and derives a text key from major, minor and uuid.
 */
package com.obtebex.naviginesdk;

import java.util.Locale;

// Class containing information about BLE beacons
public class Beacon {
    public int      id         = 0;
    public int      location   = 0;
    public int      subLocation= 0;
    public int      major      = 0;
    public int      minor      = 0;
    public String   uuid       = "";
    public String   name       = "";
    public int      power      = 0;
    public float    x          = 0.0f;
    public float    y          = 0.0f;
    int             battery    = 0;

    public Beacon()
    {
    }

    public Beacon(Beacon b)
    {
        id         = b.id;
        location   = b.location;
        subLocation= b.subLocation;
        major      = b.major;
        minor      = b.minor;
        uuid       = b.uuid;
        name       = b.name;
        power      = b.power;
        x          = b.x;
        y          = b.y;
        battery    = b.battery;
    }

    public boolean isValid()
    {
        // A beacon counts as valid only when id, location and subLocation are all positive, so a
        // default-constructed one always fails.
        return id > 0 && location > 0 && subLocation > 0;
    }

    // Method returns BLE beacon BSSID
    String getBSSID() {
        return buildBSSID(major, minor, uuid);
    }

    // Building beacon BSSID
    static String buildBSSID(int major, int minor, String uuid)
    {
        // Zero-pads both numbers to five digits under a fixed locale, e.g. major 12, minor 345,
        // uuid "abc" give "(00012,00345,abc)".
        return String.format(Locale.ENGLISH, "(%05d,%05d,%s)", major, minor, uuid);
    }
};
