/*
 * Runs a background thread that takes the first accelerometer, magnetometer and gyroscope reported
 * by the SensorManager and registers a listener for each. While enabled, each reading updates the
 * latest vector for its type and is appended as a time-stamped SensorResult to a shared buffer.
 * The thread's loop trims buffer entries older than STORAGE_TIMEOUT, sleeping between passes for a
 * length chosen by setSensorsEnabled. Callers read fresh arrays and lists through the synchronized
 * getters, and the object's monitor guards all of this state. The thread starts in the constructor
 * and, after terminate, unregisters its listeners and quits its Looper.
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
	public final static String TAG            = "OBTEBEX_SDK.SensorThread";
	/**
	 * Age limit for buffered readings, in the units of ObtebexSDK.currentTimeMillis(). With 3000
	 * and timeNow 10000, an entry stamped 7000 is dropped and one stamped 7001 is kept.
	 */
	public final static int STORAGE_TIMEOUT   = 3000;
	/**
	 * Sleep lengths passed to ObtebexSDK.sleep in the run loop: the short one while sensors are
	 * enabled, the long one otherwise.
	 */
	public final static int SLEEP_TIMEOUT_ACTIVE  = 100;
	public final static int SLEEP_TIMEOUT_PASSIVE = 1000;
	
	private Context       mContext = null;
	/**
	 * Set by terminate and checked once per loop pass, so stopping waits for the current sleep to
	 * finish.
	 */
	private boolean       mStopFlag = false;
	/**
	 * Sleep length for the next loop pass; a change from setSensorsEnabled applies at the next
	 * sleep, not the one in progress.
	 */
	private int           mTimeout = SLEEP_TIMEOUT_PASSIVE;
	
	private SensorManager mSensorManager = null;
	
	private float[]       mAcValues = new float[3];
	private float[]       mMgValues = new float[3];
	private float[]       mGyValues = new float[3];
	private float[]       mOrValues = new float[3];
	
	/**
	 * Accuracies stay unreliable until onAccuracyChanged reports a value; each stored reading
	 * copies the accuracy current at its arrival.
	 */
	private int           mAcAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
	private int           mMgAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
	private int           mGyAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
	
	/**
	 * The accelerometer, magnetometer and gyroscope flags turn true on the first accepted reading
	 * of that type, and the matching getters return null until then.
	 */
	private boolean       mHasAccel  = false;
	private boolean       mHasMagnet = false;
	private boolean       mHasGyro   = false;
	private boolean       mHasOrient = false;

	/**
	 * Entries are appended in arrival order, so the oldest sit at the front; the trimming in run
	 * stops at the first entry that is young enough and relies on this order.
	 */
	private ArrayList<SensorResult> mSensorResults = new ArrayList<SensorResult>();

	private SensorEventListener mAccelListener = null;
	private SensorEventListener mMagnetListener = null;
	private SensorEventListener mGyroListener = null;
	private Sensor mAccelerometer = null;
	private Sensor mMagnetometer = null;
	private Sensor mGyroscope = null;

	/**
	 * While false, updateSensor discards every reading, so the buffer only shrinks as old entries
	 * are trimmed.
	 */
	private boolean mSensorsEnabled = false;
	
	public SensorThread(Context context)
	{
		mContext  = context;
		// Installs the default uncaught-exception handler for every thread in the process, not
		// only this one.
		Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
		// mContext is assigned before start, so run can use it.
		super.start();
	}
	
	public synchronized void terminate()
	{
		mStopFlag = true;
	}
	
	public synchronized void setSensorsEnabled(boolean enabled)
	{
		Logger.d(TAG, 2, "Sensors enabled: " + enabled);
		mSensorsEnabled = enabled;
		mTimeout = enabled? SLEEP_TIMEOUT_ACTIVE : SLEEP_TIMEOUT_PASSIVE;
	}

	/**
	 * Keeps entries with time at or above the argument, so with time 5000 an entry stamped 5000 is
	 * returned. Each is rebuilt through the SensorResult copy constructor, an entry whose copy
	 * throws is skipped, and the result is sorted by SensorResult's natural order.
	 */
	public synchronized List<SensorResult> getSensorResults(long time)
	{
		List<SensorResult> sensorResults = new ArrayList<SensorResult>();
		for(int i = 0; i < mSensorResults.size(); ++i)
		{
			try {
				SensorResult result = mSensorResults.get(i);
				if (result.time >= time) sensorResults.add(new SensorResult(result));
			} catch (Throwable e) {}
		}
		Collections.sort(sensorResults);
		return sensorResults;
	}
	public synchronized int getSensorResultsNumber()
	{
		return mSensorResults.size();
	}
	
	/**
	 * Returns a new four-element array with x, y and z, plus the accuracy as a float at index 3.
	 */
	public synchronized float[] getAccelVector()
	{
		if (!mHasAccel) return null;
		float[] values = new float[4];
		values[0] = mAcValues[0];
		values[1] = mAcValues[1];
		values[2] = mAcValues[2];
		values[3] = mAcAccuracy;
		return values;
	}
	
	public synchronized float[] getMagnetVector()
	{
		if (!mHasMagnet) return null;
		float[] values = new float[4];
		values[0] = mMgValues[0];
		values[1] = mMgValues[1];
		values[2] = mMgValues[2];
		values[3] = mMgAccuracy;
		return values;
	}
	
	public synchronized float[] getGyroVector()
	{
		if (!mHasGyro) return null;
		float[] values = new float[4];
		values[0] = mGyValues[0];
		values[1] = mGyValues[1];
		values[2] = mGyValues[2];
		values[3] = mGyAccuracy;
		return values;
	}
	
	public synchronized float[] getOrientVector()
	{
		if (!mHasOrient) return null;
		float[] values = new float[4];
		values[0] = mOrValues[0];
		values[1] = mOrValues[1];
		values[2] = mOrValues[2];
		values[3] = 0;
		return values;
	}
	
	/**
	 * Each reading is stamped with ObtebexSDK.currentTimeMillis() on arrival, which is the clock
	 * the trimming and getSensorResults compare against.
	 */
	private synchronized void updateSensor(int sensorType, float[] values, long timestamp)
	{
		try {
			// Readings arriving while disabled are dropped entirely, including from the
			// latest-value arrays.
			if (!mSensorsEnabled) return;
			long timeNow = ObtebexSDK.currentTimeMillis();
			switch (sensorType)
			{
			case Sensor.TYPE_ACCELEROMETER:
				Logger.d(TAG, 3, "Update ACCELEROMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
				mHasAccel = true;
				mAcValues[0] = values[0];
				mAcValues[1] = values[1];
				mAcValues[2] = values[2];
				// The accuracy stored is the last one reported through updateAccuracy before this
				// reading.
				mSensorResults.add(new SensorResult(SensorResult.TYPE_ACCELEROMETER, timeNow, mAcValues[0], mAcValues[1], mAcValues[2], mAcAccuracy));
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				Logger.d(TAG, 3, "Update MAGNETOMETER: " + values[0] + ", " + values[1] + ", " + values[2]);
				mHasMagnet = true;
				mMgValues[0] = values[0];
				mMgValues[1] = values[1];
				mMgValues[2] = values[2];
				mSensorResults.add(new SensorResult(SensorResult.TYPE_MAGNETOMETER, timeNow, mMgValues[0], mMgValues[1], mMgValues[2], mMgAccuracy));
				break;
			case Sensor.TYPE_GYROSCOPE:
				Logger.d(TAG, 3, "Update GYROSCOPE: " + values[0] + ", " + values[1] + ", " + values[2]);
				mHasGyro = true;
				mGyValues[0] = values[0];
				mGyValues[1] = values[1];
				mGyValues[2] = values[2];
				mSensorResults.add(new SensorResult(SensorResult.TYPE_GYROSCOPE, timeNow, mGyValues[0], mGyValues[1], mGyValues[2], mGyAccuracy));
				break;
			default:
				break;
			}
		} catch (Throwable e)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Called from onAccuracyChanged; types other than the three tracked sensors are ignored.
	 */
	private synchronized void updateAccuracy(int sensorType, int accuracy)
	{
		switch (sensorType)
		{
		case Sensor.TYPE_ACCELEROMETER: mAcAccuracy = accuracy; break;
		case Sensor.TYPE_MAGNETIC_FIELD: mMgAccuracy = accuracy; break;
		case Sensor.TYPE_GYROSCOPE: mGyAccuracy = accuracy; break;
		default: break;
		}
	}
	
	public void run()
	{
		// Gives this thread its own Looper, which is quit at the end of run.
		Looper.prepare();

		// Setup holds the monitor, so sensor callbacks and getters wait until the sensor and
		// listener fields are assigned.
		synchronized (this)
		{
			try {
				mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
				if (mSensorManager != null)
				{
					// Pick the first available sensor of each type
					List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
					if (sensors.size() > 0) mAccelerometer = sensors.get(0);
					sensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
					if (sensors.size() > 0) mMagnetometer = sensors.get(0);
					sensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
					if (sensors.size() > 0) mGyroscope = sensors.get(0);
					if (mAccelerometer != null){
						// All three listeners forward to the same updateSensor and updateAccuracy
						// methods, which dispatch on the type carried by the event or sensor.
						mAccelListener = new SensorEventListener() {
							public void onSensorChanged(SensorEvent se)
							{
								updateSensor(se.sensor.getType(), se.values, se.timestamp);
							}
							public void onAccuracyChanged(Sensor se, int accur)
							{
								updateAccuracy(se.getType(), accur);
							}
						};
					}
					if (mMagnetometer != null){
						mMagnetListener = new SensorEventListener() {
							public void onSensorChanged(SensorEvent se)
							{
								updateSensor(se.sensor.getType(), se.values, se.timestamp);
							}
							public void onAccuracyChanged(Sensor se, int accur)
							{
								updateAccuracy(se.getType(), accur);
							}
						};
					}
					if (mGyroscope != null){
						mGyroListener = new SensorEventListener() {
							public void onSensorChanged(SensorEvent se)
							{
								updateSensor(se.sensor.getType(), se.values, se.timestamp);
							}
							public void onAccuracyChanged(Sensor se, int accur)
							{
								updateAccuracy(se.getType(), accur);
							}
						};
					}
					// If setup throws, the error is logged and the loop still runs, with the
					// getters returning null.
					if (mAccelerometer != null)
						mSensorManager.registerListener(mAccelListener, mAccelerometer,  SensorManager.SENSOR_DELAY_GAME);
					if (mMagnetometer != null)
						mSensorManager.registerListener(mMagnetListener, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
					if (mGyroscope != null)
						mSensorManager.registerListener(mGyroListener, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
				}
			} catch (Throwable e)
			{
				Logger.d(TAG, 1, Log.getStackTraceString(e));
			}
		}

		while (!mStopFlag)
		{
			// Worked example: with entries stamped 6500, 7500 and 9000 and timeNow 10000, the scan
			// stops at index 1 because 10000 < 10500. Only the 6500 entry is removed.
			long timeNow = ObtebexSDK.currentTimeMillis();
			synchronized (this) {
				// Drop results older than STORAGE_TIMEOUT
				int pos = 0;
				for(; pos < mSensorResults.size(); ++pos)
				{
					SensorResult result = mSensorResults.get(pos);
					if (timeNow < result.time + STORAGE_TIMEOUT)
						break;
				}
				// Clearing the subList view removes the whole stale prefix from the backing list
				// in one call.
				if (pos > 0)
					mSensorResults.subList(0, pos).clear();
			}
			
			// The sleep happens outside the lock, so getters and sensor callbacks can run during
			// it.
			ObtebexSDK.sleep(mTimeout);
		}
		
		synchronized (this) {
			try {
				// Listeners are unregistered at exit whether or not sensors are enabled. Each call is
				// wrapped separately so that one failure does not skip the rest.
				if (mSensorManager != null)
				{
					if (mAccelerometer != null)
					{
						try { mSensorManager.unregisterListener(mAccelListener); } catch (Throwable e) {}
					}
					if (mMagnetometer != null)
					{
						try { mSensorManager.unregisterListener(mMagnetListener); } catch (Throwable e) {}
					}
					if (mGyroscope != null)
					{
						try { mSensorManager.unregisterListener(mGyroListener); } catch (Throwable e) {}
					}
				}
			} catch (Throwable e) {
				Logger.d(TAG, 1, Log.getStackTraceString(e));
			}
		}

		// Quits the Looper prepared at the start of run.
		Looper.myLooper().quit();
		Logger.d(TAG, 2, "Stopped");
	}
}
