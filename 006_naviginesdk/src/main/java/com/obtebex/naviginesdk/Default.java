package com.obtebex.naviginesdk;

/**
 * Fallback values used when the matching parameter is not set.
 */
public final class Default
{
	// service_config
	public static final boolean APPLY_SERVER_CONFIG_ENABLED	= false;

	// actions_loader
	public static final boolean ACTIONS_UPDATES_ENABLED		= true;

	public static final int ACTIONS_LOADER_TIMEOUT				= 30;						// timeout in secs

	public static final int ACTIONS_UPDATE_TIMEOUT				= 3600;						// update interval in secs

	public static final int ACTIONS_RETRY_TIMEOUT				= 300;						// retry interval in secs

    // config loader prefs
    public static final int CONFIG_LOADER_TIMEOUT              = 30;                       // timeout in secs

    public static final int CONFIG_UPDATE_TIMEOUT              = 3600;                     // update interval in secs

    public static final int CONFIG_RETRY_TIMEOUT               = 300;                      // retry interval in secs


    // location_loader prefs
	public static final boolean LOCATION_UPDATES_ENABLED		= true;

	public static final int LOCATION_LOADER_TIMEOUT			= 90;						// timeout in secs

	public static final int LOCATION_UPDATE_TIMEOUT			= 3600;						// update interval in secs

	public static final int LOCATION_RETRY_TIMEOUT				= 300;						// retry interval in secs


	// service prefs
	public static final boolean OBTEBEX_SERVICE_ENABLED		= false;

	/**
	 * Before Android 8.0, ObtebexReceiver raises any value below 60 to 60.
	 */
	public static final int OBTEBEX_SERVICE_WAKEUP_INTERVAL	= 60;						// wake-up interval in secs

	/**
	 * How long one wake-up keeps navigation running, in seconds. The services multiply it by 1000,
	 * so 10 gives 10000 ms.
	 */
	public static final int OBTEBEX_SERVICE_WAKEUP_TIMEOUT	= 10;						// timeout in secs

	/**
	 * One character per hour of the day, 0 to 23, counted in UTC by ObtebexReceiver. '+' allows a
	 * wake-up in that hour. A timetable whose length isn't 24 blocks every wake-up.
	 */
	public static final String OBTEBEX_SERVICE_TIMETABLE		= "++++++++++++++++++++++++";

	/**
	 * Job wake-up interval in seconds, used on Android 8.0 and later. ObtebexReceiver raises any
	 * smaller value to 900.
	 */
	public static final int OBTEBEX_JOB_SERVICE_WAKEUP_TIME  = 900;

	// notification prefs
	public static final boolean NOTIFICATIONS_ENABLED			= false;

	public static final int NOTIFICATION_TIMEOUT				= 30;

	public static final String POST_BEACONS_URL				= "/v0/locations/byBeacon";

	public static final boolean POST_BEACONS_ENABLED			= true;

	public static final int POST_BEACONS_TIMEOUT				= 300;						// timeout in secs

	public static final int POST_BEACONS_RETRY_TIMEOUT			= 300;						// retry interval in secs

	public static final int POST_BEACONS_LOADER_TIMEOUT		= 30;

	// xmlPost
	public static final String POST_MESSAGES_URL				= "/xmlParserInsert";

	public static final boolean POST_MESSAGES_ENABLED			= true;

	public static final int POST_MESSAGES_TIMEOUT				= 10;

	public static final int POST_MESSAGES_LOADER_TIMEOUT		= 30;

	public static final String POST_ZONES_URL 					= "/zone-events/add";

	public static final boolean POST_ZONES_ENABLED 			= true;

	public static final int POST_ZONES_TIMEOUT 				= 300;

	public static final int POST_ZONES_RETRY_TIMEOUT 			= 300;

	public static final int POST_ZONES_LOADER_TIMEOUT 			= 30;

	// normal scanning mode
	public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED	= true;

	public static final boolean NORMAL_WIFI_SCAN_ENABLED		= true;

	public static final boolean NORMAL_SENSORS_ENABLED			= true;

	public static final boolean NORMAL_GPS_ENABLED				= true;

	// scan navigation
	public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED	= true;

	public static final boolean SCAN_WIFI_SCAN_ENABLED			= true;

	public static final boolean SCAN_SENSORS_ENABLED			= true;

	public static final boolean SCAN_GPS_ENABLED				= true;

	// economical mode
	public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED	= true;

	public static final boolean ECONOMIC_WIFI_SCAN_ENABLED		= false;

	public static final boolean ECONOMIC_SENSORS_ENABLED		= false;

	public static final boolean ECONOMIC_GPS_ENABLED			= false;

	public static final boolean ECONOMIC_NAVIGATION_ENABLED	= false;

	public static final int ECONOMIC_ACTIVE_PHASE_TIMEOUT		= 10;

	public static final int ECONOMIC_SLEEP_PHASE_TIMEOUT		= 30;
}
