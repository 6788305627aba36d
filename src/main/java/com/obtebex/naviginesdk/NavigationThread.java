package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
 * <h1>NavigationThread</h1>
 *
 * <p><i><b>NavigationThread</b></i> is an internal class responsible for navigation algorithms,
 * including loading location files, preprocessing data (such as WiFi measurements, sensor
 * readings etc.), making XML-messages and receiving new coordinates.</p>
 */
public class NavigationThread extends Thread
{
	public static final String TAG                    = "OBTEBEX_SDK.Navigation";
	public static final int    DEVICE_STORAGE_TIMEOUT = 3000;
	public static final int    LOADER_TIMEOUT         = 30000;
	public static final int    MODE_IDLE              = 1;
	public static final int    MODE_SCAN              = 2;
	public static final int    MODE_NORMAL            = 3;
	public static final int    MODE_ECONOMIC          = 4;
	public static final int    MODE_FILE              = 10;
	public static final int    ERROR_CODE_JNI_NOT_LOADED = 101;
	public static final int    ERROR_CODE_NO_LOCATION    = 102;
	public static final int    ERROR_CODE_PARSE_ERROR    = 103;

	// Measure and sensor threads
	private MeasureThread mMeasureThread = null;
	private SensorThread  mSensorThread  = null;
	
	// Application context
	private Context       mContext       = null;
	
	// Navigation data
	private Location      mLocation      = null;
	
	// Control members
	private boolean mStopFlag            = false; // Thread stop flag
	private int     mMode                = MODE_IDLE;
	private int     mTimeout             = 1000;         // main cycle timeout (msec)
	private int     mPacketNumber        = 0;            // Current packet number
	private int     mTotalMessages       = 0;            // Total number of sent messages for current SetMode
	private long    mScanTime            = 0L;
	private long    mSensorTime          = 0L;
	private long    mFromTime            = 0L;           // From time of current setMode call
	private long    mActivePhaseTime     = 0L;           // Time when active phase started (MODE_ECONOMIC)
	private boolean mPdrEnabled          = false;        // PDR status
	
	// Last state of a device being navigated
	private DeviceInfo mDeviceInfo       = new DeviceInfo();
	
	// Navigation file and its stream
	private FileInputStream mNavigationFileStream = null;
	private String mNavigationFile       = "";
	
	// Last error message
	private String mError                = "";
	
	// Paths to log file and track file
	private String mLogFile              = "";
	private String mTrackFile            = "";
	
	// Some members for efficient XML processing
	private DocumentBuilderFactory mFactory = null;
	private DocumentBuilder        mBuilder = null;
	
