/*
 * Holds two string constants that identify the build; they are compile-time values and need no
 * instance.
 */
package com.obtebex.naviginesdk;

public final class A
{
	public static final String BUILD_DATE = "2019-09-12";
	public static final String BUILD_VERSION = "966ae7c";
}
