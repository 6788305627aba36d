package com.obtebex.naviginesdk;

/**
 * One radio scan record (WiFi, BLE or beacon) with its signal level, power and timestamp.
 */
public class WScanResult
{
	// Radio signal type constants
	public final static int  TYPE_WIFI                = 1;
	/**
	 * These values are what the type field holds.
	 */
	public final static int  TYPE_BLE                 = 2;
	public final static int  TYPE_BEACON              = 3;

	/**
	 * Service Set Identifier
	 * For BLE packets this field is empty
	 */
	public String  SSID = "";           ///< For BLE packets this field is empty
	
	/**
	 * Basic Service Set Identifier
	 */
	public String  BSSID = "";          ///< Basic Service Set Identifier

	/**
	 * Radio signal type, defined by constants
	 */
	public int     type = 0;          	///< Type of radio signal (WiFi, BLE or iBeacon)

	/**
	 * Radio signal level in dBm
	 */
	public int     level = 0;          	///< Level in dBm

	/**
	 * Radio signal power in dBm
	 *
	 * Usually, this value is needed for iBeacon calibration
	 */
	public int     power = 0;          	///< Power in dBm (usually used by iBeacon)

	/**
	 * Battery level
	 */
	public int     battery = 0;

	/**
	 * Frequency in MHz, 0 for iBeacon radio signal type
	 */
	public int     frequency = 0;      ///< Frequency in MHz (0 for beacon)
	
	/**
	 * Estimated distance
	 * This parameter is defined basing on signal level and power (if provided)
	 */
	public float   distance = 0.0f;      ///< Estimated distance
	
	/**
	 * Scan timestamp
	 */
	public long    time = 0;          	///< Scan time in milliseconds
	
	/**
	 * Empty result constructor
	 */
	public WScanResult()
	{
	}
	
	/**
	 * Copy constructor of WScanResult
	 */
	public WScanResult(final WScanResult result)
	{
		// Throws if SSID or BSSID was set to null directly. Only the full constructor turns null
		// into "".
		SSID      = new String(result.SSID);
		BSSID     = new String(result.BSSID);
		type      = result.type;
		level     = result.level;
		power     = result.power;
		battery   = result.battery;
		frequency = result.frequency;
		distance  = result.distance;
		time      = result.time;
	}
	
	/**
	 * Full WScanResult constructor
	 */
	public WScanResult(final String _SSID, final String _BSSID, final int _type, final int _level, final int _power, final int _battery, final int _frequency, final float _distance, final long _time)
	{
		// Null names become "" so that copies of this object never meet a null string.
		SSID      = (_SSID == null)?  "" : new String(_SSID);
		BSSID     = (_BSSID == null)? "" : new String(_BSSID);
		type      = _type;
		level     = _level;
		power     = _power;
		battery   = _battery;
		frequency = _frequency;
		distance  = _distance;
		time      = _time;
	}
}
