package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.Charset;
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

/**
  <h1>NavigationThread class.</h1>
  
  Class for navigation state machine.
  
  <p>This class provides possibility to start and stop navigation.
  Contains the general CPU-thread (used for JNI-interaction) and two sub-threads,
  which are used for WiFi/BLE-scanner and sensor (GPS and motion) manager.
  This class also gives higher level API interface for indoor positioning via the server.
*/
public class NavigationThread extends Thread
{
    // Navigation thread DEBUG/logging level
    public static int                DEBUG_LEVEL         = 1;
    
    // Navigation modes
    public static final int MODE_IDLE      = 1;  // IDLE mode: no submodules enabled, no navigation
    public static final int MODE_SCAN      = 2;  // SCAN mode: submodules enabled, but no navigation (only data collection)
    public static final int MODE_NORMAL    = 3;  // NORMAL mode: all submodules enabled, navigation is on every scan with high frequency.  This mode also registers all possible events with the server.
    public static final int MODE_ECONOMIC1 = 4;  // ECONOMIC-1 mode (economy the device energy): WiFi scanner disabled, BLE scanner enabled with long sleepTimeout, GPS-receiver disabled.  In this case, navigation is carried out every scan with low frequency.
    public static final int MODE_ECONOMIC2 = 5;  // ECONOMIC-2 mode (high economy of the device energy): WiFi scanner disabled, BLE scanner enabled with very long sleepTimeout, GPS-receiver disabled, sensors disabled.  Navigation is carried out at regular intervals with very low frequency.
    public static final int MODE_FILE      = 10; // FILE mode: reading XML messages from file
    
    // Strict mode: means that current Android SDK and device capabilities are checked for compatibility with this SDK.  If not compatible - the corresponding exception is called.
    public static boolean STRICT_MODE = true;
    
    // POST message to the server if enabled
    public static boolean POST_MESSAGE_ENABLED = true;
    
    // Timeout between two POSTs of the collected beacons
    public static int POST_BEACONS_TIMEOUT = 30000;  // [ms]
    
    /**
     * Per-mode settings applied by setMode. SCAN and FILE reuse the NORMAL values. For example, in
     * ECONOMIC2 the BLE scanner scans for 1 s and then sleeps for 10 s.
     */
    public static final boolean NORMAL_WIFI_SCAN_ENABLED      = true;
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean NORMAL_SENSORS_ENABLED        = true;
    public static final boolean NORMAL_GPS_ENABLED            = true;
    public static final int     NORMAL_BLUETOOTH_SCAN_TIMEOUT = 1000;     // [ms]
    public static final int     NORMAL_BLUETOOTH_SLEEP_TIMEOUT= 100;      // [ms]
    public static final int     NORMAL_SENSORS_DELAY          = 1;
    public static final int     NORMAL_GPS_DELAY              = 1*1000;   // [ms]
    /**
     * Navigation steps per second. The run loop clamps this to 1..100.
     */
    public static final int     NORMAL_NAVIGATION_FREQUENCY   = 10;       // [1/sec]
    public static final int     NORMAL_POST_TIMEOUT           = 1*1000;   // [ms]
    
    public static final boolean ECONOMIC1_WIFI_SCAN_ENABLED      = false;
    public static final boolean ECONOMIC1_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC1_SENSORS_ENABLED        = true;
    public static final boolean ECONOMIC1_GPS_ENABLED            = false;
    public static final int     ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT = 1000;   // [ms]
    public static final int     ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT= 3000;   // [ms]
    public static final int     ECONOMIC1_SENSORS_DELAY          = 3;
    public static final int     ECONOMIC1_GPS_DELAY              = 1*1000; // [ms]
    public static final int     ECONOMIC1_NAVIGATION_FREQUENCY   = 2;      // [1/sec]
    public static final int     ECONOMIC1_POST_TIMEOUT           = 10*1000; // [ms]
    
    public static final boolean ECONOMIC2_WIFI_SCAN_ENABLED      = false;
    public static final boolean ECONOMIC2_BLUETOOTH_SCAN_ENABLED = true;
    public static final boolean ECONOMIC2_SENSORS_ENABLED        = false;
    public static final boolean ECONOMIC2_GPS_ENABLED            = false;
    public static final int     ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT = 1000;   // [ms]
    public static final int     ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT= 10000;  // [ms]
    public static final int     ECONOMIC2_SENSORS_DELAY          = 3;
    public static final int     ECONOMIC2_GPS_DELAY              = 1*1000; // [ms]
    public static final int     ECONOMIC2_NAVIGATION_FREQUENCY   = 1;      // [1/sec]
    public static final int     ECONOMIC2_POST_TIMEOUT           = 30*1000; // [ms]
    
    /**
     * The negative codes never collide with codes taken from native output, which are always
     * non-negative.
     */
    public static final int ERROR_CODE_JNI_NOT_LOADED   = -10001; 
    public static final int ERROR_CODE_NO_CONFIG        = -10002; 
    public static final int ERROR_CODE_INVALID_XML      = -10003; 
    public static final int ERROR_CODE_PARSE_ERROR      = -10004; 
    
    public static final String TAG = "OBTEBEX_SDK.Navigation";
    
    // Devices not updated for longer than this timeout are removed from the storage
    public static final int DEVICE_STORAGE_TIMEOUT = 3000;
    
    private MeasureThread mMeasureThread  = null;
    private SensorThread  mSensorThread   = null;
    private Context       mContext        = null;
    private Location      mLocation       = null;
    
    private String mServerUrl   = "https://api.locator.example";
    private String mServerHost  = "api.locator.example";
    private String mUserHash    = "0000-0000-0000-0000";
    
    /**
     * -1 means no authentication request is running.
     */
    private int      mAuthId     = -1;
    private UserInfo mAuthUser   = null;
    private String   mAuthStatus = "AUTH_NOT_STARTED";
    
    private boolean mStopFlag         = false;
    private int     mMode             = MODE_IDLE;
    private int     mFreq             = 0;
    private int     mErrorCode        = 0;
    /**
     * Increases with every built message and is not reset by setMode.
     */
    private int     mPacketNumber     = 0;
    private int     mTotalMessages    = 0;
    private int     mPostTimeout      = 0;
    private long    mScanTime         = 0;
    private long    mSensorTime       = 0;
    private long    mPostTime         = 0;
    private long    mFromTime         = 0;
    private boolean mPostEnabled      = true;
    private FileInputStream mNavigationFileStream = null;
    private String  mNavigationFile   = "";
    private String  mError            = "";
    private String  mLogFile          = "";
    private String  mTrackFile        = "";
    
    private Map<String, DeviceInfo> mDeviceMap = new TreeMap<String, DeviceInfo>();
    
