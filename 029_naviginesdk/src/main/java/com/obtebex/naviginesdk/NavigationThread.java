/*
 * Runs a background worker that turns Wi-Fi, Bluetooth, sensor and GPS readings into XML
 * navigation messages, feeds them to a native engine through NativeUtils, and turns the engine's
 * XML replies into DeviceInfo results and zone events for listeners. The constructor starts the
 * thread; callers then load a location and pick a mode, and run() builds a message with
 * buildMessage, passes it to navigate, which parses replies with parseMessage into
 * mDeviceInfoList, and releases them through publishDeviceInfo. In NORMAL mode the results are
 * released when their timestamps come due; in ECONOMIC mode they are released at once, between
 * timed active and sleep phases. Location loading, mode changes and parameter reloads share the
 * ObtebexSDK.class monitor, while the three XML readers share one lazily built DocumentBuilder
 * under mParseLock. Listener callbacks are posted to the main looper, and heatmap and zone records
 * go to two PersistentStorage jobs that run() creates and syncs again when its loop ends.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
 * NavigationThread class provides an interface for the application to:
 * <ul><li>load/cancel locations</li></ul>
 * <ul><li>make bluetooth measurements</li></ul>
*/
public class NavigationThread extends Thread
{
    public static final String TAG                      = "OBTEBEX_SDK.Navigation";
    public static final int DEVICE_STORAGE_TIMEOUT      = 3000;
    public static final int LOADER_TIMEOUT              = 30000;
    
    /// Navigation mode. Device information is not requested
    static final public int MODE_IDLE                   = 1;
    
    /// Scanner mode. Device information is not requested, measurements are tracked
    static final public int MODE_SCAN                   = 2;
    
    /// Real-time navigation mode. Device information is periodically requested so that it is possible to track device changes on a map and set geozones
    static final public int MODE_NORMAL                 = 3;
    
    /// Economic mode. A compromise between MODE_NORMAL and MODE_IDLE.
    static final public int MODE_ECONOMIC               = 4;
    
    // Error codes
    
    static final public int ERROR_CODE_JNI_NOT_LOADED   = 101;
    
    static final public int ERROR_CODE_NO_LOCATION      = 102;
    
    static final public int ERROR_CODE_PARSE_ERROR      = 103;

    /// "Measure" thread for receiving measurements
    private MeasureThread   mMeasureThread              = null;
    
    /// "Sensor" thread for receiving measurements
    private SensorThread    mSensorThread               = null;

    /// Android context
    private Context         mContext                    = null;
    
    /// Description of currently loaded location
    private Location        mLocation                   = null;
    
    /// Current mode
    private int             mMode                       = MODE_IDLE;
    
    /// Current packet number
    private int             mPacketNumber               = 0;
    
    /// Total messages sent since the last mode change or location load
    private int             mTotalMessages              = 0;
    
    /// Timestamp of the latest scan results
    private long            mScanTime                   = 0;
    
    /// Timestamp of the latest sensor results
    private long            mSensorTime                 = 0;
    
    /// Timestamp from which the total time is counted
    private long            mFromTime                   = 0;
    
    /// Timestamp of the latest active phase for MODE_ECONOMIC
    private long            mActivePhaseTime            = 0;
    
    /// Last updated device information
    private DeviceInfo      mDeviceInfo                 = new DeviceInfo();
    
    /// Last error message
    private String          mError                      = "";
    
    /// Path to the log file
    private String          mLogFile                    = "";
    
    /// Device information which is yet to be published
    private List<DeviceInfo> mDeviceInfoList            = new ArrayList<DeviceInfo>();
    
    /// Instance of DocumentBuilder for XML parsing
    private DocumentBuilder mBuilder            = null;
    
    /// Instance of DocumentBuilderFactory for XML parsing
    private DocumentBuilderFactory mFactory     = null;
    
    /// Guards mFactory and mBuilder, which are shared by several threads
    private final Object mParseLock             = new Object();
    
    /// Job for storing and publishing heatmap statistical information
    private PersistentStorage              mHeatmapsStorage             = null;
    /// Job for storing and publishing geozone statistical information
    private PersistentStorage              mZonesStorage                = null;
    
    /// Callback listeners
    private Zone.Listener       mZoneListener   = null;
    /**
     * Listener for position updates. It is read on this thread in publishDeviceInfo and again on
     * the main thread by mUpdateDeviceRunnable, so clearing it also stops deliveries that are
     * already posted but have not run yet.
     */
    private DeviceInfo.Listener mDeviceListener = null;
    
    /**
     * Handler bound to the main looper, created in the constructor. Every device and zone callback
     * is posted through it, so listeners run on the application's main thread rather than on this
     * worker.
     */
    private Handler mUIHandler  = null;
    
    /// Last entered and last left geozones
    private Zone    mEnterZone  = null;
    /**
     * Copies of the last zone entered or left, replaced on each zone event in publishDeviceInfo.
     * The posted zone callbacks carry their own copy, so these fields only record the latest
     * event.
     */
    private Zone    mLeaveZone  = null;

    //------------------------------------------------------------------------------------------
    // NavigationThread public interface:
    //------------------------------------------------------------------------------------------
    
    /**
     * NavigationThread() constructor
     * @param context Android context.
     */
    public NavigationThread(Context context)
    {
        setName("NavigationThread");
        mContext = context;
        // Both helper threads are created before this thread starts, and run() and the public
        // delegates then use them without null checks.
        mMeasureThread = new MeasureThread(mContext);
        mSensorThread = new SensorThread(mContext);
        mUIHandler = new Handler(Looper.getMainLooper());
        // Starts this thread from inside the constructor, so run() may already be running before
        // the caller's next statement. Callers must not call start() again, because Thread rejects
        // a second start with IllegalThreadStateException.
        super.start();
    }
    
