/*
 * Runs a long-lived background loop that turns Bluetooth LE advertisements, plus beacons queued
 * through addBeacon, into broadcast notifications. Settings arrive through static setters and are
 * saved to the "BeaconService" shared preferences on every one-second loop step. onCreate reloads
 * those settings and any cached beacon file. Every 300 seconds the loop downloads an XML list of
 * beacons and their actions for the current location into the cache directory and parses it into
 * mBeacons and mActions. A sighted beacon marks its actions pending, and at most one pending
 * action is broadcast per ten seconds until requestToStop sets STOPPED.
 */
package com.obtebex.naviginesdk;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IntentService delivers start intents to onHandleIntent on one worker thread, and that method
 * loops until stopped, so later intents wait behind it. Static fields carry settings from callers'
 * threads into that loop. The two lists shared with other threads use synchronized blocks.
 */
public class BeaconService extends IntentService {
	// Constants
	private static   final String   TAG                         = "OBTEBEX_SDK.BeaconService";
	private static   final int      DOWNLOAD_TIMEOUT            = 300;   // Max time to wait for reloading actions in secs
	private static   final int      NOTIFICATION_TIMEOUT        = 10;    // Max time to wait for the new notification in secs
	private static   final int      SCAN_TIMEOUT                = 30;    // Scanning timeout in secs
	private static   final int      SCAN_MAX_DELAY              = 5;     // Scanning max delay in secs
	public static    int            DEBUG_LEVEL                 = 2;     // Debug level: 0 - no messages, 1 - errors, 2 - main info, 3 - all info
	
	// Static variables	
	private static   boolean        STARTED                     = false;
	/**
	 * Set by requestToStop and polled once per loop step, so the loop ends within about a second;
	 * onCreate and onDestroy clear it.
	 */
	private static   boolean        STOPPED                     = false;
	/**
	 * When false, the loop stops any running LE scan and leaves buffered results unread; onCreate
	 * starts scanning only when true.
	 */
	private static   boolean        SCAN_BLE                    = true;
	/**
	 * Null until set or loaded in onCreate, where an empty default is used; an empty hash makes
	 * the loop skip its work.
	 */
	private static   String         USER_HASH                   = null;
	private static   String         LOCATION_SERVER_ADDRESS     = null;
	private static   boolean        LOCATION_SERVER_SSL_ENABLED = true;
	/**
	 * -1 means not yet chosen, so onCreate replaces it with the saved value (default 0); 0 makes
	 * the loop skip its work.
	 */
	private static   int            LOCATION_ID                 = -1;
	/**
	 * Assigned by every constructor call, so it refers to the most recently constructed service.
	 */
	private static   Context        CONTEXT                     = null;
	/**
	 * Epoch seconds of the last download attempt, saved as "download_time" so the 300-second
	 * interval survives restarts.
	 */
	private          long           mDownloadTime               = 0;
	/**
	 * Epoch seconds when scanning last started or stopped; both scan-switch checks in the loop
	 * measure from it.
	 */
	private          long           mBluetoothTime              = 0;
	/**
	 * Epoch seconds of the last broadcast; the next one waits NOTIFICATION_TIMEOUT seconds from
	 * it.
	 */
	private          long           mNotificationTime           = 0;
	/**
	 * Tracks whether startLeScan is in effect, so the loop alternates stop and start instead of
	 * repeating either.
	 */
	private          boolean        mBluetoothScan              = false;
	private          BluetoothAdapter           mBluetoothAdapter    = null;
	/**
	 * Stays null if there is no adapter or setup threw; every scan start or stop checks it first.
	 */
	private          BluetoothAdapter.LeScanCallback mLeScanCallBack      = null;
	
	/**
	 * One raw advertisement captured by the scan callback, held until the next loop step decodes
	 * it.
	 */
	private class LeScanResult {
		public BluetoothDevice device   = null;
		public int             rssi     = 0;
		public byte[]          scanRecord = null;
	};
	/**
	 * Filled by the scan callback thread and drained by the loop; both sides lock on the list
	 * itself.
	 */
	private List<LeScanResult> mLeScanResults = new ArrayList<LeScanResult>();
	
