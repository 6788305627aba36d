/*
 * Holds two string constants that identify this build and its date.
 */
package com.obtebex.naviginesdk;

public final class A
{
	public static final String BUILD_VERSION = "43fb262a";
	public static final String BUILD_DATE = "2018-02-13";
}
