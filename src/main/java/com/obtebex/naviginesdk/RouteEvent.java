package com.obtebex.naviginesdk;

/**
 * RouteEvent structure defines some specific event of the route.
 *
 * {@link #type} defines a type of route event. 
 * It can have one of the values defined below: <br>
 * TURN_LEFT  [1] <br>
 * TURN_RIGHT [2] <br>
 * TRANSITION [3] <br>
 *
 * {@link #value} field contains additional information. 
 *
 * {@link #distance} field defines distance of the event.
 */

public class RouteEvent
{
    static final public int TURN_LEFT   = 1;
    static final public int TURN_RIGHT  = 2;
    static final public int TRANSITION  = 3;
    
    public RouteEvent()
    {
        // Type 0 matches none of the constants, so a default event fails isValid.
        type     = 0;
        value    = 0;
        distance = 0.0f;
    }
    /**
     * All fields are primitives, so the copy shares nothing with e.
     */
    public RouteEvent(RouteEvent e)
    {
        type     = e.type;
        value    = e.value;
        distance = e.distance;
    }
    
    public boolean isValid()
    {
        return (type == TURN_LEFT || type == TURN_RIGHT || type == TRANSITION);
    }
    
    public int   type;     ///< Event type
    public int   value;    ///< Event value
    public float distance; ///< Event distance
}
