package com.obtebex.naviginesdk;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Internal shared object (.so), JNI declarations and debug information.
 */
public class NativeUtils {
    public static final String TAG = "ObtebexSDK.NativeUtils";
    /**
     * Independent of LocationLoader.DEBUG_LEVEL. Level 1 logs errors only, and level 2 also traces
     * file removal, copying and loading.
     */
    public static int DEBUG_LEVEL = 1;       // Debug level (0=quiet, 1=normal, 2=verbose)

    /**
     * Loads library from current JAR archive.
     * @param path - library path (absolute path starting with /; ex: /library.so).
     * @param filesPath - directory where the library is copied before loading.
     */
    public static void loadLibraryFromJar(String path, File filesPath) throws IOException {
        // getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package, not the classpath root. Such paths are rejected before any file is touched.
        if (!path.startsWith("/")) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "The path to be absolute (start with '/').");
            throw new IllegalArgumentException("The path to be absolute (start with '/').");
        }

        // The target name is fixed whatever the resource path is. Every call writes to the same
        // file in filesPath, replacing any previous copy.
        File temp = new File(filesPath, "libnavigate-jni.so");
        // The old copy is removed first so that stale bytes cannot be loaded. The delete result is
        // ignored, and FileOutputStream truncates the file anyway.
        if (temp.exists()) {
            if (DEBUG_LEVEL >= 2)
                Log.d(TAG, "Removing temporary file " + temp.getAbsolutePath());
            temp.delete();
        }

        // Prepare buffer for data copying
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Creating temporary file " + temp.getAbsolutePath());

        // The data is copied in 1024-byte chunks.
        byte[] buffer = new byte[1024];
        int readBytes;

        // Open and check input stream
        InputStream is = NativeUtils.class.getResourceAsStream(path);
        // Checked before the output stream is opened, so a missing resource leaves no new library
        // file behind.
        if (is == null) {
            if (DEBUG_LEVEL >= 1)
                Log.e(TAG, "File " + path + " was not found inside JAR.");
            throw new FileNotFoundException("File " + path + " was not found inside JAR.");
        }

        // Open output stream and copy data between source file in JAR and the temporary file
        OutputStream os;
        try {
            os = new FileOutputStream(temp);
        } catch (IOException e) {
            is.close();
            throw e;
        }
        try {
            // read returns -1 only at end of stream. Short reads are written with their actual
            // count, so no stale buffer bytes reach the file.
            while ((readBytes = is.read(buffer)) != -1)
                os.write(buffer, 0, readBytes);
        } finally {
            // Both streams are closed even if the copy fails. The output is closed first so the
            // file is complete on disk before System.load reads it.
            os.close();
            is.close();
        }

        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Loading library " + temp.getAbsolutePath());
        // System.load needs an absolute path. It runs only after a successful full copy, because
        // any exception above ends the method first.
        System.load(temp.getAbsolutePath());
    }


    /**
     * Does nothing; the loaded library is left in place.
     * @param path - library path.
     * @param filesPath - directory where the library was copied.
     */
    public static void unloadLibrary(String path, File filesPath) {
    }

    /**
     * Initializes Obtebex SDK and declares required data for localization.
     * @param server - obtebex server for sending location information.
     * @param userHash - user hash for accessing resources.
     * @param filesPath - path to local storage.
     */
    public static native void jniInitialize(String server, String userHash, String filesPath);

    /**
     * Loads location from given archive file.
     * @return status of the operation.
     */
    public static native int jniLoadArchive(String archiveFile, String locationFile, String zipBuf, String zipBufSize);

    /**
     * Proceed navigation session for device with properties.
     * @param properties - device properties.
     * @return navigation results are returned in JSON string.
     */
    public static native String jniNavigate(String properties);

    /**
     * Make route through location.
     * @param level - current level.
     * @param X - current x-coordinate.
     * @param Y - current y-coordinate.
     * @param targetLevel - target level.
     * @param targetX - target x-coordinate.
     * @param targetY - target y-coordinate.
     * @return requested path in JSON string.
     */
    public static native String jniMakeRoute(int level, float X, float Y, int targetLevel, float targetX, float targetY);

    /**
     * Saves target information in internal memory.
     * @param level - target level.
     * @param X - target x-coordinate.
     * @param Y - target y-coordinate.
     */
    public static native void jniSetTarget(int level, float X, float Y);

    /** Deletes target position information. */
    public static native void jniCancelTarget();

    /**
     * Starts background loading thread to receive specific file from web server.
     * @param server - obtebex server for sending location information.
     * @param location - location name.
     * @param fileName - url to file.
     * @return result of starting the loader.
     */
    public static native int jniStartUrlLoader(String server, String location, String fileName);

    /**
     * Starts background loading thread to receive specific archive from web server.
     * @param server - obtebex server for sending location information.
     * @param userHash - user hash for accessing resources.
     * @param location - location name.
     * @param archiveFile - name of local archive file.
     * @param force - flag for forced downloading process.
     * @return result of starting the loader.
     */
    public static native int jniStartLocationLoader(String server, String userHash, String location, String archiveFile, boolean force);

    /**
     * Starts background uploading thread to send specific file to web server.
     * @param server - obtebex server for sending location information.
     * @param userHash - user hash for accessing resources.
     * @param location - location name.
     * @param fileName - name of file.
     * @param force - flag for forced upload process.
     * @return result of starting the uploader.
     */
    public static native int jniStartLocationUploader(String server, String userHash, String location, String fileName, boolean force);

    /**
     * Check the status of loading thread.
     * @param id - identifier of a loading session.
     * @return status of the loading session.
     */
    public static native int jniCheckLocationLoader(int id);

    /**
     * Check the status of uploading thread.
     * @param id - identifier of an uploading session.
     * @return status of the uploading session.
     */
    public static native int jniCheckLocationUploader(int id);

    /**
     * Stops loading thread.
     * @param id - identifier of a loading session.
     */
    public static native void jniStopLocationLoader(int id);

    /**
     * Stops uploading thread.
     * @param id - identifier of an uploading session.
     */
    public static native void jniStopLocationUploader(int id);

    /**
     * Extracts file from archive.
     * @param archiveFile - name of archive file.
     * @param fileName - name of file which need to be extracted.
     * @return copy of information which contained in given file from archive.
     */
    public static native byte[] jniZipReadFile(String archiveFile, String fileName);

    /**
     * Adds file to archive.
     * @param archiveFile - name of archive file.
     * @param fileName - name of file which content needs to be added.
     * @param data - content as bytes array.
     * @return status of the operation.
     */
    public static native int jniZipWriteFile(String archiveFile, String fileName, byte[] data);

    /**
     * Computes GPS coordinates for the given point.
     * @return computed coordinates.
     */
    public static native double[] jniGpsCoordinates(float X, float Y, float azimuth, double latitude, double longitude);

    /**
     * Post data to the server directly.
     * @param data - string message in Json format.
     */
    public static native void jniPostMessage(String data);
}
