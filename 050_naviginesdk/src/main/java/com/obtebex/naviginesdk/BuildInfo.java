package com.obtebex.naviginesdk;

/** SDK build info */
public final class BuildInfo
{
	/** Build date */
	public static final String BUILD_DATE = "2016-02-25";
	
	/** Build version (full repository commit hash) */
	public static final String BUILD_VERSION = "87f376b3872da8776f6d985134df5d0b6c792f1b";
	
	/** Brief build version (short repository commit hash) */
	public static final String BUILD_VERSION_BRIEF = "87f376b";
}
