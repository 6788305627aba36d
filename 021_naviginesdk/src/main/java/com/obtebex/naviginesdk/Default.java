/*
 * Defines the SDK's compile-time default settings: feature switches, timeouts in seconds and
 * server endpoint paths. Constants sharing a prefix form a group, and each group pairs an enable
 * flag with the timeouts for its loader, its update period or its retry period. Three scan
 * profiles, normal, scan and economic, each switch Bluetooth, Wi-Fi, sensors and GPS separately.
 */
package com.obtebex.naviginesdk;

public final class Default
{
    /**
     * Off by default, so a server-supplied configuration is not applied unless this default is
     * overridden.
     */
    public static final boolean APPLY_SERVER_CONFIG_ENABLED           = false;

    /**
     * The actions, config and location groups all retry after 300 seconds and update every 3600
     * seconds, but the location loader waits 90 seconds where the others wait 30.
     */
    public static final boolean ACTIONS_UPDATES_ENABLED               = true;
    public static final int     ACTIONS_LOADER_TIMEOUT                = 30; // seconds
    public static final int     ACTIONS_UPDATE_TIMEOUT                = 3600; // seconds
    public static final int     ACTIONS_RETRY_TIMEOUT                 = 300; // seconds
       
    public static final int     CONFIG_LOADER_TIMEOUT                 = 30; // seconds
    public static final int     CONFIG_UPDATE_TIMEOUT                 = 3600; // seconds
    public static final int     CONFIG_RETRY_TIMEOUT                  = 300; // seconds
    
    public static final boolean LOCATION_UPDATES_ENABLED              = true;
    public static final int     LOCATION_LOADER_TIMEOUT               = 90; // seconds
    public static final int     LOCATION_UPDATE_TIMEOUT               = 3600; // seconds
    public static final int     LOCATION_RETRY_TIMEOUT                = 300; // seconds
    
    /**
     * The service group is disabled by default; its wakeup interval and timeout are in seconds
     * like the rest of the class.
     */
    public static final boolean OBTEBEX_SERVICE_ENABLED              = false;
    public static final int     OBTEBEX_SERVICE_WAKEUP_INTERVAL      = 60; // seconds
    public static final int     OBTEBEX_SERVICE_WAKEUP_TIMEOUT       = 10; // seconds
    /**
     * A 24-character string made only of '+' characters.
     */
    public static final String  OBTEBEX_SERVICE_TIMETABLE            = "++++++++++++++++++++++++";

    public static final boolean NOTIFICATIONS_ENABLED                 = false;
    public static final int     NOTIFICATION_TIMEOUT                  = 30; // seconds

    /**
     * The POST endpoint values are paths starting with '/' and carry no host, so a base address
     * has to be prefixed to them.
     */
    public static final String  POST_BEACONS_URL                      = "/v0/locations/byBeacon";
    public static final boolean POST_BEACONS_ENABLED                  = true;
    public static final int     POST_BEACONS_TIMEOUT                  = 300; // seconds
    public static final int     POST_BEACONS_RETRY_TIMEOUT            = 300; // seconds
    public static final int     POST_BEACONS_LOADER_TIMEOUT           = 30; // seconds

    /**
     * Unlike the beacon and zone groups, the message group has no retry timeout and uses a much
     * shorter 10-second timeout.
     */
    public static final String  POST_MESSAGES_URL                     = "/xmlParserInsert";
    public static final boolean POST_MESSAGES_ENABLED                 = true;
    public static final int     POST_MESSAGES_TIMEOUT                 = 10; // seconds
    public static final int     POST_MESSAGES_LOADER_TIMEOUT          = 30; // seconds

    public static final String  POST_ZONES_URL                        = "/zone-events/add";
    public static final boolean POST_ZONES_ENABLED                    = true;
    public static final int     POST_ZONES_TIMEOUT                    = 300; // seconds
    public static final int     POST_ZONES_RETRY_TIMEOUT              = 300; // seconds
    public static final int     POST_ZONES_LOADER_TIMEOUT             = 30; // seconds

    /**
     * The normal and scan profiles enable all four inputs.
     */
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED         = true;
    public static final boolean NORMAL_WIFI_SCAN_ENABLED              = true;
    public static final boolean NORMAL_SENSORS_ENABLED                = true;
    public static final boolean NORMAL_GPS_ENABLED                    = true;

    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED           = true;
    public static final boolean SCAN_WIFI_SCAN_ENABLED                = true;
    public static final boolean SCAN_SENSORS_ENABLED                  = true;
    public static final boolean SCAN_GPS_ENABLED                      = true;

    /**
     * The economic profile keeps only Bluetooth scanning on and also disables navigation, a flag
     * the other two profiles lack.
     */
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED       = true;
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED            = false;
    public static final boolean ECONOMIC_SENSORS_ENABLED              = false;
    public static final boolean ECONOMIC_GPS_ENABLED                  = false;
    public static final boolean ECONOMIC_NAVIGATION_ENABLED           = false;
    /**
     * Economic mode has a 10-second active phase and a 30-second sleep phase.
     */
    public static final int     ECONOMIC_ACTIVE_PHASE_TIMEOUT         = 10; // seconds
    public static final int     ECONOMIC_SLEEP_PHASE_TIMEOUT          = 30; // seconds
};
