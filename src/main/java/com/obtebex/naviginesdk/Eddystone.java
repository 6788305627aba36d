package com.obtebex.naviginesdk;

import java.util.Locale;

/**
 * @class Eddystone
 * @brief User beacon payload (Eddystone).
 */
public class Eddystone
{       
    /**
     * These defaults are the "error" values the getters document: zero for numbers and an empty
     * string for IDs. A default-constructed instance therefore fails isValid().
     */
    int id = 0;
    int location = 0;
    int subLocation = 0;
    String namespaceId = "";
    String instanceId = "";
    int power = 0;
    float x = 0;
    float y = 0;
    int battery = 0;
    float temperature = 0;
    
    Eddystone() {}
    
    /**
     * Field-by-field copy. The two String fields share references, which is harmless because Java
     * strings are immutable.
     */
    Eddystone(Eddystone that)
    {
        this.id = that.id;
        this.location = that.location;
        this.subLocation = that.subLocation;
        this.namespaceId = that.namespaceId;
        this.instanceId = that.instanceId;
        this.power = that.power;
        this.x = that.x;
        this.y = that.y;
        this.battery = that.battery;
        this.temperature = that.temperature;
    }
    
    /**
     * Returns beacon ID in the database. Can be zero, in which case one should refer to the pair
     * (location_id, sub_location_id). Otherwise (id > 0) one can get (location_id, sub_location_id)
     * pair based on that identifier.
     * @return Beacon identifier. Returns zero in case of error.
     */
    public int getId()
    { return id; }
    
    /**
     * Location identifier the beacon is associated with. Can be zero.
     * @return Location identifier. Returns zero in case of error.
     */
    public int getLocationId()
    { return location; }
    
    /**
     * Sublocation identifier the beacon is associated with (can be zero).
     * @return Sublocation identifier. Returns zero in case of error.
     */
    public int getSubLocationId()
    { return subLocation; }
    
    /**
     * Beacon namespace identifier.
     * @return Beacon namespace ID. Returns empty string in case of error.
     */
    public String getNamespaceId()
    { return namespaceId; }
    
    /**
     * Beacon instance identifier.
     * @return Beacon instance ID. Returns empty string in case of error.
     */
    public String getInstanceId()
    { return instanceId; }
    
    /**
     * RSSI measured by the device at reference position (in dBm). Usually negative.
     * @return Beacon reference power. Returns zero in case of error.
     */
    public int getPower()
    { return power; }
    
    /**
     * Beacon X coordinate within the sublocation. In meters.
     * @return Beacon X coordinates. Returns zero in case of error.
     */
    public float getX()
    { return x; }
    
    /**
     * Beacon Y coordinate within the sublocation. In meters.
     * @return Beacon Y coordinates. Returns zero in case of error.
     */
    public float getY()
    { return y; }
    
    /**
     * Battery voltage level in milivolts.
     * @return Battery voltage level. Returns zero in case of error.
     */
    public int getBattery()
    { return battery; }
    
    /**
     * Temperature measured by the beacon sensor in Celsius degrees.
     * @return Temperature measured by the beacon sensor. Returns zero in case of error.
     */
    public float getTemperature()
    { return temperature; }
    
    /**
     * Validates the structure: returns true if its id/location/subLocation values are > 0.
     * @return True if {@link Eddystone} is valid and false otherwise.
     */
    public boolean isValid()
    { return id > 0 && location > 0 && subLocation > 0; }
    
    /**
     * Beacons with the same namespace and instance pair always yield the same key.
     */
    String getBSSID()
    { return buildBSSID(namespaceId, instanceId); }
    
    /**
     * Builds the key as "(namespace,instance)", e.g. "(ns1,inst7)". Locale.ENGLISH keeps the text
     * independent of the device's default locale. A null argument is printed as "null" rather than
     * throwing.
     */
    static String buildBSSID(String namespaceId, String instanceId)
    { return String.format(Locale.ENGLISH, "(%s,%s)", namespaceId, instanceId); }
};
