/*
 * Exposes build metadata as compile-time string constants: a build date, a full version identifier
 * and a shortened form of it.
 */
package com.obtebex.naviginesdk;

/**
 * The brief version matches the first seven characters of the full version, so both must be
 * changed together.
 */
final public class BuildInfo
{
    /**
     * Build date.
     */
    public static final String BUILD_DATE = "2016-12-01";
    
    /**
     * Build version.
     */
    public static final String BUILD_VERSION = "7d4f0aa142d44fe911ecf4fae817795b0af92e02";
    
    /**
     * Abbreviated build version.
     */
    public static final String BUILD_VERSION_BRIEF = "7d4f0aa";
}
