package com.obtebex.naviginesdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/** Archive loader interface. */
public class LocationLoader {
    public static final String TAG = "ObtebexSDK.LocationLoader";

    /**
     * Logging is gated per class, so this has no effect on NativeUtils, which reads its own
     * DEBUG_LEVEL. The request logs below print only at 2 or higher.
     */
    public static int DEBUG_LEVEL = 1;                        // Debug level (0=quiet, 1=normal, 2=verbose)
    /**
     * Read on every start call and passed to the native side, so a change applies only to loads
     * and uploads started afterwards.
     */
    public static String SERVER = "api.obtebex.com";         // Obtebex server URL
    public static String USER_HASH = "0000-0000-0000-0000";   // Obtebex User hash

    /**
     * Get the absolute path to the directory where all information for the
     * appropriate location is stored.
     * @param ctx - current context.
     * @param location - location name.
     * @return returns absolute path to location folder.
     */
    public static String getLocationDir(Context ctx, String location) {
        String result = "/";
        // getExternalFilesDir returns null when shared storage is unavailable. The resulting
        // NullPointerException is caught here, and internal app storage is used instead.
        try {
            result = ctx.getExternalFilesDir(null).getAbsolutePath();
        } catch (Throwable e) {
            result = ctx.getFilesDir().getAbsolutePath();
        }

        // A null or empty location gives the shared base folder with no trailing slash. For
        // example, "Office" gives "<files>/Obtebex/Office" and "" gives "<files>/Obtebex".
        if (location != null && location.length() != 0) {
            return result + "/Obtebex/" + location;
        } else {
            return result + "/Obtebex";
        }
    }

    /**
     * Get the name of archive file for corresponding location.
     * @param ctx - current context.
     * @param location - location name.
     * @return returns absolute path to location file.
     */
    public static String getLocationFile(Context ctx, String location) {
        // The archive sits inside its own location folder and repeats the name. For example,
        // "Office" gives "<files>/Obtebex/Office/Office.zip".
        return getLocationDir(ctx, location) + "/" + location + ".zip";
    }

    /**
     * Get version of location stored inside archive file.
     * @param ctx - current context.
     * @param location - location name.
     * @return returns version of location, which is stored in local archive.
     */
    public static String getLocalVersion(Context ctx, String location) {
        String archiveFile = getLocationFile(ctx, location);
        // The native result is passed on without checks, so a null result from the native side is
        // returned as null and not as an empty string.
        byte[] versionData = NativeUtils.jniZipReadFile(archiveFile, "version.txt");
        // Decoded with the platform default charset, which is UTF-8 on Android.
        return (versionData != null) ? new String(versionData) : null;
    }

    /**
     * Start asynchronous loading of file from server.
     * @param location - corresponding location name.
     * @param fileName - url to file.
     * @return returns the value reported by the native loader.
     */
    public static int startUrlLoader(String location, String fileName) {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading content: server='%s', location='%s', fileName='%s'",
                        SERVER, location, fileName));

        // The native result is returned unchanged, and its meaning is defined by the native side.
        return NativeUtils.jniStartUrlLoader(SERVER, location, fileName);
    }

    /**
     * Start asynchronous loading of archive from server.
     * @param userHash - corresponding User hash.
     * @param location - corresponding location name.
     * @param archiveFile - name of local archive file.
     * @param forced - flag for forced downloading process.
     * @return returns the value reported by the native loader.
     */
    public static int startLocationLoader(String userHash, String location, String archiveFile, boolean forced) {
        // The archive path is logged under the label "fileName".
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Loading content: server='%s', location='%s', fileName='%s'",
                        SERVER, location, archiveFile));

        // The hash is handed to BeaconService before the native start. This happens even if the
        // start then reports failure.
        BeaconService.setUserId(userHash);
        return NativeUtils.jniStartLocationLoader(SERVER, userHash, location, archiveFile, forced);
    }

    /**
     * Start asynchronous uploading of file to server.
     * @param userHash - corresponding User hash.
     * @param location - corresponding location name.
     * @param fileName - file name.
     * @param force - flag for forced uploading process.
     * @return returns the value reported by the native uploader.
     */
    public static int startLocationUploader(String userHash, String location, String fileName, boolean force) {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Uploading content: server='%s', location='%s', fileName='%s'",
                        SERVER, location, fileName));

        // Same ordering as the loader: the user id is set first, then the upload is started with
        // the same hash.
        BeaconService.setUserId(userHash);
        return NativeUtils.jniStartLocationUploader(SERVER, userHash, location, fileName, force);
    }

    /**
     * Check status of asynchronous loading.
     * @param id - identifier of a loader session.
     * @return status of the loader session.
     */
    public static int checkLocationLoader(int id) {
        return NativeUtils.jniCheckLocationLoader(id);
    }

    /**
     * Check status of asynchronous uploading.
     * @param id - identifier of an uploader session.
     * @return status of the uploader session.
     */
    public static int checkLocationUploader(int id) {
        return NativeUtils.jniCheckLocationUploader(id);
    }

    /**
     * Stop loading process by given identifier.
     * @param id - identifier of a loader session.
     */
    public static void stopLocationLoader(int id) {
        NativeUtils.jniStopLocationLoader(id);
    }

    /**
     * Stop uploading process by given identifier.
     * @param id - identifier of an uploader session.
     */
    public static void stopLocationUploader(int id) {
        NativeUtils.jniStopLocationUploader(id);
    }
}
