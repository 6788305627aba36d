/*
 * Runs the SDK's periodic background network work on the navigation thread, and turns detected
 * beacons into notifications. update() is one tick: it calls the config, actions, location,
 * service and upload steps in a fixed order, then clears network tasks. Most steps are small state
 * machines held in a static loader handle. Zero means idle, and a positive value is a running
 * NetworkUtils loader polled on later ticks. Completion, failure or timeout stops the loader,
 * resets the handle and usually stores the next due time as an ObtebexSDK timestamp.
 * onBeaconDetected matches a beacon against the cached action list and passes the chosen action to
 * the registered listener.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps to update configuration files in the background (e.g. routine checking whenever the new location version is available or
 * new triggers should be down loaded). It also helps to process notification action logic (checking whenever new beacon signals should be
 * processed and shown to the user).
 */
public class NavigationHelper
{
    public static final String TAG = "OBTEBEX_SDK.NavigationHelper";

    // Configuration loader
    private static int mConfigLoader = 0;
    
    // Updating the configuration
    private static void updateConfig()
    {
        // Runs one step of the config-upload state machine kept in mConfigLoader. When idle and
        // past the stored UPDATE_CONFIG time, it posts a device description to the server. When a
        // loader is running, it polls it and schedules the next attempt. It returns without effect
        // when the SDK has no context or no navigation thread.
        Context context        = ObtebexSDK.getContext();
        if (context == null)          return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)       return;
        // Loader handles and timestamps are read and written without locking, so every caller must
        // be the navigation thread; any other thread is logged and ignored.
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateConfig: invalid caller thread!");
            return;
        }
        
        // Parameters are given in seconds and converted to milliseconds. For example, the default
        // update timeout of 3600 becomes 3,600,000 ms, so a successful upload repeats about hourly
        // and a failed one after 300,000 ms.
        long loaderTimeout    = ObtebexSDK.getParameter(context, "config_loader_timeout" , 30) * 1000;
        long updateTimeout    = ObtebexSDK.getParameter(context, "config_update_timeout" , 3600) * 1000;
        long retryTimeout     = ObtebexSDK.getParameter(context, "config_retry_timeout"  , 300) * 1000;
        // Earliest time a new upload may start; the branches below push it forward after every
        // finished, failed or timed-out attempt.
        long updateTime       = ObtebexSDK.getTimeStamp("NavigationHelper.UPDATE_CONFIG");
        long currentTime      = ObtebexSDK.currentTimeMillis();
        
        if (mConfigLoader == 0)
        {
            // An updateTimeout of zero or less turns config uploads off entirely.
            if (updateTimeout > 0 && currentTime > updateTime)
            {
                String serverUrl = ObtebexSDK.getServerUrl();
                String userHash  = ObtebexSDK.getUserHash();
                String androidID = ObtebexSDK.getAndroidID();
                String deviceHash  = ObtebexSDK.getDeviceHash();
                // Falls back to the literal UNKNOWN when the platform reports no serial number.
                String serialNumber = Build.SERIAL != null ? Build.SERIAL : "UNKNOWN";
                // apiKey is filled from the same user hash that is sent as userHash.
                String apiKey = ObtebexSDK.getUserHash();
                String appId = ObtebexSDK.getPackageName();
                String appVersion = ObtebexSDK.getVersionName();
                String deviceId = ObtebexSDK.getDeviceId();
                // Spaces in the model name become %20 before it goes into the attribute, e.g.
                // "Model X 1" becomes "Model%20X%201".
                String deviceModel = ObtebexSDK.getDeviceModel().replace(" ", "%20");
                String wifiAddress = ObtebexSDK.getWifiAddress();
                String permString = navigation.getPermissions();
                // Without a server URL and user hash, no request starts and no timestamp changes,
                // so this check repeats on every tick until both are set.
                if (serverUrl == null || serverUrl.length() == 0 ||
                    userHash  == null || userHash.length()  == 0) return;
                
                StringBuilder content = new StringBuilder();
                // Locale.ENGLISH keeps digits and the decimal point fixed whatever the device
                // locale. deviceTime is in whole seconds, e.g. 12,345 ms becomes 12.
                content.append(String.format(Locale.ENGLISH,
                    "<device androidID=\"%s\" apiKey=\"%s\" appId=\"%s\" appVersion=\"%s\" buildDate=\"%s\" buildVersion=\"%s\" deviceId=\"%s\" deviceHash=\"%s\" deviceModel=\"%s\" deviceTime=\"%d\" osVersion=\"Android-%d\" perm=\"%s\" serialNumber=\"%s\" userHash=\"%s\" wifiAddress=\"%s\"/>\n",
                    androidID, apiKey, appId, appVersion, "2020-05-09", "596a44f", 
                    deviceId, deviceHash, deviceModel, currentTime/1000, Build.VERSION.SDK_INT, permString, serialNumber, userHash, wifiAddress));
                
                // The last known location is optional; without one the payload holds only the
                // device element.
                android.location.Location loc = ObtebexSDK.getLastKnownLocation();
                if (loc != null)
                {
                    content.append(String.format(Locale.ENGLISH,
                        "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
                        loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(), loc.getTime() / 1000));
                }
                
                // The request is a multipart POST to serverUrl plus /v0/apps/config with a single
                // form field named data. Later ticks poll the stored handle while it is positive.
                String url = String.format("%s/v0/apps/config", serverUrl);
                Map<String, String> data = new TreeMap<>();
                data.put("data", content.toString());
                mConfigLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
                Logger.d(TAG, 2, "Loading config: STARTED");
            }
        }
        else if (mConfigLoader > 0)
        {
            // States 0 to 99 are treated as still running, 100 as finished and any other value as
            // an error. t0 is the loader's elapsed time, compared in milliseconds.
            int state = NetworkUtils.getLoaderState(mConfigLoader);
            int    t0 = NetworkUtils.getLoaderTime(mConfigLoader);
            Logger.d(TAG, 3, "Loading config: state=" + state);
            if (state >= 0 && state <= 99)
            {
                // A running request is given a fixed 30,000 ms; after that it is stopped and the
                // next try is set to currentTime + retryTimeout.
                if (t0 > 30000)
                {
                    Logger.d(TAG, 2, "Loading config: TIMEOUT");
                    ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", currentTime + retryTimeout);
                    NetworkUtils.stopLoader(mConfigLoader);
                    mConfigLoader = 0;
                }
            }
            else if (state == 100)
            {
                Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                // Success schedules the next upload one updateTimeout ahead. For example,
                // finishing at 1,000,000 ms with the default gives 4,600,000 ms.
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", currentTime + updateTimeout);
                NetworkUtils.stopLoader(mConfigLoader);
                // Resetting to zero lets a later tick start a new request once the stored time has
                // passed.
                mConfigLoader = 0;
            }
            else
            {
                Logger.d(TAG, 2, "Loading config: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", currentTime + retryTimeout);
                NetworkUtils.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
        }
    }
    

    /**
     * Checks only that the navigation thread is the caller; no further work is done here.
     */
    static void onStart()
    {
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if(Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "onStart: invalid caller thread!");
            return;
        }

    }
    
    /**
     * Stops the config, actions, location, beacons and messages loaders when they are running, and
     * resets their handles. For the location loader it also clears the remembered name and
     * version, so a later tick starts from idle.
     */
    static void onStop()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)      return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "onStop: invalid caller thread!");
            return;
        }
        
        if (mConfigLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting config loader");
            NetworkUtils.stopLoader(mConfigLoader);
            mConfigLoader = 0;
        }
        if (mActionsLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting actions loader");
            NetworkUtils.stopLoader(mActionsLoader);
            mActionsLoader = 0;
        }
        if (mLocationLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting location loader");
            NetworkUtils.stopLoader(mLocationLoader);
            mLocationLoaderLoc = null;
            mLocationLoaderVer = 0;
            mLocationLoader    = 0;
        }
        if (mBeaconsLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting beacons loader");
            NetworkUtils.stopLoader(mBeaconsLoader);
            mBeaconsLoader = 0;
        }
        
        if (mMessagesLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting messages loader");
            NetworkUtils.stopLoader(mMessagesLoader);
            mMessagesLoader = 0;
        }
    }

    /**
     * One background tick. Config, actions and location are refreshed first, then the background
     * service is matched to its setting, and then the queued data is uploaded.
     * NetworkUtils.clearTasks runs last, after every step has had its chance to poll and stop its
     * own loader in this tick.
     */
    static void update()
    {
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if(Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "update: invalid caller thread!");
            return;
        }
        updateConfig();
        updateActions();
        updateLocation();
        updateObtebexService();
        postBeacons();
        postMessages();
        postZones();
        postUserEvents();
        NetworkUtils.clearTasks();
    }
    // Actions loader
    private static int        mActionsLoader = 0;
    /**
     * Actions parsed from the current location's actions file. A null value means not loaded, and
     * updateActions then reparses the file; onBeaconDetected reads it through a local copy.
     */
    private static List<Action> mActions = null;

    /**
     * Drops the cached actions so the next updateActions tick reparses the file for whichever
     * location is configured then. The parameter is not read, and nothing changes when there is no
     * navigation thread.
     */
    static void onLocationChanged(Location location) {
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        mActions = null;
    }

    /**
     * Reloads missing actions from disk, then runs the actions-download state machine. A download
     * starts only when all of these hold: updates are enabled, updateTimeout is positive, the
     * server URL and user hash are set, the location resolves to a positive id, the file's stored
     * time has passed, and a beacon was seen in the last 300 seconds.
     */
    private static void updateActions()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)      return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateActions: invalid caller thread!");
            return;
        }
        
        // Parsing from disk happens before any network check, so cached actions are available even
        // when downloads are disabled.
        if (mActions == null) loadActions();
        
        long currentTime = ObtebexSDK.currentTimeMillis();
        long loaderTimeout    = ObtebexSDK.getParameter(context, "actions_loader_timeout" , 30)   * 1000;
        long updateTimeout    = ObtebexSDK.getParameter(context, "actions_update_timeout" , 3600) * 1000;
        long retryTimeout     = ObtebexSDK.getParameter(context, "actions_retry_timeout"  , 300)  * 1000;
        boolean updatesEnabled  = ObtebexSDK.getParameter(context, "actions_updates_enabled", true);
        
        if (mActionsLoader == 0)
        {
            if (updatesEnabled && updateTimeout > 0)
            {
                String serverUrl = ObtebexSDK.getServerUrl();
                String userHash  = ObtebexSDK.getUserHash();
                if (serverUrl == null || serverUrl.length() == 0 ||
                    userHash  == null || userHash.length()  == 0) return;
                
                String locationName = ObtebexSDK.getParameter(context, "location", null);
                if (locationName == null) return;
                
                int locationId = 0;
                // A name such as "#42" is read directly as id 42; any other name is looked up
                // through navigation.lookupLocation. A failed parse or lookup leaves the id at 0.
                if (locationName.matches("#[0-9]+"))
                {
                    try { locationId = Integer.parseInt(locationName.substring(1)); }
                    catch (Throwable t) { }
                }
                else
                {
                    Location location = navigation.lookupLocation(locationName);
                    if (location != null) locationId = location.id;
                }
                // A zero or negative id stops here, so unknown locations never trigger a request.
                if (locationId <= 0) return;
                
                // The actions file path doubles as the timestamp key that records when this file
                // is next due.
                String actionsFile = ObtebexSDK.getActionsFile(locationName);
                // For id 42 this yields serverUrl + "/actions?locationId=42&format=xml&userHash="
                // + userHash.
                String actionsUrl  = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s", serverUrl, locationId, userHash);
                long   updateTime  = ObtebexSDK.getTimeStamp(actionsFile);
                int    numRecentBeacons = 0;
                // Keys are colon-separated with the signal type first. Only entries whose first
                // field is BEACON are counted, e.g. "BEACON:1:2:uuid" counts and "WIFI:..." does
                // not.
                Map<String, String> recentSignals = navigation.getRecentSignals(300);  // Recent signals seen in last 5 minutes
                for (Map.Entry<String, String> entry: recentSignals.entrySet())
                {
                    String[] hkey = entry.getKey().split(":");
                    if (hkey.length > 0 && hkey[0].equals("BEACON")) numRecentBeacons++;
                }
                // Even when due, no download happens until at least one beacon has been seen
                // recently.
                if (currentTime > updateTime && numRecentBeacons > 0)
                {
                    Logger.d(TAG, 2, "Loading actions: STARTED");
                    mActionsLoader = NetworkUtils.startGetRequest(actionsUrl, actionsFile);
                }
            }
        }
        else if (mActionsLoader > 0)
        {
            int    state = NetworkUtils.getLoaderState(mActionsLoader);
            int       t0 = NetworkUtils.getLoaderTime(mActionsLoader);
            // The file path comes from the loader rather than from the current location parameter,
            // so the timestamps below are keyed to the file this loader was started with.
            String  path = NetworkUtils.getLoaderFile(mActionsLoader);
            Logger.d(TAG, 3, "Loading actions: state=" + state);
            if (state >= 0 && state <= 99)
            {
                if (t0 > 30000)
                {
                    Logger.d(TAG, 2, "Loading actions: TIMEOUT");
                    ObtebexSDK.setTimeStamp(path, currentTime + retryTimeout);
                    NetworkUtils.stopLoader(mActionsLoader);
                    mActionsLoader = 0;
                }
            }
            else if (state == 100)
            {
                Logger.d(TAG, 2, "Loading actions: FINISHED");
                ObtebexSDK.setTimeStamp(path, currentTime + updateTimeout);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
                // The new file is parsed at once, so mActions reflects the download without
                // waiting for another tick.
                loadActions();
            }
            else
            {
                Logger.d(TAG, 2, "Loading actions: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(path, currentTime + retryTimeout);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
            }
        }
    }
    
    /**
     * Parses the configured location's actions file into a new list and only then assigns it to
     * mActions, so the field is never set to a partly filled list. If the file does not exist, it
     * stores a timestamp for that path with the one-argument setTimeStamp and leaves mActions
     * unchanged.
     */
    private static void loadActions()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)      return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "loadActions: invalid caller thread!");
            return;
        }
        
        String locationName = ObtebexSDK.getParameter(context, "location", null);
        if (locationName == null) return;
        
        String actionsFile = ObtebexSDK.getActionsFile(locationName);
        if ((new File(actionsFile)).exists())
        {
            Logger.d(TAG, 2, "Parsing actions.xml for location " + locationName);
            List<Action> actions = new ArrayList<Action>();
            Parser.parseActionsXml(actionsFile, actions);
            mActions = actions;
        }
        else
        {
            ObtebexSDK.setTimeStamp(actionsFile);
        }
    }
    
    // Location loader
    private static int mLocationLoader    = 0;
    /**
     * Location version read just before the download started; compared afterwards to decide
     * whether to broadcast an update.
     */
    private static int mLocationLoaderVer = 0;
    /**
     * Name of the location being downloaded. It is kept so the timestamps and the broadcast refer
     * to that location even if the location parameter changes meanwhile.
     */
    private static String mLocationLoaderLoc = null;
    
    /**
     * Runs the location-download state machine. Unlike config and actions, the running-time limit
     * here comes from the location_loader_timeout parameter (default 90 s). A download also starts
     * when the stored time equals the current time, not only once it has passed.
     */
    private static void updateLocation()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)      return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateLocation: invalid caller thread!");
            return;
        }
        
        long currentTime = ObtebexSDK.currentTimeMillis();
        long loaderTimeout    = ObtebexSDK.getParameter(context, "location_loader_timeout" , 90)   * 1000;
        long updateTimeout    = ObtebexSDK.getParameter(context, "location_update_timeout" , 3600) * 1000;
        long retryTimeout     = ObtebexSDK.getParameter(context, "location_retry_timeout"  , 300)  * 1000;
        boolean updatesEnabled  = ObtebexSDK.getParameter(context, "location_updates_enabled", true);
        
        if (mLocationLoader == 0)
        {
            if (updatesEnabled && updateTimeout > 0)
            {
                String serverUrl = ObtebexSDK.getServerUrl();
                String userHash  = ObtebexSDK.getUserHash();
                if (serverUrl == null || serverUrl.length() == 0 ||
                    userHash  == null || userHash.length()  == 0) return;
                
                String locationName = ObtebexSDK.getParameter(context, "location", null);
                if (locationName == null) return;
                
                String locationFile = ObtebexSDK.getLocationFile(locationName);
                long updateTime = ObtebexSDK.getTimeStamp(locationFile);
                // With ">=", a stored time equal to now already counts as due.
                if (currentTime >= updateTime)
                {
                    Logger.d(TAG, 2, "Loading location " + locationName + ": STARTED");
                    mLocationLoaderLoc = locationName;
                    // The version is recorded before the download so any increase it brings can be
                    // detected on completion.
                    mLocationLoaderVer = ObtebexSDK.getLocationVersion(locationName);
                    mLocationLoader    = NetworkUtils.startLocationDownload(locationName);
                }
            }
        }
        else if (mLocationLoader > 0)
        {
            int    state = NetworkUtils.getLoaderState(mLocationLoader);
            int      t0 = NetworkUtils.getLoaderTime(mLocationLoader);
            String name = mLocationLoaderLoc;
            Logger.d(TAG, 2, "Loading location " + name + ": state=" + state + ", time=" + t0);
            if (state >= 0 && state <= 99)
            {
                // loaderTimeout is already in milliseconds, e.g. the default 90 becomes 90,000 ms.
                if (t0 > loaderTimeout)
                {
                    Logger.d(TAG, 2, "Loading location " + name + ": TIMEOUT");
                    ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(name), currentTime + retryTimeout);
                    NetworkUtils.stopLoader(mLocationLoader);
                    mLocationLoaderLoc = null;
                    mLocationLoaderVer = 0;
                    mLocationLoader    = 0;
                }
            }
            else if (state == 100)
            {
                Logger.d(TAG, 2, "Loading location " + name + ": FINISHED");
                ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(name), currentTime + updateTimeout);
                NetworkUtils.stopLoader(mLocationLoader);
                // The version is read again after the download. A broadcast is sent only if it
                // rose, e.g. from 3 to 4; an equal or lower version sends nothing.
                int location_new_version = ObtebexSDK.getLocationVersion(name);
                if (location_new_version > mLocationLoaderVer)
                {
                    Logger.d(TAG, 2, "Location " + name + ": version " + location_new_version + " is now available!");
                    // Receivers get the action com.obtebex.naviginesdk.LOCATION_UPDATED with the
                    // location name and the new and old version numbers as extras.
                    Intent intent = new Intent("com.obtebex.naviginesdk.LOCATION_UPDATED");
                    intent.putExtra("location", name);
                    intent.putExtra("location_new_version", location_new_version);
                    intent.putExtra("location_old_version", mLocationLoaderVer);
                    context.sendBroadcast(intent);
                }
                // Name, version and handle are cleared together so the next tick starts from a
                // consistent idle state.
                mLocationLoaderLoc = null;
                mLocationLoaderVer = 0;
                mLocationLoader    = 0;
            }
            else
            {
                Logger.d(TAG, 2, "Loading location " + name + ": FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(name), currentTime + retryTimeout);
                NetworkUtils.stopLoader(mLocationLoader);
                mLocationLoaderLoc = null;
                mLocationLoaderVer = 0;
                mLocationLoader    = 0;
            }
        }
    }
    
    // User beacons loader
    private static int mBeaconsLoader = 0;
    
    /**
     * Uploads recently seen radio signals as XML. A request starts when uploads are enabled, the
     * timeout is positive and the POST_BEACONS time has been reached. The signal window runs from
     * the last successful upload, so signals missed by failed attempts are sent again.
     */
    private static void postBeacons()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)      return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postBeacons: invalid caller thread!");
            return;
        }
        
        boolean isEnabled       = ObtebexSDK.getParameter(context, "post_beacons_enabled", true);
        long updateTimeout      = ObtebexSDK.getParameter(context, "post_beacons_timeout", 300)       * 1000;
        long retryTimeout       = ObtebexSDK.getParameter(context, "post_beacons_retry_timeout", 300) * 1000;
        long startTime          = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS");
        long successTime        = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS");
        long currentTime        = ObtebexSDK.currentTimeMillis();
        
        if (mBeaconsLoader == 0)
        {
            if (!isEnabled || updateTimeout <= 0 || currentTime < startTime) return;
            // A URL starting with "/" is taken as relative to the server URL; any other value is
            // used unchanged.
            String url = ObtebexSDK.getParameter(context, "post_beacons_url", "/v0/locations/byBeacon");
            if (url.startsWith("/")) url = ObtebexSDK.getServerUrl() + url;
            // Window length in seconds since the last success. For example, success at 1,000,000
            // ms and now at 1,300,000 ms gives 300, so signals from the last 300 seconds are sent.
            int timeSpan = (int)((currentTime - successTime) / 1000);
            Map<String, String> data = new TreeMap<>();
            data.put("data", toByBeaconFormat(navigation.getRecentSignals(timeSpan)));
            mBeaconsLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
        }
        else
        {
            int state   = NetworkUtils.getLoaderState(mBeaconsLoader);
            int loaderT = NetworkUtils.getLoaderTime(mBeaconsLoader);
            
            if (state >= 0 && state <= 99)
            {
                // A request still running under 30,000 ms is left alone; past that, it falls
                // through to the shared stop and reset at the end.
                if (loaderT < 30000) return;
                Logger.d(TAG, 2, "Loading beacons: TIMEOUT");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", currentTime + retryTimeout);
            }
            else if (state == 100)
            {
                Logger.d(TAG, 2, "Loading beacons: FINISHED");
                // Only success moves POST_BEACONS_SUCCESS. Timeouts and failures leave it
                // unchanged, so the next window widens to cover the unsent period.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS", currentTime);
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", currentTime + updateTimeout);
            }
            else
            {
                Logger.d(TAG, 2, "Loading beacons: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", currentTime + retryTimeout);
            }
            // All three finished outcomes share this cleanup, which frees the slot for the next
            // start.
            NetworkUtils.stopLoader(mBeaconsLoader);
            mBeaconsLoader = 0;
        }
    }
    
    /**
     * Builds newline-separated XML elements: one device element, an optional location element,
     * then one element per recent signal. Each map key and value is split on ":". Entries with an
     * unknown type or an unexpected number of fields are skipped without error.
     */
    private static String toByBeaconFormat(Map<String, String> recentSignals)
    {
        long currentTime = ObtebexSDK.currentTimeMillis();
        String apiKey = ObtebexSDK.getUserHash();
        String deviceId = ObtebexSDK.getDeviceId();
        String userHash = ObtebexSDK.getUserHash();
        String wifiAddr = ObtebexSDK.getWifiNetworkSSID();
        String wifiNetwork = "";
        // wifi_network is the BSSID, a colon, and the SSID hex-encoded by Parser.stringToHex; it
        // stays empty when no SSID is reported.
        if (wifiAddr != null)
            wifiNetwork = ObtebexSDK.getWifiNetworkBSSID() + ":" + Parser.stringToHex(wifiAddr, '\0');
        
        StringBuilder xml = new StringBuilder();
        xml.append(String.format(Locale.ENGLISH,
            "<device apiKey=\"%s\" deviceId=\"%s\" deviceTime=\"%d\" userHash=\"%s\" wifi_network=\"%s\"/>\n",
            apiKey, deviceId, currentTime / 1000, userHash, wifiNetwork));
        
        android.location.Location loc = ObtebexSDK.getLastKnownLocation();
        if (loc != null)
        {
            xml.append(String.format(Locale.ENGLISH,
                "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
                loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(), loc.getTime() / 1000));
        }
        
        for (Map.Entry<String, String> entry: recentSignals.entrySet())
        {
            // For example, key "BEACON:100:7:abc" with value "-59:80:0.0:0.0:0:0:12" yields major
            // 100, minor 7 and UUID abc, with power -59, battery 80 and deviceTime 12.
            String[] key  = entry.getKey().split(":");
            String[] args = entry.getValue().split(":");
            if (key.length == 0) continue;
            
            if (key[0].equals("BEACON"))
            {
                // A BEACON entry needs exactly four key fields (type, major, minor, UUID) and
                // seven value fields (power, battery, latitude, longitude, altitude, accuracy,
                // time).
                if (key.length != 4 || args.length != 7) continue;
                xml.append(String.format(Locale.ENGLISH,
                    "<bluetooth UUID=\"%s\" major=\"%s\" minor=\"%s\" power=\"%s\" battery=\"%s\" ",
                    key[3], key[1], key[2], args[0], args[1]));
                // Coordinates are left out when both the latitude and longitude text start with
                // "0.0", which is taken as no position fix.
                if (!(args[2].startsWith("0.0") && args[3].startsWith("0.0")))
                    xml.append(String.format(Locale.ENGLISH,
                        "latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
                        args[2], args[3], args[4], args[5]));
                xml.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", args[6]));
            }
            else if (key[0].equals("WIFI"))
            {
                // A WIFI entry needs two key fields (type, BSSID) and six value fields (SSID,
                // latitude, longitude, altitude, accuracy, time).
                if (key.length != 2 || args.length != 6) continue;
                xml.append(String.format(Locale.ENGLISH, "<wifi bssid=\"%s\" ssid=\"%s\" ", key[1], args[0]));
                if (!(args[1].startsWith("0.0") && args[2].startsWith("0.0")))
                    xml.append(String.format(Locale.ENGLISH,
                        "latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
                        args[1], args[2], args[3], args[4]));
                xml.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", args[5]));
            }
            else if (key[0].equals("EDDYSTONE"))
            {
                // An EDDYSTONE entry needs three key fields (type, namespace, instance) and the
                // same seven value fields as a BEACON entry.
                if (key.length != 3 || args.length != 7) continue;
                xml.append(String.format(Locale.ENGLISH,
                    "<eddystone namespaceId=\"%s\" instanceId=\"%s\" power=\"%s\" battery=\"%s\" ",
                    key[1], key[2], args[0], args[1]));
                if (!(args[2].startsWith("0.0") && args[3].startsWith("0.0")))
                    xml.append(String.format(Locale.ENGLISH,
                        "latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
                        args[2], args[3], args[4], args[5]));
                xml.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", args[6]));
            }
        }
        
        return xml.toString();
    }
    
    // User messages loader
    private static int  mMessagesLoader = 0;
    /**
     * Upper time bound of the messages in the request in flight. On success only messages up to
     * this time are removed, so any stored during the upload remain.
     */
    private static long mMessagesTime   = 0;
    
    /**
     * Uploads the stored heatmap messages. No timestamps are involved: whenever the loader is
     * idle, enabled and storage holds messages, a new request starts. After a failure or timeout
     * the same messages are therefore resent on a following tick.
     */
    private static void postMessages()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)      return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postMessage: invalid caller thread!");
            return;
        }
        
        PersistentStorage storage = navigation.getHeatmapsStorage();
        if (storage == null) return;
        
        boolean isEnabled    = ObtebexSDK.getParameter(context, "post_messages_enabled", true);
        long    currentTime  = ObtebexSDK.currentTimeMillis();
        
        if (mMessagesLoader == 0)
        {
            if (!isEnabled) return;
            // Messages are read from time 0 to currentTime - 1, the same bounds later passed to
            // removeMessages, so removal covers the same range that was read.
            List<String> messages = storage.getMessages(0, currentTime - 1);
            if (messages.size() == 0) return;
            StringBuilder xml = new StringBuilder();
            for (int i = 0; i < messages.size(); i++)
                xml.append(messages.get(i) + "\n");
            String url = ObtebexSDK.getParameter(context, "post_messages_url", "/xmlParserInsert");
            if (url.startsWith("/")) url = ObtebexSDK.getServerUrl() + url;
            Map<String, String> data = new TreeMap<>();
            // The form carries app and device identity along with the messages joined into a
            // single xml field.
            data.put("appName",      ObtebexSDK.getPackageName());
            data.put("appVersion",   ObtebexSDK.getVersionName());
            data.put("buildDate",    "2020-05-09");
            data.put("buildVersion", "596a44f");
            data.put("deviceId",     ObtebexSDK.getDeviceId());
            data.put("deviceModel",  ObtebexSDK.getDeviceModel());
            // localTime is sent as text formatted by ObtebexSDK.timeToString, whereas postZones
            // sends raw milliseconds.
            data.put("localTime",    ObtebexSDK.timeToString(currentTime));
            data.put("userHash",     ObtebexSDK.getUserHash());
            data.put("xml",          xml.toString());
            mMessagesLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
            mMessagesTime   = currentTime - 1;
        }
        else
        {
            int state   = NetworkUtils.getLoaderState(mMessagesLoader);
            int loaderT = NetworkUtils.getLoaderTime(mMessagesLoader);
            Logger.d(TAG, 3, "Loading messages: state=" + state);
            if (state >= 0 && state <= 99)
            {
                // A request still running under 30,000 ms is left alone until a later tick.
                if (loaderT < 30000) return;
                Logger.d(TAG, 3, "Loading messages: TIMEOUT");
            }
            else if (state == 100)
            {
                Logger.d(TAG, 3, "Loading messages: FINISHED");
                // Stored messages are deleted only after a successful upload, and sync then
                // persists the removal.
                storage.removeMessages(0, mMessagesTime);
                storage.sync();
            }
            else
            {
                Logger.d(TAG, 3, "Loading messages: FAILED (error=" + state + ")");
            }
            NetworkUtils.stopLoader(mMessagesLoader);
            mMessagesLoader = 0;
            mMessagesTime   = 0;
        }
    }

    // Zone events loader
    private static int mZonesLoader = 0;
    /**
     * Upper time bound of the zone events in the request in flight; used to remove exactly that
     * range after success.
     */
    private static long mZonesTime  = 0;

    /**
     * Uploads stored zone events with the same read-send-remove pattern as postMessages, but gated
     * by the POST_ZONES time. A timeout or success waits updateTimeout before the next try, and a
     * failure waits retryTimeout.
     */
    private static void postZones()
    {
        Context context = ObtebexSDK.getContext();
        if(context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if(navigation == null)      return;
        if(Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postZones: invalid caller thread!");
            return;
        }

        PersistentStorage storage = navigation.getZonesStorage();
        if(storage == null) return;

        boolean isEnabled     = ObtebexSDK.getParameter(context, "post_zones_enabled", true);
        long updateTimeout    = ObtebexSDK.getParameter(context, "post_zones_timeout", 300)       * 1000;
        long retryTimeout     = ObtebexSDK.getParameter(context, "post_zones_retry_timeout", 300) * 1000;
        long startTime        = ObtebexSDK.getTimeStamp("NavigationHelper.POST_ZONES");
        long currentTime      = ObtebexSDK.currentTimeMillis();

        if(mZonesLoader == 0)
        {
            if(!isEnabled || updateTimeout <= 0 || currentTime < startTime) return;
            List<String> messages = storage.getMessages(0, currentTime - 1);
            if(messages.size() == 0) return;
            StringBuilder xml = new StringBuilder();
            for(String message : messages)
            {
                xml.append(message).append("\n");
            }
            String url = ObtebexSDK.getParameter(context, "post_zones_url", "/zone-events/add");
            if(url.startsWith("/")) url = ObtebexSDK.getServerUrl() + url;
            Map<String, String> data = new TreeMap<>();
            // localTime here is the raw millisecond count as decimal text.
            data.put("localTime", String.valueOf(currentTime));
            data.put("xml", xml.toString());
            data.put("userHash", ObtebexSDK.getUserHash());
            mZonesLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
            mZonesTime   = currentTime - 1;
        }
        else
        {
            int state = NetworkUtils.getLoaderState(mZonesLoader);
            int loadTime = NetworkUtils.getLoaderTime(mZonesLoader);
            Logger.d(TAG, 3, "Loading zone events: state=" + state);
            if(state >= 0 && state <= 99)
            {
                if(loadTime < 30000) return;
                Logger.d(TAG, 3, "Loading zone events: TIMEOUT");
                // After a timeout the next attempt waits the full updateTimeout, not retryTimeout.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", currentTime + updateTimeout);
            }
            else if(state == 100)
            {
                Logger.d(TAG, 3, "Loading zone events: FINISHED");
                // Records when zone events last succeeded; this method itself does not read
                // POST_ZONES_SUCCESS.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES_SUCCESS", currentTime);
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", currentTime + updateTimeout);
                storage.removeMessages(0, mZonesTime);
                storage.sync();
            }
            else
            {
                Logger.d(TAG, 3, "Loading zone events: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", currentTime + retryTimeout);
            }
            NetworkUtils.stopLoader(mZonesLoader);
            mZonesLoader = 0;
            mZonesTime   = 0;
        }

    }

    // User events loader
    private static int mUserEventsLoader = 0;
    /**
     * Upper time bound of the user events in the request in flight; used to remove exactly that
     * range after success.
     */
    private static long mUserEventsTime  = 0;

    /**
     * Uploads stored user events as one JSON body, with short defaults of 10 s between uploads and
     * 30 s after a failure. Unlike the zone upload, it has no updateTimeout check, so a zero
     * timeout just allows an upload on every tick.
     */
    private static void postUserEvents()
    {
        Context context = ObtebexSDK.getContext();
        if(context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if(navigation == null)      return;
        if(Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 3,"postUserEvent: invalid caller thread!");
            return;
        }

        PersistentStorage storage = navigation.getUserEventStorage();
        if(storage == null) return;

        boolean isEnabled     = ObtebexSDK.getParameter(context, "post_user_events_enabled", true);
        long updateTimeout    = ObtebexSDK.getParameter(context, "post_user_events_timeout", 10) * 1000;
        long retryTimeout     = ObtebexSDK.getParameter(context, "post_user_events_retry_timeout", 30) * 1000;
        long startTime        = ObtebexSDK.getTimeStamp("NavigationHelper.POST_USER_EVENTS");
        long currentTime      = ObtebexSDK.currentTimeMillis();

        if(mUserEventsLoader == 0)
        {
            if(!isEnabled) return;
            if (currentTime < startTime) return;
            List<String> messages = storage.getMessages(0, currentTime - 1);
            if(messages.size() == 0) return;
            try
            {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                // Each stored message must parse as a JSON object. One bad message throws, the
                // exception is logged and the handle stays zero, so the same batch is tried again
                // on the next tick.
                for(String message : messages) array.put(new JSONObject(message));
                json.put("events", array);
                json.put("userHash", ObtebexSDK.getUserHash());

                String url = ObtebexSDK.getParameter(context, "post_user_events_url", "/user-events/add");
                if(url.startsWith("/")) url = ObtebexSDK.getServerUrl() + url;
                // The body has the form {"events":[...],"userHash":"..."}, and the batch end time
                // is remembered for removal on success.
                mUserEventsLoader = NetworkUtils.startApplicationJsonRequest(url, json.toString(), null);
                mUserEventsTime = currentTime - 1;
            }
            catch(JSONException e) { Logger.d(TAG, 3, Log.getStackTraceString(e)); }
        }
        else
        {
            int state = NetworkUtils.getLoaderState(mUserEventsLoader);
            int loadTime = NetworkUtils.getLoaderTime(mUserEventsLoader);
            Logger.d(TAG, 3, "Loading user events: state=" + state);
            if(state >= 0 && state <= 99)
            {
                if(loadTime < 30000) return;
                Logger.d(TAG, 3, "Loading user events: TIMEOUT");
                // After a timeout the next attempt waits updateTimeout, the same as after success.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_USER_EVENTS", currentTime + updateTimeout);
            }
            else if(state == 100)
            {
                Logger.d(TAG, 3, "Loading user events: FINISHED");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_USER_EVENTS", currentTime + updateTimeout);
                storage.removeMessages(0, mUserEventsTime);
                storage.sync();
            }
            else
            {
                Logger.d(TAG, 3, "Loading user events: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_USER_EVENTS", currentTime + retryTimeout);
            }
            NetworkUtils.stopLoader(mUserEventsLoader);
            mUserEventsLoader = 0;
            mUserEventsTime   = 0;
        }
    }
    

    
    // Obtebex service
    private static void updateObtebexService()
    {
        // Keeps the background service in line with obtebex_service_enabled, choosing the service
        // class by API level. It returns without effect when there is no context or navigation
        // thread, or when called from another thread.
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation  = ObtebexSDK.getNavigation();
        if (navigation == null)      return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateObtebexService: invalid caller thread!");
            return;
        }
        
        // Defaults to false, so the service stays stopped unless enabled. It is read on every
        // tick, so a change takes effect on the next update().
        boolean enabled = ObtebexSDK.getParameter(context, "obtebex_service_enabled", false);
        if (enabled)
        {
            // API 26 and above use ObtebexJobService, older ones ObtebexService. Each tick
            // starts or stops the service to match obtebex_service_enabled.
            if (Build.VERSION.SDK_INT >= 26)
            {
                // The isStarted check avoids starting the service again on every tick.
                if (!ObtebexJobService.isStarted(context))
                {
                    Logger.d(TAG, 2, "Starting ObtebexJobService");
                    ObtebexJobService.startService(context);
                }
            }
            else
            {
                if (!ObtebexService.isStarted(context))
                {
                    Logger.d(TAG, 2, "Starting ObtebexService");
                    ObtebexService.startService(context);
                }
            }
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 26)
            {
                if (ObtebexJobService.isStarted(context))
                {
                    Logger.d(TAG, 2, "Stopping ObtebexJobService");
                    ObtebexJobService.stopService(context);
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

    // Notification listener
    private static ObtebexNotification.Listener mNotificationListener = null;
    
    // Install notification listener
    public static void setNotificationListener(ObtebexNotification.Listener listener)
    {
        // Replaces any previous listener. With null, onBeaconDetected still selects actions and
        // updates the timestamps, but no one is notified.
        mNotificationListener = listener;
    }
    
    /**
     * Picks at most one action for a detected beacon and hands it to the listener. Nothing happens
     * while notifications are disabled or within notification_timeout (default 30 s) of the last
     * notification. Each active action whose beacon list matches must also be past its own
     * frequency since it last fired. Among these, the highest priority wins. It has no thread
     * check and reads mActions through a local copy.
     */
    static void onBeaconDetected(String uuid, int major, int minor, float rssi, float dist)
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        Logger.d(TAG, 3, "onBeaconDetected: major=" + major + "; minor=" + minor + "; uuid="  + uuid + "; rssi=" + rssi + "; dist=" + dist);
        boolean notificationsEnabled = ObtebexSDK.getParameter(context, "notifications_enabled", false);
        long    notificationTimeout = ObtebexSDK.getParameter(context, "notification_timeout", 30) * 1000;
        long    notificationCreated = ObtebexSDK.getTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        long    currentTime = ObtebexSDK.currentTimeMillis();
        
        if (!notificationsEnabled) return;
        // Math.abs also blocks when the stored time lies ahead of now. For example, last
        // notification at 100,000 ms and now 120,000 ms gives 20,000 < 30,000, so it returns.
        if (Math.abs(currentTime - notificationCreated) < notificationTimeout) return;
        
        List<Action> actions = mActions;
        if (actions == null) return;
        Action selectedAction = null;
        for (int i = 0; i < actions.size(); i++)
        {
            Action action = actions.get(i);
            if (!action.active) continue;
            for (int j = 0; j < action.beacons.size(); j++)
            {
                Beacon beacon = action.beacons.get(j);
                // Major and minor must be equal and the UUID text must match exactly, including
                // letter case.
                if (beacon.major == major && beacon.minor == minor && beacon.uuid.equals(uuid))
                {
                    long actionStamp = ObtebexSDK.getTimeStamp("NavigationHelper.ACTION_" + action.id);
                    // action.frequency is in seconds, e.g. 600 means the action fires at most once
                    // per 600,000 ms.
                    if (Math.abs(actionStamp - currentTime) >= action.frequency * 1000)
                    {
                        // The strict comparison keeps the earlier action in list order when
                        // priorities are equal.
                        if (selectedAction == null || selectedAction.priority < action.priority)
                            selectedAction = action;
                    }
                    // Only the first matching beacon of each action is checked before moving to
                    // the next action.
                    break;
                }
            }
        }
        
        if (selectedAction != null)
        {
            // The image path is the user directory plus the action id in uppercase hex, e.g. id
            // 255 gives IMGFF.png; the path is passed to the listener and no file is written here.
            String path = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getUserDir(), selectedAction.id);
            Logger.d(TAG, 2, "Notification created (id="+selectedAction.id+", title="+selectedAction.title+", image="+selectedAction.image+", path="+path+")");
            ObtebexNotification.Listener listener = mNotificationListener;
            if (listener != null)
                listener.onNotificationReceived(
                    context, new ObtebexNotification(selectedAction.id, 
                                                      selectedAction.title, 
                                                      selectedAction.content, 
                                                      selectedAction.image, 
                                                      path));
            // Both timestamps are set with the one-argument setTimeStamp after the listener call,
            // whether or not a listener is installed, which starts the per-action and global
            // cool-downs.
            ObtebexSDK.setTimeStamp("NavigationHelper.ACTION_" + selectedAction.id);
            ObtebexSDK.setTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        }
    }
}
