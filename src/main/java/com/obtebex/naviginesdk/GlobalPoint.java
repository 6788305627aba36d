package com.obtebex.naviginesdk;

/**
 * Class describing latitude/longitude coordinates of global location
 */
public class GlobalPoint
{
    public static final double EQUATOR_RADIUS = 6378137.0;      // Earth equator radius in meters

    /** Latitude (degrees) */
    public double latitude;
    
    /** Longitude (degrees) */
    public double longitude;

    /** Constructor of default point */
    public GlobalPoint()
    {
        // Latitude 90 lies outside the range accepted by isValid, so a default point reports
        // itself invalid.
        this.latitude  = 90.0;
        this.longitude = 0.0;
    }

    /** Copy constructor */
    public GlobalPoint(GlobalPoint P)
    {
        this.latitude  = P.latitude;
        this.longitude = P.longitude;
    }

    /** Constructor of GlobalPoint with given coordinates */
    public GlobalPoint(double _lat, double _lon)
    {
        this.latitude  = _lat;
        this.longitude = _lon;
    }

    /** Check if the point is valid */
    public boolean isValid()
    {
        // The tiny margin past 180 lets longitudes with rounding error still pass.
        return Math.abs(latitude) < 89.0 && Math.abs(longitude) < 180.0000001;
    }

    /** Get distance to another global point in meters (using Haversine formula) */
    public double distanceTo(GlobalPoint P)
    {
        double lat1 = latitude * Math.PI / 180.0;
        double lat2 = P.latitude * Math.PI / 180.0;
        double delta_lat = (latitude - P.latitude) * Math.PI / 180.0;
        double delta_lon = (longitude - P.longitude) * Math.PI / 180.0;
                
        double a = Math.sin(delta_lat / 2) * Math.sin(delta_lat / 2) +
                   Math.sin(delta_lon / 2) * Math.sin(delta_lon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // This treats the Earth as a sphere of equator radius; a 1 degree latitude difference
        // gives c ≈ 0.017453 rad and about 111,319 m.
        return EQUATOR_RADIUS * c;
    }
};
