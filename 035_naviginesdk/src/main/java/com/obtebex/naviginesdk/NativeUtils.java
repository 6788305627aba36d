/*
 * Copies a native library out of a classpath resource into a fixed-named file under a given
 * directory and loads it with System.load, then declares static native methods that the Java
 * runtime binds against that loaded library. loadLibraryFromJar has to complete before any of the
 * native methods is called, since none of them can be bound until the library is in the process.
 * All state is static, so every caller shares the same DEBUG_LEVEL and the same extracted file.
 */
package com.obtebex.naviginesdk;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeUtils
{
    public static final String TAG = "OBTEBEX_SDK.NativeUtils";

    /**
     * Logging threshold checked before each log call: at 1 only the error messages are written, at
     * 2 or more the debug trace of delete, create and load steps is added, and at 0 or below
     * nothing is logged.
     */
    public static int DEBUG_LEVEL = 1;

    /**
     * Загрузка нативной библиотеки из файла, находящегося внутри
     * JAR-файла. Метод создаёт временный файл
     * в директории filesDir, данные для которого берутся из JAR-файла,
     * и загружает библиотеку из него.
     *
     * @param path расположение файла библиотеки
     * @param filesDir каталог для создания временных файлов
     *
     * @throws IllegalArgumentException путь не абсолютный
     * @throws FileNotFoundException файл не найден внутри JAR
     */

    public static void loadLibraryFromJar(String path, File filesDir) throws IOException
    {
        // Class.getResourceAsStream resolves a path with a leading slash from the classpath root;
        // without it the lookup would be relative to this class's package, so such paths are
        // rejected up front.
        if (!path.startsWith("/")) {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, "The path to be absolute (start with '/').");
            throw new IllegalArgumentException("The path to be absolute (start with '/').");
        }
        
        // Фиксированное имя временного файла библиотеки
        String filename = "libnavigate-jni.so";
        
        // The name is fixed, so each call reuses and overwrites the same file in filesDir
        // regardless of which resource path is copied.
        File tmpFile = new File(filesDir, filename);
        if (tmpFile.exists()) {
            if (DEBUG_LEVEL >= 2) Log.d(TAG, "Removing temporary file " + tmpFile.getAbsolutePath());
            tmpFile.delete();
        }

        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Creating temporary file " + tmpFile.getAbsolutePath());
        byte[] buffer = new byte[1024];

        // Чтение данных для файла из JAR
        InputStream is = NativeUtils.class.getResourceAsStream(path);
        // A missing resource yields null, and the check comes before the output stream is opened,
        // so no empty file is created in that case.
        if (is == null) {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, "File " + path + " was not found inside JAR.");
            throw new FileNotFoundException("File " + path + " was not found inside JAR.");
        }

        OutputStream os = new FileOutputStream(tmpFile);
        try {
            int readBytes;
            // read returns -1 at end of stream and only readBytes bytes are written, so a
            // 2500-byte resource is copied as 1024, 1024 and 452 bytes.
            while ((readBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, readBytes);
            }
        } finally {
            // The output is closed before System.load runs, so the library file is complete when
            // it is loaded.
            os.close();
            is.close();
        }

        // Загрузка библиотеки
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading library " + tmpFile.getAbsolutePath());
        // System.load requires an absolute file path, unlike System.loadLibrary, which takes a
        // bare library name.
        System.load(tmpFile.getAbsolutePath());
    }
    
    /**
     * The native declarations below are bound to functions of the library loaded above; calling
     * one without a matching native function in that library raises UnsatisfiedLinkError.
     */
    public static native void jniInitialize(
        String dataPath, String cachePath, String deviceId, String appName, 
        String nativeAppName, int nativeAppVersion);
    public static native int jniLoadArchive(String archivePath, String password, String prefix);
    public static native double[] jniGpsCoordinates(float x, float y, float z, double zeroLat, double zeroLon);
    
    public static native String jniGetGraphTag();
    public static native String[] jniGetGraphTags();
    
    public static native String jniMakeRoute(int fromLocation, float fromX, float fromY,
        int toLocation, float toX, float toY);
    
    public static native void jniAddTarget(int location, float x, float y);    
    public static native void jniPostMessage(String message);
    public static native String[] jniZipGetFiles(String path);
    public static native byte[] jniZipReadFile(String path, String filename);
    public static native int jniZipWriteFile(String path, String filename, byte[] data);    
    public static native int[] jniGetCurrentTimeMillis();
    
    public static native int jniStartUrlLoader(String url, String password);
    public static native int jniStartUrlPoster(String url, String data, String password);
    public static native int jniStartLocationLoader(String serverUrl, String logonKey,
        String secretKey, String password, boolean pin);
    public static native int jniStartLocationUploader(String serverUrl, String logonKey,
        String secretKey, String password, boolean pin);
    
    public static native int jniCheckLoader(int loaderId);
    public static native void jniStopLoader(int loaderId);
    public static native byte[] jniGetLoaderResponse(int loaderId);
    
    public static native void jniNavigateEnablePdr(int level, float x, float y);
    public static native void jniNavigateDisablePdr();
    public static native void jniSetGraphTag(String tag);
    
    public static native void jniCancelTargets();
    public static native int jniGetUploadTime();
    
    public static native String jniNavigate(String input);
}
