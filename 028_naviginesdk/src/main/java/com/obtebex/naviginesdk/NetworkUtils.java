/*
 * Runs HTTP GET and POST requests and location archive downloads and uploads on background
 * threads. A static table tracks each thread by a random integer id. Callers start work through a
 * static start method, which registers a LoaderTask and returns its id at once. They then poll
 * getLoaderState until it reaches 100 or goes negative, read the error, file or response, and call
 * stopLoader, which moves the task to a stopped list that clearTasks prunes. Location tasks start
 * nested GET or POST tasks, poll them every 100 ms and map their progress into parts of their own
 * 0..100 range. Cancelling works by interrupting the thread, and each task checks for that between
 * its steps.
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
 * @hide
 *
 * Helper functions to perform network requests
 */
public class NetworkUtils
{
    /**
     * @hide
     * Request cancelled
     */
    public static final int ERROR_CANCELLED = -1000;
    
    /**
     * @hide
     * Invalid parameters
     */
    public static final int ERROR_INVALID_PARAMS = -1010;
    
    /**
     * @hide
     * Invalid response (the received data is not what was expected)
     */
    public static final int ERROR_INVALID_RESPONSE = -1020;
    
    /**
     * @hide
     * Malformed URL
     */
    public static final int ERROR_INVALID_URL = -1030;
    
    /**
     * @hide
     * Invalid location archive
     */
    public static final int ERROR_INVALID_ARCHIVE = -1035;
    
    /**
     * @hide
     * Host is unknown
     */
    public static final int ERROR_UNKNOWN_HOST = -1040;
    
    /**
     * @hide
     * Location not found
     */
    public static final int ERROR_UNKNOWN_LOCATION = -1050;
    
    /**
     * @hide
     * Socket timeout
     */
    public static final int ERROR_SOCKET_TIMEOUT = -1060;
    
    /**
     * @hide
     * SSL error
     */
    public static final int ERROR_SSL = -1070;
    
    /**
     * @hide
     * IO error
     */
    public static final int ERROR_IO = -1080;
    
    /**
     * @hide
     * Access denied
     */
    public static final int ERROR_ACCESS = -1090;
    
    /**
     * @hide
     * Other error
     */
    public static final int ERROR_OTHER = -1199;
    
    
    private static final String TAG = "OBTEBEX_SDK.NetworkUtils";
    
    // Random generator (used in some routines)
    private static Random mRandom = new Random();
    
    // Below are submethods / tasks for network loading manager
    
    private static String getRandomString(int size)
    {
        // Builds a string of size characters, each drawn from the 62 symbols 0-9, A-Z and a-z. The
        // multipart code below uses it as a boundary. A size of 0 gives an empty string.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++)
        {
            // x is in 0..61. Values 0-9 append the digit itself, 10-35 append 'A' + (x - 10), and
            // 36-61 append 'a' + (x - 36). For example, x = 12 gives 'C' and x = 37 gives 'b'.
            int x = mRandom.nextInt(62);
            if (x < 10)
                s.append(String.valueOf(x));
            else if (x < 36)
                s.append((char)('A' + (char)(x - 10)));
            else if (x < 62)
                s.append((char)('a' + (char)(x - 36)));
        }
        return s.toString();
    }
    
    /**
     * Each request runs as its own thread. The factory methods fill the fields before start().
     * Afterwards the thread updates state, error and response under its own monitor, and other
     * threads read them only through the synchronized getters.
     */
    static class LoaderTask extends Thread
    {
        private int mId = 0;                                // loader id
        private String mType = null;                        // loader type
        private String mLoadUrl = null;                     // url to load
        private String mLocation = null;                    // location name
        private String mFileName = null;                    // file to save
        private String mContentType = null;                 // content type
        private byte[] mContentData = null;                 // content data
        /**
         * Filled only when mFileName is null and the request ends with state 100.
         */
        private byte[] mResponse = null;                    // response data (if nothing saved to disk)
        private long mStartTime = 0;                        // overall time (since task creation)
        
        /**
         * Both values are in milliseconds and go straight to HttpURLConnection, where 0 means no
         * timeout.
         */
        private int mConnectTimeout = 10000;                // connect timeout
        private int mReadTimeout = 10000;                   // read timeout
        
        /**
         * A negative value is either one of the ERROR_ constants or a negated HTTP status. For
         * example, a 404 reply leaves -404. Location tasks can also pass on the negative state of
         * a nested task unchanged.
         */
        private int mState = 0;                             // loader state (0..100 - loading, negative - fail, 100 - success)
        private String mErrMsg = "";                        // error message (if state < 0)
        
        private LoaderTask()
        {
            // nextInt(999999) yields 0..999998, so ids fall in 1..999999 and are never 0.
            mId = mRandom.nextInt(999999) + 1;
            mStartTime = System.currentTimeMillis();
        }
        
