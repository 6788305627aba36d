package com.obtebex.naviginesdk;

/**
 * Default Obtebex settings configuration.
 */
public final class Default
{
    /** Actions loader timeout */
    public static final int ACTIONS_LOADER_TIMEOUT = 30;
    
    /** Actions update timeout */
    public static final int ACTIONS_UPDATE_TIMEOUT = 5*60;
    
    /** Actions retry timeout */
    public static final int ACTIONS_RETRY_TIMEOUT = 5*60;

    /** Config loader timeout */
    public static final int CONFIG_LOADER_TIMEOUT = 30;
    
    /** Config update timeout */
    public static final int CONFIG_UPDATE_TIMEOUT = 60*60;
    
    /** Config retry timeout */
    public static final int CONFIG_RETRY_TIMEOUT = 5*60;
    
    /** Location loader timeout */
    public static final int LOCATION_LOADER_TIMEOUT = 30;
    
    /** Location update timeout */
    public static final int LOCATION_UPDATE_TIMEOUT = 5*60;

    /** Location retry timeout */
    public static final int LOCATION_RETRY_TIMEOUT = 5*60;
    
    /** Notifications enabled */
    public static final boolean NOTIFICATIONS_ENABLED = false;
    
    /** Notification timeout */
    public static final int NOTIFICATION_TIMEOUT = 30; // seconds

    /** Post beacons enabled */
    public static final boolean POST_BEACONS_ENABLED = false;

    /** Post beacons timeout */
    public static final int POST_BEACONS_TIMEOUT = 300; // seconds 

    /** Post beacons delay */
    public static final int POST_BEACONS_DELAY = 10; // seconds 
    
    /** Post messages enabled */
    public static final boolean POST_MESSAGES_ENABLED = false;
    
    /** Post messages timeout */
    public static final int POST_MESSAGES_TIMEOUT = 10; // seconds

    /** Crash messages enabled */
    public static final boolean CRASH_MESSAGES_ENABLED = false;

    /** Bluetooth scan enabled in  Normal power mode */
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;
    
    /** WiFi scan enabled in Normal power mode */
    public static final boolean NORMAL_WIFI_SCAN_ENABLED = true;
    
    /** Sensors enabled in Normal power mode */
    public static final boolean NORMAL_SENSORS_ENABLED = true;
    
    /** GPS enabled in Normal power mode */
    public static final boolean NORMAL_GPS_ENABLED = true;

    /** Bluetooth scan enabled in  Scan power mode */
    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED = true;
    
    /** WiFi scan enabled in Scan power mode */
    public static final boolean SCAN_WIFI_SCAN_ENABLED = true;
    
    /** Sensors enabled in Scan power mode */
    public static final boolean SCAN_SENSORS_ENABLED = true;
    
    /** GPS enabled in Scan power mode */
    public static final boolean SCAN_GPS_ENABLED = true;

    /** Bluetooth scan enabled in  Economic power mode */
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true;
    
    /** WiFi scan enabled in Economic power mode */
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED = false;
    
    /** Sensors enabled in Economic power mode */
    public static final boolean ECONOMIC_SENSORS_ENABLED = false;
    
    /** GPS enabled in Economic power mode */
    public static final boolean ECONOMIC_GPS_ENABLED = false;
    
    /** Navigation enabled in Economic power mode */
    public static final boolean ECONOMIC_NAVIGATION_ENABLED = false;
    
    /** Economic active phase timeout, seconds */
    public static final int ECONOMIC_ACTIVE_PHASE_TIMEOUT = 10;
    
    /** Economic sleep phase timeout, seconds */
    public static final int ECONOMIC_SLEEP_PHASE_TIMEOUT = 30;
    
    /** Obtebex service enabled */
    public static final boolean OBTEBEX_SERVICE_ENABLED = false;
    
    /** 
     * Obtebex service wakeup interval (in seconds).
     */
    public static final int OBTEBEX_SERVICE_WAKEUP_INTERVAL = 60;
    
    /**
     * Obtebex service wakeup timeout (in seconds).
     */
    public static final int OBTEBEX_SERVICE_WAKEUP_TIMEOUT = 10;
}
