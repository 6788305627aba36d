/*
 * Publishes the build's identifying strings as public static final constants on a final class with
 * no methods.
 */
package com.obtebex.naviginesdk;

/**
 * Build information.
 * @exclude
 */
public final class BuildInfo
{
	public static final String BUILD_VERSION       = "7d4f0aa142d44fe911ecf4fae817795b0af92e02";
	/**
	 * Holds the first seven characters of BUILD_VERSION, so the two must be changed together.
	 */
	public static final String BUILD_VERSION_BRIEF = "7d4f0aa";
	public static final String BUILD_DATE          = "2016-11-30";
}
