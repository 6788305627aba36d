/*
 * Runs HTTP GET and POST requests, plus location download and upload jobs, each on its own thread,
 * and tracks them by an integer id in a shared static map. A caller starts a job through one of
 * the static start methods, which builds a LoaderTask, registers it in mTasks and starts it, then
 * polls getLoaderState, getLoaderError and getLoaderResponse with the returned id. Each task
 * reports progress from 0 to 100 in its own state field, or a negative code once it fails.
 * Location jobs are built from nested GET or POST tasks that they start and poll every 100 ms.
 * stopLoader interrupts a task and moves it to a stopped list, and clearTasks later drops the
 * entries whose threads have ended.
 */
package com.obtebex.naviginesdk;

import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

/**
 * The ROUTINES for downloading/uploading locations
 * 
 * @MT_SAFE
 */
public class NetworkUtils
{
    /**
     * This class is actually used as a data structure 
     * which describes particular loading process.
     * Main goal: provide quick access to loading process status
     * 
     * @MT_SAFE
     */
    static class LoaderTask extends Thread
    {
        /**
         * Error codes sit at -1000 and below, so they cannot be confused with progress values from
         * 0 to 100. They also stay clear of negated HTTP statuses, which fall between -100 and
         * -599 (a 404 is stored as -404), and of the -1 that getLoaderState returns for an unknown
         * id.
         */
        public static final int ERROR_CANCELLED = -1000; /** < Request was cancelled */
        public static final int ERROR_INVALID_PARAMS = -1010; /** < Invalid request params */
        public static final int ERROR_INVALID_RESPONSE = -1020; /** < Unexpected server response */
        public static final int ERROR_INVALID_URL = -1030; /** < Invalid URL has been called */
        public static final int ERROR_UNKNOWN_HOST = -1040; /** < Unknown host */
        public static final int ERROR_UNKNOWN_LOCATION = -1050; /** < Specified location not found */
        public static final int ERROR_SOCKET_TIMEOUT = -1060; /** < Connection timeout */
        public static final int ERROR_SSL = -1070; /** < SSL error */
        public static final int ERROR_IO = -1080; /** < I/O error */
        public static final int ERROR_ACCESS = -1090; /** < Out of permissions */
        public static final int ERROR_OTHER = -1199; /** < Other error */
        
        /**
         * Random id from 1 to 65534, used as the key in mTasks and in every log line of this task.
         */
        private int mId;
        /**
         * One of four type strings set by the factory methods; run() dispatches on it and
         * doRequestRoutine checks it again to tell POST from GET.
         */
        private String mType;
        private String mLoadUrl;
        /**
         * Set only for location jobs, either as "#<id>" or as a location name that is matched
         * against the server's list.
         */
        private String mLocation;
        /**
         * Target path for the response body; when null the body is kept in memory and exposed
         * through getResponse.
         */
        private String mFileName;
        private String mContentType;
        /**
         * Request body for POST tasks only, held as a private copy taken by createPostRequest.
         */
        private byte[] mContentData;
        /**
         * Filled only when a GET or POST task with a null file name reaches state 100.
         */
        private byte[] mResponse;
        private long mStartTime;
        /**
         * Both timeouts are in milliseconds, start at 10 s and are applied when the connection is
         * opened; 0 means no limit for HttpURLConnection.
         */
        private int mConnectTimeout;
        private int mReadTimeout;
        /**
         * Progress from 0 to 100, or a negative error code after failure; all access goes through
         * this task's monitor.
         */
        private int mState;
        /**
         * Starts as an empty string; on failure it holds a fixed text, the exception message
         * (which can be null), or a nested task's error.
         */
        private String mErrMsg;
        
        /**
         * Simple constructor which sets initial state
         */
        private LoaderTask()
        {
            // The constructor is private, so instances come only from the four factory methods,
            // each of which sets the type and its own fields after these defaults.
            mId = 0;
            mType = null;
            mLoadUrl = null;
            mLocation = null;
            mFileName = null;
            mContentType = null;
            mContentData = null;
            mResponse = null;
            mConnectTimeout = 10 * 1000;
            mReadTimeout = 10 * 1000;
            mState = 0; 
            mErrMsg = "";
            
            // nextInt(65534) yields 0 to 65533, so adding 1 gives 1 to 65534 and 0 never names a
            // task.
            mId = 1 + mRandom.nextInt(65534);
            // Elapsed time reported by getTime is counted from construction, not from the moment
            // the thread starts.
            mStartTime = ObtebexSDK.currentTimeMillis();
        }
        
        /**
         * Creates structure describing GET request
         * 
         * @param url - server url
         * @param fileName   - file name where GET request response should be written
         * @return LoaderTask structure.
         */
        public static LoaderTask createGetRequest(String url, String fileName)
        {
            // A GET task needs only a URL and an optional file name; the connection itself is made
            // later, in run().
            LoaderTask task = new LoaderTask();
            task.mType = "GET_REQUEST";
            task.mLoadUrl = url;
            task.mFileName = fileName;
            return task;
        }
        
