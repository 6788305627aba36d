package com.obtebex.naviginesdk;

/**
 * Class containing SDK build information.
 */
public final class BuildInfo
{
    /** Build version */
	public static final String BUILD_VERSION = "aef9cce";
    /** Build date */
	public static final String BUILD_DATE = "2018-03-20";
};