        /**
         * A null fileName makes doRequestRoutine keep the response body in memory, where
         * getResponse can read it.
         */
        public static LoaderTask createGetRequest(String url, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType = "GET_REQUEST";
            task.mLoadUrl = url;
            task.mFileName = fileName;
            return task;
        }
        
        /**
         * The body is copied, so later changes to the caller's array do not reach the request. A
         * null contentData throws at this point, before any task is registered.
         */
        public static LoaderTask createPostRequest(String url, String contentType, byte[] contentData, String fileName)
        {
            LoaderTask task = new LoaderTask();
            task.mType = "POST_REQUEST";
            task.mLoadUrl = url;
            task.mFileName = fileName;
            task.mContentType = contentType;
            task.mContentData = Arrays.copyOf(contentData, contentData.length);
            return task;
        }
        
        /**
         * location is either "#<number>" or a location name. doLocationDownload resolves the name
         * to an id through the server's location list.
         */
        public static LoaderTask createLocationDownload(String location)
        {
            LoaderTask task = new LoaderTask();
            task.mType = "LOCATION_DOWNLOAD";
            task.mLocation = location;
            return task;
        }
        
        public static LoaderTask createLocationUpload(String location)
        {
            LoaderTask task = new LoaderTask();
            task.mType = "LOCATION_UPLOAD";
            task.mLocation = location;
            return task;
        }
        
        synchronized public int getLoaderId()
        {
            return mId;
        }
        
        synchronized public int getLoaderState()
        {
            return mState;
        }
        
        synchronized public int getTime()
        {
            // Gives the milliseconds since the task was created. The int cast covers up to about
            // 24.8 days (2147483647 ms).
            return (int)(System.currentTimeMillis() - mStartTime);
        }
        
        synchronized public String getType()
        {
            return mType;
        }
        
        synchronized public String getFile()
        {
            return mFileName;
        }
        
        synchronized public String getError()
        {
            return mErrMsg;
        }
        
        synchronized public byte[] getResponse()
        {
            // Returns a copy, so callers cannot change the stored bytes. It stays null for
            // file-mode requests and until a memory-mode request succeeds.
            return mResponse == null ? null : Arrays.copyOf(mResponse, mResponse.length);
        }
        
        synchronized public void setConnectTimeout(int connectTimeout)
        {
            // This takes effect only if called before doRequestRoutine opens the connection,
            // because the value is read once there under the same lock.
            mConnectTimeout = connectTimeout;
        }
        
        synchronized public void setReadTimeout(int readTimeout)
        {
            mReadTimeout = readTimeout;
        }
        
        public void run()
        {
            // Looper.prepare gives this thread a Looper. The type string set by the factory method
            // picks the routine. GET and POST share doRequestRoutine, which checks mType again for
            // the POST-only steps.
            Looper.prepare();
            if (mType.equals("GET_REQUEST"))
            {
                doRequestRoutine();
            }
            else if (mType.equals("POST_REQUEST"))
            {
                doRequestRoutine();
            }
            else if (mType.equals("LOCATION_DOWNLOAD"))
            {
                doLocationDownload();
            }
            else if (mType.equals("LOCATION_UPLOAD"))
            {
                doLocationUpload();
            }
            else
            {
                // With an unknown type no work is done and the state stays 0.
                Looper.myLooper().quit();
            }
        }
        
        synchronized private void setErrorState(int errCode, String errMsg)
        {
            // The code and message are written together under the monitor, so a poller never sees
            // a negative state with a stale message.
            mState = errCode;
            mErrMsg = errMsg;
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": " + errMsg);
        }
        