    private TreeMap<String, WScanResult> mBeaconMap = new TreeMap<String, WScanResult>();
    private long mBeaconPostTime = 0;
    
    private DocumentBuilderFactory mFactory = null;
    private DocumentBuilder        mBuilder = null;
    
    /**
      Start navigation thread.  This also initializes the SDK (JNI - part, etc.).
      
      @param userHash  user hash
      @param context   application context
      @throws AndroidException in case if Android SDK or device is not supported (only if {@link #STRICT_MODE} is true) or if JNI loading failed
    */
    public NavigationThread(String userHash, Context context) throws AndroidException
    {
        // Strict checks run before the native library is loaded, so an unsupported device fails
        // without touching the files directory.
        if (STRICT_MODE)
        {
            // API level 18 is the first Android release with the Bluetooth LE API.
            if (android.os.Build.VERSION.SDK_INT < 18)
            {
                String message = String.format(Locale.ENGLISH, "Your Android SDK version is too old %d (should be >= 18)", android.os.Build.VERSION.SDK_INT);
                if (DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
                throw new AndroidException(message);
            }
            
            final BluetoothAdapter bluetoothAdapter;
            if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null)
            {
                String message = String.format(Locale.ENGLISH, "Your Android device doesn't support bluetooth");
                if (DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
                throw new AndroidException(message);
            }
        }
        
        // Loading JNI
        try
        {
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading JNI...");
            final String jniSoFile = "/libs/armeabi/libnavigate-jni.so";
            // The native library is loaded from the jar into the app's files directory. Any
            // failure, including link errors, becomes an AndroidException.
            NativeUtils.loadLibraryFromJar(jniSoFile, context.getFilesDir());
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading JNI: success");
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Loading JNI: failed");
            }
            throw new AndroidException("Loading JNI: failed");
        }
        
        mContext = context;
        if (userHash != null) mUserHash = userHash;
        
        mMeasureThread = new MeasureThread(mContext);
        mSensorThread  = new SensorThread(mContext);
        
        LocationLoader.initialize(mContext, mUserHash, mServerUrl);
        
        // Finally start navigation thread
        super.start();
    }
    
    /** Stop navigation thread */
    public synchronized void terminate()
    {
        // The run loop sees the flag on its next iteration and then joins the measure and sensor
        // threads.
        mStopFlag = true;
        mMeasureThread.terminate();
        mSensorThread .terminate();
        stopAuthentication();
    }
    
    /** Set user hash
      @param userHash user hash
    */
    public synchronized void setUserHash(String userHash)
    {
        stopAuthentication();
        mUserHash = userHash;
        LocationLoader.initialize(mContext, mUserHash, mServerUrl);
    }
    
    /** Set server URL
      @param url server URL
    */
    public synchronized void setServer(String url)
    {
        stopAuthentication();
        if (url.startsWith("https://")) { mServerUrl  = url; mServerHost = url.substring(8).replaceFirst("/.*", ""); }
        else if (url.startsWith("http://")) { mServerUrl  = url; mServerHost = url.substring(7).replaceFirst("/.*", ""); }
        else if (DEBUG_LEVEL >= 1) { Log.e(TAG, "Invalid server URL: " + url); Log.e(TAG, "Server URL should start from 'http[s]://' prefix!"); }
        LocationLoader.initialize(mContext, mUserHash, mServerUrl);
    }
    
    /** Start authentication
      @param login  user login
      @param passwd user password
    */
    public synchronized void startAuthentication(final String login, final String passwd)
    {
        String url     = mServerUrl + "/userAuth?format=xml";
        // Neither login nor passwd may contain this boundary string, or the form fields would be
        // split at that point.
        String boundary= "iuJiWoa6hiGud8hiih8duGih6aoWiJui";
        String content = 
            "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"email\"\r\n" +
            "\r\n" +
            login + "\r\n" +
            "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"password\"\r\n" +
            "\r\n" +
            passwd + "\r\n" +
            "--" + boundary + "--\r\n";
        String header = String.format(Locale.ENGLISH,
            "POST %s HTTP/1.1\r\n" +
            "Host: %s\r\n" +
            "Connection: close\r\n" + 
            "Content-Type: multipart/form-data; boundary=%s\r\n" +
            "Content-Length: %d\r\n" +
            "\r\n",
            url, mServerHost, boundary, content.getBytes(Charset.forName("UTF-8")).length);
        String request = header + content;
        String fileName= LocationLoader.getHomeDir(mContext) + "/auth.xml";
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Authentication request: %s", header));
        // The old reply file is removed first so checkAuthentication never parses a reply left
        // from an earlier request.
        new File(fileName).delete();
        
        // Any running request is released before mAuthId is overwritten. This also clears the
        // authenticated user, so a new attempt always starts unauthenticated.
        stopAuthentication();
        mAuthId = NativeUtils.jniStartUrlPoster(url, request, fileName);
        mAuthStatus = "AUTH_NOT_READY";
    }
    
