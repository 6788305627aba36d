package com.obtebex.naviginesdk;

/**
 * A point on a sublocation, in metres (x across the width, y across the height).
 * A new instance is unset (not valid).
 */
public class LocationPoint
{
    public int location = 0;
    public int subLocation = 0;
    public float x = 0.0f;
    public float y = 0.0f;

    public LocationPoint() {}

    public LocationPoint(LocationPoint point)
    {
        location    = point.location;
        subLocation = point.subLocation;
        x           = point.x;
        y           = point.y;
    }

    public LocationPoint(int subLocation, float x, float y)
    {
        this.subLocation = subLocation;
        this.x           = x;
        this.y           = y;
    }

    /**
     * Valid once it lies on a sublocation.
     */
    public boolean isValid()
    {
        return subLocation > 0;
    }
}
