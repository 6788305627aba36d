/*
 * Runs a background navigation loop that turns radio scans and sensor readings into position
 * fixes. The class owns a measurement thread and a sensor thread, holds the loaded location
 * archive, and on each pass of run() in NORMAL or ECONOMIC mode collects results newer than the
 * previous pass. It packs them into a "navigate" XML message, hands that to the native core
 * through jniNavigate, and parses the reply. updateDevice stores the parsed fix as the current
 * DeviceInfo and fires zone callbacks. Shared state is guarded by the ObtebexSDK class monitor and
 * the reusable XML parser by mParseLock. Constructing the object starts the thread, loadLocation
 * must succeed before fixes are produced, and terminate ends the loop.
 */
package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavigationThread extends Thread
{
  public final static String TAG                    = "OBTEBEX_SDK.Navigation";
  public final static int    DEVICE_STORAGE_TIMEOUT = 3000;
  public final static int    LOADER_TIMEOUT         = 30000;

  public final static int MODE_IDLE     = 1;
  public final static int MODE_SCAN     = 2;
  public final static int MODE_NORMAL   = 3;
  public final static int MODE_ECONOMIC = 4;

  // Error codes
  public final static int ERROR_CODE_JNI_NOT_LOADED = 101;
  public final static int ERROR_CODE_NO_LOCATION    = 102;
  public final static int ERROR_CODE_PARSE_ERROR    = 103;

  /**
   * Worker threads created in the constructor. Radio, sensor and result calls on this class are
   * forwarded to them, and run() joins both after its loop ends.
   */
  private MeasureThread    mMeasureThread   = null;
  private SensorThread     mSensorThread    = null;
  private Context          mContext         = null;
  /**
   * Currently loaded location, or null when none is loaded. While it is null, run() builds no
   * messages and navigate/updateDevice return early.
   */
  private Location         mLocation        = null;

  /**
   * Set by terminate() and tested at the top of each run() pass, so the loop exits after finishing
   * the pass in progress.
   */
  private boolean          mStopFlag        = false;
  private int              mMode            = MODE_IDLE;
  /**
   * Sleep between run() passes. setMode sets 100 ms for SCAN and NORMAL and 1000 ms for the other
   * modes.
   */
  private int              mTimeout         = 1000; // Timeout in milliseconds
  /**
   * Pre-incremented before each message is built, so the first packet sent carries number 1.
   * Neither setMode nor loadLocation resets it.
   */
  private int              mPacketNumber    = 0;
  /**
   * Count of messages built since the last setMode or loadLocation call, returned by
   * getTotalMessages.
   */
  private int              mTotalMessages   = 0;
  /**
   * Lower time bounds passed to getScanResults/getSensorResults. After each use they move to the
   * pass time plus one millisecond, so the next pass asks only for newer results.
   */
  private long             mScanTime        = 0L;
  private long             mSensorTime      = 0L;
  /**
   * Start of the period reported by getTotalTime. It is reset by setMode and loadLocation.
   */
  private long             mFromTime        = 0L;
  /**
   * ECONOMIC mode only: the time the current active phase began, or 0 while no active phase is
   * running.
   */
  private long             mActivePhaseTime = 0L;
  /**
   * Records the most recent setPdrEnabled/setPdrDisabled request.
   */
  private boolean          mPdrEnabled      = false;

  /**
   * Latest fix from the native core. updateDevice and setMode replace the object rather than edit
   * it in place, and they fill it while holding the class lock, so getDeviceInfo never hands out a
   * half-filled instance.
   */
  private DeviceInfo       mDeviceInfo      = new DeviceInfo();
  /**
   * When non-null, updateDevice calls it with onEnterZone/onLeaveZone as the set of zones around
   * the device changes.
   */
  private Zone.Listener    mZoneListener    = null;

  /**
   * Text describing the last loadLocation or loadNavigationParameters failure. loadLocation clears
   * it to null when it starts.
   */
  private String           mError           = "";
  /**
   * File that navigate() appends each outgoing message to, through ObtebexSDK.logMessage.
   */
  private String           mLogFile         = "";

  /**
   * Parser objects created lazily on first use and shared by getTargets, makeRoute and
   * parseMessage. A DocumentBuilder is not guaranteed to be thread-safe, so every parse runs
   * inside mParseLock.
   */
  private DocumentBuilderFactory mFactory = null;
  private DocumentBuilder        mBuilder = null;
  private final Object           mParseLock = new Object();

  /**
   * Builds both worker threads, notifies NavigationHelper, and starts this thread. The caller gets
   * a thread that is already running and must not call start() again, because Thread.start throws
   * IllegalThreadStateException on a second call.
   */
  public NavigationThread(Context context)
  {
    // Save context
    mContext = context;
    // setDefaultUncaughtExceptionHandler is process-wide, so this handler receives uncaught
    // exceptions from every thread in the app, not only this one.
    Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));

    // Create threads and start them
    mMeasureThread  = new MeasureThread(mContext);
    mSensorThread   = new SensorThread(mContext);
    synchronized (ObtebexSDK.class)
    {
      NavigationHelper.onStart();
    }
    // From here run() executes on the new thread. The fields above are assigned first so run()
    // sees the worker threads.
    super.start();
  }

  /**
   * Only requests shutdown: it sets the stop flag and forwards terminate to both workers without
   * waiting. run() performs the joins after its loop exits.
   */
  public void terminate()
  {
    synchronized (ObtebexSDK.class)
    {
      mStopFlag = true;
      mMeasureThread.terminate();
      mSensorThread.terminate();
    }
  }

  /**
   * Switches the operating mode. SCAN and NORMAL read four per-mode enable parameters, each
   * defaulting to true. ECONOMIC and IDLE leave all four flags false, so switching to them turns
   * scanning and sensors off. In ECONOMIC, the active phase in run() turns them back on. Counters
   * and time bounds restart at the current time, and the previous fix is discarded.
   */
  public void setMode(int mode)
  {
    int      timeout = 1000;
    String   S = null;
    boolean  bluetoothScanEnabled = false;
    boolean  wifiScanEnabled      = false;
    boolean  sensorsEnabled       = false;
    boolean  gpsScanEnabled       = false;
    synchronized (ObtebexSDK.class)
    {
      long timeNow = ObtebexSDK.currentTimeMillis();
      switch (mode)
      {
        case MODE_SCAN:
          S = "SCAN";
          timeout = 100;
          bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "scan__bluetooth_scan_enabled", true);
          wifiScanEnabled      = ObtebexSDK.getParameter(mContext, "scan__wifi_scan_enabled",      true);
          sensorsEnabled       = ObtebexSDK.getParameter(mContext, "scan__sensors_enabled",        true);
          gpsScanEnabled       = ObtebexSDK.getParameter(mContext, "scan__gps_enabled",            true);
          break;
        case MODE_NORMAL:
          S = "NORMAL";
          timeout = 100;
          bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "normal__bluetooth_scan_enabled", true);
          wifiScanEnabled      = ObtebexSDK.getParameter(mContext, "normal__wifi_scan_enabled",      true);
          sensorsEnabled       = ObtebexSDK.getParameter(mContext, "normal__sensors_enabled",        true);
          gpsScanEnabled       = ObtebexSDK.getParameter(mContext, "normal__gps_enabled",            true);
          break;
        case MODE_ECONOMIC:
          S = "ECONOMIC";
          timeout = 1000;
          break;
        case MODE_IDLE:
          S = "IDLE";
          timeout = 1000;
        default:
          break;
      }
      Logger.d(TAG, 2, "Set mode " + S);

      // These assignments happen under the class lock, so run() and the getters see the new mode
      // together with its timeout and reset counters.
      mMode            = mode;
      mTimeout         = timeout;
      // Moving both result bounds to the switch time means readings taken before the mode change
      // are not sent in later messages.
      mFromTime        = timeNow;
      mScanTime        = timeNow;
      mSensorTime      = timeNow;
      mTotalMessages   = 0;
      // With mActivePhaseTime at 0, ECONOMIC mode begins by waiting for the stored active-phase
      // time stamp instead of continuing an earlier phase.
      mActivePhaseTime = 0;
      mDeviceInfo      = new DeviceInfo();
    }
    // The enable flags are applied after the class lock is released, using the values chosen
    // inside it.
    mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
    mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
    mMeasureThread.setGpsScanEnabled(gpsScanEnabled);
    mSensorThread.setSensorsEnabled(sensorsEnabled);
  }

  public int getMode()
  {
    synchronized (ObtebexSDK.class)
    {
      return mMode;
    }
  }

  /**
   * Same as the two-argument form with a null signature passed on to jniLoadArchive.
   */
  public boolean loadLocation(String fileName)
  {
    return loadLocation(fileName, null);
  }

  /**
   * Loads a location archive and makes it current. A null or empty name unloads the location and
   * returns true. Otherwise config.xml must read and parse, or the call returns false with mError
   * set. The optional XML files fill in the same Location object, and jniLoadArchive must return 0
   * or the location is cancelled. Any exception is logged and yields false.
   */
  public boolean loadLocation(String fileName, String signature)
  {
    synchronized (ObtebexSDK.class)
    {
      try
      {
        Logger.d(TAG, 2, "Loading location file: " + fileName);
        mError = null;
        mFromTime = ObtebexSDK.currentTimeMillis();
        mTotalMessages = 0;
        // The unload path clears the persisted location parameters exactly as cancelLocation does,
        // but it leaves the measurement thread's beacon map in place.
        if (fileName == null || fileName.length() == 0)
        {
          mLocation = null;
          ObtebexSDK.setParameter(mContext, "location_id", 0);
          ObtebexSDK.setParameter(mContext, "location_name", null);
          ObtebexSDK.setParameter(mContext, "location_file", null);
          NavigationHelper.onLocationChanged();
          return true;
        }

        Location location = new Location();
        location.archiveFile = new String(fileName);

        // Entries are read from inside the archive by the native zip reader. A null or empty
        // result counts as an unreadable archive.
        byte[] data = NativeUtils.jniZipReadFile(fileName, "config.xml");
        if (data == null || data.length == 0)
        {
          mError = "Invalid or corrupted location file (unable to read 'config.xml')!";
          Logger.d(TAG, 1, mError);
          return false;
        }

        if (!Parser.parseConfigXml(data, location))
        {
          mError = "Invalid or corrupted 'config.xml'!";
          Logger.d(TAG, 1, mError);
          return false;
        }

        // When the same location id is reloaded, the current graph tag and targets are captured
        // from the native core before jniLoadArchive below. They are reapplied at the end so a
        // reload keeps the route state.
        String currentTag = null;
        List<LocationPoint> currentTargets = null;
        if (mLocation != null && mLocation.id == location.id)
        {
          currentTag     = getGraphTag();
          currentTargets = getTargets();
        }
        // The location is published before its optional files are parsed. Parsing fills the same
        // object, and all of it happens inside the class lock, so other callers never see it
        // partly filled.
        mLocation = location;
        ObtebexSDK.setParameter(mContext, "location_id", mLocation.id);
        ObtebexSDK.setParameter(mContext, "location_name", mLocation.name);
        ObtebexSDK.setParameter(mContext, "location_file", fileName);
        NavigationHelper.onLocationChanged();

        // The files below are optional. A missing or empty entry is skipped, and the parser
        // results are not checked.
        data = NativeUtils.jniZipReadFile(fileName, "beacons.xml");
        if (data != null && data.length > 0)
          Parser.parseBeaconsXml(data, location);

        data = NativeUtils.jniZipReadFile(fileName, "categories.xml");
        if (data != null && data.length > 0)
          Parser.parseCategoriesXml(data, location);

        data = NativeUtils.jniZipReadFile(fileName, "venues.xml");
        if (data != null && data.length > 0)
          Parser.parseVenuesXml(data, location);

        data = NativeUtils.jniZipReadFile(fileName, "zones.xml");
        if (data != null && data.length > 0)
          Parser.parseZonesXml(data, location);

        data = NativeUtils.jniZipReadFile(fileName, "version.txt");
        if (data != null && data.length > 0)
          Parser.parseVersion(data, location);

        // A nonzero result is a failure. Because mLocation and the saved parameters were already
        // set above, cancelLocation is called to undo them.
        int res = NativeUtils.jniLoadArchive(
          fileName,
          ObtebexSDK.getDeviceId(),
          ObtebexSDK.getDeviceModel(),
          signature);
        if (res != 0)
        {
          mError = "Invalid or corrupted location file (unable to create navigation client)!";
          Logger.d(TAG, 1, mError);
          cancelLocation();
          return false;
        }

        // Get beacons
        Map<String, Beacon> beaconMap = new TreeMap<String, Beacon>();
        for (int i = 0; i < mLocation.subLocations.size(); ++i)
        {
          SubLocation L = mLocation.subLocations.get(i);
          for (int j = 0; j < L.beacons.size(); ++j)
          {
            Beacon B = L.beacons.get(j);
            // Beacons with an empty name are left out of the map.
            if (B.name.length() > 0)
              beaconMap.put(B.name, B);
          }
        }
        mMeasureThread.setBeaconMap(beaconMap);

        String tag = getGraphTag();
        String[] tags = getGraphTags();
        for (int i = 0; tags != null && i < tags.length; ++i)
          Logger.d(TAG, 2, "Adding graph: " + tags[i] + ": " + getGraphDescription(tags[i]));
        Logger.d(TAG, 2, "Current graph: " + tag);
        Logger.d(TAG, 2, "Loaded location: #" + mLocation.id + ": " + mLocation.name + " (ver. " + mLocation.version + ")");

        // Restores the state captured at the same-id check. currentTag and currentTargets stay
        // null for a new location id, so nothing is restored then.
        if (currentTag != null)
          setGraphTag(currentTag);
        if (currentTargets != null)
          for (int i = 0; i < currentTargets.size(); ++i)
            addTarget(currentTargets.get(i));

        return true;
      }
      catch (Throwable e)
      {
        // mError keeps the null set at the start of the call when an exception ends up here.
        Logger.d(TAG, 1, Log.getStackTraceString(e));
        return false;
      }
    }
  }

  /**
   * Parses measure.xml from the current archive into mLocation. It returns false when no location
   * is loaded, the entry is missing or empty, the parser rejects it, or an exception occurs.
   */
  public boolean loadMeasurements()
  {
    synchronized (ObtebexSDK.class)
    {
      if (mLocation == null)
        return false;

      try
      {
        byte[] data = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
        if (data == null || data.length <= 0)
          return false;

        return Parser.parseMeasureXml(data, mLocation);
      }
      catch (Throwable e)
      {
        Logger.d(TAG, 1, Log.getStackTraceString(e));
        return false;
      }
    }
  }

  /**
   * Reloads the native archive of the current location with a new signature, keeping the graph tag
   * and targets. Unlike loadLocation, a failure here sets mError but leaves mLocation loaded.
   */
  public boolean loadNavigationParameters(String signature)
  {
    synchronized (ObtebexSDK.class)
    {
      if (mLocation == null)
        return false;

      // Captured before the reload so they can be reapplied after jniLoadArchive replaces the
      // native state.
      String tag = getGraphTag();
      List<LocationPoint> targets = getTargets();

      int res = NativeUtils.jniLoadArchive(
        mLocation.archiveFile,
        ObtebexSDK.getDeviceId(),
        ObtebexSDK.getDeviceModel(),
        signature);
      if (res != 0)
      {
        mError = "Invalid or corrupted location file (unable to create navigation client)!";
        Logger.d(TAG, 1, mError);
        return false;
      }
      setGraphTag(tag);
      for (int i = 0; targets != null && i < targets.size(); ++i)
        addTarget(targets.get(i));
      return true;
    }
  }

  /**
   * Reads only config.xml and version.txt to describe an archive without loading it. It touches no
   * fields, takes no lock and does not notify NavigationHelper. Any failure returns null.
   */
  public Location lookupLocation(String fileName)
  {
    if (fileName == null || fileName.length() == 0)
      return null;
    try
    {
      Logger.d(TAG, 2, "Lookup location file: " + fileName);

      Location location = new Location();
      location.archiveFile = new String(fileName);

      byte[] data = NativeUtils.jniZipReadFile(fileName, "config.xml");
      if (data == null || data.length == 0)
        return null;
      if (!Parser.parseConfigXml(data, location))
        return null;

      data = NativeUtils.jniZipReadFile(fileName, "version.txt");
      if (data != null && data.length > 0)
        Parser.parseVersion(data, location);
      return location;
    }
    catch (Throwable e)
    {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      return null;
    }
  }

  /**
   * Unloads the current location, clears the persisted location parameters and notifies
   * NavigationHelper.
   */
  public void cancelLocation()
  {
    synchronized (ObtebexSDK.class)
    {
      mLocation = null;
      ObtebexSDK.setParameter(mContext, "location_id", 0);
      ObtebexSDK.setParameter(mContext, "location_name", null);
      ObtebexSDK.setParameter(mContext, "location_file", null);
      NavigationHelper.onLocationChanged();
    }
    // Done outside the class lock. It drops the beacon lookup that loadLocation installed.
    mMeasureThread.setBeaconMap(null);
  }

  public boolean hasLocation()
  {
    synchronized (ObtebexSDK.class)
    {
      return mLocation != null;
    }
  }

  public Location getLocation()
  {
    synchronized (ObtebexSDK.class)
    {
      return mLocation;
    }
  }

  /**
   * The location getters return 0 or null when no location is loaded.
   */
  public int getLocationId()
  {
    synchronized (ObtebexSDK.class)
    {
      return mLocation != null ? mLocation.id : 0;
    }
  }

  public String getLocationName()
  {
    synchronized (ObtebexSDK.class)
    {
      return mLocation != null ? mLocation.name : null;
    }
  }

  public int getLocationVersion()
  {
    synchronized (ObtebexSDK.class)
    {
      return mLocation != null ? mLocation.version : 0;
    }
  }

  public String getLocationFile()
  {
    synchronized (ObtebexSDK.class)
    {
      return mLocation != null ? mLocation.archiveFile : null;
    }
  }

  public void setLogFile(String fileName)
  {
    synchronized (ObtebexSDK.class)
    {
      Logger.d(TAG, 2, "Set log file: " + fileName);
      mLogFile = fileName;
    }
  }

  public String getLogFile()
  {
    synchronized (ObtebexSDK.class)
    {
      return mLogFile;
    }
  }

  /**
   * Hands the starting sublocation and coordinates to the native core's pedestrian dead reckoning.
   */
  public void setPdrEnabled(int sublocationId, float x, float y)
  {
    synchronized (ObtebexSDK.class)
    {
      mPdrEnabled = true;
      Logger.d(TAG, 2, "Set PDR enabled: [" +  sublocationId + ", " + x + ", " + y + "]");
      NativeUtils.jniNavigateEnablePdr(sublocationId, x, y);
    }
  }

  public void setPdrDisabled()
  {
    synchronized (ObtebexSDK.class)
    {
      mPdrEnabled = false;
      Logger.d(TAG, 2, "Set PDR disabled");
      NativeUtils.jniNavigateDisablePdr();
    }
  }

  /**
   * The graph methods are thin wrappers over state held in the native core, called under the class
   * lock.
   */
  public void setGraphTag(String graphTag)
  {
    synchronized (ObtebexSDK.class)
    {
      Logger.d(TAG, 2, "Set graph tag: " + graphTag);
      NativeUtils.jniSetGraphTag(graphTag);
    }
  }

  public String getGraphTag()
  {
    synchronized (ObtebexSDK.class)
    {
      return NativeUtils.jniGetGraphTag();
    }
  }

  public String getGraphDescription(String graphTag)
  {
    synchronized (ObtebexSDK.class)
    {
      return NativeUtils.jniGetGraphDescription(graphTag);
    }
  }

  public String[] getGraphTags()
  {
    synchronized (ObtebexSDK.class)
    {
      return NativeUtils.jniGetGraphTags();
    }
  }

  /**
   * Appends a target to the native target list. Compare setTarget, which clears the list first so
   * only the new target remains.
   */
  public void addTarget(LocationPoint P)
  {
    synchronized (ObtebexSDK.class)
    {
      Logger.d(TAG, 2, "Add target: [" + P.subLocation + ", " + P.x + ", " + P.y + "]");
      NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
    }
  }

  public void setTarget(LocationPoint P)
  {
    synchronized (ObtebexSDK.class)
    {
      Logger.d(TAG, 2, "Set target: [" + P.subLocation + ", " + P.x + ", " + P.y + "]");
      NativeUtils.jniCancelTargets();
      NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
    }
  }

  public void cancelTargets()
  {
    synchronized (ObtebexSDK.class)
    {
      Logger.d(TAG, 2, "Cancel targets");
      NativeUtils.jniCancelTargets();
    }
  }

  /**
   * Behaves identically to cancelTargets.
   */
  public void cancelTarget()
  {
    synchronized (ObtebexSDK.class)
    {
      Logger.d(TAG, 2, "Cancel targets");
      NativeUtils.jniCancelTargets();
    }
  }

  public boolean hasTarget()
  {
    synchronized (ObtebexSDK.class)
    {
      return NativeUtils.jniCountTargets() > 0;
    }
  }

  public int countTargets()
  {
    synchronized (ObtebexSDK.class)
    {
      return NativeUtils.jniCountTargets();
    }
  }

  /**
   * Asks the native core for its targets as XML and converts them to points. It returns null when
   * the native call yields null, when the root element is not "targets", or when any attribute
   * fails to parse. It returns an empty list when there are no point elements.
   */
  public List<LocationPoint> getTargets()
  {
    String xml = null;
    synchronized (ObtebexSDK.class)
    {
      // Only the native call is made under the class lock. Parsing happens afterwards under
      // mParseLock alone.
      xml = NativeUtils.jniGetTargets();
    }
    if (xml == null)
      return null;

    List<LocationPoint> vlist = new ArrayList<LocationPoint>();
    try {
      Document doc;
      synchronized (mParseLock)
      {
        // Lazily creates the shared factory and builder on first use.
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return null;
        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return null;
        InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        doc = mBuilder.parse(in);
      }
      Element root = doc.getDocumentElement();
      if (!root.getTagName().equals("targets"))
        throw new AndroidException("Invalid tag name!");
      // getElementsByTagName matches "point" elements at any depth below the root. Each must carry
      // location, sublocation, x and y.
      NodeList nodes = root.getElementsByTagName("point");
      for (int i = 0; i < nodes.getLength(); ++i) {
        Element elem = (Element)nodes.item(i);
        LocationPoint v = new LocationPoint();
        v.location    = Integer.parseInt(elem.getAttribute("location"));
        v.subLocation = Integer.parseInt(elem.getAttribute("sublocation"));
        v.x           = Float.parseFloat(elem.getAttribute("x"));
        v.y           = Float.parseFloat(elem.getAttribute("y"));
        vlist.add(v);
      }
      return vlist;
    }
    catch (Throwable e)
    {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, "Invalid getTargets xml: " + xml);
      return null;
    }
  }

  /**
   * Applies the parameter to the graph that is currently selected. A nonzero native result means
   * success.
   */
  public boolean setGraphParam(String paramName, String paramValue)
  {
    synchronized (ObtebexSDK.class)
    {
      return NativeUtils.jniSetGraphParam(getGraphTag(), paramName, paramValue) != 0;
    }
  }

  public boolean setGraphParam(String graphTag, String paramName, String paramValue)
  {
    synchronized (ObtebexSDK.class)
    {
      return NativeUtils.jniSetGraphParam(graphTag, paramName, paramValue) != 0;
    }
  }

  /**
   * Routes on the currently selected graph.
   */
  public RoutePath makeRoute(LocationPoint P,
                             LocationPoint Q)
  {
    return makeRoute(P, Q, getGraphTag());
  }

  /**
   * Asks the native core for a route from P to Q on the given graph and parses the returned "path"
   * XML into a length, points and turn events. It returns null if the native call returns null or
   * if any part of the XML fails to parse.
   */
  public RoutePath makeRoute(LocationPoint P,
                             LocationPoint Q, String graphTag)
  {
    String xml = null;
    synchronized (ObtebexSDK.class)
    {
      xml = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y, graphTag);
    }
    if (xml == null)
      return null;
    else
      Logger.d(TAG, 3, "MakeRoute: " + xml);

    RoutePath R = new RoutePath();
    try {
      Document doc;
      synchronized (mParseLock)
      {
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return null;
        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return null;
        InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        doc = mBuilder.parse(in);
      }
      Element root = doc.getDocumentElement();
      if (!root.getTagName().equals("path"))
        throw new AndroidException("Invalid tag name!");
      // The length attribute is required. A missing value makes parseFloat throw, and the whole
      // route becomes null.
      R.length        = Float.parseFloat(root.getAttribute("length"));
      NodeList points = root.getElementsByTagName("point");
      NodeList events = root.getElementsByTagName("event");
      for (int i = 0; i < points.getLength(); ++i) {
        Element elem = (Element)points.item(i);
        LocationPoint v = new LocationPoint();
        v.location    = Integer.parseInt(elem.getAttribute("location"));
        v.subLocation = Integer.parseInt(elem.getAttribute("sublocation"));
        v.x           = Float.parseFloat(elem.getAttribute("x"));
        v.y           = Float.parseFloat(elem.getAttribute("y"));
        R.points.add(v);
      }
      for (int i = 0; i < events.getLength(); ++i) {
        Element elem = (Element)events.item(i);
        RouteEvent v = new RouteEvent();
        String S = elem.getAttribute("type");
        // Event names map to numeric types 1, 2 and 3. Any other name throws, which discards the
        // entire route rather than skipping that one event.
        if (S.equals("TurnLeft"))
          v.type = 1; // turn left
        else if (S.equals("TurnRight"))
          v.type = 2; // turn right
        else if (S.equals("Transition"))
          v.type = 3; // transition
        else
          throw new AndroidException("Invalid event type!");
        v.value = Integer.parseInt(elem.getAttribute("value"));
        v.distance = Float.parseFloat(elem.getAttribute("distance"));
        R.events.add(v);
      }
      return R;
    }
    catch (Throwable e)
    {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, "Invalid makeRoute xml: " + xml);
      return null;
    }
  }


  /**
   * Returns new Zone objects, built from the location's zones, for each zone on P's sublocation
   * that contains P. The list is empty when no location is loaded or the sublocation id is
   * unknown.
   */
  public List<Zone> getZones(LocationPoint P)
  {
    List<Zone> zoneList = new ArrayList<Zone>();
    synchronized (ObtebexSDK.class)
    {
      if (mLocation == null)
        return zoneList;

      SubLocation L = mLocation.getSubLocation(P.subLocation);
      if (L == null)
        return zoneList;

      for (int i = 0; i < L.zones.size(); ++i)
      {
        Zone Z = L.zones.get(i);
        if (Z.contains(P))
          zoneList.add(new Zone(Z));
      }

      return zoneList;
    }
  }

  public DeviceInfo getDeviceInfo()
  {
    synchronized (ObtebexSDK.class)
    {
      return mDeviceInfo;
    }
  }

  /**
   * Reads the error code of the latest fix. setMode replaces the fix with a fresh DeviceInfo.
   */
  public int getErrorCode()
  {
    synchronized (ObtebexSDK.class)
    {
      return mDeviceInfo.errorCode;
    }
  }

  public String getLastError()
  {
    synchronized (ObtebexSDK.class)
    {
      return mError;
    }
  }

  /**
   * Whole seconds since mFromTime, truncated; for example, 2999 ms gives 2.
   */
  public int getTotalTime()
  {
    synchronized (ObtebexSDK.class)
    {
      return (int)((ObtebexSDK.currentTimeMillis() - mFromTime) / 1000);
    }
  }

  public int getTotalMessages()
  {
    synchronized (ObtebexSDK.class)
    {
      return mTotalMessages;
    }
  }

  public void setZoneListener(Zone.Listener listener)
  {
    synchronized (ObtebexSDK.class)
    {
      mZoneListener = listener;
    }
  }

  public boolean isWifiEnabled()
  {
    return mMeasureThread.isWifiEnabled();
  }

  public boolean isBluetoothEnabled()
  {
    return mMeasureThread.isBluetoothEnabled();
  }

  public boolean isMobileNetworkEnabled()
  {
    return mMeasureThread.isMobileNetworkEnabled();
  }

  public boolean isGpsProviderEnabled()
  {
    return mMeasureThread.isGpsProviderEnabled();
  }

  public void setBluetoothEnabled(boolean value)
  {
    mMeasureThread.setBluetoothEnabled(value);
  }

  public void setBluetoothScanEnabled(boolean value)
  {
    mMeasureThread.setBluetoothScanEnabled(value);
  }

  public void setWifiEnabled(boolean value)
  {
    mMeasureThread.setWifiEnabled(value);
  }

  public void setWifiScanEnabled(boolean value)
  {
    mMeasureThread.setWifiScanEnabled(value);
  }

  public void setGpsScanEnabled(boolean value)
  {
    mMeasureThread.setGpsScanEnabled(value);
  }

  public void setSensorsEnabled(boolean value)
  {
    mSensorThread.setSensorsEnabled(value);
  }

  public List<WScanResult> getScanResults(long fromTime)
  {
    return mMeasureThread.getScanResults(fromTime);
  }

  public List<SensorResult> getSensorResults(long fromTime)
  {
    return mSensorThread.getSensorResults(fromTime);
  }

  public int getScanResultsNumber()
  {
    return mMeasureThread.getScanResultsNumber();
  }

  public int getSensorResultsNumber()
  {
    return mSensorThread.getSensorResultsNumber();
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

  public float[] getBaroVector()
  {
    return mSensorThread.getBaroVector();
  }

  public Map<String, String> getRecentSignals()
  {
    synchronized (ObtebexSDK.class)
    {
      return mMeasureThread.getRecentSignals();
    }
  }

  public Map<String, String> getRecentSignals(int age)
  {
    synchronized (ObtebexSDK.class)
    {
      return mMeasureThread.getRecentSignals(age);
    }
  }

  /**
   * Builds the XML request passed to jniNavigate. It contains a device line with model, id,
   * battery, location and times, then one entry per scan result and one sensor line per sensor
   * result. Locale.ENGLISH keeps '.' as the decimal separator regardless of device locale. Results
   * with unknown type codes are dropped.
   */
  public String buildMessage(long timeNow,
                             int packetNumber,
                             List<WScanResult> scanResults,
                             List<SensorResult> sensorResults,
                             String checkPoint)
  {
    StringBuilder B = new StringBuilder();
    B.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    B.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));

    int locationId      = 0;
    int locationVersion = 0;
    boolean modified    = false;
    boolean hasLocation = false;

    synchronized (ObtebexSDK.class)
    {
      // Only these three values are read under the lock. The rest of the message is formatted
      // outside it.
      if (mLocation != null)
      {
        hasLocation     = true;
        locationId      = mLocation.id;
        locationVersion = mLocation.version;
        modified        = mLocation.modified;
      }
    }

    // The location attribute is "id:version", with "+" appended when the location is flagged
    // modified; for example, id 12, version 3 and modified gives "12:3+". It is empty when no
    // location is loaded.
    String S  = "";
    if (hasLocation)
    {
      S = String.format(Locale.ENGLISH, "%d:%d", locationId, locationVersion);
      if (modified)
        S += "+";
    }
    // The checkpoint text is inserted verbatim as an attribute value. For a null checkpoint the
    // placeholder becomes an empty string.
    String cpText = (checkPoint == null) ? "" : "checkPoint=\"" + checkPoint + "\"";

    long timeOffset  = ObtebexSDK.getTimeOffset();
    // A time offset of Long.MAX_VALUE means no server time is known. serverTime then becomes 0 and
    // the serverTime attribute is written empty.
    long serverTime  = (timeOffset == Long.MAX_VALUE ? 0 : timeNow + timeOffset);
    B.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
        ObtebexSDK.getDeviceModel(),
        ObtebexSDK.getDeviceId(),
        "c2389cc8",
        ObtebexSDK.getBatteryLevel(),
        S, cpText,
        ObtebexSDK.timeToString(timeNow),
        serverTime == 0 ? "" : ObtebexSDK.timeToString(serverTime)));
    B.append(String.format(Locale.ENGLISH, "  <entries>\n"));
    if (scanResults != null)
    {
      for (int i = 0; i < scanResults.size(); ++i)
      {
        WScanResult result = scanResults.get(i);
        // Results stamped after timeNow are left out, so every offset written below is zero or
        // positive.
        if (result.time > timeNow)
          continue;

        switch (result.type)
        {
          case 1: // Wi-Fi
            // offset is the reading's age in milliseconds; for example, timeNow 10000 and
            // result.time 9750 give offset="250".
            B.append(String.format(Locale.ENGLISH, "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n", result.BSSID, result.level, result.frequency, (timeNow - result.time)));
            break;
          case 2: // BLE
            B.append(String.format(Locale.ENGLISH, "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n", result.BSSID, result.level, (timeNow - result.time)));
            break;
          case 3: // beacon
            B.append(String.format(Locale.ENGLISH, "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n", result.BSSID, result.level, result.power, result.battery, result.distance, (timeNow - result.time)));
            break;
          default:
            break;
        }
      }
    }
    B.append(String.format(Locale.ENGLISH, "  </entries>\n"));
    B.append(String.format(Locale.ENGLISH, "  <sensors>\n"));

    if (sensorResults != null)
    {
      for (int i = 0; i < sensorResults.size(); ++i)
      {
        SensorResult result = sensorResults.get(i);
        if (result.time > timeNow)
          continue;

        switch (result.type)
        {
          case 101: // accelerometer
            // Each sensor line prints four values, so every sensor result's values array must hold
            // at least four elements. The fourth value is printed without decimals.
            B.append(String.format(Locale.ENGLISH, "    <sensor type=\"ACCELEROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n", result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
            break;
          case 102: // magnetometer
            B.append(String.format(Locale.ENGLISH, "    <sensor type=\"MAGNETOMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n", result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
            break;
          case 103: // gyroscope
            B.append(String.format(Locale.ENGLISH, "    <sensor type=\"GYROSCOPE\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n", result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
            break;
          case 104: // barometer
            B.append(String.format(Locale.ENGLISH, "    <sensor type=\"BAROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n", result.values[0], result.values[1], result.values[2], result.values[3], (timeNow - result.time)));
            break;
          default:
            break;
        }
      }
    }
    B.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
    B.append("</message>\n");

    return B.toString();
  }

  /**
   * Parses the native core's reply and applies each device element to updateDevice. Each numeric
   * attribute is parsed in its own try block, so a bad value leaves that field at 0 while the rest
   * are still read. The method returns false only when the document itself fails to parse or an
   * exception escapes updateDevice.
   */
  public boolean parseMessage(String text)
  {
    try {
      Document doc;
      synchronized (mParseLock)
      {
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return false;
        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return false;
        InputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
        doc = mBuilder.parse(in);
      }
      Element root = doc.getDocumentElement();
      // getElementsByTagName finds "device" elements at any depth, not only direct children of the
      // root.
      NodeList nodes = root.getElementsByTagName("device");

      for (int i = 0; i < nodes.getLength(); ++i)
      {
        if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
          continue;

        Element elem       = (Element)nodes.item(i);
        String  deviceId   = elem.getAttribute("id");
        int     location   = 0;
        int     subLoc     = 0;
        int     stepCount  = 0;
        float   x          = 0.0f;
        float   y          = 0.0f;
        float   r          = 0.0f;
        float   azimuth    = 0.0f;
        float   stepLength = 0.0f;
        int     errorCode  = 0;

        String postMessage = "";
        List<RoutePath> routes = new ArrayList<RoutePath>();
        List<Zone> zones = new ArrayList<Zone>();

        // Only direct element children of a device are examined. Their names select the field
        // group that is filled.
        NodeList children = elem.getChildNodes();
        for (int j = 0; j < children.getLength(); ++j)
        {
          if (children.item(j).getNodeType() != Node.ELEMENT_NODE)
            continue;

          Element subElem = (Element)children.item(j);
          if (subElem.getNodeName().equals("errorCode"))
          {
            try { // error code
              errorCode = Integer.parseInt(subElem.getAttribute("value"));
            } catch (Throwable e) { }
          }
          else if (subElem.getNodeName().equals("coordinates"))
          {
            try { // location ID
              location = Integer.parseInt(subElem.getAttribute("location"));
            } catch (Throwable e) { }
            try { // sublocation ID
              subLoc = Integer.parseInt(subElem.getAttribute("sublocation"));
            } catch (Throwable e) { }
            try { // coordinate X
              x = Float.parseFloat(subElem.getAttribute("x"));
            } catch (Throwable e) { }
            try { // coordinate Y
              y = Float.parseFloat(subElem.getAttribute("y"));
            } catch (Throwable e) { }
            try { // radius
              r = Float.parseFloat(subElem.getAttribute("r"));
            } catch (Throwable e) { }
          }
          else if (subElem.getNodeName().equals("orientation"))
          {
            try { // azimuth
              azimuth = Float.parseFloat(subElem.getAttribute("azimuth"));
            } catch (Throwable e) { }
          }
          else if (subElem.getNodeName().equals("step"))
          {
            try { // step count
              stepCount = Integer.parseInt(subElem.getAttribute("count"));
            } catch (Throwable e) { }
            try { // step length
              stepLength = Float.parseFloat(subElem.getAttribute("length"));
            } catch (Throwable e) { }
          }
          else if (subElem.getNodeName().equals("path"))
          {
            // A path is parsed like a makeRoute reply. If any part fails, a null entry is still
            // appended to routes, so consumers of the path list may meet null elements.
            RoutePath R = new RoutePath();
            try {
              NodeList points = subElem.getElementsByTagName("point");
              NodeList events = subElem.getElementsByTagName("event");
              R.length = Float.parseFloat(subElem.getAttribute("length"));
              for (int k = 0; k < points.getLength(); ++k)
              {
                LocationPoint P = new LocationPoint();
                Element elem1 = (Element)points.item(k);
                P.location    = Integer.parseInt(elem1.getAttribute("location"));
                P.subLocation = Integer.parseInt(elem1.getAttribute("sublocation"));
                P.x           = Float.parseFloat(elem1.getAttribute("x"));
                P.y           = Float.parseFloat(elem1.getAttribute("y"));
                R.points.add(P);
              }
              for (int k = 0; k < events.getLength(); ++k)
              {
                Element event = (Element)events.item(k);
                RouteEvent E = new RouteEvent();
                String S = event.getAttribute("type");
                if (S.equals("TurnLeft"))
                  E.type = 1; // turn left
                else if (S.equals("TurnRight"))
                  E.type = 2; // turn right
                else if (S.equals("Transition"))
                  E.type = 3; // transition
                else // unsupported type!
                  throw new AndroidException("Invalid event type!");
                E.value    = Integer.parseInt(event.getAttribute("value"));
                E.distance = Float.parseFloat(event.getAttribute("distance"));
                R.events.add(E);
              }
            }
            catch (Throwable e) {
              Logger.d(TAG, 1, "Invalid route path");
              Logger.d(TAG, 1, text);
              R = null;
            }
            routes.add(R);
          }
          else if (subElem.getNodeName().equals("zone"))
          {
            try { // zone ID
              // Zone ids of 0 or below are ignored. Positive ids are resolved against the loaded
              // location, and unknown ids are skipped. With no location loaded, the lookup throws
              // and is logged as an invalid zone.
              int id = Integer.parseInt(subElem.getAttribute("id"));
              if (id > 0) {
                Zone Z = mLocation.getZone(id);
                if (Z != null)
                  zones.add(Z);
              }
            } catch (Throwable e) {
              Logger.d(TAG, 1, Log.getStackTraceString(e));
              Logger.d(TAG, 1, "Invalid zone");
              Logger.d(TAG, 1, text);
            }
          }
          else if (subElem.getNodeName().equals("post"))
          {
            // Of several CDATA sections inside the post element, the last one is kept.
            NodeList L = subElem.getChildNodes();
            for (int k = 0; k < L.getLength(); ++k)
            {
              Node C = L.item(k);
              if (C.getNodeType() == Node.CDATA_SECTION_NODE)
                postMessage = C.getNodeValue();
            }
          }
        } // for j < children.count

        // A device element without an id is reported under a placeholder id instead of being
        // dropped.
        if (deviceId == null || deviceId.length() == 0)
          deviceId = "00:00:00:00:00:00";

        if (deviceId.length() > 0)
          updateDevice(deviceId, location, subLoc, x, y, r, azimuth, stepLength, stepCount, postMessage, routes, zones, errorCode);
      }
      return true;
    }
    catch (Throwable ex) {
      Logger.d(TAG, 1, Log.getStackTraceString(ex));
      Logger.d(TAG, 1, text);
      return false;
    }
  }

  /**
   * Builds a code with one letter for each enabled capability, in the fixed order b, w, m, g; for
   * example, Bluetooth and GPS enabled gives "bg".
   */
  public String getPermissions()
  {
    String S = "";
    if (isBluetoothEnabled())
      S += "b";
    if (isWifiEnabled())
      S += "w";
    if (isMobileNetworkEnabled())
      S += "m";
    if (isGpsProviderEnabled())
      S += "g";
    return S;
  }
  
  /**
   * Reads one message from a log written by navigate(), where messages are separated by a blank
   * line. Each byte becomes one char, so multi-byte UTF-8 sequences are not decoded. End of stream
   * returns null, and any partly read text is discarded.
   */
  private String readNextMessage(FileInputStream inputStream)
  {
    if (inputStream == null)
      return null;
    try
    {
      char ch;
      char lastCh = '\0';
      StringBuilder B = new StringBuilder();
      while (true)
      {
        int c = inputStream.read();
        if (c < 0)
          break;
        ch = (char)c;
        // For input "abc\n\n", the first newline is appended and the second ends the message, so
        // the result is "abc\n".
        if (ch == '\n' && lastCh == '\n')
          return B.toString();
        B.append(ch);
        lastCh = ch;
      }
      return null;
    }
    catch (Throwable e)
    {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, "Unable to read log file!");
      return null;
    }
  }

  /**
   * Runs one navigation step: it logs the outgoing message, passes it to the native core, and
   * applies the reply through parseMessage. It returns false when no location is loaded or the
   * reply cannot be parsed.
   */
  private boolean navigate(String inMessage)
  {
    if (mLocation == null)
    {
      Logger.d(TAG, 1, "Error: location is not specified!");
      return false;
    }
    
    // The two trailing newlines produce the blank-line separator that readNextMessage splits on.
    ObtebexSDK.logMessage(mLogFile, inMessage + "\n\n", true);
    /**
     * Here we pass input message to Obtebex Core by calling 'jniNavigate()' function.
     * The output will be the output message which contains device coordinates, routes, zones, etc.
     */
    String outMessage = NativeUtils.jniNavigate(inMessage);
    Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));

    /**
     * Unpack device info from output message
     */
    if (parseMessage(outMessage) == false)
    {
      Logger.d(TAG, 1, "Error: parsing XML!");
      return false;
    }
    else
      return true;
  }

  /**
   * Replaces the current fix with the parsed values, reports zone changes to the listener, and
   * optionally posts the device position through the native core. Everything runs under the class
   * lock, including the listener callbacks.
   */
  private void updateDevice(String        deviceId,
                            int           location,
                            int           subLocation,
                            float         x,
                            float         y,
                            float         r,
                            float         azimuth,
                            float         stepLength,
                            int           stepCount,
                            String        postMessage,
                            List<RoutePath> routes,
                            List<Zone>    zones,
                            int           errorCode)
  {
    synchronized (ObtebexSDK.class)
    {
      if (mLocation == null)
        return;

      long timeNow = ObtebexSDK.currentTimeMillis();

      // Zones are compared by id only. For example, previous zones {3, 5} and new zones {5, 7}
      // produce onLeaveZone(3) followed by onEnterZone(7). Leave events are sent before enter
      // events.
      if (mZoneListener != null)
      {
        // Call onLeaveZone() for all obsolete zones
        for (int i = 0; mDeviceInfo != null && mDeviceInfo.zones != null && i < mDeviceInfo.zones.size(); ++i)
        {
          boolean leaveZone = true;
          Zone Z = new Zone(mDeviceInfo.zones.get(i));
          for (int j = 0; zones != null && j < zones.size() && leaveZone; ++j)
            if (Z.id == zones.get(j).id)
              leaveZone = false;
          if (leaveZone)
            mZoneListener.onLeaveZone(Z);
        }

        // Call onEnterZone() for all new zones
        for (int i = 0; zones != null && i < zones.size(); ++i)
        {
          boolean enterZone = true;
          Zone Z = new Zone(zones.get(i));
          for (int j = 0; mDeviceInfo != null && mDeviceInfo.zones != null && j < mDeviceInfo.zones.size() && enterZone; ++j)
            if (Z.id == mDeviceInfo.zones.get(j).id)
              enterZone = false;
          if (enterZone)
            mZoneListener.onEnterZone(Z);
        }
      }

      // Update device coordinates
      mDeviceInfo = new DeviceInfo();
      // A new DeviceInfo is always created, but coordinates, paths and zones are copied into it
      // only when errorCode is 0.
      mDeviceInfo.id        = deviceId;
      mDeviceInfo.time      = timeNow;
      mDeviceInfo.errorCode = errorCode;

      if (errorCode == 0)
      {
        mDeviceInfo.location   = location;
        mDeviceInfo.subLocation = subLocation;
        mDeviceInfo.x          = x;
        mDeviceInfo.y          = y;
        mDeviceInfo.r          = r;
        mDeviceInfo.radius     = r;
        mDeviceInfo.azimuth    = azimuth;
        mDeviceInfo.stepLength = stepLength;
        mDeviceInfo.stepCount  = stepCount;
        mDeviceInfo.postMessage = postMessage;
        mDeviceInfo.paths = routes;
        mDeviceInfo.zones = zones;
      }

      // A positive error code stops here, after the fix was recorded, so nothing is logged as a
      // position or posted. A negative code skips the coordinate copy above but still reaches the
      // steps below.
      if (errorCode > 0)
      {
        Logger.d(TAG, 3, "Device " + deviceId + ": errorCode=" + errorCode);
        return;
      }

      // Print device coordinates to log
      Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
          deviceId, location, subLocation, x, y, azimuth));

      // Post messages, throttled by the post messages timeout
      boolean postMessagesEnabled = ObtebexSDK.getParameter(mContext, "post_messages_enabled", false);
      // The parameter is in seconds and defaults to 1, giving 1000 ms.
      long postMessagesTimeout = ObtebexSDK.getParameter(mContext, "post_messages_timeout", 1) * 1000;
      long timeStamp  = ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE");

      // Posts when posting is enabled and either the interval has passed since the last post, or
      // the reply carried its own post text. For example, with stamp 5000 and timeout 1000, a fix
      // at 6001 posts.
      if (postMessagesEnabled &&
        (timeNow > timeStamp + postMessagesTimeout || postMessage.length() > 0))
      {
        // Post relative device coordinates
        SubLocation L = mLocation.getSubLocation(subLocation);
        if (L != null)
        {
          ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");

          // kx and ky are coordinates scaled by sublocation size; for example, x 12.5 on a
          // sublocation 50 wide gives kx 0.250000. The time stamp is refreshed only when the
          // sublocation is found.
          String message = String.format(Locale.ENGLISH, "<H u=\"%s\" a=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
              deviceId, ObtebexSDK.getWifiAddress(), subLocation, x / L.width, y / L.height, ObtebexSDK.timeToString(timeNow));

          Logger.d(TAG, 2, "POST MESSAGE: " + message);
          NativeUtils.jniPostMessage(message);
        }

        // Text from the reply's post element is forwarded unchanged, within the same enabled
        // check.
        if (postMessage.length() > 0)
        {
          Logger.d(TAG, 2, "POST MESSAGE: " + postMessage);
          NativeUtils.jniPostMessage(postMessage);
        }
      }
    }
  }

  /**
   * Main loop. It gives the thread a Looper, listens for beacon broadcasts, then repeats a
   * mode-dependent step followed by a sleep of mTimeout until terminate() sets the stop flag.
   * Afterwards it unregisters the receiver, notifies NavigationHelper and waits for both worker
   * threads to finish.
   */
  @Override
  public void run()
  {
    // Preparing runloop for new thread
    Looper.prepare();

    // Forwards beacon broadcasts to NavigationHelper under the class lock. Missing extras fall
    // back to defaults. An intent with no extras throws inside the try block, and the broadcast is
    // then ignored.
    BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctxt, Intent intent)
      {
        try {
          Bundle data    = intent.getExtras();
          String uuid     = data.getString("beacon_uuid", "");
          int major      = data.getInt("beacon_major", 0);
          int minor      = data.getInt("beacon_minor", 0);
          float rssi     = data.getFloat("beacon_rssi", 0.0f);
          float distance = data.getFloat("beacon_distance", 0.0f);
          synchronized (ObtebexSDK.class) {
            NavigationHelper.onBeaconDetected(uuid, major, minor, rssi, distance);
          }
        }
        catch (Throwable ex) {}
      }
    };

    // Registration failures are ignored, and the loop runs without beacon broadcasts.
    try { mContext.registerReceiver(beaconReceiver, new IntentFilter("com.obtebex.naviginesdk.BEACON_DETECTED")); }
    catch (Throwable ex) {}
    // In the code shown, this map is only cleared, in SCAN and IDLE modes.
    TreeMap<String, WScanResult> scanMap = new TreeMap<String, WScanResult>();

    while (!mStopFlag)
    {
      try {
        // The log level is re-read on every pass, so changing the parameter takes effect without
        // restarting the thread.
        int logLevel = ObtebexSDK.getParameter(mContext, "debug_level", 0);
        Logger.setLogLevel(logLevel);

        long   timeNow = ObtebexSDK.currentTimeMillis();
        boolean hasLocation = false;
        String  archiveFile = "";
        // Location state is copied under the lock once per pass. The mode step below works from
        // this copy.
        synchronized (ObtebexSDK.class)
        {
          NavigationHelper.update();
          hasLocation = (mLocation != null);
          if (mLocation != null)
            archiveFile = mLocation.archiveFile;
        }

        switch (mMode)
        {
          // NORMAL sends a message on every pass (about every 100 ms) while a location is loaded,
          // even when no new readings arrived.
          case MODE_NORMAL:
          {
            if (!hasLocation)
              break;

            List<WScanResult>  scanResults   = mMeasureThread.getScanResults(mScanTime);
            List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);

            String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, null);
            // Both bounds advance only after the results were fetched, so readings that arrive
            // during this pass go into the next message.
            mScanTime = mSensorTime = timeNow + 1;
            ++mTotalMessages;

            Logger.d(TAG, 3, "Processing XML-message:\n" + message + "\n");
            Logger.d(TAG, 3, "Location file: " + archiveFile);

            navigate(message);
            break;
          }
          // ECONOMIC alternates an active phase with scanning on and a sleep phase with everything
          // off. With the default timeouts, an active phase started at 100000 ms ends by 110000
          // ms, and the next one may start at 140000 ms. The next start time is kept as an
          // ObtebexSDK time stamp.
          case MODE_ECONOMIC:
            boolean navigationEnabled  = ObtebexSDK.getParameter(mContext, "economic__navigation_enabled",       false);
            boolean bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "economic__bluetooth_scan_enabled", true);
            boolean wifiScanEnabled      = ObtebexSDK.getParameter(mContext, "economic__wifi_scan_enabled",      false);
            boolean sensorsEnabled       = ObtebexSDK.getParameter(mContext, "economic__sensors_enabled",        false);
            boolean gpsScanEnabled       = ObtebexSDK.getParameter(mContext, "economic__gps_enabled",            false);
            // Both timeouts are parameters in seconds, converted to milliseconds. The defaults are
            // 10 s active and 30 s sleep.
            long activePhaseTimeout    = ObtebexSDK.getParameter(mContext, "economic__active_phase_timeout", 10) * 1000;
            long sleepPhaseTimeout     = ObtebexSDK.getParameter(mContext, "economic__sleep_phase_timeout", 30) * 1000;
            long activePhaseTimeStamp = ObtebexSDK.getTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE");

            // No active phase is running: radios are enabled only once the stored sleep-end time
            // is reached, and this pass does no navigation.
            if (mActivePhaseTime == 0)
            {
              if (timeNow >= activePhaseTimeStamp)
              {
                Logger.d(TAG, 2, "Mode ECONOMIC: starting ACTIVE phase (" + (activePhaseTimeout / 1000) + " sec)");
                mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
                mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
                mMeasureThread.setGpsScanEnabled(gpsScanEnabled);
                mSensorThread.setSensorsEnabled(sensorsEnabled);
                mActivePhaseTime = timeNow;
              }
              break;
            }

            // The active phase has used up its time: scanning stops, and the next active phase is
            // scheduled sleepPhaseTimeout from now.
            if (timeNow - mActivePhaseTime >= activePhaseTimeout)
            {
              Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout / 1000) + " sec)");
              mMeasureThread.setBluetoothScanEnabled(false);
              mMeasureThread.setWifiScanEnabled(false);
              mMeasureThread.setGpsScanEnabled(false);
              mSensorThread.setSensorsEnabled(false);
              ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
              mActivePhaseTime = 0;
              break;
            }

            // Results are fetched and the bounds moved even when navigation is disabled. Readings
            // from such passes are therefore never sent.
            List<WScanResult>  scanResults   = mMeasureThread.getScanResults(mScanTime);
            List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
            mScanTime = mSensorTime = timeNow + 1;

            if (!hasLocation || !navigationEnabled)
              break;

            String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, null);
            ++mTotalMessages;

            Logger.d(TAG, 3, "Processing XML-message:\n" + message + "\n");
            Logger.d(TAG, 3, "Location file: " + archiveFile);
            // A successful step with a valid fix ends the active phase early and starts the sleep
            // phase immediately.
            if (navigate(message) && mDeviceInfo.isValid())
            {
              Logger.d(TAG, 2, "Mode ECONOMIC: navigation convergence => stopping ACTIVE phase");
              Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout / 1000) + " sec)");
              mMeasureThread.setBluetoothScanEnabled(false);
              mMeasureThread.setWifiScanEnabled(false);
              mMeasureThread.setGpsScanEnabled(false);
              mSensorThread.setSensorsEnabled(false);
              ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
              mActivePhaseTime = 0;
            }
            break;
          // SCAN and IDLE send nothing. Scan and sensor results stay with the worker threads for
          // getScanResults/getSensorResults callers.
          case MODE_SCAN:
            scanMap.clear();
            break;
          case MODE_IDLE:
            scanMap.clear();
            break;
        }
        // Any exception thrown earlier in the pass skips this sleep, so the next pass starts at
        // once.
        ObtebexSDK.sleep(mTimeout);
      }
      catch (Throwable ex) { Logger.d(TAG, 1, Log.getStackTraceString(ex)); }
    }

    // Unregistration errors are ignored, for instance when registration itself failed.
    try { mContext.unregisterReceiver(beaconReceiver); }
    catch (Throwable ex) {}

    try {
      NavigationHelper.onStop();

      Logger.d(TAG, 2, "Joining with Measure thread");
      // join waits for each worker to finish. They were told to stop by terminate(), which also
      // set the flag that ended this loop.
      mMeasureThread.join();
      Logger.d(TAG, 2, "Joining with Sensor thread");
      mSensorThread.join();
    }
    catch (Throwable ex) {
      Logger.d(TAG, 1, Log.getStackTraceString(ex));
      Logger.d(TAG, 1, "Joining error!");
    }
    Logger.d(TAG, 2, "Stopped");
  }
}
