/*
 * Runs a background navigation loop that builds XML measurement messages from a measurement thread
 * and a sensor thread, or replays recorded ones from a file. Each message goes to a native
 * library, and the XML reply is parsed into a table of tracked devices. The constructor checks the
 * platform, loads and initialises the native library, creates the two helper threads and starts
 * this thread, so run begins at once in IDLE mode. Callers then load a map with loadArchive and
 * pick a mode with setMode; until a map is loaded, each message only records an error code. Most
 * public methods share the object's monitor with the loop, which also throttles position and
 * beacon posts. terminate ends the loop, after which run closes the replay file, joins both
 * helpers and unloads the library.
 */
package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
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

public class NavigationThread extends Thread
{
	public static final String TAG = "ObtebexSDK.Navigation";

    // Wi-Fi scan enabled in NORMAL mode
    public static final boolean NORMAL_WIFI_SCAN_ENABLED = true;

    // Bluetooth scan enabled in NORMAL mode
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;

    // Sensors enabled in NORMAL mode
    public static final boolean NORMAL_SENSORS_ENABLED = true;

    // GPS enabled in NORMAL mode
    public static final boolean NORMAL_GPS_ENABLED = true;

    // How long to scan Bluetooth devices in NORMAL mode
    public static final int NORMAL_BLUETOOTH_SCAN_TIMEOUT = 1000;

    // Time in milliseconds between Bluetooth scans in NORMAL mode
    public static final int NORMAL_BLUETOOTH_SLEEP_TIMEOUT = 100;

    // Sensors delay in NORMAL mode
    public static final int NORMAL_SENSORS_DELAY = 1;

    // GPS delay in NORMAL mode
    public static final int NORMAL_GPS_DELAY = 1000;

    // Navigation frequency in NORMAL mode
    public static final int NORMAL_NAVIGATION_FREQUENCY = 10;

    // Timeout in milliseconds between posting messages to server in NORMAL mode
    public static final int NORMAL_POST_TIMEOUT = 1000;

    // Wi-Fi scan enabled in ECONOMIC mode
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED = false;

    // Bluetooth scan enabled in ECONOMIC mode
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true;

    // Sensors enabled in ECONOMIC mode
    public static final boolean ECONOMIC_SENSORS_ENABLED = true;

    // GPS enabled in ECONOMIC mode
    public static final boolean ECONOMIC_GPS_ENABLED = false;

    // How long to scan Bluetooth devices in ECONOMIC mode
    public static final int ECONOMIC_BLUETOOTH_SCAN_TIMEOUT = 1000;

    // Time in milliseconds between Bluetooth scans in ECONOMIC mode
    public static final int ECONOMIC_BLUETOOTH_SLEEP_TIMEOUT = 3000;

    // Sensors delay in ECONOMIC mode
    public static final int ECONOMIC_SENSORS_DELAY = 3;

    // GPS delay in ECONOMIC mode
    public static final int ECONOMIC_GPS_DELAY = 1000;

    // Navigation frequency in ECONOMIC mode
    public static final int ECONOMIC_NAVIGATION_FREQUENCY = 2;

    // Timeout in milliseconds between posting messages to server in ECONOMIC mode
    public static final int ECONOMIC_POST_TIMEOUT = 10000;

    // Wi-Fi scan enabled in ECONOMIC2 mode
    public static final boolean ECONOMIC2_WIFI_SCAN_ENABLED = false;

    // Bluetooth scan enabled in ECONOMIC2 mode
    public static final boolean ECONOMIC2_BLUETOOTH_SCAN_ENABLED = true;

    // Sensors enabled in ECONOMIC2 mode
    public static final boolean ECONOMIC2_SENSORS_ENABLED = false;

    // GPS enabled in ECONOMIC2 mode
    public static final boolean ECONOMIC2_GPS_ENABLED = false;

    // How long to scan Bluetooth devices in ECONOMIC2 mode
    public static final int ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT = 1000;

    // Time in milliseconds between Bluetooth scans in ECONOMIC2 mode
    public static final int ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT = 10000;

    // Sensors delay in ECONOMIC2 mode
    public static final int ECONOMIC2_SENSORS_DELAY = 3;

    // GPS delay in ECONOMIC2 mode
    public static final int ECONOMIC2_GPS_DELAY = 1000;

    // Navigation frequency in ECONOMIC2 mode
    public static final int ECONOMIC2_NAVIGATION_FREQUENCY = 1;

    // Timeout in milliseconds between posting messages to server in ECONOMIC2 mode
    public static final int ECONOMIC2_POST_TIMEOUT = 30000;

    // IDLE mode (waiting)
    public static final int MODE_IDLE = 1;

    // FILE mode (read log-file)
    public static final int MODE_FILE = 2;

    // SCAN mode (scanning without location calculation)
    public static final int MODE_SCAN = 3;

    // NORMAL mode (scanning beacons and location calculation)
    public static final int MODE_NORMAL = 4;

    // ECONOMIC mode (reduced scanning and navigation frequency)
    public static final int MODE_ECONOMIC = 5;

    // ECONOMIC2 mode (further reduced scanning and navigation frequency)
    public static final int MODE_ECONOMIC2 = 6;

    // Error code of JNI not loaded
    public static final int ERROR_CODE_JNI_NOT_LOADED = -10001;

    // Error code of location archive not loaded
    public static final int ERROR_CODE_NO_CONFIG = -10002;

    // Error code of invalid XML message
    public static final int ERROR_CODE_INVALID_XML = -10003;

    // Error code of XML parsing error
    public static final int ERROR_CODE_PARSE_ERROR = -10004;

    // Debug level: 0 - mute, 1 - errors, 2 and above - more detailed output
    public static int DEBUG_LEVEL = 1;

    // Strict mode: require SDK version >= 18 and bluetooth support
    public static boolean STRICT_MODE = true;

    public static boolean POST_MESSAGE_ENABLED = true;

