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

/**
 * Class: NavigationThread
 * <p/>
 * Navigation thread for uploading location archive, 
 * running measurements and localization 
 */

public class NavigationThread extends Thread
{
	// Log message tag
	public static final String TAG = "ObtebexSDK.Navigation";
	/**
	 * Devices not refreshed for this many milliseconds are removed in run().
	 */
	public static final int DEVICE_STORAGE_TIMEOUT      = 3000;   // 3 seconds
	
	public static final int MODE_IDLE                   = 1;      // Passive work: no scans, no measurements
	public static final int MODE_FILE                   = 10;     // Working with file for debugging purpose
	public static final int MODE_SCAN                   = 2;      // Scan mode for collecting measurements
	public static final int MODE_NORMAL                 = 3;      // Navigate mode: default mode 
	public static final int MODE_ECONOMIC1              = 4;      // Economic mode 1: smaller scans, 1/5 navigate frequency
	public static final int MODE_ECONOMIC2              = 5;      // Economic mode 2: smaller scans, 1/10 navigate frequency
	
	// Parameters for MODE_NORMAL:
	public static final boolean NORMAL_WIFI_SCAN_ENABLED       = true;   // Enable WIFI scans in NORMAL mode
	public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED  = true;   // Enable BLUETOOTH scans in NORMAL mode
	public static final boolean NORMAL_SENSORS_ENABLED         = true;   // Enable sensor measurements in NORMAL mode
	public static final boolean NORMAL_GPS_ENABLED             = true;   // Enable GPS measurements in NORMAL mode
	public static final int     NORMAL_BLUETOOTH_SCAN_TIMEOUT  = 1000;   // Scanning timeout for BLUETOOTH in NORMAL mode
	public static final int     NORMAL_BLUETOOTH_SLEEP_TIMEOUT = 200;	 // Sleep period between BLUETOOTH scans in NORMAL mode
	public static final int     NORMAL_SENSORS_DELAY           = 1;      // Sensor measurements frequency in NORMAL mode
	public static final int     NORMAL_GPS_DELAY               = 1000;   // GPS measurements frequency in NORMAL mode
	public static final int     NORMAL_NAVIGATION_FREQUENCY    = 10;     // Navigation frequency (times per second) in NORMAL mode
	public static final int     NORMAL_POST_TIMEOUT            = 1000;   // Timeout between POST messages in NORMAL mode
       
	public static final boolean ECONOMIC1_WIFI_SCAN_ENABLED       = false; // Disable WIFI scans in ECONOMIC-1 mode
	public static final boolean ECONOMIC1_BLUETOOTH_SCAN_ENABLED  = true;  // Enable BLUETOOTH scans in ECONOMIC-1 mode
	public static final boolean ECONOMIC1_SENSORS_ENABLED         = true;  // Enable sensor measurements in ECONOMIC-1 mode
	public static final boolean ECONOMIC1_GPS_ENABLED             = false; // Disable GPS measurements in ECONOMIC-1 mode
	public static final int     ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT  = 1000;  // Scanning timeout for BLUETOOTH in ECONOMIC-1 mode
	public static final int     ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT = 3000;  // Sleep period between BLUETOOTH scans in ECONOMIC-1 mode
	public static final int     ECONOMIC1_SENSORS_DELAY           = 3;     // Sensor measurements frequency in ECONOMIC-1 mode
	public static final int     ECONOMIC1_GPS_DELAY               = 1000;  // GPS measurements frequency in ECONOMIC-1 mode
	public static final int     ECONOMIC1_NAVIGATION_FREQUENCY    = 2;     // Navigation frequency (times per second) in ECONOMIC-1 mode
	public static final int     ECONOMIC1_POST_TIMEOUT            = 10000; // Timeout between POST messages in ECONOMIC-1 mode
       
	public static final boolean ECONOMIC2_WIFI_SCAN_ENABLED       = false; // Disable WIFI scans in ECONOMIC-2 mode
	public static final boolean ECONOMIC2_BLUETOOTH_SCAN_ENABLED  = true;  // Enable BLUETOOTH scans in ECONOMIC-2 mode
	public static final boolean ECONOMIC2_SENSORS_ENABLED         = false; // Disable Sensor measurements in ECONOMIC-2 mode
	public static final boolean ECONOMIC2_GPS_ENABLED             = false; // Disable GPS measurements in ECONOMIC-2 mode
	public static final int     ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT  = 1000;  // Scanning timeout for BLUETOOTH in ECONOMIC-2 mode
	public static final int     ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT = 10000; // Sleep period between BLUETOOTH scans in ECONOMIC-2 mode
	public static final int     ECONOMIC2_SENSORS_DELAY           = 3;     // Sensor measurements frequency in ECONOMIC-2 mode
	public static final int     ECONOMIC2_GPS_DELAY               = 1000;  // GPS measurements frequency in ECONOMIC-2 mode
	public static final int     ECONOMIC2_NAVIGATION_FREQUENCY    = 1;     // Navigation frequency (times per second) in ECONOMIC-2 mode
	public static final int     ECONOMIC2_POST_TIMEOUT            = 30000; // Timeout between POST messages in ECONOMIC-2 mode
	
	// Error codes:
	public static final int ERROR_CODE_JNI_NOT_LOADED  = -10001;   // JNI library is not loaded
	public static final int ERROR_CODE_NO_CONFIG       = -10002;   // No configuration data
	public static final int ERROR_CODE_INVALID_XML     = -10003;   // Error while generating XML-message
	public static final int ERROR_CODE_PARSE_ERROR     = -10004;   // Error while parsing XML-message
	
	/**
	 * 1 logs errors, 2 adds progress messages, and 3 adds full XML messages and device updates.
	 */
	public static int     DEBUG_LEVEL = 1;
	public static boolean STRICT_MODE = true;
	public static boolean POST_MESSAGE_ENABLED = true;
	public static int     POST_BEACONS_TIMEOUT = 30000;  // Timeout for POST beacon map  (once in POST_BEACONS_TIMEOUT millis)
	