	/**
	 * Beacon identity plus the ids of the actions it triggers. uuid is compared with
	 * String.equals, so a downloaded uuid must be in the uppercase hyphenated form that
	 * getIBeaconUuid produces.
	 */
	private static class IBeacon {
		public int     id;
		public int     major;
		public int     minor;
		public String  uuid = "";
		public int[]   actions = new int[0];   // Action numbers
	};
	/**
	 * Beacons from the last parsed file, one per id; only the loop thread touches it.
	 */
	private List<IBeacon>  mBeacons = new ArrayList<IBeacon>();
	
	/**
	 * Content of one notification and its throttle state. notificationTime is 0 when never shown,
	 * minus an epoch second while pending, and that same second as a positive value once
	 * broadcast. notificationTimeout comes from the "frequency" element.
	 */
	private static class IBeaconAction {
		public int       id;
		public String    title = null;
		public String    content = null;
		public String    imageUrl = null;
		public Bitmap    imageBitmap = null;
		public long      notificationTime = 0;                       // Negative value means notification is pending
		public long      notificationTimeout = 30;                   // Timeout in secs before next notification
		public int       priority = 1;                               // Priority (for equal notification times only)
		public boolean   enabled = false;                            // Action is active or not
	};
	/**
	 * One entry per distinct action id; beacons refer to entries here by id.
	 */
	private List<IBeaconAction>  mActions = new ArrayList<IBeaconAction>();
	/**
	 * Static so addBeacon can queue entries without a service instance; every access locks the
	 * list.
	 */
	private static List<IBeacon>  mStaticBeacons = new ArrayList<IBeacon>();
	
	public static boolean isStarted()
	{
		// True from onCreate until onDestroy.
		return STARTED;
	}
	
	public static void requestToStop()
	{
		// A request made while no service is running is dropped, so it cannot end the next service
		// early.
		if (STARTED)
			STOPPED = true;
	}
	
	public static void setLocationId(int locationId)
	{
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Beacon service: set location id: " + locationId);
		
		// The new id takes effect on the next loop step, which saves it and builds the file path
		// and URL from it. A download follows only if no cached file exists for that id or 300
		// seconds have passed.
		if (LOCATION_ID != locationId)
			LOCATION_ID = locationId;
	}
	
	public static void setUserHash(String userHash)
	{
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Beacon service: set user hash");
		
		// Stored only when the value differs; the loop saves it as "user_hash" on its next step.
		if (USER_HASH == null || !USER_HASH.equals(userHash))
			USER_HASH = new String(userHash);
	}
	
	public static void startMeasuring()
	{
		// The loop restarts scanning once SCAN_TIMEOUT seconds have passed since the last scan
		// start or stop.
		SCAN_BLE = true;
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Start measuring bluetooth");
	}
	
	public static void stopMeasuring()
	{
		// On its next step the loop stops any running scan and leaves buffered results unread
		// until measuring resumes.
		SCAN_BLE = false;
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stop measuring bluetooth");
	}
	
	// Queue a beacon to be matched on the next service loop step
	public static void addBeacon(String uuid, int major, int minor)
	{		
		// Duplicates are dropped by uuid, major and minor, so repeated calls within one step queue
		// a beacon once; the loop empties the queue every step.
		synchronized (mStaticBeacons) {
		for (int i = 0; i < mStaticBeacons.size(); ++i)
		{
			IBeacon beacon = mStaticBeacons.get(i);
			if (beacon.uuid.equals(uuid) && beacon.major == major && beacon.minor == minor)
				return;
		}
		
		IBeacon beacon = new IBeacon();
		beacon.uuid   = new String(uuid);
		beacon.major  = major;
		beacon.minor  = minor;
		mStaticBeacons.add(beacon);
		}
	}	
	
