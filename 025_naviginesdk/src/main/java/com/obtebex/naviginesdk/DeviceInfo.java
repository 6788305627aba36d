/*
 * DeviceInfo holds one position report for a device: its place in a location and sub-location, its
 * heading and step data, an error code and message, and lists of paths and zones. The default
 * constructor starts it at zero or empty values. The copy constructor builds new lists from the
 * source's elements. isValid decides whether getLocationPoint returns a point or null.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/** Device location descriptor */
public class DeviceInfo
{
    /** Device identifier */
    public String id;
    
    /** Location identifier */
    public int location;

    /** Sub-location identifier */
    public int subLocation;
    
    /** Timestamp */
    public long time;

    /** X coordinate */
    public float x;
    
    /** Y coordinate */
    public float y;
    
    /** Uncertainty */
    public float r;
    
    /** Azimuth */
    public float azimuth;
    
    /** Current step length */
    public float stepLength;

    /** Number of steps */
    public int stepCount;

    /** Error code (0 means no error) */ 
    public int errorCode;
    
    /** Message text */ 
    public String postMessage;
    
    /** Additional object paths */
    public List<RoutePath> paths;
    
    /** Additional object zones */
    public List<Zone> zones;

    /** Constructor */
    public DeviceInfo()
    {
        // Every numeric field starts at zero, so a fresh instance fails isValid until location,
        // subLocation, time, x, y and r are all set positive.
        id          = "";
        location    = 0;
        subLocation = 0;
        time        = 0;
        x           = 0.0f;
        y           = 0.0f;
        r           = 0.0f;
        azimuth     = 0.0f;
        stepLength  = 0.0f;
        stepCount   = 0;
        errorCode   = 0;
        postMessage = "";

        // Lists start empty rather than null, so the copy constructor's size() loops work on a
        // default instance.
        paths = new ArrayList<RoutePath>();
        zones = new ArrayList<Zone>();
    }

    /** Copy constructor */
    public DeviceInfo(DeviceInfo si)
    {
        this.id          = si.id;
        this.location    = si.location;
        this.subLocation = si.subLocation;
        this.time        = si.time;
        this.x           = si.x;
        this.y           = si.y;
        this.r           = si.r;
        this.azimuth     = si.azimuth;
        this.stepLength  = si.stepLength;
        this.stepCount   = si.stepCount;
        this.errorCode   = si.errorCode;
        this.postMessage = si.postMessage;

        // The new list holds objects made by the RoutePath copy constructor, so adding or removing
        // paths on the copy leaves si's list unchanged.
        this.paths = new ArrayList<RoutePath>();
        for(int i = 0; i < si.paths.size(); i++)
            this.paths.add(new RoutePath(si.paths.get(i)));

        this.zones = new ArrayList<Zone>();
        for(int i = 0; i < si.zones.size(); i++)
            this.zones.add(new Zone(si.zones.get(i)));
    }

    /** Check if device info contains valid values */
    public boolean isValid()
    {
        // All checks are strict: x = 3.5 with y = 0 gives false, as does any nonzero errorCode.
        return location > 0 && subLocation > 0 && time > 0 &&
            x > 0 && y > 0 && r > 0 && errorCode == 0;
    }
    
    public LocationPoint getLocationPoint()
    {
        // Callers must handle null, which comes back whenever isValid fails.
        return isValid() ? new LocationPoint(location, subLocation, x, y) : null;
    }
}
