package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/* <EN>
* This is the main class of Obtebex SDK.
* It is responsible for initialization and contains various functions like:
* <ul>
* <li>automatic loading of locations by user hash (which is used as identificator),</li>
* <li>receiving of timestamps of current or any other location,</li>
* <li>updating of location map file in any moment of time,</li>
* <li>getting data required for navigation,</li>
* <li>storing and accessing the internal settings.</li>
* </ul>
*/
public class ObtebexSDK
{
    /* <EN> Logcat tag for SDK.
    * @hide
    */
    public static final String TAG = "OBTEBEX_SDK";

    /* <EN> Settings file for Obtebex SDK.
    * @hide
    */
    public static final String OBTEBEX_SETTINGS = "ObtebexSDK.Settings";

    /* <EN> The server URL used by default.
    * @hide
    */
    public static final String DEFAULT_SERVER_URL = "https://api.obtebex.com";

    /* <EN> If disabled, all strict version checks and limitations are not used.
    * @hide
    */
    public static boolean STRICT_MODE = true;

    /* <EN> Default user hash.
    * @hide
    */
    public static final String DEFAULT_USER_HASH = "";

    private static Context          mContext         = null; //<EN> Context class, given when initializing SDK
    private static String           mHomeDir         = null; //<EN> Full path to application home directory
    private static String           mCrashDir        = null; //<EN> Full path to application crash directory
    private static String           mUserHash        = null; //<EN> Unique user identificator
    private static String           mServerUrl       = null; //<EN> Server URL
    private static String           mServerHost      = null; //<EN> Server host
    private static String           mDeviceId        = null; //<EN> Unique device ID (IMEI, ANDROID_ID, Serial, etc.)
    private static String           mPackageName     = null; //<EN> SDK package name
    private static String           mVersionName     = null; //<EN> Version name for given package
    private static int              mVersionCode     = 0;    //<EN> Version code for given package
    private static int              mBattLevel       = 0;    //<EN> Battery Level (percentages)
    private static SharedPreferences mSettings       = null; //<EN> Private SDK settings
    private static NavigationThread  mNavigation     = null; //<EN> Navigation thread
    private static SentryThread      mSentryThread   = null; //<EN> Sentry thread
    private static BroadcastReceiver mBattReceiver   = null; //<EN> Battery receiver
    private static boolean          mServiceEnabled  = false; //<EN> SDK started by a background service

    /* <EN> Initialize SDK and select user-specific data folder.
    *
    * @param context is android context.
    * @param userHash unique identificator of user.
    * @param serverUrl is URL of server.
    */
    public static synchronized boolean initialize(Context context, String userHash, String serverUrl)
    {
        // STRICT_MODE is read on every call, so it must be changed before initialize() to have any
        // effect.
        if (STRICT_MODE)
        {
            if (android.os.Build.VERSION.SDK_INT < 18)
            {
                String message = String.format(Locale.ENGLISH, "Your Android SDK version is too old %d (should be >= 18)", Build.VERSION.SDK_INT);
                Logger.d(TAG, 1, "SDK initialize: " + message);
                return false;
            }

            if (BluetoothAdapter.getDefaultAdapter() == null)
            {
                String message = String.format(Locale.ENGLISH, "Your Android device doesn't support bluetooth");
                Logger.d(TAG, 1, "SDK initialize: " + message);
                return false;
            }
        }

        // The native library must load before anything below, because jniInitialize is called
        // further down. A failure here leaves all state untouched.
        if (!loadJNI(context))
        {
            Logger.d(TAG, 1, "It seems that your Android device is not supported yet!");
            return false;
        }

        // The first context passed in is kept for good, and finish() does not clear it. Later
        // calls with another context still use the first one for settings, files and receivers.
        if (mContext == null)
        {
            mContext = context;
            mSettings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, 0);
            mPackageName = mContext.getPackageName();

            try
            {
                // If this lookup fails, mVersionCode stays 0 and mVersionName stays null.
                mVersionCode = mContext.getPackageManager().getPackageInfo(mPackageName, 0).versionCode;
                mVersionName = mContext.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
            } catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }

        mHomeDir = mContext.getFilesDir().getAbsolutePath() + "/Obtebex";
        mCrashDir = mHomeDir + "/.crashes";

        // A null argument reuses the value saved by an earlier call; only on first use do the
        // defaults apply.
        if (userHash == null) userHash = mSettings.getString("user_hash", DEFAULT_USER_HASH);
        if (serverUrl == null) serverUrl = mSettings.getString("server_url", DEFAULT_SERVER_URL);

        mUserHash = userHash;

        if (serverUrl.startsWith("https://"))
        {
            mServerUrl = serverUrl;
            mServerHost = serverUrl.substring(8);
        }
        else if (serverUrl.startsWith("http://"))
        {
            mServerUrl = serverUrl;
            mServerHost = serverUrl.substring(7);
        }
        else
        {
            Logger.d(TAG, 1, "Invalid server URL: " + serverUrl);
            Logger.d(TAG, 1, "Server URL should start from 'http[s]://' prefix!");
            // An unrecognised URL is replaced by the default, and the default is what gets saved
            // below.
            mServerUrl = DEFAULT_SERVER_URL;
            mServerHost = DEFAULT_SERVER_URL.substring(8);
        }

