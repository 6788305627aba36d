/*
 * Runs a background navigation loop. On each pass it takes the radio scan readings and sensor
 * readings gathered by two helper threads, builds an XML request from them, passes it to a native
 * navigator, and stores the device positions parsed from the XML reply. Other threads use the
 * synchronized public methods to change the mode, load a map archive from a zip file, set targets,
 * build routes and read the device map; the loop takes a snapshot of mode and file name under the
 * same lock on each pass. The mode decides which sources the helpers sample and how often a
 * message is built, and FILE mode replays messages stored in a file instead of building them. On
 * every pass the loop also polls two URL loaders, keeps a companion service in line with a stored
 * parameter, and posts position and beacon messages through native code.
 */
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
 * Extends Thread so that run() is the navigation loop. The constructor calls start() itself, so a
 * caller must not start the object again, because Thread.start on a started thread throws
 * IllegalThreadStateException.
 */
public class NavigationThread extends Thread
{
    public static final String TAG = "OBTEBEX_SDK.Navigation";
    
    /**
     * The run loop removes devices from the device map once their last update is more than this
     * many milliseconds old. As a result, getDeviceInfo returns null about three seconds after
     * replies stop naming a device.
     */
    public static final int DEVICE_STORAGE_TIMEOUT         = 3000;  // Device storage timeout in milliseconds
    /**
     * Serves two purposes for both loaders: it is the minimum gap between starting requests, and
     * it is the longest time a started loader may report progress before it is stopped.
     */
    public static final int LOADER_TIMEOUT                 = 30000; // Loader timeout in milliseconds
    
    /**
     * Values for setMode. FILE uses the same sampling settings and frequency as NORMAL but reads
     * its messages from a file.
     */
    public static final int MODE_IDLE                      = 1;     // Idle
    public static final int MODE_SCAN                      = 2;     // Scan only
    public static final int MODE_NORMAL                    = 3;     // Normal mode
    public static final int MODE_ECONOMIC1                 = 4;     // Economic mode #1
    public static final int MODE_ECONOMIC2                 = 5;     // Economic mode #2
    public static final int MODE_FILE                      = 10;    // Navigation from file
    
    public static final boolean NORMAL_WIFI_SCAN_ENABLED   = true;  // Is Wifi really scanned in NORMAL mode?
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED   = true;  // Is Bluetooth really scanned in NORMAL mode?
    public static final boolean NORMAL_SENSORS_ENABLED     = true;  // Are sensors really being scanned in NORMAL mode?
    public static final boolean NORMAL_GPS_ENABLED         = true;  // Is GPS really scanned in NORMAL mode?
    public static final int NORMAL_BLUETOOTH_SCAN_TIMEOUT  = 1000;  // Scan Bluetooth devices each 1000 ms (NORMAL mode)
    public static final int NORMAL_BLUETOOTH_SLEEP_TIMEOUT = 100;   // Sleep 100 ms after each Bluetooth scan (NORMAL mode)
    /**
     * These are passed unchanged to SensorThread.setSensorsEnabled and setGpsEnabled. SensorThread
     * alone decides what the delay values mean.
     */
    public static final int NORMAL_SENSORS_DELAY           = 1;     // Get bunch of sensor values each 1 ms (NORMAL mode)
    public static final int NORMAL_GPS_DELAY               = 1000;  // Get GPS locations each 1000 ms (NORMAL mode)
    /**
     * With 10 Hz the loop builds a message at most once every 1000/10 = 100 ms and sleeps 500/10 =
     * 50 ms between passes.
     */
    public static final int NORMAL_NAVIGATION_FREQUENCY    = 10;    // Navigation frequency in Hz (NORMAL mode)
    
    public static final boolean ECONOMIC1_WIFI_SCAN_ENABLED = false; // Is Wifi really scanned in ECONOMIC mode #1?
    public static final boolean ECONOMIC1_BLUETOOTH_SCAN_ENABLED = true;// Is Bluetooth really scanned in ECONOMIC mode #1?
    public static final boolean ECONOMIC1_SENSORS_ENABLED   = true;  // Are sensors really being scanned in ECONOMIC mode #1?
    public static final boolean ECONOMIC1_GPS_ENABLED       = false; // Is GPS really scanned in ECONOMIC mode #1?
    public static final int ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT  = 1000;// Scan Bluetooth devices each 1000 ms (ECONOMIC mode #1)
    public static final int ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT =3000;// Sleep 3000 ms after each Bluetooth scan (ECONOMIC mode #1)
    public static final int ECONOMIC1_SENSORS_DELAY         = 3;     // Get bunch of sensor values each 3 ms (ECONOMIC mode #1)
    public static final int ECONOMIC1_GPS_DELAY             = 0;     // Get GPS locations each 0 ms (ECONOMIC mode #1)
    /**
     * At 1 Hz the loop sends one message per second and sleeps 500 ms between passes.
     */
    public static final int ECONOMIC1_NAVIGATION_FREQUENCY  = 1;     // Navigation frequency in Hz (ECONOMIC mode #1)
    
    public static final boolean ECONOMIC2_WIFI_SCAN_ENABLED = false; // Is Wifi really scanned in ECONOMIC mode #2?
    public static final boolean ECONOMIC2_BLUETOOTH_SCAN_ENABLED = true;// Is Bluetooth really scanned in ECONOMIC mode #2?
    public static final boolean ECONOMIC2_SENSORS_ENABLED   = false; // Are sensors really being scanned in ECONOMIC mode #2?
    public static final boolean ECONOMIC2_GPS_ENABLED       = false; // Is GPS really scanned in ECONOMIC mode #2?
    public static final int ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT  = 1000;// Scan Bluetooth devices each 1000 ms (ECONOMIC mode #2)
    public static final int ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT =10000;// Sleep 10000 ms after each Bluetooth scan (ECONOMIC mode #2)
    public static final int ECONOMIC2_SENSORS_DELAY         = 0;     // Get bunch of sensor values each 0 ms (ECONOMIC mode #2)
    public static final int ECONOMIC2_GPS_DELAY             = 0;     // Get GPS locations each 0 ms (ECONOMIC mode #2)
    public static final int ECONOMIC2_NAVIGATION_FREQUENCY  = 1;     // Navigation frequency in Hz (ECONOMIC mode #2)
    
    /**
     * These negative codes are stored by navigate and parseMessage next to any code taken from
     * native output. setMode resets the stored code to 0.
     */
    public static final int ERROR_CODE_JNI_NOT_LOADED      = -10001;
    public static final int ERROR_CODE_NO_CONFIG           = -10002;
    public static final int ERROR_CODE_INVALID_XML         = -10003;
    public static final int ERROR_CODE_PARSE_ERROR         = -10004;
    
    /* Debugging level (0 = no messages; 1 = errors; 2 = info; 3 = debug): */
    public static int   DEBUG_LEVEL = 1;
    
    /**
     * Both helpers are created in the constructor and own the actual scanning and sampling. This
     * class only switches them on or off and reads their buffered results.
     */
    private MeasureThread       mMeasureThread      = null;
    private SensorThread        mSensorThread       = null;
    private Context             mContext            = null;
    /**
     * Holds the parsed archive data. It is null until loadArchive parses a config, and
     * cancelArchive or an empty file name resets it to null. While it is null, NORMAL and ECONOMIC
     * modes build no messages and navigate fails with ERROR_CODE_NO_CONFIG.
     */
    private Location            mLocation           = null;
    
    /**
     * Checked at the top of every loop pass. After terminate sets it, the loop leaves once its
     * current sleep ends.
     */
    private boolean             mStopFlag           = false;    // Set when NavigationThread has to be stopped
    private int                 mMode               = MODE_IDLE;// Current mode
    /**
     * Stays 0 in IDLE and SCAN. The loop clamps it to the range 1..100 before dividing by it, so a
     * value of 0 never reaches a division.
     */
    private int                 mFreq               = 0;        // Navigation frequency in Hz
    
