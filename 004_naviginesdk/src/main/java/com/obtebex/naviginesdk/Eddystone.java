/*
 * Holds one Eddystone beacon's record: its numeric id, the location and sub-location it belongs
 * to, its namespace and instance identifiers, transmit power, planar coordinates, battery and
 * temperature. Instances are built only inside the package, through the zeroed default constructor
 * or the field-by-field copy constructor, and outside code reads them through getters only.
 */
package com.obtebex.naviginesdk;

import java.util.Locale;

public class Eddystone
{
    int id;
    int location;
    int subLocation;
    String name;
    String namespaceId;
    String instanceId;
    int    power;
    float  x;
    float  y;
    int    battery;
    float  temperature ;

    Eddystone()
    {
        id = 0;
        location = 0;
        subLocation = 0;
        name = "";
        namespaceId = "";
        instanceId = "";
        power = 0;
        x = 0.0f;
        y = 0.0f;
        battery = 0;
        temperature = 0.0f;
    }

    /**
     * Strings are immutable, so sharing them with src is enough for an independent copy.
     */
    Eddystone(Eddystone src)
    {
        id = src.id;
        location = src.location;
        subLocation = src.subLocation;
        name = src.name;
        namespaceId = src.namespaceId;
        instanceId = src.instanceId;
        power = src.power;
        x = src.x;
        y = src.y;
        battery = src.battery;
        temperature = src.temperature;
    }

    public int getId() { return id; }
    public int getLocationId() { return location; }
    public int getSubLocationId() { return subLocation; }
    public String getName() { return name; }
    public String getNamespaceId() { return namespaceId; }
    public String getInstanceId() { return instanceId; }
    public int getPower() { return power; }
    public float getX() { return x; }
    public float getY() { return y; }
    public int getBattery() { return battery; }
    public float getTemperature() { return temperature; }

    /**
     * Valid only when id, location and sub-location are all positive, so the zeroed default
     * instance is invalid.
     */
    public boolean isValid()
    {
        return (id > 0 && location > 0 && subLocation > 0);
    }

    // Get unique BSSID of this beacon
    String getBSSID()
    {
        return buildBSSID(namespaceId,instanceId);
    }

    /**
     * Builds the lookup key as "(namespace,instance)": for example "ns1" and "in7" give
     * "(ns1,in7)", and a null part prints as "null".
     */
    static String buildBSSID(String namespace, String instance)
    {
        return String.format(Locale.ENGLISH, "(%s,%s)", namespace, instance);
    }
};
