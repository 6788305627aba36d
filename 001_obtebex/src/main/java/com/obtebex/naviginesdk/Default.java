/*
 * Gathers default settings as compile-time constants: booleans switch features on or off, and ints
 * give timeouts and intervals, grouped by subsystem. Each is a static final primitive with a
 * constant initializer, so Java copies its value into every class that reads it, and changing one
 * needs those classes rebuilt.
 */
package com.obtebex.naviginesdk;

// Default configuration values
public final class Default
{
    public static final boolean APPLY_SERVER_CONFIG_ENABLED = true;

    public static final boolean ACTIONS_UPDATES_ENABLED = true;
    public static final int ACTIONS_LOADER_TIMEOUT = 30;
    /**
     * Each loader block pairs a loader timeout of 30 with an update timeout of 3600, twelve times
     * its retry timeout of 300; the config and location blocks repeat the same three numbers.
     */
    public static final int ACTIONS_UPDATE_TIMEOUT = 3600;
    public static final int ACTIONS_RETRY_TIMEOUT  = 300;

    public static final int CONFIG_LOADER_TIMEOUT = 30;
    public static final int CONFIG_UPDATE_TIMEOUT = 3600;
    public static final int CONFIG_RETRY_TIMEOUT  = 300;

    public static final boolean LOCATION_UPDATES_ENABLED = true;
    public static final int LOCATION_LOADER_TIMEOUT = 30;
    public static final int LOCATION_UPDATE_TIMEOUT = 3600;
    public static final int LOCATION_RETRY_TIMEOUT  = 300;

    /**
     * Notifications, beacon posting, message posting and crash messages all default to off, though
     * their timeouts are still set.
     */
    public static final boolean NOTIFICATIONS_ENABLED = false;
    public static final int NOTIFICATION_TIMEOUT = 30;

    public static final boolean POST_BEACONS_ENABLED = false;
    public static final int POST_BEACONS_TIMEOUT = 300;
    public static final int POST_BEACONS_RETRY_TIMEOUT = 300;
    public static final int POST_BEACONS_LOADER_TIMEOUT = 30;

    public static final boolean POST_MESSAGES_ENABLED = false;
    public static final int POST_MESSAGES_TIMEOUT = 1;

    public static final boolean CRASH_MESSAGES_ENABLED = false;

    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean NORMAL_WIFI_SCAN_ENABLED = true;
    public static final boolean NORMAL_SENSORS_ENABLED = true;
    public static final boolean NORMAL_GPS_ENABLED = true;

    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean SCAN_WIFI_SCAN_ENABLED = true;
    public static final boolean SCAN_SENSORS_ENABLED = true;
    public static final boolean SCAN_GPS_ENABLED = true;

    /**
     * Of the three scan groups, only the economic one differs: Bluetooth stays on while Wi-Fi,
     * sensors and GPS are off, whereas the normal and scan groups enable all four.
     */
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED = false;
    public static final boolean ECONOMIC_SENSORS_ENABLED = false;
    public static final boolean ECONOMIC_GPS_ENABLED = false;
    public static final boolean ECONOMIC_NAVIGATION_ENABLED = false;

    public static final int ECONOMIC_ACTIVE_PHASE_TIMEOUT = 10;
    public static final int ECONOMIC_SLEEP_PHASE_TIMEOUT = 30;

    /**
     * The service is off by default; its wakeup interval of 60 is six times its wakeup timeout of
     * 10.
     */
    public static final boolean OBTEBEX_SERVICE_ENABLED = false;
    public static final int OBTEBEX_SERVICE_WAKEUP_INTERVAL = 60;
    public static final int OBTEBEX_SERVICE_WAKEUP_TIMEOUT = 10;
}
