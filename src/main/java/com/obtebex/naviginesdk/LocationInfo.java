package com.obtebex.naviginesdk;

/**
 * One location of the server's list of maps (see Parser.parseMapsXml).
 */
public class LocationInfo
{
    public int id = 0;
    public int version = 0;
    public String title = "";
    public String description = "";

    public LocationInfo() {}
}
