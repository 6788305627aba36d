/*
 * Runs HTTP GET and POST transfers, plus location archive download and upload flows, each on its
 * own background thread. Callers refer to each transfer by a small integer loader ID. Each start
 * method builds a LoaderTask, registers it in the static mTasks map under its ID and starts it;
 * callers then poll getLoaderState, getLoaderError, getLoaderResponse or getLoaderFile with that
 * ID. A task reports progress as 0 to 100 and failure as a negative code, guarded by its own
 * monitor, while the static methods share the class monitor. The location flows are built from
 * nested GET and POST loaders that are polled the same way. stopLoader interrupts a task and moves
 * it to mStoppedTasks, and clearTasks empties that list of finished threads.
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

/*
 * Class providing network services for Obtebex SDK
 */
public class NetworkUtils
{
    // LOG KEY:
    private static final String TAG = "OBTEBEX_SDK.NetworkUtils";

    // Random generator
    private static Random mRandom = new Random();

    /**
     * Builds a string of n characters, each drawn uniformly from ASCII digits, uppercase letters
     * and lowercase letters, and is used as a multipart boundary. For n of zero or less it returns
     * an empty string.
     */
    private static String getRandomString(int n)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ++i)
        {
            // nextInt(62) yields 0 to 61. Values 0-9 append that digit, 10-35 map to 'A'-'Z' (12
            // gives 'C'), and 36-61 map to 'a'-'z' (40 gives 'e'). The last branch therefore
            // always matches.
            int r = mRandom.nextInt(62);
            if (r <  10) sb.append(String.valueOf(r));                  else
            if (r <  36) sb.append((char)('A' + (char)(r - 10)));       else
            if (r <  62) sb.append((char)('a' + (char)(r - 36)));
        }
        return sb.toString();
    }

    /**
     * Worker thread for one transfer. A factory method fixes the type and parameters, the owner
     * may adjust timeouts and then starts it, and run dispatches on mType. The work methods
     * publish progress through mState, mErrMsg and mResponse under this object's monitor, so the
     * synchronized getters called from other threads see consistent values.
     */
    static class LoaderTask extends Thread
    {
        /**
         * Error codes stored in mState. They lie at -1000 and below, well apart from progress 0 to
         * 100 and from negated HTTP status codes such as -404.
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
        
        // Loader ID
        private int mId = 0;
        
        // Loader parameters
        private String mType = null, mLoadUrl = null, mLocation = null, mFileName = null;
        private String mContentType   = null;
        /**
         * Request body for POST tasks, a private copy taken at creation.
         */
        private byte[] mContentData   = null;
        /**
         * Body collected when no file name is given; it stays null for file downloads and until
         * the request succeeds.
         */
        private byte[] mResponse      = null;
        
        // Start time and timeouts
        private long   mStartTime = 0;
        /**
         * Timeouts in milliseconds passed to HttpURLConnection; zero means wait without limit,
         * which the upload step uses for its read timeout.
         */
        private int    mConnectTimeout = 10000;
        private int    mReadTimeout    = 10000;
        
        // Working variables
        private int    mState  = 0;
        /**
         * Text of the last failure; it becomes null when copied from an exception that has no
         * message.
         */
        private String mErrMsg = "";
        
        /*
         * Constructor
         */
        private LoaderTask()
        {
            // IDs range from 1 to 65534, so zero never names a task; a task whose ID matches one
            // already registered replaces that entry when put into mTasks.
            mId         = NetworkUtils.mRandom.nextInt(0xFFFE) + 1;
            mStartTime  = ObtebexSDK.currentTimeMillis();
        }
        
        /*
         * Creating GET request
         */
        public static LoaderTask createGetRequest(String url, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType      = "GET_REQUEST";
            task.mLoadUrl   = url;
            task.mFileName  = fileName;
            return task;
        }
        
        /*
         * Creating POST request
         */
        public static LoaderTask createPostRequest(String url, String contentType, byte[] contentData, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType        = "POST_REQUEST";
            task.mLoadUrl     = url;
            task.mFileName    = fileName;
            task.mContentType = contentType;
            // The body is copied so later changes by the caller do not affect the upload;
            // contentData must not be null because its length is read.
            task.mContentData = Arrays.copyOf(contentData, contentData.length);
            return task;
        }
        
        /*
         * Creating location download request
         */
        public static LoaderTask createLocationDownload(String location, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType      = "LOCATION_DOWNLOAD";
            task.mLocation  = location;
            task.mFileName  = fileName;
            return task;
        }
        
        /*
         * Creating location upload request
         */
        public static LoaderTask createLocationUpload(String location, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType      = "LOCATION_UPLOAD";
            task.mLocation  = location;
            task.mFileName  = fileName;
            return task;
        }
        
        /*
         * Getting loader ID
         */
        public synchronized int getLoaderId()
        {
            return mId;
        }
        
        /*
         * Getting the current loader state
         * Positive values indicate loading progress, negative values indicate errors
         */
        public synchronized int getLoaderState()
        {
            return mState;
        }
        
        /*
         * Getting time elapsed since the loader was created
         */
        public synchronized int getTime()
        {
            // Milliseconds since construction, narrowed to int; both readings come from the same
            // SDK clock.
            return (int)(ObtebexSDK.currentTimeMillis() - mStartTime);
        }
        
        /*
         * Getting loader type
         */
        public synchronized String getType()
        {
            return mType;
        }
        
        /*
         * Getting filename corresponding to the loader
         */
        public synchronized String getFile()
        {
            return mFileName;
        }
        
        /*
         * Getting loader error
         */
        public synchronized String getError()
        {
            return mErrMsg;
        }
        
        /*
         * Getting loader response
         */
        public synchronized byte[] getResponse()
        {
            // Returns a copy so callers cannot alter the stored body; null until a GET or POST
            // without a file name finishes.
            return (mResponse == null ? null : Arrays.copyOf(mResponse, mResponse.length));
        }
        
        /*
         * Setting connection timeout
         */
        public synchronized void setConnectTimeout(int timeout)
        {
            // Takes effect only if called before run reaches connection setup, where the value is
            // read under the same monitor.
            mConnectTimeout = timeout;
        }
        
        /*
         * Setting read timeout
         */
        public synchronized void setReadTimeout(int timeout)
        {
            mReadTimeout = timeout;
        }
        
        @Override
        public void run()
        {
            // Preparing internal handler for receiving messages
            Looper.prepare();
            
            // Looper.prepare runs once on this thread before dispatch. The factories only produce
            // the four listed types, and any other type just quits the looper, leaving mState at
            // 0.
            if      (mType.equals("GET_REQUEST"))       { doRequestRoutine();   }
            else if (mType.equals("POST_REQUEST"))      { doRequestRoutine();   }
            else if (mType.equals("LOCATION_DOWNLOAD")) { doLocationDownload(); }
            else if (mType.equals("LOCATION_UPLOAD"))   { doLocationUpload();   }
            else                                        { Looper.myLooper().quit(); }
        }
        
        /*
         * Processing GET and POST requests
         */
        private void doRequestRoutine()
        {
            // Progress runs 0 after setup, 1 after connect, up to 99 while sending a POST body or
            // receiving the response, and 100 once the result is stored. Each stage ends with an
            // interrupted() check, so stopLoader takes effect at the next stage or chunk;
            // interrupted() clears the flag, and every check that sees it returns at once.
            Logger.d(TAG, 2, "LoaderTask #" + mId + ": started: " + mType + ": " + mLoadUrl);
            // The catch clauses go from specific IOException subclasses to IOException and then
            // Throwable, so each failure maps to the most precise code; Java rejects a subclass
            // catch placed after IOException as unreachable.
            try 
            {
                HttpURLConnection httpConn = null;
                // Setup reads the URL, timeouts and body under the monitor, so setters called from
                // other threads cannot change them midway.
                synchronized (this)
                {
                    // A null or empty URL fails fast with ERROR_INVALID_PARAMS; a non-empty
                    // malformed one throws MalformedURLException from new URL and ends as
                    // ERROR_INVALID_URL.
                    if (mLoadUrl == null || mLoadUrl.length() == 0)
                    {
                        mState = ERROR_INVALID_PARAMS;
                        mErrMsg = "Invalid url";
                        Logger.d(TAG, 1, "LoaderTask #" + mId + ": invalid url");
                        return;
                    }
                    URL url = new URL(mLoadUrl);
                    httpConn = (HttpURLConnection)url.openConnection();
                    httpConn.setConnectTimeout(mConnectTimeout);
                    httpConn.setReadTimeout(mReadTimeout);
                    httpConn.setUseCaches(false);
                    // Output must be enabled before connect for a POST; Content-Length is set from
                    // the copied body size.
                    if (mType.equals("POST_REQUEST"))
                    {
                        httpConn.setDoOutput(true);
                        httpConn.setDoInput(true);
                        httpConn.setRequestMethod("POST");
                        httpConn.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
                        httpConn.setRequestProperty("Content-Type", mContentType);
                        Logger.d(TAG, 3, "Content-Length: " + mContentData.length);
                        Logger.d(TAG, 3, "Content-Type: " + mContentType);
                    }
                    // 0 marks a configured request that is not yet connected.
                    mState = 0;
                    if (interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                }
                
                // Trying to connect to remote host
                Logger.d(TAG, 3, "LoaderTask #" + mId + ": connecting...");
                // connect blocks outside the monitor so getters stay responsive during a slow
                // connection.
                httpConn.connect();
                Logger.d(TAG, 3, "LoaderTask #" + mId + ": connected");
                synchronized (this)
                {
                    // 1 marks a live connection; a stop request made during setup is honoured
                    // here, before any bytes move.
                    mState = 1;
                    if (interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        httpConn.disconnect();
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                }
                
                // The body goes out in 16 KB chunks so progress and cancellation are checked
                // between chunks.
                if (mType.equals("POST_REQUEST"))
                {
                    // Sending POST data to server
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
                            // Send progress stays monotonic and is capped at 99, so 100 only means
                            // done. The long cast keeps 100 * totalBytes from overflowing int for
                            // bodies above about 21 MB. For 20000 of 65536 bytes, 2000000 / 65536
                            // gives 30.
                            mState = Math.max(mState, Math.min(99, (int)(100 * (long)totalBytes / mContentData.length)));
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": bytes send" + " " + totalBytes + " of " + mContentData.length + " - " + mState + "%");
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
                    os.close();
                    
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": totalBytes = " + totalBytes);
                    synchronized (this)
                    {
                        // The whole body has been written; progress stays at 99 while the response
                        // is awaited and read.
                        mState = 99;
                        if (interrupted())
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            httpConn.disconnect();
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                }
                
                // Getting response status code
                int status = httpConn.getResponseCode();
                // Any status other than 200, including other 2xx codes, is a failure; mState
                // becomes the negated status, so 404 gives -404, and no body is read.
                if (status != HttpURLConnection.HTTP_OK)
                {
                    synchronized (this)
                    {
                        mState = -status;
                        mErrMsg = "Request status code: " + status;
                        Logger.d(TAG, 2, "Server returned non-OK status: " + status);
                        Logger.d(TAG, 2, "Response message: " + httpConn.getResponseMessage());
                        httpConn.disconnect();
                        return;
                    }
                }
                
                // Making sure that target directory for saving the file exists
                if (mFileName != null)
                {
                    // Resolving to an absolute path gives a relative name such as "a.zip" a parent
                    // directory, so mkdirs can create the target folders.
                    File file = new File(mFileName);
                    file = new File(file.getAbsolutePath());
                    file.getParentFile().mkdirs();
                }
                
                // getContentLength returns -1 when the server declares no length; progress is then
                // not updated, only logged as unknown.
                int contentLength = httpConn.getContentLength();
                InputStream  inputStream  = httpConn.getInputStream();
                // Data first goes to a per-task part file, so maps/a.zip with ID 4321 writes
                // maps/a.zip.4321.part. The target is untouched until the transfer completes, and
                // tasks with different IDs never share a part file.
                String       outputFile   = (mFileName == null ? null : mFileName + "." + mId + ".part");
                // Without a file name the body is gathered in memory and later exposed through
                // getResponse.
                OutputStream outputStream = (mFileName == null ? new ByteArrayOutputStream()                    :
                                                                 new FileOutputStream(outputFile, false));
                int    len = 0, totalBytes = 0;
                byte[] buffer = new byte[16384];
                boolean complete = false;
                try
                {
                
                // Reads until read returns -1 at end of stream; short reads just continue the
                // loop.
                while ((len = inputStream.read(buffer)) != -1)
                {
                    outputStream.write(buffer, 0, len);
                    totalBytes += len;
                    
                    synchronized (this)
                    {
                        if (contentLength > 0)
                        {
                            // For a GET, mState is 1 here and climbs with the data; for a POST it
                            // is already 99, so the max keeps it there until completion.
                            mState = Math.max(mState, Math.min(99, (int)(100 * (long)totalBytes / contentLength)));
                            Logger.d(TAG, 3, "LoaderTask #" + mId + ": bytes received" + " " + totalBytes + " of " + contentLength + " - " + mState + "%");
                        }
                        else Logger.d(TAG, 3, "LoaderTask #" + mId + ": bytes received" + " " + totalBytes + " of unknown" + " - " + mState + "%");
                        // Cancellation mid-download deletes the part file; the finally block below
                        // still closes both streams.
                        if (interrupted())
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            httpConn.disconnect();
                            if (outputFile != null) new File(outputFile).delete();
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                }
                
                // Marks a full read so the finally block keeps the part file; any exception leaves
                // it false, and the part file is deleted before the exception reaches the outer
                // catch clauses.
                complete = true;
                }
                finally
                {
                    // Both streams close even when reading throws.
                    inputStream.close();
                    outputStream.close();
                    if (!complete && outputFile != null) new File(outputFile).delete();
                }
                httpConn.disconnect();
                synchronized (this)
                {
                    // A stop request that arrives after the last chunk still cancels, and no
                    // response or file is published.
                    if (interrupted())
                    {
                        mState  = ERROR_CANCELLED;
                        mErrMsg = "Task cancelled";
                        if (outputFile != null) new File(outputFile).delete();
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                        return;
                    }
                    // In memory mode the bytes are published here; in file mode the part file is
                    // renamed onto the target name and then deleted in case the rename failed, so
                    // no part file remains.
                    if (mFileName == null) mResponse = ((ByteArrayOutputStream)outputStream).toByteArray();
                    else
                    {
                        File f = new File(outputFile);
                        if (f.exists()) f.renameTo(new File(mFileName));
                        new File(outputFile).delete();
                    }
                    // 100 is set only after the result is in place, so a caller that sees 100 can
                    // read it at once.
                    mState = 100;
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": finished");
                    return;
                }
            }
            catch (SocketTimeoutException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + ERROR_SOCKET_TIMEOUT);
                    mState  = ERROR_SOCKET_TIMEOUT;
                    mErrMsg = e.getMessage();
                }
            }
            catch (SSLException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + ERROR_SSL);
                    mState  = ERROR_SSL;
                    mErrMsg = e.getMessage();
                }
            }
            catch (UnknownHostException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + ERROR_UNKNOWN_HOST);
                    mState  = ERROR_UNKNOWN_HOST;
                    mErrMsg = e.getMessage();
                }
            }
            catch (MalformedURLException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + ERROR_INVALID_URL);
                    mState  = ERROR_INVALID_URL;
                    mErrMsg = e.getMessage();
                }
            }
            catch (SecurityException e)
            {
                synchronized (this)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + ERROR_ACCESS);
                    mState  = ERROR_ACCESS;
                    mErrMsg = e.getMessage();
                }
            }
            catch (IOException e)
            {
                // Catches any I/O failure not matched above, such as a write error on the part
                // file.
                synchronized (this)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + ERROR_IO);
                    mState  = ERROR_IO;
                    mErrMsg = e.getMessage();
                }
            }
            catch (Throwable e)
            {
                // Any other unchecked exception or error ends as ERROR_OTHER.
                synchronized (this)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + ERROR_OTHER);
                    mState  = ERROR_OTHER;
                    mErrMsg = e.getMessage();
                }
            }
        }
        
        /*
         * Process method for LOCATION_DOWNLOAD request
         */
        private void doLocationDownload()
        {
            // Runs four steps, each gated on the one before: fetch the location list through a
            // nested GET loader, parse it, pick the entry matching mLocation, then download that
            // location's archive into mFileName unless the local version already matches. Nested
            // loaders are polled through the static API, and this task takes its own monitor only
            // briefly, never while waiting.
            Logger.d(TAG, 2, "LoaderTask #" + mId + ": started: " + mType + ": location=" + mLocation);
            
            // state and id are reused by the nested loaders of each step; state keeps the last
            // polled value.
            int state = 0, id = 0;
            String url = null;
            
            // Step #1: downloading location list from the server
            byte[] mapsData = null;
            try
            {
                // List request with a null file name, so the response is kept in memory.
                url   = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml", ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                id = NetworkUtils.startGetRequest(url, null);
                // Polls until the nested state leaves 0..99; 100 means success and a negative
                // value means failure. An ID that is no longer registered reads as -1, which also
                // ends the loop as a failure.
                for (state = 0; 0 <= state && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        NetworkUtils.stopLoader(id);
                        synchronized (this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                    // When sleep throws, the interrupt flag is cleared, so interrupt() restores it
                    // and the next interrupted() check cancels.
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                // The error text must be read before stopLoader removes the nested task from
                // mTasks; after removal it would read as null.
                String err = (state != 100 ? NetworkUtils.getLoaderError(id) : null);
                if (state != 100) NetworkUtils.stopLoader(id);
                synchronized (this)
                {
                    if (state != 100)
                    {
                        // The nested failure code, such as -404 or ERROR_SOCKET_TIMEOUT, is passed
                        // through unchanged.
                        mState = state;
                        mErrMsg = err;
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    // 1 marks the list step as done.
                    mState = 1;
                }
                
                // The response is fetched before stopLoader removes the entry; the ended thread
                // moves to mStoppedTasks for clearTasks.
                mapsData = NetworkUtils.getLoaderResponse(id);
                NetworkUtils.stopLoader(id);
            }
            catch (Throwable e) { Logger.d(TAG, 2, Log.getStackTraceString(e)); }
            
            // Step #2: parsing XML response from the server
            List<Location.Info> infoList = Parser.parseMapsXml(mapsData);
            // If step 1 threw, the exception was only logged and mapsData is still null here. A
            // null list from the parser ends the task with ERROR_INVALID_RESPONSE.
            if (infoList == null)
            {
                synchronized (this)
                {
                    mState = ERROR_INVALID_RESPONSE;
                    mErrMsg = "Invalid location list";
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": invalid location list");
                }
                return;
            }
            
            // Step #3: retrieving location info for the current location
            Location.Info myLocInfo = null;
            // Linear scan that stops at the first match. mLocation matches either "#" plus the
            // numeric id ("#42" for id 42) or the exact, case-sensitive name.
            for (int i = 0; i < infoList.size() && myLocInfo == null; ++i)
            {
                Location.Info locInfo = infoList.get(i);
                if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name))
                {
                    myLocInfo = locInfo;
                }
            }
            if (myLocInfo == null)
            {
                synchronized (this)
                {
                    mState = ERROR_UNKNOWN_LOCATION;
                    mErrMsg = "Location not found";
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": location not found: " + mLocation);
                }
                return;
            }
            
            // Step #4: downloading location archive from the server
            int currentVersion = ObtebexSDK.getArchiveVersion(mFileName);
            // A local version of 0 or less never counts as current, so such an archive is always
            // fetched again.
            if (currentVersion > 0 && currentVersion == myLocInfo.version)
            {
                // Local version is already up to date
                synchronized (this)
                {
                    mState = 100;
                    return;
                }
            }
            
            try
            {
                // Same query as the list plus locationId and localVersion=-1. Locale.ENGLISH keeps
                // the %d digits ASCII whatever the device locale.
                url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=-1", ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), myLocInfo.id);
                // The nested GET writes to mFileName through its own part file.
                id = NetworkUtils.startGetRequest(url, mFileName);
                for (state = 0; 0 <= state && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        NetworkUtils.stopLoader(id);
                        synchronized (this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                    synchronized (this)
                    {
                        // Mirrors nested progress into this task without ever lowering it, capped
                        // at 99 so that only the final step sets 100.
                        mState = Math.min(Math.max(mState, state), 99);
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                String err = (state != 100 ? NetworkUtils.getLoaderError(id) : null);
                if (state != 100) NetworkUtils.stopLoader(id);
                synchronized (this)
                {
                    if (state != 100)
                    {
                        mState = state;
                        mErrMsg = err;
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    mState = 100;
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": finished");
                }
                // Removes the finished nested task from mTasks.
                NetworkUtils.stopLoader(id);
            }
            catch (Throwable e) { Logger.d(TAG, 2, Log.getStackTraceString(e)); }
        }
        
        /*
         * Process method for LOCATION_UPLOAD request
         */
        private void doLocationUpload()
        {
            // Repeats the list, parse and match steps of doLocationDownload. It then sends a
            // multipart POST of the file at mFileName to the matched location and downloads that
            // location's archive again into mFileName. mState reaches 100 only when that final
            // download succeeds.
            Logger.d(TAG, 2, "LoaderTask #" + mId + ": started: " + mType + ": location=" + mLocation);
            
            int state = 0, id = 0;
            String url = null;
            
            // Step #1: downloading location list from the server
            byte[] mapsData = null;
            try
            {
                // Same list request as the download flow; here it only serves to find the location
                // id for the upload URL.
                url   = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml", ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                id = NetworkUtils.startGetRequest(url, null);
                for (state = 0; 0 <= state && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        NetworkUtils.stopLoader(id);
                        synchronized (this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                String err = (state != 100 ? NetworkUtils.getLoaderError(id) : null);
                if (state != 100) NetworkUtils.stopLoader(id);
                synchronized (this)
                {
                    if (state != 100)
                    {
                        mState = state;
                        mErrMsg = err;
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    mState = 1;
                }
                
                mapsData = NetworkUtils.getLoaderResponse(id);
                NetworkUtils.stopLoader(id);
            }
            catch (Throwable e) { Logger.d(TAG, 2, Log.getStackTraceString(e)); }
            
            // Step #2: parsing XML response from the server
            List<Location.Info> infoList = Parser.parseMapsXml(mapsData);
            if (infoList == null)
            {
                synchronized (this)
                {
                    mState = ERROR_INVALID_RESPONSE;
                    mErrMsg = "Invalid location list";
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": invalid location list");
                }
                return;
            }
            
            // Step #3: retrieving location info for the current location
            Location.Info myLocInfo = null;
            for (int i = 0; i < infoList.size() && myLocInfo == null; ++i)
            {
                Location.Info locInfo = infoList.get(i);
                if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name))
                {
                    myLocInfo = locInfo;
                }
            }
            if (myLocInfo == null)
            {
                synchronized (this)
                {
                    mState = ERROR_UNKNOWN_LOCATION;
                    mErrMsg = "Location not found";
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": location not found: " + mLocation);
                }
                return;
            }
            
            // Step #4: uploading location archive to the server
            try
            {
                // The upload URL carries the location id but no localVersion.
                url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d", ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), myLocInfo.id);
                // A 16-character random boundary gives 62^16 possibilities, so a match inside the
                // file bytes is unlikely.
                String boundary = getRandomString(16);
                String contentType = "multipart/form-data; boundary=" + boundary;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Body layout: an opening boundary line, one part header naming field "file" with
                // filename map.zip, a blank line, the raw file bytes, then the closing boundary
                // with trailing dashes.
                baos.write(String.format(Locale.ENGLISH, "--%s\r\n", boundary).getBytes());
                baos.write(String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"map.zip\"\r\n\r\n").getBytes());
                FileInputStream is = null;
                try {
                    // If the archive cannot be read, the failure is logged and the upload ends
                    // with ERROR_IO.
                    is = new FileInputStream(mFileName);
                    // The whole file is buffered in memory 1 KB at a time, and the loop ends when
                    // read reports end of file.
                    byte[] buf = new byte[1024];
                    int len;
                    while (( len = is.read(buf, 0, buf.length)) > 0) {
                        baos.write(buf, 0, len);
                    }
                }
                catch (Throwable e)
                {
                    Logger.d(TAG, 2, Log.getStackTraceString(e));
                    synchronized (this)
                    {
                        mState  = ERROR_IO;
                        mErrMsg = e.getMessage();
                    }
                    return;
                }
                finally { if (is != null) is.close(); }
                baos.write(String.format(Locale.ENGLISH, "\r\n--%s--\r\n", boundary).getBytes());
                // Built directly rather than through startPostRequest so the read timeout can be
                // set before start; a zero read timeout waits without limit for the server's reply
                // after a large upload.
                LoaderTask task = LoaderTask.createPostRequest(url, contentType, baos.toByteArray(), null);
                id = task.getLoaderId();
                // Registered under the class monitor, the same lock the static synchronized
                // methods use, so this ID can be polled and stopped like any other loader.
                synchronized (NetworkUtils.class) { NetworkUtils.mTasks.put(new Integer(id), task); }
                task.setReadTimeout(0);
                task.start();
                
                for (state = 0; 0 <= state && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        NetworkUtils.stopLoader(id);
                        synchronized (this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                    synchronized (this)
                    {
                        // Upload progress is mirrored into this task and capped at 99.
                        mState = Math.min(Math.max(mState, state), 99);
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                String err = (state != 100 ? NetworkUtils.getLoaderError(id) : null);
                if (state != 100) NetworkUtils.stopLoader(id);
                synchronized (this)
                {
                    if (state != 100)
                    {
                        mState = state;
                        mErrMsg = err;
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    // Progress drops back to 1 after the upload, and the download loop below
                    // raises it again.
                    mState = 1;
                }
                NetworkUtils.stopLoader(id);
            }
            catch (Throwable e) { Logger.d(TAG, 2, Log.getStackTraceString(e)); }

            try
            {
                // After the upload, the archive is downloaded again with localVersion=-1 into
                // mFileName, replacing the local file with the server's copy.
                url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=-1", ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), myLocInfo.id);
                id = NetworkUtils.startGetRequest(url, mFileName);
                for (state = 0; 0 <= state && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        NetworkUtils.stopLoader(id);
                        synchronized (this)
                        {
                            mState  = ERROR_CANCELLED;
                            mErrMsg = "Task cancelled";
                            Logger.d(TAG, 2, "LoaderTask #" + mId + ": cancelled");
                            return;
                        }
                    }
                    synchronized (this)
                    {
                        mState = Math.min(Math.max(mState, state), 99);
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { interrupt(); }
                }
                String err = (state != 100 ? NetworkUtils.getLoaderError(id) : null);
                if (state != 100) NetworkUtils.stopLoader(id);
                synchronized (this)
                {
                    if (state != 100)
                    {
                        mState = state;
                        mErrMsg = err;
                        Logger.d(TAG, 2, "LoaderTask #" + mId + ": error " + mState + ": " + mErrMsg);
                        return;
                    }
                    mState = 100;
                    Logger.d(TAG, 2, "LoaderTask #" + mId + ": finished");
                }
                NetworkUtils.stopLoader(id);
            }
            catch (Throwable e) { Logger.d(TAG, 2, Log.getStackTraceString(e)); }
        }
    }
    
    /**
     * Registered tasks by ID, both running and finished; entries stay until stopLoader removes
     * them, so a finished task's state and result remain readable.
     */
    private static Map<Integer,LoaderTask> mTasks = new TreeMap<Integer,LoaderTask>();
    /**
     * Tasks removed by stopLoader whose threads may still be running; clearTasks drops those that
     * have ended.
     */
    private static List<LoaderTask>        mStoppedTasks = new ArrayList<LoaderTask>();
    
    /*
     * Method for getting a URL and trying saving its content to the file fileName.
     */
    public synchronized static int startGetRequest(String url, String fileName)
    {
        // Registration and start happen under the class monitor, so the ID is in mTasks before the
        // caller can poll it.
        LoaderTask task = LoaderTask.createGetRequest(url, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /*
     * Method for posting contentData to the specified url of given contentType.
     */
    public synchronized static int startPostRequest(String url, String contentType, byte[] contentData, String fileName)
    {
        LoaderTask task = LoaderTask.createPostRequest(url, contentType, contentData, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /*
     * Upload data from params as a multipart/form-data.
     */
    public synchronized static int startPostMultipartRequest(String url, Map<String,String> params, String fileName)
    {
        // Each entry becomes one text part: a boundary line, Content-Disposition with the key as
        // field name, a blank line, the value and CRLF. Keys and values are inserted unescaped.
        // With an empty map the body is only the closing boundary line.
        String boundary = getRandomString(16);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e: params.entrySet())
        {
            String name = e.getKey();
            String data = e.getValue();
            sb.append(String.format(Locale.ENGLISH, "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary, name, data));
        }
        sb.append(String.format(Locale.ENGLISH, "--%s--\r\n", boundary));
        String content = sb.toString();
        // The body is encoded with the platform default charset through getBytes.
        LoaderTask task = LoaderTask.createPostRequest(url, "multipart/form-data; boundary=" + boundary, content.getBytes(), fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /*
     * Method for downloading using its location.
     */
    public synchronized static int startLocationDownload(String location, String fileName)
    {
        LoaderTask task = LoaderTask.createLocationDownload(location, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /*
     * Method for downloading using its integer identifier.
     */
    public synchronized static int startLocationDownload(int locationId, String fileName)
    {
        // Builds the "#id" form that location matching accepts, so 42 becomes "#42".
        return startLocationDownload("#" + locationId, fileName);
    }
       
    
     /*
     * Method for uploading using its location.
     */
    public synchronized static int startLocationUpload(String location, String fileName)
    {
        LoaderTask task = LoaderTask.createLocationUpload(location, fileName);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /*
     * Method for uploading using its integer identifier.
     */
    public synchronized static int startLocationUpload(int locationId, String fileName)
    {
        // Same "#id" form as the download variant.
        return startLocationUpload("#" + locationId, fileName);
    }
    
    /*
     * Getting the current loader state
     * Positive values indicate loading progress, negative values indicate errors.
     */
    public synchronized static int getLoaderState(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // Returns -1 for an ID not in mTasks, whether never issued or already stopped; the polling
        // loops in this class end on it like any negative state.
        return (task != null ? task.getLoaderState() : -1);
    }
    
    /*
     * Getting loader error for the given id.
     */
    public synchronized static String getLoaderError(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return (task == null ? null : task.getError());
    }
    
    /*
     * Getting filename for the given loader id.
     */
    public synchronized static String getLoaderFile(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return (task == null ? null : task.getFile());
    }
    
    /*
     * Getting loader response for the given loader id.
     */
    public synchronized static byte[] getLoaderResponse(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return (task == null ? null : task.getResponse());
    }
    
    /*
     * Returns waiting time (in ms) for the loader with given loader id.
     */
    public synchronized static int getLoaderTime(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // -1 for an unknown ID.
        return (task == null ? -1 : task.getTime());
    }
    
    /*
     * Stops (or cancels) a loader with given id.
     * If loading is in progress, it will be stopped and the partial file deleted.
     */
    public synchronized static void stopLoader(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        if (task != null)
        {
            Logger.d(TAG, 2, "LoaderTask #" + id + ": stopped");
            // interrupt only sets the flag; the task notices it at its next interrupted() check,
            // or when a pending sleep throws. The entry leaves mTasks at once, so later queries by
            // this ID return the not-found values.
            task.interrupt();
            // Instead of stopping thread we send it to the unused  thread list
            mTasks.remove(new Integer(id));
            mStoppedTasks.add(task);
        }
    }
    
    /*
     * Method clearing stopped tasks that have finished
     */
    public synchronized static void clearTasks()
    {
        // Scans the stopped tasks and removes those whose thread has ended; running ones stay for
        // a later call.
        for (int i = 0; i < mStoppedTasks.size(); i++)
        {
            LoaderTask task = mStoppedTasks.get(i);
            if (!task.isAlive())
            {
                Logger.d(TAG, 2, "LoaderTask #" + task.getLoaderId() + ": joined");
                try  {
                    // join on a thread that is no longer alive returns immediately, and the 1000
                    // ms limit only bounds the wait.
                    task.join(1000);
                    // i-- keeps the index on the element that shifted into the removed slot, so no
                    // task is skipped.
                    mStoppedTasks.remove(i--);
                }
                catch (Throwable e) {}
            }
        }
    }
}