    private int                 mErrorCode          = 0;        // Current error code
    /**
     * Incremented before each built message, so the first packet carries number 1. setMode does
     * not reset it.
     */
    private int                 mPacketNumber       = 0;        // Current packet number
    private int                 mTotalMessages      = 0;        // Total messages acquired
    /**
     * The lower time bound passed to the helper threads' result getters. After each message it
     * moves to timeNow + 1, so the next request begins after the time of the message just built.
     */
    private long                mScanTime           = 0;        // Time from which scan results are requested
    private long                mSensorTime         = 0;        // Time from which sensor results are requested
    /**
     * Reset by both setMode and loadArchive. getTotalTime counts whole seconds from this value.
     */
    private long                mFromTime           = 0;        // Time when navigation was started
    private boolean             mPdrEnabled         = false;    // Is Pedestrian Dead Reckoning enabled
    
    /**
     * Used only by the loop thread. It is opened on demand in FILE mode and closed at end of file,
     * when the mode is no longer FILE, or when the loop exits.
     */
    private FileInputStream     mNavigationFileStream = null;   // Navigation file stream
    
    private String              mNavigationFile     = "";     // Navigation file (if set, navigation from this file starts)
    private String              mError              = "";       // Last error
    
    private String              mLogFile            = "";       // Log file name
    private String              mTrackFile          = "";       // Track file name
    
    /**
     * Keyed by device id, so iteration follows the sorted id order. updateDevice fills it from
     * parsed replies and the run loop prunes stale entries.
     */
    private Map<String, DeviceInfo>  mDeviceMap     = new TreeMap<String, DeviceInfo>();
    
    /**
     * Created on first use and reused by makeRoute and parseMessage. Both methods are
     * synchronized, so only one of them uses the builder at a time.
     */
    private DocumentBuilderFactory mFactory         = null;     // XML Document factory
    private DocumentBuilder        mBuilder         = null;     // XML Document builder
    
    /* Constructor takes current context as an argument */
    public NavigationThread(Context context)
    {
        mContext        = context;
        
        // Setting default exception handler:
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        
        // The helpers must exist before start(), because run() and the delegating getters and
        // setters dereference them without null checks.
        mMeasureThread  = new MeasureThread(mContext);
        mSensorThread   = new SensorThread(mContext); 
        // The loop may begin before the constructor returns. Every field it reads already has its
        // initializer value or was assigned above.
        super.start();
    }
    
    /* Method stops all navigation threads: */
    public synchronized void terminate()
    {
        // The helpers are asked to stop as well, so that the joins at the end of run() can return.
        mStopFlag = true;
        mMeasureThread.terminate();
        mSensorThread.terminate();
    }
    
    /* Method switches between navigation modes: IDLE, SCAN, NORMAL, FILE and ECONOMIC */
    public synchronized void setMode(int mode)
    {
        // Setting the current mode again is a no-op and does not reset counters or time bases.
        if (mMode == mode) return;
        
        // All time bases move to now, so readings buffered before the switch are not included in
        // the next message.
        long timeNow = ObtebexSDK.currentTimeMillis();
        mMode        = mode;
        mFromTime    = timeNow;
        mScanTime    = timeNow;
        mSensorTime  = timeNow;
        mTotalMessages = 0;
        mErrorCode   = 0;
        
        // An unknown mode value still updates mMode and resets the counters, but it leaves mFreq
        // and the helper settings as they were. The loop's default branch only sleeps for such a
        // value.
        switch (mode)
        {
            case MODE_IDLE:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode IDLE");
                mFreq = 0;
                mMeasureThread.setWifiScanEnabled(false);
                mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
                mSensorThread.setSensorsEnabled(false, 0);
                mSensorThread.setGpsEnabled(false, 0);
                break;
            // SCAN switches every source on with fixed settings but sets the frequency to 0. The
            // loop therefore only sleeps while the helpers fill their buffers for callers of
            // getScanResults and getSensorResults.
            case MODE_SCAN:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode SCAN");
                mFreq = 0;
                mMeasureThread.setWifiScanEnabled(true);
                mMeasureThread.setBluetoothScanEnabled(true, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(true, 1);
                mSensorThread.setGpsEnabled(true, 1000);
                break;
            // FILE shares NORMAL's settings, so a replay reads one stored message per 100 ms.
            case MODE_NORMAL:
            case MODE_FILE:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, mode == MODE_FILE ? "Set mode FILE" : "Set mode NORMAL");
                mFreq = NORMAL_NAVIGATION_FREQUENCY;
                mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
                break;
            case MODE_ECONOMIC1:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode ECONOMIC-1");
                mFreq = ECONOMIC1_NAVIGATION_FREQUENCY;
                mMeasureThread.setWifiScanEnabled(ECONOMIC1_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC1_BLUETOOTH_SCAN_ENABLED, ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(ECONOMIC1_SENSORS_ENABLED, ECONOMIC1_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(ECONOMIC1_GPS_ENABLED, ECONOMIC1_GPS_DELAY);
                break;
            case MODE_ECONOMIC2:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode ECONOMIC-2");
                mFreq = ECONOMIC2_NAVIGATION_FREQUENCY;
                mMeasureThread.setWifiScanEnabled(ECONOMIC2_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC2_BLUETOOTH_SCAN_ENABLED, ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(ECONOMIC2_SENSORS_ENABLED, ECONOMIC2_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(ECONOMIC2_GPS_ENABLED, ECONOMIC2_GPS_DELAY);
                break;
        }
    }
    
    
    /* Set navigation file. May be invoked only in non-FILE mode */
    public synchronized void setNavigationFile(String filename)
    {
        // Changing the file during a replay is refused. The stream is opened lazily by the run
        // loop and closed only at end of file or when FILE mode is left, so set the file before calling
        // setMode(MODE_FILE). A null file name makes FILE mode wait without reading.
        if (mMode == MODE_FILE)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Unable to set navigation file! Current file is not finished!");
            return;
        }
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set navigation file: " + filename);
        // A null name is stored as null. In FILE mode the loop then waits without opening
        // anything.
        mNavigationFile = (filename == null) ? null : new String(filename);
    }
    
    
    /* Set log file. May be invoked every moment */
    public synchronized void setLogFile(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set log file: " + filename);
        mLogFile = (filename == null) ? null : new String(filename);
    }
    
    /* Set track file. May be invoked every moment */
    public synchronized void setTrackFile(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set track file: " + filename);
        mTrackFile = (filename == null) ? null : new String(filename);
    }
    
    /* Enable Pedestrian Dead Reckoning: */
    public synchronized void setPdrEnabled(int subLoc, float x, float y) {
        mPdrEnabled = true;
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Set PDR enabled: [%d, %.2f, %.2f]", subLoc, x, y));
        // The sublocation and coordinates go to the native navigator unchanged, and the native
        // code performs the dead reckoning.
        NativeUtils.jniNavigateEnablePdr(subLoc, x, y);
    }
    
    /* Disable Pedestrian Dead Reckoning: */
    public synchronized void setPdrDisabled() {
        mPdrEnabled = false;
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set PDR disabled");
        NativeUtils.jniNavigateDisablePdr();
    }
    
    
    /* Method checks if zip archive file is valid, and if so, loads it as a current map archive */
    public synchronized boolean loadArchive(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Loading map archive: " + filename);
        
        // The error is set to null rather than an empty string, so getLastError returns null after
        // a successful load.
        mError       = null;
        mFromTime    = ObtebexSDK.currentTimeMillis();
        mTotalMessages = 0;
        
        byte[]     data;
        Location   l = null;
        
        // Filename can be null or empty. Then we just set current location to null (it can be useful)
        if (filename == null || filename.length() == 0)
        {
            // An empty or null name clears the stored location parameters and the current
            // Location, and the method still reports success.
            ObtebexSDK.setParameter(mContext, "location_id" , 0);
            ObtebexSDK.setParameter(mContext, "location_file", "");
            mLocation = null;
            return true;
        }
        
        // Loading general information about location:
        l = new Location();
        // The new Location stays local until config.xml parses. If reading or parsing the config
        // fails, the previously loaded location remains current.
        l.archiveFile = new String(filename);
        data = NativeUtils.jniZipReadFile(filename, "config.xml");
        if (data == null || data.length == 0)
        {
            mError = "Invalid or corrupted map archive (unable to read 'config.xml')!";
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, mError);
            return false;
        }
        if (!Parser.parseConfigXml(data, l))
        {
            mError = "Invalid or corrupted 'config.xml'!";
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, mError);
            return false;
        }
        // From here on, mLocation and the stored parameters point to the new archive, even if the
        // native load below returns an error.
        mLocation = l;
        ObtebexSDK.setParameter(mContext, "location_id" , mLocation.id);
        ObtebexSDK.setParameter(mContext, "location_file", filename);
        
        // Loading beacons.xml:
        data = NativeUtils.jniZipReadFile(filename, "beacons.xml");
        // Optional entries: a missing or empty entry is skipped, and the parser's return value is
        // not checked.
        if (data != null && data.length > 0)
            Parser.parseBeaconsXml(data, l);
        
        // Loading measure.xml:
        data = NativeUtils.jniZipReadFile(filename, "measure.xml");
        if (data != null && data.length > 0)
            Parser.parseMeasureXml(data, l);
        
        // Loading version.txt:
        data = NativeUtils.jniZipReadFile(filename, "version.txt");
        if (data != null && data.length > 0)
            Parser.parseVersion(data, l);
        
        // Loading INI files:
        String[] files = NativeUtils.jniZipGetFiles(filename);
        // Sorting makes INI files parse in a fixed name order whatever their order in the zip.
        Arrays.sort(files);
        for (int i = 0; i < files.length; ++i) if (files[i].endsWith(".ini"))
        {
            data = NativeUtils.jniZipReadFile(filename, files[i]);
            if (data != null && data.length > 0)
                Parser.parseIniData(data, files[i], l);
        }
        
        // Loading archive:
        int errorCode = NativeUtils.jniLoadArchive(filename, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel());
        if (errorCode != 0)
        {
            mError = "Invalid or corrupted archive!";
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, mError);
            return false;
        }
        
        // At info level, lists every graph tag known to the native side together with its
        // description, and then the current tag.
        if (DEBUG_LEVEL >= 2)
        {
            String graphTag = getGraphTag();
            String[] graphTags  = getGraphTags();
            for (int i = 0; graphTags != null && i < graphTags.length; ++i)
            {
                String description = getGraphDescription(graphTags[i]);
                Log.d(TAG, "Adding graph: " + graphTags[i] + ": " + description);
            }
            Log.d(TAG, "Current graph: " + graphTag);
        }
        
        return true;
    }
    
