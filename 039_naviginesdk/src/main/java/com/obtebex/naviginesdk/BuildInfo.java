/*
 * Holds fixed build identifiers as string constants for the SDK.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	/**
	 * Compile-time constants are inlined into callers, so changes require recompiling them.
	 */
	public static final String BUILD_VERSION = "ca7bd64";
	public static final String BUILD_DATE    = "2018-04-03";
}
