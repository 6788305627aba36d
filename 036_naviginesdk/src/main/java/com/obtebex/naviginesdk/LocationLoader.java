package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Location loader class. All functions are static.
 */
public class LocationLoader {
    /** Constant used for logging */
    public static final String TAG = "OBTEBEX_SDK.LocationLoader";
    
    /** Debugging level */
    public static int DEBUG_LEVEL = 1;
    
    /** User hash (initialized inside initialize() method) */
    private static String USER_HASH = "0000-0000-0000-0000";
    
    /** Server URL (initialized inside initialize() method) */
    private static String SERVER = "https://api.location-sdk.example";
    
    /**
     * Initialize obtebex KIT with the home directory of the specified context.
     * @param context application context used to resolve the home directory
     * @param userHash unique user identification string. If null then the default hash is used
     * @param server server URL. If null then default server should be used
     */
    public static void initialize(Context context, String userHash, String server) {
        // Null arguments fall back to the same defaults the static fields start with, so later
        // calls never see a null hash or server.
        USER_HASH = (userHash != null) ? userHash : "0000-0000-0000-0000";
        SERVER    = (server   != null) ? server   : "https://api.location-sdk.example";
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH,
                    "Initializing server parameters: userHash='%s', server='%s'",
					USER_HASH, SERVER));
        String buildVersion = A.BUILD_VERSION;
        // The native layer gets the resolved hash and server, never the raw null arguments.
        NativeUtils.jniInitialize(getHomeDir(context), buildVersion, USER_HASH, SERVER);
        // The beacon service gets the same resolved hash as the native layer.
        BeaconService.setUserHash(USER_HASH);
    }
    
    /**
     * Get Obtebex root directory
     * @return Obtebex root directory
     */
    public static String getRootDir(Context context) {
        String res = "/";
        try {
			// getExternalFilesDir returns null when external storage is unavailable; the resulting
			// exception switches to internal storage.
			res = context.getExternalFilesDir(null).getAbsolutePath();
		} catch (Throwable e) {
			res = context.getFilesDir().getAbsolutePath();
		}
        // Builds the same path as getHomeDir.
        return res + "/Obtebex";
    }
    
    /**
     * Get Obtebex home directory
     * @return Obtebex home directory
     */
    public static String getHomeDir(Context context) {
        String res = "/";
        try {
			res = context.getExternalFilesDir(null).getAbsolutePath();
		} catch (Throwable e) {
			res = context.getFilesDir().getAbsolutePath();
		}
        return res + "/Obtebex";
    }
    
    /**
     * Get Obtebex location home 
     * @return Obtebex location directory (root directory if location is empty)
     */
    public static String getLocationDir(Context context, String location) {
        String res = "/";
        try {
			res = context.getExternalFilesDir(null).getAbsolutePath();
		} catch (Throwable e) {
			res = context.getFilesDir().getAbsolutePath();
		}
        // A null or empty location yields the Obtebex root itself; for example, "abc" gives
        // ".../Obtebex/abc".
        return (location == null || location.length() == 0) ?
          res + "/Obtebex" : res + "/Obtebex/" + location;
    }
	
	/** Get location zip-file */
	public static String getLocationFile(Context context, String location) {
		// For example, location "abc" gives ".../Obtebex/abc/abc.zip".
		return getLocationDir(context, location) + "/" + location + ".zip";
	}
	
	/** Get zip-file version */
	public static String getLocalVersion(Context context, String location) {
		String zipPath = getLocationFile(context, location);
		byte[] res = NativeUtils.jniZipReadFile(zipPath, "version.txt");
		// Returns null when the native read returns null; the bytes are decoded with the platform
		// default charset.
		return (res == null) ? null : new String(res);
	}
	
	/** Get zip-file version */
	public static String getLocalVersion(String zipPath) {
		byte[] res = NativeUtils.jniZipReadFile(zipPath, "version.txt");
		return (res == null) ? null : new String(res);
	}
	
	/** Start downloading url into file; returns loader handle */
	public static int startUrlLoader(String url, String file) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, file));
		return NativeUtils.jniStartUrlLoader(url, file);
	}
	
	/** Start downloading location from server into file; returns loader handle */
	public static int startLocationLoader(String location, String file, boolean overwrite) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, location, file));
		// Uses SERVER and USER_HASH as they are when called, so these are the class defaults until
		// initialize() runs.
		return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, location, file, overwrite);
	}
	
	/** Start uploading location file to server; returns uploader handle */
	public static int startLocationUploader(String location, String file, boolean overwrite) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, location, file));
		return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, location, file, overwrite);
	}
	
	/**
	 * Each handle comes from the matching start method.
	 */
	public static int checkLocationLoader(int handle) { return NativeUtils.jniCheckLocationLoader(handle); }
	public static int checkLocationUploader(int handle) { return NativeUtils.jniCheckLocationUploader(handle); }
	public static void stopLocationLoader(int handle) { NativeUtils.jniStopLocationLoader(handle); }
	public static void stopLocationUploader(int handle) { NativeUtils.jniStopLocationUploader(handle); }
}
