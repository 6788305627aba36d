/*
 * Holds the SDK's build date and version identifier as compile-time constants.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	public static final String BUILD_DATE = "2020-02-12";
	public static final String BUILD_VERSION = "16ea518";
}
