package com.obtebex.naviginesdk;

/**
 * Compile-time constants, so code using them keeps old values until recompiled.
 */
public final class BuildInfo
{
	public final static String BUILD_VERSION = "db86817";
	public final static String BUILD_DATE    = "2019-06-03";  // date in YYYY-MM-DD format
}