        /**
         * Creates structure describing POST request
         * 
         * @param url         - server url
         * @param contentType - request content type
         * @param contentData - request content
         * @param fileName    - file name where POST request response should be written
         * @return LoaderTask structure.
         */
        public static LoaderTask createPostRequest(String url, String contentType, byte[] contentData, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType = "POST_REQUEST";
            task.mLoadUrl = url;
            task.mFileName = fileName;
            task.mContentType = contentType;
            // Copying the body lets the caller reuse its array after this call without changing
            // the request; a null contentData throws NullPointerException here.
            task.mContentData = Arrays.copyOf(contentData, contentData.length);
            return task;
        }
        
        /**
         * A location task has no URL of its own; run() builds the server URLs from the location
         * name or "#id" when the thread starts.
         */
        public static LoaderTask createLocationDownload(String location)
        {
            LoaderTask task = new LoaderTask();
            task.mType = "LOCATION_DOWNLOAD";
            task.mLocation = location;
            return task;
        }
        
        /**
         * Same shape as createLocationDownload; only the type string differs, which selects
         * doLocationUpload in run().
         */
        public static LoaderTask createLocationUpload(String location)
        {
            LoaderTask task = new LoaderTask();
            task.mType = "LOCATION_UPLOAD";
            task.mLocation = location;
            return task;
        }
        
        /**
         * Returns LoaderTask identifier
         */
        public synchronized int getLoaderId()
        {
            return mId;
        }
        
        /**
         * Returns LoaderTask state: 0...100, or a negative error code
         */
        public synchronized int getLoaderState()
        {
            return mState;
        }
        
        /**
         * Returns LoaderTask time in milliseconds
         */
        public synchronized int getTime()
        {
            // The cast to int wraps after 2^31 ms, roughly 24.8 days.
            return (int)(ObtebexSDK.currentTimeMillis() - mStartTime);
        }
        
        /**
         * Returns LoaderTask type
         */
        public synchronized String getType()
        {
            return mType;
        }
        
        /**
         * Returns LoaderTask file name
         */
        public synchronized String getFile()
        {
            return mFileName;
        }
        
        /**
         * Returns LoaderTask error message
         */
        public synchronized String getError()
        {
            return mErrMsg;
        }
        
        /**
         * Returns server response
         */
        public synchronized byte[] getResponse()
        {
            // Returns a copy so callers cannot change the stored bytes; null until an in-memory
            // request finishes successfully.
            return mResponse == null ? null : Arrays.copyOf(mResponse, mResponse.length);
        }
        
        /**
         * Sets connection timeout
         * 
         * @param timeout - connect timeout in milliseconds
         */
        public synchronized void setConnectTimeout(int timeout) {
            // This takes effect only if it is called before the thread opens the connection,
            // because doRequestRoutine reads the field once at that point.
            mConnectTimeout = timeout;
        }
        
        /**
         * Sets read timeout
         * 
         * @param timeout - read timeout in milliseconds
         */
        public synchronized void setReadTimeout(int timeout) {
            // doLocationUpload sets this to 0 before starting its POST, which removes the read
            // limit for the upload.
            mReadTimeout = timeout;
        }
        
        /**
         * Main function - runs in separate thread.
         */
        public void run()
        {
            // Gives the task thread a Looper; only the branch for an unknown type quits it. GET
            // and POST share one routine, which checks mType itself.
            Looper.prepare();
            if (mType.equals("GET_REQUEST")) doRequestRoutine();
            else if (mType.equals("POST_REQUEST")) doRequestRoutine();
            else if (mType.equals("LOCATION_DOWNLOAD")) doLocationDownload();
            else if (mType.equals("LOCATION_UPLOAD")) doLocationUpload();
            else Looper.myLooper().quit();
        }
        
