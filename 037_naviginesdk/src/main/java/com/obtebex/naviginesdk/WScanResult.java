/*
 * Holds one scan observation, whose kind (Wi-Fi, BLE, beacon or Wi-Fi RTT) is selected by the type
 * constants, as mutable public fields. It offers a copy constructor and an ordering by time, then
 * type, then BSSID.
 */
package com.obtebex.naviginesdk;

/// \cond HIDDEN

public class WScanResult implements Comparable<WScanResult>
{
	public static final int TYPE_WIFI      = 1;
	public static final int TYPE_BLE       = 2;
	public static final int TYPE_BEACON    = 3;
	public static final int TYPE_WIFI_RTT  = 4;
	
	public String SSID      = "";
	public String BSSID     = "";
	public int type         = 0;
	public int level        = 0;
	public int power        = 0;
	public int battery      = 0;
	public int frequency    = 0;
	public float distance   = 0.0f;
	public float stddev     = 0.0f;
	public long time        = 0;
	
	/**
	 * Package-private flag that starts as true. The copy constructor carries it over, and the
	 * field constructor leaves it true.
	 */
	boolean real = true;
	
	public WScanResult() {}
	
	public WScanResult(WScanResult src)
	{
		this.SSID      = src.SSID;
		this.BSSID     = src.BSSID;
		this.type      = src.type;
		this.level     = src.level;
		this.power     = src.power;
		this.battery   = src.battery;
		this.frequency = src.frequency;
		this.distance  = src.distance;
		this.stddev    = src.stddev;
		this.time      = src.time;
		this.real      = src.real;
	}
	
	/**
	 * A null SSID or BSSID becomes an empty string, so compareTo can call BSSID.compareTo
	 * directly. The stddev field is not a parameter and stays 0.
	 */
	public WScanResult(String SSID, String BSSID, int type, int level,
		int power, int battery, int frequency, float distance, long time)
	{
		this.SSID      = (SSID  != null) ? SSID  : "";
		this.BSSID     = (BSSID != null) ? BSSID : "";
		this.type      = type;
		this.level     = level;
		this.power     = power;
		this.battery   = battery;
		this.frequency = frequency;
		this.distance  = distance;
		this.time      = time;
	}
	
	/**
	 * Uses < and > rather than subtraction, so long times cannot overflow. For example, two
	 * results at time 100 with types 1 and 2 put type 1 first.
	 */
	public int compareTo(WScanResult other)
	{
		if (time < other.time) return -1;
		else if (time > other.time) return 1;
		else if (type < other.type) return -1;
		else if (type > other.type) return 1;
		else return BSSID.compareTo(other.BSSID);
	}
}

/// \endcond
