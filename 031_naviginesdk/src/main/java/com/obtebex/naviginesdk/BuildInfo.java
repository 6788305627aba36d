package com.obtebex.naviginesdk;

/**
 * Obtebex build information.
 */
public final class BuildInfo
{
	/** Build date */
	public static final String BUILD_DATE = "2017-04-14";

	/** Build version */
	public static final String BUILD_VERSION = "7a529f3";
	
}
