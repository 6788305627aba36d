/*
 * Runs the SDK's background network work on the navigation thread. Each update() call advances a
 * config post, an actions download, a location download, a service start/stop check, and uploads
 * of recent beacon and Wi-Fi signals, stored messages and zone events, in that order. Each
 * transfer keeps a static loader handle: 0 means idle, and a positive handle is polled through
 * NetworkUtils until its state is 100 (done), any other value outside 0–99 (failed), or it has run
 * too long; then it is stopped and reset to 0. Persistent ObtebexSDK timestamps decide when an
 * idle task may start again: success pushes them out by an update interval, failure by a shorter
 * retry interval. update, onStart, onStop and each task method return early unless called on the
 * navigation thread. onBeaconDetected uses the parsed actions list to pick a notification for the
 * registered listener.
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

/**
 * All members are static, so the loader handles, the actions list and the listener are shared
 * process-wide.
 */
public class NavigationHelper
{
    public static final String TAG = "OBTEBEX_SDK.NavigationHelper";

    // Post configuration
    private static int mConfigLoader = 0;

    /**
     * Advances the config post by one step per call. When idle and past the UPDATE_CONFIG time, it
     * builds a device element and an optional location element and starts a multipart POST; when a
     * loader exists, it polls it and schedules the next attempt. With the defaults, success waits
     * 3,600,000 ms and failure or timeout 300,000 ms.
     */
    private static void updateConfig()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        // The static loader state is read and written without locks, so this method proceeds only
        // on the navigation thread; calls from any other thread are logged and ignored.
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateConfig: invalid caller thread!");
            return;
        }

        // Parameters are given in seconds and multiplied by 1000 to match currentTimeMillis and
        // the stored timestamps, e.g. the default 3600 becomes 3,600,000.
        long loaderTimeout = 1000 * ObtebexSDK.getParameter(context, "config_loader_timeout", 30);
        long updateTimeout = 1000 * ObtebexSDK.getParameter(context, "config_update_timeout", 3600);
        long retryTimeout  = 1000 * ObtebexSDK.getParameter(context, "config_retry_timeout", 300);
        long updateTime    = ObtebexSDK.getTimeStamp("NavigationHelper.UPDATE_CONFIG");
        long now           = ObtebexSDK.currentTimeMillis();

        if (mConfigLoader == 0)
        {
            // A non-positive update interval turns the post off; otherwise nothing is sent until
            // now is strictly past UPDATE_CONFIG, so a stored 5,000,000 with now 5,000,000 still
            // returns.
            if (updateTimeout <= 0 || now <= updateTime) return;
            String serverUrl = ObtebexSDK.getServerUrl();
            String userHash  = ObtebexSDK.getUserHash();
            String androidID = ObtebexSDK.getAndroidID();
            String deviceHash = ObtebexSDK.getDeviceHash();
            // The fallback keeps the serialNumber attribute as "UNKNOWN" instead of the text
            // "null" that String.format would print for a null value.
            String serialNumber = Build.SERIAL != null ? Build.SERIAL : "UNKNOWN";
            String apiKey    = ObtebexSDK.getUserHash();
            String appId     = ObtebexSDK.getPackageName();
            String appVersion = ObtebexSDK.getVersionName();
            String buildDate  = "2019-06-26";
            String buildVersion = "f98249a";
            String deviceId   = ObtebexSDK.getDeviceId();
            // Spaces in the model become %20, e.g. "Model X 2" becomes "Model%20X%202"; no other
            // character is changed before it goes into the attribute.
            String deviceModel = ObtebexSDK.getDeviceModel().replace(" ", "%20");
            String wifiAddress = ObtebexSDK.getWifiAddress();
            String perm = navigation.getPermissions();

            // Without a server URL or user hash the request has nowhere to go, so the values
            // gathered above are dropped and the same check repeats on the next call.
            if (serverUrl == null || serverUrl.length() == 0 ||
                userHash == null || userHash.length() == 0) return;

            StringBuilder data = new StringBuilder();

            // Values are inserted as they are with %s, so a null prints as "null"; deviceTime is
            // whole seconds (now / 1000), and osVersion carries the SDK_INT number, e.g.
            // "Android-28".
            data.append(String.format(Locale.ENGLISH,
                                      "<device androidID=\"%s\" apiKey=\"%s\" appId=\"%s\" appVersion=\"%s\" " +
                                      "buildDate=\"%s\" buildVersion=\"%s\" deviceId=\"%s\" deviceHash=\"%s\" " +
                                      "deviceModel=\"%s\" deviceTime=\"%d\" osVersion=\"Android-%d\" " +
                                      "perm=\"%s\" serialNumber=\"%s\" userHash=\"%s\" wifiAddress=\"%s\"/>\n",
                                      androidID, apiKey, appId, appVersion,
                                      buildDate, buildVersion, deviceId, deviceHash, deviceModel, now / 1000,
                                      Build.VERSION.SDK_INT, perm, serialNumber, userHash, wifiAddress));

            // The location element is added only when a last known fix exists; latitude and
            // longitude get eight decimals, altitude and accuracy two, and deviceTime is the fix's
            // own time in seconds, not now.
            android.location.Location loc = ObtebexSDK.getLastKnownLocation();
            if (loc != null)
            {
                data.append(String.format(Locale.ENGLISH,
                                          "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" " +
                                          "accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
                                          loc.getLatitude(), loc.getLongitude(), loc.getAltitude(),
                                          loc.getAccuracy(), loc.getTime() / 1000));
            }

            // The XML goes to serverUrl + "/v0/apps/config" as the single multipart field "data";
            // the returned handle is polled on the following calls.
            String url = String.format("%s/v0/apps/config", serverUrl);
            Map<String,String> params = new TreeMap<String,String>();
            params.put("data", data.toString());
            mConfigLoader = NetworkUtils.startPostMultipartRequest(url, params, null);
            Logger.d(TAG, 2, "Loading config: STARTED");
        }
        else if (mConfigLoader > 0)
        {
            int state = NetworkUtils.getLoaderState(mConfigLoader);
            int time  = NetworkUtils.getLoaderTime(mConfigLoader);
            Logger.d(TAG, 3, "Loading config: state=" + state);

            // States 0–99 mean the transfer is still running; it is abandoned only after more than
            // 30,000 ms of loader time and is otherwise left for the next call.
            if (state >= 0 && state <= 99)
            {
                if (time > 30000)
                {
                    Logger.d(TAG, 2, "Loading config: TIMEOUT");
                    ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", now + retryTimeout);
                    NetworkUtils.stopLoader(mConfigLoader);
                    mConfigLoader = 0;
                }
            }
            else if (state == 100)
            {
                // State 100 is success: the next post is scheduled one update interval ahead and
                // the handle is released; the response body is not read here.
                Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", now + updateTimeout);
                NetworkUtils.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
            else
            {
                // Any other state, negative or above 100, counts as failure and, like a timeout,
                // schedules a retry one retry interval ahead, e.g. now + 300,000 ms by default.
                Logger.d(TAG, 2, "Loading config: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", now + retryTimeout);
                NetworkUtils.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
        }
    }

    // Actions download
    private static int mActionsLoader = 0;
    /**
     * Parsed actions for the current location. Null means not loaded yet or cleared by
     * onLocationChanged, and updateActions then parses the file again; onBeaconDetected reads this
     * list to choose notifications.
     */
    private static List<Action> mActions = null;

    /**
     * Keeps the actions file for the configured location fresh. It loads the cached file when no
     * list is held, starts a GET when the file's timestamp has passed and beacons were heard
     * recently, and on success parses the downloaded file into mActions.
     */
    private static void updateActions()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateActions: invalid caller thread!");
            return;
        }

        // Loading comes first, so a file cached earlier becomes usable before any download, even
        // when updates are turned off below.
        if (mActions == null) loadActions();

        long now = ObtebexSDK.currentTimeMillis();
        long loaderTimeout = 1000 * ObtebexSDK.getParameter(context, "actions_loader_timeout", 30);
        long updateTimeout = 1000 * ObtebexSDK.getParameter(context, "actions_update_timeout", 3600);
        long retryTimeout = 1000 * ObtebexSDK.getParameter(context, "actions_retry_timeout", 300);
        // Either a false flag or a non-positive interval stops downloads, but the cached list
        // above has already been loaded.
        boolean updatesEnabled = ObtebexSDK.getParameter(context, "actions_updates_enabled", true);

        if (mActionsLoader == 0)
        {
            if (!updatesEnabled || updateTimeout <= 0) return;
            String serverUrl = ObtebexSDK.getServerUrl();
            String userHash  = ObtebexSDK.getUserHash();
            if (serverUrl == null || serverUrl.length() == 0 ||
                userHash == null || userHash.length() == 0) return;
            String location = ObtebexSDK.getParameter(context, "location", null);
            if (location == null) return;

            // The location parameter is either "#<number>", used directly as the id, or a name
            // resolved by lookupLocation into the SDK's own Location type
            // (android.location.Location is always written out in full here). "#42" gives 42; "#"
            // or "#x" don't match and go to lookup; a number too large for int throws, is
            // swallowed, and leaves 0.
            int locationId = 0;
            if (location.matches("#[0-9]+"))
            {
                try { locationId = Integer.parseInt(location.substring(1)); }
                catch (Throwable e) { /* do nothing */ }
            }
            else
            {
                Location loc = navigation.lookupLocation(location);
                if (loc != null) locationId = loc.id;
            }

            // An id of 0 or below means no usable location, so no request is made.
            if (locationId <= 0) return;
            String fileName = ObtebexSDK.getActionsFile(location);
            // The response is saved to fileName, the same path loadActions parses, and that file's
            // timestamp decides when the next download may start.
            String url = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s",
                                       serverUrl, locationId, userHash);
            long timeStamp = ObtebexSDK.getTimeStamp(fileName);

            // Counts recent signals whose key begins with the BEACON tag, keys shaped like
            // "BEACON:major:minor:uuid" as toByBeaconFormat reads them; 300 is in the same unit
            // postBeacons passes, seconds.
            int beaconCount = 0;
            Map<String,String> signals = navigation.getRecentSignals(300);
            for (Map.Entry<String,String> entry : signals.entrySet())
            {
                String[] hparts = entry.getKey().split(":");
                if (hparts.length > 0 && hparts[0].equals("BEACON"))
                    ++beaconCount;
            }

            // Both conditions must hold: the file's time must have passed and at least one beacon
            // must have been seen, so with no beacons nearby no download starts, however old the
            // file is.
            if (now > timeStamp && beaconCount > 0)
            {
                Logger.d(TAG, 2, "Loading actions: STARTED");
                mActionsLoader = NetworkUtils.startGetRequest(url, fileName);
            }
        }
        else if (mActionsLoader > 0)
        {
            int state    = NetworkUtils.getLoaderState(mActionsLoader);
            int time     = NetworkUtils.getLoaderTime(mActionsLoader);
            // The file name is taken back from the loader, not recomputed, so the timestamp update
            // still hits the file being written even if the location parameter changed during the
            // download.
            String fileName = NetworkUtils.getLoaderFile(mActionsLoader);
            Logger.d(TAG, 3, "Loading actions: state=" + state);

            if (state >= 0 && state <= 99)
            {
                if (time > 30000)
                {
                    Logger.d(TAG, 2, "Loading actions: TIMEOUT");
                    ObtebexSDK.setTimeStamp(fileName, now + retryTimeout);
                    NetworkUtils.stopLoader(mActionsLoader);
                    mActionsLoader = 0;
                }
            }
            else if (state == 100)
            {
                // After success, the next download is pushed an update interval out (3,600,000 ms
                // by default) and the new file is parsed at once, replacing mActions.
                Logger.d(TAG, 2, "Loading actions: FINISHED");
                ObtebexSDK.setTimeStamp(fileName, now + updateTimeout);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
                loadActions();
            }
            else
            {
                Logger.d(TAG, 2, "Loading actions: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(fileName, now + retryTimeout);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
            }
        }
    }

    /**
     * Parses the current location's actions file into a new list and assigns it to mActions only
     * after parsing, so the field never points at a half-filled list. If the file is missing,
     * mActions keeps its old value and the file's key is reset through the one-argument
     * setTimeStamp; while mActions stays null, each updateActions call tries again.
     */
    private static void loadActions()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "loadActions: invalid caller thread!");
            return;
        }

        String location = ObtebexSDK.getParameter(context, "location", null);
        if (location == null) return;

        String fileName = ObtebexSDK.getActionsFile(location);
        if (new File(fileName).exists())
        {
            Logger.d(TAG, 2, "Parsing actions.xml for location " + location);
            List<Action> actions = new ArrayList<Action>();
            Parser.parseActionsXml(fileName, actions);
            mActions = actions;
        }
        else
            ObtebexSDK.setTimeStamp(fileName);
    }

    // Location download
    private static int     mLocationLoader    = 0;
    /**
     * Location version read when the download started, compared with the version read after it
     * finishes; 0 when idle.
     */
    private static int     mLocationLoaderVer = 0;
    /**
     * Location name the running download belongs to, so polling, timestamps and the broadcast
     * follow that name even if the location parameter changes meanwhile; null when idle.
     */
    private static String  mLocationLoaderLoc = null;

    /**
     * Re-downloads the configured location through NetworkUtils.startLocationDownload, gated by
     * the timestamp of its location file, and broadcasts LOCATION_UPDATED when the stored version
     * number has risen. Unlike the actions download, it does not depend on recent beacons.
     */
    private static void updateLocation()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateLocation: invalid caller thread!");
            return;
        }

        long now = ObtebexSDK.currentTimeMillis();
        // The in-flight limit here comes from location_loader_timeout, default 90 s, i.e. 90,000
        // ms compared with the loader's running time.
        long loaderTimeout = 1000 * ObtebexSDK.getParameter(context, "location_loader_timeout", 90);
        long updateTimeout = 1000 * ObtebexSDK.getParameter(context, "location_update_timeout", 3600);
        long retryTimeout = 1000 * ObtebexSDK.getParameter(context, "location_retry_timeout", 300);
        boolean updatesEnabled = ObtebexSDK.getParameter(context, "location_updates_enabled", true);

        if (mLocationLoader == 0)
        {
            if (!updatesEnabled || updateTimeout <= 0) return;
            String serverUrl = ObtebexSDK.getServerUrl();
            String userHash  = ObtebexSDK.getUserHash();
            if (serverUrl == null || serverUrl.length() == 0 ||
                userHash == null || userHash.length() == 0) return;
            String location = ObtebexSDK.getParameter(context, "location", null);
            if (location == null) return;

            long timeStamp = ObtebexSDK.getTimeStamp(ObtebexSDK.getLocationFile(location));
            // With >=, a timestamp equal to now already allows a download.
            if (now >= timeStamp)
            {
                Logger.d(TAG, 2, "Loading location " + location + ": STARTED");
                mLocationLoaderLoc = location;
                // The version is captured before the download starts so it can be compared with
                // the version read after completion.
                mLocationLoaderVer = ObtebexSDK.getLocationVersion(location);
                mLocationLoader = NetworkUtils.startLocationDownload(location);
            }
        }
        else if (mLocationLoader > 0)
        {
            int state = NetworkUtils.getLoaderState(mLocationLoader);
            int time  = NetworkUtils.getLoaderTime(mLocationLoader);
            String location = mLocationLoaderLoc;
            Logger.d(TAG, 2, "Loading location " + location + ": state=" + state + ", time=" + time);

            if (state >= 0 && state <= 99)
            {
                if (time > loaderTimeout)
                {
                    Logger.d(TAG, 2, "Loading location " + location + ": TIMEOUT");
                    ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(location), now + retryTimeout);
                    NetworkUtils.stopLoader(mLocationLoader);
                    mLocationLoaderLoc = null;
                    mLocationLoaderVer = 0;
                    mLocationLoader = 0;
                }
            }
            else if (state == 100)
            {
                Logger.d(TAG, 2, "Loading location " + location + ": FINISHED");
                ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(location), now + updateTimeout);
                NetworkUtils.stopLoader(mLocationLoader);

                // Example: started at version 3 and now reading 5 sends the broadcast with new 5
                // and old 3; an equal or lower version sends nothing, but the timestamp has still
                // moved forward.
                int version = ObtebexSDK.getLocationVersion(location);

                if (version > mLocationLoaderVer)
                {
                    Logger.d(TAG, 2, "Location " + location + ": version " + version + " is now available!");
                    // Receivers of this action get the location name and both version numbers as
                    // extras.
                    Intent intent = new Intent("com.obtebex.naviginesdk.LOCATION_UPDATED");
                    intent.putExtra("location", location);
                    intent.putExtra("location_new_version", version);
                    intent.putExtra("location_old_version", mLocationLoaderVer);
                    context.sendBroadcast(intent);
                }

                // All three fields return to idle together; mLocationLoader being 0 is what lets
                // the next call start a new download.
                mLocationLoaderLoc = null;
                mLocationLoaderVer = 0;
                mLocationLoader = 0;
            }
            else
            {
                Logger.d(TAG, 2, "Loading location " + location + ": FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(location), now + retryTimeout);
                NetworkUtils.stopLoader(mLocationLoader);
                mLocationLoaderLoc = null;
                mLocationLoaderVer = 0;
                mLocationLoader = 0;
            }
        }
    }

    // Beacons upload
    private static int     mBeaconsLoader = 0;

    /**
     * Uploads recently seen beacon and Wi-Fi signals. When idle and past POST_BEACONS, it starts a
     * multipart POST built by toByBeaconFormat, and later calls poll it. POST_BEACONS_SUCCESS
     * records the last good upload and decides how far back the next upload reaches.
     */
    private static void postBeacons()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postBeacons: invalid caller thread!");
            return;
        }

        boolean postBeaconsEnabled = ObtebexSDK.getParameter(context, "post_beacons_enabled", true);
        long postBeaconsTimeout    = 1000 * ObtebexSDK.getParameter(context, "post_beacons_timeout", 300);
        long postBeaconsRetryTout  = 1000 * ObtebexSDK.getParameter(context, "post_beacons_retry_timeout", 300);
        long timeStamp             = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS");
        long timeStampOk           = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS");
        long now                   = ObtebexSDK.currentTimeMillis();

        if (mBeaconsLoader == 0)
        {
            if (!postBeaconsEnabled || postBeaconsTimeout <= 0)
                return;
            if (now < timeStamp)
                return;
            // A value starting with "/" is taken as a path on the SDK server, so the default
            // becomes serverUrl + "/v0/locations/byBeacon"; any other value is used as a full URL.
            String postBeaconsUrl = ObtebexSDK.getParameter(context, "post_beacons_url", "/v0/locations/byBeacon");
            if (postBeaconsUrl.startsWith("/"))
                postBeaconsUrl = ObtebexSDK.getServerUrl() + postBeaconsUrl;
            // The window covers everything since the last successful upload: last success at
            // 1,000,000 ms and now 1,300,000 gives 300 seconds of signals. A failure leaves
            // POST_BEACONS_SUCCESS unchanged, so the next window also covers what was not
            // delivered.
            int timeDiff = (int)((now - timeStampOk) / 1000);
            Map<String,String> signals = navigation.getRecentSignals(timeDiff);
            Map<String,String> params = new TreeMap<String,String>();
            params.put("data", toByBeaconFormat(signals));
            mBeaconsLoader = NetworkUtils.startPostMultipartRequest(postBeaconsUrl, params, null);
            // Returning here means a new loader is first polled on the next call, not in the call
            // that created it.
            return;
        }

        int state = NetworkUtils.getLoaderState(mBeaconsLoader);
        int time  = NetworkUtils.getLoaderTime(mBeaconsLoader);

        // A transfer still running under 30,000 ms is left alone; past that it falls through to
        // the shared stop below as a timeout.
        if (state >= 0 && state <= 99)
        {
            if (time < 30000)
                return;
            Logger.d(TAG, 2, "Loading beacons: TIMEOUT");
            ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", now + postBeaconsRetryTout);
        }
        else if (state == 100)
        {
            // Success sets both keys: the success time bounds the next signal window, and
            // POST_BEACONS delays the next upload by post_beacons_timeout, 300,000 ms by default.
            Logger.d(TAG, 2, "Loading beacons: FINISHED");
            ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS", now);
            ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", now + postBeaconsTimeout);
        }
        else
        {
            Logger.d(TAG, 2, "Loading beacons: FAILED (error=" + state + ")");
            ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", now + postBeaconsRetryTout);
        }

        // Every outcome that reaches this point ends the loader, so the idle branch can start a
        // new upload once POST_BEACONS allows.
        NetworkUtils.stopLoader(mBeaconsLoader);
        mBeaconsLoader = 0;
    }

    /**
     * Builds the XML text for postBeacons: one device element, an optional location element from
     * the last fix, then one bluetooth or wifi element per signal entry. Key and value are split
     * on ":" and must have the expected part counts, otherwise the entry is skipped without a log.
     */
    private static String toByBeaconFormat(Map<String,String> signals)
    {
        long now         = ObtebexSDK.currentTimeMillis();
        String apiKey    = ObtebexSDK.getUserHash();
        String deviceId  = ObtebexSDK.getDeviceId();
        String userHash  = ObtebexSDK.getUserHash();
        // With an SSID present, wifi_network becomes the BSSID + ":" + the SSID passed through
        // Parser.stringToHex; with no SSID the attribute is empty.
        String wifiNetwork = ObtebexSDK.getWifiNetworkSSID();
        if (wifiNetwork != null)
            wifiNetwork = ObtebexSDK.getWifiNetworkBSSID() + ":" + Parser.stringToHex(wifiNetwork, (char)0);
        else
            wifiNetwork = "";
        StringBuilder data = new StringBuilder();
        data.append(String.format(Locale.ENGLISH,
                                  "<device apiKey=\"%s\" deviceId=\"%s\" deviceTime=\"%d\" userHash=\"%s\" wifi_network=\"%s\"/>\n",
                                  apiKey, deviceId, now / 1000, userHash, wifiNetwork));
        android.location.Location loc = ObtebexSDK.getLastKnownLocation();
        if (loc != null)
        {
            data.append(String.format(Locale.ENGLISH,
                                      "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" " +
                                      "accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
                                      loc.getLatitude(), loc.getLongitude(), loc.getAltitude(),
                                      loc.getAccuracy(), loc.getTime() / 1000));
        }

        for (Map.Entry<String,String> entry : signals.entrySet())
        {
            // Beacon entries look like key "BEACON:major:minor:uuid" and value
            // "power:battery:lat:lon:alt:accuracy:time"; Wi-Fi entries look like key "WIFI:bssid"
            // and value "ssid:lat:lon:alt:accuracy:time". Entries with any other tag are ignored.
            String[] hparts = entry.getKey().split(":");
            String[] vparts = entry.getValue().split(":");
            // split drops trailing empty strings, so a key made only of colons gives an empty
            // array; this guard keeps hparts[0] from throwing.
            if (hparts.length == 0) continue;
            if (hparts[0].equals("BEACON"))
            {
                // A beacon needs exactly 4 key parts and 7 value parts, so a value with an eighth
                // field is dropped whole rather than written in part.
                if (hparts.length != 4 || vparts.length != 7) continue;
                data.append(String.format(Locale.ENGLISH,
                                          "<bluetooth UUID=\"%s\" major=\"%s\" minor=\"%s\" " +
                                          "power=\"%s\" battery=\"%s\" ",
                                          hparts[3], hparts[1], hparts[2], vparts[0], vparts[1]));
                // The position attributes are written only if latitude and longitude don't both
                // begin with "0.0"; a "0.0"/"0.0" pair leaves out all four.
                if (!(vparts[2].startsWith("0.0") && vparts[3].startsWith("0.0")))
                {
                    data.append(String.format(Locale.ENGLISH,
                                              "latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" " +
                                              "accuracy=\"%s\" ",
                                              vparts[2], vparts[3], vparts[4], vparts[5]));
                }
                // Each element ends with the deviceTime stored in its value string, not the
                // current time.
                data.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", vparts[6]));
            }
            else if (hparts[0].equals("WIFI"))
            {
                // Wi-Fi entries need exactly 2 key parts and 6 value parts; the SSID is the first
                // value part.
                if (hparts.length != 2 || vparts.length != 6) continue;
                data.append(String.format(Locale.ENGLISH, "<wifi bssid=\"%s\" ssid=\"%s\" ", hparts[1], vparts[0]));
                if (!(vparts[1].startsWith("0.0") && vparts[2].startsWith("0.0")))
                {
                    data.append(String.format(Locale.ENGLISH,
                                              "latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" " +
                                              "accuracy=\"%s\" ",
                                              vparts[1], vparts[2], vparts[3], vparts[4]));
                }
                data.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", vparts[5]));
            }
        }

        return data.toString();
    }

    // Messages upload
    private static int      mMessagesLoader = 0;
    /**
     * Upper time bound of the messages in the post in flight (now - 1 at start); on success,
     * storage removes from 0 up to this bound. 0 when idle.
     */
    private static long     mMessagesTime   = 0;

    /**
     * Sends the stored heatmap-storage messages older than now as one multipart POST, joined by
     * newlines in the "xml" field with app and device details, and deletes them only after a
     * success. No schedule timestamp is kept, so whenever no loader runs and messages exist a post
     * starts, and failures or timeouts try again on the next call.
     */
    private static void postMessages()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postMessage: invalid caller thread!");
            return;
        }

        PersistentStorage storage = navigation.getHeatmapsStorage();
        if (storage == null) return;

        boolean postMessagesEnabled = ObtebexSDK.getParameter(context, "post_messages_enabled", true);
        long now = ObtebexSDK.currentTimeMillis();

        if (mMessagesLoader == 0)
        {
            if (!postMessagesEnabled) return;
            // Reading up to now - 1 and keeping that bound in mMessagesTime lets the removal after
            // success use the same bounds as this read.
            List<String> messages = storage.getMessages(0, now - 1);
            if (messages.size() == 0) return;
            StringBuilder xmlbuf = new StringBuilder();
            for (int i = 0; i < messages.size(); ++i)
                xmlbuf.append(messages.get(i) + "\n");

            // post_messages_url may be a path starting with "/", joined to the server URL, or a
            // full URL.
            String postMessagesUrl = ObtebexSDK.getParameter(context, "post_messages_url", "/xmlParserInsert");
            if (postMessagesUrl.startsWith("/")) postMessagesUrl = ObtebexSDK.getServerUrl() + postMessagesUrl;
            Map<String,String> params = new TreeMap<String,String>();
            params.put("appName", ObtebexSDK.getPackageName());
            params.put("appVersion", ObtebexSDK.getVersionName());
            params.put("buildDate", "2019-06-26");
            params.put("buildVersion", "f98249a");
            params.put("deviceId", ObtebexSDK.getDeviceId());
            params.put("deviceModel", ObtebexSDK.getDeviceModel());
            // localTime is the current time formatted by ObtebexSDK.timeToString, while postZones
            // sends raw milliseconds.
            params.put("localTime", ObtebexSDK.timeToString(now));
            params.put("userHash", ObtebexSDK.getUserHash());
            params.put("xml", xmlbuf.toString());
            mMessagesLoader = NetworkUtils.startPostMultipartRequest(postMessagesUrl, params, null);
            mMessagesTime = now - 1;
        }
        else
        {
            int state = NetworkUtils.getLoaderState(mMessagesLoader);
            int time  = NetworkUtils.getLoaderTime(mMessagesLoader);
            Logger.d(TAG, 3, "Loading messages: state=" + state);

            // A post running under 30,000 ms is left alone; after that it is stopped like a
            // failure, and the messages stay in storage for the next try.
            if (state >= 0 && state <= 99)
            {
                if (time < 30000) return;
                Logger.d(TAG, 3, "Loading messages: TIMEOUT");
            }
            else if (state == 100)
            {
                Logger.d(TAG, 3, "Loading messages: FINISHED");
                // Only success deletes the sent range and syncs the storage; on timeout or failure
                // the messages remain.
                storage.removeMessages(0, mMessagesTime);
                storage.sync();
            }
            else
            {
                Logger.d(TAG, 3, "Loading messages: FAILED (error=" + state + ")");
            }

            NetworkUtils.stopLoader(mMessagesLoader);
            mMessagesLoader = 0;
            mMessagesTime = 0;
        }
    }

    // Zones upload
    private static int      mZonesLoader = 0;
    /**
     * Same role as mMessagesTime for zone entries: the read bound of the post in flight, 0 when
     * idle.
     */
    private static long     mZonesTime   = 0;

    /**
     * Follows the postMessages pattern for the zones storage but is paced by POST_ZONES: success
     * waits post_zones_timeout and failure or timeout waits post_zones_retry_timeout, both 300,000
     * ms by default. Sent entries are removed only on success.
     */
    private static void postZones()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postZones: invalid caller thread!");
            return;
        }

        PersistentStorage storage = navigation.getZonesStorage();
        if (storage == null) return;

        boolean postZonesEnabled = ObtebexSDK.getParameter(context, "post_zones_enabled", true);
        long postZonesTimeout = 1000 * ObtebexSDK.getParameter(context, "post_zones_timeout", 300);
        long postZonesRetryTimeout = 1000 * ObtebexSDK.getParameter(context, "post_zones_retry_timeout", 300);
        long timeStamp = ObtebexSDK.getTimeStamp("NavigationHelper.POST_ZONES");

        long now = ObtebexSDK.currentTimeMillis();
        if (mZonesLoader == 0)
        {
            if (!postZonesEnabled || postZonesTimeout <= 0) return;
            if (now < timeStamp) return;
            List<String> messages = storage.getMessages(0, now - 1);
            if (messages.size() == 0) return;
            StringBuilder xmlbuf = new StringBuilder();
            for (String message : messages) xmlbuf.append(message).append("\n");

            String postZonesUrl = ObtebexSDK.getParameter(context, "post_zones_url", "/zone-events/add");
            if (postZonesUrl.startsWith("/")) postZonesUrl = ObtebexSDK.getServerUrl() + postZonesUrl;
            Map<String,String> params = new TreeMap<String,String>();
            params.put("localTime", String.valueOf(now));
            params.put("xml", xmlbuf.toString());
            params.put("userHash", ObtebexSDK.getUserHash());
            mZonesLoader = NetworkUtils.startPostMultipartRequest(postZonesUrl, params, null);
            // now - 1 matches the read bound above, so a successful post deletes with the same
            // bounds that were queried.
            mZonesTime = now - 1;
        }
        else
        {
            int state = NetworkUtils.getLoaderState(mZonesLoader);
            int time  = NetworkUtils.getLoaderTime(mZonesLoader);
            Logger.d(TAG, 3, "Loading zone events: state=" + state);

            if (state >= 0 && state <= 99)
            {
                if (time < 30000) return;
                Logger.d(TAG, 3, "Loading zone events: TIMEOUT");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", now + postZonesRetryTimeout);
            }
            else if (state == 100)
            {
                Logger.d(TAG, 3, "Loading zone events: FINISHED");
                // POST_ZONES_SUCCESS is written on success, while POST_ZONES is the key the idle
                // branch checks before the next post.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES_SUCCESS", now);
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", now + postZonesTimeout);
                storage.removeMessages(0, mZonesTime);
                storage.sync();
            }
            else
            {
                Logger.d(TAG, 3, "Loading zone events: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", now + postZonesRetryTimeout);
            }

            NetworkUtils.stopLoader(mZonesLoader);
            mZonesLoader = 0;
            mZonesTime = 0;
        }
    }

    /**
     * Starts or stops the service to match "obtebex_service_enabled" (default off). isStarted
     * guards against issuing the same start or stop every tick.
     */
    private static void updateObtebexService()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateObtebexService: invalid caller thread!");
            return;
        }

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

    /**
     * Only checks the caller thread and logs otherwise; tasks start later, through update().
     */
    static void onStart()
    {
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "onStart: invalid caller thread!");
            return;
        }
    }

    /**
     * Stops every running loader and resets its handle, plus the location fields and mZonesTime,
     * so the next update() starts from idle. Stored timestamps are left as they are, so the
     * schedules carry on from where they were.
     */
    static void onStop()
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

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
            mLocationLoader = 0;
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

        if (mZonesLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting zones loader");
            NetworkUtils.stopLoader(mZonesLoader);
            mZonesLoader = 0;
            mZonesTime = 0;
        }
    }

    /**
     * One tick of background work in a fixed order; each network step either starts or polls its
     * own loader, so a transfer takes several ticks. NetworkUtils.clearTasks runs last, after
     * every poll and stop of this tick.
     */
    static void update()
    {
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (Thread.currentThread() != navigation)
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
        NetworkUtils.clearTasks();
    }

    /**
     * Clears the parsed actions, so onBeaconDetected has nothing to match until the next
     * updateActions reloads the list through loadActions.
     */
    static void onLocationChanged(Location loc)
    {
        NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        mActions = null;
    }

    // ***** Notifications ********************************************************
    private static ObtebexNotification.Listener mNotificationListener = null;

    /**
     * Registers the single notification receiver; a later call replaces it, and with null nothing
     * is delivered while actions are still stamped as shown.
     */
    public static void setNotificationListener(ObtebexNotification.Listener listener)
    {
        mNotificationListener = listener;
    }

    /**
     * For a detected beacon, picks the active action with the highest priority that lists this
     * uuid, major and minor and whose own interval has passed. It then notifies the listener and
     * stamps both that action and the global notification time. Nothing happens unless
     * notifications_enabled is true (default false), notification_timeout has passed since the
     * last notification, and actions are loaded.
     */
    static void onBeaconDetected(String uuid, int major, int minor, float rssi, float dist)
    {
        Context context = ObtebexSDK.getContext();
        if (context == null) return;
        Logger.d(TAG, 3, "onBeaconDetected: major=" + major + "; minor=" + minor +
                 "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist);

        boolean notificationsEnabled = ObtebexSDK.getParameter(context, "notifications_enabled", false);
        long notificationTimeout = 1000 * ObtebexSDK.getParameter(context, "notification_timeout", 30);
        long creationTime = ObtebexSDK.getTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        // Math.abs in the gap check below also blocks while the stored creation time lies ahead of
        // now. With the default 30 s, a last notification at 100,000 ms and now 120,000 gives
        // 20,000 < 30,000, so the method returns.
        long time = ObtebexSDK.currentTimeMillis();

        // Checking if notifications are allowed or not
        if (!notificationsEnabled) return;

        // Checking for delay between sequential notifications
        if (Math.abs(time - creationTime) < notificationTimeout) return;

        // Checking for actions list
        List<Action> actions = mActions;
        // mActions was copied into a local above, so a replacement by loadActions or a clear by
        // onLocationChanged during the scan doesn't affect this pass; a null list means nothing to
        // match.
        if (actions == null) return;

        // Iterating through all actions
        Action bestAction = null;
        for (int a = 0; a < actions.size(); ++a)
        {
            Action action = actions.get(a);
            if (!action.active)
                continue;

            // Iterating through all beacons related to current action
            for (int b = 0; b < action.beacons.size(); ++b)
            {
                Beacon beacon = action.beacons.get(b);
                if (beacon.major != major || beacon.minor != minor ||
                    !beacon.uuid.equals(uuid))
                    continue;

                // Per-action pacing uses action.frequency in seconds: a frequency of 60 offers the
                // same action again only once 60,000 ms separate now from its ACTION_<id> stamp,
                // in either direction.
                long showTime = ObtebexSDK.getTimeStamp("NavigationHelper.ACTION_" + action.id);
                if (Math.abs(showTime - time) >= 1000 * action.frequency)
                {
                    // The strict < keeps the earliest action in list order when priorities tie.
                    if (bestAction == null || bestAction.priority < action.priority)
                        bestAction = action;
                }
                // The first matching beacon ends the inner loop, because further beacons of the
                // same action would check the same ACTION_ timestamp.
                break;
            }
        }

        if (bestAction != null)
        {
            // The image path is the home directory plus "IMG", the id in uppercase hex and ".png",
            // so id 255 gives "<home>/IMGFF.png"; the action's own image value is passed alongside
            // it.
            String image = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getHomeDir(), bestAction.id);
            Logger.d(TAG, 2, "Notification created (id=" + bestAction.id +
                     ", title=" + bestAction.title + ", image=" + bestAction.image + ", path=" + image + ")");

            ObtebexNotification.Listener listener = mNotificationListener;
            if (listener != null)
            {
                listener.onNotificationReceived(context, new ObtebexNotification(bestAction.id,
                                                                                  bestAction.title,
                                                                                  bestAction.content,
                                                                                  bestAction.image,
                                                                                  image));
            }

            // Both stamps are set even without a listener, so the per-action and global pauses
            // still apply; they use the one-argument setTimeStamp on the keys that the checks
            // above read.
            ObtebexSDK.setTimeStamp("NavigationHelper.ACTION_" + bestAction.id);
            ObtebexSDK.setTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        }
    }
}
