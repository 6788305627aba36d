/*
 * Runs HTTP GET and POST requests, plus location archive downloads and uploads, on background
 * LoaderTask threads that callers track by integer id. Each start method builds a task and stores
 * it in the static mTasks map under the class lock. It then starts the thread and returns the id.
 * Callers poll getLoaderState (0 to 100, where 100 means done and negative means failed) and read
 * the error, response or file through the same id. stopLoader interrupts a task and moves it from
 * mTasks to mStoppedTasks, and clearTasks later joins at most one finished thread from that list.
 * Location jobs are composite: they start child GET/POST tasks through the same registry, poll
 * them every 100 ms and map the child's progress into their own range.
 */
package com.obtebex.naviginesdk;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * <b>Obtebex SDK network utilities.</b><p>
 */
public class NetworkUtils
{

    // LoaderTask state (0 - 100). 100 means 'finished'.
    // Error states are negative.
    public static final int ERROR_CANCELLED        = -1000;  ///< Task has been cancelled from application
    public static final int ERROR_INVALID_PARAMS   = -1010;  ///< Invalid parameters
    public static final int ERROR_INVALID_RESPONSE = -1020;  ///< Server returned invalid response
    public static final int ERROR_INVALID_URL      = -1030;  ///< Invalid URL
    public static final int ERROR_INVALID_ARCHIVE  = -1035;  ///< Cannot read file archive
    public static final int ERROR_UNKNOWN_HOST     = -1040;  ///< Could not resolve a host name
    public static final int ERROR_UNKNOWN_LOCATION = -1050;  ///< Location not found
    public static final int ERROR_SOCKET_TIMEOUT   = -1060;  ///< SocketTimeoutException occured
    public static final int ERROR_SSL              = -1070;  ///< SSL Exception
    public static final int ERROR_IO               = -1080;  ///< IOException occured
    public static final int ERROR_ACCESS           = -1090;  ///< SecurityException occured
    /**
     * Named codes are all -1000 or lower. doRequestRoutine also stores non-200 HTTP statuses
     * negated, for example 404 as -404, and three-digit statuses give values from -100 to -599.
     * Composite tasks can also copy a child's state, including the -1 that getLoaderState returns
     * for an id it cannot find.
     */
    public static final int ERROR_OTHER            = -1199;  ///< Other exception occured
    
    /**
     * This class performs an asynchronous network task. To start the task use one of
     * the static functions:
     * LoaderTask.createGetRequest(),
     * LoaderTask.createPostRequest(),
     * LoaderTask.createLocationDownload(),
     * LoaderTask.createLocationUpload().
     * Then use start() method.<p>
     */
    static class LoaderTask extends Thread
    {
        /**
         * Set by the constructor to a value from 1 to 999999. It is the key under which the start
         * methods store the task in mTasks, and it is appended to temporary file names.
         */
        private int mId = 0;                 // Current task id
        private String mType = null;         // Type of request ("GET_REQUEST", "POST_REQUEST", "LOCATION_DOWNLOAD", or "LOCATION_UPLOAD")
        private String mLoadUrl = null;      // Server URL (required for "GET_REQUEST" and "POST_REQUEST")
        private String mLocation = null;     // Required for "LOCATION_DOWNLOAD" and "LOCATION_UPLOAD"
        /**
         * When null, the response body is kept in memory in mResponse. Otherwise it is streamed to
         * a ".part" file that is renamed to this name on success.
         */
        private String mFileName = null;     // Optional output file for "GET_REQUEST" and "POST_REQUEST"
        private String mContentType = null;  // Required for "POST_REQUEST"
        private byte mContentData[] = null;  // Required for "POST_REQUEST"

        /**
         * Set only on successful completion of a request that has no output file. It stays null
         * for file downloads and for failures.
         */
        private byte mResponse[] = null;     // Response from server (for GET_REQEUST and POST_REQUEST)
        private long mStartTime = 0;         // Time at which task was started
        /**
         * Both default to 10000 ms, that is 10 s. doRequestRoutine applies them to the connection
         * once, before connecting.
         */
        private int mConnectTimeout = 10000; // Connect timeout (in milliseconds)
        private int mReadTimeout = 10000;    // Read timeout (in milliseconds)
        /**
         * Starts at 0. A request sets it to 1 once connected and raises it as bytes move. It
         * becomes 100 on success, or a negative code through setErrorState.
         */
        private int mState = 0;              // Task state ((0-100) or negative error code))
        private String mErrMsg = "";         // Error message
    
        private LoaderTask()
        {
            // nextInt(999999) yields 0..999998, so adding 1 gives ids from 1 to 999999. An id is
            // therefore never 0 or -1, and -1 is what the start methods return for rejected input.
            // Uniqueness is not checked, and a later put under the same id replaces the earlier
            // entry in mTasks.
            mId = mRandom.nextInt(999999) + 1;
            mStartTime = ObtebexSDK.currentTimeMillis();
        }
    
        /**
         * Creates an asynchronous network task (thread) to perform HTTP GET request to URL provided.
         * @param url - server url (it should handle GET requests).
         * @param file - if provided, server response will be saved to file by the provided name.
         */
        public static LoaderTask createGetRequest(String url, String file)
        {
            // Only records parameters; nothing runs until start(). A null file means the response
            // body is kept in memory.
            LoaderTask t = new LoaderTask();
            t.mType = "GET_REQUEST";
            t.mLoadUrl = url;
            t.mFileName = file;
            return t;
        }
    
        /**
         * Creates an asynchronous network task (thread) to perform HTTP POST request to URL provided.
         * @param url - server url (it should handle POST requests).
         * @param contentType - content type.
         * @param contentData - content data.
         * @param file - if provided, server response will be saved to file by the provided name.
         */
        public static LoaderTask createPostRequest(String url, String contentType, byte[] contentData, String file)
        {
            LoaderTask t = new LoaderTask();
            t.mType = "POST_REQUEST";
            t.mLoadUrl = url;
            t.mFileName = file;
            t.mContentType = contentType;
            // The body is copied, so later changes to the caller's array do not alter what is
            // sent. contentData must be non-null, since its length is read here.
            t.mContentData = Arrays.copyOf(contentData, contentData.length);
            return t;
        }

