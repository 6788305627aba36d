/*
 * Runs the SDK's periodic network work and turns beacon sightings into notification broadcasts.
 * Each call to update advances five polling state machines: config upload, actions download,
 * location archive download, beacon report and message upload. Each machine keeps one integer
 * loader handle in a static field, where 0 means idle. A machine starts a request when its handle
 * is 0 and its flags and stored timestamps allow it; later calls poll NetworkUtils for the
 * loader's state, record when the next attempt may run where a timestamp is kept, and reset the
 * handle. Downloaded actions are parsed into a static list, which onBeaconDetected searches to
 * pick one action and broadcast it as a notification; onStop aborts every live loader.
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

//=============================================================================================
// NAVIGATION ACTIONS CHECKER: checks pre-defined actions and creates notifications as needed.
//=============================================================================================
public class NavigationHelper
{
    /**
     * Log tag passed to every Logger.d call here together with a verbosity level, 2 for state
     * changes and 3 for per-call detail.
     */
    public static final String TAG = "OBTEBEX_SDK.NavigationHelper";

    //=============================================================================================
    // INSTANCE START
    //=============================================================================================
    public static void onStart()
    {
    }

    //=============================================================================================
    // INSTANCE CLEANUP
    //=============================================================================================
    public static void onStop()
    {
        //------------------------------------------------------------------
        // Remove all pending requests
        //------------------------------------------------------------------
        if (mConfigLoader > 0) {
            // Handles are positive only while a request is live, so only live loaders are stopped.
            // Each one is zeroed so the next update starts its request afresh instead of polling a
            // stopped handle. The cached action list is kept.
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
            mLocationLoader = 0;
            // The location id and archive version captured at download start belong to the aborted
            // loader, so they are cleared with it.
            mLocationLoaderId = 0;
            mLocationLoaderVer = 0;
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

    //=============================================================================================
    // PERIODIC UPDATE
    //=============================================================================================
    public static void update()
    {
        // Each helper either starts its request or polls the running one and returns at once, so
        // update must be called repeatedly for any request to progress past its start.
        NavigationHelper.updateConfig();
        NavigationHelper.updateActions();
        NavigationHelper.updateLocation();
        NavigationHelper.updateObtebexService();
        NavigationHelper.postBeacons();
        NavigationHelper.postMessages();

        // Called once per pass, after every step has had its chance to start, poll or stop its
        // loader.
        NetworkUtils.clearTasks();
    }

    //=============================================================================================
    // ONLOCATIONCHANGED
    //=============================================================================================
    public static void onLocationChanged()
    {
        // The running download was started for the location parameters in force at that time, so
        // it is aborted rather than left to finish.
        if (mActionsLoader > 0) {
            Logger.d(TAG, 2, "Aborting actions loader");
            NetworkUtils.stopLoader(mActionsLoader);
            mActionsLoader = 0;
        }
        // Clearing the list before loadActions means that if the current location has no actions
        // file on disk, mActions stays null and onBeaconDetected ignores beacons until
        // updateActions downloads the file and reloads it.
        mActions = null;
        loadActions();
    }

    //=============================================================================================
    // PROCESSING RECEIVED SIGNALS
    //=============================================================================================
    public static void onBeaconDetected(String uuid, int major, int minor, float rssi, float dist)
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        Logger.d(TAG, 3, "onBeaconDetected: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist);
        boolean notificationsEnabled = (boolean)ObtebexSDK.getParameter(context, "notifications_enabled", false);
        // Parameters are in seconds and are scaled to milliseconds; with the default 30 the pause
        // between notifications is 30000 ms.
        long notificationTimeout = (long)(ObtebexSDK.getParameter(context, "notification_timeout", 30) * 1000);
        long notificationStamp = (long)ObtebexSDK.getTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        long timeNow = ObtebexSDK.currentTimeMillis();

        // Checks run in order: a notification is posted only if notifications are enabled, the
        // pause has expired and an action list is loaded, and any failed check returns silently.
        if (!notificationsEnabled)
            return; // Notifications are not enabled
        // Math.abs makes a stamp later than timeNow count by its distance too. Example: last
        // notification at 100000 and now 120000 give 20000, below 30000, so nothing is posted.
        if (Math.abs(timeNow - notificationStamp) < notificationTimeout)
            return; // Pause between notifications is not expired
        if (mActions == null) return;

        // Searching for the most suitable action:
        Action output = null;
        // Every active action is scanned for a beacon whose major, minor and uuid all match; the
        // uuid comparison is an exact, case-sensitive string match.
        for (int i = 0; i < mActions.size(); ++i) {
            Action action = (Action)mActions.get(i);
            if (!action.active) continue;

            for (int j = 0; j < action.beacons.size(); ++j) {
                Beacon beacon = (Beacon)action.beacons.get(j);
                if (beacon.major == major && beacon.minor == minor && beacon.uuid.equals(uuid)) {
                    // Each action keeps its own stamp keyed by its id, so its frequency, in
                    // seconds, limits how often that single action fires; frequency 60 needs 60000
                    // ms since it last fired.
                    long actionStamp = (long)ObtebexSDK.getTimeStamp("NavigationHelper.ACTION_" + action.id);
                    // The strict < keeps the earlier action on equal priority; for matching
                    // actions with priorities 2, 5 and 5 in list order, the first one with 5 is
                    // chosen.
                    if (Math.abs(actionStamp - timeNow) >= action.frequency*1000 && (output == null || output.priority < action.priority)) {
                        output = action;
                    }
                    // Scanning of this action's beacons stops at the first match, whether or not
                    // the action was chosen.
                    break;
                }
            }
        }
        if (output == null) return;
        postNotification(output);
    }

    //=============================================================================================
    // POST NOTIFICATION
    //=============================================================================================
    private static void postNotification(Action action)
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        // The image path uses the id in upper-case hex, so id 255 gives IMGFF.png in the home
        // directory. Only the path is broadcast; nothing in this code writes the file.
        String dstPath = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getHomeDir(), action.id);

        // Post notification
        Logger.d(TAG, 2, "Notification created"
                    + " (id="    + action.id
                    + ", title=" + action.title
                    + ", image=" + action.image
                    + ", path="  + dstPath + ")");

        // The host app learns of the notification through this broadcast, which carries the text
        // fields, the remote image URL and the local image path.
        Intent intent = new Intent("com.obtebex.naviginesdk.NOTIFICATION_CREATED");
        intent.putExtra("notification_id",         action.id);
        intent.putExtra("notification_title",      action.title);
        intent.putExtra("notification_content",    action.content);
        intent.putExtra("notification_image_url",  action.image);
        intent.putExtra("notification_image_path", dstPath);
        context.sendBroadcast(intent);

        // Both stamps are written after sending: the per-action one gates that action's frequency,
        // and the global one gates the pause checked in onBeaconDetected.
        ObtebexSDK.setTimeStamp("NavigationHelper.ACTION_" + action.id);
        ObtebexSDK.setTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
    }


    //=============================================================================================
    // UPDATE APPLICATION CONFIGURATION FROM REMOTE SERVER
    //=============================================================================================
    private static int mConfigLoader = 0;
    /**
     * Uploads a description of the device, plus a location if known, to the config endpoint, and
     * parses the reply as app config only when apply_server_config_enabled is set. The loader
     * handle is mConfigLoader, 0 when idle. The UPDATE_CONFIG stamp holds the earliest time the
     * next upload may start.
     */
    private static void updateConfig()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        boolean applyConfig     = (boolean)ObtebexSDK.getParameter(context, "apply_server_config_enabled", false);
        long loaderTimeout      = (long)(ObtebexSDK.getParameter(context, "config_loader_timeout", 30)   * 1000);
        // Timeouts are seconds scaled to ms; the defaults give 30000 for the loader, 3600000
        // between updates and 300000 before a retry.
        long updateTimeout      = (long)(ObtebexSDK.getParameter(context, "config_update_timeout", 3600) * 1000);
        long retryTimeout       = (long)(ObtebexSDK.getParameter(context, "config_retry_timeout", 300) * 1000);
        long configStamp        = (long)ObtebexSDK.getTimeStamp("NavigationHelper.UPDATE_CONFIG");
        long timeNow            = ObtebexSDK.currentTimeMillis();

        if (mConfigLoader == 0) {
            // The upload starts only when timeNow has passed the stored stamp, and an update
            // timeout of 0 or less turns it off.
            if (updateTimeout > 0 && timeNow > configStamp) {
                String serverUrl    = ObtebexSDK.getServerUrl();
                String userHash     = ObtebexSDK.getUserHash();
                String androidID    = ObtebexSDK.getAndroidID();
                String deviceHash   = ObtebexSDK.getDeviceHash();
                String serialNumber = (Build.SERIAL == null) ? "UNKNOWN" : Build.SERIAL;
                String apiKey       = ObtebexSDK.getUserHash();
                String appId        = ObtebexSDK.getPackageName();
                String appVersion   = ObtebexSDK.getVersionName();
                String deviceId     = ObtebexSDK.getDeviceId();
                // Spaces are percent-encoded, so "Pixel 2" becomes "Pixel%202"; other characters
                // are sent as they are.
                String deviceModel  = ObtebexSDK.getDeviceModel().replace(" ", "%20");
                String wifiAddress  = ObtebexSDK.getWifiAddress();
                String permStr      = navigation.getPermissions();

                // These values are checked only after the others are read. Without a server URL or
                // user hash the upload is skipped, and since no stamp is written it is tried again
                // on the next update.
                if (serverUrl == null || serverUrl.length() == 0) return;
                if (userHash  == null || userHash.length()  == 0) return;

                StringBuilder data = new StringBuilder();
                // deviceTime is Unix seconds, so timeNow 1500000000123 gives 1500000000; osVersion
                // carries the numeric API level after "Android-".
                data.append(String.format(Locale.ENGLISH, "<device"
                    + " androidID=\"%s\""
                    + " apiKey=\"%s\""
                    + " appId=\"%s\""
                    + " appVersion=\"%s\""
                    + " buildDate=\"%s\""
                    + " buildVersion=\"%s\""
                    + " deviceId=\"%s\""
                    + " deviceHash=\"%s\""
                    + " deviceModel=\"%s\""
                    + " deviceTime=\"%d\""
                    + " osVersion=\"Android-%d\""
                    + " perm=\"%s\""
                    + " serialNumber=\"%s\""
                    + " userHash=\"%s\""
                    + " wifiAddress=\"%s\""
                    + "/>\n"
                    , androidID, apiKey, appId, appVersion, "2018-02-28", "f708a14", deviceId
                    , deviceHash, deviceModel, timeNow/1000L, Build.VERSION.SDK_INT, permStr
                    , serialNumber, userHash, wifiAddress
                    ));

                // The location element is added only when a last known fix exists. Coordinates
                // keep 8 decimals, altitude and accuracy keep 2, and the fix time is in seconds.
                android.location.Location loc = ObtebexSDK.getLastKnownLocation();
                if (loc != null) {
                    data.append(String.format(Locale.ENGLISH,
                        "<location"
                        + " latitude=\"%.8f\""
                        + " longitude=\"%.8f\""
                        + " altitude=\"%.2f\""
                        + " accuracy=\"%.2f\""
                        + " deviceTime=\"%d\""
                        + "/>\n"
                        , loc.getLatitude(), loc.getLongitude()
                        , loc.getAltitude(), loc.getAccuracy()
                        , loc.getTime()/1000L));
                }

                // Starting async requests
                String reqUrl = String.format("%s/v0/apps/config", serverUrl);
                // The whole XML body travels in a single multipart field named data.
                Map<String, String> params = new TreeMap<String, String>();
                params.put("data", data.toString());

                // From here the handle is non-zero, so later updates take the polling branch
                // instead of uploading again.
                mConfigLoader = NetworkUtils.startPostMultipartRequest(reqUrl, params, null);
                Logger.d(TAG, 2, "Loading config: STARTED");
            }
        }

        else if (mConfigLoader > 0) {
            int state = NetworkUtils.getLoaderState(mConfigLoader);
            int time = NetworkUtils.getLoaderTime(mConfigLoader);

            Logger.d(TAG, 3, "Loading config: state=" + state);
            // States 0 to 99 count as still running, 100 as finished, and any other value as a
            // failure code. A running request is abandoned only once its loader time exceeds
            // loaderTimeout.
            if (state >= 0 && state <= 99) {
                if (time > loaderTimeout) {
                    Logger.d(TAG, 2, "Loading config: TIMEOUT");
                    // Timeout and failure both push the next attempt retryTimeout ahead, now +
                    // 300000 by default, instead of retrying on every update.
                    ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + retryTimeout);
                    NetworkUtils.stopLoader(mConfigLoader);
                    mConfigLoader = 0;
                }
            } else if (state == 100) {
                Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                // The upload counts as done whether or not the reply is applied, so the stamp
                // moves a full updateTimeout ahead either way.
                if (applyConfig) {
                    Parser.parseAppConfig(ObtebexSDK.getLoaderResponse(mConfigLoader));
                }

                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + updateTimeout);
                NetworkUtils.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            } else {
                Logger.d(TAG, 2, "Loading config: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", timeNow + retryTimeout);
                NetworkUtils.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
        }
    }

    //=============================================================================================
    // UPDATE NAVIGATION ACTIONS FROM REMOTE SERVER
    //=============================================================================================
    private static int  mActionsLoader = 0;
    /**
     * Actions parsed from the current location's actions file. It is null until loaded, which
     * makes onBeaconDetected ignore beacons. mActionsLoader above is the download handle, 0 when
     * idle.
     */
    private static List<Action> mActions = null;

    /**
     * Keeps the current location's actions file fresh on disk and reloads mActions when a download
     * finishes.
     */
    private static void updateActions()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        // Loading actions if one isn't already loaded:
        if (mActions == null) loadActions();

        long timeNow       = ObtebexSDK.currentTimeMillis();
        long loaderTimeout = (long)(ObtebexSDK.getParameter(context, "actions_loader_timeout", 30)   * 1000);
        long updateTimeout = (long)(ObtebexSDK.getParameter(context, "actions_update_timeout", 3600) * 1000);
        long retryTimeout  = (long)(ObtebexSDK.getParameter(context, "actions_retry_timeout", 300) * 1000);
        boolean updatesEnabled = (boolean)ObtebexSDK.getParameter(context, "actions_updates_enabled", true);

        if (mActionsLoader == 0) {
            // Disabled updates or a non-positive update timeout stop here, after the cached list
            // has already had a chance to load from disk above.
            if (!updatesEnabled || updateTimeout <= 0) return;

            String serverUrl = ObtebexSDK.getServerUrl();
            String userHash  = ObtebexSDK.getUserHash();
            if (serverUrl == null || serverUrl.length() == 0) return;
            if (userHash  == null || userHash.length()  == 0) return;

            String locationArchFile = ObtebexSDK.getParameter(context, "location_file", null);
            int    locationId       = (int)ObtebexSDK.getParameter(context, "location_id", 0);
            if (locationArchFile == null || locationId == 0) return;

            String locationDirectory= new File(locationArchFile).getParent();
            // With location_file /sdcard/loc/a.zip and id 42, the file is
            // /sdcard/loc/actions-42.xml. The same path is the key of the file's timestamp.
            String actionsFile      = String.format(Locale.ENGLISH, "%s/actions-%d.xml", locationDirectory, locationId);
            String actionsUrl       = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s"
                                            , serverUrl, locationId, userHash);

            long lastStamp = (long)ObtebexSDK.getTimeStamp(actionsFile);
            int nRecentSignals = 0;
            {
                // Signal keys begin with a type before the first ':'. Only BEACON keys are
                // counted, within the window 300, which uses the seconds unit that postBeacons
                // also passes.
                Map<String, String> recentSignals = navigation.getRecentSignals(300);
                for (Map.Entry<String, String> ms : recentSignals.entrySet()) {
                    String[] hparts = ms.getKey().split(":");
                    if (hparts.length > 0 && hparts[0].equals("BEACON")) ++nRecentSignals;
                }
            }

            // No download happens until the stamp has passed and at least one beacon was seen
            // recently, so a device away from beacons fetches nothing.
            if (timeNow <= lastStamp || nRecentSignals == 0) return;
            Logger.d(TAG, 2, "Loading actions: STARTED");
            // startGetRequest saves the response to actionsFile. When polling, the path is read
            // back from the loader, so the stamp is written for the file that was requested.
            mActionsLoader = NetworkUtils.startGetRequest(actionsUrl, actionsFile);
        }

        else if (mActionsLoader > 0) {
            int state = NetworkUtils.getLoaderState(mActionsLoader);
            int time = NetworkUtils.getLoaderTime(mActionsLoader);
            String actionsFile = NetworkUtils.getLoaderFile(mActionsLoader);

            Logger.d(TAG, 3, "Loading actions: state=" + state);
            if (state >= 0 && state <= 99) {
                if (time > loaderTimeout) {
                    Logger.d(TAG, 2, "Loading actions: TIMEOUT");
                    ObtebexSDK.setTimeStamp(actionsFile, timeNow + retryTimeout);
                    NetworkUtils.stopLoader(mActionsLoader);
                    mActionsLoader = 0;
                }
            } else if (state == 100) {
                Logger.d(TAG, 2, "Loading actions: FINISHED");
                // On success the next check moves updateTimeout ahead, and loadActions re-reads
                // the file into a new list that replaces mActions.
                ObtebexSDK.setTimeStamp(actionsFile, timeNow + updateTimeout);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
                loadActions();
            } else {
                Logger.d(TAG, 2, "Loading actions: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(actionsFile, timeNow + retryTimeout);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
            }
        }
    }

    /**
     * Reads the actions file into a fresh list, so parsing replaces the old actions rather than
     * appending to them. If the file is absent, mActions is left as it was and the file's stamp is
     * set again with setTimeStamp(actionsFile), the key updateActions compares with timeNow.
     */
    private static void loadActions()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        String locationArchFile = ObtebexSDK.getParameter(context, "location_file", null);
        int    locationId       = (int)ObtebexSDK.getParameter(context, "location_id", 0);
        // Without a location file and a non-zero location id there is no path to read, and
        // mActions stays unchanged.
        if (locationArchFile == null || locationId == 0) return;

        String locationDirectory= new File(locationArchFile).getParent();
        String actionsFile      = String.format(Locale.ENGLISH, "%s/actions-%d.xml", locationDirectory, locationId);

        if (new File(actionsFile).exists()) {
            mActions = new ArrayList<Action>();
            Parser.parseActionsXml(actionsFile, mActions);
        } else {
            ObtebexSDK.setTimeStamp(actionsFile);
        }
    }

    //=============================================================================================
    // UPDATE CURRENT LOCATION FROM REMOTE SERVER
    //=============================================================================================
    private static int  mLocationLoader     = 0;
    /**
     * Id and on-disk archive version of the location, captured when its download starts
     * (mLocationLoader above is the handle). The version is compared after finishing to detect an
     * update, and both values are zeroed whenever the handle is.
     */
    private static int  mLocationLoaderId   = 0;
    private static int  mLocationLoaderVer  = 0;

    private static void updateLocation()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        long timeNow = ObtebexSDK.currentTimeMillis();
        // The default loader timeout here is 90 s, larger than the 30 s default of the other
        // loaders.
        long loaderTimeout = (long)(ObtebexSDK.getParameter(context, "location_loader_timeout", 90)   * 1000);
        long updateTimeout = (long)(ObtebexSDK.getParameter(context, "location_update_timeout", 3600) * 1000);
        long retryTimeout  = (long)(ObtebexSDK.getParameter(context, "location_retry_timeout", 300) * 1000);
        boolean updatesEnabled = (boolean)ObtebexSDK.getParameter(context, "location_updates_enabled", true);

        if (mLocationLoader == 0) {
            if (!updatesEnabled || updateTimeout <= 0) return;

            String serverUrl = ObtebexSDK.getServerUrl();
            String userHash  = ObtebexSDK.getUserHash();
            if (serverUrl == null || serverUrl.length() == 0) return;
            if (userHash  == null || userHash.length()  == 0) return;

            String locationFile = ObtebexSDK.getParameter(context, "location_file", null);
            int    locationId = (int)ObtebexSDK.getParameter(context, "location_id", 0);
            long   locationStamp = (long)ObtebexSDK.getTimeStamp(locationFile);
            if (locationFile == null || locationId == 0) return;

            File file = new File(locationFile);
            // The stamp is the next allowed download time, keyed by the archive path. Unlike the
            // actions download, no recent beacon is required.
            if (timeNow >= locationStamp) {
                Logger.d(TAG, 2, "Loading location #" + locationId + ": STARTED");
                mLocationLoaderId  = locationId;
                // Reads the version of the archive already on disk before the download replaces
                // it.
                mLocationLoaderVer = ObtebexSDK.getArchiveVersion(locationFile);
                mLocationLoader = NetworkUtils.startLocationDownload(locationId, locationFile);
            }
        }

        else if (mLocationLoader > 0) {
            int state = NetworkUtils.getLoaderState(mLocationLoader);
            int time = NetworkUtils.getLoaderTime(mLocationLoader);
            // The path comes from the loader. The id comes from the current parameter and is used
            // in logs only; the broadcast uses mLocationLoaderId.
            String locationFile = NetworkUtils.getLoaderFile(mLocationLoader);
            int locationId = (int)ObtebexSDK.getParameter(context, "location_id", 0);
            Logger.d(TAG, 2, "Loading location " + locationId + ": state=" + state + ", time=" + time);
            if (state >= 0 && state <= 99) {
                if (time > loaderTimeout) {
                    Logger.d(TAG, 2, "Loading location " + locationId + ": TIMEOUT");
                    ObtebexSDK.setTimeStamp(locationFile, timeNow + retryTimeout);
                    NetworkUtils.stopLoader(mLocationLoader);
                    mLocationLoaderId  = 0;
                    mLocationLoaderVer = 0;
                    mLocationLoader = 0;
                }
            } else if (state == 100) {
                Logger.d(TAG, 2, "Loading location #" + locationId + ": FINISHED");
                ObtebexSDK.setTimeStamp(locationFile, timeNow + updateTimeout);
                NetworkUtils.stopLoader(mLocationLoader);
                // With version 3 on disk before the download and 4 now, a LOCATION_UPDATED
                // broadcast goes out with the loader's id and version 4. An equal or lower version
                // sends nothing.
                int locationVer = ObtebexSDK.getArchiveVersion(locationFile);
                if (locationVer > mLocationLoaderVer) {
                    Logger.d(TAG, 2, "Location #" + locationId + ": version " + locationVer + " is now available!");
                    Intent intent = new Intent("com.obtebex.naviginesdk.LOCATION_UPDATED");
                    intent.putExtra("location_id", mLocationLoaderId);
                    intent.putExtra("location_version", locationVer);
                    context.sendBroadcast(intent);
                }
                mLocationLoaderId  = 0;
                mLocationLoaderVer = 0;
                mLocationLoader = 0;
            } else {
                Logger.d(TAG, 2, "Loading location #" + locationId + ": FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(locationFile, timeNow + retryTimeout);
                NetworkUtils.stopLoader(mLocationLoader);
                mLocationLoaderId = 0;
                mLocationLoaderVer = 0;
                mLocationLoader = 0;
            }
        }
    }

    //=============================================================================================
    // POST LAST DETECTED BEACONS
    //=============================================================================================
    private static int mBeaconsLoader = 0;
    /**
     * Reports recently seen beacons and WiFi networks to the byBeacon endpoint. POST_BEACONS holds
     * the next allowed report time, and POST_BEACONS_SUCCESS holds the time of the last accepted
     * one. mBeaconsLoader is the handle.
     */
    private static void postBeacons()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        boolean postBeaconsEnabled = (boolean)ObtebexSDK.getParameter(context, "post_beacons_enabled", false);
        long postBeaconsTimeout = (long)(ObtebexSDK.getParameter(context, "post_beacons_timeout", 300) * 1000);
        long postRetryTimeout = (long)(ObtebexSDK.getParameter(context, "post_beacons_retry_timeout", 300) * 1000);
        long postBeaconsStamp = (long)ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS");
        long postSuccessStamp= (long)ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS");
        long timeNow = ObtebexSDK.currentTimeMillis();

        if (mBeaconsLoader == 0) {
            if (!postBeaconsEnabled || postBeaconsTimeout <= 0) return;
            // post_beacons_timeout is the period between reports, not a loader timeout; with the
            // default 300 the next report comes 300000 ms after a success.
            if (timeNow < postBeaconsStamp) return;

            String byBeaconUrl = ObtebexSDK.getServerUrl() + "/v0/locations/byBeacon";
            Map<String, String> params = new TreeMap<String, String>();
            // The window covers everything since the last successful post. A success at 1000000 ms
            // and now 1300000 give 300 s, so signals from failed posts are sent again next time.
            Map<String, String> recentSignals = navigation.getRecentSignals((int)((timeNow - postSuccessStamp) / 1000L));
            params.put("data", toByBeaconFormat(recentSignals));

            mBeaconsLoader = NetworkUtils.startPostMultipartRequest(byBeaconUrl, params, null);
        }

        else {
            int state = NetworkUtils.getLoaderState(mBeaconsLoader);
            int time = NetworkUtils.getLoaderTime(mBeaconsLoader);
            if (state >= 0 && state <= 99) {
                // The loader timeout here is fixed at 30000 rather than read from a parameter;
                // until it passes, a running request just returns.
                if (time < 30000) return;
                Logger.d(TAG, 2, "Loading beacons: TIMEOUT");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow + postRetryTimeout);
            } else if (state == 100) {
                Logger.d(TAG, 2, "Loading beacons: FINISHED");
                // Only success advances POST_BEACONS_SUCCESS, which widens the next signal window
                // until a report is accepted.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS", timeNow);
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow + postBeaconsTimeout);
            } else {
                Logger.d(TAG, 2, "Loading beacons: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow + postRetryTimeout);
            }
            // Every branch that reaches this point ends the request, so the handle is cleared in
            // one place.
            NetworkUtils.stopLoader(mBeaconsLoader);
            mBeaconsLoader = 0;
        }
    }

    //=============================================================================================
    // BY-BEACON XML GENERATOR
    //=============================================================================================
    private static String toByBeaconFormat(Map<String, String> recentSignals)
    {
        // Builds the XML body: a device element, an optional location element and one element per
        // recognised signal entry. Keys split on ':' as BEACON:major:minor:uuid or WIFI:bssid.
        // Values split as power:battery:lat:lon:alt:acc:time or ssid:lat:lon:alt:acc:time.
        long timeNow = ObtebexSDK.currentTimeMillis();
        String apiKey     = ObtebexSDK.getUserHash();
        String deviceId   = ObtebexSDK.getDeviceId();
        String userHash   = ObtebexSDK.getUserHash();
        String wifiSSID   = ObtebexSDK.getWifiNetworkSSID();
        String wifiSpec   = "";
        // wifi_network is the BSSID, a ':', then the SSID in hex from Parser.stringToHex; it stays
        // empty when there is no SSID.
        if (wifiSSID != null) wifiSpec = ObtebexSDK.getWifiNetworkBSSID() + ":" + Parser.stringToHex(wifiSSID, (char)0);

        StringBuilder data = new StringBuilder();
        data.append(String.format(Locale.ENGLISH,
            "<device"
            + " apiKey=\"%s\""
            + " deviceId=\"%s\""
            + " deviceTime=\"%d\""
            + " userHash=\"%s\""
            + " wifi_network=\"%s\""
            + "/>\n"
            , apiKey, deviceId, timeNow/1000L, userHash, wifiSpec));

        android.location.Location loc = ObtebexSDK.getLastKnownLocation();
        if (loc != null) {
            data.append(String.format(Locale.ENGLISH,
                "<location"
                + " latitude=\"%.8f\""
                + " longitude=\"%.8f\""
                + " altitude=\"%.2f\""
                + " accuracy=\"%.2f\""
                + " deviceTime=\"%d\""
                + "/>\n"
                , loc.getLatitude(), loc.getLongitude()
                , loc.getAltitude(), loc.getAccuracy()
                , loc.getTime()/1000L));
        }

        for (Map.Entry<String, String> ms : recentSignals.entrySet()) {
            String[] hparts = ms.getKey().split(":");
            String[] vparts = ms.getValue().split(":");
            // String.split drops trailing empty strings, so only a key made entirely of ':'
            // characters yields no parts; such entries are skipped.
            if (hparts.length == 0) continue;

            if (hparts[0].equals("BEACON")) {
                // Bluetooth signal:
                if (hparts.length != 4 || vparts.length != 7) continue;

                data.append(String.format(Locale.ENGLISH,
                    "<bluetooth"
                    + " UUID=\"%s\""
                    + " major=\"%s\""
                    + " minor=\"%s\""
                    + " power=\"%s\""
                    + " battery=\"%s\""
                    + " ",
                    hparts[3], hparts[1], hparts[2], vparts[0], vparts[1]));

                // Position attributes are left out when both the latitude and longitude strings
                // begin with "0.0", which the code treats as having no position; "0.0" with
                // "0.000" is dropped.
                if (!(vparts[2].startsWith("0.0") && vparts[3].startsWith("0.0"))) {
                    data.append(String.format(Locale.ENGLISH,
                        "latitude=\"%s\""
                        + " longitude=\"%s\""
                        + " altitude=\"%s\""
                        + " accuracy=\"%s\""
                        + " ",
                        vparts[2], vparts[3], vparts[4], vparts[5]));
                }

                // deviceTime is copied as the stored string, with no unit conversion, and closes
                // the element.
                data.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", vparts[6]));
            }

            else if (hparts[0].equals("WIFI")) {
                // WIFI signal:
                if (hparts.length != 2 || vparts.length != 6) continue;

                // A WiFi element takes its BSSID from the key and its SSID from the first value
                // part, with the position check shifted one part to the left.
                data.append(String.format(Locale.ENGLISH,
                    "<wifi"
                    + " bssid=\"%s\""
                    + " ssid=\"%s\""
                    + " ",
                    hparts[1], vparts[0]));

                if (!(vparts[1].startsWith("0.0") && vparts[2].startsWith("0.0"))) {
                    data.append(String.format(Locale.ENGLISH,
                        "latitude=\"%s\""
                        + " longitude=\"%s\""
                        + " altitude=\"%s\""
                        + " accuracy=\"%s\""
                        + " ",
                        vparts[1], vparts[2], vparts[3], vparts[4]));
                }

                data.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", vparts[5]));
            }
        }
        // An empty signal map still yields the device element, plus the location element if a fix
        // exists.
        return data.toString();
    }

    //=============================================================================================
    // POST PERSISTENT MESSAGES
    //=============================================================================================
    private static int  mMessagesLoader = 0;
    /**
     * Upper bound of the message range sent by the running upload (mMessagesLoader above is the
     * handle). On success exactly that range is removed, so messages stored after the snapshot
     * stay for the next upload.
     */
    private static long mMessagesTime   = 0;
    private static void postMessages()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        final PersistentStorage persistentStorage = navigation.getPersistentStorage();
        if (persistentStorage == null) return;

        boolean postMessagesEnabled = (boolean)ObtebexSDK.getParameter(context, "post_messages_enabled", false);
        long timeNow = ObtebexSDK.currentTimeMillis();

        if (mMessagesLoader == 0) {
            if (!postMessagesEnabled) return;

            // The range ends at timeNow - 1 so that anything stored at timeNow falls outside the
            // snapshot; an empty result sends nothing and starts no loader.
            List<String> messages = persistentStorage.getMessages(0, timeNow - 1);
            if (messages.size() == 0) return;

            StringBuilder data = new StringBuilder();
            for (int i = 0; i < messages.size(); ++i) {
                // Messages are joined one per line into the xml field.
                data.append(messages.get(i) + "\n");
            }

            String messagesUrl = ObtebexSDK.getServerUrl() + "/xmlParserInsert";
            Map<String, String> params = new TreeMap<String, String>();
            params.put("appName", ObtebexSDK.getPackageName());
            params.put("appVersion",  ObtebexSDK.getVersionName());
            params.put("buildDate", "2018-02-28");
            params.put("buildVersion", "f708a14");
            params.put("deviceId",    ObtebexSDK.getDeviceId());
            params.put("deviceModel", ObtebexSDK.getDeviceModel());
            params.put("localTime", ObtebexSDK.timeToString(timeNow));
            params.put("userHash",   ObtebexSDK.getUserHash());
            params.put("xml", data.toString());

            mMessagesLoader = NetworkUtils.startPostMultipartRequest(messagesUrl, params, null);

            mMessagesTime = timeNow - 1;
        }

        else {
            int state = NetworkUtils.getLoaderState(mMessagesLoader);
            int time = NetworkUtils.getLoaderTime(mMessagesLoader);
            if (state >= 0 && state <= 99) {
                // The loader timeout is a fixed 30000, the same as in postBeacons.
                if (time < 30000) return;
                Logger.d(TAG, 2, "Loading messages: TIMEOUT");
            } else if (state == 100) {
                Logger.d(TAG, 2, "Loading messages: FINISHED");
                // Removes only the range captured when the upload started.
                persistentStorage.removeMessages(0, mMessagesTime);
            } else {
                // On timeout or failure nothing is removed and no delay is set, so the same
                // messages are sent again on the next update while posting stays enabled.
                Logger.d(TAG, 2, "Loading messages: FAILED (error=" + state + ")");
            }
            NetworkUtils.stopLoader(mMessagesLoader);
            mMessagesLoader = 0;
            // The range bound is reset with the handle, so it never outlives its upload.
            mMessagesTime = 0;
        }
    }

    //=============================================================================================
    // UPDATE OBTEBEX SERVICE
    //=============================================================================================
    private static void updateObtebexService()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        boolean obtebexServiceEnabled = (boolean)ObtebexSDK.getParameter(context, "obtebex_service_enabled", false);
        // The service is brought into line with the parameter on every update, so changing
        // "obtebex_service_enabled" takes effect on the next call.
        if (obtebexServiceEnabled) {
            // Start or stop is requested only when the service's current state differs from the
            // flag.
            if (!ObtebexService.isStarted(context)) {
                Logger.d(TAG, 2, "Starting ObtebexService");
                ObtebexService.startService(context);
            }
        } else {
            if (ObtebexService.isStarted(context)) {
                Logger.d(TAG, 2, "Stopping ObtebexService");
                ObtebexService.stopService(context);
            }
        }
    }
}
