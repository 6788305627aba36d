package com.obtebex.naviginesdk;

/**
 * Every field here is a static final primitive set from a literal, so Java copies the value into
 * each class that reads it; after changing a value, callers must be recompiled as well or they
 * keep the old one. Units differ: most timeouts and intervals are in seconds, but
 * POST_MESSAGES_TIMEOUT is in hours, so its 1 means 3600 seconds, the same span as
 * CONFIG_UPDATE_TIMEOUT. Only the loader timeouts document 0 as infinite; for update, retry and
 * phase timeouts, 0 has no stated meaning. Config is refreshed every 3600 seconds when calls
 * succeed, while actions, locations and beacons refresh every 300 seconds (5 minutes), and failed
 * calls are retried after 300 seconds. The NAVIGATION power-efficient mode uses the ECONOMIC names
 * and by default keeps only bluetooth scanning on.
 */
final public class Default
{

	/**
	 * Default value for apply_server_config
	 */
	public static final boolean APPLY_SERVER_CONFIG_ENABLED = true;

	/**
	 * Timeout for actions loader in seconds (0=INFINITE)
	 */
	public static final int    ACTIONS_LOADER_TIMEOUT = 30;

	/**
	 * Timeout between /last_actions HTTP API calls in seconds
	 */
	public static final int    ACTIONS_UPDATE_TIMEOUT = 300;

	/**
	 * Timeout between recurring unsuccessful /last_actions HTTP API calls in seconds
	 */
	public static final int    ACTIONS_RETRY_TIMEOUT = 300;


	/**
	 * Timeout for configuration loader in seconds (0=INFINITE)
	 */
	public static final int    CONFIG_LOADER_TIMEOUT = 30;

	/**
	 * Timeout between /last_config HTTP API calls in seconds
	 */
	public static final int    CONFIG_UPDATE_TIMEOUT = 3600;

	/**
	 * Timeout between recurring unsuccessful /last_config HTTP API calls in seconds
	 */
	public static final int    CONFIG_RETRY_TIMEOUT = 300;


	/**
	 * Timeout between loading location state in seconds (0=INFINITE)
	 */
	public static final int    LOCATION_LOADER_STATE_TIMEOUT = 30;

	/**
	 * Timeout between loading of location blob in seconds (0=INFINITE)
	 */
	public static final int    LOCATION_LOADER_TIMEOUT = 300;

	/**
	 * Timeout between /location HTTP API calls in seconds
	 */
	public static final int    LOCATION_UPDATE_TIMEOUT = 300;

	/**
	 * Timeout between recurring unsuccessful /location HTTP API calls in seconds
	 */
	public static final int    LOCATION_RETRY_TIMEOUT = 300;


	/**
	 * Whether to enable push notifications
	 */
	public static final boolean NOTIFICATIONS_ENABLED = false;

	/**
	 * Timeout between push notifications in seconds
	 */
	public static final int    NOTIFICATION_TIMEOUT = 30;


	/**
	 * Whether to enable API call /post_beacons
	 */
	public static final boolean POST_BEACONS_ENABLED = false;

	/**
	 * Timeout between subsequent /post_beacons HTTP API calls in seconds
	 */
	public static final int    POST_BEACONS_TIMEOUT = 300;

	/**
	 * Timeout between recurring unsuccessful /post_beacons HTTP API calls in seconds
	 */
	public static final int    POST_BEACONS_RETRY_TIMEOUT = 300;

	/**
	 * The timeout for beacon sampler in seconds
	 */
	public static final int    POST_BEACONS_LOADER_TIMEOUT = 30;


	/**
	 * Whether to enable API call /post_messages
	 */
	public static final boolean POST_MESSAGES_ENABLED = false;

	/**
	 * Timeout between subsequent /post_messages HTTP API calls in hours
	 */
	public static final int    POST_MESSAGES_TIMEOUT = 1;

	/**
	 * Whether to enable crash messages
	 */
	public static final boolean CRASH_MESSAGES_ENABLED = false;


	/**
	 * Whether bluetooth is enabled in NORMAL scan mode
	 */
	public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;

	/**
	 * Whether WiFi is enabled in NORMAL scan mode
	 */
	public static final boolean NORMAL_WIFI_SCAN_ENABLED = true;

	/**
	 * Whether sensors are enabled in NORMAL scan mode
	 */
	public static final boolean NORMAL_SENSORS_ENABLED = true;

	/**
	 * Whether GPS is enabled in NORMAL scan mode
	 */
	public static final boolean NORMAL_GPS_ENABLED = true;


	/**
	 * Whether bluetooth is enabled in SCAN scan mode
	 */
	public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED = true;

	/**
	 * Whether WiFi is enabled in SCAN scan mode
	 */
	public static final boolean SCAN_WIFI_SCAN_ENABLED = true;

	/**
	 * Whether sensors are enabled in SCAN scan mode
	 */
	public static final boolean SCAN_SENSORS_ENABLED = true;

	/**
	 * Whether GPS is enabled in SCAN scan mode
	 */
	public static final boolean SCAN_GPS_ENABLED = true;


	/**
	 * Whether bluetooth is enabled in NAVIGATION (power efficient) scan mode
	 */
	public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true;

	/**
	 * Whether WiFi is enabled in NAVIGATION (power efficient) scan mode
	 */
	public static final boolean ECONOMIC_WIFI_SCAN_ENABLED = false;

	/**
	 * Whether sensors are enabled in NAVIGATION (power efficient) scan mode
	 */
	public static final boolean ECONOMIC_SENSORS_ENABLED = false;

	/**
	 * Whether GPS is enabled in NAVIGATION (power efficient) scan mode
	 */
	public static final boolean ECONOMIC_GPS_ENABLED = false;

	/**
	 * Whether GPS/WiFi is supposed to disable when device is moving
	 */
	public static final boolean ECONOMIC_NAVIGATION_ENABLED = false;


	/**
	 * The timeout between scans in NAVIGATION (power efficient) scan mode (active phase) in seconds
	 */
	public static final int    ECONOMIC_ACTIVE_PHASE_TIMEOUT = 10;

	/**
	 * The timeout between scans in NAVIGATION (power efficient) scan mode (sleep phase) in seconds
	 */
	public static final int    ECONOMIC_SLEEP_PHASE_TIMEOUT = 30;


	/**
	 * Whether NaviginService is enabled.
	 */
	public static final boolean OBTEBEX_SERVICE_ENABLED = false;

	/**
	 * Period between NaviginService wakeup attempts in seconds.
	 */
	public static final int    OBTEBEX_SERVICE_WAKEUP_INTERVAL = 60;

	/**
	 * Duration of NaviginService wakeup attempt in seconds.
	 */
	public static final int    OBTEBEX_SERVICE_WAKEUP_TIMEOUT = 10;
}