    /* Method loads some information about location from a given archive. If it could not be loaded, it returns null */
    public synchronized Location lookupArchive(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Lookup archive: " + filename);
        
        byte[] data;
        Location l = null;
        
        // Reads the same entries as loadArchive but changes no state, skips INI files and the
        // native load, and reports any failure by returning null.
        if (filename == null || filename.length() == 0)
            return null;
        
        // Loading general information about location:
        l = new Location();
        l.archiveFile = new String(filename);
        data = NativeUtils.jniZipReadFile(filename, "config.xml");
        if (data == null || data.length == 0)
            return null;
        
        if (!Parser.parseConfigXml(data, l))
            return null;
        
        // Loading beacons.xml:
        data = NativeUtils.jniZipReadFile(filename, "beacons.xml");
        if (data != null && data.length > 0)
            Parser.parseBeaconsXml(data, l);
        
        // Loading measure.xml:
        data = NativeUtils.jniZipReadFile(filename, "measure.xml");
        if (data != null && data.length > 0)
            Parser.parseMeasureXml(data, l);
        
        // Loading version.txt:
        data = NativeUtils.jniZipReadFile(filename, "version.txt");
        if (data != null && data.length > 0)
            Parser.parseVersion(data, l);
        
        return l;
    }
    
    /* Method cancels current archive (resets stored location parameters) */
    public synchronized void cancelArchive()
    {
        // Clears the same stored parameters as loadArchive does for an empty name. The native side
        // is not told.
        ObtebexSDK.setParameter(mContext, "location_id" , 0);
        ObtebexSDK.setParameter(mContext, "location_file", "");
        mLocation = null;
    }
    
    /* Method loads measurements from 'measure.xml' of the current archive into Location object */
    public synchronized boolean loadMeasurements()
    {
        if (mLocation == null) return false;
        
        // Reads measure.xml again from the current archive into the current Location and returns
        // the parser's result. It returns false when there is no location or the entry is empty.
        byte[] data = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
        
        // Loading measure.xml:
        if (data != null && data.length > 0)
            return Parser.parseMeasureXml(data, mLocation);
        
        return false;
    }
    
    /* Method sets current graph */
    public synchronized void setGraphTag(String tag)
    {
        // The graph and target calls below only forward to the native navigator; the object lock
        // orders them with other synchronized calls.
        NativeUtils.jniSetGraphTag(tag);
    }
    
    /* Method gets current graph */
    public synchronized String getGraphTag()
    {
        return NativeUtils.jniGetGraphTag();
    }
    
    /* Method gets description of graph tag */
    public synchronized String getGraphDescription(String tag)
    {
        return NativeUtils.jniGetGraphDescription(tag);
    }
    
    /* Method gets list of tags */
    public synchronized String[] getGraphTags()
    {
        return NativeUtils.jniGetGraphTags();
    }
    
    /* Add new target point */
    public synchronized void addTarget(LocationPoint P)
    {
        NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
    }
    
    /* Set target point. Just a convenience wrapper for two methods: cancelTargets() and addTarget() */
    public synchronized void setTarget(LocationPoint P)
    {
        // Both calls run under this method's lock, since Java locks are reentrant. No other
        // synchronized method can add a target between the cancel and the add.
        cancelTargets();
        addTarget(P);
    }
    
    /* Reset all targets (now there is no target point at all) */
    public synchronized void cancelTargets()
    {
        NativeUtils.jniCancelTargets();
    }
    
    /* Routes to a set of destination points; not implemented, always returns null */
    public List<DevicePath> makeRoutes(LocationPoint src, List<LocationPoint> dstList)
    {
        if (mLocation == null) return null;
        
        return null;
    }
    