        /**
         * Creates an asynchronous network task (thread) to perform location download.
         * If a location is given by name and its local version is up-to-date, the task finishes without downloading.
         * @param location - may be either a numeric id (like "#2764") or a location name.
         */
        public static LoaderTask createLocationDownload(String location)
        {
            LoaderTask t = new LoaderTask();
            t.mType = "LOCATION_DOWNLOAD";
            // mLoadUrl stays null because location jobs build their own URLs when run() executes.
            t.mLocation = location;
            return t;
        }

        /**
         * Creates an asynchronous network task (thread) to perform location upload.
         * @param location - may be either a numeric id (like "#2764") or a location name.
         */
        public static LoaderTask createLocationUpload(String location)
        {
            LoaderTask t = new LoaderTask();
            t.mType = "LOCATION_UPLOAD";
            t.mLocation = location;
            return t;
        }
        
        /**
         * Returns LoaderTask id.
         */
        public int getLoaderId()
        {
            return mId;
        }
    
        /**
         * Gets loader state (0-100).
         */
        public int getLoaderState()
        {
            return mState;
        }
    
        /**
         * Returns LoaderTask execution time.
         */
        public int getTime()
        {
            // Warning! int type here works up to ~24 days
            return (int)(ObtebexSDK.currentTimeMillis() - mStartTime);
        }
    
        /**
         * Gets loader type.
         */
        public String getType()
        {
            return mType;
        }
    
        /**
         * Gets current downloaded file name.
         */
        public String getFile()
        {
            return mFileName;
        }
    
        /**
         * Gets error message (it will be non-empty if the loader has failed).
         */
        public String getError()
        {
            return mErrMsg;
        }
    
        /**
         * Gets response from server.
         */
        public byte[] getResponse()
        {
            // Returns a fresh copy, so a caller cannot modify the stored response. It is null
            // until a request without an output file has finished.
            return (mResponse == null) ? null : Arrays.copyOf(mResponse, mResponse.length);
        }
    
        /**
         * Returns connect timeout (in milliseconds).
         */
        public int getConnectTimeout()
        {
            return mConnectTimeout;
        }
    
        /**
         * Returns read timeout (in milliseconds).
         */
        public int getReadTimeout()
        {
            return mReadTimeout;
        }
    
        /**
         * Sets connect/read timeouts before the request is started.
         * Set mReadTimeout = 0 to have infinite timeout (this may be useful to upload big locations).
         */
        public void setConnectTimeout(int timeoutMilliseconds)
        {
            // Takes effect only if called before start(), because doRequestRoutine reads the
            // values once, when it configures the connection. By HttpURLConnection rules, 0 means
            // wait without limit.
            mConnectTimeout = timeoutMilliseconds;
        }
        public void setReadTimeout(int timeoutMilliseconds)
        {    
            mReadTimeout = timeoutMilliseconds;
        }

        /**
         * Runs the thread.
         */
        @Override public void run()
        {
            // Gives this new worker thread its own Looper. For an unrecognised type the Looper is
            // simply quit, and the task ends with state 0 and an empty error message.
            Looper.prepare();
            // GET and POST share one routine, which checks mType internally to decide whether to
            // send a body.
            if (mType.equals("GET_REQUEST")) doRequestRoutine();
            else if (mType.equals("POST_REQUEST")) doRequestRoutine();
            else if (mType.equals("LOCATION_DOWNLOAD")) doLocationDownload();
            else if (mType.equals("LOCATION_UPLOAD")) doLocationUpload();
            else Looper.myLooper().quit();
        }
        
        /**
         * Stores the negative code as the task state and the message as what getLoaderError
         * returns, then logs both. Messages taken from exceptions may be null.
         */
        private void setErrorState(int errorCode, String errorMsg)
        {
            mErrMsg = errorMsg;
            mState  = errorCode;
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": " + errorMsg);
        }