        /**
         * Validates the URL, opens the connection, adds headers, optionally sends the POST body,
         * checks the status and then saves the body to a part file or to memory. interrupted()
         * tests and clears the flag of the running thread, which is this task. Each check
         * therefore consumes a pending stopLoader request, and every true result leads straight to
         * a cancelled return.
         */
        private void doRequestRoutine()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": " + mLoadUrl);
            
            try
            {
                HttpURLConnection httpConn = null;
                // The lock is held while reading the URL and timeouts, which setters on other
                // threads may change.
                synchronized (this)
                {
                    // Parse URL
                    if (mLoadUrl == null || mLoadUrl.length() == 0)
                    {
                        setErrorState(ERROR_INVALID_PARAMS, "Invalid url");
                        return;
                    }
                    
                    // Create HttpURLConnection
                    URL url = new URL(mLoadUrl);
                    // openConnection only builds the connection object; no network traffic happens
                    // yet. A bad URL string throws MalformedURLException from the URL constructor,
                    // which maps to ERROR_INVALID_URL below.
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setConnectTimeout(mConnectTimeout);
                    httpConn.setReadTimeout(mReadTimeout);
                    httpConn.setUseCaches(false);
                }

                // Set custom Obtebex headers
                httpConn.setRequestProperty("Obtebex-App-Name", ObtebexSDK.getPackageName());
                httpConn.setRequestProperty("Obtebex-App-Version", ObtebexSDK.getVersionName());
                httpConn.setRequestProperty("Obtebex-Device-Id", ObtebexSDK.getDeviceId());
                httpConn.setRequestProperty("Obtebex-Lib-Version", ObtebexSDK.getLibraryVersion());
                httpConn.setRequestProperty("Obtebex-SDK-Version", ObtebexSDK.getBuildDate());
                httpConn.setRequestProperty("Obtebex-User-Hash", ObtebexSDK.getUserHash());
                
                synchronized (this)
                {
                    // Additional settings for POST request
                    if (mType.equals("POST_REQUEST"))
                    {
                        // setDoOutput(true) is required before getOutputStream can be used to send
                        // the body.
                        httpConn.setDoOutput(true);
                        httpConn.setDoInput(true);
                        httpConn.setRequestMethod("POST");
                    
                        // Setting content length and content type
                        httpConn.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
                        httpConn.setRequestProperty("Content-Type", mContentType);
                    
                        Logger.d(TAG, 4, "Content-Length: " + mContentData.length);
                        Logger.d(TAG, 4, "Content-Type: " + mContentType);
                    }
                    // State 0 here means the connection is configured but not yet established.
                    mState = 0;
                }
                
                // This cancel check happens before the blocking connect, so a task stopped early
                // never touches the network.
                if (interrupted())
                {
                    setErrorState(ERROR_CANCELLED, "Task cancelled");
                    return;
                }
                
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connecting...");
                // connect blocks for at most the connect timeout. Failures surface as the
                // IOException subtypes handled at the end.
                httpConn.connect();
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connected");
                if (interrupted())
                {
                    httpConn.disconnect();
                    setErrorState(ERROR_CANCELLED, "Task cancelled");
                    return;
                }
                
                // State 1 tells pollers the connection succeeded, even before any upload or
                // download progress.
                synchronized (this) { mState = 1; }
                
                if (mType.equals("POST_REQUEST"))
                {
                    OutputStream os = httpConn.getOutputStream();
                    int totalBytes = 0;
                    // The body is written in 16 KB chunks with a cancel check after each one, so
                    // stopping a large upload takes effect within one chunk.
                    while (totalBytes < mContentData.length)
                    {
                        final int CHUNK = 16 * 1024;    // 16 KB
                        int len = Math.min(CHUNK, mContentData.length - totalBytes);
                        os.write(mContentData, totalBytes, len);
                        os.flush();
                        totalBytes += len;
                        if (interrupted())
                        {
                            httpConn.disconnect();
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                
                        synchronized (this)
                        {
                            // For example, 40000 of 100000 bytes sent gives 40. Capping at 99
                            // reserves 100 for full completion, and max keeps progress from moving
                            // backwards. The 100L avoids int overflow once more than about 21.4 MB
                            // (2147483647 / 100 bytes) have been sent.
                            mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / mContentData.length)));
                            Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes send " + totalBytes + 
                                " of " + mContentData.length + " - " + mState + "%");
                        }
                    }
                    os.close();
                    Logger.d(TAG, 4, "LoaderTask #" + mId + ": totalBytes = " + totalBytes);
                    if (interrupted())
                    {
                        httpConn.disconnect();
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }
                    // 99 means the body is fully sent and the task is waiting for the reply.
                    synchronized (this) { mState = 99; }
                }
                
                // getResponseCode blocks until the reply headers arrive, subject to the read
                // timeout.
                int status = httpConn.getResponseCode();
                // Only 200 counts as success. Any other code, even another 2xx, becomes its
                // negation as the state. For example, 204 becomes -204, which doLocationDownload
                // checks for.
                if (status != HttpURLConnection.HTTP_OK)
                {
                    httpConn.disconnect();
                    setErrorState(-status, "Request status code: " + status);
                    Logger.d(TAG, 3, "Server returned non-OK status: " + status);
                    Logger.d(TAG, 3, "Response message: " + httpConn.getResponseMessage());
                    return;
                }

                if (mFileName != null)
                {
                    // Creating parent directory, if it is absent
                    File file = new File(mFileName);
                    // Making the path absolute gives a bare name such as "x.bin" a parent
                    // directory. Otherwise getParentFile would return null and mkdirs would throw.
                    file = new File(file.getAbsolutePath());
                    file.getParentFile().mkdirs();
                }
                
                // The value is -1 when the server sends no length. In that case the loop below
                // only logs byte counts and leaves the state unchanged.
                int contentLength = httpConn.getContentLength();
                
                InputStream inputStream = httpConn.getInputStream();
                String outputFile = (mFileName == null ? null : mFileName + "." + mId + ".part");
                OutputStream outputStream = (mFileName == null ? new ByteArrayOutputStream() : new FileOutputStream(outputFile, false));
                
                int len = 0;
                int totalBytes = 0;
                byte buffer[] = new byte[16 * 1024];
                try
                {
                    // read returns -1 at end of stream. Any other return value, including a short
                    // read, is written out as is.
                    while ((len = inputStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, len);
                        totalBytes += len;
                        
                        if (interrupted())
                        {
                            httpConn.disconnect();
                            // On cancel, the stream is closed and the partial file is removed
                            // before returning.
                            outputStream.close();
                            if (outputFile != null) new File(outputFile).delete();
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        
                        synchronized (this)
                        {
                            if (contentLength > 0)
                            {
                                // For example, 8192 of 32768 bytes received gives 25. The same 99
                                // cap and the same monotonic rule apply as for the upload.
                                mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / contentLength)));
                                Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes received " + totalBytes + 
                                    " of " + contentLength + " - " + mState + "%");
                            }
                            else
                                Logger.d(TAG, 4, "LoaderTask #" + mId + ": bytes received " + totalBytes + 
                                    " of unknown - " + mState + "%");
                        }
                    }
                }
                finally
                {
                    // Both streams are closed on normal exit and on exceptions. Closing a
                    // ByteArrayOutputStream has no effect, so toByteArray below still returns the
                    // collected bytes.
                    inputStream.close();
                    outputStream.close();
                }
                
                inputStream.close();
                httpConn.disconnect();
                // A cancel that arrives after the whole body was read still discards the
                // downloaded part file.
                if (interrupted())
                {
                    if (outputFile != null) new File(outputFile).delete();
                    setErrorState(ERROR_CANCELLED, "Task cancelled");
                    return;
                }
                
                synchronized (this)
                {
                    if (mFileName == null)
                    {
                        // Memory mode keeps the collected bytes for getResponse.
                        mResponse = ((ByteArrayOutputStream)outputStream).toByteArray();
                    }
                    else
                    {
                        File f = new File(outputFile);
                        // File mode moves the part file to the final name, then removes any part
                        // file still left.
                        if (f.exists()) f.renameTo(new File(mFileName));
                        new File(outputFile).delete();
                    }
                    outputStream.close();
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                }
            }
            catch (SocketTimeoutException ste)
            {
                // SocketTimeoutException, SSLException, UnknownHostException and
                // MalformedURLException all extend IOException. They must be caught before the
                // IOException clause, or Java rejects the later clauses as unreachable. Each maps
                // to its own ERROR_ code with the exception text as the message.
                Logger.d(TAG, 3, Log.getStackTraceString(ste));
                setErrorState(ERROR_SOCKET_TIMEOUT, ste.getMessage());
            }
            catch (SSLException ssle)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(ssle));
                setErrorState(ERROR_SSL, ssle.getMessage());
            }
            catch (UnknownHostException uhe)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(uhe));
                setErrorState(ERROR_UNKNOWN_HOST, uhe.getMessage());
            }
            catch (MalformedURLException mue)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(mue));
                setErrorState(ERROR_INVALID_URL, mue.getMessage());
            }
            catch (SecurityException se)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(se));
                setErrorState(ERROR_ACCESS, se.getMessage());
            }
            catch (IOException ioe)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(ioe));
                setErrorState(ERROR_IO, ioe.getMessage());
            }
            catch (Throwable e)
            {
                // The Throwable clause catches everything else, such as a RuntimeException thrown
                // while streaming, and reports it as ERROR_OTHER.
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
            }
        }
        
        /**
         * Resolves the location to a numeric id, fetching and parsing the server's maps.xml list
         * when needed. If the list shows a matching local version, it stops there. Otherwise it
         * downloads the archive and accepts it only if its config.xml carries the same id.
         * Progress runs 0..9 for the list and 10..99 for the archive.
         */
        private void doLocationDownload()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + 
                ": location=" + mLocation);
            
            // Trying to detect locationId
            int locationId = 0;
            // "#123" gives id 123 directly and skips the list. "#0" or an id too large for int
            // (the parse throws) leaves 0, so the list is searched for the literal string instead.
            if (mLocation.matches("#[0-9]+"))
            {
                try { locationId = Integer.parseInt(mLocation.substring(1));
                } catch (Throwable e) {}
            }
            
            if (locationId == 0)
            {
                // Downloading location list
                String mapsFile = ObtebexSDK.getHomeDir() + "/maps.xml";
                try
                {
                    String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml", 
                        ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                    
                    // Request location list and wait until it is ready
                    int id = NetworkUtils.startGetRequest(url, mapsFile);
                    int state;
                    // The state starts at 0, so the body runs at least once. The loop ends when
                    // the nested task reaches 100 or goes negative. getLoaderState returns -1 if
                    // the nested id is no longer registered.
                    for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                    {
                        if (interrupted())
                        {
                            NetworkUtils.stopLoader(id);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        // This maps the nested 0..100 progress into 0..9. For example, 57 becomes
                        // round(5.7) = 6, and the cap keeps the result at 9 or below.
                        synchronized (this) { mState = Math.min(9, Math.round(0.1f * state)); }
                        
                        // Catching InterruptedException clears the interrupt flag, so interrupt()
                        // sets it again. That lets the next interrupted() check in the loop see
                        // the cancel.
                        try { Thread.sleep(100); }
                        catch (InterruptedException e) { interrupt(); }
                    }
                    
                    if (state != 100)
                    {
                        String errmsg = NetworkUtils.getLoaderError(id);
                        NetworkUtils.stopLoader(id);
                        // The nested failure code is passed on unchanged. For example, a 500 from
                        // the server leaves this task at -500.
                        setErrorState(state, errmsg);
                        return;
                    }
                    // The finished nested task is unregistered and parked in mStoppedTasks, where
                    // clearTasks can reclaim it.
                    NetworkUtils.stopLoader(id);
                }
                catch (Throwable e)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    setErrorState(ERROR_OTHER, e.getMessage());
                    return;
                }
                
                // Searching for location with given name
                List<Location.Info> infoList = Parser.parseMapsXml(ObtebexSDK.readFileData(mapsFile));
                // A null result from parsing the list is reported as an invalid response.
                if (infoList == null)
                {
                    setErrorState(ERROR_INVALID_RESPONSE, "Invalid location list");
                    return;
                }
                
                Location.Info myLocInfo = null;
                // This is a linear search. The first entry whose "#id" or name equals mLocation
                // wins, and the loop condition stops right after it.
                for (int i = 0; i < infoList.size() && myLocInfo == null; i++)
                {
                    Location.Info locInfo = infoList.get(i);
                    if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name))
                    {
                        myLocInfo = locInfo;
                    }
                }
                
                if (myLocInfo == null)
                {
                    setErrorState(ERROR_UNKNOWN_LOCATION, "Location not found");
                    return;
                }
                
                // Checking if latest version was found
                int currentVersion = ObtebexSDK.getLocationVersion(mLocation);
                // If the stored version equals the listed one, the task finishes at 100 without
                // downloading. A current version of 0 or below never counts as up to date, so that
                // case always downloads.
                if (currentVersion > 0 && currentVersion == myLocInfo.version)
                {
                    // We already have latest version of this location
                    synchronized (this) { mState = 100; }
                    return;
                }
                
                // Setting locationId
                locationId = myLocInfo.id;
            }
            
            // State 10 marks the start of the archive phase. A "#id" request reaches this point
            // straight from 0.
            synchronized (this) { mState = 10; }
            
            try
            {
                // Downloading archive
                int currentVersion = ObtebexSDK.getLocationVersion(mLocation);
                // A stored version of 0 is sent as localVersion=-1. Any other value is sent as is,
                // for example version 7 as localVersion=7.
                if (currentVersion == 0) currentVersion = -1;
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=%d", 
                    ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), locationId, currentVersion);
                    
                // Request location archive and wait until it is ready
                String mapFile = ObtebexSDK.getLocationFile(mLocation);
                // For example, mapFile "m.zip" with id 5 gives "m.zip.5.part". The nested GET adds
                // its own ".<id>.part" while writing and renames to this name only once it
                // succeeds.
                String tmpFile = mapFile + "." + mId + ".part"; // we will download archive to tmpfile and then rename it
                int id = NetworkUtils.startGetRequest(url, tmpFile);
                int state;
                for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        NetworkUtils.stopLoader(id);
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }
                    // This maps the nested 0..100 progress into 10..99. For example, 50 becomes 10
                    // + 45 = 55.
                    synchronized (this) { mState = Math.min(99, 10 + Math.round(0.9f * state)); }
                    
                    try { Thread.sleep(100); }
                    catch (InterruptedException e) { interrupt(); }
                }
                
                // Requests with a non-200 status fail with the negated status as their state, so
                // an HTTP 204 reply arrives here as -204. It is then treated like success and the
                // current archive is kept.
                if (state != 100 && state != -204) // HTTP 204 (no content) is accepted as well
                {
                    String errmsg = NetworkUtils.getLoaderError(id);
                    NetworkUtils.stopLoader(id);
                    setErrorState(state, errmsg);
                    return;
                }
                NetworkUtils.stopLoader(id);
                if (state == -204)
                {
                    synchronized (this) { mState = 100; }
                    return;
                }
                
                // If no error detected, we will check "config.xml" file in downloaded archive for correct locationId
                Location L = new Location();
                // config.xml is read out of the downloaded zip through the native helper. The
                // archive is accepted only if it parses and declares the same id that was
                // requested.
                byte[] configData = NativeUtils.jniZipReadFile(tmpFile, "config.xml");
                if (Parser.parseConfigXml(configData, L) == true && L.id == locationId)
                {
                    // Rename tmpFile to mapFile
                    File f = new File(tmpFile);
                    if (f.exists()) f.renameTo(new File(mapFile));
                    synchronized (this)
                    {
                        mState = 100;
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                    }
                }
                else
                {
                    // The archive was missing, unreadable or carried a different id, so it does
                    // not replace mapFile.
                    setErrorState(ERROR_INVALID_ARCHIVE, "Invalid location archive");
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
                return;
            }
        }
        
        /**
         * Resolves the location id the same way as doLocationDownload, but without the version
         * shortcut. If an update file exists, it is posted as a multipart upload with progress
         * 10..19 and deleted after success. Then the full archive is always downloaded again with
         * localVersion=-1 (progress 20..99) and checked by its config.xml id before it replaces
         * the map file.
         */
        private void doLocationUpload()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + 
                ": location=" + mLocation);
            
            // Trying to detect locationId
            int locationId = 0;
            // Same parsing rule as the download: "#<number>" skips the list, and anything else,
            // including "#0", is looked up by name or id.
            if (mLocation.matches("#[0-9]+"))
            {
                try { locationId = Integer.parseInt(mLocation.substring(1));
                } catch (Throwable e) {}
            }
            
            if (locationId == 0)
            {
                // Downloading location list
                String mapsFile = ObtebexSDK.getHomeDir() + "/maps.xml";
                try
                {
                    String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&format=xml", 
                        ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash());
                    
                    // Request location list and wait until it is ready
                    int id = NetworkUtils.startGetRequest(url, mapsFile);
                    int state;
                    for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                    {
                        if (interrupted())
                        {
                            NetworkUtils.stopLoader(id);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        // This maps the nested 0..100 progress into 0..9. For example, 57 becomes
                        // 6.
                        synchronized (this) { mState = Math.min(9, Math.round(0.1f * state)); }
                        
                        try { Thread.sleep(100); }
                        catch (InterruptedException e) { interrupt(); }
                    }
                    
                    if (state != 100)
                    {
                        String errmsg = NetworkUtils.getLoaderError(id);
                        NetworkUtils.stopLoader(id);
                        setErrorState(state, errmsg);
                        return;
                    }
                    NetworkUtils.stopLoader(id);
                }
                catch (Throwable e)
                {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    setErrorState(ERROR_OTHER, e.getMessage());
                    return;
                }
                
                // Searching for location with given name
                List<Location.Info> infoList = Parser.parseMapsXml(ObtebexSDK.readFileData(mapsFile));
                if (infoList == null)
                {
                    setErrorState(ERROR_INVALID_RESPONSE, "Invalid location list");
                    return;
                }
                
                Location.Info myLocInfo = null;
                for (int i = 0; i < infoList.size() && myLocInfo == null; i++)
                {
                    Location.Info locInfo = infoList.get(i);
                    if (mLocation.equals("#" + locInfo.id) || mLocation.equals(locInfo.name))
                    {
                        myLocInfo = locInfo;
                    }
                }
                
                if (myLocInfo == null)
                {
                    setErrorState(ERROR_UNKNOWN_LOCATION, "Location not found");
                    return;
                }
                
                // Setting locationId
                locationId = myLocInfo.id;
            }
            
            // State 10 marks the end of id resolution and the start of the upload phase.
            synchronized (this) { mState = 10; }
            
            try
            {
                // Checking the update file
                String updateFile = ObtebexSDK.getUpdateFile(mLocation);
                // Without an update file, the upload is skipped and the task goes straight to the
                // download phase at state 20.
                if (new File(updateFile).exists())
                {
                    // Creating multipart POST request
                    String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d", 
                        ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), locationId);
                    
                    // A 16-character random alphanumeric boundary separates the parts of the body.
                    String boundary = NetworkUtils.getRandomString(16);
                    String contentType = "multipart/form-data; boundary=" + boundary;
                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The body has this form: "--B", CRLF, a disposition line naming field "file"
                    // and filename "map.zip", an empty line, the raw file bytes, then CRLF,
                    // "--B--", CRLF. No part Content-Type is written.
                    baos.write(String.format(Locale.ENGLISH, "--%s\r\n", boundary).getBytes());
                    baos.write(String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"map.zip\"\r\n\r\n").getBytes());
                        
                    try
                    {
                        // The whole update file is read into memory in 1 KB reads. Any failure
                        // here ends the task as ERROR_IO.
                        FileInputStream stream = new FileInputStream(updateFile);
                        byte buf[] = new byte[1024];
                        for (int len; (len = stream.read(buf, 0, buf.length)) > 0; )
                        {
                            baos.write(buf, 0, len);
                        }
                        stream.close();
                    }
                    catch (Throwable e)
                    {
                        Logger.d(TAG, 3, Log.getStackTraceString(e));
                        setErrorState(ERROR_IO, "Error reading update file");
                        return;
                    }
                    
                    baos.write(String.format(Locale.ENGLISH, "\r\n--%s--\r\n", boundary).getBytes());
                    
                    // creating POST request
                    LoaderTask task = LoaderTask.createPostRequest(url, contentType, baos.toByteArray(), null);
                    int id = task.getLoaderId();
                    synchronized (NetworkUtils.class) { mTasks.put(new Integer(id), task); }
                    // This must come before start(), because doRequestRoutine reads the timeout
                    // once when it opens the connection.
                    task.setReadTimeout(0);
                    task.start();
                    baos.close();
                    
                    // Request location upload and wait until it is finished
                    int state;
                    for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                    {
                        if (interrupted())
                        {
                            NetworkUtils.stopLoader(id);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        // This maps the nested 0..100 progress into 10..19. For example, 50
                        // becomes 10 + 5 = 15.
                        synchronized (this) { mState = Math.min(19, 10 + Math.round(0.1f * state)); }
                        
                        try { Thread.sleep(100); }
                        catch (InterruptedException e) { interrupt(); }
                    }
                    
                    if (state != 100)
                    {
                        String errmsg = NetworkUtils.getLoaderError(id);
                        NetworkUtils.stopLoader(id);
                        setErrorState(state, errmsg);
                        return;
                    }
                    NetworkUtils.stopLoader(id);
                    // The update file is deleted only after the upload ended with state 100.
                    new File(updateFile).delete();
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
                return;
            }
            
            // State 20 marks the start of the download, whether or not an upload took place.
            synchronized (this) { mState = 20; }
            
            try
            {
                // Downloading archive
                String url = String.format(Locale.ENGLISH, "%s/locations?userHash=%s&locationId=%d&localVersion=-1", 
                    ObtebexSDK.getServerUrl(), ObtebexSDK.getUserHash(), locationId);
                    
                // Request location archive and wait until it is ready
                String mapFile = ObtebexSDK.getLocationFile(mLocation);
                // This is the same two-stage part-file naming as the download. For example,
                // mapFile "m.zip" with id 5 gives "m.zip.5.part".
                String tmpFile = mapFile + "." + mId + ".part"; // we will download archive to tmpfile and then rename it
                int id = NetworkUtils.startGetRequest(url, tmpFile);
                int state;
                for (state = 0; state >= 0 && state < 100; state = NetworkUtils.getLoaderState(id))
                {
                    if (interrupted())
                    {
                        NetworkUtils.stopLoader(id);
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }
                    // This maps the nested 0..100 progress into 20..99. For example, 50 becomes 20
                    // + 40 = 60.
                    synchronized (this) { mState = Math.min(99, Math.round(20f + 0.8f * state)); }
                    
                    try { Thread.sleep(100); }
                    catch (InterruptedException e) { interrupt(); }
                }
                
                if (state != 100)
                {
                    String errmsg = NetworkUtils.getLoaderError(id);
                    NetworkUtils.stopLoader(id);
                    setErrorState(state, errmsg);
                    return;
                }
                NetworkUtils.stopLoader(id);
                
                // If no error detected, we will check "config.xml" file in downloaded archive for correct locationId
                Location L = new Location();
                byte[] configData = NativeUtils.jniZipReadFile(tmpFile, "config.xml");
                // As in the download, the archive replaces mapFile only if its config.xml declares
                // the resolved id.
                if (Parser.parseConfigXml(configData, L) == true && L.id == locationId)
                {
                    // Rename tmpFile to mapFile
                    File f = new File(tmpFile);
                    if (f.exists()) f.renameTo(new File(mapFile));
                    synchronized (this)
                    {
                        mState = 100;
                        Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                    }
                }
                else
                {
                    setErrorState(ERROR_INVALID_ARCHIVE, "Invalid location archive");
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
                return;
            }
        }
    }
    
    // Properties
    private static Map<Integer, LoaderTask> mTasks = new TreeMap<Integer, LoaderTask>();
    /**
     * The TreeMap above maps ids to running or finished tasks. This list holds tasks removed by
     * stopLoader until clearTasks sees their threads have ended. Both are used under the
     * NetworkUtils.class lock, either through the static synchronized methods or the explicit
     * block in doLocationUpload.
     */
    private static List<LoaderTask> mStoppedTasks = new ArrayList<LoaderTask>();
    
    /**
     * Returns the new id at once while the request runs on its own thread. A null filePath keeps
     * the body in memory for getLoaderResponse.
     */
    synchronized public static int startGetRequest(String url, String filePath)
    {
        LoaderTask task = LoaderTask.createGetRequest(url, filePath);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    synchronized public static int startPostRequest(String url, String contentType, byte[] contentData, String filePath)
    {
        LoaderTask task = LoaderTask.createPostRequest(url, contentType, contentData, filePath);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    /**
     * Each map entry becomes a part of the form "--B", CRLF, a Content-Disposition line with the
     * key as name, an empty line, the value and CRLF. The body closes with "--B--" and CRLF. For
     * example, {a=1} becomes one part with body "1". An empty map yields only the closing line.
     */
    synchronized public static int startPostMultipartRequest(String url, Map<String, String> params, String filePath)
    {
        String boundary = getRandomString(16);
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String key = entry.getKey();
            String val = entry.getValue();
            s.append(String.format(Locale.ENGLISH, "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", 
                boundary, key, val));
        }
        s.append(String.format(Locale.ENGLISH, "--%s--\r\n", boundary));
        String contentStr = s.toString();
        String contentType = "multipart/form-data; boundary=" + boundary;
        // The text is turned into bytes with getBytes() in the platform default charset.
        LoaderTask task = LoaderTask.createPostRequest(url, contentType, contentStr.getBytes(), filePath);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    synchronized public static int startLocationDownload(int locationId)
    {
        // The int overload only prefixes '#', so 42 becomes "#42", which the task parses back into
        // id 42 without fetching the location list.
        return startLocationDownload("#" + locationId);
    }
    
    synchronized public static int startLocationDownload(String location)
    {
        LoaderTask task = LoaderTask.createLocationDownload(location);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    synchronized public static int startLocationUpload(int locationId)
    {
        // Same '#' prefixing as startLocationDownload, so the upload also skips the name lookup.
        return startLocationUpload("#" + locationId);
    }
    
    synchronized public static int startLocationUpload(String location)
    {
        LoaderTask task = LoaderTask.createLocationUpload(location);
        mTasks.put(new Integer(task.getLoaderId()), task);
        task.start();
        return task.getLoaderId();
    }
    
    synchronized public static int getLoaderState(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // An unknown or already stopped id reports -1, so pollers must read the error, file or
        // response before calling stopLoader.
        return (task == null ? -1 : task.getLoaderState());
    }
    
    synchronized public static String getLoaderError(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // Returns an empty string while the task has no error and null for an unknown id.
        return (task == null ? null : task.getError());
    }
    
    synchronized public static String getLoaderFile(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        return (task == null ? null : task.getFile());
    }
    
    synchronized public static byte[] getLoaderResponse(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // Returns a copy of the body for finished memory-mode requests. It is null for file-mode
        // requests, for unfinished ones and for unknown ids.
        return (task == null ? null : task.getResponse());
    }
    
    synchronized public static int getLoaderTime(int id)
    {
        LoaderTask task = mTasks.get(new Integer(id));
        // Elapsed milliseconds since the task was created, or -1 for an unknown id.
        return (task == null ? -1 : task.getTime());
    }
    
    synchronized public static void stopLoader(int id)
    {
        // This ends tracking as well as cancelling. Finished tasks are passed here too, to release
        // their entry. An unknown id is ignored.
        LoaderTask task = mTasks.get(new Integer(id));
        if (task != null)
        {
            Logger.d(TAG, 3, "LoaderTask #" + id + ": stopped");
            // The interrupt only sets the thread's flag. The task notices it at its next
            // interrupted() check, or at once if it is sleeping in a polling loop.
            task.interrupt();
            mTasks.remove(new Integer(id));
            mStoppedTasks.add(task);
        }
    }
    
    synchronized public static void clearTasks()
    {
        // Only threads that have already ended are dropped, so join returns at once. Running
        // stopped tasks stay listed until a later call finds them finished.
        for (int i = 0; i < mStoppedTasks.size(); i++)
        {
            LoaderTask task = mStoppedTasks.get(i);
            if (!task.isAlive())
            {
                Logger.d(TAG, 3, "LoaderTask #" + task.getLoaderId() + ": joined");
                try
                {
                    task.join(1000);
                    // After remove(i), the following elements shift down, so i-- makes the next
                    // pass look at the same index. For example, with [A, B] and A finished, A is
                    // removed, i becomes -1 and then 0, and B is checked next.
                    mStoppedTasks.remove(i--);
                }
                catch (Throwable e) {}
            }
        }
    }
}
