package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Thread performing navigation.
 */
public class NavigationThread extends Thread
{
    public static final String TAG = "OBTEBEX_SDK.Navigation";

    // Time after which inactive devices are removed, ms
    public static final int DEVICE_STORAGE_TIMEOUT      = 3000;

    // Loader timeout, ms
    public static final int LOADER_TIMEOUT              = 30000;

    // Navigation modes
    public static final int MODE_IDLE                   =  1;
    public static final int MODE_SCAN                   =  2;
    public static final int MODE_NORMAL                 =  3;
    public static final int MODE_ECONOMIC1              =  4;
    public static final int MODE_ECONOMIC2              =  5;
    public static final int MODE_FILE                   = 10;

    // NORMAL mode settings
    public static final boolean NORMAL_WIFI_SCAN_ENABLED      = true;
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean NORMAL_SENSORS_ENABLED        = true;
    public static final boolean NORMAL_GPS_ENABLED            = true;

    public static final int NORMAL_BLUETOOTH_SCAN_TIMEOUT    = 1000; // ms
    public static final int NORMAL_BLUETOOTH_SLEEP_TIMEOUT   = 100;  // ms

    public static final int NORMAL_SENSORS_DELAY             = 1;
    public static final int NORMAL_GPS_DELAY                 = 1000; // ms

    public static final int NORMAL_NAVIGATION_FREQUENCY      = 10;   // 10 messages per second
    public static final int NORMAL_POST_TIMEOUT              = 1000; // ms

    // ECONOMIC-1 mode settings
    public static final boolean ECONOMIC1_WIFI_SCAN_ENABLED      = false;
    public static final boolean ECONOMIC1_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC1_SENSORS_ENABLED        = true;
    public static final boolean ECONOMIC1_GPS_ENABLED            = false;

    public static final int ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT    = 1000; // ms
    public static final int ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT   = 3000; // ms

    public static final int ECONOMIC1_SENSORS_DELAY             = 3;
    public static final int ECONOMIC1_GPS_DELAY                 = 1000; // ms

    public static final int ECONOMIC1_NAVIGATION_FREQUENCY      = 1;    // 1 message per second
    public static final int ECONOMIC1_POST_TIMEOUT              = 10000; // ms

    // ECONOMIC-2 mode settings
    public static final boolean ECONOMIC2_WIFI_SCAN_ENABLED      = false;
    public static final boolean ECONOMIC2_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC2_SENSORS_ENABLED        = false;
    public static final boolean ECONOMIC2_GPS_ENABLED            = false;

    public static final int ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT    = 1000;  // ms
    public static final int ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT   = 10000; // ms

    public static final int ECONOMIC2_SENSORS_DELAY             = 3;
    public static final int ECONOMIC2_GPS_DELAY                 = 1000; // ms

    public static final int ECONOMIC2_NAVIGATION_FREQUENCY      = 1;    // 1 message per second
    public static final int ECONOMIC2_POST_TIMEOUT              = 30000; // ms

    // Error codes
    public static final int ERROR_CODE_JNI_NOT_LOADED           = -10001;
    public static final int ERROR_CODE_NO_CONFIG                = -10002;
    public static final int ERROR_CODE_INVALID_XML              = -10003;
    public static final int ERROR_CODE_PARSE_ERROR              = -10004;

    public static int     DEBUG_LEVEL = 1;
    public static boolean STRICT_MODE = true;

    // Timeout between posting collected beacons, ms
    public static int POST_BEACONS_TIMEOUT = 30000;

    private MeasureThread mMeasureThread = null;
    private SensorThread  mSensorThread  = null;
    private Context       mContext       = null;
    private Location mLocation           = null;
    private boolean       mStopFlag      = false;
    private int           mMode          = MODE_IDLE;
    private int           mFreq          = 0;
    private int           mErrorCode     = 0;

    // Statistics
    private int           mPacketNumber  = 0;
    private int           mTotalMessages = 0;
    private int           mPostTimeout   = 0;

    // Scan/Navigation data buffers
    private long          mScanTime      = 0;
    private long          mSensorTime    = 0;
    private long          mPostTime      = 0;
    private long          mFromTime      = 0;

    // Flags
    private boolean       mPostEnabled   = false;
    private boolean       mPdrEnabled    = false;

    // Navigation file processing
    private FileInputStream mNavigationFileStream = null;

    // Files and Errors
    private String        mNavigationFile = "";
    private String        mError          = "";
    private String        mLogFile        = "";
    private String        mTrackFile      = "";

    // Device information map
    private Map<String, DeviceInfo> mDeviceMap = new TreeMap<String, DeviceInfo>();

    // XML parser objects
    private DocumentBuilderFactory mFactory = null;
    private DocumentBuilder mBuilder = null;
    private final Object mParserLock = new Object();

