/*
 * Carries one position fix: map location and sub-location ids, coordinates, heading, step data,
 * error code, route paths and zones. A fix counts as usable only when both location ids and the
 * time are positive and the error code is zero, and both point getters return null otherwise. The
 * copy constructor builds new lists from each source element, so adding to or removing from the
 * copy's lists leaves the source's lists unchanged.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo
{
    /**
     * Callback base with a no-op onUpdate, so subclasses override only the method they need.
     */
    public static class Listener
    {
        public void onUpdate(DeviceInfo info) {}
    }

    public DeviceInfo() {}

    public DeviceInfo(DeviceInfo info) {
        id          = info.id;
        location    = info.location;
        subLocation = info.subLocation;
        time        = info.time;
        x           = info.x;
        y           = info.y;
        r           = info.r;
        azimuth     = info.azimuth;
        stepLength  = info.stepLength;
        stepCount   = info.stepCount;
        errorCode   = info.errorCode;
        
        for(int i = 0; i < info.paths.size(); ++i)
            paths.add(new RoutePath(info.paths.get(i)));
        
        for(int i = 0; i < info.zones.size(); ++i)
            zones.add(new Zone(info.zones.get(i)));
        
        latitude  = info.latitude;
        longitude = info.longitude;
    }

    public boolean isValid()
    {
        return location > 0 && subLocation > 0 && time > 0 && 
            errorCode == 0;
    }

    public LocationPoint getLocationPoint()
    {
        return isValid() ? new LocationPoint(location, subLocation, x, y) : null;
    }

    public GlobalPoint getGlobalPoint()
    {
        return isValid() ? new GlobalPoint(latitude, longitude) : null;
    }

    public String id          = "";
    public int    location    = 0;
    public int    subLocation = 0;
    public long   time        = 0;
    public float  x           = 0.0f;
    public float  y           = 0.0f;
    public float  r           = 0.0f;
    public float  azimuth     = 0.0f;
    public float  stepLength  = 0.0f;
    public int    stepCount   = 0;
    public int    errorCode   = 0;
    
    public List<RoutePath> paths = new ArrayList<RoutePath>();
    public List<Zone> zones      = new ArrayList<Zone>();

    /**
     * Package-private and NaN until set; getGlobalPoint returns them only when isValid holds.
     */
    double latitude    = Double.NaN;
    double longitude   = Double.NaN;
}
