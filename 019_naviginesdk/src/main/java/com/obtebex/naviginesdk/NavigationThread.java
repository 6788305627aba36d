/*
 * Runs a background thread that samples radio scans and sensor readings, turns them into XML
 * "navigate" messages at a rate set by the current mode, passes each message to the native
 * navigation library, and stores the devices described in the XML reply. The constructor loads the
 * native library, creates the measure and sensor threads and starts this thread. Public
 * synchronized setters change shared fields, and run() copies them under the same monitor at the
 * start of each pass. A map archive must be loaded with loadArchive before navigation can give
 * positions. The loop also polls the login request and the venue and action downloads, and posts
 * positions and beacons to the server through native calls.
 */
package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Only one instance is run: the constructor starts the thread itself, and terminate() ends it for
 * good because a Java Thread cannot be started twice.
 */
public class NavigationThread extends Thread
{
  public static final String TAG = "OBTEBEX_SDK.Navigation";

  public static final int DEVICE_STORAGE_TIMEOUT = 3000;

  /**
   * run() builds messages only in NORMAL, ECONOMIC1, ECONOMIC2 and FILE; postMessage and
   * postBeaconMap send data only in the first three, so a FILE replay never posts to the server.
   */
  public static final int MODE_IDLE         =  1;    // No navigation, no scan
  public static final int MODE_SCAN         =  2;    // No navigation, only local scan
  public static final int MODE_NORMAL       =  3;    // Normal mode
  public static final int MODE_ECONOMIC1    =  4;    // Economic-1 mode (No WiFi scan / No GPS)
  public static final int MODE_ECONOMIC2    =  5;    // Economic-2 mode (No WiFi scan / No GPS / No sensors)
  public static final int MODE_FILE         = 10;    // Navigation based on a file

  /**
   * The NORMAL_* values configure the sub-threads in setMode for both MODE_NORMAL and MODE_FILE.
   */
  public static final boolean NORMAL_WIFI_SCAN_ENABLED       = true;
  public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED  = true;
  public static final boolean NORMAL_SENSORS_ENABLED         = true;
  public static final boolean NORMAL_GPS_ENABLED             = true;
  /**
   * Scan timeout and sleep timeout are passed as a pair to MeasureThread.setBluetoothScanEnabled.
   */
  public static final int NORMAL_BLUETOOTH_SCAN_TIMEOUT      = 1000;     // ms
  public static final int NORMAL_BLUETOOTH_SLEEP_TIMEOUT     = 100;      // ms
  public static final int NORMAL_SENSORS_DELAY               = 1;
  public static final int NORMAL_GPS_DELAY                   = 1000;     // ms
  /**
   * run() clamps the frequency to 1..100 and builds one message every 1000/freq ms while sleeping
   * 500/freq ms per pass; 10 Hz gives at most one message per 100 ms and 50 ms sleeps.
   */
  public static final int NORMAL_NAVIGATION_FREQUENCY        = 10;       // Hz
  /**
   * Least gap between two position posts in updateDevice, counted from mPostTime; a device that
   * carries a post message is posted regardless.
   */
  public static final int NORMAL_POST_TIMEOUT                = 1000;     // ms

  /**
   * ECONOMIC1 keeps Bluetooth scanning and sensors but turns off Wi-Fi scanning and GPS, and slows
   * navigation to 1 Hz.
   */
  public static final boolean ECONOMIC1_WIFI_SCAN_ENABLED      = false;
  public static final boolean ECONOMIC1_BLUETOOTH_SCAN_ENABLED = true;
  public static final boolean ECONOMIC1_SENSORS_ENABLED        = true;
  public static final boolean ECONOMIC1_GPS_ENABLED            = false;
  public static final int ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT     = 1000;      // ms
  public static final int ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT    = 3000;      // ms
  public static final int ECONOMIC1_SENSORS_DELAY              = 3;
  public static final int ECONOMIC1_GPS_DELAY                  = 1000;      // ms
  public static final int ECONOMIC1_NAVIGATION_FREQUENCY       = 1;         // Hz
  /**
   * With 10000 ms a position is posted at most once every 10 s unless a post message forces it.
   */
  public static final int ECONOMIC1_POST_TIMEOUT               = 10000;     // ms (10 sec)

  /**
   * ECONOMIC2 additionally turns off the sensors and sleeps 10 s between Bluetooth scans.
   */
  public static final boolean ECONOMIC2_WIFI_SCAN_ENABLED      = false;
  public static final boolean ECONOMIC2_BLUETOOTH_SCAN_ENABLED = true;
  public static final boolean ECONOMIC2_SENSORS_ENABLED        = false;
  public static final boolean ECONOMIC2_GPS_ENABLED            = false;
  public static final int ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT     = 1000;      // ms
  public static final int ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT    = 10000;     // ms
  public static final int ECONOMIC2_SENSORS_DELAY              = 3;
  public static final int ECONOMIC2_GPS_DELAY                  = 1000;      // ms
  public static final int ECONOMIC2_NAVIGATION_FREQUENCY       = 1;         // Hz
  public static final int ECONOMIC2_POST_TIMEOUT               = 30000;     // ms (30 sec)

  /**
   * These negative codes are stored in mErrorCode by navigateByMessage; native replies holding
   * "ErrorCode = n" store n there as well, and a successful pass stores 0.
   */
  public static final int ERROR_CODE_JNI_NOT_LOADED   = -10001;
  public static final int ERROR_CODE_NO_CONFIG        = -10002;
  public static final int ERROR_CODE_INVALID_XML      = -10003;
  public static final int ERROR_CODE_PARSE_ERROR      = -10004;

  /**
   * Logging gate: 1 logs errors, 2 adds state changes and posted messages, 3 adds full XML
   * messages and per-device updates.
   */
  public static int DEBUG_LEVEL = 1;
  /**
   * When true the constructor rejects devices below API level 18 and devices without a Bluetooth
   * adapter before it loads any native code.
   */
  public static boolean STRICT_MODE = true;
  public static boolean POST_MESSAGE_ENABLED = true;
  /**
   * run() posts the collected beacon map once this many milliseconds have passed since the last
   * beacon post.
   */
  public static int POST_BEACONS_TIMEOUT = 30 * 1000; // 30 sec

  // Private members
  private MeasureThread mMeasureThread  = null;
  /**
   * Both sub-threads are created in the constructor before the thread starts, so the other methods
   * never see them null.
   */
  private SensorThread  mSensorThread   = null;
  private Context mContext = null;
  /**
   * The loaded map archive; null until loadArchive succeeds and after cancelArchive or a failed
   * native load.
   */
  private Location mLocation = null;
  /**
   * setServer keeps mServerHost equal to mServerUrl without its scheme; the host goes into the
   * Host header of the login request.
   */
  private String mServerUrl    = "https://api.obtebex.com";
  private String mServerHost   = "api.obtebex.com";
  private String mUserHash     = "0000-0000-0000-0000";
  /**
   * Handle of the native login poster, or -1 when none is running; run() polls checkAuthentication
   * only while it is 0 or greater.
   */
  private int  mAuthId      = -1;
  private UserInfo mAuthUser   = null;
  private String mAuthStatus    = "AUTH_NOT_STARTED";
  /**
   * Set only by terminate(); run() checks it under the monitor at the top of each pass and then
   * leaves the loop.
   */
  private boolean mStopFlag = false;
  private int mMode         = MODE_IDLE;
  /**
   * Navigation rate in Hz for the current mode; 0 in IDLE and SCAN, where run() builds no
   * messages.
   */
  private int mFreq         = 0;
  private int mErrorCode    = 0;
  /**
   * Incremented once per built message and never reset, so packet numbers keep rising across mode
   * changes.
   */
  private int mPacketNumber = 0;
  private int mTotalMessages = 0;
  private int mPostTimeout  = 0;
  /**
   * Passed to getScanResults and getSensorResults, then set to one millisecond past each message
   * time; setMode resets both to the switch time.
   */
  private long mScanTime   = 0;            // ms
  private long mSensorTime = 0;            // ms
  /**
   * Time of the last position post; a single value for all devices, so a post for one device
   * delays posts for the others.
   */
  private long mPostTime   = 0;            // ms
  /**
   * Start time for getTotalTime; setMode sets it to the switch time and loadArchive sets it to 0.
   */
  private long mFromTime   = 0;            // ms
  private boolean mPdrEnabled       = false;
  private boolean mPostEnabled      = true;
  /**
   * The replay stream and the name it was opened from; both are owned by the run thread, which
   * compares the name with mNavigationFile to detect a new file.
   */
  private FileInputStream mNavigationFileStream = null;
  private String mNavigationStreamFile = null;
  private String mNavigationFile    = "";
  private String mError             = "";
  private String mLogFile           = "";
  private String mTrackFile         = "";
  /**
   * Devices from the latest navigation replies, keyed by device id; the TreeMap iterates in key
   * order, and run() drops entries not updated for more than 3000 ms.
   */
  private Map<String,DeviceInfo> mDeviceMap = new TreeMap<String,DeviceInfo>();
  private TreeMap<String,WScanResult> mBeaconMap = new TreeMap<String,WScanResult>();
  private long mBeaconPostTime = 0;
  /**
   * Created lazily and shared by makeRoute and parseMessage; both create and parse under
   * mBuilderLock because a DocumentBuilder must not be used by two threads at once.
   */
  private DocumentBuilderFactory mFactory = null;
  private DocumentBuilder mBuilder = null;
  private final Object mBuilderLock = new Object();
  /**
   * Raw "level" extra from the battery broadcast, written by the receiver and sent in each
   * message's device element.
   */
  private int mBatteryLevel = 0;
  private BroadcastReceiver mBatteryStateReceiver = null;

  /**
   * In seconds, because the venue and action loaders keep their timestamps in seconds.
   */
  private static final int LOADER_TIMEOUT = 30;
  