    /* Build route from a given starting point to a given destination point (current graph is assumed) */
    public LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q)
    {
        // The tag is read by a separate locked call before the three-argument version takes the
        // lock again.
        return makeRoute(P, Q, getGraphTag());
    }
    
    /* Build route from a given starting point to a given destination point and a given graph tag */
    public synchronized LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q, String tag)
    {
        if (mLocation == null) return null;
        
        // The native router returns XML text holding vertex elements. For example, <vertex
        // sublocation="2" x="10.5" y="3"/> becomes a point on sublocation 2 at (10.5, 3.0).
        String path = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y, tag);
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Route: " + path);
        if (path == null || path.length() == 0)
            return null;
        
        try
        {
            if (mFactory == null)
            {
                mFactory = DocumentBuilderFactory.newInstance();
                // The null checks return null, like a parse failure.
                if (mFactory == null) return null;
            }
            
            if (mBuilder == null)
            {
                mBuilder = mFactory.newDocumentBuilder();
                if (mBuilder == null) return null;
            }
            
            InputStream inputStream = new ByteArrayInputStream(path.getBytes("UTF-8"));
            Document doc = mBuilder.parse(inputStream);
            Element rootElement = doc.getDocumentElement();
            
            NodeList vertexes = rootElement.getElementsByTagName("vertex");
            // The array has one slot per vertex found at any depth. A reply without vertices gives
            // a zero-length array, not null.
            LocationPoint[] points = new LocationPoint[vertexes.getLength()];
            
            for (int j = 0; j < vertexes.getLength(); ++j)
            {
                Element vertex = (Element)vertexes.item(j);
                LocationPoint v = new LocationPoint();
                
                // Each attribute is parsed on its own. A missing or malformed value leaves that
                // LocationPoint field at its default, and the other fields are still read.
                try {v.subLocation = Integer.parseInt(vertex.getAttribute("sublocation"));} catch (Throwable e) {}
                try {v.x = Float.parseFloat(vertex.getAttribute("x"));} catch (Throwable e) {}
                try {v.y = Float.parseFloat(vertex.getAttribute("y"));} catch (Throwable e) {}
                points[j] = v;
            }
            
            return points;
        }
        catch (Throwable e)
        {
            // On any failure, the stack trace and the raw route text are logged at error level,
            // and the method returns null.
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, path);
            }
        }
        
        return null;
    }
    
    /* Get current device info */
    public synchronized DeviceInfo getDeviceInfo()
    {
        // Returns the map's own entry for this device's id, not a new object. In FILE mode it
        // returns the first entry in key order, whatever its id.
        String deviceId = ObtebexSDK.getDeviceId();
        
        for (Map.Entry<String, DeviceInfo> entry : mDeviceMap.entrySet())
        {
            DeviceInfo di = entry.getValue();
            if (di.id.equals(deviceId) || mMode == MODE_FILE)
                return di;
        }
        
        return null;
    }
    
    /* Get devices info */
    public synchronized List<DeviceInfo> getDeviceList()
    {
        // Each entry is passed through the DeviceInfo(DeviceInfo) constructor before it goes into
        // a new list.
        List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
        
        for (Map.Entry<String, DeviceInfo> entry : mDeviceMap.entrySet())
        {
            DeviceInfo di = entry.getValue();
            deviceList.add(new DeviceInfo(di));
        }
        
        return deviceList;
    }
    
    /* Returns current mode: */
    public synchronized int getMode()
    {
        return mMode;
    }
    
    
    /* Returns current log file: */
    public synchronized String getLogFile()
    {
        return mLogFile == null ? null : new String(mLogFile);
    }
    
    
    /* Returns current track file: */
    public synchronized String getTrackFile()
    {
        return mTrackFile == null ? null : new String(mTrackFile);
    }
    
    
    /* Returns current navigation file (if we navigate in file mode now) */
    public synchronized String getNavigationFile()
    {
        return mNavigationFile == null ? null : new String(mNavigationFile);
    }
    
    
    /* Returns last error: */
    public synchronized String getLastError()
    {
        return mError == null ? null : new String(mError);
    }
    
    /* Get path to current archive */
    public synchronized String getArchivePath()
    {
        return mLocation == null? null : new String(mLocation.archiveFile);
    }
    
    /* Returns reference to current Location: */
    public synchronized Location getLocation()
    {
        return mLocation;
    }
    
    
    /* Has a current valid location? */
    public synchronized boolean hasLocation()
    {
        return (mLocation != null);
    }
    
    /* Get current location ID */
    public synchronized int getLocationId()
    {
        return (mLocation != null)? mLocation.id : 0;
    }
    
    /* Get current location version */
    public synchronized int getLocationVersion()
    {
        return (mLocation != null)? mLocation.version : 0;
    }
    
    
    /* Get current error code */
    public synchronized int getErrorCode()
    {
        return mErrorCode;
    }
    
    /* Get time, spent since location was loaded */
    public synchronized int getTotalTime()
    {
        // Integer division truncates the result: 2500 ms since mFromTime gives 2.
        return (int)((ObtebexSDK.currentTimeMillis() - mFromTime)/1000);
    }
    
    /* Get total messages processed since location was loaded: */
    public synchronized int getTotalMessages()
    {
        return mTotalMessages;
    }
    
    // Has a current wifi support in Android device?
    public boolean isWifiEnabled()
    {
        // The radio, sensor and scanner methods below are not synchronized. They call straight
        // into the helper threads.
        return mMeasureThread.isWifiEnabled();
    }
    public boolean isBluetoothEnabled()
    {
        return mMeasureThread.isBluetoothEnabled();
    }
    
    // Has a current gps support in Android device?
    public boolean isGpsProviderEnabled()
    {
        return mSensorThread.isGpsProviderEnabled();
    }
    
    /* Get Wifi scans starting from the 'fromTime' timestamp: */
    public List<WScanResult> getScanResults(long fromTime)
    {
        return mMeasureThread.getScanResults(fromTime);
    }
    
    /* Get sensor measurements starting from the 'fromTime' timestamp: */
    public List<SensorResult> getSensorResults(long fromTime)
    {
        return mSensorThread.getSensorResults(fromTime);
    }
    
    /* Get current accelerometer vector: */
    public float[] getAccelVector()
    {
        return mSensorThread.getAccelVector();
    }
    
    
    /* Get current magnetometer vector: */
    public float[] getMagnetVector()
    {
        return mSensorThread.getMagnetVector();
    }
    
    
    /* Get current gyroscope vector: */
    public float[] getGyroVector()
    {
        return mSensorThread.getGyroVector();
    }
    
    
    /* Get current orientation vector: */
    public float[] getOrientVector()
    {
        return mSensorThread.getOrientVector();
    }
    
    
    /* Get current location vector: */
    public double[] getLocationVector()
    {
        return mSensorThread.getLocationVector();
    }
    
    /* Enable/disable bluetooth: */
    public void setBluetoothEnabled(boolean enabled)
    {
        mMeasureThread.setBluetoothEnabled(enabled);
    }
    
    /* Enable/disable bluetooth scanner: */
    public void setBluetoothScanEnabled(boolean enabled, int period, int timeout)
    {
        mMeasureThread.setBluetoothScanEnabled(enabled, period, timeout);
    }
    
    /* Enable/disable wifi: */
    public void setWifiEnabled(boolean enabled)
    {
        mMeasureThread.setWifiEnabled(enabled);
    }
    
    /* Enable/disable Wifi scanner: */
    public void setWifiScanEnabled(boolean enabled)
    {
        mMeasureThread.setWifiScanEnabled(enabled);
    }
    
    
    /* Enable/disable sensor monitoring: */
    public void setSensorsEnabled(boolean enabled, int delay)
    {
        mSensorThread.setSensorsEnabled(enabled, delay);
    }
    
    
    /* Enable/disable gps monitoring: */
    public void setGpsEnabled(boolean enabled, int delay)
    {
        mSensorThread.setGpsEnabled(enabled, delay);
    }
    
    
    /* Build XML message for navigation: */
    public String buildMessage(long timeNow, int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults, String checkPoint)
    {
        // The message has a device element, then entries for radio readings, then sensors.
        // Readings time-stamped after timeNow are skipped.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append(String.format(Locale.ENGLISH,"<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));
        
        String currentConfig = "";
        if (mLocation != null)
        {
            // Example: id 12, version 3 and a modified location give "12:3+". With no location the
            // attribute is empty.
            currentConfig = String.format(Locale.ENGLISH,"%d:%d", mLocation.id, mLocation.version);
            if (mLocation.modified)
                currentConfig += "+";
        }
        
        // The run loop passes null, which removes the checkPoint attribute entirely.
        String stringCheckPoint = (checkPoint == null)? "" : ("checkPoint=\""+checkPoint+"\"");
        
        // Initializing device info:
        long timeOffset = ObtebexSDK.getTimeOffset();
        // getTimeOffset returning Long.MAX_VALUE means no server offset is known. In that case
        // serverTime is 0 and its attribute is written empty.
        long serverTime = (timeOffset == Long.MAX_VALUE)? 0 : (timeNow + timeOffset);
        sb.append(String.format(Locale.ENGLISH,
                                "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
                                ObtebexSDK.getDeviceModel(),
                                ObtebexSDK.getDeviceId(),
                                "1da5612",
                                ObtebexSDK.getBatteryLevel(),
                                currentConfig,
                                stringCheckPoint,
                                ObtebexSDK.timeToString(timeNow),
                                serverTime == 0 ? "" : ObtebexSDK.timeToString(serverTime)));
        
        // Adding list of scanned Wifi:
        sb.append(String.format(Locale.ENGLISH,"  <entries>\n"));
        // Offsets are in milliseconds before timeNow: a scan at 9800 with timeNow 10000 gets
        // offset 200. Types other than 1, 2 and 3 are dropped.
        if (scanResults != null) for (int i = 0; i < scanResults.size(); ++i)
        {
            WScanResult r = scanResults.get(i);
            if (r.time > timeNow) continue; // Future measurements must not be passed to server
            switch (r.type)
            {
                case 1: // Wifi
                    sb.append(String.format(Locale.ENGLISH,"    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
                                            r.BSSID,
                                            r.level,
                                            r.frequency,
                                            timeNow - r.time));
                    break;
                    
                case 2: // BLE
                    sb.append(String.format(Locale.ENGLISH,"    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
                                            r.BSSID,
                                            r.level,
                                            timeNow - r.time));
                    break;
                    
                case 3: // Beacon
                    sb.append(String.format(Locale.ENGLISH,"    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
                                            r.BSSID,
                                            r.level,
                                            r.power,
                                            r.battery,
                                            r.distance,
                                            timeNow - r.time));
                    break;
            }
        }
        sb.append(String.format(Locale.ENGLISH,"  </entries>\n"));
        
        // Adding list of sensor measurements:
        sb.append(String.format(Locale.ENGLISH,"  <sensors>\n"));
        // Each sensor reading needs at least four values. Codes 101–105 get names; any other code
        // is still written, with an empty type name.
        if (sensorResults != null) for (int i = 0; i < sensorResults.size(); ++i)
        {
            SensorResult r = sensorResults.get(i);
            if (r.time > timeNow) continue; // Future measurements must not be passed to server
            String typeStr = "";
            switch (r.type)
            {
                case 101:
                    typeStr = "ACCELEROMETER";
                    break;
                case 102:
                    typeStr = "MAGNETOMETER";
                    break;
                case 103:
                    typeStr = "GYROSCOPE";
                    break;
                case 104:
                    typeStr = "ORIENTATION";
                    break;
                case 105:
                    typeStr = "LOCATION";
                    break;
            }
            // Non-location readings use four decimals and round the fourth value to a whole
            // number. Location readings keep eight decimals for all four values.
            if (r.type != 105) // Not a location
            {
                sb.append(String.format(Locale.ENGLISH,"    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                                        typeStr,
                                        r.values[0],
                                        r.values[1],
                                        r.values[2],
                                        r.values[3],
                                        timeNow - r.time));
            }
            else
            {
                sb.append(String.format(Locale.ENGLISH,"    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n",
                                        typeStr,
                                        r.values[0],
                                        r.values[1],
                                        r.values[2],
                                        r.values[3],
                                        timeNow - r.time));
            }
        }
        sb.append(String.format(Locale.ENGLISH,"  </sensors>\n"));
        
        sb.append("</message>\n");
        return sb.toString();
    }
    
    /* Parse XML message containing current location info: */
    public synchronized void parseMessage(String message)
    {
        // Any failure stops processing of the remaining devices and sets ERROR_CODE_PARSE_ERROR.
        // Devices already handled keep their updates.
        try
        {
            if (mFactory == null)
            {
                mFactory = DocumentBuilderFactory.newInstance();
                if (mFactory == null) return;
            }
            
            if (mBuilder == null)
            {
                mBuilder = mFactory.newDocumentBuilder();
                if (mBuilder == null) return;
            }
            
            InputStream inputStream = new ByteArrayInputStream(message.getBytes("UTF-8"));
            Document doc = mBuilder.parse(inputStream);
            Element rootElement = doc.getDocumentElement();
            // getElementsByTagName finds device elements at any depth under the root, not only
            // direct children.
            NodeList devices = rootElement.getElementsByTagName("device");
            
            for (int i = 0; i < devices.getLength(); ++i)
            {
                if (devices.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                
                Element device = (Element)devices.item(i);
                String deviceId   = device.getAttribute("id");
                String deviceType = device.getAttribute("type");
                String deviceTime = device.getAttribute("time");
                
                // Some default values (just in case):
                int   deviceLocation  = 0;
                int   deviceSubLocation = 0;
                float deviceX = 0.0f;
                float deviceY = 0.0f;
                float deviceZ = 0.0f;
                float deviceR = 0.0f;
                float deviceAzimuth = 0.0f;
                float devicePitch = 0.0f;
                float deviceRoll  = 0.0f;
                float stepLength = 0.0f;
                int   stepCount  = 0;
                
                String postMessage = "";
                List<DevicePath> paths = null;
                List<ZoneInfo>   zones = null;
                
                // Parsing current device location:
                NodeList children = device.getChildNodes();
                // Only direct element children of a device are examined, and unknown names are
                // ignored. A repeated coordinates or orientation element overwrites the values
                // read before it.
                for (int j = 0; j < children.getLength(); ++j)
                {
                    if (children.item(j).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    
                    Element elem = (Element)children.item(j);
                    if (elem.getNodeName().equals("coordinates"))
                    {
                        if (elem.hasAttribute("location"))
                        {
                            try {deviceLocation = Integer.parseInt(elem.getAttribute("location"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("sublocation"))
                        {
                            try {deviceSubLocation = Integer.parseInt(elem.getAttribute("sublocation"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("x"))
                        {
                            try {deviceX = Float.parseFloat(elem.getAttribute("x"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("y"))
                        {
                            try {deviceY = Float.parseFloat(elem.getAttribute("y"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("z"))
                        {
                            try {deviceZ = Float.parseFloat(elem.getAttribute("z"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("r"))
                        {
                            try {deviceR = Float.parseFloat(elem.getAttribute("r"));} catch (Throwable error) {}
                        }
                    }
                    
                    if (elem.getNodeName().equals("orientation"))
                    {
                        if (elem.hasAttribute("azimuth"))
                        {
                            try {deviceAzimuth = Float.parseFloat(elem.getAttribute("azimuth"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("pitch"))
                        {
                            try {devicePitch = Float.parseFloat(elem.getAttribute("pitch"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("roll"))
                        {
                            try {deviceRoll = Float.parseFloat(elem.getAttribute("roll"));} catch (Throwable error) {}
                        }
                    }
                    
                    if (elem.getNodeName().equals("step"))
                    {
                        if (elem.hasAttribute("length"))
                        {
                            try {stepLength = Float.parseFloat(elem.getAttribute("length"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("count"))
                        {
                            try {stepCount = Integer.parseInt(elem.getAttribute("count"));} catch (Throwable error) {}
                        }
                    }
                    
                    // Each path element becomes one DevicePath holding every vertex found at any
                    // depth under it. If no path is present, paths stays null.
                    if (elem.getNodeName().equals("path"))
                    {
                        NodeList vertexes = elem.getElementsByTagName("vertex");
                        DevicePath path = new DevicePath(vertexes.getLength());
                        
                        if (elem.hasAttribute("length"))
                        {
                            try {path.length = Float.parseFloat(elem.getAttribute("length"));} catch (Throwable error) {}
                        }
                        
                        for (int k = 0; k < vertexes.getLength(); ++k)
                        {
                            LocationPoint P = new LocationPoint();
                            Element vertex = (Element)vertexes.item(k);
                            
                            if (vertex.hasAttribute("sublocation"))
                            {
                                try {P.subLocation = Integer.parseInt(vertex.getAttribute("sublocation"));} catch (Throwable error) {}
                            }
                            if (vertex.hasAttribute("x"))
                            {
                                try {P.x = Float.parseFloat(vertex.getAttribute("x"));} catch (Throwable error) {}
                            }
                            if (vertex.hasAttribute("y"))
                            {
                                try {P.y = Float.parseFloat(vertex.getAttribute("y"));} catch (Throwable error) {}
                            }
                            
                            path.path[k] = P;
                        }
                        
                        if (paths == null)
                            paths = new ArrayList<DevicePath>();
                        paths.add(path);
                    }
                    
                    // A zone is kept only when its parsed id is above zero. If no zone is kept,
                    // zones stays null.
                    if (elem.getNodeName().equals("zone"))
                    {
                        ZoneInfo Z = new ZoneInfo();
                        
                        if (elem.hasAttribute("id"))
                        {
                            try {Z.id = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("timeout"))
                        {
                            try {Z.timeout = Integer.parseInt(elem.getAttribute("timeout"));} catch (Throwable error) {}
                        }
                        if (elem.hasAttribute("name"))
                        {
                            Z.name = elem.getAttribute("name");
                        }
                        
                        if (Z.id > 0)
                        {
                            if (zones == null)
                                zones = new ArrayList<ZoneInfo>();
                            zones.add(Z);
                        }
                    }
                    
                    // If a post element holds several CDATA children, the last one wins. Plain
                    // text children are ignored.
                    if (elem.getNodeName().equals("post"))
                    {
                        NodeList list2 = elem.getChildNodes();
                        for (int k = 0; k < list2.getLength(); ++k)
                        {
                            Node n = list2.item(k);
                            if (n.getNodeType() == Node.CDATA_SECTION_NODE)
                            {
                                postMessage = (n.getNodeValue());
                            }
                        }
                    }
                }
                
                // getAttribute returns an empty string for a missing attribute, so devices without
                // an id are stored under the placeholder key. Every device therefore reaches
                // updateDevice.
                if (deviceId == null || deviceId.length() == 0)
                    deviceId = "00:00:00:00:00:00";
                if (deviceId.length() > 0)
                {
                    updateDevice(deviceId, deviceType, deviceTime, deviceLocation, deviceSubLocation,
                                 deviceX, deviceY, deviceZ, deviceR,
                                 deviceAzimuth, devicePitch, deviceRoll,
                                 stepLength, stepCount, postMessage, paths, zones);
                }
            }
        } catch (Throwable error)
        {
            setErrorCode(ERROR_CODE_PARSE_ERROR);
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(error));
                Log.e(TAG, message);
            }
        }
    }
    
    /**
     * Builds one letter for each enabled source. For example, Bluetooth and GPS enabled with Wi-Fi
     * disabled gives "bg". The result is sent with the configuration request.
     */
    public String getPermissions()
    {
        String permString = "";
        if (isBluetoothEnabled())     permString += "b";
        if (isWifiEnabled())     permString += "w";
        if (isGpsProviderEnabled()) permString += "g";
        return permString;
    }
    
    /* Reads the next message from a file; messages are separated by an empty line */
    private String readNextMessage(FileInputStream file)
    {
        // Reads byte by byte until two newlines in a row. For "A\n\nB\n\n" the first call returns
        // "A\n" and the second "B\n". At end of stream it returns null and discards any partial
        // text.
        if (file == null) return null;
        
        try
        {
            int a, b = 0;
            StringBuilder sb = new StringBuilder();
            
            while (true)
            {
                a = file.read();
                if (a < 0) return null;
                if (((char)a) == '\n' && ((char)b) == '\n') break;
                sb.append((char)a);
                b = a;
            }
            
            String message = sb.toString();
            return message;
        }
        catch (Throwable error)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(error));
                Log.e(TAG, "Unable to read log file!");
            }
            return null;
        }
    }
    
    /**
     * Private but synchronized, so the loop's writes and getErrorCode's reads use the same lock.
     */
    private synchronized void setErrorCode(int errorCode)
    {
        mErrorCode = errorCode;
    }
    
    /**
     * Finds text such as "ErrorCode = -5" anywhere in the native output and captures the signed
     * number.
     */
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("ErrorCode = (\\-?[0-9]+)");

    /* Process XML-message */
    private boolean navigate(String message)
    {
        // Without a loaded archive, no message goes to the native navigator.
        if (mLocation == null)
        {
            setErrorCode(ERROR_CODE_NO_CONFIG);
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Error: location archive is not specified!");
            return false;
        }
        
        // The message is appended to the log file before navigation. The added blank line is the
        // same separator readNextMessage splits on.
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
            Log.d(TAG, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n",
                  outMessage));
        
        // If the output reports an error code, that code is stored and no positions are parsed
        // from the output.
        Matcher m = ERROR_CODE_PATTERN.matcher(outMessage);
        if (m.find())
        {
            try { setErrorCode(Integer.parseInt(m.group(1))); } catch (Throwable error) {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Error: parsing error code!");
                setErrorCode(ERROR_CODE_PARSE_ERROR);
            }
            return false;
        }
        
        // Parsing output XML message
        try
        {
            // The code is cleared first, so success means parseMessage left it at 0. parseMessage
            // reports its own failures only through that code.
            setErrorCode(0);
            parseMessage(outMessage);
            if (getErrorCode() == 0)
                return true;
        } catch (Throwable error) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Error: parsing XML!");
            setErrorCode(ERROR_CODE_PARSE_ERROR);
        }
        return false;
    }
    
    private synchronized void updateDevice(String deviceId, String deviceType, String deviceTime, int deviceLocation, int deviceSubLocation,
                                           float deviceX, float deviceY, float deviceZ, float deviceR,
                                           float deviceAzimuth, float devicePitch, float deviceRoll,
                                           float stepLength, int stepCount, String postMessage, List<DevicePath> paths, List<ZoneInfo> zones)
    {
        // A device gets its map entry the first time it is seen. Every later reply overwrites all
        // of its fields, including paths and zones, which may become null.
        if (!mDeviceMap.containsKey(deviceId))
        {
            DeviceInfo dn = new DeviceInfo();
            dn.id   = new String(deviceId);
            mDeviceMap.put(deviceId, dn);
            
            if (DEBUG_LEVEL >= 3)
                Log.d(TAG, String.format(Locale.ENGLISH, "ADD DEVICE <%s>", dn.id));
        }
        long timeNow = ObtebexSDK.currentTimeMillis();
        
        DeviceInfo dn = mDeviceMap.get(deviceId);
        dn.type     = new String(deviceType);
        dn.time     = new String(deviceTime);
        dn.x        = deviceX;
        dn.y        = deviceY;
        dn.z        = deviceZ;
        dn.r        = deviceR;
        dn.location   = deviceLocation;
        dn.subLocation= deviceSubLocation;
        dn.azimuth  = deviceAzimuth;
        dn.pitch    = devicePitch;
        dn.roll     = deviceRoll;
        dn.stepLength = stepLength;
        dn.stepCount  = stepCount;
        // The local clock time of this update is what the run loop compares against
        // DEVICE_STORAGE_TIMEOUT when pruning.
        dn.timeLabel = timeNow;
        
        dn.postMessage = postMessage;
        dn.paths = paths;
        dn.zones = zones;
        
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
                                     dn.id, dn.location, dn.subLocation, dn.x, dn.y, dn.azimuth));
        
        // Appends one line per update to the track file, for example "<time> 5 2 10.00 4.50 0.00
        // 1.20 90.00".
        ObtebexSDK.logMessage(mTrackFile, String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f %.2f\n",
                                                         dn.time, dn.location, dn.subLocation, dn.x, dn.y, dn.z, dn.r, dn.azimuth), true);
        
        // Posting location to the external server:
        long postTimeout = ObtebexSDK.getParameter(mContext, "post_messages_timeout", 0) * 1000;
        if (postTimeout > 0 && (dn.postMessage.length() > 0 || postTimeout < timeNow - ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE")))
        {
            // A position post needs the device's sublocation in the current Location. Coordinates
            // are divided by its size: x 25 on width 50 gives kx 0.500000. The time stamp is
            // updated only when this post happens.
            SubLocation sub = (mLocation == null) ? null : mLocation.getSubLocation(dn.subLocation);
            if (sub != null)
            {
                ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");
                String message = String.format(Locale.ENGLISH, "<H u=\"%s\" a=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
                                               dn.id, ObtebexSDK.getWifiAddress(), dn.subLocation, dn.x/sub.width, dn.y/sub.height, dn.time);
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "POST MESSAGE: " + message);
                NativeUtils.jniPostMessage(message);
            }
            // Text carried in the reply is forwarded unchanged, in addition to the position post.
            if (dn.postMessage.length() > 0)
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "POST MESSAGE: " + dn.postMessage);
                NativeUtils.jniPostMessage(dn.postMessage);
            }
        }
    }
    
    /**
     * Matches "(major,minor,uuid)" inside a beacon's BSSID. For example, "(100,7,ABC-1)" gives
     * major 100, minor 7 and uuid "ABC-1".
     */
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");
    
    private synchronized void postBeacons(Map<String, WScanResult> beaconMap)
    {
        // Only beacon entries (type 3) are posted, and they are tagged with the current location
        // id. Nothing is posted without a location.
        if (mLocation == null) return;
        String uuid = "";
        
        for (Map.Entry<String, WScanResult> entry : beaconMap.entrySet())
        {
            String address = entry.getKey();
            WScanResult r = entry.getValue();
            if (r.type != 3) continue; // Beacons only
            
            Matcher m = mBeaconPattern.matcher(r.BSSID);
            if (!m.find()) continue;
            
            int major = -1;
            int minor = -1;
            // Parsing fails only when the digits overflow an int. The range check below then skips
            // such a beacon, as well as any value outside 0..65535.
            try { major = Integer.parseInt(m.group(1)); } catch (Throwable e) { major = -1; }
            try { minor = Integer.parseInt(m.group(2)); } catch (Throwable e) { minor = -1; }
            uuid = m.group(3);
            
            if (major < 0 || major > 65535 || minor < 0 || minor > 65535)
                continue;
            
            String message = String.format(Locale.ENGLISH, "<B uuid=\"%s\" major=\"%d\" minor=\"%d\" bt=\"%d\" pw=\"%d\" loc=\"%d\"/>",
                                           uuid, major, minor, r.battery, r.power, mLocation.id);
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "POST MESSAGE: " + message);
            NativeUtils.jniPostMessage(message);
        }
    }
    
    /* Post any event to the server */
    public synchronized void postEvent(String text)
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        // A "]]>" inside the text would close the CDATA section early, so it is split:
        String safeText = (text == null) ? null : text.replace("]]>", "]]]]><![CDATA[>");
        String message = String.format(Locale.ENGLISH, "<X u=\"%s\" d=\"%s\"><![CDATA[%s]]></X>",
                                       ObtebexSDK.getDeviceId(), ObtebexSDK.timeToString(timeNow), safeText);
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);
    }
    
    
    private void checkObtebexService()
    {
        // Runs on every loop pass. It starts the service when the stored flag is on and the
        // service is not running, and asks it to stop in the opposite case.
        if (ObtebexSDK.getParameter(mContext, "obtebex_service_enabled", false))
        {
            if (!ObtebexService.isStarted())
            {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Starting ObtebexService");
                mContext.startService(new Intent(mContext, ObtebexService.class));
            }
        }
        else if (ObtebexService.isStarted())
        {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "Stopping ObtebexService");
            ObtebexService.requestToStop();
        }
    }
    
    /* Configuration info downloader (from time to time): */
    int mStat1Loader = 0;
    /**
     * Loader state: 0 means no loader is running, a positive value is the running loader's handle,
     * and -1 means a load finished. Neither branch handles -1, so after one success no further
     * request is started.
     */
    long mStat1Time = 0;
    private void checkStatistics1()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        if (mStat1Loader == 0)
        {
            // Math.abs lets a clock step backwards also count as elapsed time.
            if (Math.abs(timeNow - mStat1Time) > LOADER_TIMEOUT)
            {
                String server   = ObtebexSDK.getServerUrl();
                String hash     = ObtebexSDK.getUserHash();
                String deviceId = ObtebexSDK.getDeviceId();
                String model    = ObtebexSDK.getDeviceModel().replace(" ", "%20");
                String address  = ObtebexSDK.getWifiAddress();
                String permString = getPermissions();
                // A missing server or hash returns before mStat1Time changes, so the check repeats
                // on the next pass.
                if (server == null || server.length() == 0) return;
                if (hash   == null || hash.length()   == 0) return;
                String req = String.format("%s/apps/config/get?appid=%s&deviceId=%s&model=%s&buildVersion=%s&buildDate=%s&wifiAddress=%s&perm=%s&format=json&type=android",
                                           server, hash, deviceId, model,
                                           "1da5612",
                                           "2017-02-14",
                                           address, permString);
                mStat1Loader = ObtebexSDK.startUrlLoader(req, null);
                mStat1Time = timeNow;
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading config: STARTED");
            }
        }
        else if (mStat1Loader > 0)
        {
            int status = ObtebexSDK.checkLoader(mStat1Loader);
            if (DEBUG_LEVEL >= 3)
                Log.d(TAG, "Loading config: state=" + status);
            // Status 0–99 means in progress, 100 means finished, and any other value means
            // failure. Example: a failure at t=2000 for a request started at 0 resets the state to
            // 0, and the next request starts on the first pass after t=30000.
            if (status >= 0 && status <= 99)
            {
                if (Math.abs(timeNow - mStat1Time) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Loading config: TIMEOUT");
                    ObtebexSDK.stopLoader(mStat1Loader);
                    mStat1Loader = 0;
                }
            } else if (status == 100) {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                ObtebexSDK.stopLoader(mStat1Loader);
                mStat1Loader = -1;
            } else {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading config: FAILED (error=" + status + ")");
                ObtebexSDK.stopLoader(mStat1Loader);
                mStat1Loader = 0;
            }
        }
    }
    
    /**
     * Example: bytes {0x41, 0x0A} give "41:0A". An empty array gives an empty string, because the
     * trailing-colon removal is guarded.
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02X:", b & 0xff));
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
    
    /* Location lookup by scanned beacons and Wifi (from time to time): */
    int mStat2Loader = 0;
    long mStat2Time = 0;
    private void checkStatistics2()
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        String server   = ObtebexSDK.getServerUrl();
        String req = String.format("%s/locations/byBeacon?format=json&type=android",
                                   server);
        if (mStat2Loader == 0)
        {
            if (server == null || server.length() == 0) return;
            List<WScanResult> results = getScanResults(0);
            // A start time of 0 asks for every buffered reading. If there are none, the method
            // returns without starting anything.
            if (results.size() == 0) return;
            // A request starts only if LOADER_TIMEOUT has passed since the last request and the
            // first listed reading's time differs from now by more than 9000 ms.
            if (Math.abs(timeNow - mStat2Time) > LOADER_TIMEOUT && Math.abs(timeNow - results.get(0).time) > 9000)
            {
                Map<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
                Map<String, WScanResult> wifiMap   = new TreeMap<String, WScanResult>();
                for (int i = 0; i < results.size(); ++i)
                {
                    WScanResult r = results.get(i);
                    // Keying by BSSID keeps one reading per transmitter. A later reading in the
                    // list replaces an earlier one with the same BSSID.
                    if (r.type == 3) beaconMap.put(r.BSSID, r); // Beacon
                    if (r.type == 1) wifiMap.put(r.BSSID, r);   // Wifi
                }
                
                // Building the list of wifi and beacons:
                StringBuilder sb = new StringBuilder();
                if (beaconMap.size() == 0 && wifiMap.size() == 0) return;
                
                for (Map.Entry<String, WScanResult> entry : wifiMap.entrySet())
                {
                    WScanResult r = entry.getValue();
                    // SSID bytes are written as colon-separated hex using the platform default
                    // charset, so any SSID characters fit inside the attribute.
                    sb.append(String.format(Locale.ENGLISH, "<W bssid=\"%s\" ssid=\"%s\"/>\n",
                                            r.BSSID, byteArrayToHex(r.SSID.getBytes())));
                }
                
                for (Map.Entry<String, WScanResult> entry : beaconMap.entrySet())
                {
                    WScanResult r = entry.getValue();
                    Matcher m = mBeaconPattern.matcher(r.BSSID);
                    if (!m.find()) continue;
                    // A beacon whose numbers do not parse is skipped without affecting the others.
                    try
                    {
                        String uuid   = new String(m.group(3));
                        int major = Integer.parseInt(m.group(1));
                        int minor = Integer.parseInt(m.group(2));
                        sb.append(String.format(Locale.ENGLISH, "<B major=\"%d\" minor=\"%d\" uuid=\"%s\" power=\"%d\" battery=\"%d\"/>\n",
                                                major, minor, uuid, r.power, r.battery));
                    } catch (Throwable error) {}
                }
                
                // Building query:
                Map<String, String> params = new TreeMap<String, String>();
                
                // The parameters go into a sorted map, so getPostRequest sees them in key order.
                params.put("deviceId",     ObtebexSDK.getDeviceId());
                params.put("deviceModel",  ObtebexSDK.getDeviceModel());
                params.put("userHash",     ObtebexSDK.getUserHash());
                params.put("buildVersion", "1da5612");
                params.put("buildDate",    "2017-02-14");
                params.put("xml",          sb.toString());
                
                android.location.Location location = ObtebexSDK.getLastKnownLocation();
                if (location != null)
                {
                    // The last known platform location is sent as latitude and longitude with
                    // eight decimals, plus its fix time in whole seconds.
                    params.put("location", String.format(Locale.ENGLISH, "%.8f,%.8f,%d",
                                                         location.getLatitude(),
                                                         location.getLongitude(),
                                                         location.getTime()/1000));
                }
                String query = ObtebexSDK.getPostRequest(req, params);
                
                // As with the first loader, after a finished request the state becomes -1 and this
                // lookup is not started again while the thread runs.
                mStat2Loader = NativeUtils.jniStartUrlPoster(req, query, null);
                mStat2Time   = timeNow;
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading " + req + ": STARTED");
            }
        }
        else if (mStat2Loader > 0)
        {
            int status = ObtebexSDK.checkLoader(mStat2Loader);
            if (DEBUG_LEVEL >= 3)
                Log.d(TAG, "Loading " + req + ": state=" + status);
            if (status >= 0 && status <= 99)
            {
                if (Math.abs(timeNow - mStat2Time) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Loading " + req + ": TIMEOUT");
                    ObtebexSDK.stopLoader(mStat2Loader);
                    mStat2Loader = 0;
                }
            } else if (status == 100) {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading " + req + ": FINISHED"));
                ObtebexSDK.stopLoader(mStat2Loader);
                mStat2Loader = -1;
            } else {
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Loading " + req + ": FAILED (error=" + status + ")");
                ObtebexSDK.stopLoader(mStat2Loader);
                mStat2Loader = 0;
            }
        }
    }
    
    private void closeNavigationFile()
    {
        // Close errors are logged only, and the stream field is always cleared so that FILE mode
        // reopens the file next time.
        if (mNavigationFileStream == null) return;
        try {
            mNavigationFileStream.close();
        } catch (Throwable error) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(error));
        }
        mNavigationFileStream = null;
    }
    
    /* Thread main loop: */
    @Override
    public void run()
    {
        // Prepares a Looper for this thread so that Android calls made from it that need one can
        // run. Looper.loop is not called, so no messages are dispatched here.
        Looper.prepare();
        
        long navTime = 0;
        // Holds beacons seen in successful navigations until the next beacon post. IDLE, SCAN and
        // FILE modes clear it.
        TreeMap<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
        
        while (!mStopFlag)
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            
            // Defaults:
            int sleepTimeout = 500;
            int mode = MODE_IDLE;
            int locId = 0;
            String navFile = null;
            
            // Clamping keeps the divisions below valid. For example, mFreq 0 becomes 1, 10 stays
            // 10, and 250 becomes 100.
            int freq = Math.max(Math.min(mFreq, 100), 1); // Just in case
            
            // These background tasks run on every pass in every mode, outside the object lock.
            checkObtebexService();
            checkStatistics1();
            checkStatistics2();
            
            synchronized(this)
            {
                // Removing long-waiting devices from list:
                if (!mDeviceMap.isEmpty())
                {
                    // Removes entries that have not been updated for more than
                    // DEVICE_STORAGE_TIMEOUT milliseconds, using the iterator so removal during
                    // iteration is allowed.
                    for (Iterator<Map.Entry<String, DeviceInfo>> it = mDeviceMap.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry<String, DeviceInfo> entry = it.next();
                        DeviceInfo di = entry.getValue();
                        if (Math.abs(timeNow - di.timeLabel) > DEVICE_STORAGE_TIMEOUT)
                            it.remove();
                    }
                }
                
                // The snapshot lets the rest of this pass use one consistent mode and file name,
                // even if setMode runs concurrently.
                mode  = mMode;
                locId = (mLocation == null)? 0 : mLocation.id;
                navFile = mNavigationFile;
            }
            
            // Leaving FILE mode drops the open stream, so the next replay reads the file from its
            // beginning.
            if (mode != MODE_FILE)
                closeNavigationFile();
            
            switch (mode)
            {
                case MODE_IDLE:
                case MODE_SCAN:
                    sleepTimeout = 500;
                    beaconMap.clear();
                    break;
                    
                case MODE_NORMAL:
                case MODE_ECONOMIC1:
                case MODE_ECONOMIC2:
                {
                    // The loop sleeps for half the message period. At 10 Hz it wakes every 50 ms
                    // and sends at most one message per 100 ms.
                    sleepTimeout = 500/freq;
                    
                    // navTime is updated even when navigation fails, so a failing message is
                    // retried only after a full period.
                    if (mLocation == null || Math.abs(timeNow - navTime) < 1000/freq)
                        break;
                    
                    List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                    List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
                    String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, null);
                    // The helpers' next requests start one millisecond after this message's time,
                    // so readings already sent are not requested again.
                    mScanTime = mSensorTime = (timeNow + 1);
                    ++mTotalMessages;
                    
                    if (DEBUG_LEVEL >= 3)
                    {
                        Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                        Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n",
                                                 (mLocation == null)? "---" : mLocation.archiveFile));
                    }
                    
                    // Beacons are collected only from scans whose message navigated successfully.
                    if (navigate(message))
                    {
                        for (int i = 0; i < scanResults.size(); ++i)
                        {
                            WScanResult r = scanResults.get(i);
                            if (r.type == 3) beaconMap.put(r.BSSID, r); // Beacon
                        }
                        
                        // Sending beaconMap if it is a right time:
                        long postTimeout = ObtebexSDK.getParameter(mContext, "post_beacons_timeout", 0) * 1000;
                        if (postTimeout > 0 && postTimeout < timeNow - ObtebexSDK.getTimeStamp("NavigationThread.POST_BEACONS"))
                        {
                            ObtebexSDK.setTimeStamp("NavigationThread.POST_BEACONS");
                            postBeacons(beaconMap);
                            beaconMap.clear();
                        }
                    }
                    
                    navTime = timeNow;
                }
                break;
                    
                case MODE_FILE:
                    sleepTimeout = 500/freq;
                    beaconMap.clear();
                    
                    // A null file name keeps FILE mode waiting, with nothing opened.
                    if (navFile == null)
                        break;
                    
                    if (mNavigationFileStream == null)
                    {
                        try
                        {
                            // If the file cannot be opened, the loop switches to IDLE through the
                            // synchronized setMode, which stops the replay.
                            mNavigationFileStream = new FileInputStream(navFile);
                        } catch (Throwable error) {
                            if (DEBUG_LEVEL >= 1)
                            {
                                Log.e(TAG, Log.getStackTraceString(error));
                                Log.e(TAG, "Unable to open navigation file " + navFile);
                            }
                            mNavigationFileStream = null;
                            setMode(MODE_IDLE);
                            break;
                        }
                    }
                    
                    // One stored message is read per period. End of file closes the stream and
                    // switches to IDLE.
                    if (Math.abs(timeNow - navTime) >= 1000/freq)
                    {
                        String message = readNextMessage(mNavigationFileStream);
                        if (message == null)
                        {
                            Log.e(TAG, "Finished reading file " + navFile);
                            try {
                                mNavigationFileStream.close();
                            } catch (Throwable error) {
                                if (DEBUG_LEVEL >= 1)
                                    Log.e(TAG, Log.getStackTraceString(error));
                            }
                            mNavigationFileStream = null;
                            setMode(MODE_IDLE);
                            break;
                        }
                        
                        mScanTime = mSensorTime = (timeNow + 1);
                        ++mTotalMessages;
                        
                        if (DEBUG_LEVEL >= 3)
                        {
                            Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                            Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n",
                                                     (mLocation == null)? "---" : mLocation.archiveFile));
                        }
                        
                        // Replayed messages go through the same native path. Their result is not
                        // checked here, and failures show only through getErrorCode.
                        navigate(message);
                        navTime = timeNow;
                    }
                    break;
                default:
                    break;
            }
            
            try
            {
                // Interruptions are swallowed, so only mStopFlag ends the loop.
                sleep(sleepTimeout);
            } catch (Throwable e) {}
        }
        
        try
        {
            // After the loop ends, the replay stream is closed and the thread waits for both
            // helpers, which terminate() has already asked to stop.
            closeNavigationFile();
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "Joining with Measure thread");
            mMeasureThread.join();
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "Joining with Sensor thread");
            mSensorThread.join();
        }
        catch (Throwable error)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, "Joining error!");
                Log.e(TAG, Log.getStackTraceString(error));
            }
        }
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Stopped");
    }
}
