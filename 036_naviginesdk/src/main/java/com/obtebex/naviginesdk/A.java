/*
 * Holds fixed build constants; LocationLoader.initialize passes the full version string to native
 * initialization.
 */
package com.obtebex.naviginesdk;

/**
 * Build information constants
 */
public final class A
{
  public static final String BUILD_DATE  = "2016-02-17";
  public static final String BUILD_VERSION = "15a407dddd299254bc5af3a2b3297553d87cbc96";
  /**
   * Equals the first seven characters of BUILD_VERSION.
   */
  public static final String BUILD_VERSION_BRIEF = "15a407d";
};
