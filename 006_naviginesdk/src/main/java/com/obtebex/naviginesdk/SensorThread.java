/*
 * Collects readings from the device's accelerometer, magnetometer, gyroscope, barometer and
 * rotation-vector sensors on a dedicated thread and keeps a rolling log of about three seconds of
 * them. The constructor starts the thread. run registers one listener for the first sensor of each
 * of these types, then loops pruning old log entries until interrupted, and finally unregisters.
 * Each sensor callback goes through updateSensor, which acts only while setSensorsEnabled(true) is
 * in effect: it copies the values into per-sensor arrays and appends a timestamped SensorResult.
 * Readers hold this object's monitor while copying either the latest vector or the log entries
 * newer than a given time.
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

public class SensorThread extends Thread
{
    public static final String TAG               = "OBTEBEX_SDK.SensorThread";
    /**
     * Sleep intervals of the pruning loop, in milliseconds: 100 while sensors are enabled, 1000
     * otherwise. STORAGE_TIMEOUT is how long a log entry is kept.
     */
    public static final int SLEEP_TIMEOUT_ACTIVE  = 100;
    public static final int SLEEP_TIMEOUT_PASSIVE = 1000;
    public static final int STORAGE_TIMEOUT = 3000;
    
    private Context mContext = null;
    
    /**
     * Set by run when a sensor of that type is registered. Callers reading them right after
     * construction may still see false until run has got that far.
     */
    private boolean mHasAccel   = false;
    private boolean mHasMagnet  = false;
    private boolean mHasGyro    = false;
    private boolean mHasBaro    = false;
    private boolean mHasOrient  = false;
    
    /**
     * Latest raw values per sensor, overwritten under the monitor on each event. The barometer
     * keeps only its first value.
     */
    private float[] mAcValues   = new float[]{0.0f, 0.0f, 0.0f};
    private float[] mMgValues   = new float[]{0.0f, 0.0f, 0.0f};
    private float[] mGyValues   = new float[]{0.0f, 0.0f, 0.0f};
    private float[] mOrValues   = new float[]{0.0f, 0.0f, 0.0f};
    private float[] mBarValues  = new float[]{0.0f};
    
    /**
     * Last accuracy from onAccuracyChanged, copied into each new SensorResult. mOrAccuracy changes
     * only for the rotation-vector sensor, so orientation derived from accelerometer and
     * magnetometer keeps whatever value it last had.
     */
    private int mAcAccuracy  = 0;
    private int mMgAccuracy  = 0;
    private int mGyAccuracy  = 0;
    private int mBarAccuracy = 0;
    private int mOrAccuracy  = 0;
    
    /**
     * 3x3 scratch matrix shared by both orientation paths; it is only touched inside the
     * synchronized block of updateSensor.
     */
    private float[] mRotationMatrix = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    
    private SensorManager mSensorManager = null;

    /**
     * Log in arrival order, guarded by this. Entries are stamped with
     * ObtebexSDK.currentTimeMillis() when they arrive, so times do not decrease, which lets run
     * prune from the front.
     */
    private List<SensorResult> mSensorResults = new ArrayList<SensorResult>();

    private boolean mSensorsEnabled = false;
    
    public SensorThread(Context context)
    {
        setName("SensorThread");
        mContext = context;
        // Starting here means run begins as soon as the object exists; calling start() again would
        // throw IllegalThreadStateException.
        super.start();
    }
    
    /**
     * While false, sensor events are dropped entirely: neither the latest values nor the log are
     * updated, and the pruning loop sleeps 1000 ms instead of 100.
     */
    public void setSensorsEnabled(boolean status) 
    {
        Logger.d(TAG, 2, "Sensors enabled: " + status);
        mSensorsEnabled = status;
    }

    /**
     * Returns copies of every logged entry whose time is at or after the given time, so the caller
     * can use them without holding the lock. The copies are then sorted by SensorResult's own
     * ordering. Passing 0 returns the whole retained log, and an empty log gives an empty list.
     */
    public List<SensorResult> getSensorResults(long time)
    {
        List<SensorResult> sensorResults = new ArrayList<SensorResult>();
        synchronized (this)
        {
            for(int i = 0; i < mSensorResults.size(); i++) {
                try {
                    SensorResult sensorResult = mSensorResults.get(i);
                    if (sensorResult.time >= time) {
                        sensorResults.add(new SensorResult(sensorResult));
                    }
                } catch (Throwable e) {
                }
            }
        }

        Collections.sort(sensorResults);

        return sensorResults;
    }

    public int getSensorResultsNumber()
    {
        synchronized (this)
        {
            return mSensorResults.size();
        }
    }

    /**
     * Each vector getter returns a new four-element array, x, y and z followed by the accuracy as
     * a float, or null when no sensor of that type was registered.
     */
    public float[] getAccelVector()
    {
        synchronized (this)
        {
            if(!mHasAccel) return null;
            float[] r = new float[4];
            r[0] = mAcValues[0];
            r[1] = mAcValues[1];
            r[2] = mAcValues[2];
            r[3] = mAcAccuracy;
            return r;
        }
    }
    
    public float[] getMagnetVector()
    {
        synchronized (this)
        {
            if(!mHasMagnet) return null;
            float[] r = new float[4];
            r[0] = mMgValues[0];
            r[1] = mMgValues[1];
            r[2] = mMgValues[2];
            r[3] = mMgAccuracy;
            return r;
        }
    }
    
    public float[] getGyroVector()
    {
        synchronized (this)
        {
            if(!mHasGyro) return null;
            float[] r = new float[4];
            r[0] = mGyValues[0];
            r[1] = mGyValues[1];
            r[2] = mGyValues[2];
            r[3] = mGyAccuracy;
            return r;
        }
    }
    
    /**
     * Pressure is a single value, so it fills all three slots; for example a reading of 1013.2
     * gives {1013.2, 1013.2, 1013.2, accuracy}.
     */
    public float[] getBaroVector()
    {
        synchronized (this)
        {
            if(!mHasBaro) return null;
            float[] r = new float[4];
            r[0] = mBarValues[0];
            r[1] = mBarValues[0];
            r[2] = mBarValues[0];
            r[3] = mBarAccuracy;
            return r;
        }
    }
    
    public float[] getOrientVector()
    {
        synchronized (this)
        {
            if(!mHasOrient) return null;
            float[] r = new float[4];
            r[0] = mOrValues[0];
            r[1] = mOrValues[1];
            r[2] = mOrValues[2];
            r[3] = mOrAccuracy;
            return r;
        }
    }
    
    /**
     * Entry point for every sensor event. The value arrays are replaced and the log is appended in
     * one synchronized step, so readers never see a half-written vector. Log codes are 101
     * accelerometer, 102 magnetometer, 103 gyroscope, 104 barometer and 105 orientation. Any
     * exception is logged and the event is dropped.
     */
    private void updateSensor(int type, float[] values, long time) 
    {
        if (!mSensorsEnabled) return;

        long currentTime = ObtebexSDK.currentTimeMillis();
        
        try
        {
            synchronized (this)
            {
                switch(type)
                {
                case Sensor.TYPE_ACCELEROMETER:
                    Logger.d(TAG, 3, "Update ACCELEROMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mAcValues[0] = values[0];
                    mAcValues[1] = values[1];
                    mAcValues[2] = values[2];

                    mSensorResults.add(new SensorResult(101, currentTime, mAcValues[0], mAcValues[1], mAcValues[2], mAcAccuracy));
                    break;
                    
                case Sensor.TYPE_MAGNETIC_FIELD:
                    Logger.d(TAG, 3, "Update MAGNETOMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mMgValues[0] = values[0];
                    mMgValues[1] = values[1];
                    mMgValues[2] = values[2];

                    mSensorResults.add(new SensorResult(102, currentTime, mMgValues[0], mMgValues[1], mMgValues[2], mMgAccuracy));
                    // Fallback when no rotation-vector sensor exists: on each magnetometer event,
                    // orientation is recomputed from the latest accelerometer and magnetometer
                    // values. If getRotationMatrix returns false, the previous mOrValues are
                    // logged again unchanged.
                    if(!mHasOrient && mHasAccel && mHasMagnet) {
                        if (SensorManager.getRotationMatrix(mRotationMatrix, null, mAcValues, mMgValues)) {
                            SensorManager.getOrientation(mRotationMatrix, mOrValues);
                        }
                        Logger.d(TAG, 3, "Update ACC-MAG-ORIENTATION: " + mOrValues[0] + ", " + mOrValues[1] + ", " + mOrValues[2]);

                        mSensorResults.add(new SensorResult(105, currentTime, mOrValues[0], mOrValues[1], mOrValues[2], mOrAccuracy));
                    }
                    break;
                    
                case Sensor.TYPE_GYROSCOPE:
                    Logger.d(TAG, 3, "Update GYROSCOPE: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mGyValues[0] = values[0];
                    mGyValues[1] = values[1];
                    mGyValues[2] = values[2];

                    mSensorResults.add(new SensorResult(103, currentTime, mGyValues[0], mGyValues[1], mGyValues[2], mGyAccuracy));
                    break;
                    
                case Sensor.TYPE_PRESSURE:
                    Logger.d(TAG, 3, "Update BAROMETER: " + values[0]);
                    mBarValues[0] = values[0];
                    mSensorResults.add(new SensorResult(104, currentTime, mBarValues[0], mBarValues[0], mBarValues[0], mBarAccuracy));
                    break;
                    
                // getOrientation writes azimuth, pitch and roll in radians into mOrValues, so both
                // orientation paths log the same kind of values under code 105.
                case Sensor.TYPE_ROTATION_VECTOR:
                    // Converting orientation from quaternion to euler angles:
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, values);
                    SensorManager.getOrientation(mRotationMatrix, mOrValues);
                    Logger.d(TAG, 3, "Update ORIENTATION: " + mOrValues[0] + ", " + mOrValues[1] + ", " + mOrValues[2]);
                    mSensorResults.add(new SensorResult(105, currentTime, mOrValues[0], mOrValues[1], mOrValues[2], mOrAccuracy));
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }
    
    /**
     * Stores the accuracy for later events only; the accuracy of results already logged is not
     * changed.
     */
    private void updateAccuracy(int type, int accuracy)
    {
        switch(type)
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
        case Sensor.TYPE_PRESSURE:
            mBarAccuracy = accuracy;
            break;
        case Sensor.TYPE_ROTATION_VECTOR:
            mOrAccuracy = accuracy;
            break;
        }
    }
    
    public boolean hasAccelerometer()
    {
        return mHasAccel;
    }
    
    public boolean hasMagnetometer()
    {
        return mHasMagnet;
    }
    
    public boolean hasGyroscope()
    {
        return mHasGyro;
    }
    
    public boolean hasBarometer()
    {
        return mHasBaro;
    }
    
    public boolean hasOrientation()
    {
        return mHasOrient;
    }
    
    /**
     * Shared by every registered sensor, so one unregisterListener call at shutdown detaches them
     * all.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            updateSensor(event.sensor.getType(), event.values, event.timestamp);
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            updateAccuracy(sensor.getType(), accuracy);
        }
    };
    
    @Override
    public void run()
    {
        // Gives this thread a Looper so that run can call quit on it at shutdown.
        Looper.prepare();

        try
        {
            mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            if(mSensorManager != null)
            {
                List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
                // Only the first sensor listed for each type is registered, at SENSOR_DELAY_GAME;
                // the has-flags keep later duplicates of that type from registering too.
                for (Sensor sensor:sensors) switch (sensor.getType())
                {
                case Sensor.TYPE_ACCELEROMETER:
                    if(!mHasAccel) {
                        Logger.d(TAG, 2, "Registering ACCELEROMETER (" + sensor.getName() + ")");
                        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                        mHasAccel = true;
                    } break;
                    
                case Sensor.TYPE_MAGNETIC_FIELD:
                    if(!mHasMagnet) {
                        Logger.d(TAG, 2, "Registering MAGNETOMETER (" + sensor.getName() + ")");
                        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                        mHasMagnet = true;
                    } break;
                    
                case Sensor.TYPE_GYROSCOPE:
                    if(!mHasGyro) {
                        Logger.d(TAG, 2, "Registering GYROSCOPE (" + sensor.getName() + ")");
                        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                        mHasGyro = true;
                    } break;
                    
                case Sensor.TYPE_PRESSURE:
                    if(!mHasBaro) {
                        Logger.d(TAG, 2, "Registering BAROMETER (" + sensor.getName() + ")");
                        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                        mHasBaro = true;
                    } break;

                case Sensor.TYPE_ROTATION_VECTOR:
                    if(!mHasOrient) {
                        Logger.d(TAG, 2, "Registering ORIENTATION (" + sensor.getName() + ")");
                        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                        mHasOrient = true;
                    } break;
                }
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }

        // Pruning loop. For example, at now = 10000 with entries at 6500 and 7200, the first has
        // 6500 + 3000 = 9500, which is not greater than now, so it is dropped; the second has
        // 10200, which is greater, so the scan stops there and only the first entry is cleared.
        while (!interrupted())
        {
            long currentTime = ObtebexSDK.currentTimeMillis();

            synchronized (this) 
            {
                int pos = 0;
                for(pos = 0; pos < mSensorResults.size(); pos++) {
                    SensorResult res = mSensorResults.get(pos);
                    if (currentTime < res.time + STORAGE_TIMEOUT) break;
                }

                // Clearing the subList view removes the whole stale prefix in one operation.
                if(pos > 0) mSensorResults.subList(0, pos).clear();
            }

            try
            {
                Thread.sleep(mSensorsEnabled ? SLEEP_TIMEOUT_ACTIVE : SLEEP_TIMEOUT_PASSIVE);
            }
            catch (InterruptedException e)
            {
                // sleep clears the interrupt flag when it throws, so re-interrupting lets the
                // interrupted() check at the top of the loop see the request and exit.
                interrupt();
                Logger.d(TAG, 2, "SensorThread: INTERRUPTED");
            }
        }
        
        try
        {
            // Stops all callbacks before the thread ends; a failure here is only logged, so the
            // Looper is still quit.
            if(mSensorManager != null) mSensorManager.unregisterListener(mSensorListener);
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
        
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
}
