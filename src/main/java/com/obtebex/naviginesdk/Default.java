/*
 * Holds compile-time defaults for the settings, grouped by feature: on/off flags, plus loader,
 * update and retry intervals for actions, server configuration, locations and beacon posting, and
 * sensor switches for the normal, scan and economic navigation modes. Several flags are defined
 * from other flags, so changing one flag also changes the flags that copy it.
 */
package com.obtebex.naviginesdk;

/**
 * INTERNAL LIBRARY. DO NOT USE IT.
 * Default values for Settings object. 
 */
public final class Default
{
    //! Apply server configuration
    public static final boolean APPLY_SERVER_CONFIG_ENABLED    = true;
    
    //! Load actions
    public static final int ACTIONS_LOADER_TIMEOUT             = 30;
    /**
     * For actions the update and retry intervals are equal (300 each), while the configuration
     * group below differs only in its longer update interval (3600 against 300).
     */
    public static final int ACTIONS_UPDATE_TIMEOUT             = 300;
    public static final int ACTIONS_RETRY_TIMEOUT              = 300;
    
    //! Load server configuration
    public static final int CONFIG_LOADER_TIMEOUT              = 30;
    public static final int CONFIG_UPDATE_TIMEOUT              = 3600;
    public static final int CONFIG_RETRY_TIMEOUT               = 300;
    
    //! Load locations
    public static final int LOCATION_LOADER_TIMEOUT            = 30;
    public static final int LOCATION_UPDATE_TIMEOUT            = 300;
    public static final int LOCATION_RETRY_TIMEOUT             = 300;
    
    //! Notification settings
    public static final boolean NOTIFICATIONS_ENABLED          = false;
    public static final int NOTIFICATION_TIMEOUT               = 30;
    //! Post beacons
    public static final boolean POST_BEACONS_ENABLED           = false;
    public static final int POST_BEACONS_TIMEOUT               = 300;
    public static final int POST_BEACONS_RETRY_TIMEOUT         = 300;
    public static final int POST_BEACONS_LOADER_TIMEOUT        = 30;
    //! Post messages
    public static final boolean POST_MESSAGES_ENABLED          = false;
    public static final int POST_MESSAGES_TIMEOUT              = 1;
    //! Crash messages
    public static final boolean CRASH_MESSAGES_ENABLED         = false;
    //! Normal navigation mode
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED  = true;
    public static final boolean NORMAL_WIFI_SCAN_ENABLED       = true;
    public static final boolean NORMAL_SENSORS_ENABLED         = true;
    public static final boolean NORMAL_GPS_ENABLED             = true;
    //! Scan mode
    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED    = true;
    public static final boolean SCAN_WIFI_SCAN_ENABLED         = true;
    /**
     * Sensors and GPS in scan mode are not separate settings: they copy SCAN_WIFI_SCAN_ENABLED, so
     * setting Wi-Fi scanning to false here also sets both of them to false.
     */
    public static final boolean SCAN_SENSORS_ENABLED           = SCAN_WIFI_SCAN_ENABLED;
    public static final boolean SCAN_GPS_ENABLED               = SCAN_WIFI_SCAN_ENABLED;
    //! Economic mode
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED      = false;
    /**
     * All three flags copy ECONOMIC_WIFI_SCAN_ENABLED, which is false, so by default economic mode
     * keeps only Bluetooth scanning on. Setting the Wi-Fi flag to true turns on sensors, GPS and
     * navigation together with it.
     */
    public static final boolean ECONOMIC_SENSORS_ENABLED        = ECONOMIC_WIFI_SCAN_ENABLED;
    public static final boolean ECONOMIC_GPS_ENABLED            = ECONOMIC_WIFI_SCAN_ENABLED;
    public static final boolean ECONOMIC_NAVIGATION_ENABLED     = ECONOMIC_WIFI_SCAN_ENABLED;
    /**
     * With these defaults the sleep phase value is three times the active phase value (30 against
     * 10).
     */
    public static final int ECONOMIC_ACTIVE_PHASE_TIMEOUT       = 10;
    public static final int ECONOMIC_SLEEP_PHASE_TIMEOUT        = 30;
    //! Obtebex service
    public static final boolean OBTEBEX_SERVICE_ENABLED        = false;
    public static final int OBTEBEX_SERVICE_WAKEUP_INTERVAL    = 60;
    public static final int OBTEBEX_SERVICE_WAKEUP_TIMEOUT     = 10;
}
