/*
 * Keeps the SDK's server-driven state current and turns beacon sightings into outgoing messages
 * and notifications. The periodic update() runs three steps in order: a config-fetch state
 * machine, an actions-fetch state machine that also reloads the parsed action list, and a check
 * that starts or stops ObtebexService to match a parameter. Each fetch keeps an integer loader
 * handle in a static field across calls, where 0 means idle, and stores its next allowed attempt
 * as a named timestamp. postBeacons batches scan results and posts them in timed windows.
 * onBeaconDetected picks the highest-priority action tied to a seen beacon and broadcasts it as a
 * notification intent.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NavigationHelper
{
    public static final String TAG = "ObtebexSDK.NavigationHelper";
    
    // Configuration loader handle
    private static int mConfigLoader = 0;
    
    /**
     * Advances the config fetch by one step per call instead of blocking: an idle call may start a
     * request, and later calls poll it until it finishes, fails or times out. A success parses the
     * response and pushes the next fetch back by the update timeout; any other outcome pushes it
     * back by the shorter retry timeout.
     */
    private static void updateConfig()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        // The parameters are in seconds and are turned into milliseconds to match
        // currentTimeMillis; with the default 3600, the next fetch after a success is 3,600,000 ms
        // later.
        long loaderTimeout = ObtebexSDK.getParameter(context, "config_loader_timeout", 30) * 1000;
        long updateTimeout = ObtebexSDK.getParameter(context, "config_update_timeout", 3600) * 1000;
        long retryTimeout  = ObtebexSDK.getParameter(context, "config_retry_timeout", 300) * 1000;
        long timeStamp     = ObtebexSDK.getTimeStamp("NavigationHelper.UPDATE_CONFIG");
        long timeNow       = ObtebexSDK.currentTimeMillis();
        
        if (mConfigLoader == 0)
        {
            // A zero or negative update timeout turns fetching off; otherwise a fetch waits until
            // the stored timestamp has passed.
            if (updateTimeout <= 0 || timeNow <= timeStamp)
                return;

            String serverUrl  = ObtebexSDK.getServerUrl();
            String userHash   = ObtebexSDK.getUserHash();
            String deviceId   = ObtebexSDK.getDeviceId();
            // Spaces are percent-encoded by hand because the model name goes straight into the
            // query string.
            String deviceName = ObtebexSDK.getDeviceModel().replace(" ", "%20");
            String wifiAddress = ObtebexSDK.getWifiAddress();
            String perm       = ObtebexSDK.getNavigation().getPermissions();
            
            if (serverUrl == null || serverUrl.length() == 0 ||
                userHash  == null || userHash.length() == 0)
                return;
            
            String url = String.format("%s/apps/config/get?appid=%s&deviceId=%s&model=%s&" +
                                       "buildVersion=%s&buildDate=%s&wifiAddress=%s&perm=%s&format=json&type=android",
                                       serverUrl, userHash, deviceId, deviceName,
                                       "7a529f3", "2017-04-14", wifiAddress, perm);
            Logger.d(TAG, 2, "Loading config: STARTED");
            mConfigLoader = ObtebexSDK.startUrlLoader(url, null);
        }
        else if (mConfigLoader > 0)
        {
            // Polled on every update() while the handle is positive; the elapsed loader time is
            // measured against loaderTimeout.
            int status = ObtebexSDK.checkLoader(mConfigLoader);
            int timePassed = ObtebexSDK.getLoaderTime(mConfigLoader);
            
            Logger.d(TAG, 3, "Loading config: state=" + status);
            
            // Statuses 0–99 are treated as still in progress, 100 as complete, and anything else
            // as an error code.
            if (status >= 0 && status <= 99)
            {
                if (timePassed > loaderTimeout)
                {
                    Logger.d(TAG, 2, "Loading config: TIMEOUT");
                    // Each path that ends the request also stops the loader and clears the handle,
                    // so a later update() can start a new one.
                    ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + retryTimeout);
                    ObtebexSDK.stopLoader(mConfigLoader);
                    mConfigLoader = 0;
                }
            }
            else if (status == 100)
            {
                Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                // The response is parsed before the handle is released, because getLoaderResponse
                // reads it through that handle.
                Parser.parseAppConfig(ObtebexSDK.getLoaderResponse(mConfigLoader));
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + updateTimeout);
                ObtebexSDK.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
            else
            {
                Logger.d(TAG, 2, "Loading config: FAILED (error=" + status + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + retryTimeout);
                ObtebexSDK.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
       }
    }
    
    // Actions loader handle
    private static int mActionsLoader = 0;
    /**
     * Parsed actions for the current location; null until an actions file has been read, and
     * onBeaconDetected does nothing while it is null.
     */
    private static List<Action> mActions = null;
    
    /**
     * Works like updateConfig, but the loader writes the server reply to a per-location file, and
     * the "next fetch" timestamp is stored under that file's path. A finished download triggers
     * loadActions so the in-memory list matches the new file.
     */
    private static void updateActions()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        // On the first call this uses any file already on disk, so actions are available before
        // the first download.
        if (mActions == null) loadActions();
        
        long timeNow = ObtebexSDK.currentTimeMillis();
        long loaderTimeout = ObtebexSDK.getParameter(context, "actions_loader_timeout", 30) * 1000;
        long updateTimeout = ObtebexSDK.getParameter(context, "actions_update_timeout", 300) * 1000;
        long retryTimeout  = ObtebexSDK.getParameter(context, "actions_retry_timeout", 300) * 1000;
        
        if (mActionsLoader == 0)
        {
            if (updateTimeout <= 0) return;
           
            String serverUrl  = ObtebexSDK.getServerUrl();
            String userHash   = ObtebexSDK.getUserHash();
            
            if (serverUrl == null || serverUrl.length() == 0 ||
                userHash  == null || userHash.length() == 0)
                return;
            
            String locFile = ObtebexSDK.getParameter(context, "location_file", null);
            int locationId = ObtebexSDK.getParameter(context, "location_id", 0);
            // Without a location file and a non-zero location id there is no folder or file name
            // to fetch into.
            if (locFile == null || locationId == 0) return;
            
            String folder = new File(locFile).getParent();
            // For example, location_file "/data/loc/map.zip" with location_id 5 gives
            // "/data/loc/actions-5.xml".
            String actionsFile = String.format(Locale.ENGLISH, "%s/actions-%d.xml", folder, locationId);
            String url = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s", serverUrl, locationId, userHash);
            long fetchTime = ObtebexSDK.getTimeStamp(actionsFile);
            File filePath = new File(actionsFile);
            // A fetch also starts when the file is missing, even if its timestamp has not passed
            // yet.
            if (!filePath.exists() || timeNow > fetchTime)
            {
                Logger.d(TAG, 2, "Loading actions: STARTED");
                mActionsLoader = ObtebexSDK.startUrlLoader(url, actionsFile);
            }
        }
        else if (mActionsLoader > 0)
        {
            int status = ObtebexSDK.checkLoader(mActionsLoader);
            int timePassed = ObtebexSDK.getLoaderTime(mActionsLoader);
            // The target path comes back from the loader, so the timestamp lands on the file that
            // was actually requested even if location parameters changed meanwhile.
            String actionsFile = ObtebexSDK.getLoaderFile(mActionsLoader);
            
            Logger.d(TAG, 3, "Loading actions: state=" + status);
            
            if (status >= 0 && status <= 99)
            {
                if (timePassed > loaderTimeout)
                {
                    Logger.d(TAG, 2, "Loading actions: TIMEOUT");
                    ObtebexSDK.setTimeStamp(actionsFile, timeNow + retryTimeout);
                    ObtebexSDK.stopLoader(mActionsLoader);
                    mActionsLoader = 0;
                }
            }
            else if (status == 100)
            {
                Logger.d(TAG, 2, "Loading actions: FINISHED");
                ObtebexSDK.setTimeStamp(actionsFile, timeNow + updateTimeout);
                ObtebexSDK.stopLoader(mActionsLoader);
                mActionsLoader = 0;
                loadActions();
            }
            else
            {
                Logger.d(TAG, 2, "Loading actions: FAILED (error=" + status + ")");
                ObtebexSDK.setTimeStamp(actionsFile, timeNow + retryTimeout);
                ObtebexSDK.stopLoader(mActionsLoader);
                mActionsLoader = 0;
            }
        }
    }
    
    /**
     * Rebuilds mActions from the actions file of the current location. If the context, parameters
     * or file are missing, it leaves mActions unchanged.
     */
    private static void loadActions()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        String locFile = ObtebexSDK.getParameter(context, "location_file", null);
        int locationId = ObtebexSDK.getParameter(context, "location_id", 0);
        if (locFile == null || locationId == 0) return;
        
        String folder = new File(locFile).getParent();
        String actionsFile = String.format(Locale.ENGLISH, "%s/actions-%d.xml", folder, locationId);
        File filePath = new File(actionsFile);
        if (filePath.exists())
        {
            // A new list is made before parsing, so a reload replaces the old actions instead of
            // adding to them.
            mActions = new ArrayList<Action>();
            Parser.parseActionsXml(actionsFile, mActions);
        }
    }
    
    /**
     * Beacon results waiting for the next post, keyed and sorted by BSSID; emptied only after a
     * post.
     */
    private static TreeMap<String, WScanResult> mBeaconMap = new TreeMap<String, WScanResult>();
    
    // Beacon identifier format: (major,minor,uuid)
    private static Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Za-z\\-]+)\\)");
    
    /**
     * Gathers scan results on every call but sends them only when the posting window is open and
     * the oldest gathered result is at least postDelay old. For example, with the default 10 s
     * delay and the oldest entry seen at T, the batch goes out on the first call at or after T +
     * 10,000 ms. It then blocks the next post for post_beacons_timeout.
     */
    public static synchronized void postBeacons(List<WScanResult> results)
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;

        boolean enabled = ObtebexSDK.getParameter(context, "post_beacons_enabled", false);
        long timeout   = ObtebexSDK.getParameter(context, "post_beacons_timeout", 300) * 1000;
        long postDelay = ObtebexSDK.getParameter(context, "post_beacons_delay", 10) * 1000;
        long timeStamp = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS");
        long timeNow   = ObtebexSDK.currentTimeMillis();
        
        // When posting is off, results are not even collected, so nothing builds up while
        // disabled.
        if (!enabled || timeout <= 0) return;
        for (int i = 0; i < results.size(); ++i)
        {
            WScanResult result = results.get(i);
            // Only results of type 3 are kept, and the first result for a BSSID stays; later
            // repeats in the same window do not replace it, so its time is the earliest sighting.
            if (result.type == 3 && !mBeaconMap.containsKey(result.BSSID))
                mBeaconMap.put(result.BSSID, result);
        }
        
        // Results gathered before the window opens are kept, so they go out in the first batch
        // once the timestamp has passed.
        if (timeNow < timeStamp) return;
        if (mBeaconMap.size() == 0) return;
        
        long minTime = timeNow;
        for (Map.Entry<String, WScanResult> entry : mBeaconMap.entrySet())
        {
            WScanResult result = entry.getValue();
            if (result.time < minTime)
                minTime = result.time;
        }
        
        if (timeNow - minTime < postDelay) return;
        
        for (Map.Entry<String, WScanResult> entry : mBeaconMap.entrySet())
        {
            String bssid = entry.getKey();
            WScanResult result = entry.getValue();
            if (result.type != 3) continue;
            
            Matcher matcher = mBeaconPattern.matcher(result.BSSID);
            // A BSSID that does not contain "(major,minor,uuid)" is skipped without being posted.
            if (!matcher.find()) continue;

            int major = -1, minor = -1;
            try { major = Integer.parseInt(matcher.group(1)); } catch (Throwable e) { major = -1; }
            try { minor = Integer.parseInt(matcher.group(2)); } catch (Throwable e) { minor = -1; }
            String uuid = matcher.group(3);
            // Major and minor must fit the 0–65535 range; digit strings too long for an int fail
            // to parse, become -1 and are skipped here.
            if (major < 0 || major > 65535 || minor < 0 || minor > 65535) continue;
            
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(String.format(Locale.ENGLISH, "<B uuid=\"%s\" major=\"%d\" minor=\"%d\"", uuid, major, minor));
            // Battery and power attributes are left out when their value is 0.
            if (result.battery != 0) stringBuilder.append(String.format(Locale.ENGLISH, " battery=\"%d\"", result.battery));
            if (result.power != 0)   stringBuilder.append(String.format(Locale.ENGLISH, " power=\"%d\"", result.power));
            stringBuilder.append("/>");
            String message = stringBuilder.toString();
            Logger.d(TAG, 2, "POST MESSAGE: " + message);
            NativeUtils.jniPostMessage(message);
        }
        
        // The whole map is cleared, including entries skipped above, and the next window opens
        // timeout ms from now.
        mBeaconMap.clear();
        ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow + timeout);
    }
    
    /**
     * Sends free text as an XML element tagged with the device id and the formatted current time,
     * with the text placed in a CDATA section.
     */
    public static synchronized void postEvent(String text)
    {
        long timeNow = ObtebexSDK.currentTimeMillis();
        String message = String.format(Locale.ENGLISH, "<X u=\"%s\" d=\"%s\"><![CDATA[%s]]></X>",
                        ObtebexSDK.getDeviceId(), ObtebexSDK.timeToString(timeNow), text);
        Logger.d(TAG, 2, "POST MESSAGE: " + message);
        NativeUtils.jniPostMessage(message);
    }
    
    public static synchronized void onStart()
    {
    }
    
    // Stop all internal loaders
    public static synchronized void onStop()
    {
        // Only positive handles are stopped, and resetting them to 0 lets the next update() begin
        // new requests.
        if (mConfigLoader > 0)
        {
            ObtebexSDK.stopLoader(mConfigLoader);
            mConfigLoader = 0;
        }
        
        if (mActionsLoader > 0)
        {
            ObtebexSDK.stopLoader(mActionsLoader);
            mActionsLoader = 0;
        }
    }
    
    // Periodic update method
    public static synchronized void update()
    {
        // Runs one step of each background task per call, so callers have to invoke it repeatedly
        // for fetches to progress.
        updateConfig();
        updateActions();
        updateObtebexService();
    }
    
    // Location changed event
    public static synchronized void onLocationChanged()
    {
        // Clearing first means that if the new location has no actions file, mActions stays null
        // rather than keeping the old location's actions.
        mActions = null;
        loadActions();
    }
    
    // Beacon detected event
    public static synchronized void onBeaconDetected(String uuid, int major, int minor, float rssi, float distance)
    {
        // Picks an action to notify for a detected beacon. It is throttled globally by
        // notification_timeout and per action by its frequency. The absolute difference also
        // blocks timestamps that lie in the future.
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        Logger.d(TAG, 3, "onBeaconDetected: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + distance);
        
        boolean enabled = ObtebexSDK.getParameter(context, "notifications_enabled", false);
        long notificationTimeout = ObtebexSDK.getParameter(context, "notification_timeout", 30) * 1000;
        
        long notCreated = ObtebexSDK.getTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        long timeNow   = ObtebexSDK.currentTimeMillis();
        
        if (!enabled) return;
        // With the default 30, a second notification cannot follow within 30,000 ms of the last
        // one.
        if (Math.abs(timeNow - notCreated) < notificationTimeout) return;
        if (mActions == null) return;
        
        Action bestAction = null;
        
        for (int a = 0; a < mActions.size(); ++a)
        {
            Action action = mActions.get(a);
            for (int i = 0; i < action.beacons.size(); ++i)
            {
                Beacon beacon = action.beacons.get(i);
                // A beacon matches only when major, minor and uuid are all equal; rssi and
                // distance play no part in the choice.
                if (!(beacon.major == major && beacon.minor == minor && beacon.uuid.equals(uuid)))
                    continue;
                
                long actionCreated = ObtebexSDK.getTimeStamp("NavigationHelper.ACTION_" + action.id);
                // An action qualifies if its own last notification is at least frequency seconds
                // away; among those, a strictly higher priority wins, so on ties the earlier
                // action in the list is kept.
                if (Math.abs(actionCreated - timeNow) >= 1000 * action.frequency &&
                    (bestAction == null || bestAction.priority < action.priority))
                    bestAction = action;
                
                // Stops after the first matching beacon of an action, so one action is looked at
                // only once per detection.
                break;
            }
        }
        
        if (bestAction == null) return;
        
        postNotification(bestAction);
    }
    
    /**
     * Broadcasts the chosen action as an intent, then updates both the action's timestamp and the
     * global one that onBeaconDetected uses for throttling.
     */
    private static void postNotification(Action action)
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        // The action id is written in uppercase hex, so id 255 gives "IMGFF.png" in the SDK home
        // directory.
        String imagePath = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getHomeDir(), action.id);
        Logger.d(TAG, 2, "Notification created (id=" + action.id + ", title=" + action.title + ", image=" + action.image + ", path=" + imagePath + ")");
        
        Intent intent = new Intent("com.obtebex.naviginesdk.NOTIFICATION_CREATED");
        intent.putExtra("notification_id",   action.id);
        intent.putExtra("notification_title", action.title);
        intent.putExtra("notification_content", action.content);
        intent.putExtra("notification_image_url",  action.image);
        intent.putExtra("notification_image_path", imagePath);
        context.sendBroadcast(intent);
        
        // Updating ACTION[N] & NOTIFICATION_CREATED timestamp
        ObtebexSDK.setTimeStamp("NavigationHelper.ACTION_" + action.id);
        ObtebexSDK.setTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
    }
    
    /**
     * Matches the service's running state to the obtebex_service_enabled parameter on each update,
     * starting or stopping it only when the two differ.
     */
    private static void updateObtebexService()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        boolean enabled = ObtebexSDK.getParameter(context, "obtebex_service_enabled", false);
        if (enabled)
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
