/*
 * Wraps native download, upload and archive-reading calls in static helpers that share
 * process-wide user and server settings. initialize comes first: it stores the user hash and
 * server, hands them to the native layer with the build version and the SDK root directory, and
 * gives the hash to BeaconService. The location loader and uploader starters read those stored
 * values; they return an int from the native layer, and the check and stop methods take an int id.
 * Local paths are built under an Obtebex folder in external app storage, or in internal storage if
 * that lookup throws.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class LocationLoader
{
    public static final String TAG = "OBTEBEX_SDK.LocationLoader";

    /**
     * SDK debug level (debug messages are logged at level 2 and above)
     */
    public static int DEBUG_LEVEL = 1;

    // User's 16-digits number
    private static String USER_HASH = "0000-0000-0000-0000";

    // Server address
    private static String SERVER = "https://api.locator.example";

    //---------------------------------------------------------------------------
    // Initialize location loader with user and server parameters
    //---------------------------------------------------------------------------
    public static void initialize(Context      context,
                                  String       userHash,
                                  String       server)
    {
        // A null argument falls back to the default, but an empty string is kept as given.
        USER_HASH = (userHash != null) ? userHash : "0000-0000-0000-0000";
        SERVER = (server != null) ? server : "https://api.locator.example";
        if(DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
            "Initializing server parameters: server='%s'", SERVER));
        // The native layer is rooted at the top Obtebex directory because location is null. It
        // receives the values stored just above, not the raw arguments.
        NativeUtils.jniInitialize(getLocationDir(context, null), A.BUILD_VERSION, USER_HASH, SERVER);
        // BeaconService gets the same stored hash that the native layer received.
        BeaconService.setUserHash(USER_HASH);
    }

    //---------------------------------------------------------------------------
    // Helper functions for local root/locations/zips
    //---------------------------------------------------------------------------
    public static String getHomeDir(Context context)
    {
        String extDir = "/";
        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // NullPointerException that follows is caught, and internal app storage is used
            // instead.
            extDir = context.getExternalFilesDir(null).getAbsolutePath();
        } catch(Throwable e) {
            extDir = context.getFilesDir().getAbsolutePath();
        }
        // The result equals getLocationDir with a null or empty location.
        return extDir + "/Obtebex";
    }

    public static String getLocationDir(Context context, String location)
    {
        String extDir = "/";
        try {
            extDir = context.getExternalFilesDir(null).getAbsolutePath();
        } catch(Throwable e) {
            extDir = context.getFilesDir().getAbsolutePath();
        }
        // A null location and an empty one both map to the Obtebex root; for example, "mall" gives
        // <files>/Obtebex/mall.
        if (location == null || location.length() == 0)
            return extDir + "/Obtebex";
        else
            return extDir + "/Obtebex/" + location;
    }

    public static String getLocationFile(Context context, String location)
    {
        // The archive sits inside its own directory under the same name. For example, "mall" gives
        // <files>/Obtebex/mall/mall.zip.
        return getLocationDir(context, location) + "/" + location + ".zip";
    }

    public static String getLocalVersion(Context context, String location)
    {
        String archiveFile = getLocationFile(context, location);
        byte[] versionData = NativeUtils.jniZipReadFile(archiveFile, "version.txt");
        // A null from the native read becomes null; otherwise the bytes are decoded with the
        // platform default charset.
        return (versionData == null ? null : new String(versionData));
    }

    /**
     * Same lookup as the overload above, but it takes an explicit archive path instead of building
     * one from a location name.
     */
    public static String getLocalVersion(String archiveFile)
    {
        byte[] versionData = NativeUtils.jniZipReadFile(archiveFile, "version.txt");
        return (versionData == null ? null : new String(versionData));
    }

    //---------------------------------------------------------------------------
    // URL loader / poster
    //---------------------------------------------------------------------------
    public static int startUrlLoader(String url, String fileName)
    {
        // With the default DEBUG_LEVEL of 1, nothing is logged here.
        if(DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
            "Loading url: url='%s', fileName='%s'", url, fileName));
        return NativeUtils.jniStartUrlLoader(url, fileName);
    }

    public static int startUrlPoster(String url, String request, String fileName)
    {
        if(DEBUG_LEVEL >= 2)
        {
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, fileName));
            // At debug level 2 and above, the full POST body is written to the log.
            Log.d(TAG, String.format(Locale.ENGLISH, "POST request: %s", request));
        }
        return NativeUtils.jniStartUrlPoster(url, request, fileName);
    }

    //---------------------------------------------------------------------------
    // Downloading/uploading location from/to server
    //---------------------------------------------------------------------------
    public static int startLocationLoader(String location,
                                          String fileName,
                                          boolean forced)
    {
        if(DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
            "Loading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
        // Uses the server and hash stored by initialize, so a call made before initialize sends
        // the default values.
        return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, location, fileName, forced);
    }

    public static int startLocationUploader(String location,
                                            String fileName,
                                            boolean forced)
    {
        if(DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
            "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
        // Uploads use the same stored server and hash as downloads.
        return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, location, fileName, forced);
    }

    public static int checkLocationLoader(int id)
    {
        return NativeUtils.jniCheckLocationLoader(id);
    }

    public static int checkLocationUploader(int id)
    {
        return NativeUtils.jniCheckLocationUploader(id);
    }

    /**
     * Loaders and uploaders are stopped through separate native calls, each taking its own id.
     */
    public static void stopLocationLoader(int id)
    {
        NativeUtils.jniStopLocationLoader(id);
    }

    public static void stopLocationUploader(int id)
    {
        NativeUtils.jniStopLocationUploader(id);
    }
}
