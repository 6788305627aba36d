package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * LocationLoader class is intended for loading zipped locations from the server.
 * In order to use this class you should follow the steps:
 *
 *   1. Call LocationLoader.initialize() method as soon as possible.
 *   You should provide userHash parameter as well as server address.
 *
 *   2. Call LocationLoader.startUrlLoader() method in order to download a file from a given url.
 *
 *   3. Call LocationLoader.startLocationLoader() method in order to download a location from the server.
 *
 * Loaders and uploaders are identified by the handle returned from the start methods,
 * which can be passed to the check and stop methods.
 */

public class LocationLoader
{
    public  static final String TAG             = "OBTEBEX_SDK.LocationLoader";
    public  static       int    DEBUG_LEVEL     = 1;
               
    private static       String SERVER          = "https://api.location-service.example";
    private static       String USER_HASH       = "0000-0000-0000-0000";

    public static void initialize(final Context ctx, final String userHash, final String server)
    {
        // Null arguments fall back to the fields' initial values, so neither field ever becomes
        // null here.
        USER_HASH = userHash != null? userHash : "0000-0000-0000-0000";
        SERVER    = server   != null? server   : "https://api.location-service.example";
        
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Initializing server parameters: server='%s'", SERVER));
        
        // The native layer gets the values after the null fallback. This call must come before any
        // start method that relies on native setup.
        NativeUtils.jniInitialize(getHomeDir(ctx), A.BUILD_VERSION, USER_HASH, SERVER);
        
        BeaconService.setUserHash(USER_HASH);
    }
    
    public static String getRootDir(final Context ctx)
    {
        String prefix = "/";
        // getExternalFilesDir returns null when external storage is unavailable. The resulting
        // exception switches the path to internal storage.
        try { prefix = ctx.getExternalFilesDir(null).getAbsolutePath(); } catch (Throwable e) { prefix = ctx.getFilesDir().getAbsolutePath(); }
        return prefix + "/Obtebex";
    }
    
    /**
     * This returns the same path as getRootDir.
     */
    public static String getHomeDir(final Context ctx)
    {
        String prefix = "/";
        try { prefix = ctx.getExternalFilesDir(null).getAbsolutePath(); } catch (Throwable e) { prefix = ctx.getFilesDir().getAbsolutePath(); }
        return prefix + "/Obtebex";
    }
    
    public static String getLocationDir(final Context ctx, final String locationName)
    {
        String prefix = "/";
        try { prefix = ctx.getExternalFilesDir(null).getAbsolutePath(); } catch (Throwable e) { prefix = ctx.getFilesDir().getAbsolutePath(); }
        // A null or empty name resolves to the Obtebex root itself.
        if (locationName != null && locationName.length() != 0)
            return prefix + "/Obtebex/" + locationName;
        else
            return prefix + "/Obtebex";
    }
    
    public static String getLocationFile(final Context ctx, final String locationName)
    {
        // For example, "office" gives ".../Obtebex/office/office.zip".
        return getLocationDir(ctx, locationName) + "/" + locationName + ".zip";
    }
    
    public static String getLocalVersion(final Context ctx, final String locationName)
    {
        String fileName = getLocationFile(ctx, locationName);
        byte[] bytes = NativeUtils.jniZipReadFile(fileName, "version.txt");
        // Returns null when the native read gives no bytes. The text is decoded with the platform
        // default charset.
        return bytes == null? null : new String(bytes);
    }
    
    public static String getLocalVersion(final String fileName)
    {
        byte[] bytes = NativeUtils.jniZipReadFile(fileName, "version.txt");
        return bytes == null? null : new String(bytes);
    }
    
    public static int startUrlLoader(final String url, final String fileName)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, fileName));
        return NativeUtils.jniStartUrlLoader(url, fileName);
    }
    
    public static int startLocationLoader(final String location, final String fileName, boolean forceReload)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
        
        // SERVER and USER_HASH are read at call time, so a loader started before initialize uses
        // the defaults.
        return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, location, fileName, forceReload);
    }
    
    public static int startLocationUploader(final String location, final String fileName, boolean forceUpload)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
        
        return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, location, fileName, forceUpload);
    }
    
    public static int checkLocationLoader(int handle)
    {
        return NativeUtils.jniCheckLocationLoader(handle);
    }
    
    public static int checkLocationUploader(int handle)
    {
        return NativeUtils.jniCheckLocationUploader(handle);
    }
    
    public static void stopLocationLoader(int handle)
    {
        NativeUtils.jniStopLocationLoader(handle);
    }
    
    public static void stopLocationUploader(int handle)
    {
        NativeUtils.jniStopLocationUploader(handle);
    }
}
