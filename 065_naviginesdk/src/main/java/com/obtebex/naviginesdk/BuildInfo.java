/*
 * Holds fixed string constants that identify the build, read statically without creating an
 * instance.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
     public static final String BUILD_VERSION        = "35cf187b9e9a5d57f0c351538b7a2b1b16f1f78c";
     /**
      * Matches the first seven characters of BUILD_VERSION, so update both together.
      */
     public static final String BUILD_VERSION_BRIEF = "35cf187";
     public static final String BUILD_DATE           = "2016-12-15";
}
