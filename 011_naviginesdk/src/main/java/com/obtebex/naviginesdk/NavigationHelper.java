/*
 * Drives background syncing with the server and beacon-triggered notifications, all through static
 * state. Each step that update() runs is a small state machine: while its loader handle is 0 it
 * may start a network request, and otherwise it polls that loader. When the loader finishes, fails
 * or times out, the step stops it, resets the handle to 0 and stores a persistent timestamp that
 * gates the next attempt. The config, actions, location, beacon and message loaders are
 * independent of one another, and onStop() aborts every one still running. Actions parsed from a
 * downloaded XML file stay in memory, and onBeaconDetected() scans them to broadcast at most one
 * notification, throttled both globally and per action.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class NavigationHelper
{
	public final static String TAG = "OBTEBEX_SDK.NavigationHelper";
	
	public static void onStart() {
	}
	
	/**
	 * Aborts every loader whose handle is positive and resets it to 0, so the next update() call
	 * starts fresh requests rather than polling stopped ones. The location loader also forgets the
	 * remembered location and version, so a later download compares against a new baseline.
	 */
	public static void onStop() {
		if (mConfigLoader > 0) {
			Logger.d(TAG, 2, "Aborting config loader");
			NetworkUtils.stopLoader(mConfigLoader);
			mConfigLoader = 0;
		}
		
		if (mActionsLoader > 0) {
			Logger.d(TAG, 2, "Aborting actions loader");
			NetworkUtils.stopLoader(mActionsLoader);
			mActionsLoader = 0;
		}

		if (mLocationLoader > 0) {
			Logger.d(TAG, 2, "Aborting location loader");
			NetworkUtils.stopLoader(mLocationLoader);
			mLocationLoaderLoc = null;
			mLocationLoaderVer = 0;
			mLocationLoader = 0;
		}

		if (mBeaconsLoader > 0) {
			Logger.d(TAG, 2, "Aborting beacons loader");
			NetworkUtils.stopLoader(mBeaconsLoader);
			mBeaconsLoader = 0;
		}

		if (mMessagesLoader > 0) {
			Logger.d(TAG, 2, "Aborting messages loader");
			NetworkUtils.stopLoader(mMessagesLoader);
			mMessagesLoader = 0;
		}
	}

	/**
	 * Runs one pass of every sync step in a fixed order, then calls NetworkUtils.clearTasks() only
	 * after all loaders have been polled or started. updateActions() relies on the location
	 * parameter, and onBeaconDetected() only reads the action list that these passes keep loaded.
	 */
	public static void update() {
		updateConfig();
		updateActions();
		updateLocation();
		updateObtebexService();
		
		postBeacons();
		postMessages();

		NetworkUtils.clearTasks();
	}

	/**
	 * Cancels the running actions download, which targets the previous location's file, and drops
	 * the cached actions. It then reparses from the new location's file. If that file does not
	 * exist yet, mActions stays null, so beacon notifications are suppressed until updateActions()
	 * downloads and parses it.
	 */
	public static void onLocationChanged() {
		if (mActionsLoader > 0) {
			Logger.d(TAG, 2, "Aborting actions loader");
			NetworkUtils.stopLoader(mActionsLoader);
			mActionsLoader = 0;
		}
		
		mActions = null;
		loadActions();
	}
	
	/**
	 * Picks the best action for a detected beacon and broadcasts it. The uuid/major/minor triple
	 * must match one of an active action's beacons; rssi and dist are only logged.
	 */
	public static void onBeaconDetected(String uuid, int major, int minor, float rssi, float dist)
	{
		Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		Logger.d(TAG, 3, "onBeaconDetected: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist);
		
		boolean notificationsEnabled = ObtebexSDK.getParameter(context, "notifications_enabled", false);
		// The parameter is in seconds and is converted to milliseconds, so the default 30 becomes
		// 30000.
		long notificationTimeout = ObtebexSDK.getParameter(context, "notification_timeout", 30) * 1000;
		long notificationTime = ObtebexSDK.getTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
		long curTime = ObtebexSDK.currentTimeMillis();
		
		if (!notificationsEnabled) return;
		// Global throttle based on the absolute difference. For example, with the last
		// notification at 100000 ms, now at 115000 ms and a 30000 ms timeout, 15000 < 30000 and
		// nothing is posted. A stored time lying ahead of now by less than the timeout also
		// suppresses.
		if (Math.abs(curTime - notificationTime) < notificationTimeout) return;
		// A null list means no actions file has been parsed for the current location, so
		// detections are ignored.
		if (mActions == null) return;
		
		// Let's search for proper notification
		Action bestAction = null;
		
		// Keeps the matching action with the highest priority among those whose own cooldown has
		// passed. Because the comparison is strict, ties keep the earlier action in the list.
		for (int i = 0; i < mActions.size(); ++i)
		{
			Action action = mActions.get(i);
			if (!action.active) continue;
			
			for (int j = 0; j < action.beacons.size(); ++j)
			{
				Beacon beacon = action.beacons.get(j);
				if (beacon.major == major && beacon.minor == minor && beacon.uuid.equals(uuid))
				{
					long beaconTime = ObtebexSDK.getTimeStamp("NavigationHelper.ACTION_" + action.id);
					
					// Per-action cooldown, where frequency is in seconds. With frequency 600, the
					// action is eligible only if its last post is at least 600000 ms away from
					// now.
					if (Math.abs(beaconTime - curTime) >= action.frequency * 1000 && 
					    (bestAction == null || bestAction.priority < action.priority))
					{
						bestAction = action;
					}
					// Further beacons of the same action cannot change the outcome, since the
					// cooldown check uses the action's timestamp and not the beacon's.
					break;
				}
			}
		}
		
		if (bestAction == null) return;
		// postNotification stamps both the per-action and the global timestamps, and these drive
		// the two throttles above.
		postNotification(bestAction);
	}
	
	//===============================================================================================
	
	private static void updateConfig() {
		Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;

		// Defaults in seconds, converted to ms: a 30 s request timeout, a 1 h interval after
		// success and a 5 min retry after failure.
		long configLoaderTimeout = ObtebexSDK.getParameter(context, "config_loader_timeout", 30) * 1000;
		long configUpdateTimeout = ObtebexSDK.getParameter(context, "config_update_timeout", 3600) * 1000;
		long configRetryTimeout = ObtebexSDK.getParameter(context, "config_retry_timeout", 300) * 1000;
		long configTimeStamp = ObtebexSDK.getTimeStamp("NavigationHelper.UPDATE_CONFIG");
		long curTime = ObtebexSDK.currentTimeMillis();
		
		// A new request starts only when no config loader exists, so at most one is in flight.
		if (mConfigLoader == 0)
		{
			// The stored timestamp holds the earliest time of the next attempt, which is now plus
			// the update or retry timeout. A non-positive update timeout disables config posting.
			if (configUpdateTimeout > 0 && curTime > configTimeStamp)
			{
				String SERVER_URL = ObtebexSDK.getServerUrl();
				String userHash = ObtebexSDK.getUserHash();
				String androidID = ObtebexSDK.getAndroidID();
				String deviceHash = ObtebexSDK.getDeviceHash();
				// Build.SERIAL can be null, so a fixed placeholder is sent instead.
				String serialNumber = (Build.SERIAL == null) ? "UNKNOWN" : Build.SERIAL;
				String apiKey = ObtebexSDK.getUserHash();
				String appName = ObtebexSDK.getPackageName();
				String appVersion = ObtebexSDK.getVersionName();
				String buildDate = "2018-04-11";
				String buildVersion = "10cf8d3";
				String deviceId = ObtebexSDK.getDeviceId();
				// Spaces in the model name are percent-encoded before it goes into the attribute.
				String deviceModel = ObtebexSDK.getDeviceModel().replace(" ", "%20");
				String wifiAddress = ObtebexSDK.getWifiAddress();
				String devicePerms = navigation.getPermissions();
			
				// Both the server URL and the user hash are required. Without them, no request is
				// built and no timestamp changes, so the check repeats on every update().
				if (SERVER_URL == null || SERVER_URL.length() == 0) return;
				if (userHash == null || userHash.length() == 0) return;
			
				// Adding device data into string buffer
				StringBuilder xml = new StringBuilder();
				// Values are inserted as they are. deviceTime is in seconds (curTime / 1000), and
				// osVersion is built from the SDK level, for example Android-26.
				xml.append(String.format(Locale.ENGLISH, "<device androidID=\"%s\" apiKey=\"%s\" appId=\"%s\" appVersion=\"%s\" buildDate=\"%s\" buildVersion=\"%s\" deviceId=\"%s\" deviceHash=\"%s\" deviceModel=\"%s\" deviceTime=\"%d\" osVersion=\"Android-%d\" perm=\"%s\" serialNumber=\"%s\" userHash=\"%s\" wifiAddress=\"%s\"/>\n",
					androidID,
					apiKey,
					appName,
					appVersion,
					buildDate,
					buildVersion,
					deviceId,
					deviceHash,
					deviceModel,
					curTime / 1000,
					Build.VERSION.SDK_INT,
					devicePerms,
					serialNumber,
					userHash,
					wifiAddress));
				
				// Adding the last known location (if any) into string buffer
				android.location.Location loc = ObtebexSDK.getLastKnownLocation();
				// The location element is added only when a last known location exists. Its time
				// is also given in seconds.
				if (loc != null) {
					xml.append(String.format(Locale.ENGLISH, "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
						loc.getLatitude(),
						loc.getLongitude(),
						loc.getAltitude(),
						loc.getAccuracy(),
						loc.getTime() / 1000));
				}
				
				String postUrl = String.format("%s/v0/apps/config", SERVER_URL);
				Map<String, String> postData = new TreeMap<>();
				postData.put("data", xml.toString());
				// The returned handle marks the loader as busy; from then on this method polls it
				// instead of starting another.
				mConfigLoader = NetworkUtils.startPostMultipartRequest(postUrl, postData, null);
				Logger.d(TAG, 2, "Loading config: STARTED");
			}
		}
		else if (mConfigLoader > 0)
		{
			int    state    = NetworkUtils.getLoaderState(mConfigLoader);
			int    time     = NetworkUtils.getLoaderTime(mConfigLoader);

			Logger.d(TAG, 3, "Loading config: state=" + state);
			
			// Loader states: 0..99 means in progress, 100 means success, and any other value is a
			// failure code.
			if (state >= 0 && state <= 99)
			{
				// The elapsed time is compared with the timeout in milliseconds, so with the
				// defaults a request still running after 30000 is abandoned.
				if (time > configLoaderTimeout) {
					Logger.d(TAG, 2, "Loading config: TIMEOUT");
					// After a timeout, the next attempt is allowed at now + retry timeout, for
					// example now + 300000 with the defaults.
					ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", curTime + configRetryTimeout);
					NetworkUtils.stopLoader(mConfigLoader);
					mConfigLoader = 0;
				}
			}
			else if (state == 100)
			{
				Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
				// After success, the next post is scheduled a full update interval later, for
				// example one hour.
				ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", curTime + configUpdateTimeout);
				NetworkUtils.stopLoader(mConfigLoader);
				mConfigLoader = 0;
			}
			else
			{
				Logger.d(TAG, 2, "Loading config: FAILED (error=" + state + ")");
				ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", curTime + configRetryTimeout);
				NetworkUtils.stopLoader(mConfigLoader);
				mConfigLoader = 0;
			}
		}
	}
	
	/**
	 * Handle of the running config request; 0 means idle.
	 */
	private static int mConfigLoader = 0;
	
	//===============================================================================================
	
	private static void updateActions()
	{
		Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;
		
		// Lazily parses an actions file already on disk, so notifications can work before any new
		// download finishes.
		if (mActions == null) loadActions();
		
		long curTime = ObtebexSDK.currentTimeMillis();
		long actionsLoaderTimeout = ObtebexSDK.getParameter(context, "actions_loader_timeout", 30) * 1000;
		long actionsUpdateTimeout = ObtebexSDK.getParameter(context, "actions_update_timeout", 3600) * 1000;
		long actionsRetryTimeout = ObtebexSDK.getParameter(context, "actions_retry_timeout", 300) * 1000;
		boolean actionsUpdatesEnabled = ObtebexSDK.getParameter(context, "actions_updates_enabled", true);
		
		if (mActionsLoader == 0)
		{
			// Updates are off when disabled by parameter or when the interval is non-positive.
			if (!actionsUpdatesEnabled || actionsUpdateTimeout <= 0)
				return;

			String SERVER_URL = ObtebexSDK.getServerUrl();
			String userHash = ObtebexSDK.getUserHash();
			
			if (SERVER_URL == null || SERVER_URL.length() == 0) return;
			if (userHash == null || userHash.length() == 0) return;
		
			String location = ObtebexSDK.getParameter(context, "location", null);
			if (location == null) return;
			
			int locationId = 0;
			
			// A location written as "#" plus digits gives its id directly, for example "#42" gives
			// 42. Any other value is resolved as a name through the navigation thread. A number
			// too large for int makes parseInt throw, leaving id 0.
			if (location.matches("#[0-9]+"))
			{
				try { locationId = Integer.parseInt(location.substring(1)); }
				catch (Throwable ex) {}
			}
			else
			{
				Location loc = navigation.lookupLocation(location);
				if (loc != null) locationId = loc.id;
			}
			
			// Without a positive location id there is nothing to request.
			if (locationId <= 0) return;
			
			// The actions file path is both the download target and the key of its timestamp.
			String actionsFile = ObtebexSDK.getActionsFile(location);
			String getUrl = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s", SERVER_URL, locationId, userHash);

			// Last actions update timestamp
			long lastUpdateTimeStamp = ObtebexSDK.getTimeStamp(actionsFile);
			
			// Counts recent signals whose key starts with BEACON, from the last 5*60 seconds.
			// Actions are fetched only when at least one beacon was seen recently.
			int numBeacons = 0;
			Map<String, String> recentSignals = navigation.getRecentSignals(5*60);
			for (Map.Entry<String, String> elem: recentSignals.entrySet()) {
				String[] hparts = elem.getKey().split(":");
				if (hparts.length > 0 && hparts[0].equals("BEACON")) ++numBeacons;
			}
			
			if (curTime > lastUpdateTimeStamp && numBeacons > 0)
			{
				Logger.d(TAG, 2, "Loading actions: STARTED");
				mActionsLoader = NetworkUtils.startGetRequest(getUrl, actionsFile);
			}
		}
		else if (mActionsLoader > 0)
		{
			int    state    = NetworkUtils.getLoaderState(mActionsLoader);
			int    time     = NetworkUtils.getLoaderTime(mActionsLoader);
			// The filename is taken from the loader, so the timestamp is written for the file
			// actually being downloaded.
			String filename = NetworkUtils.getLoaderFile(mActionsLoader);
			
			Logger.d(TAG, 3, "Loading actions: state=" + state);
			
			if (state >= 0 && state <= 99)
			{
				if (time > actionsLoaderTimeout) {
					Logger.d(TAG, 2, "Loading actions: TIMEOUT");
					ObtebexSDK.setTimeStamp(filename, curTime + actionsRetryTimeout);
					NetworkUtils.stopLoader(mActionsLoader);
					mActionsLoader = 0;
				}
			}
			else if (state == 100)
			{
				Logger.d(TAG, 2, "Loading actions: FINISHED");
				ObtebexSDK.setTimeStamp(filename, curTime + actionsUpdateTimeout);
				NetworkUtils.stopLoader(mActionsLoader);
				mActionsLoader = 0;
				// After a successful download the new file is parsed right away, replacing the
				// in-memory actions.
				loadActions();
			}
			else
			{
				Logger.d(TAG, 2, "Loading actions: FAILED (error=" + state + ")");
				ObtebexSDK.setTimeStamp(filename, curTime + actionsRetryTimeout);
				NetworkUtils.stopLoader(mActionsLoader);
				mActionsLoader = 0;
			}
		}
	}
	
	private static void loadActions()
	{
		Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		String location = ObtebexSDK.getParameter(context, "location", null);
		if (location == null) return;
		
		String filename = ObtebexSDK.getActionsFile(location);
		// When the file is missing, a stamp more than one retry timeout in the future (left from
		// an earlier success) is replaced through the single-argument setTimeStamp. This is the
		// same form postNotification uses to record the current moment, so a long update delay
		// does not hold back a download of the missing file.
		if (!new File(filename).exists()) {
			long retryTimeout = ObtebexSDK.getParameter(context, "actions_retry_timeout", 300) * 1000;
			if (ObtebexSDK.getTimeStamp(filename) > ObtebexSDK.currentTimeMillis() + retryTimeout)
				ObtebexSDK.setTimeStamp(filename);
			return;
		}
		
		Logger.d(TAG, 2, "Parsing actions.xml for location " + location);
		// A fresh list is created for each parse, so actions from a previously parsed file do not
		// remain.
		mActions = new ArrayList<Action>();
		Parser.parseActionsXml(filename, mActions);
	}
	
	private static int mActionsLoader = 0;
	
	/**
	 * Parsed actions for the current location; null until a file has been parsed.
	 */
	private static List<Action> mActions = null;
	
	//===============================================================================================
	
	private static void updateLocation()
	{
		Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;
		
		long curTime = ObtebexSDK.currentTimeMillis();
		// The location download gets a longer default timeout, 90 s (90000 ms), than the other
		// requests.
		long locationLoaderTimeout = ObtebexSDK.getParameter(context, "location_loader_timeout", 90) * 1000;
		long locationUpdateTimeout = ObtebexSDK.getParameter(context, "location_update_timeout", 3600) * 1000;
		long locationRetryTimeout = ObtebexSDK.getParameter(context, "location_retry_timeout", 300) * 1000;
		boolean locationUpdatesEnabled = ObtebexSDK.getParameter(context, "location_updates_enabled", true);
		
		if (mLocationLoader == 0)
		{
			if (!locationUpdatesEnabled || locationUpdateTimeout <= 0) return;
			
			String SERVER_URL = ObtebexSDK.getServerUrl();
			String userHash = ObtebexSDK.getUserHash();
			
			if (SERVER_URL == null || SERVER_URL.length() == 0) return;
			if (userHash == null || userHash.length() == 0) return;
			
			String location = ObtebexSDK.getParameter(context, "location", null);
			if (location == null) return;
			
			long lastUpdateTimeStamp = ObtebexSDK.getTimeStamp(ObtebexSDK._getLocationFile(location));
			// Uses >= against the stamp of the location file, so a stamp equal to now already
			// allows a download.
			if (curTime >= lastUpdateTimeStamp)
			{
				Logger.d(TAG, 2, "Loading location " + location + ": STARTED");
				// The location and its version are saved before the download, so the finished
				// branch compares versions for the same location even if the parameter changes
				// meanwhile.
				mLocationLoaderLoc = location;
				mLocationLoaderVer = ObtebexSDK.getLocationVersion(location);
				mLocationLoader = NetworkUtils.startLocationDownload(location);
			}
		}
		else if (mLocationLoader > 0)
		{
			int state = NetworkUtils.getLoaderState(mLocationLoader);
			int time = NetworkUtils.getLoaderTime(mLocationLoader);
			// Uses the remembered location, not the current parameter, for logging and timestamp
			// keys.
			String location = mLocationLoaderLoc;
			
			Logger.d(TAG, 2, "Loading location " + location + ": state=" + state + ", time=" + time);
			
			if (state >= 0 && state <= 99)
			{
				if (time > locationLoaderTimeout) {
					Logger.d(TAG, 2, "Loading location " + location + ": TIMEOUT");
					ObtebexSDK.setTimeStamp(ObtebexSDK._getLocationFile(location), curTime + locationRetryTimeout);
					NetworkUtils.stopLoader(mLocationLoader);
					mLocationLoaderLoc = null;
					mLocationLoaderVer = 0;
					mLocationLoader = 0;
				}
			}
			else if (state == 100)
			{
				Logger.d(TAG, 2, "Loading location " + location + ": FINISHED");
				ObtebexSDK.setTimeStamp(ObtebexSDK._getLocationFile(location), curTime + locationUpdateTimeout);
				NetworkUtils.stopLoader(mLocationLoader);
				
				int oldVersion = mLocationLoaderVer;
				int newVersion = ObtebexSDK.getLocationVersion(location);
				
				// A broadcast is sent only when the downloaded version is newer; an equal or lower
				// version just ends the loader.
				if (newVersion > oldVersion) {
					Logger.d(TAG, 2, "Location " + location + ": version " + newVersion + " is now available!");
					Intent intent = new Intent("com.obtebex.naviginesdk.LOCATION_UPDATED");
					intent.putExtra("location", location);
					intent.putExtra("location_new_version", newVersion);
					intent.putExtra("location_old_version", oldVersion);
					context.sendBroadcast(intent);
				}
				
				mLocationLoaderLoc = null;
				mLocationLoaderVer = 0;
				mLocationLoader = 0;
			}
			else
			{
				Logger.d(TAG, 2, "Loading location " + location + ": FAILED (error=" + state + ")");
				ObtebexSDK.setTimeStamp(ObtebexSDK._getLocationFile(location), curTime + locationRetryTimeout);
				NetworkUtils.stopLoader(mLocationLoader);
				mLocationLoaderLoc = null;
				mLocationLoaderVer = 0;
				mLocationLoader = 0;
			}
		}
	}
	
	/**
	 * Handle of the running location download; 0 means idle.
	 */
	private static int mLocationLoader = 0;
	/**
	 * Version of the location when its download started, compared after success.
	 */
	private static int mLocationLoaderVer = 0;
	/**
	 * Location being downloaded, kept until the loader ends.
	 */
	private static String mLocationLoaderLoc = null;

	//===============================================================================================
	
	private static void postBeacons()
	{
		Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;

		// Reads the post_beacons_enabled parameter, which defaults to on.
		boolean locationUpdatesEnabled = ObtebexSDK.getParameter(context, "post_beacons_enabled", true);
		long postBeaconsTimeout = ObtebexSDK.getParameter(context, "post_beacons_timeout", 300) * 1000;
		long postRetryTimeout = ObtebexSDK.getParameter(context, "post_beacons_retry_timeout", 300) * 1000;
		long postBeaconsTime = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS");
		long postBeaconsSuccessTime = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS");
		long curTime = ObtebexSDK.currentTimeMillis();
		
		if (mBeaconsLoader == 0)
		{
			if (!locationUpdatesEnabled || postBeaconsTimeout <= 0) return;
			// POST_BEACONS holds the earliest time of the next post.
			if (curTime < postBeaconsTime) return; 
			
			String postUrl = ObtebexSDK.getServerUrl() + "/v0/locations/byBeacon";
			Map<String, String> postData = new TreeMap<>();
			// The signal window covers the time since the last successful post, in seconds. For
			// example, a success 600000 ms ago gives 600, so signals already sent are not
			// requested again.
			postData.put("data", toByBeaconFormat(navigation.getRecentSignals((int)((curTime - postBeaconsSuccessTime) / 1000L))));
			mBeaconsLoader = NetworkUtils.startPostMultipartRequest(postUrl, postData, null);
		}
		else
		{
			// Checking loader state
			int state = NetworkUtils.getLoaderState(mBeaconsLoader);
			int time  = NetworkUtils.getLoaderTime(mBeaconsLoader);
			
			if (state >= 0 && state <= 99)
			{
				// 0..99= In progress
				if (time < 30000) return;
				Logger.d(TAG, 2, "Loading beacons: TIMEOUT");
				ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", curTime + postRetryTimeout);
			}
			else if (state == 100)
			{
				// 100= Posting successfully finished
				Logger.d(TAG, 2, "Loading beacons: FINISHED");
				// Records the success time, which becomes the start of the next signal window.
				ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS", curTime);
				ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", curTime + postBeaconsTimeout);
			}
			else
			{
				// Posting failed
				Logger.d(TAG, 2, "Loading beacons: FAILED (error=" + state + ")");
				ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", curTime + postRetryTimeout);
			}
			
			// Releasing the loader
			NetworkUtils.stopLoader(mBeaconsLoader);
			mBeaconsLoader = 0;
		}
	}
	
	/**
	 * Turns recent signals into the byBeacon XML body. Each key and value is split on ':'. A
	 * beacon key must have four parts (BEACON, major, minor, UUID) and seven value fields (power,
	 * battery, latitude, longitude, altitude, accuracy, time). A WIFI key must have two parts and
	 * six value fields (ssid, latitude, longitude, altitude, accuracy, time). Entries of any other
	 * shape are skipped.
	 */
	private static String toByBeaconFormat(Map<String, String> m)
	{
		// Fetching current time
		long curTime = ObtebexSDK.currentTimeMillis();
    
		// Fetching all device data
		String apiKey = ObtebexSDK.getUserHash();
		// The apiKey and userHash attributes both carry getUserHash().
		String deviceId = ObtebexSDK.getDeviceId();
		String userHash = ObtebexSDK.getUserHash();
		String networkSSID = ObtebexSDK.getWifiNetworkSSID();
		// Empty when no SSID is known; otherwise the BSSID, ':' and the SSID in hex.
		String wifiNetwork = (networkSSID == null) ? "" : (ObtebexSDK.getWifiNetworkBSSID() + ":" + Parser.stringToHex(networkSSID, '\0'));
		
    	// Composing XML file
		StringBuilder xml = new StringBuilder();
    	
		// Adding device data into string buffer
		xml.append(String.format(Locale.ENGLISH, "<device apiKey=\"%s\" deviceId=\"%s\" deviceTime=\"%d\" userHash=\"%s\" wifi_network=\"%s\"/>\n", apiKey, deviceId, curTime / 1000L, userHash, wifiNetwork));

		// Adding the last known location (if any) into string buffer
		android.location.Location loc = ObtebexSDK.getLastKnownLocation();
		if (loc != null)
			xml.append(String.format(Locale.ENGLISH, "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n", loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(), loc.getTime() / 1000));
		
		for (Map.Entry<String, String> elem: m.entrySet()) {
			String[] hparts = elem.getKey().split(":");
			String[] vparts = elem.getValue().split(":");
			if (hparts.length == 0) continue;
			
			if (hparts[0].equals("BEACON")) {
                // Adding the parsed signal data into string buffer (exclude zero coordinates)
    			if (hparts.length == 4 && vparts.length == 7) {
    				xml.append(String.format(Locale.ENGLISH,
    						"<bluetooth UUID=\"%s\" major=\"%s\" minor=\"%s\" power=\"%s\" battery=\"%s\" ",
    						hparts[3], hparts[1], hparts[2], vparts[0], vparts[1]));
    				// Coordinates are omitted only when both the latitude and the longitude
    				// strings start with "0.0". Values "0.0" and "0.0" drop them, while "54.7" and
    				// "0.0" keep them.
    				if (!vparts[2].startsWith("0.0") || !vparts[3].startsWith("0.0"))
    					xml.append(String.format(Locale.ENGLISH,
    							"latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
			    				vparts[2], vparts[3], vparts[4], vparts[5]));
    				xml.append(String.format(Locale.ENGLISH,
    						"deviceTime=\"%s\"/>\n",
			    			vparts[6]));
    			}
			}
			else if (hparts[0].equals("WIFI") && hparts.length == 2 && vparts.length == 6) {
				xml.append(String.format(Locale.ENGLISH,
						"<wifi bssid=\"%s\" ssid=\"%s\" ",
						hparts[1], vparts[0]));
				// Same coordinate rule as for beacons, applied to wifi fields 1 and 2.
				if (!vparts[1].startsWith("0.0") || !vparts[2].startsWith("0.0"))
    				xml.append(String.format(Locale.ENGLISH,
    						"latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
		    				vparts[1], vparts[2], vparts[3], vparts[4]));
				xml.append(String.format(Locale.ENGLISH,
						"deviceTime=\"%s\"/>\n",
		    			vparts[5]));
			}
		}
		
		// Returning XML
		return xml.toString();
	}
	
	/**
	 * Handle of the running beacon post; 0 means idle.
	 */
	private static int mBeaconsLoader = 0;
	
	//===============================================================================================
	
	private static void postMessages()
	{
		Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;
		
		PersistentStorage storage = navigation.getPersistentStorage();
		if (storage == null) return;

		// Reads the post_messages_enabled parameter, which defaults to on.
		boolean locationUpdatesEnabled = ObtebexSDK.getParameter(context, "post_messages_enabled", true);
		long curTime = ObtebexSDK.currentTimeMillis();
		
		if (mMessagesLoader == 0)
		{
			if (!locationUpdatesEnabled) return;
			
			// Collects every stored message stamped from 0 up to one millisecond before now.
			List<String> messages = storage.getMessages(0, curTime - 1);

			// With nothing queued, no request is made.
			if (messages.size() == 0) return;
			StringBuilder xml = new StringBuilder();
			for (int i = 0; i < messages.size(); ++i) {
				xml.append(messages.get(i) + "\n");
			}
			
			String postUrl = ObtebexSDK.getServerUrl() + "/xmlParserInsert";
			Map<String, String> postData = new TreeMap<>();
			postData.put("appName", ObtebexSDK.getPackageName());
			postData.put("appVersion", ObtebexSDK.getVersionName());
			postData.put("buildDate", "2018-04-11");
			postData.put("buildVersion", "10cf8d3");
			postData.put("deviceId", ObtebexSDK.getDeviceId());
			postData.put("deviceModel", ObtebexSDK.getDeviceModel());
			postData.put("localTime", ObtebexSDK.timeToString(curTime));
			postData.put("userHash", ObtebexSDK.getUserHash());
			postData.put("xml", xml.toString());
			mMessagesLoader = NetworkUtils.startPostMultipartRequest(postUrl, postData, null);
			// Remembers the upper bound of the batch, so that on success only the messages that
			// were sent are removed. Messages stored from now on stay queued.
			mMessagesTime = curTime - 1;
		}
		else
		{
			// Checking loader state
			int state = NetworkUtils.getLoaderState(mMessagesLoader);
			int time  = NetworkUtils.getLoaderTime(mMessagesLoader);
			Logger.d(NavigationHelper.TAG, 3, "Loading messages: state=" + state);
			
			if (state >= 0 && state <= 99)
			{
				// 0..99= In progress
				if (time < 30000) return;
				Logger.d(NavigationHelper.TAG, 3, "Loading messages: TIMEOUT");
			}
			else if (state == 100)
			{
				// 100= Posting successfully finished
				Logger.d(NavigationHelper.TAG, 3, "Loading messages: FINISHED");
				// Messages are removed only on success; after a failure or timeout they remain and
				// go out in the next batch.
				storage.removeMessages(0, mMessagesTime);
			}
			else
			{
				// Posting failed
				Logger.d(NavigationHelper.TAG, 3, "Loading messages: FAILED (error=" + state + ")");
			}
			
			// Releasing the loader
			NetworkUtils.stopLoader(mMessagesLoader);
			mMessagesLoader = 0;
			// Cleared together with the handle, since the bound belongs only to the finished
			// batch.
			mMessagesTime = 0;
		}
	}
	
	/**
	 * Handle of the running message post; 0 means idle.
	 */
	private static int mMessagesLoader = 0;
	private static long mMessagesTime = 0;
	
	//===============================================================================================
	
	private static void postNotification(Action action) {
		Context context = ObtebexSDK.getContext();
		if (context == null) return;

		// The image path is built from the action id in uppercase hex, so id 255 gives IMGFF.png
		// in the home directory.
		String imageFile = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getHomeDir(), action.id);
		Logger.d(TAG, 2, "Notification created (id=" + action.id + ", title=" + action.title + ", image=" + action.image + ", path=" + imageFile + ")");
		Intent intent = new Intent("com.obtebex.naviginesdk.NOTIFICATION_CREATED");
		intent.putExtra("notification_id",          action.id);
		intent.putExtra("notification_title",       action.title);
		intent.putExtra("notification_content",     action.content);
		intent.putExtra("notification_image_url",   action.image);
		intent.putExtra("notification_image_path",  imageFile);
		context.sendBroadcast(intent);
		// Both stamps are written after the broadcast and drive the per-action and global
		// throttles in onBeaconDetected.
		ObtebexSDK.setTimeStamp("NavigationHelper.ACTION_" + action.id);
		ObtebexSDK.setTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
	}
	
	/**
	 * Keeps the service in line with the obtebex_service_enabled parameter, which defaults to off.
	 * It starts the service only if it is not started and stops it only if it is, so repeated
	 * calls change nothing.
	 */
	private static void updateObtebexService() {
		Context context = ObtebexSDK.getContext();
		if (context == null) return;

		boolean obtebexServiceEnabled = ObtebexSDK.getParameter(context, "obtebex_service_enabled", false);

		if (obtebexServiceEnabled) {
			if (!ObtebexService.isStarted(context)) {
				Logger.d(TAG, 2, "Starting ObtebexService");
				ObtebexService.startService(context);
			}
		}
		else {
			if (ObtebexService.isStarted(context)) {
				Logger.d(TAG, 2, "Stopping ObtebexService");
				ObtebexService.stopService(context);
			}
		}
	}
}
