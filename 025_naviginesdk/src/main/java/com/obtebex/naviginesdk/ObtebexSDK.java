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
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class ObtebexSDK
 * <p>
 * Main class of the SDK.
 * This class must be used only in static manner (w/o creating any instance of it).
 * First of all you have to call the ObtebexSDK.initialize() function
 * in order to set up the specific parameters of the SDK and user information,
 * and then load location to NavigationThread by the function ObtebexSDK.loadLocation().
 */
public class ObtebexSDK
{
    static final String TAG = "OBTEBEX_SDK";
    
    /**
     * This one preferences file holds settings, parameters, timestamps and the device id.
     */
    static final String OBTEBEX_SETTINGS = "ObtebexSDK.Settings";
    
    static final String DEFAULT_SERVER_URL = "https://api.sdk-vendor.example";
    
    static final String DEFAULT_USER_HASH = "";
    
    /**
    * STRICT checking mode of android device support
    * It influences initialization process of SDK. If set to true then
    * SDK will return error in case of older Android versions or in case of
    * missing Bluetooth support in hardware.
    */
    public static boolean STRICT_MODE = true;
    
    /**
     * These stay null until initialize has run, so the getters below return null before then.
     */
    private static Context mContext = null;
    private static String mHomeDir = null;
    private static String mCrashDir = null;
    private static String mUserHash = null;
    private static String mServerUrl = null;
    private static String mServerHost = null;
    private static String mDeviceId = null;

    private static String mPackageName = "";
    private static String mVersionName = "";
    private static int mVersionCode = 0;
    private static int mBattLevel = 0;

    private static SharedPreferences mSettings = null;
    
    private static NavigationThread mNavigation = null;
    private static SentryThread mSentryThread = null;
    
