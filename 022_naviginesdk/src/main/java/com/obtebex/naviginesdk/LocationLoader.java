package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * LocationLoader is an auxiliary class providing functions to download and upload locations
 */
public class LocationLoader
{
    public static final String TAG = "OBTEBEX_SDK.LocationLoader";

    /**
     * Debug level
     */
    public static int DEBUG_LEVEL = 1;

    /**
     * These defaults apply until initialize runs, and initialize falls back to the same literals,
     * so change both places together.
     */
    private static String USER_HASH = "0000-0000-0000-0000";
    private static String SERVER = "https://api.locations.example";

    /**
     * Initialization function.
     * @param context is an application context which is used to find storage folder.
     * @param userHash, Users unique hash (if <code>null</code> default hash will be used).
     * @param server server address (if <code>null</code> default server address will be used).
     */
    public static void initialize(Context context, String userHash, String server)
    {
        // A null argument resets to the default instead of keeping a value from an earlier
        // initialize call.
        USER_HASH = (userHash != null) ? userHash : "0000-0000-0000-0000";
        SERVER    = (server   != null) ? server   : "https://api.locations.example";
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Initializing server parameters: server='%s'", SERVER));
        // The native side gets the same home directory, hash and server that the loaders below
        // use, and BeaconService gets the same hash.
        NativeUtils.jniInitialize(getHomeDir(context), BuildInfo.BUILD_VERSION, USER_HASH, SERVER);
        BeaconService.setUserHash(USER_HASH);
    }

    /**
     * Retrieves Obtebex root directory.
     * @param context is an application context which is used to find storage folder.
     * @return Root directory containing all Obtebex files and folders.
     */
    public static String getRootDir(Context context)
    {
        String rootDir = "/";
        
        // getExternalFilesDir returns null when shared storage is unavailable; the resulting
        // exception sends us to internal storage. If getFilesDir also throws, the exception
        // propagates, so "/" is never returned.
        try { rootDir = context.getExternalFilesDir(null).getAbsolutePath(); }
        catch (Throwable e) { rootDir = context.getFilesDir().getAbsolutePath(); }
        
        // For example "<files dir>/Obtebex".
        return rootDir + "/Obtebex";
    }

    /**
     * Retrieves Obtebex home directory.
     * Duplicates getRootDir() functionality; passed to the native library on initialization.
     * @param context is an application context to find storage folder.
     * @return Root home folder.
     */
    public static String getHomeDir(Context context)
    {
        // Same path as getRootDir; keep the two in step, since this one is the folder the native
        // library is given.
        String rootDir = "/";
        
        try { rootDir = context.getExternalFilesDir(null).getAbsolutePath(); }
        catch (Throwable e) { rootDir = context.getFilesDir().getAbsolutePath(); }
        
        return rootDir + "/Obtebex";
    }
    
    /**
     * Retrieves folder associated with specified location.
     * This is the place where zip archive with specified location is saved.
     * @param context is an application context which is used to find storage folder.
     * @param location is a name of Obtebex location.
     * @return Directory where location archive is saved.
     */
    public static String getLocationDir(Context context, String location)
    {
        String rootDir = "/";
        
        try { rootDir = context.getExternalFilesDir(null).getAbsolutePath(); }
        catch (Throwable e) { rootDir = context.getFilesDir().getAbsolutePath(); }
        
        // A null or empty location yields the Obtebex root itself rather than a subfolder.
        return (location == null || location.length() == 0) ? (rootDir + "/Obtebex") : (rootDir + "/Obtebex/" + location);
    }
    
    /**
     * Retrieves file path associated with specified location.
     * @param context is an application context which is used to find storage folder.
     * @param location is a name of Obtebex location.
     * @return Location zip archive path.
     */
    public static String getLocationFile(Context context, String location)
    {
        // For location "office": "<files dir>/Obtebex/office/office.zip".
        return getLocationDir(context, location) + "/" + location + ".zip";
    }
    
    /**
     * Retrieves local location version from zip archive.
     * @param context is an application context which is used to find storage folder.
     * @param location is a name of Obtebex location
     * @return Local location version (= <code>null</code> if it cannot be read from the zip archive).
     */
    public static String getLocalVersion(Context context, String location)
    {
        String zipFile = getLocationFile(context, location);
        // The version is the content of "version.txt" inside the archive; null when the native
        // reader cannot read it.
        byte[] data = NativeUtils.jniZipReadFile(zipFile, "version.txt");
        // Decoded with the platform default charset, which is UTF-8 on Android.
        return (data == null) ? null : new String(data);
    }
    
    /**
     * Retrieves local location version from zip archive.
     * @param zipFile is zip archive path.
     * @return Local location version (= <code>null</code> if it cannot be read from the zip archive).
     */
    public static String getLocalVersion(String zipFile)
    {
        byte[] data = NativeUtils.jniZipReadFile(zipFile, "version.txt");
        return (data == null) ? null : new String(data);
    }
    
    /**
     * Starts downloading generic URL.
     * @param url is a URL to download.
     * @param fileName is a name of downloaded file.
     * @return Loader ID (should be checked later).
     * @see #checkLocationLoader
     * @see #stopLocationLoader
     */
    public static int startUrlLoader(String url, String fileName)
    {
        // Logging starts at level 2, so the default level of 1 logs nothing here.
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, fileName));
        // Pass the returned id to checkLocationLoader and stopLocationLoader.
        return NativeUtils.jniStartUrlLoader(url, fileName);
    }
    
    /**
     * Starts downloading Obtebex location.
     * @param location is a name of Obtebex location.
     * @param fileName is a name of downloaded file.
     * @param forced is a flag passed to the native loader.
     * @return Loader ID (should be checked later).
     * @see #checkLocationLoader
     * @see #stopLocationLoader
     */
    public static int startLocationLoader(String location, String fileName, boolean forced)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
        // Uses the server and hash from the last initialize call, or the defaults if it never ran.
        return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, location, fileName, forced);
    }
    
    /**
     * Starts uploading Obtebex location.
     * @param location is a name of Obtebex location.
     * @param fileName is a name of uploaded file.
     * @param forced is a flag passed to the native uploader.
     * @return Loader ID (should be checked later).
     * @see #checkLocationUploader
     * @see #stopLocationUploader
     */
    public static int startLocationUploader(String location, String fileName, boolean forced)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
        // Upload ids go to checkLocationUploader and stopLocationUploader, not to the loader
        // counterparts.
        return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, location, fileName, forced);
    }
    
    /**
     * Checks location downloader status.
     * @param handle downloader id.
     * @return Downloader status code.
     */
    public static int checkLocationLoader(int handle)
    {
        // The native library defines the status codes; they are returned here as they are.
        return NativeUtils.jniCheckLocationLoader(handle);
    }
    
    /**
     * Checks location uploader status.
     * @param handle uploader id.
     * @return Uploader status code.
     */
    public static int checkLocationUploader(int handle)
    {
        return NativeUtils.jniCheckLocationUploader(handle);
    }
    
    /**
     * Stops location downloader.
     * @param handle downloader id.
     */
    public static void stopLocationLoader(int handle)
    {
        NativeUtils.jniStopLocationLoader(handle);
    }
    
    /**
     * Stops location uploader.
     * @param handle uploader id.
     */
    public static void stopLocationUploader(int handle)
    {
        NativeUtils.jniStopLocationUploader(handle);
    }
}
