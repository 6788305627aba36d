package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NavigationThread class - used to measure the position of the device using sensor measurements.<br>
 */

public class NavigationThread extends Thread
{
    final static public String TAG = "OBTEBEX_SDK.Navigation";

    // Navigation modes:
    // - IDLE:     scanning and navigation are turned off
    // - SCAN:     scanning Wifi/Bluetooth signals without navigation
    // - NORMAL:   computing the coordinates after each measurement from sensors
    // - ECONOMIC: computing the coordinates only during active phases, alternating with sleep phases
    // See setMode() method
    final static public int MODE_IDLE     = 1;
    final static public int MODE_SCAN     = 2;
    final static public int MODE_NORMAL   = 3;
    final static public int MODE_ECONOMIC = 4;

    // Common constants for navigation
    final static public int     LOADER_TIMEOUT         =  30000;  // Loader timeout in milliseconds
    final static public int     DEVICE_STORAGE_TIMEOUT =   3000;  // Device storage timeout in milliseconds

    // Error codes
    final static public int     ERROR_CODE_JNI_NOT_LOADED = 101;  // Android x86 unable to load libraries (.so)
    final static public int     ERROR_CODE_NO_LOCATION    = 102;  // Server error: no location for measurements were found
    final static public int     ERROR_CODE_PARSE_ERROR    = 103;  // Server error: parse error in incoming XML-message

    private MeasureThread       mMeasureThread  = null;
    private SensorThread        mSensorThread   = null;

    private Context             mContext        = null;
    private Location            mLocation       = null;
    private boolean             mStopFlag       = false;
    private int                 mMode           = MODE_IDLE;
    private int                 mTimeout        = 1000;     // Measuring interval (in milliseconds)
    private int                 mPacketNumber   = 0;

    // Statistics
    private int                 mTotalMessages  = 0;
    private long                mScanTime       = 0;
    private long                mSensorTime     = 0;
    private long                mFromTime       = 0;
    private long                mActivePhaseTime= 0;
    private DeviceInfo          mDeviceInfo     = new DeviceInfo();
    private String              mError          = "";
    private String              mLogFile        = "";
    private String              mTrackFile      = "";

    // XML-parsers
    private DocumentBuilder          mBuilder     = null;
    private DocumentBuilderFactory   mFactory     = null;
    private final Object             mParserLock  = new Object();

    // Uploading measurements
    private PersistentStorage        mStorage      = null;

    // Listener objects
    private       Zone.Listener       mZoneListener   = null;
    private       DeviceInfo.Listener mDeviceListener = null;
    private       Handler             mUIHandler      = null;

    private       Zone         mEnterZone      = null;    // Cached Zone instance for entering operation
    private       Zone         mLeaveZone      = null;    // Cached Zone instance for leaving operation

    /*************************************************************************
      CONSTRUCTORS
    *************************************************************************/

    /**
     * NavigationThread constructor.
     * @param   context     Application context.
     * @return  (none)
     */
    public NavigationThread(Context context)
    {
        mContext = context;
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        mMeasureThread = new MeasureThread(mContext);
        mSensorThread  = new SensorThread(mContext);
        mUIHandler     = new Handler(Looper.getMainLooper());
        synchronized (ObtebexSDK.class)
        {
            NavigationHelper.onStart();
        }
        super.start();
    }

    /*************************************************************************
      GENERIC METHODS
    *************************************************************************/

    public void terminate()
    {
        synchronized (ObtebexSDK.class)
        {
            mStopFlag = true;
            mMeasureThread.terminate();
            mSensorThread.terminate();

            if (mStorage != null)
            {
                mStorage.sync();
                mStorage = null;
            }
        }
    }

    /**
     * Sets the current operation mode.
     * @param   mode    Operation mode:<br>
     * <li>MODE_IDLE     - no scanning and no navigation;
     * <li>MODE_SCAN     - scan signals without navigation;
     * <li>MODE_NORMAL   - compute coordinates with a small fixed delay (100 ms);
     * <li>MODE_ECONOMIC - compute coordinates during active phases, alternating with sleep phases.
     * @return  (none)
     */
    public void setMode(int mode)
    {
        boolean bluetoothScanEnabled = false;
        boolean wifiScanEnabled      = false;
        boolean sensorsEnabled       = false;
        boolean gpsEnabled           = false;
        String  modeName = null;
        int     timeout  = 1000;

        synchronized (ObtebexSDK.class)
        {
            long timeNow = ObtebexSDK.currentTimeMillis();

            switch (mode)
            {
                case MODE_IDLE:
                {
                    modeName = "IDLE";
                    timeout  = 1000;
                    break;
                }
                case MODE_SCAN:
                {
                    modeName = "SCAN";
                    bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "scan__bluetooth_scan_enabled", true);
                    wifiScanEnabled      = ObtebexSDK.getParameter(mContext, "scan__wifi_scan_enabled",      true);
                    sensorsEnabled       = ObtebexSDK.getParameter(mContext, "scan__sensors_enabled",        true);
                    gpsEnabled           = ObtebexSDK.getParameter(mContext, "scan__gps_enabled",            true);
                    timeout              = 100;
                    break;
                }
                case MODE_NORMAL:
                {
                    modeName = "NORMAL";
                    bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "normal__bluetooth_scan_enabled", true);
                    wifiScanEnabled      = ObtebexSDK.getParameter(mContext, "normal__wifi_scan_enabled",      true);
                    sensorsEnabled       = ObtebexSDK.getParameter(mContext, "normal__sensors_enabled",        true);
                    gpsEnabled           = ObtebexSDK.getParameter(mContext, "normal__gps_enabled",            true);
                    timeout              = 100;
                    break;
                }
                case MODE_ECONOMIC:
                {
                    modeName = "ECONOMIC";
                    timeout  = 1000;
                    break;
                }
            }

            Logger.d(TAG, 2, "Set mode " + modeName);

