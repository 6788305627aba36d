/*
 * Runs HTTP GET and POST requests, and downloads or uploads of location archives, each on its own
 * LoaderTask thread, and tracks the tasks by an integer id in a static map. A caller starts a
 * task, gets the id back, polls its state (0 to 100 for progress, negative for an error), reads
 * its error, file or response, and then calls stopLoader to drop it. clearTasks later joins the
 * stopped threads that have ended. Location tasks are built from these same steps: they start
 * their own sub-requests through the static methods and poll them every 100 ms. Static methods
 * lock on NetworkUtils.class, and each task's fields lock on the task itself.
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

// -------------------------------------------------------------------------------------------------
// Http request functions

public class NetworkUtils
{
    private static final String TAG = "OBTEBEX_SDK.NetworkUtils";
    /**
     * Shared by getRandomString and by the LoaderTask constructor, which draws task ids from it.
     */
    private static Random mRandom = new Random();
    
    // Method for generating of random string chars [0-9A-Za-z]
    private static String getRandomString(int size)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++)
        {
            // Each of the 62 values maps to one character: 0 to 9 become digits, 10 to 35 become
            // 'A' to 'Z' and 36 to 61 become 'a' to 'z'. For example r = 12 gives 'C' and r = 40
            // gives 'e', so the result always has exactly size characters.
            int r = mRandom.nextInt(62);
            if(r < 10) builder.append(String.valueOf(r));
            else if (r < 36) builder.append((char)('A' + (char)(r - 10)));
            else if (r < 62) builder.append((char)('a' + (char)(r - 36)));
        }
        return builder.toString();
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------------
    // NetworkUtils.LoaderTask class
    
    static class LoaderTask extends Thread
    {
        /**
         * Negative values stored in mState when a task fails. A non-OK HTTP status is stored as
         * its own negative (404 becomes -404), and three-digit statuses never reach this -1000 to
         * -1199 range, so callers can tell the two apart.
         */
        public static final int ERROR_CANCELLED        = -1000;
        public static final int ERROR_INVALID_PARAMS   = -1010;
        public static final int ERROR_INVALID_RESPONSE = -1020;
        public static final int ERROR_INVALID_URL      = -1030;
        public static final int ERROR_UNKNOWN_HOST     = -1040;
        public static final int ERROR_UNKNOWN_LOCATION = -1050;
        public static final int ERROR_SOCKET_TIMEOUT   = -1060;
        public static final int ERROR_SSL              = -1070;
        public static final int ERROR_IO               = -1080;
        public static final int ERROR_ACCESS           = -1090;
        public static final int ERROR_OTHER            = -1199;
        
        /**
         * Key under which the task is stored in mTasks. It is also printed in every log line and
         * used in the name of the temporary download file.
         */
        private int    mId           = 0;
        private String mType         = null;
        private String mLoadUrl      = null;
        private String mLocation     = null;
        private String mFileName     = null;
        private String mContentType  = null;
        private byte[] mContentData  = null;
        /**
         * Filled only when a request finishes with a null file name. Otherwise the body goes to
         * disk and this stays null.
         */
        private byte[] mResponse     = null;
        private long   mStartTime    = 0;
        /**
         * Timeouts in milliseconds, copied onto the HttpURLConnection when run opens it. A value
         * of 0 means no limit, as in HttpURLConnection.
         */
        private int    mConnectTimeout = 10000;
        private int    mReadTimeout = 10000;
        /**
         * 0 at start, 1 once connected, 1 to 99 while bytes move, 100 when finished, and a
         * negative value (an ERROR_ code or minus the HTTP status) on failure.
         */
        private int    mState        = 0;
        private String mErrMsg       = "";
        
        private LoaderTask()
        {
            // nextInt(65534) yields 0 to 65533, so ids run from 1 to 65534. They are never 0 or
            // -1, and getLoaderState returns -1 for an unknown id.
            mId         = 1 + mRandom.nextInt(65534);
            // Reference point for getTime, so elapsed time includes the wait before start is
            // called.
            mStartTime  = ObtebexSDK.currentTimeMillis();
        }
        
        public static LoaderTask createGetRequest(String url, String fileName)
        {
            // With a null fileName the body is kept in memory and read through getResponse.
            // Otherwise it is written to that path.
            LoaderTask task = new LoaderTask();
            task.mType      = "GET_REQUEST";
            task.mLoadUrl   = url;
            task.mFileName  = fileName;
            return task;
        }

        public static LoaderTask createPostRequest(String url, String contentType, byte[] contentData, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType      = "POST_REQUEST";
            task.mLoadUrl   = url;
            task.mFileName  = fileName;
            task.mContentType = contentType;
            // The body is copied, so later changes to the caller's array do not affect the upload.
            // A null contentData fails here with NullPointerException.
            task.mContentData = Arrays.copyOf(contentData, contentData.length);
            return task;
        }
        
        public static LoaderTask createLocationDownload(String location, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType      = "LOCATION_DOWNLOAD";
            // The location is either "#" followed by a numeric id or a location name. It is
            // matched against the server's location list in doLocationDownload.
            task.mLocation  = location;
            task.mFileName  = fileName;
            return task;
        }
        
        public static LoaderTask createLocationUpload(String location, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType      = "LOCATION_UPLOAD";
            task.mLocation  = location;
            task.mFileName  = fileName;
            return task;
        }
        
        public synchronized int getLoaderId()
        {
            return mId;
        }
        
        /**
         * Read by other threads while run updates it. The synchronized getters and the
         * synchronized blocks in run share the task's lock, so a reader sees a consistent state
         * and error pair.
         */
        public synchronized int getLoaderState()
        {
            return mState;
        }
        
        public synchronized int getTime()
        {
            // Milliseconds since the task was built, cast to int.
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
        
        public synchronized String getError()
        {
            return mErrMsg;
        }
        
        public synchronized byte[] getResponse()
        {
            // A copy is returned, so a caller cannot change the stored body. The result is null
            // until an in-memory request finishes.
            return mResponse == null ? null : Arrays.copyOf(mResponse, mResponse.length);
        }
        
        public synchronized void setConnectTimeout(int timeout)
        {
            // Takes effect only if it is set before run opens the connection, which is why
            // doLocationUpload calls setReadTimeout before start.
            mConnectTimeout = timeout;
        }
        
        public synchronized void setReadTimeout(int timeout)
        {
            mReadTimeout = timeout;
        }
        
        @Override public void run()
        {
            // Gives the worker thread a Looper. For an unknown type the looper is quit again and
            // the thread ends with state still 0.
            Looper.prepare();
            // GET and POST share one routine, which checks mType again to decide whether to send a
            // body.
            if      (mType.equals("GET_REQUEST"))       doRequestRoutine();
            else if (mType.equals("POST_REQUEST"))      doRequestRoutine();
            else if (mType.equals("LOCATION_DOWNLOAD")) doLocationDownload();
            else if (mType.equals("LOCATION_UPLOAD"))   doLocationUpload();
            else Looper.myLooper().quit();
        }
        
        /**
         * Performs one HTTP exchange and reports its outcome only through mState, mErrMsg and
         * mResponse or the target file. Every exit, including every exception, leaves a final
         * state: 100 on success or a negative code otherwise.
         */
        private void doRequestRoutine()
        {
            // The user hash is masked so it does not end up in the log
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": " +
                     (mLoadUrl == null ? null : mLoadUrl.replaceAll("userHash=[^&]*", "userHash=***")));
            
            try
            {
                HttpURLConnection httpConn = null;
                // Setup happens under the task lock so getters never see a half-set state. The
                // blocking connect below runs outside the lock so getters are not held up by it.
                synchronized(this)
                {
                    // A null or empty URL fails early with ERROR_INVALID_PARAMS, before any
                    // connection is made.
                    if (mLoadUrl == null || mLoadUrl.length() == 0)
                    {
                        mState  = ERROR_INVALID_PARAMS;
                        mErrMsg = "Invalid url";
                        Logger.d(TAG, 1, "LoaderTask #" + mId + ": invalid url");
                        return;
                    }
                    // A malformed URL throws MalformedURLException here and ends as
                    // ERROR_INVALID_URL.
                    URL url = new URL(mLoadUrl);
                    httpConn = (HttpURLConnection)url.openConnection();
                    httpConn.setConnectTimeout(mConnectTimeout);
                    httpConn.setReadTimeout(mReadTimeout);
                    httpConn.setUseCaches(false);
                    if (mType.equals("POST_REQUEST"))
                    {
                        httpConn.setDoOutput(true);
                        httpConn.setDoInput(true);
                        httpConn.setRequestMethod("POST");
                        // Content-Length is set from the buffered body, so the server knows the
                        // full size before the chunked writes below begin.
                        httpConn.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
                        httpConn.setRequestProperty("Content-Type", mContentType);
                        Logger.d(TAG, 4, "Content-Length: " + mContentData.length);
                        Logger.d(TAG, 4, "Content-Type: " + mContentType);
                    }
                    mState = 0;
                    
                    // interrupted() tests and clears this worker thread's own interrupt flag,
                    // which stopLoader sets. Each check point turns it into ERROR_CANCELLED.
                    if (interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                }
                
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connecting...");
                // May block up to mConnectTimeout. A timeout here lands in the
                // SocketTimeoutException handler below.
                httpConn.connect();
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connected");
                
                synchronized(this)
                {
                    // A state of 1 tells pollers the connection is up, before any progress
                    // percentage exists.
                    mState = 1;
                    if (interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        httpConn.disconnect();
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                }
                
                if (mType.equals("POST_REQUEST"))
                {
                    OutputStream os = httpConn.getOutputStream();
                    int totalBytes  = 0;
                    while (totalBytes < mContentData.length)
                    {
                        // The body is written in 16384-byte chunks so progress and cancellation
                        // can be checked between writes. For example a 40000-byte body is sent as
                        // 16384, 16384 and 7232 bytes.
                        int len = Math.min(1024 * 16, mContentData.length - totalBytes);
                        os.write(mContentData, totalBytes, len); os.flush();
                        totalBytes += len;
                        synchronized(this)
                        {
                            // The long arithmetic keeps 100 * totalBytes from overflowing int. The
                            // cap keeps 100 reserved for completion. For the 40000-byte body the
                            // states are 40, 81 and then 99 instead of 100.
                            mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / mContentData.length)));
                            Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes send " + totalBytes + " of " + mContentData.length + " - " + mState + "%");
                            if (interrupted())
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
                    
                    synchronized(this)
                    {
                        // Upload done: 99 marks that the response is pending. Because the download
                        // progress below uses Math.max, it stays at 99 for a POST.
                        mState = 99;
                        if (interrupted())
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            httpConn.disconnect();
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                }
                
                // getResponseCode waits for the server's answer, so it is the call the read
                // timeout applies to after a POST.
                int status = httpConn.getResponseCode();
                if (status != httpConn.HTTP_OK)
                {
                    synchronized(this)
                    {
                        // Stored as a negative number, so a 404 becomes state -404, and the body
                        // of a non-OK response is not read.
                        mState  = -status;
                        mErrMsg = "Request status code: " + status;
                        Logger.d(TAG, 3, "Server returned non-OK status: " + status);
                        Logger.d(TAG, 3, "Response message: " + httpConn.getResponseMessage());
                        httpConn.disconnect();
                        return;
                    }
                }
                
                if (mFileName != null)
                {
                    File file = new File(mFileName);
                    // The path is made absolute first, so getParentFile is not null even for a
                    // bare file name, and mkdirs can create the target folder.
                    file = new File(file.getAbsolutePath());
                    file.getParentFile().mkdirs();
                }
                
                // Returns -1 when the server sends no length. In that case progress stays at its
                // current value until the final 100.
                int contentLength = httpConn.getContentLength();
                InputStream inputStream = httpConn.getInputStream();
                // Data goes to a side file named after the target plus the task id, for example
                // "map.zip.4711.part". The target name is only reached through the rename after a
                // complete read.
                String outputFile = (mFileName == null) ? null : mFileName + "." + mId + ".part";
                OutputStream outputStream = (mFileName == null)
                    ? new ByteArrayOutputStream()
                    : new FileOutputStream(outputFile, false);
                
                int len = 0, totalBytes = 0;
                byte[] buffer = new byte[1024 * 16];
                try
                {
                    // Reads in 16 KB blocks until the end of the stream. Progress and cancellation
                    // are checked after each block.
                    while ((len = inputStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, len);
                        totalBytes += len;
                        synchronized(this)
                        {
                            if (contentLength > 0)
                            {
                                // Same capped percentage as the upload: 50000 of 200000 bytes
                                // gives 25, and the full 200000 gives 99, not 100.
                                mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / contentLength)));
                                Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes received " + totalBytes + " of " + contentLength + " - " + mState + "%");
                            }
                            else
                            {
                                Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes received " + totalBytes + " of unknown" + " - " + mState + "%");
                            }
                            if (interrupted())
                            {
                                mState  = ERROR_CANCELLED;
                                mErrMsg = "Task cancelled";
                                httpConn.disconnect();
                                // A cancelled download removes its partial side file, so no .part
                                // file is left behind.
                                if (outputFile != null) new File(outputFile).delete();
                                Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                                return;
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    // The partial file is deleted before the error is rethrown. The outer handlers
                    // then map the error to an ERROR_ code.
                    if (outputFile != null) new File(outputFile).delete();
                    throw e;
                }
                finally
                {
                    // Closes the file or memory stream on every path, including the cancel return
                    // inside the loop.
                    outputStream.close();
                }
                httpConn.disconnect();
                
                synchronized(this)
                {
                    // A last cancellation check before anything is published, so a task stopped
                    // during the final read never reports 100.
                    if (interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        if (outputFile != null) new File(outputFile).delete();
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                    
                    if (mFileName == null)
                    {
                        // The in-memory body is kept for getResponse, which hands out copies.
                        mResponse = ((ByteArrayOutputStream)outputStream).toByteArray();
                    }
                    else
                    {
                        File f = new File(outputFile);
                        // Moves the finished side file onto the target name. The delete afterwards
                        // clears the side file if it was still there.
                        if (f.exists()) f.renameTo(new File(mFileName));
                        new File(outputFile).delete();
                    }
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                }
            }
            catch (SocketTimeoutException e)
            {
                // The network failures are subclasses of IOException and are caught before it, so
                // each gets its own code. Only other I/O errors fall through to ERROR_IO. Each
                // handler leaves the exception message in mErrMsg.
                synchronized(this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_SOCKET_TIMEOUT);
                    mState  = ERROR_SOCKET_TIMEOUT;
                    mErrMsg = e.getMessage();
                }
            }
            catch (SSLException e)
            {
                synchronized(this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_SSL);
                    mState  = ERROR_SSL;
                    mErrMsg = e.getMessage();
                }
            }
            catch (UnknownHostException e)
            {
                synchronized(this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_UNKNOWN_HOST);
                    mState  = ERROR_UNKNOWN_HOST;
                    mErrMsg = e.getMessage();
                }
            }
            catch (MalformedURLException e)
            {
                synchronized(this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_INVALID_URL);
                    mState  = ERROR_INVALID_URL;
                    mErrMsg = e.getMessage();
                }
            }
            catch (SecurityException e)
            {
                synchronized(this)
                {
                    // SecurityException is unchecked, so it needs its own handler to become
                    // ERROR_ACCESS instead of ERROR_OTHER.
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_ACCESS);
                    mState  = ERROR_ACCESS;
                    mErrMsg = e.getMessage();
                }
            }
            catch (IOException e)
            {
                synchronized(this)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_IO);
                    mState  = ERROR_IO;
                    mErrMsg = e.getMessage();
                }
            }
            catch (Throwable e)
            {
                synchronized(this)
                {
                    // Catch-all for any other failure, such as a NullPointerException, so the task
                    // still ends with a negative state.
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_OTHER);
                    mState  = ERROR_OTHER;
                    mErrMsg = e.getMessage();
                }
            }
        }
        
        /**
         * Looks up the location on the server list, then downloads its archive to mFileName unless
         * the local copy already has the server's version. It runs on the task thread and drives
         * sub-requests through the static API, polling them.
         */
        private void doLocationDownload()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": location=" + mLocation);
            
            // First get location list to identify location Id -----------------------
            
            byte[] mapsData = null;
            try
            {
                // The location list is requested in XML form, with the SDK's server URL and user
                // hash filled in.
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml",
                                           ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                // A null file name keeps the list in memory, so it can be read with
                // getLoaderResponse.
                int    id  = startGetRequest(url, null);
                int    state;
                
                // Polls until the sub-request reaches 100 or goes negative. getLoaderState returns
                // -1 once the id is gone from mTasks, which also ends the loop.
                for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        synchronized(this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            stopLoader(id);
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                    // Thread.sleep clears the interrupt flag when it throws. Calling interrupt()
                    // sets it again, so the next interrupted() check still cancels.
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                
                synchronized(this)
                {
                    if (state != 100)
                    {
                        // The sub-request's failure is passed up as this task's own state and
                        // message. A list fetch that fails with 404 leaves this task at -404.
                        mState  = state;
                        mErrMsg = getLoaderError(id);
                        stopLoader(id);
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    mState = 1;
                }
                
                // The response must be read before stopLoader, because stopLoader removes the id
                // and getLoaderResponse would then return null.
                mapsData = getLoaderResponse(id);
                stopLoader(id);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
            
            // A list that cannot be parsed gives null, which ends the task with
            // ERROR_INVALID_RESPONSE.
            List<Location.Info> infoList = Parser.parseMapsXml(mapsData);
            if (infoList == null)
            {
                synchronized(this)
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
                // A location matches on "#" plus its id or on its name, and the first match in
                // list order wins. For example "#17" picks the entry whose id is 17.
                if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name)) myLocInfo = locInfo;
            }
            
            if (myLocInfo == null)
            {
                synchronized(this)
                {
                    mState  = ERROR_UNKNOWN_LOCATION;
                    mErrMsg = "Location not found";
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": location not found: " + mLocation);
                }
                return;
            }
            
            // Checking the target archive version ---------------------------------
            
            int currentVersion = ObtebexSDK.getArchiveVersion(mFileName);
            // If the local archive's version is above zero and equals the server's version, the
            // task finishes at 100 without downloading anything.
            if (currentVersion > 0 && currentVersion == myLocInfo.version)
            {
                // File is up to date
                synchronized(this)
                {
                    mState = 100;
                }
                return;
            }
            
            // Download the location -----------------------
            
            try
            {
                // The archive is requested by location id and saved straight to mFileName through
                // the sub-request's side-file and rename steps.
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=-1",
                                           ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), myLocInfo.id);
                int id = startGetRequest(url, mFileName);
                int state;
                
                for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    synchronized(this)
                    {
                        if (interrupted())
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            stopLoader(id);
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                        // The sub-request's progress is mirrored but capped at 99, so this task
                        // reaches 100 only after it checks the sub-request's result.
                        mState = Math.min(Math.max(mState, state), 99);
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
        
                synchronized(this)
                {
                    if (state != 100)
                    {
                        mState  = state;
                        mErrMsg = getLoaderError(id);
                        stopLoader(id);
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                }
                // The finished sub-request is removed from mTasks so its id stops answering
                // queries.
                stopLoader(id);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
        }
        
        /**
         * Finds the location as in doLocationDownload, posts mFileName to the server as a
         * multipart upload, and then downloads the server's archive back over mFileName.
         */
        private void doLocationUpload()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": location=" + mLocation);
            
            // First get location list to identify location Id -----------------------
            
            byte[] mapsData = null;
            try
            {
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml",
                                           ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                int    id  = startGetRequest(url, null);
                int    state;
                
                for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        synchronized(this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            stopLoader(id);
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                
                synchronized(this)
                {
                    if (state != 100)
                    {
                        mState  = state;
                        mErrMsg = getLoaderError(id);
                        stopLoader(id);
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    mState = 1;
                }
                
                mapsData = getLoaderResponse(id);
                stopLoader(id);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
            
            List<Location.Info> infoList = Parser.parseMapsXml(mapsData);
            if (infoList == null)
            {
                synchronized(this)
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
                if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name)) myLocInfo = locInfo;
            }
            
            if (myLocInfo == null)
            {
                synchronized(this)
                {
                    mState  = ERROR_UNKNOWN_LOCATION;
                    mErrMsg = "Location not found";
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": location not found: " + mLocation);
                }
                return;
            }
            
            // Upload the location -----------------------
            
            try
            {
                // Making POST request to upload the archive --------------------
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d",
                                           ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), myLocInfo.id);
                
                // Create content type form-data request
                String boundary = getRandomString(16);
                // The body is built fully in memory: an opening boundary, a part header naming the
                // file "map.zip", the raw file bytes and a closing boundary.
                String contentType = "multipart/form-data; boundary=" + boundary;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(String.format(Locale.ENGLISH, "--%s\r\n", boundary).getBytes());
                baos.write(String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"map.zip\"\r\n\r\n").getBytes());
                
                FileInputStream stream = null;
                try
                {
                    // Any failure while reading the local file ends the task with ERROR_IO, and no
                    // request is sent.
                    stream = new FileInputStream(mFileName);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = stream.read(buf, 0, buf.length)) > 0)
                    {
                        baos.write(buf, 0, len);
                    }
                }
                catch (Throwable e)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    synchronized(this)
                    {
                        mState  = ERROR_IO;
                        mErrMsg = e.getMessage();
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + ERROR_IO);
                    }
                    return;
                }
                finally
                {
                    if (stream != null) try { stream.close(); } catch (IOException e) { }
                }
                
                // The body ends with a CRLF and then "--boundary--", which ends the multipart
                // body.
                baos.write(String.format(Locale.ENGLISH, "\r\n--%s--\r\n", boundary).getBytes());
                
                // The POST task is built here rather than through startPostRequest, so its read
                // timeout can be changed before the thread starts.
                LoaderTask task = createPostRequest(url, contentType, baos.toByteArray(), null);
                int id = task.getLoaderId();
                // Uses the same lock as the synchronized static methods, so the map is never
                // changed by two threads at once.
                synchronized(NetworkUtils.class)
                {
                    mTasks.put(new Integer(id), task);
                }
                // No read timeout, so waiting for the server's reply after a large upload cannot
                // end as ERROR_SOCKET_TIMEOUT.
                task.setReadTimeout(0);
                task.start();
                
                int state;
                for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    synchronized(this)
                    {
                        if (interrupted())
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            stopLoader(id);
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                        // Upload progress is mirrored into this task, capped at 99.
                        mState = Math.min(Math.max(mState, state), 99);
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
        
                synchronized(this)
                {
                    if (state != 100)
                    {
                        mState  = state;
                        mErrMsg = getLoaderError(id);
                        stopLoader(id);
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    // Upload accepted. The state drops back to 1 because the re-download below
                    // starts a new progress run, and Math.max keeps it rising from there.
                    mState = 1;
                }
                stopLoader(id);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
            
            // Now we need to download updated archive from server to replace the file
            
            try
            {
                // Downloads the archive back from the server so the local file matches the
                // server's copy after the upload.
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=-1",
                                           ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), myLocInfo.id);
                int id = startGetRequest(url, mFileName);
                int state;
                
                for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    synchronized(this)
                    {
                        if (interrupted())
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            stopLoader(id);
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                        mState = Math.min(Math.max(mState, state), 99);
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                
                synchronized(this)
                {
                    if (state != 100)
                    {
                        mState  = state;
                        mErrMsg = getLoaderError(id);
                        stopLoader(id);
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    // The task reports 100 only here, after both the upload and the re-download
                    // have succeeded.
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                }
                stopLoader(id);
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
            }
        }
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------------
    private static Map<Integer, LoaderTask> mTasks = new TreeMap<Integer, LoaderTask>();
    /**
     * Tasks removed by stopLoader whose threads may still be running. clearTasks joins them once
     * they have ended.
     */
    private static List<LoaderTask> mStoppedTasks = new ArrayList<LoaderTask>();
    
    /**
     * The task is in mTasks before start, so polling with the returned id works at once.
     */
    public synchronized static int startGetRequest(String url, String fileName)
    {
        LoaderTask task = LoaderTask.createGetRequest(url, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    public synchronized static int startPostRequest(String url, String contentType, byte[] contentData, String fileName)
    {
        LoaderTask task = LoaderTask.createPostRequest(url, contentType, contentData, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    public synchronized static int startPostMultipartRequest(String url, Map<String,String> params, String fileName)
    {
        // Each parameter becomes one form-data part. For example {a=1} with boundary X gives
        // "--X", a Content-Disposition line naming "a", a blank line, "1", and then "--X--", each
        // ending in CRLF.
        String boundary = getRandomString(16);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String,String> entry : params.entrySet())
        {
            String key = entry.getKey(), value = entry.getValue();
            builder.append(String.format(Locale.ENGLISH,
                "--%s\r\n" +
                "Content-Disposition: form-data; name=\"%s\"\r\n" +
                "\r\n" + "%s\r\n",
                boundary, key, value));
        }
        builder.append(String.format(Locale.ENGLISH, "--%s--\r\n", boundary));
        String content = builder.toString();
        // The text is turned into bytes with the platform default charset, and the result is sent
        // through the normal POST path.
        LoaderTask task = LoaderTask.createPostRequest(url, "multipart/form-data; boundary=" + boundary, content.getBytes(), fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    public synchronized static int startLocationDownload(String location, String fileName)
    {
        LoaderTask task = LoaderTask.createLocationDownload(location, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    public synchronized static int startLocationDownload(int locationId, String fileName)
    {
        // A numeric id is written as "#" plus the id, which is the form doLocationDownload matches
        // against the location list.
        return startLocationDownload("#" + locationId, fileName);
    }
    
    public synchronized static int startLocationUpload(String location, String fileName)
    {
        LoaderTask task = LoaderTask.createLocationUpload(location, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    public synchronized static int startLocationUpload(int locationId, String fileName)
    {
        // Same "#" plus id form as startLocationDownload(int, String).
        return startLocationUpload("#" + locationId, fileName);
    }
    
    public synchronized static int getLoaderState(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // Returns -1 for an id that was never started or has already been stopped.
        return (task != null) ? task.getLoaderState() : -1;
    }

    public synchronized static String getLoaderError(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return (task == null) ? null : task.getError();
    }

    public synchronized static String getLoaderFile(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return (task == null) ? null : task.getFile();
    }

    public synchronized static byte[] getLoaderResponse(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // Only useful for requests started with a null file name. It returns a copy of the body,
        // or null before completion or after stopLoader.
        return (task == null) ? null : task.getResponse();
    }

    public synchronized static int getLoaderTime(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // -1 for an unknown or stopped id, and otherwise the milliseconds since the task was
        // built.
        return (task == null) ? -1 : task.getTime();
    }
    
    public synchronized static void stopLoader(int id)
    {
        // Interrupts the thread so its next check point ends it with ERROR_CANCELLED. The id is
        // removed at once, so later queries with it return -1 or null. The thread object is kept
        // in mStoppedTasks until clearTasks finds it has ended.
        LoaderTask task = mTasks.get(new Integer(id));
        if (task != null)
        {
            Logger.d(TAG, 3, "LoaderTask #" + id + ": stopped");
            task.interrupt();
            mTasks.remove(new Integer(id));
            mStoppedTasks.add(task);
        }
    }
    
    public synchronized static void clearTasks()
    {
        // Only threads that have ended are joined and removed. Tasks still running stay in the
        // list for a later call.
        for(int i = 0; i < mStoppedTasks.size(); i++)
        {
            LoaderTask task = mStoppedTasks.get(i);
            if (task.isAlive() == false)
            {
                Logger.d(TAG, 3, "LoaderTask #" + task.getLoaderId() + ": joined");
                try
                {
                    task.join(1000);
                    // The index steps back after each removal, so the element that moves into slot
                    // i is not skipped.
                    mStoppedTasks.remove(i--);
                }
                catch (Throwable e)
                {
                }
            }
        }
    }
}
