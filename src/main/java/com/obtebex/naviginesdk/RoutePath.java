package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/** Routing path object. 
 * It includes routing events and points.
 */
public class RoutePath
{
    /**
     * An event's type defaults to 0, which matches none of the constants below.
     */
    public static class Event
    {
    	/** Turn left event */
        public static final int TURN_LEFT  = 1;
        
    	/** Turn right event */
        public static final int TURN_RIGHT = 2;
        
    	/** Transition event */
        public static final int TRANSITION = 3;
        
        /** Event type. It can be any of the constants listed above. */
        public int type = 0;
        
        /** Event value */
        public int value = 0;
        
        /** Event distance */
        public float distance = 0;
        
        public Event()
        {
        }
        
        public Event(Event cp)
        {
            this.type     = cp.type;
            this.value    = cp.value;
            this.distance = cp.distance;
        }
    };
    
    /** Path length */
    public float length = 0;
    
    /** List of events on the path. */
    public List<Event> events = new ArrayList<Event>();
    
    /** List of points on the path. */
    public List<LocationPoint> points = new ArrayList<LocationPoint>();
    
    public RoutePath()
    {
    }
    
    /**
     * Builds new event and point lists through their copy constructors in the same order, so
     * editing the copy's lists never affects cp.
     */
    public RoutePath(RoutePath cp)
    {
        this.length = cp.length;
        for (int i = 0; i < cp.events.size(); ++i)
            this.events.add(new Event(cp.events.get(i)));
        
        for (int i = 0; i < cp.points.size(); ++i)
            this.points.add(new LocationPoint(cp.points.get(i)));
    }
};