	// Parse beacon data (data from advertisement packet)
	public static int parseIBeaconData(byte[] data)
	{		
		// Returns the offset of the four-byte prefix 0x4C 0x00 0x02 0x15, or -1. The bound i + 25
		// < length keeps the uuid at i+4..i+19, major at i+20..i+21 and minor at i+22..i+23 inside
		// the array. For example, a 30-byte record can match only at offsets 0 to 4.
		if (data != null)
		{			
			for (int i = 0; i + 25 < data.length; ++i)
			{
				if ((int)(data[i] & 0xFF) == 0x4C && (int)(data[i+1] & 0xFF) == 0x00 && 
					(int)(data[i+2] & 0xFF) == 0x02 && (int)(data[i+3] & 0xFF) == 0x15)
				{
					return i;   // Success
				}
			}		
		}
		return -1; // Error
	}
	
	// Convert byte array to hexadecimal string
	private static String byteArrayToHex(byte[] bytes)
	{
		// Each byte is masked to 0..255 so negative values print correctly, then written as two
		// uppercase hex digits; {0x0A, (byte)0xFF} gives "0AFF".
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b: bytes)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
	
	// Extract uuid code from data
	public static String getIBeaconUuid(byte[] data, int index)
	{
		// Reads 16 bytes from index and groups them 4-2-2-2-6, giving 8-4-4-4-12 hex digits joined
		// by hyphens, 36 characters in all. Arrays.copyOfRange pads with zeros if a range runs
		// past the end of data.
		String uuid = "";		
		uuid += byteArrayToHex(Arrays.copyOfRange(data, index,    index + 4));
		uuid += "-";
		uuid += byteArrayToHex(Arrays.copyOfRange(data, index+4,  index + 6));
		uuid += "-";
		uuid += byteArrayToHex(Arrays.copyOfRange(data, index+6,  index + 8));
		uuid += "-";
		uuid += byteArrayToHex(Arrays.copyOfRange(data, index+8,  index + 10));
		uuid += "-";
		uuid += byteArrayToHex(Arrays.copyOfRange(data, index+10, index + 16));
		return uuid;
	}	
	
	/**
	 * Returns the last constructed instance, or null before any exists.
	 */
	public static Context getContext()
	{
		return CONTEXT;
	}
	
	// Constructor
	public BeaconService()
	{
		// The string names the IntentService worker thread.
		super("BeaconService");
		CONTEXT = this;
	}
		
	// Create service (read current actions file, scan available beacons)
	@Override
    public void onCreate()
	{
		// Runs before onHandleIntent. Saved settings fill only the static values callers have not
		// set, so values passed to the setters before start win over stored ones.
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "BeaconService created");
		
		super.onCreate();
		STARTED = true;
		STOPPED = false;
		
		SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
		
		if (LOCATION_SERVER_ADDRESS == null)
        {
            LOCATION_SERVER_ADDRESS = settings.getString("location_server_address", "api.obtebex.com");
            LOCATION_SERVER_SSL_ENABLED = settings.getBoolean("location_server_ssl_enabled", true);
        }
		
		if (LOCATION_ID == -1)
			LOCATION_ID = settings.getInt("location_id", 0);
		
		if (USER_HASH == null)
			USER_HASH = settings.getString("user_hash", "");
		
		mDownloadTime = settings.getLong("download_time", 0);
		long timeNow = System.currentTimeMillis() / 1000;
		
		if (DEBUG_LEVEL >= 2)
		{
			Log.d(TAG, "Default user_id: " + (USER_HASH.length() > 0 ? "<set>" : "<empty>"));
			Log.d(TAG, "Default LOCATION_ID: " + LOCATION_ID);
			Log.d(TAG, "Default download_time: " + mDownloadTime);
			Log.d(TAG, "Default download time left (sec): " + (mDownloadTime + DOWNLOAD_TIMEOUT - timeNow));
		}
		