    // Interval in milliseconds between posting information about each beacon to the server
    public static int POST_BEACONS_TIMEOUT = 300000;

    /**
     * Kept for its files directory, which is used both when the native library is loaded here and
     * when run unloads it.
     */
    private Context          mContext        = null;
    /**
     * Helper threads created in the constructor. setMode turns their scanning on and off, run
     * pulls timed results from them, and run joins both once its loop ends.
     */
    private MeasureThread    mMeasureThread  = null;
    private SensorThread     mSensorThread   = null;
    /**
     * Parsed map archive set by loadArchive. While it is null, navigateByMessage only records
     * ERROR_CODE_NO_CONFIG and makeRoute returns null.
     */
    private Location         mLocation       = null;

    /**
     * Set by terminate and checked by run once per cycle, so the loop exits after at most one more
     * sleep.
     */
    private boolean mStopFlag       = false;
    private int     mMode           = MODE_IDLE;
    /**
     * Messages per second. run clamps it to 1..100 before dividing, so the 0 that IDLE and SCAN
     * set becomes 1 there.
     */
    private int     mFreq           = 0;
    private int     mErrorCode      = 0;
    /**
     * Incremented before each built message and never reset, so packet numbers keep rising across
     * mode changes.
     */
    private int     mPacketNumber   = 0;
    private int     mTotalMessages  = 0;
    /**
     * Minimum milliseconds between position posts. A value of 0 turns posting off in updateDevice,
     * postMessage and postBeacons alike.
     */
    private int     mPostTimeout    = 0;

    /**
     * Time markers passed to the helper threads when results are fetched. Each processed message
     * moves them to one millisecond after its own time.
     */
    private long mScanTime   = 0;
    private long mSensorTime = 0;
    /**
     * Time of the last position post, shared by all devices, so posts are throttled overall rather
     * than per device.
     */
    private long mPostTime   = 0;
    /**
     * Base for getTotalTime. setMode sets it to the current time, and loadArchive resets it to 0.
     */
    private long mFromTime   = 0;

    /**
     * Replay stream for FILE mode. run opens it lazily, and it is closed when the file ends, when
     * the file name changes, or when the thread stops.
     */
    private FileInputStream mNavigationFileStream = null;
    private String mNavigationFile = "";
    private String mError          = "";

    private String mLogFile   = "";
    private String mTrackFile = "";

    /**
     * Milliseconds after its last update before run drops a device from the table.
     */
    public static final int DEVICE_STORAGE_TIMEOUT = 3000;
    /**
     * Devices reported in native replies, keyed by id. Because it is a TreeMap, getDeviceList
     * returns them in id order.
     */
    private Map<String,DeviceInfo> mDeviceMap = new TreeMap<String,DeviceInfo>();
    /**
     * Next display index for a newly seen device. Indexes are never reused, so a device that
     * expires and then returns gets a new one.
     */
    private int mDeviceIndex = 1;

    // Factory for XML-parsing
    private DocumentBuilderFactory mFactory = null;
    // Builder for XML-parsing
    private DocumentBuilder mBuilder = null;

    // Create Navigation thread
    public NavigationThread(Context context) throws AndroidException
    {
        // Strict mode refuses to run below API level 18 or on a device with no Bluetooth adapter,
        // and throws before any native setup is done.
        if(STRICT_MODE)
        {
            if(Build.VERSION.SDK_INT < 18)
            {
                String message = String.format(Locale.ENGLISH, "Your Android SDK version is too old %d (should be >= 18)", Build.VERSION.SDK_INT);
                if(DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
                throw new AndroidException(message);
            }
            if(BluetoothAdapter.getDefaultAdapter() == null)
            {
                String message = String.format(Locale.ENGLISH, "Your Android device doesn't support bluetooth");
                if(DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
                throw new AndroidException(message);
            }
        }

        mContext = context;

        // Any failure while loading the native library, including linkage errors, is turned into
        // an AndroidException, so the caller sees a single checked type.
        try
        {
            if(DEBUG_LEVEL >= 2)
                Log.d(TAG, "Loading JNI...");
            NativeUtils.loadLibraryFromJar("/libs/armeabi/libnavigate-jni.so", mContext.getFilesDir());
            if(DEBUG_LEVEL >= 2)
                Log.d(TAG, "Loading JNI: success");
        }
        catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Loading JNI: failed");
            }
            throw new AndroidException("Loading JNI: failed");
        }

        // Initialize JNI library:
        // 1) directory where location archives will be loaded,
        // 2) server address
        // 3) user hash
        String homePath = LocationLoader.getLocationDir(mContext, null);
        // Runs only after the library load above has succeeded, because the native calls need the
        // library to be loaded.
        NativeUtils.jniInitialize(homePath, LocationLoader.SERVER, LocationLoader.USER_HASH);

        DateTimeUtils.init();

        // Both helpers must exist before super.start(), because run's first pass already asks the
        // measure thread for its beacon map.
        mMeasureThread = new MeasureThread(context);
        mSensorThread  = new SensorThread(context);
        // The thread starts itself. Callers must not call start() again, which Thread rejects with
        // IllegalThreadStateException.
        super.start();
    }

    // Stop navigation thread
    public synchronized void terminate()
    {
        // Only flags the stop. Closing the replay stream, joining the helpers and unloading the
        // library all happen at the end of run, on this thread.
        mStopFlag = true;
        mMeasureThread.terminate();
        mSensorThread.terminate();
    }

