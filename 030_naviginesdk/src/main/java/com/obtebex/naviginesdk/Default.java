package com.obtebex.naviginesdk;

/**
 * Compile-time defaults. Callers inline static final primitives, so changing a value means
 * recompiling the code that reads it.
 */
public final class Default
{
    // Fixed setup parameters
    public static final boolean APPLY_SERVER_CONFIG_ENABLED   = true;         // Use server config

    // Server updates parameters
    public static final boolean ACTIONS_UPDATES_ENABLED    = true;
    /**
     * LoaderTask timeouts are in milliseconds, with a default of 10000. A value in seconds passed
     * there needs scaling, so 30 becomes 30000.
     */
    public static final int     ACTIONS_LOADER_TIMEOUT     = 30;            // Loader connect/read timeout
    public static final int     ACTIONS_UPDATE_TIMEOUT     = 3600;          // Update timeout in seconds
    public static final int     ACTIONS_RETRY_TIMEOUT      = 300;

    public static final int     CONFIG_LOADER_TIMEOUT      = 30;            // Loader connect/read timeout
    public static final int     CONFIG_UPDATE_TIMEOUT      = 3600;          // Update timeout in seconds
    public static final int     CONFIG_RETRY_TIMEOUT       = 300;

    public static final boolean LOCATION_UPDATES_ENABLED   = true;
    public static final int     LOCATION_LOADER_TIMEOUT    = 30;            // Loader connect/read timeout
    public static final int     LOCATION_UPDATE_TIMEOUT    = 3600;          // Maximum update timeout in seconds
    public static final int     LOCATION_RETRY_TIMEOUT     = 300;

    // Obtebex Service parameters
    public static final boolean OBTEBEX_SERVICE_ENABLED         = false;
    public static final int     OBTEBEX_SERVICE_WAKEUP_INTERVAL = 60;     // Service wakeup interval in seconds
    public static final int     OBTEBEX_SERVICE_WAKEUP_TIMEOUT  = 10;     // Service wakeup timeout in seconds
    /**
     * Twenty-four characters, every one '+'.
     */
    public static final String  OBTEBEX_SERVICE_TIMETABLE       = "++++++++++++++++++++++++";

    // Notifications parameters
    public static final boolean NOTIFICATIONS_ENABLED      = false;
    public static final int     NOTIFICATION_TIMEOUT       = 30;            // Notification timeout in seconds

    // Post visitor beacons
    public static final boolean POST_BEACONS_ENABLED       = false;         // Post visitor beacons?
    /**
     * Equal to the retry interval, so a failed post is retried on the same 300 s spacing as a
     * normal one.
     */
    public static final int     POST_BEACONS_TIMEOUT       = 300;           // Post beacons interval in seconds
    public static final int     POST_BEACONS_RETRY_TIMEOUT = 300;
    public static final int     POST_BEACONS_LOADER_TIMEOUT= 30;            // Post beacons loader timeout in seconds

    // Post visitor messages
    public static final boolean POST_MESSAGES_ENABLED      = false;
    /**
     * At 1 second, this is the shortest interval in this class.
     */
    public static final int     POST_MESSAGES_TIMEOUT      = 1;             // Post messages timeout in seconds

    // Post crash messages
    public static final boolean CRASH_MESSAGES_ENABLED     = false;

    // Radio sources parameters in NORMAL mode (these ones are enabled by default)
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED  = true;
    public static final boolean NORMAL_WIFI_SCAN_ENABLED       = true;
    public static final boolean NORMAL_SENSORS_ENABLED         = true;
    public static final boolean NORMAL_GPS_ENABLED             = true;

    // Radio sources parameters in SCAN mode (these ones are enabled by default)
    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED    = true;
    public static final boolean SCAN_WIFI_SCAN_ENABLED         = true;
    public static final boolean SCAN_SENSORS_ENABLED           = true;
    public static final boolean SCAN_GPS_ENABLED               = true;

    // Data sources parameters in ECONOMIC mode
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED= true;
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED     = false;
    public static final boolean ECONOMIC_SENSORS_ENABLED       = false;
    public static final boolean ECONOMIC_GPS_ENABLED           = false;
    public static final boolean ECONOMIC_NAVIGATION_ENABLED    = false;
    /**
     * If the two phases alternate, one cycle lasts 10 + 30 = 40 s, and scanning is active for a
     * quarter of it.
     */
    public static final int     ECONOMIC_ACTIVE_PHASE_TIMEOUT  = 10;  // Active phase timeout  in seconds
    public static final int     ECONOMIC_SLEEP_PHASE_TIMEOUT   = 30;  // Sleep phase timeout   in seconds
}