  /**
   * NavigationThread thread constructor
   * @param userHash - user hash
   * @param context - application context
   */
  public NavigationThread(String userHash, Context context) throws android.util.AndroidException
  {
    // These checks run before any native library is loaded, so a rejected device leaves no thread
    // and no registered receiver behind.
    if (STRICT_MODE)
    {
      // API level 18 is the first Android release with Bluetooth Low Energy support.
      if (android.os.Build.VERSION.SDK_INT < 18)
      {
        String message = String.format(Locale.ENGLISH,
          "Your Android SDK version is too old %d (should be >= 18)", android.os.Build.VERSION.SDK_INT);
        if (DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
        throw new android.util.AndroidException(message);
      }

      // getDefaultAdapter returns null when the device has no Bluetooth hardware.
      if (android.bluetooth.BluetoothAdapter.getDefaultAdapter() == null)
      {
        String message = String.format(Locale.ENGLISH,
          "Your Android device doesn't support bluetooth");
        if (DEBUG_LEVEL >= 1) Log.e(TAG, "NavigationThread: " + message);
        throw new android.util.AndroidException(message);
      }
    }
    
    // One library path per CPU ABI; they are tried in order and the first that loads stops the
    // loop.
    String[] jars =
    {
      "/libs/armeabi/libnavigate",
      "/libs/armeabi-v7a/libnavigate",
      "/libs/arm64-v8a/libnavigate",
      "/libs/x86/libnavigate",
      "/libs/x86_64/libnavigate",
      "/libs/mips/libnavigate",
      "/libs/mips64/libnavigate",
    };
    
    boolean ok = false;
    for (int i = 0; i < jars.length; i++)
    {
      // Any Throwable is caught, so a path that fails to load only logs and the loop moves on to
      // the next ABI.
      try
      {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading JNI " + jars[i] + "..."); 
        NativeUtils.loadLibraryFromJar(jars[i], context.getFilesDir());
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading JNI " + jars[i] + ": success");
        ok = true;
        break;
      }
      catch (Throwable e)
      {
        if (DEBUG_LEVEL >= 1)
        {
          Log.e(TAG, Log.getStackTraceString(e));
          Log.e(TAG, "Loading JNI " + jars[i] + ": failed");
        }
      }
    }
    
    // If no path loaded, the constructor fails before creating the sub-threads or starting this
    // thread.
    if (!ok)
      throw new android.util.AndroidException("Loading JNI: failed");
    
    mContext = context;
    // A null hash keeps the default mUserHash.
    if (userHash != null)
      mUserHash = userHash;
    
    mMeasureThread = new MeasureThread(mContext);
    mSensorThread  = new SensorThread(mContext);
    // The loader is set up with the current hash and server before run() can start any venue or
    // action download.
    LocationLoader.initialize(mContext, mUserHash, mServerUrl);
    // The thread starts inside the constructor, so run() may begin its first pass before the
    // battery receiver below is registered.
    super.start();
    
    // The battery-changed broadcast is sticky, so registering delivers the current level soon
    // after, and later changes update mBatteryLevel.
    mBatteryStateReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        // A missing extra yields 0; the value is sent raw and not scaled to a percentage.
        mBatteryLevel = intent.getIntExtra("level", 0);
      }
    };
    
