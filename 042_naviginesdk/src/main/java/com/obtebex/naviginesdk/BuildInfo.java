/*
 * Exposes compile-time string constants identifying this build; the final class cannot be
 * subclassed.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	public static final String BUILD_DATE          = "2016-11-30";
	public static final String BUILD_VERSION       = "f88b3b89807200232647d0e82be9249b40ae982b";
	/**
	 * Equals the first seven characters of BUILD_VERSION.
	 */
	public static final String BUILD_VERSION_BRIEF = "f88b3b8";
}
