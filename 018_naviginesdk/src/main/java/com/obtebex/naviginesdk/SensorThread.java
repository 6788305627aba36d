/*
 * Runs a background thread that registers listeners for the accelerometer, magnetometer, gyroscope
 * and barometer. It keeps the latest reading and accuracy of each sensor, and appends each reading
 * to a shared list of timestamped SensorResult samples. Readings are recorded only while
 * setSensorsEnabled(true) is in effect. On each pass of its loop the thread drops samples older
 * than STORAGE_TIMEOUT. Callers poll the latest vectors or copy samples newer than a given time,
 * all under the object's monitor. The constructor starts the thread, and terminate() ends the
 * loop, after which run() unregisters the listeners.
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
    public static final String TAG = "OBTEBEX_SDK.SensorThread";
    private Context      mContext      = null;
    /**
     * Set by terminate() from another thread and read on each pass of run()'s loop; volatile so
     * the loop sees the change without taking the lock.
     */
    private volatile boolean mStopFlag = false;
    
    /**
     * Each mHas* flag turns true on the first stored sample of its type and is never reset, so the
     * matching get*Vector method returns null until then.
     */
    private boolean      mHasAccel     = false;
    private boolean      mHasMagnet    = false;
    private boolean      mHasGyro      = false;
    private boolean      mHasBaro      = false;
    
    /**
     * Latest raw values per sensor, overwritten by every stored sample; the barometer keeps only
     * its single pressure value.
     */
    private float[]      mAcValues     = new float[3];
    private float[]      mMgValues     = new float[3];
    private float[]      mGyValues     = new float[3];
    private float[]      mOrValues     = new float[3];
    private float[]      mBarValues    = new float[1];
    
    /**
     * Latest accuracy reported through onAccuracyChanged, copied into each later sample and into
     * slot 3 of the vector getters; 0 until the first report arrives.
     */
    private int          mAcAccuracy   = 0;
    private int          mMgAccuracy   = 0;
    private int          mGyAccuracy   = 0;
    private int          mBarAccuracy  = 0;
    
    // Low-level logic:
    private SensorManager        mSensorManager  = null;
    /**
     * Samples in the order they were appended, guarded by this; the trim loop in run() treats the
     * list as ordered by time and stops at the first entry that is still fresh.
     */
    private List<SensorResult>   mSensorResults  = new ArrayList<>();
    private SensorEventListener  mAccelListener  = null;
    private SensorEventListener  mMagnetListener = null;
    private SensorEventListener  mGyroListener   = null;
    private SensorEventListener  mBaroListener   = null;
    private Sensor               mAccelerometer  = null;
    private Sensor               mMagnetometer   = null;
    private Sensor               mGyroscope      = null;
    private Sensor               mBarometer      = null;
    /**
     * Written by setSensorsEnabled and read by updateSensor and the run loop; when false, incoming
     * readings are dropped and the loop sleeps ten times longer.
     */
    private boolean              mSensorsEnabled = false;
    
    // Sleep timeouts:
    public static final int SLEEP_TIMEOUT_ACTIVE  = 100;  // Sleep timeout when sensors are active
    public static final int SLEEP_TIMEOUT_PASSIVE = 1000; // Sleep timeout when sensors are not active
    public static final int STORAGE_TIMEOUT       = 3000; // Max timeout to keep sensor samples inside internal storage
    
    public SensorThread(Context context)
    {
        mContext = context;

        // When the crash_messages_enabled parameter is true, this replaces the process-wide
        // default handler, so it covers uncaught exceptions on every thread, not only this one.
        if (ObtebexSDK.getParameter(mContext, "crash_messages_enabled", false))
        {
            Thread.setDefaultUncaughtExceptionHandler(
                    new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        }

        // The constructor starts the thread itself, so callers must not call start() again, since
        // Thread throws IllegalThreadStateException on a second start.
        super.start();
    }
    
    public void terminate()
    {
        // Only requests a stop: the loop checks the flag after each sleep, so run() may go on for
        // up to about one sleep interval (at most 1000 ms) before it unregisters the listeners.
        mStopFlag = true;
    }
    
    public void setSensorsEnabled(boolean enabled)
    {
        Logger.d(TAG, 2, "Sensors enabled: " + enabled);
        mSensorsEnabled = enabled;
    }
    
    /**
     * Returns copies of stored samples whose time is at or after the given time, sorted by
     * SensorResult's natural ordering, or an empty list when none qualify; for example, samples at
     * 1000, 1200 and 1500 with time 1200 yield two copies.
     */
    public List<SensorResult> getSensorResults(long time)
    {
        List<SensorResult> L = new ArrayList<>();
        
        synchronized (this)
        {
            for (int i = 0; i < mSensorResults.size(); ++i)
                try
                {
                    SensorResult result = mSensorResults.get(i);
                    if (result.time >= time)
                        L.add(new SensorResult(result));
                }
                catch (Throwable e) {}
        }
        
        // Sorting runs outside the lock on the private copies, so sensor callbacks are not held up
        // by it.
        Collections.sort(L);
        return L;
    }
    
    public int getSensorResultsNumber()
    {
        synchronized (this)
        {
            return mSensorResults.size();
        }
    }
    
    /**
     * Returns x, y, z and the accuracy as a float in a new four-element array, or null until the
     * first accelerometer sample is stored; the magnet and gyro getters use the same layout.
     */
    public float[] getAccelVector()
    {
        synchronized (this)
        {
            if (!mHasAccel) return null;
            float[] values = new float[4];
            values[0] = mAcValues[0];
            values[1] = mAcValues[1];
            values[2] = mAcValues[2];
            values[3] = (float)mAcAccuracy;
            return values;
        }
    }

    public float[] getMagnetVector()
    {
        synchronized (this)
        {
            if (!mHasMagnet) return null;
            float[] values = new float[4];
            values[0] = mMgValues[0];
            values[1] = mMgValues[1];
            values[2] = mMgValues[2];
            values[3] = (float)mMgAccuracy;
            return values;
        }
    }

    public float[] getGyroVector()
    {
        synchronized (this)
        {
            if (!mHasGyro) return null;
            float[] values = new float[4];
            values[0] = mGyValues[0];
            values[1] = mGyValues[1];
            values[2] = mGyValues[2];
            values[3] = (float)mGyAccuracy;
            return values;
        }
    }

    public float[] getBaroVector()
    {
        synchronized (this)
        {
            if (!mHasBaro) return null;
            float[] values = new float[4];
            values[0] = mBarValues[0];
            // The barometer gives one pressure value, so slots 0 to 2 all hold it, keeping the
            // four-element layout of the other getters.
            values[1] = mBarValues[0];
            values[2] = mBarValues[0];
            values[3] = (float)mBarAccuracy;
            return values;
        }
    }

    /**
     * Samples are stamped with ObtebexSDK.currentTimeMillis(), the same clock that the trim loop
     * and getSensorResults compare against.
     */
    private void updateSensor(int sensorType, float[] values, long timestamp)
    {
        // While disabled nothing is stored and the mHas* flags stay unchanged, so the getters keep
        // returning the last values taken while enabled.
        if (!mSensorsEnabled) return;
        long timeNow = ObtebexSDK.currentTimeMillis();
        
        try
        {
            synchronized (this)
            {
                switch(sensorType)
                {
                    case Sensor.TYPE_ACCELEROMETER:
                        Logger.d(TAG, 3, "Update ACCELEROMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                        mHasAccel = true;
                        mAcValues[0] = values[0];
                        mAcValues[1] = values[1];
                        mAcValues[2] = values[2];
                        // Type codes 101 to 104 tag accelerometer, magnetometer, gyroscope and
                        // barometer samples; each carries the accuracy current at the moment it is
                        // stored.
                        mSensorResults.add(new SensorResult(101,timeNow,mAcValues[0],mAcValues[1],mAcValues[2],mAcAccuracy));
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        Logger.d(TAG, 3, "Update MAGNETOMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
                        mHasMagnet = true;
                        mMgValues[0] = values[0];
                        mMgValues[1] = values[1];
                        mMgValues[2] = values[2];
                        mSensorResults.add(new SensorResult(102,timeNow,mMgValues[0],mMgValues[1],mMgValues[2],mMgAccuracy));
                        break;
                    case Sensor.TYPE_GYROSCOPE:
                        Logger.d(TAG, 3, "Update GYROSCOPE: " + values[0] + ", " + values[1] + ", " + values[2]);
                        mHasGyro = true;
                        mGyValues[0] = values[0];
                        mGyValues[1] = values[1];
                        mGyValues[2] = values[2];
                        mSensorResults.add(new SensorResult(103,timeNow,mGyValues[0],mGyValues[1],mGyValues[2],mGyAccuracy));
                        break;
                    case Sensor.TYPE_PRESSURE:
                        Logger.d(TAG, 3, "Update BAROMETER: " + values[0]);
                        mHasBaro = true;
                        mBarValues[0] = values[0];
                        // Pressure is repeated in all three value slots, matching getBaroVector.
                        mSensorResults.add(new SensorResult(104,timeNow,mBarValues[0],mBarValues[0],mBarValues[0],mBarAccuracy));
                        break;
                    default:
                        break;
                }//switch
            }//synchronized
        }//try
        catch (Throwable e)
        {
            // A failure on one event is logged and only that event is lost; later events are still
            // handled.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
    }
    
    /**
     * Called from the listener callbacks without taking the lock; the new accuracy applies to
     * later samples and getter results, and types other than these four are ignored.
     */
    private void updateAccuracy(int sensorType, int accuracy)
    {
        switch (sensorType)
        {
            case Sensor.TYPE_ACCELEROMETER:   mAcAccuracy  = accuracy; break;
            case Sensor.TYPE_MAGNETIC_FIELD:  mMgAccuracy  = accuracy; break;
            case Sensor.TYPE_GYROSCOPE:       mGyAccuracy  = accuracy; break;
            case Sensor.TYPE_PRESSURE:        mBarAccuracy = accuracy; break;
            default: break;
        }
    }

    public boolean hasGyroscope()
    {
        // Asks the system service directly, so it returns false until run() has fetched the
        // SensorManager, even on a device that has the sensor; the other has* methods behave the
        // same way.
        if (mSensorManager != null) {
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            if (sensors.size() > 0) {
                return true;
            }
        }

        return false;
    }

    public boolean hasBarometer()
    {
        if (mSensorManager != null) {
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
            if (sensors.size() > 0) {
                return true;
            }
        }

        return false;
    }

    public boolean hasAccelerometer()
    {
        if (mSensorManager != null) {
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                return true;
            }
        }

        return false;
    }

    public boolean hasMagnetometer()
    {
        if (mSensorManager != null) {
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (sensors.size() > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void run()
    {
        // Gives this thread a Looper, which is released by the quit() call at the end of run().
        Looper.prepare();
        
        // Setup holds the lock, so getters and getSensorResults called meanwhile wait until the
        // listeners are registered.
        synchronized (this)
        {
            try {
                mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
                // A null manager leaves every sensor and listener null, so the loop still runs but
                // nothing is ever recorded.
                if (mSensorManager != null) {
                    List<Sensor> L = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

                    if (L.size() > 0) {
                        // Only the first sensor listed for each type is used.
                        mAccelerometer = L.get(0);
                    }

                    L = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                    if (L.size() > 0) {
                        mMagnetometer = L.get(0);
                    }

                    L = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
                    if (L.size() > 0) {
                        mGyroscope = L.get(0);
                    }

                    L = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
                    if (L.size() > 0) {
                        mBarometer = L.get(0);
                    }

                    // A listener is created only for a sensor that exists; each one forwards
                    // readings to updateSensor and accuracy changes to updateAccuracy.
                    if (mAccelerometer != null) {
                        mAccelListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {
                                updateSensor(event.sensor.getType(), event.values, event.timestamp);
                            }

                            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                updateAccuracy(sensor.getType(), accuracy);
                            }
                        };
                    }

                    if (mMagnetometer != null) {
                        mMagnetListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {
                                updateSensor(event.sensor.getType(), event.values, event.timestamp);
                            }

                            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                updateAccuracy(sensor.getType(), accuracy);
                            }
                        };
                    }

                    if (mGyroscope != null) {
                        mGyroListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {
                                updateSensor(event.sensor.getType(), event.values, event.timestamp);
                            }

                            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                updateAccuracy(sensor.getType(), accuracy);
                            }
                        };
                    }

                    if (mBarometer != null) {
                        mBaroListener = new SensorEventListener() {
                            public void onSensorChanged(SensorEvent event) {
                                updateSensor(event.sensor.getType(), event.values, event.timestamp);
                            }

                            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                updateAccuracy(sensor.getType(), accuracy);
                            }
                        };
                    }

                    if (mAccelerometer != null) {
                        // SENSOR_DELAY_GAME requests a fast delivery rate; the readings still
                        // reach updateSensor while sensors are disabled and are dropped there.
                        mSensorManager.registerListener(mAccelListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                    }

                    if (mMagnetometer != null) {
                        mSensorManager.registerListener(mMagnetListener, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
                    }

                    if (mGyroscope != null) {
                        mSensorManager.registerListener(mGyroListener, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
                    }

                    if (mBarometer != null) {
                        mSensorManager.registerListener(mBaroListener, mBarometer, SensorManager.SENSOR_DELAY_GAME);
                    }
                }//Sensor manager
            }
            catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
        
        while (!mStopFlag)
        {
            int pos = 0;
            long timeNow = ObtebexSDK.currentTimeMillis();
            
            synchronized (this)
            {
                // Stops at the first sample still inside the window; for example, at timeNow
                // 10000, samples stamped 6500 and 7000 give 9500 and 10000, which are not above
                // 10000 and so are stale, and 7500 gives 10500, which ends the scan with pos 2.
                for (pos = 0; pos < mSensorResults.size(); ++pos)
                {
                    SensorResult result = mSensorResults.get(pos);
                    if (timeNow < result.time + STORAGE_TIMEOUT)
                        break;
                }
                
                // Clearing the subList removes the whole stale prefix in one call; when pos is 0,
                // no sample is old enough.
                if (pos > 0)
                    mSensorResults.subList(0, pos).clear();
            }
            
            // Polls every 100 ms while recording and every 1000 ms otherwise, so a sample can
            // outlive STORAGE_TIMEOUT by up to one sleep interval before it is trimmed.
            int timeout = (mSensorsEnabled ? SLEEP_TIMEOUT_ACTIVE : SLEEP_TIMEOUT_PASSIVE);
            ObtebexSDK.sleep(timeout);
        }
                
        synchronized(this)
        {
            try
            {
                // Each listener is unregistered in its own try, so a failure on one still lets the
                // others be removed.
                if (mSensorManager != null) {
                    if (mAccelerometer != null) {
                        try {
                            mSensorManager.unregisterListener(mAccelListener);
                        } catch (Throwable e) {
                        }
                    }

                    if (mMagnetometer != null) {
                        try {
                            mSensorManager.unregisterListener(mMagnetListener);
                        } catch (Throwable e) {
                        }
                    }

                    if (mGyroscope != null) {
                        try {
                            mSensorManager.unregisterListener(mGyroListener);
                        } catch (Throwable e) {
                        }
                    }

                    if (mBarometer != null) {
                        try {
                            mSensorManager.unregisterListener(mBaroListener);
                        } catch (Throwable e) {
                        }
                    }
                }//Sensor manager
            }
            catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
        
        // Releases the Looper prepared at the start of run().
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
}