            mMode               = mode;
            mTimeout            = timeout;
            mFromTime           = timeNow;
            mScanTime           = mSensorTime = timeNow;
            mTotalMessages      = 0;
            mActivePhaseTime    = 0;
            mDeviceInfo = new DeviceInfo();
        }

        mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
        mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
        mMeasureThread.setGpsScanEnabled(gpsEnabled);
        mSensorThread.setSensorsEnabled(sensorsEnabled);
    }

    /**
     * Gets the current operation mode.
     * @return  Operation mode:<br>
     * <li>MODE_IDLE     - no scanning and no navigation;
     * <li>MODE_SCAN     - scan signals without navigation;
     * <li>MODE_NORMAL   - compute coordinates with a small fixed delay (100 ms);
     * <li>MODE_ECONOMIC - compute coordinates during active phases, alternating with sleep phases.
     */
    public int getMode()
    {
        synchronized (ObtebexSDK.class)
        {
            return mMode;
        }
    }

    /*************************************************************************
      LOCATION LOADING / UPDATING METHODS
    *************************************************************************/

    /**
     * Loads the location with the given identifier (latest version will be loaded).
     * @param   locationId  Identifier of the zip-archive in the user's profile (without the leading hash character).
     * @return  Loading status: [true/false]
     */
    public boolean loadLocation(int locationId)
    {
        return loadLocation(locationId, null);
    }

    /**
     * Loads the location with the given name (latest version will be loaded).
     * @param   location    Name of the location (that was specified in the user's profile).
     * @return  Loading status: [true/false]
     */
    public boolean loadLocation(String location)
    {
        return loadLocation(location, null);
    }

    /**
     * Loads the location and applies navigation parameters from navParams.xml.
     * @param   locationId  Identifier of the zip-archive in the user's profile (without the leading hash character).
     * @param   params      Navigation parameters (in XML format) to be applied for the non-null location.
     * Sample:
     * <pre>
     * {@lt}?xml version="1.0" encoding="UTF-8"{@gt}
     * {@lt}params{@gt}
     * {@lt}map_surface       id="1" noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}polygon_objects   id="2" noises="2.0" coeffs="0.5"/{@gt}
     * {@lt}interest_objects  id="3" noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}subj_movements    noises="0.0" coeffs="1.0"/{@gt}
     * {@lt}popularity        noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}/params{@gt}
     * </pre>
     * @return  Loading status: [true/false]
     */
    public boolean loadLocation(int locationId, String params)
    {
        if (locationId == 0) {
            cancelLocation();
            return true;
        }
        return loadLocation("#" + locationId, params);
    }

    /**
     * Loads the location with the given name and applies navigation parameters from navParams.xml.
     * @param   location    Name of the location (that was specified in the user's profile).
     * @param   params      Navigation parameters (in XML format) to be applied for the non-null location.
     * Sample:
     * <pre>
     * {@lt}?xml version="1.0" encoding="UTF-8"{@gt}
     * {@lt}params{@gt}
     * {@lt}map_surface       id="1" noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}polygon_objects   id="2" noises="2.0" coeffs="0.5"/{@gt}
     * {@lt}interest_objects  id="3" noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}subj_movements    noises="0.0" coeffs="1.0"/{@gt}
     * {@lt}popularity        noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}/params{@gt}
     * </pre>
     * @return  Loading status: [true/false]
     */
    public boolean loadLocation(String location, String params)
    {
        if (location == null)
        {
            cancelLocation();
            return true;
        }
        else if (location.startsWith("/") && location.endsWith(".zip"))
        {
            Log.e(TAG, "*** Loading the location by file path is DEPRECATED !!! You should rather specify the location name or identifier. " +
                "For more details, please, consult wiki: https://docs.example/sdk/wiki/Class-NavigationThread#function-loadlocation");
            return false;
        }
        if (params == null) Logger.d(TAG, 2, "Loading location " + location);
        else Logger.d(TAG, 2, "Loading location " + location + " with params: " + params);

        Location L = new Location();

        L.mapFile     = ObtebexSDK._getLocationFile(location);
        L.updateFile  = ObtebexSDK.getUpdateFile(location);
        L.actionsFile = ObtebexSDK.getActionsFile(location);

        List<LocationPoint> targets = null;
        String tag = null;

        synchronized (ObtebexSDK.class)
        {
            // We should try to load the location
            try
            {
                mError = "";
                mFromTime = ObtebexSDK.currentTimeMillis();
                mTotalMessages = 0;

                Logger.d(TAG, 2, "Parsing config.xml");
                byte[] configData = NativeUtils.jniZipReadFile(L.mapFile, "config.xml");
                if (configData == null || configData.length == 0)
                {
                    mError = "Invalid or corrupted location file (unable to read 'config.xml')!";
                    Logger.d(TAG, 1, mError);
                    Logger.d(TAG, 1, L.mapFile);
                    return false;
                }
                if (!Parser.parseConfigXml(configData, L))
                {
                    mError = "Invalid or corrupted 'config.xml'!";
                    Logger.d(TAG, 1, mError);
                    return false;
                }

                if (mLocation != null && mLocation.id == L.id)
                {
                    tag     = getGraphTag();
                    targets = getTargets();
                }

                Logger.d(TAG, 2, "Parsing beacons.xml");
                byte[] beaconsData = NativeUtils.jniZipReadFile(L.mapFile, "beacons.xml");
                if (beaconsData != null && beaconsData.length > 0)
                    Parser.parseBeaconsXml(beaconsData, L);

                Logger.d(TAG, 2, "Parsing categories.xml");
                byte[] categoriesData = NativeUtils.jniZipReadFile(L.mapFile, "categories.xml");
                if (categoriesData != null && categoriesData.length > 0)
                    Parser.parseCategoriesXml(categoriesData, L);

                Logger.d(TAG, 2, "Parsing venues.xml");
                byte[] venuesData = NativeUtils.jniZipReadFile(L.mapFile, "venues.xml");
                if (venuesData != null && venuesData.length > 0)
                    Parser.parseVenuesXml(venuesData, L);

                Logger.d(TAG, 2, "Parsing zones.xml");
                byte[] zonesData = NativeUtils.jniZipReadFile(L.mapFile, "zones.xml");
                if (zonesData != null && zonesData.length > 0)
                    Parser.parseZonesXml(zonesData, L);

                Logger.d(TAG, 2, "Parsing version.txt");
                byte[] versionData = NativeUtils.jniZipReadFile(L.mapFile, "version.txt");
                if (versionData != null && versionData.length > 0)
                    Parser.parseVersion(versionData, L);

                Logger.d(TAG, 2, "Loading location to the JNI");
                int result = NativeUtils.jniLoadArchive(L.mapFile, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel(), params);
                if (result != 0)
                {
                    mError = "Invalid or corrupted location file (unable to create navigation client)!";
                    Logger.d(TAG, 1, mError);
                    return false;
                }

                mLocation = L;
                ObtebexSDK.setParameter(mContext, "location", location);
                NavigationHelper.onLocationChanged();
                Logger.d(TAG, 2, "Creating beacon map");
                Map<String, Beacon> beaconMap = new TreeMap<String, Beacon>();
                for (int i = 0; i < mLocation.subLocations.size(); ++i)
                {
                    SubLocation subLoc = mLocation.subLocations.get(i);
                    for (int j = 0; j < subLoc.beacons.size(); ++j)
                    {
                        Beacon B = subLoc.beacons.get(j);
                        if (B.name.length() > 0)
                            beaconMap.put(B.name, B);
                    }
                }
                mMeasureThread.setBeaconMap(beaconMap);

                Logger.d(TAG, 2, "Loaded location: #" + mLocation.id + ": " +
                    mLocation.name + " (ver. " + mLocation.version + ")");

                if (tag != null) setGraphTag(tag);
                for (int i = 0; targets != null && i < targets.size(); ++i)
                    addTarget(targets.get(i));
            }
            catch(Throwable e)
            {
                mError = e.toString();
                Logger.d(TAG, 1, Log.getStackTraceString(e));
                return false;
            }
        }
        return true;
    }

    public void loadMeasurements()
    {
        synchronized (ObtebexSDK.class)
        {
            if (mLocation == null) return;

            // We need to update beacons.xml of the original map (without external database)
            Logger.d(TAG, 2, "Parsing beacons.xml for location #" + mLocation.id);
            try
            {
                byte[] data = NativeUtils.jniZipReadFile(mLocation.mapFile, "beacons.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, false);
            }
            catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
            
            // Update beacons from the database
            try
            {
                byte[] data = NativeUtils.jniZipReadFile(mLocation.updateFile, "beacons.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, false);
            }
            catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }

            // We need to update measure.xml of the original map (without external database)
            Logger.d(TAG, 2, "Parsing measure.xml for location #" + mLocation.id);
            try
            {
                byte[] data = NativeUtils.jniZipReadFile(mLocation.mapFile, "measure.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, false);
            }
            catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
            
            // Update measurements from the database
            try
            {
                byte[] data = NativeUtils.jniZipReadFile(mLocation.updateFile, "measure.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, true);
            }
            catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
        }
    }

    /**
     * Loads the navigation parameters into client.
     * @param   params  Navigation parameters (in XML format) to be applied for the current location.
     * Sample:
     * <pre>
     * {@lt}?xml version="1.0" encoding="UTF-8"{@gt}
     * {@lt}params{@gt}
     * {@lt}map_surface       id="1" noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}polygon_objects   id="2" noises="2.0" coeffs="0.5"/{@gt}
     * {@lt}interest_objects  id="3" noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}subj_movements    noises="0.0" coeffs="1.0"/{@gt}
     * {@lt}popularity        noises="3.0" coeffs="1.0"/{@gt}
     * {@lt}/params{@gt}
     * </pre>
     * @return  Loading status: [true/false]
     */
    public boolean loadNavigationParameters(String params)
    {
        synchronized (ObtebexSDK.class)
        {
            if (mLocation == null) return false;

            String tag = getGraphTag();
            List<LocationPoint> targets = getTargets();

            int result = NativeUtils.jniLoadArchive(mLocation.mapFile, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel(), params);
            if (result != 0)
            {
                mError = "Invalid or corrupted location file (unable to create navigation client)!";
                Logger.d(TAG, 1, mError);
                return false;
            }

            setGraphTag(tag);
            for (int i = 0; targets != null && i < targets.size(); ++i)
                addTarget(targets.get(i));
        }
        return true;
    }

    /**
     * Preloads the location by its identifier: reads config.xml without navigation initialization.
     * @param   locationId  Identifier of the zip-archive in the user's profile (without the leading hash character).
     * @return  Location instance or null if errors occurred.
     */
    public Location lookupLocation(int locationId)
    {
        return lookupLocation("#" + locationId);
    }

    /**
     * Preloads the location by its name: reads config.xml without navigation initialization.
     * @param   location    Name of the location (that was specified in the user's profile).
     * @return  Location instance or null if errors occurred.
     */
    public Location lookupLocation(String location)
    {
        Logger.d(TAG, 2, "Lookup location " + location);
        Location L = new Location();

        L.mapFile     = ObtebexSDK._getLocationFile(location);
        L.updateFile  = ObtebexSDK.getUpdateFile(location);
        L.actionsFile = ObtebexSDK.getActionsFile(location);

        try
        {
            byte[] configData = NativeUtils.jniZipReadFile(L.mapFile, "config.xml");
            if (configData == null || configData.length == 0)
                return null;
            if (!Parser.parseConfigXml(configData, L))
                return null;
            byte[] versionData = NativeUtils.jniZipReadFile(L.mapFile, "version.txt");
            if (versionData != null && versionData.length > 0)
                Parser.parseVersion(versionData, L);
            return L;
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Cancels the current location (location == null) and clears the beacon map.
     */
    public void cancelLocation()
    {
        synchronized (ObtebexSDK.class)
        {
            mLocation = null;
            ObtebexSDK.setParameter(mContext, "location", null);
            NavigationHelper.onLocationChanged();
            NativeUtils.jniCancelArchive();
        }
        mMeasureThread.setBeaconMap(null);
    }

    /**
     * Checks if the NavigationThread instance has a location.
     * @return  Location status: [true/false]
     */
    public boolean hasLocation()
    {
        synchronized (ObtebexSDK.class)
        {
            return (mLocation != null);
        }
    }

    /**
     * Returns the current location.
     * @return  The current location or null if no location loaded.
     */
    public Location getLocation()
    {
        synchronized (ObtebexSDK.class)
        {
            return mLocation;
        }
    }

    /**
     * Returns the current location identifier.
     * @return  The current location identifier or 0 if no location loaded.
     */
    public int getLocationId()
    {
        synchronized (ObtebexSDK.class)
        {
            return mLocation != null ? mLocation.id : 0;
        }
    }

    /**
     * Returns the current location name.
     * @return  The current location name or null if no location loaded.
     */
    public String getLocationName()
    {
        synchronized (ObtebexSDK.class)
        {
            return mLocation != null ? mLocation.name : null;
        }
    }

    /**
     * Returns the current location version number.
     * @return  The current location version number or 0 if no location loaded.
     */
    public int getLocationVersion()
    {
        synchronized (ObtebexSDK.class)
        {
            return mLocation != null ? mLocation.version : 0;
        }
    }

    /*************************************************************************
      TRACKING METHODS
    *************************************************************************/

    /**
     * Sets the file name for writing all processed XML-messages (separated by empty lines).
     * @param   filename   File name for writing all scanned data.<br>
     * NOTE: if set to null then no file logging will be performed.
     * @return  (none)
     */
    public void setLogFile(String filename)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Set log file: " + filename);
            mLogFile = filename;
        }
    }

    /**
     * Returns the file name for writing all processed XML-messages.
     * @return  Name of the log file for writing all scanned data.<br>
     */
    public String getLogFile()
    {
        synchronized (ObtebexSDK.class)
        {
            return mLogFile;
        }
    }

    /**
     * Sets the file name for writing all tracked coordinates (in a simple text format).
     * A line is appended to the track file on each position update in the following way:
     * <pre>
     * 2017-07-17 14:42:45 1 4 25.12 33.61 0.00 17.30
     * 2017-07-17 14:42:46 1 4 26.01 32.21 0.19 17.31
     * 2017-07-17 14:42:47 1 2 26.62 30.97 0.00 17.22
     * ...
     * </pre>
     * The columns denote the following:
     * <li>Column 1:
     * 2017-07-17 is the current date (calendar day);
     * <li>Column 2:
     * 14:42:45 is the current time (hours, minutes and seconds)
     * NOTE: columns 1 and 2 can be merged together to calculate the total time in milliseconds;
     * <li>Column 3:
     * 1 is the location id;
     * <li>Column 4:
     * 4 is the sub-location id;
     * <li>Columns 5-6:
     * (25.12, 33.61) are the x/y-coordinates, measured in meters;
     * <li>Column 7:
     * 0.00 is the "r"-coordinate, measured in meters;
     * <li>Column 8:
     * 17.30 is the current azimuth.
     * NOTE: the coordinates are computed only for the NORMAL and ECONOMIC modes (see {@link #setMode});
     * <li>
     * @param   filename   File name for writing all tracked coordinates.<br>
     * NOTE: if set to null then no file tracking will be done.
     * @return  (none)
     */
    public void setTrackFile(String filename)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Set track file: " + filename);
            mTrackFile = filename;
        }
    }

    /**
     * Returns the file name for writing all tracked coordinates (in a simple text format).
     * @return  Name of the track file.<br>
     */
    public String getTrackFile()
    {
        synchronized (ObtebexSDK.class)
        {
            return mTrackFile;
        }
    }

    /*************************************************************************
      NAVIGATION METHODS
    *************************************************************************/

    /**
     * Set a graph tag for navigation.
     * Graph defines available walking paths for the current location (for navigation / route construction)
     * @param   tag     Graph tag
     * @return  (none)
     */
    public void setGraphTag(String tag)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Set graph tag: " + tag);
            NativeUtils.jniSetGraphTag(tag);
        }
    }

    /**
     * Returns the current graph tag for the current location.
     * @return  Graph tag
     */
    public String getGraphTag()
    {
        synchronized (ObtebexSDK.class)
        {
            return NativeUtils.jniGetGraphTag();
        }
    }

    /**
     * Gets graph description by its tag.
     * @return  graph description
     */
    public String getGraphDescription(String tag)
    {
        synchronized (ObtebexSDK.class)
        {
            return NativeUtils.jniGetGraphDescription(tag);
        }
    }
    
    /**
     * Returns the set of graph tags.
     * @return  List of graph tags
     */
    public String[] getGraphTags()
    {
        synchronized (ObtebexSDK.class)
        {
            return NativeUtils.jniGetGraphTags();
        }
    }

    /**
     * Add a target to the current location.
     * @param   P   The required LocationPoint coordinates (location_id, sublocation_id, x, y).
     * @return  (none)
     */
    public void addTarget(LocationPoint P)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Add target: [" +
                P.subLocation + ", " +
                P.x + ", " +
                P.y + "]");
            NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
        }
    }

    /**
     * Sets the whole set of targets to the current location: keeps only one target.<br>
     * @param   P   The required LocationPoint coordinates (location_id, sublocation_id, x, y).
     * @return  (none)
     */
    public void setTarget(LocationPoint P)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Set target: [" +
                P.subLocation + ", " +
                P.x + ", " +
                P.y + "]");
            NativeUtils.jniCancelTargets();
            NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
        }
    }

    /**
     * Cancels all targets in the current location.
     * @return  (none)
     */
    public void cancelTargets()
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Cancel targets");
            NativeUtils.jniCancelTargets();
        }
    }

    /**
     * Cancels all targets in the current location.
     * NOTE: obsolete method!
     * @return  (none)
     */
    public void cancelTarget()
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Cancel targets");
            NativeUtils.jniCancelTargets();
        }
    }

    /**
     * Checks if the current location has at least one target.
     * @return  Status: [true/false]
     */
    public boolean hasTarget()
    {
        synchronized (ObtebexSDK.class)
        {
            return (NativeUtils.jniCountTargets() > 0);
        }
    }

    /**
     * Returns the total number of targets in the current location.
     * @return  Total number of targets.
     */
    public int countTargets()
    {
        synchronized (ObtebexSDK.class)
        {
            return NativeUtils.jniCountTargets();
        }
    }

    /**
     * Returns the current set of targets.
     * @return  The set of targets.
     */
    public List<LocationPoint> getTargets()
    {
        String str = null;
        synchronized (ObtebexSDK.class)
        {
            str = NativeUtils.jniGetTargets();
        }
        if (str == null) return null;

        List<LocationPoint> targets = new ArrayList<LocationPoint>();
        try
        {
            InputStream stream = new ByteArrayInputStream(str.getBytes("UTF-8"));
            Document doc;
            synchronized (mParserLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null) return null;
                }

                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null) return null;
                }

                doc = mBuilder.parse(stream);
            }
            Element rootElem = doc.getDocumentElement();
            if (!rootElem.getTagName().equals("targets"))
                throw new AndroidException("Invalid tag name!");

            NodeList pointNodes = rootElem.getElementsByTagName("point");
            for (int i = 0; i < pointNodes.getLength(); ++i)
            {
                Element pointElement = (Element)pointNodes.item(i);
                LocationPoint v = new LocationPoint();
                v.location   = Integer.parseInt(pointElement.getAttribute("location"));
                v.subLocation= Integer.parseInt(pointElement.getAttribute("sublocation"));
                v.x          =   Float.parseFloat(pointElement.getAttribute("x"));
                v.y          =   Float.parseFloat(pointElement.getAttribute("y"));
                targets.add(v);
            }
            stream.close();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Invalid getTargets xml: " + str);
            return null;
        }
        return targets;
    }

    /**
     * Constructs a route path between two points ('locationId' field is ignored).
     * NOTE: the current graph tag is used (see setGraphTag).
     * @param   P   Start point (location_id, sublocation_id, x, y).
     * @param   Q   Final point (location_id, sublocation_id, x, y).
     * @return  A set of route points. If no route can be built then null is returned.
     */
    public RoutePath makeRoute(LocationPoint P, LocationPoint Q)
    {
        return makeRoute(P, Q, getGraphTag());
    }
    
    /**
     * Constructs a route path between two points ('locationId' field is ignored).
     * @param   P   Start point (location_id, sublocation_id, x, y).
     * @param   Q   Final point (location_id, sublocation_id, x, y).
     * @param   tag Location graph tag.
     * @return  A set of route points. If no route can be built then null is returned.
     */
    public RoutePath makeRoute(LocationPoint P, LocationPoint Q, String tag)
    {
        String str = null;
        synchronized (ObtebexSDK.class)
        {
            str = NativeUtils.jniMakeRoute(
                P.subLocation, P.x, P.y,
                Q.subLocation, Q.x, Q.y, tag);
        }
        if (str == null) return null;

        Logger.d(TAG, 3, "MakeRoute: " + str);
        RoutePath path = new RoutePath();
        try
        {
            InputStream stream = new ByteArrayInputStream(str.getBytes("UTF-8"));
            Document doc;
            synchronized (mParserLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null) return null;
                }

                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null) return null;
                }

                doc = mBuilder.parse(stream);
            }
            Element rootElem = doc.getDocumentElement();
            if (!rootElem.getTagName().equals("path"))
                throw new AndroidException("Invalid tag name!");

            path.length = Float.parseFloat(rootElem.getAttribute("length"));

            NodeList pointNodes = rootElem.getElementsByTagName("point");
            NodeList eventNodes = rootElem.getElementsByTagName("event");

            for (int i = 0; i < pointNodes.getLength(); ++i)
            {
                Element pointElement = (Element)pointNodes.item(i);
                LocationPoint v = new LocationPoint();
                v.location   = Integer.parseInt(pointElement.getAttribute("location"));
                v.subLocation= Integer.parseInt(pointElement.getAttribute("sublocation"));
                v.x          =   Float.parseFloat(pointElement.getAttribute("x"));
                v.y          =   Float.parseFloat(pointElement.getAttribute("y"));
                path.points.add(v);
            }

            for (int i = 0; i < eventNodes.getLength(); ++i)
            {
                Element eventElement = (Element)eventNodes.item(i);
                RouteEvent event = new RouteEvent();
                String typeStr = eventElement.getAttribute("type");
                // Event types: 1 - turn left, 2 - turn right, 3 - transition
                if (typeStr.equals("TurnLeft"))
                    event.type = 1;
                else if (typeStr.equals("TurnRight"))
                    event.type = 2;
                else if (typeStr.equals("Transition"))
                    event.type = 3;
                else throw new AndroidException("Invalid event type!");
                event.value = Integer.parseInt(eventElement.getAttribute("value"));
                event.distance = Float.parseFloat(eventElement.getAttribute("distance"));
                path.events.add(event);
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Invalid makeRoute xml: " + str);
            return null;
        }
        return path;
    }

    /**
     * Returns the set of enabled zones at the given location point P (returns a deep copy of the zone list).
     * <br>Note: if your location does not have any zones (or a zones.xml file) then this method will always return an empty list.
     * @param   P   LocationPoint: [locationId - ignored, subLocationId, x, y]
     * @return  A list of zones enabled at the given point (will be an empty list if no valid zones were found).
     */
    public List<Zone> getZones(LocationPoint P)
    {
        List<Zone> zones = new ArrayList<Zone>();
        synchronized (ObtebexSDK.class)
        {
            if (mLocation == null) return zones;
            SubLocation subLoc = mLocation.getSubLocation(P.subLocation);
            if (subLoc == null) return zones;

            for (int i = 0; i < subLoc.zones.size(); ++i)
            {
                Zone Z = subLoc.zones.get(i);
                if (Z.contains(P))
                    zones.add(new Zone(Z));
            }
        }
        return zones;
    }

    /*************************************************************************
      DEVICE/SENSORS METHODS
    *************************************************************************/

    /**
     * Returns the current state (position, zones, etc.) of the device.<br>
     * NOTE: works only in MODE_NORMAL or MODE_ECONOMIC (see setMode)
     * @return  The current value of the DeviceInfo object.
     */
    public DeviceInfo getDeviceInfo()
    {
        synchronized (ObtebexSDK.class)
        {
            return mDeviceInfo;
        }
    }

    /**
     * Returns the error code.
     * NOTE: works only in MODE_NORMAL or MODE_ECONOMIC (see setMode)
     * @return  The current deviceInfo errorCode.
     */
    public int getErrorCode()
    {
        synchronized (ObtebexSDK.class)
        {
            return mDeviceInfo.errorCode;
        }
    }

    /**
     * Returns the last location loading error.
     * @return  Error message (empty string if no error occurred)
     */
    public String getLastError()
    {
        synchronized (ObtebexSDK.class)
        {
            return mError;
        }
    }

    /**
     * Returns the time in seconds from the last setMode() or loadLocation() call.
     * @return  The total time in seconds
     */
    public int getTotalTime()
    {
        synchronized (ObtebexSDK.class)
        {
            return (int)((ObtebexSDK.currentTimeMillis() - mFromTime)/1000L);
        }
    }

    /**
     * Returns the number of messages processed from the last setMode() or loadLocation() call.
     * @return  The total number of messages
     */
    public int getTotalMessages()
    {
        synchronized (ObtebexSDK.class)
        {
            return mTotalMessages;
        }
    }

    /**
     * Set the Listener for the device location updates.<br>
     * The listener will be called on each position update only if MODE_NORMAL or MODE_ECONOMIC is set (see setMode).
     * @param deviceListener - Listener instance
     */
    public void setDeviceListener(DeviceInfo.Listener deviceListener)
    {
        synchronized (ObtebexSDK.class)
        {
            mDeviceListener = deviceListener;
        }
    }

    /**
     * Set the Listener for the device enter/leave zone events.<br>
     * The listener will be called on enter/leave status updates only if MODE_NORMAL or MODE_ECONOMIC is set (see setMode).
     * @param zoneListener - Listener instance
     */
    public void setZoneListener(Zone.Listener zoneListener)
    {
        synchronized (ObtebexSDK.class)
        {
            mZoneListener = zoneListener;
        }
    }

    /**
     * Returns the recent set of WI-FI/BLE/BEACON scan results (i.e., those that are detected after the specified time)
     * @param   time   The time (in milliseconds) from which we return the scan results
     * @return  A list of scan results starting from the specified time
     */
    public List<WScanResult> getScanResults(long time)
    {
        return mMeasureThread.getScanResults(time);
    }

    /**
     * Returns the recent set of sensor values (i.e., those that are detected after the specified time)
     * @param   time   The time (in milliseconds) from which we return the scan results
     * @return  A list of sensor values starting from the specified time
     */
    public List<SensorResult> getSensorResults(long time)
    {
        return mSensorThread.getSensorResults(time);
    }

    /**
     * Returns true if WI-FI is enabled in the application.
     * @return  Status
     */
    public boolean isWifiEnabled()
    {
        return mMeasureThread.isWifiEnabled();
    }

    /**
     * Returns true if Bluetooth Low Energy (BLE) is enabled in the application.
     * @return  Status
     */
    public boolean isBluetoothEnabled()
    {
        return mMeasureThread.isBluetoothEnabled();
    }

    /**
     * Returns true if the application allows using the mobile network.
     * @return  Status
     */
    public boolean isMobileNetworkEnabled()
    {
        return mMeasureThread.isMobileNetworkEnabled();
    }

    /**
     * Returns status of GPS provider.
     * @return  Status
     */
    public boolean isGpsProviderEnabled()
    {
        return mMeasureThread.isGpsProviderEnabled();
    }

    /**
     * Gets the current values of the Acceleration sensor.
     * @return  A vector of values
     */
    public float[] getAccelVector()
    {
        return mSensorThread.getAccelVector();
    }

    /**
     * Gets the current values of the Magnetic sensor.
     * @return  A vector of values
     */
    public float[] getMagnetVector()
    {
        return mSensorThread.getMagnetVector();
    }

    /**
     * Gets the current values of the Gyro sensor.
     * @return  A vector of values
     */
    public float[] getGyroVector()
    {
        return mSensorThread.getGyroVector();
    }

    /**
     * Gets the current values of the Barometric sensor.
     * @return  A vector of values
     */
    public float[] getBaroVector()
    {
        return mSensorThread.getBaroVector();
    }

    /**
     * Turns Bluetooth on/off.
     * @param   enabled Status: [true/false]
     * @return  (none)
     */
    public void setBluetoothEnabled(boolean enabled)
    {
        mMeasureThread.setBluetoothEnabled(enabled);
    }

    /**
     * Turns BlueTooth scan on/off.
     * @param   enabled Status: [true/false]
     * @return  (none)
     */
    public void setBluetoothScanEnabled(boolean enabled)
    {
        mMeasureThread.setBluetoothScanEnabled(enabled);
    }

    /**
     * Turns WIFI on/off.
     * @param   enabled Status: [true/false]
     * @return  (none)
     */
    public void setWifiEnabled(boolean enabled)
    {
        mMeasureThread.setWifiEnabled(enabled);
    }

    /**
     * Turns WIFI scan on/off.
     * @param   enabled Status: [true/false]
     * @return  (none)
     */
    public void setWifiScanEnabled(boolean enabled)
    {
        mMeasureThread.setWifiScanEnabled(enabled);
    }

    /**
     * Turns GPS scan on/off.
     * @param   enabled Status: [true/false]
     * @return  (none)
     */
    public void setGpsScanEnabled(boolean enabled)
    {
        mMeasureThread.setGpsScanEnabled(enabled);
    }

    /**
     * Turns all possible sensors on/off: Accelerometer, Magnetometer, Gyroscope, Barometer.
     * @param   enabled Status: [true/false]
     * @return  (none)
     */
    public void setSensorsEnabled(boolean enabled)
    {
        mSensorThread.setSensorsEnabled(enabled);
    }

    /*************************************************************************
      DEVELOPER UTILS
    *************************************************************************/

    /**
     * Returns recent WI-FI and BLE signals.<br>
     * DEVELOPER USE ONLY!!!
     * @return  A map of scan results in the form: [BSSID, String with measurements separated by space]
     */
    public Map<String, String> getRecentSignals()
    {
        synchronized (ObtebexSDK.class)
        {
            return mMeasureThread.getRecentSignals();
        }
    }

    /**
     * Returns recent WI-FI and BLE signals for the last N seconds.<br>
     * DEVELOPER USE ONLY!!!
     * @param   nsecs   Number of seconds we need measurements from
     * @return  A map of scan results in the form: [BSSID, String with measurements separated by space]
     */
    public Map<String, String> getRecentSignals(int nsecs)
    {
        synchronized (ObtebexSDK.class)
        {
            return mMeasureThread.getRecentSignals(nsecs);
        }
    }

    /**
     * Returns the persistent storage for storing measurements.<br>
     * @return  PersistentStorage instance
     */
    public PersistentStorage getPersistentStorage()
    {
        return mStorage;
    }

    /**
     * Creates an XML message for the navigation library (using the given measurements)
     * @param   timeNow         Time (in ms since 1970) to be put into the "time" attribute
     * @param   packetNumber    Packet number to be put into the "packetNumber" attribute
     * @param   scanResults     Wi-Fi / Bluetooth devices scanned from the last send operation
     * @param   sensorResults   A set of sensor vectors scanned from the last send operation
     * @param   location        The GPS location (must contain the latitude/longitude)
     * @param   checkPoint      The nearest check point
     * @return  Message in XML-format
     */
    public String buildMessage(long timeNow, int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults, android.location.Location location, String checkPoint)
    {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        messageBuilder.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));

        String locationStr = "";
        synchronized (ObtebexSDK.class)
        {
            if (mLocation != null)
                locationStr = String.format(Locale.ENGLISH, "%d:%d", mLocation.id, mLocation.version);
        }

        String checkPointStr = (checkPoint == null) ? "" : "checkPoint=\"" + checkPoint + "\"";
        long timeOffset = ObtebexSDK.getTimeOffset();
        long serverTime = (timeOffset == Long.MAX_VALUE) ? 0 : timeNow + timeOffset;

        messageBuilder.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
            ObtebexSDK.getDeviceModel(),
            ObtebexSDK.getDeviceId(),
            "10cf8d3",
            ObtebexSDK.getBatteryLevel(),
            locationStr,
            checkPointStr,
            ObtebexSDK.timeToString(timeNow),
            (serverTime == 0) ? "" : ObtebexSDK.timeToString(serverTime)));

        messageBuilder.append(String.format(Locale.ENGLISH, "  <signals>\n"));
        if (scanResults != null)
        {
            for (int i = 0; i < scanResults.size(); ++i)
            {
                WScanResult result = scanResults.get(i);
                if (result.time > timeNow) continue;
                // Signal types: 1 - WIFI, 2 - BLE, 3 - BEACON
                switch (result.type)
                {
                    case 1:
                    {
                        messageBuilder.append(String.format(Locale.ENGLISH, "    <signal type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
                            result.BSSID, result.level, result.frequency, (timeNow - result.time)));
                        break;
                    }
                    case 2:
                    {
                        messageBuilder.append(String.format(Locale.ENGLISH, "    <signal type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
                            result.BSSID, result.level, (timeNow - result.time)));
                        break;
                    }
                    case 3:
                    {
                        messageBuilder.append(String.format(Locale.ENGLISH, "    <signal type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
                            result.BSSID, result.level, result.power, result.battery, result.distance, (timeNow - result.time)));
                        break;
                    }
                }
            }
        }
        messageBuilder.append(String.format(Locale.ENGLISH, "  </signals>\n"));

        messageBuilder.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
        if (sensorResults != null)
        {
            for (int i = 0; i < sensorResults.size(); ++i)
            {
                SensorResult result = sensorResults.get(i);
                if (result.time > timeNow) continue;
                // Sensor types: 101 - accelerometer, 102 - magnetometer, 103 - gyroscope, 104 - barometer
                switch (result.type)
                {
                    case 101:
                    {
                        messageBuilder.append(String.format(Locale.ENGLISH, "    <sensor type=\"ACCELEROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                            result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
                        break;
                    }
                    case 102:
                    {
                        messageBuilder.append(String.format(Locale.ENGLISH, "    <sensor type=\"MAGNETOMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                            result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
                        break;
                    }
                    case 103:
                    {
                        messageBuilder.append(String.format(Locale.ENGLISH, "    <sensor type=\"GYROSCOPE\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                            result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
                        break;
                    }
                    case 104:
                    {
                        messageBuilder.append(String.format(Locale.ENGLISH, "    <sensor type=\"BAROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                            result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
                        break;
                    }
                }
            }
        }

        // Put the last GPS position if we have it
        if (location != null && location.getProvider().equals(LocationManager.GPS_PROVIDER))
        {
            long offset = timeNow - location.getTime();
            if (offset >= 0 && offset < 10000)
            {
                messageBuilder.append(String.format(Locale.ENGLISH, "    <sensor type=\"LOCATION\" value=\"(%.8f, %.8f, %.8f, %.2f)\" offset=\"%d\"/>\n",
                    location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), offset));
            }
        }
        messageBuilder.append(String.format(Locale.ENGLISH, "  </sensors>\n"));

        messageBuilder.append("</message>\n");
        return messageBuilder.toString();
    }

    /**
     * Parses the XML-message (request operation) and finds the location, sub-location, coordinates of the device.
     * @param   message XML-message
     * @return  Parsing operation status: [true/false]
     */
    public boolean parseMessage(String message)
    {
        try
        {
            InputStream stream = new ByteArrayInputStream(message.getBytes("UTF-8"));
            Document doc;
            synchronized (mParserLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null) return false;
                }

                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null) return false;
                }

                doc = mBuilder.parse(stream);
            }
            Element rootElem = doc.getDocumentElement();

            NodeList deviceNodes = rootElem.getElementsByTagName("device");
            for (int i = 0; i < deviceNodes.getLength(); ++i)
            {
                if (deviceNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element deviceElem = (Element)deviceNodes.item(i);
                String deviceId = deviceElem.getAttribute("id");

                int    deviceLocation    = 0;
                int    deviceSubLocation = 0;
                float  deviceX           = 0.0f;
                float  deviceY           = 0.0f;
                float  deviceR           = 0.0f;
                double deviceLat         = Double.NaN;
                double deviceLon         = Double.NaN;
                float  deviceAzimuth     = 0.0f;
                float  stepLength        = 0.0f;
                int    stepCount         = 0;
                int    errorCode         = 0;

                List<RoutePath> paths    = new ArrayList<RoutePath>();
                List<Zone>      zones    = new ArrayList<Zone>();

                NodeList subNodes = deviceElem.getChildNodes();
                for (int j = 0; j < subNodes.getLength(); ++j)
                {
                    if (subNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element subElem = (Element)subNodes.item(j);
                    if (subElem.getNodeName().equals("errorCode"))
                    {
                        try { errorCode = Integer.parseInt(subElem.getAttribute("value")); } catch (Throwable e) { }
                    }
                    else if (subElem.getNodeName().equals("coordinates"))
                    {
                        try { deviceLocation    = Integer.parseInt(subElem.getAttribute("location")); } catch (Throwable e) { }
                        try { deviceSubLocation = Integer.parseInt(subElem.getAttribute("sublocation"));} catch (Throwable e) { }
                        try { deviceX           = Float.parseFloat(subElem.getAttribute("x")); }        catch (Throwable e) { }
                        try { deviceY           = Float.parseFloat(subElem.getAttribute("y")); }        catch (Throwable e) { }
                        try { deviceR           = Float.parseFloat(subElem.getAttribute("r")); }        catch (Throwable e) { }
                        try { deviceLat         = Double.parseDouble(subElem.getAttribute("latitude")); } catch (Throwable e) {}
                        try { deviceLon         = Double.parseDouble(subElem.getAttribute("longitude"));} catch (Throwable e) {}
                    }
                    else if (subElem.getNodeName().equals("orientation"))
                    {
                        try { deviceAzimuth     = Float.parseFloat(subElem.getAttribute("azimuth")); }  catch (Throwable e) { }
                    }
                    else if (subElem.getNodeName().equals("step"))
                    {
                        try { stepCount         = Integer.parseInt(subElem.getAttribute("count")); }    catch (Throwable e) { }
                        try { stepLength        =   Float.parseFloat(subElem.getAttribute("length")); } catch (Throwable e) { }
                    }
                    else if (subElem.getNodeName().equals("path"))
                    {
                        RoutePath path = new RoutePath();
                        try
                        {
                            NodeList pointNodes = subElem.getElementsByTagName("point");
                            NodeList eventNodes = subElem.getElementsByTagName("event");

                            path.length= Float.parseFloat(subElem.getAttribute("length"));
                            for (int k = 0; k < pointNodes.getLength(); ++k)
                            {
                                LocationPoint P = new LocationPoint();
                                Element pointElem = (Element)pointNodes.item(k);
                                P.location   = Integer.parseInt(pointElem.getAttribute("location"));
                                P.subLocation= Integer.parseInt(pointElem.getAttribute("sublocation"));
                                P.x          =   Float.parseFloat(pointElem.getAttribute("x"));
                                P.y          =   Float.parseFloat(pointElem.getAttribute("y"));
                                path.points.add(P);
                            }

                            for (int k = 0; k < eventNodes.getLength(); ++k)
                            {
                                Element eventElement = (Element)eventNodes.item(k);
                                RouteEvent event = new RouteEvent();
                                String typeStr = eventElement.getAttribute("type");
                                // Event types: 1 - turn left, 2 - turn right, 3 - transition
                                if (typeStr.equals("TurnLeft"))
                                    event.type = 1;
                                else if (typeStr.equals("TurnRight"))
                                    event.type = 2;
                                else if (typeStr.equals("Transition"))
                                    event.type = 3;
                                else throw new AndroidException("Invalid event type!");
                                event.value = Integer.parseInt(eventElement.getAttribute("value"));
                                event.distance = Float.parseFloat(eventElement.getAttribute("distance"));
                                path.events.add(event);
                            }
                        }
                        catch (Throwable e)
                        {
                            Logger.d(TAG, 1, "Invalid route path");
                            Logger.d(TAG, 1, message);
                            path = null;
                        }
                        paths.add(path);
                    }
                    else if (subElem.getNodeName().equals("zone"))
                    {
                        try
                        {
                            int id = Integer.parseInt(subElem.getAttribute("id"));
                            if (id > 0)
                            {
                                Zone Z = mLocation.getZone(id);
                                if (Z != null)
                                    zones.add(Z);
                            }
                        }
                        catch (Throwable e)
                        {
                            Logger.d(TAG, 1, Log.getStackTraceString(e));
                            Logger.d(TAG, 1, "Invalid zone");
                            Logger.d(TAG, 1, message);
                        }
                    }
                }

                if (deviceId == null || deviceId.length() == 0)
                    deviceId = "00:00:00:00:00:00";
                if (deviceId.length() > 0)
                    updateDevice(deviceId, deviceLocation, deviceSubLocation, deviceX, deviceY, deviceR, deviceAzimuth, stepLength, stepCount, deviceLat, deviceLon, paths, zones, errorCode);
            }
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, message);
            return false;
        }
        return true;
    }

    /**
     * Returns a string with enabled permissions (permissions are expressed by characters):<br>
     * 'b' - bluetooth<br>
     * 'w' - wifi<br>
     * 'm' - network<br>
     * 'g' - gps<br>
     * @return  String of permissions
     */
    public String getPermissions()
    {
        String str = "";
        if (isBluetoothEnabled())        str += "b";
        if (isWifiEnabled())             str += "w";
        if (isMobileNetworkEnabled())    str += "m";
        if (isGpsProviderEnabled())      str += "g";
        return str;
    }

    /*************************************************************************
      THREAD ROUTINES
    *************************************************************************/

    /**
     * Reads the next XML-message from the log file.
     * NOTE: a message must end with <b>"\n\n"</b>.
     * <p>
     * @param   file    Log file to read the message from.
     * @return  XML-message or null if an error occured.
     */
    private String readNextMessage(FileInputStream file)
    {
        if (file == null) return null;
        try
        {
            StringBuilder messageBuilder = new StringBuilder();
            int c0 = 0;

            while (true)
            {
                int c = file.read();
                if (c < 0) return null;
                if ((char)c == '\n' && (char)c0 == '\n') return messageBuilder.toString();
                messageBuilder.append((char)c);
                c0 = c;
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to read log file!");
            return null;
        }
    }

    /**
     * Passes the XML-message to the native navigation library and parses the response.
     * @param   message   XML-message to be processed
     * @return  Navigation status
     */
    private boolean navigate(String message)
    {
        if (mLocation == null)
        {
            Logger.d(TAG, 1, "Error: location is not specified!");
            return false;
        }
        
        if (mLogFile != null)
            ObtebexSDK.logMessage(mLogFile, message + "\n\n", true);

        String outMessage = NativeUtils.jniNavigate(message);
        Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));

        if (!parseMessage(outMessage))
        {
            Logger.d(TAG, 1, "Error: parsing XML!");
            return false;
        }
        return true;
    }

    /**
     * Updates the status of the device: position, zones, paths etc.<br>
     * The method also posts the listener callbacks to the UI thread.
     * @param   deviceId        Unique device identifier
     * @param   deviceLocation  Location identifier
     * @param   deviceSubLocation Sub-location identifier
     * @param   deviceX         x-coordinate
     * @param   deviceY         y-coordinate
     * @param   deviceR         r-coordinate
     * @param   deviceAzimuth   Current azimuth
     * @param   stepLength      Length of step
     * @param   stepCount       Number of steps
     * @param   deviceLat       Latitude
     * @param   deviceLon       Longitude
     * @param   paths           Routes from current position to targets
     * @param   zones           List of actual zones
     * @param   errorCode       Error code (0 - if no error)
     * @return  (none)
     */
    private void updateDevice(String deviceId, int deviceLocation, int deviceSubLocation, float deviceX, float deviceY, float deviceR,
        float deviceAzimuth, float stepLength, int stepCount, double deviceLat, double deviceLon, List<RoutePath> paths, List<Zone> zones, int errorCode)
    {
        synchronized (ObtebexSDK.class)
        {
            if (mLocation == null) return;
            long timeNow = ObtebexSDK.currentTimeMillis();

            // Checking for enter/leave zone events (and if so, calling the corresponding notifications from the UI thread)
            if (mZoneListener != null)
            {
                // Checking for zones to leave
                for (int i = 0; mDeviceInfo != null && mDeviceInfo.zones != null && i < mDeviceInfo.zones.size(); ++i)
                {
                    boolean leaveZone = true;
                    Zone zone = mDeviceInfo.zones.get(i);
                    for (int j = 0; zones != null && j < zones.size() && leaveZone; ++j)
                        if (zone.id == zones.get(j).id) leaveZone = false;
                    if (leaveZone)
                    {
                        mLeaveZone = new Zone(zone);
                        mUIHandler.post(zoneRunnable(mLeaveZone, false));
                    }
                }

                // Checking for zones to enter
                for (int i = 0; zones != null && i < zones.size(); ++i)
                {
                    boolean enterZone = true;
                    Zone zone = zones.get(i);
                    for (int j = 0; mDeviceInfo != null && mDeviceInfo.zones != null && j < mDeviceInfo.zones.size() && enterZone; ++j)
                        if (zone.id == mDeviceInfo.zones.get(j).id) enterZone = false;
                    if (enterZone)
                    {
                        mEnterZone = new Zone(zone);
                        mUIHandler.post(zoneRunnable(mEnterZone, true));
                    }
                }
            }

            // Updating the device info (used by getDeviceInfo and the listener)
            mDeviceInfo = new DeviceInfo();
            mDeviceInfo.id          = deviceId;
            mDeviceInfo.time        = timeNow;
            mDeviceInfo.errorCode   = errorCode;

            if (errorCode == 0)
            {
                // Position and movement are filled in only if there is no error
                mDeviceInfo.location    = deviceLocation;
                mDeviceInfo.subLocation = deviceSubLocation;
                mDeviceInfo.x           = deviceX;
                mDeviceInfo.y           = deviceY;
                mDeviceInfo.r           = deviceR;
                mDeviceInfo.azimuth     = deviceAzimuth;
                mDeviceInfo.stepLength  = stepLength;
                mDeviceInfo.stepCount   = stepCount;
                mDeviceInfo.paths       = paths;
                mDeviceInfo.zones       = zones;
                mDeviceInfo.latitude    = deviceLat;
                mDeviceInfo.longitude   = deviceLon;
            }

            // Updating UI elements
            if (mDeviceListener != null) mUIHandler.post(mUpdateDeviceRunnable);

            if (errorCode > 0)
            {
                Logger.d(TAG, 3, "Device " + deviceId + ": errorCode=" + errorCode);
            }
            else
            {
                Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
                    deviceId,
                    deviceLocation,
                    deviceSubLocation,
                    deviceX,
                    deviceY,
                    deviceAzimuth));

                if (mTrackFile != null) ObtebexSDK.logMessage(mTrackFile, String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f\n",
                    ObtebexSDK.timeToString(timeNow),
                    deviceLocation,
                    deviceSubLocation,
                    deviceX,
                    deviceY,
                    deviceR,
                    deviceAzimuth), true);

                boolean postMessagesEnabled = ObtebexSDK.getParameter(mContext, "post_messages_enabled", true);
                long postMessagesTimeout    = ObtebexSDK.getParameter(mContext, "post_messages_timeout", 10) * 1000;
                long timestamp = ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE");

                if (mStorage != null && postMessagesEnabled && postMessagesTimeout + timestamp < timeNow)
                {
                    SubLocation subLoc = mLocation.getSubLocation(deviceSubLocation);
                    if (subLoc != null)
                    {
                        ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");
                        String message = String.format(Locale.ENGLISH,
                            "<H u=\"%s\" a=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
                            deviceId,
                            ObtebexSDK.getWifiAddress(),
                            deviceSubLocation,
                            (float)deviceX / subLoc.width,
                            (float)deviceY / subLoc.height,
                            ObtebexSDK.timeToString(timeNow));
                        mStorage.addMessage(message);
                        Logger.d(TAG, 2, "POST MESSAGE #" + mStorage.size() + ": " + message);
                    }
                }
            }
        }
    }

    /**
     * The main Thread's loop routine - measuring and passing messages to the navigation library
     * @param   (none)
     * @return  (none)
     */
    @Override
    public void run()
    {
        Looper.prepare();

        synchronized (ObtebexSDK.class)
        {
            // Creating persistent storage for storing measurements
            mStorage = new PersistentStorage(mContext, "heatmaps", 1000);
        }

        BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent)
            {
                try
                {
                    Bundle bundle = intent.getExtras();
                    String uuid   = bundle.getString("beacon_uuid", "");
                    int    major  = bundle.getInt("beacon_major", 0);
                    int    minor  = bundle.getInt("beacon_minor", 0);
                    float  rssi   = bundle.getFloat("beacon_rssi", 0);
                    float  dist   = bundle.getFloat("beacon_distance", 0);
                    synchronized (ObtebexSDK.class)
                    {
                        NavigationHelper.onBeaconDetected(uuid, major, minor, rssi, dist);
                    }
                }
                catch (Throwable e) { }
            }
        };

        try { mContext.registerReceiver(beaconReceiver, new IntentFilter("com.obtebex.naviginesdk.BEACON_DETECTED")); }
        catch (Throwable e) {}

        TreeMap<String,WScanResult> beaconMap = new TreeMap<String,WScanResult>();
        android.location.Location lastKnownLocation = ObtebexSDK.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        while (!mStopFlag)
        {
            try
            {
                Logger.setLogLevel(ObtebexSDK.getParameter(mContext, "debug_level", 0));

                long timeNow = ObtebexSDK.currentTimeMillis();
                
                String mapFile = null;
                
                android.location.Location gpsLoc = ObtebexSDK.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLoc != null)
                {
                    if (lastKnownLocation == null || gpsLoc.getTime() > lastKnownLocation.getTime())
                        lastKnownLocation = gpsLoc;
                    else
                        gpsLoc = null;
                }

                synchronized (ObtebexSDK.class)
                {
                    NavigationHelper.update();
                    mapFile = (mLocation != null) ? mLocation.mapFile : null;
                }

                switch (mMode)
                {
                    case MODE_IDLE:
                    case MODE_SCAN:
                    {
                        beaconMap.clear();
                        break;
                    }
                    case MODE_NORMAL:
                    {
                        if (mapFile == null) break;
                        List<WScanResult> scanResults   = mMeasureThread.getScanResults(mScanTime);
                        List<SensorResult> sensorResults= mSensorThread.getSensorResults(mSensorTime);

                        String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, gpsLoc, null);
                        mScanTime = mSensorTime = timeNow + 1;
                        mTotalMessages++;
                        Logger.d(TAG, 3, "Processing XML-message:\n" + message + "\n");
                        Logger.d(TAG, 3, "Location file: " + mapFile);
                        navigate(message);
                        break;
                    }
                    case MODE_ECONOMIC:
                    {
                        boolean navigationEnabled   = ObtebexSDK.getParameter(mContext, "economic__navigation_enabled",     false);
                        boolean bluetoothScanEnabled= ObtebexSDK.getParameter(mContext, "economic__bluetooth_scan_enabled", true);
                        boolean wifiScanEnabled     = ObtebexSDK.getParameter(mContext, "economic__wifi_scan_enabled",      false);
                        boolean sensorsEnabled      = ObtebexSDK.getParameter(mContext, "economic__sensors_enabled",        false);
                        boolean gpsEnabled          = ObtebexSDK.getParameter(mContext, "economic__gps_enabled",            false);
                        long activePhaseTimeout     = ObtebexSDK.getParameter(mContext, "economic__active_phase_timeout",   10) * 1000;
                        long sleepPhaseTimeout      = ObtebexSDK.getParameter(mContext, "economic__sleep_phase_timeout",    30) * 1000;
                        long activeTimeStamp        = ObtebexSDK.getTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE");

                        if (mActivePhaseTime == 0)
                        {
                            if (timeNow < activeTimeStamp || activePhaseTimeout <= 0) break;
                            Logger.d(TAG, 2, "Mode ECONOMIC: starting ACTIVE phase (" + (activePhaseTimeout/1000L) + " sec)");
                            mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
                            mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
                            mMeasureThread.setGpsScanEnabled(gpsEnabled);
                            mSensorThread.setSensorsEnabled(sensorsEnabled);
                            mActivePhaseTime = timeNow;
                            break;
                        }
                        else if (timeNow - mActivePhaseTime >= activePhaseTimeout && sleepPhaseTimeout > 0)
                        {
                            Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout/1000L) + " sec)");
                            mMeasureThread.setBluetoothScanEnabled(false);
                            mMeasureThread.setWifiScanEnabled(false);
                            mMeasureThread.setGpsScanEnabled(false);
                            mSensorThread.setSensorsEnabled(false);
                            ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
                            mActivePhaseTime = 0;
                            break;
                        }

                        if (mapFile == null || !navigationEnabled) break;
                        List<WScanResult> scanResults   = mMeasureThread.getScanResults(mScanTime);
                        List<SensorResult> sensorResults= mSensorThread.getSensorResults(mSensorTime);
                        mScanTime = mSensorTime = timeNow + 1;

                        String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, gpsLoc, null);
                        mTotalMessages++;
                        Logger.d(TAG, 3, "Processing XML-message:\n" + message + "\n");
                        Logger.d(TAG, 3, "Location file: " + mapFile);

                        // Check for convergency
                        if (navigate(message) && mDeviceInfo.isValid())
                        {
                            Logger.d(TAG, 2, "Mode ECONOMIC: navigation convergence => stopping ACTIVE phase");
                            Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout/1000L) + " sec)");
                            mMeasureThread.setBluetoothScanEnabled(false);
                            mMeasureThread.setWifiScanEnabled(false);
                            mMeasureThread.setGpsScanEnabled(false);
                            mSensorThread.setSensorsEnabled(false);
                            ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
                            mActivePhaseTime = 0;
                        }
                        break;
                    }
                }
                ObtebexSDK.sleep(mTimeout);
            }
            catch(Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }

        // Unregistering beacon broadcast receiver
        try { mContext.unregisterReceiver(beaconReceiver); }
        catch (Throwable e) {}

        // Joining threads
        try
        {
            NavigationHelper.onStop();
            Logger.d(TAG, 2, "Joining with Measure thread");
            mMeasureThread.join();
            Logger.d(TAG, 2, "Joining with Sensor thread");
            mSensorThread.join();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Joining error!");
        }
        Logger.d(TAG, 2, "Stopped");
    }

    /*************************************************************************
      UI ROUTINES
    *************************************************************************/

    private Runnable zoneRunnable(final Zone zone, final boolean enter)
    {
        return new Runnable()
        {
            public void run()
            {
                synchronized (ObtebexSDK.class)
                {
                    if (mZoneListener == null) return;
                    if (enter) mZoneListener.onEnterZone(zone);
                    else mZoneListener.onLeaveZone(zone);
                }
            }
        };
    }

    // Runnable objects
    final Runnable mEnterZoneRunnable = new Runnable()
    {
        public void run()
        {
            synchronized (ObtebexSDK.class)
            {
                if (mZoneListener != null && mEnterZone != null)
                    mZoneListener.onEnterZone(mEnterZone);
            }
        }
    };

    final Runnable mLeaveZoneRunnable = new Runnable()
    {
        public void run()
        {
            synchronized (ObtebexSDK.class)
            {
                if (mZoneListener != null && mLeaveZone != null)
                    mZoneListener.onLeaveZone(mLeaveZone);
            }
        }
    };

    final Runnable mUpdateDeviceRunnable = new Runnable()
    {
        public void run()
        {
            synchronized (ObtebexSDK.class)
            {
                if (mDeviceListener != null && mDeviceInfo != null)
                    mDeviceListener.onUpdate(mDeviceInfo);
            }
        }
    };
}