    /**
     * Create navigation thread with given application context.
     *
     * @param context Application context
     */
    public NavigationThread(Context context)
    {
        mContext = context;
        // Set crash handler
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));

        mMeasureThread = new MeasureThread(mContext);
        mSensorThread  = new SensorThread(mContext);
        // The thread starts from the constructor, so the measure and sensor threads must already
        // exist when run() first uses them.
        super.start();
    }

    /**
     * Terminate navigation thread and stop measure/sensor threads.
     */
    public synchronized void terminate()
    {
        // Read by the run loop at the top of each iteration.
        mStopFlag = true;
        mMeasureThread.terminate();
        mSensorThread.terminate();
    }

    /**
     * Set navigation mode.
     */
    public synchronized void setMode(int mode)
    {
        // Re-selecting the current mode is a no-op; counters and timestamps are not reset.
        if (mMode == mode)
            return;
        long timeNow = ObtebexSDK.currentTimeMillis();
        mMode = mode;
        // Resetting the scan and sensor timestamps means the first message after a mode change
        // carries only measurements made from now on.
        mFromTime = mScanTime = mSensorTime = timeNow;
        mTotalMessages = 0;
        mErrorCode = 0;

        switch (mode)
        {
        case MODE_IDLE:
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode IDLE");
            mPostTimeout = 0;
            mFreq = 0;
            mMeasureThread.setWifiScanEnabled(false);
            mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
            mSensorThread.setSensorsEnabled(false, 0);
            mSensorThread.setGpsEnabled(false, 0);
            break;
        case MODE_SCAN:
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode SCAN");
            mPostTimeout = 0;
            mFreq = 0;
            mMeasureThread.setWifiScanEnabled(true);
            mMeasureThread.setBluetoothScanEnabled(true, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
            // SCAN enables all radios and sensors but leaves mFreq at 0, so run() sends nothing in
            // this mode.
            mSensorThread.setSensorsEnabled(true, 1);
            mSensorThread.setGpsEnabled(true, NORMAL_GPS_DELAY);
            break;
        case MODE_NORMAL:
        // FILE uses the NORMAL radio and sensor settings, so live measurement keeps running while
        // messages are read from the file.
        case MODE_FILE:
            if (DEBUG_LEVEL >= 2) Log.d(TAG, mode == MODE_FILE ? "Set mode FILE" : "Set mode NORMAL");
            mFreq = NORMAL_NAVIGATION_FREQUENCY;
            mPostTimeout = NORMAL_POST_TIMEOUT;
            mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
            mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
            mSensorThread.setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
            mSensorThread.setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
            break;
        case MODE_ECONOMIC1:
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC-1");
            mFreq = ECONOMIC1_NAVIGATION_FREQUENCY;
            mPostTimeout = ECONOMIC1_POST_TIMEOUT;
            mMeasureThread.setWifiScanEnabled(ECONOMIC1_WIFI_SCAN_ENABLED);
            mMeasureThread.setBluetoothScanEnabled(ECONOMIC1_BLUETOOTH_SCAN_ENABLED, ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT);
            mSensorThread.setSensorsEnabled(ECONOMIC1_SENSORS_ENABLED, ECONOMIC1_SENSORS_DELAY);
            mSensorThread.setGpsEnabled(ECONOMIC1_GPS_ENABLED, ECONOMIC1_GPS_DELAY);
            break;
        case MODE_ECONOMIC2:
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC-2");
            mFreq = ECONOMIC2_NAVIGATION_FREQUENCY;
            mPostTimeout = ECONOMIC2_POST_TIMEOUT;
            mMeasureThread.setWifiScanEnabled(ECONOMIC2_WIFI_SCAN_ENABLED);
            mMeasureThread.setBluetoothScanEnabled(ECONOMIC2_BLUETOOTH_SCAN_ENABLED, ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT);
            mSensorThread.setSensorsEnabled(ECONOMIC2_SENSORS_ENABLED, ECONOMIC2_SENSORS_DELAY);
            mSensorThread.setGpsEnabled(ECONOMIC2_GPS_ENABLED, ECONOMIC2_GPS_DELAY);
            break;
        };
    }

    /**
     * Set navigation file.
     *
     * <p>
     * Note, that if navigation file is set when current file isn't finished,
     * this method does nothing.
     *
     * @param filename New navigation file name
     */
    public synchronized void setNavigationFile(String filename)
    {
        // A new file is refused only while MODE_FILE is active; that mode ends itself at end of
        // file or when the file can't be opened.
        if (mMode == MODE_FILE)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Unable to set navigation file! Current file is not finished!");
            return;
        }
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set navigation file: " + filename);
        // null is stored as given; run() then skips file reading.
        mNavigationFile = (filename == null) ? null : new String(filename);
    }

    /**
     * Set log file.
     *
     * @param filename log file to associate with
     */
    public synchronized void setLogFile(String filename)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set log file: " + filename);
        mLogFile = (filename == null) ? null : new String(filename);
    }

    /**
     * Set track file.
     *
     * @param filename track file to associate with
     */
    public synchronized void setTrackFile(String filename)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set track file: " + filename);
        mTrackFile = (filename == null) ? null : new String(filename);
    }

    /**
     * Start PDR module with given initial coordinates.
     *
     * @param subLoc Initial sublocation number
     * @param x Initial point X coordinate
     * @param y Initial point Y coordinate
     */
    public synchronized void setPdrEnabled(int subLoc, float x, float y)
    {
        mPdrEnabled = true;
        if (DEBUG_LEVEL >= 2)
        {
            Log.d(TAG, String.format(Locale.ENGLISH,
                "Set PDR enabled: [%d, %.2f, %.2f]", subLoc, x, y));
        }
        NativeUtils.jniNavigateEnablePdr(subLoc, x, y);
    }

    /**
     * Stop PDR module.
     */
    public synchronized void setPdrDisabled()
    {
        mPdrEnabled = false;
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set PDR disabled");
        NativeUtils.jniNavigateDisablePdr();
    }

    /**
     * Load a new map archive to obtain a location.
     * @param filename Map archive file name
     * @return true in case of success, false otherwise (in this case 'error' string is also set).*/
    public synchronized boolean loadArchive(String filename)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading map archive: " + filename);
        // A successful load leaves mError null, so getLastError returns null after success.
        mError = null;
        mFromTime = ObtebexSDK.currentTimeMillis();
        mTotalMessages = 0;
        // An empty or null name unloads the current location and counts as success.
        if (filename == null || filename.length() == 0)
        {
            mLocation = null;
            return true;
        }

        Location location = new Location();
        location.archiveFile = new String(filename);

        byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
        if (configData == null || configData.length == 0)
        {
            mError = "Invalid or corrupted map archive (unable to read 'config.xml')!";
            if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }

        // If config parsing fails, the previously loaded location stays in place.
        if (!Parser.parseConfigXml(configData, location))
        {
            mError = "Invalid or corrupted 'config.xml'!";
            if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }

        byte[] beaconsData = NativeUtils.jniZipReadFile(filename, "beacons.xml");
        // beacons.xml, measure.xml and version.txt are optional; if absent or empty they are
        // skipped without error.
        if (beaconsData != null && beaconsData.length > 0)
            Parser.parseBeaconsXml(beaconsData, location);

        byte[] measureData = NativeUtils.jniZipReadFile(filename, "measure.xml");
        if (measureData != null && measureData.length > 0)
            Parser.parseMeasureXml(measureData, location);

        byte[] versionData = NativeUtils.jniZipReadFile(filename, "version.txt");
        if (versionData != null && versionData.length > 0)
            Parser.parseVersion(versionData, location);

        String[] files = NativeUtils.jniZipGetFiles(filename);
        // Sorting makes the .ini files parse in name order, independent of their order inside the
        // archive.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].endsWith(".ini"))
            {
                byte[] iniData = NativeUtils.jniZipReadFile(filename, files[i]);
                if (iniData != null && iniData.length > 0)
                    Parser.parseIniData(iniData, files[i], location);
            }
        }

        int result = NativeUtils.jniLoadArchive(filename,
                ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel());
        if (result != 0)
        {
            mError = "Invalid or corrupted archive!";
            if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }
        // The new location replaces the current one only after the native load succeeds.
        mLocation = location;
        ObtebexSDK.setParameter(mContext, "location_id", mLocation.id);
        ObtebexSDK.setParameter(mContext, "location_name", mLocation.name);
        // Graph tags are only queried for logging; the result does not affect the return value.
        if (DEBUG_LEVEL >= 2)
        {
            String tag = getGraphTag();
            String[] tags = getGraphTags();
            for (int i = 0; tags != null && i < tags.length; i++)
            {
                String description = getGraphDescription(tags[i]);
                Log.d(TAG, "Adding graph: " + tags[i] + ": " + description);
            }
            Log.d(TAG, "Current graph: " + tag);
        }
        return true;
    }

    /**
     * Load info about location without loading it.
     * @param filename Map archive file name
     * @return Location object.*/
    public synchronized Location lookupArchive(String filename)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Lookup archive: " + filename);
        // Unlike loadArchive, this never changes the current location or mError.
        if (filename == null || filename.length() == 0)
            return null;
        Location location = new Location();
        location.archiveFile = new String(filename);

        byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
        if (configData == null || configData.length == 0)
            return null;
        if (!Parser.parseConfigXml(configData, location))
            return null;

        byte[] beaconsData = NativeUtils.jniZipReadFile(filename, "beacons.xml");
        if (beaconsData != null && beaconsData.length > 0)
            Parser.parseBeaconsXml(beaconsData, location);

        byte[] measureData = NativeUtils.jniZipReadFile(filename, "measure.xml");
        if (measureData != null && measureData.length > 0)
            Parser.parseMeasureXml(measureData, location);

        byte[] versionData = NativeUtils.jniZipReadFile(filename, "version.txt");
        if (versionData != null && versionData.length > 0)
            Parser.parseVersion(versionData, location);

        return location;
    }

    /**
     * Close current location archive.
     */
    public synchronized void cancelArchive()
    {
        mLocation = null;
    }

    /**
     * Load fingerprints of the current location from measure.xml
     * @return true when fingerprints are parsed successfully, false otherwise.*/
    public synchronized boolean loadMeasurements()
    {
        if (mLocation == null)
            return false;
        // Rereads measure.xml from the archive on each call; an absent or empty file gives false.
        byte[] measureData = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
        if (measureData != null && measureData.length > 0)
            return Parser.parseMeasureXml(measureData, mLocation);
        return false;
    }

    /**
     * Set graph tag to be used for navigation and routing.
     *
     * <p>
     * This function allows to switch one routing graph to another.
     * @param tag Graph tag.
     */
    public synchronized void setGraphTag(String tag)
    {
        NativeUtils.jniSetGraphTag(tag);
    }

    /**
     * Get current graph tag.
     *
     * @return Current graph tag (null is possible).
     */
    public synchronized String getGraphTag()
    {
        return NativeUtils.jniGetGraphTag();
    }

    /**
     * Get graph description by graph tag.
     *
     * @param tag Routing graph tag.
     * @return Routing graph description
     */
    public synchronized String getGraphDescription(String tag)
    {
        return NativeUtils.jniGetGraphDescription(tag);
    }

    /**
     * Get registered graph tags.
     * @return list of registered graph tags
     */
    public synchronized String[] getGraphTags()
    {
        return NativeUtils.jniGetGraphTags();
    }

    /**
     * Add target point.
     *
     * @param P Coordinates of target point
     */
    public synchronized void addTarget(LocationPoint P)
    {
        NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
    }

    public synchronized void setTarget(LocationPoint P)
    {
        // Clearing first leaves exactly one target.
        cancelTargets();
        addTarget(P);
    }

    /**
     * Cancel all targets.
     */
    public synchronized void cancelTargets()
    {
        NativeUtils.jniCancelTargets();
    }

    /**
     * Calculate routes from source to given destination points.
     *
     * @param src Source point
     * @param dstList List of destination points
     * @return Always null
     */
    public List<DevicePath> makeRoutes(LocationPoint src, List<LocationPoint> dstList)
    {
        if (mLocation == null)
            return null;
        return null;
    }

    /**
     * Calculate route between two given points.
     *
     * @param P Source point
     * @param Q Destination point
     * @return Sequence of location points
     */
    public LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q)
    {
        return makeRoute(P, Q, getGraphTag());
    }

    /**
     * Calculate route between two given points for the graph tag.
     *
     * @param P Source point
     * @param Q Destination point
     * @param tag Graph tag to be used
     * @return Sequence of location points
     */
    public LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q, String tag)
    {
        if (mLocation == null)
            return null;

        String pathStr = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y,
                                                  Q.subLocation, Q.x, Q.y,
                                                  tag);

        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Route: " + pathStr);
        if (pathStr == null || pathStr.length() == 0)
        {
            return null;
        }

        try
        {
            // The factory and builder are created on first use and shared with parseMessage.
            Document doc;
            synchronized (mParserLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null)
                        return null;
                }

                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null)
                        return null;
                }

                InputStream stream = new ByteArrayInputStream(pathStr.getBytes("UTF-8"));
                doc = mBuilder.parse(stream);
            }
            Element rootElem = doc.getDocumentElement();

            NodeList vertexNodes = rootElem.getElementsByTagName("vertex");
            LocationPoint[] path = new LocationPoint[vertexNodes.getLength()];

            for (int i = 0; i < vertexNodes.getLength(); i++)
            {
                Element vertexElement = (Element)vertexNodes.item(i);
                LocationPoint v = new LocationPoint();

                // An attribute that is missing or unparsable leaves the LocationPoint default
                // instead of failing the whole route.
                try { v.subLocation = Integer.parseInt    (vertexElement.getAttribute("sublocation"));
                } catch (Throwable e) {}

                try { v.x = Float.parseFloat(vertexElement.getAttribute("x"));
                } catch (Throwable e) {}

                try { v.y = Float.parseFloat(vertexElement.getAttribute("y"));
                } catch (Throwable e) {}

                path[i] = v;
            }
            return path;
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, pathStr);
            }
        }

        return null;
    }

    /**
     * Get device info.
     * @return device info object
     */
    public synchronized DeviceInfo getDeviceInfo()
    {
        String deviceId = ObtebexSDK.getDeviceId();
        for (Map.Entry<String, DeviceInfo> entry : mDeviceMap.entrySet())
        {
            DeviceInfo info = entry.getValue();
            // In MODE_FILE the first stored device is returned whatever its id; TreeMap order
            // makes that the smallest key.
            if (info.id.equals(deviceId) || mMode == MODE_FILE)
                return info;
        }
        return null;
    }

    /**
     * Get a list of currently active devices.
     * @return list of active devices.
     */
    public synchronized List<DeviceInfo> getDeviceList()
    {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (Map.Entry<String, DeviceInfo> entry : mDeviceMap.entrySet())
        {
            DeviceInfo info = entry.getValue();
            // Returns copies, so callers can't change stored state through the list.
            devices.add(new DeviceInfo(info));
        }
        return devices;
    }

    /**
     * Get navigation mode.
     * @return Navigation mode (one of MODE_* values)
     */
    public synchronized int getMode()
    {
        return mMode;
    }

    /**
     * Get log file.
     * @return Log file or null if it is unspecified
     */
    public synchronized String getLogFile()
    {
        return (mLogFile == null) ? null : new String(mLogFile);
    }

    /**
     * Get track file associated with navigation.
     * @return Track file or null if it is unspecified
     */
    public synchronized String getTrackFile()
    {
        return (mTrackFile == null) ? null : new String(mTrackFile);
    }

    /**
     * Get associated navigation file.
     * @return Navigation file or null if it is unspecified
     */
    public synchronized String getNavigationFile()
    {
        return (mNavigationFile == null) ? null : new String(mNavigationFile);
    }

    /**
     * Get text of last error.
     * @return Text with last error or null.
     */
    public synchronized String getLastError()
    {
        return (mError == null) ? null : new String(mError);
    }

    /**
     * Get file name of current location.
     * @return Current location file or null if it is unspecified.
     */
    public synchronized String getArchivePath()
    {
        return (mLocation == null) ? null : new String(mLocation.archiveFile);
    }

    /**
     * Get reference to current location.
     * @return Current location
     */
    public synchronized Location getLocation()
    {
        return mLocation;
    }

    /**
     * Check if map archive is loaded.
     * @return true if 'mLocation!=null' (i.e. if location is set), otherwise return false.
     */
    public synchronized boolean hasLocation()
    {
        return (mLocation != null);
    }

    /**
     * Get current location id.
     * @return current location id (or zero when current location is null)
     */
    public synchronized int getLocationId()
    {
        return (mLocation != null) ? mLocation.id : 0;
    }

    /**
     * Get current location version.
     * @return current location version (or zero when current location is null)
     */
    public synchronized int getLocationVersion()
    {
        return (mLocation != null) ? mLocation.version : 0;
    }

    /**
     * Get error code of last operation.
     * @return Error code of last operation.
     */
    public synchronized int getErrorCode()
    {
        return mErrorCode;
    }

    /**
     * Get elapsed time (in seconds) from start navigation.
     * @return Time in seconds elapsed from starting navigation.
     */
    public synchronized int getTotalTime()
    {
        // Whole seconds, truncated: 2500 ms gives 2.
        return (int)((ObtebexSDK.currentTimeMillis() - mFromTime) / 1000L);
    }

    /**
     * Get total messages processed since starting navigation.
     * @return Total number of messages processed.
     */
    public synchronized int getTotalMessages()
    {
        return mTotalMessages;
    }

    /**
     * Return current status of WiFi adapter.
     * @return true if WiFi adapter is enabled
     */
    public boolean isWifiEnabled()
    {
        return mMeasureThread.isWifiEnabled();
    }

    /**
     * Return current status of Bluetooth adapter.
     * @return true if Bluetooth adapter is enabled
     */
    public boolean isBluetoothEnabled()
    {
        return mMeasureThread.isBluetoothEnabled();
    }

    /**
     * Return current status of GPS provider.
     * @return true if GPS provider is enabled
     */
    public boolean isGpsProviderEnabled()
    {
        return mSensorThread.isGpsProviderEnabled();
    }

    /**
     * Return the current list of radio measurements.
     * @param time Time (in milliseconds) to return measurements from
     * @return List of measurements
     */
    public List<WScanResult> getScanResults(long time)
    {
        return mMeasureThread.getScanResults(time);
    }

    /**
     * Return current sensor data.
     * @param time Time (in milliseconds) to return measurements from
     * @return List of sensor measurements
     */
    public List<SensorResult> getSensorResults(long time)
    {
        return mSensorThread.getSensorResults(time);
    }

    /**
     * Return vector from accelerometer.
     * @return Accelerometer vector
     */
    public float[] getAccelVector()
    {
        return mSensorThread.getAccelVector();
    }

    /**
     * Return vector from magnetometer.
     * @return Magnetometer vector
     */
    public float[] getMagnetVector()
    {
        return mSensorThread.getMagnetVector();
    }

    /**
     * Return vector from gyroscope.
     * @return Gyroscope vector
     */
    public float[] getGyroVector()
    {
        return mSensorThread.getGyroVector();
    }

    /**
     * Return orientation vector.
     * @return Orientation vector
     */
    public float[] getOrientVector()
    {
        return mSensorThread.getOrientVector();
    }

    /**
     * Return location vector.
     * @return Location vector
     */
    public double[] getLocationVector()
    {
        return mSensorThread.getLocationVector();
    }

    /**
     * Enable/disable Bluetooth adapter.
     *
     * @param enabled Pass true to enable or false to disable Bluetooth adapter.
     */
    public void setBluetoothEnabled(boolean enabled)
    {
        mMeasureThread.setBluetoothEnabled(enabled);
    }

    /**
     * Enable/disable Bluetooth scan.
     *
     * @param enabled Pass true to enable or false to disable Bluetooth scan.
     * @param scanTimeout Timeout (in ms) for Bluetooth scan.
     * @param sleepTimeout Timeout (in ms) between Bluetooth scans.
     */
    public void setBluetoothScanEnabled(boolean enabled, int scanTimeout, int sleepTimeout)
    {
        mMeasureThread.setBluetoothScanEnabled(enabled, scanTimeout, sleepTimeout);
    }

    /**
     * Enable/disable WiFi adapter.
     *
     * @param enabled Pass true to enable or false to disable WiFi adapter.
     */
    public void setWifiEnabled(boolean enabled)
    {
        mMeasureThread.setWifiEnabled(enabled);
    }

    /**
     * Enable/disable WiFi scan.
     *
     * <p>
     * Note, that disabling WiFi scan doesn't mean disabling WiFi adapter.
     *
     * @param enabled Pass true to enable or false to disable WiFi scan.
     */
    public void setWifiScanEnabled(boolean enabled)
    {
        mMeasureThread.setWifiScanEnabled(enabled);
    }

    /**
     * Enable/disable sensors.
     *
     * @param enabled Pass true to enable or false to disable sensors.
     * @param delay Delay of sensors.
     */
    public void setSensorsEnabled(boolean enabled, int delay)
    {
        mSensorThread.setSensorsEnabled(enabled, delay);
    }

    /**
     * Enable/disable GPS.
     *
     * @param enabled Pass true to enable or false to disable GPS.
     * @param delay Delay of GPS.
     */
    public void setGpsEnabled(boolean enabled, int delay)
    {
        mSensorThread.setGpsEnabled(enabled, delay);
    }

    /**
     * Build XML-message using specified radio measurements, sensor data and check point.
     *
     * @param timeNow Current time in milliseconds
     * @param packetNumber Current packet number
     * @param scanResults List of radio measurements
     * @param sensorResults List of sensor data
     * @param checkPoint Check point to be passed to the native module (may be null).
     */
    public String buildMessage(long timeNow, int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults, String checkPoint)
    {
        StringBuilder messageBuilder = new StringBuilder();

        messageBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        messageBuilder.append(String.format(Locale.ENGLISH,
            "<message request=\"navigate\" packetNumber=\"%d\">\n",
            packetNumber));

        // Location field
        String locationStr = "";
        if (mLocation != null)
        {
            locationStr = String.format(Locale.ENGLISH, "%d:%d", mLocation.id, mLocation.version);
            // A modified location gets a "+" suffix: id 42, version 7 gives "42:7+".
            if (mLocation.modified)
                locationStr += "+";
        }

        // Check point field
        String checkPointStr = (checkPoint == null) ? "" : "checkPoint=\"" + checkPoint + "\"";

        // Server-side time
        long timeOffset = ObtebexSDK.getTimeOffset();
        // Long.MAX_VALUE means no known offset; serverTime is then 0 and the attribute is written
        // empty. A computed time of exactly 0 is also written empty.
        long serverTime = (timeOffset == Long.MAX_VALUE) ? 0 : timeNow + timeOffset;
        messageBuilder.append(String.format(Locale.ENGLISH,
            "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
            ObtebexSDK.getDeviceModel(), ObtebexSDK.getDeviceId(), "680107a", ObtebexSDK.getBatteryLevel(),
            locationStr, checkPointStr, ObtebexSDK.timeToString(timeNow),
            (serverTime == 0) ? "" : ObtebexSDK.timeToString(serverTime)));

        messageBuilder.append(String.format(Locale.ENGLISH, "  <entries>\n"));
        if (scanResults != null)
        for (int i = 0; i < scanResults.size(); i++)
        {
            WScanResult result = scanResults.get(i);
            // Entries dated after timeNow are skipped, so offsets are never negative; time 9800
            // with timeNow 10000 gives offset="200".
            if (result.time > timeNow) continue;
            switch (result.type)
            {
            case 1: // Wi-Fi
                messageBuilder.append(String.format(Locale.ENGLISH,
                    "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
                    result.BSSID, result.level, result.frequency, timeNow - result.time));
                break;
            case 2: // Bluetooth
                messageBuilder.append(String.format(Locale.ENGLISH,
                    "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
                    result.BSSID, result.level, timeNow - result.time));
                break;
            case 3: // Beacon
                messageBuilder.append(String.format(Locale.ENGLISH,
                    "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
                    result.BSSID, result.level, result.power, result.battery, result.distance, timeNow - result.time));
                break;
            // Result types other than 1, 2 and 3 are dropped from the message.
            default:
                break;
            };
        }
        messageBuilder.append(String.format(Locale.ENGLISH, "  </entries>\n"));
        messageBuilder.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
        if (sensorResults != null)
        for (int i = 0; i < sensorResults.size(); i++)
        {
            SensorResult result = sensorResults.get(i);
            if (result.time > timeNow) continue;
            String sensorType = "";
            switch (result.type)
            {
            case 101: sensorType = "ACCELEROMETER"; break;
            case 102: sensorType = "MAGNETOMETER";  break;
            case 103: sensorType = "GYROSCOPE";     break;
            case 104: sensorType = "ORIENTATION";   break;
            case 105: sensorType = "LOCATION";      break;
            // An unknown sensor type is still written, with type="".
            default: break;
            };

            // LOCATION values get 8 decimals; other sensors get 4 decimals, with the fourth value
            // rounded to an integer. Every result must hold at least four values.
            if (result.type == 105)
                messageBuilder.append(String.format(Locale.ENGLISH,
                    "    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n",
                    sensorType, result.values[0], result.values[1], result.values[2], result.values[3],
                    timeNow - result.time));
            else
                messageBuilder.append(String.format(Locale.ENGLISH,
                    "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                    sensorType, result.values[0], result.values[1], result.values[2], result.values[3],
                    timeNow - result.time));
        }
        messageBuilder.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
        messageBuilder.append("</message>\n");
        return messageBuilder.toString();
    }

    /**
     * Parse device information from XML-message.
     *
     * <p>
     * For each device the following information is parsed: ID, type, time, coordinates,
     * orientation, steps, paths, zones and post message. The parsed values update
     * the stored device state.
     *
     * <p>
     * Parse errors are logged and otherwise ignored.
     *
     * @param message  XML-message to be parsed
     */
    public void parseMessage(String message)
    {
        try
        {
            Document doc;
            synchronized (mParserLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null)
                        return;
                }

                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null)
                        return;
                }

                InputStream stream = new ByteArrayInputStream(message.getBytes("UTF-8"));
                doc = mBuilder.parse(stream);
            }
            Element rootElem = doc.getDocumentElement();

            // getElementsByTagName matches <device> elements at any depth, not only children of
            // the root.
            NodeList deviceNodes = rootElem.getElementsByTagName("device");
            for (int i = 0; i < deviceNodes.getLength(); i++)
            {
                if (deviceNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;

                Element deviceElem = (Element)deviceNodes.item(i);

                String deviceId      = deviceElem.getAttribute("id");
                String deviceType    = deviceElem.getAttribute("type");
                String deviceTime    = deviceElem.getAttribute("time");

                int   deviceLocation    = 0,    deviceSubLocation = 0;
                float deviceX           = 0.0f, deviceY           = 0.0f;
                float deviceZ           = 0.0f, deviceR           = 0.0f;
                float deviceAzimuth     = 0.0f, devicePitch       = 0.0f;
                float deviceRoll        = 0.0f, stepLength        = 0.0f;
                int   stepCount         = 0;
                // Starts as an empty string, so updateDevice and postMessage can call length() on
                // it without a null check.
                String postMessage      = "";

                List<DevicePath> paths  = null;
                List<ZoneInfo>   zones  = null;

                NodeList subNodes = deviceElem.getChildNodes();
                for (int j = 0; j < subNodes.getLength(); j++)
                if (subNodes.item(j).getNodeType() == Node.ELEMENT_NODE)
                {
                    Element subElem = (Element)subNodes.item(j);

                    if (subElem.getNodeName().equals("coordinates"))
                    {
                        if (subElem.hasAttribute("location"))
                            try { deviceLocation = Integer.parseInt(subElem.getAttribute("location"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("sublocation"))
                            try { deviceSubLocation = Integer.parseInt(subElem.getAttribute("sublocation"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("x"))
                            try { deviceX = Float.parseFloat(subElem.getAttribute("x"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("y"))
                            try { deviceY = Float.parseFloat(subElem.getAttribute("y"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("z"))
                            try { deviceZ = Float.parseFloat(subElem.getAttribute("z"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("r"))
                            try { deviceR = Float.parseFloat(subElem.getAttribute("r"));
                            } catch (Throwable e) {}
                    }

                    if (subElem.getNodeName().equals("orientation"))
                    {
                        if (subElem.hasAttribute("azimuth"))
                            try { deviceAzimuth = Float.parseFloat(subElem.getAttribute("azimuth"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("pitch"))
                            try { devicePitch = Float.parseFloat(subElem.getAttribute("pitch"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("roll"))
                            try { deviceRoll = Float.parseFloat(subElem.getAttribute("roll"));
                            } catch (Throwable e) {}
                    }

                    if (subElem.getNodeName().equals("step"))
                    {
                        if (subElem.hasAttribute("length"))
                            try { stepLength = Float.parseFloat(subElem.getAttribute("length"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("count"))
                            try { stepCount = Integer.parseInt(subElem.getAttribute("count"));
                            } catch (Throwable e) {}
                    }

                    if (subElem.getNodeName().equals("path"))
                    {
                        NodeList vertexNodes = subElem.getElementsByTagName("vertex");
                        // Path size equals the vertex count. A vertex with missing or unparsable
                        // attributes keeps the LocationPoint defaults instead of being dropped.
                        DevicePath path = new DevicePath(vertexNodes.getLength());
                        if (subElem.hasAttribute("length"))
                            try { path.length = Float.parseFloat(subElem.getAttribute("length"));
                            } catch (Throwable e) {}

                        for (int k = 0; k < vertexNodes.getLength(); k++)
                        {
                            LocationPoint P = new LocationPoint();
                            Element vertexElem = (Element)vertexNodes.item(k);

                            if (vertexElem.hasAttribute("sublocation"))
                                try { P.subLocation = Integer.parseInt(vertexElem.getAttribute("sublocation"));
                                } catch (Throwable e) {}

                            if (vertexElem.hasAttribute("x"))
                                try { P.x = Float.parseFloat(vertexElem.getAttribute("x"));
                                } catch (Throwable e) {}

                            if (vertexElem.hasAttribute("y"))
                                try { P.y = Float.parseFloat(vertexElem.getAttribute("y"));
                                } catch (Throwable e) {}

                            path.path[k] = P;
                        }

                        // Add path to array
                        if (paths == null) paths = new ArrayList<DevicePath>();
                        paths.add(path);
                    }

                    if (subElem.getNodeName().equals("zone"))
                    {
                        ZoneInfo Z = new ZoneInfo();
                        if (subElem.hasAttribute("id"))
                            try { Z.id = Integer.parseInt(subElem.getAttribute("id"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("timeout"))
                            try { Z.timeout = Integer.parseInt(subElem.getAttribute("timeout"));
                            } catch (Throwable e) {}

                        if (subElem.hasAttribute("name"))
                            Z.name = subElem.getAttribute("name");

                        // Zones without an id, with an unparsable id, or with an id ≤ 0 are
                        // dropped.
                        if (Z.id > 0)
                        {
                            if (zones == null) zones = new ArrayList<ZoneInfo>();
                            zones.add(Z);
                        }
                    }

                    if (subElem.getNodeName().equals("post"))
                    {
                        NodeList subSubNodes = subElem.getChildNodes();
                        for (int k = 0; k < subSubNodes.getLength(); k++)
                        {
                            Node cDataNode = subSubNodes.item(k);
                            // Only CDATA children count and the last one wins; plain text inside
                            // <post> is ignored.
                            if (cDataNode.getNodeType() == Node.CDATA_SECTION_NODE)
                                postMessage = cDataNode.getNodeValue();
                        }
                    }
                }
                // A device with no id is stored under a fixed placeholder key, so all id-less
                // devices in one message share and overwrite one entry.
                if (deviceId == null || deviceId.length() == 0)
                    deviceId = "00:00:00:00:00:00";
                // After the substitution above deviceId is never empty, so this check always
                // passes.
                if (deviceId.length() > 0)
                    updateDevice(deviceId, deviceType, deviceTime, deviceLocation, deviceSubLocation,
                        deviceX, deviceY, deviceZ, deviceR, deviceAzimuth, devicePitch, deviceRoll,
                        stepLength, stepCount, postMessage, paths, zones);
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, message);
            }
        }
    }

    /**
     * Get current permissions in the following format:
     *    'b' - Bluetooth permitted
     *    'w' - Wi-Fi permitted
     *    'g' - GPS permitted
     * @return string with current permissions
     */
    public String getPermissions()
    {
        String permissions = "";
        // Letters are always appended in the order b, w, g; with nothing enabled the result is "".
        if (isBluetoothEnabled()) permissions += "b";
        if (isWifiEnabled())      permissions += "w";
        if (isGpsProviderEnabled()) permissions += "g";
        return permissions;
    }

    /**
     * Read the next message from the navigation file. Messages are separated
     * by an empty line.
     *
     * @return Next message or null at the end of file or on error
     */
    private String readNextMessage(FileInputStream file)
    {
        if (file == null) return null;
        try
        {
            StringBuilder messageBuilder = new StringBuilder();
            int previous = 0;
            while (true)
            {
                // Reads one byte at a time and casts it to char, so each byte becomes exactly one
                // char and multi-byte UTF-8 sequences are not decoded. The stream is not buffered
                // here.
                int current = file.read();
                // End of file ends the read with null even when text has been collected, so a last
                // message with no blank line after it is discarded and file mode ends.
                if (current < 0)
                    return null;
                // Two consecutive '\n' bytes end a message; the first '\n' is kept and the second
                // is dropped, so "A\nB\n\nC" yields "A\nB\n". A "\r\n\r\n" separator does not
                // match, because the byte before the second '\n' is '\r'.
                if ((char)current == '\n' && (char)previous == '\n')
                    break;
                messageBuilder.append((char)current);
                previous = current;
            }
            return messageBuilder.toString();
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Unable to read log file!");
            }
        }
        return null;
    }

    /**
     * Close the navigation file stream if it is open.
     */
    private void closeNavigationFileStream()
    {
        if (mNavigationFileStream == null)
            return;
        try { mNavigationFileStream.close(); }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(e));
        }
        mNavigationFileStream = null;
    }

    /**
     * Set given error code.
     * @param code New error code
     */
    private synchronized void setErrorCode(int code)
    {
        mErrorCode = code;
    }

    private final static Pattern ERROR_CODE_PATTERN = Pattern.compile("ErrorCode = (\\-?[0-9]+)");

    /**
     * Pass XML-message to the native module and parse its output.
     * @param message XML-message to process
     * @return true if navigation was successful
     */
    private boolean navigate(String message)
    {
        if (mLocation == null)
        {
            setErrorCode(ERROR_CODE_NO_CONFIG);
            if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: location archive is not specified!");
            return false;
        }

        // Each message is written with a trailing "\n\n", the same blank-line separator
        // readNextMessage splits on, so a log written here can be replayed in MODE_FILE.
        ObtebexSDK.logMessage(mLogFile, message + "\n\n", true);
        String outMessage = NativeUtils.jniNavigate(message);

        if (outMessage == null)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, String.format(Locale.ENGLISH, "Invalid XML-message"));
            setErrorCode(ERROR_CODE_INVALID_XML);
            return false;
        }

        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));

        // Any "ErrorCode = N" in the native output marks the step as failed with that code, and
        // the output is then not parsed for devices. A number too large for int falls into the
        // catch and becomes ERROR_CODE_PARSE_ERROR.
        Matcher m = ERROR_CODE_PATTERN.matcher(outMessage);
        if (m.find())
        {
            try
            {
                setErrorCode(Integer.parseInt(m.group(1)));
            }
            catch (Throwable e)
            {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Error: parsing error code!");
                setErrorCode(ERROR_CODE_PARSE_ERROR);
            }
            return false;
        }

        try
        {
            // parseMessage catches all throwables itself, so once this point is reached the result
            // is true with code 0 even if the output held no parsable devices.
            parseMessage(outMessage);
            setErrorCode(0);
            return true;
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Error: parsing XML!");
            setErrorCode(ERROR_CODE_PARSE_ERROR);
            return false;
        }
    }

    /**
     * Update device state.
     *
     * @param deviceId Unique device identifier
     * @param deviceType Type of device
     * @param deviceTime Time of the device state
     * @param deviceLocation Location identifier
     * @param deviceSubLocation SubLocation identifier
     * @param deviceX X-coordinate of the device
     * @param deviceY Y-coordinate of the device
     * @param deviceZ Z-coordinate of the device
     * @param deviceR Error radius of the device
     * @param deviceAzimuth Azimuth of the device
     * @param devicePitch Pitch of the device
     * @param deviceRoll Roll of the device
     * @param stepLength Step length
     * @param stepCount Step count
     * @param postMessage Message to be posted
     * @param paths Device paths
     * @param zones List of zones
     */
    private synchronized void updateDevice(String deviceId, String deviceType, String deviceTime,
            int deviceLocation, int deviceSubLocation, float deviceX, float deviceY,
            float deviceZ,   float deviceR,  float deviceAzimuth,
            float devicePitch, float deviceRoll, float stepLength, int stepCount,
            String postMessage, List<DevicePath> paths, List<ZoneInfo> zones)
    {
        // Create new device info if necessary
        if (!mDeviceMap.containsKey(deviceId))
        {
            DeviceInfo newInfo = new DeviceInfo();
            newInfo.id = new String(deviceId);
            mDeviceMap.put(deviceId, newInfo);

            if (DEBUG_LEVEL >= 3)
            {
                Log.d(TAG, String.format(Locale.ENGLISH, "ADD DEVICE <%s>", newInfo.id));
            }
        }

        long timeNow = ObtebexSDK.currentTimeMillis();
        DeviceInfo info = mDeviceMap.get(deviceId);

        info.type  = new String(deviceType);
        info.time  = new String(deviceTime);
        info.x     = deviceX;
        info.y     = deviceY;
        info.z     = deviceZ;
        info.r     = deviceR;
        info.location          = deviceLocation;
        info.subLocation       = deviceSubLocation;
        info.azimuth           = deviceAzimuth;
        info.pitch             = devicePitch;
        info.roll              = deviceRoll;
        info.stepLength        = stepLength;
        info.stepCount         = stepCount;
        info.timeLabel         = timeNow;
        info.postMessage       = postMessage;
        info.paths             = paths;
        info.zones             = zones;

        if (DEBUG_LEVEL >= 3)
        {
            Log.d(TAG, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
                info.id, info.location, info.subLocation, info.x, info.y, info.azimuth));
        }

        // Save track to file
        String message = String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f %.2f",
                info.time, info.location, info.subLocation, info.x, info.y, info.z, info.r, info.azimuth);
        ObtebexSDK.logMessage(mTrackFile, message + "\n", true);

        // Post message if necessary
        if (mPostEnabled && (timeNow > mPostTime + mPostTimeout || info.postMessage.length() > 0))
        {
            postMessage(info);
            mPostTime = timeNow;
        }
    }

    /**
     * Post message to server.
     * @param info device information
     */
    private synchronized void postMessage(DeviceInfo info)
    {
        if (!mPostEnabled) return;

        // Get current location and sublocation
        if (mLocation == null || mLocation.id != info.location) return;
        SubLocation subLoc = mLocation.getSubLocation(info.subLocation);
        if (subLoc == null) return;

        // Coordinates are sent as fractions of the sublocation size; x = 12.5 on a 50-wide
        // sublocation gives kx="0.250000".
        String message = String.format(Locale.ENGLISH,
                "<H u=\"%s\" a=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
                info.id, ObtebexSDK.getWifiAddress(), info.subLocation,
                info.x / subLoc.width, info.y / subLoc.height, info.time);

        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);

        // Post message if necessary
        if (info.postMessage.length() > 0)
        {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "POST MESSAGE: " + info.postMessage);
            NativeUtils.jniPostMessage(info.postMessage);
        }
    }

    /**
     * Matches a "(major,minor,uuid)" group anywhere in the BSSID, for example "(12,345,ABCD-01)"
     * gives major 12, minor 345 and uuid "ABCD-01". The digit groups cannot be negative.
     */
    private Pattern mBeaconPattern =
        Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");

    /**
     * Post beacons to server.
     * @param locId location id
     * @param beaconMap a new beacon map
     */
    private synchronized void postBeaconMap(int locId, Map<String, WScanResult> beaconMap)
    {
        if (!mPostEnabled) return;

        for(Map.Entry<String,WScanResult> entry : beaconMap.entrySet())
        {
            String address = entry.getKey();
            WScanResult result = entry.getValue();
            if (result.type != 3) // beacon
                continue;

            Matcher m = mBeaconPattern.matcher(result.BSSID);
            if (!m.find()) continue;

            int major = -1, minor = -1;
            // Digits too long for int make parseInt throw; -1 then fails the range check below and
            // the beacon is skipped.
            try { major = Integer.parseInt(m.group(1)); } catch (Throwable e) { major = -1; }

            try { minor = Integer.parseInt(m.group(2)); } catch (Throwable e) { minor = -1; }

            String uuid = m.group(3);
            // Major and minor must fit in 16 bits (0..65535).
            if(major < 0 || major > 65535) continue;
            if(minor < 0 || minor > 65535) continue;

            String message = String.format(Locale.ENGLISH,
                "<B uuid=\"%s\" major=\"%d\" minor=\"%d\" bt=\"%d\" pw=\"%d\" loc=\"%d\"/>",
                uuid, major, minor, result.battery, result.power, locId);

            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "POST MESSAGE: " + message);
            NativeUtils.jniPostMessage(message);
        }
    }

    /**
     * Post event to server.
     * @param text event text
     */
    public synchronized void postEvent(String text)
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        String message = String.format(Locale.ENGLISH,
            "<X u=\"%s\" d=\"%s\"><![CDATA[%s]]></X>",
            ObtebexSDK.getDeviceId(), ObtebexSDK.timeToString(timeNow), text);
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);
    }

    private void checkObtebexService()
    {
        // Checked every tick, so toggling the parameter starts or stops the service within one
        // loop iteration.
        if (ObtebexSDK.getParameter(mContext, "obtebex_service_enabled", false) == true)
        {
            // Starting ObtebexService if necessary
            if (ObtebexService.isStarted() == false)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Starting ObtebexService");
                mContext.startService(new Intent(mContext, ObtebexService.class));
            }
        }
        else
        {
            // Stopping ObtebexService if necessary
            if (ObtebexService.isStarted() == true)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Stopping ObtebexService");
                ObtebexService.requestToStop();
            }
        }
    }

    int  mStat1Loader = 0;
    long mStat1Time   = 0;

    /**
     * Request application configuration from server.
     */
    private void checkStatistics1()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        if (mStat1Loader == 0)
        {
            // Check if request time is reached
            if (Math.abs(timeNow - mStat1Time) > LOADER_TIMEOUT)
            {
                String serverUrl = ObtebexSDK.getServerUrl();
                String userHash  = ObtebexSDK.getUserHash();
                String deviceId  = ObtebexSDK.getDeviceId();
                // Only spaces in the model are percent-encoded; the other query values are
                // inserted as they are.
                String deviceModel = ObtebexSDK.getDeviceModel().replace(" ", "%20");
                String wifiAddress = ObtebexSDK.getWifiAddress();
                String permString  = getPermissions();

                // Returning before mStat1Time is set means a missing URL or hash is re-checked on
                // every tick.
                if (serverUrl == null || serverUrl.length() == 0) return;
                if (userHash == null || userHash.length() == 0) return;

                String loadUrl = String.format(
                    "%s/apps/config/get?appid=%s&deviceId=%s&model=%s&wifiAddress=%s&perm=%s&format=json&type=android",
                    serverUrl, userHash, deviceId, deviceModel, wifiAddress, permString);

                mStat1Loader = ObtebexSDK.startUrlLoader(loadUrl, null);
                mStat1Time   = timeNow;
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading config: STARTED: " + loadUrl);
            }
        }
        else if (mStat1Loader > 0)
        {
            int state = ObtebexSDK.checkLoader(mStat1Loader);
            if (DEBUG_LEVEL >= 3) Log.d(TAG, "Loading config: state=" + state);

            if (state >= 0 && state <= 99)
            {
                // Still loading. Check timeout
                if (Math.abs(timeNow - mStat1Time) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Loading config: TIMEOUT");
                    ObtebexSDK.stopLoader(mStat1Loader);
                    mStat1Loader = 0;
                }
            }
            else
            {
                if (state == 100)
                {
                    // Success!
                    if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                    ObtebexSDK.stopLoader(mStat1Loader);
                    // -1 marks completion. Neither branch handles it, so the configuration is
                    // requested only once per thread after a success.
                    mStat1Loader = -1;
                }
                else
                {
                    // Error! Try later
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Loading config: FAILED (error=" + state + ")");
                    ObtebexSDK.stopLoader(mStat1Loader);
                    mStat1Loader = 0;
                }
            }
        }
    }

    int mStat2Loader = 0;
    long mStat2Time  = 0;

    /**
     * Formats bytes as colon-separated upper-case hex, e.g. {0x41, 0x0A} gives "41:0A". An empty
     * array gives "", because the trailing colon is removed only when something was appended.
     */
    private static String byteArrayToHex(byte[] a)
    {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02X:", b & 0xff));
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Send collected Wi-Fi and beacon statistics to server.
     */
    private void checkStatistics2()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        String serverUrl = ObtebexSDK.getServerUrl();
        // The URL is built before serverUrl is checked; it is also used in the log lines of the
        // polling branch.
        String loadUrl = String.format("%s/locations/byBeacon?format=json&type=android", serverUrl);
        if (mStat2Loader == 0)
        {
            if (serverUrl == null || serverUrl.length() == 0) return;

            List<WScanResult> scanResults = getScanResults(0);
            if (scanResults.size() == 0) return;

            // Check if request time is reached
            if (Math.abs(timeNow - mStat2Time) > LOADER_TIMEOUT &&
                Math.abs(timeNow - scanResults.get(0).time) > 9000L)
            {
                Map<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
                Map<String, WScanResult> wifiMap   = new TreeMap<String, WScanResult>();
                for (int i = 0; i < scanResults.size(); i++)
                {
                    WScanResult result = scanResults.get(i);
                    if (result.type == 3) // beacon
                        beaconMap.put(result.BSSID, result);
                    if (result.type == 1) // Wi-Fi
                        wifiMap.put(result.BSSID, result);
                }

                StringBuilder xmlBuilder = new StringBuilder();
                // Returning here leaves mStat2Time unchanged, so the check repeats on the next
                // tick.
                if (beaconMap.size() == 0 && wifiMap.size() == 0) return;

                // Collect Wi-Fi statistics
                for(Map.Entry<String,WScanResult> entry : wifiMap.entrySet())
                {
                    WScanResult result = entry.getValue();
                    xmlBuilder.append(String.format(Locale.ENGLISH,
                        "<W bssid=\"%s\" ssid=\"%s\"/>\n",
                        result.BSSID, byteArrayToHex(result.SSID.getBytes())));
                }

                for(Map.Entry<String,WScanResult> entry : beaconMap.entrySet())
                {
                    WScanResult result = entry.getValue();
                    Matcher m = mBeaconPattern.matcher(result.BSSID);
                    // Beacons whose BSSID lacks the "(major,minor,uuid)" form, or whose numbers
                    // don't parse, are left out of the upload.
                    if (!m.find()) continue;
                    try
                    {
                        String uuid     = new String(m.group(3));
                        int    major    = Integer.parseInt(m.group(1));
                        int    minor    = Integer.parseInt(m.group(2));

                        xmlBuilder.append(String.format(Locale.ENGLISH,
                            "<B major=\"%d\" minor=\"%d\" uuid=\"%s\" power=\"%d\" battery=\"%d\"/>\n",
                            major, minor, uuid, result.power, result.battery));
                    }
                    catch (Throwable e) {}
                }

                Map<String, String> params = new TreeMap<String, String>();
                params.put("deviceId", ObtebexSDK.getDeviceId());
                params.put("deviceModel", ObtebexSDK.getDeviceModel());
                params.put("userHash", ObtebexSDK.getUserHash());
                params.put("xml", xmlBuilder.toString());

                android.location.Location location = ObtebexSDK.getLastKnownLocation();
                if (location != null)
                    params.put("location", String.format(Locale.ENGLISH, "%.8f,%.8f,%d",
                        location.getLatitude(), location.getLongitude(),
                        location.getTime() / 1000));

                String request = ObtebexSDK.getPostRequest(loadUrl, params);
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading " + loadUrl + ": STARTED");
                if (DEBUG_LEVEL >= 3) Log.d(TAG, request);
                mStat2Loader = NativeUtils.jniStartUrlPoster(loadUrl, request, null);
                mStat2Time   = timeNow;
            }
        }
        else if (mStat2Loader > 0)
        {
            int state = ObtebexSDK.checkLoader(mStat2Loader);
            if (DEBUG_LEVEL >= 3) Log.d(TAG, "Loading " + loadUrl + ": state=" + state);

            // Loader states 0..99 mean in progress, 100 means success, and anything else means
            // failure. On failure or timeout the state returns to 0, so a new attempt waits until
            // LOADER_TIMEOUT has passed since the last start.
            if (state >= 0 && state <= 99)
            {
                // Still loading. Check timeout
                if (Math.abs(timeNow - mStat2Time) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Loading " + loadUrl + ": TIMEOUT");
                    ObtebexSDK.stopLoader(mStat2Loader);
                    mStat2Loader = 0;
                }
            }
            else
            {
                if (state == 100)
                {
                    // Success!
                    if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading " + loadUrl + ": FINISHED"));
                    ObtebexSDK.stopLoader(mStat2Loader);
                    // -1 marks completion. Only states 0 and >0 are handled, so after one success
                    // no further upload is made while this thread runs.
                    mStat2Loader = -1;
                }
                else
                {
                    // Error! Try later
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Loading " + loadUrl + ": FAILED (error=" + state + ")");
                    ObtebexSDK.stopLoader(mStat2Loader);
                    mStat2Loader = 0;
                }
            }
        }
    }

    /**
     * Implementation of thread's 'run' method.
     */
    @Override
    public void run()
    {
        // Gives this thread a Looper so code called from it that requires one can create handlers
        // or listeners; Looper.loop() is never called.
        Looper.prepare();
        int beaconLocId   = 0;
        long navTime      = 0;
        long beaconPostTime = 0;
        TreeMap<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();

        while (!mStopFlag)
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            int timeout  = 500;
            // Clamps the rate to 1..100 messages per second. IDLE and SCAN set mFreq to 0, which
            // becomes 1 here, so the divisions below never divide by zero.
            int freq     = Math.max(Math.min(mFreq, 100), 1);

            int mode = 0, locId = 0;
            String navFile = null;

            // These run on every tick in every mode, before the navigation step.
            checkObtebexService();
            checkStatistics1();
            checkStatistics2();

            synchronized (this)
            {
                // Check devices and delete the missing ones
                if (!mDeviceMap.isEmpty())
                {
                    Iterator<Map.Entry<String, DeviceInfo> > it = mDeviceMap.entrySet().iterator();
                    while (it.hasNext())
                    {
                        DeviceInfo info = it.next().getValue();
                        // A device not updated within DEVICE_STORAGE_TIMEOUT (3000 ms) is removed.
                        // timeLabel is refreshed only in updateDevice.
                        if (Math.abs(timeNow - info.timeLabel) > DEVICE_STORAGE_TIMEOUT)
                            it.remove();
                    }
                }

                // Mode, location id and file name are copied under the lock so the switch below
                // works on one consistent snapshot.
                mode = mMode;
                locId = (mLocation == null) ? 0 : mLocation.id;
                navFile = mNavigationFile;
            }

            // Get local settings
            mPostEnabled = ObtebexSDK.getSettings().getBoolean("post_messages_enabled", false);

            if (mode != MODE_FILE)
                closeNavigationFileStream();

            switch (mode)
            {
            case MODE_IDLE:
            case MODE_SCAN:
                timeout = 500;
                // IDLE and SCAN discard pending beacons, so resuming navigation starts a fresh
                // beacon window with location id 0.
                beaconPostTime = timeNow;
                beaconLocId = 0;
                beaconMap.clear();
                break;

            case MODE_NORMAL:
            case MODE_ECONOMIC1:
            case MODE_ECONOMIC2:
                // Sleeps for half the message interval, so the loop wakes at least twice per
                // interval. NORMAL (freq 10) sleeps 50 ms and sends every 100 ms; ECONOMIC1/2
                // (freq 1) sleep 500 ms and send every 1000 ms.
                timeout = 500 / freq;
                // No message is built until a location is loaded and 1000/freq ms have passed
                // since the last one. Math.abs also lets a clock that jumped backwards trigger a
                // send instead of stalling.
                if (mLocation == null || Math.abs(timeNow - navTime) < 1000 / freq)
                    break;

                List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);

                // Pre-increment makes the first packet number 1. setMode does not reset the
                // counter, so numbers keep rising across mode changes.
                String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, null);
                // The next poll starts 1 ms after this message's time, so measurements stamped at
                // or before timeNow are not fetched twice.
                mScanTime = mSensorTime = timeNow + 1L;
                mTotalMessages++;

                if (DEBUG_LEVEL >= 3)
                {
                    Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                    Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", mLocation == null ? "---" : mLocation.archiveFile));
                }

                // Beacons are collected only after a successful navigation. If navigate fails,
                // this tick's scan results are never added to beaconMap.
                if (navigate(message))
                {
                    // Navigation was successful. We can process beacons now
                    if (locId != beaconLocId)
                    {
                        beaconLocId = locId;
                        beaconPostTime = timeNow;
                        beaconMap.clear();
                    }

                    for (int i = 0; i < scanResults.size(); i++)
                    {
                        WScanResult result = scanResults.get(i);
                        if (result.type == 3) // beacon
                            beaconMap.put(result.BSSID, result);
                    }

                    // Posts at most once per POST_BEACONS_TIMEOUT (30000 ms by default). The map
                    // is cleared only when a post happens; it is also cleared on a location change
                    // or when leaving the navigating modes.
                    if (mPostEnabled && timeNow > beaconPostTime + POST_BEACONS_TIMEOUT)
                    {
                        postBeaconMap(beaconLocId, beaconMap);
                        beaconPostTime = timeNow;
                        beaconMap.clear();
                    }
                }
                // navTime advances whether or not navigate succeeded, so a failing message is not
                // retried before the next interval.
                navTime = timeNow;
                break;

            case MODE_FILE:
                timeout = 500 / freq;
                beaconPostTime = timeNow;
                beaconLocId = 0;
                beaconMap.clear();

                if (navFile == null)
                    break;
                // The file is opened lazily on the first FILE-mode tick and kept open across
                // ticks. It is closed and nulled at end of file, when another mode is set, or
                // when the thread stops.
                if (mNavigationFileStream == null)
                {
                    try
                    {
                        mNavigationFileStream = new FileInputStream(navFile);
                    }
                    catch (Throwable e)
                    {
                        if (DEBUG_LEVEL >= 1)
                        {
                            Log.e(TAG, Log.getStackTraceString(e));
                            Log.e(TAG, "Unable to open navigation file " + navFile);
                        }
                        mNavigationFileStream = null;
                        // Leaving MODE_FILE here is what lets setNavigationFile accept a new file
                        // again. setMode is synchronized on this object and can be entered from
                        // this thread.
                        setMode(MODE_IDLE);
                        break;
                    }
                }

                if (Math.abs(timeNow - navTime) >= 1000 / freq)
                {
                    message = readNextMessage(mNavigationFileStream);
                    if (message == null)
                    {
                        Log.e(TAG, "Finished reading file " + navFile);
                        try { mNavigationFileStream.close(); }
                        catch (Throwable e)
                        {
                            if (DEBUG_LEVEL >= 1)
                                Log.e(TAG, Log.getStackTraceString(e));
                        }
                        mNavigationFileStream = null;
                        setMode(MODE_IDLE);
                        break;
                    }

                    // Timestamps advance in file mode too, so switching back to live navigation
                    // does not pick up measurements collected during the replay.
                    mScanTime = mSensorTime = timeNow + 1L;
                    mTotalMessages++;

                    if (DEBUG_LEVEL >= 3)
                    {
                        Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                        Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", mLocation == null ? "---" : mLocation.archiveFile));
                    }

                    // The file message is passed through unchanged; no packet number is assigned
                    // and no beacons are collected from it.
                    navigate(message);
                    navTime = timeNow;
                }
                break;
            };

            // Sleeping for a while
            try { Thread.sleep(timeout); } catch (Throwable e) {}
        }

        closeNavigationFileStream();

        // Finishing measure and sensor threads
        try
        {
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Measure thread");
            // The measure and sensor threads were told to stop in terminate(); this waits for them
            // to finish before run returns.
            mMeasureThread.join();

            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Sensor thread");
            mSensorThread.join();
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, "Joining error!");
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stopped");
    }
};
