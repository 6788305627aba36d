package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Class for location loading.
 *
 * This class can be used for location loading/uploading if needed.
 */
public class LocationLoader
{
    /** Tag for Android log messages from this class */
    public static final String TAG = "OBTEBEX_SDK.LocationLoader";

    /** Debug level * */
    public static int DEBUG_LEVEL = 1;

    /** Current user hash */
    private static String USER_HASH = "0000-0000-0000-0000";

    /** Current server */
    private static String SERVER = "https://api.vendor.example";

    /**
     * Initialize location loader by several parameters
     * @param context - Application context
     * @param userHash - User hash (default hash is used if null)
     * @param server - Server address to be used for data loading (default server is used if null)
     */
    public static void initialize(final Context context, final String userHash, final String server)
    {
        // Both fields are set before the native and BeaconService calls below, which receive them.
        // A null argument restores the field's initial default.
        USER_HASH = (userHash != null)? userHash : "0000-0000-0000-0000";
        SERVER = (server != null)? server : "https://api.vendor.example";
        // DEBUG_LEVEL starts at 1, so this log and the other level-2 logs stay off unless it is
        // raised.
        if (DEBUG_LEVEL >= 2)
        Log.d(TAG, String.format(Locale.ENGLISH,
            "Initializing server parameters: server='%s'", SERVER));

        // Initializing native utils with current user hash and server
        NativeUtils.jniInitialize(getLocationDir(context, null), BuildInfo.BUILD_VERSION,
            USER_HASH, SERVER);

        // Setting user hash to BeaconService
        BeaconService.setUserHash(USER_HASH);
    }

    /**
     * Get the directory of the location with specified tag.
     * External files directory is used if available, otherwise internal files directory.
     * @param context - Parent context
     * @param tag - Location tag (null or empty for the root directory)
     * @returns The absolute path name of the location directory
     */
    public static String getLocationDir(final Context context, final String tag)
    {
        String extDir;
        // getExternalFilesDir returns null when shared storage is unavailable. The resulting
        // NullPointerException, like any other Throwable, falls back to internal storage.
        try { extDir = context.getExternalFilesDir(null).getAbsolutePath(); }
        catch (Throwable t) { extDir = context.getFilesDir().getAbsolutePath(); }

        // Example: tag "abc" gives <files dir>/Obtebex/abc. A null or empty tag gives <files
        // dir>/Obtebex, the root that initialize passes to the native layer.
        if (tag == null || tag.length() == 0)
            return extDir + "/Obtebex";
        else
            return extDir + "/Obtebex/" + tag;
    }

    /**
     * Get location file name by tag
     * @param context - Application context
     * @param tag - File tag
     * @returns Location file name
     */
    public static String getLocationFile(final Context context, final String tag)
    {
        // The archive sits in the location's own directory and is named after the tag, e.g. "abc"
        // gives .../Obtebex/abc/abc.zip.
        return (getLocationDir(context, tag) + "/" + tag + ".zip");
    }

    /**
     * Get local version of particular location
     * @param context - Application context
     * @param tag - Location tag
     * @return Local version or null
     */
    public static String getLocalVersion(final Context context, final String tag)
    {
        String archiveFile = getLocationFile(context, tag);
        // version.txt is read from inside the zip archive, not from the location directory.
        byte[] version = NativeUtils.jniZipReadFile(archiveFile, "version.txt");
        // A null native result is returned as null. Otherwise the bytes are decoded with the
        // platform default charset.
        return (version == null)? null : new String(version);
    }

    /**
     * Get local version of particular location
     * @param archiveFile - Path to location archive
     * @return Local version or null
     */
    public static String getLocalVersion(final String archiveFile)
    {
        // Same lookup as the tag overload, for an archive at any path.
        byte[] version = NativeUtils.jniZipReadFile(archiveFile, "version.txt");
        return (version == null)? null : new String(version);
    }

