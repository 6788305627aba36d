/*
 * Holds build identification constants; LocationLoader passes BUILD_VERSION to native
 * initialization.
 */
package com.obtebex.naviginesdk;

public final class A
{
	public static final String BUILD_VERSION       = "1361f31455a86912a75b35652b7901f387d8252c";
	public static final String BUILD_VERSION_BRIEF = "1361f31";
	public static final String BUILD_DATE          = "2016-03-31";
}
