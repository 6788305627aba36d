/*
 * Compile-time defaults for the SDK's preferences, grouped by feature: on/off flags, timeouts in
 * seconds, and server paths for the posting features. Every field is a public static final
 * primitive or string, so the class holds no state and the values are inlined by the compiler at
 * each use.
 */
package com.obtebex.naviginesdk;

/**
 * Class for application default preferences.
 */
public final class Default
{
    /**
     * Off by default, while the actions and location update flags below are on.
     */
    public static final boolean APPLY_SERVER_CONFIG_ENABLED = false;
    
    /**
     * Actions group: all three timeouts are in seconds, and the update value of 3600 is one hour,
     * twelve times the 300-second retry value.
     */
    public static final boolean ACTIONS_UPDATES_ENABLED = true;
    public static final int     ACTIONS_LOADER_TIMEOUT  = 30;   // in seconds
    public static final int     ACTIONS_UPDATE_TIMEOUT  = 3600; // in seconds
    public static final int     ACTIONS_RETRY_TIMEOUT   = 300;  // in seconds
    
    /**
     * Config uses the same 30/3600/300-second values as the actions group but has no enable flag
     * of its own here.
     */
    public static final int     CONFIG_LOADER_TIMEOUT   = 30;   // in seconds
    public static final int     CONFIG_UPDATE_TIMEOUT   = 3600; // in seconds
    public static final int     CONFIG_RETRY_TIMEOUT    = 300;  // in seconds
    
    public static final boolean LOCATION_UPDATES_ENABLED = true;
    /**
     * The location loader gets 90 seconds, three times the 30 seconds given to the actions and
     * config loaders.
     */
    public static final int     LOCATION_LOADER_TIMEOUT  = 90;   // in seconds
    public static final int     LOCATION_UPDATE_TIMEOUT  = 3600; // in seconds
    public static final int     LOCATION_RETRY_TIMEOUT   = 300;  // in seconds
    
    public static final boolean OBTEBEX_SERVICE_ENABLED        = false;
    public static final int     OBTEBEX_SERVICE_WAKEUP_INTERVAL    = 60; // in seconds
    public static final int     OBTEBEX_SERVICE_WAKEUP_TIMEOUT     = 10; // in seconds
    public static final String  OBTEBEX_SERVICE_TIMETABLE          = "++++++++++++++++++++++++";
    
    /**
     * 900 seconds is 15 × 60, as the trailing note says.
     */
    public static final int     OBTEBEX_JOB_SERVICE_WAKEUP_TIME    = 900; // 15 min
    
    public static final boolean NOTIFICATIONS_ENABLED = false;
    public static final int     NOTIFICATION_TIMEOUT = 30; // in seconds

    /**
     * The POST_*_URL values are paths starting with a slash and carry no scheme or host, so a host
     * must be supplied wherever they are used.
     */
    public static final String  POST_BEACONS_URL         = "/mobile/v0/locations/byBeacon";
    public static final boolean POST_BEACONS_ENABLED     = true;
    public static final int     POST_BEACONS_TIMEOUT     = 300; // in seconds
    public static final int     POST_BEACONS_RETRY_TIMEOUT  = 300; // in seconds
    public static final int     POST_BEACONS_LOADER_TIMEOUT  = 30; // in seconds
    
    public static final String  POST_MESSAGES_URL        = "/mobile/xmlParserInsert";
    public static final boolean POST_MESSAGES_ENABLED    = true;
    public static final int     POST_MESSAGES_TIMEOUT    = 10;  // in seconds
    public static final int     POST_MESSAGES_LOADER_TIMEOUT  = 30; // in seconds
    
    public static final String  POST_ZONES_URL           = "/mobile/zone-events/add";
    public static final boolean POST_ZONES_ENABLED       = true;
    public static final int     POST_ZONES_TIMEOUT       = 300;  // in seconds
    public static final int     POST_ZONES_RETRY_TIMEOUT    = 300;  // in seconds
    public static final int     POST_ZONES_LOADER_TIMEOUT    = 30; // in seconds
    
    public static final String  POST_USER_EVENTS_URL        = "/mobile/user-events/add";
    public static final boolean POST_USER_EVENTS_ENABLED    = true;
    public static final int     POST_USER_EVENTS_TIMEOUT         = 10; // in seconds
    /**
     * Unlike the beacon and zone post groups, user events retry after 30 seconds rather than 300.
     */
    public static final int     POST_USER_EVENTS_RETRY_TIMEOUT = 30;    // in seconds
    public static final int     POST_USER_EVENTS_LOADER_TIMEOUT  = 30;  // in seconds
    
    /**
     * Three sensor profiles follow (NORMAL, SCAN, ECONOMIC): NORMAL and SCAN enable every source,
     * while ECONOMIC keeps only Bluetooth scanning and also turns navigation off.
     */
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean NORMAL_WIFI_SCAN_ENABLED      = true;
    public static final boolean NORMAL_SENSORS_ENABLED        = true;
    public static final boolean NORMAL_GPS_ENABLED            = true;
    
    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED   = true;
    public static final boolean SCAN_WIFI_SCAN_ENABLED        = true;
    public static final boolean SCAN_SENSORS_ENABLED          = true;
    public static final boolean SCAN_GPS_ENABLED              = true;
    
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED      = false;
    public static final boolean ECONOMIC_SENSORS_ENABLED        = false;
    public static final boolean ECONOMIC_GPS_ENABLED            = false;
    public static final boolean ECONOMIC_NAVIGATION_ENABLED     = false;
    /**
     * Economic active and sleep values are 10 and 30 seconds, 40 seconds together.
     */
    public static final int     ECONOMIC_ACTIVE_PHASE_TIMEOUT   = 10; // in seconds
    public static final int     ECONOMIC_SLEEP_PHASE_TIMEOUT    = 30; // in seconds
};
