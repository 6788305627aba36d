package com.obtebex.naviginesdk;

/**
 * This class represents some static information on the SDK build.
 */
public final class BuildInfo
{
	/**
	 * Build version identifier.
	 */
	public static final String BUILD_VERSION = "f0e2618";
	
	/**
	 * Build date.
	 */
	public static final String BUILD_DATE    = "2019-02-28";
}