	private Context          mContext       = null;   // Application context
	private MeasureThread    mMeasureThread = null;   // Current measure thread
	private SensorThread     mSensorThread  = null;   // Current sensor thread
	private Location         mLocation      = null;   // Current location archive info
	private boolean          mStopFlag      = false;  // Thread stop flag
	private int              mMode          = MODE_IDLE;
	private int              mFreq          = 0;      // Navigation frequency (times per second)
	private int              mErrorCode     = 0;      // Last error code
	private int              mPacketNumber  = 0;      // Current packet number
	private int              mCounter       = 0;      // Total number of processed messages
	private int              mPostTimeout   = 0;      // Timeout between POST messages
	private long             mScanTime      = 0;      // Current scan time
	private long             mSensorTime    = 0;      // Current sensor time
	private long             mPostTime      = 0;      // Time of last POST message
	private long             mFromTime      = 0;      // Time label when the current mode was set
	private boolean          mPostEnabled   = true;
	private FileInputStream  mNavigationFileStream = null;
	private String           mNavigationFile = "";
	private String           mError        = "";
	private String           mLogFile      = "";
	private String           mTrackFile    = "";
	private Map<String,DeviceInfo> mDeviceMap = new TreeMap<String,DeviceInfo>();
	private TreeMap<String,WScanResult> mBeaconMap = new TreeMap<String,WScanResult>();
	private long             mBeaconPostTime = 0;     // Time of last beacon POST message
	
	private DocumentBuilderFactory mFactory = null;
	private DocumentBuilder        mBuilder = null;

