package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

public class LocationLoader {
    public static final String TAG = "OBTEBEX_SDK.LocationLoader";
    /**
     * Messages are logged only at level 2 or above, so the default of 1 keeps these methods
     * silent.
     */
    public static int DEBUG_LEVEL = 1;
    /**
     * These defaults stay in force until initialize runs, and come back whenever it is passed
     * null.
     */
    private static String USER_HASH = "0000-0000-0000-0000";
    private static String SERVER = "https://api.vendor.example";

    public static void initialize(Context context, String userHash, String server) {
        // A null argument resets to the default, not to the value from an earlier call.
        USER_HASH = (userHash != null) ? userHash : "0000-0000-0000-0000";
        SERVER = (server != null) ? server : "https://api.vendor.example";
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Initializing server parameters: server='%s'", SERVER));
        // The native layer must be set up before any loader starts. Later loader calls read SERVER
        // and USER_HASH from these fields.
        NativeUtils.jniInitialize(getHomeDir(context), A.BUILD_VERSION, USER_HASH, SERVER);
        // Pass user hash to the beacon service
        Intent intent = new Intent("com.obtebex.obtebex.beacon_service");
        intent.setPackage(context.getPackageName());
        // The hash travels as a key/value pair of extras on this broadcast action.
        intent.putExtra("beacon_service_key", "user_hash");
        intent.putExtra("beacon_service_value", USER_HASH);
        context.sendBroadcast(intent);
    }

    /**
     * This function returns path to home directory
     */
    public static String getHomeDir(Context context) {
        String result = "/";
        // getExternalFilesDir returns null when external storage is unavailable. The resulting
        // exception falls back to internal storage, giving e.g. "<filesDir>/Obtebex".
        try { result = context.getExternalFilesDir(null).getAbsolutePath(); }
        catch (Throwable e) { result = context.getFilesDir().getAbsolutePath(); }
        return result + "/Obtebex";
    }

    /**
     * This function returns path to location directory (for given id if it is specified)
     */
    public static String getLocationDir(Context context, String locationId) {
        String result = "/";
        try { result = context.getExternalFilesDir(null).getAbsolutePath(); }
        catch (Throwable e) { result = context.getFilesDir().getAbsolutePath(); }
        // A null or empty id yields the same root as getHomeDir.
        return (locationId == null || locationId.length() == 0) ? result + "/Obtebex" : result + "/Obtebex/" + locationId;
    }

    /**
     * This function returns path to location zip file
     */
    public static String getLocationFile(Context context, String locationId) {
        // For id "42" this gives "<filesDir>/Obtebex/42/42.zip".
        return getLocationDir(context, locationId) + "/" + locationId + ".zip";
    }

    /**
     * This function returns version of location (from the local storage)
     */
    public static String getLocalVersion(Context context, String locationId) {
        String fileName = getLocationFile(context, locationId);
        byte[] buffer = NativeUtils.jniZipReadFile(fileName, "version.txt");
        // Returns null when the archive or its version.txt entry cannot be read. The bytes are
        // decoded with the platform default charset.
        return (buffer == null) ? null : new String(buffer);
    }

    /**
     * This function returns version of location from location file
     */
    public static String getLocalVersion(String fileName) {
        byte[] buffer = NativeUtils.jniZipReadFile(fileName, "version.txt");
        return (buffer == null) ? null : new String(buffer);
    }

    /**
     * This function starts url loader
     */
    public static int startUrlLoader(String url, String fileName) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, fileName));
        return NativeUtils.jniStartUrlLoader(url, fileName);
    }

    /**
     * This function starts location loader with specified location id and fileName
     */
    public static int startLocationLoader(String locationId, String fileName, boolean forced) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, locationId, fileName));
        // Uses the server and hash from the last initialize call, or the defaults if it never ran.
        return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, locationId, fileName, forced);
    }

    /**
     * This function starts location uploader with specified location id and fileName
     */
    public static int startLocationUploader(String locationId, String fileName, boolean forced) {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, locationId, fileName));
        return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, locationId, fileName, forced);
    }

    /**
     * This function checks current status of loader/uploader
     */
    public static int checkLocationLoader(int loaderId)   { return NativeUtils.jniCheckLocationLoader(loaderId);   }
    public static int checkLocationUploader(int loaderId) { return NativeUtils.jniCheckLocationUploader(loaderId); }

    /**
     * This function stops loader/uploader
     */
    public static void stopLocationLoader(int loaderId)   { NativeUtils.jniStopLocationLoader(loaderId);   }
    public static void stopLocationUploader(int loaderId) { NativeUtils.jniStopLocationUploader(loaderId); }
}
