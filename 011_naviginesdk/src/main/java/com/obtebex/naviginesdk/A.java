/*
 * Holds the build date and source revision identifier as constant strings.
 */
package com.obtebex.naviginesdk;

public final class A
{
  public static final String BUILD_DATE    = "2018-04-11";
  public static final String BUILD_VERSION = "10cf8d3";
}