        while (mServerUrl.endsWith("/")) mServerUrl = mServerUrl.substring(0, mServerUrl.length() - 1);
        int hostEnd = mServerHost.indexOf('/');
        if (hostEnd >= 0) mServerHost = mServerHost.substring(0, hostEnd);

        // The device id is resolved once per process and kept in settings, so it stays stable
        // across launches even if its sources change.
        if (mDeviceId == null)
        {
            if ((mDeviceId = mSettings.getString("device_id", null)) == null)
                mDeviceId = generateUniqueID();

            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("device_id", mDeviceId);
            editor.commit();
        }

        // commit() writes synchronously, so the values are on disk before native code starts.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("user_hash", mUserHash);
        editor.putString("server_url", mServerUrl);
        editor.commit();

        // Initialize global context for NDK modules and logging utilities
        NativeUtils.jniInitialize(mHomeDir, mUserHash, mServerUrl,
                getDeviceId(), getDeviceModel(),
                "e44e2c64", "2017-08-15",
                Logger.getLogLevel());

        // BROADCAST RECEIVER FOR BATTERY LEVEL:
        if (mBattReceiver == null)
        {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so a level arrives soon after
            // registration. The level is 0 until then, and also if the extra is missing.
            mBattReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context ctxt, Intent intent)
                {
                    mBattLevel = intent.getIntExtra("level", 0);
                }
            };
            mContext.registerReceiver(mBattReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        // The crash handler and its thread are set up only when crash_messages_enabled is true,
        // and only once per process.
        if (mSentryThread == null && mSettings.getBoolean("crash_messages_enabled", false))
        {
            Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(mCrashDir));
            mSentryThread = new SentryThread(mCrashDir);
        }

        if (mNavigation == null)
            mNavigation = new NavigationThread(mContext);

        // Initialize Logging utilities:
        Logger.setLogLevel(ObtebexSDK.getParameter(mContext, "debug_level", 0));
        Logger.setLogFile(mHomeDir + "/Obtebex.log");

        Logger.d(TAG, 2, "PACKAGE NAME: "   + mPackageName);
        Logger.d(TAG, 2, "SDK initialize: VERSION   = e44e2c64 ( 2017-08-15 )");
        Logger.d(TAG, 2, "SDK initialize: HomeDir   = " + mHomeDir);
        Logger.d(TAG, 2, "SDK initialize: DeviceId  = " + mDeviceId);
        Logger.d(TAG, 2, "SDK initialize: UserHash  = " + mUserHash);
        Logger.d(TAG, 2, "SDK initialize: ServerUrl = " + mServerUrl);
        return true;
    }

    // FLAG for successful JNI load:
    private static boolean mJniLoaded = false;

    /* <EN> Load C-jni library: libnavigate
    * @hide
    */
    public static boolean loadJNI(Context context)
    {
        if (mJniLoaded)
        {
            Logger.d(TAG, 2, "LoadJNI: already loaded!");
            return true;
        }

        if (context == null)
        {
            Logger.d(TAG, 1, "LoadJNI: invalid context!");
            return false;
        }

        Logger.d(TAG, 2, "CPU ABI: "  + Build.CPU_ABI);
        Logger.d(TAG, 2, "CPU ABI2: " + Build.CPU_ABI2);

        String libs[] = {"/libs/" + Build.CPU_ABI  + "/libnavigate",
                         "/libs/" + Build.CPU_ABI2 + "/libnavigate",
                         "/libs/" + "armeabi"      + "/libnavigate",
                         "/libs/" + "armeabi-v7a"  + "/libnavigate",
                         "/libs/" + "arm64-v8a"    + "/libnavigate",
                         "/libs/" + "x86"          + "/libnavigate",
                         "/libs/" + "x86_64"       + "/libnavigate",
                         "/libs/" + "mips"         + "/libnavigate",
                         "/libs/" + "mips64"       + "/libnavigate"
                        };

        // Candidates are tried in order and the first one that loads wins. The device's own ABIs
        // come first; later entries may repeat them, which only costs a failed retry.
        for (int i = 0; i < libs.length; ++i)
        {
            try
            {
                Logger.d(TAG, 2, "LoadJNI: " + libs[i] + "..." );
                NativeUtils.loadLibraryFromJar(libs[i], context.getFilesDir() );
                Logger.d(TAG, 2, "LoadJNI: " + libs[i] + ": success");
                // Once set, this is never cleared, so isInitialized() stays true even after
                // finish().
                mJniLoaded = true;
                return true;
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
                Logger.d(TAG, 1, "LoadJNI: " + libs[i] + ": failed" );
            }
        }
        return false;
    }

    /* <EN> Finish Obtebex SDK.
    */
    public static synchronized void finish()
    {
        // finish() does not reset mContext, mDeviceId or mJniLoaded. A later initialize()
        // re-registers the receiver and recreates both threads.
        if (mBattReceiver != null)
        {
            mContext.unregisterReceiver(mBattReceiver);
            mBattReceiver = null;
        }

        if (mNavigation != null)
        {
            mNavigation.terminate();
            try
            {
                Logger.d(TAG, 2, "SDK finish: joining with Navigation thread");
                // Each join waits at most one second. If a thread is still running after that, the
                // reference is dropped anyway.
                mNavigation.join(1000);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, "SDK finish: joining error!");
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
            mNavigation = null;
        }

        if (mSentryThread != null)
        {
            mSentryThread.terminate();
            try
            {
                Logger.d(TAG, 2, "SDK finish: joining with Sentry thread");
                mSentryThread.join(1000);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, "SDK finish: joining error!");
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
            mSentryThread = null;
        }
    }

    /* <EN> Check if SDK is initalized <EN> */
    public static synchronized boolean isInitialized()
    {
        return mJniLoaded;
    }

    /* <EN> Remember whether a background service started the SDK <EN> */
    public static synchronized void setServiceEnabled(boolean enabled) { mServiceEnabled = enabled; }

    /* <EN> Check whether a background service started the SDK <EN> */
    public static synchronized boolean isServiceEnabled() { return mServiceEnabled; }

    /* <EN> Return app context <EN> */
    public static synchronized Context getContext()  { return mContext;  }

    /* <EN> Return app homeDir <EN> */
    public static synchronized String  getHomeDir()  { return mHomeDir;  }

    /* <EN> Return crash folder <EN> */
    public static synchronized String  getCrashDir() { return mCrashDir; }

    /* <EN> Return unique device ID (IMEI, Serial number, etc.) <EN> */
    public static synchronized String  getDeviceId() { return mDeviceId; }

    /* <EN> Return user hash <EN> */
    public static synchronized String  getUserHash() { return mUserHash; }

    /* <EN> Return server URL <EN> */
    public static synchronized String  getServerUrl() { return mServerUrl; }

    /* <EN> Return server hostname <EN> */
    public static synchronized String  getServerHost() { return mServerHost; }

    /* <EN> Return package name <EN> */
    public static synchronized String getPackageName() { return mPackageName; }

    /* <EN> Return version name <EN> */
    public static synchronized String getVersionName() { return mVersionName; }

    /* <EN> Return version code <EN> */
    public static synchronized int getVersionCode()    { return mVersionCode; }

    /* <EN> Return current battery level <EN> */
    public static synchronized int getBatteryLevel() { return mBattLevel; }

    /* <EN> Return reference to shared preferences given to the SDK <EN> */
    public static synchronized SharedPreferences getSettings() { return mSettings; }

    /* <EN> Return reference to navigation thread <EN> */
    public static synchronized NavigationThread getNavigation() { return mNavigation; }

    /* <EN> Return location directory by its name, can be empty <EN> */
    public static synchronized String getLocationDir(String location)
    {
        if (mHomeDir == null) return null;

        // "#42" is treated as location id 42. A number too big for int still matches the pattern,
        // but parseInt throws and idx stays 0, giving the directory for id 0.
        if (location.matches("#[0-9]+"))
        {
            int idx = 0;
            try { idx = Integer.parseInt(location.substring(1)); }
            catch (Throwable e) { }
            // An id parsed here goes through the same path as the int overload, so "#7" and 7 name
            // the same directory.
            return getLocationDir(idx);
        }
        return mHomeDir + "/" + location.replaceAll("[ ~@#$%&\\?:\\\"\\*|/\\\\<>]+", "_");
    }

    /* <EN> Return location directory by its id <EN> */
    public static synchronized String getLocationDir(int locationId)
    {
        if (mHomeDir == null) return null;
        return String.format(Locale.ENGLISH, "%s/%d", mHomeDir, locationId);
    }

    /* <EN> Return location file by its name, can be empty <EN> */
    public static synchronized String getLocationFile(String location)
    {
        if (mHomeDir == null) return null;

        // Same "#<id>" rule as getLocationDir, with the same fallback to id 0 when the number
        // overflows int.
        if (location.matches("#[0-9]+"))
        {
            int idx = 0;
            try { idx = Integer.parseInt(location.substring(1)); }
            catch (Throwable e) { }
            return getLocationFile(idx);
        }

        // Each run of these characters becomes a single underscore, so "My Mall/1" gives
        // HomeDir/My_Mall_1/My_Mall_1.nvg.
        String clean = location.replaceAll("[ ~@#$%&\\?:\\\"\\*|/\\\\<>]+", "_");
        return String.format(Locale.ENGLISH, "%s/%s/%s.nvg", mHomeDir, clean, clean);
    }

    /* <EN> Return location file by its id <EN> */
    public static synchronized String getLocationFile(int locationId)
    {
        if (mHomeDir == null) return null;
        // Id 42 maps to HomeDir/42/map-42.nvg. startLocationLoader(int, ...) sends the same id to
        // the server as "#42".
        return String.format(Locale.ENGLISH, "%s/%d/map-%d.nvg", mHomeDir, locationId, locationId);
    }

    /* <EN> Get local map version by its name <EN> */
    public static synchronized int getLocationVersion(String location)
    {
        return getArchiveVersion(getLocationFile(location));
    }

    /* <EN> Get local map version by its id <EN> */
    public static synchronized int getLocationVersion(int locationId)
    {
        return getArchiveVersion(getLocationFile(locationId));
    }

    /* <EN> Return version of specified archive. Used internally. <EN> */
    public static synchronized int getArchiveVersion(String archiveFile)
    {
        // Returns 0 when the path is unknown or the archive has no version.txt entry.
        if (archiveFile == null) return 0;

        byte data[] = NativeUtils.jniZipReadFile(archiveFile, "version.txt");
        if (data == null) return 0;

        Location loc = new Location();
        Parser.parseVersion(data, loc);
        return loc.version;
    }

    /* <EN> Get local map modified-flag by its name <EN> */
    public static synchronized boolean getLocationModified(String location)
    {
        return getArchiveModified(getLocationFile(location));
    }

    /* <EN> Get local map modified-flag by its id <EN> */
    public static synchronized boolean getLocationModified(int locationId)
    {
        return getArchiveModified(getLocationFile(locationId));
    }

    /* <EN> Return modified flag of archive. Used internally. <EN> */
    public static synchronized boolean getArchiveModified(String archiveFile)
    {
        // Returns false when the path is unknown or the archive has no version.txt entry.
        if (archiveFile == null) return false;

        byte data[] = NativeUtils.jniZipReadFile(archiveFile, "version.txt");
        if (data == null) return false;

        Location loc = new Location();
        Parser.parseVersion(data, loc);
        return loc.modified;
    }

    /* <EN> Start download file by specified url and save into fileName <EN> */
    public static synchronized int startUrlLoader(String url, String fileName)
    {
        // 0 is returned as the loader id when the library is not loaded. Callers get the same
        // value for a failed start.
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in startUrlLoader: ObtebexSDK was not loaded!");
            return 0;
        }

        Logger.d(TAG, 2, "Loading url: url='" + url + "', fileName='" + fileName + "'");
        return NativeUtils.jniStartUrlLoader(url, fileName);
    }

    /* <EN> Post parameters to url and save response to fileName <EN> */
    public static synchronized int startUrlPoster(String url, Map<String, String> params, String fileName)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in startUrlPoster: ObtebexSDK was not loaded!");
            return 0;
        }

        String request = getPostRequest(url, params);
        Logger.d(TAG, 2, "Posting url: url='" + url + "', fileName='" + fileName + "'");
        return NativeUtils.jniStartUrlPoster(url, request, fileName);
    }

    /* <EN> Download map file from server by its name, save it to file and set forced-flag <EN> */
    public static synchronized int startLocationLoader(String location, String fileName, boolean forced)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in startLocationLoader: ObtebexSDK was not loaded!");
            return 0;
        }

        Logger.d(TAG, 2, "Loading location: server='" + mServerUrl + "', location='" + location + "', fileName='" + fileName + "'");
        return NativeUtils.jniStartLocationLoader(mServerUrl, mUserHash, location, fileName, forced);
    }

    /* <EN> Download map file from server by its name and set forced-flag <EN> */
    public static synchronized int startLocationLoader(String location, boolean forced)
    {
        // The local file name comes from getLocationFile, so the name-based and id-based forms
        // each download to their own layout.
        return startLocationLoader(location, getLocationFile(location), forced);
    }

    /* <EN> Download map file from server by its id, save it to file and set forced-flag <EN> */
    public static synchronized int startLocationLoader(int locationId, String fileName, boolean forced)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in startLocationLoader: ObtebexSDK was not loaded!");
            return 0;
        }

        String location = String.format(Locale.ENGLISH, "#%d", locationId);
        Logger.d(TAG, 2, "Loading location: server='" + mServerUrl + "', location= " + location + ", fileName='" + fileName + "'");
        return NativeUtils.jniStartLocationLoader(mServerUrl, mUserHash, location, fileName, forced);
    }

    /* <EN> Download map file from server by its id and set forced-flag <EN> */
    public static synchronized int startLocationLoader(int locationId, boolean forced)
    {
        return startLocationLoader(locationId, getLocationFile(locationId), forced);
    }

    /* <EN> Upload map file from fileName to server by its name <EN> */
    public static synchronized int startLocationUploader(String location, String fileName, boolean forced)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in startLocationUploader: ObtebexSDK was not loaded!");
            return 0;
        }

        Logger.d(TAG, 2, "Uploading location: server='" + mServerUrl + "', location='" + location + "', fileName='" + fileName + "'");
        return NativeUtils.jniStartLocationUploader(mServerUrl, mUserHash, location, fileName, forced);
    }

    /* <EN> Upload map file to server by its name <EN> */
    public static synchronized int startLocationUploader(String location, boolean forced)
    {
        return startLocationUploader(location, getLocationFile(location), forced);
    }

    /* <EN> Upload map file from fileName to server by its id <EN> */
    public static synchronized int startLocationUploader(int locationId, String fileName, boolean forced)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in startLocationUploader: ObtebexSDK was not loaded!");
            return 0;
        }

        String location = String.format(Locale.ENGLISH, "#%d", locationId);
        Logger.d(TAG, 2, "Uploading location: server='" + mServerUrl + "', location= " + location + ", fileName='" + fileName + "'");
        return NativeUtils.jniStartLocationUploader(mServerUrl, mUserHash, location, fileName, forced);
    }

    /* <EN> Upload map file to server by its id <EN> */
    public static synchronized int startLocationUploader(int locationId, boolean forced)
    {
        return startLocationUploader(locationId, getLocationFile(locationId), forced);
    }

    /* <EN> Check state of url loader specified by task id <EN> */
    public static synchronized int checkLoader(int id)
    {
        // This call, stopLoader, getLoaderFile and getLoaderResponse go to native code without the
        // mJniLoaded check used by the start methods.
        return NativeUtils.jniCheckLoader(id);
    }

    /* <EN> Stop loader and remove it from queue <EN> */
    public static synchronized void stopLoader(int id)
    {
        NativeUtils.jniStopLoader(id);
    }

    /* <EN> Get file saved by specified loader <EN> */
    public static synchronized String getLoaderFile(int id)
    {
        return NativeUtils.jniGetLoaderFile(id);
    }

    /* <EN> Get response read from specified loader <EN> */
    public static synchronized byte[] getLoaderResponse(int id)
    {
        return NativeUtils.jniGetLoaderResponse(id);
    }

    /* <EN> Get time of specified loader <EN> */
    public static synchronized int getLoaderTime(int id)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in getLoaderTime: ObtebexSDK was not loaded!");
            return 0;
        }

        return NativeUtils.jniGetLoaderTime(id);
    }

    /* <EN> Get state time of specified loader <EN> */
    public static synchronized int getLoaderStateTime(int id)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in getLoaderStateTime: ObtebexSDK was not loaded!");
            return 0;
        }

        return NativeUtils.jniGetLoaderStateTime(id);
    }

    /* <EN> This function synchronously loads location map file if needed
    * and sets it as current map. Returns <code>true</code> if successful,
    * otherwise <code>false</code>.
    */
    public static boolean loadLocation(String location, int timeout)
    {
        // This method is not synchronized, so the class lock is free while the loop below sleeps.
        // Each call inside takes the lock only briefly.
        if (!mJniLoaded || mNavigation == null || mContext == null)
        {
            Logger.d(TAG, 1, "Error in updateLocation: ObtebexSDK was not loaded!");
            return false;
        }

        try
        {
            // When the file already exists, nothing is downloaded, however old it is. It is only
            // handed to the navigation thread, and only when that thread does not already hold the
            // same path.
            String locationFile = getLocationFile(location);

            if (!(new File(locationFile)).exists())
            {
                int state = 0;
                Logger.d(TAG, 2, "Loading location " + location + ": STARTED with timeout=" + timeout);
                int id = startLocationLoader(location, locationFile, false);
                // The timeout is in seconds and is polled every 100 ms, so timeout=5 gives at most
                // 50 polls. A timeout of 0 or less skips polling; state stays 0, which is then
                // reported as TIMEOUT.
                for (int t = 0; t < timeout * 1000; t += 100)
                {
                    sleep(100);
                    state = checkLoader(id);
                    Logger.d(TAG, 2, "Loading location " + location + ": state=" + state + ", t=" + t);
                    // A state from 0 to 99 means the loader is still running, 100 means finished,
                    // and a negative value is an error code. The checks after the loop rely on
                    // this split.
                    if (state < 0 || state >= 100) break;
                }
                // The loader is stopped on every path, including success, so its slot is released
                // before the result is acted on.
                stopLoader(id);

                if (state >= 0 && state < 100)
                {
                    Logger.d(TAG, 2, "Loading location " + location + ": TIMEOUT");
                    return false;
                }
                else if (state == 100)
                {
                    Logger.d(TAG, 2, "Loading location " + location + ": FINISHED");
                    long timeNow = currentTimeMillis();
                    // The stored value is in seconds; the default 3600 gives 3,600,000 ms. The
                    // multiply happens in int before widening to long, so a stored value above
                    // 2147483 wraps.
                    long updateTimeout = getParameter(mContext, "location_update_timeout", 3600) * 1000;
                    // The key is the full local file path, so this timestamp is separate from any
                    // key built from the location name.
                    setTimeStamp(locationFile, timeNow + updateTimeout);
        		    return mNavigation.loadLocation(locationFile);
                }
                else
                {
                    Logger.d(TAG, 2, "Loading location " + location + ": FAILED with error=" + state);
                    return false;
                }
            }

            // If user chose the same location file, no need to reset it:
            return locationFile.equals(mNavigation.getLocationFile()) ? true : mNavigation.loadLocation(locationFile);
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /* <EN> This function performs synchronous loads location map file
    * given its identifier
    */
    public static boolean loadLocation(int locationId, int timeout)
    {
        return loadLocation("#" + locationId, timeout);
    }

    // LOADER ID for login/password authentication:
    private static int mAuthLoader = 0;

    /* <EN> Start authentication by login and password. <EN> */
    public static synchronized void startAuthentication(String login, String password)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in startAuthentication: ObtebexSDK was not loaded!");
            return;
        }

        // Unlike getPostRequest, the request line here carries the full URL, not just the path.
        String url = mServerUrl + "/userAuth?format=xml";
        String boundary = "iuJiWoa6hiGud8hiih8duGih6aoWiJui";

        String content = String.format(Locale.ENGLISH,
            "--%s\r\nContent-Disposition: form-data; name=\"email\"\r\n\r\n" +
            "%s\r\n" +
            "--%s\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\n" +
            "%s\r\n" +
            "--%s--\r\n",
            boundary, login, boundary, password, boundary);

        String header = String.format(Locale.ENGLISH,
            "POST %s HTTP/1.1\r\n" +
            "Host: %s\r\n" +
            "Connection: close\r\n" +
            "Content-Type: multipart/form-data; boundary=%s\r\n" +
            "Content-Length: %d\r\n\r\n",
            url, mServerHost, boundary, content.getBytes(Charset.forName("UTF-8")).length);

        // Login and password are inserted verbatim between the multipart boundaries.
        String request = header + content;
        // Only the header is logged, the content carries the password
        Logger.d(TAG, 2, "Authentication request: " + header);

        // A new call overwrites mAuthLoader, so only the latest authentication can be checked or
        // stopped.
        mAuthLoader = NativeUtils.jniStartUrlPoster(url, request, null);
    }

    /* <EN> Stop current authentication. <EN> */
    public static synchronized void stopAuthentication()
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in stopAuthentication: ObtebexSDK was not loaded!");
            return;
        }

        if (mAuthLoader == 0) return; // Authentication wasn't started
        NativeUtils.jniStopLoader(mAuthLoader);
        mAuthLoader = 0; // Reset authentication loader
    }

    /* <EN> Check current authentication status. <EN> */
    public static synchronized String getAuthenticationStatus(UserInfo userInfo)
    {
        if (!mJniLoaded)
        {
            Logger.d(TAG, 1, "Error in stopAuthentication: ObtebexSDK was not loaded!");
            return null;
        }

        if (mAuthLoader == 0) return "AUTH_NOT_STARTED"; // Authentication wasn't started

        int state = NativeUtils.jniCheckLoader(mAuthLoader);
        // States 0 to 99 mean the request is still running. Any other value ends the attempt
        // below.
        if (state >= 0 && state <= 99) return "AUTH_NOT_READY"; // Authentication is not ready yet

        // Once the state is final, the response is read and the loader is stopped and reset. The
        // result is therefore reported only once; the next call returns AUTH_NOT_STARTED.
        byte authData[] = NativeUtils.jniGetLoaderResponse(mAuthLoader);
        NativeUtils.jniStopLoader(mAuthLoader); // Stop authentication loader
        mAuthLoader = 0; // Reset authentication loader

        if (state != 100) return "AUTH_SERVER_ERROR";
        if (authData == null) return "AUTH_SERVER_ERROR";

        UserInfo ui = Parser.parseAuthXml(authData);
        if (ui == null || ui.active == 0)
        {
            Logger.d(TAG, 2, "Authentication result: AUTH_FAILED");
            return "AUTH_FAILED";
        }

        // The caller's object is changed only on success. On every failure result it is left as it
        // was.
        userInfo.setFrom(ui);
        Logger.d(TAG, 2, "Authentication result: AUTH_SUCCESS");
        return "AUTH_SUCCESS";
    }

    /* <EN> Capitalize given string as first letter upper, if necessary.
    * @hide
    */
    private static String capitalize(String s)
    {
        // Null or empty input gives "", never null.
        if (s == null || s.length() == 0) return "";

        char first = s.charAt(0);

        if (Character.isUpperCase(first)) return s;
        else return Character.toUpperCase(first) + s.substring(1);
    }

    /* <EN> Return device model. Used for sending information about measurements to server.
    * @hide
    */
    public static String getDeviceModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison is case-sensitive. Manufacturer "abc" with model "abc X1" gives "Abc X1",
        // and with model "X1" gives "Abc X1" as well.
        if (model.startsWith(manufacturer))
            return new String(capitalize(model));
        else
            return new String(capitalize(manufacturer) + " " + model);
    }

    /* <EN> Return local time in milliseconds.
    * @hide
    */
    public static long currentTimeMillis()
    {
        int data[] = NativeUtils.jniGetCurrentTimeMillis();
        long nsecs = (long)data[0];
        long msecs = (long)data[1];
        // The first element is scaled by 1000 and the second is added as-is, so {12, 345} gives
        // 12345 ms. Both are widened to long before multiplying, so large first values do not wrap
        // as int.
        return nsecs * 1000L + msecs;
    }

    /* <EN> Variable which contains offset between current time and server time.
    * @hide
    */
    private static long mTimeOffset = Long.MAX_VALUE;

    /* <EN> Set time offset
    * @hide
    */
    public static void setTimeOffset(long time)
    {
        // mTimeOffset starts at Long.MAX_VALUE and keeps that value until the first call here.
        mTimeOffset = time;
    }

    /* <EN> Get time offset
    * @hide
    */
    public static long getTimeOffset()
    {
        return mTimeOffset;
    }

    /* <EN> Format time in milliseconds as UTC string */
    public static String timeToString(long time)
    {
        TimeZone t = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(t);
        calendar.setTimeInMillis(time);

        // Calendar.MONTH is zero-based, hence the +1. Time 0 formats as "1970-01-01 00:00:00.000".
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d.%03d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            calendar.get(Calendar.MILLISECOND));
    }

    /* <EN> Parse UTC time string into milliseconds, 0 if it can't be parsed */
    public static long timeFromString(String str)
    {
        // A return of 0 also equals the epoch, so "1970-01-01 00:00:00" cannot be told apart from
        // a parse failure.
        if (str == null || str.length() == 0) return 0;

        DateFormat formatter;
        // The format is picked by length alone: 23 characters means with milliseconds, 19 means
        // without. Any other length gives 0.
        if (str.length() == 23) formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
        else if (str.length() == 19) formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        else return 0;

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            Date d = formatter.parse(str);
            return d.getTime();
        }
        catch (Throwable e)
        {
            return 0;
        }
    }

    public static String getPostRequest(String url, Map<String, String> params)
    {
        String boundary = "iuJiWoa6hiGud8hiih8duGih6aoWiJui";
        String host = null;
        String path = null;

        if (url.startsWith("http://"))
            url = url.substring(7);
        else if (url.startsWith("https://"))
            url = url.substring(8);
        else
            return null;

        int pos = url.indexOf("/");
        if (pos < 0) pos = url.length();
        host = url.substring(0, pos);
        path = url.substring(pos);
        if (path.length() == 0) path = "/";

        StringBuilder builder = new StringBuilder();
        // Keys and values are written unescaped. An empty map yields only the closing boundary.
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.append(String.format(Locale.ENGLISH,
                        "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n" +
                        "%s\r\n", boundary, key, value));
        }

        builder.append(String.format(Locale.ENGLISH, "--%s--\r\n", boundary));

        String content = builder.toString();
        String header = String.format(Locale.ENGLISH,
            "POST %s HTTP/1.1\r\n" +
            "Host: %s\r\n" +
            "Connection: close\r\n" +
            "Content-Type: multipart/form-data; boundary=%s\r\n" +
            "Content-Length: %d\r\n\r\n",
            path, host, boundary, content.getBytes(Charset.forName("UTF-8")).length);

        return header + content;
    }

    /* <EN> Write single string to logfile. Used if debug messages are needed for debugging purposes.
    * @hide
    */
    public static boolean logMessage(String filename, String msg, boolean append)
    {
        // Null or empty filename returns false without touching disk. The append flag picks
        // between appending and overwriting.
        if (filename == null || filename.length() == 0) return false;

        FileWriter fw = null;
        try
        {
            fw = new FileWriter(filename, append);
            fw.write(msg);
            fw.close();
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to open/write output log file " + filename);
            return false;
        }
        finally
        {
            try { if (fw != null) fw.close(); }
            catch (Throwable e) { }
        }
    }

    /* <EN> Return timestamp stored under given key.
    * @param key is timestamp key.
    */
    public static long getTimeStamp(String key)
    {
        // Timestamps share the settings file with other parameters, kept apart only by the
        // "timestamp__" prefix. 0 means never set.
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in getTimeStamp: ObtebexSDK was not loaded!");
            return 0;
        }
        SharedPreferences settings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        return settings.getLong("timestamp__" + key, 0);
    }

    /* <EN> Set timestamp under given key.
    * @param key is timestamp key.
    * @param timestamp to be set.
    */
    public static void setTimeStamp(String key, long timestamp)
    {
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in setTimeStamp: ObtebexSDK was not loaded!");
            return;
        }

        SharedPreferences settings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("timestamp__" + key, timestamp);
        editor.commit();
    }

    /* <EN> Set timestamp under given key to current time.
    * @param key is timestamp key.
    */
    public static void setTimeStamp(String key)
    {
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in setTimeStamp: ObtebexSDK was not loaded!");
            return;
        }

        SharedPreferences settings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("timestamp__" + key, currentTimeMillis());
        editor.commit();
    }

    /* <EN> Set SDK integer parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param value is parameter value.
    */
    public static void setParameter(Context context, String parameter, int value)
    {
        // commit() blocks until the value is written. All setters here write to the same file as
        // initialize().
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(parameter, value);
        editor.commit();
    }

    /* <EN> Set SDK long parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param value is parameter value.
    */
    public static void setParameter(Context context, String parameter, long value)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(parameter, value);
        editor.commit();
    }

    /* <EN> Set SDK boolean parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param value is parameter value.
    */
    public static void setParameter(Context context, String parameter, boolean value)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(parameter, value);
        editor.commit();
    }

    /* <EN> Set SDK string parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param value is parameter value.
    */
    public static void setParameter(Context context, String parameter, String value)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(parameter, value);
        editor.commit();
    }

    /* <EN> Get SDK integer parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param defaultValue is default parameter value.
    */
    public static int getParameter(Context context, String parameter, int defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        // Each getter reads only its own type. A key stored with another type makes
        // SharedPreferences throw ClassCastException.
        return settings.getInt(parameter, defaultValue);
    }

    /* <EN> Get SDK long parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param defaultValue is default parameter value.
    */
    public static long getParameter(Context context, String parameter, long defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        return settings.getLong(parameter, defaultValue);
    }

    /* <EN> Get SDK boolean parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param defaultValue is default parameter value.
    */
    public static boolean getParameter(Context context, String parameter, boolean defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        return settings.getBoolean(parameter, defaultValue);
    }

    /* <EN> Get SDK string parameter given parameter name.
    * @param context is context.
    * @param parameter is parameter name.
    * @param defaultValue is default parameter value.
    */
    public static String getParameter(Context context, String parameter, String defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, 0);
        return settings.getString(parameter, defaultValue);
    }

    /* <EN> Generate unique device identifier.
    * @hide
    */
    public static String generateUniqueID()
    {
        // The fallback order is IMEI, then ANDROID_ID, then SERIAL, then a hash of build fields. A
        // SecurityException from a missing phone permission is caught here and moves on to the
        // next source.
        try
        {
            TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            if (imei != null) return imei;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get IMEI, using ANDROID_ID");
        }

        // getAndroidID returns "" instead of throwing when the id is missing or the context is not
        // set. An empty id moves on to the SERIAL and hash fallbacks.
        try
        {
            String androidId = getAndroidID();
            if (androidId.length() > 0) return androidId;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get ANDROID_ID, using SERIAL");
        }

        try
        {
            if (android.os.Build.SERIAL != null && !android.os.Build.SERIAL.equals("UNKNOWN"))
                return android.os.Build.SERIAL;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get SERIAL, using device hash");
        }

        return getDeviceHash();
    }

    /* <EN> Get device hash as one big string of all system information.
    * @hide
    */
    public static String getDeviceHash()
    {
        // The fields are joined without separators before hashing. The result is the 32-character
        // upper-case MD5 hex string from md5().
        String str = Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID +
                     Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER +
                     Build.FINGERPRINT;
        return md5(str);
    }

    /* <EN> Get ANDROID identifier.
    * @hide
    */
    public static String getAndroidID()
    {
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in getAndroidID: ObtebexSDK was not loaded!");
            return "";
        }

        String id = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (id == null) id = "";
        return id.toUpperCase();
    }

    /* <EN> Get Bluetooth address.
    */
    public static String getBluetoothAddress()
    {
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in getBluetoothAddress: ObtebexSDK was not loaded!");
            return "000000000000";
        }
        String address = android.provider.Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_address");
        if (address == null) return "000000000000";
        // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
        return address.toUpperCase().replace(":", "");
    }

    /* <EN> Get WiFi MAC address.
    * @hide
    */
    public static String getWifiAddress()
    {
        try
        {
            List interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (Iterator i = interfaces.iterator(); i.hasNext(); )
            {
                NetworkInterface iface = (NetworkInterface) i.next();
                // Only the interface named wlan0 is used, matched without regard to case. Its
                // address is returned as soon as it is found.
                if (iface.getName().equalsIgnoreCase("wlan0"))
                    return Parser.byteArrayToHex(iface.getHardwareAddress(), '\0');
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get real WiFi MAC-address!");
        }
        return "000000000000";
    }

    /**
     * Returns null unless the supplicant state is COMPLETED. Colons are removed and letters are
     * upper-cased.
     */
    public static String getWifiNetworkBSSID()
    {
        if (ObtebexSDK.mContext == null)
        {
            Logger.d(TAG, 1, "Error in getWifiNetworkBSSID: ObtebexSDK was not loaded!");
            return null;
        }

        try
        {
            WifiManager wifiManager = (WifiManager)ObtebexSDK.mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) return null;
            return wifiInfo.getBSSID().replace(":", "").toUpperCase();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get real WiFi MAC-address!");
        }
        return null;
    }

    public static String getWifiNetworkSSID()
    {
        if (ObtebexSDK.mContext == null)
        {
            Logger.d(TAG, 1, "Error in getWifiNetworkSSID: ObtebexSDK was not loaded!");
            return null;
        }

        try
        {
            WifiManager wifiManager = (WifiManager)ObtebexSDK.mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) return null;
            // The SSID is returned as the platform gives it, including any surrounding quotes.
            return wifiInfo.getSSID();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get real WiFi MAC-address!");
        }
        return null;
    }

    // LOCATION PERMISSION FLAG
    private static boolean mHasLocationPermission = false;

    /* <EN> Check if all necessary location permissions granted
    * @return true if permission granted, otherwise it returns false.
    */
    public static boolean checkLocationPermission()
    {
        // Only a positive result is cached. A negative result probes again on every call, so a
        // permission granted later is picked up.
        if (mHasLocationPermission) return true;

        try
        {
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            // This call is a probe only; its result is ignored. A SecurityException means
            // permission is missing, and a null mContext also lands in the catch and yields false.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Logger.d(TAG, 2, "LocationPermission: TRUE");
            mHasLocationPermission = true;
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 2, "LocationPermission: FALSE");
            mHasLocationPermission = false;
            return false;
        }
    }

    /* <EN> Get last known device location
    * @return device location if available, otherwise null.
    * @hide
    */
    public static android.location.Location getLastKnownLocation(String provider)
    {
        // Returns null when the SDK has no context, when the service is missing, or when the call
        // throws, for example without permission.
        if (mContext == null) return null;
        try
        {
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return null;
            return locationManager.getLastKnownLocation(provider);
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    /* <EN> Get last known GPS location
    * @return GPS location if available, otherwise null.
    * @hide
    */
    public static android.location.Location getLastKnownLocation()
    {
        return getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /* <EN> Sleep current thread
    *
    * @param timeout in milliseconds
    * @hide
    */
    public static void sleep(int timeout)
    {
        // An interrupt ends the sleep early and is only logged. Thread.sleep clears the
        // interrupted flag when it throws, so callers cannot see that it happened.
        try { Thread.sleep(timeout); }
        catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
    }

    /* <EN> Return MD5 sum for given string
    * @hide
    */
    public static String md5(String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash depends on that charset
            // for non-ASCII input.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            {
                // Masking with 0xFF stops negative bytes from giving long hex strings, and the
                // padding keeps two digits per byte: 0x0A gives "0A" after the final upper-casing.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString().toUpperCase();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            // On any failure the result is "", not null.
            return "";
        }
    }
}
