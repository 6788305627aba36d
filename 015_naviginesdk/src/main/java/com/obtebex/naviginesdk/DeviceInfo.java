package com.obtebex.naviginesdk;

/** @ingroup ObtebexSDK
*   @brief Structure storing detailed information about device movements/path etc
*
*   This structure is used by %Navigation module to pass detailed information about
*   device movements/path etc.
*/
public class DeviceInfo
{
    //! Human-readable device name
    public String       id    = "";
    //! Device model and firmware version
    public String       type  = "";
    //! Human-readable time of a measurement (obsolete)
    public String       time  = "";
    //! Index of this measurement
    public int          index = 0;
    //! ID of the current location
    public int          location = 0;
    //! ID of the current sublocation
    public int          subLocation = 0;
    //! X coordinate of the current device position
    public float        x     = 0;
    //! Y coordinate of the current device position
    public float        y     = 0;
    //! H coordinate of the current device position (unused)
    public float        z     = 0;
    //! Radius of the "blue" circle (the particles cloud radius)
    public float        r     = 0;
    //! Device compass angle (degrees)
    public float        azimuth = 0;
    //! Device pitch angle (degrees) at the moment of measurement
    public float        pitch = 0;
    //! Device roll angle (degrees) at the moment of measurement
    public float        roll  = 0;

    //! Device-set timestamp related to the beginning of the navigation track
    public long         timeLabel = 0;
    //! The message associated with the given point
    public String       postMessage = "";

    /**
     *  Array of points with the number of courses.
     *  Each point holds the 'x', 'y' and 'h' coordinates of a pedestrian path, which lies between the current and the previous courses.
     *  The 'timeLabel' value is used exclusively for the pedestrian path.
     */
    public LocationPoint[] path  = null;

    /**
    *   Default constructor
    */
    public DeviceInfo()
    {
    }

    /**
    *   Copy constructor
    *   @param [in] source   Source object
    */
    public DeviceInfo(DeviceInfo source)
    {
        // The copy is a deep copy, so the new object shares no arrays or points with source and
        // either can be edited alone. Every string field of source must be non-null, since new
        // String(null) throws.
        this.id      = new String(source.id);
        this.type    = new String(source.type);
        this.time    = new String(source.time);
        this.index   = source.index;
        this.location = source.location;
        this.subLocation = source.subLocation;;
        this.x       = source.x;
        this.y       = source.y;
        this.z       = source.z;
        this.r       = source.r;
        this.azimuth = source.azimuth;
        this.pitch   = source.pitch;
        this.roll    = source.roll;
        this.timeLabel = source.timeLabel;
        this.postMessage = source.postMessage;
        //Копирование path
        if (source.path != null)
        {
            // A null path stays null in the copy. An empty array gives an empty array. Each point
            // is copied through the LocationPoint copy constructor.
            this.path = new LocationPoint[source.path.length];
            for (int i = 0; i < source.path.length; i++)
            {
                this.path[i] = new LocationPoint(source.path[i]);
            }
        }
    }
};