    mContext.registerReceiver(mBatteryStateReceiver,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  /**
   * Terminate navigation thread.
   * After calling this method navigation cannot be restarted!
   */
  public synchronized void terminate()
  {
    // run() notices the flag on its next pass; telling both sub-threads to stop here lets the
    // joins at the end of run() finish.
    mStopFlag = true;
    mMeasureThread.terminate();
    mSensorThread.terminate();
    // Also cancels any pending login and drops the authenticated user.
    stopAuthentication();
  }

  
  /**
   * Set user hash.
   * @param userHash - user hash
   */
  public synchronized void setUserHash(String userHash)
  {
    // An unchanged hash returns early, so a logged-in user stays logged in.
    if (mUserHash.equals(userHash))
      return;
    // stopAuthentication reinitialises the loader with the default hash, so the reinitialisation
    // with the new hash must come after it.
    stopAuthentication();
    mUserHash = userHash;
    LocationLoader.initialize(mContext, mUserHash, mServerUrl);
  }
  
  /**
   * Set server URL.
   * @param serverUrl - server URL (should start with 'http://' or 'https://')
   */
  public synchronized void setServer(String serverUrl)
  {
    // An unchanged URL returns early and keeps the login; any other value logs the user out first.
    if (mServerUrl.equals(serverUrl))
      return;
    stopAuthentication();
    if (serverUrl.startsWith("https://"))
    {
      mServerUrl  = serverUrl;
      mServerHost = serverUrl.substring(8);
    }
    else if (serverUrl.startsWith("http://"))
    {
      mServerUrl  = serverUrl;
      mServerHost = serverUrl.substring(7);
    }
    else
    {
      // An unsupported prefix only logs, keeping the previous URL and host, and the loader is
      // still reinitialised with them.
      if (DEBUG_LEVEL >= 1)
      {
        Log.e(TAG, "Invalid server URL: " + serverUrl);
        Log.e(TAG, "Server URL should start from 'http[s]://' prefix!");
      }
    }
    LocationLoader.initialize(mContext, mUserHash, mServerUrl);
  }

  /**
   * Start user authentication using login and password.
   * Authentication should be finished with {@link NavigationThread#isAuthenticated isAuthenticated()}
   * @param login - login string
   * @param password - password string
   */
  public synchronized void startAuthentication(String login, String password)
  {
    // Cancels any earlier login attempt, so at most one poster handle exists at a time.
    stopAuthentication();
    
    String urlStr = mServerUrl + "/userAuth?format=xml";
    String boundary = "iuJiWoa6hiGud8hiih8duGih6aoWiJui";
    
    // Hand-built multipart/form-data body with two fields, email and password, each part opened by
    // "--boundary" and the body closed by "--boundary--".
    String body =
      String.format(Locale.ENGLISH, "--%s\r\n", boundary) +
      "Content-Disposition: form-data; name=\"email\"\r\n" +
      "\r\n" +
      String.format(Locale.ENGLISH, "%s\r\n", login) +
      String.format(Locale.ENGLISH, "--%s\r\n", boundary) +
      "Content-Disposition: form-data; name=\"password\"\r\n" +
      "\r\n" +
      String.format(Locale.ENGLISH, "%s\r\n", password) +
      String.format(Locale.ENGLISH, "--%s--\r\n", boundary);
    
    // Raw HTTP/1.1 request with the full URL in the request line; Content-Length is the body's
    // character count.
    String header =
      String.format(Locale.ENGLISH, "POST %s HTTP/1.1\r\n", urlStr) +
      String.format(Locale.ENGLISH, "Host: %s\r\n", mServerHost) +
      "Connection: close\r\n" +
      String.format(Locale.ENGLISH, "Content-Type: multipart/form-data; boundary=%s\r\n", boundary) +
      String.format(Locale.ENGLISH, "Content-Length: %d\r\n", body.length()) +
      "\r\n";

    String request  = header + body;
    // The native poster writes the server reply to auth.xml in the home directory, where
    // checkAuthentication reads it.
    String fileName = LocationLoader.getHomeDir(mContext) + "/auth.xml";
    
    if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Authentication request: %s", header));
    // Deleting the old reply first means checkAuthentication cannot parse a stale result from an
    // earlier login.
    new File(fileName).delete();
    mAuthId = NativeUtils.jniStartUrlPoster(urlStr, request, fileName);
    // From here run() polls checkAuthentication on every pass until the poster ends.
    mAuthStatus = "AUTH_NOT_READY";
  }
  
  /**
   * Called from run() while mAuthId is 0 or greater; it moves mAuthStatus to NOT_READY,
   * SERVER_ERROR, FAILED or SUCCESS and releases the poster handle once the poster stops reporting
   * progress.
   */
  private synchronized String checkAuthentication()
  {
    // Without a running poster the status falls back to AUTH_NOT_STARTED.
    if (mAuthId < 0)
    {
      if (DEBUG_LEVEL >= 1) Log.e(TAG, String.format(Locale.ENGLISH, "Authentication is not started"));
      mAuthStatus = "AUTH_NOT_STARTED";
      return mAuthStatus;
    }
    
    // Authentication progress (0..99 while loading, 100 when finished)
    int percent = NativeUtils.jniCheckLocationLoader(mAuthId);

    // Progress 0..99 means the reply is still loading; any other value ends the request, and the
    // handle is released before the result is examined.
    if (percent >= 0 && percent < 100)
    {
      mAuthStatus = "AUTH_NOT_READY";
      if (DEBUG_LEVEL >= 2) Log.d(TAG, "Check authentication: " + mAuthStatus);
      return mAuthStatus;
    }
    else
    {
      NativeUtils.jniStopLocationLoader(mAuthId);
      mAuthId = -1;
    }
    
    // A finished poster reports exactly 100; any other value, such as a negative error, counts as
    // a server error.
    if (percent != 100)
    {
      mAuthStatus = "AUTH_SERVER_ERROR";
      if (DEBUG_LEVEL >= 2) Log.d(TAG, "Authentication result: " + mAuthStatus);
      return mAuthStatus;
    }
    
    String fileName = LocationLoader.getHomeDir(mContext) + "/auth.xml";
    // The reply file is deleted right after parsing so it cannot be read a second time.
    UserInfo ui = Parser.parseAuthXml(fileName);
    new File(fileName).delete();
    // A reply that does not parse, or a user whose active flag is 0, fails the login.
    if (ui == null || ui.active == 0)
    {
      mAuthStatus = "AUTH_FAILED";
      if (DEBUG_LEVEL >= 2) Log.d(TAG, "Authentication result: " + mAuthStatus);
      return mAuthStatus;
    }

    // The loader switches to the hash returned for the user, but mUserHash is left unchanged, so
    // venue and action URLs keep using it.
    LocationLoader.initialize(mContext, ui.hash, mServerUrl);
    mAuthUser = ui;
    mAuthStatus = "AUTH_SUCCESS";
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Authentication result: " + mAuthStatus);
    return mAuthStatus;
  }

  /**
   * Logout the current user
   */
  public synchronized void stopAuthentication()
  {
    // Called by terminate, setUserHash, setServer and startAuthentication as well as by users
    // logging out.
    Log.d(TAG, "Stop authentication (logging out)");
    // A running poster is stopped so its handle is freed and run() stops polling it.
    if (mAuthId >= 0)
    {
      NativeUtils.jniStopLocationLoader(mAuthId);
      mAuthId = -1;
    }
    
    // Loader requests go back to the default hash until the next successful login.
    LocationLoader.initialize(mContext, "0000-0000-0000-0000", mServerUrl);
    mAuthStatus = "AUTH_NOT_STARTED";
    mAuthUser = null;
  }

  /**
   * Is the current user authenticated?
   * @return {@code true} if user is authenticated, {@code false} otherwise
   */
  public synchronized boolean isAuthenticated()
  {
    return mAuthUser != null;
  }
  
  /**
   * Get current authentication status
   * @return one of the following: AUTH_NOT_STARTED, AUTH_NOT_READY, AUTH_SUCCESS,
   * AUTH_FAILED, AUTH_SERVER_ERROR
   */
  public synchronized String getAuthenticationStatus()
  {
    // Returns a new String, so callers never hold the field itself.
    return new String(mAuthStatus);
  }
  
  /**
   * Get current authenticated user
   * @return {@link UserInfo UserInfo} object
   */
  public synchronized UserInfo getAuthenticatedUser()
  {
    // Returns a copy built by the UserInfo copy constructor, or null when nobody is logged in.
    return mAuthUser == null ? null : new UserInfo(mAuthUser);
  }

  /**
   * Set the navigation mode
   * All supported modes can be found in {@link NavigationThread navigation_thread}
   * @param mode - navigation mode (can be MODE_IDLE, MODE_SCAN, MODE_NORMAL, etc)
   */
  public synchronized void setMode(int mode)
  {
    // Early return keeps the counters, timers and error code when the same mode is set again.
    if (mMode == mode) return;    // Do not update mode if it has not changed
    // Every real switch resets the scan and sensor time bounds, the start time, the message count
    // and the error code to the switch moment.
    long timeNow = DateTimeUtils.currentTimeMillis();
    
    mMode       = mode;
    mFromTime   = timeNow;
    mScanTime   = timeNow;
    mSensorTime = timeNow;
    mTotalMessages = 0;
    mErrorCode     = 0;
    // An unlisted mode value matches no case, so mFreq, mPostTimeout and the sub-thread settings
    // keep their previous values.
    switch (mode)
    {
      case MODE_IDLE:
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode IDLE");
        mPostTimeout = 0;
        mFreq        = 0;
        mMeasureThread.setWifiScanEnabled(false);
        mMeasureThread.setBluetoothScanEnabled(false, 0, 0);
        mSensorThread.setSensorsEnabled(false, 0);
        mSensorThread.setGpsEnabled(false, 0);
        break;
      // SCAN turns on every source with fixed values but leaves mFreq at 0; run() builds no
      // messages in this mode and only resets its beacon state.
      case MODE_SCAN:
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode SCAN");
        mPostTimeout = 0;
        mFreq        = 0;
        mMeasureThread.setWifiScanEnabled(true);
        mMeasureThread.setBluetoothScanEnabled(true, 1000, 100);
        mSensorThread.setSensorsEnabled(true, 1);
        mSensorThread.setGpsEnabled(true, 1000);
        break;
      case MODE_NORMAL:
      // FILE uses the NORMAL setup; its frequency sets how fast run() replays messages from the
      // file.
      case MODE_FILE:
        if (DEBUG_LEVEL >= 2) Log.d(TAG, mode == MODE_FILE ? "Set mode FILE" : "Set mode NORMAL");
        mFreq        = NORMAL_NAVIGATION_FREQUENCY;
        mPostTimeout = NORMAL_POST_TIMEOUT;
        mMeasureThread.setWifiScanEnabled(NORMAL_WIFI_SCAN_ENABLED);
        mMeasureThread.setBluetoothScanEnabled(NORMAL_BLUETOOTH_SCAN_ENABLED, NORMAL_BLUETOOTH_SCAN_TIMEOUT, NORMAL_BLUETOOTH_SLEEP_TIMEOUT);
        mSensorThread.setSensorsEnabled(NORMAL_SENSORS_ENABLED, NORMAL_SENSORS_DELAY);
        mSensorThread.setGpsEnabled(NORMAL_GPS_ENABLED, NORMAL_GPS_DELAY);
        break;
      case MODE_ECONOMIC1:
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC-1");
        mFreq        = ECONOMIC1_NAVIGATION_FREQUENCY;
        mPostTimeout = ECONOMIC1_POST_TIMEOUT;
        mMeasureThread.setWifiScanEnabled(ECONOMIC1_WIFI_SCAN_ENABLED);
        mMeasureThread.setBluetoothScanEnabled(ECONOMIC1_BLUETOOTH_SCAN_ENABLED, ECONOMIC1_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC1_BLUETOOTH_SLEEP_TIMEOUT);
        mSensorThread.setSensorsEnabled(ECONOMIC1_SENSORS_ENABLED, ECONOMIC1_SENSORS_DELAY);
        mSensorThread.setGpsEnabled(ECONOMIC1_GPS_ENABLED, ECONOMIC1_GPS_DELAY);
        break;
      case MODE_ECONOMIC2:
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set mode ECONOMIC-2");
        mFreq        = ECONOMIC2_NAVIGATION_FREQUENCY;
        mPostTimeout = ECONOMIC2_POST_TIMEOUT;
        mMeasureThread.setWifiScanEnabled(ECONOMIC2_WIFI_SCAN_ENABLED);
        mMeasureThread.setBluetoothScanEnabled(ECONOMIC2_BLUETOOTH_SCAN_ENABLED, ECONOMIC2_BLUETOOTH_SCAN_TIMEOUT, ECONOMIC2_BLUETOOTH_SLEEP_TIMEOUT);
        mSensorThread.setSensorsEnabled(ECONOMIC2_SENSORS_ENABLED, ECONOMIC2_SENSORS_DELAY);
        mSensorThread.setGpsEnabled(ECONOMIC2_GPS_ENABLED, ECONOMIC2_GPS_DELAY);
        break;
    }
  }


  /**
   * Set navigation file used for {@link NavigationThread#MODE_FILE MODE_FILE}
   * @param filename - file name
   */
  public synchronized void setNavigationFile(String filename)
  {
    // The file cannot be changed while a replay is in progress; leave MODE_FILE first, and run()
    // then opens the new name on the next replay.
    if (mMode == MODE_FILE)
    {
      if (DEBUG_LEVEL >= 1) Log.e(TAG, "Unable to set navigation file! Current file is not finished!");
      return;
    }
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set navigation file: " + filename);
    // Null is stored as is; run() waits without reading while in MODE_FILE with no file set.
    mNavigationFile = filename == null ? null : new String(filename);
  }

  /**
   * Set log file
   * All navigation messages will be saved to the specified file
   * @param filename - file name (null if no log is needed)
   */
  public synchronized void setLogFile(String filename)
  {
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set log file: " + filename);
    // navigateByMessage appends every input message plus a blank line to this file, and
    // readNextMessage splits on that blank line, so a log written here can be replayed with
    // MODE_FILE.
    mLogFile = filename == null ? null : new String(filename);
  }

  /**
   * Set track file
   * Track consists of user locations (filtered coordinates)
   * All track messages will be saved to the specified track file
   * @param filename - file name (null if no track is needed)
   */
  public synchronized void setTrackFile(String filename)
  {
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set track file: " + filename);
    // updateDevice appends one line per device update to this file.
    mTrackFile = (filename == null) ? null : new String(filename);
  }

  /**
   * Enable or disable posting messages to server
   * @param enabled - {@code true} if posting needs to be enabled
   */
  public synchronized void setPostEnabled(boolean enabled)
  {
    // Read by updateDevice, postMessage, postBeaconMap and run(), so turning it off stops
    // position, extra and beacon posts alike.
    mPostEnabled = enabled;
  }

  /**
   * Enable PDR module with defined initial location point
   * @param subLoc - sub-location number
   * @param x - x-coordinate
   * @param y - y-coordinate
   */
  public synchronized void setPdrEnabled(int subLoc, float x, float y)
  {
    // The flag only mirrors the last call; the native module receives the starting sublocation and
    // coordinates.
    mPdrEnabled = true;
    if (DEBUG_LEVEL >= 2)
      Log.d(TAG, String.format(Locale.ENGLISH, "Set PDR enabled: [%d, %.2f, %.2f]", subLoc, x, y));
    NativeUtils.jniNavigateEnablePdr(subLoc, x, y);
  }
  
  /**
   * Disable PDR module
   */
  public synchronized void setPdrDisabled()
  {
    // Clears the flag and switches the native module off.
    mPdrEnabled = false;
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Set PDR disabled");
    NativeUtils.jniNavigateDisablePdr();
  }

  /**
   * Load a map archive
   * @param filename - archive file name
   * @return true if configuration is successfully loaded, false otherwise
   */
  public synchronized boolean loadArchive(String filename)
  {
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Loading map archive: " + filename);
    // The previous error, start time and message count are cleared before any check, so
    // getLastError returns null after a successful load.
    mError = null; mFromTime = 0; mTotalMessages = 0;
    // A null or empty name unloads the current archive and counts as success.
    if (filename == null || filename.length() == 0)
    {
      mLocation = null;
      return true;
    }

    Location location = new Location();
    location.archiveFile = new String(filename);

    // config.xml is the only required entry; without it, or when it is empty, the current
    // mLocation is left untouched.
    byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
    if (configData == null || configData.length == 0)
    {
      mError = "Invalid or corrupted map archive (unable to read 'config.xml')!";
      if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
      return false;
    }

    // A config that fails to parse also returns false before mLocation is replaced.
    if (!Parser.parseConfigXml(configData, location))
    {
      mError = "Invalid or corrupted 'config.xml'!";
      if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
      return false;
    }
    
    // mLocation is replaced before the native load, and a false return after this point clears it.
    mLocation = location;

    // beacons.xml and version.txt are optional; when missing or empty they are skipped.
    byte[] beaconsData = NativeUtils.jniZipReadFile(filename, "beacons.xml");
    if (beaconsData != null && beaconsData.length > 0)
      Parser.parseBeaconsXml(beaconsData, location);

    byte[] versionData = NativeUtils.jniZipReadFile(filename, "version.txt");
    if (versionData != null && versionData.length > 0)
      Parser.parseVersion(versionData, location);

    // Entry names are sorted, so the .ini files are parsed in name order; entries with other
    // suffixes are ignored here.
    String[] files = NativeUtils.jniZipGetFiles(filename);
    Arrays.sort(files);
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].endsWith(".ini"))
      {
        byte[] iniData = NativeUtils.jniZipReadFile(filename, files[i]);
        if (iniData != null && iniData.length > 0)
          Parser.parseIniData(iniData, files[i], location);
      }
    }
    
    // Read archive using JNI
    int ret = NativeUtils.jniLoadArchive(filename, getDeviceId(), getDeviceName(), getMacAddress());
    
    // A nonzero native result unloads the archive, so later navigation passes report
    // ERROR_CODE_NO_CONFIG.
    if (ret != 0)
    {
      mError = "Invalid or corrupted archive!";
      if (DEBUG_LEVEL >= 1) Log.e(TAG, mError);
      mLocation = null;
      return false;
    }

    // Broadcasts the loaded location id as a decimal string under a fixed key and value pair.
    Intent beaconIntent = new Intent("com.obtebex.obtebex.beacon_service");
    beaconIntent.putExtra("beacon_service_key", "location_id");
    beaconIntent.putExtra("beacon_service_value", String.format(Locale.ENGLISH, "%d", mLocation.id));
    mContext.sendBroadcast(beaconIntent);

    // Cached venue and action files for the location are deleted so the loaders fetch fresh
    // copies.
    String venuesFile = LocationLoader.getLocationDir(mContext, mLocation.name) + "/venues.xml";
    new File(venuesFile).delete();
    
    String actionsFile = LocationLoader.getLocationDir(mContext, mLocation.name) + "/actions.xml";
    new File(actionsFile).delete();
    
    // Null lists make updateVenueLoader and updateActionLoader start new downloads on the next
    // pass of run().
    mVenues = null; mVenueCategories = null; mActions = null;
    return true;
  }

  /**
   * Get configuration for archive
   * @param filename - archive file name
   * @return Location object if successful, null otherwise
   */
  public synchronized Location lookupArchive(String filename)
  {
    // Parses the same config, beacon and version entries as loadArchive but changes no state,
    // skips the .ini files and the native load.
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Lookup archive: " + filename);
    if (filename == null || filename.length() == 0)
      return null;

    Location location = new Location();
    location.archiveFile = new String(filename);

    byte[] configData = NativeUtils.jniZipReadFile(filename, "config.xml");
    // A missing, empty or unparsable config.xml returns null.
    if (configData == null || configData.length == 0)
      return null;
    if (!Parser.parseConfigXml(configData, location))
      return null;

    byte[] beaconsData = NativeUtils.jniZipReadFile(filename, "beacons.xml");
    if (beaconsData != null && beaconsData.length > 0)
      Parser.parseBeaconsXml(beaconsData, location);

    byte[] versionData = NativeUtils.jniZipReadFile(filename, "version.txt");
    if (versionData != null && versionData.length > 0)
      Parser.parseVersion(versionData, location);

    return location;
  }
  
  /**
   * Unload current map archive
   */
  public synchronized void cancelArchive()
  {
    // Only forgets the loaded archive and makes no native call; later navigation passes then
    // report ERROR_CODE_NO_CONFIG.
    mLocation = null;
  }
  
  /**
   * Load measurements
   * @return {@code true} if successful, {@code false} otherwise
   */
  public synchronized boolean loadMeasurements()
  {
    // Requires a loaded archive; an absent or empty measure.xml also returns false.
    if (mLocation == null)
      return false;
    byte[] measureData = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
    if (measureData != null && measureData.length > 0)
      return Parser.parseMeasureXml(measureData, mLocation);
    return false;
  }
  
  /**
   * Append search target
   * @param P - target location point
   */
  public synchronized void addTarget(LocationPoint P)
  {
    // Adds one target in the native router next to any targets already set.
    NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
  }
  
  /**
   * Set search target
   * Cancel all previous targets and add the specified target
   * @param P - target location point
   */
  public synchronized void setTarget(LocationPoint P)
  {
    // Cancelling first leaves P as the only target.
    cancelTargets();
    addTarget(P);
  }
  
  /**
   * Cancel all search targets
   */
  public synchronized void cancelTargets()
  {
    NativeUtils.jniCancelTargets();
  }
  
  /**
   * Make routes between source point P ans a set of target points
   * @param P - source point
   * @param Q - a set of target points
   * @return always null (not implemented)
   */
  public List<DevicePath> makeRoutes(LocationPoint P, List<LocationPoint> Q)
  {
    if (mLocation == null)
      return null;
    
    // Not implemented
    return null;
  }
  
  /**
   * Make route from 'P' to 'Q'.
   * @param P - source point
   * @param Q - target point
   * @return an array of location point which form the path
   */
  public LocationPoint[] makeRoute(LocationPoint P, LocationPoint Q)
  {
    // The native router returns XML with one vertex element per path point; an empty or null reply
    // means no route.
    if (mLocation == null)
      return null;
    String pathStr = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y);
    Log.d(TAG, "Route: " + pathStr);
    if (pathStr == null || pathStr.length() == 0)
      return null;
    try
    {
      synchronized (mBuilderLock)
      {
        // Factory and builder are created once and reused; creation happens under the lock because
        // parseMessage shares them.
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return null;
        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return null;
      }

      InputStream stream = new ByteArrayInputStream(pathStr.getBytes("UTF-8"));
      org.w3c.dom.Document doc;
      // Only the parse needs the lock; walking the finished Document uses no shared state.
      synchronized (mBuilderLock)
      {
        doc = mBuilder.parse(stream);
      }
      org.w3c.dom.Element rootElem = doc.getDocumentElement();
      org.w3c.dom.NodeList vertexNodes = rootElem.getElementsByTagName("vertex");
      // The array length is the vertex count; an attribute that fails to parse leaves that
      // LocationPoint field at its default.
      LocationPoint[] path = new LocationPoint[vertexNodes.getLength()];
      for (int i = 0; i < vertexNodes.getLength(); i++)
      {
        org.w3c.dom.Element vertexElement = (org.w3c.dom.Element)vertexNodes.item(i);
        LocationPoint v = new LocationPoint();
        try {v.subLocation = Integer.parseInt(vertexElement.getAttribute("sublocation"));} catch (Throwable e) {}
        try {v.x = Float.parseFloat(vertexElement.getAttribute("x"));} catch (Throwable e) {}
        try {v.y = Float.parseFloat(vertexElement.getAttribute("y"));} catch (Throwable e) {}
        path[i] = v;
      }
      return path;
    }
    catch (Throwable e)
    {
      if (DEBUG_LEVEL >= 1)
      {
        Log.e(TAG, Log.getStackTraceString(e));
        Log.e(TAG, pathStr);
      }
      return null;
    }
  }

  /**
   * Get details of current device
   * @return DeviceInfo object for the current device if successful, NULL otherwise
   */
  public synchronized DeviceInfo getDeviceInfo()
  {
    // Returns the stored entry itself, not a copy; the map is rebuilt from each navigation reply
    // and aged out by run().
    String deviceId = getDeviceId();
    for (Map.Entry<String,DeviceInfo> d : mDeviceMap.entrySet())
    {
      DeviceInfo info = d.getValue();
      // In MODE_FILE the first entry in key order is returned whatever its id, so replayed
      // messages recorded on another device still give a result.
      if (info.id.equals(deviceId) || mMode == MODE_FILE)
        return info;
    }
    return null;
  }

  /**
   * Get list of all devices (current and external)
   * @return list of DeviceInfo objects
   */
  public synchronized List<DeviceInfo> getDeviceList()
  {
    // Each entry is copied, so callers can keep the list after run() removes devices.
    List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    for (Map.Entry<String,DeviceInfo> d : mDeviceMap.entrySet())
    {
      DeviceInfo info = d.getValue();
      devices.add(new DeviceInfo(info));
    }
    return devices;
  }
  
  /**
   * Get current mode
   * @return navigation mode
   */
  public synchronized int getMode()
  {
    return mMode;
  }

  /**
   * Get current log file
   * @return log file set by {@link NavigationThread#setLogFile setLogFile()}
   */
  public synchronized String getLogFile()
  {
    return mLogFile == null ? null : new String(mLogFile);
  }

  /**
   * Get current track file
   * @return track file set by {@link NavigationThread#setTrackFile setTrackFile()}
   */
  public synchronized String getTrackFile()
  {
    return (mTrackFile == null) ? null : new String(mTrackFile);
  }

  /**
   * Get current navigation file
   * @return navigation file set by {@link NavigationThread#setNavigationFile setNavigationFile()}
   */
  public synchronized String getNavigationFile()
  {
    return mNavigationFile == null ? null : new String(mNavigationFile);
  }

  /**
   * Get last error message (if any)
   * @return error message
   */
  public synchronized String getLastError()
  {
    return (mError == null) ? null : new String(mError);
  }

  /**
   * Get archive file path used in the current thread
   * @return archive path
   */
  public synchronized String getArchivePath()
  {
    // Copies the archive path of the loaded location, or returns null when none is loaded.
    return mLocation == null ? null : new String(mLocation.archiveFile);
  }
  
  /**
   * Get current location (if any)
   * @return Location object
   */
  public synchronized Location getLocation()
  {
    // Returns the shared Location object rather than a copy.
    return mLocation;
  }
  
  /**
   * Are we currently in some location?
   * @return {@code true} if we're currently in some location, {@code false} otherwise
   */
  public synchronized boolean hasLocation()
  {
    return (mLocation != null);
  }
  
  /**
   * Get ID of current location (0 if we're currently out of any location)
   * @return location ID
   */
  public synchronized int getLocationId()
  {
    // 0 when no archive is loaded, as the method's comment states.
    return (mLocation != null) ? mLocation.id : 0;
  }
  
  /**
   * 0 after a successful navigation pass or a mode switch, one of the ERROR_CODE_* values, or the
   * code parsed from a native reply.
   */
  public synchronized int getErrorCode()
  {
    return mErrorCode;
  }

  /**
   * Whole seconds since mFromTime; 12500 ms after a mode switch gives 12.
   */
  public synchronized int getTotalTime()
  {
    return (int)((DateTimeUtils.currentTimeMillis() - mFromTime) / 1000);
  }

  /**
   * Counts messages built or replayed since the last mode switch or archive load.
   */
  public synchronized int getTotalMessages()
  {
    return mTotalMessages;
  }
  
  /**
   * The accessors and setters from here down are not synchronized and go straight to the measure
   * or sensor thread.
   */
  public boolean isWifiEnabled()
  {
    return mMeasureThread.isWifiEnabled();
  }

  public boolean isBluetoothEnabled()
  {
    return mMeasureThread.isBluetoothEnabled();
  }

  /**
   * The argument is the time bound handed to the measure thread; run() passes mScanTime.
   */
  public List<WScanResult> getScanResults(long scanTime)
  {
    return mMeasureThread.getScanResults(scanTime);
  }
  
  public List<SensorResult> getSensorResults(long sensorTime)
  {
    return mSensorThread.getSensorResults(sensorTime);
  }

  public String getDeviceName()
  {
    return mMeasureThread.getDeviceName();
  }

  public String getDeviceId()
  {
    return mMeasureThread.getDeviceId();
  }

  public String getMacAddress()
  {
    return mMeasureThread.getMacAddress();
  }
  
  public float[] getAccelVector()
  {
    return mSensorThread.getAccelVector();
  }
  
  public float[] getMagnetVector()
  {
    return mSensorThread.getMagnetVector();
  }
  
  public float[] getGyroVector()
  {
    return mSensorThread.getGyroVector();
  }
  
  public float[] getOrientVector()
  {
    return mSensorThread.getOrientVector();
  }
  
  public double[] getLocationVector()
  {
    return mSensorThread.getLocationVector();
  }
  
  /**
   * These setters change the sub-threads directly; the next real setMode call overwrites the
   * scanning and sensor settings again.
   */
  public void setBluetoothEnabled(boolean enabled)
  {
    mMeasureThread.setBluetoothEnabled(enabled);
  }

  public void setBluetoothScanEnabled(boolean enabled, int scanTimeout, int sleepTimeout)
  {
    mMeasureThread.setBluetoothScanEnabled(enabled, scanTimeout, sleepTimeout);
  }

  public void setWifiEnabled(boolean enabled)
  {
    mMeasureThread.setWifiEnabled(enabled);
  }
  
  public void setWifiScanEnabled(boolean enabled)
  {
    mMeasureThread.setWifiScanEnabled(enabled);
  }
  
  public void setSensorsEnabled(boolean sensorsEnabled, int sensorGap)
  {
    mSensorThread.setSensorsEnabled(sensorsEnabled, sensorGap);
  }
  
  public void setGpsEnabled(boolean gpsEnabled, int gpsGap)
  {
    mSensorThread.setGpsEnabled(gpsEnabled, gpsGap);
  }

  /**
   * Null passes through; ampersands are replaced first so the entities added afterwards are not
   * escaped twice, e.g. "a<b&c" becomes "a&lt;b&amp;c".
   */
  private static String escapeXml(String s)
  {
    if (s == null)
      return null;
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
  }
  
  /**
   * Build message for server
   * <ul>
   * <li>timeNow - current time in millisec</li>
   * <li>packetNumber - number of the packet</li>
   * <li>scanResults - list of scanned WiFi and Bluetooth results</li>
   * <li>checkPoint - name of a checkpoint</li>
   * </ul>
   */
  public String buildMessage(long timeNow, int packetNumber,
    List<WScanResult> scanResults, List<SensorResult> sensorResults, String checkPoint)
  {
    // Builds the XML sent to the native navigator: one device element, then entries for scan
    // results and sensors for sensor readings, each with its age in milliseconds relative to
    // timeNow.
    StringBuilder bld = new StringBuilder();
    int i;
    
    bld.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    // run() increments mPacketNumber before each call, so the first message carries 1.
    bld.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));

    String deviceId = mMeasureThread.getDeviceId();
    String deviceName = mMeasureThread.getDeviceName();
    String macAddress = mMeasureThread.getMacAddress();
    // The location attribute is "id:version" with a trailing "+" for a modified archive, e.g. id
    // 12, version 3, modified gives "12:3+"; it is empty with no archive.
    String location   = "";
    if (mLocation != null)
    {
      location = String.format(Locale.ENGLISH, "%d:%d", mLocation.id, mLocation.version);
      if (mLocation.modified)
        location += "+";
    }
    // A null checkPoint adds nothing; run() always passes null, and other values are inserted
    // without escaping.
    String cp = (checkPoint == null) ? "" : "checkPoint=\"" + checkPoint + "\"";
    // Model, id and address are escaped; time is formatted from timeNow by
    // DateTimeUtils.currentDate.
    bld.append(String.format(Locale.ENGLISH,
      "  <device type=\"android\" model=\"%s\" id=\"%s\" address=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\"/>\n",
      escapeXml(deviceName), escapeXml(deviceId), escapeXml(macAddress), "659d417", mBatteryLevel, location, cp, DateTimeUtils.currentDate(timeNow)));

    bld.append(String.format(Locale.ENGLISH, "  <entries>\n"));
    if (scanResults != null)
    {
      for (i = 0; i < scanResults.size(); i++)
      {
        WScanResult result = scanResults.get(i);
        // Results stamped after timeNow are left out; the offset is timeNow minus result.time, so
        // a result at 9950 ms with timeNow 10000 ms gets offset 50.
        if (result.time > timeNow) continue;
        // Type 1 is written as WIFI, 2 as BLE and 3 as BEACON; any other type is dropped. Only the
        // beacon name is escaped.
        switch (result.type)
        {
          case 1: // WiFi
            bld.append(String.format(Locale.ENGLISH, "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
              result.BSSID, result.level, result.frequency, timeNow - result.time));
            break;
          case 2: // BLE
            bld.append(String.format(Locale.ENGLISH, "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
              result.BSSID, result.level, timeNow - result.time));
            break;
          case 3: // Beacon
            bld.append(String.format(Locale.ENGLISH, "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
              escapeXml(result.BSSID), result.level, result.power, result.battery, result.distance, timeNow - result.time));
            break;
        }
      }
    }
    bld.append(String.format(Locale.ENGLISH, "  </entries>\n"));
    
    // Sensor data
    bld.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
    if (sensorResults != null)
    {
      for (i = 0; i < sensorResults.size(); i++)
      {
        SensorResult result = sensorResults.get(i);
        // The same rule applies: readings newer than timeNow are skipped.
        if (result.time > timeNow) continue;
        String type = "";
        // Types 101..105 map to names; an unknown type is still written, with an empty type
        // attribute and the four-decimal format.
        switch (result.type)
        {
          case 101: type = "ACCELEROMETER"; break;
          case 102: type = "MAGNETOMETER";  break;
          case 103: type = "GYROSCOPE";     break;
          case 104: type = "ORIENTATION";   break;
          case 105: type = "LOCATION";      break;
        }
        
        // LOCATION readings keep 8 decimals on all four values; the others keep 4 decimals on the
        // first three and round the fourth to a whole number. Every reading needs at least four
        // values.
        if (result.type != 105)
        {
          bld.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
            type, result.values[0], result.values[1], result.values[2], result.values[3], timeNow - result.time));
        }
        else
        {
          bld.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n",
            type, result.values[0], result.values[1], result.values[2], result.values[3], timeNow - result.time));
        }
      }
    }
    bld.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
    
    bld.append("</message>\n");
    return bld.toString();
  }
  
  /**
   * Reads the native reply and calls updateDevice once per device element; it is not synchronized,
   * and only the builder use and updateDevice take locks.
   */
  public void parseMessage(String message)
  {
    if (DEBUG_LEVEL >= 3) Log.d(TAG, message);
    try
    {
      // Returns quietly if no factory or builder can be created.
      synchronized (mBuilderLock)
      {
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return;
        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return;
      }
      String deviceId, deviceType, deviceTime;
      int deviceLocation, deviceSubLocation;
      float deviceX, deviceY, deviceZ;
      float deviceR, deviceAzimuth, devicePitch, deviceRoll;
      float stepLength; int stepCount;
      String postMessage;
      List<DevicePath> paths;
      List<ZoneInfo> zones;
      
      // Parse incoming XML-data
      InputStream stream = new ByteArrayInputStream(message.getBytes("UTF-8"));
      org.w3c.dom.Document doc;
      synchronized (mBuilderLock)
      {
        doc = mBuilder.parse(stream);
      }
      org.w3c.dom.Element rootElem = doc.getDocumentElement();
      // getElementsByTagName matches device elements at any depth below the root.
      org.w3c.dom.NodeList deviceNodes = rootElem.getElementsByTagName("device");
      
      for (int i = 0; i < deviceNodes.getLength(); i++)
      {
        if (deviceNodes.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) continue;
        org.w3c.dom.Element deviceElem = (org.w3c.dom.Element)deviceNodes.item(i);
        deviceId        = deviceElem.getAttribute("id");
        deviceType      = deviceElem.getAttribute("type");
        deviceTime      = deviceElem.getAttribute("time");
        // Every field is reset per device, so a value from one device never carries over to the
        // next.
        deviceLocation  = 0;        // Undefined location number by default
        deviceSubLocation = 0;      // Undefined subLocation number by default
        deviceX         = 0;        // Undefined x-coordinate by default
        deviceY         = 0;        // Undefined y-coordinate by default
        deviceZ         = 0;        // Undefined z-coordinate by default
        deviceR         = 0;        // Undefined r-coordinate by default
        deviceAzimuth   = 0;        // Undefined azimuth by default
        devicePitch     = 0;        // Undefined pitch by default
        deviceRoll      = 0;        // Undefined roll by default
        stepLength      = 0;        // Undefined step length by default
        stepCount       = 0;        // Undefined step count by default
        postMessage     = "";       // Empty post message by default
        paths           = null;     // Undefined paths by default
        zones           = null;     // Undefined zones by default

        // Only direct children of the device are examined; each recognised child fills its own set
        // of fields.
        org.w3c.dom.NodeList subNodes = deviceElem.getChildNodes();
        for (int j = 0; j < subNodes.getLength(); j++)
        {
          if (subNodes.item(j).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) continue;
          org.w3c.dom.Element subElem = (org.w3c.dom.Element)subNodes.item(j);
          // Each attribute is parsed on its own; a missing or malformed value keeps that field at
          // 0.
          if (subElem.getNodeName().equals("coordinates"))
          {
            if (subElem.hasAttribute("location"))
            {
              try     {deviceLocation = Integer.parseInt(subElem.getAttribute("location"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("sublocation"))
            {
              try     {deviceSubLocation = Integer.parseInt(subElem.getAttribute("sublocation"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("x"))
            {
              try     {deviceX = Float.parseFloat(subElem.getAttribute("x"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("y"))
            {
              try     {deviceY = Float.parseFloat(subElem.getAttribute("y"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("z"))
            {
              try     {deviceZ = Float.parseFloat(subElem.getAttribute("z"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("r"))
            {
              try     {deviceR = Float.parseFloat(subElem.getAttribute("r"));}
              catch (Throwable e) {}
            }
          }
          if (subElem.getNodeName().equals("orientation"))
          {
            if (subElem.hasAttribute("azimuth"))
            {
              try     {deviceAzimuth = Float.parseFloat(subElem.getAttribute("azimuth"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("pitch"))
            {
              try     {devicePitch = Float.parseFloat(subElem.getAttribute("pitch"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("roll"))
            {
              try     {deviceRoll = Float.parseFloat(subElem.getAttribute("roll"));}
              catch (Throwable e) {}
            }
          }
          if (subElem.getNodeName().equals("step"))
          {
            if (subElem.hasAttribute("length"))
            {
              try     {stepLength = Float.parseFloat(subElem.getAttribute("length"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("count"))
            {
              try     {stepCount = Integer.parseInt(subElem.getAttribute("count"));}
              catch (Throwable e) {}
            }
          }
          // Each path element becomes one DevicePath sized to its vertex count; paths stays null
          // when the device has none.
          if (subElem.getNodeName().equals("path"))
          {
            org.w3c.dom.NodeList vertexNodes = subElem.getElementsByTagName("vertex");
            DevicePath path = new DevicePath(vertexNodes.getLength());
            
            if (subElem.hasAttribute("length"))
            {
              try {path.length = Float.parseFloat(subElem.getAttribute("length"));}
              catch (Throwable e) {}
            }
            
            for (int k = 0; k < vertexNodes.getLength(); k++)
            {
              LocationPoint P = new LocationPoint();
              org.w3c.dom.Element vertexElem = (org.w3c.dom.Element)vertexNodes.item(k);
              if (vertexElem.hasAttribute("sublocation"))
              {
                try     {P.subLocation = Integer.parseInt(vertexElem.getAttribute("sublocation"));}
                catch (Throwable e) {}
              }
              if (vertexElem.hasAttribute("x"))
              {
                try     {P.x = Float.parseFloat(vertexElem.getAttribute("x"));}
                catch (Throwable e) {}
              }
              if (vertexElem.hasAttribute("y"))
              {
                try     {P.y = Float.parseFloat(vertexElem.getAttribute("y"));}
                catch (Throwable e) {}
              }
              path.path[k] = P;
            }
            
            if (paths == null)
              paths = new ArrayList<DevicePath>();
            paths.add(path);
          }
          // A zone is kept only when its id parses to a value above 0; name and timeout are
          // optional.
          if (subElem.getNodeName().equals("zone"))
          {
            ZoneInfo Z = new ZoneInfo();
            if (subElem.hasAttribute("id"))
            {
              try     {Z.id = Integer.parseInt(subElem.getAttribute("id"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("timeout"))
            {
              try     {Z.timeout = Integer.parseInt(subElem.getAttribute("timeout"));}
              catch (Throwable e) {}
            }
            if (subElem.hasAttribute("name"))
            {
              Z.name = subElem.getAttribute("name");
            }
            if (Z.id > 0)
            {
              if (zones == null)
                zones = new ArrayList<ZoneInfo>();
              zones.add(Z);
            }
          }
          // Only CDATA children are read, and with several of them the last one wins; plain text
          // inside post is ignored.
          if (subElem.getNodeName().equals("post"))
          {
            org.w3c.dom.NodeList subSubNodes = subElem.getChildNodes();
            for (int k = 0; k < subSubNodes.getLength(); k++)
            {
              org.w3c.dom.Node cDataNode = subSubNodes.item(k);
              if (cDataNode.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                postMessage = cDataNode.getNodeValue();
            }
          }
        }
        
        // Devices without an id share one fixed placeholder key and therefore one map entry.
        if (deviceId == null || deviceId.length() == 0)
          deviceId = "00:00:00:00:00:00";
        if (deviceId.length() > 0)
        {
          // Fields are passed one by one; updateDevice creates or overwrites the map entry and may
          // post it.
          updateDevice(deviceId, deviceType, deviceTime, deviceLocation, deviceSubLocation,
            deviceX, deviceY, deviceZ, deviceR, deviceAzimuth, devicePitch, deviceRoll,
            stepLength, stepCount, postMessage, paths, zones);
        }
      }
    }
    catch (Throwable e)
    {
      if (DEBUG_LEVEL >= 1)
      {
        Log.e(TAG, Log.getStackTraceString(e));
        Log.e(TAG, message);
      }
    }
  }

  /**
   * Loader handle, 0 when idle; with the state and time fields it is used only by the run thread,
   * while the lists are also read by getters under the monitor.
   */
  private int mVenueLoader = 0;
  private int mVenueLoaderState = 0;
  private long mVenueLoaderTime = 0;
  private List<Venue> mVenues = null;
  private List<Venue.Category> mVenueCategories = null;
  private int mVenueLocationId = 0;
  /**
   * Runs once per pass of run() as a small state machine: start a download when idle and nothing
   * is loaded for the current location, otherwise poll it, time it out, or parse the finished
   * file.
   */
  private void updateVenueLoader()
  {
    Location location;
    synchronized (this)
    {
      // mLocation is copied under the monitor so the rest of the pass works on one consistent
      // location.
      location = mLocation;
    }
    if (location == null || location.id == 0)
      return;

    // Seconds, to match LOADER_TIMEOUT.
    long timeNow = DateTimeUtils.currentTimeMillis() / 1000;
    String venueFile = LocationLoader.getLocationDir(mContext, location.name) + "/venues.xml";
    // The URL uses mUserHash, the hash given to the constructor or setUserHash.
    String venueUrl  = String.format(Locale.ENGLISH,
      "%s/venues?locationId=%d&format=xml&userHash=%s",
      mServerUrl, location.id, mUserHash);
    
    // Only one download runs at a time. A new one starts only while no venue list is loaded for
    // the current location, so after a failure or timeout the next pass tries again.
    if (mVenueLoader == 0)
    {
      if (mVenues == null || mVenueLocationId != location.id)
      {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "VenueLoader: STARTED");
        mVenueLocationId = location.id;
        mVenueLoader = LocationLoader.startUrlLoader(venueUrl, venueFile);
        mVenueLoaderState = 0;
        mVenueLoaderTime  = timeNow;
      }
    }
    else
    {
      // State 0..99 is progress, 100 is finished, and anything else is a failure.
      int state = LocationLoader.checkLocationLoader(mVenueLoader);
      if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "VenueLoader: state=%d", state));

      // The timeout is counted from the last change in progress: a loader stuck at 40 from second
      // 100 is stopped on the first pass at or after second 130.
      if (state >= 0 && state <= 99)
      {
        if (mVenueLoaderState != state)
        {
          mVenueLoaderState = state;
          mVenueLoaderTime  = timeNow;
        }
        else if (Math.abs(timeNow - mVenueLoaderTime) >= LOADER_TIMEOUT)
        {
          if (DEBUG_LEVEL >= 2) Log.d(TAG, "VenueLoader: TIMEOUT");
          LocationLoader.stopLocationLoader(mVenueLoader);
          mVenueLoader = 0;
          mVenueLoaderState = 0;
          mVenueLoaderTime  = 0;
        }
      }
      else if (state == 100)
      {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "VenueLoader: FINISHED");
        LocationLoader.stopLocationLoader(mVenueLoader);
        mVenueLoader = 0;
        mVenueLoaderState = 0;
        mVenueLoaderTime  = 0;

        // The file is parsed into new lists outside the monitor and the lists are swapped in under
        // it, so getters never see a half-filled list.
        List<Venue> venues = new ArrayList<Venue>();
        List<Venue.Category> venueCategories = new ArrayList<Venue.Category>();
        Parser.parseVenuesXml(venueFile, venues, venueCategories);
        synchronized (this)
        {
          mVenues = venues;
          mVenueCategories = venueCategories;
        }
      }
      else
      {
        // After a failure or timeout the handle is reset; because mVenues is still null, the next
        // pass starts a new download.
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "VenueLoader: FAILED (error=%d)", state));
        LocationLoader.stopLocationLoader(mVenueLoader);
        mVenueLoader = 0;
        mVenueLoaderState = 0;
        mVenueLoaderTime  = 0;
      }
    }
  }
  
  /**
   * Returns deep copies made with the Venue copy constructor, or null before the first download
   * finishes.
   */
  public synchronized List<Venue> getVenues()
  {
    if (mVenues == null)
      return null;
    List<Venue> venues = new ArrayList<Venue>();
    for (int i = 0; i < mVenues.size(); i++)
      venues.add(new Venue(mVenues.get(i)));
    return venues;
  }
  
  /**
   * Copies each category, or returns null when none has been loaded.
   */
  public synchronized List<Venue.Category> getVenueCategories()
  {
    if (mVenueCategories == null)
      return null;
    List<Venue.Category> venueCategories = new ArrayList<Venue.Category>();
    for (int i = 0; i < mVenueCategories.size(); i++)
      venueCategories.add(new Venue.Category(mVenueCategories.get(i)));
    return venueCategories;
  }

  private int mActionLoader = 0;
  private int mActionLoaderState = 0;
  private long mActionLoaderTime = 0;
  private List<Action> mActions = null;
  private int mActionLocationId = 0;
  /**
   * The same state machine as updateVenueLoader, for actions.xml with its own handle, state and
   * time fields.
   */
  private void updateActionLoader()
  {
    Location location;
    synchronized (this)
    {
      location = mLocation;
    }
    if (location == null || location.id == 0)
      return;

    long timeNow = DateTimeUtils.currentTimeMillis() / 1000;
    String actionFile = LocationLoader.getLocationDir(mContext, location.name) + "/actions.xml";
    String actionUrl  = String.format(Locale.ENGLISH,
      "%s/actions?locationId=%d&format=xml&userHash=%s",
      mServerUrl, location.id, mUserHash);
    
    // A download starts only while none runs and no action list is loaded for the current
    // location.
    if (mActionLoader == 0)
    {
      if (mActions == null || mActionLocationId != location.id)
      {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "ActionLoader: STARTED");
        mActionLocationId = location.id;
        mActionLoader = LocationLoader.startUrlLoader(actionUrl, actionFile);
        mActionLoaderState = 0;
        mActionLoaderTime  = timeNow;
      }
    }
    else
    {
      int state = LocationLoader.checkLocationLoader(mActionLoader);
      if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "ActionLoader: state=%d", state));

      if (state >= 0 && state <= 99)
      {
        if (mActionLoaderState != state)
        {
          mActionLoaderState = state;
          mActionLoaderTime  = timeNow;
        }
        else if (Math.abs(timeNow - mActionLoaderTime) >= LOADER_TIMEOUT)
        {
          if (DEBUG_LEVEL >= 2) Log.d(TAG, "ActionLoader: TIMEOUT");
          LocationLoader.stopLocationLoader(mActionLoader);
          mActionLoader = 0;
          mActionLoaderState = 0;
          mActionLoaderTime  = 0;
        }
      }
      else if (state == 100)
      {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, "ActionLoader: FINISHED");
        LocationLoader.stopLocationLoader(mActionLoader);
        mActionLoader = 0;
        mActionLoaderState = 0;
        mActionLoaderTime  = 0;

        // Parsed outside the monitor and swapped in under it, as with venues.
        List<Action> actions = new ArrayList<Action>();
        Parser.parseActionsXml(actionFile, actions);
        synchronized (this)
        {
          mActions = actions;
        }
      }
      else
      {
        if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "ActionLoader: FAILED (error=%d)", state));
        LocationLoader.stopLocationLoader(mActionLoader);
        mActionLoader = 0;
        mActionLoaderState = 0;
        mActionLoaderTime  = 0;
      }
    }
  }
  
  /**
   * Deep copies, or null before the first action list is loaded.
   */
  public synchronized List<Action> getActions()
  {
    if (mActions == null)
      return null;
    List<Action> actions = new ArrayList<Action>();
    for (int i = 0; i < mActions.size(); i++)
      actions.add(new Action(mActions.get(i)));
    return actions;
  }
  
  /**
   * Reads one byte at a time until two newlines in a row and returns what came before the second
   * one, so "A\n\nB\n\n" yields "A\n" then "B\n". Each byte becomes one char.
   */
  private String readNextMessage(FileInputStream file)
  {
    if (file == null)
      return null;
    
    try
    {
      StringBuilder bld = new StringBuilder();
      char c0 = 0;
      for (;;)
      {
        int c1 = file.read();
        if (c1 < 0)
          break;
        if ((char)c1 == '\n' && (char)c0 == '\n')
        {
          String message = bld.toString();
          return message;
        }
        bld.append((char)c1);
        c0 = (char)c1;
      }
      // End of file returns null even when text was read after the last separator, so an
      // unterminated final message is dropped.
      return null;
    }
    catch (Throwable e)
    {
      if (DEBUG_LEVEL >= 1)
      {
        Log.e(TAG, Log.getStackTraceString(e));
        Log.e(TAG, "Unable to read log file!");
      }
      return null;
    }
  }
  
  /**
   * Synchronized because the run thread sets the code while other threads read it through
   * getErrorCode.
   */
  private synchronized void setErrorCode(int errorCode)
  {
    mErrorCode = errorCode;
  }
  
  /**
   * Captures an optional minus sign and digits, e.g. "ErrorCode = -5" gives "-5".
   */
  private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("ErrorCode = (\\-?[0-9]+)");
  
  private boolean navigateByMessage(String inMessage)
  {
    // Without a loaded archive nothing reaches the native code and the error code becomes
    // ERROR_CODE_NO_CONFIG.
    if (mLocation == null)
    {
      setErrorCode(ERROR_CODE_NO_CONFIG);
      if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: location archive is not specified!");
      return false;
    }
    
    // The input is logged with a trailing blank line, the separator readNextMessage looks for.
    Parser.logMessage(mLogFile, inMessage+"\n\n", true);
    String outMessage = NativeUtils.jniNavigate(inMessage);
    // A null reply means the native side rejected the message as XML.
    if (outMessage == null)
    {
      if (DEBUG_LEVEL >= 1) Log.e(TAG, String.format(Locale.ENGLISH, "Invalid XML-message"));
      setErrorCode(ERROR_CODE_INVALID_XML);
      return false;
    }
    if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));
    
    // Any "ErrorCode = n" found anywhere in the reply makes the pass fail without parsing devices.
    Matcher m = ERROR_CODE_PATTERN.matcher(outMessage);
    if (m.find())
    {
      try
      {
        // A number too large for an int fails to parse and is recorded as ERROR_CODE_PARSE_ERROR.
        setErrorCode(Integer.parseInt(m.group(1)));
      }
      catch (Throwable e)
      {
        if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: parsing error code!");
        setErrorCode(ERROR_CODE_PARSE_ERROR);
      }
      return false;
    }
    else
    {
      // On success the devices are updated and the error code is cleared to 0.
      try
      {
        parseMessage(outMessage);
        setErrorCode(0);
      }
      catch (Throwable e)
      {
        if (DEBUG_LEVEL >= 1) Log.e(TAG, "Error: parsing XML!");
        setErrorCode(ERROR_CODE_PARSE_ERROR);
        return false;
      }
      return true;
    }
  }

  /**
   * Creates the map entry on first sight, overwrites every field from the latest reply, appends a
   * track line and may post the position.
   */
  private synchronized void updateDevice(
    String deviceId, String deviceType, String deviceTime, int deviceLocation, int deviceSubLocation,
    float deviceX, float deviceY, float deviceZ, float deviceR,
    float azimuth, float pitch, float roll,
    float stepLength, int stepCount, String postMessage,
    List<DevicePath> paths, List<ZoneInfo> zones)
  {
    DeviceInfo info;

    if (!mDeviceMap.containsKey(deviceId))
    {
      DeviceInfo newInfo = new DeviceInfo();
      newInfo.id = new String(deviceId);
      mDeviceMap.put(deviceId, newInfo);
      if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "ADD DEVICE <%s>", newInfo.id));
    }

    // timeLabel is the update time that run() uses to expire the entry after 3000 ms.
    long timeNow = DateTimeUtils.currentTimeMillis();
    info = mDeviceMap.get(deviceId);
    info.type     = new String(deviceType);
    info.time     = new String(deviceTime);
    info.x        = deviceX;
    info.y        = deviceY;
    info.z        = deviceZ;
    info.r        = deviceR;
    info.location = deviceLocation;
    info.subLocation = deviceSubLocation;
    info.azimuth  = azimuth;
    info.pitch    = pitch;
    info.roll     = roll;
    info.stepLength = stepLength;
    info.stepCount  = stepCount;
    info.timeLabel = timeNow;
    info.postMessage = postMessage;
    info.paths = paths;
    info.zones = zones;
    if (DEBUG_LEVEL >= 3) Log.d(TAG, String.format(Locale.ENGLISH, "UPDATE DEVICE <%s>", info.id));
    
    // One track line holds time, location, sublocation, x, y, z, r and azimuth, e.g. "T 12 1 3.50
    // 7.25 0.00 1.20 90.00".
    String message = String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f %.2f",
      info.time, info.location, info.subLocation, info.x, info.y, info.z, info.r, info.azimuth);
    Parser.logMessage(mTrackFile, message + "\n", true);
    
    // With a 1000 ms timeout and the last post at 5000 ms, an update at 5800 ms posts only if it
    // carries a post message, while one at 6001 ms always posts.
    if (mPostEnabled && (timeNow > mPostTime + mPostTimeout || info.postMessage.length() > 0))
    {
      postMessage(info);
      mPostTime = timeNow;
    }
  }

  /**
   * Post current device to server
   */
  private synchronized void postMessage(DeviceInfo info)
  {
    // Only the three live modes post; IDLE, SCAN and FILE return here.
    if (mMode != MODE_NORMAL && mMode != MODE_ECONOMIC1 && mMode != MODE_ECONOMIC2)
      return;
    
    if (!mPostEnabled)
      return;
    
    // The device must be in the loaded location and on a sublocation that location knows, because
    // its size is needed below.
    if (mLocation == null || mLocation.id != info.location)
      return;
    
    SubLocation subLoc = mLocation.getSubLocation(info.subLocation);
    if (subLoc == null)
      return;

    // Coordinates are sent as fractions of the sublocation size: x 12.5 on a sublocation 50 wide
    // gives kx 0.250000.
    String message = String.format(Locale.ENGLISH,
      "<H u=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
      info.id, info.subLocation, info.x / subLoc.width, info.y / subLoc.height, info.time);
    
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
    NativeUtils.jniPostMessage(message);
    
    // A device's own post message is sent as a second, separate message.
    if (info.postMessage.length() > 0)
    {
      if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + info.postMessage);
      NativeUtils.jniPostMessage(info.postMessage);
    }
  }
  
  // Pattern for parsing beacon UUIDs, major and minor ("Beacon name (major,minor,uuid)")
  private static final Pattern BEACON_UUID_PATTERN = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Fa-f\\-]+)\\)");
  
  /**
   * Post beacons to server
   */
  private synchronized void postBeaconMap(int locId, Map<String,WScanResult> beaconMap)
  {
    // Sends one B record per beacon whose name holds "(major,minor,uuid)"; other entries are
    // skipped.
    if (mMode != MODE_NORMAL && mMode != MODE_ECONOMIC1 && mMode != MODE_ECONOMIC2)
      return;
    
    if (!mPostEnabled)
      return;
    
    for (Map.Entry<String,WScanResult> entry: beaconMap.entrySet())
    {
      String address      = entry.getKey();
      WScanResult result  = entry.getValue();
      // Only type 3 (beacon) results are posted.
      if (result.type != 3)
        continue;
      
      // Beacon name must contain major, minor and UUID
      Matcher m = BEACON_UUID_PATTERN.matcher(result.BSSID);
      // find() searches the whole name, so text around the parenthesised part is allowed.
      if (!m.find())
        continue;

      int major, minor;
      // The pattern allows only digits, so parsing fails only when the value overflows an int; -1
      // then makes the range check skip the beacon.
      try
      {
        major = Integer.parseInt(m.group(1));
      }
      catch (Throwable e)
      {
        major = -1;
      }

      try
      {
        minor = Integer.parseInt(m.group(2));
      }
      catch (Throwable e)
      {
        minor = -1;
      }
      
      String uuid = m.group(3);
      // Major and minor must fit in 16 bits; a name such as "(70000,1,abc)" is skipped.
      if (major < 0 || major > 65535 || minor < 0 || minor > 65535)
        continue;

      String message = String.format(Locale.ENGLISH,
        "<B uuid=\"%s\" major=\"%d\" minor=\"%d\" bt=\"%d\" pw=\"%d\" loc=\"%d\"/>",
        uuid, major, minor, result.battery, result.power, locId);

      if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
      NativeUtils.jniPostMessage(message);
    }
  }

  /**
   * Post custom event to server
   * @param text - text of the event
   */
  public synchronized void postEvent(String text)
  {
    long timeNow = DateTimeUtils.currentTimeMillis();
    // Split any CDATA terminator so the text cannot close the section early
    String safeText = (text == null) ? null : text.replace("]]>", "]]]]><![CDATA[>");
    // The text goes inside CDATA, so "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads
    // back as "a]]>b". A null text is formatted as "null".
    String message = String.format(Locale.ENGLISH,
      "<X u=\"%s\" d=\"%s\"><![CDATA[%s]]></X>", getDeviceId(), DateTimeUtils.currentDate(timeNow), safeText);

    if (DEBUG_LEVEL >= 2) Log.d(TAG, "POST MESSAGE: " + message);
    NativeUtils.jniPostMessage(message);
  }

  public void run()
  {
    Looper.prepare();
    // Beacon collection state is local to the loop and reset whenever the mode or location
    // changes.
    long navTime = 0;
    long beaconPostTime = 0;
    int beaconLocId = 0;
    TreeMap<String,WScanResult> beaconMap = new TreeMap<String,WScanResult>();
    
    for (;;)
    {
      long timeNow = DateTimeUtils.currentTimeMillis();
      // 500 ms is the sleep used in IDLE, SCAN and any unlisted mode; navigation modes shorten it.
      int timeout  = 500;   // ms
      int freq     = 0;
      int mode     = 0;
      int locId    = 0;
      String navFile = null;
      
      // Shared fields are read under the monitor once per pass; the rest of the pass uses these
      // copies.
      synchronized (this)
      {
        if (mStopFlag)
          break;

        // Devices whose last update is more than 3000 ms old, in either direction, are removed;
        // the iterator's remove keeps the loop valid.
        if (!mDeviceMap.isEmpty())
        {
          Iterator<Map.Entry<String, DeviceInfo>> it = mDeviceMap.entrySet().iterator();
          while (it.hasNext())
          {
            Map.Entry<String, DeviceInfo> d = it.next();
            DeviceInfo info = d.getValue();
            if (Math.abs(timeNow - info.timeLabel) > 3000)
              it.remove();
          }
        }
        mode = mMode;
        locId = mLocation == null ? 0 : mLocation.id;
        navFile = mNavigationFile;
      }
      
      // mAuthId is read here without the monitor; checkAuthentication itself takes it.
      if (mAuthId >= 0)
        checkAuthentication();
      
      updateVenueLoader();
      updateActionLoader();
      
      switch (mode)
      {
        // IDLE and SCAN send nothing, so the beacon collection restarts from now.
        case MODE_IDLE:
        case MODE_SCAN:
          beaconPostTime = timeNow;
          beaconLocId = 0;
          beaconMap.clear();
          break;

        case MODE_NORMAL:
        case MODE_ECONOMIC1:
        case MODE_ECONOMIC2:
          // The clamp keeps 1000/freq and 500/freq positive: 1 Hz sleeps 500 ms and sends every
          // 1000 ms, and 100 Hz sleeps 5 ms and sends every 10 ms.
          freq = Math.max(Math.min(mFreq, 100), 1);
          timeout  = 500 / freq;
          // Sleeping half the interval lets a message go out within half an interval of when it is
          // due.
          if (Math.abs(timeNow - navTime) >= 1000 / freq)
          {
            // Read scan data
            List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
            List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
            String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, null);
            // The next message only asks for results after this one.
            mScanTime = mSensorTime = (timeNow + 1);
            mTotalMessages++;

            if (DEBUG_LEVEL >= 3)
            {
              Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
              Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", mLocation == null ? "---" : mLocation.archiveFile));
            }
            
            // Beacons are collected and posted only after a successful navigation pass.
            if (navigateByMessage(message))
            {
              // A new location id starts a fresh beacon collection and restarts its posting timer.
              if (locId != beaconLocId)
              {
                beaconLocId = locId;
                beaconPostTime = timeNow;
                beaconMap.clear();
              }
              
              // Update beacon map
              for (int i = 0; i < scanResults.size(); i++)
              {
                WScanResult result = scanResults.get(i);
                // Keyed by beacon name, so the newest result per beacon replaces older ones until
                // the next post.
                if (result.type == 3)
                  beaconMap.put(result.BSSID, result);
              }
              
              // Post current beacon map to server
              if (mPostEnabled && timeNow > beaconPostTime + POST_BEACONS_TIMEOUT)
              {
                // The map is cleared after posting, so each post holds only beacons seen since the
                // previous one.
                postBeaconMap(beaconLocId, beaconMap);
                beaconPostTime = timeNow;
                beaconMap.clear();
              }
            }
            
            // navTime advances even when navigation failed, so failures are not retried faster
            // than the mode's rate.
            navTime = timeNow;
          }
          break;

        // Replays messages from mNavigationFile at the mode's rate; beacons are neither collected
        // nor posted here.
        case MODE_FILE:
          freq = Math.max(Math.min(mFreq, 100), 1);
          timeout  = 500 / freq;
          
          beaconPostTime = timeNow;
          beaconLocId = 0;
          beaconMap.clear();
          
          // With no file set, the loop keeps waiting in FILE mode without reading.
          if (navFile == null)
            break;

          // The stream is opened on first use. It is cleared at end of file, when opening fails or
          // when another navigation file has been set. Leaving MODE_FILE through setMode keeps it
          // open, so a later MODE_FILE run on the same file reads on from the same position.
          if (mNavigationFileStream != null && !navFile.equals(mNavigationStreamFile))
          {
            try { mNavigationFileStream.close(); } catch (Throwable e) {if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));}
            mNavigationFileStream = null;
          }
          if (mNavigationFileStream == null)
          {
            try
            {
              mNavigationFileStream = new FileInputStream(navFile);
              mNavigationStreamFile = navFile;
            }
            catch (Throwable e)
            {
              if (DEBUG_LEVEL >= 1)
              {
                Log.e(TAG, Log.getStackTraceString(e));
                Log.e(TAG, "Unable to open navigation file " + navFile);
              }
              mNavigationFileStream = null;
              // setMode is called on this thread while other threads may hold the monitor; Java
              // monitors are reentrant, so this is allowed, and IDLE ends the replay.
              setMode(MODE_IDLE);
              break;
            }
          }
          
          if (Math.abs(timeNow - navTime) >= 1000 / freq)
          {
            // Each blank-line-separated block from the file is one input message.
            String message = readNextMessage(mNavigationFileStream);
            // At end of file the stream is closed and the mode drops to IDLE, which also resets
            // the counters.
            if (message == null)
            {
              // Finished reading navigation file
              Log.e(TAG, "Finished reading file " + navFile);
              try { mNavigationFileStream.close(); } catch (Throwable e) {if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));}
              mNavigationFileStream = null;
              setMode(MODE_IDLE);
              break;
            }
            mScanTime = mSensorTime = (timeNow + 1);
            mTotalMessages++;
            
            if (DEBUG_LEVEL >= 3)
            {
              Log.d(TAG, String.format(Locale.ENGLISH, "Processing XML-message:\n%s\n", message));
              Log.d(TAG, String.format(Locale.ENGLISH, "Map archive file: %s\n", mLocation == null ? "---" : mLocation.archiveFile));
            }
            
            // The result is not used; failures stay readable through getErrorCode.
            navigateByMessage(message);
            navTime = timeNow;
          }
          break;
      }
      
      try
      {
        // An interrupted sleep is ignored and the loop goes on.
        Thread.sleep(timeout);
      }
      catch (Throwable e)
      {
      }
    }
    
    // The replay stream is closed here after the stop flag ends the loop.
    if (mNavigationFileStream != null)
    {
      try { mNavigationFileStream.close(); } catch (Throwable e) {if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));}
      mNavigationFileStream = null;
    }
    try
    {
      if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Measure thread");
      // Joining waits for both sub-threads, which terminate() has already told to stop.
      mMeasureThread.join();
      if (DEBUG_LEVEL >= 2) Log.d(TAG, "Joining with Sensor thread");
      mSensorThread.join();
      // The battery receiver is unregistered only after both joins succeed.
      mContext.unregisterReceiver(mBatteryStateReceiver);
    }
    catch (Throwable e)
    {
      if (DEBUG_LEVEL >= 1)
      {
        Log.e(TAG, "Joining error!");
        Log.e(TAG, Log.getStackTraceString(e));
      }
    }
    
    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Stopped");
  }
}
