package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

//==========================================================================================
// LocationLoader: this class contains functions for working with content (loading/uploading)
//==========================================================================================

public class LocationLoader
{
	public static final String TAG = "ObtebexSDK.LocationLoader";
	/**
	 * Request logging in the loader methods runs only at level 2 or higher, so the default of 1
	 * keeps it off.
	 */
	public static int    DEBUG_LEVEL = 1;
	/**
	 * These are mutable statics. Every loader and uploader call reads SERVER at call time, so a
	 * change affects only calls made after it.
	 */
	public static String SERVER      = "client.example";
    public static String USER_HASH   = "XXXX-XXXX-XXXX-XXXX";

	//----------------------------------------------------------------------------------------------
	// getLocationDir(): returns absolute location directory path
	//----------------------------------------------------------------------------------------------
	public static String getLocationDir(Context context, String locationName)
	{
        String homeDir;

        // getExternalFilesDir returns null when shared storage is unavailable. The catch also
        // takes that NullPointerException and falls back to internal storage.
        try {
            homeDir = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Throwable e) {
            homeDir = context.getFilesDir().getAbsolutePath();
        }
        
        // A null or empty name gives the shared Obtebex root. For example, "Mall" gives
        // <home>/Obtebex/Mall.
        if (locationName != null && locationName.length() != 0)
            return homeDir + "/Obtebex/" + locationName;
        else
            return homeDir + "/Obtebex";
	}

	//----------------------------------------------------------------------------------------------
	// getLocationFile(): returns absolute location file path
	//----------------------------------------------------------------------------------------------
	public static String getLocationFile(Context context, String locationName)
	{
		String dirPath = getLocationDir(context, locationName);
        // The archive is named after the location inside its own folder. For example, "Mall" gives
        // <home>/Obtebex/Mall/Mall.zip.
        return dirPath + "/" + locationName + ".zip";
	}
    
    
    //----------------------------------------------------------------------------------------------
	// getLocalVersion(): returns local version of the location
	//----------------------------------------------------------------------------------------------
	public static String getLocalVersion(Context context, String locationName)
	{
		String filePath = getLocationFile(context, locationName);
        // The version is the version.txt entry of the location archive. The method returns null
        // when the native read gives no data.
        byte[] data = NativeUtils.jniZipReadFile(filePath, "version.txt");
        // The bytes are decoded with the platform default charset.
        return (data == null) ? null : new String(data);
	}
    
    //----------------------------------------------------------------------------------------------
    // startUrlLoader(): starts loading from specified URL to the specified location path.
    //----------------------------------------------------------------------------------------------
    public static int startUrlLoader(String url, String locationPath)
    {
        // This log prints url under the label location and locationPath under fileName.
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
            "Loading content: server='%s', location='%s', fileName='%s'", SERVER, url, locationPath));
        // The int result comes straight from the native layer, unchanged.
        return NativeUtils.jniStartUrlLoader(url, locationPath);
    }

	//----------------------------------------------------------------------------------------------
	// startLocationLoader(): starts loading from the server to local storage folder
	//----------------------------------------------------------------------------------------------
	public static int startLocationLoader(String userHash, String locationId, String filePath, boolean useCache)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
			"Loading content: server='%s', location='%s', fileName='%s'", SERVER, locationId, filePath));
        // The user id is set on BeaconService before the native load starts, and on every call.
        BeaconService.setUserHash(userHash);
        return NativeUtils.jniStartLocationLoader(SERVER, userHash, locationId, filePath, useCache);
    }
    
    //----------------------------------------------------------------------------------------------
	// startLocationUploader(): starts loading from local storage folder to the server
	//----------------------------------------------------------------------------------------------
	public static int startLocationUploader(String userHash, String locationId, String filePath, boolean isPrivate)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH,
			"Uploading content: server='%s', location='%s', fileName='%s'", SERVER, locationId, filePath));
        // As with loading, the user id is set before the native upload starts.
        BeaconService.setUserHash(userHash);
        return NativeUtils.jniStartLocationUploader(SERVER, userHash, locationId, filePath, isPrivate);
    }

	//----------------------------------------------------------------------------------------------
	// checkLocationLoader(): checks the current state of the loader
	//----------------------------------------------------------------------------------------------
	public static int checkLocationLoader(int loaderId)
    {
        // Returns the native state for the given id unchanged.
        return NativeUtils.jniCheckLoader(loaderId);
    }

	//----------------------------------------------------------------------------------------------
	// checkLocationUploader(): checks the current state of the uploader
	//----------------------------------------------------------------------------------------------
	public static int checkLocationUploader(int uploaderId)
    {
        return NativeUtils.jniCheckLoader(uploaderId);
    }

	//----------------------------------------------------------------------------------------------
	// stopLocationLoader(): stops the loader
	//----------------------------------------------------------------------------------------------
	public static void stopLocationLoader(int loaderId)
    {
        NativeUtils.jniStopLoader(loaderId);
    }

	//----------------------------------------------------------------------------------------------
	// stopLocationUploader(): stops the uploader
	//----------------------------------------------------------------------------------------------
	public static void stopLocationUploader(int uploaderId)
    {
        NativeUtils.jniStopLoader(uploaderId);
    }
}
