/*
 * Runs a background thread that collects accelerometer, magnetometer and gyroscope readings and
 * polls GPS fixes. It keeps the latest value of each, plus a short rolling history of timestamped
 * SensorResult entries. run() first picks the default sensor of each type and registers listeners
 * that feed updateSensor and updateAccuracy. It then loops: prune history older than
 * STORAGE_TIMEOUT, poll the last known GPS fix when due, sleep mTimeout. Callers toggle collection
 * with setSensorsEnabled and setGpsEnabled and read copies through the synchronized getters;
 * terminate() ends the loop, after which listeners are unregistered.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SensorThread extends Thread
{
    public static final String TAG              = "OBTEBEX_SDK.SensorThread";
    /**
     * About 57.2958; updateLocation divides degrees by it to store latitude and longitude in
     * radians.
     */
    public static final float RADIAN            = 180 / (float)Math.PI;        // Радиан, выраженный в градусах
    /**
     * An entry is dropped once the current time reaches its time plus 3000, e.g. an entry stamped
     * 7000 goes at time 10000.
     */
    public static final int STORAGE_TIMEOUT     = 3000;      // Время хранения результатов датчиков (мсек)
    public static final int SLEEP_TIMEOUT_ACTIVE = 100;      // Время ожидания в активном режиме (мсек)
    public static final int SLEEP_TIMEOUT_PASSIVE = 1000;    // Время ожидания в неактивном режиме (мсек)
    public static       int DEBUG_LEVEL          = 1;

    // Поток обработки событий сенсора
    private Context          mContext        = null;    // Контекст приложения
    /**
     * Set only by terminate() and checked under the monitor at the start of each loop pass, so the
     * thread stops within one mTimeout sleep.
     */
    private boolean          mStopFlag       = false;   // Флаг заверешения работы
    private int              mTimeout        = SLEEP_TIMEOUT_PASSIVE; // Время ожидания (мсек)
    private SensorManager    mSensorManager  = null;    // Менеджер управления датчиками
    private float[]          mAcValues       = new float[3];  // Значения акселерометра
    private float[]          mMgValues       = new float[3];  // Значения магнетометра
    private float[]          mGyValues       = new float[3];  // Значения гироскопа
    private float[]          mOrValues       = new float[3];  // Значения ориентации (поза)
    private int              mAcAccuracy     = 0;             // Точность акселерометра
    private int              mMgAccuracy     = 0;             // Точность магнетометра
    private int              mGyAccuracy     = 0;             // Точность гироскопа
    private boolean          mHasAccel       = false;   // Флаг наличия данных акселерометра
    private boolean          mHasMagnet      = false;   // Флаг наличия данных магнетометра
    private boolean          mHasGyro        = false;   // Флаг наличия данных гироскопа
    private boolean          mHasOrient      = false;   // Флаг наличия данных ориентации
    private boolean          mHasLocation    = false;   // Флаг наличия данных локации
    private LocationManager  mLocationManager= null;    // Менеджер управления локациями
    private long             mLocationTime   = 0;       // Время локации
    private String           mGpsProvider    = null;    // Локация: Провайдер данных
    private double           mLatitude       = 0.0;     // Локация: Широта
    private double           mLongitude      = 0.0;     // Локация: Долгота
    private double           mAltitude       = 0.0;     // Локация: Высота
    private double           mAccuracy       = 0.0;     // Локация: Точность
    private int              mLocationDelay  = 0;       // Интервал опроса локации
    private boolean          mLocationEnabled= false;   // Включение/выключение работы GPS

    /**
     * Shared history: updateSensor and updateLocation append to it, run() trims old entries from
     * its head, and getSensorResults copies from it, all while holding this object's monitor.
     */
    private ArrayList<SensorResult> mSensorResults = new ArrayList();

    // Обработчики событий изменения значений сенсоров/локации
    private SensorEventListener mAccelListener = null;
    private SensorEventListener mMagnetListener = null;
    private SensorEventListener mGyroListener = null;
    private LocationListener mLocationListener = null;

    // Сенсоры
    private Sensor           mAccelerometer  = null;    // Датчик ускорения
    private Sensor           mMagnetometer   = null;    // Датчик магнитного поля
    private Sensor           mGyroscope      = null;    // Гироскоп

    // Работа с сенсорами
    private int              mSensorsDelay   = 0;       // Интервал опроса сенсоров
    private boolean          mSensorsEnabled = false;   // Включение/выключение работы сенсоров
    
    /**
     * The thread starts itself here, so setters may run before run() has created the managers; in
     * that case they only record flags, which run() reads during initialization. The uncaught
     * exception handler is set process-wide, not only for this thread.
     */
    public SensorThread(Context context)
    {
        mContext = context;
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        super.start();
    }

    public synchronized void terminate()
    {
        mStopFlag = true;
    }

    public synchronized void setSensorsEnabled(boolean enable, int delay)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "Sensors enabled: %s, delay=%d", enable ? "true" : "false", delay));
        mSensorsDelay = delay;
        mSensorsEnabled = enable;
        // Enabling sensors makes the loop wake every 100 ms; disabling slows it to every 1000 ms,
        // which also coarsens GPS polling.
        mTimeout = (enable ? SLEEP_TIMEOUT_ACTIVE : SLEEP_TIMEOUT_PASSIVE);
    }

    public synchronized void setGpsEnabled(boolean enable, int delay)
    {
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, String.format(Locale.ENGLISH, "GPS enabled: %s, delay=%d ms", enable ? "true" : "false", delay));
        mLocationEnabled = enable;
        mLocationDelay = delay;
        // Before run() initializes, or after an earlier failure, only the flags are stored; run()
        // applies mLocationEnabled when it creates the listener.
        if (mLocationManager == null || mLocationListener == null) return;
        try {
            if (mLocationEnabled)
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mLocationDelay, 0, mLocationListener);
            else
                mLocationManager.removeUpdates(mLocationListener);
        } catch(Throwable e) {
            if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
            // Once both are nulled, GPS stays off for the life of the thread: later calls return
            // early, isGpsProviderEnabled reports false and the loop skips polling.
            mLocationManager = null;
            mLocationListener = null;
        }
    }

    public synchronized boolean isGpsProviderEnabled()
    {
        return (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Copies every entry whose time is at or after last_time into a new list, sorted by
     * SensorResult's own ordering. The internal buffer is never exposed, and the result is empty
     * when nothing is that recent.
     */
    public synchronized List<SensorResult> getSensorResults(long last_time)
    {
        List<SensorResult> res = new ArrayList<SensorResult>();
        for(int i = 0; i < mSensorResults.size(); ++i)
            try {
                SensorResult v = mSensorResults.get(i);
                if (v.time >= last_time)
                    res.add(new SensorResult(v));
            } catch (Throwable e) {}
        Collections.sort(res);
        return res;
    }

    /**
     * Returns a new array [x, y, z, accuracy], or null until the first accelerometer event arrives
     * while sensors are enabled; the magnet and gyro getters below follow the same layout.
     */
    public synchronized float[] getAccelVector()
    {
        if (!mHasAccel)
            return null;
        float[] res = new float[4];
        res[0] = mAcValues[0];
        res[1] = mAcValues[1];
        res[2] = mAcValues[2];
        res[3] = mAcAccuracy;
        return res;
    }

    public synchronized float[] getMagnetVector()
    {
        if (!mHasMagnet)
            return null;
        float[] res = new float[4];
        res[0] = mMgValues[0];
        res[1] = mMgValues[1];
        res[2] = mMgValues[2];
        res[3] = mMgAccuracy;
        return res;
    }

    public synchronized float[] getGyroVector()
    {
        if (!mHasGyro)
            return null;
        float[] res = new float[4];
        res[0] = mGyValues[0];
        res[1] = mGyValues[1];
        res[2] = mGyValues[2];
        res[3] = mGyAccuracy;
        return res;
    }

    /**
     * The fourth slot is always 0, since no accuracy is kept for orientation; the result is null
     * while mHasOrient is false.
     */
    public synchronized float[] getOrientVector()
    {
        if (!mHasOrient)
            return null;
        float[] res = new float[4];
        res[0] = mOrValues[0];
        res[1] = mOrValues[1];
        res[2] = mOrValues[2];
        res[3] = 0;
        return res;
    }

    /**
     * Returns [latitude, longitude, altitude, accuracy], with latitude and longitude already in
     * radians and altitude and accuracy as Location reports them.
     */
    public synchronized double[] getLocationVector()
    {
        if (!mHasLocation)
            return null;
        double[] res = new double[4];
        res[0] = mLatitude;
        res[1] = mLongitude;
        res[2] = mAltitude;
        res[3] = mAccuracy;
        return res;
    }

    public synchronized String getLocationProvider()
    {
        // The provider name is set by the first successful updateLocation; the returned string is
        // a fresh copy.
        return new String(mGpsProvider);
    }
    
    /**
     * The event timestamp is not used. Readings are stamped with ObtebexSDK.currentTimeMillis()
     * so they compare with STORAGE_TIMEOUT and with the last_time of getSensorResults. Sensor
     * types other than the three handled are ignored.
     */
    private synchronized void updateSensor(int type, float[] values, long time)
    {
        // Listeners stay registered while sensors are disabled; their events are dropped here, so
        // neither the latest values nor the history change.
        if (!mSensorsEnabled) return;
        long milliseconds = ObtebexSDK.currentTimeMillis();
        switch (type)
        {
            case Sensor.TYPE_ACCELEROMETER:
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, String.format(Locale.ENGLISH, "[%s] Update ACCELEROMETER: %.2f %.2f %.2f",
                        ObtebexSDK.timeToString(milliseconds), values[0], values[1], values[2]));
                mHasAccel = true;
                mAcValues[0] = values[0];
                mAcValues[1] = values[1];
                mAcValues[2] = values[2];
                // Tag 101 marks accelerometer entries (102 magnetometer, 103 gyroscope below). The
                // stored accuracy is the last one seen by updateAccuracy, or 0 before any arrives.
                mSensorResults.add(new SensorResult(101, milliseconds,
                    mAcValues[0], mAcValues[1], mAcValues[2], mAcAccuracy));
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, String.format(Locale.ENGLISH, "[%s] Update MAGNETOMETER: %.2f %.2f %.2f",
                        ObtebexSDK.timeToString(milliseconds), values[0], values[1], values[2]));
                mHasMagnet = true;
                mMgValues[0] = values[0];
                mMgValues[1] = values[1];
                mMgValues[2] = values[2];
                mSensorResults.add(new SensorResult(102, milliseconds,
                    mMgValues[0], mMgValues[1], mMgValues[2], mMgAccuracy));
                break;

            case Sensor.TYPE_GYROSCOPE:
                if (DEBUG_LEVEL >= 3)
                    Log.d(TAG, String.format(Locale.ENGLISH, "[%s] Update GYROSCOPE: %.2f %.2f %.2f",
                        ObtebexSDK.timeToString(milliseconds), values[0], values[1], values[2]));
                mHasGyro = true;
                mGyValues[0] = values[0];
                mGyValues[1] = values[1];
                mGyValues[2] = values[2];
                mSensorResults.add(new SensorResult(103, milliseconds,
                    mGyValues[0], mGyValues[1], mGyValues[2], mGyAccuracy));
                break;

            default:
                break;
        }
    }

    /**
     * Unlike updateSensor, this is not gated by mSensorsEnabled, so accuracy stays current while
     * collection is off.
     */
    private synchronized void updateAccuracy(int type, int accuracy)
    {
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

            default:
                break;
        }
    }

    // Обновление локации
    private synchronized void updateLocation()
    {
        if (mLocationManager == null) return;
        // The registered location listener has empty callbacks, so fixes enter the data only
        // through this poll of the last known GPS location.
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // With no fix yet, nothing changes and mHasLocation keeps its previous value.
        if (location == null) return;
        long milliseconds = ObtebexSDK.currentTimeMillis();
        mHasLocation = true;
        mGpsProvider = new String(location.getProvider());
        // Converts degrees to radians, e.g. 57.2958 degrees becomes 1.0.
        mLatitude    = location.getLatitude() / RADIAN;
        mLongitude   = location.getLongitude() / RADIAN;
        mAltitude    = location.getAltitude();
        mAccuracy    = location.getAccuracy();
        // Each poll appends a new entry stamped with the current time, even when the fix is the
        // same as last time.
        mSensorResults.add(new SensorResult(105, milliseconds, mLatitude, mLongitude, mAltitude, mAccuracy));
        if (DEBUG_LEVEL >= 3)
            Log.d(TAG, String.format(Locale.ENGLISH, "GPS update: Latitude=%.8f; Longitude=%.8f; Altitude=%.2f, Accuracy=%.2f",
                mLatitude, mLongitude, mAltitude, mAccuracy));
    }

    // Функция, запускаемая в потоке
    public void run()
    {
        // Gives this thread a Looper, which the requestLocationUpdates call below needs because it
        // passes no Looper of its own.
        Looper.prepare();
        
        synchronized(this) // Инициализация
        {
            mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
            {
                List<Sensor> deviceSensors;
                // Инициализация датчика ускорения
                deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                // Only the first sensor of each type is used; a missing type leaves its field
                // null, so no listener is created or registered for it.
                if (deviceSensors.size() > 0) mAccelerometer = deviceSensors.get(0);
                // Инициализация магнетометра
                deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                if (deviceSensors.size() > 0) mMagnetometer = deviceSensors.get(0);
                // Инициализация гироскопа
                deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
                if (deviceSensors.size() > 0) mGyroscope = deviceSensors.get(0);

                // Обработчик событий от датчика ускорения
                if (mAccelerometer != null)
                    mAccelListener = new SensorEventListener() {
                        public void onSensorChanged(SensorEvent event) 
                        {
                            updateSensor(event.sensor.getType(), event.values, event.timestamp);
                        }
                        public void onAccuracyChanged(Sensor sensor, int accuracy) 
                        {
                            updateAccuracy(sensor.getType(), accuracy);
                        }
                    };

                // Обработчик событий от магнетометра
                if (mMagnetometer != null)
                    mMagnetListener = new SensorEventListener() {
                        public void onSensorChanged(SensorEvent event) 
                        {
                            updateSensor(event.sensor.getType(), event.values, event.timestamp);
                        }
                        public void onAccuracyChanged(Sensor sensor, int accuracy) 
                        {
                            updateAccuracy(sensor.getType(), accuracy);
                        }
                    };

                // Обработчик событий от гироскопа
                if (mGyroscope != null)
                    mGyroListener = new SensorEventListener() {
                        public void onSensorChanged(SensorEvent event) 
                        {
                            updateSensor(event.sensor.getType(), event.values, event.timestamp);
                        }
                        public void onAccuracyChanged(Sensor sensor, int accuracy) 
                        {
                            updateAccuracy(sensor.getType(), accuracy);
                        }
                    };

                // Привязка обработчиков

                if (mAccelerometer != null)
                    mSensorManager.registerListener(mAccelListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);

                if (mMagnetometer != null)
                    mSensorManager.registerListener(mMagnetListener, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

                if (mGyroscope != null)
                    mSensorManager.registerListener(mGyroListener, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
            }

            mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager != null)
            {
                try {
                    mLocationListener = new LocationListener() {
                        public void onLocationChanged(Location location) {}
                        public void onProviderDisabled(String provider) {}
                        public void onProviderEnabled(String provider) {}
                        public void onStatusChanged(String provider, int status, Bundle extras) {}
                    };
                    // Applies a setGpsEnabled(true, ...) call that arrived before this
                    // initialization ran.
                    if (mLocationEnabled)
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mLocationDelay, 0, mLocationListener);
                } catch(Throwable e) {
                    if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e));
                    mLocationManager = null;
                    mLocationListener = null;
                }
            }
        }

        // Бесконечный цикл однопоточной части
        while(true)
        {
            // One timestamp per pass drives both the pruning check and the GPS schedule.
            long curr_time = ObtebexSDK.currentTimeMillis();

            boolean stopFlag = false;
            // Секция критического кода
            synchronized(this)
            {
                // break inside the synchronized block leaves the outer while loop directly,
                // skipping pruning, GPS and sleep.
                if (mStopFlag) { stopFlag = true; break; }

                // Удаляем устаревшие данные
                int pos = 0;
                // Scans from the head and stops at the first entry still inside the window, e.g.
                // at curr_time 10000 entries stamped 6500 and 7000 are counted, and one stamped
                // 7001 stops the scan.
                while(pos < mSensorResults.size())
                {
                    SensorResult v = mSensorResults.get(pos);
                    if (curr_time >= v.time + STORAGE_TIMEOUT)
                        ++pos;
                    else
                        break;
                }
                // Removes the counted prefix in a single range clear instead of one element at a
                // time.
                if (pos > 0) mSensorResults.subList(0, pos).clear();
            }

            if (stopFlag) break;

            // Обновляем данные от GPS
            if (mLocationEnabled && mLocationManager != null &&
                mLocationTime + mLocationDelay <= curr_time)
            {
                // The schedule moves forward even if no fix is found, so with delay 2000 and a
                // poll at 5000 the next poll happens at the first wake-up at or after 7000.
                mLocationTime = curr_time;
                updateLocation();
            }

            // Ожидание в течение mTimeout мсек
            try { Thread.sleep(mTimeout); } catch(Throwable e) {}
        }

        synchronized(this) // При выходе: деактивируем используемые сенсоры
        {
            // Updates are removed only when still enabled; a setGpsEnabled(false, ...) call has
            // already removed them.
            if (mLocationManager != null && mLocationEnabled)
                mLocationManager.removeUpdates(mLocationListener);

            if (mSensorManager != null)
            {
                if (mAccelerometer != null) try { mSensorManager.unregisterListener(mAccelListener); } catch(Throwable e) {}
                if (mMagnetometer != null) try { mSensorManager.unregisterListener(mMagnetListener); } catch(Throwable e) {}
                if (mGyroscope != null) try { mSensorManager.unregisterListener(mGyroListener); } catch(Throwable e) {}
            }
        }

        // Quits the Looper prepared at the start of run().
        Looper.myLooper().quit();
        if (DEBUG_LEVEL >= 2)
            Log.d(TAG, "Stopped");
    }
}
