package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/** Current device information */
public class DeviceInfo
{
    /** Device identifier */
    public String id = "";
    
    /** Current location identifier.<br>
     * Value 0 means that location is undefined.
     */
    public int location = 0;
    
    /** Current sublocation identifier.<br>
     * Value 0 means that sublocation is undefined.
     */
    public int subLocation = 0;
    
    /** Current x-coordinate */
    public float x = 0;
    
    /** Current y-coordinate */
    public float y = 0;
    
    /** Location accuracy */
    public float r = 0;
    
    /** Current device azimuth */
    public float azimuth = 0;
    
    /** Current step length */
    public float stepLength = 0;
    
    /** Number of made steps */
    public int stepCount = 0;
    
    /** Error code */
    public int errorCode = 0;
    
    /** Location timestamp */
    public long timeLabel = 0;
    
    /** Post message */
    public String postMessage = "";
    
    /** Routing paths. Each path includes routing events and points. */
    public List<RoutePath> paths = new ArrayList<RoutePath>();
    
    /** List of zones which include current location */
    public List<Zone> zones = new ArrayList<Zone>();
    
    /**
     * A new object has location and subLocation 0 (undefined), empty strings and empty path and
     * zone lists.
     */
    public DeviceInfo()
    {
    }
    
    /**
     * Builds new lists, so adding to or removing from them never affects cp. Each path and zone is
     * rebuilt through its own copy constructor, and list order is kept. cp and its id and
     * postMessage must be non-null, or this throws NullPointerException.
     */
    public DeviceInfo(DeviceInfo cp)
    {
        this.id          = new String(cp.id);
        this.location    = cp.location;
        this.subLocation = cp.subLocation;
        this.x           = cp.x;
        this.y           = cp.y;
        this.r           = cp.r;
        this.azimuth     = cp.azimuth;
        this.stepLength  = cp.stepLength;
        this.stepCount   = cp.stepCount;
        this.errorCode   = cp.errorCode;
        this.timeLabel   = cp.timeLabel;
        this.postMessage = new String(cp.postMessage);
        
        for (int i = 0; i < cp.paths.size(); ++i)
            this.paths.add(new RoutePath(cp.paths.get(i)));
        
        for (int i = 0; i < cp.zones.size(); ++i)
            this.zones.add(new Zone(cp.zones.get(i)));
    }
};
