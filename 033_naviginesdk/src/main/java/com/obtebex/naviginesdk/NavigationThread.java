/*
 * Runs a background loop that, depending on the current mode, collects radio scan and sensor
 * readings from a MeasureThread and a SensorThread, packs them into an XML navigate message, hands
 * it to the native navigation core through NativeUtils and parses the XML reply into a new
 * DeviceInfo. Loading a location reads config.xml and several optional parts from the location
 * archive, then loads the archive into the native core; when the same location id is reloaded, the
 * graph tag and targets are kept. New positions and zone events reach listeners through runnables
 * posted to a Handler on the main looper, and position and zone records go to two
 * PersistentStorage objects that exist only while run is active. Location loading, mode changes
 * and measurement loading synchronize on ObtebexSDK.class, while the three XML parsers share one
 * DocumentBuilder guarded by mParserLock. The constructor starts the thread itself, so a second
 * start call would throw IllegalThreadStateException.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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

/**
 * Owns the two worker threads it creates in its constructor; run interrupts and joins both after
 * its loop ends, so their lifetime is tied to this thread's.
 */
public class NavigationThread extends Thread {
  public static final String   TAG = "OBTEBEX_SDK.Navigation";

  public static final int      LOADER_TIMEOUT = 30 * 1000;
  public static final int      DEVICE_STORAGE_TIMEOUT = 3 * 1000;

  /**
   * Values accepted by setMode; run switches on mMode with these same constants, and any other
   * value matches no case there.
   */
  public static final int      MODE_IDLE = 1;
  public static final int      MODE_SCAN = 2;
  public static final int      MODE_NORMAL = 3;
  public static final int      MODE_ECONOMIC = 4;

  public static final int      ERROR_CODE_JNI_NOT_LOADED = 101;
  public static final int      ERROR_CODE_NO_LOCATION = 102;
  public static final int      ERROR_CODE_PARSE_ERROR = 103;

  private MeasureThread        mMeasureThread = null;
  private SensorThread         mSensorThread = null;
  private Context              mContext = null;
  private Location             mLocation = null;
  /**
   * Written by setMode under the ObtebexSDK.class lock but read by run on its own thread without
   * locking.
   */
  private int                  mMode = MODE_IDLE;
  /**
   * Sleep period in milliseconds between loop passes: setMode sets 100 for SCAN and NORMAL and
   * 1000 for every other mode.
   */
  private int                  mTimeout = 1 * 1000;
  /**
   * Incremented before each built message and never reset by setMode or loadLocation, so packet
   * numbers keep rising across mode and location changes.
   */
  private int                  mPacketNumber = 0;
  /**
   * Reset to 0 by setMode and loadLocation and incremented once per message built in NORMAL or
   * ECONOMIC mode.
   */
  private int                  mTotalMessages = 0;
  /**
   * Passed as the time argument to getScanResults; after each message it and mSensorTime become
   * timeNow + 1, one past that message's time.
   */
  private long                 mScanTime = 0;
  private long                 mSensorTime = 0;
  /**
   * Start point for getTotalTime; set by setMode and by loadLocation.
   */
  private long                 mFromTime = 0;
  /**
   * 0 means ECONOMIC mode is in its sleep phase; any other value is the time the current active
   * phase began.
   */
  private long                 mActivePhaseTime = 0;
  /**
   * Always replaced as a whole object, never changed in place here, so a reader that took a
   * reference keeps one consistent snapshot.
   */
  private DeviceInfo           mDeviceInfo = new DeviceInfo();
  /**
   * Text of the last load failure; loadLocation clears it at the start of each attempt.
   */
  private String               mError = "";
  /**
   * When non-null, navigate appends every outgoing message to this file, followed by a blank line.
   */
  private String               mLogFile = "";
  /**
   * When non-null, updateDevice appends one line per successful position to this file.
   */
  private String               mTrackFile = "";
  /**
   * Built lazily by the first XML parse and then reused; only the parse step runs under
   * mParserLock, and the DOM walk afterwards does not.
   */
  private DocumentBuilder      mBuilder = null;
  private DocumentBuilderFactory mFactory = null;
  private final Object         mParserLock = new Object();
  /**
   * Both storages are created at the start of run and set back to null after its loop, so
   * updateDevice and updateZoneEvents store nothing outside that span.
   */
  private PersistentStorage    mHeatmapsStorage = null;
  private PersistentStorage    mZonesStorage = null;
  /**
   * Both listeners are read again on the UI thread when a posted runnable executes, so a listener
   * replaced after posting receives the event.
   */
  private Zone.Listener        mZoneListener = null;
  private DeviceInfo.Listener  mDeviceListener = null;
  private Handler              mUIHandler = null;
  /**
   * Written on this thread by updateZoneEvents and read by mEnterZoneRunnable and
   * mLeaveZoneRunnable when those run.
   */
  private Zone                 mEnterZone = null;
  private Zone                 mLeaveZone = null;

  public NavigationThread(Context context) {
    mContext = context;
    mMeasureThread = new MeasureThread(mContext);
    mSensorThread = new SensorThread(mContext);
    mUIHandler = new Handler(Looper.getMainLooper());
    super.start();
  }

  /**
   * Per-mode state is reset under the ObtebexSDK.class lock, and scanners are switched after the
   * lock is released. IDLE and ECONOMIC turn every scanner off here, and ECONOMIC turns them back
   * on itself in its active phase. An unknown mode is still stored with a 1 s period and all
   * scanners off, and the run loop does nothing for it.
   */
  public void setMode(int mode) {
    String modeName = null;
    int timeout = 1 * 1000;
    boolean bluetoothScanEnabled = false;
    int bluetoothSleepTimeout = 0;
    boolean wifiScanEnabled = false;
	boolean sensorsEnabled  = false;
    boolean gpsEnabled = false;

    // The mode fields are reset together under this lock, so a caller holding the same lock never
    // sees the new mode with the old timestamps.
    synchronized (ObtebexSDK.class) {
      long timeNow = ObtebexSDK.currentTimeMillis();

      switch (mode) {
        case MODE_IDLE:
          modeName = "IDLE";
          timeout = 1 * 1000;
          break;
        case MODE_SCAN:
          modeName = "SCAN";
          timeout = 100;
          // For SCAN and NORMAL each flag comes from a '<mode>__..._enabled' parameter that
          // defaults to true; IDLE and ECONOMIC keep every flag false.
          bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "scan__bluetooth_scan_enabled", true);
          wifiScanEnabled = ObtebexSDK.getParameter(mContext, "scan__wifi_scan_enabled", true);
		  sensorsEnabled = ObtebexSDK.getParameter(mContext, "scan__sensors_enabled", true);
          gpsEnabled = ObtebexSDK.getParameter(mContext, "scan__gps_enabled", true);
          break;
        case MODE_NORMAL:
          modeName = "NORMAL";
          timeout = 100;
          bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "normal__bluetooth_scan_enabled", true);
          wifiScanEnabled = ObtebexSDK.getParameter(mContext, "normal__wifi_scan_enabled", true);
		  sensorsEnabled = ObtebexSDK.getParameter(mContext, "normal__sensors_enabled", true);
          gpsEnabled = ObtebexSDK.getParameter(mContext, "normal__gps_enabled", true);
          break;
        case MODE_ECONOMIC:
          modeName = "ECONOMIC";
          timeout = 1 * 1000;
          break;
      }

