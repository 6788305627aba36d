/*
 * Runs a background thread that collects accelerometer, magnetometer, gyroscope and GPS readings
 * into a short time-limited buffer for other threads to query. Sensor callbacks call updateSensor
 * and updateAccuracy, while run() polls the last known GPS fix through updateLocation and prunes
 * old entries on each pass. Every shared field is read and written under the object's own lock, so
 * the getters return copies taken consistently with the writers. Sensors and GPS are switched on
 * by setSensorsEnabled and setGpsEnabled, and terminate() ends the loop, which then unregisters
 * every listener it registered.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SensorThread extends Thread
{
    public static final String TAG                  = "ObtebexSDK.SensorThread";

    /**
     * Degrees per radian; updateLocation divides latitude and longitude by it, so stored
     * coordinates are in radians.
     */
    public static final float  RADIAN                  = 57.295776f;
    /**
     * Age in milliseconds after which run() drops a buffered result.
     */
    public static final int    STORAGE_TIMEOUT         = 3000;
    /**
     * Loop sleep in milliseconds while sensors are enabled; SLEEP_TIMEOUT_PASSIVE is used
     * otherwise.
     */
    public static final int    SLEEP_TIMEOUT_ACTIVE    = 100;
    public static final int    SLEEP_TIMEOUT_PASSIVE   = 1000;

    // Declare the variables to be used
    private Context             mContext                = null;
    /**
     * Checked by run() under the lock on each pass; once set, the loop exits and shutdown follows.
     */
    private boolean             mStopFlag               = false;
    private int                 mTimeout                = SLEEP_TIMEOUT_PASSIVE;
    private SensorManager       mSensorManager          = null;

    // Raw data vectors
    private float[]             mAcValues               = new float[3];
    private float[]             mMgValues               = new float[3];
    private float[]             mGyValues               = new float[3];
    private float[]             mOrValues               = new float[3];
    /**
     * Last accuracy reported through onAccuracyChanged; 0 until the first report, and copied into
     * each new result of that sensor.
     */
    private int                 mAcAccuracy             = 0;
    private int                 mMgAccuracy             = 0;
    private int                 mGyAccuracy             = 0;
    /**
     * The mHas flags stay false until the first sample arrives, and the matching getter returns
     * null until then.
     */
    private boolean             mHasAccel               = false;
    private boolean             mHasMagnet              = false;
    private boolean             mHasGyro                = false;
    private boolean             mHasOrient              = false;
    private boolean             mHasLocation            = false;
    private LocationManager     mLocationManager        = null;
    /**
     * Provider name of the latest stored fix; null until updateLocation stores one.
     */
    private String              mGpsProvider            = null;
    private double              mLatitude               = 0.0;
    private double              mLongitude              = 0.0;
    private double              mAltitude               = 0.0;
    private double              mAccuracy               = 0.0;
    private boolean             mLocationEnabled        = false;
    /**
     * Fix time of the last stored location, so the same fix polled twice is stored only once.
     */
    private long                mLastFixTime            = 0;
    /**
     * Buffer of results appended in wall-clock order; run() trims entries older than
     * STORAGE_TIMEOUT from the front.
     */
    private ArrayList<SensorResult> mSensorResults      = new ArrayList<SensorResult>();
    private SensorEventListener mAccelListener          = null;
    private SensorEventListener mMagnetListener         = null;
    private SensorEventListener mGyroListener           = null;
    private LocationListener    mLocationListener       = null;
    private Sensor              mAccelerometer          = null;
    private Sensor              mMagnetometer           = null;
    private Sensor              mGyroscope              = null;
    private boolean             mSensorsEnabled         = false;

    /**
     * Saves the context and starts the thread at once; sensors and GPS are set up in run(), not
     * here.
     */
    public SensorThread(Context context)
    {
        // Saving context
        mContext = context;

        // Sets the process-wide default handler for uncaught exceptions, given the SDK crash
        // directory, so it covers every thread and not only this one.
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));

        // Start new thread
        super.start();
    }

    // Terminate the thread
    synchronized public void terminate()
    {
        mStopFlag = true;
    }

    // Setting sensors enabled
    synchronized public void setSensorsEnabled(boolean enabled)
    {
        Logger.d(TAG, 2, "Sensors enabled: " + enabled);
        mSensorsEnabled = enabled;
        // The loop picks up the new sleep length on its next pass, so the change takes effect
        // within at most one current sleep.
        mTimeout = mSensorsEnabled ? SLEEP_TIMEOUT_ACTIVE : SLEEP_TIMEOUT_PASSIVE;
    }

    // Setting GPS enabled
    synchronized public void setGpsEnabled(boolean enabled)
    {
        Logger.d(TAG, 2, "GPS enabled: " + enabled);

        // Remember enabled flag
        mLocationEnabled = enabled;

        // If run() has not set up GPS yet, or setup failed, only the flag is kept; run() requests
        // updates itself when it finds the flag set.
        if (mLocationManager == null || mLocationListener == null) return;

        try
        {
            if (mLocationEnabled)
            {
                mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000L, 0.0f, mLocationListener);
            }
            else
            {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }
        catch (Throwable t)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
            // Clearing both references makes later setGpsEnabled calls and the polling loop skip
            // GPS for the rest of the thread's life.
            mLocationManager  = null;
            mLocationListener = null;
        }
    }

    // Getting GPS state
    synchronized public boolean isGpsProviderEnabled()
    {
        return (mLocationManager != null &&
                mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    // Getting sensor results
    synchronized public List<SensorResult> getSensorResults(long from_time)
    {
        // Returns copies of every buffered result whose time is at or after from_time, sorted in
        // SensorResult's natural order; for example, with entries at 4990, 5000 and 5100 and
        // from_time 5000, two copies are returned.
        List<SensorResult> results = new ArrayList<SensorResult>();

        for (int i = 0; i < mSensorResults.size(); ++i)
        {
            try
            {
                SensorResult res = mSensorResults.get(i);
                if (res.time >= from_time)
                {
                    SensorResult result = new SensorResult(res);
                    results.add(result);
                }
            }
            catch (Throwable t)
            {
            }
        }
        Collections.sort(results);
        return results;
    }

    // Getting sensor results number
    synchronized public int getSensorResultsNumber()
    {
        return mSensorResults.size();
    }

    // Get accelerometer vector
    synchronized public float[] getAccelVector()
    {
        if (!mHasAccel) return null;
        // Returns a new array so callers never share the internal vector: x, y and z, then the
        // stored accuracy as a float in index 3.
        float[] values = new float[4];
        values[0] = mAcValues[0];  // x
        values[1] = mAcValues[1];  // y
        values[2] = mAcValues[2];  // z
        values[3] = (float)mAcAccuracy;
        return values;
    }

    // Get magnetometer vector
    synchronized public float[] getMagnetVector()
    {
        if (!mHasMagnet) return null;
        float[] values = new float[4];
        values[0] = mMgValues[0];  // x
        values[1] = mMgValues[1];  // y
        values[2] = mMgValues[2];  // z
        values[3] = (float)mMgAccuracy;
        return values;
    }

    // Get gyroscope vector
    synchronized public float[] getGyroVector()
    {
        if (!mHasGyro) return null;
        float[] values = new float[4];
        values[0] = mGyValues[0];  // x
        values[1] = mGyValues[1];  // y
        values[2] = mGyValues[2];  // z
        values[3] = (float)mGyAccuracy;
        return values;
    }

    // Get orientation vector
    synchronized public float[] getOrientVector()
    {
        if (!mHasOrient) return null;
        float[] values = new float[4];
        values[0] = mOrValues[0];  // x
        values[1] = mOrValues[1];  // y
        values[2] = mOrValues[2];  // z
        // No accuracy is kept for orientation, so index 3 is always 0.
        values[3] = 0.0f;
        return values;
    }

    // Get location vector
    synchronized public double[] getLocationVector()
    {
        if (!mHasLocation) return null;
        // Latitude and longitude are in radians, altitude and accuracy as the fix reported them.
        double[] values = new double[4];
        values[0] = mLatitude;
        values[1] = mLongitude;
        values[2] = mAltitude;
        values[3] = mAccuracy;
        return values;
    }

    // Get location provider (null until the first location is received)
    synchronized public String getLocationProvider()
    {
        return mGpsProvider == null ? null : new String(mGpsProvider);
    }

    // Set values from sensor
    synchronized private void updateSensor(int type, float[] values, long timestamp)
    {
        // With sensors disabled, events are dropped and nothing is buffered, even though the
        // listeners stay registered.
        if (!mSensorsEnabled) return;

        // Results are stamped with the SDK wall clock rather than the event timestamp, which keeps
        // the buffer in append order for pruning in run().
        long timeNow = ObtebexSDK.currentTimeMillis();
        switch (type)
        {
            case Sensor.TYPE_ACCELEROMETER:
                Logger.d(TAG, 3, "Update ACCELEROMETER: " +
                      values[0] + ", " + values[1] + ", " + values[2]);
                mHasAccel   = true;
                mAcValues[0] = values[0];
                mAcValues[1] = values[1];
                mAcValues[2] = values[2];
                // Each sensor type tags its results with its own fixed code: 101 here, 102 and 103
                // below, and 105 for locations.
                mSensorResults.add(new SensorResult(
                    101, timeNow,
                    mAcValues[0], mAcValues[1], mAcValues[2], mAcAccuracy));
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                Logger.d(TAG, 3, "Update MAGNETOMETER: " +
                      values[0] + ", " + values[1] + ", " + values[2]);
                mHasMagnet   = true;
                mMgValues[0] = values[0];
                mMgValues[1] = values[1];
                mMgValues[2] = values[2];
                mSensorResults.add(new SensorResult(
                    102, timeNow,
                    mMgValues[0], mMgValues[1], mMgValues[2], mMgAccuracy));
                break;

            case Sensor.TYPE_GYROSCOPE:
                Logger.d(TAG, 3, "Update GYROSCOPE: " +
                      values[0] + ", " + values[1] + ", " + values[2]);
                mHasGyro     = true;
                mGyValues[0] = values[0];
                mGyValues[1] = values[1];
                mGyValues[2] = values[2];
                mSensorResults.add(new SensorResult(
                    103, timeNow,
                    mGyValues[0], mGyValues[1], mGyValues[2], mGyAccuracy));
                break;
        }
    }

    // Set accuracy from sensor
    synchronized private void updateAccuracy(int type, int accuracy)
    {
        switch (type)
        {
            case Sensor.TYPE_ACCELEROMETER: mAcAccuracy = accuracy; break;
            case Sensor.TYPE_MAGNETIC_FIELD: mMgAccuracy = accuracy; break;
            case Sensor.TYPE_GYROSCOPE: mGyAccuracy = accuracy; break;
        }
    }

    // Update location information
    synchronized private void updateLocation()
    {
        // Polls the last known GPS fix instead of using listener callbacks; a failed query is
        // logged and leaves all state unchanged.
        if (mLocationManager == null) return;
        android.location.Location loc = null;
        try
        {
            loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch (Throwable t)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(t));
            return;
        }
        // Skips a null fix or one whose time equals the last stored one, so polling every pass
        // adds only new fixes.
        if (loc == null || loc.getTime() == mLastFixTime) return;
        mLastFixTime    = loc.getTime();
        long timeNow    = ObtebexSDK.currentTimeMillis();
        mHasLocation    = true;
        mGpsProvider    = new String(loc.getProvider());
        // For example, 45.0 degrees divided by 57.295776 gives about 0.7854 radians.
        mLatitude       = loc.getLatitude()  / RADIAN;
        mLongitude      = loc.getLongitude() / RADIAN;
        mAltitude       = loc.getAltitude();
        mAccuracy       = loc.getAccuracy();
        mSensorResults.add(new SensorResult(
            105, timeNow,
            mLatitude, mLongitude, mAltitude, mAccuracy));
        Logger.d(TAG, 3, "Update GPS: latitude=" + mLatitude +
            ", longitude=" + mLongitude + ", accuracy=" + mAccuracy);
    }

    public @Override void run()
    {
        // requestLocationUpdates without a Looper argument needs a Looper on the calling thread,
        // so one is prepared before GPS setup below.
        Looper.prepare();
        // Setup runs under the lock so setGpsEnabled and the getters cannot see half-initialized
        // managers or listeners.
        synchronized (this)
        {
            // Initialize sensors
            mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
            {
                List<Sensor> list = null;
                list = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                // Takes the first sensor of each type; a type with no sensor leaves its field null
                // and gets no listener.
                if (list.size() > 0) mAccelerometer = list.get(0);
                list = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                if (list.size() > 0) mMagnetometer = list.get(0);
                list = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
                if (list.size() > 0) mGyroscope = list.get(0);

                if (mAccelerometer != null)
                {
                    // Each listener passes the event's own sensor type, so updateSensor and
                    // updateAccuracy decide which vector to update.
                    mAccelListener = new SensorEventListener() {
                        public @Override void onSensorChanged(SensorEvent evt)
                            { updateSensor(evt.sensor.getType(), evt.values, evt.timestamp); }
                        public @Override void onAccuracyChanged(Sensor sensor, int accuracy)
                            { updateAccuracy(sensor.getType(), accuracy); }
                    };
                }

                if (mMagnetometer != null)
                {
                    mMagnetListener = new SensorEventListener() {
                        public @Override void onSensorChanged(SensorEvent evt)
                            { updateSensor(evt.sensor.getType(), evt.values, evt.timestamp); }
                        public @Override void onAccuracyChanged(Sensor sensor, int accuracy)
                            { updateAccuracy(sensor.getType(), accuracy); }
                    };
                }

                if (mGyroscope != null)
                {
                    mGyroListener = new SensorEventListener() {
                        public @Override void onSensorChanged(SensorEvent evt)
                            { updateSensor(evt.sensor.getType(), evt.values, evt.timestamp); }
                        public @Override void onAccuracyChanged(Sensor sensor, int accuracy)
                            { updateAccuracy(sensor.getType(), accuracy); }
                    };
                }

                // Listeners are registered whatever the enabled flag says; updateSensor does the
                // filtering.
                if (mAccelerometer != null)
                    mSensorManager.registerListener(mAccelListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);

                if (mMagnetometer != null)
                    mSensorManager.registerListener(mMagnetListener, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

                if (mGyroscope != null)
                    mSensorManager.registerListener(mGyroListener, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
            }

            // Initialize GPS
            mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager != null)
            {
                try
                {
                    // The callbacks are empty; the request only keeps GPS updates running, and
                    // fixes are read by polling in updateLocation.
                    mLocationListener = new LocationListener() {
                        public @Override void onLocationChanged(android.location.Location loc) { }
                        public @Override void onProviderDisabled(String provider) { }
                        public @Override void onProviderEnabled(String provider) { }
                        public @Override void onStatusChanged(String provider, int status, Bundle extras) { }
                    };
                    // Applies a setGpsEnabled(true) call made before this point, since that call
                    // returned early without a manager.
                    if (mLocationEnabled)
                        mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 1000L, 0.0f, mLocationListener);
                }
                catch (Throwable t)
                {
                    Logger.d(TAG, 1, Log.getStackTraceString(t));
                    mLocationManager  = null;
                    mLocationListener = null;
                }
            }
        }

        boolean stopFlag = false;
        while (true)
        {
            // Taken before locking so every entry in this pass is judged against one time.
            long timeNow = ObtebexSDK.currentTimeMillis();
            synchronized (this)
            {
                if (mStopFlag) break;

                // Drop old values from storage
                int pos = 0;
                for (pos = 0; pos < mSensorResults.size(); ++pos)
                {
                    SensorResult res = mSensorResults.get(pos);
                    // Entries are appended with ObtebexSDK.currentTimeMillis(), so the list is in
                    // time order, and the scan can stop at the first entry younger than
                    // STORAGE_TIMEOUT. For example, at timeNow=10000 an entry at 7000 is dropped
                    // and one at 7001 is kept.
                    if (timeNow >= res.time + STORAGE_TIMEOUT)
                        continue;
                    break;
                }
                // Removes the whole expired prefix in one call; pos is 0 when the oldest entry is
                // still fresh.
                if (pos > 0)
                    mSensorResults.subList(0, pos).clear();
            }

            if (stopFlag) break;

            // Update GPS information
            if (mLocationEnabled && mLocationManager != null) updateLocation();

            // Sleep
            try { Thread.sleep(mTimeout); } catch (Throwable e) { }
        }

        // Runs after terminate() breaks the loop; teardown is under the lock so it does not race
        // with setGpsEnabled.
        synchronized (this)
        {
            // Shutting down GPS and sensors
            if (mLocationManager != null && mLocationEnabled)
                mLocationManager.removeUpdates(mLocationListener);

            // Listeners are registered regardless of the enabled flag
            if (mSensorManager != null)
            {
                // Each listener is unregistered separately, with errors swallowed, so one failure
                // does not stop the rest.
                if (mAccelerometer != null)
                { try { mSensorManager.unregisterListener(mAccelListener); } catch (Throwable t) { } }
                if (mMagnetometer != null)
                { try { mSensorManager.unregisterListener(mMagnetListener); } catch (Throwable t) { } }
                if (mGyroscope != null)
                { try { mSensorManager.unregisterListener(mGyroListener); } catch (Throwable t) { } }
            }
        }

        Looper.myLooper().quit(); // terminate loop

        Logger.d(TAG, 2, "Stopped");
    }
}
