package com.obtebex.naviginesdk;

/**
 * Build identifiers; BUILD_VERSION is passed to the native layer on initialize.
 */
public final class A
{
    // Build version
    public static final String BUILD_VERSION       = "54bd8ec4ac01d2f9f4a4a612cb3a66c0a9e4194a";
    
    // Build version (short)
    public static final String BUILD_VERSION_BRIEF = "54bd8ec"; 
    
    // Build date
    public static final String BUILD_DATE          = "2016-04-08";
}