	/**
	 * <b><i>Constructor.</i></b>
	 *
	 * @param context application context.
	 */
	public NavigationThread(Context context) 
	{
		mContext = context;
		
		Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));

		mMeasureThread = new MeasureThread(mContext);
		mSensorThread = new SensorThread(mContext);
		
		synchronized (ObtebexSDK.class) {
			NavigationHelper.onStart();
		}
		super.start();
	}
	
	/**
	 * Terminate navigation thread and its measure and sensor threads.
	 * 
	 * This method is not blocking and can be used within application UI thread.
	 */
	public void terminate()
	{
		synchronized (ObtebexSDK.class) {
			mStopFlag = true;
			mMeasureThread.terminate();
			mSensorThread.terminate();
		}
	}
	
	/**
	 * Set the operating mode of navigation thread.
	 *
	 * @param mode operation mode.
	 */
	public void setMode(int mode)
	{
		String modeStr = null;

		boolean bluetoothScanEnabled = false;   // Bluetooth scan enabled flag
		boolean wifiScanEnabled = false; // WiFi scan enabled flag

		boolean sensorsEnabled = false;
		boolean gpsEnabled = false;

		int timeout = 1000; // in msec

		synchronized (ObtebexSDK.class) {
			long currentTime = ObtebexSDK.currentTimeMillis();
			switch (mode) {
				case MODE_IDLE:
					modeStr = "IDLE";
					timeout = 1000;
					break;
				case MODE_FILE:
					modeStr = "FILE";
					timeout = 100;
					break;
				case MODE_SCAN:
					modeStr = "SCAN";
					wifiScanEnabled = ObtebexSDK.getParameter(mContext, "scan__wifi_scan_enabled", true);
					bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "scan__bluetooth_scan_enabled", true);
					sensorsEnabled = ObtebexSDK.getParameter(mContext, "scan__sensors_enabled", true);
					gpsEnabled = ObtebexSDK.getParameter(mContext, "scan__gps_enabled", true);
					timeout = 100;
					break;
				case MODE_NORMAL:
					modeStr = "NORMAL";
					wifiScanEnabled = ObtebexSDK.getParameter(mContext, "normal__wifi_scan_enabled", true);
					bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "normal__bluetooth_scan_enabled", true);
					sensorsEnabled = ObtebexSDK.getParameter(mContext, "normal__sensors_enabled", true);
					gpsEnabled = ObtebexSDK.getParameter(mContext, "normal__gps_enabled", true);
					timeout = 100;
					break;
				case MODE_ECONOMIC:
					modeStr = "ECONOMIC";
					timeout = 1000;
					break;
			}

			Logger.d(TAG, 2, "Set mode " + modeStr);
			mMode = mode;
			mTimeout = timeout;
			mFromTime = currentTime;
			mScanTime = currentTime;
			mSensorTime = currentTime;

			mTotalMessages = 0;
			mActivePhaseTime = 0L;
			mDeviceInfo = new DeviceInfo();
		}
		
		mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
		mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
		mMeasureThread.setGpsScanEnabled(gpsEnabled);
		mSensorThread.setSensorsEnabled(sensorsEnabled);
	}

	/**
	 * Get the current operating mode of navigation thread.
	 *
     * @return current navigation mode ("MODE_XXX")
     */
	public int getMode()
	{
		synchronized (ObtebexSDK.class) {
			return mMode;
		}
	}

	/**
	 * This method loads the location, parses configuration files and
	 * creates new navigation client with given archive.
	 *
     * @param filename archive file.
	 * @return <i>true</i> on successful load and <i>false</i> otherwise.
	 */
	public boolean loadLocation(String filename)
	{
		synchronized (ObtebexSDK.class) {
			Logger.d(TAG, 2, "Loading location file: " + filename);
			mError       = null;
			mFromTime    = ObtebexSDK.currentTimeMillis();
			mTotalMessages = 0;
			
			if (filename == null || filename.length() == 0) {
				mLocation = null;
				ObtebexSDK.setParameter(mContext, "location_id", 0);
				ObtebexSDK.setParameter(mContext, "location_name", null);
				ObtebexSDK.setParameter(mContext, "location_file", null);
				NavigationHelper.onLocationChanged();
				return true;
			}
			
			Location location = new Location();
			location.archiveFile = new String(filename);
			
			// Reading 'config.xml'
			byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
			if (configData == null || configData.length == 0) {
				mError = "Invalid or corrupted location file (unable to read 'config.xml')!";
				Logger.d(TAG, 1, mError);
				return false;
			}
			
			if (!Parser.parseConfigXml(configData, location)) {
				mError = "Invalid or corrupted 'config.xml'!";
				Logger.d(TAG, 1, mError);
				return false;
			}
			
			mLocation = location;
			ObtebexSDK.setParameter(mContext, "location_id", mLocation.id);
			ObtebexSDK.setParameter(mContext, "location_name", mLocation.name);
			ObtebexSDK.setParameter(mContext, "location_file", filename);
			NavigationHelper.onLocationChanged();
			
			// Reading 'beacons.xml'
			byte[] beaconsData = NativeUtils.jniZipReadFile(filename,"beacons.xml");
			if (beaconsData != null && beaconsData.length > 0) {
				Parser.parseBeaconsXml(beaconsData, location);
			}

			// Reading 'measure.xml'
			byte[] measureData = NativeUtils.jniZipReadFile(filename,"measure.xml");
			if (measureData != null && measureData.length > 0) {
				Parser.parseMeasureXml(measureData, location);
			}
			
			// Reading 'venues.xml'
			byte[] venuesData = NativeUtils.jniZipReadFile(filename,"venues.xml");
			if (venuesData != null && venuesData.length > 0) {
				Parser.parseVenuesXml(venuesData, location);
			}
			
			// Reading 'zones.xml'
			byte[] zonesData = NativeUtils.jniZipReadFile(filename,"zones.xml");
			if (zonesData != null && zonesData.length > 0) {
				Parser.parseZonesXml(zonesData, location);
			}
			
			// Reading 'version.txt'
			byte[] versionData = NativeUtils.jniZipReadFile(filename,"version.txt");
			if (versionData != null && versionData.length > 0) {
				Parser.parseVersion(versionData, location);
			}
			
			// Loading Archive
			int error = NativeUtils.jniLoadArchive(filename, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel());
			if (error != 0) {
				mError = "Invalid or corrupted location file (unable to create navigation client)!";
				Logger.d(TAG, 1, mError);
				mLocation = null;
				ObtebexSDK.setParameter(mContext, "location_id", 0);
				ObtebexSDK.setParameter(mContext, "location_name", null);
				ObtebexSDK.setParameter(mContext, "location_file", null);
				NavigationHelper.onLocationChanged();
				return false;
			}
			
			String defaultTag = getGraphTag();
			String[] tags = getGraphTags();
			
			for (int i = 0; tags != null && i < tags.length; i++)
				Logger.d(TAG, 2, "Adding graph: " + tags[i] + ": " + getGraphDescription(tags[i]));
			Logger.d(TAG, 2, "Current graph: " + defaultTag);
			return true;
		}
	}
	
	/**
	 * This method loads only 'measure.xml' for current location.
	 *
	 * @return <i>true</i> on success and <i>false</i> otherwise.
	 */
	public boolean loadMeasurements()
	{
		synchronized (ObtebexSDK.class) {
			if (mLocation == null) return false;
			
			byte[] measureData = NativeUtils.jniZipReadFile(mLocation.archiveFile,"measure.xml");
			if (measureData != null && measureData.length > 0) {
				return Parser.parseMeasureXml(measureData, mLocation);
			}
			return false;
		}
	}
	
	/**
	 * This method lookups location archive file and reads only information
	 * about location (id, name, version, number of sublocations, etc.)
	 *
     * @param filename archive file.
	 * @return <i>Location</i> object.
	 */
	public Location lookupLocation(String filename)
	{
		if (filename == null || filename.length() == 0)
			return null;
		
		Logger.d(TAG, 2, "Lookup location file: " + filename);
		Location location = new Location();
		location.archiveFile = new String(filename);
		
		// Reading 'config.xml'
		byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
		if (configData == null || configData.length == 0) {
			return null;
		}
		if (!Parser.parseConfigXml(configData, location))
			return null;
		
		// Reading 'beacons.xml'
		byte[] beaconsData = NativeUtils.jniZipReadFile(filename,"beacons.xml");
		if (beaconsData != null && beaconsData.length > 0) {
			Parser.parseBeaconsXml(beaconsData, location);
		}
		
		// Reading 'measure.xml'
		byte[] measureData = NativeUtils.jniZipReadFile(filename,"measure.xml");
		if (measureData != null && measureData.length > 0) {
			Parser.parseMeasureXml(measureData, location);
		}
		
		// Reading 'version.txt'
		byte[] versionData = NativeUtils.jniZipReadFile(filename,"version.txt");
		if (versionData != null && versionData.length > 0) {
			Parser.parseVersion(versionData, location);
		}
		
		return location;
	}
	
	/**
	 * This method removes current location.
	 */
	public void cancelLocation()
	{
		synchronized (ObtebexSDK.class) {
			mLocation = null;
			ObtebexSDK.setParameter(mContext, "location_id", 0);
			ObtebexSDK.setParameter(mContext, "location_name", null);
			ObtebexSDK.setParameter(mContext, "location_file", null);
			NavigationHelper.onLocationChanged();
		}
	}
	
	/**
	 * This method allows to check if current location is set.
	 *
	 * @return <i>true</i> if current location is set, and <i>false</i> otherwise.
	 */
	public boolean hasLocation()
	{
		synchronized (ObtebexSDK.class) {
			return mLocation != null;
		}
	}
	
	/**
	 * This method returns current location.
	 *
	 * @return current location.
	 */
	public Location getLocation()
	{
		synchronized (ObtebexSDK.class) {
			return mLocation;
		}
	}
	
	/**
	 * This method returns current location id.
	 *
	 * @return current location id.
	 */
	public int getLocationId()
	{
		synchronized (ObtebexSDK.class) {
			return (mLocation!=null)?mLocation.id:0;
		}
	}
	
	/**
	 * This method returns current location name.
	 *
	 * @return current location name.
	 */
	public String getLocationName()
	{
		synchronized (ObtebexSDK.class) {
			return (mLocation!=null)?mLocation.name:null;
		}
	}
	
	/**
	 * This method returns current location version.
	 *
	 * @return current location version.
	 */
	public int getLocationVersion()
	{
		synchronized (ObtebexSDK.class) {
			return (mLocation!=null)?mLocation.version:0;
		}
	}

	/**
	 * This method returns current location path.
	 *
	 * @return current location path.
	 */
	public String getLocationFile()
	{
		synchronized (ObtebexSDK.class) {
			return (mLocation!=null)?mLocation.archiveFile:null;
		}
	}
	
	/**
	 * This method sets the log file to be used for messages log.
	 *
     * @param filename log file.
     */
	public void setLogFile(String filename)
	{
		synchronized (ObtebexSDK.class) {
			Logger.d(TAG, 2, "Set log file: " + filename);
			mLogFile = filename;
		}
	}
	
	/**
	 * This method returns current log file.
	 *
	 * @return current log file.
	 */
	public String getLogFile()
	{
		synchronized (ObtebexSDK.class) {
			return mLogFile;
		}
	}
	
	/**
	 * This method sets the track file to be used for tracking log.
	 *
     * @param logTrack log track.
     */
	public void setTrackFile(String logTrack)
	{
		synchronized (ObtebexSDK.class) {
			Logger.d(TAG, 2, "Set track file: " + logTrack);
			mTrackFile = logTrack;
		}
	}
	
	/**
	 * returns current track file.
	 *
	 * @return current track file.
	 */
	public String getTrackFile()
	{
		synchronized (ObtebexSDK.class) {
			return mTrackFile;
		}
	}
	
	/**
	 * sets the file to be used in navigation (MODE_FILE).
	 *
	 * @param file navigation file.
	 */
	public void setNavigationFile(String file)
	{
		synchronized (ObtebexSDK.class) {
			if (mMode == MODE_FILE) {
				Logger.d(TAG, 1, "Unable to set navigation file! Current file is not finished!");
				return;
			}
			Logger.d(TAG, 2, "Set navigation file: " + file);
			mNavigationFile = file;
		}
	}
	
	/**
	 * returns current navigation file.
	 *
	 * @return current navigation file.
	 */
	public String getNavigationFile()
	{
		synchronized (ObtebexSDK.class) {
			return mNavigationFile;
		}
	}
	
	/**
	 * This method enabling PDR mode.
	 *
	 * @param subLoc sub-location id.
	 * @param x x coordinate.
	 * @param y y coordinate.
	 */
	public void setPdrEnabled(int subLoc, float x, float y)
	{
		synchronized (ObtebexSDK.class) {
			mPdrEnabled = true;
			Logger.d(TAG, 2, "Set PDR enabled: [" + subLoc + ", " + x + ", " + y + "]");
			NativeUtils.jniNavigateEnablePdr(subLoc, x, y);
		}
	}
	
	/**
	 * This method disables PDR mode.
	 */
	public void setPdrDisabled()
	{
		synchronized (ObtebexSDK.class) {
			mPdrEnabled = false;
			Logger.d(TAG, 2, "Set PDR disabled");
			NativeUtils.jniNavigateDisablePdr();
		}
	}
	
	/**
	 * This method sets the tag (layer) as a default walking graph.
	 *
     * @param tag graph tag.
     */
	public void setGraphTag(String tag)
	{
		synchronized (ObtebexSDK.class) {
			NativeUtils.jniSetGraphTag(tag);
		}
	}
	
	/**
	 * This method returns current walking graph tag (layer).
	 *
	 * @return current walking graph tag.
	 */
	public String getGraphTag()
	{
		synchronized (ObtebexSDK.class) {
			return NativeUtils.jniGetGraphTag();
		}
	}
	
	/**
	 * This method returns text description of graph tag (layer).
	 *
     * @param tag graph tag.
     * @return text description of graph tag.
	 */
	public String getGraphDescription(String tag)
	{
		synchronized (ObtebexSDK.class) {
			return NativeUtils.jniGetGraphDescription(tag);
		}
	}
	
	/**
	 * This method returns a list of graph tags (layers) associated with current location.
	 *
	 * @return list of graph tags associated with current location.
	 */
	public String[] getGraphTags()
	{
		synchronized (ObtebexSDK.class) {
			return NativeUtils.jniGetGraphTags();
		}
	}
	
	/**
	 * This method adds target to the end of targets queue.
	 *
	 * @param P target to be added.
	 */
	public void addTarget(LocationPoint P)
	{
		synchronized (ObtebexSDK.class) {
			NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
		}
	}
	
	/**
	 * This method sets target by cancelling all previous targets and adding target.
	 *
     * @param P target to be set.
     */
	public void setTarget(LocationPoint P)
	{
		synchronized (ObtebexSDK.class) {
			NativeUtils.jniCancelTargets();
			NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
		}
	}
	
	/**
	 * This method cancels all targets.
	 */
	public void cancelTargets()
	{
		synchronized (ObtebexSDK.class) {
			NativeUtils.jniCancelTargets();
		}
	}

	/**
	 * This method is meant to find routes from specified starting point to all points
	 * in set {'dst'}; it currently always returns null.
	 *
     * @param src start point
     * @param dst list of finish points
	 * @return null
	 */
	public List<RoutePath> makeRoutes(LocationPoint src, List<LocationPoint> dst)
	{
		if (mLocation == null) return null;
		
		return null;
	}
	
	/**
	 * This method finds shortest route (using current graph tag) between points and returns it.
	 *
     * @param P start point
     * @param Q finish point
	 * @return found route
	 */
	public RoutePath makeRoute(LocationPoint P, LocationPoint Q)
	{
		return makeRoute(P, Q, getGraphTag());
	}
	
	/**
	 * This method finds shortest route (with given graph tag) between points and returns it.
	 *
     * @return found route
     * @param P start point
     * @param Q finish point
     * @param graphTag graph tag
	 */
	public RoutePath makeRoute(LocationPoint P, LocationPoint Q, String graphTag)
	{
		if (mLocation == null) return null;
		
		String pathStr=NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y, graphTag);
		if (pathStr==null || pathStr.length()==0) return null;

		Logger.d(TAG, 2, "MakeRoute: "+pathStr);
		
		RoutePath path = new RoutePath();
		
		try {
			Document doc;
			synchronized (ObtebexSDK.class) {
				if (mFactory == null) {
					mFactory = DocumentBuilderFactory.newInstance();
					if (mFactory == null) return null;
				}
				
				if (mBuilder == null) {
					mBuilder = mFactory.newDocumentBuilder();
					if (mBuilder == null) return null;
				}
				
				InputStream inStream = new ByteArrayInputStream(pathStr.getBytes("UTF-8"));
				doc = mBuilder.parse(inStream);
			}
			Element rootElem = doc.getDocumentElement();
			if (!rootElem.getTagName().equals("path")) {
				throw new AndroidException("Invalid tag name!");
			}
			path.length = Float.parseFloat(rootElem.getAttribute("length"));
			NodeList pointNodes = rootElem.getElementsByTagName("point");
			NodeList eventNodes = rootElem.getElementsByTagName("event");
			
			for (int i=0;i<pointNodes.getLength();i++) {
				Element pointElement = (Element)pointNodes.item(i);
				LocationPoint v = new LocationPoint();
				v.subLocation = Integer.parseInt(pointElement.getAttribute("sublocation"));
				v.x = Float.parseFloat(pointElement.getAttribute("x"));
				v.y = Float.parseFloat(pointElement.getAttribute("y"));
				path.points.add(v);
			}
			
			for (int i=0;i<eventNodes.getLength();i++) {
				Element eventElement = (Element)eventNodes.item(i);
				RoutePath.Event event = new RoutePath.Event();
				String eType = eventElement.getAttribute("type");
				if (eType.equals("TurnLeft")) {
					event.type = RoutePath.Event.TURN_LEFT;
				} else if (eType.equals("TurnRight")) {
					event.type = RoutePath.Event.TURN_RIGHT;
				} else if (eType.equals("Transition")) {
					event.type = RoutePath.Event.TRANSITION;
				} else {
					throw new AndroidException("Invalid event type!");
				}
				event.value = Integer.parseInt(eventElement.getAttribute("value"));
				event.distance = Float.parseFloat(eventElement.getAttribute("distance"));
				path.events.add(event);
			}
			return path;
		} catch (Throwable e) {
			Logger.d(TAG, 1, Log.getStackTraceString(e));
			Logger.d(TAG, 1, pathStr);
			return null;
		}
	}
	
	/*
	 * Returns list of Zones containing specified location point
	 * 
	 * @param P Location point to check
	 * @return List of found zones
	 */
	public List<Zone> getZones(LocationPoint P)
	{
		List<Zone> zones = new ArrayList<Zone>();
		if (mLocation == null) return zones;
		
		SubLocation subLocation = mLocation.getSubLocation(P.subLocation);
		if (subLocation == null) return zones;
		
		for (int i = 0; i < subLocation.zones.size(); i++) {
			Zone Z = subLocation.zones.get(i);
			if (Z.contains(P)) {
				zones.add(new Zone(Z));
			}
		}
		
		return zones;
	}
	
	/**
	 * This method returns current device info of a device being navigated.
	 *
	 * @return current device info of a device being navigated.
	 */
	public DeviceInfo getDeviceInfo()
	{
		synchronized (ObtebexSDK.class) {
			return mDeviceInfo;
		}
	}
	
	/**
	 * This method returns error code of navigation thread.
	 *
	 * @return navigation error code.
	 */
	public int getErrorCode()
	{
		synchronized (ObtebexSDK.class) {
			return mDeviceInfo.errorCode;
		}
	}
	
	/**
	 * This method returns last error message.
	 *
	 * @return last error message.
	 */
	public String getLastError()
	{
		synchronized (ObtebexSDK.class) {
			return mError;
		}
	}
	
	/**
	 * This method returns total scanning and navigation time of current setMode() call.
	 *
	 * @return total scanning and navigation time of current setMode() call.
	 */
	public int getTotalTime()
	{
		synchronized (ObtebexSDK.class) {
			return (int)((ObtebexSDK.currentTimeMillis() - mFromTime) / 1000);
		}
	}
	
	/**
	 * This method returns total number of messages sent for current setMode() call.
	 *
	 * @return total number of messages sent for current setMode() call.
	 */
	public int getTotalMessages()
	{
		synchronized (ObtebexSDK.class) {
			return mTotalMessages;
		}
	}
	
	/**
	 * This method returns WiFi status.
	 *
	 * @return <i>true</i> if WiFi is enabled and <i>false</i> otherwise.
	 */
	public boolean isWifiEnabled()
	{
		return mMeasureThread.isWifiEnabled();
	}
	
	/**
	 * This method checks if Bluetooth is enabled.
	 *
	 * @return <i>true</i> if Bluetooth is enabled and <i>false</i> otherwise.
	 */
	public boolean isBluetoothEnabled()
	{
		return mMeasureThread.isBluetoothEnabled();
	}
	
	/**
	 * This method checks if Mobile network is enabled.
	 *
	 * @return <i>true</i> if Mobile network is enabled and <i>false</i> otherwise.
	 */
	public boolean isMobileNetworkEnabled()
	{
		return mMeasureThread.isMobileNetworkEnabled();
	}

	/**
	 * This method checks if GPS is enabled.
	 *
	 * @return <i>true</i> if GPS is enabled and <i>false</i> otherwise.
	 */
	public boolean isGpsProviderEnabled()
	{
		return mMeasureThread.isGpsProviderEnabled();
	}

	/**
	 * This method enables/disables Bluetooth module.
	 *
     * @param enable
     */
	public void setBluetoothEnabled(boolean enable)
	{
		mMeasureThread.setBluetoothEnabled(enable);
	}
	
	/**
	 * This method enables/disables BLE scanning.
	 *
     * @param enable
     */
	public void setBluetoothScanEnabled(boolean enable)
	{
		mMeasureThread.setBluetoothScanEnabled(enable);
	}

	/**
	 * This method enables/disables WiFi module.
	 *
     * @param enable
     */
	public void setWifiEnabled(boolean enable)
	{
		mMeasureThread.setWifiEnabled(enable);
	}
	
	/**
	 * This method enables/disables WiFi scanning.
	 *
     * @param enable
     */
	public void setWifiScanEnabled(boolean enable)
	{
		mMeasureThread.setWifiScanEnabled(enable);
	}
	
	/**
	 * This method enables/disables GPS scanning.
	 *
     * @param enable
     */
	public void setGpsScanEnabled(boolean enable)
	{
		mMeasureThread.setGpsScanEnabled(enable);
	}
	
	/**
	 * This method enables/disables accelerator and magnetometer sensors.
	 *
     * @param enable
     */
	public void setSensorsEnabled(boolean enable)
	{
		mSensorThread.setSensorsEnabled(enable);
	}
	
	/**
	 * This method returns WiFi, Beacon and GPS scanning results since specified time.
	 *
     * @param stayTime time (msec) since which scanning results are returned.
     * @return list of scanning results.
	 */
	public List<WScanResult> getScanResults(long stayTime)
	{
		return mMeasureThread.getScanResults(stayTime);
	}
	
	/**
	 * This method hands a Bluetooth LE scan result (e.g. from BLEBroadcastReceiver) to the measurer.
	 */
	public void provideBluetoothMeasurement(String name, String address, int rssi, byte[] scanRecord)
	{
		mMeasureThread.provideBluetoothMeasurement(name, address, rssi, scanRecord);
	}
	
	/**
	 * This method returns accelerometer and magnetometer sensor results since specified time.
	 *
     * @param stayTime time (msec) since which sensor results are returned.
	 * @return List of sensor results.
	 */
	public List<SensorResult> getSensorResults(long stayTime)
	{
		return mSensorThread.getSensorResults(stayTime);
	}
	
	/**
	 * This method returns WiFi/Beacon/GPS scanning results number.
	 *
     * @return WiFi/Beacon/GPS scanning results number.
     */
	public int getScanResultsNumber()
	{
		return mMeasureThread.getScanResultsNumber();
	}
	
	/**
	 * This method returns accelerometer and magnetometer sensor results number.
	 *
     * @return Accelerometer and magnetometer sensor results number.
     */
	public int getSensorResultsNumber()
	{
		return mSensorThread.getSensorResultsNumber();
	}
	
	/**
	 * This method returns latest accelerometer vector.
	 *
	 * @return Latest accelerometer vector.
	 */
	public float[] getAccelVector()
	{
		return mSensorThread.getAccelVector();
	}
	
	/**
	 * This method returns latest magnetic field vector.
	 *
	 * @return latest magnetic field vector.
	 */
	public float[] getMagnetVector()
	{
		return mSensorThread.getMagnetVector();
	}
	
	/**
	 * This method returns latest gyroscope vector.
	 *
	 * @return latest gyroscope vector.
	 */
	public float[] getGyroVector()
	{
		return mSensorThread.getGyroVector();
	}
	
	/**
	 * This method returns latest orientation vector.
	 *
	 * @return latest orientation vector.
	 */
	public float[] getOrientVector()
	{
		return mSensorThread.getOrientVector();
	}
	
	/*
	 * MeasureThread.getRecentSignals() wrapper function
	 */
	public Map<String, String> getRecentSignals()
	{
		synchronized (ObtebexSDK.class) {
			return mMeasureThread.getRecentSignals();
		}
	}
	
	/*
	 * MeasureThread.getRecentSignals(int) wrapper function
	 */
	public Map<String, String> getRecentSignals(int stayTime)
	{
		synchronized (ObtebexSDK.class) {
			return mMeasureThread.getRecentSignals(stayTime);
		}
	}
	
	/**
	 * This method returns XML-formatted message describing the current state for the navigation library.
	 *
	 * @param timeNow current time.
	 * @param packetNumber packet number.
     * @param scanResults list of scanning results.
     * @param sensorResults list of sensor results
     * @param checkPoint check point (may be null).
     * @return XML-formatted message.
	 */
	public String buildMessage(long timeNow, int packetNumber,
			List<WScanResult> scanResults, List<SensorResult> sensorResults,
			String checkPoint)
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");;
		builder.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));
		
		String currentLocation = "";
		Location location = getLocation();
		if (location != null) {
			currentLocation = String.format(Locale.ENGLISH, "%d:%d", location.id, location.version);
			if (location.modified) {
				currentLocation += "+";
			}
		}
		
		String checkPointStr = (checkPoint==null)?"":"checkPoint=\""+checkPoint+"\"";
		
		long serverTimeOffset = ObtebexSDK.getTimeOffset();
		long serverTime = (serverTimeOffset == Long.MAX_VALUE) ? 0L : (timeNow + serverTimeOffset);
		
		builder.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
					Parser.escapeXml(ObtebexSDK.getDeviceModel()),
					ObtebexSDK.getDeviceId(),
					"e44e2c64",
					ObtebexSDK.getBatteryLevel(),
					currentLocation,
					checkPointStr,
					ObtebexSDK.timeToString(timeNow),
					(serverTime == 0L) ? "" : ObtebexSDK.timeToString(serverTime)));
		builder.append(String.format(Locale.ENGLISH, "  <entries>\n"));
		
		if (scanResults != null) {
			for (int i = 0; i < scanResults.size(); i++) {
				WScanResult result = scanResults.get(i);
				if (result.time <= timeNow) {
					switch (result.type) {
						case WScanResult.TYPE_WIFI:
							builder.append(String.format(Locale.ENGLISH, "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
								result.BSSID, result.level, result.frequency, timeNow - result.time));
							break;
						case WScanResult.TYPE_BLE:
							builder.append(String.format(Locale.ENGLISH, "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
								result.BSSID, result.level, timeNow - result.time));	
							break;
						case WScanResult.TYPE_BEACON:
							builder.append(String.format(Locale.ENGLISH, "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
								result.BSSID, result.level, result.power, result.battery, result.distance, timeNow - result.time));
				            break;
						default:
						    break;
					}
				}
			}
		}
		
		builder.append(String.format(Locale.ENGLISH, "  </entries>\n"));
		builder.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
		
		if (sensorResults != null) {
			for (int i = 0; i < sensorResults.size(); i++) {
				SensorResult result = sensorResults.get(i);
				if (result.time <= timeNow) {
					String sensorType = "";
					switch (result.type) {
						case SensorResult.TYPE_ACCELEROMETER: sensorType = "ACCELEROMETER"; break;
						case SensorResult.TYPE_MAGNETOMETER:  sensorType = "MAGNETOMETER";  break;
						case SensorResult.TYPE_GYROSCOPE:     sensorType = "GYROSCOPE";     break;
						case SensorResult.TYPE_ORIENTATION:   sensorType = "ORIENTATION";   break;
					}
					builder.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
							sensorType, 
							result.values[0], result.values[1], result.values[2], result.values[3],
							timeNow - result.time));
				}
			}
		}
		
		builder.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
		builder.append("</message>\n");
		return builder.toString();
	}
	
	/**
	 * This method parses the navigation library's XML-message and updates devices information.
	 *
     * @param message XML-message.
     * @return <i>true</i> on success and <i>false</i> otherwise.
     */
	public boolean parseMessage(String message)
	{
		try {
			Document doc;
			synchronized (ObtebexSDK.class) {
				if (mFactory == null) {
					mFactory = DocumentBuilderFactory.newInstance();
					if (mFactory == null) return false;
				}
				
				if (mBuilder == null) {
					mBuilder = mFactory.newDocumentBuilder();
					if (mBuilder == null) return false;
				}
				
				InputStream inStream = new ByteArrayInputStream(message.getBytes("UTF-8"));
				doc = mBuilder.parse(inStream);
			}
			Element rootElem = doc.getDocumentElement();
			
			NodeList deviceNodes = rootElem.getElementsByTagName("device");
			for (int i = 0; i < deviceNodes.getLength(); i++) {
				if (deviceNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				Element deviceElement = (Element)deviceNodes.item(i);
				String deviceId = deviceElement.getAttribute("id");
				int location = 0;
				int subLocation = 0;
				float x = 0, y = 0, r = 0, azimuth = 0;
				float stepLength = 0;
				int stepCount = 0;
				int errorCode = 0;
				String postMessage = "";
				List<RoutePath> paths = null;
				List<Zone> zones = null;
				
				NodeList subNodes = deviceElement.getChildNodes();
				for (int k = 0; k < subNodes.getLength(); k++) {
					if (subNodes.item(k).getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element subNode = (Element)subNodes.item(k);
					if (subNode.getNodeName().equals("errorCode")) {
						try { errorCode = Integer.parseInt(subNode.getAttribute("value")); } catch (Throwable e) {}
					}
					else if (subNode.getNodeName().equals("coordinates")) {
						try { location = Integer.parseInt(subNode.getAttribute("location")); } catch (Throwable e) {}
						try { subLocation = Integer.parseInt(subNode.getAttribute("sublocation")); } catch (Throwable e) {}
						try { x = Float.parseFloat(subNode.getAttribute("x")); } catch (Throwable e) {}
						try { y = Float.parseFloat(subNode.getAttribute("y")); } catch (Throwable e) {}
						try { r = Float.parseFloat(subNode.getAttribute("r")); } catch (Throwable e) {}
					}
					else if (subNode.getNodeName().equals("orientation")) {
						try { azimuth = Float.parseFloat(subNode.getAttribute("azimuth")); } catch (Throwable e) {}
					}
					else if (subNode.getNodeName().equals("step")) {
						try { stepCount = Integer.parseInt(subNode.getAttribute("count")); } catch (Throwable e) {}
						try { stepLength = Float.parseFloat(subNode.getAttribute("length")); } catch (Throwable e) {}
					}
					else if (subNode.getNodeName().equals("path")) {
						RoutePath path = new RoutePath();
						
						try {
							NodeList pointNodes = subNode.getElementsByTagName("point");
							NodeList eventNodes = subNode.getElementsByTagName("event");
							path.length = Float.parseFloat(subNode.getAttribute("length"));
							for (int q = 0; q < pointNodes.getLength(); q++) {
								LocationPoint P = new LocationPoint();
								Element pointElement = (Element)pointNodes.item(q);
								P.subLocation = Integer.parseInt(pointElement.getAttribute("sublocation"));
								P.x = Float.parseFloat(pointElement.getAttribute("x"));
								P.y = Float.parseFloat(pointElement.getAttribute("y"));
								path.points.add(P);
							}
							
							for (int q = 0; q < eventNodes.getLength(); q++) {
								Element eventElement = (Element)eventNodes.item(q);
								RoutePath.Event event = new RoutePath.Event();
								String eType = eventElement.getAttribute("type");
								if (eType.equals("TurnLeft")) {
									event.type = RoutePath.Event.TURN_LEFT;
								} else if (eType.equals("TurnRight")) {
									event.type = RoutePath.Event.TURN_RIGHT;
								} else if (eType.equals("Transition")) {
									event.type = RoutePath.Event.TRANSITION;
								} else {
									throw new AndroidException("Invalid event type!");
								}
								event.value = Integer.parseInt(eventElement.getAttribute("value"));
								event.distance = Float.parseFloat(eventElement.getAttribute("distance"));
								path.events.add(event);
							}
						}
						catch (Throwable pathError) {
							Logger.d(TAG, 1, "Invalid route path");
							Logger.d(TAG, 1, message);
							path = null;
						}
						
						if (paths == null) paths = new ArrayList<RoutePath>();
						paths.add(path);
					}
					else if (subNode.getNodeName().equals("zone")) {
						try {
							int zoneId = Integer.parseInt(subNode.getAttribute("id"));
							if (zoneId > 0) {
								Zone Z = mLocation.getZone(zoneId);
								if (Z != null) {
									if (zones == null) zones = new ArrayList<Zone>();
									zones.add(Z);
								}
							}
						}
						catch (Throwable zoneError) {
							Logger.d(TAG, 1, "Invalid zone");
							Logger.d(TAG, 1, message);
						}
					}
					else if (subNode.getNodeName().equals("post")) {
						NodeList subSubNodes = subNode.getChildNodes();
						for (int q = 0; q < subSubNodes.getLength(); q++) {
							Node cDataNode = subSubNodes.item(q);
							if (cDataNode.getNodeType() == Node.CDATA_SECTION_NODE) {
								postMessage = cDataNode.getNodeValue();
							}
						}
					}
				}
				
				if (deviceId == null || deviceId.length() == 0) {
					deviceId = "00:00:00:00:00:00";
				}

				if (deviceId.length() > 0) {
					updateDevice(deviceId, location, subLocation, x, y, r, azimuth, stepLength, stepCount, postMessage, paths, zones, errorCode);
				}
			}
			return true;
		} catch (Throwable e) {
			Logger.d(TAG, 1, Log.getStackTraceString(e));
			Logger.d(TAG, 1, message);
			return false;
		}
	}

	/**
	 * This method returns string-permission (b/w/g/m) based on current state.
	 *
     * @return String-permission (b/w/g/m) based on current state.
     */
	public String getPermissions()
	{
		String permissions = "";
		
		if (isBluetoothEnabled())      permissions += "b";
		if (isWifiEnabled())           permissions += "w";
		if (isMobileNetworkEnabled())  permissions += "m";
		if (isGpsProviderEnabled())    permissions += "g";
		return permissions;
	}
	
	/*
	 * This method reads next message from the specified file.
	 * Messages are separated by an empty line.
	 * @param file the file
	 * @return next message or null if end of file is reached
	 */
	private String readNextMessage(FileInputStream file)
	{
		if (file == null) return null;
		try {
			StringBuilder chunk = new StringBuilder();
			
			char prevChar = 0;
			while (true) {
				int ch;
				
				// Read next character from file or exit on EOF
				if ((ch = file.read()) < 0) {
					if (chunk.toString().trim().length() == 0)
						return null;
					break;
				} else if ((char)ch == '\n' && prevChar == '\n') {
					break;
				} else {
					chunk.append((char)ch);
					prevChar = (char)ch;
				}
			}
			
			return chunk.toString();
		} catch (Throwable e) {
			Logger.d(TAG, 1, Log.getStackTraceString(e));
			Logger.d(TAG, 1, "Unable to read log file!");
			return null;
		}
	}

	/*
	 * This method send message to Navigation library
	 * @param message XML message to be sent
	 * @return true if message was successfully send or false otherwise
	 */
	private boolean navigate(String message)
	{
		if (mLocation == null) {
			Logger.d(TAG, 1, "Error: location is not specified!");
			return false;
		}
		
		ObtebexSDK.logMessage(mLogFile, message + "\n\n", true);
		String response = NativeUtils.jniNavigate(message);
		Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", response));
		if (!parseMessage(response)) {
			Logger.d(TAG, 1, "Error: parsing XML!");
			return false;
		}
		return true;
	}
	
	/*
	 * This method updates information about the navigated device
	 * @param id ID of the device
	 * @param location ID of the location
	 * @param subLocation ID of the sublocation
	 * @param x X coordinate of the device on given sublocation
	 * @param y Y coordinate of the device on given sublocation
	 * @param r Coordinate error radius (m)
	 * @param azimuth Device direction
	 * @param stepLength Pedestrian step length
	 * @param stepCount Pedestrian step count
	 * @param postMessage Post-message
	 * @param paths List of possible route paths
	 * @param zones List of active zones
	 * @param errorCode New error code
	 */
	private void updateDevice(String id, int location, int subLocation, float x, float y, float r,
							float azimuth, float stepLength, int stepCount, String postMessage,
							List<RoutePath> paths, List<Zone> zones, int errorCode)
	{
		synchronized (ObtebexSDK.class) {
			long currentTime = ObtebexSDK.currentTimeMillis();
			mDeviceInfo = new DeviceInfo();
			mDeviceInfo.id = id;
			mDeviceInfo.timeLabel = currentTime;
			mDeviceInfo.errorCode = errorCode;
			if (errorCode == 0) {
				mDeviceInfo.location = location;
				mDeviceInfo.subLocation = subLocation;
				mDeviceInfo.x = x;
				mDeviceInfo.y = y;
				mDeviceInfo.r = r;
				mDeviceInfo.azimuth = azimuth;
				mDeviceInfo.stepLength = stepLength;
				mDeviceInfo.stepCount = stepCount;
				mDeviceInfo.postMessage = postMessage;
				mDeviceInfo.paths = paths;
				mDeviceInfo.zones = zones;
			}
			
			if (errorCode > 0) {
				Logger.d(TAG, 3, "Device " + id + ": errorCode=" + errorCode);
			} else {
				Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]", id, location, subLocation, x, y, azimuth));
				
				String trackMessage = String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f\n",
						ObtebexSDK.timeToString(currentTime),
						location, subLocation,
						x, y,
						r, azimuth);
				
				ObtebexSDK.logMessage(mTrackFile, trackMessage, true);
				
				boolean postEnabled = ObtebexSDK.getParameter(mContext, "post_messages_enabled", false);
				long    postTimeout = ObtebexSDK.getParameter(mContext, "post_messages_timeout", 1) * 1000;
				long    postTime    = ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE");
		        if (postEnabled && (currentTime > postTime + postTimeout || postMessage.length() > 0)) {
		        	SubLocation S = (mLocation == null) ? null : mLocation.getSubLocation(subLocation);
		        	if (S != null) {
						ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");
						String message = String.format(Locale.ENGLISH, "<H u=\"%s\" a=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
									id, ObtebexSDK.getWifiAddress(), subLocation,
									x / S.width, y / S.height, ObtebexSDK.timeToString(currentTime));
						Logger.d(TAG, 2, "POST MESSAGE: " + message);
						NativeUtils.jniPostMessage(message);
		        	}
					if (postMessage.length() > 0) {
						Logger.d(TAG, 2, "POST MESSAGE: " + postMessage);
						NativeUtils.jniPostMessage(postMessage);
					}
		        }
			}
		}		
	}

	/*
	 * Closes the navigation file stream, if it is open
	 */
	private void closeNavigationFile()
	{
		if (mNavigationFileStream == null) return;
		try {
			mNavigationFileStream.close();
		} catch (Throwable e) {
			Logger.d(TAG, 1, Log.getStackTraceString(e));
		}
		mNavigationFileStream = null;
	}

	/*
	 * Navigation thread main cycle
	 */
	@Override
	public void run()
	{
		Looper.prepare();
		
		// Create 'beaconReceiver' and subscribe to broadcast messages
		BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context ctxt, Intent intent) {
				try {
					Bundle bundle = intent.getExtras();
					String uuid  = bundle.getString("beacon_uuid", "");
					int    major = bundle.getInt("beacon_major", 0);
					int    minor = bundle.getInt("beacon_minor", 0);
					float  rssi  = bundle.getFloat("beacon_rssi", 0.0f);
					float  dist  = bundle.getFloat("beacon_distance", 0.0f);
					synchronized (ObtebexSDK.class) {
						NavigationHelper.onBeaconDetected(uuid, major, minor, rssi, dist);
					}
				} catch (Throwable e) {}
			}
		};

		try {
			mContext.registerReceiver(beaconReceiver, new IntentFilter("com.obtebex.naviginesdk.BEACON_DETECTED"));
		} catch (Throwable e) {}
		
		// 'beaconMap' is cleared in IDLE, SCAN and FILE modes
		TreeMap<String,WScanResult> beaconMap = new TreeMap<String,WScanResult>();
		
		while (!mStopFlag) {
			String  navigationFile = null;
			long currentTime = ObtebexSDK.currentTimeMillis();

			// Updating current log level
			Logger.setLogLevel(ObtebexSDK.getParameter(mContext,"debug_level",0));
			
			int mode;
			synchronized (ObtebexSDK.class) {
				NavigationHelper.update();
				navigationFile   = mNavigationFile;
				mode             = mMode;
			}
			
			if (mode != MODE_FILE) closeNavigationFile();
			
			switch (mode) {
				case MODE_IDLE:
				case MODE_SCAN:
					beaconMap.clear();
					break;
				case MODE_NORMAL:
					Location location = getLocation();
					if (location == null) break;
					
					List<WScanResult> scanResultList   = mMeasureThread.getScanResults(mScanTime);
					List<SensorResult> sensorResultList = mSensorThread.getSensorResults(mSensorTime);
					String xmlMessage = buildMessage(currentTime, ++mPacketNumber, scanResultList, sensorResultList, null);
					synchronized (ObtebexSDK.class) {
						if (mMode == mode) { mSensorTime = mScanTime = currentTime + 1; mTotalMessages++; }
					}

					Logger.d(TAG, 3, "Processing XML-message:\n" + xmlMessage + "\n");
					Logger.d(TAG, 3, "Location file: " + location.archiveFile);
					navigate(xmlMessage);
					break;
				case MODE_ECONOMIC:
					boolean isNavigationEnabled = ObtebexSDK.getParameter(mContext, "economic__navigation_enabled", false);
					boolean isBluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "economic__bluetooth_scan_enabled", true);
					boolean isWifiScanEnabled = ObtebexSDK.getParameter(mContext, "economic__wifi_scan_enabled", false);
					boolean isSensorsEnabled = ObtebexSDK.getParameter(mContext, "economic__sensors_enabled", false);
					boolean isGpsEnabled = ObtebexSDK.getParameter(mContext, "economic__gps_enabled", false);
					
					long activePhaseTimeout = ObtebexSDK.getParameter(mContext, "economic__active_phase_timeout", 10) * 1000;
					long sleepPhaseTimeout = ObtebexSDK.getParameter(mContext, "economic__sleep_phase_timeout", 30) * 1000;					
					long activePhaseTime = ObtebexSDK.getTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE");

					if (mActivePhaseTime == 0) {
						if (currentTime < activePhaseTime) {
							// Do nothing...
						} else {
							Logger.d(TAG, 2, "Mode ECONOMIC: starting ACTIVE phase (" + (activePhaseTimeout / 1000) + " sec)");
							mMeasureThread.setBluetoothScanEnabled(isBluetoothScanEnabled);
							mMeasureThread.setWifiScanEnabled(isWifiScanEnabled);
							mMeasureThread.setGpsScanEnabled(isGpsEnabled);
							mSensorThread.setSensorsEnabled(isSensorsEnabled);
							mActivePhaseTime = currentTime;
						}
					} else {
						if (currentTime - mActivePhaseTime >= activePhaseTimeout) {
							Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout / 1000) + " sec)");
							mMeasureThread.setBluetoothScanEnabled(false);
							mMeasureThread.setWifiScanEnabled(false);
							mMeasureThread.setGpsScanEnabled(false);
							mSensorThread.setSensorsEnabled(false);
							ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", currentTime + sleepPhaseTimeout);
							mActivePhaseTime = 0;
						} else {
							List<WScanResult> scanResultList2   = mMeasureThread.getScanResults(mScanTime);
							List<SensorResult> sensorResultList2 = mSensorThread.getSensorResults(mSensorTime);
							synchronized (ObtebexSDK.class) {
								if (mMode == mode) mScanTime = mSensorTime = currentTime + 1;
							}
							
							location = getLocation();
							if (location != null && isNavigationEnabled) {
								String xmlMessage2 = buildMessage(currentTime, ++mPacketNumber, scanResultList2, sensorResultList2, null);
								synchronized (ObtebexSDK.class) {
									if (mMode == mode) mTotalMessages++;
								}

								Logger.d(TAG, 3, "Processing XML-message:\n" + xmlMessage2 + "\n");
								Logger.d(TAG, 3, "Location file: " + location.archiveFile);
								if (navigate(xmlMessage2)) {
									Logger.d(TAG, 2, "Mode ECONOMIC: navigation convergence => stopping ACTIVE phase");
									Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout / 1000) + " sec)");
									mMeasureThread.setBluetoothScanEnabled(false);
									mMeasureThread.setWifiScanEnabled(false);
									mMeasureThread.setGpsScanEnabled(false);
									mSensorThread.setSensorsEnabled(false);
									ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", currentTime + sleepPhaseTimeout);
									mActivePhaseTime = 0;
								}
							}
						}
					}
					break;

				case MODE_FILE:
					beaconMap.clear();
					location = getLocation();
					if (location == null ||
						navigationFile == null)
						break;
					
					if (mNavigationFileStream == null) {
						try {
							mNavigationFileStream = new FileInputStream(navigationFile);
						} catch (Throwable e) {
							Logger.d(TAG, 1, Log.getStackTraceString(e));
							Logger.d(TAG, 1, "Unable to open navigation file " + navigationFile);
							mNavigationFileStream = null;
							setMode(NavigationThread.MODE_IDLE);
							break;
						}
					}

					String xmlMessage3 = readNextMessage(mNavigationFileStream);
					if (xmlMessage3 == null) {
						Logger.d(TAG, 2, "Finished reading file " + navigationFile);
						closeNavigationFile();
						setMode(NavigationThread.MODE_IDLE);
						break;
					}

					synchronized (ObtebexSDK.class) {
						if (mMode == mode) { mSensorTime = mScanTime = currentTime + 1; mTotalMessages++; }
					}

					Logger.d(TAG, 3, "Processing XML-message:\n" + xmlMessage3 + "\n");
					Logger.d(TAG, 3, "Location file: " + location.archiveFile);
					navigate(xmlMessage3);
					break;
			}
			ObtebexSDK.sleep(mTimeout);
		}
		
		closeNavigationFile();
		
		try {
			mContext.unregisterReceiver(beaconReceiver);
		} catch (Throwable e) {}
		
		try {
			NavigationHelper.onStop();
			
			Logger.d(TAG, 2, "Joining with Measure thread");
			mMeasureThread.join();
			
			Logger.d(TAG, 2, "Joining with Sensor thread");
			mSensorThread.join();
		} catch (Throwable e) {
			Logger.d(TAG, 1, Log.getStackTraceString(e));
			Logger.d(TAG, 1, "Joining error!");
		}

		Logger.d(TAG, 2, "Stopped");
	}
}
