/*
 * Runs an indoor navigation loop on its own thread. It drives a MeasureThread for radio scans and
 * a SensorThread for sensors and GPS, packs their newest results into an XML "navigate" message,
 * passes it to the native engine through NativeUtils and parses the XML answer into a map of
 * DeviceInfo entries. Setters called from other threads change shared fields under the object's
 * lock, and run() takes a snapshot of them under the same lock on every pass. The mode sets the
 * sensor profile and the pacing; the file mode replays stored messages, and the auto mode finds
 * and fetches a location archive from nearby beacons before it navigates.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance creates both worker threads and joins them when its own loop ends. Every
 * synchronized method shares the instance lock with the snapshot block in run().
 */
public class NavigationThread extends Thread
{
    public static final String TAG = "OBTEBEX_SDK.Navigation";
    
    /**
     * Age limit in milliseconds for DeviceInfo entries. run() drops an entry once its timeLabel is
     * more than 3000 ms from the current time, so a device that stops appearing in engine output
     * is gone within about three seconds.
     */
    public static final int DEVICE_STORAGE_TIMEOUT     = 3000;
    
    /**
     * Values accepted by setMode(), which run() switches on each pass. Any other value is stored
     * but matches no branch in setMode() or run(), so run() just sleeps 500 ms per pass.
     */
    public static final int MODE_IDLE           = 1;
    public static final int MODE_SCAN           = 2;
    public static final int MODE_NORMAL         = 3;
    public static final int MODE_ECONOMIC1      = 4;
    public static final int MODE_ECONOMIC2      = 5;
    public static final int MODE_AUTO           = 6;
    /**
     * MODE_FILE replays messages from the file set with setNavigationFile() instead of building
     * them from live scans, and it uses the NORMAL sensor settings.
     */
    public static final int MODE_FILE           = 10;
    
    /**
     * Settings for MODE_NORMAL, MODE_FILE and MODE_AUTO, which setMode() passes to the worker
     * threads. The frequency is navigations per second, so 10 gives one navigation every 1000 / 10
     * = 100 ms. The post timeout is the minimum gap in milliseconds between position posts in
     * updateDevice().
     */
    public static final boolean NORMAL_WIFI_SCAN_ENABLED        = true;
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED   = true;
    public static final boolean NORMAL_SENSORS_ENABLED          = true;
    public static final boolean NORMAL_GPS_ENABLED              = true;
    public static final int NORMAL_BLUETOOTH_SCAN_TIMEOUT       = 1000;
    public static final int NORMAL_BLUETOOTH_SLEEP_TIMEOUT      = 100;
    public static final int NORMAL_SENSORS_DELAY                = 1;
    public static final int NORMAL_GPS_DELAY                    = 1000;
    public static final int NORMAL_NAVIGATION_FREQUENCY         = 10;
    public static final int NORMAL_POST_TIMEOUT                 = 1000;
    
    /**
     * Lower-rate profile: Wi-Fi scans and GPS are off, Bluetooth scans sleep 3000 ms between runs,
     * navigation runs once per second and a position is posted at most every 10000 ms unless a
     * device carries its own post message.
     */
    public static final boolean ECONOMIC1_WIFI_SCAN_ENABLED       = false;
    public static final boolean ECONOMIC1_BLUETOOTH_SCAN_ENABLED  = true;
    public static final boolean ECONOMIC1_SENSORS_ENABLED         = true;
    public static final boolean ECONOMIC1_GPS_ENABLED             = false;
    public static final int ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT      = 1000;
    public static final int ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT     = 3000;
    public static final int ECONOMIC1_SENSORS_DELAY               = 3;
    public static final int ECONOMIC1_GPS_DELAY                   = 1000;
    public static final int ECONOMIC1_NAVIGATION_FREQUENCY        = 1;
    public static final int ECONOMIC1_POST_TIMEOUT                = 10000;
    
    /**
     * Lowest-rate profile: only Bluetooth scanning stays on, with a 10000 ms sleep, one navigation
     * per second and position posts spaced by 30000 ms.
     */
    public static final boolean ECONOMIC2_WIFI_SCAN_ENABLED       = false;
    public static final boolean ECONOMIC2_BLUETOOTH_SCAN_ENABLED  = true;
    public static final boolean ECONOMIC2_SENSORS_ENABLED         = false;
    public static final boolean ECONOMIC2_GPS_ENABLED             = false;
    public static final int ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT      = 1000;
    public static final int ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT     = 10000;
    public static final int ECONOMIC2_SENSORS_DELAY               = 3;
    public static final int ECONOMIC2_GPS_DELAY                   = 1000;
    public static final int ECONOMIC2_NAVIGATION_FREQUENCY        = 1;
    public static final int ECONOMIC2_POST_TIMEOUT                = 30000;
    
    /**
     * Codes that navigate() stores in mErrorCode and getErrorCode() returns. A code found in
     * engine output by ERROR_CODE_PATTERN is stored as it is, and 0 means the last navigation
     * parsed without error.
     */
    public static final int ERROR_CODE_JNI_NOT_LOADED   = -10001;
    public static final int ERROR_CODE_NO_CONFIG        = -10002;
    public static final int ERROR_CODE_INVALID_XML      = -10003;
    public static final int ERROR_CODE_PARSE_ERROR      = -10004;
    
    /**
     * Mutable global verbosity checked before each Log call. Level 1 and above logs errors, 2 and
     * above logs mode changes and posted messages, and 3 and above dumps full XML messages and
     * per-device positions.
     */
    public static int     DEBUG_LEVEL          = 1;
    public static boolean STRICT_MODE          = true;
    /**
     * Milliseconds between batches of beacon records posted from run() in the NORMAL and ECONOMIC
     * modes. Because the field is a mutable static, a change applies to every instance at its next
     * check.
     */
    public static int     POST_BEACONS_TIMEOUT = 30000;
    
    /**
     * Both worker threads are created in the constructor and never replaced, so the delegating
     * methods below can reach them without taking the lock.
     */
    private MeasureThread mMeasureThread = null;
    private SensorThread  mSensorThread  = null;
    private Context       mContext       = null;
    /**
     * Parsed archive that navigation runs against. Null means none is loaded, and navigate() then
     * refuses with ERROR_CODE_NO_CONFIG.
     */
    private Location      mLocation      = null;
    /**
     * Set by terminate() and read by run() inside its synchronized block; the shared lock is what
     * makes the write visible to the loop thread.
     */
    private boolean       mStopFlag      = false;
    private int           mMode          = MODE_IDLE;
    /**
     * Navigations per second requested by the current mode. run() clamps it to 1..100 before use,
     * so the 0 stored by IDLE and SCAN becomes 1.
     */
    private int           mFreq          = 0;
    private int           mErrorCode     = 0;
    /**
     * Counter written into each built message's packetNumber. It keeps growing across mode changes
     * and is reset only when the auto state machine reaches state 10.
     */
    private int           mPacketNumber  = 0;
    /**
     * Count of messages navigated since the last setMode() or loadArchive(), returned by
     * getTotalMessages().
     */
    private int           mTotalMessages = 0;
    private int           mPostTimeout   = 0;
    /**
     * Lower time bounds passed to the worker threads when collecting results. After each message
     * they move to timeNow + 1, so the next request starts past the newest time the previous
     * message accepted.
     */
    private long          mScanTime      = 0;
    private long          mSensorTime    = 0;
    /**
     * Time of the last position post, shared by all devices. When one answer holds several
     * devices, only the first one past the timeout is posted, unless the others carry their own
     * post message.
     */
    private long          mPostTime      = 0;
    /**
     * Start time for getTotalTime(); setMode() and loadArchive() reset it.
     */
    private long          mFromTime      = 0;
    /**
     * Refreshed from the settings on every pass of run(). It gates updateDevice(), postMessage()
     * and postBeaconMap().
     */
    private boolean       mPostEnabled   = false;
    private boolean       mPdrEnabled    = false;
    /**
     * Open stream for MODE_FILE, owned by the loop thread. run() opens it lazily, and it is closed
     * at end of file, on a mode change through mNavigationFileReset, and when the loop ends.
     */
    private FileInputStream mNavigationFileStream = null;
    /**
     * setMode() sets this flag under the lock because the stream belongs to the loop thread. run()
     * sees it in its synchronized block and closes the stream, so entering MODE_FILE again reads
     * from the start of the file.
     */
    private boolean       mNavigationFileReset = false;
    private String        mNavigationFile = "";
    private String        mError         = "";
    private String        mLogFile       = "";
    private String        mTrackFile     = "";
    /**
     * Latest state per device id from engine output. The TreeMap keeps ids in sorted order, which
     * decides which entry getDeviceInfo() returns in MODE_FILE.
     */
    private Map<String, DeviceInfo> mDeviceMap = new TreeMap<String, DeviceInfo>();
    
    private TreeMap<String, WScanResult> mBeaconMap = new TreeMap<String, WScanResult>();
    private long mBeaconPostTime = 0;
    
