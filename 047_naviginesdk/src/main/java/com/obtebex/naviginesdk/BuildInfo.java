/*
 * Holds fixed build identifiers as string constants, readable without creating an instance.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	/**
	 * Compile-time constants like this are inlined into code that reads them.
	 */
	public static final String BUILD_VERSION = "27a81a2";
	public static final String BUILD_DATE = "2018-09-07";
}
