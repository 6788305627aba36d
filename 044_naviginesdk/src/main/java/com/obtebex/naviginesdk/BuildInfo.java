/*
 * Holds build identification strings as compile-time constants; the class is final.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	public final static String BUILD_VERSION       = "87f376b3872da8776f6d985134df5d0b6c792f1b";
	/**
	 * Repeats the first seven characters of the full version string.
	 */
	public final static String BUILD_VERSION_BRIEF = "87f376b";
	public final static String BUILD_DATE          = "2016-02-24";
}
