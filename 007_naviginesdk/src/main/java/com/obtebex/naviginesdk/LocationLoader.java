package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

/**
 * LocationLoader class. You can use it to download or upload a location (location ZIP-archives) from/to Obtebex server.
 */

public class LocationLoader
{
    public static final String TAG = "OBTEBEX_SDK." + LocationLoader.class.getSimpleName();
    
    /**
     * Shared static state: every loader and uploader call reads the values set by the latest
     * initialize, or these defaults if it never ran.
     */
    private static String USER_HASH = "0000-0000-0000-0000";
    private static String SERVER    = "https://api.obtebex.com";

    /**
     * Debug level.
     * Values of 2 and above enable informational log messages
     * (initialize, startUrlLoader, startLocationLoader, startLocationUploader).
     */
    public static int DEBUG_LEVEL = 1;

    /**
     * Initialize server parameters.
     *
     * @param context Application context (used for determining OBTEBEX_HOME directory).
     * @param userHash User's hash value (used as user identification string on server)
     * @param server Server URL (e.g. "https://api.obtebex.com")
     */
    public static void initialize(Context context, String userHash, String server)
    {
        // Set server parameters
        USER_HASH = (userHash != null)? userHash : "0000-0000-0000-0000";
        // A null argument falls back to the same default the field starts with.
        SERVER = (server != null)? server : "https://api.obtebex.com";
        // DEBUG_LEVEL starts at 1, so these messages stay off until it is raised.
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Initializing server parameters: server='%s'", SERVER));
        // The native layer gets the same root that getHomeDir returns, so downloads and
        // getLocationFile paths agree.
        NativeUtils.jniInitialize(getHomeDir(context), A.BUILD_VERSION, USER_HASH, SERVER);
        
        // Send the user hash to BeaconService via broadcast
        Intent intent = new Intent("com.obtebex.obtebex.beacon_service");
        // The explicit package limits delivery to this application's own receivers.
        intent.setPackage(context.getPackageName());
        // The extras form a key/value pair: the key names the setting and the value carries it.
        intent.putExtra("beacon_service_key", "user_hash");
        intent.putExtra("beacon_service_value", USER_HASH);
        context.sendBroadcast(intent);
    }

    /**
     * Getting Obtebex home directory (where all locations will be downloaded)
     *
     * @param context Application context.
     */
    public static String getHomeDir(Context context)
    {
        String home;
        try
        {
            // getExternalFilesDir returns null when external storage is unavailable; the resulting
            // exception falls through to internal storage.
            home = context.getExternalFilesDir(null).getAbsolutePath();
        }
        catch (Throwable e)
        {
            home = context.getFilesDir().getAbsolutePath();
        }
        // Example: "/data/.../files" becomes "/data/.../files/Obtebex".
        return (home + "/Obtebex");
    }

    /**
     * Getting directory with all given location files
     *
     * @param context Application context.
     * @param locationName Location name.
     */
    public static String getLocationDir(Context context, String locationName)
    {
        String home;
        try
        {
            home = context.getExternalFilesDir(null).getAbsolutePath();
        }
        catch (Throwable e)
        {
            home = context.getFilesDir().getAbsolutePath();
        }
        
        // A null or empty name yields the home directory itself.
        if (locationName != null && locationName.length() != 0)
            return (home + "/Obtebex/" + locationName);
        else
            return (home + "/Obtebex");
    }
    
    /**
     * Getting location file
     *
     * @param context Application context.
     * @param locationName Location name.
     */
    public static String getLocationFile(Context context, String locationName)
    {
        // Example: locationName "Mall" gives ".../Obtebex/Mall/Mall.zip".
        return getLocationDir(context, locationName) + "/" + locationName + ".zip";
    }
    
    /**
     * Getting local location version.
     * NOTE: Here we just read "version.txt" from the location archive.
     *
     * @param context Application context.
     * @param locationName Location name.
     */
    public static String getLocalVersion(Context context, String locationName)
    {
        String archiveName = LocationLoader.getLocationFile(context, locationName);
        byte[] versionData = NativeUtils.jniZipReadFile(archiveName, "version.txt");
        // Returns null when the archive or entry yields no data; bytes decode with the platform
        // default charset.
        return (versionData != null)? new String(versionData) : null;
    }
    
    /**
     * Getting local location version.
     *
     * @param archiveName Location archive file.
     */
    public static String getLocalVersion(String archiveName)
    {
        byte[] versionData = NativeUtils.jniZipReadFile(archiveName, "version.txt");
        return (versionData != null)? new String(versionData) : null;
    }

    /**
     * No server or user hash is added; the URL is passed as given.
     */
    public static int startUrlLoader(String url, String fileName)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, fileName));
        
        return NativeUtils.jniStartUrlLoader(url, fileName);
    }
    
    /**
     * Downloading location from the server
     *
     * @param locationName Name of the location to download
     * @param fileName Name of the location file
     * @param forced Force new location loading
     * @return Loader object ID.
     */
    public static int startLocationLoader(String locationName, String fileName, boolean forced)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, locationName, fileName));
        
        // Uses the values current at call time, so calling before initialize sends the defaults.
        return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, locationName, fileName, forced);
    }

    /**
     * Uploading location to the server
     *
     * @param locationName Name of the location to upload
     * @param fileName Name of the location file
     * @param forced Force new location uploading
     * @return Uploader object ID.
     */
    public static int startLocationUploader(String locationName, String fileName, boolean forced)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, locationName, fileName));
        
        return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, locationName, fileName, forced);
    }

    /**
     * Checking current location loading status.
     *
     * @param loaderId Loader object ID
     * @return Loader status.
     */
    public static int checkLocationLoader(int loaderId)
    {
        // Loader IDs go here and uploader IDs to checkLocationUploader; the two are separate
        // calls.
        return NativeUtils.jniCheckLocationLoader(loaderId);
    }

    /**
     * Checking current location uploading status.
     *
     * @param loaderId Uploader object ID
     * @return Uploader status.
     */
    public static int checkLocationUploader(int loaderId)
    {
        return NativeUtils.jniCheckLocationUploader(loaderId);
    }

    /**
     * Stopping the loader
     *
     * @param loaderId Loader object ID
     */
    public static void stopLocationLoader(int loaderId)
    {
        NativeUtils.jniStopLocationLoader(loaderId);
    }

    /**
     * Stopping the uploader
     *
     * @param loaderId Uploader object ID
     */
    public static void stopLocationUploader(int loaderId)
    {
        NativeUtils.jniStopLocationUploader(loaderId);
    }

};
