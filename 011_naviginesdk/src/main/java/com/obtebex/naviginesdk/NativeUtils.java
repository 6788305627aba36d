package com.obtebex.naviginesdk;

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
     * Initialize Obtebex native library
     */
    public static native void jniInitialize();
    
    /**
     * Load navigation package
     */ 
    public static native int jniLoadArchive(String cacheDir, String filePath, String server, String userHash);
    
    /**
     * Cancel loading navigation package
     */ 
    public static native void jniCancelArchive();
    
    /**
     * Perform navigation (argument of String type, return - as String)
     */ 
    public static native String jniNavigate(String locationPoint);

    /**
     * Make route
     */ 
    public static native String jniMakeRoute(int locFrom, float xFrom, float yFrom, int locTo, float xTo, float yTo, String routeOptions);

    /**
     * Add target for route
     */ 
    public static native void jniAddTarget(int location, float x, float y);

    /**
     * Cancel targets
     */ 
    public static native void jniCancelTargets();

    /**
     * Count number (checkpoints) of targets
     */
    public static native int jniCountTargets();

    /**
     * Get targets
     */ 
    public static native String jniGetTargets();

    /**
     * Get archive tag
     */ 
    public static native String jniGetGraphTag();

    /**
     * Set archive tag
     */
    public static native void jniSetGraphTag(String tag);

    /**
     * Make global coordinates
     */ 
    public static native double[] jniGlobalCoordinates(int l, double x, double y);

    /**
     * Make local coordinates
     */ 
    public static native double[] jniLocalCoordinates(int l, double x, double y);

    /**
     * Get current time in milliseconds
     */ 
    public static native int[] jniGetCurrentTimeMillis();   

    /**
     * Get obtebex library version
     */ 
    public static native String jniLibraryVersion();

    /**
     * Get graph description
     */ 
    public static native String jniGetGraphDescription(String file);
    
    /**
     * Get all loaded graph tags
     */
    public static native String[] jniGetGraphTags();
    
    /**
     * Get files inside archive
     */
    public static native String[] jniZipGetFiles(String filePath);
    
    /**
     * Read file contents from archive
     */
    public static native byte[] jniZipReadFile(String filePath, String filePathInArchive);
    
    /**
     * Write file contents into archive
     */
    public static native int jniZipWriteFile(String filePath, String filePathInArchive, byte[] data);
    
    /**
     * Extract a native library from the JAR into a file and load it
     */
    public static void loadLibraryFromJar(String path, File dstFolder) throws IOException
    {
        // Class.getResourceAsStream resolves a name without a leading '/' relative to this class's
        // package, so only absolute resource paths are accepted.
        if (!path.startsWith("/"))
        {
            Logger.d(TAG, 1, "The path to be absolute (start with '/').");
            throw new IllegalArgumentException("The path to be absolute (start with '/').");
        }
        
        // The library is always written under this fixed name, whatever the resource name; any
        // earlier copy is deleted first.
        File dstFile = new File(dstFolder, "libnavigate-jni.so");
        if (dstFile.exists()) dstFile.delete();
    
        byte[] buf = new byte[1024];
        int readBytes;
    
        // Open and check input stream
        InputStream is = NativeUtils.class.getResourceAsStream(path);
        // A null stream means no resource exists at that path.
        if (is == null) {
            Logger.d(TAG, 1, "File " + path + " was not found inside JAR.");
            throw new FileNotFoundException("File " + path + " was not found inside JAR.");
        }
    
        // Open output stream and copy data between source file in JAR and the destination file
        OutputStream os;
        try {
            os = new FileOutputStream(dstFile);
        } catch (IOException e) {
            is.close();
            throw e;
        }
        try {
            // Copies in chunks of up to 1024 bytes; read returns -1 only at end of stream, and
            // only readBytes bytes of buf are valid each pass.
            while ((readBytes = is.read(buf)) != -1) {
                os.write(buf, 0, readBytes);
            }
        } finally {
            // If read/write fails, close streams before throwing an exception
            os.close();
            is.close();
        }
        // Load the extracted library
        System.load(dstFile.getAbsolutePath());
    }
}