    // Set current mode
    public synchronized void setMode(int newMode)
    {
        // Every mode change restarts the timing window: the result markers and the total-time base
        // move to now, and the message count and error code are cleared.
        long timeNow = DateTimeUtils.currentTimeMillis();
        mMode           = newMode;
        mScanTime       = timeNow;
        mSensorTime     = timeNow;
        mFromTime       = timeNow;
        mTotalMessages  = 0;
        mErrorCode      = 0;

        // Each case sets the message rate, the post interval and which helpers scan. A value that
        // matches no case changes only the mode and timestamps, and keeps the previous rate and
        // post interval.
        switch(mMode)
        {
            case MODE_IDLE:
                if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode IDLE");
                mPostTimeout = 0;
                mFreq        = 0;
                mMeasureThread.setWifiScanEnabled(false);
                mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
                mSensorThread.setSensorsEnabled(false, 0);
                mSensorThread.setGpsEnabled(false, 0);
                break;

            // SCAN runs every scan and sensor but leaves the rate at 0, and run does nothing in
            // this mode. Readings are therefore reached only through the delegate getters.
            case MODE_SCAN:
                if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode SCAN");
                mPostTimeout = 0;
                mFreq        = 0;
                mMeasureThread.setWifiScanEnabled(true);
                mMeasureThread.setBluetoothScanEnabled(true, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(true, NORMAL_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(true, NORMAL_GPS_DELAY);
                break;

            // FILE replays a recorded log at the NORMAL rate, with all live scanning off and
            // posting off.
            case MODE_FILE:
                if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode FILE");
                mFreq        = NORMAL_NAVIGATION_FREQUENCY;
                mPostTimeout = 0;
                mMeasureThread.setWifiScanEnabled(false);
                mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
                mSensorThread.setSensorsEnabled(false, 0);
                mSensorThread.setGpsEnabled(false, 0);
                break;

            case MODE_NORMAL:
                if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode NORMAL");
                mFreq        = NORMAL_NAVIGATION_FREQUENCY;
                mPostTimeout = NORMAL_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
                break;

            case MODE_ECONOMIC:
                if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC");
                mFreq        = ECONOMIC_NAVIGATION_FREQUENCY;
                mPostTimeout = ECONOMIC_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(ECONOMIC_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC_BLUETOOTH_SCAN_ENABLED, ECONOMIC_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(ECONOMIC_SENSORS_ENABLED, ECONOMIC_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(ECONOMIC_GPS_ENABLED, ECONOMIC_GPS_DELAY);
                break;

            case MODE_ECONOMIC2:
                if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC-2");
                mFreq        = ECONOMIC2_NAVIGATION_FREQUENCY;
                mPostTimeout = ECONOMIC2_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(ECONOMIC2_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC2_BLUETOOTH_SCAN_ENABLED, ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread.setSensorsEnabled(ECONOMIC2_SENSORS_ENABLED, ECONOMIC2_SENSORS_DELAY);
                mSensorThread.setGpsEnabled(ECONOMIC2_GPS_ENABLED, ECONOMIC2_GPS_DELAY);
                break;
        }
    }

    // Set navigation file
    public synchronized void setNavigationFile(String filename)
    {
        if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set navigation file: " + filename);
        // Changing the name closes any open stream, so run reopens from the start of the new file.
        // A null name makes FILE mode do nothing, without raising an error.
        mNavigationFile = (filename == null) ? null : new String(filename);
        if(mNavigationFileStream != null)
        {
            try { mNavigationFileStream.close(); }
            catch(Throwable e) {
                if(DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
            }
            mNavigationFileStream = null;
        }
    }

    // Set log file
    public synchronized void setLogFile(String filename)
    {
        if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set log file: " + filename);
        mLogFile = (filename == null) ? null : new String(filename);
    }

    // Set track file
    public synchronized void setTrackFile(String filename)
    {
        if(DEBUG_LEVEL >= 2) Log.d(TAG, "Set track file: " + filename);
        mTrackFile = (filename == null) ? null : new String(filename);
    }

    // Set post message enabled or disabled
    public synchronized void setPostEnabled(boolean enabled)
    {
        // Posting is controlled by mPostTimeout alone. setMode overwrites that value, so a
        // disabled state does not survive a mode change.
        if(!enabled)
        {
            // Disable posting when enabled is set to false
            mPostTimeout = 0;
        }
        else
        {
            // Enable posting when enabled is set to true
            switch(mMode)
            {
                case MODE_IDLE:      mPostTimeout = 0;                  break;
                case MODE_FILE:      mPostTimeout = 0;                  break;
                case MODE_SCAN:      mPostTimeout = 0;                  break;
                case MODE_NORMAL:    mPostTimeout = NORMAL_POST_TIMEOUT;  break;
                case MODE_ECONOMIC:  mPostTimeout = ECONOMIC_POST_TIMEOUT; break;
                case MODE_ECONOMIC2: mPostTimeout = ECONOMIC2_POST_TIMEOUT; break;
            }
        }
    }

    // Load map archive
    public synchronized boolean loadArchive(String filename)
    {
        if(DEBUG_LEVEL >= 2) Log.d(TAG, "Loading map archive: " + filename);

        // The error, the total-time base and the message count are reset even when the load later
        // fails.
        mError          = null;
        mFromTime       = 0;
        mTotalMessages  = 0;

        // A null name unloads the current map, so navigation messages return to recording
        // ERROR_CODE_NO_CONFIG.
        if(filename == null)
        {
            // If filename is null, then cancel current archive usage
            mLocation = null;
            return true;
        }

        Location location = new Location();
        location.archiveFile = new String(filename);

        // Extracting 'config.xml' and parsing it:
        byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
        // config.xml is required. beacons.xml and version.txt below are optional and are skipped
        // without error when missing or empty.
        if(configData == null || configData.length == 0)
        {
            mError = "Invalid or corrupted map archive (unable to read 'config.xml')!";
            if(DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }
        if(!Parser.parseConfigXml(configData, location))
        {
            mError = "Invalid or corrupted 'config.xml'!";
            if(DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }

        // The new location is installed as soon as config.xml parses, before the native load. A
        // later failure therefore returns false with this location already in place.
        mLocation = location;

        // Extracting 'beacons.xml' and parsing it:
        byte[] beaconsData = NativeUtils.jniZipReadFile(filename, "beacons.xml");
        if(beaconsData != null && beaconsData.length > 0)
            Parser.parseBeaconsXml(beaconsData, location);

        // Parsing archive version:
        byte[] versionData = NativeUtils.jniZipReadFile(filename, "version.txt");
        if(versionData != null && versionData.length > 0)
            Parser.parseVersion(versionData, location);

        // Loading the whole archive
        int result = NativeUtils.jniLoadArchive(filename, getDeviceId(), getDeviceName(), getMacAddress());
        // The native loader reports success as 0. The device id, name and MAC address passed to it
        // come from the measure thread.
        if(result != 0)
        {
            mError = "Invalid or corrupted archive!";
            if(DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }
        // The map id is handed to BeaconService only after a complete load.
        BeaconService.setMapId(mLocation.id);
        return true;
    }

    // Load measurements
    public synchronized boolean loadMeasurements()
    {
        // Needs a loaded archive. Reads measure.xml from the same zip into the current location,
        // and returns false when the file is absent or empty.
        if(mLocation == null)
            return false;
        byte[] measureData = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
        if(measureData == null || measureData.length <= 0)
            return false;
        return Parser.parseMeasureXml(measureData, mLocation);
    }

    // Set target point
    public synchronized void setTarget(LocationPoint P)
    {
        // Forwards the point to the native library. A null P throws NullPointerException.
        NativeUtils.jniSetTarget(P.subLocation, P.x, P.y);
    }

    // Cancel current target
    public synchronized void cancelTarget()
    {
        NativeUtils.jniCancelTarget();
    }

    // Calculate route between two points
    public LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q)
    {
        // Returns null when no map is loaded, when the native answer is null or empty, or when
        // parsing fails. Otherwise it returns one point per vertex element, in document order.
        if(mLocation == null)
            return null;

        String pathStr = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y);
        Log.d(TAG, "Route: " + pathStr);
        if(pathStr == null || pathStr.length() == 0)
            return null;

        try
        {
            Document doc;
            // The factory and builder are shared with parseMessage, so they are created and used
            // under the monitor. The parsed document is read afterwards, outside the lock, through
            // a local variable.
            synchronized(this)
            {
            if(mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
                return null;
            if(mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
                return null;

            InputStream stream = new ByteArrayInputStream(pathStr.getBytes("UTF-8"));
            doc = mBuilder.parse(stream);
            }
            Element rootElem = doc.getDocumentElement();

            NodeList vertexNodes = rootElem.getElementsByTagName("vertex");
            LocationPoint[] path = new LocationPoint[vertexNodes.getLength()];
            for(int i = 0; i < vertexNodes.getLength(); ++i)
            {
                Element vertexElement = (Element)vertexNodes.item(i);
                LocationPoint v = new LocationPoint();
                // A missing or malformed attribute leaves that field as the new LocationPoint set
                // it, instead of dropping the vertex.
                try { v.subLocation = Integer.parseInt(vertexElement.getAttribute("sublocation")); } catch(Throwable e) {}
                try { v.x           = Float.parseFloat(vertexElement.getAttribute("x"));           } catch(Throwable e) {}
                try { v.y           = Float.parseFloat(vertexElement.getAttribute("y"));           } catch(Throwable e) {}
                path[i] = v;
            }
            return path;
        }
        catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, pathStr);
            }
        }

        return null;
    }

    /**
     * Builds a new DeviceInfo from each stored entry, in id order, so the returned list and its
     * elements are separate objects from those in the map.
     */
    public synchronized List<DeviceInfo> getDeviceList()
    {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

        for(Map.Entry<String,DeviceInfo> entry : mDeviceMap.entrySet())
        {
            DeviceInfo info = entry.getValue();
            devices.add(new DeviceInfo(info));
        }

        return devices;
    }


    // Get current mode
    public synchronized int getMode()
    {
        return mMode;
    }

    // Get log file
    public synchronized String getLogFile()
    {
        // These getters hand back new String instances and pass null through unchanged.
        return (mLogFile == null) ? null : new String(mLogFile);
    }

    // Get track file
    public synchronized String getTrackFile()
    {
        return (mTrackFile == null) ? null : new String(mTrackFile);
    }

    // Get navigation file
    public synchronized String getNavigationFile()
    {
        return (mNavigationFile == null) ? null : new String(mNavigationFile);
    }

    // Get last error description
    public synchronized String getLastError()
    {
        return (mError == null) ? null : new String(mError);
    }

    // Get file name of the archive being loaded
    public synchronized String getArchivePath()
    {
        return (mLocation == null) ? null : new String(mLocation.archiveFile);
    }

    // Get current location describing archive
    public synchronized Location getLocation()
    {
        // Returns the stored Location object itself, so loadMeasurements later fills the same
        // instance the caller holds.
        return mLocation;
    }

    // Get last error code
    public synchronized int getErrorCode()
    {
        return mErrorCode;
    }

    // Get total working time
    public synchronized int getTotalTime()
    {
        // Whole seconds since mFromTime; for example, 90500 ms elapsed gives 90.
        return (int)((DateTimeUtils.currentTimeMillis() - mFromTime)/1000);
    }

    // Get total messages sent (or read) from log file
    public synchronized int getTotalMessages()
    {
        return mTotalMessages;
    }

    /**
     * A native reply containing "ErrorCode = " followed by digits is treated as an error. Only an
     * unsigned number matches the pattern.
     */
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("ErrorCode = ([0-9]+)");

    // Run the thread
    public void run()
    {
        // navTime marks the last processed message. beaconPostTime starts at 0, so the first pass
        // compares the clock against zero.
        long navTime  = 0; // navigation time
        long beaconPostTime = 0; //time for sending all beacons

        while(!mStopFlag)
        {

            long timeNow = DateTimeUtils.currentTimeMillis();
            // Default sleep for IDLE and SCAN; the working modes shorten it below.
            int timeout = 500/* ms */;
            // Clamping keeps the divisions below safe: a rate of 0 becomes 1, and a rate of 250
            // becomes 100.
            int freq = Math.max(Math.min(mFreq, 100), 1); // 1 <= freq <= 100

            // Check expired devices
            if(!mDeviceMap.isEmpty())
            {
                // Drops devices not updated for more than DEVICE_STORAGE_TIMEOUT. Because of abs,
                // a clock that steps back by that much also expires them.
                synchronized (this)
                {
                    Iterator<Map.Entry<String, DeviceInfo>> it = mDeviceMap.entrySet().iterator();
                    while(it.hasNext())
                    {
                        DeviceInfo info = it.next().getValue();
                        if(Math.abs(timeNow - info.timeLabel) > DEVICE_STORAGE_TIMEOUT)
                            it.remove();
                    }
                }
            }

            //If we need to send all beacons
            if(Math.abs(timeNow - beaconPostTime) > POST_BEACONS_TIMEOUT)
            {
                // Beacon summaries are due every POST_BEACONS_TIMEOUT ms in every mode, but
                // postBeacons itself sends nothing while posting is off.
                postBeacons();
                beaconPostTime = timeNow;
            }

            switch(mMode)
            {
            case MODE_IDLE:
            case MODE_SCAN:
                break;// do nothing
            case MODE_FILE:
            {
                // The sleep is half the message interval: at rate 10 the loop sleeps 50 ms and
                // handles a message every 100 ms.
                timeout = 500/freq;
                // The stream and file name are used under the monitor, so setNavigationFile cannot
                // close the stream in the middle of a read. A break inside this block leaves the
                // switch.
                synchronized(this)
                {
                if(mNavigationFile == null)
                    break;

                if(mNavigationFileStream == null)
                {
                    try { mNavigationFileStream = new FileInputStream(mNavigationFile); }
                    catch(Throwable e)
                    {
                        if(DEBUG_LEVEL >= 1) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            Log.e(TAG, "Unable to open navigation file " + mNavigationFile);
                        }
                        mNavigationFileStream = null;
                        // A file that cannot be opened switches to IDLE, which stops further
                        // attempts until FILE mode is set again.
                        setMode(MODE_IDLE);
                        break;
                    }
                }

                // The time since the last message is compared with the interval 1000/freq. Because
                // of abs, a clock that steps backwards also triggers a message.
                if(Math.abs(timeNow - navTime) >= 1000 / freq)
                {
                    String message = readNextMessage(mNavigationFileStream);

                    // End of file, or a trailing fragment with no blank line after it, ends the
                    // replay and switches to IDLE.
                    if(message == null)
                    {
                        Log.e(TAG, "Finished reading file " + mNavigationFile);
                        try { mNavigationFileStream.close(); }
                        catch (Throwable e)
                        {
                            if(DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                        }
                        mNavigationFileStream = null;
                        setMode(MODE_IDLE);
                        break;
                    }

                    mScanTime = mSensorTime = timeNow + 1;
                    mTotalMessages++;

                    if(DEBUG_LEVEL >= 3)
                    {
                        Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                        Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n",
                                mLocation == null ? "---" : mLocation.archiveFile));
                    }
                    // process navigation message
                    navigateByMessage(message);
                    navTime = timeNow;
                }
                }
                break;
            }
            case MODE_NORMAL:
            case MODE_ECONOMIC:
            case MODE_ECONOMIC2:
            {
                // Rate 10 gives 50 ms sleeps and a message every 100 ms; rate 2 gives 250 and 500
                // ms; rate 1 gives 500 and 1000 ms.
                timeout = 500/freq;
                if(Math.abs(timeNow - navTime) >= 1000 / freq)
                {
                    // The helpers are asked for results using the markers set after the previous
                    // message. The packet number is incremented first, so the first message
                    // carries 1.
                    String message = buildMessage(
                            timeNow,
                            ++mPacketNumber,
                            mMeasureThread.getScanResults(mScanTime),
                            mSensorThread.getSensorResults(mSensorTime));
                    // Moves the markers one millisecond past this message's time for the next
                    // fetch.
                    mScanTime = mSensorTime = timeNow + 1;
                    mTotalMessages++;
                    if(DEBUG_LEVEL >= 3)
                    {
                        Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                        Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n",
                                mLocation == null ? "---" : mLocation.archiveFile));
                    }
                    // process navigation message
                    navigateByMessage(message);
                    navTime = timeNow;
                }
                break;
            }
            }

            // Sleep for the computed timeout
            try { Thread.sleep(timeout); }
            catch(Throwable e) {}
        } // while(!mStopFlag)

        // After the loop stops, the replay stream is closed under the monitor, both helpers are
        // joined, and only then is the native library unloaded.
        synchronized(this)
        {
            if(mNavigationFileStream != null)
            {
                try { mNavigationFileStream.close(); }
                catch(Throwable e) {
                    if(DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                }
                mNavigationFileStream = null;
            }
        }

        try
        {
            if(DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Measure thread");
            mMeasureThread.join();
            if(DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Sensor thread");
            mSensorThread.join();
        } catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, "Joining error!");
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        if(DEBUG_LEVEL >= 2) Log.d(TAG, "Stopped");

        // Unloading JNI
        NativeUtils.unloadLibrary("/libs/armeabi/libnavigate-jni.so", mContext.getFilesDir());

        return;
    }

    // Delegates to the measure and sensor threads
    public boolean isWifiEnabled() { return mMeasureThread.isWifiEnabled(); }
    public boolean isBluetoothEnabled() { return mMeasureThread.isBluetoothEnabled(); }
    public List<WScanResult> getScanResults(long time) { return mMeasureThread.getScanResults(time); }
    public List<SensorResult> getSensorResults(long time) { return mSensorThread.getSensorResults(time); }
    public String getDeviceName() { return mMeasureThread.getDeviceName(); }
    public String getDeviceId() { return mMeasureThread.getDeviceId(); }
    public String getMacAddress() { return mMeasureThread.getMacAddress(); }

    public float[] getAccelVector()  { return mSensorThread.getAccelVector();  }
    public float[] getMagnetVector() { return mSensorThread.getMagnetVector(); }
    public float[] getGyroVector()   { return mSensorThread.getGyroVector();   }
    public float[] getOrientVector() { return mSensorThread.getOrientVector(); }
    public double[] getLocationVector() { return mSensorThread.getLocationVector(); }

    /**
     * These setters override the helper settings directly, and the next setMode call replaces
     * them.
     */
    public void setBluetoothScanEnabled(boolean enabled, int scanTimeout, int sleepTimeout)
    {
        mMeasureThread.setBluetoothScanEnabled(enabled, scanTimeout, sleepTimeout);
    }
    public void setWifiScanEnabled(boolean enabled)
    {
        mMeasureThread.setWifiScanEnabled(enabled);
    }
    public void setSensorsEnabled(boolean enabled, int period)
    {
        mSensorThread.setSensorsEnabled(enabled, period);
    }
    public void setGpsEnabled(boolean enabled, int period)
    {
        mSensorThread.setGpsEnabled(enabled, period);
    }

    // Build message from scan and sensor results
    public String buildMessage(long timeNow, int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults)
    {
        // Builds the navigate request: a header with the packet number, one device line, then the
        // entries and sensors, each with an offset giving the reading's age in ms.
        StringBuilder messageBuilder = new StringBuilder();

        messageBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        messageBuilder.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));

        String deviceId    = mMeasureThread.getDeviceId();
        String deviceName  = mMeasureThread.getDeviceName();
        String macAddress  = mMeasureThread.getMacAddress();
        messageBuilder.append(String.format(Locale.ENGLISH,
                    "  <device type=\"android\" model=\"%s\" id=\"%s\" address=\"%s\" time=\"%s\"/>\n", deviceName, deviceId, macAddress, DateTimeUtils.currentDate(timeNow)));

        messageBuilder.append(String.format(Locale.ENGLISH, "  <entries>\n"));
        for(int i = 0; i < scanResults.size(); ++i)
        {
            WScanResult result = scanResults.get(i);
            // Readings stamped after timeNow are skipped, so offsets are never negative; for
            // example, timeNow 10000 and time 9850 give offset 150.
            if(result.time > timeNow)
                continue;
            // Types 1, 2 and 3 become WIFI, BLE and BEACON lines; any other type writes nothing.
            switch(result.type)
            {
                case 1: // Wi-Fi
                    messageBuilder.append(String.format(Locale.ENGLISH,
                                "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
                                result.BSSID, result.level, result.frequency, timeNow-result.time));
                    break;

                case 2: // Bluetooth
                    messageBuilder.append(String.format(Locale.ENGLISH,
                                "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
                                result.BSSID, result.level, timeNow-result.time));
                    break;

                case 3: // Beacon
                    messageBuilder.append(String.format(Locale.ENGLISH,
                                "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
                                result.BSSID, result.level, result.power, result.battery, result.distance, timeNow-result.time));
                    break;
            }
        }
        messageBuilder.append(String.format(Locale.ENGLISH, "  </entries>\n"));

        messageBuilder.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
        for(int i = 0; i < sensorResults.size(); ++i)
        {
            SensorResult result = sensorResults.get(i);
            if(result.time > timeNow)
                continue;
            // Codes 101 to 105 name the sensor. A reading with any other code is still written,
            // with an empty type.
            String sensorType = "";
            switch(result.type)
            {
                case 101: sensorType = "ACCELEROMETER"; break;
                case 102: sensorType = "MAGNETOMETER";  break;
                case 103: sensorType = "GYROSCOPE";     break;
                case 104: sensorType = "ORIENTATION";   break;
                case 105: sensorType = "LOCATION";      break;
            }
            // Every result needs at least four values. Location values keep eight decimals, while
            // other sensors use four and print the fourth value rounded to a whole number.
            if(result.type != 105)
            {
                messageBuilder.append(String.format(Locale.ENGLISH,
                            "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                            sensorType, result.values[0], result.values[1], result.values[2], result.values[3], timeNow - result.time));
            }
            else
            {
                messageBuilder.append(String.format(Locale.ENGLISH,
                            "    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n",
                            sensorType, result.values[0], result.values[1], result.values[2], result.values[3], timeNow - result.time));
            }
        }
        messageBuilder.append(String.format(Locale.ENGLISH, "  </sensors>\n"));

        messageBuilder.append("</message>\n");
        return messageBuilder.toString();
    }

    // Parse message
    public synchronized void parseMessage(String message)
    {
        // Reads every device element in a native reply and collects coordinates, orientation, path
        // and post text from its direct children. Each device is stored through updateDevice. Any
        // failure is logged and skips the rest of the reply.
        if(DEBUG_LEVEL >= 3)
            Log.d(TAG, message);
        try
        {
            if(mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
                return;
            if(mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
                return;

            InputStream stream = new ByteArrayInputStream(message.getBytes("UTF-8"));
            Document doc = mBuilder.parse(stream);
            Element rootElem = doc.getDocumentElement();

            // Parsing all devices in input XML-message
            NodeList deviceNodes = rootElem.getElementsByTagName("device");
            // getElementsByTagName searches all descendants, so device elements at any depth are
            // read, in document order.
            for(int i = 0; i < deviceNodes.getLength(); ++i)
            {
                if(deviceNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;

                Element deviceElem = (Element)deviceNodes.item(i);

                String deviceId   = deviceElem.getAttribute("id");
                String deviceType = deviceElem.getAttribute("type");
                String deviceTime = deviceElem.getAttribute("time");

                // Fields that a reply omits, or that fail to parse, stay at zero or empty instead
                // of causing the device to be rejected.
                int deviceLocation    = 0;
                int deviceSubLocation = 0;
                float deviceX     = 0.f;
                float deviceY     = 0.f;
                float deviceZ     = 0.f;
                float deviceR     = 0.f;
                float deviceAzimuth = 0.f;
                float devicePitch = 0.f;
                float deviceRoll  = 0.f;
                String postMessage = "";

                LocationPoint[] path = null;

                // Let's parse all subnodes of this device element:
                NodeList subNodes = deviceElem.getChildNodes();
                // Only direct children are checked, and if a child name repeats, the later
                // element's values win.
                for(int j = 0; j < subNodes.getLength(); ++j)
                {
                    if(subNodes.item(j).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element subElem = (Element)subNodes.item(j);

                    if(subElem.getNodeName().equals("coordinates"))
                    {
                        if(subElem.hasAttribute("location"))
                            try { deviceLocation    = Integer.parseInt(subElem.getAttribute("location"));    } catch(Throwable e) {}
                        if(subElem.hasAttribute("sublocation"))
                            try { deviceSubLocation = Integer.parseInt(subElem.getAttribute("sublocation")); } catch(Throwable e) {}
                        if(subElem.hasAttribute("x"))
                            try { deviceX     = Float.parseFloat(subElem.getAttribute("x"));     } catch(Throwable e) {}
                        if(subElem.hasAttribute("y"))
                            try { deviceY     = Float.parseFloat(subElem.getAttribute("y"));     } catch(Throwable e) {}
                        if(subElem.hasAttribute("z"))
                            try { deviceZ     = Float.parseFloat(subElem.getAttribute("z"));     } catch(Throwable e) {}
                        if(subElem.hasAttribute("r"))
                            try { deviceR     = Float.parseFloat(subElem.getAttribute("r"));     } catch(Throwable e) {}
                    }

                    if(subElem.getNodeName().equals("orientation"))
                    {
                        if(subElem.hasAttribute("azimuth"))
                            try { deviceAzimuth = Float.parseFloat(subElem.getAttribute("azimuth")); } catch(Throwable e) {}
                        if(subElem.hasAttribute("pitch"))
                            try { devicePitch   = Float.parseFloat(subElem.getAttribute("pitch"));   } catch(Throwable e) {}
                        if(subElem.hasAttribute("roll"))
                            try { deviceRoll    = Float.parseFloat(subElem.getAttribute("roll"));    } catch(Throwable e) {}
                    }

                    if(subElem.getNodeName().equals("path"))
                    {
                        // Vertices are gathered from anywhere under the path element, one point
                        // each, in document order.
                        NodeList vertexNodes = subElem.getElementsByTagName("vertex");
                        path = new LocationPoint[vertexNodes.getLength()];
                        for(int k = 0; k < vertexNodes.getLength(); ++k)
                        {
                            LocationPoint P = new LocationPoint();
                            Element vertexElem = (Element)vertexNodes.item(k);
                            if(vertexElem.hasAttribute("sublocation"))
                                try { P.subLocation = Integer.parseInt(vertexElem.getAttribute("sublocation")); } catch(Throwable e) {}
                            if(vertexElem.hasAttribute("x"))
                                try { P.x = Float.parseFloat(vertexElem.getAttribute("x")); } catch(Throwable e) {}
                            if(vertexElem.hasAttribute("y"))
                                try { P.y = Float.parseFloat(vertexElem.getAttribute("y")); } catch(Throwable e) {}
                            path[k] = P;
                        }
                    }

                    // The post text comes from a CDATA section. When there are several, the last
                    // one is kept, and plain text children are ignored.
                    if(subElem.getNodeName().equals("post"))
                    {
                        NodeList subSubNodes = subElem.getChildNodes();
                        for (int k = 0; k < subSubNodes.getLength(); ++k)
                        {
                            Node cDataNode = subSubNodes.item(k);
                            if (cDataNode.getNodeType() == Node.CDATA_SECTION_NODE)
                                postMessage = cDataNode.getNodeValue();
                        }
                    }
                }

                // Devices without an id all fall back to the same fixed id, so they share a single
                // map entry.
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = "00:00:00:00:00:00";

                if(deviceId.length() > 0)
                    updateDevice(deviceId, deviceType, deviceTime, deviceLocation, deviceSubLocation,
                            deviceX, deviceY, deviceZ, deviceR, deviceAzimuth, devicePitch, deviceRoll, postMessage, path);
            }
        }
        catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, message);
            }
        }
    }

    // Write a message to log file
    private void logMessage(String filename, String message, String separator)
    {
        // Appends the message and separator to the file, creating it if needed. A null or empty
        // name turns logging off, and write errors are logged and dropped.
        if(filename == null || filename.length() == 0)
            return;
        try
        {
            FileWriter fw = new FileWriter(filename, true);
            try
            {
                fw.write(message);
                fw.write(separator);
            }
            finally
            {
                fw.close();
            }
        }
        catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1) {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Unable to open/write output log file " + filename);
            }
        }
    }

    // Read next message from log file
    private String readNextMessage(FileInputStream file)
    {
        // Reads byte by byte until two newlines in a row; the first newline stays in the result
        // and the second is consumed. Logged messages end with a newline and get a blank-line
        // separator, so each later message starts with one leftover newline. End of stream returns
        // null and discards any partial message.
        if(file == null) return null;
        try
        {
            StringBuilder messageBuilder = new StringBuilder();
            char c1 = 0;
            while(true)
            {
                int c = file.read();
                if(c < 0) { return null; }
                if((char)c == '\n' && (char)c1 == '\n')
                {
                    String message = messageBuilder.toString();
                    if(DEBUG_LEVEL >= 2) Log.d(TAG, "Log message: " + message);
                    return message;
                }
                messageBuilder.append((char)c);
                c1 = (char)c;
            }
        }
        catch(Throwable e)
        {
            if(DEBUG_LEVEL >= 1) {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Unable to read log file!");
            }
        }
        return null;
    }

    // Navigate by message
    private void navigateByMessage(String message)
    {
        // Without a map, only ERROR_CODE_NO_CONFIG is recorded; nothing is written to the log file
        // or sent to the native library.
        if(mLocation == null)
        {
            mErrorCode = -10002;
            if(DEBUG_LEVEL >= 1) Log.e(TAG, "Error: location archive is not specified!");
            return;
        }

        // The outgoing request is appended to the log file with a blank-line separator, which is
        // the format readNextMessage expects in FILE mode.
        logMessage(mLogFile, message, "\n\n");

        String outMessage = NativeUtils.jniNavigate(message);

        // A null answer from the native side is recorded as ERROR_CODE_INVALID_XML.
        if(outMessage == null)
        {
            if(DEBUG_LEVEL >= 1) Log.e(TAG, String.format(Locale.ENGLISH, "Invalid XML-message"));
            mErrorCode = -10003;
            return;
        }
        if(DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));

        //Parsing output string for "ErrorCode" substring
        Matcher m = ERROR_CODE_PATTERN.matcher(outMessage);
        // A matched error code is stored, and the reply is not searched for devices. A number too
        // large for int, such as 99999999999, makes parseInt throw and records
        // ERROR_CODE_PARSE_ERROR instead.
        if(m.find())
        {
            try
            {
                mErrorCode = Integer.parseInt(m.group(1));
            } catch(Throwable e)
            {
                if(DEBUG_LEVEL >= 1)
                { Log.e(TAG, "Error: parsing error code!"); }
                mErrorCode = -10004;
            }
            return;
        }

        // Parsing output XML-message
        try
        {
            // A reply without an error code has its devices stored by parseMessage, after which
            // the error code is cleared to 0.
            parseMessage(outMessage);
            mErrorCode = 0;
        } catch (Throwable e)
        {
            if(DEBUG_LEVEL >= 1)
            { Log.e(TAG, "Error: parsing XML!"); }
            mErrorCode = -10004;
        }
    }

    // Store information about another device
    private synchronized void updateDevice(String deviceId, String deviceType, String deviceTime,
                                           int deviceLocation, int deviceSubLocation,
                                           float deviceX, float deviceY, float deviceZ, float deviceR,
                                           float deviceAzimuth, float devicePitch, float deviceRoll,
                                           String postMessage, LocationPoint[] path)
    {
        // The first time an id is seen, an entry is created with the next index. Every call then
        // overwrites all fields and refreshes timeLabel, which keeps run from expiring the device.
        if(!mDeviceMap.containsKey(deviceId))
        {
            DeviceInfo newInfo  = new DeviceInfo();
            newInfo.id          = new String(deviceId);
            newInfo.index       = mDeviceIndex++;
            mDeviceMap.put(deviceId, newInfo);
            if(DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "ADD DEVICE <%d>", newInfo.index));
        }

        long timeNow = DateTimeUtils.currentTimeMillis();
        DeviceInfo info = mDeviceMap.get(deviceId);

        info.type          = new String(deviceType);
        info.time          = new String(deviceTime);
        info.x             = deviceX;
        info.y             = deviceY;
        info.z             = deviceZ;
        info.r             = deviceR;
        info.location      = deviceLocation;
        info.subLocation   = deviceSubLocation;
        info.azimuth       = deviceAzimuth;
        info.pitch         = devicePitch;
        info.roll          = deviceRoll;
        info.timeLabel     = timeNow;
        info.postMessage   = postMessage;
        info.path          = path;

        if(DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "UPDATE DEVICE <%d>", info.index));
        // Writes one track line per update: device time, location and sublocation, then x, y, z, r
        // and azimuth with two decimals each.
        String message = String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f %.2f",
                info.time, info.location, info.subLocation, info.x, info.y, info.z, info.r, info.azimuth);
        logMessage(mTrackFile, message, "\n");

