/*
 * Runs the SDK's periodic background exchanges with the navigation server and turns beacon
 * sightings into broadcast notifications. update() drives one step of each task per call:
 * refreshing the app config, downloading the actions file and the location file for the current
 * location, starting or stopping the background service, and posting recent beacon and Wi-Fi
 * signals. Each network task keeps a static loader handle, where 0 means idle. A task starts a
 * request on one call and polls it on later calls until it finishes, fails or runs too long; a
 * persisted timestamp then sets when the next attempt may start. onStop() aborts running loaders,
 * and onBeaconDetected() chooses from the in-memory action list that loadActions() fills.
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
	public static final String TAG = "OBTEBEX_SDK.NavigationHelper";

	/**
	 * Handle of the running config request. 0 means none is running; a positive value is the
	 * handle returned by startUrlPoster, which later calls of updateConfig poll.
	 */
	private static int mConfigLoader = 0;
	
	/**
	 * Advances the config task by one step per call. When idle and the persisted UPDATE_CONFIG
	 * stamp has passed, it posts device details and the last known location to the config
	 * endpoint. When a request is active, it polls it; on success it optionally parses the
	 * response, and on every ending it schedules the next attempt.
	 */
	private static void updateConfig()
	{
		final Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;
		
		final boolean   applyConfig     = ObtebexSDK.getParameter(context, "apply_server_config_enabled", true);
		// Parameters are stored in seconds and converted to milliseconds here. With the defaults a
		// request may run 30 s, a success schedules the next load 1 h later, and a failure or
		// timeout 5 min later.
		final long      loaderTimeout   = ObtebexSDK.getParameter(context, "config_loader_timeout", 30) * 1000;
		final long      updateTimeout   = ObtebexSDK.getParameter(context, "config_update_timeout", 1*60*60) * 1000;
		final long      retryTimeout    = ObtebexSDK.getParameter(context, "config_retry_timeout", 5*60) * 1000;
		
		final long timeStamp = ObtebexSDK.getTimeStamp("NavigationHelper.UPDATE_CONFIG");
		final long timeNow   = ObtebexSDK.currentTimeMillis();
		
		if (mConfigLoader == 0) // Config loader is not started right now
		{
			// Check if we have to start loading new configuration
			if (updateTimeout <= 0 || timeNow <= timeStamp) return;
			
			// Identity values are gathered before the server URL and user hash are checked. If
			// either is null or empty, nothing is sent and the stamp is left unchanged, so the
			// same check repeats on the next call.
			String serverUrl  = ObtebexSDK.getServerUrl();
			String userHash   = ObtebexSDK.getUserHash();
			String androidID  = ObtebexSDK.getAndroidID();
			String deviceHash = ObtebexSDK.getDeviceHash();
			// Build.SERIAL can be null; in that case the literal UNKNOWN is sent in its place.
			String serialNumber = (android.os.Build.SERIAL == null) ? "UNKNOWN" : android.os.Build.SERIAL;
			
			String apiKey        = ObtebexSDK.getUserHash();
			String appId         = ObtebexSDK.getPackageName();
			String deviceId      = ObtebexSDK.getDeviceId();
			// Spaces in the model name are replaced by %20 before the name is placed in the XML
			// attribute.
			String deviceModel   = ObtebexSDK.getDeviceModel().replace(" ", "%20");
			String wifiAddress   = ObtebexSDK.getWifiAddress();
			String permString    = navigation.getPermissions();
			String buildDate     = "2017-08-15";
			String buildVersion  = "e44e2c64";
			
			if (serverUrl == null || serverUrl.length() == 0 || 
				userHash  == null || userHash.length()  == 0)
			{
				return;
			}
			
			// The payload is a small XML fragment. Its device element carries times in whole
			// seconds, so 12345678 ms becomes 12345, and osVersion is built from the SDK level,
			// e.g. Android-25. Locale.ENGLISH keeps number formatting independent of the device
			// locale.
			StringBuilder data = new StringBuilder();
			data.append(String.format(Locale.ENGLISH,
					"<device androidID=\"%s\" apiKey=\"%s\" appId=\"%s\" buildDate=\"%s\" buildVersion=\"%s\" deviceId=\"%s\" deviceHash=\"%s\" deviceModel=\"%s\" deviceTime=\"%d\" osVersion=\"Android-%d\" perm=\"%s\" serialNumber=\"%s\" userHash=\"%s\" wifiAddress=\"%s\"/>\n",
					androidID, apiKey, appId, buildDate, buildVersion, deviceId, deviceHash, deviceModel, timeNow / 1000, Build.VERSION.SDK_INT, permString, serialNumber, userHash, wifiAddress));
			
			// Get last known location
			android.location.Location loc = ObtebexSDK.getLastKnownLocation();
			// The location element is appended only when a last known fix exists; without one, the
			// request carries just the device element.
			if (loc != null)
			{
				data.append(String.format(Locale.ENGLISH,
						"<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
						loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(), loc.getTime() / 1000));
			}
			
			// The XML text is sent as the single data parameter of the POST.
			String loadUrl = String.format("%s/v0/apps/config", serverUrl);
			Map<String, String> params = new TreeMap<String, String>();
			params.put("data", data.toString());
			
			// Storing the returned handle makes the next call take the polling branch instead of
			// starting another request.
			mConfigLoader = ObtebexSDK.startUrlPoster(loadUrl, params, null);
			Logger.d(TAG, 2, "Loading config: STARTED");
		}
		else if (mConfigLoader > 0) // Report about config loading should arrive soon
		{
			// The branches below treat 0 to 99 as still running, 100 as finished, and any other
			// value as an error code that is logged.
			int      state       = ObtebexSDK.checkLoader(mConfigLoader);
			int      loaderTime  = ObtebexSDK.getLoaderTime(mConfigLoader);
			
			Logger.d(TAG, 3, "Loading config: state=" + state);
			
			if (state >= 0 && state <= 99)
			{
				// A request still running after loaderTimeout (30 s by default) is stopped. The next attempt is
				// pushed back by retryTimeout (300 s by default).
				if (loaderTime > loaderTimeout)
				{
					Logger.d(TAG, 2, "Loading config: TIMEOUT");
					
					ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + retryTimeout);
					ObtebexSDK.stopLoader(mConfigLoader);
					mConfigLoader = 0;
				}
			}
			else if (state == 100)
			{
				Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
				
				// When apply_server_config_enabled is false, the response is still fetched and the
				// stamp is still advanced, but the body is not parsed.
				if (applyConfig)
				{
					Parser.parseAppConfig(ObtebexSDK.getLoaderResponse(mConfigLoader));
				}
				
				// Each ending stops the loader and resets the handle to 0. Only a success uses the
				// longer updateTimeout, so a failed load is retried sooner.
				ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + updateTimeout);
				ObtebexSDK.stopLoader(mConfigLoader);
				mConfigLoader = 0;
			}
			else // Failure
			{
				Logger.d(TAG, 2, "Loading config: FAILED (error=" + state + ")");
				
				ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + retryTimeout);
				ObtebexSDK.stopLoader(mConfigLoader);
				mConfigLoader = 0;
			}
		}
	}
    
    /**
     * Handle of the running actions download, with the same convention that 0 means idle.
     */
    private static int         mActionsLoader = 0;
    /**
     * Actions for the current location held in memory. null means not yet loaded, or no actions
     * file on disk; onBeaconDetected then does nothing.
     */
    private static List<Action> mActions = null;
    
    /**
     * Downloads the actions XML for the configured location into actions-<id>.xml next to the
     * location file, then reloads it into mActions. Unlike the config task, a download starts only
     * when at least one beacon was seen in the last five minutes. Its schedule is stored under the
     * actions file path.
     */
    private static void updateActions()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        // While the list is still null, each call tries to read an existing file from disk, so
        // actions can be used before any download finishes.
        if (mActions == null) loadActions();
        
		final long timeNow = ObtebexSDK.currentTimeMillis();
		final long loaderTimeout = ObtebexSDK.getParameter(context, "actions_loader_timeout", 30) * 1000;
        final long updateTimeout = ObtebexSDK.getParameter(context, "actions_update_timeout", 60*60) * 1000;
		final long retryTimeout  = ObtebexSDK.getParameter(context, "actions_retry_timeout", 5*60) * 1000;
        final boolean updatesEnabled = ObtebexSDK.getParameter(context, "actions_updates_enabled", true);
        
        if (mActionsLoader == 0)
        { 
            // Check if we have to start loading new actions
            if (!updatesEnabled || updateTimeout <= 0) return;
            
            String serverUrl = ObtebexSDK.getServerUrl();
            String userHash  = ObtebexSDK.getUserHash();
            if (serverUrl == null || serverUrl.length() == 0 ||
                userHash  == null || userHash.length()  == 0)
            {
                return;
            }
            
            // Both location_file and location_id must be set; an id of 0 counts as no location.
            final String  locationFile = ObtebexSDK.getParameter(context, "location_file", null);
            final int     locationId   = ObtebexSDK.getParameter(context, "location_id", 0);
            if (locationFile == null || locationId == 0) return;
            
            final String actionsDir = new File(locationFile).getParent();
            final String  actionsFile = String.format(Locale.ENGLISH, "%s/actions-%d.xml", actionsDir, locationId);
            final String  actionsUrl  = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s", serverUrl, locationId, userHash);
            
            // The stamp is keyed by the actions file path, the same key the polling branch later
            // gets back from getLoaderFile.
            final long timeStamp = ObtebexSDK.getTimeStamp(actionsFile);
            int  nBeacons  = 0;
            
            // Recent signal keys are colon-separated with the signal type first. Counting keys
            // whose first field is BEACON tells whether any beacon was seen in the last 300
            // seconds.
            Map<String, String> recentSignals = navigation.getRecentSignals(5*60);
            for (Map.Entry<String, String> entry : recentSignals.entrySet())
            {
                final String[] hparts = entry.getKey().split(":");
                if (hparts.length > 0 && hparts[0].equals("BEACON")) nBeacons++;
            }
            
            // Without a recent beacon, the download waits even when the stamp has passed; the test
            // runs again on every call.
            if (timeNow > timeStamp && nBeacons > 0)
            {
                Logger.d(TAG, 2, "Loading actions: STARTED");
                mActionsLoader = ObtebexSDK.startUrlLoader(actionsUrl, actionsFile);
            }
        }
        else if (mActionsLoader > 0) // Report about actions loading should arrive soon
        {
            final int state = ObtebexSDK.checkLoader(mActionsLoader);
            final int loaderTime  = ObtebexSDK.getLoaderTime(mActionsLoader);
            // The file path is taken back from the loader, so the stamps below land on the same
            // key that was checked when the download started.
            final String actionsFile = ObtebexSDK.getLoaderFile(mActionsLoader);
            
            Logger.d(TAG, 3, "Loading actions: state=" + state);
            
            if (state >= 0 && state <= 99)
            {
                if (loaderTime > loaderTimeout)
                {
                    Logger.d(TAG, 2, "Loading actions: TIMEOUT");
                    
                    ObtebexSDK.setTimeStamp(actionsFile, timeNow + retryTimeout);
                    ObtebexSDK.stopLoader(mActionsLoader);
                    mActionsLoader = 0;
                }
            }
            else if (state == 100)
            {
                Logger.d(TAG, 2, "Loading actions: FINISHED");
                
                // The stamp is written and the handle cleared before loadActions, which then
                // parses the freshly downloaded file.
                ObtebexSDK.setTimeStamp(actionsFile, timeNow + updateTimeout);
                ObtebexSDK.stopLoader(mActionsLoader);
                mActionsLoader = 0;
                
                loadActions(); // Load actions into memory
            }
            else // Failure
            {
                Logger.d(TAG, 2, "Loading actions: FAILED (error=" + state + ")");
                
                ObtebexSDK.setTimeStamp(actionsFile, timeNow + retryTimeout);
                ObtebexSDK.stopLoader(mActionsLoader);
                mActionsLoader = 0;
            }
        }
    }
    
    /**
     * Replaces mActions with the actions parsed from actions-<id>.xml beside the location file. If
     * the file is missing or the parameters are unset, mActions keeps its previous value; after
     * onLocationChanged that value is null.
     */
    private static void loadActions()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        final String  locationFile = ObtebexSDK.getParameter(context, "location_file", null);
        final int     locationId   = ObtebexSDK.getParameter(context, "location_id", 0);
        if (locationFile == null || locationId == 0) return;
        
        final String actionsDir   = new File(locationFile).getParent();
        final String actionsFile = String.format(Locale.ENGLISH, "%s/actions-%d.xml", actionsDir, locationId);
        if (new File(actionsFile).exists())
        {
            // Loading actions from file
            mActions = new ArrayList<Action>();
            Parser.parseActionsXml(actionsFile, mActions);
        }
    }
	
	/**
	 * Handle of the running location file download; 0 means idle.
	 */
	private static int mLocationLoader = 0;
	
	/**
	 * Downloads the location file for location_id through startLocationLoader and reschedules with
	 * a stamp keyed by the file path. Unlike the actions task, it needs no recent beacon, and
	 * nothing is parsed here when it finishes.
	 */
	private static void updateLocation()
	{
		final Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;
		
		final long timeNow       = ObtebexSDK.currentTimeMillis();
		final long loaderTimeout = ObtebexSDK.getParameter(context, "location_loader_timeout", 30) * 1000;
		final long updateTimeout = ObtebexSDK.getParameter(context, "location_update_timeout", 60*60) * 1000;
		final long retryTimeout  = ObtebexSDK.getParameter(context, "location_retry_timeout", 5*60) * 1000;
		final boolean updatesEnabled = ObtebexSDK.getParameter(context, "location_updates_enabled", true);
		
		if (mLocationLoader == 0)
		{
			// Check if we have to start loading new location
			if (!updatesEnabled || updateTimeout <= 0) return;
			
			String serverUrl = ObtebexSDK.getServerUrl();
			String userHash  = ObtebexSDK.getUserHash();
			if (serverUrl == null || serverUrl.length() == 0 ||
				userHash  == null || userHash.length()  == 0)
			{
				return;
			}
			
			final String  locationFile = ObtebexSDK.getParameter(context, "location_file", null);
			final int     locationId   = ObtebexSDK.getParameter(context, "location_id", 0);
			final long    timeStamp    = ObtebexSDK.getTimeStamp(locationFile);
			
			if (locationFile == null || locationId == 0) return;
			
			new File(locationFile);
			// The download starts once the current time reaches the stored stamp; a success pushes
			// that stamp updateTimeout ahead, 1 h by default.
			if (timeNow < timeStamp) return;
			
			Logger.d(TAG, 2, "Loading location #" + locationId + ": STARTED");
			mLocationLoader = ObtebexSDK.startLocationLoader(locationId, locationFile, false);
		}
		else if (mLocationLoader > 0) // Report about location loading should arrive soon
		{
			int state        = ObtebexSDK.checkLoader(mLocationLoader);
			int locationId   = ObtebexSDK.getParameter(context, "location_id", 0);
			// Unlike the other tasks, this timeout is measured with getLoaderStateTime rather than
			// getLoaderTime.
			int loaderTime   = ObtebexSDK.getLoaderStateTime(mLocationLoader);
			String fileName  = ObtebexSDK.getLoaderFile(mLocationLoader);
			
			Logger.d(TAG, 3, "Loading location " + locationId + ": state=" + state);
			
			if (state >= 0 && state <= 99)
			{
				if (loaderTime > loaderTimeout)
				{
					Logger.d(TAG, 2, "Loading location " + locationId + ": TIMEOUT");
					
					// fileName comes from the loader, which keeps the stamp on the same key read
					// as locationFile before the start.
					ObtebexSDK.setTimeStamp(fileName, timeNow + retryTimeout);
					ObtebexSDK.stopLoader(mLocationLoader);
					mLocationLoader = 0;
				}
			}
			else if (state == 100)
			{
				Logger.d(TAG, 2, "Loading location #" + locationId + ": FINISHED");
				
				ObtebexSDK.setTimeStamp(fileName, timeNow + updateTimeout);
				ObtebexSDK.stopLoader(mLocationLoader);
				mLocationLoader = 0;
			}
			else // Failure
			{
				Logger.d(TAG, 2, "Loading location #" + locationId + ": FAILED (error=" + state + ")");
				
				ObtebexSDK.setTimeStamp(fileName, timeNow + retryTimeout);
				ObtebexSDK.stopLoader(mLocationLoader);
				mLocationLoader = 0;
			}
		}
	}
	
	/**
	 * Handle of the running beacon post; 0 means idle.
	 */
	private static int mBeaconsLoader = 0;
	
	/**
	 * Periodically posts the signals seen since the last successful post to the byBeacon endpoint.
	 * Two stamps are kept: POST_BEACONS is the earliest time for the next attempt, and
	 * POST_BEACONS_SUCCESS is the time of the last accepted post, which sets how far back signals
	 * are collected.
	 */
	public static void postBeacons()
	{
		final Context context = ObtebexSDK.getContext();
		if (context == null) return;
		
		NavigationThread navigation = ObtebexSDK.getNavigation();
		if (navigation == null) return;
		
		// Posting stays off unless post_beacons_enabled is set. With it on, the defaults post
		// every 5 min and retry 5 min after a failure or timeout.
		final boolean   postBeaconsEnabled = ObtebexSDK.getParameter(context, "post_beacons_enabled", false);
		final long      postBeaconsTimeout = ObtebexSDK.getParameter(context, "post_beacons_timeout", 5*60) * 1000;
		final long      postRetryTimeout   = ObtebexSDK.getParameter(context, "post_beacons_retry_timeout", 5*60) * 1000;
		final long      postStamp          = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS");
		final long      postSuccess        = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS");
		final long      timeNow          = ObtebexSDK.currentTimeMillis();
		
		if (mBeaconsLoader == 0) // Beacons poster is not started right now
		{
			// Check if we have to start posting beacons
			if (!postBeaconsEnabled || postBeaconsTimeout <= 0) return;
			
			// Check if time for next post comes
			if (timeNow < postStamp) return;
			
			String serverUrl = ObtebexSDK.getServerUrl();
			if (serverUrl == null || serverUrl.length() == 0) return;
			
			String postUrl = serverUrl + "/v0/locations/byBeacon";
			Map<String, String> params = new TreeMap<String, String>();
			// The window is the time since the last success in seconds, e.g. a success 420000 ms
			// ago gives 420 s. Signals from failed attempts are therefore included in the next
			// post. The value is cast to int for getRecentSignals.
			long postTime = (timeNow - postSuccess) / 1000;
			params.put("data",
				NavigationHelper.toByBeaconFormat(navigation.getRecentSignals((int)postTime)));
			
			mBeaconsLoader = ObtebexSDK.startUrlPoster(postUrl, params, null);
		}
		else if (mBeaconsLoader > 0) // Report about beacons posting should arrive soon
		{
			int state        = ObtebexSDK.checkLoader(mBeaconsLoader);
			int loaderTime   = ObtebexSDK.getLoaderTime(mBeaconsLoader);
			
			Logger.d(TAG, 3, "Loading beacons: state=" + state);
			
			if (state >= 0 && state <= 99)
			{
				// This timeout uses the constant NavigationThread.LOADER_TIMEOUT, not a parameter
				// read in this method.
				if (loaderTime > NavigationThread.LOADER_TIMEOUT)
				{
					Logger.d(TAG, 2, "Loading beacons: TIMEOUT");
					
					ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow + postRetryTimeout);
					ObtebexSDK.stopLoader(mBeaconsLoader);
					mBeaconsLoader = 0;
				}
			}
			else if (state == 100)
			{
				Logger.d(TAG, 2, "Loading beacons: FINISHED");
				
				// Only a finished post advances POST_BEACONS_SUCCESS. Timeouts and failures leave
				// it unchanged, which widens the next window.
				ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS", timeNow);
				ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow + postBeaconsTimeout);
				ObtebexSDK.stopLoader(mBeaconsLoader);
				mBeaconsLoader = 0;
			}
			else // Failure
			{
				Logger.d(TAG, 2, "Loading beacons: FAILED (error=" + state + ")");
				
				ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow + postRetryTimeout);
				ObtebexSDK.stopLoader(mBeaconsLoader);
				mBeaconsLoader = 0;
			}
		}
	}

	/**
	 * Builds the XML payload for the byBeacon post. It writes a device element, an optional
	 * location element, then one bluetooth or wifi element for each recent signal whose key and
	 * value split into the expected number of colon-separated fields. Entries of other types, or
	 * with a wrong field count, are skipped.
	 */
	public static String toByBeaconFormat(Map<String, String> recentSignals)
	{
		long timeNow = ObtebexSDK.currentTimeMillis();
		String                 apiKey    = ObtebexSDK.getUserHash();
		String                 deviceId  = ObtebexSDK.getDeviceId();
		String                 userHash  = ObtebexSDK.getUserHash();
		String                 wifiSSID = ObtebexSDK.getWifiNetworkSSID();
		String                 wifiSpec = "";
		// When an SSID is known, wifi_network is the BSSID, a colon, then the SSID in the hex form
		// produced by Parser.stringToHex; otherwise the attribute is empty.
		if (wifiSSID != null)
		{
			wifiSpec = ObtebexSDK.getWifiNetworkBSSID();
			wifiSpec += ":" + Parser.stringToHex(wifiSSID, '\0');
		}
		
		StringBuilder data = new StringBuilder();
		data.append(String.format(Locale.ENGLISH,
				"<device apiKey=\"%s\" deviceId=\"%s\" deviceTime=\"%d\" userHash=\"%s\" wifi_network=\"%s\"/>\n",
				apiKey, deviceId, timeNow / 1000, userHash, wifiSpec));
		
		// Get last known location
		android.location.Location loc = ObtebexSDK.getLastKnownLocation();
		if (loc != null)
		{
			data.append(String.format(Locale.ENGLISH,
					"<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
					loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(), loc.getTime() / 1000));
		}
		
		for (Map.Entry<String, String> entry : recentSignals.entrySet())
		{
			// For a beacon, the key is BEACON:major:minor:uuid and the value is
			// power:battery:latitude:longitude:altitude:accuracy:time. A value such as
			// -59:80:0.0:0.0:0:0:1234 therefore writes no coordinates.
			String[] hparts = entry.getKey().split(":");
			String[] vparts = entry.getValue().split(":");
			
			if (hparts.length == 0) continue;
			
			if (hparts[0].equals("BEACON"))
			{
				// Beacon entries need exactly 4 key fields and 7 value fields; anything else is
				// skipped rather than written in part.
				if (hparts.length != 4 || vparts.length != 7) continue;
				data.append(String.format(Locale.ENGLISH,
						"<bluetooth UUID=\"%s\" major=\"%s\" minor=\"%s\" power=\"%s\" battery=\"%s\" ",
						hparts[3], hparts[1], hparts[2], vparts[0], vparts[1]));
				// Coordinate attributes are written only when the position is known, i.e. the
				// latitude and longitude fields do not both start with "0.0".
				if (!(vparts[2].startsWith("0.0") && vparts[3].startsWith("0.0")))
				{
					data.append(String.format(Locale.ENGLISH,
						"latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
						vparts[2], vparts[3], vparts[4], vparts[5]));
				}
				data.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", vparts[6]));
			}
			else if (hparts[0].equals("WIFI"))
			{
				// Wi-Fi entries need exactly 2 key fields and 6 value fields: ssid, latitude,
				// longitude, altitude, accuracy and device time. The coordinates use the same 0.0
				// test as beacons.
				if (hparts.length != 2 || vparts.length != 6) continue;
				data.append(String.format(Locale.ENGLISH,
						"<wifi bssid=\"%s\" ssid=\"%s\" ",
						hparts[1], vparts[0]));
				if (!(vparts[1].startsWith("0.0") && vparts[2].startsWith("0.0")))
				{
					data.append(String.format(Locale.ENGLISH,
						"latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
						vparts[1], vparts[2], vparts[3], vparts[4]));
				}
				data.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", vparts[5]));
			}
		}
		return data.toString();
	}

    /**
     * Wraps the text in a CDATA section inside an X element that carries the device id and the
     * formatted current time, logs the message, and hands it to the native layer.
     */
    public static void postEvent(String text)
    {
        final long timeNow = ObtebexSDK.currentTimeMillis();
        String message = String.format(Locale.ENGLISH, "<X u=\"%s\" d=\"%s\"><![CDATA[%s]]></X>",
            ObtebexSDK.getDeviceId(), ObtebexSDK.timeToString(timeNow), text);
        Logger.d(TAG, 2, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);
    }
	
	public static void onStart()
	{
	}
	
	/**
	 * Stops each running loader and resets its handle to 0 without touching any stamp. After a
	 * restart, each task therefore checks its schedule again from the idle branch.
	 */
	public static void onStop()
	{
		if (mConfigLoader > 0)
		{
			Logger.d(TAG, 2, "Aborting config loader");
			ObtebexSDK.stopLoader(mConfigLoader);
			mConfigLoader = 0;
		}
        if (mActionsLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting actions loader");
            ObtebexSDK.stopLoader(mActionsLoader);
            mActionsLoader = 0;
        }
		if (mLocationLoader > 0)
		{
			Logger.d(TAG, 2, "Aborting location loader");
			ObtebexSDK.stopLoader(mLocationLoader);
			mLocationLoader = 0;
		}
		if (mBeaconsLoader > 0)
		{
			Logger.d(TAG, 2, "Aborting beacons loader");
			ObtebexSDK.stopLoader(mBeaconsLoader);
			mBeaconsLoader = 0;
		}
	}
	
	/**
	 * Runs one step of each periodic task. It must be called repeatedly, because a started request
	 * is only checked and finished on later calls.
	 */
	public static void update()
	{
		updateConfig();
        updateActions();
		updateLocation();
		updateObtebexService();
		postBeacons();
	}

	/**
	 * Drops the old actions and reads the file for the new location_id at once. If that file does
	 * not exist yet, mActions stays null until updateActions downloads it.
	 */
	public static void onLocationChanged()
	{	
        mActions = null;
        loadActions();
	}
    
    /**
     * Chooses at most one action to announce for a detected beacon. Among active actions that list
     * this uuid, major and minor and whose own frequency period has elapsed, the highest priority
     * wins. The global notifications_timeout, 30 s by default, also limits how often any
     * notification is posted.
     */
    public static void onBeaconDetected(String uuid, int major, int minor, float rssi, float dist)
    {
		final Context context = ObtebexSDK.getContext();
		if (context == null) return;
        Logger.d(TAG, 3, "onBeaconDetected: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist);
        
        final boolean notificationsEnabled = ObtebexSDK.getParameter(context, "notifications_enabled", false);
        final long   notificationTimeout = ObtebexSDK.getParameter(context, "notifications_timeout", 30) * 1000;
        final long   notificationStamp   = ObtebexSDK.getTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
		final long   timeNow = ObtebexSDK.currentTimeMillis();
        
        if (!notificationsEnabled) return;
        
        // Math.abs makes a stamp in the future, e.g. after the device clock moved back, block as
        // well, until the two times differ by at least the timeout.
        if (Math.abs(timeNow - notificationStamp) < notificationTimeout) return;
        
        if (mActions == null) return; // No Actions
        
        Action bestAction = null;
        
        for (int i = 0; i < mActions.size(); i++)
        {
            Action action = mActions.get(i);
            if (!action.active) continue; // Action is not active
            for (int j = 0; j < action.beacons.size(); j++)
            {
                Beacon beacon = action.beacons.get(j);
                if (beacon.major != major || beacon.minor != minor || !beacon.uuid.equals(uuid)) continue;
                long actionStamp = ObtebexSDK.getTimeStamp("NavigationHelper.ACTION_" + action.id);
                // frequency is in seconds, e.g. 600 means the action may fire again only 600000 ms
                // after its last notification. Equal priorities keep the earlier action, since
                // only a strictly higher priority replaces it.
                if (Math.abs(actionStamp - timeNow) >= action.frequency * 1000 &&
                    (bestAction == null || bestAction.priority < action.priority)) bestAction = action;
                // The inner loop stops at the first matching beacon of an action, whether or not
                // that action was chosen, because further beacons would repeat the same test.
                break;
            }
        }
        
        if (bestAction == null) return;
        
        postNotification(bestAction);
    }
    
    private static void postNotification(Action action)
    {
		final Context context = ObtebexSDK.getContext();
		if (context == null) return;
        // The image path is the SDK home dir plus IMG and the action id in upper-case hex, e.g. id
        // 255 gives IMGFF.png.
        final String imageFile = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getHomeDir(), action.id);
        Logger.d(TAG, 2, "Notification created (id=" + action.id + ", title=" + action.title +
            ", image=" + action.image + ", path=" + imageFile + ")");
        // Receivers get the action fields as extras of this broadcast; both the image URL and the
        // local image path are passed.
        Intent intent = new Intent("com.obtebex.naviginesdk.NOTIFICATION_CREATED");
        intent.putExtra("notification_id",          action.id);
        intent.putExtra("notification_title",       action.title);
        intent.putExtra("notification_content",     action.content);
        intent.putExtra("notification_image_url",   action.image);
        intent.putExtra("notification_image_path",  imageFile);
        context.sendBroadcast(intent);
		// Both stamps are recorded after the broadcast. The per-action stamp feeds the frequency
		// check, and the global stamp feeds the notifications_timeout check in onBeaconDetected.
		ObtebexSDK.setTimeStamp("NavigationHelper.ACTION_" + action.id);
        ObtebexSDK.setTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
    }
	
	/**
	 * Keeps the background service in line with obtebex_service_enabled on each update. It starts
	 * the service when the flag is on and the service is not running, and stops it when the flag
	 * is off and the service is running.
	 */
	private static void updateObtebexService()
	{
		final Context context = ObtebexSDK.getContext();
		if (context == null) return;

		boolean serviceEnabled = ObtebexSDK.getParameter(context, "obtebex_service_enabled", false);
		
		if (serviceEnabled)
		{
			if (!ObtebexService.isStarted(context))
			{
				Logger.d(TAG, 2, "Starting ObtebexService");
				ObtebexService.startService(context);
			}
		}
		else
		{
			if (ObtebexService.isStarted(context))
			{
				Logger.d(TAG, 2, "Stopping ObtebexService");
				ObtebexService.stopService(context);
			}
		}
	}
}
