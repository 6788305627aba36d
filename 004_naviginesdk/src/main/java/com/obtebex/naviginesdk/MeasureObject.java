/*
 * Mutable record with public fields describing one measured object. The type field holds one of
 * the kind constants and status holds one of the change-status constants. The remaining fields
 * carry identifiers, placement (location, subLocation, kx, ky), a duration, a time label and a
 * list of string entries, and callers read and write them directly.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

public class MeasureObject
{
    /**
     * Values for type; the default constructor leaves type at 0, which matches none of them.
     */
    public final static int POINT      = 1;
    public final static int BEACON     = 2;
    public final static int EDDYSTONE  = 3;

    /**
     * Values for status, which the default constructor also leaves at 0.
     */
    public final static int STATUS_NEW      = 1;
    public final static int STATUS_MOD      = 2;
    public final static int STATUS_DEL      = 3;

    public int    id;
    public String name;
    public String uuid;
    public String namespaceId;
    public String instanceId;
    public int    type;
    public int    status;
    public int    quality;
    public int    major;
    public int    minor;
    public int    power;
    public int    location;
    public int    subLocation;
    public float  kx;
    public float  ky;
    public long   duration;
    public String timeLabel;
    public List<String> entries;

    public MeasureObject()
    {
        id = 0;
        name = "";
        uuid = "";
        namespaceId = "";
        instanceId = "";
        type = 0;
        status = 0;
        quality = 0;
        major = 0;
        minor = 0;
        power = 0;
        location = 0;
        subLocation = 0;
        kx = 0.0f;
        ky = 0.0f;
        duration = 0;
        timeLabel = "";
        entries = new ArrayList<String>();
    }

    public MeasureObject(MeasureObject src)
    {
        id          = src.id;
        name        = src.name;
        uuid        = src.uuid;
        namespaceId = src.namespaceId;
        instanceId  = src.instanceId;
        type        = src.type;
        status      = src.status;
        quality     = src.quality;
        major       = src.major;
        minor       = src.minor;
        power       = src.power;
        location    = src.location;
        subLocation = src.subLocation;
        kx          = src.kx;
        ky          = src.ky;
        duration    = src.duration;
        timeLabel   = src.timeLabel;

        // A fresh list is filled element by element, so adding to or removing from the copy's
        // entries never changes src; the strings themselves are shared.
        entries = new ArrayList<String>();

        for (int i = 0; i < src.entries.size(); i++)
        {
            entries.add(src.entries.get(i));
        }
    }
};
