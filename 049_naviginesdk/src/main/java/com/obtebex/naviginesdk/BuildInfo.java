/*
 * Holds fixed string constants identifying the build, readable without creating an instance.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	public static final String BUILD_VERSION = "8478c5ecf094cde23786449a8609ecd95eba03d6";
	
	/**
	 * Equals the first seven characters of BUILD_VERSION.
	 */
	public static final String BUILD_VERSION_BRIEF = "8478c5e";
	
	public static final String BUILD_DATE = "2016-12-29";
}
