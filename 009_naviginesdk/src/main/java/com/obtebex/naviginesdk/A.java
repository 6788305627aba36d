/*
 * Holds build identifiers as constants; LocationLoader passes the full version string to the
 * native layer during initialization.
 */
package com.obtebex.naviginesdk;

final public class A
{
    public static final String BUILD_DATE = "2016-01-20";
    public static final String BUILD_VERSION = "0702d29208baebf9ca28975e1e0ec6adfc28c39a";
    public static final String BUILD_VERSION_BRIEF = "0702d29";
}