    /**
     * Created on first use and shared by makeRoute() and parseMessage(). Both methods are
     * synchronized, which matters because one DocumentBuilder must not parse two documents at
     * once.
     */
    private DocumentBuilderFactory mFactory = null;
    private DocumentBuilder  mBuilder       = null;
    /**
     * Result flag of the last parseMessage() call. parseMessage() catches its own exceptions, so
     * navigate() reads this flag to learn that parsing failed.
     */
    private boolean          mParseFailed   = false;
    
    
    /**
     * Stores the context and installs a process-wide uncaught-exception handler;
     * Thread.setDefaultUncaughtExceptionHandler covers every thread that lacks its own handler. It
     * then creates both worker threads and starts this thread itself. The loop can run before the
     * constructor returns, and callers must not call start() again, since a second start throws
     * IllegalThreadStateException.
     */
    public NavigationThread(Context context)
    {
        mContext = context;
        
        // Init SentryExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(
            new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        
        mMeasureThread = new MeasureThread(mContext);
        mSensorThread = new SensorThread(mContext);
        
        // Start independent thread
        super.start();
    }
    
    
    /**
     * Asks the loop and both worker threads to stop and returns without waiting. run() sees the
     * flag on its next pass, at most one sleep of up to 500 ms later; it then closes any
     * navigation file and joins the worker threads.
     */
    public synchronized void terminate()
    {
        mStopFlag = true;
        mMeasureThread.terminate();
        mSensorThread.terminate();
    }
    
    
    /**
     * Switching to the current mode does nothing. Calling setMode(MODE_AUTO) while already in AUTO
     * therefore does not restart location detection; to restart it, set another mode first.
     */
    public synchronized void setMode(int mode)
    {
        if (mMode == mode)
            return;
        // Get current time
        long timeNow = ObtebexSDK.currentTimeMillis();
        // Each real mode change resets the statistics window, the collection bounds and the error
        // code, and flags the replay stream for run() to close.
        mMode = mode;
        mFromTime = timeNow;
        mScanTime = timeNow;
        mSensorTime = timeNow;
        mTotalMessages = 0;
        mErrorCode = 0;
        mNavigationFileReset = true;

        switch (mode)
        {
            // IDLE turns all collection off. SCAN turns everything on at NORMAL timings but leaves
            // mFreq at 0, and run() never navigates in either mode.
            case MODE_IDLE:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode IDLE");
                mPostTimeout = 0;
                mFreq = 0;
                mMeasureThread.setWifiScanEnabled(false);
                mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
                mSensorThread.setSensorsEnabled(false, 0);
                mSensorThread.setGpsEnabled(false, 0);
                break;
            case MODE_SCAN:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode SCAN");
                mPostTimeout = 0;
                mFreq = 0;
                mMeasureThread.setWifiScanEnabled(true);
                mMeasureThread.setBluetoothScanEnabled(true, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(true, 1);
                mSensorThread.setGpsEnabled(true, NORMAL_GPS_DELAY);
                break;
            // NORMAL and FILE share one profile. In FILE the engine reads stored messages, yet
            // live collection still runs with these settings.
            case MODE_NORMAL:
            case MODE_FILE:
                if (DEBUG_LEVEL >= 2)
                {
                    if (mode == MODE_FILE)
                        Log.d(TAG, "Set mode FILE");
                    else
                        Log.d(TAG, "Set mode NORMAL");
                }
                mFreq = NORMAL_NAVIGATION_FREQUENCY;
                mPostTimeout = NORMAL_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
                break;
            case MODE_ECONOMIC1:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode ECONOMIC-1");
                mFreq = ECONOMIC1_NAVIGATION_FREQUENCY;
                mPostTimeout = ECONOMIC1_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(ECONOMIC1_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC1_BLUETOOTH_SCAN_ENABLED, ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(ECONOMIC1_SENSORS_ENABLED, ECONOMIC1_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(ECONOMIC1_GPS_ENABLED, ECONOMIC1_GPS_DELAY);
                break;
            case MODE_ECONOMIC2:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode ECONOMIC-2");
                mFreq = ECONOMIC2_NAVIGATION_FREQUENCY;
                mPostTimeout = ECONOMIC2_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(ECONOMIC2_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC2_BLUETOOTH_SCAN_ENABLED, ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(ECONOMIC2_SENSORS_ENABLED, ECONOMIC2_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(ECONOMIC2_GPS_ENABLED, ECONOMIC2_GPS_DELAY);
                break;
            // AUTO collects with the NORMAL settings. It also drops the loaded location and
            // rewinds the state machine to 0, so handleAutoMode() begins a fresh detection.
            case MODE_AUTO:
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "Set mode AUTO (location will be detected automatically)");
                mFreq = NORMAL_NAVIGATION_FREQUENCY;
                mPostTimeout = NORMAL_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
                mAutoState = 0;
                mAutoStateTime = 0;
                mLocation = null;
                break;
        }
    }
    
    
    /**
     * Refused while in MODE_FILE, so a caller switches to another mode, sets the file and then
     * selects MODE_FILE. A null name is stored, and run() then spends its MODE_FILE passes without
     * reading anything.
     */
    public synchronized void setNavigationFile(String filename)
    {
        if (mMode == MODE_FILE)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Unable to set navigation file! Current file is not finished!");
            return;
        }
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set navigation file: " + filename);
        mNavigationFile = (filename == null) ? null : new String(filename);
    }
    
    
    /**
     * Target of the raw input messages that navigate() logs. The name is passed to
     * ObtebexSDK.logMessage on every navigation, so a change applies from the next message.
     */
    public synchronized void setLogFile(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set log file: " + filename);
        mLogFile = (filename == null) ? null : new String(filename);
    }
    
    
    /**
     * Target of the one-line position records that updateDevice() writes for each device in each
     * engine answer.
     */
    public synchronized void setTrackFile(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set track file: " + filename);
        mTrackFile = (filename == null) ? null : new String(filename);
    }
    
    
    /**
     * Hands the PDR start point to the engine at once while holding the lock. mPdrEnabled only
     * records which of the two PDR calls came last.
     */
    public synchronized void setPdrEnabled(int subLoc, float x, float y)
    {
        mPdrEnabled = true;
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Set PDR enabled: [%d, %.2f, %.2f]", subLoc, x, y));
        NativeUtils.jniNavigateEnablePdr(subLoc, x, y);
    }
    
    
    public synchronized void setPdrDisabled()
    {
        mPdrEnabled = false;
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Set PDR disabled");
        NativeUtils.jniNavigateDisablePdr();
    }
    
    
    /**
     * Loads an archive as the active location. config.xml is required; beacons.xml, measure.xml,
     * version.txt and every .ini entry are optional, and their parse results are ignored; the
     * native engine loads the archive last. On a false return getLastError() gives the reason, and
     * on success it returns null because mError is cleared first.
     */
    public synchronized boolean loadArchive(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Loading map archive: " + filename);
        mError = null;
        mFromTime = ObtebexSDK.currentTimeMillis();
        mTotalMessages = 0;
        
        // A null or empty name unloads the location and counts as success. After that, navigate()
        // fails with ERROR_CODE_NO_CONFIG.
        if (filename == null || filename.length() == 0)
        {
            mLocation = null;
            return true;
        }
        
        Location location = new Location();
        location.archiveFile = new String(filename);
        
        byte[] config = NativeUtils.jniZipReadFile(filename, "config.xml");
        if (config == null || config.length == 0)
        {
            mError = "Invalid or corrupted map archive (unable to read 'config.xml')!";
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, mError);
            return false;
        }
        if (!Parser.parseConfigXml(config, location))
        {
            mError = "Invalid or corrupted 'config.xml'!";
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, mError);
            return false;
        }
        
        // The location id and name are stored as SDK parameters at this point, before the native
        // engine load below.
        mLocation = location;
        ObtebexSDK.setParameter(mContext, "location_id",   mLocation.id);
        ObtebexSDK.setParameter(mContext, "location_name", mLocation.name);
        
        byte[] beacons = NativeUtils.jniZipReadFile(filename, "beacons.xml");
        if (beacons != null && beacons.length > 0)
            Parser.parseBeaconsXml(beacons, location);
        
        byte[] measure = NativeUtils.jniZipReadFile(filename, "measure.xml");
        if (measure != null && measure.length > 0)
            Parser.parseMeasureXml(measure, location);
        
        byte[] version = NativeUtils.jniZipReadFile(filename, "version.txt");
        if (version != null && version.length > 0)
            Parser.parseVersion(version, location);
        
        // Sorting the entry names makes parseIniData run in name order, for example "a.ini" before
        // "b.ini", whatever the order inside the zip.
        String[] files = NativeUtils.jniZipGetFiles(filename);
        Arrays.sort(files);
        
        for (int i = 0; i < files.length; ++i)
        {
            if (files[i].endsWith(".ini"))
            {
                byte[] dataIni = NativeUtils.jniZipReadFile(filename, files[i]);
                if (dataIni != null && dataIni.length > 0)
                    Parser.parseIniData(dataIni, files[i], location);
            }
        }
        
        // The engine reads the archive on its own. A nonzero result fails the load even when every
        // Java-side parse succeeded.
        int error = NativeUtils.jniLoadArchive(filename, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel());
        if (error != 0)
        {
            mError = "Invalid or corrupted archive!";
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, mError);
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Parses the same archive entries as loadArchive(), minus the .ini files, into a new Location.
     * It leaves mLocation, mError, the SDK parameters and the native engine untouched, and
     * detectLocation() uses it to compare candidate archives. It returns null for an empty name or
     * for a config.xml that is missing or does not parse.
     */
    public synchronized Location lookupArchive(String filename)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Lookup archive: " + filename);
        
        if (filename == null || filename.length() == 0)
            return null;
        
        Location location = new Location();
        location.archiveFile = new String(filename);
        
        byte[] config = NativeUtils.jniZipReadFile(filename, "config.xml");
        if (config == null || config.length == 0)
            return null;
        if (!Parser.parseConfigXml(config, location))
            return null;
        
        byte[] beacons = NativeUtils.jniZipReadFile(filename, "beacons.xml");
        if (beacons != null && beacons.length > 0)
            Parser.parseBeaconsXml(beacons, location);
        
        byte[] measure = NativeUtils.jniZipReadFile(filename, "measure.xml");
        if (measure != null && measure.length > 0)
            Parser.parseMeasureXml(measure, location);
        
        byte[] version = NativeUtils.jniZipReadFile(filename, "version.txt");
        if (version != null && version.length > 0)
            Parser.parseVersion(version, location);
        
        return location;
    }
    
    
    /**
     * Clears only the Java-side location and makes no native call.
     */
    public synchronized void cancelArchive()
    {
        mLocation = null;
    }
    
    
    /**
     * Re-reads measure.xml from the loaded archive into mLocation. It returns false when nothing
     * is loaded, when the entry is absent or empty, or when parseMeasureXml reports failure.
     */
    public synchronized boolean loadMeasurements()
    {
        if (mLocation == null)
            return false;
        byte[] measure = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
        if (measure != null && measure.length > 0)
            return Parser.parseMeasureXml(measure, mLocation);
        return false;
    }
    
    public synchronized void setGraphTag(String tag)
    {
        NativeUtils.jniSetGraphTag(tag);
    }
    
    public synchronized String getGraphTag()
    {
        return NativeUtils.jniGetGraphTag();
    }
    
    public synchronized String[] getGraphTags()
    {
        return NativeUtils.jniGetGraphTags();
    }
    
    public synchronized void addTarget(LocationPoint P)
    {
        NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
    }
    
    
    /**
     * Replaces every target with P. Targets are cleared first and P is added second, both under
     * one lock, so no other synchronized call on this object can run in between.
     */
    public synchronized void setTarget(LocationPoint P)
    {
        cancelTargets();
        addTarget(P);
    }
    
    
    public synchronized void cancelTargets()
    {
        NativeUtils.jniCancelTargets();
    }
    
    public List<DevicePath> makeRoutes(LocationPoint src, List<LocationPoint> dstList)
    {
        if (mLocation == null)
            return null;
        return null;
    }
    
    
    /**
     * Asks the engine for a route from P to Q and turns its XML answer into points. Each vertex
     * element supplies sublocation, x and y; an attribute that is missing or not a number leaves
     * that field as LocationPoint created it. A null or empty answer, or any failure such as
     * malformed XML, yields null.
     */
    public synchronized LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q)
    {
        if (mLocation == null)
            return null;
        
        String route = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y);
        Log.d(TAG, "Route: " + route);
        if (route == null || route.length() == 0)
            return null;
        
