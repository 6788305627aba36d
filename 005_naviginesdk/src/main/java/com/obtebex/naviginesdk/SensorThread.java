/*
 * Registers listeners for the first accelerometer, magnetometer, gyroscope and pressure sensor on
 * a dedicated thread. While sensors are enabled, it records each reading as a SensorResult and
 * keeps the latest vector for each type. The constructor starts the thread. run() registers the
 * listeners, then prunes readings older than STORAGE_TIMEOUT every mTimeout ms until terminate()
 * sets the stop flag, and finally unregisters the listeners. Listener callbacks, getters, setup
 * and pruning all synchronize on this object, which guards the result list, the latest vectors and
 * the accuracies.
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

/**
 * SensorThread class collects accelerometer, magnetometer, gyroscope
 * and barometer measurements in a separate thread and keeps
 * the recent ones for a limited time.
 */
public class SensorThread extends Thread
{
    public static final String  TAG                    = "OBTEBEX_SDK.SensorThread";

    /**
     * Readings stay in the list for 3000 ms after their time. The sleep constants set the loop
     * period: 100 ms when sensors are enabled and 1000 ms otherwise. That period also bounds how
     * long terminate() takes to end the loop.
     */
    public static final int     STORAGE_TIMEOUT        = 3000;
    public static final int     SLEEP_TIMEOUT_ACTIVE   = 100;
    public static final int     SLEEP_TIMEOUT_PASSIVE  = 1000;
    
    private Context         mContext        = null;
    private boolean         mStopFlag       = false;
    private int             mTimeout        = SLEEP_TIMEOUT_PASSIVE;
    
    /**
     * Each flag becomes true on the first recorded reading of its type and is never reset. The
     * matching getter returns null until then.
     */
    private boolean         mHasAccel       = false;
    private boolean         mHasMagnet      = false;
    private boolean         mHasGyro        = false;
    private boolean         mHasBaro        = false;

    private float[]         mAcValues       = new float[3];
    private float[]         mMgValues       = new float[3];
    private float[]         mGyValues       = new float[3];
    private float[]         mOrValues       = new float[3];
    private float[]         mBarValues      = new float[1];
    
    /**
     * Each accuracy stays at UNRELIABLE until onAccuracyChanged reports a value for that sensor
     * type. The current value is copied into every stored result.
     */
    private int             mAcAccuracy     = SensorManager.SENSOR_STATUS_UNRELIABLE;
    private int             mMgAccuracy     = SensorManager.SENSOR_STATUS_UNRELIABLE;
    private int             mGyAccuracy     = SensorManager.SENSOR_STATUS_UNRELIABLE;
    private int             mBarAccuracy    = SensorManager.SENSOR_STATUS_UNRELIABLE;
    
    private SensorManager   mSensorManager  = null;
    
    /**
     * Readings are appended in arrival order, so the prune step treats the front of the list as
     * the oldest.
     */
    private List<SensorResult> mSensorResults = new ArrayList<SensorResult>();
    
    private SensorEventListener mAccelListener   = null;
    private SensorEventListener mMagnetListener  = null;
    private SensorEventListener mGyroListener    = null;
    private SensorEventListener mBaroListener    = null;
    
    private Sensor mAccelerometer  = null;
    private Sensor mMagnetometer   = null;
    private Sensor mGyroscope      = null;
    private Sensor mBarometer      = null;
    
    /**
     * Gates recording: readings that arrive while this is false are dropped.
     */
    private boolean mSensorsEnabled = false;
    
    /// Constructor launches thread
    public SensorThread(Context context)
    {
        mContext = context;
        // Thread.setDefaultUncaughtExceptionHandler is static, so this handler applies to every
        // thread in the process, not only this one.
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        // The thread is started only after mContext is assigned, because run() reads it.
        super.start();
    }
    
    /// Stop the sensor thread
    public synchronized void terminate()
    {
        // The loop checks the flag once per iteration, so the thread stops after at most one more
        // sleep of mTimeout ms, and then unregisters its listeners.
        mStopFlag = true;
    }
    
    /// Set flag indicating whether we need to process sensor data
    public synchronized void setSensorsEnabled(boolean flag)
    {
        Logger.d(TAG, 2, "Sensors enabled: " + flag);
        mSensorsEnabled = flag;
        // The new period takes effect after the sleep that is currently in progress.
        mTimeout = flag? SLEEP_TIMEOUT_ACTIVE : SLEEP_TIMEOUT_PASSIVE; 
    }
    