    /**
     * Start URL loader with specified URL
     * @param url - URL to be loaded
     * @param file - Path to local file, where binary data must be saved
     * @return Loader ID
     */
    public static int startUrlLoader(final String url, final String file)
    {
        // Starting loader
        if (DEBUG_LEVEL >= 2)
        Log.d(TAG, String.format(Locale.ENGLISH, "Loading url: url='%s', fileName='%s'", url, file));
        return NativeUtils.jniStartUrlLoader(url, file);
    }

    /**
     * Start loading particular location by tag.
     * This method starts new loader and returns loader ID, which can be used
     * for loading process monitoring.
     * @param tag - Location tag
     * @param fileName - Path to local file, where binary data must be saved
     * @param forced - Forced loading flag
     * @return Loader ID (used in checkLocationLoader)
     *
     * @see com.obtebex.naviginesdk.LocationLoader#checkLocationLoader
     */
    public static int startLocationLoader(final String tag, final String fileName, boolean forced)
    {
        // Starting loader
        if (DEBUG_LEVEL >= 2)
        Log.d(TAG, String.format(Locale.ENGLISH, "Loading location: server='%s', location='%s', fileName='%s'", SERVER, tag, fileName));
        // Uses the server and user hash from the last initialize call, or the field defaults if
        // initialize was never called.
        return NativeUtils.jniStartLocationLoader(SERVER, USER_HASH, tag, fileName, forced);
    }

    /**
     * Start uploading particular location by tag.
     * This method starts new uploader and returns its ID, which can be used
     * for uploading process monitoring.
     * @param tag - Location tag
     * @param fileName - Path to location file
     * @param overwrite - Forced uploading flag
     * @return Uploader ID (used in checkLocationUploader)
     *
     * @see com.obtebex.naviginesdk.LocationLoader#checkLocationUploader
     */
    public static int startLocationUploader(final String tag, final String fileName, boolean overwrite)
    {
        // Starting loader
        if (DEBUG_LEVEL >= 2)
        Log.d(TAG, String.format(Locale.ENGLISH, "Uploading location: server='%s', location='%s', fileName='%s'", SERVER, tag, fileName));
        // Uses the same server and hash as the loader. The returned ID belongs to
        // checkLocationUploader and stopLocationUploader, not to the loader methods.
        return NativeUtils.jniStartLocationUploader(SERVER, USER_HASH, tag, fileName, overwrite);
    }

    /**
     * Check the status of location loader with specified ID.
     * @see com.obtebex.naviginesdk.LocationLoader#stopLocationLoader
     * @param id - Loader ID, returned by startLocationLoader
     * @return Loading state
     */
    public static int checkLocationLoader(final int id)
    {
        // Checking the status of loader with specified ID
        return NativeUtils.jniCheckLocationLoader(id);
    }

    /**
     * Check the status of location uploader with specified ID.
     * @see com.obtebex.naviginesdk.LocationLoader#stopLocationUploader
     * @param id - Uploader ID, returned by startLocationUploader
     * @return Uploading state
     */
    public static int checkLocationUploader(final int id)
    {
        // Checking the status of loader with specified ID
        return NativeUtils.jniCheckLocationUploader(id);
    }

    /**
     * Stop location loader with specified ID.
     * @see com.obtebex.naviginesdk.LocationLoader#checkLocationLoader
     * @param id - Loader ID, returned by startLocationLoader
     */
    public static void stopLocationLoader(final int id)
    {
        // Stopping loader with specified ID
        NativeUtils.jniStopLocationLoader(id);
    }

    /**
     * Stop location uploader with specified ID.
     * @see com.obtebex.naviginesdk.LocationLoader#checkLocationUploader
     * @param id - Uploader ID, returned by startLocationUploader
     */
    public static void stopLocationUploader(final int id)
    {
        // Stopping uploader with specified ID
        NativeUtils.jniStopLocationUploader(id);
    }
};
