/*
 * Collects default settings as compile-time constants, grouped by feature: on/off flags, timeout
 * values, relative endpoint paths and per-mode sensor switches. Because they are static final
 * primitives and strings, their values are inlined into any class that reads them. A change here
 * therefore reaches that class only after it is recompiled. The class holds no mutable state and
 * has no methods.
 */
package com.obtebex.naviginesdk;

public final class Default
{
    /**
     * Off by default, unlike the update flags for actions and location further down.
     */
    public static final boolean APPLY_SERVER_CONFIG_ENABLED   = false;
    
    public static final boolean ACTIONS_UPDATES_ENABLED       = true;
    /**
     * Actions, config and location each pair a loader timeout with an update timeout and a retry
     * timeout, and in each the retry value is the shorter one, 300 against 3600.
     */
    public static final int     ACTIONS_LOADER_TIMEOUT        = 30;
    public static final int     ACTIONS_UPDATE_TIMEOUT        = 3600;
    public static final int     ACTIONS_RETRY_TIMEOUT         = 300;
    
    public static final int     CONFIG_LOADER_TIMEOUT         = 30;
    public static final int     CONFIG_UPDATE_TIMEOUT         = 3600;
    public static final int     CONFIG_RETRY_TIMEOUT          = 300;
    
    public static final boolean LOCATION_UPDATES_ENABLED      = true;
    /**
     * The location loader timeout is 90, three times the 30 used by the actions and config
     * loaders.
     */
    public static final int     LOCATION_LOADER_TIMEOUT       = 90;
    public static final int     LOCATION_UPDATE_TIMEOUT       = 3600;
    public static final int     LOCATION_RETRY_TIMEOUT        = 300;
    
    public static final boolean OBTEBEX_SERVICE_ENABLED      = false;
    public static final int     OBTEBEX_SERVICE_WAKEUP_INTERVAL = 60;
    public static final int     OBTEBEX_SERVICE_WAKEUP_TIMEOUT= 10;
    /**
     * Twenty-four characters, every one a plus sign.
     */
    public static final String  OBTEBEX_SERVICE_TIMETABLE    = "++++++++++++++++++++++++";
    /**
     * Written as a product so the minute count stays visible: 15 * 60 evaluates to 900, which the
     * trailing note equates to 15 minutes.
     */
    public static final int     OBTEBEX_JOB_SERVICE_WAKEUP_TIME = 15 * 60;  // 15 minutes
    
    public static final boolean NOTIFICATIONS_ENABLED         = false;
    public static final int     NOTIFICATION_TIMEOUT          = 30;
    
    /**
     * The endpoint constants start with a slash and hold no host, so they are paths rather than
     * full addresses.
     */
    public static final String  POST_BEACONS_URL              = "/v0/locations/byBeacon";
    public static final boolean POST_BEACONS_ENABLED          = true;
    public static final int     POST_BEACONS_TIMEOUT          = 300;
    public static final int     POST_BEACONS_RETRY_TIMEOUT    = 300;
    public static final int     POST_BEACONS_LOADER_TIMEOUT   = 30;
    
    public static final String  POST_MESSAGES_URL             = "/xmlParserInsert";
    public static final boolean POST_MESSAGES_ENABLED         = true;
    public static final int     POST_MESSAGES_TIMEOUT         = 10;
    public static final int     POST_MESSAGES_LOADER_TIMEOUT  = 30;
    
    public static final String  POST_ZONES_URL                = "/zone-events/add";
    public static final boolean POST_ZONES_ENABLED            = true;
    public static final int     POST_ZONES_TIMEOUT            = 300;
    public static final int     POST_ZONES_RETRY_TIMEOUT      = 300;
    public static final int     POST_ZONES_LOADER_TIMEOUT     = 30;
    
    public static final String  POST_USER_EVENTS_URL          = "/user-events/add";
    public static final boolean POST_USER_EVENTS_ENABLED      = true;
    public static final int     POST_USER_EVENTS_TIMEOUT      = 10;
    /**
     * User events retry after 30, a tenth of the 300 used for beacons and zones.
     */
    public static final int     POST_USER_EVENTS_RETRY_TIMEOUT = 30;
    public static final int     POST_USER_EVENTS_LOADER_TIMEOUT = 30;
    
    /**
     * The NORMAL and SCAN groups enable all four sources: bluetooth, wifi, sensors and GPS.
     */
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean NORMAL_WIFI_SCAN_ENABLED      = true;
    public static final boolean NORMAL_SENSORS_ENABLED        = true;
    public static final boolean NORMAL_GPS_ENABLED            = true;
    
    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED   = true;
    public static final boolean SCAN_WIFI_SCAN_ENABLED        = true;
    public static final boolean SCAN_SENSORS_ENABLED          = true;
    public static final boolean SCAN_GPS_ENABLED              = true;
    
    /**
     * In the ECONOMIC group only bluetooth scanning stays enabled, while wifi, sensors, GPS and
     * navigation are off.
     */
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED    = false;
    public static final boolean ECONOMIC_SENSORS_ENABLED      = false;
    public static final boolean ECONOMIC_GPS_ENABLED          = false;
    public static final boolean ECONOMIC_NAVIGATION_ENABLED   = false;
    public static final int     ECONOMIC_ACTIVE_PHASE_TIMEOUT = 10;
    public static final int     ECONOMIC_SLEEP_PHASE_TIMEOUT  = 30;
}