        /**
         * Method running a single HTTP request (GET or POST).
         * LoaderTask fields should be already set before running this function!
         */
        private void doRequestRoutine()
        {
            // Progress moves through 0 while connecting, 1 once connected, up to 99 while a POST
            // body is sent, up to 99 while the response is read, and reaches 100 only after the
            // result is stored.
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": " + mLoadUrl);
            try
            {
                HttpURLConnection httpConn = null;
                
                // Performing connection HERE:
                synchronized (this)
                {
                    // A null or empty URL fails before any connection is attempted.
                    if (mLoadUrl == null || mLoadUrl.length() == 0)
                    {
                        mState  = ERROR_INVALID_PARAMS;
                        mErrMsg = "Invalid url";
                        Logger.d(TAG, 1, "LoaderTask #" + mId + ": invalid url");
                        return;
                    }
                    
                    // A malformed URL throws here and ends up as ERROR_INVALID_URL. openConnection
                    // only prepares the connection; connect() below opens it.
                    URL url           = new URL(mLoadUrl);
                    httpConn          = (HttpURLConnection)url.openConnection();
                    httpConn.setConnectTimeout(mConnectTimeout);
                    httpConn.setReadTimeout(mReadTimeout);
                    httpConn.setUseCaches(false);
                    
                    // Six identification headers, taken from the SDK's static getters, are sent
                    // with every GET and POST.
                    httpConn.setRequestProperty("Obtebex-App-Name",      ObtebexSDK.getPackageName());
                    httpConn.setRequestProperty("Obtebex-App-Version",   ObtebexSDK.getVersionName());
                    httpConn.setRequestProperty("Obtebex-Device-Id",     ObtebexSDK.getDeviceId());
                    httpConn.setRequestProperty("Obtebex-Lib-Version",   ObtebexSDK.getLibraryVersion());
                    httpConn.setRequestProperty("Obtebex-SDK-Version",   ObtebexSDK.getBuildDate());
                    httpConn.setRequestProperty("Obtebex-User-Hash",     ObtebexSDK.getUserHash());
                    
                    // For POST the body length is declared up front from the copied array, and the
                    // content type comes from the caller.
                    if (mType.equals("POST_REQUEST"))
                    {
                        httpConn.setDoOutput(true);
                        httpConn.setDoInput(true);
                        httpConn.setRequestMethod("POST");
                        httpConn.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
                        httpConn.setRequestProperty("Content-Type", mContentType);
                        
                        Logger.d(TAG, 4, "Content-Length: " + mContentData.length);
                        Logger.d(TAG, 4, "Content-Type: " + mContentType);
                    }
                    
                    mState = 0;
                    // interrupted() is Thread's static method: it tests and clears the flag of the
                    // current thread, which inside run() is this task. The interrupt sent by
                    // stopLoader is therefore seen by whichever check comes next.
                    if (this.interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                }
                
                // connect() runs outside the lock so that the synchronized getters are not held up
                // while the network call is waiting.
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connecting...");
                httpConn.connect();
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connected");
                
                // After connecting to URL:
                synchronized (this)
                {
                    // State 1 marks a completed connection; later progress values use Math.max, so
                    // they never drop below it.
                    mState = 1;
                    if (this.interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        httpConn.disconnect();
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                }
                
                // The body is written in chunks of up to 16384 bytes, with a flush after each one,
                // so progress and cancellation can be checked between chunks.
                if (mType.equals("POST_REQUEST"))
                {
                    OutputStream os = httpConn.getOutputStream();
                    int totalBytes = 0;
                    while (totalBytes < mContentData.length)
                    {
                        int len = Math.min(16384, mContentData.length - totalBytes);
                        os.write(mContentData, totalBytes, len);
                        os.flush();
                        totalBytes += len;
                        
                        synchronized (this)
                        {
                            // With a 40000-byte body, the percentages are 40 after 16384 bytes and
                            // 81 after 32768; the third chunk gives 100, which is capped to 99.
                            // The 100L factor keeps the product from overflowing an int for bodies
                            // above about 21 MB.
                            mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / mContentData.length)));
                            Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes send " + totalBytes + " of " + mContentData.length + " - " + mState + "%");
                            
                            if (this.interrupted())
                            {
                                mState  = ERROR_CANCELLED;
                                mErrMsg = "Task cancelled";
                                httpConn.disconnect();
                                Logger.d(TAG, 4, "LoaderTask #" + mId + ": cancelled");
                                return;
                            }
                        }
                    }
                    
                    os.close();
                    Logger.d(TAG, 4, "LoaderTask #" + mId + ": totalBytes = " + totalBytes);
                    
                    // After sending to server
                    synchronized (this)
                    {
                        // 99 means the body has been sent; 100 is reserved for the point where the
                        // response has been received and stored.
                        mState = 99;
                        if (this.interrupted())
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            httpConn.disconnect();
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                }
                
                // getResponseCode waits for the response headers. Any status other than 200,
                // including other 2xx codes, is treated as a failure.
                int status = httpConn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                {
                    synchronized (this)
                    {
                        // The state becomes the negated HTTP status, so a 503 is reported as -503.
                        mState  = -status;
                        mErrMsg = "Request status code: " + status;
                        Logger.d(TAG, 3, "Server returned non-OK status: " + status);
                        Logger.d(TAG, 3, "Response message: " + httpConn.getResponseMessage());
                        httpConn.disconnect();
                        return;
                    }
                }
                
                // The parent directories of the target are created first. Making the path absolute
                // gives a relative name such as "maps.xml" a parent directory to create.
                if (mFileName != null)
                {
                    File file = new File(mFileName);
                    file = new File(file.getAbsolutePath()); // just in case
                    file.getParentFile().mkdirs();
                }
                
                // getContentLength returns -1 when the length is unknown; progress then stays
                // where it was until the final 100.
                int contentLength = httpConn.getContentLength();
                InputStream inputStream = httpConn.getInputStream();
                String outputFile = mFileName == null ? null : (mFileName + "." + mId + ".part");
                OutputStream outputStream = mFileName == null ? new ByteArrayOutputStream()
                                                              : new FileOutputStream(outputFile, false);
                
                int len = 0, totalBytes = 0;
                byte[] buffer = new byte[16384];
                try
                {
                    while ((len = inputStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, len);
                        totalBytes += len;
                        
                        synchronized (this)
                        {
                            if (contentLength > 0)
                            {
                                // With a Content-Length of 50000, reading 16384 bytes gives
                                // 100*16384/50000 = 32. The cap of 99 holds even if the server
                                // sends more than it declared.
                                mState = Math.max(mState, Math.min(99, (int)(100L * (long)totalBytes / (long)contentLength)));
                                Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes received " + totalBytes + " of " + contentLength + " - " + mState + "%");
                            }
                            else
                            {
                                Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes received " + totalBytes + " of unknown - " + mState + "%");
                            }
                            
                            if (this.interrupted())
                            {
                                mState  = ERROR_CANCELLED;
                                mErrMsg = "Task cancelled";
                                httpConn.disconnect();
                                // On cancellation the partial file is deleted and the target file
                                // is left as it was.
                                if (outputFile != null) new File(outputFile).delete();
                                Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                                return;
                            }
                        }
                    }
                }
                finally
                {
                    // The finally block closes both streams on every exit from the loop, including
                    // the cancellation return and exceptions. A failure to close the input is
                    // ignored, while a failure to close the output reaches the IOException
                    // handler.
                    try {inputStream.close();} catch (IOException e) {}
                    outputStream.close();
                }
                
                inputStream.close();
                // The connection is released before the result is stored, so a cancellation at the
                // check below still leaves no open connection.
                httpConn.disconnect();
                
                synchronized (this)
                {
                    if (this.interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        if (outputFile != null) new File(outputFile).delete();
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                    
                    if (mFileName == null)
                    {
                        // For an in-memory request the collected bytes become the response that
                        // getLoaderResponse returns as a copy.
                        mResponse = ((ByteArrayOutputStream)outputStream).toByteArray();
                    }
                    else
                    {
                        File f = new File(outputFile);
                        // After a successful rename the delete finds nothing to remove; if the
                        // rename did not happen, the delete removes the leftover part file.
                        if (f.exists()) f.renameTo(new File(mFileName));
                        new File(outputFile).delete();
                    }
                    outputStream.close();
                    
                    // State 100 is set only after the result is stored, so a caller that sees 100
                    // can read the file or response at once.
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                }
            }
            catch (SocketTimeoutException e)
            {
                // Each handler maps one exception type to an error code. The four IOException
                // subclasses must come before the IOException clause, since Java rejects a
                // subclass catch placed after its superclass.
                synchronized (this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_SOCKET_TIMEOUT);
                    mState = ERROR_SOCKET_TIMEOUT;
                    mErrMsg = e.getMessage();
                }
            }
            catch (SSLException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_SSL);
                    mState = ERROR_SSL;
                    mErrMsg = e.getMessage();
                }
            }
            catch (UnknownHostException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_UNKNOWN_HOST);
                    mState = ERROR_UNKNOWN_HOST;
                    mErrMsg = e.getMessage();
                }
            }
            catch (MalformedURLException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_INVALID_URL);
                    mState = ERROR_INVALID_URL;
                    mErrMsg = e.getMessage();
                }
            }
            catch (SecurityException e)
            {
                // SecurityException is unchecked and is raised when a permission is missing, such
                // as network or file access; it maps to ERROR_ACCESS.
                synchronized (this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_ACCESS);
                    mState = ERROR_ACCESS;
                    mErrMsg = e.getMessage();
                }
            }
            catch (IOException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_IO);
                    mState = ERROR_IO;
                    mErrMsg = e.getMessage();
                }
            }
            catch (Throwable e)
            {
                // Any other failure, including runtime errors, ends as ERROR_OTHER, so the routine
                // finishes with a negative state instead of letting the exception end the thread.
                synchronized (this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_OTHER);
                    mState = ERROR_OTHER;
                    mErrMsg = e.getMessage();
                }
            }
        }
        
        /**
         * Method downloading location.
         * LoaderTask fields should be already set before running this function!
         */
        private void doLocationDownload()
        {
            // The location is resolved to a numeric id, optionally by fetching the server's
            // location list, and the location file is then fetched. The list phase reports 0 to 9
            // and the file phase reports 10 to 99.
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": location=" + mLocation);
            
            // Checking location name - we expect something like "#1" or "location_name".
            int locationId = 0;
            // "#7" gives id 7 and skips the list. A name, or "#0", leaves the id at 0, and so does
            // a number too large for an int, because the parse exception is swallowed; all of
            // these go through the list lookup.
            if (mLocation.matches("#[0-9]+"))
            {
                try {locationId = Integer.parseInt(mLocation.substring(1));} catch (Throwable e) {}
            }
            
            // If we didn't extract locationId properly, let's try to get locations list first:
            if (locationId == 0)
            {
                // The list is saved under a fixed name in the SDK home directory; the upload
                // routine uses the same file.
                String mapsFile = ObtebexSDK.getHomeDir() + "/" + "maps.xml";
                try
                {
                    String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml",
                        ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                    
                    // The nested GET is registered in mTasks like any caller's request, so it can
                    // be polled and stopped by id.
                    int id = startGetRequest(url, mapsFile);
                    int state = 0;
                    // The loop ends once the nested state reaches 100 or turns negative, including
                    // -1 if the nested id is no longer in mTasks.
                    while (state >= 0 && state < 100)
                    {
                        // Cancelling this task also stops the nested request, so it does not keep
                        // running after its parent has quit.
                        if (this.interrupted())
                        {
                            stopLoader(id);
                            synchronized (this)
                            {
                                mState  = ERROR_CANCELLED;
                                mErrMsg = "Task cancelled";
                                Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            }
                            return;
                        }
                        
                        synchronized (this)
                        {
                            // The nested 0 to 100 is scaled into 0 to 9: a nested 50 gives
                            // round(5.0) = 5, and a nested 99 gives round(9.9) = 10, which is
                            // capped to 9.
                            mState = Math.min(9, Math.round(0.1f * state));
                        }
                        
                        // Thread.sleep clears the interrupt flag when it throws. Re-interrupting
                        // restores the flag so the check at the top of the loop still sees the
                        // cancellation.
                        try {Thread.sleep(100);}
                        catch (InterruptedException e) {
                            this.interrupt();
                        }
                        state = NetworkUtils.getLoaderState(id);
                    }
                    
                    // Request finished - either successfully or with error:
                    if (state != 100)
                    {
                        // The error text is read before stopLoader, because stopLoader removes the
                        // id from mTasks and getLoaderError would then return null.
                        String errMsg = getLoaderError(id);
                        stopLoader(id);
                        synchronized (this)
                        {
                            mState  = state;
                            mErrMsg = errMsg;
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        }
                        return;
                    }
                    
                    // Stopping a finished task removes it from mTasks and leaves it on the stopped
                    // list for clearTasks.
                    stopLoader(id);
                }
                catch (Throwable e)
                {
                    // Exceptions in the list phase are only logged; execution then continues and
                    // parses whatever the list file holds.
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                }
                
                // A null result from parsing the list file is treated as an invalid server
                // response.
                List<Location.Info> infoList = Parser.parseMapsXml(ObtebexSDK.readFileData(mapsFile));
                if (infoList == null)
                {
                    synchronized (this)
                    {
                        mState  = ERROR_INVALID_RESPONSE;
                        mErrMsg = "Invalid location list";
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": invalid location list");
                    }
                    return;
                }
                
                Location.Info myLocInfo = null;
                // The first entry whose "#id" or name equals mLocation is taken, and the loop
                // stops as soon as one matches.
                for (int i = 0; i < infoList.size() && myLocInfo == null; ++i)
                {
                    Location.Info locInfo = infoList.get(i);
                    if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name)) myLocInfo = locInfo;
                }
                
                if (myLocInfo == null)
                {
                    synchronized (this)
                    {
                        mState  = ERROR_UNKNOWN_LOCATION;
                        mErrMsg = "Location not found";
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": location not found: " + mLocation);
                    }
                    return;
                }
                
                // Skipping download if map was already downloaded:
                int currentVersion = ObtebexSDK.getLocationVersion(mLocation);
                // If the stored version is positive and equals the version in the list, the task
                // finishes at 100 without downloading. This check runs only on the list path, so a
                // "#id" request always downloads.
                if (currentVersion > 0 && currentVersion == myLocInfo.version)
                {
                    synchronized (this) {mState = 100;}
                    return;
                }
                
                // The id found in the list replaces the 0, so the download below always uses a
                // numeric id.
                locationId = myLocInfo.id;
            }
            
            // Downloading location:
            synchronized (this) {mState = 10;}
            // The download phase starts at 10 so that progress does not go backwards from the list
            // phase.
            try
            {
                int currentVersion = ObtebexSDK.getLocationVersion(mLocation);
                // A stored version of 0 is sent to the server as -1.
                if (currentVersion == 0) {currentVersion = -1;}
                
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=%d",
                    ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(),  locationId, currentVersion);
                
                // The location file is written through a part file and renamed at the end, so an
                // interrupted download leaves any existing location file in place.
                int id = startGetRequest(url, ObtebexSDK._getLocationFile(mLocation));
                int state = 0;
                while (state >= 0 && state < 100)
                {
                    if (this.interrupted())
                    {
                        stopLoader(id);
                        synchronized (this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        }
                        return;
                    }
                    
                    synchronized (this)
                    {
                        // The nested progress maps to 10 to 99: a nested 50 gives 10 + 45 = 55,
                        // and a nested 99 gives 10 + round(89.1) = 99.
                        mState = Math.min(99, 10 + Math.round(0.9f * state));
                    }
                    
                    try {Thread.sleep(100);}
                    catch (InterruptedException e) {
                        this.interrupt();
                    }
                    state = NetworkUtils.getLoaderState(id);
                }
                    
                // Request finished - either successfully or with error:
                if (state != 100)
                {
                    String errMsg = getLoaderError(id);
                    stopLoader(id);
                    synchronized (this)
                    {
                        mState  = state;
                        mErrMsg = errMsg;
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                    }
                    return;
                }
                
                // 100 is set before stopLoader because stopLoader only unregisters the nested
                // task; the file has already been renamed into place by then.
                synchronized (this)
                {
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                }
                
                stopLoader(id);
                return;
            }
            catch (Throwable e)
            {
                // An exception in the download phase is only logged, and mState keeps whatever
                // value it last had.
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
        }
        
        /**
         * The location is resolved to an id in the same way as for a download, but without the
         * version check. The update file, if present, is then posted, and the full location is
         * fetched again. Progress runs 0 to 9 for the list, 10 to 19 for the upload and 20 to 99
         * for the new download.
         */
        private void doLocationUpload()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": location=" + mLocation);
            
            // Checking location name - we expect something like "#1" or "location_name".
            int locationId = 0;
            // Parsed the same way as in doLocationDownload: "#7" gives 7, and anything else, "#0"
            // or an overflowing number leaves 0 and goes through the list.
            if (mLocation.matches("#[0-9]+"))
            {
                try {locationId = Integer.parseInt(mLocation.substring(1));} catch (Throwable e) {}
            }
            
            // If we didn't extract locationId properly, let's try to get locations list first:
            if (locationId == 0)
            {
                // The list phase is the same as in the download routine: it writes the shared
                // maps.xml and reports 0 to 9.
                String mapsFile = ObtebexSDK.getHomeDir() + "/" + "maps.xml";
                try
                {
                    String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml",
                        ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                    
                    int id = startGetRequest(url, mapsFile);
                    int state = 0;
                    while (state >= 0 && state < 100)
                    {
                        if (this.interrupted())
                        {
                            // Cancelling this task stops the nested list request as well.
                            stopLoader(id);
                            synchronized (this)
                            {
                                mState  = ERROR_CANCELLED;
                                mErrMsg = "Task cancelled";
                                Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            }
                            return;
                        }
                        
                        synchronized (this)
                        {
                            // Same scaling as in the download routine: a nested 50 gives 5, capped
                            // at 9.
                            mState = Math.min(9, Math.round(0.1f * state));
                        }
                        
                        try {Thread.sleep(100);}
                        catch (InterruptedException e) {
                            // The flag is restored after sleep clears it, so the next check still
                            // sees the cancellation.
                            this.interrupt();
                        }
                        state = NetworkUtils.getLoaderState(id);
                    }
                    
                    // Request finished - either successfully or with error:
                    if (state != 100)
                    {
                        // The error is read before stopLoader removes the nested task from mTasks.
                        String errMsg = getLoaderError(id);
                        stopLoader(id);
                        synchronized (this)
                        {
                            mState  = state;
                            mErrMsg = errMsg;
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        }
                        return;
                    }
                    
                    stopLoader(id);
                }
                catch (Throwable e)
                {
                    // Exceptions in the list phase are only logged; the list file is still parsed
                    // below.
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                }
                
                // A null parse result ends the task with ERROR_INVALID_RESPONSE.
                List<Location.Info> infoList = Parser.parseMapsXml(ObtebexSDK.readFileData(mapsFile));
                if (infoList == null)
                {
                    synchronized (this)
                    {
                        mState  = ERROR_INVALID_RESPONSE;
                        mErrMsg = "Invalid location list";
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": invalid location list");
                    }
                    return;
                }
                
                Location.Info myLocInfo = null;
                for (int i = 0; i < infoList.size() && myLocInfo == null; ++i)
                {
                    Location.Info locInfo = infoList.get(i);
                    // A location matches by "#id" or by exact name; the first match wins.
                    if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name)) myLocInfo = locInfo;
                }
                
                if (myLocInfo == null)
                {
                    synchronized (this)
                    {
                        mState  = ERROR_UNKNOWN_LOCATION;
                        mErrMsg = "Location not found";
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": location not found: " + mLocation);
                    }
                    return;
                }
                
                // There is no version comparison here, so the upload and the new download always
                // take place once the id is known.
                locationId = myLocInfo.id;
            }
            
            synchronized (this) {this.mState = 10;}
            
            // Uploading location
            try
            {
                // Uploading the update file (if exists)
                String updateFile = ObtebexSDK.getUpdateFile(mLocation);
                // The POST is made only when an update file exists; otherwise the routine goes
                // straight to the new download at 20.
                if (new File(updateFile).exists())
                {
                    String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d",
                        ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), locationId);
                    
                    // Constructing the contentData from the update file
                    String boundary = NetworkUtils.getRandomString(16);
                    // The boundary is 16 random letters and digits, and it is declared in the
                    // Content-Type so the server can split the body.
                    String contentType = "multipart/form-data; boundary=" + boundary;
                    
                    // The body is one form part: an opening boundary line, the part header, a
                    // blank line, the raw file bytes, CRLF, and the closing boundary with a
                    // trailing "--". The part's file name is fixed as "map.zip" whatever the
                    // update file is called.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(String.format(Locale.ENGLISH, "--%s\r\n", boundary).getBytes());
                    baos.write(String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"map.zip\"\r\n\r\n").getBytes());
                    try
                    {
                        FileInputStream stream = new FileInputStream(updateFile);
                        byte[] buf = new byte[1024];
                        // The file is copied in 1024-byte reads; read returns -1 at end of file,
                        // which ends the loop.
                        for (int len = 0; (len = stream.read(buf, 0, buf.length)) > 0; baos.write(buf, 0, len));
                        stream.close();
                    }
                    catch (Throwable e)
                    {
                        // If the update file cannot be read, the task ends with ERROR_IO before
                        // any request is sent.
                        mState  = ERROR_IO;
                        mErrMsg = "Error reading update file";
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error reading update file: " + mLocation);
                        Logger.d(TAG, 3, Log.getStackTraceString(e));
                        return;
                    }
                    baos.write(String.format(Locale.ENGLISH, "\r\n--%s--\r\n", boundary).getBytes());
                    
                    // The task is built and registered here rather than through startPostRequest
                    // so that the read timeout can be changed before the thread starts. It is
                    // registered under the same class lock as the start methods.
                    LoaderTask task = LoaderTask.createPostRequest(url, contentType, baos.toByteArray(), null);
                    int id = task.getLoaderId();
                    synchronized (NetworkUtils.class) {mTasks.put(new Integer(id), task);}
                    // A read timeout of 0 means no limit, so a slow server response to a large
                    // upload does not end as a timeout.
                    task.setReadTimeout(0);
                    task.start();
                    
                    // The task already holds its own copy of the body, so the local buffer is no
                    // longer needed.
                    baos.close();
                    
                    int state = 0;
                    while (state >= 0 && state < 100)
                    {
                        if (this.interrupted())
                        {
                            stopLoader(id);
                            synchronized (this)
                            {
                                mState  = ERROR_CANCELLED;
                                mErrMsg = "Task cancelled";
                                Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            }
                            return;
                        }
                        synchronized (this)
                        {
                            // The upload's progress is scaled into 10 to 19: a nested 50 gives 10
                            // + round(5.0) = 15.
                            mState = Math.min(19, 10 + Math.round(0.1f * state));
                        }
                        
                        try {Thread.sleep(100);}
                        catch (InterruptedException e) {
                            this.interrupt();
                        }
                        state = NetworkUtils.getLoaderState(id);
                    } // while (state >= 0 && state < 100)
                    
                    // Request finished - either successfully or with error:
                    if (state != 100)
                    {
                        String errMsg = getLoaderError(id);
                        stopLoader(id);
                        synchronized (this)
                        {
                            // A failed upload ends the whole task with the nested state and error
                            // text, so the new download does not run.
                            mState  = state;
                            mErrMsg = errMsg;
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        }
                        return;
                    }
                    stopLoader(id);
                    // The update file is deleted only after a successful upload; on failure it is
                    // kept for a later attempt.
                    new File(updateFile).delete();
                }
            }
            catch (Throwable e)
            {
                // An exception during the upload is only logged, and the routine then goes on to
                // the new download.
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
            
            synchronized (this) {this.mState = 20;}
            try
            {
                // localVersion=-1 is always sent here, so the full location is requested whatever
                // version is stored.
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=-1",
                    ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), locationId);
                
                // -- Downloading the location file again
                int id = startGetRequest(url, ObtebexSDK._getLocationFile(mLocation));
                int state = 0;
                while (state >= 0 && state < 100)
                {
                    if (this.interrupted())
                    {
                        stopLoader(id);
                        synchronized (this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        }
                        return;
                    }
                    synchronized (this)
                    {
                        // The nested progress maps to 20 to 99: a nested 50 gives round(20 + 40) =
                        // 60, and a nested 99 gives round(99.2) = 99.
                        mState = Math.min(99, Math.round(20 + state * 0.8f));
                    }
                    
                    try {Thread.sleep(100);}
                    catch (InterruptedException e) {
                        this.interrupt();
                    }
                    state = NetworkUtils.getLoaderState(id);
                }
                
                // Request finished - either successfully or with error:
                if (state != 100)
                {
                    String errMsg = getLoaderError(id);
                    stopLoader(id);
                    synchronized (this)
                    {
                        mState  = state;
                        mErrMsg = errMsg;
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                    }
                    return;
                }
                
                // 100 is set only after the fetched location file has been renamed into place by
                // the nested task.
                synchronized (this)
                {
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                }
                stopLoader(id);
                return;
            }
            catch (Throwable e)
            {
                // An exception in this phase is only logged, and mState keeps its last value.
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
        }
    };
    
    /** The TAG for the logger */
    private static final String TAG = "OBTEBEX_SDK.NetworkUtils";
    
    /**
     * A single Random supplies both task ids and multipart boundaries; java.util.Random can be
     * shared between threads.
     */
    private static Random mRandom = new Random();
    
    /**
     * Each character comes from 62 equally likely values: 0 to 9 become digits, 10 to 35 become
     * 'A' to 'Z', and 36 to 61 become 'a' to 'z'. For example, 10 gives 'A', 35 gives 'Z' and 61
     * gives 'z'.
     */
    private static String getRandomString(int length)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; ++i)
        {
            int r = mRandom.nextInt(62);
            if      (r < 10) builder.append(String.valueOf(r));
            else if (r < 36) builder.append((char)('A' + (char)(r - 10)));
            else if (r < 62) builder.append((char)('a' + (char)(r - 36)));
        }
        return builder.toString();
    }
    
    /** Main map of all loading tasks */
    private static Map<Integer, LoaderTask> mTasks = new TreeMap<Integer, LoaderTask>();
  
    /** Stopped tasks awaiting for join */
    private static List<LoaderTask> mStoppedTasks = new ArrayList<LoaderTask>();
    
    /**
     * Starts GET request to server.
     *
     * @param url - server url
     * @param fileName - file name where request result should be written (pass null if request result is not needed)
     * @return new loader task identifier
     */
    public static synchronized int startGetRequest(String url, String fileName) {
        // The task is registered before its thread starts, so a poll right after this call finds
        // it, at state 0. The class lock is the same one used by every query method.
        LoaderTask task = LoaderTask.createGetRequest(url, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /**
     * Starts POST request to server
     *
     * @param url
     * @param contentType - POST request content type
     * @param contentData - POST request data
     * @param fileName - file name where request result should be written (pass null if request result is not needed)
     * @return new loader task identifier
     */
    public static synchronized int startPostRequest(String url, String contentType, byte[] contentData, String fileName) {
        // The body is copied when the task is created, so the caller's array can change afterwards
        // without affecting the request.
        LoaderTask task = LoaderTask.createPostRequest(url, contentType, contentData, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /**
     * Starts multipart POST request to server
     *
     * @param url
     * @param params - map of request data
     * @param fileName - file name where request result should be written (pass null if request result is not needed)
     * @return new loader task identifier
     */
    public static synchronized int startPostMultipartRequest(String url, Map<String, String> params, String fileName)
    {
        // With params {a=1} and boundary B, the body is "--B\r\nContent-Disposition: form-data;
        // name=\"a\"\r\n\r\n1\r\n--B--\r\n". Keys and values are inserted as given, in the map's
        // iteration order.
        String boundary = getRandomString(16);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.append(String.format(Locale.ENGLISH,
                "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary, key, value));
        }
        builder.append(String.format(Locale.ENGLISH, "--%s--\r\n", boundary));
        String content = builder.toString();
        
        String contentType = "multipart/form-data; boundary=" + boundary;
        
        // getBytes() encodes the text with the platform default charset, and createPostRequest
        // then copies the result.
        LoaderTask task = LoaderTask.createPostRequest(url, contentType, content.getBytes(), fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }

    /**
     * 
     * @param locationId = location id 
     * @return new loader task identifier
     */
    public static synchronized int startLocationDownload(int locationId) {
        // The id is turned into "#id", for example 7 into "#7", which the task parses back and
        // then downloads without fetching the list. The nested call re-enters the class lock,
        // which Java allows.
        return startLocationDownload("#" + locationId);
    }
    
    /**
     * 
     * @param location = location name 
     * @return new loader task identifier
     */
    public static synchronized int startLocationDownload(String location) {
        // Only the registration and start happen under the class lock; the list and file requests
        // run later on the task thread.
        LoaderTask task = LoaderTask.createLocationDownload(location);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /**
     * Same form as the download overload: the id becomes "#id", which skips the list lookup.
     */
    public static synchronized int startLocationUpload(int locationId) {
        return startLocationUpload("#" + locationId);
    }
    
    /**
     * Registers the upload task and starts it; its nested POST and GET tasks appear in mTasks
     * under their own ids while they run.
     */
    public static synchronized int startLocationUpload(String location) {
        LoaderTask task = LoaderTask.createLocationUpload(location);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }

    /**
     * @return request state:<br>
     * value in the range 0 .. 100 means request is not finished yet
     * negative value means request is finished, but there was some error (-1 if there is no such task),
     * value 100 means request is successfully finished.
     */
    public static synchronized int getLoaderState(int id) {
        // -1 stands for an unknown id, including ids already removed by stopLoader, so the state
        // should be read before stopping a task.
        LoaderTask task = mTasks.get(new Integer(id));
        return task != null ? task.getLoaderState() : -1;
    }
    
    /**
     * @return error message (if any) or null.<br>
     * This method should be called only when {@link #getLoaderState} returned negative value.
     */
    public static synchronized String getLoaderError(int id) {
        // Returns the empty string for a task that has not failed, and null once the id is no
        // longer registered.
        LoaderTask task = mTasks.get(new Integer(id));
        return task != null ? task.getError() : null;
    }
    
    /**
     * @return loader filename
     */
    public static synchronized String getLoaderFile(int id) {
        // This is the path requested when the task was created; the file holds the complete body
        // only after the state reaches 100.
        LoaderTask task = mTasks.get(new Integer(id));
        return task != null ? task.getFile() : null;
    }

    /**
     * @return server response in form of byte array or null.<br>
     * This method should be called only when {@link #getLoaderState} returned positive value.
     */
    public static synchronized byte[] getLoaderResponse(int id) {
        // Non-null only for a GET or POST started with a null file name that has reached 100; it
        // returns a fresh copy on each call.
        LoaderTask task = mTasks.get(new Integer(id));
        return task != null ? task.getResponse() : null;
    }
    
    /**
     * Returns request time in milliseconds
     */
    public static synchronized int getLoaderTime(int id) {
        // Like getLoaderState, this returns -1 for an id that is not registered.
        LoaderTask task = mTasks.get(new Integer(id));
        return task != null ? task.getTime() : -1;
    }
    
    /**
     * Cancels the loader task
     */
    public static synchronized void stopLoader(int id) {
        // Stopping a task interrupts it and removes its id at once, so later queries by id return
        // -1 or null. The task sees the interrupt at its next check of the flag and may keep
        // running until then, which is why it is kept on the stopped list.
        LoaderTask task = mTasks.get(new Integer(id));
        if (task != null)
        {
            Logger.d(TAG, 3, "LoaderTask #" + id + ": stopped");
            task.interrupt();
            mTasks.remove(new Integer(id));
            mStoppedTasks.add(task);
        }
    }
    
    /**
     * Process all stopped loader tasks - waiting them to finish
     */
    public static synchronized void clearTasks()
    {
        // Only stopped tasks whose threads have ended are removed; live ones stay on the list for
        // a later call. The join on an ended thread returns at once.
        for (int i = 0; i < mStoppedTasks.size(); ++i)
        {
            LoaderTask task = mStoppedTasks.get(i);
            if (!task.isAlive())
            {
                Logger.d(TAG, 3, "LoaderTask #" + task.getLoaderId() + ": joined");
                try {
                    task.join(1000);
                    // i-- makes up for the shift that remove(i) causes, so the entry that moves
                    // into index i is not skipped.
                    mStoppedTasks.remove(i--);
                }
                catch (Throwable e) {}
            }
        }
    }
}