    /// Obtain vector of sensor results (since provided _time)
    public synchronized List<SensorResult> getSensorResults(long _time)
    {
        List<SensorResult> res = new ArrayList<SensorResult>();
        for (int i = 0; i < mSensorResults.size(); i++)
        {
            try {
                SensorResult p = mSensorResults.get(i);
                // The threshold is inclusive. Matching entries are copied, so callers never share
                // objects with the internal list. The sort uses compareTo, ordering by time and
                // then by type.
                if (p.time >= _time)
                    res.add(new SensorResult(p));
            }
            catch (Throwable e) {}
        }
        Collections.sort(res);
        return res;
    }
    
    /// Get number of stored sensor results
    public synchronized int getSensorResultsNumber()
    {
        return mSensorResults.size();
    }
    
    /// Get current accelerometer vector (& accuracy)
    public synchronized float[] getAccelVector()
    {
        if (!mHasAccel)
            return null;
        
        // Layout is three axis values followed by the accuracy, converted to float.
        float[] values = new float[4];
        values[0] = mAcValues[0];
        values[1] = mAcValues[1];
        values[2] = mAcValues[2];
        values[3] = mAcAccuracy;
        return values;
    }
    
    /// Get current magnetometer vector (& accuracy)
    public synchronized float[] getMagnetVector()
    {
        if (!mHasMagnet)
            return null;
        
        float[] values = new float[4];
        values[0] = mMgValues[0];
        values[1] = mMgValues[1];
        values[2] = mMgValues[2];
        values[3] = mMgAccuracy;
        return values;
    }
    
    /// Get current gyroscope vector (& accuracy)
    public synchronized float[] getGyroVector()
    {
        if (!mHasGyro)
            return null;
        
        float[] values = new float[4];
        values[0] = mGyValues[0];
        values[1] = mGyValues[1];
        values[2] = mGyValues[2];
        values[3] = mGyAccuracy;
        return values;
    }
    
    /// Get current barometer vector (& accuracy)
    public synchronized float[] getBaroVector()
    {
        if (!mHasBaro)
            return null;
        
        // The single pressure value fills the first three slots, matching the layout of stored
        // TYPE_BAROMETER results.
        float[] values = new float[4];
        values[0] = mBarValues[0];
        values[1] = mBarValues[0];
        values[2] = mBarValues[0];
        values[3] = mBarAccuracy;
        return values;
    }
    
