package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Location loader class<br><br>
 *
 */
public class LocationLoader
{
    /**
     * Library logging tag
     */
    public static final String TAG   = "OBTEBEX_SDK.LocationLoader";

    /**
     * Library logging level (debug messages are written at level 2 and above)
     */
    public static int DEBUG_LEVEL    = 1;

    /**
     * Default user hash
     */
    final private static String DEFAULT_USER_HASH = "0000-0000-0000-0000";

    /**
     * Default server
     */
    final private static String DEFAULT_SERVER = "https://api.indoor.example";

    /**
     * User hash
     */
    private static String USER_HASH = DEFAULT_USER_HASH;

    /**
     * User server
     */
    private static String SERVER = DEFAULT_SERVER;

    /**
     * Initializes loader with user hash and server
     * @param context    Context object (it will be used to determine directory to download archives in)
     */
    public static void initialize(Context context, String userHash, String server)
    {
        // A null argument falls back to the default; any other value, empty included, is kept as
        // given.
        USER_HASH  = (userHash != null) ? userHash : DEFAULT_USER_HASH;
        SERVER     = (server   != null) ? server   : DEFAULT_SERVER;
        // Debug output appears only when DEBUG_LEVEL is 2 or higher, as with every log call in
        // this class.
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Initializing server parameters: server='%s'", SERVER));
        // Both fields are assigned first, so the native layer and BeaconService get the same
        // resolved values. Loaders started before initialize use the defaults.
        NativeUtils.jniInitialize(getHomeDir(context), A.BUILD_VERSION, USER_HASH, SERVER);
        BeaconService.setUserHash(USER_HASH);
    }

    /**
     * Gets root directory for location files
     * @param context    Context object
     */
    public static String getRootDir(Context context)
    {
        String path = "/";
        // getExternalFilesDir returns null when external storage is unavailable. The resulting
        // exception is caught here and internal app storage is used instead.
        try  {path = context.getExternalFilesDir(null).getAbsolutePath();}
        catch (Throwable e) {path = context.getFilesDir().getAbsolutePath();}
        // For example, "/data/.../files" becomes "/data/.../files/Obtebex".
        return path + "/Obtebex";
    }

    /**
     * Gets home directory for location files
     * @param context    Context object
     */
    public static String getHomeDir(Context context)
    { return getRootDir(context); }

    /**
     * Gets location directory
     * @param context    Context object
     * @param locationId    Location ID
     */
    public static String getLocationDir(Context context, String locationId)
    {
        String path = getRootDir(context);
        // A null or empty ID yields the root directory itself, not a subdirectory.
        if (locationId == null || locationId.length() == 0) return path;
        path += "/" + locationId;
        return path;
    }

    /**
     * Gets location file
     * @param context    Context object
     * @param locationId    Location ID
     */
    public static String getLocationFile(Context context, String locationId)
    {
        // For ID "42" this is "<root>/Obtebex/42/42.zip": the archive sits in its own location
        // directory and takes its name.
        return getLocationDir(context, locationId) + "/" + locationId + ".zip";
    }

    /**
     * Gets the local version of the location
     * @param context    Context object (it will be used to determine directory to download archives in)
     * @param locationId ID of requested location
     * @return Local version of the location, null if this location is not downloaded.
     */
    public static String getLocalVersion(Context context, String locationId)
    {
        String fileName = getLocationFile(context, locationId);
        // Null means the archive or its version.txt entry could not be read, which is treated as
        // "not downloaded".
        byte[] data = NativeUtils.jniZipReadFile(fileName, "version.txt");
        if (data == null) return null;
        // The bytes are decoded with the platform default charset.
        return new String(data);
    }

    /**
     * Gets the local version of the location
     * @return Local version of the location, null if there is no such file
     */
    public static String getLocalVersion(String fileName)
    {
        byte[] data = NativeUtils.jniZipReadFile(fileName, "version.txt");
        if (data == null) return null;
        return new String(data);
    }

    /**
     * Starts loading from URL.
     * @param url      URL of the file to be loaded
     * @param fileName File to be saved
     * @return Integer ID of loader
     */
    public static int startUrlLoader(String url, String fileName)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, fileName));
        return NativeUtils.jniStartUrlLoader(url, fileName);
    }

    /**
     * Starts downloading a location.
     * @param locationId Location ID
     * @param fileName   Zip file to be saved
     * @param forced     Forced loading flag
     * @return Integer ID of loader
     */
    public static int startLocationLoader(String locationId, String fileName, boolean forced)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, locationId, fileName));
        // The returned ID is what checkLocationLoader and stopLocationLoader expect.
        return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, locationId, fileName, forced);
    }

    /**
     * Starts uploading a location.
     * @param locationId Location ID
     * @param fileName Zip file to be uploaded
     * @param forced   Forced uploading flag
     * @return Integer ID of uploader
     */
    public static int startLocationUploader(String locationId, String fileName, boolean forced)
    {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, locationId, fileName));
        // The returned ID is what checkLocationUploader and stopLocationUploader expect.
        return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, locationId, fileName, forced);
    }

    /**
     * Checks current download progress / status
     * @param loader loader ID
     * @return Downloading progress / status code
     */
    public static int checkLocationLoader(int loader)
    { return NativeUtils.jniCheckLocationLoader(loader); }

    /**
     * Checks current upload progress / status
     * @param loader loader ID
     * @return Uploading progress / status code
     */
    public static int checkLocationUploader(int loader)
    { return NativeUtils.jniCheckLocationUploader(loader); }

    /**
     * Stops downloading
     * @param loader loader ID
     */
    public static void stopLocationLoader(int loader)
    { NativeUtils.jniStopLocationLoader(loader); }

    /**
     * Stops uploading
     * @param loader loader ID
     */
    public static void stopLocationUploader(int loader)
    { NativeUtils.jniStopLocationUploader(loader); }
}
