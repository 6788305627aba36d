/*
 * Copies a native library from a class-path resource into a given directory, loads it with
 * System.load, and declares the native methods it provides. The library must be loaded before any
 * jni method is called, or the JVM cannot bind those methods. The loader, poster and uploader
 * start methods return an int id, and the stop, check, file, time, state-time and response methods
 * take such an id.
 */
package com.obtebex.naviginesdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * INTERNAL LIBRARY. DO NOT USE IT.
 * Native call wrappers.
 */
public class NativeUtils
{
    public static final String TAG = "ObtebexSDK.NativeUtils";

    //! Loads library from current JAR archive
    /**
     * The file from JAR is copied into the given files directory and then loaded.
     * @param path The path to file inside JAR as an absolute path (beginning with '/'), e.g. /package/File.ext
     * @throws IOException If the file does not exist in JAR archive or a read/write operation fails
     * @throws IllegalArgumentException If the path is not absolute
     */
    public static void loadLibraryFromJar(String path, File filesDir)
           throws IOException
    {
        if (!path.startsWith("/"))
        {
            Logger.d(TAG, 1, "The path to be absolute (start with '/').");
            throw new IllegalArgumentException("The path to be absolute (start with '/').");
        }
        
        // The destination name is fixed and does not depend on path, so every call writes to the
        // same file in filesDir and replaces whatever an earlier call left there.
        File temp = new File(filesDir, "libnavigate-jni.so");

        if (temp.exists())
        {
            Logger.d(TAG, 2, "Removing temporary file " + temp.getAbsolutePath());
            temp.delete();
        }

        Logger.d(TAG, 2, "Creating temporary file " + temp.getAbsolutePath());

        byte[] buffer = new byte[1024];
        int readBytes;

        // With a leading slash, getResourceAsStream resolves path from the class-path root, not
        // from this class's package, which is why the absolute-path check above is required.
        InputStream is = NativeUtils.class.getResourceAsStream(path);
        if (is == null)
        {
            Logger.d(TAG, 1, "File " + path + " was not found inside JAR.");
            throw new FileNotFoundException("File " + path + " was not found inside JAR.");
        }

        // If the output file cannot be opened, the input stream is closed before the exception is
        // rethrown. Once both streams are open, the finally block closes them whether or not the
        // copy fails.
        OutputStream os;
        try
        {
            os = new FileOutputStream(temp);
        }
        catch (IOException e)
        {
            is.close();
            throw e;
        }
        try
        {
            // Copies in chunks of up to 1024 bytes and writes only the readBytes actually
            // returned, stopping when read returns -1. For example, a 2500-byte resource is
            // written as 1024, 1024 and then 452 bytes.
            while ((readBytes = is.read(buffer)) != -1)
                os.write(buffer, 0, readBytes);
        }
        finally
        {
            os.close();
            is.close();
        }

        Logger.d(TAG, 2, "Loading library " + temp.getAbsolutePath());
        // System.load needs an absolute file path, hence getAbsolutePath. A load failure here
        // throws an unchecked UnsatisfiedLinkError, not an IOException.
        System.load(temp.getAbsolutePath());
    }

    public static native void jniInitialize(String homeDir, String userHash, String serverUrl, String deviceId, String deviceModel, String buildVersion, String buildDate, int logLevel);
    public static native int jniLoadArchive(String path, String deviceId, String deviceModel);
    public static native String jniNavigate(String cmd);
    public static native String jniMakeRoute(int fromSubLocation, float fromX, float fromY, int toSubLocation, float toX, float toY, String graphTag);
    public static native void jniAddTarget(int subLocation, float x, float y);
    public static native void jniNavigateEnablePdr(int subLocation, float x, float y);
    public static native void jniNavigateDisablePdr();
    public static native void jniCancelTargets();
    public static native void jniSetGraphTag(String tag);
    public static native String jniGetGraphTag();
    public static native String jniGetGraphDescription(String tag);
    public static native String[] jniGetGraphTags();
    public static native int jniStartUrlLoader(String url, String path);
    public static native void jniStopLoader(int id);
    public static native int jniCheckLoader(int id);
    public static native String jniGetLoaderFile(int id);
    public static native int jniGetLoaderTime(int id);
    public static native int jniGetLoaderStateTime(int id);
    public static native String[] jniZipGetFiles(String zipPath);
    public static native byte[] jniZipReadFile(String zipPath, String fileName);
    public static native int jniZipWriteFile(String zipPath, String fileName, byte[] data);
    public static native int jniStartUrlPoster(String url, String request, String path);
    public static native int jniStartLocationLoader(String url, String hash, String location, String path, boolean forced);
    public static native int jniStartLocationUploader(String url, String hash, String location, String path, boolean forced);
    public static native byte[] jniGetLoaderResponse(int id);
    public static native double[] jniGpsCoordinates(float x, float y, float azimuth, double latitude, double longitude);
    public static native void jniPostMessage(String message);
    public static native int jniGetUploadTime();
    public static native int[] jniGetCurrentTimeMillis();
    
}
