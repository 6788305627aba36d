package com.obtebex.naviginesdk;

/**
 * @class BuildInfo
 * @brief This class contains information about current build of the API
 */
public final class BuildInfo
{
    /**
     * Current build version
     */
    public static final String BUILD_VERSION = "be0c40f";
    
    /**
     * Current build date
     */
    public static final String BUILD_DATE    = "2020-02-28";
};