        try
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
            
            InputStream stream = new ByteArrayInputStream(route.getBytes("UTF-8"));
            Document doc = mBuilder.parse(stream);
            Element rootElem = doc.getDocumentElement();
            
            // getElementsByTagName searches every depth in document order, and the array is sized
            // to the match count, so three vertex elements give a three-point route.
            NodeList vertexList = rootElem.getElementsByTagName("vertex");
            LocationPoint[] path = new LocationPoint[vertexList.getLength()];
            
            for (int i = 0; i < vertexList.getLength(); ++i)
            {
                Element vertexElement = (Element)vertexList.item(i);
                LocationPoint v = new LocationPoint();
                
                try { v.subLocation = Integer.parseInt(vertexElement.getAttribute("sublocation")); } catch (Throwable e) {}
                try { v.x = Float.parseFloat(vertexElement.getAttribute("x")); } catch (Throwable e) {}
                try { v.y = Float.parseFloat(vertexElement.getAttribute("y")); } catch (Throwable e) {}
                
                path[i] = v;
            }
            return path;
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, route);
            }
        }
        
        return null;
    }
    
    
    /**
     * Returns the map's own entry, not a copy, so the caller sees later updates made by the loop
     * thread. In MODE_FILE the id test is skipped and the entry with the smallest id is returned.
     * The result is null when the map is empty or no id matches.
     */
    public synchronized DeviceInfo getDeviceInfo()
    {
        String deviceId = ObtebexSDK.getDeviceId();
        for (Map.Entry<String, DeviceInfo> e: mDeviceMap.entrySet())
        {
            DeviceInfo info = e.getValue();
            if (info.id.equals(deviceId) || mMode == MODE_FILE)
                return info;
        }
        return null;
    }
    
    
    /**
     * Builds a new list of new DeviceInfo objects, one made from each entry, so the caller holds
     * none of the map's own instances. The list follows sorted id order.
     */
    public synchronized List<DeviceInfo> getDeviceList()
    {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (Map.Entry<String, DeviceInfo> e: mDeviceMap.entrySet())
        {
            DeviceInfo info = e.getValue();
            devices.add(new DeviceInfo(info));
        }
        return devices;
    }
    
    
    public synchronized int getMode()
    {
        return mMode;
    }
    
    
    /**
     * These getters return new String objects made from the fields, or null when the field is
     * null. A field is null after a null was passed to the matching setter, or for mError after
     * loadArchive() cleared it.
     */
    public synchronized String getLogFile()
    {
        return (mLogFile == null) ? null : new String(mLogFile);
    }
    
    
    public synchronized String getTrackFile()
    {
        return (mTrackFile == null) ? null : new String(mTrackFile);
    }
    
    
    public synchronized String getNavigationFile()
    {
        return (mNavigationFile == null) ? null : new String(mNavigationFile);
    }
    
    
    public synchronized String getLastError()
    {
        return (mError == null) ? null : new String(mError);
    }
    
    
    public synchronized String getArchivePath()
    {
        return (mLocation == null) ? null : new String(mLocation.archiveFile);
    }
    
    
    public synchronized Location getLocation()
    {
        return mLocation;
    }
    
    
    public synchronized boolean hasLocation()
    {
        return (mLocation != null);
    }
    
    
    public synchronized int getLocationId()
    {
        return (mLocation != null) ? mLocation.id : 0;
    }
    
    
    public synchronized int getLocationVersion()
    {
        return (mLocation != null) ? mLocation.version : 0;
    }
    
    
    public synchronized int getErrorCode()
    {
        return mErrorCode;
    }
    
    
    /**
     * Whole seconds since mFromTime, truncated by integer division, so 2999 ms gives 2.
     */
    public synchronized int getTotalTime()
    {
        return (int)((ObtebexSDK.currentTimeMillis() - mFromTime) / 1000);
    }
    
    
    public synchronized int getTotalMessages()
    {
        return mTotalMessages;
    }
    
    
    /**
     * These delegating methods take no lock. They touch only the worker threads, which never
     * change after construction.
     */
    public boolean isWifiEnabled()
    {
        return mMeasureThread.isWifiEnabled();
    }
    
    
    public boolean isBluetoothEnabled()
    {
        return mMeasureThread.isBluetoothEnabled();
    }
    
    
    public List<WScanResult> getScanResults(long sinceTime)
    {
        return mMeasureThread.getScanResults(sinceTime);
    }
    
    
    public List<SensorResult> getSensorResults(long sinceTime)
    {
        return mSensorThread.getSensorResults(sinceTime);
    }
    
    /**
     * Latest sensor vectors, passed straight through from SensorThread without locking.
     */
    public float[] getAccelVector() { return mSensorThread.getAccelVector(); }
    public float[] getMagnetVector() { return mSensorThread.getMagnetVector(); }
    public float[] getGyroVector() { return mSensorThread.getGyroVector(); }
    public float[] getOrientVector() { return mSensorThread.getOrientVector(); }
    public double[] getLocationVector() { return mSensorThread.getLocationVector(); }
    
    
    public void setBluetoothEnabled(boolean enabled)
    {
        mMeasureThread.setBluetoothEnabled(enabled);
    }
    
    
    /**
     * The scan, sensor and GPS setters bypass the mode profile, and the next setMode() call that
     * changes the mode overwrites them.
     */
    public void setBluetoothScanEnabled(boolean enabled, int scanTimeout, int sleepTimeout)
    {
        mMeasureThread.setBluetoothScanEnabled(enabled, scanTimeout, sleepTimeout);
    }
    
    public void setWifiEnabled(boolean enabled)
    {
        mMeasureThread.setWifiEnabled(enabled);
    }
    
    
    public void setWifiScanEnabled(boolean enabled)
    {
        mMeasureThread.setWifiScanEnabled(enabled);
    }
    
    
    public void setSensorsEnabled(boolean enabled, int delay)
    {
        mSensorThread.setSensorsEnabled(enabled, delay);
    }
    
    
    public void setGpsEnabled(boolean enabled, int delay)
    {
        mSensorThread.setGpsEnabled(enabled, delay);
    }
    
    
    /**
     * Builds the XML navigate request from raw results. It reads mLocation without locking, so
     * callers hold the lock: run() wraps the call, and handleAutoMode() is synchronized. Results
     * stamped later than timeNow are left out, and each written result carries its age as offset =
     * timeNow - result.time, for example 10000 - 9750 = 250 ms.
     */
    public String buildMessage(long timeNow, int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults, String checkPoint)
    {
        StringBuilder message = new StringBuilder();
        message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        message.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));
        
        String locationId = "";
        if (mLocation != null)
        {
            // The location attribute is "id:version", with a trailing "+" when the loaded location
            // is marked modified, so id 12, version 3, modified gives "12:3+". Without a location
            // it is empty.
            locationId = String.format(Locale.ENGLISH, "%d:%d", mLocation.id, mLocation.version);
            if (mLocation.modified)
                locationId += "+";
        }
        
        // checkPoint becomes a whole attribute when present. A null checkPoint drops it and leaves
        // only spacing in the device element.
        String checkPointStr = (checkPoint == null) ? "" : "checkPoint=\"" + checkPoint + "\"";
        // Long.MAX_VALUE from getTimeOffset() is treated as "offset unknown": serverTime becomes 0
        // and the attribute is written empty. Otherwise the offset is added, so timeNow 5000 with
        // offset 200 gives serverTime 5200.
        long timeOffset = ObtebexSDK.getTimeOffset();
        long serverTime = (timeOffset == Long.MAX_VALUE) ? 0 : timeNow + timeOffset;
        
        message.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
                       ObtebexSDK.getDeviceModel(), ObtebexSDK.getDeviceId(), "5ce30db", ObtebexSDK.getBatteryLevel(),
                       locationId, checkPointStr, ObtebexSDK.timeToString(timeNow),
                       (serverTime == 0) ? "" : ObtebexSDK.timeToString(serverTime)));
        message.append(String.format(Locale.ENGLISH, "  <entries>\n"));
        if (scanResults != null)
        {
            for (int i = 0; i < scanResults.size(); ++i)
            {
                WScanResult result = scanResults.get(i);
                if (result.time > timeNow)
                    continue;
                // Type 1 is written as WIFI with its frequency, 2 as BLE, and 3 as BEACON with
                // power, battery and distance. Any other type is left out of the message.
                switch (result.type)
                {
                    case 1:
                        message.append(String.format(Locale.ENGLISH, "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
                                                     result.BSSID, result.level, result.frequency, timeNow - result.time));
                        break;
                    case 2:
                        message.append(String.format(Locale.ENGLISH, "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
                                                     result.BSSID, result.level, timeNow - result.time));
                        break;
                    case 3:
                        message.append(String.format(Locale.ENGLISH, "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
                                                     result.BSSID, result.level, result.power, result.battery, result.distance, timeNow - result.time));
                        break;
                }
            }
        }
        message.append(String.format(Locale.ENGLISH, "  </entries>\n"));
        message.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
        if (sensorResults != null)
        {
            for (int i = 0; i < sensorResults.size(); ++i)
            {
                SensorResult result = sensorResults.get(i);
                if (result.time > timeNow)
                    continue;
                // Types 101 to 105 map to sensor names; any other type is still written, with an
                // empty name. Each result needs at least four values. LOCATION (105) prints all
                // four with eight decimals; the others print three with four decimals, for example
                // 9.81234 as "9.8123", and round the fourth to a whole number.
                String sensorType = "";
                switch (result.type)
                {
                    case 101: sensorType = "ACCELEROMETER"; break;
                    case 102: sensorType = "MAGNETOMETER"; break;
                    case 103: sensorType = "GYROSCOPE"; break;
                    case 104: sensorType = "ORIENTATION"; break;
                    case 105: sensorType = "LOCATION"; break;
                }
                if (result.type != 105)
                {
                    message.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                                                 sensorType, result.values[0], result.values[1], result.values[2], result.values[3], timeNow - result.time));
                }
                else
                {
                    message.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n",
                                                 sensorType, result.values[0], result.values[1], result.values[2], result.values[3], timeNow - result.time));
                }
            }
        }
        message.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
        message.append("</message>\n");
        return message.toString();
    }
    
    
    /**
     * Parses an engine answer and stores one DeviceInfo per device element through updateDevice(),
     * which also writes track lines and may post. It never throws: any failure, including a null
     * message, sets mParseFailed. Devices handled before the failure stay updated.
     */
    public synchronized void parseMessage(String message)
    {
        mParseFailed = false;
        try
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
            Document doc = mBuilder.parse(stream);
            Element rootElem = doc.getDocumentElement();
            
            // Parse list of devices
            NodeList nodes = rootElem.getElementsByTagName("device");
            // Device elements are found at any depth, not only as direct children of the root.
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                Node deviceNode = nodes.item(i);
                if (deviceNode.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                
                // Extract information from node
                Element deviceElem = (Element)deviceNode;
                // getAttribute returns an empty string, never null, for a missing attribute, so
                // type and time are always non-null here.
                String  id = deviceElem.getAttribute("id");
                String  type = deviceElem.getAttribute("type");
                String  time = deviceElem.getAttribute("time");
                // A value that the device element does not supply stays 0, and paths and zones
                // stay null when no such child appears. updateDevice() overwrites every one of
                // these in the DeviceInfo.
                int     location = 0;
                int     subLocation = 0;
                float   x = 0.0f, y = 0.0f, z = 0.0f, r = 0.0f;
                float   azimuth = 0.0f;
                float   pitch = 0.0f;
                float   roll = 0.0f;
                float   stepLength = 0.0f;
                int     stepCount = 0;
                String  postMessage = "";
                List<DevicePath> paths = null;
                List<ZoneInfo>   zones = null;
                
                // Only direct children are examined, matched by element name, and unknown names
                // are ignored. A repeated coordinates, orientation or step element overwrites the
                // earlier values, while repeated path and zone elements accumulate.
                NodeList subNodes = deviceElem.getChildNodes();
                for (int j = 0; j < subNodes.getLength(); ++j)
                {
                    Node subNode = subNodes.item(j);
                    if (subNode.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element subElem = (Element)subNode;
                    
                    if (subElem.getNodeName().equals("coordinates"))
                    {
                        // Each value is parsed only when its attribute is present. A malformed
                        // number keeps the previous value instead of failing the whole device.
                        if (subElem.hasAttribute("location"))
                            try { location = Integer.parseInt(subElem.getAttribute("location")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("sublocation"))
                            try { subLocation = Integer.parseInt(subElem.getAttribute("sublocation")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("x"))
                            try { x = Float.parseFloat(subElem.getAttribute("x")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("y"))
                            try { y = Float.parseFloat(subElem.getAttribute("y")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("z"))
                            try { z = Float.parseFloat(subElem.getAttribute("z")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("r"))
                            try { r = Float.parseFloat(subElem.getAttribute("r")); } catch (Throwable e) {}
                    }
                    if (subElem.getNodeName().equals("orientation"))
                    {
                        if (subElem.hasAttribute("azimuth"))
                            try { azimuth = Float.parseFloat(subElem.getAttribute("azimuth")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("pitch"))
                            try { pitch = Float.parseFloat(subElem.getAttribute("pitch")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("roll"))
                            try { roll = Float.parseFloat(subElem.getAttribute("roll")); } catch (Throwable e) {}
                    }
                    if (subElem.getNodeName().equals("step"))
                    {
                        if (subElem.hasAttribute("length"))
                            try { stepLength = Float.parseFloat(subElem.getAttribute("length")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("count"))
                            try { stepCount = Integer.parseInt(subElem.getAttribute("count")); } catch (Throwable e) {}
                    }
                    if (subElem.getNodeName().equals("path"))
                    {
                        // Vertices are gathered from any depth under the path element and stored
                        // in order into a DevicePath sized to their count.
                        NodeList vertexNodes = subElem.getElementsByTagName("vertex");
                        DevicePath path = new DevicePath(vertexNodes.getLength());
                        if (subElem.hasAttribute("length"))
                            try { path.length = Float.parseFloat(subElem.getAttribute("length")); } catch (Throwable e) {}
                        for (int k = 0; k < vertexNodes.getLength(); ++k)
                        {
                            LocationPoint P = new LocationPoint();
                            Element node = (Element)vertexNodes.item(k);
                            if (node.hasAttribute("sublocation"))
                                try { P.subLocation = Integer.parseInt(node.getAttribute("sublocation")); } catch (Throwable e) {}
                            if (node.hasAttribute("x"))
                                try { P.x = Float.parseFloat(node.getAttribute("x")); } catch (Throwable e) {}
                            if (node.hasAttribute("y"))
                                try { P.y = Float.parseFloat(node.getAttribute("y")); } catch (Throwable e) {}
                            path.path[k] = P;
                        }
                        if (paths == null)
                            paths = new ArrayList<DevicePath>();
                        paths.add(path);
                    }
                    if (subElem.getNodeName().equals("zone"))
                    {
                        ZoneInfo Z = new ZoneInfo();
                        if (subElem.hasAttribute("id"))
                            try { Z.id = Integer.parseInt(subElem.getAttribute("id")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("timeout"))
                            try { Z.timeout = Integer.parseInt(subElem.getAttribute("timeout")); } catch (Throwable e) {}
                        if (subElem.hasAttribute("name"))
                            Z.name = subElem.getAttribute("name");
                        // Zones without a positive id are dropped, including those whose id failed
                        // to parse.
                        if (Z.id > 0)
                        {
                            if (zones == null)
                                zones = new ArrayList<ZoneInfo>();
                            zones.add(Z);
                        }
                    }
                    // The text of the last CDATA section inside post becomes the device's post
                    // message; plain text nodes are ignored.
                    if (subElem.getNodeName().equals("post"))
                    {
                        NodeList items = subElem.getChildNodes();
                        for (int k = 0; k < items.getLength(); ++k)
                        {
                            Node cData = items.item(k);
                            if (cData.getNodeType() == Node.CDATA_SECTION_NODE)
                                postMessage = cData.getNodeValue();
                        }
                    }
                }
                
                // An empty deviceId is replaced by a default address
                if (id == null || id.length() == 0)
                    id = "00:00:00:00:00:00";
                
                // Two device elements with the same id update the same entry, and the later one
                // wins.
                if (id.length() > 0)
                    updateDevice(id, type, time, location, subLocation, x, y, z, r, azimuth, pitch, roll,
                                 stepLength, stepCount, postMessage, paths, zones);
            }
        }
        catch (Throwable e)
        {
            mParseFailed = true;
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, message);
            }
        }
    }
    
    
    /**
     * Reads one record from the replay file byte by byte, up to the first two newlines in a row.
     * The first newline is kept and the second dropped, so "A\nB\n\nC" returns "A\nB\n" and leaves
     * the stream at "C". Each byte is cast to one char. End of file before a blank line returns
     * null and drops the partial record; a read error also returns null.
     */
    private String readNextMessage(FileInputStream file)
    {
        if (file == null)
            return null;
        try
        {
            StringBuilder message = new StringBuilder();
            int c0 = 0;
            while (true)
            {
                int c = file.read();
                if (c < 0)
                    return null;
                if ((char)c == '\n' && (char)c0 == '\n')
                    break;
                message.append((char)c);
                c0 = c;
            }
            return message.toString();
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
     * Closes and forgets the replay stream. A close error is logged and the field is still
     * cleared, so the next MODE_FILE pass reopens the file from the start.
     */
    private void closeNavigationFile()
    {
        if (mNavigationFileStream == null)
            return;
        try {
            mNavigationFileStream.close();
        } catch (Throwable e) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, Log.getStackTraceString(e));
        }
        mNavigationFileStream = null;
    }
    
    
    /**
     * Takes the lock because getErrorCode() is read from other threads while navigate() runs
     * unlocked on the loop thread.
     */
    private synchronized void setErrorCode(int code)
    {
        mErrorCode = code;
    }
    
    
    /**
     * Finds an error report in engine output: "ErrorCode = -7" yields group "-7" and code -7. A
     * value too large for an int makes Integer.parseInt fail, and navigate() then records
     * ERROR_CODE_PARSE_ERROR.
     */
    private final static Pattern ERROR_CODE_PATTERN = Pattern.compile("ErrorCode = (\\-?[0-9]+)");
    
    
    /**
     * Runs one message through the engine and updates the error code; it returns true only when
     * the answer holds no error report and parses. The input is logged first, so a failing message
     * still reaches the log. An error report in the answer stops processing before any device is
     * updated.
     */
    private boolean navigate(String message)
    {
        if (mLocation == null)
        {
            setErrorCode(ERROR_CODE_NO_CONFIG);
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Error: location archive is not specified!");
            return false;
        }
        
        // Log message
        ObtebexSDK.logMessage(mLogFile, message + "\n\n", true);
        
        // Navigate into the message
        String outMessage = NativeUtils.jniNavigate(message);
        
        // Invalid XML-message
        if (outMessage == null)
        {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, String.format(Locale.ENGLISH, "Invalid XML-message"));
            setErrorCode(ERROR_CODE_INVALID_XML);
            return false;
        }
        
        // Debug output of the resulting message
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));
        
        // Check if outMessage contains error code
        Matcher m = ERROR_CODE_PATTERN.matcher(outMessage);
        // Only the first match counts, and a match returns false even when the answer also holds
        // device data.
        if (m.find())
        {
            try {
                setErrorCode(Integer.parseInt(m.group(1)));
            } catch (Throwable e) {
                if (DEBUG_LEVEL >= 1)
                    Log.e(TAG, "Error: parsing error code!");
                setErrorCode(ERROR_CODE_PARSE_ERROR);
            }
            return false;
        }
        
        // Parse XML
        try {
            // parseMessage() swallows its own exceptions, so its failure is turned into an
            // exception through mParseFailed and caught just below.
            parseMessage(outMessage);
            if (mParseFailed)
                throw new IllegalStateException("Invalid output message");
            setErrorCode(0);
            return true;
        } catch (Throwable e) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "Error: parsing XML!");
            setErrorCode(ERROR_CODE_PARSE_ERROR);
            return false;
        }
    }
    
    
    /**
     * Writes one device's parsed values into mDeviceMap, creating the entry the first time the id
     * appears, then appends a track line and decides whether to post. timeLabel is set to the
     * current time, which keeps the entry alive through run()'s eviction for another
     * DEVICE_STORAGE_TIMEOUT.
     */
    private synchronized void updateDevice(
        String id,
        String type,
        String time,
        int location,
        int subLocation,
        float x,
        float y,
        float z,
        float r,
        float azimuth,
        float pitch,
        float roll,
        float stepLength,
        int stepCount,
        String postMessage,
        List<DevicePath> paths,
        List<ZoneInfo> zones)
    {
        if (!mDeviceMap.containsKey(id))
        {
            DeviceInfo newInfo = new DeviceInfo();
            newInfo.id = new String(id);
            mDeviceMap.put(id, newInfo);
            if (DEBUG_LEVEL >= 3)
                Log.d(TAG, String.format(Locale.ENGLISH, "ADD DEVICE <%s>", newInfo.id));
        }
        
        long timeNow = ObtebexSDK.currentTimeMillis();
        
        // Updating device's attributes
        DeviceInfo info = mDeviceMap.get(id);
        // new String(type) and new String(time) throw on null; parseMessage() passes
        // getAttribute() results, which are never null.
        info.type = new String(type);
        info.time = new String(time);
        info.x = x;
        info.y = y;
        info.z = z;
        info.r = r;
        info.location = location;
        info.subLocation = subLocation;
        info.azimuth = azimuth;
        info.pitch = pitch;
        info.roll = roll;
        info.stepLength = stepLength;
        info.stepCount = stepCount;
        info.timeLabel = timeNow;
        info.postMessage = postMessage;

        // paths and zones are stored as given, without copying, and may be null.
        info.paths = paths;
        info.zones = zones;
        
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
                info.id, info.location, info.subLocation, info.x, info.y, info.azimuth));
        
        // Writes one space-separated track line: time, location, sublocation, x, y, z, r and
        // azimuth, the floats with two decimals, for example "T 12 1 3.50 4.25 0.00 1.20 90.00".
        String message = String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f %.2f",
            info.time, info.location, info.subLocation, info.x, info.y, info.z, info.r, info.azimuth);
        ObtebexSDK.logMessage(mTrackFile, message + "\n", true);
        
        // Post the data
        if (mPostEnabled && (timeNow > mPostTime + mPostTimeout || info.postMessage.length() > 0))
        {
            // A position is posted when posting is on and either more than mPostTimeout ms have
            // passed since the last post of any device or this device has its own post message.
            // With NORMAL's 1000 ms and a last post at 5000, a call at 5800 posts only with a post
            // message, and one at 6001 posts anyway.
            postMessage(info);
            mPostTime = timeNow;
        }
    }
    
    
    /**
     * Posts an H record for a device only when its location id equals the loaded one and its
     * sublocation exists there. Coordinates are sent as fractions of the sublocation size, so x 25
     * on a width of 50 gives kx 0.500000. The device's own post message, if any, follows as a
     * separate post.
     */
    private synchronized void postMessage(DeviceInfo info)
    {
        if (!mPostEnabled)
            return;
        if (mLocation == null || mLocation.id != info.location)
            return;
		SubLocation subLoc = mLocation.getSubLocation(info.subLocation);
        if (subLoc == null)
            return;

        String message = String.format(Locale.ENGLISH,
                                       "<H u=\"%s\" a=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>", 
                                       info.id, ObtebexSDK.getWifiAddress(), info.subLocation, 
                                       info.x / subLoc.width, 
                                       info.y / subLoc.height, 
                                       info.time);
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);

        if (info.postMessage.length() > 0)
        {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "POST MESSAGE: " + info.postMessage);
            NativeUtils.jniPostMessage(info.postMessage);
        }
    }
    
    
    /**
     * Matches beacon keys of the form "(major,minor,uuid)", so "(00012,00345,A1-B2)" gives major
     * 12, minor 345 and uuid "A1-B2". find() also accepts this form inside a longer string.
     */
    private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");
    
    
    /**
     * Posts one B record, in key order, for each type-3 entry whose key matches mBeaconPattern.
     * locId is the location the beacons were heard in.
     */
    private synchronized void postBeaconMap(int locId, Map<String, WScanResult> beaconMap)
    {
        if (!mPostEnabled)
            return;
        
        for (Map.Entry<String, WScanResult> e: beaconMap.entrySet())
        {
            String key = e.getKey();
            WScanResult value = e.getValue();
            if (value.type != 3)
                continue;
            
            Matcher m = mBeaconPattern.matcher(value.BSSID);
            if (!m.find())
                continue;
            
            // Major and minor must fit 0 to 65535. The pattern admits only digits, so a value
            // fails only by exceeding that range or by overflowing an int, for example "70000" or
            // "99999999999", and either case skips the entry.
            int beaconMajor = -1;
            int beaconMinor = -1;
            try {
                beaconMajor = Integer.parseInt(m.group(1));
            } catch (Throwable e2) {
                beaconMajor = -1;
            }
            try {
                beaconMinor = Integer.parseInt(m.group(2));
            } catch (Throwable e2) {
                beaconMinor = -1;
            }
            String beaconUUID = m.group(3);
            
            if (beaconMajor < 0 || beaconMajor > 65535 || beaconMinor < 0 || beaconMinor > 65535)
                continue;
            
            String message = String.format(Locale.ENGLISH,
                "<B uuid=\"%s\" major=\"%d\" minor=\"%d\" bt=\"%d\" pw=\"%d\" loc=\"%d\"/>",
                beaconUUID, beaconMajor, beaconMinor, value.battery, value.power, locId);
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "POST MESSAGE: " + message);
            NativeUtils.jniPostMessage(message);
        }
    }
    
    
    /**
     * Posts a free-text X record stamped with this device's id and the current time. It does not
     * check mPostEnabled, so events are sent whatever the setting.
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
    
    
    /**
     * Picks, among archives in the immediate subdirectories of the home directory, the one whose
     * measure data names the most of the given beacon keys. Hidden directories (names starting
     * with ".") and non-.zip files are skipped, and each archive is read with lookupArchive().
     * Only a strictly larger count replaces the current pick, so a tie keeps the first archive in
     * listFiles() order, which File leaves unspecified. No match at all gives null.
     */
    private Location detectLocation(Set<String> beacons)
    {
        File f = new File(ObtebexSDK.getHomeDir());
        File[] files = f.listFiles();
        Location myLoc = null;
		int myCount = 0;
        
        // Home directory is missing or unreadable
        if (files == null)
            return null;
        
        for (int i = 0; i < files.length; ++i)
        {
            if (!files[i].isDirectory())
                continue;
            String name = files[i].getName();
            if (name.startsWith("."))
                continue;
            
            File[] subFiles = files[i].listFiles();
            if (subFiles == null)
                continue;
            for (int j = 0; j < subFiles.length; ++j)
            {
                if (!subFiles[j].getName().endsWith(".zip"))
                    continue;
                Location loc = lookupArchive(subFiles[j].getAbsolutePath());
                if (loc != null)
                {
                    Log.d(TAG, "Location archive: " + name + "/" + subFiles[j].getName());
                    int count = 0;
                    for (int k = 0; k < loc.subLocations.size(); ++k)
                    {
                        SubLocation subLoc = loc.subLocations.get(k);
                        for (int m = 0; m < subLoc.measureList.size(); ++m)
                        {
                            MeasureObject object = subLoc.measureList.get(m);
                            // Rebuilds the key in the scanned format with zero-padded numbers, so
                            // major 12 and minor 345 give "(00012,00345,uuid)". Only type-3
                            // objects spelled this way can match a scanned beacon.
                            String bssid = String.format(Locale.ENGLISH, "(%05d,%05d,%s)", object.beaconMajor, object.beaconMinor, object.uuid);
                            if (object.type == 3 && beacons.contains(bssid))
                                ++count;
                        }
                    }
                    Log.d(TAG, "count = " + count);
                    if (count > myCount)
                    {
                        myLoc = loc;
                        myCount = count;
                    }
                }
            }
        }
        
        return myLoc;
    }
    
    
    
    /**
     * Auto-mode state, touched only inside synchronized methods. mAutoState is 0 to start, 1
     * scanning, 2 detecting, 3 waiting for the server lookup, 4 comparing versions, 5 downloading,
     * 10 loaded, 11 navigating and -1 after a lost lookup. mAutoLoader holds a loader handle, and
     * 0 means none.
     */
    private int     mAutoState      = 0;
    private long    mAutoStateTime  = 0;
    private int     mAutoLoader     = 0;
    private int     mAutoLoaderState= 0;
    private long    mAutoLoaderTime = 0;
    private String  mLocationName   = "";
    private int     mLocationVersion= 0;
    private int     mLocationId     = 0;
    
    
    /**
     * Advances the auto-mode state machine by one step. run() calls it once per 1000 / mFreq ms,
     * every 100 ms at AUTO's frequency of 10. Most states do their work and move on in a single
     * call, so reaching navigation takes several calls. Most failures fall back to state 0, which
     * restarts with a fresh five-second scan.
     */
    private synchronized void handleAutoMode()
    {
        // Get current time
        long timeNow = ObtebexSDK.currentTimeMillis();
        
        // Timeout for states in msec
        final long SCAN_TIMEOUT   = 5000;
        final long LOADER_TIMEOUT = 30000;
        
        switch (mAutoState)
        {
            // State -1 stops any loader and clears the loader fields but sets no new state. The
            // machine stays here until setMode() changes the mode and AUTO is later selected
            // again.
            case -1:
                if (mAutoLoader > 0)
                    ObtebexSDK.stopLoader(mAutoLoader);
                mAutoLoader = 0;
                mAutoLoaderTime = 0;
                mAutoLoaderState = 0;
                mLocationName = "";
                mLocationVersion = 0;
                break;
                
            // Stops a leftover loader, clears the detection result and starts the scan wait.
            case 0:
                if (mAutoLoader > 0)
                    ObtebexSDK.stopLoader(mAutoLoader);
                mAutoState = 1;
                mAutoStateTime = timeNow;
                mAutoLoader = 0;
                mAutoLoaderTime = 0;
                mAutoLoaderState = 0;
                mLocationName = "";
                mLocationVersion = 0;
                break;
            
            // Waits SCAN_TIMEOUT so the worker threads can hear beacons. Math.abs also lets a
            // backward clock jump of 5000 ms or more count as elapsed time.
            case 1:
                if (Math.abs(timeNow - mAutoStateTime) >= SCAN_TIMEOUT)
                {
                    mAutoState = 2;
                    mAutoStateTime = timeNow;
                }
                break;
                
            case 2:
            {
                // Getting list of all beacons
                List<WScanResult> scanResults = getScanResults(0);
                // All results since time 0 are taken and beacons are keyed by BSSID, so a beacon
                // heard several times keeps the last entry in the list.
                Map<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
                for (int i = 0; i < scanResults.size(); ++i)
                {
                    WScanResult result = scanResults.get(i);
                    if (result.type == 3)
                        beaconMap.put(result.BSSID, result);
                }
                
                // Try to detect current location
                Location loc = detectLocation(beaconMap.keySet());
                // A local archive with at least one matching beacon is loaded straight away
                // through getLocationFile() by name. Success jumps to state 10, and failure
                // restarts from 0.
                if (loc != null)
                {
                    mLocationId = loc.id;
                    mLocationName = loc.name;
                    mLocationVersion = loc.version;
                    
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Location detected: '" + mLocationName + "' v." + mLocationVersion);
                    
                    if (loadArchive(ObtebexSDK.getLocationFile(mLocationName)))
                    {
                        mAutoState = 10;
                        mAutoStateTime = timeNow;
                        break;
                    }
                    else
                    {
                        mAutoState = 0;
                        mAutoStateTime = timeNow;
                        break;
                    }
                }
                
                // With no local match, the beacons are sent to the server's byBeacon lookup. With
                // no beacons at all, the scan restarts instead.
                StringBuilder xmlBuilder = new StringBuilder();
                if (beaconMap.size() == 0)
                {
                    // No beacons found, we should run scanning
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "No beacons found! Continue scanning...");
                    mAutoState = 0;
                    mAutoStateTime = timeNow;
                    break;
                }
                
                for (Map.Entry<String, WScanResult> e: beaconMap.entrySet())
                {
                    WScanResult result = e.getValue();
                    Matcher m = mBeaconPattern.matcher(result.BSSID);
                    // Keys not in the "(major,minor,uuid)" form, and numbers that fail to parse,
                    // are left out of the request.
                    if (!m.find())
                        continue;
                    try {
                        String uuid = new String(m.group(3));
                        int major = Integer.parseInt(m.group(1));
                        int minor = Integer.parseInt(m.group(2));
                        xmlBuilder.append(String.format(Locale.ENGLISH, "<B major=\"%d\" minor=\"%d\" uuid=\"%s\" power=\"%d\" battery=\"%d\"/>\n", major, minor, uuid, result.power, result.battery));
                    } catch (Throwable e2) {}
                }
                
                Map<String, String> params = new TreeMap<String, String>();
                params.put("deviceId", ObtebexSDK.getDeviceId());
                params.put("userHash", ObtebexSDK.getUserHash());
                params.put("xml", xmlBuilder.toString());
                // The last known fix, when there is one, adds "latitude,longitude,seconds", with
                // the time truncated to whole seconds, so 12345678 ms becomes 12345.
                android.location.Location location = ObtebexSDK.getLastKnownLocation();
                if (location != null)
                    params.put("location", String.format(Locale.ENGLISH, "%.8f,%.8f,%d", location.getLatitude(), location.getLongitude(), location.getTime() / 1000));
                
                String loadUrl = ObtebexSDK.getServerUrl() + "/locations/byBeacon?format=json&type=android";
                String request = ObtebexSDK.getPostRequest(loadUrl, params);
                // Starts the request in the background. State 3 polls the handle and treats 0 as a
                // failed start.
                mAutoLoader = NativeUtils.jniStartUrlPoster(loadUrl, request, null);
                mAutoLoaderTime = timeNow;
                mAutoLoaderState = 0;
                
                if (DEBUG_LEVEL >= 2)
                    Log.d(TAG, "BeaconLoader: STARTED");
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, request);
                
                mAutoState = 3;
                mAutoStateTime = timeNow;
                break;
            }
                
            case 3:
                // A zero handle, from a failed start or after the timeout below cleared it, moves
                // the machine to state -1.
                if (mAutoLoader == 0)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Error: BeaconLoader is null");
                    mAutoState = -1;
                    mAutoStateTime = timeNow;
                    break;
                }
                
                // checkLoader() values 0 to 99 mean the request is still running, and 100 means
                // finished. Anything else, for example -3 or 101, means failure.
                int state = ObtebexSDK.checkLoader(mAutoLoader);
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, "BeaconLoader: state=" + state);
                
                if (state < 0 || state > 99)
                {
                    if (state == 100)
                    {
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, "BeaconLoader: FINISHED");
                        
                        try
                        {
                            String data = new String(ObtebexSDK.getLoaderResponse(mAutoLoader));
                            if (DEBUG_LEVEL >= 3)
                                Log.d(TAG, "Data:" + data);
                            
                            // Trying to parse response
                            JSONObject jRoot = new JSONObject(data);
                            // The response must be a JSON object with integer "id", string "title"
                            // and integer "version_id". A missing key or a body that is not JSON
                            // throws, and the machine restarts from 0 with the loader still open;
                            // state 0 then stops it.
                            mLocationId = jRoot.getInt("id");
                            mLocationName = jRoot.getString("title");
                            mLocationVersion = jRoot.getInt("version_id");
                            
                            if (DEBUG_LEVEL >= 2)
                                Log.d(TAG, "Location detected: '" + mLocationName + "' v." + mLocationVersion);
                        }
                        catch (Throwable e)
                        {
                            if (DEBUG_LEVEL >= 1)
                                Log.e(TAG, Log.getStackTraceString(e));
                            mAutoState = 0;
                            mAutoStateTime = timeNow;
                            break;
                        }
                        
                        ObtebexSDK.stopLoader(mAutoLoader);
                        mAutoLoader = 0;
                        mAutoLoaderTime = 0;
                        mAutoLoaderState = 0;
                        
                        mAutoState = 4;
                        mAutoStateTime = timeNow;
                        break;
                    }
                    else
                    {
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, "BeaconLoader: FAILED (error=" + state + ")");
                        ObtebexSDK.stopLoader(mAutoLoader);
                        mAutoLoader = 0;
                        mAutoLoaderTime = 0;
                        mAutoLoaderState = 0;
                        mAutoState = 0;
                        mAutoStateTime = timeNow;
                        break;
                    }
                }
                
                // Only the progress value is recorded here, and mAutoLoaderTime keeps the start
                // time, so the 30 s limit counts from the start of the request. When the limit is
                // hit, the handle is cleared and the next call moves to state -1.
                if (mAutoLoaderState != state)
                    mAutoLoaderState = state;
                if (Math.abs(timeNow - mAutoLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "BeaconLoader: TIMEOUT");
                    ObtebexSDK.stopLoader(mAutoLoader);
                    mAutoLoader = 0;
                    mAutoLoaderTime = 0;
                    mAutoLoaderState = 0;
                }
                break;
                
            case 4:
            {
                // A stored archive whose version equals the one the server named is loaded
                // directly. Any other version leads to a download in state 5.
                int version = ObtebexSDK.getLocationVersion(mLocationName);
                if (version == mLocationVersion)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Location '" + mLocationName + "' v." + mLocationVersion + " exists!");
                    if (loadArchive(ObtebexSDK.getLocationFile(mLocationName)))
                    {
                        mAutoState = 10;
                        mAutoStateTime = timeNow;
                        break;
                    }
                    else
                    {
                        mAutoState = 0;
                        mAutoStateTime = timeNow;
                        break;
                    }
                }
                else
                {
                    mAutoState = 5;
                    mAutoStateTime = timeNow;
                    break;
                }
            }
                
            case 5:
                // The first call in this state only starts the download; later calls poll it.
                if (mAutoLoader == 0)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "LocationLoader: STARTED '" + mLocationName + "' v." + mLocationVersion);
                    mAutoLoader = ObtebexSDK.startLocationLoader(mLocationName, false);
                    mAutoLoaderTime = timeNow;
                    mAutoLoaderState = 0;
                    break;
                }
                
                state = ObtebexSDK.checkLoader(mAutoLoader);
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, "LocationLoader: state=" + state);
                
                if (state < 0 || state > 99)
                {
                    if (state == 100)
                    {
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, "LocationLoader: FINISHED");
                        
                        ObtebexSDK.stopLoader(mAutoLoader);
                        mAutoLoader = 0;
                        mAutoLoaderTime = 0;
                        mAutoLoaderState = 0;
                        
                        if (loadArchive(ObtebexSDK.getLocationFile(mLocationName)))
                        {
                            mAutoState = 10;
                            mAutoStateTime = timeNow;
                            break;
                        }
                        else
                        {
                            mAutoState = 0;
                            mAutoStateTime = timeNow;
                            break;
                        }
                    }
                    else
                    {
                        if (DEBUG_LEVEL >= 2)
                            Log.d(TAG, "LocationLoader: FAILED (error=" + state + ")");
                        ObtebexSDK.stopLoader(mAutoLoader);
                        mAutoLoader = 0;
                        mAutoLoaderTime = 0;
                        mAutoLoaderState = 0;
                        mAutoState = 0;
                        mAutoStateTime = timeNow;
                        break;
                    }
                }
                
                // Each change in progress restarts the timer, so the download times out only after
                // 30 s without progress. A timeout clears the handle, and the next call starts a
                // new download.
                if (mAutoLoaderState != state)
                {
                    mAutoLoaderState = state;
                    mAutoLoaderTime = timeNow;
                }
                if (Math.abs(timeNow - mAutoLoaderTime) >= LOADER_TIMEOUT)
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "LocationLoader: TIMEOUT");
                    ObtebexSDK.stopLoader(mAutoLoader);
                    mAutoLoader = 0;
                    mAutoLoaderTime = 0;
                    mAutoLoaderState = 0;
                }
                break;
                
            // Entered after a successful load. The counters and collection bounds restart, so the
            // first navigation message asks for results from now on and is numbered 1.
            case 10:
                if (mLocation == null)
                {
                    // No location loaded, restart detection
                    mAutoState = 0;
                    mAutoStateTime = timeNow;
                    break;
                }
                
                // If everything is OK, switch to navigation mode
                mAutoState = 11;
                mAutoStateTime = timeNow;
                mScanTime = timeNow;
                mSensorTime = timeNow;
                mPacketNumber = 0;
                mTotalMessages = 0;
                mLocationId = mLocation.id;
                break;
                
            // Navigates once per call with the freshest results, as the NORMAL mode does in run(),
            // but without beacon posting. The result of navigate() is not checked, so engine
            // errors do not stop auto mode.
            case 11:
            {
                if (mLocation == null)
                {
                    // No location loaded, restart detection
                    mAutoState = 0;
                    mAutoStateTime = timeNow;
                    break;
                }
                
                // Build message from the latest measurements
                List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
                String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, null);
                mScanTime = mSensorTime = timeNow + 1;
                ++mTotalMessages;
                
                // Navigate into the message
                navigate(message);
                break;
            }
        }
    }
    
    
    /**
     * Main loop, one pass per sleep: start or stop the background service to match the
     * "obtebex_service_enabled" parameter, take a locked snapshot of the shared state, act for the
     * current mode, then sleep. The loop is left only when terminate() has set the stop flag.
     */
    @Override
    public void run()
    {
        // Looper.prepare() attaches a Looper to this thread, so Handler-based objects can be
        // created on it. Looper.loop() is never called here, so messages posted to that Looper are
        // not processed.
        Looper.prepare();
        
        // Time of the last navigation step, used to pace every navigating mode to 1000 / freq ms.
        long    navTime = 0;
        
        // Beacons heard during NORMAL and ECONOMIC navigation, gathered for periodic posting and
        // tied to the location id they were heard in. They are local because only this thread uses
        // them.
        long                beaconPostTime = 0;
        int                 beaconLocId    = 0;
        TreeMap<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
        
        while (true)
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            int timeout = 500;
            // freq is clamped to 1..100: 0 becomes 1, 10 stays 10 and 250 becomes 100. This keeps
            // the divisions below away from zero; at 100 the navigating sleep is 500 / 100 = 5 ms.
            int freq = Math.max(Math.min(mFreq, 100), 1);
            int mode = 0;
            int locId = 0;
            String navFile = null;
            
            // Runs on every pass, including in IDLE, before the lock is taken.
            if (ObtebexSDK.getParameter(mContext, "obtebex_service_enabled", false))
            {
                if (!ObtebexService.isStarted())
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Starting ObtebexService");
                    mContext.startService(new Intent(mContext, ObtebexService.class));
                }
            }
            else
            {
                if (ObtebexService.isStarted())
                {
                    if (DEBUG_LEVEL >= 2)
                        Log.d(TAG, "Stopping ObtebexService");
                    ObtebexService.requestToStop();
                }
            }
            
            // The stop check, the device eviction and the state snapshot happen under one lock, so
            // a concurrent setMode() is seen whole. The rest of the pass works from the copies.
            synchronized (this)
            {
                if (mStopFlag)
                    break;
                
                // Remove DeviceInfo's that has not been updating more than DEVICE_STORAGE_TIMEOUT
                if (!mDeviceMap.isEmpty())
                {
                    for (Iterator<Map.Entry<String, DeviceInfo>> it = mDeviceMap.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry<String, DeviceInfo> e = it.next();
                        DeviceInfo info = e.getValue();
                        // An entry survives while its last update is within 3000 ms of now, so an
                        // entry updated at 10000 survives a pass at 13000 and is removed at 13001.
                        if (Math.abs(timeNow - info.timeLabel) <= DEVICE_STORAGE_TIMEOUT)
                            continue;
                        it.remove();
                    }
                }
                
                mode = mMode;
                locId = (mLocation == null) ? 0 : mLocation.id;
                navFile = mNavigationFile;
                // The stream is closed here, on the loop thread that owns it, rather than in
                // setMode().
                if (mNavigationFileReset)
                {
                    closeNavigationFile();
                    mNavigationFileReset = false;
                }
            }
            
            // Read outside the lock, so the post helpers use the value read on this pass.
            mPostEnabled = ObtebexSDK.getSettings().getBoolean("post_messages_enabled", false);
            switch (mode)
            {
                case MODE_IDLE:
                case MODE_SCAN:
                    // Outside navigation the beacon batch is discarded and its timer restarted, so
                    // posting starts afresh after the next mode change.
                    beaconMap.clear();
                    beaconPostTime = timeNow;
                    beaconLocId = 0;
                    timeout = 500;
                    break;
                case MODE_NORMAL:
                case MODE_ECONOMIC1:
                case MODE_ECONOMIC2:
                    // With freq 10 the loop sleeps 50 ms and navigates once at least 100 ms have
                    // passed; with freq 1 it sleeps 500 ms and navigates once per second.
                    timeout = 500 / freq;
                    if (hasLocation() && Math.abs(timeNow - navTime) >= 1000 / freq)
                    {
                        // Results are fetched outside the lock. Only message building, which reads
                        // mLocation and the packet counter, takes it.
                        List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                        List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
                        String message;
                        synchronized (this)
                        {
                            message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, null);
                        }
                        // The next request starts at timeNow + 1, past the newest time
                        // buildMessage() accepted for this message.
                        mScanTime = mSensorTime = timeNow + 1;
                        ++mTotalMessages;
                        
                        // Navigate into the message
                        if (DEBUG_LEVEL >= 3)
                        {
                            Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                            String archivePath = getArchivePath();
                            Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", (archivePath == null) ? "---" : archivePath));
                        }
                        
                        if (navigate(message))
                        {
                            // If archive changed, reset beaconMap
                            if (locId != beaconLocId)
                            {
                                // A new location id empties the batch, so beacons heard in one
                                // location are never posted under another.
                                beaconLocId = locId;
                                beaconPostTime = timeNow;
                                beaconMap.clear();
                            }
                            
                            // Adding new beacons
                            for (int i = 0; i < scanResults.size(); ++i)
                            {
                                // Beacons join the batch only after a successful navigation. They
                                // are keyed by BSSID, so a newer result for a beacon replaces the
                                // older one.
                                WScanResult result = scanResults.get(i);
                                if (result.type == 3)
                                    beaconMap.put(result.BSSID, result);
                            }
                            
                            // Posting beacons
                            if (mPostEnabled && timeNow > beaconPostTime + POST_BEACONS_TIMEOUT)
                            {
                                // The batch is posted and emptied every POST_BEACONS_TIMEOUT ms.
                                // With 30000 and a batch started at 1000, the first post happens
                                // on a successful pass after 31000.
                                postBeaconMap(beaconLocId, beaconMap);
                                beaconPostTime = timeNow;
                                beaconMap.clear();
                            }
                        }
                        // navTime moves only when a message was built, whether or not navigation
                        // succeeded.
                        navTime = timeNow;
                    }
                    break;
                case MODE_FILE:
                    // The beacon batch is cleared on every pass, as in IDLE.
                    timeout = 500 / freq;
                    beaconMap.clear();
                    beaconPostTime = timeNow;
                    beaconLocId = 0;
                    
                    // With no file name set, this mode only sleeps.
                    if (navFile == null)
                        break;
                    // A file that cannot be opened switches the thread to MODE_IDLE, which also
                    // stops live collection.
                    if (mNavigationFileStream == null)
                    {
                        try {
                            mNavigationFileStream = new FileInputStream(navFile);
                        } catch (Throwable e) {
                            if (DEBUG_LEVEL >= 1)
                            {
                                Log.e(TAG, Log.getStackTraceString(e));
                                Log.e(TAG, "Unable to open navigation file " + navFile);
                            }
                            mNavigationFileStream = null;
                            setMode(MODE_IDLE);
                            break;
                        }
                    }
                    // Records are replayed one per 1000 / freq ms, 100 ms at NORMAL's frequency,
                    // whatever times the messages carry.
                    if (Math.abs(timeNow - navTime) >= 1000 / freq)
                    {
                        String message = readNextMessage(mNavigationFileStream);
                        // End of file or a read error ends the replay and switches to MODE_IDLE.
                        if (message == null)
                        {
                            Log.e(TAG, "Finished reading file " + navFile);
                            try {
                                mNavigationFileStream.close(); 
                            } catch (Throwable e) {
                                if (DEBUG_LEVEL >= 1)
                                    Log.e(TAG, Log.getStackTraceString(e));
                            }
                            mNavigationFileStream = null;
                            setMode(MODE_IDLE);
                            break;
                        }
                        
                        // The collection bounds and the message count move as in live navigation.
                        // The packet counter does not, since each message is sent exactly as read.
                        mScanTime = mSensorTime = timeNow + 1;
                        ++mTotalMessages;
                        
                        // Navigate into the message
                        if (DEBUG_LEVEL >= 3)
                        {
                            Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                            Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", (mLocation == null) ? "---" : mLocation.archiveFile));
                        }
                        
                        // File mode ignores the result of navigate() and gathers no beacons.
                        navigate(message);
                        navTime = timeNow;
                    }
                    break;
                case MODE_AUTO:
                    timeout = 500 / freq;
                    // Auto mode is paced like the other modes, and all of its work happens in
                    // handleAutoMode() under the lock.
                    if (Math.abs(timeNow - navTime) >= 1000 / freq)
                    {
                        handleAutoMode();
                        navTime = timeNow;
                    }
                    break;
            }
            
            try {
                // An interrupt only cuts the sleep short and is otherwise ignored, so interrupt()
                // does not stop the thread; terminate() does.
                Thread.sleep(timeout);
            } catch (Throwable e) {}
        }
        
        // The replay stream belongs to this thread, so it is closed here before waiting. join()
        // then waits for the worker threads, which terminate() has already told to stop.
        closeNavigationFile();
        
        try
        {
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Measure thread");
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
        
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Stopped");
    }
}