		// A cached file for the current location is parsed at once, so matching can begin before
		// the first download.
		if (USER_HASH.length() > 0 && LOCATION_ID > 0)
		{
			String beaconsPath = String.format(Locale.ENGLISH, "%s/beacons_%d.xml", getCacheDir().getPath(), LOCATION_ID);
			File   beaconsFile = new File(beaconsPath);
			if (beaconsFile.exists())
			{
				parseBeacons(beaconsPath);
			}
		}
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (mBluetoothAdapter != null)
		{
			try {
				// The callback runs on a Bluetooth thread and only buffers each record; decoding
				// is left to the loop.
				mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
					{
						try {
							if (scanRecord != null)
							{
								LeScanResult result = new LeScanResult();
								result.device     = device;
								result.rssi       = rssi;
								// Copied so the buffered result owns its own bytes.
								result.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
								synchronized (mLeScanResults) {
									mLeScanResults.add(result);
								}
							}
						}
						catch (Throwable e) {
							if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
						}
					}
				};
				if (SCAN_BLE)
				{
					if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning bluetooth");
					mBluetoothAdapter.startLeScan(mLeScanCallBack);
					// Starts the SCAN_MAX_DELAY window that the loop checks before stopping the
					// scan.
					mBluetoothTime = System.currentTimeMillis() / 1000;
					mBluetoothScan = true;
				}
			}
			catch (Throwable e) {
				// With the callback null, no later code starts or stops a scan.
				mLeScanCallBack = null;
			}
		}
	}
	
	// Destroy service
	@Override
    public void onDestroy()
	{
		if (DEBUG_LEVEL >= 2) Log.d(TAG, "BeaconService destroyed");
		
		if (mBluetoothAdapter != null && mLeScanCallBack != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallBack);
		
		// Cleared so a later instance starts fresh and a new requestToStop is accepted again.
		STARTED = false;
		STOPPED = false;
		super.onDestroy();
	}
	
	// Service loop (controls bluetooth LE scan, notifications and actions update)
	@Override
    protected void onHandleIntent(Intent intent)
	{
		// Each step sleeps one second, so every timer below is checked at that granularity.
		final int           TIMEOUT = 1000;  // Timeout for service loop step in milliseconds
		SharedPreferences   settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
		SharedPreferences.Editor   editor   = settings.edit();
		
		while (!STOPPED)
		{
			try { Thread.sleep(TIMEOUT); } catch (Throwable e) {}
			long timeNow = System.currentTimeMillis() / 1000;
			
			if (LOCATION_SERVER_ADDRESS != null)
            {
                // Settings are written every step, changed or not, so a restarted service picks up
                // the latest values in onCreate.
                editor.putString("location_server_address", LOCATION_SERVER_ADDRESS);
                editor.putBoolean("location_server_ssl_enabled", LOCATION_SERVER_SSL_ENABLED);
            }
			editor.putInt("location_id", LOCATION_ID);
			editor.putString("user_hash", USER_HASH);
			editor.commit();
			
			// Without a user hash or location, both lists are cleared so no stale beacon can
			// match. The rest of the step is skipped, including downloads, scan results and
			// notifications.
			if (USER_HASH.length() == 0 || LOCATION_ID == 0)
			{
				mBeacons.clear();
				mActions.clear();
				if (DEBUG_LEVEL >= 3) Log.d(TAG, "No user_id or LOCATION_ID");
				continue;
			}
			
			if (DEBUG_LEVEL >= 3) Log.d(TAG, "Download time left (sec): " + (mDownloadTime + DOWNLOAD_TIMEOUT - timeNow));
			
			String beaconsPath = String.format(Locale.ENGLISH, "%s/beacons_%d.xml", getCacheDir().getPath(), LOCATION_ID);
			String beaconsUrl  = String.format(Locale.ENGLISH, "%s://%s/actions?userHash=%s&locationId=%d&format=xml",
                    LOCATION_SERVER_SSL_ENABLED ? "https" : "http", LOCATION_SERVER_ADDRESS, USER_HASH, LOCATION_ID);
			
			File beaconsFile = new File(beaconsPath);
			// Math.abs also triggers a download if the clock moved back by 300 seconds. With
			// mDownloadTime at 1000, a step at 1299 does not download and a step at 1300 does.
			if (!beaconsFile.exists() || Math.abs(timeNow - mDownloadTime) >= DOWNLOAD_TIMEOUT)
			{
				loadUrl(beaconsUrl, beaconsPath, NOTIFICATION_TIMEOUT);
				// Parsing runs even when loadUrl returned false, re-reading whatever file is on
				// disk. mDownloadTime is reset either way, so the next attempt waits another 300
				// seconds.
				parseBeacons(beaconsPath);
				timeNow = System.currentTimeMillis() / 1000;
				mDownloadTime = timeNow;
				editor.putLong("download_time", mDownloadTime);
				editor.commit();
			}
			
			List<IBeacon> scanBeacons = new ArrayList<IBeacon>();
			try {
				// The queue is copied and cleared under its lock, then matched outside it, so
				// addBeacon callers do not wait on matching or preference writes.
				synchronized (mStaticBeacons) {
				for (int i = 0; i < mStaticBeacons.size(); ++i)
				{
					IBeacon beacon = mStaticBeacons.get(i);
					IBeacon copyBeacon = new IBeacon();
					copyBeacon.uuid   = new String(beacon.uuid);
					copyBeacon.major  = beacon.major;
					copyBeacon.minor  = beacon.minor;
					scanBeacons.add(copyBeacon);
				}
				mStaticBeacons.clear();
				}
			}
			catch (Throwable e) { scanBeacons = null; }
			
			if (scanBeacons != null)
			{
				for (int i = 0; i < scanBeacons.size(); ++i)
				{
					IBeacon beacon = scanBeacons.get(i);
					if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "BEACON(1): uuid=%s, major=%d, minor=%d", beacon.uuid, beacon.major, beacon.minor));
					matchBeacon(beacon.uuid, beacon.major, beacon.minor);
				}
			}
			
			if (SCAN_BLE)
			{
				// Matching runs while the results lock is held, so the scan callback blocks until
				// this step's results are processed.
				synchronized (mLeScanResults) {
				for (int i = 0; i < mLeScanResults.size(); ++i)
				{
					LeScanResult result = mLeScanResults.get(i);
					int index = parseIBeaconData(result.scanRecord);
					if (index >= 0)
					{
						try {
							// Offsets are relative to the prefix found. Major and minor are
							// big-endian, so bytes 0x01 0x02 give 258.
							String uuid  = getIBeaconUuid(result.scanRecord, index + 4);
							int    major = (((int)(result.scanRecord[index+20] & 0xFF) << 8) | (int)(result.scanRecord[index+21] & 0xFF));
							int    minor = (((int)(result.scanRecord[index+22] & 0xFF) << 8) | (int)(result.scanRecord[index+23] & 0xFF));
							if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "BEACON(2): uuid=%s, major=%d, minor=%d", uuid, major, minor));
							matchBeacon(uuid, major, minor);
						}
						catch (Throwable e) {
							if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
						}
					}
				}
				mLeScanResults.clear();
				}
				
				// A running scan is stopped after SCAN_MAX_DELAY seconds. mBluetoothTime is reset
				// here, so the restart check below cannot pass in the same step and waits
				// SCAN_TIMEOUT seconds. A scan started at 100 stops near 105 and restarts near
				// 135.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null &&
					Math.abs(timeNow - mBluetoothTime) >= SCAN_MAX_DELAY && mBluetoothScan)
				{
					if (DEBUG_LEVEL >= 3) Log.d(TAG, "Stop scanning bluetooth");
					mBluetoothAdapter.stopLeScan(mLeScanCallBack);
					mBluetoothTime = timeNow;
					mBluetoothScan = false;
				}
				
				// Skipped while the adapter is off; scanning resumes on the first step after it is
				// enabled and 30 seconds have passed.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanCallBack != null &&
					Math.abs(timeNow - mBluetoothTime) >= SCAN_TIMEOUT && !mBluetoothScan)
				{
					if (DEBUG_LEVEL >= 3) Log.d(TAG, "Start scanning bluetooth");
					mBluetoothAdapter.startLeScan(mLeScanCallBack);
					mBluetoothTime = timeNow;
					mBluetoothScan = true;
				}
			}
			else
			{
				// stopLeScan is called on every step while measuring is off; mBluetoothTime is
				// left unchanged.
				if (mBluetoothAdapter != null && mLeScanCallBack != null)
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallBack);
					mBluetoothScan = false;
				}
			}
			
			timeNow = System.currentTimeMillis() / 1000;
			// Picks one pending action. Pending values are negative, so the greater value marks
			// the earlier pending time, and ties go to the higher priority. An action pending
			// since 1000 (-1000) wins over one pending since 1005 (-1005). The others stay pending
			// for later steps.
			if (Math.abs(timeNow - mNotificationTime) >= NOTIFICATION_TIMEOUT)
			{
				IBeaconAction         action = null;
				for (int i = 0; i < mActions.size(); ++i)
				{
					IBeaconAction action2 = mActions.get(i);
					if (action2.notificationTime < 0 && (
					    action == null || action.notificationTime < action2.notificationTime ||
					    action.notificationTime == action2.notificationTime && action.priority < action2.priority))
					{
						action = action2;
					}
				}
				if (action != null)
				{
					// Set before posting so the next broadcast waits NOTIFICATION_TIMEOUT seconds.
					mNotificationTime = timeNow;
					postNotification(action);
				}
			}
		}
		// Stops scanning when the loop exits after requestToStop.
		if (mBluetoothAdapter != null && mLeScanCallBack != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallBack);
	}
	
	// Stop bluetooth scan on task removed
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Only the scan is stopped; the loop keeps running until STOPPED is set.
		if (mBluetoothAdapter != null && mLeScanCallBack != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallBack);
	}
	
	// Get identifier by its name
	public static int getResourceIdByName(String packageName, String className, String name)
	{
		// Finds the nested class of packageName.R whose name after '$' equals className, such as
		// "string" for R$string. It then reads the static int field called name. Returns 0 when
		// the class or field is missing or reflection fails.
		int id = 0;
		try {
			Class  rClass = Class.forName(packageName + ".R");
			Class[] rClasses = rClass.getClasses();
			Class  desireClass = null;
			
			for (int i = 0; i < rClasses.length; ++i)
			{
				if (rClasses[i].getName().split("\\$")[1].equals(className))
				{
					desireClass = rClasses[i];
					break;
				}
			}
			if (desireClass != null)
				id = desireClass.getField(name).getInt(desireClass);
		}
		catch (Throwable e)
		{
			if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
		}
		return id;
	}
	
	// Try to match given beacon to actions and mark them for notification
	private boolean matchBeacon(String uuid, int major, int minor)
	{
		// An action is marked only if it is enabled, not already pending, and more than
		// notificationTimeout seconds have passed since its stored time. A never-shown action (0)
		// always passes, and with 30 seconds one shown at 1000 passes again at 1031. Each match is
		// saved under notification_time_<id>. Returns true if any action was marked.
		long    timeNow = System.currentTimeMillis() / 1000;
		long    number = 0;
		boolean result = false;
		for (int j = 0; j < mBeacons.size(); ++j)
		{
			IBeacon beacon = mBeacons.get(j);
			if (beacon.uuid.equals(uuid) && beacon.major == major && beacon.minor == minor)
			{
				for (int k = 0; k < beacon.actions.length; ++k)
				{
					for (int l = 0; l < mActions.size(); ++l)
					{
						IBeaconAction action = mActions.get(l);
						if (action.id == beacon.actions[k])
						{
							if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Action matched: %d (%d sec), uuid=%s, major=%d, minor=%d",
								action.id, Math.abs(action.notificationTime - timeNow), uuid, major, minor));
							if (action.enabled &&
								action.notificationTime >= 0 &&
								Math.abs(action.notificationTime - timeNow) > action.notificationTimeout)
							{
								// Minus the current second both flags the action as pending and
								// records when; the selection loop and postNotification rely on
								// this.
								action.notificationTime = -timeNow;   // This means action is pending notification
								// Save notification time
								SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
								SharedPreferences.Editor   editor = settings.edit();
								String             variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
								editor.putLong(variable, action.notificationTime);
								editor.commit();
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	// Broadcast given action
	private boolean  postNotification(IBeaconAction action)
	{
        // Sends an implicit broadcast carrying id, title, content and image URL, picked up by the
        // action string. Title, content and image URL may be null when the XML lacked those
        // elements.
        Intent broadcast = new Intent("com.obtebex.obtebex.beacon_action");
        broadcast.putExtra("beacon_action_id", action.id);
        broadcast.putExtra("beacon_action_title", action.title);
        broadcast.putExtra("beacon_action_content", action.content);
        broadcast.putExtra("beacon_action_image_url", action.imageUrl);
        sendBroadcast(broadcast);
        Log.d(TAG, String.format(Locale.ENGLISH, "Broadcast send (id=%d, priority=%d, title=%s, content=%s, imageUrl=%s)",
                action.id, action.priority, action.title, action.content, action.imageUrl));
		
		// Update notification time
		action.notificationTime = -action.notificationTime;
		
		// Save notification time
		SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
		// The negation above turns the pending value back into the positive second when the action
		// became pending. That saved value is what matchBeacon measures notificationTimeout from.
		// The method always returns true.
		SharedPreferences.Editor   editor = settings.edit();
		String             variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
		editor.putLong(variable, action.notificationTime);
		editor.commit();
		
		if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Notification created (id=%d, priority=%d, title=%s, content=%s)",
				action.id, action.priority, action.title, action.content));
		return true;
	}
	
	// Load URL and save to file	
	private boolean loadUrl(String urlToLoad, String filename, int timeout)
	{
		// The timeout in seconds is multiplied by 500, so 10 gives 5000 ms each for connecting and
		// reading. The whole body is buffered before the file is opened, so a failed read leaves
		// an existing cache file as it was. Returns false only on IOException.
		if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading url to file %s", filename));
		
		try {
			URL url = new URL(urlToLoad);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout * 500);  // Connection timeout in milliseconds
			conn.setReadTimeout(timeout * 500);	    // Read timeout in milliseconds
			conn.setRequestMethod("GET");
			conn.connect();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			
			byte[] byteChunk = new byte[4096];
			int n = 0;
			while ((n = is.read(byteChunk)) > 0)
			{
				if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Read %d bytes", n));
				baos.write(byteChunk, 0, n);
			}
			// Close input stream
			is.close();
			
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename));
			bos.write(baos.toByteArray());
			bos.flush();
			bos.close();
			return true;
		}
		catch(IOException e) {
			// Just do nothing
		}
		return false;
	}
	
	// Parse XML file
	private boolean parseBeacons(String filename)
	{
		// Reads the layout data, location, sublocations, then item elements holding beacons/item
		// entries with id, uuid, major, minor and actions/item children. The lists are cleared
		// only after the document parses, so an unreadable file keeps the previous beacons. A
		// missing element or other error returns false and may leave the lists partly filled.
		if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Parsing '%s'", filename));
		
		try {
			List<String> list = new ArrayList<String>();
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try { documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (ParserConfigurationException e) {}
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new File(filename));
			
			mBeacons.clear();
			mActions.clear();
			
			Element rootElem = document.getDocumentElement();
			
			if (!rootElem.getNodeName().equals("data"))
			{
				if (DEBUG_LEVEL >= 1) Log.e(TAG, "Invalid or corrupted beacons file (no root 'data' element)!");
				return false;
			}
			Element dataElem = (Element)rootElem.getElementsByTagName("data").item(0);
			Element locationElem = (Element)dataElem.getElementsByTagName("location").item(0);
			Element sublocationsElem = (Element)locationElem.getElementsByTagName("sublocations").item(0);
			NodeList nodes = sublocationsElem.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i)
			{
				if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
				if (!nodes.item(i).getNodeName().equals("item")) continue;
				Element elem = (Element)nodes.item(i);
				Element beaconsElem = (Element)elem.getElementsByTagName("beacons").item(0);
				NodeList itemNodes = beaconsElem.getChildNodes();
				
				for (int j = 0; j < itemNodes.getLength(); ++j)
				{
					if (itemNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
					if (!itemNodes.item(j).getNodeName().equals("item")) continue;
					Element    itemElem = (Element)itemNodes.item(j);
					
					NodeList subItemNodes = itemElem.getChildNodes();
					IBeacon beacon = new IBeacon();
					for (int k = 0; k < subItemNodes.getLength(); ++k)
					{
						if (subItemNodes.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
						Element subItemElem = (Element)subItemNodes.item(k);
						if (subItemElem.getNodeName().equals("id"))
						{
							// A number that fails to parse leaves the default, 0 for id, major and
							// minor.
							try { beacon.id = Integer.parseInt(subItemElem.getTextContent()); } catch (Throwable e) {}
						}
						else if (subItemElem.getNodeName().equals("uuid"))
						{
							beacon.uuid = new String(subItemElem.getTextContent());
						}
						else if (subItemElem.getNodeName().equals("major"))
						{
							try { beacon.major = Integer.parseInt(subItemElem.getTextContent()); } catch (Throwable e) {}
						}
						else if (subItemElem.getNodeName().equals("minor"))
						{
							try { beacon.minor = Integer.parseInt(subItemElem.getTextContent()); } catch (Throwable e) {}
						}
						else if (subItemElem.getNodeName().equals("actions"))
						{
							// getElementsByTagName searches all descendants, so nested item
							// elements are counted as well; each adds an action id to this beacon.
							NodeList actionItemNodes = subItemElem.getElementsByTagName("item");							
							beacon.actions = new int[actionItemNodes.getLength()];
							for (int n = 0; n < actionItemNodes.getLength(); ++n)
							{
								Element actionItemElem = (Element)actionItemNodes.item(n);
								NodeList actionSubItemNodes = actionItemElem.getChildNodes();
								IBeaconAction  action = new IBeaconAction();								
								for (int m = 0; m < actionSubItemNodes.getLength(); ++m)
								{
									if (actionSubItemNodes.item(m).getNodeType() != Node.ELEMENT_NODE) continue;
									Element actionSubItemElem = (Element)actionSubItemNodes.item(m);
									if (actionSubItemElem.getNodeName().equals("id"))
									{
										try { action.id = Integer.parseInt(actionSubItemElem.getTextContent()); } catch (Throwable e) {}
									}
									else if (actionSubItemElem.getNodeName().equals("active"))
									{
										// Only the exact text "1" enables an action; anything
										// else, including " 1", leaves it disabled.
										action.enabled = actionSubItemElem.getTextContent().equals("1");
									}
									else if (actionSubItemElem.getNodeName().equals("title"))
									{
										action.title = new String(actionSubItemElem.getTextContent());
									}
									else if (actionSubItemElem.getNodeName().equals("content"))
									{
										action.content = new String(actionSubItemElem.getTextContent());
									}
									else if (actionSubItemElem.getNodeName().equals("image"))
									{
										action.imageUrl = actionSubItemElem.getTextContent();
									}
									else if (actionSubItemElem.getNodeName().equals("frequency"))
									{
										try { action.notificationTimeout = Integer.parseInt(actionSubItemElem.getTextContent()); } catch (Throwable e) {}
									}
									else if (actionSubItemElem.getNodeName().equals("priority"))
									{
										try { action.priority = Integer.parseInt(actionSubItemElem.getTextContent()); } catch (Throwable e) {}
									}
								}
								beacon.actions[n] = action.id;
								if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Match action: id=%d, title=%s", action.id, action.title));
								int d = 0;
								// The first action seen with a given id is kept and later copies
								// are ignored, though every beacon still lists the id. Its
								// notification time is restored from preferences (0 if never
								// saved), so throttling survives restarts and downloads.
								for (d = 0; d < mActions.size() && mActions.get(d).id != action.id; ++d);
								if (d >= mActions.size())
								{
									// Read notification time for given action
									SharedPreferences settings = getSharedPreferences("BeaconService", Context.MODE_PRIVATE);
									String variable = String.format(Locale.ENGLISH, "notification_time_%d", action.id);
									action.notificationTime = settings.getLong(variable, 0);
									mActions.add(action);
								}
							}
						}
					}
					
					if (DEBUG_LEVEL >= 2) Log.d(TAG,
						String.format(Locale.ENGLISH, "Match beacon: uuid=%s, major=%d, minor=%d (%d actions)",
						beacon.uuid, beacon.major, beacon.minor, beacon.actions.length));
					int d = 0;
					// Beacons are deduplicated by id only; a missing or unparsable id stays 0, so
					// only the first such beacon is kept.
					for (d = 0; d < mBeacons.size() && mBeacons.get(d).id != beacon.id; ++d);
					if (d == mBeacons.size())
						mBeacons.add(beacon);
				}
			}
		}
		catch (Throwable e)
        {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
		return true;
	}
}