    private synchronized String checkAuthentication()
    {
        if (mAuthId < 0)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, String.format(Locale.ENGLISH, "Authentication is not started"));
            mAuthStatus = "AUTH_NOT_STARTED";
            return mAuthStatus;
        }
        
        int status = NativeUtils.jniCheckLocationLoader(mAuthId);
        
        // Poster status 0..99 means the request is still running, 100 means finished successfully,
        // and anything else means finished with an error.
        if (status >= 0 && status < 100)
        {
            // URL-poster is still working
            mAuthStatus = "AUTH_NOT_READY";
            return mAuthStatus;
        }
        
        // URL-poster is finished - no matter what status it has
        NativeUtils.jniStopLocationLoader(mAuthId); 
        mAuthId = -1; 
        
        if (status != 100)
        {
            // Status is not 100, server error
            mAuthStatus = "AUTH_SERVER_ERROR";
            return mAuthStatus;
        }
        
        String fileName = LocationLoader.getHomeDir(mContext) + "/auth.xml";
        UserInfo ui = Parser.parseAuthXml(fileName);
        new File(fileName).delete();
        
        // A reply that cannot be parsed, or a user with active == 0, both count as AUTH_FAILED.
        if (ui == null || ui.active == 0)
        {
            mAuthStatus = "AUTH_FAILED";
            return mAuthStatus;
        }
        
        // On success the loader is re-initialized with the hash from the server reply. mUserHash
        // itself is not changed.
        LocationLoader.initialize(mContext, ui.hash, mServerUrl);
        
        // Authentication is succeeded now
        mAuthUser   = ui; 
        mAuthStatus = "AUTH_SUCCESS"; 
        return mAuthStatus;
    }
    
    /** Stop authentication */
    public synchronized void stopAuthentication()
    {
        if (mAuthId >= 0) { NativeUtils.jniStopLocationLoader(mAuthId); mAuthId = -1; }
        LocationLoader.initialize(mContext, mUserHash, mServerUrl);
        mAuthStatus = "AUTH_NOT_STARTED";
        mAuthUser   = null;
    }
    
    /** Check if current user is authenticated (returns true after successfull result of "startAuthentication()")
      @return true if authenticated 
    */
    public synchronized boolean isAuthenticated()
    {
        return (mAuthUser != null);
    }
    
    /** Get authentication status (AUTH_NOT_STARTED, AUTH_NOT_READY, AUTH_SUCCESS, AUTH_FAILED, AUTH_SERVER_ERROR)
      @return authentication status string
    */
    public synchronized String getAuthenticationStatus()
    {
        return new String(mAuthStatus);
    }
    
    /** Get authenticated user info
      @return user info structure or NULL if not authenticated
    */
    public synchronized UserInfo getAuthenticatedUser()
    {
        return (mAuthUser == null) ? null : new UserInfo(mAuthUser);
    }
    
    /** Set navigation user mode.
      @param mode new mode - MODE_IDLE, MODE_SCAN, MODE_NORMAL, MODE_ECONOMIC1, MODE_ECONOMIC2 or MODE_FILE
    */
    public synchronized void setMode(int mode)
    {
        // Setting the current mode again does nothing, so counters and timers are not reset.
        if (mMode == mode) return;
        long timeNow = DateTimeUtils.currentTimeMillis();
        mMode        = mode;
        mFromTime    = timeNow;
        // Scan and sensor windows start at the mode change, so readings taken earlier are not sent
        // in the first message.
        mScanTime    = timeNow;
        mSensorTime  = timeNow;
        mTotalMessages= 0;
        mErrorCode   = 0;
        
        switch (mode)
        {
            case MODE_IDLE:
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode IDLE");
                mPostTimeout = 0;
                mFreq = 0;
                mMeasureThread.setWifiScanEnabled(false);
                mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
                mSensorThread .setSensorsEnabled(false, 0);
                mSensorThread .setGpsEnabled(false, 0);
                break;
            case MODE_SCAN:
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode SCAN");
                mPostTimeout = 0;
                mFreq = 0;
                mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread .setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
                mSensorThread .setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
                break;
            // MODE_FILE enables the same scanners and sensors as NORMAL, even though its messages
            // are read from the file.
            case MODE_FILE:
            case MODE_NORMAL:
                if (DEBUG_LEVEL >= 2) Log.d(TAG, ((mode == MODE_FILE) ? "Set mode FILE" : "Set mode NORMAL"));
                mFreq = NORMAL_NAVIGATION_FREQUENCY;
                mPostTimeout = NORMAL_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread .setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
                mSensorThread .setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
                break;
            case MODE_ECONOMIC1:
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC-1");
                mFreq = ECONOMIC1_NAVIGATION_FREQUENCY;
                mPostTimeout = ECONOMIC1_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(ECONOMIC1_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC1_BLUETOOTH_SCAN_ENABLED, ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread .setSensorsEnabled(ECONOMIC1_SENSORS_ENABLED, ECONOMIC1_SENSORS_DELAY);
                mSensorThread .setGpsEnabled(ECONOMIC1_GPS_ENABLED, ECONOMIC1_GPS_DELAY);
                break;
            case MODE_ECONOMIC2:
                if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC-2");
                mFreq = ECONOMIC2_NAVIGATION_FREQUENCY;
                mPostTimeout = ECONOMIC2_POST_TIMEOUT;
                mMeasureThread.setWifiScanEnabled(ECONOMIC2_WIFI_SCAN_ENABLED);
                mMeasureThread.setBluetoothScanEnabled(ECONOMIC2_BLUETOOTH_SCAN_ENABLED, ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT);
                mSensorThread .setSensorsEnabled(ECONOMIC2_SENSORS_ENABLED, ECONOMIC2_SENSORS_DELAY);
                mSensorThread .setGpsEnabled(ECONOMIC2_GPS_ENABLED, ECONOMIC2_GPS_DELAY);
                break;
        }
    }
    
    /** Set FILE navigation file input
      @param filePath navigation file (when MODE_FILE is set)
    */
    public synchronized void setNavigationFile(String filePath)
    {
        // The file cannot be changed while MODE_FILE is active, because run() keeps the open
        // stream of the current file while this mode is active.
        if (mMode == MODE_FILE)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, "Unable to set navigation file! Current file is not finished!");
            return;
        }
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set navigation file: " + filePath);
        mNavigationFile = (filePath == null) ? null : new String(filePath);
    }
    
    /** Set Log output file 
      @param logFile log file for all input messages to algorithm
    */
    public synchronized void setLogFile(String logFile)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set log file: " + logFile);
        mLogFile = (logFile == null) ? null : new String(logFile);
    }
    
    /** Set Track output file 
      @param trackFile track file for all positioning results
    */
    public synchronized void setTrackFile(String trackFile)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set track file: " + trackFile);
        mTrackFile = (trackFile == null) ? null : new String(trackFile);
    }
    
    /** Enable/Disable POST - messages
      @param flag true to enable POST - messages
    */
    public synchronized void setPostEnabled(boolean flag)
    {
        mPostEnabled = flag;
    }
    
    /** Load location archive.
      @param zipFile path to archive file
      @return true in case of success, false otherwise (SEE {@link #getLastError})
    */
    public synchronized boolean loadArchive(String zipFile)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading map archive: " + zipFile);
        // mError is null after a successful load, so getLastError returns null.
        mError   = null;
        mFromTime      = DateTimeUtils.currentTimeMillis();
        mTotalMessages = 0;
        
        // An empty or null path unloads the current location and counts as success.
        if (zipFile == null || zipFile.length() == 0) { mLocation = null; return true; }
        
        Location location = new Location();
        location.archiveFile = new String(zipFile);
        
        byte[] data = NativeUtils.jniZipReadFile(zipFile, "config.xml");
        if (data == null || data.length == 0)
        {
            mError = "Invalid or corrupted map archive (unable to read 'config.xml')!";
            if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }
        
        if (!Parser.parseConfigXml(data, location))
        {
            mError = "Invalid or corrupted 'config.xml'!";
            if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }
        
        mLocation = location;
        
        // beacons.xml and version.txt are optional. If either is missing or empty, it is skipped
        // without an error.
        data = NativeUtils.jniZipReadFile(zipFile, "beacons.xml");
        if (data != null && data.length > 0) Parser.parseBeaconsXml(data, location);
        
        data = NativeUtils.jniZipReadFile(zipFile, "version.txt");
        if (data != null && data.length > 0) Parser.parseVersion(data, location);
        
        // The native side loads the archive only after config.xml has parsed.
        int code = NativeUtils.jniLoadArchive(zipFile, getDeviceId(), getDeviceName(), getMacAddress());
        if (code != 0)
        {
            mError = "Invalid or corrupted archive!";
            mLocation = null;
            if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
            return false;
        }
        
        // Set locationId to BeaconService
        BeaconService.setLocationId(mLocation.id);
        return true;
    }
    
    /** Reset current location */
    public synchronized void cancelArchive()
    {
        mLocation = null;
    }
    
    /** Load measurements based on current location.
      @return true in case of success, false otherwise (SEE {@link #loadArchive})
    */
    public synchronized boolean loadMeasurements()
    {
        if (mLocation == null) return false;
        byte[] data = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
        if (data == null || data.length <= 0) return false;
        return Parser.parseMeasureXml(data, mLocation);
    }
    
    /** Add target point. 
      @param P location point, representing one of the target points of route.
    */
    public synchronized void addTarget(LocationPoint P)
    {
        NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
    }
    
    /** Set target point. This also cancel previous ones!
      @param P location point, representing the target point of route.
    */
    public synchronized void setTarget(LocationPoint P)
    {
        cancelTargets();
        addTarget(P);
    }
    
    /** Cancel all previously set target points. 
    */
    public synchronized void cancelTargets()
    {
        NativeUtils.jniCancelTargets();
    }
    
    public List<DevicePath> makeRoutes(LocationPoint src, List<LocationPoint> dstList)
    {
        if (mLocation == null) return null;
        return null;
    }
    
    /** Get shortest path from one location point to another.
      @param P from location point
      @param Q to location point
      @return array of points on the found shortest path.
    */
    public synchronized LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q)
    {
        if (mLocation == null) return null;
        String str = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y);
        Log.d(TAG, "Route: " + str);
        if (str == null || str.length() == 0) return null;
        try
        {
            // The parser factory and builder are created on first use and reused for later
            // messages.
            if (mFactory == null) { mFactory = DocumentBuilderFactory.newInstance(); if (mFactory == null) return null; }
            if (mBuilder == null) { mBuilder = mFactory.newDocumentBuilder(); if (mBuilder == null) return null; }
            
            InputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"));
            Document doc = mBuilder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList vertexList = root.getElementsByTagName("vertex");
            
            LocationPoint[] path = new LocationPoint[vertexList.getLength()];
            for (int i = 0; i < vertexList.getLength(); ++i)
            {
                Element element  = (Element)vertexList.item(i);
                LocationPoint v  = new LocationPoint();
                // A missing or malformed attribute leaves that field at its default value instead
                // of dropping the vertex.
                try { v.subLocation = Integer.parseInt(element.getAttribute("sublocation")); } catch (Throwable e) {}
                try { v.x = Float.parseFloat(element.getAttribute("x")); } catch (Throwable e) {}
                try { v.y = Float.parseFloat(element.getAttribute("y")); } catch (Throwable e) {}
                path[i] = v;
            }
            return path;
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, str);
            }
            return null;
        }
    }
    
    /** Get info about current device.
      @return device info structure.
    */
    public synchronized DeviceInfo getDeviceInfo()
    {
        String deviceId = getDeviceId();
        DeviceInfo deviceInfo = null;
        for (Map.Entry<String, DeviceInfo> entry: mDeviceMap.entrySet())
        {
            DeviceInfo info = entry.getValue();
            // In MODE_FILE the id check is skipped and the first device in id order is returned.
            // A copy is returned, so later changes made by updateDevice do not affect it.
            if (info.id.equals(deviceId) || mMode == MODE_FILE)
            {
                deviceInfo = new DeviceInfo(info);
                break;
            }
        }
        return deviceInfo;
    }
    
    /** Get list of ALL devices.
      @return device info array (includes current device in a list).
    */
    public synchronized List<DeviceInfo> getDeviceList()
    {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (Map.Entry<String, DeviceInfo> entry: mDeviceMap.entrySet())
        {
            DeviceInfo info = entry.getValue();
            devices.add(new DeviceInfo(info));
        }
        return devices;
    }
    
    /** Get current navigation mode.
      @return navigation mode (MODE_IDLE, MODE_FILE, MODE_SCAN, MODE_NORMAL, MODE_ECONOMIC1 or MODE_ECONOMIC2).
    */
    public synchronized int getMode()
    {
        return mMode;
    }
    
    /** Get log file for all input messages to algorithm.
      @return log file.
    */
    public synchronized String getLogFile()
    {
        return (mLogFile == null) ? null : new String(mLogFile);
    }
    
    /** Get track file for all positioning results.
      @return track file.
    */
    public synchronized String getTrackFile()
    {
        return (mTrackFile == null) ? null : new String(mTrackFile);
    }
    
    /** Get FILE navigation file name.
      @return navigation file name.
    */
    public synchronized String getNavigationFile()
    {
        return (mNavigationFile == null) ? null : new String(mNavigationFile);
    }
    
    /** Get location archive loading error.
      @return error string.
    */
    public synchronized String getLastError()
    {
        return (mError == null) ? null : new String(mError);
    }
    
    /** Get location archive path.
      @return location archive path.
    */
    public synchronized String getArchivePath()
    {
        return (mLocation == null) ? null : new String(mLocation.archiveFile);
    }
    
    /** Get location structure.
      @return location structure.
    */
    public synchronized Location getLocation()
    {
        return mLocation;
    }
    
    /** Get last error code.
      @return error code.
    */
    public synchronized int getErrorCode()
    {
        return mErrorCode;
    }
    
    /** Get time spent for navigation in seconds, starting from the last mode change.
      @return time spent for navigation in seconds.
    */
    public synchronized int getTotalTime()
    {
        // Whole seconds since mFromTime. For example, 125400 ms gives 125.
        return (int)((DateTimeUtils.currentTimeMillis() - mFromTime) / 1000);
    }
    
    /** Get amount of messages processed.
      @return amount of processed messages;
    */
    public synchronized int getTotalMessages()
    {
        return mTotalMessages;
    }
    
    /** Check if WiFi-scanner is enabled.
      @return true - if WiFi-scanning is enabled, false - if not.
    */
    public boolean isWifiEnabled()
    {
        return mMeasureThread.isWifiEnabled();
    }
    
    /** Check if BLE-scanner is enabled.
      @return true - if Bluetooth-scanning is enabled, false - if not.
    */
    public boolean isBluetoothEnabled()
    {
        return mMeasureThread.isBluetoothEnabled();
    }
    
    /** Get WiFi/Bluetooth scan results.
      @param timeFrom time (in milliseconds) from which results are taken.
      @return {@link WScanResult} objects, taken from timeFrom.
    */
    public List<WScanResult> getScanResults(long timeFrom)
    {
        return mMeasureThread.getScanResults(timeFrom);
    }
    
    /** Get last results of all sensors that were taken from timeFrom.
      @param timeFrom time (in milliseconds) from which results are taken.
      @return {@link SensorResult} objects, taken from timeFrom.
    */
    public List<SensorResult> getSensorResults(long timeFrom)
    {
        return mSensorThread.getSensorResults(timeFrom);
    }
    
    /** Get android device name (model) string.
      @return current device android name.
    */
    public String getDeviceName()
    {
        return mMeasureThread.getDeviceName();
    }
    
    /** Get device Id.
      @return current device id.
    */
    public String getDeviceId()
    {
        return mMeasureThread.getDeviceId();
    }
    
    /** Get MAC - address of the current device.
      @return MAC-address string.
    */
    public String getMacAddress()
    {
        return mMeasureThread.getMacAddress();
    }
    
    /** Get accelerometer vector.
      @return accelerometer vector.
    */
    public float[] getAccelVector()
    {
        return mSensorThread.getAccelVector();
    }
    
    /** Get magnetometer vector.
      @return magnetometer vector.
    */
    public float[] getMagnetVector()
    {
        return mSensorThread.getMagnetVector();
    }
    
    /** Get gyroscope vector.
      @return gyroscope vector.
    */
    public float[] getGyroVector()
    {
        return mSensorThread.getGyroVector();
    }
    
    /** Get orientation vector.
      @return orientation vector.
    */
    public float[] getOrientVector()
    {
        return mSensorThread.getOrientVector();
    }
    
    /** Get GPS location.
      @return location vector.
    */
    public double[] getLocationVector()
    {
        return mSensorThread.getLocationVector();
    }
    
    /** Enable/Disable Bluetooth on the current OS.
      @param flag where true means "Bluetooth enabled/on", otherwise - "Bluetooth disabled/off".
    */
    public void setBluetoothEnabled(boolean flag)
    {
        mMeasureThread.setBluetoothEnabled(flag);
    }
    
    /** Enable/Disable Bluetooth scanning.
      @param flag where true means "Bluetooth scanning enabled", otherwise - "Bluetooth scanning disabled".
    */
    public void setBluetoothScanEnabled(boolean flag, int bluetoothScanTimeout, int bluetoothSleepTimeout)
    {
        mMeasureThread.setBluetoothScanEnabled(flag, bluetoothScanTimeout, bluetoothSleepTimeout);
    }
    
    /** Enable/Disable WiFi on the current OS.
      @param flag where true means "WiFi enabled/on", otherwise - "WiFi disabled/off".
    */
    public void setWifiEnabled(boolean flag)
    {
        mMeasureThread.setWifiEnabled(flag);
    }
    
    /** Enable/Disable WiFi scanning.
      @param flag where true means "WiFi scanning enabled", otherwise - "WiFi scanning disabled".
    */
    public void setWifiScanEnabled(boolean flag)
    {
        mMeasureThread.setWifiScanEnabled(flag);
    }
    
    /** Enable/Disable sensor activity (accelerometer, magnetometer, gyroscope).
      @param flag where true means "sensor activity is enabled", otherwise - "sensor activity disabled".
    */
    public void setSensorsEnabled(boolean flag, int sensorsDelay)
    {
        mSensorThread.setSensorsEnabled(flag, sensorsDelay);
    }
    
    /** Enable/Disable GPS receiver.
      @param flag where true means "GPS receiver activity is enabled", otherwise - "GPS receiver activity is disabled".
      @param updateInterval interval between location updates
    */
    public void setGpsEnabled(boolean flag, int updateInterval)
    {
        mSensorThread.setGpsEnabled(flag, updateInterval);
    }
    
    /** Build message for JNI interaction.
    */
    public String buildMessage(long timeStamp, int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults)
    {
        String message = "";
        message += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        message += String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber);
        
        String deviceId, deviceName, deviceMacAddress;
        deviceId         = mMeasureThread.getDeviceId();
        deviceName       = mMeasureThread.getDeviceName();
        deviceMacAddress = mMeasureThread.getMacAddress();
        message += String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" address=\"%s\" time=\"%s\"/>\n", deviceName, deviceId, deviceMacAddress, DateTimeUtils.currentDate(timeStamp));
        
        message += String.format(Locale.ENGLISH, "  <entries>\n");
        for (int i = 0; i < scanResults.size(); i++)
        {
            WScanResult result = scanResults.get(i);
            // Readings newer than the message timestamp are left out so that offset (timeStamp -
            // time) is never negative. They are still picked up by the next message, because the
            // run loop sets the next timeFrom to timeStamp + 1.
            if (result.time > timeStamp) continue;
            switch (result.type)
            {
                case 1:
                    // offset is the age of a reading in ms at the message time. For example, a
                    // timestamp of 10000 and a reading at 9750 give offset 250.
                    message += String.format(Locale.ENGLISH, "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n", result.BSSID, result.level, result.frequency, (timeStamp - result.time));
                    break;
                case 2:
                    message += String.format(Locale.ENGLISH, "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n", result.BSSID, result.level, (timeStamp - result.time));
                    break;
                case 3:
                    message += String.format(Locale.ENGLISH, "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n", result.BSSID, result.level, result.power, result.battery, result.distance, (timeStamp - result.time));
                    break;
            }
        }
        message += String.format(Locale.ENGLISH, "  </entries>\n");
        
        message += String.format(Locale.ENGLISH, "  <sensors>\n");
        for (int i = 0; i < sensorResults.size(); i++)
        {
            SensorResult result = sensorResults.get(i);
            if (result.time > timeStamp) continue;
            String sensorType = "";
            // An unknown sensor type is still written, with an empty type name.
            switch (result.type)
            {
                case 101: sensorType = "ACCELEROMETER"; break;
                case 102: sensorType = "MAGNETOMETER";  break;
                case 103: sensorType = "GYROSCOPE";     break;
                case 104: sensorType = "ORIENTATION";   break;
                case 105: sensorType = "LOCATION";      break;
            }
            // LOCATION values use 8 decimals, because 4 decimals of latitude and longitude would
            // round away roughly 10 m. Other sensors print the fourth value with no decimals.
            if (result.type != 105)
                 message += String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n", sensorType, result.values[0], result.values[1], result.values[2], result.values[3], (timeStamp - result.time));
            else message += String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n", sensorType, result.values[0], result.values[1], result.values[2], result.values[3], (timeStamp - result.time));
        }
        message += String.format(Locale.ENGLISH, "  </sensors>\n");
        
        message += "</message>\n";
        return message;
    }
    
    /** Parse message and update current devices.
    */
    public synchronized void parseMessage(String message)
    {
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, message);
        
        try
        {
            if (mFactory == null) { mFactory = DocumentBuilderFactory.newInstance(); if (mFactory == null) return; }
            if (mBuilder == null) { mBuilder = mFactory.newDocumentBuilder(); if (mBuilder == null) return; }
            
            InputStream is = new ByteArrayInputStream(message.getBytes("UTF-8"));
            Document doc = mBuilder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList deviceList = root.getElementsByTagName("device");
            
            for (int i = 0; i < deviceList.getLength(); ++i)
            {
                // Text and comment nodes are skipped. Only element children carry device data.
                if (deviceList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element deviceElem = (Element)deviceList.item(i);
                
                String  deviceId     = deviceElem.getAttribute("id");
                String  deviceType   = deviceElem.getAttribute("type");
                String  deviceTime   = deviceElem.getAttribute("time");
                int     location     = 0;
                int     subLocation  = 0;
                float   x=0,y=0,z=0,r=0, azimuth=0, pitch=0, roll=0, stepLength=0;
                int     stepCount    = 0;
                String  postMsg      = "";
                List<DevicePath> paths = null;
                
                NodeList childList = deviceElem.getChildNodes();
                for (int j = 0; j < childList.getLength(); ++j)
                {
                    if (childList.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element element = (Element)childList.item(j);
                    
                    if (element.getNodeName().equals("coordinates"))
                    {
                        if (element.hasAttribute("location"))
                        try { location = Integer.parseInt(element.getAttribute("location")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("sublocation"))
                        try { subLocation = Integer.parseInt(element.getAttribute("sublocation")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("x"))
                        try { x = Float.parseFloat(element.getAttribute("x")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("y"))
                        try { y = Float.parseFloat(element.getAttribute("y")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("z"))
                        try { z = Float.parseFloat(element.getAttribute("z")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("r"))
                        try { r = Float.parseFloat(element.getAttribute("r")); } catch (Throwable e) {}
                    }
                    
                    if (element.getNodeName().equals("orientation"))
                    {
                        if (element.hasAttribute("azimuth"))
                        try { azimuth = Float.parseFloat(element.getAttribute("azimuth")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("pitch"))
                        try { pitch = Float.parseFloat(element.getAttribute("pitch")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("roll"))
                        try { roll = Float.parseFloat(element.getAttribute("roll")); } catch (Throwable e) {}
                    }
                    
                    if (element.getNodeName().equals("step"))
                    {
                        if (element.hasAttribute("length"))
                        try { stepLength = Float.parseFloat(element.getAttribute("length")); } catch (Throwable e) {}
                        
                        if (element.hasAttribute("count"))
                        try { stepCount = Integer.parseInt(element.getAttribute("count")); } catch (Throwable e) {}
                    }
                    
                    if (element.getNodeName().equals("path"))
                    {
                        NodeList vertexList = element.getElementsByTagName("vertex");
                        // The path array has one slot per vertex, and every slot is filled below.
                        DevicePath path = new DevicePath(vertexList.getLength());
                        
                        if (element.hasAttribute("length"))
                        try { path.length = Float.parseFloat(element.getAttribute("length")); } catch (Throwable e) {}
                        
                        for (int k = 0; k < vertexList.getLength(); ++k)
                        {
                            LocationPoint P = new LocationPoint();
                            Element element2 = (Element)vertexList.item(k);
                            if (element2.hasAttribute("sublocation"))
                            try { P.subLocation = Integer.parseInt(element2.getAttribute("sublocation")); } catch (Throwable e) {}
                            if (element2.hasAttribute("x"))
                            try { P.x = Float.parseFloat(element2.getAttribute("x")); } catch (Throwable e) {}
                            if (element2.hasAttribute("y"))
                            try { P.y = Float.parseFloat(element2.getAttribute("y")); } catch (Throwable e) {}
                            path.path[k] = P;
                        }
                        
                        // paths stays null when the device has no path element.
                        if (paths == null) paths = new ArrayList<DevicePath>();
                        paths.add(path);
                    }
                    
                    if (element.getNodeName().equals("post"))
                    {
                        NodeList list1 = element.getChildNodes();
                        for (int k = 0; k < list1.getLength(); ++k)
                        {
                            Node node = list1.item(k);
                            if (node.getNodeType() != Node.CDATA_SECTION_NODE) continue;
                            // If a post element has several CDATA sections, the last one wins.
                            // Without one, postMsg stays "", which postMessage treats as no
                            // message.
                            postMsg = node.getNodeValue();
                        }
                    }
                }
                
                // An empty device id is replaced by a fixed id so that updateDevice always has a
                // map key.
                if (deviceId == null || deviceId.length() == 0) deviceId = "00:00:00:00:00:00";
                if (deviceId.length() > 0)
                    updateDevice(deviceId, deviceType, deviceTime, location, subLocation, x, y, z, r, azimuth, pitch, roll, stepLength, stepCount, postMsg, paths);
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, message);
            }
            throw new RuntimeException(e);
        }
    }
    
    /** Set last error code (thread-safe).
    */
    private synchronized void setErrorCode(int value)
    {
        mErrorCode = value;
    }
    
    /** Write message in the specific file.
    */
    private void logMessage(String filePath, String message, String suffix)
    {
        // A null or empty path turns logging off. Otherwise each call opens the file in append
        // mode and closes it again.
        if (filePath == null || filePath.length() == 0) return;
        try
        {
            FileWriter fw = new FileWriter(filePath, true);
            try
            {
                fw.write(message);
                fw.write(suffix);
            }
            finally
            {
                fw.close();
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Unable to open/write output log file " + filePath);
            }
        }
    }
    
    /** Close navigation file stream if open.
    */
    private void closeNavigationFile()
    {
        if (mNavigationFileStream == null) return;
        try { mNavigationFileStream.close(); }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
        }
        mNavigationFileStream = null;
    }
    
    /** Read next message from file.
    */
    private String readNextMessage(FileInputStream file)
    {
        if (file == null) return null;
        try
        {
            StringBuilder sb = new StringBuilder();
            int c0 = 0;
            for (;;)
            {
                int c = file.read();
                if (c < 0)
                {
                    // EOF: stop reading
                    return null;
                }
                // Messages in a navigation file are separated by an empty line, that is, two
                // newlines in a row. The returned text keeps the first newline and drops the
                // second. Reaching EOF returns null, so text after the last empty line is not
                // returned.
                if ((char)c == '\n' && (char)c0 == '\n')
                {
                    String message = sb.toString();
                    return message;
                }
                sb.append((char)c);
                c0 = c;
            }
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1)
            {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Unable to read log file!");
            }
            return null;
        }
    }
    
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("ErrorCode = ([0-9]+)");
    
    /** Navigate by message according to mode.
    */
    private boolean navigateByMessage(String inMessage)
    {
        if (mLocation == null)
        {
            setErrorCode(ERROR_CODE_NO_CONFIG);
            if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: location archive is not specified!");
            return false;
        }
        
        // Write inMessage to log file (if defined)
        logMessage(mLogFile, inMessage, "\n\n");
        
        String outMessage = NativeUtils.jniNavigate(inMessage);
        if (outMessage == null)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, String.format(Locale.ENGLISH, "Invalid XML-message"));
            setErrorCode(ERROR_CODE_INVALID_XML);
            return false;
        }
        if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));
        
        // Any "ErrorCode = N" in the native output counts as a failure. The device list is then
        // not updated and N becomes the error code. The pattern matches only digits, so native
        // codes never collide with the negative ERROR_CODE_* values.
        Matcher m = ERROR_CODE_PATTERN.matcher(outMessage);
        if (m.find())
        {
            try
            {
                // A digit string too long for int makes parseInt throw, which is reported as
                // ERROR_CODE_PARSE_ERROR.
                setErrorCode(Integer.parseInt(m.group(1)));
            }
            catch (Throwable e)
            {
                if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: parsing error code!");
                setErrorCode(ERROR_CODE_PARSE_ERROR);
            }
            return false;
        }
        
        try
        {
            parseMessage(outMessage);
            setErrorCode(0);
        }
        catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: parsing XML!");
            setErrorCode(ERROR_CODE_PARSE_ERROR);
            return false;
        }
        
        return true;
    }
    
    /** Update current device info.
    */
    private synchronized void updateDevice(String id, String type, String time, int location, int subLocation, float x, float y, float z, float r, float azimuth, float pitch, float roll, float stepLength, int stepCount, String postMessage, List<DevicePath> paths)
    {
        // A device is created the first time its id appears. Every later message overwrites all of
        // its fields.
        if (!mDeviceMap.containsKey(id))
        {
            DeviceInfo newInfo = new DeviceInfo();
            newInfo.id = new String(id);
            mDeviceMap.put(id, newInfo);
            if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "ADD DEVICE <%s>", newInfo.id));
        }
        
        long timeNow = DateTimeUtils.currentTimeMillis();
        DeviceInfo info = mDeviceMap.get(id);
        info.type       = new String(type);
        info.time       = new String(time);
        info.x          = x;
        info.y          = y;
        info.z          = z;
        info.r          = r;
        info.location   = location;
        info.subLocation= subLocation;
        info.azimuth    = azimuth;
        info.pitch      = pitch;
        info.roll       = roll;
        info.stepLength = stepLength;
        info.stepCount  = stepCount;
        // timeLabel is the local receive time, which the run loop compares against
        // DEVICE_STORAGE_TIMEOUT.
        info.timeLabel  = timeNow;
        info.postMessage= postMessage;
        info.paths      = paths;
        
        if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "UPDATE DEVICE <%s>", info.id));
        
        String message;
        // Track line layout: time, location, sublocation, then x, y, z, r and azimuth to 2
        // decimals, for example "<time> 5 2 10.50 3.25 0.00 1.00 90.00".
        message = String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f %.2f", info.time, info.location, info.subLocation, info.x, info.y, info.z, info.r, info.azimuth);
        
        // Write result message to track log file
        logMessage(mTrackFile, message, "\n");
        
        // A position is posted when mPostTimeout has passed since the last post, or right away
        // when the device carries its own post message. mPostTime is shared by all devices. In
        // NORMAL (1000 ms), at most one position post per second is made across all devices, apart
        // from devices that carry a message.
        if (mPostEnabled && (timeNow > mPostTime + mPostTimeout || info.postMessage.length() > 0))
        {
            postMessage(info);
            // mPostTime moves forward even when postMessage returned early because of mode or
            // location. The next attempt then waits a full timeout.
            mPostTime = timeNow;
        }
    }
    
    /** Post message to the server
      @param info  device info
    */
    private synchronized void postMessage(DeviceInfo info)
    {
        // MODE_FILE uses NORMAL timing but never posts. IDLE and SCAN never post either, which is
        // why their mPostTimeout of 0 has no effect.
        if (mMode != MODE_NORMAL && mMode != MODE_ECONOMIC1 && mMode != MODE_ECONOMIC2) return;
        if (!mPostEnabled) return;
        // Only devices located in the currently loaded location are posted, and only when their
        // sublocation exists in it.
        if (mLocation == null || mLocation.id != info.location) return;
        SubLocation subLoc = mLocation.getSubLocation(info.subLocation);
        if (subLoc == null) return;
        
        String message;
        // Coordinates are sent as fractions of the sublocation size. For example, x = 25 on a
        // sublocation 50 wide gives kx = 0.500000.
        message = String.format(Locale.ENGLISH, "<H u=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
            info.id, info.subLocation,
            info.x/subLoc.width,
            info.y/subLoc.height,
            info.time);
        
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);
        
        // A device's own post message is sent after its position, as a second post.
        if (info.postMessage.length() > 0)
        {
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + info.postMessage);
            NativeUtils.jniPostMessage(info.postMessage);
        }
    }
    
    /**
     * A beacon BSSID is expected to contain "(major,minor,uuid)". For example, "(12,345,ab-cd)"
     * gives major 12, minor 345 and uuid "ab-cd". Entries without this pattern are skipped.
     */
    private static final Pattern BEACON_UUID_PATTERN = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Fa-f\\-]+)\\)");
    
    /** Post beacon map to server
    */
    private synchronized void postBeaconMap(int locId, Map<String, WScanResult> beaconMap)
    {
        if (mMode != MODE_NORMAL && mMode != MODE_ECONOMIC1 && mMode != MODE_ECONOMIC2) return;
        if (!mPostEnabled) return;
        
        for (Map.Entry<String, WScanResult> entry : beaconMap.entrySet())
        {
            String address = entry.getKey();
            WScanResult result = entry.getValue();
            if (result.type != 3) continue;
            Matcher m = BEACON_UUID_PATTERN.matcher(result.BSSID);
            if (!m.find()) continue;
            
            int major = -1, minor = -1;
            try { major = Integer.parseInt(m.group(1)); } catch (Throwable e) { major = -1; }
            try { minor = Integer.parseInt(m.group(2)); } catch (Throwable e) { minor = -1; }
            String uuid = m.group(3);
            // Major and minor must fit in 16 bits (0..65535). A number too long for int fails
            // parseInt, becomes -1 and is skipped here.
            if (major < 0 || major > 65535 || minor < 0 || minor > 65535) continue;
            
            String message = String.format(Locale.ENGLISH, "<B uuid=\"%s\" major=\"%d\" minor=\"%d\" bt=\"%d\" pw=\"%d\" loc=\"%d\"/>",
                uuid, major, minor, result.battery, result.power, locId);
            
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
            NativeUtils.jniPostMessage(message);
        }
    }
    
    @Override
    /** Navigation thread run() method. */
    public void run()
    {
        Looper.prepare();
        
        long navTime = 0;
        
        // Beacon collection state is local to this thread and only touched inside run().
        long beaconPostTime = 0;
        int  beaconLocId = 0;
        TreeMap<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
        
        while (true)
        {
            long timeNow = DateTimeUtils.currentTimeMillis();
            int  mode = MODE_IDLE;
            // mFreq is 0 in IDLE and SCAN, so it is clamped to 1..100 before it is used as a
            // divisor below. Without the clamp, 500/freq and 1000/freq would divide by zero. For
            // example, NORMAL (10) sleeps 50 ms and navigates every 100 ms, while ECONOMIC2 (1)
            // sleeps 500 ms and navigates every 1000 ms.
            int  freq = Math.max(Math.min(mFreq, 100), 1);
            int  locId= 0;
            String navFile = null;
            int  sleepTimeout = 500; // Initial timeout
            synchronized (this)
            {
                // Exiting under the lock means no state is read after terminate() has set the
                // flag.
                if (mStopFlag) break;
                
                if (!mDeviceMap.isEmpty())
                {
                    for (Iterator<Map.Entry<String, DeviceInfo>> it = mDeviceMap.entrySet().iterator(); it.hasNext();)
                    {
                        DeviceInfo info = it.next().getValue();
                        // Devices not updated for more than DEVICE_STORAGE_TIMEOUT (3000 ms) are
                        // dropped. Math.abs also drops them if the clock moved back by more than 3
                        // s.
                        if (Math.abs(timeNow - info.timeLabel) > DEVICE_STORAGE_TIMEOUT) it.remove(); // Remove device from the list
                    }
                }
                
                // Mode, location id and file are copied under the lock, so one iteration works on
                // a consistent snapshot while setters run on other threads.
                mode = mMode;
                locId= (mLocation == null) ? 0 : mLocation.id;
                navFile = mNavigationFile;
            }
            
            // mAuthId is read here without the lock. checkAuthentication takes the lock and tests
            // it again, so a concurrent stopAuthentication only leads to AUTH_NOT_STARTED.
            if (mAuthId >= 0) checkAuthentication();
            
            if (mode != MODE_FILE) closeNavigationFile();
            
            switch (mode)
            {
                case MODE_IDLE:
                case MODE_SCAN:
                    // Leaving active navigation discards collected beacons and restarts the
                    // window.
                    beaconPostTime = timeNow;
                    beaconLocId = 0;
                    beaconMap.clear();
                    break;
                case MODE_NORMAL:
                case MODE_ECONOMIC1:
                case MODE_ECONOMIC2:
                    // The loop sleeps for half a navigation period, so a due step is never late by
                    // more than half a period.
                    sleepTimeout = 500/freq;
                    
                    // Check if time for navigation has come
                    if (Math.abs(timeNow - navTime) >= 1000/freq)
                    {
                        List<WScanResult>   scanResults   = mMeasureThread.getScanResults(mScanTime);
                        List<SensorResult>  sensorResults = mSensorThread.getSensorResults(mSensorTime);
                        String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults);
                        
                        // The next fetch starts one millisecond after this message's timestamp.
                        // Results at or before timeNow were already sent and are not fetched
                        // again. Results newer than timeNow, which buildMessage skipped, are
                        // fetched next time.
                        synchronized (this)
                        {
                            if (mMode == mode) { mScanTime = mSensorTime = timeNow + 1; mTotalMessages++; } // Update scan/sensor times
                        }
                        
                        // Print input message
                        if (DEBUG_LEVEL >= 3)
                        {
                            Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                            Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", (mLocation == null) ? "---" : mLocation.archiveFile));
                        }
                        
                        if (navigateByMessage(message))
                        {
                            // Register Beacons
                            if (locId != beaconLocId)
                            {
                                beaconLocId = locId;
                                beaconPostTime = timeNow;
                                beaconMap.clear();
                            }
                            
                            // Only beacon results (type 3) are kept, keyed by BSSID. A later
                            // sighting replaces an earlier one, so each beacon is posted once per
                            // window with its latest values.
                            for (int i = 0; i < scanResults.size(); i++)
                            {
                                WScanResult result = scanResults.get(i);
                                if (result.type == 3)
                                    beaconMap.put(result.BSSID, result);
                            }
                            
                            // Beacons are posted at most once per POST_BEACONS_TIMEOUT, and only
                            // after a successful navigation step. The map is cleared after each
                            // post.
                            if (mPostEnabled && timeNow > beaconPostTime + POST_BEACONS_TIMEOUT)
                            {
                                postBeaconMap(beaconLocId, beaconMap);
                                beaconPostTime = timeNow;
                                beaconMap.clear();
                            }
                        }
                        
                        navTime = timeNow;
                    }
                    break;
                case MODE_FILE:
                    sleepTimeout = 500/freq;
                    // File replay never posts beacons, so the beacon state is reset on every
                    // iteration here.
                    beaconPostTime = timeNow;
                    beaconLocId = 0;
                    beaconMap.clear();
                    if (navFile == null) break;
                    
                    // Open navigation file on first call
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
                            setMode(MODE_IDLE);
                            break;
                        }
                    }
                    
                    // Check if the next message should be loaded
                    if (Math.abs(timeNow - navTime) >= 1000/freq)
                    {
                        String message = readNextMessage(mNavigationFileStream);
                        // At EOF the stream is closed and the mode returns to IDLE.
                        // mNavigationFile is kept, so setting MODE_FILE again replays the file
                        // from the start.
                        if (message == null)
                        {
                            Log.e(TAG, "Finished reading file " + navFile);
                            try { mNavigationFileStream.close(); }
                            catch (Throwable e)
                            {
                                if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                            }
                            mNavigationFileStream = null;
                            
                            // Set Automatically to MODE_IDLE
                            setMode(MODE_IDLE);
                            break;
                        }
                        
                        synchronized (this)
                        {
                            if (mMode == mode) { mScanTime = mSensorTime = timeNow + 1; mTotalMessages++; } // Update scan/sensor times
                        }
                        
                        // Print input message
                        if (DEBUG_LEVEL >= 3)
                        {
                            Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
                            Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", (mLocation == null) ? "---" : mLocation.archiveFile));
                        }
                        
                        // The result is ignored, so replay continues past messages that fail.
                        navigateByMessage(message);
                        navTime = timeNow;
                    }
                    break;
            }
            try { Thread.sleep(sleepTimeout); } catch (Throwable e) {}
        }
        
        closeNavigationFile();
        
        // Waits for both worker threads to end after terminate() has stopped them.
        try
        {
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Measure thread");
            mMeasureThread.join();
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Sensor thread");
            mSensorThread .join();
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