    private static BroadcastReceiver mBattReceiver = null;

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes ObtebexSDK.
     * This function must be called before any other function can be called. 
     * Otherwise, the error will occur.
     * If you specify NULL as userHash, hash from the previous
     * initialization will be used.
     * If you specify NULL as serverUrl, URL from the previous
     * initialization (or the default one) will be used.
     * @param context An Android context of your application
     * @param userHash A string containing hash of current user
     * @param serverUrl A server URL
     * @return 'true' if the SDK was successfully initialized, 'false' otherwise
     */
    public static synchronized boolean initialize(Context context, String userHash, String serverUrl)
    {
        // The caller's context is used because mContext may still be null here. The level must be
        // set before the STRICT_MODE checks so their failure messages are logged at the right
        // level.
        Logger.setLogLevel(getParameter(context, "debug_level", 0));
        
        if(STRICT_MODE)
        {
            if(Build.VERSION.SDK_INT < 18) // < 4.3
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

        // Some variables are set only from the first context
        if(mContext == null)
        {
            mContext = context;
            mSettings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
            mPackageName = mContext.getPackageName();
            try {
                mVersionCode = mContext.getPackageManager().getPackageInfo(mPackageName, 0).versionCode;
                mVersionName = mContext.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
            } catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
        
        // The path is rebuilt on every call from the retained context, so it stays the same across
        // calls. mkdirs failures are only logged.
        mHomeDir  = mContext.getFilesDir().getAbsolutePath() + "/Obtebex";
        mCrashDir = mHomeDir + "/.crashes";

        try {
            (new File(mHomeDir)).mkdirs();
            (new File(mCrashDir)).mkdirs();
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }

        // A null argument falls back to the value stored by an earlier initialize, and then to the
        // default.
        if(userHash == null)
            userHash = mSettings.getString("user_hash", DEFAULT_USER_HASH);
        if(serverUrl == null)
            serverUrl = mSettings.getString("server_url", DEFAULT_SERVER_URL);

        mUserHash = userHash;
        if(serverUrl.startsWith("https://"))
        {
            mServerUrl = serverUrl;
            mServerHost = serverUrl.substring(8);
        }
        else if(serverUrl.startsWith("http://"))
        {
            mServerUrl = serverUrl;
            mServerHost = serverUrl.substring(7);
        }
        else
        {
            Logger.d(TAG, 1, "Invalid server URL: " + serverUrl);
            Logger.d(TAG, 1, "Server URL should start from 'http[s]://' prefix!");
            mServerUrl = DEFAULT_SERVER_URL;
            mServerHost = DEFAULT_SERVER_URL.substring(8);
        }
        
        // mDeviceId is static and survives finish(). Once it is generated it is stored, so later
        // launches read it back and it stays stable.
        if(mDeviceId == null)
        {
            if((mDeviceId = mSettings.getString("device_id", null)) == null)
                mDeviceId = generateDeviceID();
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("device_id", mDeviceId);
            editor.commit();
        }

        // The resolved values are persisted. A later call that passes null reuses them, and an
        // invalid URL is stored as the default that replaced it.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("user_hash", mUserHash);
        editor.putString("server_url", mServerUrl);
        editor.commit();
        
        try {
            File logFile1 = new File(mHomeDir + "/Obtebex.log"); // Current log file
            File logFile2 = new File(mHomeDir + "/Obtebex.1.log"); // Previous log file
            // The size is checked only here, at initialize. Past 5,000,000 bytes the current log
            // becomes the previous one, and only one earlier generation is kept.
            if(logFile1.length() > 5000000) // One log-file length should be about 5Mb
                logFile1.renameTo(logFile2); // Writing to new log file started
        } catch (Throwable e) {
        }
        
        // The level is applied again through the retained first context. That context and the
        // caller's read the same preferences file.
        Logger.setLogLevel(getParameter(mContext, "debug_level", 0));
        Logger.setLogFile(mHomeDir + "/Obtebex.log");

        Logger.d(TAG, 2, "********************************************************************************");
        Logger.d(TAG, 2, "SDK initialize: APP_NAME    = " + mPackageName);
        Logger.d(TAG, 2, "SDK initialize: VERSION     = " + getBuildVersion() + " ( " + getBuildDate() + " )");
        Logger.d(TAG, 2, "SDK initialize: HOME_DIR    = " + mHomeDir);
        Logger.d(TAG, 2, "SDK initialize: DEVICE_ID   = " + mDeviceId);
        // The user hash is a secret key, so only its presence is logged
        Logger.d(TAG, 2, "SDK initialize: USER_HASH   = " + ((mUserHash != null && mUserHash.length() > 0) ? "<hidden>" : "<empty>"));
        Logger.d(TAG, 2, "SDK initialize: SERVER_URL  = " + mServerUrl);
        
        // The library is loaded with the caller's context, not the retained one. If this fails,
        // initialize returns false after settings and directories have already been written.
        if(! loadJNI(context))
        {
            Logger.d(TAG, 1, "It seems that your Android device is not supported yet!");
            return false;
        }

        // This runs on every successful initialize, not only the first one.
        NativeUtils.jniInitialize();
        
        // Registering once keeps repeated initialize calls from stacking receivers.
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives right after
        // registration.
        if(mBattReceiver == null)
        {
            mBattReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context ctxt, Intent intent)
                {
                    // The raw "level" extra is stored as is, with 0 when it is absent.
                    mBattLevel = intent.getIntExtra("level", 0);
                }
            };
            mContext.registerReceiver(mBattReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        
        // Crash reporting starts only when the crash_messages_enabled preference is true, and only
        // once while the thread reference is set. Any failure here is swallowed, so initialize
        // still succeeds.
        if((mSentryThread == null) && mSettings.getBoolean("crash_messages_enabled", false))
        {
            try {
                // The handler is installed before the thread is created. finish() stops the thread
                // but leaves this default handler installed.
                Thread.setDefaultUncaughtExceptionHandler( new SentryExceptionHandler(mCrashDir) );
                mSentryThread = new SentryThread(mCrashDir);
            } catch (Throwable e) {
            }
        }

        if(mNavigation == null)
            mNavigation = new NavigationThread(mContext);
        
        Logger.d(TAG, 2, "********************************************************************************");
        Logger.d(TAG, 2, "");
        
        return true;
    }
    
    private static boolean mJniLoaded = false;
    
    private static boolean loadJNI(Context context)
    {
        // Once any candidate has loaded, the library is never loaded again in this process.
        // finish() does not reset this flag, so isInitialized stays true afterwards.
        if(mJniLoaded)
        {
            Logger.d(TAG, 2, "LoadJNI: already loaded!");
            return true;
        }

        if(context == null)
        {
            Logger.d(TAG, 1, "LoadJNI: invalid context!");
            return false;
        }

        Logger.d(TAG, 2, "LoadJNI: CPU ABI  = " + Build.CPU_ABI);
        Logger.d(TAG, 2, "LoadJNI: CPU ABI2 = " + Build.CPU_ABI2);
        
        // The ABIs the device reports are tried first, and then a fixed list. The first path that
        // loads without throwing wins, and repeated entries are simply tried again.
        String libs[] = {"/libs/" + Build.CPU_ABI + "/libnavigate",
                         "/libs/" + Build.CPU_ABI2 + "/libnavigate",
                         "/libs/armeabi/libnavigate",
                         "/libs/armeabi-v7a/libnavigate",
                         "/libs/arm64-v8a/libnavigate",
                         "/libs/x86/libnavigate",
                         "/libs/x86_64/libnavigate",
			 "/libs/mips/libnavigate",
                         "/libs/mips64/libnavigate"};

        for(int i = 0; i < libs.length; ++i)
        {
            try {
                Logger.d(TAG, 2, "LoadJNI: " + libs[i] + "...");
                NativeUtils.loadLibraryFromJar(libs[i], context.getFilesDir());
                Logger.d(TAG, 2, "LoadJNI: " + libs[i] + ": success");
                mJniLoaded = true;
                return true;
            }
            catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
                Logger.d(TAG, 1, "LoadJNI: " + libs[i] + ": failed");
            }
        }

        return false;
    }

    /**
     * Releases all resources allocated by the SDK
     * (NavigationThread, SentryThread, etc.).
     * After calling this function the ObtebexSDK.initialize() function 
     * and constructors of other SDK classes should be called once again.
     */
    public static synchronized void finish()
    {
        // Unregistering BatteryReceiver
        if(mBattReceiver != null)
        {
            // This unregisters through mContext, the same context the receiver was registered on.
            mContext.unregisterReceiver(mBattReceiver);
            mBattReceiver = null;
        }

        // Terminating NavigationThread
        if(mNavigation != null)
        {
            mNavigation.terminate();
            try {
                Logger.d(TAG, 2, "SDK finish: joining with Navigation thread");
                // Each thread gets at most 1000 ms to stop. Its reference is dropped even if it is
                // still running, and the next initialize creates a fresh one.
                mNavigation.join(1000);
            } catch (Throwable e) {
                Logger.d(TAG, 1, "SDK finish: joining error!");
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
            mNavigation = null;
        }
        
        // Terminating SentryThread
        if(mSentryThread != null)
        {
            mSentryThread.terminate();
            try {
                Logger.d(TAG, 2, "SDK finish: joining with Sentry thread");
                mSentryThread.join(1000);
            } catch (Throwable e) {
                Logger.d(TAG, 1, "SDK finish: joining error!");
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
            mSentryThread = null;
        }
    }

    /**
     * Checks whether the SDK is initialized or not
     * @return 'true' if the SDK was successfully initialized, 'false' otherwise
     */
    public static synchronized boolean isInitialized() { return mJniLoaded; }
    
    /**
     * Returns Context object of the SDK
     * @return Context object or 'null' in case of error
     */
    public static synchronized Context getContext() { return mContext; }
    
    /**
     * Returns absolute path containing the SDK files.
     * @return Absolute path or 'null' in case of error
     */
    public static synchronized String getHomeDir() { return mHomeDir; }
    
    /**
     * Returns absolute path containing sentry crashes files.
     * @return Absolute path or 'null' in case of error
     */
    public static synchronized String getCrashDir() { return mCrashDir; }
    
    /**
     * Returns user's device ID.
     * @return User's device ID
     */
    public static synchronized String getDeviceId() { return mDeviceId; }

    /**
     * Returns User's hash.
     * @return User hash string.
     */
    public static synchronized String getUserHash() { return mUserHash; }

    /**
     * Returns server URL
     * @return Server URL
     */
    public static synchronized String getServerUrl() { return mServerUrl; }
    
    /**
     * Returns server host name
     * @return Server host name
     */
    public static synchronized String getServerHost() { return mServerHost; }
    
    /**
     * Returns package name of current application 
     * @return Package name string
     */
    public static synchronized String getPackageName() { return mPackageName; }
    
    /**
     * Returns package version name of current application 
     * @return Package version name
     */
    public static synchronized String getVersionName() { return mVersionName; }

    /**
     * Returns package version code of current application 
     * @return Package version code
     */
    public static synchronized int getVersionCode() { return mVersionCode; }
    
    /**
     * Returns current battery level (0..100%) 
     * @return battery level
     */
    public static synchronized int getBatteryLevel() { return mBattLevel; }

    /**
     * Returns Shared properties in which the user hash, server url, time stamps and other parameters are stored
     * @return Shared properties
     */
    public static synchronized SharedPreferences getSettings() { return mSettings; }
    
    /**
     * Returns NavigationThread that is working in background.
     * Obtained NavigationThread can be used to load locations and obtain user's locations.
     * @see NavigationThread
     * @return NavigationThread object
     */
    public static synchronized NavigationThread getNavigation() { return mNavigation; }
    
    /**
     * Returns the version of the SDK
     * @return Build version
     */
    public static String getBuildVersion()
    {
        return "aef9cce";
    }

    /**
     * Returns the date of the SDK build
     * @return Build date
     */
    public static String getBuildDate()
    {
        return "2018-03-20";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the absolute path containing files of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED!
     * @param id Location ID (e.g. 3)
     * @return Absolute path to the directory of the location or 'null' in case of error
     */
    @Deprecated
    public static synchronized String getLocationDir(int id)
    {
        // The result is null before initialize. For id 3 the path is the home directory followed
        // by "/3".
        if(mHomeDir == null) return null;
        return String.format(Locale.ENGLISH, "%s/%d", mHomeDir, id);
    }
    
    /**
     * Returns the absolute path containing files of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED! Use getLocationDir(int id)!
     * @param name Location name
     * @return Absolute path to the directory of the location or 'null' in case of error
     */
    @Deprecated
    public static synchronized String getLocationDir(String name)
    {
        if(mHomeDir == null) return null;
        
        // String.matches needs the whole name to match, so "#12" resolves to id 12, while "x#12"
        // or "#12a" go to the maps.xml lookup.
        if(name.matches("#[0-9]+"))
        {
            int id = 0;
            try {
                // An id too large for int makes parseInt throw, id stays 0, and the directory of
                // location 0 is returned.
                id = Integer.parseInt(name.substring(1));
            } catch (Throwable e) {
            }
            return getLocationDir(id);
        }

        // If location name specified then we should search its ID in previously loaded maps.xml
        Logger.d(TAG, 1, "*** Obtaining the location directory by location name is DEPRECATED and WILL BE REMOVED in future !!! Please, consult https://docs.sdk-vendor.example/wiki/Class-NavigationThread#function-loadlocation for details!");
        
        String mapsFile = mHomeDir + "/maps.xml";
        byte[] mapsData = readFileData(mapsFile);
        List<Location.Info> infoList = Parser.parseMapsXml(mapsData);
        
        // The first entry whose name matches exactly wins. A missing or unparsable maps.xml yields
        // no match and null.
        for(int i = 0; (infoList != null) && (i < infoList.size()); ++i)
        {
            Location.Info info = infoList.get(i);
            if(name.equals(info.name))
                return getLocationDir(info.id);
        }
        
        return null;
    }

    /**
     * Returns the absolute path containing the map file of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED!
     * @param id Location ID (e.g. 3)
     * @return Absolute path to the map file of the location
     */
    @Deprecated
    public static synchronized String getLocationFile(int id)
    {
        String dir = getLocationDir(id);
        if(dir == null) return null;
        return dir + "/map.zip";
    }
    
    /**
     * Returns the absolute path containing the map file of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED! Use getLocationDir(int id)!
     * @param name Location name
     * @return Absolute path to the map file of the location
     */
    @Deprecated
    public static synchronized String getLocationFile(String name)
    {
        String dir = getLocationDir(name);
        if(dir == null) return null;
        return dir + "/map.zip";
    }
    
    /**
     * Returns the absolute path containing the delta-update file of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED!
     * @param id Location ID (e.g. 3)
     * @return Absolute path to the delta-update file of the location
     */
    @Deprecated
    public static synchronized String getUpdateFile(int id)
    {
        String dir = getLocationDir(id);
        if(dir == null) return null;
        return dir + "/update.zip";
    }
    
    /**
     * Returns the absolute path containing the delta-update file of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED! Use getLocationDir(int id)!
     * @param name Location name
     * @return Absolute path to the delta-update file of the location
     */
    @Deprecated
    public static synchronized String getUpdateFile(String name)
    {
        String dir = getLocationDir(name);
        if(dir == null) return null;
        return dir + "/update.zip";
    }

    /**
     * Returns the absolute path containing the Actions description file of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED!
     * @param id Location ID (e.g. 3)
     * @return Absolute path to the Action description file of the location
     */
    @Deprecated
    public static synchronized String getActionsFile(int id)
    {
        String dir = getLocationDir(id);
        if(dir == null) return null;
        return dir + "/actions.xml";
    }
    
    /**
     * Returns the absolute path containing the Actions description file of the specified location.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED! Use getLocationDir(int id)!
     * @param name Location name
     * @return Absolute path to the Actions description file of the location
     */
    @Deprecated
    public static synchronized String getActionsFile(String name)
    {
        String dir = getLocationDir(name);
        if(dir == null) return null;
        return dir + "/actions.xml";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the version of the location loaded from server.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * If the specified location is not downloaded yet this function will return 0.
     * @param id Location ID (e.g. 3)
     * @return Location version
     */
    public static synchronized int getLocationVersion(int id)
    {
        return getArchiveVersion(getLocationFile(id));
    }
    
    /**
     * Returns the version of the location loaded from server.
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * If the specified location is not downloaded yet this function will return 0.
     * @deprecated This function is DEPRECATED! Use getLocationVersion(int id)
     * @param location Location name
     * @return Location version
     */
    @Deprecated
    public static synchronized int getLocationVersion(String location)
    {
        return getArchiveVersion(getLocationFile(location));
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    static synchronized int getArchiveVersion(String mapFile)
    {
        // A null path, from an uninitialized SDK or an unknown location name, gives version 0.
        if(mapFile == null) return 0;
        // version.txt is read from inside the zip archive by the native library, so the archive is
        // never unpacked.
        byte[] versionData = NativeUtils.jniZipReadFile(mapFile, "version.txt");
        if(versionData == null) return 0;
        try {
            // The text must be digits only. A newline or any other extra character makes parseInt
            // throw, and that archive is reported as version 0, the same as a missing one. The
            // bytes are decoded with the platform default charset.
            return Integer.parseInt(new String(versionData, 0, versionData.length));
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
        return 0;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks whether location `id` was created or modified
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @param id Location ID (e.g. 3)
     * @return "true" in case of success, "false" otherwise.
     */
    public static synchronized boolean getLocationModified(int id)
    {
        // getUpdateFile returns null before initialize, and new File(null) throws a
        // NullPointerException.
        return (new File(getUpdateFile(id))).exists();
    }

    /**
     * Checks whether location `name` was created or modified
     * This function should be called ONLY after initialization of the SDK.
     * Otherwise, the error will occur.
     * @deprecated This function is DEPRECATED! Use getLocationModified(int id)!
     * @param name Location name
     * @return "true" in case of success, "false" otherwise.
     */
    @Deprecated
    public static synchronized boolean getLocationModified(String name)
    {
        String updateFile = getUpdateFile(name);
        return (updateFile != null) && (new File(updateFile)).exists();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Starts a thread for location download.
     * This function should be called when the SDK is initialized!
     * @param id Location ID (e.g. 3)
     * @return Thread identifier of the started loading thread
     */
    public static synchronized int startLocationLoader(int id)
    {
        Logger.d(TAG, 2, "Loading location: #" + id);
        return NetworkUtils.startLocationDownload(id);
    }
    
    /**
     * Starts a thread for location download.
     * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED! Use startLocationLoader(int id)!
     * @param location Location name
     * @return Thread identifier of the started loading thread
     */
    @Deprecated
    public static synchronized int startLocationLoader(String location)
    {
        Logger.d(TAG, 2, "Loading location: " + location);
        return NetworkUtils.startLocationDownload(location);
    }

    /**
     * Starts a thread for location download.
     * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED! Use startLocationLoader(int id)!
     * @param location Location name
     * @param fileName Is not used
     * @param forced Is not used, possible values are 'true' or 'false'
     * @return Thread identifier of the started loading thread
     */
    @Deprecated
    public static synchronized int startLocationLoader(String location, String fileName, boolean forced)
    {
        // The file name and forced arguments are ignored, and the call is the same as the
        // single-argument overload.
        return startLocationLoader(location);
    }

    /**
     * Starts a thread for location download.
     * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED! Use startLocationLoader(int id)!
     * @param location Location name
     * @param forced Is not used, possible values are 'true' or 'false'
     * @return Thread identifier of the started loading thread
     */
    @Deprecated
    public static synchronized int startLocationLoader(String location, boolean forced)
    {
        return startLocationLoader(location);
    }

    /**
     * Starts a thread for location download.
     * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED! Use startLocationLoader(int id)!
     * @param id Location ID (e.g. 3)
     * @param fileName Is not used
     * @param forced Is not used, possible values are 'true' or 'false'
     * @return Thread identifier of the started loading thread
     */
    @Deprecated
    public static synchronized int startLocationLoader(int id, String fileName, boolean forced)
    {
        return startLocationLoader(id);
    }

    /**
     * Starts a thread for location download.
     * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED! Use startLocationLoader(int id)!
     * @param id Location ID (e.g. 3)
     * @param forced Is not used, possible values are 'true' or 'false'
     * @return Thread identifier of the started loading thread
     */
    @Deprecated
    public static synchronized int startLocationLoader(int id, boolean forced)
    {
        return startLocationLoader(id);
    }
    
    /**
     * Checks current progress of file download for the specified loading thread.
     * This function should be called when the SDK is initialized!
     * @param threadId Thread identifier which was received by calling startLocationLoader() function
     * @return If successful, the number between 0 and 100 representing
     *         the current download progress in percents will be returned.
     *         Negative return value represents the error code.
     */
    public static synchronized int checkLoader(int threadId)
    {
        return NetworkUtils.getLoaderState(threadId);
    }

    /**
     * Stops download thread corresponding to specified threadId.
     * This function should be called when the SDK is initialized!
     * @param threadId Thread identifier which was received by calling startLocationLoader() function
     */
    public static synchronized void stopLoader(int threadId)
    {
        NetworkUtils.stopLoader(threadId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads location from the server / local storage and installs it to the navigation thread.
     * If the location already lies in local storage, it is loaded from there.
     * Otherwise, it is downloaded from the server.
     * Use this function only in background thread (e.g. AsyncTask).
     * This function should be called when the SDK is initialized!
     * @param id Location ID (e.g. 3)
     * @param timeout Timeout in seconds
     * @return 'true' if location loaded successfully, 'false' otherwise.
     */
    public static boolean loadLocation(int id, int timeout)
    {
        // The call is routed through the name form. "#3" is resolved numerically, so maps.xml is
        // never consulted.
        return loadLocation("#" + id, timeout);
    }
    
    /**
     * Loads location from the server / local storage and installs it to the navigation thread.
     * If the location already lies in local storage and 'forced' is 'false', it is loaded from there.
     * Otherwise, it is downloaded from the server.
     * Use this function only in background thread (e.g. AsyncTask).
     * This function should be called when the SDK is initialized!
     * @param id Location ID (e.g. 3)
     * @param timeout Timeout in seconds
     * @param forced If 'true' then force downloading even if it exists in local storage. Otherwise, don't download (boolean value)
     * @return 'true' if location loaded successfully, 'false' otherwise.
     */
	public static boolean loadLocation(int id, int timeout, boolean forced)
	{
		return loadLocation("#" + id, timeout, forced);
	}

    /**
     * Loads location from the server / local storage and installs it to the navigation thread.
     * If the location already lies in local storage, it is loaded from there.
     * Otherwise, it is downloaded from the server.
     * Use this function only in background thread (e.g. AsyncTask).
     * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED! Use loadLocation(int id, int timeout)
     * @param location Location name
     * @param timeout Timeout in seconds
     * @return 'true' if location loaded successfully, 'false' otherwise.
     */
    @Deprecated
	public static boolean loadLocation(String location, int timeout)
    {
        return loadLocation(location, timeout, false);
    }

    /**
     * Loads location from the server / local storage and installs it to the navigation thread.
     * If the location already lies in local storage and 'forced' is 'false', it is loaded from there.
     * Otherwise, it is downloaded from the server.
     * Use this function only in background thread (e.g. AsyncTask).
     * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED! Use loadLocation(int id, int timeout, boolean forced)
     * @param location Location name
     * @param timeout Timeout in seconds
     * @param forced If 'true' then force downloading even if it exists in local storage. Otherwise, don't download (boolean value)
     * @return 'true' if location loaded successfully, 'false' otherwise.
     */
    @Deprecated
	public static boolean loadLocation(String location, int timeout, boolean forced)
	{
		// This method is not synchronized, so it does not hold the class lock while it sleeps and
		// polls. Other synchronized SDK calls keep working during a download. It blocks its caller
		// for up to the timeout, which is why it must run off the UI thread.
		if(!mJniLoaded || (mNavigation == null) || (mContext == null))
		{
			Logger.d(TAG, 1, "Error in updateLocation: ObtebexSDK was not loaded!");
			return false;
		}

		try
		{
			int version = getLocationVersion(location);
			// A version of 0 means no readable archive is on disk. A local archive is used without
			// any network access unless forced is true.
			if((version > 0) && !forced)
			{
				return mNavigation.loadLocation(location);
			}
			else
			{
				Logger.d(TAG, 2, "Loading location " + location + ": STARTED with timeout=" + timeout);
				int state = 0, t = 100;
				int loader = NetworkUtils.startLocationDownload(location);
				// Polling runs every 100 ms, and t counts only the time since the loader state
				// last changed, so the timeout limits a stall rather than the whole download. With
				// timeout 30 the loop ends after 30000 ms with no progress, however long the
				// download has been running. t starts at 100 to count the first sleep, and it is
				// reset to 0 on each change.
				while(t != 1000 * timeout)
				{
					sleep(100);
					int newState = NetworkUtils.getLoaderState(loader);
					if(newState != state) { state = newState; t = 0; }
					Logger.d(TAG, 2, "Loading location " + location + ": state=" + state + ", t=" + t);
                    // A negative state is a loader error and 100 means the download is complete.
                    // Either one ends polling at once. Values from 0 to 99 are progress in
                    // percent.
                    if(state < 0 || state >= 100)
                        break;
                    // Giving up if loading hasn't reached 5% after a third of the timeout
                    if(state < 5 && timeout > 0 && t > timeout * 1000 / 3)
                        break;
                    t += 100;
				}
				// The loader is stopped on every exit from the loop, including success, error and
				// timeout, so no download thread is left running after this method returns.
				NetworkUtils.stopLoader(loader);

				// The download did not finish. An archive already on disk, even an older one, is
				// still loaded, and false is returned only when there is none.
				if(state >= 0 && state < 100) // If loading hasn't finished in time
				{
					Logger.d(TAG, 2, "Loading location " + location + ": TIMEOUT");
					if(getLocationVersion(location) > 0)
					{
						Logger.d(TAG, 2, "Loading existing location file");
						return mNavigation.loadLocation(location);
					}
					else
						return false;
				}
				else if(state == 100)
				{
					Logger.d(TAG, 2, "Loading location " + location + ": FINISHED");
					long timeNow = currentTimeMillis();
					// The next update is due location_update_timeout seconds from now, with a
					// default of 3600. That gives timeNow + 3,600,000 ms. The timestamp key is the
					// path of the location archive.
					long updateTimeout = getParameter(mContext, "location_update_timeout", 3600) * 1000; // Seconds
					setTimeStamp(getLocationFile(location), timeNow + updateTimeout);
					return mNavigation.loadLocation(location);
				}
				else
				{
					// A negative loader state falls back to the local archive, in the same way as
					// a timeout does.
					Logger.d(TAG, 2, "Loading location " + location + ": FAILED with error=" + state);
					if(getLocationVersion(location) > 0)
					{
						Logger.d(TAG, 2, "Loading existing location file");
						return mNavigation.loadLocation(location);
					}
					else
						return false;
				}
			}
		}
		catch(Throwable e)
		{
			Logger.d(TAG,1,Log.getStackTraceString(e));
			return false;
		}
	}
    
    //////////////////////////////////////////////////////////////////////////////////////////////
	
    /**
     * Removes location from local storage
	 * This function should be called when the SDK is initialized!
     * @param id Location ID (e.g. 3)
     */
	public static void removeLocation(int id)
	{
		// "#" plus the id is the form getLocationDir(String) resolves directly as a number,
		// without reading maps.xml. The same applies to the other int overloads below.
		removeLocation("#" + id);
	}

    /**
     * Removes location from local storage
	 * This function should be called when the SDK is initialized!
     * @deprecated This function is DEPRECATED!
     * @param location Location name
     * @return 'true' in case of success, 'false' otherwise
     */
    @Deprecated
	public static boolean removeLocation(String location)
	{
		Logger.d(TAG, 2, "Removing location " + location);
		try
		{
			// An unknown name, or an uninitialized SDK, gives a null path. The exception that
			// follows is caught and false is returned.
			File dir = new File(getLocationDir(location));
			if(dir.exists())
			{
				// Only the entries directly inside the directory are deleted, and the results of
				// delete are not checked. True means no exception was thrown, not that the
				// directory is gone.
				File[] files = dir.listFiles();
				for(int i = 0; i < files.length; ++i)
					files[i].delete();
				dir.delete();
			}
			return true;
		}
		catch(Throwable e)
		{
			Logger.d(TAG,1,Log.getStackTraceString(e));
			return false;
		}
	}

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Capitalize word
     * @param s Word
     * @return Word capitalized
     */
    private static String capitalize(String s)
    {
        // Null or empty input gives "". Only the first character is changed.
        if(s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if(Character.isUpperCase(first)) return s;
        else return Character.toUpperCase(first) + s.substring(1);
    }
    
    /**
     * Returns device model and manufacturer (example of the output: 'Apple iPhone 6 Plus')
     * @return Device name
     */
    public static String getDeviceModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive, so a model that repeats the manufacturer in
        // different case still gets the manufacturer prepended.
        if(model.startsWith(manufacturer))
            return capitalize(model);
        else
            return capitalize(manufacturer) + " " + model;
    }

    /**
     * Returns current time (in milliseconds since 1970)
     * @return Current time in milliseconds
     */
    public static long currentTimeMillis()
    {
        // The code takes the first element as units of 1000 ms and the second as milliseconds. For
        // example, {1500, 250} gives 1,500,250.
        int[] data = NativeUtils.jniGetCurrentTimeMillis();
        long nsecs = data[0];
        long msecs = data[1];
        return nsecs * 1000 + msecs;
    }

    /**
     * This starts at Long.MAX_VALUE and changes only through setTimeOffset. Nothing in this class
     * reads it.
     */
    private static long mTimeOffset = Long.MAX_VALUE;

    /**
     * Sets time offset (in milliseconds)
     * @param timeOffset Time offset in milliseconds
     */
    public static void setTimeOffset(long timeOffset) { mTimeOffset = timeOffset; }

    /**
     * Returns time offset (in milliseconds)
     * @return Time offset in milliseconds
     */
    public static long getTimeOffset() { return mTimeOffset; }

    /**
     * Converts time (in milliseconds) to string
     * @param timeMillis Time in milliseconds
     * @return Formatted time string
     */
    public static String timeToString(long timeMillis)
    {
        // The time is formatted in UTC. Calendar months start at 0, hence the +1 below, and the
        // output is always 23 characters.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(timeMillis);
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d.%03d",
                             cal.get(Calendar.YEAR),
                             cal.get(Calendar.MONTH) + 1,
                             cal.get(Calendar.DAY_OF_MONTH),
                             cal.get(Calendar.HOUR_OF_DAY),
                             cal.get(Calendar.MINUTE),
                             cal.get(Calendar.SECOND),
                             cal.get(Calendar.MILLISECOND));
    }

    /**
     * Converts formatted time string in format 'yyyy-MM-dd HH:mm:ss.SSS' or 'yyyy-MM-dd HH:mm:ss' to time in milliseconds
     * @param timeStr Time string
     * @return Time in milliseconds
     */
    public static long timeFromString(String timeStr)
    {
        if(timeStr == null || timeStr.length() == 0)
            return 0;
        // A new formatter is built on every call because SimpleDateFormat holds mutable state and
        // must not be shared between threads.
        DateFormat sdf; // Formatter
        // 23 is the length of "yyyy-MM-dd HH:mm:ss.SSS", which is the same shape timeToString
        // produces, and 19 is that form without milliseconds. Any other length returns 0.
        if(timeStr.length() == 23)
            sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
        else if(timeStr.length() == 19)
            sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        else
            return 0;
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = sdf.parse(timeStr);
        } catch (Throwable e) {
            // A parse failure returns 0, which is also the value of a valid epoch time, so callers
            // cannot tell the two apart.
            return 0;
        }
        return date.getTime();
    }

    /**
     * Writes message to file.
     * @param filename file name
     * @param message message string
     * @param append whether message will be added to end of file
     * @return `true` if message was successfully added to file, `false` otherwise
     */
    public static boolean logMessage(String filename, String message, boolean append)
    {
        if(filename == null || filename.length() == 0)
            return false;
        try {
            FileOutputStream fos = new FileOutputStream(filename, append);
            // The message is encoded with the platform default charset. A null message throws
            // inside the try block and false is returned.
            fos.write(message.getBytes());
            fos.close();
            return true;
        } catch(Throwable e) {
            return false;
        }
    }

    /**
     * Read data from file
     * @param fileName File name
     * @return File data (or 'null' in case of error)
     */
    public static byte[] readFileData(String fileName)
    {
        try {
            FileInputStream fis = new FileInputStream(new File(fileName));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            byte[] buf = new byte[16384];
            // The file is read in 16 KB chunks until read returns -1. An empty file gives an empty
            // array, and any error gives null.
            while ((bytesRead = fis.read(buf, 0, buf.length)) > 0) {
                baos.write(buf, 0, bytesRead);
            }
            fis.close();
            return baos.toByteArray();
        } catch(Throwable e) {
        }
        return null;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns time stamp (in milliseconds) associated with key
     * @param key Key
     * @return Time stamp in milliseconds, return 0 in case time stamp was not set
     */
    public static long getTimeStamp(String key)
    {
        if(mContext == null)
        {
            Logger.d(TAG, 1, "Error in getTimeStamp: ObtebexSDK was not loaded!");
            return 0;
        }
        SharedPreferences settings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        // The "timestamp__" prefix keeps these keys apart from plain parameters in the same
        // preferences file. An unset key reads as 0.
        long timeStamp = settings.getLong("timestamp__" + key, 0);
        return timeStamp;
    }

    /**
     * Sets time stamp (in milliseconds) associated with key
     * @param key Key
     * @param timeMillis Time value in milliseconds
     */
    public static void setTimeStamp(String key, long timeMillis)
    {
        if(mContext == null)
        {
            Logger.d(TAG, 1, "Error in setTimeStamp: ObtebexSDK was not loaded!");
            return;
        }
        SharedPreferences settings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("timestamp__" + key, timeMillis);
        editor.commit();
    }

    /**
     * Sets time stamp (in milliseconds) associated with key
     * @param key Key
     */
    public static void setTimeStamp(String key)
    {
        if(mContext == null)
        {
            Logger.d(TAG, 1, "Error in setTimeStamp: ObtebexSDK was not loaded!");
            return;
        }
        SharedPreferences settings = mContext.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The stored value comes from the native clock, not from System.currentTimeMillis.
        editor.putLong("timestamp__" + key, currentTimeMillis());
        editor.commit();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets parameter with corresponding value (overwrites previous value)
     * @param context Application context
     * @param key Parameter key
     * @param value New value
     */
    public static void setParameter(Context context, String key, int value)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // commit() writes synchronously and returns only after the write is done, so a value set
        // here is visible to the next getParameter.
        editor.commit();
    }

    /**
     * Sets parameter with corresponding value (overwrites previous value)
     * @param context Application context
     * @param key Parameter key
     * @param value New value
     */
    public static void setParameter(Context context, String key, long value)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Sets parameter with corresponding value (overwrites previous value)
     * @param context Application context
     * @param key Parameter key
     * @param value New value
     */
    public static void setParameter(Context context, String key, boolean value)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Sets parameter with corresponding value (overwrites previous value)
     * @param context Application context
     * @param key Parameter key
     * @param value New value
     */
    public static void setParameter(Context context, String key, String value)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Returns parameter value (or defaultValue if parameter was not set yet)
     * @param context Application context
     * @param key Parameter key
     * @param defValue Default value if parameter was not set yet
     * @return Parameter value
     */
    public static int getParameter(Context context, String key, int defValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        // The stored type must match the getter. SharedPreferences throws ClassCastException when
        // a key was written with a different type, so "debug_level" has to be set as an int.
        return settings.getInt(key, defValue);
    }
    
    /**
     * Returns parameter value (or defaultValue if parameter was not set yet)
     * @param context Application context
     * @param key Parameter key
     * @param defValue Default value if parameter was not set yet
     * @return Parameter value
     */
    public static long getParameter(Context context, String key, long defValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        return settings.getLong(key, defValue);
    }
    
    /**
     * Returns parameter value (or defaultValue if parameter was not set yet)
     * @param context Application context
     * @param key Parameter key
     * @param defValue Default value if parameter was not set yet
     * @return Parameter value
     */
    public static boolean getParameter(Context context, String key, boolean defValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }
    
    /**
     * Returns parameter value (or defaultValue if parameter was not set yet)
     * @param context Application context
     * @param key Parameter key
     * @param defValue Default value if parameter was not set yet
     * @return Parameter value
     */
    public static String getParameter(Context context, String key, String defValue)
    {
        SharedPreferences settings = context.getSharedPreferences(OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDeviceID()
    {
        try {
            // Sources are tried in order: ANDROID_ID, then Build.SERIAL unless it reads "UNKNOWN",
            // and then a hash of build fields. Any exception skips straight to the hash.
            String deviceId = getAndroidID();
            if(deviceId.length() > 0)
                return deviceId;
            if((Build.SERIAL != null) && !Build.SERIAL.equals("UNKNOWN"))
                return Build.SERIAL;
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
        return getDeviceHash();
    }

    /**
     * Returns ANDROID_ID of current device
     * @return ANDROID_ID string (or an empty string in case of error)
     */
    public static String getAndroidID()
    {
        if(mContext == null)
        {
            Logger.d(TAG, 1, "Error in getAndroidID: ObtebexSDK was not loaded!");
            return "";
        }
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(deviceId == null) deviceId = "";
        return deviceId.toUpperCase();
    }

    /**
     * Returns Device-hash which allows identifying device by several Build criteria
     * @return Device-hash string in md5 format
     */
    public static String getDeviceHash()
    {
        // The fields are joined without separators and all describe the build, so devices running
        // the same firmware on the same model produce the same hash.
        String str = Build.BOARD + Build.BRAND + Build.CPU_ABI +
                     Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID +
                     Build.MANUFACTURER + Build.MODEL + Build.PRODUCT +
                     Build.TAGS + Build.TYPE + Build.USER + Build.FINGERPRINT;
        return md5(str);
    }

    /**
     * Returns Bluetooth-address (the concatenation of six numbers in hex-format)
     * @return Bluetooth address string in upper case (or '000000000000' in case of error)
     */
    public static String getBluetoothAddress()
    {
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in getBluetoothAddress: ObtebexSDK was not loaded!");
            return "000000000000";
        }
        String address = Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_address");
        if (address == null) address = "000000000000";
        // The same normalization is applied to the fallback, so the result is always uppercase
        // with no colons.
        return address.toUpperCase().replace(":", "");
    }

    /**
     * Returns the MAC address of WiFi interface (the concatenation of six numbers in hex-format)
     * @return WiFi MAC-address string
     */
    public static String getWifiAddress()
    {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface intf : interfaces)
            {
                // Only an interface named wlan0, in any letter case, counts. When none is present,
                // the twelve-zero fallback is returned.
                if(intf.getName().equalsIgnoreCase("wlan0"))
                    return Parser.byteArrayToHex(intf.getHardwareAddress(), '\000');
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
     * Returns the BSSID of connected WiFi NETWORK
     * @return WiFi NETWORK BSSID string
     */
    public static String getWifiNetworkBSSID()
    {
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in getWifiNetworkBSSID: ObtebexSDK was not loaded!");
            return null;
        }
        
        try {
            WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // The result is null unless the supplicant state is COMPLETED. A network that is still
            // associating or authenticating reports no BSSID.
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
                return null;
            String bssid = wifiInfo.getBSSID();
            // The colons are removed, so the 17-character colon form becomes 12 uppercase hex
            // digits.
            bssid = bssid.replace(":", "").toUpperCase();
            return bssid;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get real WiFi MAC-address!");
        }
        return null;
    }

    /**
     * Returns the SSID of connected WiFi NETWORK
     * @return WiFi NETWORK SSID string
     */
    public static String getWifiNetworkSSID()
    {
        if (mContext == null)
        {
            Logger.d(TAG, 1, "Error in getWifiNetworkSSID: ObtebexSDK was not loaded!");
            return null;
        }
        
        try {
            WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
                return null;
            // The SSID is returned unchanged from WifiInfo.
            return wifiInfo.getSSID();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to get real WiFi MAC-address!");
        }
        return null;
    }
    
    /**
     * Checks location access permission
     * @return 'true' is permission granted
     */
    private static boolean mHasLocationPermission = false;
    
    public static boolean checkLocationPermission()
    {
        // Once a probe succeeds the result is cached for the process, so a permission revoked
        // later is not noticed here.
        if (mHasLocationPermission)
            return true;
        try {
            // Permission is inferred from whether this call throws. Before initialize, mContext is
            // null, the call throws, and false is returned.
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Logger.d(TAG, 2, "LocationPermission: TRUE");
            mHasLocationPermission = true;
            return true;
        }
        catch (Throwable e) {
            Logger.d(TAG, 2, "LocationPermission: FALSE");
            mHasLocationPermission = false;
            return false;
        }
    }

    public static android.location.Location getLastKnownLocation(String provider) {
        // The result is null when there is no context or location service, or when the call
        // throws, for example without location permission.
        if(mContext == null) return null;
        try {
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null) return null;
            return locationManager.getLastKnownLocation(provider);
        } catch (Throwable e) {
            return null;
        }
    }
    
    public static android.location.Location getLastKnownLocation() {
        return getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void sleep(int timeout)
    {
        // An interrupt ends the sleep early and is swallowed. The thread's interrupted flag stays
        // cleared.
        try {
            Thread.sleep(timeout);
        } catch (Throwable e) {
        }
    }
    
    public static String md5(String string)
    {
        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // across platforms.
            m.update(string.getBytes());
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for(int i = 0; i < digest.length; ++i)
            {
                // Masking with 0xFF turns a negative byte into 0..255, and padding keeps two
                // digits. The byte 0x0A becomes "a", then "0a", then "0A", so the result is always
                // 32 characters.
                String h = Integer.toHexString(0xFF & digest[i]);
                while(h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString().toUpperCase();
        }
        catch(Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return "";
        }
    }
    
    public static void copyHomeDir(String dstDir)
    {
        // This does nothing before initialize, since the home directory is unknown until then.
        if(mHomeDir == null || dstDir == null) return;
        File src = new File(mHomeDir);
        File dst = new File(dstDir);
        copyDirectoryRecursively(src, dst);
    }
    
    public static void copyDirectoryRecursively(File src, File dst)
    {
        try
        {
            Logger.d(TAG, 2, "Copying " + src.getName());
            if (src.isDirectory())
            {
                if (!dst.exists())
                    dst.mkdirs();
     
                String[] files = src.list();
     
                for (String file : files)
                {
                    File src1 = new File(src, file);
                    File dst1 = new File(dst, file);
                    copyDirectoryRecursively(src1, dst1);
                }
            }
            else
            {
                InputStream in = null;
                OutputStream out = null;

                // A failure copying one file is logged, and the rest of the tree is still copied.
                // Existing destination files are overwritten.
                try {
                    in = new FileInputStream(src);
                    out = new FileOutputStream(dst);

                    byte[] buf = new byte[1024];
                    int length;
                    while ((length = in.read(buf)) > 0)
                        out.write(buf, 0, length);
                } catch (Throwable e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }

                // The streams are closed in separate try blocks, so a stream that failed to open,
                // and is still null, does not stop the other from closing.
                try {in.close();}   catch (Throwable e) {}
                try {out.close();}  catch (Throwable e) {}
            }
        } catch (Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }
};
