/*
 * Collects device sensor readings on a dedicated thread and keeps only the last STORAGE_TIMEOUT
 * milliseconds of them. The constructor starts the thread, and run() registers one listener for
 * the first sensor of each supported type. Listener callbacks append SensorResult entries to a
 * shared list under this object's monitor, and the run loop trims expired entries under the same
 * lock. Getters return copies taken under that lock. setSensorsEnabled controls both whether
 * readings are recorded and how often the loop wakes. When ObtebexSDK.sleep returns false the loop
 * ends, and the listener is unregistered.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Thread that registers the device sensors and keeps their recent readings
public class SensorThread extends Thread
{
    public static final String TAG = "OBTEBEX_SDK.SensorThread";
    
    /**
     * Entries are kept while currentTimeMillis is below their time plus 3000 ms.
     */
    public static final int STORAGE_TIMEOUT       = 3000;  // milliseconds
    /**
     * The loop polls every 100 ms while recording is enabled and every 1000 ms otherwise.
     */
    public static final int SLEEP_TIMEOUT_ACTIVE   = 100;  // milliseconds
    public static final int SLEEP_TIMEOUT_PASSIVE  = 1000; // milliseconds

    private Context mContext = null;
    private boolean mHasAccel   = false;
    private boolean mHasMagnet  = false;
    private boolean mHasGyro    = false;
    private boolean mHasBaro    = false;
    private boolean mHasOrient  = false;
    /**
     * Latest raw values per sensor; the barometer has only one value, and each copy of a reading
     * reports it in all three slots.
     */
    private float[] mAcValues   = new float[3];
    private float[] mMgValues   = new float[3];
    private float[] mGyValues   = new float[3];
    private float[] mOrValues   = new float[3];
    private float[] mBarValues  = new float[1];
    private int     mAcAccuracy   = 0;
    private int     mMgAccuracy   = 0;
    private int     mGyAccuracy   = 0;
    private int     mBarAccuracy  = 0;
    private int     mOrAccuracy   = 0;
    /**
     * A 3x3 rotation matrix reused as scratch space by both orientation paths.
     */
    private float[] mRotationMatrix = new float[9];
    private SensorManager mSensorManager = null;
    /**
     * Guarded by this object's monitor and appended in arrival order, each entry stamped with the
     * clock the trimming loop reads, so the oldest entries sit at the front.
     */
    private List<SensorResult> mSensorResults = new ArrayList<>();
    private boolean mSensorsEnabled = false;
    
    /**
     * mContext is assigned before start(), so run() sees it when it reads the system sensor
     * service.
     */
    public SensorThread(Context context)
    {
        mContext = context;
        super.start();
    }
    
    public void setSensorsEnabled(boolean enabled)
    {
        Logger.d(TAG, 2, "Sensors enabled: " + enabled);
        mSensorsEnabled = enabled;
    }
    
    /**
     * Returns copies of stored entries whose time is at or after the given time, so callers cannot
     * alter the shared list; e.g. time 0 returns everything still within the 3-second window.
     */
    public List<SensorResult> getSensorResults(long time)
    {
        List<SensorResult> L = new ArrayList<>();
        
        synchronized(this)
        {
            for(int i = 0; i < mSensorResults.size(); i++)
            {
                try
                {
                    SensorResult result = mSensorResults.get(i);
                    if (result.time >= time)
                        L.add(new SensorResult(result));
                }
                catch(Throwable e) {}
            }
        }

        // Sorting happens outside the lock on the private copy, ordering entries by time and then
        // SDK type.
        Collections.sort(L);
        return L;
    }

    public int getSensorResultsNumber()
    {
        synchronized(this)
        {
            return mSensorResults.size();
        }
    }

    /**
     * Returns null until run() has registered an accelerometer; otherwise x, y, z plus the last
     * reported accuracy as a fourth float, all zeros before the first reading.
     */
    public float[] getAccelVector()
    {
        synchronized(this)
        {
            if (!mHasAccel) return null;
            return new float[] { mAcValues[0], mAcValues[1], mAcValues[2], (float)mAcAccuracy };
        }        
    }
    
    public float[] getMagnetVector()
    {
        synchronized(this)
        {
            if (!mHasMagnet) return null;
            return new float[] { mMgValues[0], mMgValues[1], mMgValues[2], (float)mMgAccuracy };
        }        
    }
    
    public float[] getGyroVector()
    {
        synchronized(this)
        {
            if (!mHasGyro) return null;
            return new float[] { mGyValues[0], mGyValues[1], mGyValues[2], (float)mGyAccuracy };
        }        
    }
    
    public float[] getBaroVector()
    {
        synchronized(this)
        {
            if (!mHasBaro) return null;
            // The single pressure value fills all three value slots; the fourth slot holds its
            // accuracy.
            return new float[] { mBarValues[0], mBarValues[0], mBarValues[0], (float)mBarAccuracy };
        }        
    }
    
    public float[] getOrientVector()
    {
        synchronized(this)
        {
            if (!mHasOrient) return null;
            return new float[] { mOrValues[0], mOrValues[1], mOrValues[2], (float)mOrAccuracy };
        }        
    }
    
    /**
     * Readings are stamped with ObtebexSDK.currentTimeMillis(), the clock the cleanup loop
     * compares against, rather than the event timestamp.
     */
    private void updateSensor(int sensorType, float[] values, long timestamp)
    {
        // While recording is disabled, events are dropped entirely, so the latest-value arrays
        // also stop updating.
        if (!mSensorsEnabled) return;
        long timeNow = ObtebexSDK.currentTimeMillis();

        try
        {
            synchronized(this)
            {
                switch(sensorType)
                {
                case Sensor.TYPE_ACCELEROMETER:
                    Logger.d(TAG, 3, "Update ACCELEROMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mAcValues[0] = values[0];
                    mAcValues[1] = values[1];
                    mAcValues[2] = values[2];
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_ACCELEROMETER, timeNow, mAcValues[0], mAcValues[1], mAcValues[2], mAcAccuracy));
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    Logger.d(TAG, 3, "Update MAGNETOMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mMgValues[0] = values[0];
                    mMgValues[1] = values[1];
                    mMgValues[2] = values[2];
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_MAGNETOMETER, timeNow, mMgValues[0], mMgValues[1], mMgValues[2], mMgAccuracy));
                    // A fallback orientation derived from the latest accelerometer and
                    // magnetometer values, computed on each magnetometer event and only when no
                    // rotation-vector sensor was registered.
                    if (!mHasOrient && mHasAccel && mHasMagnet) {
                        if (SensorManager.getRotationMatrix(mRotationMatrix, null, mAcValues, mMgValues)) {
                            // getOrientation writes azimuth, pitch and roll in radians; if
                            // getRotationMatrix returns false, the previous mOrValues are recorded
                            // again.
                            SensorManager.getOrientation(mRotationMatrix, mOrValues);
                        }
                        Logger.d(TAG, 3, "Update ACC-MAG-ORIENTATION: " + mOrValues[0] + ", " + mOrValues[1] + ", " + mOrValues[2]);
                        // mOrAccuracy is only set by rotation-vector accuracy callbacks, so on
                        // this path it stays at its initial 0.
                        mSensorResults.add(new SensorResult(SensorResult.TYPE_ORIENTATION, timeNow, mOrValues[0], mOrValues[1], mOrValues[2], mOrAccuracy));
                    }
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    Logger.d(TAG, 3, "Update GYROSCOPE: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mGyValues[0] = values[0];
                    mGyValues[1] = values[1];
                    mGyValues[2] = values[2];
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_GYROSCOPE, timeNow, mGyValues[0], mGyValues[1], mGyValues[2], mGyAccuracy));
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    // The rotation-vector event is converted to a matrix and then to azimuth,
                    // pitch and roll, overwriting the same mOrValues array the fallback path uses.
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, values);
                    SensorManager.getOrientation(mRotationMatrix, mOrValues);
                    Logger.d(TAG, 3, "Update ORIENTATION: " + mOrValues[0] + ", " + mOrValues[1] + ", " + mOrValues[2]);
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_ORIENTATION, timeNow, mOrValues[0], mOrValues[1], mOrValues[2], mOrAccuracy));
                    break;
                case Sensor.TYPE_PRESSURE:
                    Logger.d(TAG, 3, "Update BAROMETER: " + values[0]);
                    mBarValues[0] = values[0];
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_BAROMETER, timeNow, mBarValues[0], mBarValues[0], mBarValues[0], mBarAccuracy));
                    break;
                }
            }
        }
        catch(Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
    }
    
    /**
     * Runs without the lock and regardless of mSensorsEnabled; a new accuracy only affects
     * readings recorded afterwards.
     */
    private void updateAccuracy(int sensorType, int accuracy)
    {
        switch(sensorType)
        {
        case Sensor.TYPE_ACCELEROMETER:
            mAcAccuracy = accuracy;
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            mMgAccuracy = accuracy;
            break;
        case Sensor.TYPE_GYROSCOPE:
            mGyAccuracy = accuracy;
            break;
        case Sensor.TYPE_ROTATION_VECTOR:
            mOrAccuracy = accuracy;
            break;
        case Sensor.TYPE_PRESSURE:
            mBarAccuracy = accuracy;
            break;
        }
    }

    public boolean hasAccelerometer() { return mHasAccel; }
    public boolean hasMagnetometer()  { return mHasMagnet; }
    public boolean hasGyroscope()     { return mHasGyro; }
    public boolean hasBarometer()     { return mHasBaro; }
    public boolean hasOrientation()   { return mHasOrient; }

    /**
     * Callbacks may arrive on a thread other than this one, which is why updateSensor takes the
     * object's lock before touching shared state.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent se)
            {
                updateSensor(se.sensor.getType(), se.values, se.timestamp);
            }
            
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
                updateAccuracy(sensor.getType(), accuracy);
            }
        };
    
    @Override
    public void run()
    {
        // Gives this thread a Looper so Looper.myLooper() at the end of run() is non-null when
        // quit() is called.
        Looper.prepare();
        
        // Registering all available sensors
        try
        {
            mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
            {
                // Only the first sensor of each handled type is registered; the has-flags skip
                // later sensors of that type and also make the getters return non-null.
                for(Sensor sensor: mSensorManager.getSensorList(Sensor.TYPE_ALL))
                {
                    switch(sensor.getType())
                    {
                    case Sensor.TYPE_ACCELEROMETER:
                        if (!mHasAccel)
                        {
                            Logger.d(TAG, 2, "Registering ACCELEROMETER (" + sensor.getName() + ")");
                            mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                            mHasAccel = true;
                        }
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        if (!mHasMagnet)
                        {
                            Logger.d(TAG, 2, "Registering MAGNETOMETER (" + sensor.getName() + ")");
                            mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                            mHasMagnet = true;
                        }
                        break;
                    case Sensor.TYPE_GYROSCOPE:
                        if (!mHasGyro)
                        {
                            Logger.d(TAG, 2, "Registering GYROSCOPE (" + sensor.getName() + ")");
                            mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                            mHasGyro = true;
                        }
                        break;
                    case Sensor.TYPE_PRESSURE:
                        if (!mHasBaro)
                        {
                            Logger.d(TAG, 2, "Registering BAROMETER (" + sensor.getName() + ")");
                            mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                            mHasBaro = true;
                        }
                        break;
                    case  Sensor.TYPE_ROTATION_VECTOR:
                        if (!mHasOrient) {
                            Logger.d(TAG, 2, "Registering ORIENTATION (" + sensor.getName() + ")");
                            mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                            mHasOrient = true;
                        }
                        break;
                    }
                }
            }
        }
        catch(Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }

        // Processing loop: drops readings older than STORAGE_TIMEOUT
        while(ObtebexSDK.sleep(mSensorsEnabled? SLEEP_TIMEOUT_ACTIVE:SLEEP_TIMEOUT_PASSIVE))
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            synchronized(this)
            {
                // Finds the first entry that is still fresh; e.g. at timeNow 10000 with entries at
                // 6500 and 7100, 6500+3000 is not above 10000 so it expires, while 7100+3000 is,
                // so pos stops at 1.
                int pos=0;
                for(pos = 0; pos < mSensorResults.size(); pos++)
                {
                    SensorResult result = mSensorResults.get(pos);
                    if (timeNow < result.time + STORAGE_TIMEOUT)
                        break;
                }
                
                // Removes the expired prefix in one operation instead of deleting entries one by
                // one.
                if (pos > 0)
                    mSensorResults.subList(0, pos).clear();
            }
        }
        
        try
        {
            // Reached only after ObtebexSDK.sleep returns false and the loop ends.
            if (mSensorManager != null)
                mSensorManager.unregisterListener(mSensorListener);
        }
        catch(Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
        
        // Runs after unregistering, once ObtebexSDK.sleep has ended the loop.
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
};