        // Posting is throttled across all devices. With the NORMAL 1000 ms interval and no recent
        // post, updates at 5000, 5600 and 6100 ms post only at 5000 and 6100.
        if(mPostTimeout > 0 && timeNow > mPostTime + mPostTimeout)
        {
            postMessage(info);
            mPostTime = timeNow;
        }
    }

    // Post message to server
    private synchronized void postMessage(DeviceInfo info)
    {
        // Only positions on the loaded map and on a known sublocation are posted, and nothing is
        // sent while posting is off.
        if(mLocation == null || mLocation.id != info.location)
            return;
        SubLocation subLoc = mLocation.getSubLocation(info.subLocation);
        if(subLoc == null)
            return;
        if(mPostTimeout == 0)
            return;
        // Coordinates are sent as fractions of the sublocation size: x 12.5 on a sublocation 50
        // wide gives kx 0.250000.
        String message = String.format(Locale.ENGLISH, "<H u=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
                info.id, info.subLocation, info.x/subLoc.width, info.y/subLoc.height, info.time);
        if(DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);
        // The device's own post text is sent as a second message when it is not empty.
        if(info.postMessage.length() > 0)
        {
            if(DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + info.postMessage);
            NativeUtils.jniPostMessage(info.postMessage);
        }
    }

    //Send all beacons to server at POST_BEACONS_TIMEOUT interval
    private synchronized void postBeacons()
    {
        // The beacon map is fetched first; then, only while posting is on, one short record per
        // beacon is sent with its address, battery and power.
        Map<String,WScanResult> beaconMap    = mMeasureThread.getBeaconMap();
        if(mPostTimeout == 0)
            return;
        for(Map.Entry<String,WScanResult> entry : beaconMap.entrySet())
        {
            String address = entry.getKey();
            WScanResult result = entry.getValue();
            String message = String.format(Locale.ENGLISH, "<B b=\"%s\" bt=\"%d\" pw=\"%d\"/>",
                    result.BSSID, result.battery, result.power);
            if(DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
            NativeUtils.jniPostMessage(message);
        }
    }
}
