/*
 * Compile-time constants identifying this build.
 */
package com.obtebex.naviginesdk;

public final class A {
  public static final String BUILD_VERSION = "44e4588256b8ee109e6595903a9ce6966956d027";
  /**
   * Matches the first seven characters of BUILD_VERSION.
   */
  public static final String BUILD_VERSION_BRIEF = "44e4588";
  public static final String BUILD_DATE = "2016-07-19";
}
