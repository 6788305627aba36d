/*
 * A plain mutable record of one device's identity, position, orientation and step data, plus a
 * list of paths. The copy constructor builds a separate instance: strings and numbers are copied,
 * and a new path list is filled with per-element copies.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Device information.
 * @see com.obtebex.naviginesdk.DevicePath
 */
public class DeviceInfo
{
    public String           id          = "";
    public String           type        = "";
    public String           time        = "";
    public int              location    = 0;
    public int              subLocation = 0;
    public float            x           = 0.0f;
    public float            y           = 0.0f;
    public float            z           = 0.0f;
    public float            r           = 0.0f;
    public float            azimuth     = 0.0f;
    public float            pitch       = 0.0f;
    public float            roll        = 0.0f;
    public float            stepLength  = 0.0f;
    public int              stepCount   = 0;
    public long             timeLabel   = 0;
    public String           postMessage = "";
    /**
     * Stays null until set; a copy keeps null rather than an empty list.
     */
    public List<DevicePath> paths       = null;

    public DeviceInfo()
    {
    }

    /**
     * The source must be non-null with non-null id, type and time, or new String throws
     * NullPointerException.
     */
    public DeviceInfo(DeviceInfo device)
    {
        this.id          = new String(device.id);
        this.type        = new String(device.type);
        this.time        = new String(device.time);
        this.location    = device.location;
        this.subLocation = device.subLocation;
        this.x           = device.x;
        this.y           = device.y;
        this.z           = device.z;
        this.r           = device.r;
        this.azimuth     = device.azimuth;
        this.pitch       = device.pitch;
        this.roll        = device.roll;
        this.stepLength  = device.stepLength;
        this.stepCount   = device.stepCount;
        this.timeLabel   = device.timeLabel;
        this.postMessage = device.postMessage;
        if (device.paths != null)
        {
            this.paths = new ArrayList<DevicePath>();
            // Each element goes through DevicePath's copy constructor, so the new list holds new
            // objects, not the source's instances.
            for (int i = 0; i < device.paths.size(); ++i)
                this.paths.add(new DevicePath(device.paths.get(i)));
        }
    }
};