	/**
	 * Create navigation thread
	 * Loads native dynamic library and initializes server URL and user hash
	 */
	public NavigationThread(String userHash, Context context) throws AndroidException
	{
		// Checking Android SDK version and bluetooth support
		if (STRICT_MODE)
		{
			// Bluetooth LE scanning needs API level 18 or later.
			if (android.os.Build.VERSION.SDK_INT < 18)
			{
				String message = String.format(Locale.ENGLISH, "Your Android SDK version is too old %d (should be >= 18)", android.os.Build.VERSION.SDK_INT);
				if (DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
				throw new AndroidException(message);
			}
			
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null)
			{
				String message = String.format(Locale.ENGLISH, "Your Android device doesn't support bluetooth");
				if (DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
				throw new AndroidException(message);
			}
		}
		
		mContext = context;
		
		try
		{
			if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading JNI...");
			// The same path is used to unload the library when run() ends.
			NativeUtils.loadLibraryFromJar("/libs/armeabi/libnavigate-jni.so", mContext.getFilesDir());
			if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading JNI: success");
		}
        catch (Throwable err)
		{
			if (DEBUG_LEVEL >= 1)
			{
				Log.e(TAG, Log.getStackTraceString(err));
				Log.e(TAG, "Loading JNI: failed");
			}
			
			throw new AndroidException("Loading JNI: failed");
		}
		
		String homePath = LocationLoader.getLocationDir(mContext, null);
		// A null or empty hash falls back to the default hash.
		if (userHash == null || userHash.length() == 0) userHash = LocationLoader.USER_HASH;
		NativeUtils.jniInitialize(homePath, LocationLoader.SERVER, userHash);
		
		DateTimeUtils.init();
		
		mMeasureThread = new MeasureThread(context);
		mSensorThread  = new SensorThread(context);
		
		// The thread is started from the constructor, so run() may begin before the caller
		// receives the object. Every field it uses is set above.
		super.start();
	}
	
	/**
	 * Terminate navigation thread manually (normally it will be accomplished automatically)
	 */
	public synchronized void terminate()
	{
		mStopFlag = true;
		// Stopping also tells the worker threads to end. run() waits for them after its loop
		// exits.
		mMeasureThread.terminate();
		mSensorThread.terminate();
	}
	
	/**
	 * Set current location mode
	 */
	public synchronized void setMode(int mode)
	{
		// Setting the current mode again is ignored, so counters and time labels are not reset.
		if (mMode == mode) return;
		
		long timeNow = DateTimeUtils.currentTimeMillis();
		
		mMode = mode;
		mFromTime   = timeNow;
		mScanTime   = timeNow;
		mSensorTime = timeNow;
		mCounter    = 0;
		mErrorCode  = 0;
		
		// For any other value the mode is stored and counters are reset, but scanners and sensors
		// keep their settings, and run() treats it like no mode.
		switch (mode)
		{
			case MODE_IDLE:
				if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode IDLE");
				mPostTimeout = 0;
				mFreq = 0;
				mMeasureThread.setWifiScanEnabled(false);
				mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
				mSensorThread.setSensorsEnabled(false,0);
				mSensorThread.setGpsEnabled(false, 0);
				break;
			
			// SCAN collects measurements at NORMAL rates but never navigates or posts, because
			// run() only sleeps in this mode.
			case MODE_SCAN:
				if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode SCAN");
				mPostTimeout = 0;
				mFreq = 0;
				mMeasureThread.setWifiScanEnabled(true);
				mMeasureThread.setBluetoothScanEnabled(true, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
				mSensorThread.setSensorsEnabled(true, 1);
				mSensorThread.setGpsEnabled(true, 1000);
				break;
			
			case MODE_FILE:
			// FILE uses the NORMAL settings, so live scans and sensors keep running while messages
			// come from the file.
			case MODE_NORMAL:
				if (DEBUG_LEVEL >= 2) Log.d(TAG, (mode == MODE_FILE) ? "Set mode FILE" : "Set mode NORMAL");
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
		}
	}

	/**
	 * Set navigation file (for use only in MODE_FILE)
	 */
	public synchronized void setNavigationFile(String filename)
	{
		// A new file is refused while in FILE mode. run() switches back to IDLE when the file ends
		// or cannot be opened.
		if (mMode == MODE_FILE)
		{
			if (DEBUG_LEVEL >= 1)
				Log.e(TAG, "Unable to set navigation file! Current file is not finished!");
			
			return;
		}
		
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set navigation file: " + filename);
		// Null is accepted. run() then does nothing in FILE mode.
		mNavigationFile = (filename == null) ? null : new String(filename);
	}
	
	/**
	 * Set log file (used for saving all input messages for debugging purpose)
	 */
	public synchronized void setLogFile(String filename)
	{
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set log file: " + filename);
		mLogFile = (filename == null) ? null : new String(filename);
	}
	
	/**
	 * Set track file (used for saving track points in a single text file)
	 */
	public synchronized void setTrackFile(String filename)
	{
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set track file: " + filename);
		mTrackFile = (filename == null) ? null : new String(filename);
	}
	
	/**
	 * Set POST messages enabled flag
	 */
	public synchronized void setPostEnabled(boolean enabled)
	{
		mPostEnabled = enabled;
	}
	
	/**
	 * Load new location archive
	 */
	public synchronized boolean loadArchive(String filename)
	{
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading map archive: " + filename);
		// On success mError stays null, so getLastError returns null.
		mError      = null;
		// Until setMode next changes the mode, getTotalTime counts from time zero.
		mFromTime   = 0;
		mCounter    = 0;
		
		// Empty filename means "no config" and corresponds to success return value
		if (filename == null || filename.length() == 0)
		{
			mLocation = null;
			return true;
		}
		
		// Create new location object
		Location location = new Location();
		location.archiveFile = new String(filename);
		
		// Reading 'config.xml' from the archive
		byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
		if (configData == null || configData.length == 0)
		{
			mError = "Invalid or corrupted map archive (unable to read 'config.xml')!";
			if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
			return false;
		}
		
		// Parsing 'config.xml'
		if (!Parser.parseConfigXml(configData, location))
		{
			mError = "Invalid or corrupted 'config.xml'!";
			if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
			return false;
		}
		
		// Reading 'beacons.xml' from the archive
		byte[] beaconsData = NativeUtils.jniZipReadFile(filename, "beacons.xml");
		// beacons.xml and version.txt are optional. Their absence does not fail the load.
		if (beaconsData != null && beaconsData.length > 0)
			Parser.parseBeaconsXml(beaconsData, location);
		
		// Reading 'version.txt' from the archive
		byte[] versionData = NativeUtils.jniZipReadFile(filename, "version.txt");
		if (versionData != null && versionData.length > 0)
			Parser.parseVersion(versionData, location);
		
		// Loading archive in native library
		int result = NativeUtils.jniLoadArchive(filename, getDeviceId(), getDeviceName(), getMacAddress());
		if (result != 0)
		{
			mError = "Invalid or corrupted archive!";
			if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
			return false;
		}
		
		// Saving current location for use in measurements
		mLocation = location;
		
		// This is reached only when every required step succeeded.
		BeaconService.setMapId(mLocation.id);
		return true;
	}

	/**
	 * Parse measurement settings from the archive (only measure.xml)
	 */
	public synchronized boolean loadMeasurements()
	{
		if (mLocation == null) return false;
		
		byte[] measureData = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
		if (measureData != null && measureData.length > 0)
			return Parser.parseMeasureXml(measureData, mLocation);
		
		// No archive, or no or empty measure.xml, gives false.
		return false;
	}
		
	/**
	 * Set new target with coordinates (x, y)
	 */
	public synchronized void setTarget(LocationPoint P)
	{
		NativeUtils.jniSetTarget(P.subLocation, P.x, P.y);
	}
	
	/**
	 * Cancel target
	 */
	public synchronized void cancelTarget()
	{
		NativeUtils.jniCancelTarget();
	}

	/**
	 * Build shortest route from P to Q
	 */
	public LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q)
	{
		// Returns null when no archive is loaded, or when the route output is empty or cannot be
		// parsed.
		if (mLocation == null) return null;
		
		String pathStr = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y);
		Log.d(TAG, "Route: " + pathStr);
		if (pathStr == null || pathStr.length() == 0) return null;
		
		try
		{
			Document    doc;
			synchronized (this)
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
				
				InputStream stream = new ByteArrayInputStream(pathStr.getBytes("UTF-8"));
				doc = mBuilder.parse(stream);
			}
			
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("vertex");
			
			LocationPoint[] path = new LocationPoint[list.getLength()];
			for (int i = 0; i < list.getLength(); i++)
			{
				Element vertexElement = (Element)list.item(i);
				LocationPoint v = new LocationPoint();
				// A bad attribute leaves the LocationPoint default, so the vertex is still kept in
				// the path.
				try { v.subLocation = Integer.parseInt(  vertexElement.getAttribute("sublocation")); } catch (Throwable e) {}
				try { v.x           = Float.parseFloat(  vertexElement.getAttribute("x")); }           catch (Throwable e) {}
				try { v.y           = Float.parseFloat(  vertexElement.getAttribute("y")); }           catch (Throwable e) {}
				path[i] = v;
			}
			return path;
		}
		catch (Throwable err)
		{
			if (DEBUG_LEVEL >= 1)
			{
				Log.e(TAG, Log.getStackTraceString(err));
				Log.e(TAG, pathStr);
			}
			return null;
		}
	}
	
	/**
	 * Get info about current device (or null if no info received)
	 */
	public synchronized DeviceInfo getDeviceInfo()
	{
		String deviceId = getDeviceId();
		for (Map.Entry<String,DeviceInfo> entry : mDeviceMap.entrySet())
		{
			DeviceInfo info = entry.getValue();
			// Returns the stored object itself. getDeviceList instead builds each entry with the
			// DeviceInfo(DeviceInfo) constructor.
			if (info.id.equals(deviceId))
				return info;
		}
		return null;
	}
	
	/**
	 * Get list of all devices
	 */
	public synchronized List<DeviceInfo> getDeviceList()
	{
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		for (Map.Entry<String,DeviceInfo> entry : mDeviceMap.entrySet())
		{
			DeviceInfo info = entry.getValue();
			devices.add(new DeviceInfo(info));
		}
		return devices;
	}
	
	/**
	 * Get current navigation mode
	 */
	public synchronized int getMode()
	{
		return mMode;
	}
	
	/**
	 * Obtain log file (or NULL if no file has been set)
	 */
	public synchronized String getLogFile()
	{
		return (mLogFile == null) ? null : new String(mLogFile);
	}
	
	/**
	 * Obtain track file (or NULL if no file has been set)
	 */
	public synchronized String getTrackFile()
	{
		return (mTrackFile == null) ? null : new String(mTrackFile);
	}
	
	/**
	 * Obtain navigation file name (or NULL if no file has been set)
	 */
	public synchronized String getNavigationFile()
	{
		return (mNavigationFile == null) ? null : new String(mNavigationFile);
	}
	
	/**
	 * Obtain last error message (or NULL if no errors has occurred)
	 */
	public synchronized String getLastError()
	{
		return (mError == null) ? null : new String(mError);
	}

	/**
	 * Obtain current archive filepath (or NULL if no archive is set)
	 */
	public synchronized String getArchivePath()
	{
		return (mLocation == null) ? null : new String(mLocation.archiveFile);
	}
	
	/**
	 * Get current location (or NULL if no location is set)
	 */
	public synchronized Location getLocation()
	{
		return mLocation;
	}
	
	/**
	 * Obtain current error code
	 */
	public synchronized int getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Get total active task time in seconds
	 */
	public synchronized int getTotalTime()
	{
		// If mFromTime is 0, this is the number of seconds since the epoch.
		return (int)((DateTimeUtils.currentTimeMillis() - mFromTime) / 1000);
	}
	
	/**
	 * Get total number of processed messages
	 */
	public synchronized int getTotalMessages()
	{
		return mCounter;
	}
	
	/**
	 * Check current WiFi status (enabled or disabled)
	 */
	public boolean isWifiEnabled()
	{
		return mMeasureThread.isWifiEnabled();
	}
	
	/**
	 * Check current Bluetooth status (enabled or disabled)
	 */
	public boolean isBluetoothEnabled()
	{
		return mMeasureThread.isBluetoothEnabled();
	}
	
	/**
	 * Get WiFi/BLE scan results
	 */
	public List<WScanResult> getScanResults(long timeLabel)
	{
		return mMeasureThread.getScanResults(timeLabel);
	}
	
	/**
	 * Get list of sensor results from device
	 */
	public List<SensorResult> getSensorResults(long timeLabel)
	{
		return mSensorThread.getSensorResults(timeLabel);
	}
	
	/**
	 * Obtain device name
	 */
	public String getDeviceName()
	{
		return mMeasureThread.getDeviceName();
	}
	
	
	/**
	 * Obtain device id
	 */
	public String getDeviceId()
	{
		return mMeasureThread.getDeviceId();
	}

	/**
	 * Obtain MAC address
	 */
	public String getMacAddress()
	{
		return mMeasureThread.getMacAddress();
	}
	
	/**
	 * Get current acceleromenter signal vector
	 */
	public float[] getAccelVector()
	{
		return mSensorThread.getAccelVector();
	}
	
	/**
	 * Get current magnetometer signal vector
	 */
	public float[] getMagnetVector()
	{
		return mSensorThread.getMagnetVector();
	}
	
	/**
	 * Get current gyroscope signal vector
	 */
	public float[] getGyroVector()
	{
		return mSensorThread.getGyroVector();
	}
	
	/**
	 * Get current orientation signal vector
	 */
	public float[] getOrientVector()
	{
		return mSensorThread.getOrientVector();
	}
	
	/**
	 * Get current location signal vector
	 */
	public double[] getLocationVector()
	{
		return mSensorThread.getLocationVector();
	}
	
	/**
	 * Enable/disable bluetooth scans
	 */
	public void setBluetoothScanEnabled(boolean enabled, int scanTimeout, int sleepTimeout)
	{
		mMeasureThread.setBluetoothScanEnabled(enabled, scanTimeout, sleepTimeout);
	}
	
	/**
	 * Enable/disable wifi scans
	 */
	public void setWifiScanEnabled(boolean enabled)
	{
		mMeasureThread.setWifiScanEnabled(enabled);
	}
	
	/**
	 * Enable/disable sensors
	 */
	public void setSensorsEnabled(boolean enabled, int delay)
	{
		mSensorThread.setSensorsEnabled(enabled, delay);
	}
	
	/**
	 * Enable/disable GPS
	 */
	public void setGpsEnabled(boolean enabled, int delay)
	{
		mSensorThread.setGpsEnabled(enabled, delay);
	}
	
	/**
	 * Build new XML-message
	 */
	public String buildMessage(long timeNow, int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults)
	{
		StringBuilder messageBuilder = new StringBuilder();	
		messageBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		messageBuilder.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));
		
		String deviceId   = mMeasureThread.getDeviceId();
		String deviceName = mMeasureThread.getDeviceName();
		String macAddress = mMeasureThread.getMacAddress();
		messageBuilder.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" address=\"%s\" time=\"%s\"/>\n", deviceName, deviceId, macAddress, DateTimeUtils.currentDate(timeNow)));
		
		messageBuilder.append(String.format(Locale.ENGLISH, "  <entries>\n"));
		for (int i = 0; i < scanResults.size(); i++)
		{
			WScanResult result = scanResults.get(i);
			// Results stamped after this packet are left out. The offset is milliseconds before
			// timeNow, so it is never negative.
			if (result.time > timeNow) continue;
			
			// Entries of any other type are left out of the message silently.
			switch (result.type)
			{
				case 1: // WIFI
					messageBuilder.append(String.format(Locale.ENGLISH, "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
						result.BSSID, result.level, result.frequency, timeNow - result.time));
					break;
				
				case 2: // BLE
					messageBuilder.append(String.format(Locale.ENGLISH, "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
						result.BSSID, result.level, timeNow - result.time));
					break;
				
				case 3: // BEACON
					messageBuilder.append(String.format(Locale.ENGLISH, "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
						result.BSSID, result.level, result.power, result.battery, result.distance, timeNow - result.time));
					break;
			}
		}
		messageBuilder.append(String.format(Locale.ENGLISH, "  </entries>\n"));
		
		messageBuilder.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
		for (int i = 0; i < sensorResults.size(); i++)
		{
			SensorResult result = sensorResults.get(i);
			if (result.time > timeNow) continue;
			
			// An unknown sensor type is still written, with an empty type attribute. Every result
			// must carry at least four values.
			String sensorType = "";
			switch (result.type)
			{
				case 101: sensorType = "ACCELEROMETER"; break;
				case 102: sensorType = "MAGNETOMETER";  break;
				case 103: sensorType = "GYROSCOPE";     break;
				case 104: sensorType = "ORIENTATION";   break;
				case 105: sensorType = "LOCATION";      break;
			}
			
			// Location values are printed with higher precision
			if (result.type != 105)
			{
				// The fourth value is printed without decimals.
				messageBuilder.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
					sensorType, result.values[0], result.values[1], result.values[2], result.values[3],
					timeNow - result.time));
			}
			else
			{
				messageBuilder.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n",
					sensorType, result.values[0], result.values[1], result.values[2], result.values[3],
					timeNow - result.time));
			}
		}
		messageBuilder.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
		
		messageBuilder.append("</message>\n");
		return messageBuilder.toString();
	}
	
	/**
	 * Parse XML-message produced by the native navigation library
	 */
	public void parseMessage(String message)
	{		
		if (DEBUG_LEVEL >= 3) Log.d(TAG, message);
		try
		{
			Document    doc;
			synchronized (this)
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
				
				InputStream stream = new ByteArrayInputStream(message.getBytes("UTF-8"));
				doc = mBuilder.parse(stream);
			}
			
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("device");
			// getElementsByTagName also finds "device" elements nested at any depth, not only
			// direct children of the root.
			for (int i = 0; i < list.getLength(); i++)
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element deviceElement = (Element)list.item(i);
				
				// Parsing device id, type and time
				String deviceId      = deviceElement.getAttribute("id");
				String deviceType    = deviceElement.getAttribute("type");
				String deviceTime    = deviceElement.getAttribute("time");
				
				// Parsing child tags
				int deviceLocation = 0;
				int deviceSubLocation = 0;
				float deviceX      = 0.0f;
				float deviceY      = 0.0f;
				float deviceZ      = 0.0f;
				float deviceR      = 0.0f;
				float deviceAzimuth = 0.0f;
				float devicePitch   = 0.0f;
				float deviceRoll    = 0.0f;
				float stepLength    = 0.0f;
				int   stepCount     = 0;
				String postMessage = "";
				LocationPoint[] path = null;
				NodeList children = deviceElement.getChildNodes();
				// Only direct child elements are read. If a tag is repeated, the later one
				// overwrites the earlier values. Unknown tags are ignored.
				for (int j = 0; j < children.getLength(); j++)
				if (children.item(j).getNodeType() == Node.ELEMENT_NODE)
				{
					Element childElement = (Element)children.item(j);
					
					if (childElement.getNodeName().equals("coordinates"))
					{
						// A missing or malformed attribute leaves the default of 0 instead of
						// rejecting the device.
						if (childElement.hasAttribute("location"))    try { deviceLocation    = Integer.parseInt(  childElement.getAttribute("location")); }    catch (Throwable err) {}
						if (childElement.hasAttribute("sublocation")) try { deviceSubLocation = Integer.parseInt(  childElement.getAttribute("sublocation")); } catch (Throwable err) {}
						if (childElement.hasAttribute("x")) try { deviceX = Float.parseFloat(   childElement.getAttribute("x")); } catch (Throwable err) {}
						if (childElement.hasAttribute("y")) try { deviceY = Float.parseFloat(   childElement.getAttribute("y")); } catch (Throwable err) {}
						if (childElement.hasAttribute("z")) try { deviceZ = Float.parseFloat(   childElement.getAttribute("z")); } catch (Throwable err) {}
						if (childElement.hasAttribute("r")) try { deviceR = Float.parseFloat(   childElement.getAttribute("r")); } catch (Throwable err) {}
					}
					
					if (childElement.getNodeName().equals("orientation"))
					{
						if (childElement.hasAttribute("azimuth")) try { deviceAzimuth = Float.parseFloat(childElement.getAttribute("azimuth")); } catch (Throwable err) {}
						if (childElement.hasAttribute("pitch")) try   { devicePitch   = Float.parseFloat(childElement.getAttribute("pitch")); }   catch (Throwable err) {}
						if (childElement.hasAttribute("roll")) try    { deviceRoll    = Float.parseFloat(childElement.getAttribute("roll")); }    catch (Throwable err) {}
					}
					
					if (childElement.getNodeName().equals("step"))
					{
						if (childElement.hasAttribute("length")) try { stepLength = Float.parseFloat(childElement.getAttribute("length")); } catch (Throwable err) {}
						if (childElement.hasAttribute("count"))  try { stepCount  = Integer.parseInt(childElement.getAttribute("count")); }   catch (Throwable err) {}
					}
					
					if (childElement.getNodeName().equals("path"))
					{
						NodeList vertices = childElement.getElementsByTagName("vertex");
						path = new LocationPoint[vertices.getLength()];
						for (int k = 0; k < vertices.getLength(); k++)
						{
							LocationPoint P = new LocationPoint();
							Element vertexElement = (Element)vertices.item(k);
							if (vertexElement.hasAttribute("sublocation")) try { P.subLocation = Integer.parseInt(  vertexElement.getAttribute("sublocation")); } catch (Throwable err) {}
							if (vertexElement.hasAttribute("x")) try { P.x  = Float.parseFloat(vertexElement.getAttribute("x")); } catch (Throwable err) {}
							if (vertexElement.hasAttribute("y")) try { P.y  = Float.parseFloat(vertexElement.getAttribute("y")); } catch (Throwable err) {}
							path[k] = P;
						}
					}
					
					if (childElement.getNodeName().equals("post"))
					{
						NodeList postNodes = childElement.getChildNodes();
						for (int k = 0; k < postNodes.getLength(); k++)
						{
							Node postNode = postNodes.item(k);
							if (postNode.getNodeType() == Node.CDATA_SECTION_NODE)
								postMessage = postNode.getNodeValue();
						}
					}
				}
				
				// An empty id is replaced by a fixed placeholder, so such devices all share one
				// map entry.
				if (deviceId == null || deviceId.length() == 0) deviceId = "00:00:00:00:00:00";
				if (deviceId.length() > 0)
				{
					updateDevice(deviceId, deviceType, deviceTime, deviceLocation, deviceSubLocation, deviceX, deviceY, deviceZ, deviceR, deviceAzimuth, devicePitch, deviceRoll, stepLength, stepCount, postMessage, path);
				}
			}
		}
		catch (Throwable err)
		{
			if (DEBUG_LEVEL >= 1)
			{
				Log.e(TAG, Log.getStackTraceString(err));
				Log.e(TAG, message);
			}
			throw new RuntimeException(err);
		}
	}
	
	/**
	 * Set current error code
	 */
	private synchronized void setErrorCode(int code)
	{
		mErrorCode = code;
	}
	
	/**
	 * Write 'message' to log file
	 */
	private void logMessage(String filename, String message, String separator)
	{
		if (filename == null || filename.length() == 0) return;
		
		try
		{
			// The file is opened in append mode and closed after each message, so every message is
			// on disk once this returns.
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
		catch (Throwable err)
		{
			if (DEBUG_LEVEL >= 1)
			{
				Log.e(TAG, Log.getStackTraceString(err));
				Log.e(TAG, "Unable to open/write output log file " + filename);
			}
		}
	}
	
	/**
	 * Read next message from log file (for MODE_FILE only)
	 */
	private String readNextMessage(FileInputStream file)
	{
		if (file == null) return null;
		
		try
		{
			int c0 = 0;
			StringBuilder messageBuilder = new StringBuilder();
			while (true)
			{
				int c = file.read();
				// At end of file any partial message not followed by a blank line is dropped.
				if (c < 0) return null;
				// Messages are separated by an empty line
				if ((char)c == '\n' && (char)c0 == '\n')
				{
					String message = messageBuilder.toString();
					return message;
				}
				c0 = c;
				// Each byte becomes one char, so only single-byte text is reproduced exactly.
				messageBuilder.append((char)c);
			}
		}
		catch (Throwable err)
		{
			if (DEBUG_LEVEL >= 1)
			{
				Log.e(TAG, Log.getStackTraceString(err));
				Log.e(TAG, "Unable to read log file!");
			}
			return null;
		}
	}
	
	// Pattern to get error code from navigation output
	private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("ErrorCode = ([0-9]+)");
	
	/**
	 * Navigate by XML-message
	 */
	private boolean navigateByMessage(String message)
	{
		// Check if location archive was specified
		if (mLocation == null)
		{
			// Without an archive nothing is logged or sent to the native library.
			setErrorCode(ERROR_CODE_NO_CONFIG);
			if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: location archive is not specified!");
			return false;
		}
			
		// Save received message to log file
		logMessage(mLogFile, message, "\n\n");
		
		// Run JNI function
		String outMessage = NativeUtils.jniNavigate(message);
		if (outMessage == null)
		{
			if (DEBUG_LEVEL >= 1) Log.e(TAG, String.format(Locale.ENGLISH, "Invalid XML-message"));
			setErrorCode(ERROR_CODE_INVALID_XML);
			return false;
		}
		
		// Print output message (for debugging)
		if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));
		
		Matcher m = ERROR_CODE_PATTERN.matcher(outMessage);
		// Any error code in the output counts as failure and the output is not parsed. Devices
		// then stop being refreshed and expire after DEVICE_STORAGE_TIMEOUT.
		if (m.find())
		{
			// Get error code from navigation output
			try
			{
				// A number too large for int throws here and is reported as
				// ERROR_CODE_PARSE_ERROR.
				int code = Integer.parseInt(m.group(1));
				setErrorCode(code);
			}
			catch (Throwable err)
			{
				if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: parsing error code!");
				setErrorCode(ERROR_CODE_PARSE_ERROR);
			}
			return false;
		}
		else
		{
			// Parsing navigation output
			try
			{
				parseMessage(outMessage);
				setErrorCode(0);
				return true;
			}
			catch (Throwable err)
			{
				if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: parsing XML!");
				setErrorCode(ERROR_CODE_PARSE_ERROR);
				return false;
			}
		}
	}
	
	/**
	 * Update device info
	 */
	private synchronized void updateDevice(String deviceId, String deviceType, String deviceTime, int deviceLocation, int deviceSubLocation, float deviceX, float deviceY, float deviceZ, float deviceR, float deviceAzimuth, float devicePitch, float deviceRoll, float stepLength, int stepCount, String postMessage, LocationPoint[] path)
	{
		// An entry is created once per id, and then every field is overwritten on each update.
		if (!mDeviceMap.containsKey(deviceId))
		{
			DeviceInfo newInfo = new DeviceInfo();
			newInfo.id  = new String(deviceId);
			
			mDeviceMap.put(deviceId, newInfo);
			if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "ADD DEVICE <%s>", newInfo.id));
		}
	
		long timeNow = DateTimeUtils.currentTimeMillis();
		DeviceInfo info = mDeviceMap.get(deviceId);
		info.type   = new String(deviceType);
		info.time   = new String(deviceTime);
		info.x      = deviceX;
		info.y      = deviceY;
		info.z      = deviceZ;
		info.r      = deviceR;
		info.location    = deviceLocation;
		info.subLocation = deviceSubLocation;
		info.azimuth    = deviceAzimuth;
		info.pitch      = devicePitch;
		info.roll       = deviceRoll;
		info.stepLength = stepLength;
		info.stepCount  = stepCount;
		// This label is what the aging step in run() compares with DEVICE_STORAGE_TIMEOUT.
		info.timeLabel  = timeNow;
		info.postMessage = postMessage;
		info.path       = path;
		
		if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "UPDATE DEVICE <%s>", info.id));
		
		// Save travel info to track file
		String message = String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f %.2f",
			info.time, info.location, info.subLocation, info.x, info.y, info.z, info.r, info.azimuth);
		// Each update adds one line to the track file. Nothing is written when no track file is
		// set.
		logMessage(mTrackFile, message, "\n");
		
		// POST current location
		if (mPostEnabled && (timeNow > mPostTime + mPostTimeout || info.postMessage.length() > 0))
		{
			postMessage(info);
			mPostTime = timeNow;
		}
	}

	/**
	 * POST current location
	 */
	private synchronized void postMessage(DeviceInfo info)
	{
		// Only NORMAL and ECONOMIC modes post. FILE mode navigates but never posts locations or
		// beacons.
		if (mMode != MODE_NORMAL &&
			mMode != MODE_ECONOMIC1 &&
			mMode != MODE_ECONOMIC2) return;
		if (!mPostEnabled) return;
		
		// The device is posted only when it is in the loaded location and its sublocation is
		// known, since its size is needed below.
		if (mLocation == null || mLocation.id != info.location) return;
		SubLocation subLoc = mLocation.getSubLocation(info.subLocation);
		if (subLoc == null) return;
		
		// Coordinates are sent as fractions of the sublocation size. For example, x = 25 with
		// width 50 gives kx = 0.500000.
		String message = String.format(Locale.ENGLISH, "<H u=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
			info.id, info.subLocation, info.x / subLoc.width, info.y / subLoc.height, info.time);
		
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
		NativeUtils.jniPostMessage(message);
		
		// The native post payload is sent after the location message, in that order.
		if (info.postMessage.length() > 0)
		{
			if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + info.postMessage);
			NativeUtils.jniPostMessage(info.postMessage);
		}
	}
	
	// Pattern for beacon identifier: (major,minor,uuid)
	private static final Pattern BEACON_UUID_PATTERN = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Fa-f\\-]+)\\)");
	
	/**
	 * Post current beacon map
	 */
	private synchronized void postBeaconMap(int locId, Map<String,WScanResult> beaconMap)
	{
		if (mMode != MODE_NORMAL &&
			mMode != MODE_ECONOMIC1 &&
			mMode != MODE_ECONOMIC2) return;
		if (!mPostEnabled) return;
		
		// Loop through all beacon entries found
		for (Map.Entry<String,WScanResult> entry : beaconMap.entrySet())
		{
			String address = entry.getKey();
			WScanResult result = entry.getValue();
			
			// Only type 3 (BEACON) entries are posted.
			if (result.type != 3) continue;
			// find() accepts "(major,minor,uuid)" anywhere in the identifier. Entries without it
			// are skipped.
			Matcher m = BEACON_UUID_PATTERN.matcher(result.BSSID);
			if (!m.find()) continue;
			
			int major = -1;
			int minor = -1;
			try { major = Integer.parseInt(m.group(1)); } catch (Throwable err) { major = -1; }
			try { minor = Integer.parseInt(m.group(2)); } catch (Throwable err) { minor = -1; }
			String uuid = m.group(3);
			// Major and minor must fit 16 bits (0..65535). Numbers too large for int parse to -1
			// and are skipped as well.
			if (major < 0 || major > 65535) continue;
			if (minor < 0 || minor > 65535) continue;
			
			// Create POST message
			String message = String.format(Locale.ENGLISH, "<B uuid=\"%s\" major=\"%d\" minor=\"%d\" bt=\"%d\" pw=\"%d\" loc=\"%d\"/>",
				uuid, major, minor, result.battery, result.power, locId);
			
			if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
			NativeUtils.jniPostMessage(message);
		}
	}
	
	/**
	 * Close navigation file stream (if opened)
	 */
	private void closeNavigationFile()
	{
		if (mNavigationFileStream == null) return;
		try
		{
			mNavigationFileStream.close();
		}
		catch (Throwable err)
		{
			if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(err));
		}
		mNavigationFileStream = null;
	}
	
	@Override
	public void run()
	{
		long navigateTime = 0;
		long beaconPostTime = 0;
		int  beaconLocId = 0;
		TreeMap<String,WScanResult> beaconMap = new TreeMap<String,WScanResult>();
		
		while (true)
		{
			long timeNow = DateTimeUtils.currentTimeMillis();
			int timeout = 500;
			int mode  = 0;
			// Clamps the rate to 1..100 so the divisions below never divide by zero. IDLE and SCAN
			// set mFreq to 0, which becomes 1. NORMAL (10) gives a 50 ms sleep and one packet
			// every 100 ms. ECONOMIC1 (2) gives 250 ms and 500 ms. ECONOMIC2 (1) gives 500 ms and
			// 1000 ms.
			int freq  = Math.max(Math.min(mFreq, 100), 1);
			int locId = 0;
			String navFile = null;
				
			// Mode, location id and file name are copied under the lock, and the slow work below
			// runs outside it. This way setters and getters are not blocked while a packet is
			// built and navigated.
			synchronized (this)
			{
				if (mStopFlag) break;
				
				// Clear list from old devices
				if (!mDeviceMap.isEmpty())
				{
					Iterator<Map.Entry<String,DeviceInfo>> iter = mDeviceMap.entrySet().iterator();
					while (iter.hasNext())
					{
						DeviceInfo info = iter.next().getValue();
						// Devices not updated within DEVICE_STORAGE_TIMEOUT (3000 ms) are dropped.
						// The absolute difference also expires an entry whose label lies far ahead
						// of a clock that stepped backwards.
						if (Math.abs(timeNow - info.timeLabel) > DEVICE_STORAGE_TIMEOUT)
							iter.remove();
					}
				}
				
				mode  = mMode;
				locId = mLocation == null ? 0 : mLocation.id;
				navFile = mNavigationFile;
			}
			
			if (mode != MODE_FILE) closeNavigationFile();
			
			switch (mode)
			{
				case MODE_IDLE:
				case MODE_SCAN:
					timeout = 500;
					// IDLE and SCAN keep the beacon window reset, so entering a navigate mode
					// starts a fresh 30 s window with an empty map.
					beaconPostTime = timeNow;
					beaconLocId = 0;
					beaconMap.clear();
					break;
				
				case MODE_FILE:
					// FILE mode uses NORMAL's rate of 10, so recorded messages are replayed every
					// 100 ms whatever their original spacing.
					timeout = 500 / freq;
					beaconPostTime = timeNow;
					beaconLocId = 0;
					beaconMap.clear();
					
					// With no file set, FILE mode only sleeps.
					if (navFile == null) break;
					if (mNavigationFileStream == null)
					{
						try
						{
							mNavigationFileStream = new FileInputStream(navFile);
						}
						catch (Throwable err)
						{
							if (DEBUG_LEVEL >= 1)
							{
								Log.e(TAG, Log.getStackTraceString(err));
								Log.e(TAG, "Unable to open navigation file " + navFile);
							}
							
							mNavigationFileStream = null;
							// Falling back to IDLE lets setNavigationFile accept a new file again,
							// since it refuses while in MODE_FILE. setMode is called outside the
							// synchronized block, so taking its lock here cannot deadlock with the
							// block above.
							setMode(MODE_IDLE);
							break;
						}
					}
					
					// The absolute difference means a backwards clock step of at least one
					// interval triggers a packet at once instead of stalling until the old time is
					// reached again.
					if (Math.abs(timeNow - navigateTime) >= 1000 / freq)
					{
						String message = readNextMessage(mNavigationFileStream);
						if (message == null)
						{
							Log.e(TAG, "Finished reading file " + navFile);
							
							try
							{
								mNavigationFileStream.close();
							}
							catch (Throwable err)
							{
								if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(err));
							}
							
							mNavigationFileStream = null;
							// At end of file the stream is closed and cleared, so a later
							// MODE_FILE run reopens the file from its first message.
							setMode(MODE_IDLE);
							break;
						}
						
						// The next scan and sensor requests start one millisecond after this
						// packet's time label, so the instant of this packet is not requested
						// again.
						mScanTime = mSensorTime = timeNow + 1;
						mCounter++;
						
						if (DEBUG_LEVEL >= 3)
						{
							Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
							Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", mLocation == null ? "---" : mLocation.archiveFile));
						}
						
						navigateByMessage(message);
						navigateTime = timeNow;
					}
					break;
				
				case MODE_NORMAL:
				case MODE_ECONOMIC1:
				case MODE_ECONOMIC2:
					timeout = 500 / freq;
					
					if (Math.abs(timeNow - navigateTime) >= 1000 / freq)
					{
						List<WScanResult> scanResults    = mMeasureThread.getScanResults(mScanTime);
						List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
						// The pre-increment numbers the first packet 1. setMode never resets the
						// counter, so numbering continues across mode changes.
						String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults);
						
						mScanTime = mSensorTime = timeNow + 1;
						mCounter++;
						
						if (DEBUG_LEVEL >= 3)
						{
							Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
							Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", mLocation == null ? "---" : mLocation.archiveFile));
						}
						
						// Beacons are only collected from packets the native library navigated
						// successfully.
						if (navigateByMessage(message))
						{
							// A change of location restarts the beacon window, so beacons seen
							// under the previous location id are never posted with the new one.
							if (locId != beaconLocId)
							{
								beaconLocId = locId;
								beaconPostTime = timeNow;
								beaconMap.clear();
							}
							
							for (int i = 0; i < scanResults.size(); i++)
							{
								WScanResult result = scanResults.get(i);
								if (result.type != 3) continue;
								// Keyed by identifier, so a later sighting of the same beacon
								// replaces the earlier one, and each beacon is posted at most once
								// per window.
								beaconMap.put(result.BSSID, result);
							}
							
							// Beacons are posted once every POST_BEACONS_TIMEOUT (30000 ms). The
							// map is emptied after each post.
							if (mPostEnabled && timeNow > beaconPostTime + POST_BEACONS_TIMEOUT)
							{
								postBeaconMap(beaconLocId, beaconMap);
								beaconPostTime = timeNow;
								beaconMap.clear();
							}
						}
						navigateTime = timeNow;
					}
					break;
			}
			
			// Interruption is ignored. Stopping relies only on mStopFlag at the next pass, so
			// terminate() can take up to one sleep period to have effect.
			try { Thread.sleep(timeout); } catch (Throwable err) {}
		}
		
		closeNavigationFile();
		
		try
		{
			if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Measure thread");
			// terminate() has already asked both worker threads to stop. Waiting for them here
			// makes this thread end only after they have finished.
			mMeasureThread.join();
			
			if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Sensor thread");
			mSensorThread.join();
		}
		catch (Throwable err)
		{
			if (DEBUG_LEVEL >= 1)
			{
				Log.e(TAG, "Joining error!");
				Log.e(TAG, Log.getStackTraceString(err));
			}
		}
		
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stopped");
		
		// Unload JNI library
		NativeUtils.unloadLibrary("/libs/armeabi/libnavigate-jni.so", mContext.getFilesDir());
	}
}