        private void doRequestRoutine()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType + ": " + mLoadUrl);
            // All network and file work sits in this one try. The catch blocks at the end turn
            // each exception type into one of the ERROR_ codes.
            try
            {
                // Check url
                if (mLoadUrl == null || mLoadUrl.length() == 0) {
                    setErrorState(ERROR_INVALID_PARAMS, "Invalid url");
                    return;
                }

                // Open connection
                URL url = new URL(mLoadUrl);
                // new URL on the line above throws MalformedURLException for an unparsable string,
                // which ends as ERROR_INVALID_URL. openConnection only creates the connection
                // object, and nothing goes over the network until connect().
                HttpURLConnection httpConn  = (HttpURLConnection)url.openConnection();
                
                // Set connection parameters
                httpConn.setConnectTimeout(getConnectTimeout());
                httpConn.setReadTimeout(getReadTimeout());
                httpConn.setUseCaches(false);
                // These custom headers are sent with every GET and POST. Their values come from
                // ObtebexSDK calls made when the request is set up.
                httpConn.setRequestProperty("Obtebex-App-Name", ObtebexSDK.getPackageName());
                httpConn.setRequestProperty("Obtebex-App-Version", ObtebexSDK.getVersionName());
                httpConn.setRequestProperty("Obtebex-Device-Id", ObtebexSDK.getDeviceId());
                httpConn.setRequestProperty("Obtebex-Lib-Version", ObtebexSDK.getLibraryVersion());
                httpConn.setRequestProperty("Obtebex-SDK-Version", ObtebexSDK.getBuildDate());
                httpConn.setRequestProperty("Obtebex-User-Hash", ObtebexSDK.getUserHash());
                
                // Set additional parameters for POST_REQUEST
                if (mType.equals("POST_REQUEST"))
                {
                    httpConn.setDoOutput(true);      // stream to server
                    httpConn.setDoInput(true);       // stream from server
                    // The default method is GET, so only POST needs setRequestMethod. setDoOutput
                    // allows getOutputStream to be used later for the body.
                    httpConn.setRequestMethod("POST");
                    // Content-Length is taken from the copied body. For example, a 40000-byte body
                    // sends "40000".
                    httpConn.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
                    httpConn.setRequestProperty("Content-Type", mContentType);
                    Logger.d(TAG, 4, "Content-Length: " + mContentData.length);
                    Logger.d(TAG, 4, "Content-Type: " + mContentType);
                }
                
                // Stop if needed
                if (interrupted())
                {
                    setErrorState(ERROR_CANCELLED, "Task cancelled");
                    return;
                }
                
                // Run connection
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connecting...");
                httpConn.connect();
                Logger.d(TAG, 4, "LoaderTask #" + mId + ": connected");
                
                // Stop if needed
                if (interrupted())
                {
                    // After connecting, a cancel must also disconnect so the connection is
                    // released before the task returns.
                    httpConn.disconnect();
                    setErrorState(ERROR_CANCELLED, "Task cancelled");
                    return;
                }
                
                // State 1 marks a successful connect. Later progress updates use Math.max, so the
                // state never falls below this value.
                mState = 1; // at least we have connected
                
                // For POST_REQUEST we write request body first
                if (mType.equals("POST_REQUEST"))
                {
                    final int maxPacketBytes = 16384;
                    OutputStream os = httpConn.getOutputStream();
                    int totalBytes = 0;
                    // The body goes out in 16384-byte chunks, with a flush and a cancel check
                    // after each one. Progress is totalBytes * 100 / length, computed in long to
                    // avoid int overflow on bodies over about 21 MB, and capped at 99. For 40000
                    // bytes, the chunks give 40%, then 81%, then 100 clamped to 99. An empty body
                    // skips the loop and does no division.
                    while(totalBytes < mContentData.length)
                    {
                        int packetBytes = Math.min(maxPacketBytes, mContentData.length - totalBytes);
                        os.write(mContentData, totalBytes, packetBytes);
                        os.flush();
                        totalBytes += packetBytes;
                        
                        // Stop if needed
                        if (interrupted())
                        {
                            httpConn.disconnect();
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        
                        // Change task state
                        mState = Math.max(mState, Math.min(99, (int)(totalBytes * 100L / mContentData.length)));
                        Logger.d(TAG, 4,
                                "LoaderTask #" + mId + ": bytes send " + totalBytes + " of " +
                                mContentData.length + " - " + mState + "%");
                    }
                    // Closing the output stream ends the request body. The response is not read
                    // until getResponseCode below.
                    os.close();
                    Logger.d(TAG, 4, "LoaderTask #" + mId + ": totalBytes = " + totalBytes);
                    
                    // Stop if needed
                    if (interrupted())
                    {
                        httpConn.disconnect();
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }
                    
                    // The state is held at 99 until the response is stored. Because the download
                    // progress below uses Math.max, a POST stays at 99 until it reaches 100.
                    mState = 99;
                }
                
                // Check response status
                int status = httpConn.getResponseCode();
                // Only 200 counts as success. Any other status, including 204, ends the task with
                // the negated status as its state. doLocationDownload relies on this to recognise
                // -204.
                if (status != HttpURLConnection.HTTP_OK)
                {
                    // Get error text and set error state
                    InputStream errorStream = httpConn.getErrorStream();
                    // The error stream can be null when the server sends no body. In that case the
                    // reader stays null and the message is empty.
                    BufferedReader errorStreamReader = (errorStream == null) ? null : new BufferedReader(new InputStreamReader(errorStream));
                    String errorString = "", s = (errorStreamReader == null) ? null : errorStreamReader.readLine();
                    while(s != null)
                    {
                        // readLine strips line terminators, so a multi-line error body is joined
                        // into one line with no separators.
                        errorString += s;
                        s = errorStreamReader.readLine();
                    }
                    // A 404 response becomes state -404 and a 500 becomes -500, with the error
                    // body as the message.
                    setErrorState(-status, errorString);
                    if (errorStreamReader != null) errorStreamReader.close();
                    httpConn.disconnect();
                    
                    Logger.d(TAG, 3, "Server returned non-OK status: " + status);
                    Logger.d(TAG, 3, "Response message: " + httpConn.getResponseMessage());
                    return;
                }

                // Create a parent directory if needed
                if (mFileName != null)
                {
                    File f = new File(mFileName);
                    // Converting to an absolute path means getParentFile is not null even for a
                    // bare name such as "out.bin". mkdirs does nothing if the directory already
                    // exists.
                    f = new File(f.getAbsolutePath());
                    f.getParentFile().mkdirs();
                }
                
                // Receive response from server
                final int maxPacketBytes = 16384;
                int len = 0;
                // HttpURLConnection returns -1 when the length is unknown or too large for an int.
                // Progress is then not updated while reading.
                int contentLength = httpConn.getContentLength();

                InputStream inputStream = httpConn.getInputStream();
                // Data goes to a temporary name first, for example "maps.json.123456.part" for
                // task 123456. A cancelled or failed download therefore never overwrites
                // mFileName.
                String tempFileName = (mFileName == null) ? null : mFileName + "." + mId + ".part";
                // The stream type depends on mFileName. The cast to ByteArrayOutputStream further
                // down is valid only on the null-file path.
                OutputStream outputStream = (mFileName == null) ? new ByteArrayOutputStream() :
                                            new FileOutputStream(tempFileName, false);
                int totalBytes = 0;
                byte[] buf = new byte[maxPacketBytes];
                
                try {
                // read returns -1 at end of stream. Each chunk of up to 16384 bytes is written
                // straight to the memory buffer or the temporary file.
                while((len = inputStream.read(buf)) != -1)
                {
                    outputStream.write(buf, 0, len);
                    totalBytes += len;
                    
                    // Stop if needed
                    if (interrupted())
                    {
                        // On a cancel during reading, both streams are closed, the connection is
                        // released and the partial temporary file is deleted before the error
                        // state is set.
                        outputStream.close();
                        inputStream.close();
                        httpConn.disconnect();
                        if (tempFileName != null) {
                            new File(tempFileName).delete();
                        }
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }
                    
                    // Change task state
                    if (contentLength > 0) {
                        // Example: if contentLength is 50000 and 16384 bytes have arrived, 1638400
                        // / 50000 gives 32%. The cap of 99 keeps 100 reserved for the final step
                        // after the response is stored.
                        mState = Math.max(mState, Math.min(99, (int)(totalBytes * 100L / contentLength)));
                        Logger.d(TAG, 4,
                                "LoaderTask #" + mId + ": bytes received " + totalBytes + " of " +
                                contentLength + " - " + mState + "%");
                    }
                    else {
                        Logger.d(TAG, 4,
                                "LoaderTask #" + mId + ": bytes received " + totalBytes + " of unknown - " + mState + "%");
                    }
                }
                } catch (IOException e) {
                    // Releases the streams and the connection, then rethrows. The outer catch
                    // blocks map the exception to an error code, such as ERROR_SOCKET_TIMEOUT for
                    // a read timeout.
                    outputStream.close();
                    inputStream.close();
                    httpConn.disconnect();
                    throw e;
                }
                inputStream.close();
                httpConn.disconnect();
                
                // Stop if needed
                if (interrupted())
                {
                    // A cancel that arrives after the last byte still discards the result. The
                    // temporary file is deleted and mResponse is left unset.
                    outputStream.close();
                    if (tempFileName != null) {
                        new File(tempFileName).delete();
                    }
                    setErrorState(ERROR_CANCELLED, "Task cancelled");
                    return;
                }
                
                // Store response from server
                if (mFileName == null)
                {
                    // The whole body is copied out of the buffer. getResponse later returns a
                    // further copy.
                    mResponse = ((ByteArrayOutputStream)outputStream).toByteArray();
                }
                else
                {
                    // Rename a temporary file
                    File f = new File(tempFileName);
                    // renameTo replaces the temporary name with the final one. The delete
                    // afterwards removes the temporary file only if the rename left it in place.
                    if (f.exists()) f.renameTo(new File(mFileName));
                    new File(tempFileName).delete();
                }
                outputStream.close();
                    
                // Set final state and stop task
                mState = 100;
                Logger.d(TAG, 3,"LoaderTask #" + mId + ": finished");
            }
            catch(SocketTimeoutException e)
            {
                // SocketTimeoutException, SSLException, UnknownHostException and
                // MalformedURLException are all subclasses of IOException. They must be caught
                // before the IOException block, because Java rejects a subclass catch placed after
                // its superclass.
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_SOCKET_TIMEOUT, e.getMessage());
            }
            catch(SSLException e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_SSL, e.getMessage());
            }
            catch(UnknownHostException e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_UNKNOWN_HOST, e.getMessage());
            }
            catch(MalformedURLException e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_INVALID_URL, e.getMessage());
            }
            catch(SecurityException e)
            {
                // SecurityException is unchecked and separate from IOException, so it gets its own
                // code.
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_ACCESS, e.getMessage());
            }
            catch(IOException e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_IO, e.getMessage());
            }
            catch(Throwable e)
            {
                // Any other exception or error ends the task as ERROR_OTHER instead of escaping
                // from run().
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
            }
        }

    
        /**
         * Runs up to two child downloads. First, when the location is given by name, it fetches
         * the location list to find the numeric id and local version, using state 0 to 9. Second,
         * it fetches the archive into a temporary file, using state 10 to 99. The archive is
         * checked through its config.xml before it replaces the location file.
         */
        private void doLocationDownload()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType +
                    ": location=" + mLocation);

            // Extract location id (for numeric ids)
            int locationId = 0;
            // Only "#" followed by digits is taken as a numeric id, so "#2764" gives 2764. "#0",
            // or a number too large for parseInt, leaves locationId at 0 and falls through to the
            // lookup by name.
            if (mLocation.matches("#[0-9]+")) {
                try {
                    locationId = Integer.parseInt(mLocation.substring(1));
                } catch (Throwable e) {}
            }

            // If a location name is passed (instead of numeric id), we need to find its id
            // Download maps.json from server to obtain locationId
            if (locationId == 0)
            {
                // The value returned here is used as the output file of the child GET, and the
                // same path is read back below for parsing.
                String mapsFile = ObtebexSDK.getLocationsListDir();
                try {
                    String url = String.format(Locale.ENGLISH,
                            "%s/locations?userHash=%s&format=json",
                            ObtebexSDK.getServerUrl(),
                            ObtebexSDK.getUserHash());
                    // The child task goes through the shared registry, so it appears in mTasks and
                    // stopAllLoaders can also stop it.
                    int mapsTaskId = startGetRequest(url, mapsFile);
                    
                    int mapsTaskState = 0;
                    // Polls until the child reaches 100 or any negative state. This includes -1
                    // when the child is no longer in mTasks.
                    while (mapsTaskState >= 0 && mapsTaskState < 100)
                    {
                        // Stop if needed
                        if (interrupted())
                        {
                            stopLoader(mapsTaskId);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }

                        // Child progress is scaled into 0 to 9. For example, a child at 55% gives
                        // round(5.5) = 6, and 100 would give 10 but is capped at 9.
                        mState = Math.min(9, Math.round(0.1f * mapsTaskState));
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // Thread.sleep clears the interrupt flag when it throws. Re-setting
                            // the flag lets the interrupted() check on the next pass cancel the
                            // task.
                            interrupt();
                        }
                        mapsTaskState = NetworkUtils.getLoaderState(mapsTaskId);
                    }
                    
                    if (mapsTaskState != 100)
                    {
                        // The error has to be read before stopLoader, because stopLoader removes
                        // the child from mTasks and getLoaderError would then return null.
                        String errmsg = getLoaderError(mapsTaskId);
                        stopLoader(mapsTaskId);
                        setErrorState(mapsTaskState, errmsg);
                        return;
                    }
                    
                    // stopLoader is also needed on success, because a finished child stays in
                    // mTasks until it is stopped.
                    stopLoader(mapsTaskId);
                } catch (Throwable e) {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    setErrorState(ERROR_OTHER, e.getMessage());
                    return;
                }
                
                // Parse maps.json: find locationId corresponding to the location name
                List<LocationInfo> infoList = Parser.parseMapsJson(ObtebexSDK.readFileData(mapsFile));
                // A null result from parseMapsJson is treated as an unusable list.
                if (infoList == null)
                {
                    setErrorState(ERROR_INVALID_RESPONSE, "Invalid location list");
                    return;
                }
                
                LocationInfo myLocInfo = null;
                // A linear search that stops at the first entry whose "#id" or name equals
                // mLocation exactly.
                for (int i = 0; i < infoList.size() && myLocInfo == null; i++)
                {
                    LocationInfo locInfo = infoList.get(i);
                    if (mLocation.equals("#" + locInfo.getId()) || mLocation.equals(locInfo.getName())) {
                        myLocInfo = locInfo;
                    }
                }
                
                // Check if my location found
                if (myLocInfo == null)
                {
                    setErrorState(ERROR_UNKNOWN_LOCATION, "Location not found");
                    return;
                }

                // Compare to current location version
                int currentVersion = ObtebexSDK.getLocationVersion(mLocation);
                // The download is skipped only when a positive local version equals the server's
                // version. The task then finishes at 100 without touching any file.
                if (currentVersion > 0 && currentVersion == myLocInfo.getVersion()) {
                    mState = 100;
                    return;
                }
                
                // Store locationId
                locationId = myLocInfo.getId();
            }
            
            // Phase two begins at 10, whether or not the lookup ran.
            mState = 10;

            // Now we are ready to load actual location
            try
            {
                // Generate request
                int currentVersion = ObtebexSDK.getLocationVersion(mLocation);
                // A local version of 0 is sent as -1. Both the name path and the numeric path
                // reach this request.
                if (currentVersion == 0) currentVersion = -1;
                String url = String.format(Locale.ENGLISH,
                        "%s/locations?userHash=%s&locationId=%d&localVersion=%d",
                        ObtebexSDK.getServerUrl(),
                        ObtebexSDK.getUserHash(),
                        locationId, currentVersion);
                String mapFile = ObtebexSDK.getLocationFile(mLocation);
                // For example, "map.zip.123456.part". The child GET writes to its own ".part" name
                // and renames it to this file, so the real location file changes only after
                // validation.
                String tmpFile = mapFile + "." + mId + ".part";

                int locTaskId = startGetRequest(url, tmpFile);
                int locTaskState = 0;
                while (locTaskState >= 0 && locTaskState < 100)
                {
                    // Stop if needed
                    if (interrupted())
                    {
                        stopLoader(locTaskId);
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }

                    // Child progress is scaled into 10 to 99. For example, 50% gives 10 + 45 = 55.
                    mState = Math.min(99, 10 + Math.round(0.9f * locTaskState));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        interrupt();
                    }
                    locTaskState = NetworkUtils.getLoaderState(locTaskId);
                }

                // HTTP 204 (No Content) is accepted as well
                if (locTaskState != 100 && locTaskState != -204)
                {
                    // Any other negative child state, such as -404 or ERROR_SOCKET_TIMEOUT,
                    // becomes this task's state together with the child's message.
                    String errmsg = getLoaderError(locTaskId);
                    stopLoader(locTaskId);
                    setErrorState(locTaskState, errmsg);
                    return;
                }

                stopLoader(locTaskId);
                // A 204 reaches here as -204, because only 200 counts as success in
                // doRequestRoutine. The task finishes at 100 and keeps the existing location file.
                if (locTaskState == -204)
                {
                    mState = 100;
                    return;
                }

                Location L = new Location();
                // The archive is accepted only if its config.xml parses and declares the same id
                // that was requested.
                byte[] configData = NativeUtils.jniZipReadFile(tmpFile, "config.xml");
                if (Parser.parseConfigXml(configData, L) && L.id == locationId)
                {
                    // Rename a downloaded temporary location file
                    File f = new File(tmpFile);
                    // Only a validated archive replaces the location file.
                    if (f.exists()) f.renameTo(new File(mapFile));

                    // Finalize the loader thread
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
                    return;
                }
                else
                {
                    // A rejected archive's temporary file is deleted, so no partial or foreign
                    // file is left behind.
                    try { new File(tmpFile).delete(); } catch (Throwable e) {}
                    setErrorState(ERROR_INVALID_ARCHIVE, "Invalid location archive");
                    return;
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
            }
        }

        /**
         * Three phases. It resolves a name to a numeric id (state 0 to 9). It then POSTs the local
         * update archive, if one exists (state 10 to 19), and deletes it on success. Finally it
         * downloads the full archive with localVersion=-1 (state 20 to 99), validating it the same
         * way doLocationDownload does.
         */
        private void doLocationUpload()
        {
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": started: " + mType +
                    ": location=" + mLocation);

            // Extract location id (for numeric ids)
            int locationId = 0;
            // Parsing works as in doLocationDownload: "#" followed by digits gives the id, and
            // anything else leaves 0 and triggers the lookup by name.
            if (mLocation.matches("#[0-9]+")) {
                try {
                    locationId = Integer.parseInt(mLocation.substring(1));
                } catch (Throwable e) {}
            }

            // If a location name is passed (instead of numeric id), we need to find its id
            // Download maps.json from server to obtain locationId
            if (locationId == 0)
            {
                String mapsFile = ObtebexSDK.getLocationsListDir();
                try {
                    String url = String.format(Locale.ENGLISH,
                            "%s/locations?userHash=%s&format=json",
                            ObtebexSDK.getServerUrl(),
                            ObtebexSDK.getUserHash());
                    int mapsTaskId = startGetRequest(url, mapsFile);
                    
                    int mapsTaskState = 0;
                    while (mapsTaskState >= 0 && mapsTaskState < 100)
                    {
                        // Stop if needed
                        if (interrupted())
                        {
                            stopLoader(mapsTaskId);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }

                        // The list download is mapped to 0 to 9. Unlike the download path, this
                        // path does no version comparison after the lookup.
                        mState = Math.min(9, Math.round(0.1f * mapsTaskState));
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            interrupt();
                        }
                        mapsTaskState = NetworkUtils.getLoaderState(mapsTaskId);
                    }
                    
                    if (mapsTaskState != 100)
                    {
                        // The child's message is read before stopLoader removes it from mTasks.
                        String errmsg = getLoaderError(mapsTaskId);
                        stopLoader(mapsTaskId);
                        setErrorState(mapsTaskState, errmsg);
                        return;
                    }
                    
                    stopLoader(mapsTaskId);
                } catch (Throwable e) {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    setErrorState(ERROR_OTHER, e.getMessage());
                    return;
                }
                
                // Parse maps.json: find locationId corresponding to the location name
                List<LocationInfo> infoList = Parser.parseMapsJson(ObtebexSDK.readFileData(mapsFile));
                if (infoList == null)
                {
                    setErrorState(ERROR_INVALID_RESPONSE, "Invalid location list");
                    return;
                }
                
                LocationInfo myLocInfo = null;
                for (int i = 0; i < infoList.size() && myLocInfo == null; i++)
                {
                    LocationInfo locInfo = infoList.get(i);
                    if (mLocation.equals("#" + locInfo.getId()) || mLocation.equals(locInfo.getName())) {
                        myLocInfo = locInfo;
                    }
                }
                
                // Check if my location found
                if (myLocInfo == null)
                {
                    setErrorState(ERROR_UNKNOWN_LOCATION, "Location not found");
                    return;
                }

                // Store locationId
                locationId = myLocInfo.getId();
            }
            
            // From this point the id is known, whichever path produced it.
            mState = 10;

            // Try to upload update.zip to the server
            try
            {
                String updateFile = ObtebexSDK.getUpdateFile(mLocation);
                
                // Without an update file the upload is skipped, and the state goes straight to 20
                // for the download.
                if (new File(updateFile).exists())
                {
                    String url = String.format(Locale.ENGLISH,
                            "%s/locations?userHash=%s&locationId=%d",
                            ObtebexSDK.getServerUrl(),
                            ObtebexSDK.getUserHash(),
                            locationId);
                    // A 16-character alphanumeric boundary separates the parts of the multipart
                    // body.
                    String boundary = getRandomString(16);
                    String contentType = "multipart/form-data; boundary=" + boundary;
                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The body is one "file" part named map.zip: boundary line, headers, blank
                    // line, raw archive bytes, then the closing boundary. getBytes uses the
                    // platform default charset.
                    baos.write(String.format(Locale.ENGLISH, "--%s\r\n", boundary).getBytes());
                    baos.write(String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"map.zip\"\r\n\r\n").getBytes());
                    
                    try {
                        FileInputStream stream = new FileInputStream(updateFile);
                        try {
                            byte[] buf = new byte[1024];
                            int len = 0;
                            // Copies the update archive in 1024-byte reads until read returns -1
                            // at end of file.
                            while((len = stream.read(buf, 0, buf.length)) > 0) {
                                baos.write(buf, 0, len);
                            }
                        } finally {
                            stream.close();
                        }
                    } catch (Throwable e) {
                        Logger.d(TAG, 3, Log.getStackTraceString(e));
                        setErrorState(ERROR_IO, "Error reading update file");
                        return;
                    }

                    baos.write(String.format(Locale.ENGLISH, "\r\n--%s--\r\n", boundary).getBytes());

                    // The task is built and registered here instead of through startPostRequest,
                    // so that setReadTimeout can be called before start(). The timeout is read
                    // only when the connection is set up.
                    LoaderTask t = LoaderTask.createPostRequest(url, contentType, baos.toByteArray(), null);
                    int uploadId = t.getLoaderId();
                    
                    synchronized(NetworkUtils.class) {
                        mTasks.put(new Integer(uploadId), t);
                    }
                    // With no read timeout, a large upload can wait for the server's response
                    // without limit.
                    t.setReadTimeout(0); // to infinity
                    t.start();
                    
                    // baos.toByteArray was already copied into the task, so closing the buffer
                    // here does not affect the upload.
                    baos.close();
                    
                    int uploadTaskState = 0;
                    while (uploadTaskState >= 0 && uploadTaskState < 100)
                    {
                        // Stop if needed
                        if (interrupted())
                        {
                            stopLoader(uploadId);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }

                        // Upload progress is scaled into 10 to 19. For example, 50% gives 10 + 5 =
                        // 15.
                        mState = Math.min(19, 10 + Math.round(0.1f * uploadTaskState));
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            interrupt();
                        }
                        uploadTaskState = NetworkUtils.getLoaderState(uploadId);
                    }
                    
                    if (uploadTaskState != 100)
                    {
                        String errmsg = getLoaderError(uploadId);
                        stopLoader(uploadId);
                        setErrorState(uploadTaskState, errmsg);
                        return;
                    }
                    
                    stopLoader(uploadId);
                    // The update archive is deleted only after the upload reached 100.
                    new File(updateFile).delete();
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
                return;
            }

            // Phase three starts at 20, whether or not an upload took place.
            mState = 20;

            // We have sent location update request. Now download the actual location
            try
            {
                // Generate request
                String url = String.format(Locale.ENGLISH,
                        "%s/locations?userHash=%s&locationId=%d&localVersion=-1",
                        ObtebexSDK.getServerUrl(),
                        ObtebexSDK.getUserHash(),
                        locationId);
                // As in doLocationDownload, the child writes to a temporary name, and only a
                // validated archive replaces the location file.
                String mapFile = ObtebexSDK.getLocationFile(mLocation);
                String tmpFile = mapFile + "." + mId + ".part";

                int locTaskId = startGetRequest(url, tmpFile);
                int locTaskState = 0;
                while (locTaskState >= 0 && locTaskState < 100)
                {
                    // Stop if needed
                    if (interrupted())
                    {
                        stopLoader(locTaskId);
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }

                    // Scaled into 20 to 99. For example, 50% gives 20 + 40 = 60.
                    mState = Math.min(99, Math.round(20f + 0.8f * locTaskState));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        interrupt();
                    }
                    locTaskState = NetworkUtils.getLoaderState(locTaskId);
                }

                // Unlike doLocationDownload, a 204 reply is not accepted here: -204 is reported as
                // the task's error state.
                if (locTaskState != 100)
                {
                    String errmsg = getLoaderError(locTaskId);
                    stopLoader(locTaskId);
                    setErrorState(locTaskState, errmsg);
                    return;
                }

                stopLoader(locTaskId);

                Location L = new Location();
                byte[] configData = NativeUtils.jniZipReadFile(tmpFile, "config.xml");
                // The downloaded archive must contain a config.xml whose id equals locationId
                // before it replaces the location file.
                if (Parser.parseConfigXml(configData, L) && L.id == locationId)
                {
                    // Rename a downloaded temporary location file
                    File f = new File(tmpFile);
                    if (f.exists()) f.renameTo(new File(mapFile));

                    // Finalize the loader thread
                    mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + mId + ": finished");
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
    
    /**
     * Shared by the LoaderTask constructor for ids and by getRandomString for multipart
     * boundaries.
     */
    private static Random mRandom = new Random();
    /**
     * Maps id to task for every started task until stopLoader removes it, including tasks that
     * have already finished. All access is synchronised on NetworkUtils.class.
     */
    private static Map<Integer, LoaderTask> mTasks = new TreeMap<Integer, LoaderTask>();
    /**
     * Holds stopped tasks, whose threads may still be running, until clearTasks joins and removes
     * them.
     */
    private static List<LoaderTask> mStoppedTasks = new ArrayList<LoaderTask>();

    private static final String TAG = "OBTEBEX_SDK.NetworkUtils";

    /**
     * Each character is drawn from 62 values: 0 to 9 become digits, 10 to 35 become 'A' to 'Z',
     * and 36 to 61 become 'a' to 'z'. For example, 37 gives 'b'.
     */
    private static String getRandomString(int length)
    {
        StringBuilder sbRandomString = new StringBuilder();
        for(int i = 0; i < length; ++i){
            final int character = mRandom.nextInt(62);
            if (character < 10)
                sbRandomString.append(String.valueOf(character));
            else if (character < 36)
                sbRandomString.append((char)('A' + (char)(character - 10)));
            else if (character < 62)
                sbRandomString.append((char)('a' + (char)(character - 36)));
        }
        return sbRandomString.toString();
    }


    /**
     * The task is stored before start(), so the returned id can be used for queries as soon as the
     * caller receives it.
     */
    public static int startGetRequest(String url, String file)
    {
        // Create a new LoaderTask
        LoaderTask t = LoaderTask.createGetRequest(url, file);
        int loaderId = t.getLoaderId();
        synchronized(NetworkUtils.class) {
            mTasks.put(new Integer(loaderId), t);
        } 
        // Start current LoaderTask and return its ID
        t.start();
        return loaderId;
    }
    

    /**
     * The data array is copied by createPostRequest, so the caller may reuse it after this
     * returns.
     */
    public static int startPostRequest(String url, String contentType, byte[] data, String file)
    {
        // Create a new LoaderTask
        LoaderTask t = LoaderTask.createPostRequest(url, contentType, data, file);
        int loaderId = t.getLoaderId();
        synchronized(NetworkUtils.class) {
            mTasks.put(new Integer(loaderId), t);
        }
        // Start current LoaderTask and return its ID
        t.start();
        return loaderId;
    }

    
    /**
     * Each map entry becomes one form part, and keys and values are inserted as they are. For
     * example, {a=1} with boundary B gives "--B\r\nContent-Disposition: form-data;
     * name=\"a\"\r\n\r\n1\r\n--B--\r\n". An empty map sends only the closing boundary. Parts
     * follow the map's iteration order.
     */
    public static int startPostMultipartRequest(String url, Map<String, String> formData, String file)
    {
        String boundary = getRandomString(16);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : formData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(String.format(Locale.ENGLISH,
                        "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",
                        boundary, key, value));
        }
        sb.append(String.format(Locale.ENGLISH, "--%s--\r\n", boundary));
        String contentString = sb.toString();
        String contentType = "multipart/form-data; boundary=" + boundary;
        // getBytes uses the platform default charset for the form text.
        LoaderTask t = LoaderTask.createPostRequest(url, contentType, contentString.getBytes(), file);  
        int loaderId = t.getLoaderId();
        synchronized(NetworkUtils.class) {
            mTasks.put(new Integer(t.getLoaderId()), t);
        }
        t.start();
        return loaderId;
    }


    public static int startLocationDownload(int locationId)
    {
        // Ids of 0 or below are rejected with -1, which no task id can equal.
        if (locationId <= 0) {
            Logger.d(TAG, 1, "Invalid location id");
            return -1;
        }
        // The number is turned into the "#" form that doLocationDownload parses back, so 2764
        // becomes "#2764".
        return startLocationDownload("#" + locationId);
    }


    public static int startLocationDownload(String location)
    {
        // Only null is rejected. An empty or unknown name still starts a task, which fails later
        // with ERROR_UNKNOWN_LOCATION if no list entry matches.
        if (location == null) {
            Logger.d(TAG, 1, "Invalid location");
            return -1;
        }
        LoaderTask t = LoaderTask.createLocationDownload(location);
        int loaderId = t.getLoaderId();
        synchronized(NetworkUtils.class) {
            mTasks.put(new Integer(loaderId), t);
        }
        t.start();
        return loaderId;
    }


    public static int startLocationUpload(int locationId)
    {
        if (locationId <= 0) {
            Logger.d(TAG, 1, "Invalid location id");
            return -1;
        }
        // Becomes "#" plus the id, for example "#2764", which doLocationUpload reads as a numeric
        // id.
        return startLocationUpload("#" + locationId);
    }


    public static int startLocationUpload(String location)
    {
        if (location == null) {
            Logger.d(TAG, 1, "Invalid location");
            return -1;
        }
        LoaderTask t = LoaderTask.createLocationUpload(location);
        int loaderId = t.getLoaderId();
        synchronized(NetworkUtils.class) {
            mTasks.put(new Integer(loaderId), t);
        }
        t.start();
        return loaderId;
    }



    /**
     * Returns current loading state by provided loaderId.
     * @param loaderId - LoaderTask id to query.
     *
     */
    public static int getLoaderState(int loaderId) {
        LoaderTask t = null;
        synchronized(NetworkUtils.class) {
            t = mTasks.get(new Integer(loaderId));
        }
        // Returns -1 for an id that is not in mTasks, for example one that has already been passed
        // to stopLoader. Composite tasks treat that as a failure state.
        return (t == null) ? -1 : t.getLoaderState();
    }


    /**
     * Returns error message for LoaderTask to query.
     * @param loaderId - LoaderTask id to query.
     *
     */
    public static String getLoaderError(int loaderId)
    {
        LoaderTask t = null;
        synchronized(NetworkUtils.class) {
            t = mTasks.get(new Integer(loaderId));
        }
        // Returns null for an unknown id, and an empty string for a task that has not failed.
        return (t == null) ? null : t.getError();
    }


    /**
     * Returns current loading file by provided loaderId.
     * @param loaderId - LoaderTask id to query.
     *
     */
    public static String getLoaderFile(int loaderId)
    {
        LoaderTask t = null;
        synchronized(NetworkUtils.class) {
            t = mTasks.get(new Integer(loaderId));
        }
        // For location jobs this is null, since only GET and POST tasks set mFileName.
        return (t == null) ? null : t.getFile();
    }


    /**
     * Returns loading response by provided loaderId.
     * @param loaderId - LoaderTask id to query.
    */
    public static byte[] getLoaderResponse(int loaderId)
    {
        LoaderTask t = null;
        synchronized(NetworkUtils.class) {
            t = mTasks.get(new Integer(loaderId));
        }
        // Returns null for an unknown id, for a request saved to a file, or before completion.
        return (t == null) ? null : t.getResponse();
    }


    /**
     * Returns LoaderTask execution time.
     * @param loaderId
     */
    public static int getLoaderTime(int loaderId)
    {
        LoaderTask t = null;
        synchronized(NetworkUtils.class) {
            t = mTasks.get(new Integer(loaderId));
        }
        // Returns -1 for an unknown id. Otherwise it is the time since the task was created, not
        // since it was started.
        return (t == null) ? -1 : t.getTime();
    }


    /**
     * Stop all LoaderTasks.
     */
    public static void stopAllLoaders()
    {
        Object[] taskIds = null;
        synchronized(NetworkUtils.class) {
            // The ids are copied under the lock and then stopped one by one outside it. stopLoader
            // takes the lock itself and ignores ids that have already been removed.
            taskIds = mTasks.keySet().toArray();
        }
        for (int i = 0; i < taskIds.length; i++) {
            stopLoader((Integer)(taskIds[i]));
        }
    }


    /**
     * Stops LoaderTask with provided loaderId.
     * @param loaderId - LoaderTask id.
     *
     */
    public static void stopLoader(int loaderId)
    {
        LoaderTask t = null;
        synchronized(NetworkUtils.class) { 
            // Finished and running tasks are handled alike: the thread is interrupted, then the
            // task is moved out of mTasks and into mStoppedTasks. From then on, every query by
            // this id returns -1 or null.
            t = mTasks.get(new Integer(loaderId));
            if (t != null)
            {
                Logger.d(TAG, 3,"LoaderTask #" + loaderId + ": stopped");
                // The interrupt is only a request. The running task notices it at its next
                // interrupted() check or interrupted sleep, so the thread may still be alive when
                // this returns.
                t.interrupt();
                mTasks.remove(new Integer(loaderId));
                mStoppedTasks.add(t);
            }
        }
    }


    /**
     * Reaps at most one stopped task per call: the first one in the list whose thread is no longer
     * alive.
     */
    public static void clearTasks()
    {
        int i = 0;
        LoaderTask t = null;
        synchronized(NetworkUtils.class) { 
            for(i = 0; i < mStoppedTasks.size(); i++)
            {
                t = mStoppedTasks.get(i);
                // The loop leaves i at the index of the first dead thread. If none is found, i
                // equals the list size.
                if (!t.isAlive()) break;
            }
            // No finished task found
            if (i == mStoppedTasks.size()) t = null;
        }
        if (t == null) return;
        try {
            // The thread has already ended, so the join returns almost at once. Only clearTasks
            // removes from mStoppedTasks, and the list only grows at the end, so index i still
            // refers to this task unless another clearTasks call has removed an earlier entry in
            // the meantime.
            t.join(100);
            Logger.d(TAG, 3,"LoaderTask #" + t.getLoaderId() + ": joined");
            synchronized(NetworkUtils.class) {
                mStoppedTasks.remove(i);
            }
        } catch (InterruptedException e) {
            Logger.d(TAG, 3, Log.getStackTraceString(e));
            // Restores the caller's interrupt flag. The task stays in mStoppedTasks, so a later
            // call can reap it.
            Thread.currentThread().interrupt();
        }
    }

}
