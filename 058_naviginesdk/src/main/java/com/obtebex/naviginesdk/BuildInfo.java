/*
 * Holds build identification strings as public compile-time constants.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	/**
	 * Equals the first seven characters of BUILD_VERSION.
	 */
	public static final String BUILD_VERSION_BRIEF = "95fdd3a";
	public static final String BUILD_VERSION = "95fdd3a9003eb5af85e850154d00ad2afc841751";
	public static final String BUILD_DATE = "2016-10-28";
}
