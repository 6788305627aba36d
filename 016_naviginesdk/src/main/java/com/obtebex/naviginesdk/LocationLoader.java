/*
 * Wraps native calls to set up the SDK, resolve where location archives are stored, read an
 * archive's version and start, poll and stop download and upload tasks. initialize stores the user
 * hash and server in static fields that startLocationLoader and startLocationUploader later hand
 * to native code, so it should run before them. Paths are built under the app's external files
 * directory, with internal storage as the fallback. Start methods return an int that the matching
 * check and stop methods take.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

public class LocationLoader
{
	/**
	 * Debug messages are logged only at level 2 or higher, so the default of 1 keeps them off.
	 */
	public static int DEBUG_LEVEL = 1;
	
	static                        public  final String TAG = "OBTEBEX_SDK.LocationLoader";
	/**
	 * Shared static state that initialize replaces; a null argument there restores these defaults.
	 */
	static private                        String USER_HASH = "0000-0000-0000-0000";
	static private                        String SERVER    = "https://api.locations.example";
	
	//==========================================================================================
	// Initialize methods
	//==========================================================================================
	
	static public void initialize(Context context, String userHash, String server)
	{
		USER_HASH = (userHash != null) ? userHash : "0000-0000-0000-0000";
		SERVER    = (server   != null) ? server   : "https://api.locations.example";
		if (DEBUG_LEVEL >= 2)
			Log.d(TAG, String.format(Locale.ENGLISH, "Initializing server parameters: server='%s'", SERVER));
		// Native code receives the home directory, the full build revision, the hash and the
		// server, after the null defaults are applied.
		NativeUtils.jniInitialize(getHomeDir(context), A.BUILD_VERSION, USER_HASH, SERVER);
		
		// Sending info to beacon service about user's hash:
		{
			final String SERVICE_ACTION = "com.obtebex.obtebex.beacon_service";
			final String EXTRA_KEY      = "beacon_service_key";
			final String EXTRA_VALUE    = "beacon_service_value";
			Intent intent = new Intent(SERVICE_ACTION);
			// Limiting the intent to this app's package keeps the broadcast from reaching
			// receivers in other apps.
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_KEY,   "user_hash");
			intent.putExtra(EXTRA_VALUE, USER_HASH);
			context.sendBroadcast(intent);
		}
	}
	
	//==========================================================================================
	// Common utils
	//==========================================================================================
	
	public static String getHomeDir(Context context)
	{
		String result = "/";
		// getExternalFilesDir can return null, so getAbsolutePath throws and the catch falls back
		// to internal storage; for example, "/data/x/files" gives "/data/x/files/Obtebex".
		try       { result = context.getExternalFilesDir(null).getAbsolutePath(); }
		catch (Throwable e) { result = context.getFilesDir().getAbsolutePath(); }
		result += "/Obtebex";
		return result;
	}
	
	//==========================================================================================
	// Location utils
	//==========================================================================================
	
	public static String getLocationDir(Context context, String location)
	{
		String result = "/";
		try       { result = context.getExternalFilesDir(null).getAbsolutePath(); }
		catch (Throwable e) { result = context.getFilesDir().getAbsolutePath(); }
		// A null or empty location yields the home directory itself, the same path getHomeDir
		// returns.
		if (location != null && location.length() != 0)
			result += "/Obtebex/" + location;
		else
			result += "/Obtebex";
		return result;
	}
	
	public static String getLocationFile(Context context, String location)
	{
		// For location "mall" this gives "<base>/Obtebex/mall/mall.zip": the archive takes its
		// folder's name.
		return getLocationDir(context, location) + "/" + location + ".zip";
	}
	
	public static String getLocalVersion(Context context, String location)
	{
		String    fileName = getLocationFile(context, location);
		// Returns the contents of the archive's "version.txt" entry, or null when native code
		// returns no data; bytes are decoded with the platform default charset.
		byte[] data = NativeUtils.jniZipReadFile(fileName, "version.txt");
		return (data != null) ? (new String(data)) : null;
	}
	
	/**
	 * Same lookup, but for an archive at any path.
	 */
	public static String getLocalVersion(String fileName)
	{
		byte[] data = NativeUtils.jniZipReadFile(fileName, "version.txt");
		return (data != null) ? (new String(data)) : null;
	}
	
	//==========================================================================================
	// Loader methods
	//==========================================================================================
	
	public static int startUrlLoader(String url, String fileName)
	{
		if (DEBUG_LEVEL >= 2)
			Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, fileName));
		return NativeUtils.jniStartUrlLoader(url, fileName);
	}
	
	public static int startLocationLoader(String location, String fileName, boolean newVersion)
	{
		if (DEBUG_LEVEL >= 2)
			Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
		// Uses the server and hash set by initialize, or their defaults if it never ran.
		return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, location, fileName, newVersion);
	}
	
	public static int startLocationUploader(String location, String fileName, boolean newVersion)
	{
		if (DEBUG_LEVEL >= 2)
			Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, location, fileName));
		return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, location, fileName, newVersion);
	}
	
	public static int checkLocationLoader(int id)
	{
		// The returned status for this id is defined by the native side.
		return NativeUtils.jniCheckLocationLoader(id);
	}
	
	public static int checkLocationUploader(int id)
	{
		return NativeUtils.jniCheckLocationUploader(id);
	}
	
	public static void stopLocationLoader(int id)
	{
		// Takes the id returned by startLocationLoader.
		NativeUtils.jniStopLocationLoader(id);
	}
	
	public static void stopLocationUploader(int id)
	{
		// Takes the id returned by startLocationUploader.
		NativeUtils.jniStopLocationUploader(id);
	}
}
