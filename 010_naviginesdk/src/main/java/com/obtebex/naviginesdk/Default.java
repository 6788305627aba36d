package com.obtebex.naviginesdk;

/**
 * This class contains default parameters used in the SDK.
 * 
 * You may adjust these properties, however DO NOT FORGET to rebuild the SDK.
 */
public final class Default
{
    /**
     * Every value here is a compile-time constant copied into each class that reads it, which is
     * why an edit only takes effect once those classes are recompiled.
     */
    public static final boolean APPLY_SERVER_CONFIG_ENABLED  = true;
    
    /*
     * Actions loader timeout defines how long the loader operates.
     * Actions update timeout defines how often we try to download actions from server.
     * Actions retry timeout defines when we try download actions again if previous attempt has failed.
     * All values are in seconds.
     * 
     * NOTE: ACTIONS_LOADER_TIMEOUT should be much smaller than ACTIONS_UPDATE_TIMEOUT and ACTIONS_RETRY_TIMEOUT !!!
     *       Try only APPROXIMATELY once in 3600 seconds and once in 300 seconds to download actions.
     */
    public static final int    ACTIONS_LOADER_TIMEOUT        = 30;
    /**
     * The 30-second loader window is a tenth of the 300-second retry interval and a 120th of the
     * one-hour update interval.
     */
    public static final int    ACTIONS_UPDATE_TIMEOUT        = 3600;
    public static final int    ACTIONS_RETRY_TIMEOUT         = 300;

    /*
     * Config loader timeout defines how long the loader operates.
     * Config update timeout defines how often we try to download config from server.
     * Config retry timeout defines when we try download config again if previous attempt has failed.
     * All values are in seconds.
     * 
     * NOTE: CONFIG_LOADER_TIMEOUT should be much smaller than CONFIG_UPDATE_TIMEOUT and CONFIG_RETRY_TIMEOUT !!!
     *       Try only APPROXIMATELY once in 3600 seconds and once in 300 seconds to download config.
     */
    public static final int    CONFIG_LOADER_TIMEOUT         = 30;
    /**
     * These use the same one-hour and five-minute spacing as actions.
     */
    public static final int    CONFIG_UPDATE_TIMEOUT         = 3600;
    public static final int    CONFIG_RETRY_TIMEOUT          = 300;
    
    /*
     * Location loader timeout defines how long the loader operates.
     * Location update timeout defines how often we try to download locations from server.
     * Location retry timeout defines when we try download locations again if previous attempt has failed.
     * All values are in seconds.
     * 
     * NOTE: LOCATION_LOADER_TIMEOUT should be much smaller than LOCATION_UPDATE_TIMEOUT and LOCATION_RETRY_TIMEOUT !!!
     *       Try only APPROXIMATELY once in 3600 seconds and once in 300 seconds to download locations.
     */
    public static final int    LOCATION_LOADER_TIMEOUT       = 30;
    /**
     * These use the same one-hour and five-minute spacing as actions.
     */
    public static final int    LOCATION_UPDATE_TIMEOUT       = 3600;
    public static final int    LOCATION_RETRY_TIMEOUT        = 300;

    /*
     * Push Notifications Property Details
     * NOTIFICATION_TIMEOUT - time interval when a zone event may repeat
     */
    public static final boolean NOTIFICATIONS_ENABLED        = false;
    public static final int    NOTIFICATION_TIMEOUT          = 30; // seconds
    
    /*
     * Properties that responsible for posting beacons to the server
     * POST_BEACONS_ENABLED - if true, turn on sending beacons to the server
     * POST_BEACONS_TIMEOUT - beacons are sent each POST_BEACONS_TIMEOUT seconds
     * POST_BEACONS_RETRY_TIMEOUT -  if beacons sending failed, it is retried after POST_BEACONS_RETRY_TIMEOUT seconds
     * POST_BEACONS_LOADER_TIMEOUT - the timeout of beacons loading
     */
    public static final boolean POST_BEACONS_ENABLED         = false;
    /**
     * The regular and retry intervals are equal, so after a failure the next attempt comes at the
     * usual five-minute spacing.
     */
    public static final int    POST_BEACONS_TIMEOUT          = 300;
    public static final int    POST_BEACONS_RETRY_TIMEOUT    = 300;
    /**
     * The 30-second loader window is a tenth of both intervals above.
     */
    public static final int    POST_BEACONS_LOADER_TIMEOUT   = 30;
    
    /*
     * Properties that responsible for posting messages to the background server
     * POST_MESSAGES_ENABLED - if true, turn on sending messages to the server
     * POST_MESSAGES_TIMEOUT - messages are sent each POST_MESSAGES_TIMEOUT seconds
     */
    public static final boolean POST_MESSAGES_ENABLED        = false;
    /**
     * Values are whole seconds, so 1 is the shortest nonzero interval an int can hold here.
     */
    public static final int    POST_MESSAGES_TIMEOUT         = 1;
    
    /**
     * Crash messages property.
     * If set to true, all messages from Android Crash Log will be sent to the server.
     */
    public static final boolean CRASH_MESSAGES_ENABLED       = false;

    /*
     * NORMAL sensors mode.
     */
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean NORMAL_WIFI_SCAN_ENABLED      = true;
    public static final boolean NORMAL_SENSORS_ENABLED        = true;
    public static final boolean NORMAL_GPS_ENABLED            = true;
    
    /*
     * SCAN sensors mode.
     */
    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED   = true;
    /**
     * SCAN mode enables the same four sources as NORMAL.
     */
    public static final boolean SCAN_WIFI_SCAN_ENABLED        = true;
    public static final boolean SCAN_SENSORS_ENABLED          = true;
    public static final boolean SCAN_GPS_ENABLED              = true;

    /*
     * ECONOMIC sensors mode.
     */
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED  = true;
    /**
     * ECONOMIC keeps Bluetooth scanning as its only enabled input source.
     */
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED       = false;
    public static final boolean ECONOMIC_SENSORS_ENABLED         = false;
    public static final boolean ECONOMIC_GPS_ENABLED             = false;
    /**
     * Only ECONOMIC mode has a navigation flag here.
     */
    public static final boolean ECONOMIC_NAVIGATION_ENABLED      = false;

    // We switch to ECONOMIC mode when there is no input for some time and rarely check input.
    // ECONOMIC_ACTIVE_PHASE_TIMEOUT controls how long we check input (in seconds).
    // ECONOMIC_SLEEP_PHASE_TIMEOUT controls how often we check input (in seconds).
    public static final int    ECONOMIC_ACTIVE_PHASE_TIMEOUT = 10;
    /**
     * If a sleep phase follows each active phase, one cycle lasts 10 + 30 = 40 seconds, and input
     * is checked for a quarter of it.
     */
    public static final int    ECONOMIC_SLEEP_PHASE_TIMEOUT  = 30;

    /*
     * Background service properties.
     * If switched on, user locations will be reported to the background server.
     */
    public static final boolean OBTEBEX_SERVICE_ENABLED = false;
    
    /*
     * Wakeup interval of the background service (in seconds).
     */
    public static final int OBTEBEX_SERVICE_WAKEUP_INTERVAL = 60;

    /*
     * Wakeup timeout of the background service (in seconds).
     */
    public static final int OBTEBEX_SERVICE_WAKEUP_TIMEOUT = 10;
};
