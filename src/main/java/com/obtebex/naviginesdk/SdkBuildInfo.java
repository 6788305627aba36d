/*
 * Holds constant build identification strings as static fields, readable without an instance.
 */
package com.obtebex.naviginesdk;

public final class SdkBuildInfo
{
	public static final String BUILD_VERSION = "680107a5eae1e0364b232c4a7b5be4bad26b5042";
	/**
	 * Matches the first seven characters of BUILD_VERSION.
	 */
	public static final String BUILD_VERSION_BRIEF = "680107a";
	public static final String BUILD_DATE = "2017-01-30";
}