      Logger.d(TAG, 2, "Set mode " + modeName);
      mMode = mode;
      mTimeout = timeout;
      mFromTime = timeNow;
      mScanTime = timeNow;
      mSensorTime = timeNow;
      mTotalMessages = 0;
      mActivePhaseTime = 0;
      // A fresh DeviceInfo drops the previous mode's result, so getDeviceInfo and ECONOMIC's
      // convergence check start from an empty object.
      mDeviceInfo = new DeviceInfo();
    }

    mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
    mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
    mMeasureThread.setGpsScanEnabled(gpsEnabled);
    mSensorThread.setSensorsEnabled(sensorsEnabled);
  }

  public int getMode() {
    return mMode;
  }

  public boolean loadLocation(int locationId) {
    // Unlike loadLocation(int, String), this overload refuses ids of 0 or less and returns false
    // instead of cancelling the current location.
    if (locationId <= 0) {
      Logger.d(TAG, 1, "Invalid location id");
      return false;
    }
    return loadLocation(locationId, null);
  }

  public boolean loadLocation(String location) {
    return loadLocation(location, null);
  }

  public boolean loadLocation(int locationId, String params) {
    // An id of 0 or less cancels; any other id becomes the string "#<id>", so 42 is loaded as
    // "#42" and resolved to files by ObtebexSDK.
    if (locationId <= 0) {
      // Special case: we want to cancel current location
      cancelLocation();
      return true;
    }
    return loadLocation("#" + locationId, params);
  }

  /**
   * A null location cancels. Otherwise the archive is parsed and loaded into the native core under
   * the ObtebexSDK.class lock, and mLocation changes only once the native load succeeds. Returns
   * false and sets mError on failure.
   */
  public boolean loadLocation(String location, String params) {
    if (location == null) {
      // Special case: we want to cancel current location
      cancelLocation();
      return true;
    }

    // The measure worker is told of cancellation before any check, so this happens even when the
    // call later returns false.
    mMeasureThread.onLocationCancelled();

    // Deprecated special case, if the given location is real file name
    if (location.startsWith("/") && location.endsWith(".zip")) {
      Log.e(TAG, "*** Loading the location by file path is DEPRECATED !!! You should rather specify the location name or identifier. For more details, please, consult wiki: https://docs.example/wiki/Class-NavigationThread#function-loadlocation");
      return false;
    }

    if (params == null)
      Logger.d(TAG, 2, "Loading location " + location);
    else
      Logger.d(TAG, 2, "Loading location " + location + " with params: " + params);

    // File paths are resolved before the lock is taken; only parsing and the native load run while
    // it is held.
    Location newLocation = new Location();
    newLocation.mapFile = ObtebexSDK.getLocationFile(location);
    newLocation.updateFile = ObtebexSDK.getUpdateFile(location);
    newLocation.actionsFile = ObtebexSDK.getActionsFile(location);
    String oldGraphTag = null;
    List<LocationPoint> oldTargets = null;

    synchronized (ObtebexSDK.class) {
      try {
        // Clearing mError here makes getLastError report only this attempt's failure.
        mError = "";
        mFromTime = ObtebexSDK.currentTimeMillis();
        mTotalMessages = 0;

        // Parsing 'config.xml'
        byte[] data;
        Logger.d(TAG, 2, "Parsing config.xml");
        // config.xml is the only part whose absence or parse failure stops the load; mLocation
        // keeps its previous value in that case.
        data = NativeUtils.jniZipReadFile(newLocation.mapFile, "config.xml");

        if (data == null || data.length == 0) {
          mError = "Invalid or corrupted location file (unable to read 'config.xml')!";
          Logger.d(TAG, 1, mError);
          Logger.d(TAG, 1, newLocation.mapFile);
          return false;
        }

        if (!Parser.parseConfigXml(data, newLocation)) {
          mError = "Invalid or corrupted 'config.xml'!";
          Logger.d(TAG, 1, mError);
          return false;
        }

        // Saving oldGraphTag and oldTargets, if old location is reloaded
        if (mLocation != null && mLocation.id == newLocation.id) {
          oldGraphTag = getGraphTag();
          oldTargets = getTargets();
        }

        // Parsing 'beacons.xml'
        Logger.d(TAG, 2, "Parsing beacons.xml");
        // The optional parts below are skipped when missing or empty; each one that is present is
        // parsed into newLocation.
        data = NativeUtils.jniZipReadFile(newLocation.mapFile, "beacons.xml");

        if (data != null && data.length > 0)
          Parser.parseBeaconsXml(data, newLocation);

        // Parsing 'categories.xml'
        Logger.d(TAG, 2, "Parsing categories.xml");
        data = NativeUtils.jniZipReadFile(newLocation.mapFile, "categories.xml");

        if (data != null && data.length > 0)
          Parser.parseCategoriesXml(data, newLocation);

        // Parsing 'venues.xml'
        Logger.d(TAG, 2, "Parsing venues.xml");
        data = NativeUtils.jniZipReadFile(newLocation.mapFile, "venues.xml");

        if (data != null && data.length > 0)
          Parser.parseVenuesXml(data, newLocation);

        // Parsing 'zones.xml'
        Logger.d(TAG, 2, "Parsing zones.xml");
        data = NativeUtils.jniZipReadFile(newLocation.mapFile, "zones.xml");

        if (data != null && data.length > 0)
          Parser.parseZonesXml(data, newLocation);

        // Parsing 'version.txt'
        Logger.d(TAG, 2, "Parsing version.txt");
        data = NativeUtils.jniZipReadFile(newLocation.mapFile, "version.txt");

        if (data != null && data.length > 0)
          Parser.parseVersion(data, newLocation);

        // Load navigation client
        Logger.d(TAG, 2, "Loading location to the JNI");
        // The native core receives the archive path, device id and model, and the caller's params
        // followed by the sensor flags from getNavigationParams.
        int rc = NativeUtils.jniLoadArchive(
          newLocation.mapFile,
          ObtebexSDK.getDeviceId(),
          ObtebexSDK.getDeviceModel(),
          getNavigationParams(params));

        // On a nonzero result mLocation is not replaced and false is returned.
        if (rc != 0) {
          mError = "Invalid or corrupted location file (unable to create navigation client)!";
          Logger.d(TAG, 1, mError);
          return false;
        }

        // The new location is committed only here, after every parse and the native load have
        // succeeded.
        mLocation = newLocation;
        // The loaded name or "#<id>" is stored under the "location" parameter; cancelLocation
        // stores null there.
        ObtebexSDK.setParameter(mContext, "location", location);
        NavigationHelper.onLocationChanged(mLocation);
        Logger.d(TAG, 2,
                 "Loaded location: #" + mLocation.id + ": " +
                 mLocation.name + " (ver. " + mLocation.version + ")");

        // Restoring happens after the native load, so the saved tag and targets go to the new
        // navigation client.
        if (oldGraphTag != null)
          setGraphTag(oldGraphTag);
        for(int i = 0; oldTargets != null && i < oldTargets.size(); i++)
          addTarget(oldTargets.get(i));
      }
      catch (Throwable e) {
        Logger.d(TAG, 1, Log.getStackTraceString(e));
        return false;
      }
    }

    // Called outside the lock and reached only on success, so the measure worker is given the
    // newly committed location.
    mMeasureThread.onLocationLoaded(mLocation);
    return true;
  }

  /**
   * Each of the four reads has its own try, so a failure in one part does not stop the others. The
   * order is main beacons, update beacons, main measure, update measure, and only the last passes
   * true to parseMeasurements. With no location loaded it returns at once.
   */
  public void loadMeasurements() {
    synchronized (ObtebexSDK.class) {
      if (mLocation == null) return;
      byte[] data;

      // Parsing 'beacons.xml' from 'main' location file
      Logger.d(TAG, 2, "Parsing beacons.xml for location #" + mLocation.id);
      try {
        data = NativeUtils.jniZipReadFile(mLocation.mapFile, "beacons.xml");

        if (data != null && data.length > 0)
          Parser.parseMeasurements(data, mLocation, false);
      }
      catch (Throwable e) {
        Logger.d(TAG, 1, Log.getStackTraceString(e));
      }

      // Parsing 'beacons.xml' from 'update' location file
      try {
        data = NativeUtils.jniZipReadFile(mLocation.updateFile, "beacons.xml");

        if (data != null && data.length > 0)
          Parser.parseMeasurements(data, mLocation, false);
      }
      catch (Throwable e) {
        Logger.d(TAG, 1, Log.getStackTraceString(e));
      }

      // Parsing 'measure.xml' from 'main' location file
      Logger.d(TAG, 2, "Parsing measure.xml for location #" + mLocation.id);
      try {
        data = NativeUtils.jniZipReadFile(mLocation.mapFile, "measure.xml");

        if (data != null && data.length > 0)
          Parser.parseMeasurements(data, mLocation, false);
      }
      catch (Throwable e) {
        Logger.d(TAG, 1, Log.getStackTraceString(e));
      }

      // Parsing 'measure.xml' from 'update' location file
      try {
        data = NativeUtils.jniZipReadFile(mLocation.updateFile, "measure.xml");

        if (data != null && data.length > 0)
          Parser.parseMeasurements(data, mLocation, true);
      }
      catch (Throwable e) {
        Logger.d(TAG, 1, Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Reloads the current archive into the native core with new parameters, then restores the graph
   * tag and targets it had before. With no location, or when the native load fails, it returns
   * false and nothing is restored.
   */
  public boolean loadNavigationParameters(String params)
  {
    synchronized (ObtebexSDK.class) {
      if (mLocation == null) return false;
      String oldGraphTag = getGraphTag();
      List<LocationPoint> oldTargets = getTargets();

      // Load navigation client
      int rc = NativeUtils.jniLoadArchive(
        mLocation.mapFile,
        ObtebexSDK.getDeviceId(),
        ObtebexSDK.getDeviceModel(),
        getNavigationParams(params));

      if (rc != 0) {
        mError = "Invalid or corrupted location file (unable to create navigation client)!";
        Logger.d(TAG, 1, mError);
        return false;
      }

      setGraphTag(oldGraphTag);
      for(int i = 0; oldTargets != null && i < oldTargets.size(); i++)
        addTarget(oldTargets.get(i));
      return true;
    }
  }

  /**
   * Caller params come first and are appended without a separator, so they should end in "; ". For
   * example, "mode=2; " with only an accelerometer and gyroscope gives "mode=2;
   * hasAccelerometer=1; hasMagnetometer=0; hasGyroscope=1; hasBarometer=0;" after trim removes the
   * last space.
   */
  private String getNavigationParams(String params) {
    StringBuilder sb = new StringBuilder((params != null)? params : "");

    sb.append(mSensorThread.hasAccelerometer() ? "hasAccelerometer=1; " : "hasAccelerometer=0; ");
    sb.append(mSensorThread.hasMagnetometer()  ? "hasMagnetometer=1; "  : "hasMagnetometer=0; ");
    sb.append(mSensorThread.hasGyroscope()     ? "hasGyroscope=1; "     : "hasGyroscope=0; ");
    sb.append(mSensorThread.hasBarometer()     ? "hasBarometer=1; " : "hasBarometer=0; ");
    return sb.toString().trim();
  }

  public Location lookupLocation(int locationId) {
    if (locationId <= 0) {
      Logger.d(TAG, 1, "Invalid location id");
      return null;
    }
    return lookupLocation("#" + locationId);
  }

  /**
   * Reads only config.xml and version.txt, without the lock and without touching the native core
   * or mLocation. Returns null when config.xml is missing, empty or fails to parse, or on any
   * Throwable.
   */
  public Location lookupLocation(String location) {
    if (location == null) {
      Logger.d(TAG, 1, "Invalid location");
      return null;
    }

    Logger.d(TAG, 2, "Lookup location " + location);
    Location newLocation = new Location();
    newLocation.mapFile = ObtebexSDK.getLocationFile(location);
    newLocation.updateFile = ObtebexSDK.getUpdateFile(location);
    newLocation.actionsFile = ObtebexSDK.getActionsFile(location);

    try {
      byte[] data;

      // Parsing 'config.xml'
      data = NativeUtils.jniZipReadFile(newLocation.mapFile, "config.xml");
      if (data == null || data.length == 0) return null;
      if (!Parser.parseConfigXml(data, newLocation)) return null;

      // Parsing 'version.txt'
      data = NativeUtils.jniZipReadFile(newLocation.mapFile, "version.txt");
      if (data != null && data.length > 0)
        Parser.parseVersion(data, newLocation);

      return newLocation;
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      return null;
    }
  }

  /**
   * The worker is notified first, then mLocation is cleared so the run loop stops building
   * messages, then the native archive is released. This runs without the ObtebexSDK.class lock.
   */
  public void cancelLocation() {
    mMeasureThread.onLocationCancelled();
    mLocation = null;
    NativeUtils.jniCancelArchive();
    ObtebexSDK.setParameter(mContext, "location", null);
    NavigationHelper.onLocationChanged(null);
  }

  public boolean hasLocation() {
    return (mLocation != null);
  }

  public Location getLocation() {
    return mLocation;
  }

  public int getLocationId() {
    // Reading mLocation once into a local keeps a concurrent cancelLocation from nulling it
    // between the check and the field read.
    Location location = mLocation;
    return (location != null)? location.id : 0;
  }

  public String getLocationName() {
    Location location = mLocation;
    return (location != null)? location.name : null;
  }

  public int getLocationVersion() {
    Location location = mLocation;
    return (location != null)? location.version : 0;
  }

  public void setLogFile(String filename) {
    Logger.d(TAG, 2, "Set log file: " + filename);
    mLogFile = filename;
  }

  public String getLogFile() {
    return mLogFile;
  }

  public void setTrackFile(String filename) {
    Logger.d(TAG, 2, "Set track file: " + filename);
    mTrackFile = filename;
  }

  public String getTrackFile() {
    return mTrackFile;
  }

  public void setGraphTag(String tag) {
    Logger.d(TAG, 2, "Set graph tag: " + tag);
    NativeUtils.jniSetGraphTag(tag);
  }

  public String getGraphTag() {
    return NativeUtils.jniGetGraphTag();
  }

  public String getGraphDescription(String tag)
  {
    return NativeUtils.jniGetGraphDescription(tag);
  }

  public String[] getGraphTags() {
    return NativeUtils.jniGetGraphTags();
  }

  /**
   * point must be non-null; only subLocation, x and y reach the native core, and point.location is
   * not sent.
   */
  public void addTarget(LocationPoint point) {
    Logger.d(TAG, 2, "Add target: [" + point.subLocation + ", " + point.x + ", " + point.y + "]");
    NativeUtils.jniAddTarget(point.subLocation, point.x, point.y);
  }

  public void setTarget(LocationPoint point) {
    Logger.d(TAG, 2, "Set target: [" + point.subLocation + ", " + point.x + ", " + point.y + "]");
    NativeUtils.jniSetTarget(point.subLocation, point.x, point.y);
  }

  public void cancelTargets() {
    Logger.d(TAG, 2, "Cancel targets");
    NativeUtils.jniCancelTargets();
  }

  /**
   * Makes the same native call as cancelTargets, so every target is removed.
   */
  public void cancelTarget() {
    Logger.d(TAG, 2, "Cancel targets");
    NativeUtils.jniCancelTargets();
  }

  public boolean hasTarget() {
    return NativeUtils.jniCountTargets() > 0;
  }

  public int countTargets() {
    return NativeUtils.jniCountTargets();
  }

  /**
   * Parses the native core's XML, a 'targets' root with 'point' elements carrying location,
   * sublocation, x and y. Returns null when the core returns null or on any parse error, and an
   * empty list when there are no points.
   */
  public List<LocationPoint> getTargets() {
    String xml = NativeUtils.jniGetTargets();
    if (xml == null) return null;

    List<LocationPoint> targets = new ArrayList<LocationPoint>();

    try {
      InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      Document doc;
      synchronized (mParserLock) {
        // Factory and builder are created once and then shared with makeRoute and parseMessage; a
        // DocumentBuilder is not required to be thread-safe, so the parse runs under mParserLock.
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return null;

        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return null;

        doc = mBuilder.parse(stream);
      }
      Element rootElem = doc.getDocumentElement();
      // A different root tag is thrown into the catch below, so the caller gets null.
      if (!rootElem.getTagName().equals("targets"))
        throw new AndroidException("Invalid tag name!");

      NodeList pointNodes = rootElem.getElementsByTagName("point");

      for(int i = 0; i < pointNodes.getLength(); i++)
      {
        Element pointElement = (Element) pointNodes.item(i);
        LocationPoint point = new LocationPoint();
        // A value that does not parse as a number makes the whole call return null rather than a
        // partial list.
        point.location    = Integer.parseInt(pointElement.getAttribute("location"));
        point.subLocation = Integer.parseInt(pointElement.getAttribute("sublocation"));
        point.x = Float.parseFloat(pointElement.getAttribute("x"));
        point.y = Float.parseFloat(pointElement.getAttribute("y"));
        targets.add(point);
      }
      stream.close();
    }
    catch(Throwable e)
    {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, "Invalid getTargets xml: " + xml);
      return null;
    }

    return targets;
  }

  /**
   * Routes on whichever graph tag the native core currently holds.
   */
  public RoutePath makeRoute(LocationPoint from, LocationPoint to) {
    return makeRoute(from, to, getGraphTag());
  }

  /**
   * from and to must be non-null. The reply is a 'path' root with a length attribute and 'point'
   * and 'event' descendants. Event names map TurnLeft to 1, TurnRight to 2 and Transition to 3,
   * and any other name makes the whole route null. Returns null when the core returns null or on
   * any parse error.
   */
  public RoutePath makeRoute(LocationPoint from, LocationPoint to, String tag)
  {
    String xml = NativeUtils.jniMakeRoute(
      from.subLocation, from.x, from.y,
      to.subLocation,   to.x,   to.y, tag);

    if (xml == null) return null;
    Logger.d(TAG, 3, "MakeRoute: " + xml);

    RoutePath path = new RoutePath();

    try {
      InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      Document doc;
      synchronized (mParserLock) {
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return null;

        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return null;

        doc = mBuilder.parse(stream);
      }
      Element rootElem = doc.getDocumentElement();
      if (!rootElem.getTagName().equals("path"))
        throw new AndroidException("Invalid tag name!");

      path.length = Float.parseFloat(rootElem.getAttribute("length"));
      NodeList pointNodes = rootElem.getElementsByTagName("point");
      NodeList eventNodes = rootElem.getElementsByTagName("event");

      for(int i = 0; i < pointNodes.getLength(); i++) {
        Element pointElement = (Element) pointNodes.item(i);
        LocationPoint point = new LocationPoint();
        point.location    = Integer.parseInt(pointElement.getAttribute("location"));
        point.subLocation = Integer.parseInt(pointElement.getAttribute("sublocation"));
        point.x = Float.parseFloat(pointElement.getAttribute("x"));
        point.y = Float.parseFloat(pointElement.getAttribute("y"));
        path.points.add(point);
      }

      for(int i = 0; i < eventNodes.getLength(); i++) {
        Element eventElement = (Element) eventNodes.item(i);
        RouteEvent event = new RouteEvent();
        String typeStr = eventElement.getAttribute("type");
        if      (typeStr.equals("TurnLeft"))   event.type = 1;
        else if (typeStr.equals("TurnRight"))  event.type = 2;
        else if (typeStr.equals("Transition")) event.type = 3;
        else throw new AndroidException("Invalid event type!");
        event.value    = Integer.parseInt(eventElement.getAttribute("value"));
        event.distance = Float.parseFloat(eventElement.getAttribute("distance"));
        path.events.add(event);
      }
    }
    catch(Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, "Invalid makeRoute xml: " + xml);
      return null;
    }
    return path;
  }

  public DeviceInfo getDeviceInfo() {
    return mDeviceInfo;
  }

  /**
   * Taken from the latest DeviceInfo, so it is 0 after setMode creates a fresh one, until the next
   * reply arrives.
   */
  public int getErrorCode() {
    return mDeviceInfo.errorCode;
  }

  public String getLastError() {
    return mError;
  }

  /**
   * Whole seconds since mFromTime, truncated by integer division; 2999 ms gives 2.
   */
  public int getTotalTime() {
    return (int)((ObtebexSDK.currentTimeMillis() - mFromTime) / 1000);
  }

  public int getTotalMessages() {
    return mTotalMessages;
  }

  public void setDeviceListener(DeviceInfo.Listener newDeviceListener) {
    mDeviceListener = newDeviceListener;
  }

  public void setZoneListener(Zone.Listener newZoneListener) {
    mZoneListener = newZoneListener;
  }

  public List<WScanResult> getScanResults(long time) {
    return mMeasureThread.getScanResults(time);
  }

  public List<SensorResult> getSensorResults(long time) {
    return mSensorThread.getSensorResults(time);
  }

  public boolean isWifiEnabled() {
    return mMeasureThread.isWifiEnabled();
  }

  public boolean isBluetoothEnabled() {
    return mMeasureThread.isBluetoothEnabled();
  }

  public boolean isMobileNetworkEnabled() {
    return mMeasureThread.isMobileNetworkEnabled();
  }

  public boolean isGpsProviderEnabled() {
    return mMeasureThread.isGpsProviderEnabled();
  }
  
  public float[] getAccelVector()  { return mSensorThread.getAccelVector();  }
  public float[] getMagnetVector() { return mSensorThread.getMagnetVector(); }
  public float[] getGyroVector()   { return mSensorThread.getGyroVector();   }
  public float[] getBaroVector()   { return mSensorThread.getBaroVector();   }
  public float[] getOrientVector() { return mSensorThread.getOrientVector(); }

  public void setBluetoothEnabled(boolean enabled) {
    mMeasureThread.setBluetoothEnabled(enabled);
  }

  public void setBluetoothScanEnabled(boolean enabled) {
    mMeasureThread.setBluetoothScanEnabled(enabled);
  }

  public void setWifiEnabled(boolean enabled) {
    mMeasureThread.setWifiEnabled(enabled);
  }

  public void setWifiScanEnabled(boolean enabled) {
    mMeasureThread.setWifiScanEnabled(enabled);
  }

  public void setGpsScanEnabled(boolean enabled) {
    mMeasureThread.setGpsScanEnabled(enabled);
  }
  
  public void setSensorsEnabled(boolean enabled) {
    mSensorThread.setSensorsEnabled(enabled);
  }

  public Map<String, String> getRecentSignals() {
    return mMeasureThread.getRecentSignals();
  }

  public Map<String, String> getRecentSignals(int nsecs) {
    return mMeasureThread.getRecentSignals(nsecs);
  }

  PersistentStorage getHeatmapsStorage() {
    return mHeatmapsStorage;
  }

  PersistentStorage getZonesStorage() {
    return mZonesStorage;
  }

  public void addBeaconGenerator(String uuid, int major, int minor, int power, int timeout, int rssiMin, int rssiMax) {
    mMeasureThread.addBeaconGenerator(uuid, major, minor, power, timeout, rssiMin, rssiMax);
  }
  
  public void removeBeaconGenerator(String uuid, int major, int minor) {
    mMeasureThread.removeBeaconGenerator(uuid, major, minor);
  }

  public void removeBeaconGenerators() {
    mMeasureThread.removeBeaconGenerators();
  }

  /**
   * Requires a loaded location, whose id and version are written as "id:version", so id 7 version
   * 3 gives "7:3". Readings stamped later than timeNow are left out, and each included one gets
   * offset = timeNow minus its time. With a null idx the checkPoint attribute is omitted.
   */
  public String buildMessage(long timeNow, int packetNumber,
                             List<WScanResult> scanResults,
                             List<SensorResult> sensorResults,
                             android.location.Location geoLocation,
                             String idx)
  {
    // Taken at the start on the elapsed-realtime clock, the same clock as
    // Location.getElapsedRealtimeNanos, so the GPS age below can be computed from the two.
    long timeNanos = SystemClock.elapsedRealtimeNanos();
    StringBuilder builder = new StringBuilder();

    // Make XML-header
    builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    // Make message body
    builder.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));
    Location location = mLocation;
    String locIdx   = String.format(Locale.ENGLISH, "%d:%d", location.id, location.version);
    String idxLabel = (idx == null)? "" : ("checkPoint=\"" + idx + "\"");

    long timeOffset = ObtebexSDK.getTimeOffset();
    // Long.MAX_VALUE is treated as an unknown offset: serverTime becomes 0 and the attribute is
    // written empty.
    long serverTime = (timeOffset == Long.MAX_VALUE)? 0 : (timeNow + timeOffset);
    builder.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
      ObtebexSDK.getDeviceModel(), ObtebexSDK.getDeviceId(), "f98249a", ObtebexSDK.getBatteryLevel(),
      locIdx, idxLabel, ObtebexSDK.timeToString(timeNow), (serverTime == 0)? "" : ObtebexSDK.timeToString(serverTime)));

    // Add signal measurements
    builder.append(String.format(Locale.ENGLISH, "  <signals>\n"));

    if (scanResults != null) for (int i = 0; i < scanResults.size(); ++i) {
      WScanResult curr = scanResults.get(i);
      // For example, with timeNow 10000 a reading at 9750 gets offset 250, and one at 10050 is
      // skipped. Types 1, 2 and 3 are written as WIFI, BLE and BEACON, and any other type is
      // dropped.
      if (curr.time > timeNow) continue;

      switch (curr.type)
      {
        case 1:
          builder.append(String.format(Locale.ENGLISH,
            "    <signal type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\" real=\"%s\"/>\n",
            curr.BSSID, curr.level, curr.frequency, timeNow - curr.time, curr.real? "true" : "false"));
          break;
        case 2:
          builder.append(String.format(Locale.ENGLISH,
            "    <signal type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\" real=\"%s\"/>\n",
            curr.BSSID, curr.level, timeNow - curr.time, curr.real? "true" : "false"));
          break;
        case 3:
          builder.append(String.format(Locale.ENGLISH,
            "    <signal type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\" real=\"%s\"/>\n",
            curr.BSSID, curr.level, curr.power, curr.battery, curr.distance, timeNow - curr.time, curr.real? "true" : "false"));
          break;
      }
    }
    builder.append(String.format(Locale.ENGLISH, "  </signals>\n"));

    // Add sensor measurements
    builder.append(String.format(Locale.ENGLISH, "  <sensors>\n"));

    if (sensorResults != null) for (int i = 0; i < sensorResults.size(); ++i) {
      SensorResult curr = sensorResults.get(i);
      // Types 101 to 105 each write four values, so values must hold at least four entries; the
      // fourth is printed with no decimals. Other types are dropped.
      if (curr.time > timeNow) continue;

      switch (curr.type) {
        case 101:
          builder.append(String.format(Locale.ENGLISH,
            "    <sensor type=\"ACCELEROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
            curr.values[0], curr.values[1], curr.values[2], curr.values[3], timeNow - curr.time));
          break;
        case 102:
          builder.append(String.format(Locale.ENGLISH,
            "    <sensor type=\"MAGNETOMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
            curr.values[0], curr.values[1], curr.values[2], curr.values[3], timeNow - curr.time));
          break;
        case 103:
          builder.append(String.format(Locale.ENGLISH,
            "    <sensor type=\"GYROSCOPE\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
            curr.values[0], curr.values[1], curr.values[2], curr.values[3], timeNow - curr.time));
          break;
        case 104:
          builder.append(String.format(Locale.ENGLISH,
            "    <sensor type=\"BAROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
            curr.values[0], curr.values[1], curr.values[2], curr.values[3], timeNow - curr.time));
          break;
        case 105:
          builder.append(String.format(Locale.ENGLISH,
            "    <sensor type=\"ORIENTATION\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
            curr.values[0], curr.values[1], curr.values[2], curr.values[3], timeNow - curr.time));
          break;
      }
    }

    // Should we include the last known location ?
    if (geoLocation != null && geoLocation.getProvider().equals("gps")) {
      // Age in milliseconds: a fix 3.5 s old gives 3500 and is included, while an age of 10000 or
      // more, or a negative one, leaves it out.
      long offset = ((timeNanos - geoLocation.getElapsedRealtimeNanos()) / 1000000);
      long locationTimeoutMilli = 10000;

      // Only a fresh location with a non-negative offset is included
      if (offset >= 0 && offset < locationTimeoutMilli) {
        builder.append(String.format(Locale.ENGLISH, "    <sensor type=\"LOCATION\" value=\"(%.8f, %.8f, %.8f, %.2f)\" offset=\"%d\"/>\n",
          geoLocation.getLatitude(), geoLocation.getLongitude(),
          geoLocation.getAltitude(), geoLocation.getAccuracy(),
          offset));
      }
    }
    builder.append(String.format(Locale.ENGLISH, "  </sensors>\n"));

    builder.append("</message>\n");
    return builder.toString();
  }

  // Parse input XML and store the result into mDeviceInfo
  public boolean parseMessage(String msg) {
    try {
      InputStream stream = new ByteArrayInputStream(msg.getBytes("UTF-8"));
      Document doc;
      // Shares the lazily built builder with getTargets and makeRoute under the same lock.
      synchronized (mParserLock) {
        if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
          return false;

        if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
          return false;

        doc = mBuilder.parse(stream);
      }
      Element rootElem = doc.getDocumentElement();
      String id = null;
      int location = 0;
      int subLocation = 0;
      float x = 0.0f;
      float y = 0.0f;
      float r = 0.0f;
      float azimuth = 0.0f;
      float stepLength = 0.0f;
      int stepCount = 0;
      int errorCode = 0;
      List<RoutePath> paths = new ArrayList<RoutePath>();
      List<Zone> zones = new ArrayList<Zone>();
      String postMessage = null;
      List<ZoneEvent> zoneEvents = new ArrayList<ZoneEvent>();

      // Walk through the direct children of the root element
      NodeList subNodes = rootElem.getChildNodes();

      // Only direct children of the root are examined, and unknown element names are ignored. Each
      // attribute is parsed in its own try, so a bad value keeps its default of 0 while the others
      // still parse.
      for (int i = 0; i < subNodes.getLength(); ++i) {
        if (subNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
        Element subElem = (Element) subNodes.item(i);

        if (subElem.getNodeName().equals("device")) {
          try {
            id = subElem.getAttribute("id");
          }
          catch (Throwable e) {    }
        }
        else if (subElem.getNodeName().equals("result")) {
          // Parse 'result' tag
          try {
            // A nonzero code makes updateDevice store only id, time and errorCode and skip the
            // position.
            errorCode = Integer.parseInt(subElem.getAttribute("code"));
          }
          catch (Throwable e) {    }
        }
        else if (subElem.getNodeName().equals("position")) {
          // Parse location information
          try {
            location = Integer.parseInt(subElem.getAttribute("location"));
          }
          catch (Throwable e) {    }

          try {
            subLocation = Integer.parseInt(subElem.getAttribute("sublocation"));
          }
          catch (Throwable e) {    }

          try {
            x = Float.parseFloat(subElem.getAttribute("x"));
          }
          catch (Throwable e) {    }

          try {
            y = Float.parseFloat(subElem.getAttribute("y"));
          }
          catch (Throwable e) {    }

          try {
            r = Float.parseFloat(subElem.getAttribute("r"));
          }
          catch (Throwable e) {    }

          try {
            azimuth = Float.parseFloat(subElem.getAttribute("orientation"));
          }
          catch (Throwable e) {    }
        }
        else if (subElem.getNodeName().equals("motion")) {
          // Parse motion information
          try {
            stepLength = Float.parseFloat(subElem.getAttribute("stepLength"));
          }
          catch (Throwable e) {    }

          try {
            stepCount = Integer.parseInt(subElem.getAttribute("stepCount"));
          }
          catch (Throwable e) {    }
        }
        else if (subElem.getNodeName().equals("postMessage")) {
          // Parse post message
          Node firstNode = subElem.getFirstChild();
          // Text is taken only when the first child is a CDATA section; plain text content is
          // ignored.
          if (firstNode != null && firstNode.getNodeType() == Node.CDATA_SECTION_NODE)
            postMessage = firstNode.getNodeValue();
        }
        else if (subElem.getNodeName().equals("paths")) {
          // Parse 'paths' subtree
          NodeList pathList = subElem.getChildNodes();

          for (int j = 0; j < pathList.getLength(); ++j) {
            if (pathList.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
            Element pathElem = (Element) pathList.item(j);
            if (!pathElem.getNodeName().equals("path")) continue;
            RoutePath path = new RoutePath();
            try {
              NodeList pointNodes = pathElem.getElementsByTagName("point");
              NodeList eventNodes = pathElem.getElementsByTagName("event");
              path.length = Float.parseFloat(pathElem.getAttribute("length"));

              for (int k = 0; k < pointNodes.getLength(); ++k) {
                LocationPoint point = new LocationPoint();
                Element pointElem = (Element) pointNodes.item(k);
                // location holds whatever has been parsed so far, so a 'position' element placed
                // after 'paths' leaves these points with location 0.
                point.location = location;
                point.subLocation = Integer.parseInt(pointElem.getAttribute("sublocation"));
                point.x = Float.parseFloat(pointElem.getAttribute("x"));
                point.y = Float.parseFloat(pointElem.getAttribute("y"));
                path.points.add(point);
              }

              for (int k = 0; k < eventNodes.getLength(); ++k) {
                Element eventElem = (Element) eventNodes.item(k);
                RouteEvent event = new RouteEvent();
                // Here the event type arrives as a number from 1 to 3, not as the names makeRoute
                // accepts; a value outside that range fails the whole path.
                event.type     = Integer.parseInt(eventElem.getAttribute("type"));
                if (event.type < 1 || event.type > 3)
                  throw new AndroidException("Invalid event type!");
                event.value    = Integer.parseInt(eventElem.getAttribute("value"));
                event.distance = Float.parseFloat(eventElem.getAttribute("distance"));
                path.events.add(event);
              }
            }
            catch (Throwable e) {
              Logger.d(TAG, 1, Log.getStackTraceString(e));
              Logger.d(TAG, 1, "Invalid route path");
              Logger.d(TAG, 1, msg);
              // A failed path is still added as null, so the paths list can hold null entries in
              // the places of bad path elements.
              path = null;
            }
            paths.add(path);
          }
        }
        else if (subElem.getNodeName().equals("zones")) {
          // Parse zones subtree
          NodeList zoneList = subElem.getChildNodes();

          for (int j = 0; j < zoneList.getLength(); ++j) {
            if (zoneList.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
            Element zoneElem = (Element) zoneList.item(j);
            if (!zoneElem.getNodeName().equals("zone")) continue;
            try {
              int zoneId = Integer.parseInt(zoneElem.getAttribute("id"));
              if (zoneId > 0) {
                // Ids are looked up in the loaded location, and ids it does not define are
                // dropped, so only known zones are kept.
                Zone zone = mLocation.getZone(zoneId);
                if (zone != null)
                  zones.add(zone);
              }
            }
            catch (Throwable e) {
              Logger.d(TAG, 1, Log.getStackTraceString(e));
              Logger.d(TAG, 1, "Invalid zone");
              Logger.d(TAG, 1, msg);
            }
          }
        }
        else if (subElem.getNodeName().equals("zoneEvents")) {
          // Parse zone events subtree
          NodeList zoneList = subElem.getChildNodes();

          for (int j = 0; j < zoneList.getLength(); ++j) {
            if (zoneList.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
            Element zoneElem = (Element) zoneList.item(j);
            if (!zoneElem.getNodeName().equals("zoneEvent")) continue;
            try {
              // Events with a zone id of 0 or less, or with unparsable attributes, are dropped
              // silently.
              int zoneId    = Integer.parseInt(zoneElem.getAttribute("zoneId"));
              int eventType = Integer.parseInt(zoneElem.getAttribute("eventType"));
              if (zoneId > 0) {
                zoneEvents.add(new ZoneEvent(zoneId, eventType));
              }
            }
            catch (Throwable e) { }
          }
        }
      }

      // Update device if ID is valid
      if (id == null || id.length() == 0) id = "00:00:00:00:00:00";
      if (id.length() > 0) {
        updateDevice(id, location, subLocation, x, y, r, azimuth, stepLength, stepCount, paths, zones, errorCode, postMessage);
        updateZoneEvents(id, subLocation, zoneEvents);
      }
    }
    catch(Throwable e) {
      // Reached for malformed XML or any other Throwable outside the inner tries; mDeviceInfo is
      // left unchanged and false is returned.
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, msg);
      return false;
    }
    return true;
  }
  
  /**
   * Letters are added in a fixed order: bluetooth, wifi, mobile network, GPS. With only bluetooth
   * and GPS enabled the result is "bg".
   */
  public String getPermissions()
  {
    String perms = "";
    if (isBluetoothEnabled()) perms += "b";
    if (isWifiEnabled()) perms += "w";
    if (isMobileNetworkEnabled()) perms += "m";
    if (isGpsProviderEnabled()) perms += "g";
    return perms;
  }

  /**
   * Reads one byte at a time and stops at the first pair of newlines. For "A\nB\n\nC" it returns
   * "A\nB\n", keeping the first newline of the pair. End of stream before a blank line, a null
   * file or a read error all return null.
   */
  private String readNextMessage(FileInputStream file) {
    if (file == null) return null;
    try {
      // Messages are separated by an empty line
      StringBuilder mess = new StringBuilder();
      int c;
      int last = 0;
      while ((c = (int)file.read()) >= 0) {
        char current = (char)c;
        if (current == '\n' && (char)last == '\n') return mess.toString();
        mess.append(current);
        last = c;
      }
    } catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, "Unable to read log file!");
    }
    return null;
  }

  /**
   * Needs a loaded location. Returns true only when the native core replies with non-null XML that
   * parseMessage accepts.
   */
  private boolean navigate(String xmlMessage) {
    if (mLocation == null) {
      Logger.d(TAG, 1, "Error: location is not specified!");
      return false;
    }
    if (mLogFile != null)
      ObtebexSDK.logMessage(mLogFile, xmlMessage + "\n\n", true);

    // Send an XML-message to jni
    String outMessage = NativeUtils.jniNavigate(xmlMessage);

    Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));
    if (outMessage == null) {
      Logger.d(TAG, 1, "Error: output XML-message is NULL!");
      return false;
    }

    // Parse an XML-message
    if (!parseMessage(outMessage)) {
      Logger.d(TAG, 1, "Error: output XML-message is not valid!");
      return false;
    }
    return true;
  }

  /**
   * Fields are copied into locals first so one update works with a single set of values even if
   * setters run meanwhile. With no location loaded it returns without replacing mDeviceInfo.
   */
  private void updateDevice(
      final String id, final int location, final int subLocation,
      final float x, final float y, final float r, final float azimuth,
      final float stepLength, final int stepCount,
      final List<RoutePath> paths, final List<Zone> zones,
      final int errorCode, final String postMessage) {
    final Location    locationValue  = mLocation;
    final DeviceInfo  deviceValue    = mDeviceInfo;
    final DeviceInfo.Listener deviceListenerValue = mDeviceListener;
    final PersistentStorage   heatmapsStorageValue = mHeatmapsStorage;
    final Handler     uiHandlerValue     = mUIHandler;
    final String      trackFileValue     = mTrackFile;
    final String      logFileValue       = mLogFile;

    if (locationValue == null) return;

    final DeviceInfo deviceNew = new DeviceInfo();
    deviceNew.id        = id;
    deviceNew.time      = ObtebexSDK.currentTimeMillis();
    deviceNew.errorCode = errorCode;

    if (errorCode == 0) {
      deviceNew.location    = location;
      deviceNew.subLocation = subLocation;
      deviceNew.x = x;
      deviceNew.y = y;
      deviceNew.r = r;
      deviceNew.azimuth  = azimuth;
      deviceNew.stepLength = stepLength;
      deviceNew.stepCount  = stepCount;
      deviceNew.paths    = paths;
      deviceNew.zones    = zones;

      // The native core returns latitude at index 0 and longitude at index 1 for the local point.
      double[] globalCoordinates = NativeUtils.jniGlobalCoordinates(subLocation, x, y);
      deviceNew.latitude  = globalCoordinates[0];
      deviceNew.longitude = globalCoordinates[1];

      String timeStr = ObtebexSDK.timeToString(deviceNew.time);
      Logger.d(TAG, 3, String.format(Locale.ENGLISH,
        "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
        deviceNew.id, deviceNew.location, deviceNew.subLocation,
        deviceNew.x, deviceNew.y, deviceNew.azimuth));

      // Each track line holds the time, location, sublocation, x, y, r and azimuth, with two
      // decimals for the floats.
      if (trackFileValue != null) {
        ObtebexSDK.logMessage(trackFileValue, String.format(Locale.ENGLISH,
          "%s %d %d %.2f %.2f %.2f %.2f\n", timeStr,
          deviceNew.location, deviceNew.subLocation,
          deviceNew.x, deviceNew.y, deviceNew.r, deviceNew.azimuth), true);
      }

      // Saving data into HeatMaps storage
      boolean postMessagesEnabledValue = ObtebexSDK.getParameter(mContext, "post_messages_enabled", true);
      // The timeout parameter is in seconds; the default 10 becomes 10000 ms. With the last stamp
      // at 100000 the next record is written only once time exceeds 110000.
      long postMessagesTimeoutValue = ObtebexSDK.getParameter(mContext, "post_messages_timeout", 10) * 1000;
      long postMessageTimeStamp = ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE");

      if (heatmapsStorageValue != null && postMessagesEnabledValue
          && postMessagesTimeoutValue + postMessageTimeStamp < deviceNew.time) {
        SubLocation subloc = locationValue.getSubLocation(deviceNew.subLocation);
        if (subloc != null) {
          // The stamp is renewed only when a record is actually written, which needs a known
          // sublocation.
          ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");
          // kx and ky are x and y divided by the sublocation's width and height; x 25 on a width
          // of 50 gives 0.500000.
          String msg = String.format(Locale.ENGLISH,
            "<H a=\"%s\" u=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
            ObtebexSDK.getWifiAddress(), deviceNew.id, deviceNew.subLocation,
            deviceNew.x/subloc.width, deviceNew.y/subloc.height,
            timeStr);
          heatmapsStorageValue.addMessage(msg);
          heatmapsStorageValue.sync();
          Logger.d(TAG, 2, "POST MESSAGE #" + heatmapsStorageValue.size() + ": " + msg);
        }
      }
    }
    else {
      Logger.d(TAG, 3, "Device " + deviceNew.id + ": errorCode=" + errorCode);
    }

    // A post message from the core is stored whatever the error code, and without the time
    // throttle used for position records.
    boolean postMessagesEnabledValue = ObtebexSDK.getParameter(mContext, "post_messages_enabled", true);
    if (heatmapsStorageValue != null && postMessage != null && postMessagesEnabledValue) {
      String msg = String.format(Locale.ENGLISH,
        "<X u=\"%s\" i=\"%d\" d=\"%s\"><![CDATA[%s]]></X>",
        ObtebexSDK.getDeviceId(), locationValue.id,
        ObtebexSDK.timeToString(deviceNew.time), postMessage);
      heatmapsStorageValue.addMessage(msg);
      heatmapsStorageValue.sync();
      Logger.d(TAG, 2, "POST MESSAGE #" + heatmapsStorageValue.size() + ": " + msg);
    }

    // Make critical atomic update of deviceInfo (without blocking)
    mDeviceInfo = deviceNew;

    // Notify deviceListener on the UI thread
    if (deviceListenerValue != null && uiHandlerValue != null)
      uiHandlerValue.post(mUpdateDeviceRunnable);    // This runnable will be executed in mUIHandler!
  }

  /**
   * One timestamp is shared by all events of a message. Every event is stored when zone storage is
   * enabled; type 0 is delivered as enter, types 1 and 2 as leave, and any other type is stored
   * but not delivered.
   */
  private void updateZoneEvents(final String id, final int subLocationId, final List<ZoneEvent> zoneEvents)
  {
    final Zone.Listener zoneListenerValue  = mZoneListener;
    final PersistentStorage zonesStorageValue = mZonesStorage;
    final Handler uiHandlerValue     = mUIHandler;
    final long timeNow = ObtebexSDK.currentTimeMillis();

    // Read once per call, so all events of one message follow the same setting.
    boolean postZonesEnabledValue = ObtebexSDK.getParameter(mContext, "post_zones_enabled", true);

    for (ZoneEvent zoneEvent : zoneEvents) {
      // Saving data into Zones storage
      if (zonesStorageValue != null && postZonesEnabledValue) {
        String msg = String.format(Locale.ENGLISH,
          "<H device_id=\"%s\" subloc=\"%d\" zone=\"%d\" action=\"%d\" datetime=\"%d\" />",
          id, subLocationId, zoneEvent.zoneId, zoneEvent.eventType, timeNow);
        zonesStorageValue.addMessage(msg);
        zonesStorageValue.sync();
      }

      // Send zone events to UI handler
      if (zoneListenerValue != null && uiHandlerValue != null)
      {
        switch (zoneEvent.eventType)
        {
          case 0:
            // mEnterZone and mLeaveZone hold the latest zone each. Every posted event carries its
            // own zone, so events posted in quick succession are each delivered with their zone.
            mEnterZone = new Zone(mLocation.getZone(zoneEvent.zoneId));
            postZoneEvent(uiHandlerValue, mEnterZone, true);
            break;
          case 1:
          case 2:
            mLeaveZone = new Zone(mLocation.getZone(zoneEvent.zoneId));
            postZoneEvent(uiHandlerValue, mLeaveZone, false);
            break;
        }
      }
    }
  }

  /**
   * The listener is read on the UI thread when the runnable executes; if it is null by then, or
   * the zone is null, the event is dropped.
   */
  private void postZoneEvent(final Handler handler, final Zone zone, final boolean enter) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        final Zone.Listener zoneListenerValue = mZoneListener;
        if (zoneListenerValue == null || zone == null) return;
        if (enter) zoneListenerValue.onEnterZone(zone);
        else zoneListenerValue.onLeaveZone(zone);
      }
    });
  }

  // Main streamer loop
  @Override
  public void run() {
    Looper.prepare();
    // Both storages are created here on this thread, so their getters return null until run has
    // started.
    mHeatmapsStorage = new PersistentStorage(mContext, "heatmaps", 1000);
    mZonesStorage = new PersistentStorage(mContext, "zonemaps", 1000);
    TreeMap<String, WScanResult> beaconsMap = new TreeMap<String, WScanResult>();
    // Seeding with the fix already known at start means only a newer fix is passed to the first
    // message.
    android.location.Location lastGpsLocation = ObtebexSDK.getLastKnownLocation("gps");

    // The try/catch is the whole loop body, so a Throwable in one pass is logged and the loop goes
    // on. The loop ends only when ObtebexSDK.sleep(mTimeout) returns false. mTimeout is reread on
    // every pass, so a new mode's period applies from the next sleep.
    while (ObtebexSDK.sleep(mTimeout)) try {
      // The debug level is read again on every pass, so a parameter change takes effect without a
      // restart.
      Logger.setLogLevel(ObtebexSDK.getParameter(mContext, "debug_level", 0));
      long timeNow = ObtebexSDK.currentTimeMillis();
      Location location = mLocation;
      android.location.Location gpsLocation = ObtebexSDK.getLastKnownLocation("gps");
      // A fix is passed on only when its time is newer than the last one passed; the same fix seen
      // on later passes becomes null.
      if (gpsLocation != null) {
        if (lastGpsLocation != null && gpsLocation.getTime() <= lastGpsLocation.getTime())
          gpsLocation = null;
        else
          lastGpsLocation = gpsLocation;
      }

      // Called on every pass, whatever the mode and whether or not a location is loaded.
      NavigationHelper.update();

      switch (mMode) {
        case MODE_IDLE:
        case MODE_SCAN: {
          // IDLE and SCAN build no messages; they only clear beaconsMap.
          beaconsMap.clear();
          break;
        }

        case MODE_NORMAL: {
          // continue goes straight to the next sleep, so no message is built and counters stay as
          // they are.
          if (location == null) continue;
          List<WScanResult>  scanResults   = mMeasureThread.getScanResults(mScanTime);
          List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
          String xmlMessage = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, gpsLocation, null);
          // Both lower bounds move only after the message is built from the readings fetched
          // above.
          mScanTime = mSensorTime = timeNow + 1;
          mTotalMessages++;
          Logger.d(TAG, 3, "Processing XML-message:\n" + xmlMessage + "\n");
          Logger.d(TAG, 3, "Location file: " + location.mapFile);

          // Send the message to the navigation core and parse the result
          navigate(xmlMessage);
          break;
        }

        case MODE_ECONOMIC: {
          // Parameters are read on every pass, so changes apply from the next pass. Navigation and
          // the scanners other than bluetooth default to off.
          boolean navigationEnabled    = ObtebexSDK.getParameter(mContext, "economic__navigation_enabled", false);
          boolean bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "economic__bluetooth_scan_enabled", true);
          boolean wifiScanEnabled      = ObtebexSDK.getParameter(mContext, "economic__wifi_scan_enabled", false);
		  boolean sensorsEnabled       = ObtebexSDK.getParameter(mContext, "economic__sensors_enabled", false);
          boolean gpsScanEnabled       = ObtebexSDK.getParameter(mContext, "economic__gps_enabled", false);
          // Both timeouts are given in seconds and converted to milliseconds; the defaults give a
          // 10000 ms active phase and a 30000 ms sleep phase.
          long    activePhaseTimeout  = 1000 * ObtebexSDK.getParameter(mContext, "economic__active_phase_timeout", 10);
          long    sleepPhaseTimeout   = 1000 * ObtebexSDK.getParameter(mContext, "economic__sleep_phase_timeout", 30);
          // The stored stamp is the earliest time the next active phase may start.
          long    activePhaseTimeStamp = ObtebexSDK.getTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE");

          // The pass that starts an active phase only switches the scanners on and sends nothing.
          // With the defaults, an active phase starting at t ends at t + 10000, and the next may
          // start 30000 ms later.
          if (mActivePhaseTime == 0) {
            if (timeNow >= activePhaseTimeStamp && activePhaseTimeout > 0) {
              Logger.d(TAG, 2, "Mode ECONOMIC: starting ACTIVE phase (" + activePhaseTimeout/1000 + " sec)");
              mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
              mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
              mMeasureThread.setGpsScanEnabled(gpsScanEnabled);
              mSensorThread.setSensorsEnabled(sensorsEnabled);
              mActivePhaseTime = timeNow;
            }
            continue;
          }
          else {
            // With a sleep timeout of 0 or less this branch never fires, and only convergence
            // below ends the active phase.
            if ((timeNow - mActivePhaseTime) >= activePhaseTimeout && sleepPhaseTimeout > 0) {
              Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + sleepPhaseTimeout/1000 + " sec)");
              mMeasureThread.setBluetoothScanEnabled(false);
              mMeasureThread.setWifiScanEnabled(false);
              mMeasureThread.setGpsScanEnabled(false);
              mSensorThread.setSensorsEnabled(false);
              ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
              mActivePhaseTime = 0;
              continue;
            }
          }
          // Messages are built only with a loaded location and economic__navigation_enabled set,
          // which defaults to false.
          if (location == null || !navigationEnabled) continue;

          List<WScanResult>  scanResults   = mMeasureThread.getScanResults(mScanTime);
          List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
          mScanTime = mSensorTime = timeNow + 1;

          String xmlMessage = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, gpsLocation, null);
          mTotalMessages++;
          Logger.d(TAG, 3, "Processing XML-message:\n" + xmlMessage + "\n");
          Logger.d(TAG, 3, "Location file: " + location.mapFile);

          // Send the message to the navigation core and parse the result
          if (navigate(xmlMessage) && mDeviceInfo.isValid()) {
            Logger.d(TAG, 2, "Mode ECONOMIC: navigation convergence => stopping ACTIVE phase");
            Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + sleepPhaseTimeout/1000 + " sec)");
            mMeasureThread.setBluetoothScanEnabled(false);
            mMeasureThread.setWifiScanEnabled(false);
            mMeasureThread.setGpsScanEnabled(false);
            mSensorThread.setSensorsEnabled(false);
            ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
            mActivePhaseTime = 0;
          }
          break;
        }
      }
    }
    catch (Throwable e) {
      // Logs the error and goes on to the next sleep; only ObtebexSDK.sleep returning false ends
      // the loop.
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }

    // Firstly, we should stop storages !!!
    if (mHeatmapsStorage != null) {
      mHeatmapsStorage.sync();
      // Nulling the fields makes getHeatmapsStorage and getZonesStorage return null once the loop
      // has ended.
      mHeatmapsStorage = null;
    }
    if (mZonesStorage != null) {
      mZonesStorage.sync();
      mZonesStorage = null;
    }

    // Terminating and joining subthreads
    try {
      // The workers are interrupted and joined one after the other, so run returns only after both
      // have finished.
      NavigationHelper.onStop();
      Logger.d(TAG, 2, "Joining with Measure thread");
      mMeasureThread.interrupt();
      mMeasureThread.join();
      Logger.d(TAG, 2, "Joining with Sensor thread");
      mSensorThread.interrupt();
      mSensorThread.join();
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      Logger.d(TAG, 1, "Joining error!");
    }

    Logger.d(TAG, 2, "Stopped");
  }

  /**
   * Delivers whatever mEnterZone holds when it runs, not the zone current when it was posted.
   */
  final Runnable mEnterZoneRunnable = new Runnable() {
    @Override
    public void run() {
      final Zone enterZone = mEnterZone;
      final Zone.Listener zoneListenerValue = mZoneListener;
      if (zoneListenerValue != null && enterZone != null)
        zoneListenerValue.onEnterZone(enterZone);
    }
  };

  /**
   * Delivers whatever mLeaveZone holds when it runs, and nothing when the listener or the zone is
   * null.
   */
  final Runnable mLeaveZoneRunnable = new Runnable() {
    @Override
    public void run() {
      final Zone leaveZone = mLeaveZone;
      final Zone.Listener zoneListenerValue = mZoneListener;
      if (zoneListenerValue != null && leaveZone != null)
        zoneListenerValue.onLeaveZone(leaveZone);
    }
  };

  /**
   * Posted by updateDevice; reads mDeviceInfo and the listener on the UI thread at execution time.
   */
  final Runnable mUpdateDeviceRunnable = new Runnable() {
    @Override
    public void run() {
      final DeviceInfo deviceInfoValue = mDeviceInfo;
      final DeviceInfo.Listener deviceListenerValue = mDeviceListener;
      if (deviceListenerValue != null && deviceInfoValue != null)
        deviceListenerValue.onUpdate(deviceInfoValue);
    }
  };
}