    /// Store new sensor values
    private synchronized void updateSensor(int type, float[] values, long timeNano)
    {
        try {
            // When disabled, neither the latest vector nor the result list is updated, so getters
            // keep returning the last values recorded while enabled.
            if (!mSensorsEnabled)
                return;
            
            // The stored time comes from the ObtebexSDK millisecond clock, not from the event's
            // timestamp, so it is on the same scale as the getSensorResults threshold and the
            // prune step.
            long timeNow = ObtebexSDK.currentTimeMillis();
            
            switch (type)
            {
                case Sensor.TYPE_ACCELEROMETER:
                    Logger.d(TAG, 3, "Update ACCELEROMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mHasAccel = true;
                    mAcValues[0] = values[0]; // In m/s2
                    mAcValues[1] = values[1]; // In m/s2
                    mAcValues[2] = values[2]; // In m/s2
                    // The Android sensor type is mapped to the SensorResult code, and the fourth
                    // value is the most recent accuracy from updateAccuracy.
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_ACCELEROMETER, timeNow, mAcValues[0], mAcValues[1], mAcValues[2], mAcAccuracy));
                    break;
                
                case Sensor.TYPE_MAGNETIC_FIELD:
                    Logger.d(TAG, 3, "Update MAGNETOMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mHasMagnet = true;
                    mMgValues[0] = values[0]; // In uT
                    mMgValues[1] = values[1]; // In uT
                    mMgValues[2] = values[2]; // In uT
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_MAGNETOMETER, timeNow, mMgValues[0], mMgValues[1], mMgValues[2], mMgAccuracy));
                    break;
                
                case Sensor.TYPE_GYROSCOPE:
                    Logger.d(TAG, 3, "Update GYROSCOPE: " + values[0] + ", " + values[1] + ", " + values[2]);
                    mHasGyro = true;
                    mGyValues[0] = values[0]; // In rad/s
                    mGyValues[1] = values[1]; // In rad/s
                    mGyValues[2] = values[2]; // In rad/s
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_GYROSCOPE, timeNow, mGyValues[0], mGyValues[1], mGyValues[2], mGyAccuracy));
                    break;
                
                case Sensor.TYPE_PRESSURE:
                    Logger.d(TAG, 3, "Update BAROMETER: " + values[0]);
                    mHasBaro = true;
                    mBarValues[0] = values[0]; // In hPa
                    mSensorResults.add(new SensorResult(SensorResult.TYPE_BAROMETER, timeNow, mBarValues[0], mBarValues[0], mBarValues[0], mBarAccuracy));
                    break;
            }
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }
    
    /// Work with accuracy
    private synchronized void updateAccuracy(int type, int accuracy)
    {
        // Accuracy reports for any other sensor type are ignored.
        switch (type)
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
        }
    }
    
    @Override
    public void run()
    {
        // Prepares a Looper for this thread. It is quit after the listeners are unregistered.
        Looper.prepare();
        // Setup runs under the object lock, so getters and listener callbacks wait until the
        // sensors and listeners are assigned.
        synchronized (this)
        {
            try {
                mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
                if (mSensorManager != null)
                {
                    // Only the first sensor listed for each type is used. A type with no sensor
                    // keeps a null field and gets no listener.
                    List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                    if (sensors.size() > 0) mAccelerometer = sensors.get(0);
                    
                    sensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                    if (sensors.size() > 0) mMagnetometer = sensors.get(0);
                    
                    sensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
                    if (sensors.size() > 0) mGyroscope = sensors.get(0);
                    
                    sensors = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
                    if (sensors.size() > 0) mBarometer = sensors.get(0);
                    
                    // Each listener forwards readings to updateSensor and accuracy changes to
                    // updateAccuracy. Both are synchronized, so callbacks are serialized with the
                    // getters and the prune step.
                    if (mAccelerometer != null)
                        mAccelListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {updateSensor(event.sensor.getType(), event.values, event.timestamp);}
                            public void onAccuracyChanged(Sensor sensor, int accuracy) {updateAccuracy(sensor.getType(), accuracy);}
                        };
                    
                    if (mMagnetometer != null)
                        mMagnetListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {updateSensor(event.sensor.getType(), event.values, event.timestamp);}
                            public void onAccuracyChanged(Sensor sensor, int accuracy) {updateAccuracy(sensor.getType(), accuracy);}
                        };
                    
                    if (mGyroscope != null)
                        mGyroListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {updateSensor(event.sensor.getType(), event.values, event.timestamp);}
                            public void onAccuracyChanged(Sensor sensor, int accuracy) {updateAccuracy(sensor.getType(), accuracy);}
                        };
                    
                    if (mBarometer != null)
                        mBaroListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {updateSensor(event.sensor.getType(), event.values, event.timestamp);}
                            public void onAccuracyChanged(Sensor sensor, int accuracy) {updateAccuracy(sensor.getType(), accuracy);}
                        };
                    
                    // Only sensors that were found are registered, each at the SENSOR_DELAY_GAME
                    // rate.
                    if (mAccelerometer != null)
                        mSensorManager.registerListener(mAccelListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                    if (mMagnetometer  != null)
                        mSensorManager.registerListener(mMagnetListener, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
                    if (mGyroscope != null)
                        mSensorManager.registerListener(mGyroListener, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
                    if (mBarometer != null)
                        mSensorManager.registerListener(mBaroListener, mBarometer, SensorManager.SENSOR_DELAY_GAME);
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
        
        // Each pass prunes expired readings under the lock, then sleeps outside it, so callbacks
        // and getters can run during the sleep.
        while (!mStopFlag)
        {
            long timeNow = ObtebexSDK.currentTimeMillis();
            
            synchronized (this)
            {
                // Delete all old entries
                int i = 0;
                // Finds the first reading still within STORAGE_TIMEOUT. Example: at timeNow 10000,
                // with readings at 7000 and 7500, the first fails (7000+3000 is not above 10000)
                // and the second stops the scan at i=1, so one entry is removed.
                for (i = 0; i < mSensorResults.size(); i++)
                {
                    SensorResult p = mSensorResults.get(i);
                    if (timeNow < p.time + STORAGE_TIMEOUT)
                        break;
                }
                // Clearing the subList view removes the whole expired prefix in one step.
                if (i > 0)
                    mSensorResults.subList(0, i).clear();
            }
            ObtebexSDK.sleep(mTimeout);
        }
        
        // A listener is unregistered only when its sensor exists, which is also when the listener
        // was created. Each call has its own try, so one failure does not skip the rest.
        synchronized(this)
        {
            try {
                if (mSensorManager != null)
                {
                    if (mAccelerometer != null)
                        try { mSensorManager.unregisterListener(mAccelListener);  } catch (Throwable e) {}
                    if (mMagnetometer  != null)
                        try { mSensorManager.unregisterListener(mMagnetListener); } catch (Throwable e) {}
                    if (mGyroscope != null)
                        try { mSensorManager.unregisterListener(mGyroListener);   } catch (Throwable e) {}
                    if (mBarometer != null)
                        try { mSensorManager.unregisterListener(mBaroListener);   } catch (Throwable e) {}
                }
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
        // Quits the Looper prepared at the start of run(), after all listeners are removed.
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
}
