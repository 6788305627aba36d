package com.obtebex.naviginesdk;

/**
 * The class contains build info: version, date etc.
 */
public final class BuildInfo
{
	/**
	 * The attribute contains current version of SDK build in hex format.
	 */
	public static final String BUILD_VERSION = "df4e81506d6e6034d76d7cee9f6325192e33bebe";
	
	/**
	 * The attribute contains brief version of SDK build in hex format.
	 */
	public static final String BUILD_VERSION_BRIEF = "df4e815";
	
	/**
	 * The attribute contains date of SDK build.
	 */
	public static final String BUILD_DATE = "2016-11-09";
}