    /**
     * Set navigation mode
     * @param mode Mode itself, available options: MODE_IDLE, MODE_SCAN, MODE_NORMAL, MODE_ECONOMIC. MODE_IDLE is used by default.
     */
    public void setMode(int mode)
    {
        // Scanner flags default to off, and the IDLE and ECONOMIC cases never change them, so
        // switching to either mode turns Bluetooth, Wi-Fi and GPS scanning and sensors off at the
        // end of this method. In ECONOMIC mode the run loop switches them back on for each active
        // phase.
        String modeName = null;
        boolean bluetoothScanEnabled = false;
        int bluetoothScanTimeout = 0;
        int bluetoothSleepTimeout = 0;
        boolean wifiScanEnabled = false;
        boolean sensorsEnabled = false;
        boolean gpsEnabled = false;
        
        // Shares the ObtebexSDK.class lock with location loading so mode state and location state
        // are not changed at the same time.
        synchronized (ObtebexSDK.class)
        {
            // Read once so that mFromTime, mScanTime and mSensorTime share one value. The next
            // getScanResults(mScanTime) and getSensorResults(mSensorTime) calls therefore skip
            // readings taken before the mode change.
            long timeNow = ObtebexSDK.currentTimeMillis();
            // A value other than the four MODE_ constants matches no case. modeName stays null and
            // every scanner ends up off, but mMode is still set to that value, and run() then
            // takes no mode-specific action.
            switch (mode)
            {
                case MODE_IDLE:
                {
                    modeName = "IDLE";
                    // Bluetooth filters are on in IDLE and ECONOMIC and off in SCAN and NORMAL.
                    mMeasureThread.setBluetoothFiltersEnabled(true);
                    break;
                }
                case MODE_SCAN:
                {
                    modeName = "SCAN";
                    mMeasureThread.setBluetoothFiltersEnabled(false);
                    // Each switch is read from a mode-prefixed stored parameter, here scan__, with
                    // true passed as the default.
                    bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "scan__bluetooth_scan_enabled", true);
                    wifiScanEnabled = ObtebexSDK.getParameter(mContext, "scan__wifi_scan_enabled", true);
                    sensorsEnabled = ObtebexSDK.getParameter(mContext, "scan__sensors_enabled", true);
                    gpsEnabled = ObtebexSDK.getParameter(mContext, "scan__gps_enabled", true);
                    break;
                }
                case MODE_NORMAL:
                {
                    modeName = "NORMAL";
                    mMeasureThread.setBluetoothFiltersEnabled(false);
                    // These are the same four switches as in SCAN, but under the normal__ prefix,
                    // so the two modes are configured independently.
                    bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "normal__bluetooth_scan_enabled", true);
                    wifiScanEnabled = ObtebexSDK.getParameter(mContext, "normal__wifi_scan_enabled", true);
                    sensorsEnabled = ObtebexSDK.getParameter(mContext, "normal__sensors_enabled", true);
                    gpsEnabled = ObtebexSDK.getParameter(mContext, "normal__gps_enabled", true);
                    break;
                }
                case MODE_ECONOMIC:
                {
                    modeName = "ECONOMIC";
                    mMeasureThread.setBluetoothFiltersEnabled(true);
                    break;
                }
            }
            Logger.d(TAG, 2, "Set mode " + modeName);
            // Counters and buffered results are reset under the lock. The fresh DeviceInfo makes
            // getDeviceInfo() and getErrorCode() report defaults until the next reply arrives, and
            // the new mDeviceInfoList drops results that run() had not yet published.
            mMode           = mode;
            mFromTime       = timeNow;
            mScanTime       = timeNow;
            mSensorTime     = timeNow;
            mTotalMessages  = 0;
            mActivePhaseTime= 0;
            mDeviceInfo     = new DeviceInfo();
            mDeviceInfoList = new ArrayList<DeviceInfo>();
        }
        
        // The scanner switches are applied after the lock is released, using only the local values
        // chosen inside it.
        mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
        mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
        mMeasureThread.setGpsScanEnabled(gpsEnabled);
        mSensorThread.setSensorsEnabled(sensorsEnabled);
    }

    /**
     * Provide a bluetooth measurement for scanning
     * @param name Device name
     * @param address Hardware address of the device
     * @param rssi Received signal strength indicator (RSSI)
     * @param scanRecord Raw advertisement data
     */
    public void provideBluetoothMeasurement(String name, String address, int rssi, byte[] scanRecord)
    {
        // Passed straight to the measure thread; nothing in this class filters or buffers the
        // reading.
        mMeasureThread.provideBluetoothMeasurement(name, address, rssi, scanRecord);
    }

    /// Get current navigation mode
    public int getMode()
    {
        return mMode;
    }
    
    /**
     * Load location data from configuration files (by id)
     * @param locationId Location identifier
     * @return Returns true on success
     */
    public boolean loadLocation(int locationId)
    {
        // Unlike the two-argument overload, a non-positive id here is an error: the method returns
        // false and leaves the current location loaded.
        if (locationId <= 0)
        {
            Logger.d(TAG, 1, "Invalid location id");
            return false;
        }
        
        // Delegates with null params, so only the sensor-availability flags from
        // getNavigationParams reach the engine.
        return loadLocation(locationId, null);
    }
    
    /**
     * Load location data from configuration files (by name)
     * @param location Location name or identifier
     * @return Returns true on success
     */
    public boolean loadLocation(String location)
    {
        // A null name is passed through, and the two-argument overload then cancels the current
        // location and returns true.
        return loadLocation(location, null);
    }
    
    /**
     * Load location (by id)
     * @param locationId Location identifier
     * @param params List of key=value pairs separated by ;
     * @return Returns true on success
     */
    public boolean loadLocation(int locationId, String params)
    {
        // A non-positive id unloads the current location and reports success; for example,
        // loadLocation(0, params) simply cancels.
        if (locationId <= 0)
        {
            cancelLocation();
            return true;
        }
        
        // An id is turned into the '#'-prefixed string form, so 42 becomes #42, and that string is
        // what the ObtebexSDK file lookups receive.
        return loadLocation("#" + locationId, params);
    }
    
    /**
     * Load location (by name)
     * @param location Location name
     * @param params List of key=value pairs separated by ;
     * @return Returns true on success
     */
    public boolean loadLocation(String location, String params)
    {
        // A null name unloads instead of loading, and this counts as success.
        if (location == null) {
            cancelLocation();
            return true;
        }
        
        // The measure thread is notified of cancellation before any checks run. onLocationLoaded
        // is sent only at the end, after a successful load.
        mMeasureThread.onLocationCancelled();
        
        // Absolute .zip paths are refused with false, so callers must pass a location name or a
        // #id string instead.
        if (location.startsWith("/") && location.endsWith(".zip")) {
            Log.e(TAG, "*** Loading the location by file path is DEPRECATED !!! " +
                  "You should rather specify the location name or identifier. " +
                  "For more details, please, consult wiki: " +
                  "https://sdk-docs.example/wiki/Class-NavigationThread#function-loadlocation");
            return false;
        }
        
        if (params == null)
             Logger.d(TAG, 2, "Loading location " + location);
        else Logger.d(TAG, 2, "Loading location " + location + " with params: " + params);

        // The candidate Location is filled separately and becomes mLocation only after the native
        // archive loads. Every failure check returns before that point, so a failed load leaves
        // the previous location in mLocation.
        Location L = new Location();
        L.mapFile = ObtebexSDK.getLocationFile(location);
        L.updateFile = ObtebexSDK.getUpdateFile(location);
        L.actionsFile = ObtebexSDK.getActionsFile(location);
        
        List<LocationPoint> targets = null;
        String tag = null;

        // Holds the ObtebexSDK.class monitor for all parsing and for the native load, so setMode,
        // loadMeasurements and loadNavigationParameters wait until loading finishes.
        synchronized (ObtebexSDK.class)
        {
            try {
                // The statistics restart even if the load then fails, so getTotalTime() and
                // getTotalMessages() count from this attempt.
                mError = "";
                mFromTime = ObtebexSDK.currentTimeMillis();
                mTotalMessages = 0;

                //--------------------------------------------------
                // Fill location parameters
                //--------------------------------------------------
                
                Logger.d(TAG, 2, "Parsing config.xml");
                // config.xml is the only required entry. A missing or empty one fails the load
                // with mError set, while the optional XML files below are skipped when absent.
                byte[] configData = NativeUtils.jniZipReadFile(L.mapFile, "config.xml");
                if (configData == null || configData.length == 0)
                {
                    mError = "Invalid or corrupted location file (unable to read 'config.xml')!";
                    Logger.d(TAG, 1, mError);
                    Logger.d(TAG, 1, L.mapFile);
                    return false;
                }
                
                if (!Parser.parseConfigXml(configData, L))
                {
                    mError = "Invalid or corrupted 'config.xml'!";
                    Logger.d(TAG, 1, mError);
                    return false;
                }
                
                // Keep graph tag and targets when reloading the same location
                if (mLocation != null && mLocation.id == L.id) {
                    // The tag and targets are read from the native engine before jniLoadArchive
                    // runs and are re-applied after it succeeds. Loading a location with a
                    // different id does not carry them over.
                    tag = getGraphTag();
                    targets = getTargets();
                }
                
                // Parse beacons.xml
                Logger.d(TAG, 2, "Parsing beacons.xml");
                // Each optional entry reuses data. A null or empty read is skipped without error,
                // but an exception from a parser reaches the catch below and fails the whole load.
                byte[] data = NativeUtils.jniZipReadFile(L.mapFile, "beacons.xml");
                if (data != null && data.length > 0)
                    Parser.parseBeaconsXml(data, L);
                
                // Parse categories.xml
                Logger.d(TAG, 2, "Parsing categories.xml");
                data = NativeUtils.jniZipReadFile(L.mapFile, "categories.xml");
                if (data != null && data.length > 0)
                    Parser.parseCategoriesXml(data, L);
                
                // Parse venues.xml
                Logger.d(TAG, 2, "Parsing venues.xml");
                data = NativeUtils.jniZipReadFile(L.mapFile, "venues.xml");
                if (data != null && data.length > 0)
                    Parser.parseVenuesXml(data, L);
                
                // Parse zones.xml
                Logger.d(TAG, 2, "Parsing zones.xml");
                data = NativeUtils.jniZipReadFile(L.mapFile, "zones.xml");
                if (data != null && data.length > 0)
                    Parser.parseZonesXml(data, L);
                
                // Parse version.txt
                Logger.d(TAG, 2, "Parsing version.txt");
                data = NativeUtils.jniZipReadFile(L.mapFile, "version.txt");
                if (data != null && data.length > 0)
                    Parser.parseVersion(data, L);
                
                //--------------------------------------------------
                // Load location into native payload
                //--------------------------------------------------
                
                Logger.d(TAG, 2, "Loading location to the JNI");
                // A non-zero result means failure. The parameter string combines the caller's
                // params with the sensor flags built by getNavigationParams.
                if (NativeUtils.jniLoadArchive(L.mapFile, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel(), getNavigationParams(params)) != 0)
                {
                    mError = "Invalid or corrupted location file (unable to create navigation client)!";
                    Logger.d(TAG, 1, mError);
                    return false;
                }

                // This is the commit point: mLocation, the stored location parameter and
                // NavigationHelper are updated together, and only after the native load has
                // succeeded.
                mLocation   = L;
                ObtebexSDK.setParameter(mContext, "location", location);
                NavigationHelper.onLocationChanged(mLocation);
                Logger.d(TAG, 2, "Loaded location: #" + mLocation.id + ": " + mLocation.name + " (ver. " + mLocation.version + ")");

                // Restoring happens after the native load, so setGraphTag and addTarget act on the
                // engine that now holds the new archive.
                if (tag != null) {
                    setGraphTag(tag);
                }
                
                for (int i = 0; targets != null && i < targets.size(); ++i) {
                    addTarget(targets.get(i));
                }
            }
            catch (Throwable e)
            {
                // Any exception, including one from the native or parser calls, is logged and
                // turned into false. mError keeps the empty value it was reset to unless an
                // earlier check set it.
                Logger.d(TAG, 1, Log.getStackTraceString(e));
                return false;
            }
        }
        
        // Called outside the lock, with mLocation as it stands after the successful load.
        mMeasureThread.onLocationLoaded(mLocation);
        return true;
    }
    
    /// Only load measurements
    public void loadMeasurements()
    {
        // The shared monitor orders this call with loadLocation, setMode and
        // loadNavigationParameters.
        synchronized (ObtebexSDK.class)
        {
            // Does nothing when no location is loaded.
            if (mLocation == null) return;

            Logger.d(TAG, 2, "Parsing beacons.xml for location #" + mLocation.id);
            // Each of the four sources has its own try block, so a bad or missing file is logged
            // and the remaining files are still parsed. The order is archive beacons, update
            // beacons, archive measurements, then update measurements, and only update/measure.xml
            // is passed true as the third argument.
            try {
                // Parse beacons.xml
                byte[] data = NativeUtils.jniZipReadFile(mLocation.mapFile, "beacons.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, false);
            } catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }

            try {
                // Parse update/beacons.xml
                byte[] data = NativeUtils.jniZipReadFile(mLocation.updateFile, "beacons.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, false);
            } catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }

            Logger.d(TAG, 2, "Parsing measure.xml for location #" + mLocation.id);
            try {
                // Parse measure.xml
                byte[] data = NativeUtils.jniZipReadFile(mLocation.mapFile, "measure.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, false);
            } catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }

            try {
                // Parse update/measure.xml
                byte[] data = NativeUtils.jniZipReadFile(mLocation.updateFile, "measure.xml");
                if (data != null && data.length > 0)
                    Parser.parseMeasurements(data, mLocation, true);
            } catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
    }
    
    /// Change navigation parameters to affect further computations
    public boolean loadNavigationParameters(String params)
    {
        // Rebuilds the native engine for the current archive with new params. The ObtebexSDK.class
        // monitor keeps this from overlapping a location load.
        synchronized (ObtebexSDK.class)
        {
            if (mLocation == null) return false;
            
            // Read before the reload and re-applied afterwards, the same way loadLocation keeps
            // them for a same-id reload. If the reload fails, the method returns false before
            // restoring them.
            String tag = getGraphTag();
            List<LocationPoint> targets = getTargets();
            
            if (NativeUtils.jniLoadArchive(mLocation.mapFile, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel(), getNavigationParams(params)) != 0)
            {
                mError = "Invalid or corrupted location file (unable to create navigation client)!";
                Logger.d(TAG, 1, mError);
                return false;
            }

            setGraphTag(tag);
            for (int i = 0; targets != null && i < targets.size(); ++i)
                addTarget(targets.get(i));
        }
        
        return true;
    }
    
    /// Build navigation parameters string, including sensor availability
    private String getNavigationParams(String params)
    {
        // Caller params are kept as given, and a "; " separator is added only when they do not
        // already end with ";". For
        // example, "a=1;" becomes "a=1;hasAccelerometer=1; hasMagnetometer=0; hasGyroscope=1;
        // hasBarometer=0;" once the trailing space is trimmed.
        StringBuilder sb = new StringBuilder(params != null ? params : "");
        // For example, null or blank params produce only the four flags, while a=1 gets a "; "
        // separator, giving a=1; hasAccelerometer=... and so on.
        if (params != null && params.trim().length() > 0 && !params.trim().endsWith(";")) sb.append("; ");
        sb.append(mSensorThread.hasAccelerometer() ? "hasAccelerometer=1; " : "hasAccelerometer=0; ");
        sb.append(mSensorThread.hasMagnetometer  () ? "hasMagnetometer=1; " : "hasMagnetometer=0; ");
        sb.append(mSensorThread.hasGyroscope     () ? "hasGyroscope=1; "    : "hasGyroscope=0; ");
        sb.append(mSensorThread.hasBarometer     () ? "hasBarometer=1; "    : "hasBarometer=0; ");
        // trim() drops the space after the last flag, so the result ends with a semicolon.
        return sb.toString().trim();
    }

    /// Get location parameters by location ID
    public Location lookupLocation(int locationId)
    {
        // A non-positive id is logged and yields null without touching the current location.
        if (locationId <= 0)
        {
            Logger.d(TAG, 1, "Invalid location id");
            return null;
        }
        
        return lookupLocation("#" + locationId);
    }
    
    /**
     * Get location parameters by location name
     * @param location Location name or identifier
     * @return Returns location object or null on error
     */
    public Location lookupLocation(String location)
    {
        if (location == null) {
            Logger.d(TAG, 1, "Invalid location");
            return null;
        }

        Logger.d(TAG, 2, "Lookup location " + location);

        // Builds a standalone Location. Nothing is locked, no native archive is loaded and
        // mLocation is left alone, so this inspects a location without switching to it.
        Location L = new Location();
        L.mapFile = ObtebexSDK.getLocationFile(location);
        L.updateFile = ObtebexSDK.getUpdateFile(location);
        L.actionsFile = ObtebexSDK.getActionsFile(location);
        
        try
        {
            //--------------------------------------------------
            // Fill location parameters
            //--------------------------------------------------

            byte[] configData = NativeUtils.jniZipReadFile(L.mapFile, "config.xml");
            // A missing or unparsable config.xml yields null without a log entry; only exceptions
            // are logged. version.txt is optional.
            if (configData == null || configData.length == 0)
            {
                return null;
            }
            
            if (!Parser.parseConfigXml(configData, L))
            {
                return null;
            }
            
            // Parse version.txt
            byte[] data = NativeUtils.jniZipReadFile(L.mapFile, "version.txt");
            if (data != null && data.length > 0)
                Parser.parseVersion(data, L);
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return null;
        }
        
        return L;
    }
    
    /// Cancel current location
    public void cancelLocation()
    {
        // Runs without the ObtebexSDK.class monitor. The measure thread is notified first, then
        // mLocation is cleared so run() sees no location on its next pass, and only then is the
        // native archive released and the stored location parameter cleared.
        mMeasureThread.onLocationCancelled();
        mLocation = null;
        NativeUtils.jniCancelArchive();
        ObtebexSDK.setParameter(mContext, "location", null);
        NavigationHelper.onLocationChanged(null);
    }
    
    /**
     * Check if location has been loaded successfully
     * @return True if the location is loaded
     */
    public boolean hasLocation() { return (mLocation != null); }
    
    /// Get current location object
    public Location getLocation() { return mLocation; }
    
    /// Get current location identifier
    public int getLocationId() { Location location = mLocation; return (location != null) ? location.id : 0; }
    
    /// Get current location name
    public String getLocationName() { Location location = mLocation; return (location != null) ? location.name : null; }
    
    /**
     * Like the other location getters, this copies mLocation into a local so the null check and
     * the field read use the same object, even if another thread cancels in between.
     */
    public int getLocationVersion() { Location location = mLocation; return (location != null) ? location.version : 0; }
    
    /**
     * Set log file for logging all the navigation messages
     * @param filename Full path to the log file
     */
    public void setLogFile(String filename)
    {
        Logger.d(TAG, 2, "Set log file: " + filename);
        // The initial value is an empty string. navigate() passes mLogFile to
        // ObtebexSDK.logMessage whenever it is not null.
        mLogFile = filename;
    }
    
    /// Get log filename
    public String getLogFile() { return mLogFile; }

    /**
     * Set navigation graph tag. This function also affects routing path
     * @param tag Graph tag
     */
    public void setGraphTag(String tag)
    {
        Logger.d(TAG, 2, "Set graph tag: " + tag);
        // Forwarded to the engine. loadLocation and loadNavigationParameters call this to restore
        // a saved tag after reloading.
        NativeUtils.jniSetGraphTag(tag);
    }
    
    /// Get current graph tag
    public String getGraphTag() {
        // Read from the native engine on every call; nothing is cached here.
        return NativeUtils.jniGetGraphTag();
    }
    
    /// Get graph description
    public String getGraphDescription(String tag) {  return NativeUtils.jniGetGraphDescription(tag); }
    
    /// Get the list of existing graph tags
    public String[] getGraphTags() {  return NativeUtils.jniGetGraphTags(); }

    /**
     * Add navigation target
     * @param P Target location
     */
    public void addTarget(LocationPoint P)
    {
        // P must not be null, because its fields are read for the log line. loadLocation and
        // loadNavigationParameters use this method to put back each saved target one by one.
        Logger.d(TAG, 2, "Add target: [" + P.subLocation + ", " + P.x + ", " + P.y + "]");
        NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
    }
    
    /**
     * Set navigation target
     * @param P Target location
     */
    public void setTarget(LocationPoint P)
    {
        Logger.d(TAG, 2, "Set target: [" + P.subLocation + ", " + P.x + ", " + P.y + "]");
        NativeUtils.jniSetTarget(P.subLocation, P.x, P.y);
    }

    /// Cancel current targets
    public void cancelTargets()
    {
        Logger.d(TAG, 2, "Cancel targets");
        NativeUtils.jniCancelTargets();
    }
    
    /// Cancel current targets
    public void cancelTarget() { cancelTargets(); }
    
    /// Whether the targets has been set
    public boolean hasTarget(){ return NativeUtils.jniCountTargets() > 0; }
    
    /// Get number of current targets
    public int countTargets() { return NativeUtils.jniCountTargets(); }
    
    /// Get current targets
    public List<LocationPoint> getTargets()
    {
        // The engine reports targets as XML with a targets root and one point element per target
        // carrying location, sublocation, x and y. A null string gives null, a parse or format
        // error logs the XML and gives null, and no targets give an empty list.
        String xml = NativeUtils.jniGetTargets();
        if (xml == null) return null;
        List<LocationPoint> targets = new ArrayList<LocationPoint>();
        
        try
        {
            // One factory and builder are created lazily and reused by getTargets(), makeRoute()
            // and parseMessage(), one caller at a time.
            InputStream xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document domDoc;
            // The lock covers only building and parsing, because the DocumentBuilder is shared.
            // Walking the returned Document happens outside the lock, since each call gets its own
            // Document.
            synchronized (mParseLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null) return null;
                }
                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null) return null;
                }
                domDoc = mBuilder.parse(xmlStream);
            }
            Element domRoot = domDoc.getDocumentElement();
            // A wrong root element is thrown as an exception, so it ends in the same
            // null-returning catch as malformed XML.
            if (!domRoot.getTagName().equals("targets")) throw new AndroidException("Invalid tag name!");
            NodeList domList = domRoot.getElementsByTagName("point");
            
            for (int i = 0; i < domList.getLength(); ++i)
            {
                Element domElem = (Element)domList.item(i);
                LocationPoint P = new LocationPoint();
                // A missing attribute comes back from getAttribute as an empty string, which
                // parseInt rejects. One incomplete point therefore makes the whole call return
                // null.
                P.location    = Integer.parseInt(domElem.getAttribute("location"));
                P.subLocation = Integer.parseInt(domElem.getAttribute("sublocation"));
                P.x = Float.parseFloat(domElem.getAttribute("x"));
                P.y = Float.parseFloat(domElem.getAttribute("y"));
                targets.add(P);
            }
            xmlStream.close();
            return targets;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Invalid getTargets xml: " + xml);
            return null;
        }
    }
    
    /**
     * Construct a path between two points on a graph
     * @param P First route point
     * @param Q Second route point
     * @return Route path or null on error
     */
    public RoutePath makeRoute(LocationPoint P, LocationPoint Q) { return makeRoute(P, Q, getGraphTag()); }

    /**
     * Construct a path between two points on a graph
     * @param P First route point
     * @param Q Second route point
     * @param tag Tag of a graph
     * @return Route path or null on error
     */
    public RoutePath makeRoute(LocationPoint P, LocationPoint Q, String tag)
    {
        // P and Q are sent as sublocation plus x and y; their location fields are not passed to
        // the engine.
        String xml = NativeUtils.jniMakeRoute(P.subLocation, P.x, P.y, Q.subLocation, Q.x, Q.y, tag);
        if (xml == null) return null;
        Logger.d(TAG, 3, "MakeRoute: " + xml);
        
        RoutePath path = new RoutePath();
        
        try
        {
            InputStream xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document domDoc;
            synchronized (mParseLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null) return null;
                }
                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null) return null;
                }
                domDoc = mBuilder.parse(xmlStream);
            }
            Element domRoot = domDoc.getDocumentElement();
            // The expected XML has a path root with a length attribute, point children shaped like
            // those from getTargets, and event children with type, value and distance.
            if (!domRoot.getTagName().equals("path")) throw new AndroidException("Invalid tag name!");
            path.length = Float.parseFloat(domRoot.getAttribute("length"));
            NodeList pointList = domRoot.getElementsByTagName("point");
            NodeList eventList = domRoot.getElementsByTagName("event");
            
            for (int i = 0; i < pointList.getLength(); ++i)
            {
                Element pointElem = (Element)pointList.item(i);
                LocationPoint R = new LocationPoint();
                R.location    = Integer.parseInt(pointElem.getAttribute("location"));
                R.subLocation = Integer.parseInt(pointElem.getAttribute("sublocation"));
                R.x = Float.parseFloat(pointElem.getAttribute("x"));
                R.y = Float.parseFloat(pointElem.getAttribute("y"));
                path.points.add(R);
            }
            
            for (int i = 0; i < eventList.getLength(); ++i)
            {
                Element eventElem = (Element)eventList.item(i);
                RouteEvent event = new RouteEvent();
                String type = eventElem.getAttribute("type");
                // Event names map to the same codes that parseMessage accepts as numbers: TurnLeft
                // is 1, TurnRight 2 and Transition 3. Any other name aborts the whole route with
                // null rather than skipping that one event.
                if      (type.equals("TurnLeft"  )) event.type = 1;
                else if (type.equals("TurnRight" )) event.type = 2;
                else if (type.equals("Transition")) event.type = 3;
                else throw new AndroidException("Invalid event type!");
                event.value    = Integer.parseInt(eventElem.getAttribute("value"));
                event.distance = Float.parseFloat(eventElem.getAttribute("distance"));
                path.events.add(event);
            }
            
            return path;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Invalid makeRoute xml: " + xml);
            return null;
        }
    }
    
    /// Get last known device information
    public DeviceInfo getDeviceInfo() { return mDeviceInfo; }
    
    /// Get last error code
    public int getErrorCode() { return mDeviceInfo.errorCode; }
    
    /// Get last error as a human-readable string
    public String getLastError() { return mError; }
    
    /**
     * Get total time in seconds passed since the last mode change or location load
     * @return Total seconds count
     */
    public int getTotalTime() { long fromTime = mFromTime; return (int)((ObtebexSDK.currentTimeMillis() - fromTime) / 1000); }
    
    /**
     * Get total messages sent since the last mode change or location load
     * @return Total messages count
     */
    public int getTotalMessages() { return mTotalMessages; }

    /// Set device position listener
    public void setDeviceListener(DeviceInfo.Listener listener) { mDeviceListener = listener; }
    
    /// Set geozone listener
    public void setZoneListener(Zone.Listener listener) { mZoneListener = listener; }
    
    /**
     * Get scan results
     * @param timeBegin Timestamp of type returned by currentTimeMillis() to get the records received after this timepoint only
     * @return List of scan results
     */
    public List<WScanResult> getScanResults(long timeBegin)
    {
        return mMeasureThread.getScanResults(timeBegin);
    }
    
    /**
     * Get sensor results
     * @param timeBegin Timestamp of type returned by currentTimeMillis() to get the records received after this timepoint only
     * @return List of sensor results
     */
    public List<SensorResult> getSensorResults(long timeBegin)
    {
        return mSensorThread.getSensorResults(timeBegin);
    }
    
    // Requisite. Check if WI-FI is enabled
    public boolean isWifiEnabled() { return mMeasureThread.isWifiEnabled(); }
    
    // Requisite. Check if bluetooth is enabled
    public boolean isBluetoothEnabled() { return mMeasureThread.isBluetoothEnabled(); }
    
    // Requisite. Check if mobile network is enabled
    public boolean isMobileNetworkEnabled() { return mMeasureThread.isMobileNetworkEnabled(); }
    
    // Requisite. Check if GPS provider is enabled
    public boolean isGpsProviderEnabled() { return mMeasureThread.isGpsProviderEnabled(); }
    
    // Get accelerometer sensor vector
    public float[] getAccelVector() { return mSensorThread.getAccelVector(); }

    // Get magnetometer sensor vector
    public float[] getMagnetVector() { return mSensorThread.getMagnetVector(); }

    // Get gyroscope sensor vector
    public float[] getGyroVector() { return mSensorThread.getGyroVector(); }

    // Get barometer sensor vector
    public float[] getBaroVector() { return mSensorThread.getBaroVector(); }

    // Get orientation sensor vector
    public float[] getOrientVector() { return mSensorThread.getOrientVector(); }
    
    /**
     * These switches go straight to the helper threads. setMode overrides the scan and sensor
     * switches on every mode change, and in ECONOMIC mode run() overrides them again at each phase
     * change.
     */
    public void setBluetoothEnabled(boolean enabled) { mMeasureThread.setBluetoothEnabled(enabled); }
    public void setBluetoothScanEnabled(boolean enabled) { mMeasureThread.setBluetoothScanEnabled(enabled); }
    public void setWifiEnabled(boolean enabled) { mMeasureThread.setWifiEnabled(enabled); }
    public void setWifiScanEnabled(boolean enabled) { mMeasureThread.setWifiScanEnabled(enabled); }
    public void setGpsScanEnabled(boolean enabled) { mMeasureThread.setGpsScanEnabled(enabled); }
    public void setSensorsEnabled(boolean enabled) { mSensorThread.setSensorsEnabled(enabled); }
    
    /**
     * Get recent signal strengths from all access points and bluetooth beacons
     * @return Map of signal strengths by hardware address
     */
    public Map<String, String> getRecentSignals()
    {
        return mMeasureThread.getRecentSignals();
    }
    
    /**
     * Get recent signal strengths from all access points and bluetooth beacons seen during last N seconds
     * @param nsecs Number of last seconds to fetch the results from
     * @return Map of signal strengths by hardware address
     */
    public Map<String, String> getRecentSignals(int nsecs)
    {
        return mMeasureThread.getRecentSignals(nsecs);
    }
    
    /**
     * Package-level access to the two storage jobs. Both are null until run() creates them, and
     * null again after run() has synced them on shutdown.
     */
    PersistentStorage getHeatmapsStorage()  { return mHeatmapsStorage; }
    PersistentStorage getZonesStorage()     { return mZonesStorage;    }

    /**
     * Add generated beacon for location
     * @param uuid UUID (type 1) of the beacon
     * @param major optional major value of the beacon
     * @param minor optional minor value of the beacon
     * @param power power value of the beacon
     * @param timeout timeout of beacon packets
     * @param rssiMin minimum RSSI value
     * @param rssiMax maximum RSSI value
     */
    public void addBeaconGenerator(String uuid, int major, int minor, int power, int timeout, int rssiMin, int rssiMax)
    {
        mMeasureThread.addBeaconGenerator(uuid, major, minor, power, timeout, rssiMin, rssiMax);
    }
    
    /**
     * Remove generated beacon for location
     * @param uuid UUID (type 1) of the beacon
     * @param major optional major value of the beacon
     * @param minor optional minor value of the beacon
     */
    public void removeBeaconGenerator(String uuid, int major, int minor)
    {
        mMeasureThread.removeBeaconGenerator(uuid, major, minor);
    }
    
    /**
     * Remove all generated beacons
     */
    public void removeBeaconGenerators()
    {
        mMeasureThread.removeBeaconGenerators();
    }
    
    //------------------------------------------------------------------------------------------
    // End of NavigationThread public interface
    //------------------------------------------------------------------------------------------
    
    /// Build navigation message to be sent to the location engine
    public String buildMessage(long timeNow, int packetNumber, List<WScanResult> scanResults,
                               List<SensorResult> sensorResults, android.location.Location geoLocation, String checkPoint)
    {
        // Taken before any formatting, this is the reference point for the GPS reading age
        // computed near the end.
        long timeNanos = SystemClock.elapsedRealtimeNanos();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // packetNumber is the running counter from run(), which increments it before each call, so
        // the first message sent after start carries 1.
        sb.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));
        
        Location location = mLocation;
        // Expects a loaded location, because mLocation is read without a null check. The attribute
        // reads id:version; for example, id 12 and version 3 give 12:3.
        String locationString = String.format(Locale.ENGLISH, "%d:%d", location.id, location.version);
        // When a checkPoint is given, it is written as an extra attribute. With null, the format
        // leaves an empty slot between two spaces.
        String checkPointString = (checkPoint == null) ? "" : "checkPoint=\"" + checkPoint + "\"";
        // Long.MAX_VALUE from getTimeOffset means no offset is known; serverTime is then 0 and is
        // written as an empty attribute. Otherwise serverTime is timeNow plus the offset, so 1000
        // plus 250 gives 1250.
        long offset = ObtebexSDK.getTimeOffset();
        long serverTime = (offset == Long.MAX_VALUE) ? 0 : timeNow + offset;
        // The device line carries the model, the id, a fixed build string, the battery level, the
        // location string, the optional checkpoint, and both times formatted by
        // ObtebexSDK.timeToString.
        sb.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
                    ObtebexSDK.getDeviceModel(), ObtebexSDK.getDeviceId(), "be0c40f",
                    ObtebexSDK.getBatteryLevel(), locationString, checkPointString,
                    ObtebexSDK.timeToString(timeNow), (serverTime == 0) ? "" : ObtebexSDK.timeToString(serverTime)));
        
        sb.append(String.format(Locale.ENGLISH, "  <signals>\n"));
        if (scanResults != null)
        {
            for (int i = 0; i < scanResults.size(); ++i)
            {
                WScanResult scanResult = scanResults.get(i);
                // Readings stamped after timeNow are left out, so offset, which is timeNow minus
                // the reading time in milliseconds, is never negative; a reading 350 ms old gets
                // offset 350.
                if (scanResult.time > timeNow) continue;
                
                // Only types 1 to 5 are written; any other type is left out of the message.
                switch (scanResult.type)
                {
                    case 1: // WIFI
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <signal type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\" real=\"%s\"/>\n",
                                                scanResult.BSSID, scanResult.level, scanResult.frequency, timeNow - scanResult.time, scanResult.real ? "true" : "false"));
                        break;
                    }
                    case 2: // BLE
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <signal type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\" real=\"%s\"/>\n",
                                                                scanResult.BSSID, scanResult.level, timeNow - scanResult.time, scanResult.real ? "true" : "false"));
                        break;
                    }
                    case 3: // BEACON
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <signal type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\" real=\"%s\"/>\n",
                                                                scanResult.BSSID, scanResult.level, scanResult.power, scanResult.battery, scanResult.distance, timeNow - scanResult.time, scanResult.real ? "true" : "false"));
                        break;
                    }
                    case 4: // WIFI_RTT
                    {
                        // WIFI_RTT entries carry distance and stddev at full %f precision and,
                        // unlike the other signal types, have no real attribute.
                        sb.append(String.format(Locale.ENGLISH, "    <signal type=\"WIFI_RTT\" bssid=\"%s\" rssi=\"%d\" distance=\"%f\" stddev=\"%f\" offset=\"%d\"/>\n",
                                                                scanResult.BSSID, scanResult.level, scanResult.distance, scanResult.stddev, timeNow - scanResult.time));
                        break;
                    }
                    case 5: // EDDYSTONE
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <signal type=\"EDDYSTONE\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\" real=\"%s\"/>\n",
                                                                scanResult.BSSID, scanResult.level, scanResult.power, scanResult.battery, scanResult.distance, timeNow - scanResult.time, scanResult.real ? "true" : "false"));
                        break;
                    }
                }
            }
        }
        sb.append(String.format(Locale.ENGLISH, "  </signals>\n"));
        
        sb.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
        if (sensorResults != null)
        {
            for (int i = 0; i < sensorResults.size(); ++i)
            {
                SensorResult sensorResult = sensorResults.get(i);
                if (sensorResult.time > timeNow) continue;

                // Sensor types 101 to 105 are each written with four values, the first three with
                // four decimals and the fourth with none, so (0.1, 9.81, 0.2, 3) prints as
                // (0.1000, 9.8100, 0.2000, 3). values must hold at least four entries.
                switch (sensorResult.type)
                {
                    case 101: // ACCELEROMETER
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"ACCELEROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                                                                sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3], timeNow - sensorResult.time));
                        break;
                    }
                    case 102: // MAGNETOMETER
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"MAGNETOMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                                                                sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3], timeNow - sensorResult.time));
                        break;
                    }
                    case 103: // GYROSCOPE
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"GYROSCOPE\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                                                                sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3], timeNow - sensorResult.time));
                        break;
                    }
                    case 104: // BAROMETER
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"BAROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                                                                sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3], timeNow - sensorResult.time));
                        break;
                    }
                    case 105: // ORIENTATION
                    {
                        sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"ORIENTATION\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                                                                sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3], timeNow - sensorResult.time));
                        break;
                    }
                }
            }
        }
        
        if (geoLocation != null)
        {
            // Only readings from the GPS provider are used; a location from another provider is
            // skipped even when present.
            if (geoLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
            {
                // Only recent GPS fixes (under 10 seconds old) are included
                long locOffset = (timeNanos - geoLocation.getElapsedRealtimeNanos()) / 1000000;
                if (locOffset >= 0 && locOffset < 10000)
                {
                    // The GPS reading goes inside the sensors block as a LOCATION sensor with
                    // latitude, longitude, altitude and accuracy.
                    sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"LOCATION\" value=\"(%.8f, %.8f, %.8f, %.2f)\" offset=\"%d\"/>\n",
                                            geoLocation.getLatitude(), geoLocation.getLongitude(), geoLocation.getAltitude(), geoLocation.getAccuracy(), locOffset));
                }
            }
        }
        sb.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
        sb.append("</message>\n");
        
        return sb.toString();
    }
    
    /// Parse XML message received from the location engine
    private boolean parseMessage(String xmlMessage, List<DeviceInfo> deviceInfoList)
    {
        try {
            // Creates the shared factory and builder lazily under mParseLock, as getTargets and
            // makeRoute do, and runs the parse itself inside the lock as well.
            InputStream xmlStream = new ByteArrayInputStream(xmlMessage.getBytes("UTF-8"));
            Document domDoc;
            synchronized (mParseLock)
            {
                if (mFactory == null)
                {
                    mFactory = DocumentBuilderFactory.newInstance();
                    if (mFactory == null) return false;
                }
                if (mBuilder == null)
                {
                    mBuilder = mFactory.newDocumentBuilder();
                    if (mBuilder == null) return false;
                }
                domDoc = mBuilder.parse(xmlStream);
            }
            // The root's time and packetNumber attributes are read only when the root is named
            // message. Other roots still go on to child parsing.
            Element domRoot = domDoc.getDocumentElement();
            
            // Every field starts at zero or null and keeps that value when its element or
            // attribute is missing, because each attribute read sits in its own empty catch.
            String deviceId     = null;
            long   deviceTime   = 0;
            int    packetNumber = 0;
            int    errorCode    = 0;
            int    deviceLoc    = 0;
            int    deviceSubLoc = 0;
            float  devicePosX   = 0;
            float  devicePosY   = 0;
            float  devicePosR   = 0;
            float  deviceAzimuth= 0;
            float  stepLength   = 0;
            int    stepCount    = 0;
            
            List<RoutePath>   deviceRoutePaths = new ArrayList<RoutePath>();
            List<Zone>        deviceZones      = new ArrayList<Zone>();
            String            postMessage      = null;
            List<ZoneEvent>   zoneEvents       = new ArrayList<ZoneEvent>();
            
            if (domRoot.getNodeName().equals("message"))
            {
                // A missing or bad time leaves deviceTime at 0 instead of failing the reply.
                try { deviceTime   = ObtebexSDK.timeFromString(domRoot.getAttribute("time"));        } catch (Throwable e) {}
                try { packetNumber = Integer.parseInt(domRoot.getAttribute("packetNumber"));    } catch (Throwable e) {}
            }
            
            NodeList domNodes = domRoot.getChildNodes();
            // Only direct element children of the root are examined. Text and comment nodes are
            // skipped, and elements with unknown names are ignored.
            for (int i = 0; i < domNodes.getLength(); ++i)
            {
                if (domNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element domElem = (Element)domNodes.item(i);
                
                if (domElem.getNodeName().equals("device"))
                {
                    try { deviceId   = domElem.getAttribute("id"); }
                    catch (Throwable e) {}
                }
                else if (domElem.getNodeName().equals("result"))
                {
                    try { errorCode  = Integer.parseInt(domElem.getAttribute("code")); }
                    catch (Throwable e) {}
                }
                else if (domElem.getNodeName().equals("position"))
                {
                    // Each value is parsed on its own, so a bad x leaves x at 0 while y, r and
                    // orientation are still read.
                    try { deviceLoc    = Integer.parseInt(domElem.getAttribute("location"));    } catch (Throwable e) {}
                    try { deviceSubLoc = Integer.parseInt(domElem.getAttribute("sublocation")); } catch (Throwable e) {}
                    try { devicePosX   = Float.parseFloat(domElem.getAttribute("x"));         } catch (Throwable e) {}
                    try { devicePosY   = Float.parseFloat(domElem.getAttribute("y"));         } catch (Throwable e) {}
                    try { devicePosR   = Float.parseFloat(domElem.getAttribute("r"));         } catch (Throwable e) {}
                    try { deviceAzimuth= Float.parseFloat(domElem.getAttribute("orientation")); } catch (Throwable e) {}
                }
                else if (domElem.getNodeName().equals("motion"))
                {
                    try { stepLength   = Float.parseFloat(domElem.getAttribute("stepLength")); } catch (Throwable e) {}
                    try { stepCount    = Integer.parseInt(domElem.getAttribute("stepCount"));         } catch (Throwable e) {}
                }
                else if (domElem.getNodeName().equals("paths"))
                {
                    // Each path child becomes one RoutePath. Its points take their location from
                    // deviceLoc, which holds the position element's value only if position
                    // appeared earlier among the root's children, and 0 otherwise.
                    NodeList domNodes2 = domElem.getChildNodes();
                    for (int j = 0; j < domNodes2.getLength(); ++j)
                    {
                        if (domNodes2.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element domElem2 = (Element)domNodes2.item(j);
                        
                        if (domElem2.getNodeName().equals("path"))
                        {
                            RoutePath path = new RoutePath();
                            
                            try {
                                NodeList pointList = domElem2.getElementsByTagName("point");
                                NodeList eventList = domElem2.getElementsByTagName("event");
                                path.length = Float.parseFloat(domElem2.getAttribute("length"));
                                
                                for (int k = 0; k < pointList.getLength(); ++k)
                                {
                                    LocationPoint P = new LocationPoint();
                                    Element pointElem = (Element)pointList.item(k);
                                    P.location    = deviceLoc;
                                    P.subLocation = Integer.parseInt(pointElem.getAttribute("sublocation"));
                                    P.x = Float.parseFloat(pointElem.getAttribute("x"));
                                    P.y = Float.parseFloat(pointElem.getAttribute("y"));
                                    path.points.add(P);
                                }

                                for (int k = 0; k < eventList.getLength(); ++k)
                                {
                                    Element eventElem = (Element)eventList.item(k);
                                    RouteEvent event = new RouteEvent();
                                    // Here the event type arrives as a number and must be 1 to 3.
                                    // Anything else, or an unparsable number, makes the whole path
                                    // fail.
                                    event.type = Integer.parseInt(eventElem.getAttribute("type"));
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
                                Logger.d(TAG, 1, xmlMessage);
                                // A path that fails to parse is still added, as null, so code
                                // reading DeviceInfo.paths must handle null entries.
                                path = null;
                            }
                            
                            deviceRoutePaths.add(path);
                        }
                    }
                }
                else if (domElem.getNodeName().equals("zones"))
                {
                    NodeList domNodes2 = domElem.getChildNodes();
                    for (int j = 0; j < domNodes2.getLength(); ++j)
                    {
                        if (domNodes2.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element domElem2 = (Element)domNodes2.item(j);
                        
                        if (domElem2.getNodeName().equals("zone"))
                        {
                            try {
                                int id = Integer.parseInt(domElem2.getAttribute("id"));
                                // Non-positive ids are skipped, and continue moves on to the next
                                // zone element. Ids not found in the loaded location are dropped
                                // as well.
                                if (id <= 0) continue;
                                Zone Z = mLocation.getZone(id);
                                if (Z != null)
                                    deviceZones.add(Z);
                            }
                            catch (Throwable e) {
                                Logger.d(TAG, 1, Log.getStackTraceString(e));
                                Logger.d(TAG, 1, "Invalid zone");
                                Logger.d(TAG, 1, xmlMessage);
                            }
                        } 
                    }
                }
				else if (domElem.getNodeName().equals("zoneEvents"))
				{
                    NodeList domNodes2 = domElem.getChildNodes();
                    for (int j = 0; j < domNodes2.getLength(); ++j)
                    {
                        if (domNodes2.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element domElem2 = (Element)domNodes2.item(j);
						
						if (domElem2.getNodeName().equals("zoneEvent")) {
                            try {
                                // Zone events keep the raw numeric eventType; publishDeviceInfo
                                // treats 0 as enter and 1 or 2 as leave. Entries with a
                                // non-positive id or unparsable numbers are dropped without a log
                                // entry.
                                int id = Integer.parseInt(domElem2.getAttribute("zoneId"));
                                int eventType = Integer.parseInt(domElem2.getAttribute("eventType"));
								
                                if (id > 0) {
	                                zoneEvents.add(new ZoneEvent(id, eventType));
								}
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
            
            // A missing or empty device id is replaced by a fixed all-zero address string.
            if (deviceId == null || deviceId.length() == 0) deviceId = "00:00:00:00:00:00";
            
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.id           = deviceId;
            deviceInfo.time         = deviceTime;
            // These five fields are set for every reply. Position, motion, paths, zones and
            // coordinates are set only when errorCode is 0, so an error reply leaves them at
            // DeviceInfo's defaults.
            deviceInfo.errorCode    = errorCode;
            deviceInfo.zoneEvents_  = zoneEvents;
            deviceInfo.packetNumber_= packetNumber;
            if (errorCode == 0)
            {
                deviceInfo.location     = deviceLoc;
                deviceInfo.subLocation  = deviceSubLoc;
                deviceInfo.x            = devicePosX;
                deviceInfo.y            = devicePosY;
                deviceInfo.r            = devicePosR;
                deviceInfo.azimuth      = deviceAzimuth;
                deviceInfo.stepLength   = stepLength;
                deviceInfo.stepCount    = stepCount;
                deviceInfo.paths        = deviceRoutePaths;
                deviceInfo.zones        = deviceZones;
                // The engine converts the sublocation x and y into global coordinates; index 0 is
                // latitude and index 1 is longitude.
                double[] coord = NativeUtils.jniGlobalCoordinates(deviceSubLoc, deviceInfo.x, deviceInfo.y);
                deviceInfo.latitude     = coord[0];
                deviceInfo.longitude    = coord[1];
            }

            // Results are appended rather than replaced, so several replies from one navigate call
            // accumulate in order in the caller's list.
            deviceInfoList.add(deviceInfo);
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, xmlMessage);
        }
        // Any failure, including malformed reply XML, is logged together with the raw message and
        // returns false without adding anything to the list.
        return false;
    }
    
    /// Get current permissions
    public String getPermissions()
    {
        // The letters follow a fixed order: b for Bluetooth, w for Wi-Fi, m for mobile network and
        // g for GPS. Bluetooth plus GPS gives bg, and nothing enabled gives an empty string.
        String result = "";
        if (isBluetoothEnabled())        result += "b";
        if (isWifiEnabled())             result += "w";
        if (isMobileNetworkEnabled())    result += "m";
        if (isGpsProviderEnabled())      result += "g";
        return result;
    }
    
    // Read next XML message (terminated by an empty line) from the log file
    private String readNextMessage(FileInputStream fin)
    {
        if (fin == null) return null;
        
        try {
            char c1 = 0;
            char c0;
            StringBuilder sb = new StringBuilder();
            
            while (true)
            {
                int c = fin.read();
                if (c < 0) break;
                c0 = c1;
                c1 = (char)c;
                if (c0 == '\n' && c1 == '\n') return sb.toString();
                sb.append(c1);
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Unable to read log file!");
        }
        
        return null;
    }
    
    /*
     * Feeds the navigation message to the location engine and parses the output messages.
     */
    private boolean navigate(String messages)
    {
        // Checks mLocation again itself, because run() works from a local copy that a concurrent
        // cancelLocation may have made stale.
        if (mLocation == null)
        {
            Logger.d(TAG, 1, "Error: location is not specified!");
            return false;
        }

        // Append (messages) to log-file
        if (mLogFile != null)
            ObtebexSDK.logMessage(mLogFile, messages + "\n\n", true);
        
        // The engine returns all replies in one string, and a null result counts as failure.
        String buffer = NativeUtils.jniNavigate(messages);
        if (buffer == null)
        {
            Logger.d(TAG, 1, "Error: output XML-messages are NULL!");
            return false;
        }
        
        List<DeviceInfo> di = mDeviceInfoList;
        // Splitting on three newlines gives one reply per element; a buffer with no separator
        // gives a single reply.
        List<String> xmlMessages = Arrays.asList(buffer.split("\n\n\n"));
        Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Output XML-messages count:\n%s\n", xmlMessages.size()));
        
        // ECONOMIC mode publishes at once: only the first reply is parsed and published, and the
        // list is then cleared. The other modes leave all replies in the list for run() to publish
        // as their times arrive.
        if (mMode == MODE_ECONOMIC)
        {
            // Only the first message in the list is processed
            if (!parseMessage(xmlMessages.get(0).replace("\n\n\n", ""), di))
            {
                Logger.d(TAG, 1, "Error: output XML-message is not valid");
                return false;
            }
            
            publishDeviceInfo(di.get(0));
            di.clear();
        }
        else
        {
            // Replies are parsed in order. The first invalid one returns false, and the replies
            // before it stay in the list.
            for (int i = 0; i < xmlMessages.size(); ++i)
            {
                String xmlMessage = xmlMessages.get(i);
                xmlMessage = xmlMessage.replace("\n\n\n", "");
                
                if (!parseMessage(xmlMessage, di))
                {
                    Logger.d(TAG, 1, "Error: output XML-message is not valid " + i);
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Publishes one result on the calling thread: it logs the result, may record a heatmap sample,
     * stores it as mDeviceInfo, posts the device callback and handles its zone events. Shared
     * fields are first copied into locals, so one call works with a consistent set even if another
     * thread changes them meanwhile.
     */
    private void publishDeviceInfo(DeviceInfo di) {
        Location location = mLocation;
        DeviceInfo oldDeviceInfo = mDeviceInfo;
        DeviceInfo.Listener deviceListener = mDeviceListener;
        PersistentStorage heatmapsStorage = mHeatmapsStorage;
        Handler uiHandler = mUIHandler;
        String logFile = mLogFile;

        // When no location is loaded nothing is published, and mDeviceInfo is not updated either.
        if (location == null) {
            return;
        }

        if (di.errorCode == 0) {
            Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
                                                              di.id, di.location, di.subLocation, di.x, di.y, di.azimuth));

            // Track heatmap messages
            boolean postMessagesEnabled = ObtebexSDK.getParameter(mContext, "post_messages_enabled", true);
            // The timeout is stored in seconds and converted to milliseconds here, so the default
            // of 10 gives 10000.
            long postMessagesTimeout = 1000 * ObtebexSDK.getParameter(mContext, "post_messages_timeout", 10);
            long postMessageTimestamp = ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE");

            // Heatmap samples are throttled. With the default timeout and a last post at 50000, a
            // result stamped 60001 is posted and one stamped 60000 is not. The storage job exists
            // only once run() has started.
            if (heatmapsStorage != null && postMessagesEnabled &&
                postMessagesTimeout + postMessageTimestamp < di.time) {
                // A sublocation unknown to the location skips the sample and leaves the timestamp
                // unchanged.
                SubLocation subLoc = location.getSubLocation(di.subLocation);
                if (subLoc != null) {
                    String timeStr = ObtebexSDK.timeToString(di.time);
                    ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");
                    // Position is stored relative to the sublocation size
                    String message = String.format(Locale.ENGLISH, "<H a=\"%s\" u=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
                                                   ObtebexSDK.getWifiAddress(), di.id, di.subLocation,
                                                   di.x/subLoc.width, di.y/subLoc.height, timeStr);
                    // kx and ky are fractions of the sublocation size, so x 25 in a 100-wide
                    // sublocation gives 0.250000. sync() follows each addition.
                    heatmapsStorage.addMessage(message);
                    heatmapsStorage.sync();
                    Logger.d(TAG, 2, "POST MESSAGE #" + heatmapsStorage.size() + ": " + message);
                }
            }
        } else {
            Logger.d(TAG, 3, "Device " + di.id + ": errorCode=" + di.errorCode);
        }

        // Error results are stored too, so getErrorCode() reflects the latest reply whether or not
        // it carried a position.
        mDeviceInfo = di;

        // Send the update to DeviceListener
        if (deviceListener != null && uiHandler != null) {
            // The runnable reads mDeviceInfo when it runs on the main thread, not when it is
            // posted. If several results are published first, the listener sees the newest one
            // each time.
            uiHandler.post(mUpdateDeviceRunnable);
        }

        Zone.Listener zoneListener = mZoneListener;
        PersistentStorage zonesStorage = mZonesStorage;
        // Zone records use the current time, not the result's own time.
        long timeNow = ObtebexSDK.currentTimeMillis();
        boolean postZonesEnabled = ObtebexSDK.getParameter(mContext, "post_zones_enabled", true);

        for (ZoneEvent zoneEvent: di.zoneEvents_) {
            // Every zone event is stored when storage exists and posting is enabled, whatever its
            // type. Only the listener path below filters on the type and on the zone being known
            // to the location.
            if (zonesStorage != null && postZonesEnabled) {
                String message = String.format(Locale.ENGLISH, "<H device_id=\"%s\" subloc=\"%d\" zone=\"%d\" action=\"%d\" datetime=\"%d\" />", di.getId(), di.getSubLocationId(), zoneEvent.zoneId, zoneEvent.eventType, timeNow);
                zonesStorage.addMessage(message);
                zonesStorage.sync();
            }

            Zone zone = location.getZone(zoneEvent.zoneId);
            if (zoneListener != null && uiHandler != null && zone != null) {
                switch (zoneEvent.eventType) {
                    // 0 means enter, and 1 and 2 both mean leave. Other values reach storage but
                    // no listener.
                    case 0: // enter zone
                        // Each posted runnable carries its own zone, so every event delivers its
                        // own zone.
                        mEnterZone = new Zone(zone);
                        uiHandler.post(zoneRunnable(mEnterZone, true));
                        break;
                    case 1: // leave zone
                    case 2:
                        mLeaveZone = new Zone(zone);
                        uiHandler.post(zoneRunnable(mLeaveZone, false));
                        break;
                }
            }
        }
    }

    /// Run method
    @Override
    public void run()
    {
        // Attaches a Looper to this worker thread; loop() is never called here.
        Looper.prepare();
        
        // Created on this thread at start; until then, getHeatmapsStorage(), getZonesStorage() and
        // publishDeviceInfo see null.
        mHeatmapsStorage = new PersistentStorage(mContext, "heatmaps", 1000);
        mZonesStorage    = new PersistentStorage(mContext, "zonemaps", 1000);

        TreeMap<String, WScanResult> beaconMap = new TreeMap<String, WScanResult>();
        // Seeds the comparison, so a GPS reading that already existed before start is not sent as
        // new.
        android.location.Location lastGpsLocation = ObtebexSDK.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // sleepTimeout carries over between passes. navigateTimeout starts at 0, so NORMAL mode
        // navigates on its first pass that has a location.
        long sleepTimeout = 1000;
        long navigateTimeout = 0;
        
        // interrupted() also clears the flag, so the loop exits on the first check after any
        // interrupt.
        while (!interrupted())
        {
            try
            {
                // Get debugging level set by user
                Logger.setLogLevel(ObtebexSDK.getParameter(mContext, "debug_level", 0));
                long timeNow = ObtebexSDK.currentTimeMillis();
                
                // Shared fields are read once per pass, so each branch works with one location and
                // one result list.
                Location location = mLocation;
                List<DeviceInfo> deviceInfoList = mDeviceInfoList;
                android.location.Location gpsLocation = ObtebexSDK.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Only pass a GPS fix newer than the last one used
                if (gpsLocation != null)
                {
                    // A GPS reading counts as new only when its getTime() is strictly later than
                    // the last one used. Otherwise null is passed on and no LOCATION sensor is
                    // written.
                    if (lastGpsLocation != null && gpsLocation.getTime() <= lastGpsLocation.getTime())
                        gpsLocation = null;
                    else
                        lastGpsLocation = gpsLocation;
                }
                
                // Runs on every pass, in every mode, before the mode-specific work.
                NavigationHelper.update();
                
                switch (mMode)
                {
                // IDLE and SCAN send nothing and poll once a second.
                case MODE_IDLE:
                case MODE_SCAN:
                    // Cleanup beacon cache
                    beaconMap.clear();
                    sleepTimeout = 1000;
                    break;
                case MODE_NORMAL:
                    // Without a location, NORMAL mode waits a second and checks again.
                    if (location == null)
                    {
                        sleepTimeout = 1000;
                        break;
                    }
                    
                    // This navigation step runs at most once a second. Undelivered results from
                    // the previous batch are dropped, fresh readings are collected from mScanTime
                    // and mSensorTime, and sleepTimeout 0 makes the next pass start delivering the
                    // new results straight away.
                    if (timeNow >= navigateTimeout)
                    {
                        deviceInfoList.clear();
                        List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                        List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);

                        long beginTime = ObtebexSDK.currentTimeMillis();
                        String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, gpsLocation, null);
                        // Set just past timeNow, so the next request returns only readings newer
                        // than this packet's reference time.
                        mScanTime = mSensorTime = timeNow + 1;
                        mTotalMessages++;
                        
                        Logger.d(TAG, 3, "Processing XML-message:\n" + message + "\n");
                        Logger.d(TAG, 3, "Location file: " + location.mapFile);
                        
                        navigate(message);
                        Logger.d(TAG, 3, "Time for navigate is: " + (ObtebexSDK.currentTimeMillis() - beginTime));
                        navigateTimeout = timeNow + 1000;
                        sleepTimeout = 0;
                    }
                    else if (!deviceInfoList.isEmpty())
                    {
                        // Publish the latest device information whose time has come
                        while (deviceInfoList.size() > 1 && deviceInfoList.get(1).getTime() <= timeNow)
                            deviceInfoList.remove(0);
                        
                        // Only the newest due result is published. An entry whose successor is
                        // also due is removed unpublished, and a result that is not yet due stays
                        // for a later pass.
                        DeviceInfo di = deviceInfoList.get(0);
                        if (di.getTime() <= timeNow)
                        {
                            publishDeviceInfo(di);
                            deviceInfoList.remove(0);
                        }
                        
                        // Worked example: at time t, with results stamped t-200, t+300 and t+700
                        // and navigateTimeout t+1000, t-200 is published and the sleep is
                        // min(1000, 300), clamped to 0..1000, which gives 300 ms.
                        sleepTimeout = navigateTimeout - timeNow;
                        if (!deviceInfoList.isEmpty())
                            sleepTimeout = Math.min(sleepTimeout, deviceInfoList.get(0).getTime() - timeNow);
                        sleepTimeout = Math.min(Math.max(sleepTimeout, 0), 1000);
                    }
                    else
                    {
                        // With no pending results, the thread sleeps until the next navigation
                        // step, capped at one second.
                        sleepTimeout = Math.min(Math.max(navigateTimeout - timeNow, 0), 1000);
                    }
                    break;
                case MODE_ECONOMIC:
                    // The ECONOMIC settings are re-read on every pass, so changes apply without a
                    // mode change. Navigation itself stays off unless economic__navigation_enabled
                    // is set.
                    boolean navigationEnabled = ObtebexSDK.getParameter(mContext, "economic__navigation_enabled", false);
                    boolean bluetoothScanEnabled = ObtebexSDK.getParameter(mContext, "economic__bluetooth_scan_enabled", true);
                    boolean wifiScanEnabled = ObtebexSDK.getParameter(mContext, "economic__wifi_scan_enabled", false);
                    boolean sensorsEnabled = ObtebexSDK.getParameter(mContext, "economic__sensors_enabled", false);
                    boolean gpsEnabled = ObtebexSDK.getParameter(mContext, "economic__gps_enabled", false);
                    // Both phase lengths are in seconds, 10 for active and 30 for sleep by
                    // default, and are converted to milliseconds here.
                    long economicActiveTimeout = 1000 * ObtebexSDK.getParameter(mContext, "economic__active_phase_timeout", 10);
                    long economicSleepTimeout = 1000 * ObtebexSDK.getParameter(mContext, "economic__sleep_phase_timeout", 30);
                    // The stored timestamp marks the earliest time the next active phase may
                    // begin; it is written when a sleep phase starts.
                    long economicTimeStamp = ObtebexSDK.getTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE");

                    sleepTimeout = 1000;
                    if (location == null || !navigationEnabled)
                        break;

                    // mActivePhaseTime 0 means no active phase is running. With the defaults, a
                    // phase starting at t enables the scanners and sends one message a second
                    // until t+10000; the scanners then turn off and the next phase may start at
                    // t+40000. An active timeout of 0 or less never starts a phase, and a sleep
                    // timeout of 0 or less never ends one.
                    if (mActivePhaseTime == 0)
                    {
                        // Start new ACTIVE phase if SLEEP timeout has been passed
                        if (timeNow >= economicTimeStamp && economicActiveTimeout > 0)
                        {
                            Logger.d(TAG, 2, "Mode ECONOMIC: starting ACTIVE phase (" + (economicActiveTimeout / 1000) + " sec)");
                            mMeasureThread.setBluetoothScanEnabled(bluetoothScanEnabled);
                            mMeasureThread.setWifiScanEnabled(wifiScanEnabled);
                            mMeasureThread.setGpsScanEnabled(gpsEnabled);
                            mSensorThread.setSensorsEnabled(sensorsEnabled);
                            mActivePhaseTime = timeNow;
                        }
                        break;
                    }

                    // Disable scanners and set SLEEP timeout
                    if (timeNow - mActivePhaseTime >= economicActiveTimeout && economicSleepTimeout > 0)
                    {
                        Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (economicSleepTimeout / 1000) + " sec)");
                        mMeasureThread.setBluetoothScanEnabled(false);
                        mMeasureThread.setWifiScanEnabled(false);
                        mMeasureThread.setGpsScanEnabled(false);
                        mSensorThread.setSensorsEnabled(false);
                        ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + economicSleepTimeout);
                        mActivePhaseTime = 0;
                        break;
                    }

                    // During the active phase each pass sends one message, and navigate publishes
                    // its first reply at once instead of queueing it.
                    List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                    List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
                    mScanTime = mSensorTime = timeNow + 1;

                    String message = buildMessage(timeNow, ++mPacketNumber, scanResults, sensorResults, gpsLocation, null);
                    mTotalMessages++;
                    Logger.d(TAG, 3, "Processing XML-message:\n" + message + "\n");
                    Logger.d(TAG, 3, "Location file: " + location.mapFile);
                        
                    // true only means the first reply was parsed and published; the phases are
                    // still governed by time alone.
                    if (navigate(message)) {
                        Logger.d(TAG, 2, "Mode ECONOMIC: navigation convergence => navigate done!");
                    }
                    break;
                }
            }
            catch (Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
            
            // An exception thrown earlier in the pass has already been logged, and the thread
            // still sleeps here as usual.
            try {
                if (sleepTimeout > 0) Thread.sleep(sleepTimeout);
            }
            catch (InterruptedException e)
            {
                // Thread.sleep clears the interrupt flag when it throws, so the flag is set again
                // here for the loop test to see.
                interrupt();
                Logger.d(TAG, 2, "NavigationThread: INTERRUPTED");
            }
        }
        
        // After the loop, both storages are synced once more and cleared, so publishDeviceInfo
        // stops writing to them.
        if (mHeatmapsStorage != null)
        {
            mHeatmapsStorage.sync();
            mHeatmapsStorage = null;
        }
        if (mZonesStorage != null)
        {
            mZonesStorage.sync();
            mZonesStorage = null;
        }

        try {
            // The helper threads are stopped in order, measure first and then sensor, and this
            // thread waits for each one. An exception ends this block early and is logged before
            // the final log line.
            NavigationHelper.onStop();
            Logger.d(TAG, 2, "Joining with Measure thread");
            mMeasureThread.interrupt();
            mMeasureThread.join();

            Logger.d(TAG, 2, "Joining with Sensor thread");
            mSensorThread.interrupt();
            mSensorThread.join();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Joining error!");
        }

        Logger.d(TAG, 2, "Stopped");
    }

    final Runnable mEnterZoneRunnable = new Runnable() {
        public void run() {
            Zone enterZone = mEnterZone;
            Zone.Listener zoneListener = mZoneListener;
            if (zoneListener != null && enterZone != null) {
                zoneListener.onEnterZone(enterZone);
            }
        }
    };

    final Runnable mLeaveZoneRunnable = new Runnable() {
        public void run() {
            Zone leaveZone = mLeaveZone;
            Zone.Listener zoneListener = mZoneListener;
            if (zoneListener != null && leaveZone != null) {
                zoneListener.onLeaveZone(leaveZone);
            }
        }
    };

    /**
     * Each runnable keeps the zone it was created with, so queued events are delivered in order,
     * each with its own zone. The listener is read when the runnable runs, so a listener removed
     * in the meantime receives nothing.
     */
    private Runnable zoneRunnable(final Zone zone, final boolean enter) {
        return new Runnable() {
            public void run() {
                Zone.Listener zoneListener = mZoneListener;
                if (zoneListener == null) return;
                if (enter) zoneListener.onEnterZone(zone);
                else zoneListener.onLeaveZone(zone);
            }
        };
    }

    /**
     * Posted by publishDeviceInfo; it reads both mDeviceInfo and the listener at run time, on the
     * main thread.
     */
    final Runnable mUpdateDeviceRunnable = new Runnable() {
        public void run() {
            DeviceInfo deviceInfo = mDeviceInfo;
            DeviceInfo.Listener deviceListener = mDeviceListener;
            if (deviceListener != null && deviceInfo != null) {
                deviceListener.onUpdate(deviceInfo);
            }
        }
    };
}
