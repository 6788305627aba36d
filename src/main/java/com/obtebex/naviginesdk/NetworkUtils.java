/*
 * Runs HTTP GET and POST transfers on background AsyncTask workers and lets callers track them by
 * a numeric id. A start method builds a LoaderTask, stores it in a shared map under its random id,
 * launches it and returns the id. The caller then polls checkLoader until the state reaches 100 or
 * turns negative. On success it reads the bytes with getLoaderResponse, or the saved file path
 * with getLoaderFile. stopLoader cancels the task and drops it from the map, after which every
 * lookup for that id returns -1 or null.
 */
package com.obtebex.naviginesdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The class provides network access methods:
 * <ul>
 *   <li>Loading content from server</li>
 * </ul>
*/

public class NetworkUtils
{
    // TAG for logging
    private static final String TAG = "OBTEBEX_SDK.NetworkUtils";
    /**
     * Shared generator for loader ids and for getRandomString.
     */
    private static Random mRandom = new Random();

    /**
     * Builds n characters, each picked uniformly from 62 values: r below 10 gives a digit, 10 to
     * 35 gives 'A' to 'Z', and 36 to 61 gives 'a' to 'z'. For example, r=12 gives 'C' and r=40
     * gives 'e'.
     */
    private static String getRandomString(int n)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            int r = mRandom.nextInt(26 + 26 + 10);
            if (r < 10) {
                s.append(String.valueOf(r));
            } else if (r < 26 + 10) {
                s.append((char) ('A' + (char) (r - 10)));
            } else if (r < 26 + 26 + 10) {
                s.append((char) ('a' + (char) (r - 26 - 10)));
            }
        }
        return s.toString();
    }

    /**
     * Closes a stream during cleanup, ignoring null and any IOException so that cleanup paths
     * cannot throw.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /**
     * One transfer whose progress lives in mState, read by other threads through the synchronized
     * getters. States are 0 when set up, 1 when connected, 1 to 99 as a transfer percentage, 100
     * when done, -100 when cancelled, -101 for an empty URL and -102 for any other failure.
     */
    static class LoaderTask extends AsyncTask<Void, Void, Boolean>
    {
        private int      mId            = 0;
        private String   mType          = null;
        private String   mLoadUrl       = null;
        private String   mFileName      = null;
        private String   mContentType   = null;
        private byte[]   mContentData   = null;
        private byte[]   mResponse      = null;
        private long     mStartTime     = 0;
        private int      mConnectTimeout= 10000;
        private int      mReadTimeout   = 10000;
        private int      mState         = 0;
        
        public LoaderTask(String url, String fileName)
        {
            // Gives an id in 1..65534, so it is never 0 or negative.
            mId = mRandom.nextInt(65534) + 1;
            mType = "GET";
            mLoadUrl = url;
            mFileName = fileName;
            mStartTime = ObtebexSDK.currentTimeMillis();
        }

        public LoaderTask(String url, String contentType, byte[] contentData)
        {
            mId = mRandom.nextInt(65534) + 1;
            mType = "POST";
            mLoadUrl = url;
            mContentType = contentType;
            // The copy means later changes to the caller's array do not alter the upload.
            mContentData = Arrays.copyOf(contentData, contentData.length);
            mStartTime = ObtebexSDK.currentTimeMillis();
        }

        public synchronized int getId()
        {
            return mId;
        }

        public synchronized int getState()
        {
            return mState;
        }

        public synchronized int getTime()
        {
            // Milliseconds elapsed since the task was constructed, narrowed to int.
            return (int)(ObtebexSDK.currentTimeMillis() - mStartTime);
        }

        public synchronized String getType()
        {
            return mType;
        }

        public synchronized String getFile()
        {
            return mFileName;
        }

        public synchronized byte[] getResponse()
        {
            // Stays null unless a GET without a file name finished, and callers receive a copy.
            return mResponse == null ? null : Arrays.copyOf(mResponse, mResponse.length);
        }

        public synchronized void setConnectTimeout(int timeout)
        {
            mConnectTimeout = timeout;
        }

        public synchronized void setReadTimeout(int timeout)
        {
            mReadTimeout = timeout;
        }

        /**
         * Checks for cancellation after each stage and chunk, setting -100, releasing the
         * connection and deleting any partial file before returning false. Exceptions end in the
         * catch block below.
         */
        protected Boolean doInBackground(Void... params)
        {
            HttpURLConnection httpConn = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String outputFile = null;
            try {
                // Field reads and the first state change happen under the task lock, so setter
                // calls and getState see consistent values.
                synchronized (this) {
                    if (mLoadUrl == null || mLoadUrl.length() == 0) {
                        mState = -101;
                        return false;
                    }
                
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": started: " + mLoadUrl);
                    URL url = new URL(mLoadUrl);
                    httpConn = (HttpURLConnection)url.openConnection();
                    httpConn.setConnectTimeout(mConnectTimeout);
                    httpConn.setReadTimeout(mReadTimeout);
                    httpConn.setUseCaches(false);
                    
                    // POST headers and output mode must be set before connect(), and
                    // Content-Length comes from the copied body size.
                    if (mType.equals("POST")) {
                        httpConn.setDoOutput(true);
                        httpConn.setDoInput(true);
                        httpConn.setRequestMethod("POST");
                        httpConn.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
                        httpConn.setRequestProperty("Content-Type", mContentType);
                    }
                    
                    mState = 0;
                    if (isCancelled()) {
                        mState = -100;
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                        return false;
                    }
                }
                
                Logger.d(TAG, 2, "LoaderTask #" + mId + ": connecting...");
                httpConn.connect();
                Logger.d(TAG, 2, "LoaderTask #" + mId + ": connected");
                synchronized (this) {
                    // Moves to state 1 once the connection is open, before any progress is
                    // counted.
                    mState = 1;
                    if (isCancelled()) {
                        mState = -100;
                        httpConn.disconnect();
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                        return false;
                    }
                }
                
                if (mType.equals("POST")) {
                    OutputStream os = httpConn.getOutputStream();
                    int totalBytes = 0;
                    
                    // Sends the body in chunks of up to 1024 bytes. Progress is capped at 99 so
                    // that 100 means fully finished, and Math.max keeps it from going down. For a
                    // 2500-byte body the state goes 40, 81, then 99.
                    while (totalBytes < mContentData.length) {
                        final int len = Math.min(1024, mContentData.length - totalBytes);
                        os.write(mContentData, totalBytes, len);
                        totalBytes += len;
                        
                        synchronized (this) {
                            mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / mContentData.length)));
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": bytes send " + totalBytes + " of " + mContentData.length + " - " + mState + "%");
                            if (isCancelled()) {
                                mState = -100;
                                httpConn.disconnect();
                                Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                                return false;
                            }
                        }
                    }
                    
                    os.close();
                    synchronized (this) {
                        mState = 99;
                        if (isCancelled()) {
                            mState = -100;
                            httpConn.disconnect();
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return false;
                        }
                    }
                }

                // Any status other than 200 becomes an IOException, which the catch block turns
                // into -102.
                int status = httpConn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned non-OK status: " + status);
                }
                
                // This is -1 when the server sends no length, in which case the state stays at 1
                // during the download.
                int contentLength = httpConn.getContentLength();
                inputStream = httpConn.getInputStream();
                // Writing to "<name>.<id>.part" keeps the target file untouched until the download
                // completes, and two tasks aimed at the same target use different part files.
                outputFile = (mFileName == null ? null : mFileName + "." + mId + ".part");
                
                outputStream = (mFileName == null ? new ByteArrayOutputStream() : new FileOutputStream(outputFile, false));
                int len = 0, totalBytes = 0;
                byte[] buffer = new byte[16384];
                
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                    totalBytes += len;
                    
                    synchronized (this) {
                        if (contentLength > 0) {
                            // With contentLength 50000 and 16384 bytes read, this gives
                            // 100*16384/50000 = 32.
                            mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / contentLength)));
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": bytes received " + totalBytes + " of " + contentLength + " - " + mState + "%");
                        } else {
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": bytes received " + totalBytes + " of unknown - " + mState + "%");
                        }
                        
                        if (isCancelled()) {
                            mState = -100;
                            closeQuietly(outputStream);
                            closeQuietly(inputStream);
                            httpConn.disconnect();
                            if (outputFile != null) {
                                new File(outputFile).delete();
                            }
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return false;
                        }
                    }
                }
                
                // Both the file and the connection are closed before the rename, so the part file
                // is complete when it is moved.
                outputStream.close();
                httpConn.disconnect();
                synchronized (this) {
                    if (isCancelled()) {
                        mState = -100;
                        if (outputFile != null) {
                            new File(outputFile).delete();
                        }
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                        return false;
                    }
                    
                    // Without a file name the bytes stay in memory for getResponse; otherwise the
                    // part file is renamed onto the target.
                    if (mFileName == null) {
                        mResponse = ((ByteArrayOutputStream)outputStream).toByteArray();
                    } else {
                        File f = new File(outputFile);
                        if (f.exists()) {
                            f.renameTo(new File(mFileName));
                        }
                        // Removes the part file if the rename did not move it away.
                        new File(outputFile).delete();
                    }
                    mState = 100;
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": finished");
                }
                return true;
            } catch (Throwable e) {
                closeQuietly(outputStream);
                closeQuietly(inputStream);
                if (httpConn != null) httpConn.disconnect();
                if (outputFile != null) new File(outputFile).delete();
                Logger.d(TAG, 2, Log.getStackTraceString(e));
                Logger.d(TAG, 2, "LoaderTask #" + mId + ": failed");
                // Only a non-negative state is overwritten, so an earlier -100 is kept rather than
                // replaced by -102.
                if (mState >= 0) mState = -102;
                return false;
            }
        }
    }

    /**
     * Registry of loaders by id. Entries are added by the start methods and removed only in
     * stopLoader, so results stay readable after completion until the loader is stopped.
     */
    private static Map<Integer, LoaderTask> mTasks = new TreeMap<>();

    /**
     * A null fileName keeps the response in memory; otherwise it is written to that path.
     */
    public static int startGetLoader(String url, String fileName)
    {
        LoaderTask task = new LoaderTask(url, fileName);
        final int id = task.getId();
        mTasks.put(new Integer(id), task);
        task.execute();
        return id;
    }
    
    public static int startPostLoader(String url, String contentType, byte[] contentData)
    {
        LoaderTask task = new LoaderTask(url, contentType, contentData);
        final int id = task.getId();
        mTasks.put(new Integer(id), task);
        task.execute();
        return id;
    }

    /**
     * Returns -1 for an id that is not in the map, a value no task state uses.
     */
    public static int checkLoader(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return task != null ? task.getState() : -1;
    }

    /**
     * cancel(true) also interrupts the worker thread, which reaches -100 at its next check.
     * Because the entry is removed here, later polls for this id return -1 rather than -100.
     */
    public static void stopLoader(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        if (task != null) {
            task.cancel(true);
            mTasks.remove(new Integer(id));
        }
    }

    /**
     * Returns the target path given at start, whether or not the download has finished or
     * succeeded.
     */
    public static String getLoaderFile(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return task == null ? null : task.getFile();
    }

    /**
     * Returns null for an unknown id or until an in-memory GET completes.
     */
    public static byte[] getLoaderResponse(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return task == null ? null : task.getResponse();
    }
}
