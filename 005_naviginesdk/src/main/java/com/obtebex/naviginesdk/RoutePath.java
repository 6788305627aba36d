package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Route description class 
 * Contains a list of LocationPoint's and a list of RouteEvent's.
 *
 */
public class RoutePath
{
    public RoutePath()
    {
        length = 0;
        events = new ArrayList<RouteEvent>();
        points = new ArrayList<LocationPoint>();
    }
    /**
     * New lists are built, so adding or removing items in the copy does not affect p. Each event
     * is cloned, and each point goes through the LocationPoint copy constructor.
     */
    public RoutePath(RoutePath p)
    {
        length = p.length;
        events = new ArrayList<RouteEvent>();
        points = new ArrayList<LocationPoint>();
        for (int i = 0; i < p.events.size(); i++)
            events.add(new RouteEvent(p.events.get(i)));
        for (int i = 0; i < p.points.size(); i++)
            points.add(new LocationPoint(p.points.get(i)));
    }
    
    public boolean isValid()
    {
        // A route needs at least two waypoints; length and events are not checked.
        return (points.size() > 1);
    }
    
    public float                   length; ///< Route length
    public List<RouteEvent>       events;  ///< List of route events
    public List<LocationPoint>    points;  ///< List of route waypoints
}
