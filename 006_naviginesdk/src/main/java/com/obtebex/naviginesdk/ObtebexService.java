package com.obtebex.naviginesdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * IntentService for wake-ups before Android 8.0. onHandleIntent runs on a worker thread, so the
 * wait loop blocks only that thread.
 */
public class ObtebexService extends IntentService
{
	public static final String	TAG = "OBTEBEX_SDK.ObtebexService";
	
	/** Checks if Obtebex service has been started.
   	 * @param context - current context
   	 * @return true if Obtebex service has been started
	 */
	public static boolean isStarted(Context context)
	{
		// No class is set, so these match the intents that ObtebexReceiver uses before Android
		// 8.0.
		Intent startIntent  = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
		Intent wakeUpIntent = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE");
		PendingIntent startPendingIntent  = PendingIntent.getBroadcast(context, 0, startIntent,  PendingIntent.FLAG_NO_CREATE);
		PendingIntent wakeUpPendingIntent = PendingIntent.getBroadcast(context, 0, wakeUpIntent, PendingIntent.FLAG_NO_CREATE);
		return (startPendingIntent != null || wakeUpPendingIntent != null);
	}

	/** Checks if Obtebex service is awake.
   	 * @param context - current context
   	 * @return true if Obtebex service is loaded and not finished
	 */
	public static boolean isWakeUp(Context context) { return mStarted; }

	/** Starts Obtebex service.
   	 * @param context - current context
	 */
	public static void startService(Context context)
	{
		Intent startIntent  = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_START");
		context.sendBroadcast(startIntent);
	}

	/** Stops Obtebex service, cancels all scheduled tasks.
   	 * @param context - current context
	 */
	public static void stopService(Context context)
	{
		Intent stopIntent   = new Intent("com.obtebex.naviginesdk.ObtebexService.SERVICE_STOP");
		context.sendBroadcast(stopIntent);
		mStarted = false;
	}
	
	public ObtebexService()
	{
		super("ObtebexService");
		mHandler = new Handler();
	}

	@Override
	public void onCreate()
	{
		Logger.d(TAG, 2, "ObtebexService: created at " + ObtebexSDK.timeToString(System.currentTimeMillis()));
		mStarted = true;
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		Logger.d(TAG, 2, "ObtebexService: destroyed at " + ObtebexSDK.timeToString(System.currentTimeMillis()));
		mStarted = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		NavigationThread thread = ObtebexSDK.getNavigation();
		
		// Another component already runs navigation, so this wake-up leaves it alone.
		if (thread != null && thread.isAlive())
		{
			Logger.d(TAG, 2, "ObtebexSDK is already initialized by someone, exiting...");
			return;
		}

		if (!ObtebexSDK.initialize(this, null, null))
		{
			Logger.d(TAG, 1, "ObtebexSDK couldn't be loaded, exiting...");
			return;
		}

	    thread = ObtebexSDK.getNavigation();
		if (thread == null)
		{
			Logger.d(TAG, 1, "ObtebexSDK couldn't be loaded, exiting...");
			return;
		}
		
		ObtebexSDK.setServiceEnabled(true);
		ObtebexSDK.getUserHash();
		ObtebexSDK.getServerUrl();
		
		String location     = ObtebexSDK.getParameter(this, "location",    (String)null);
		int wakeUpTimeout   = ObtebexSDK.getParameter(this, "obtebex_service_wakeup_timeout", Default.OBTEBEX_SERVICE_WAKEUP_TIMEOUT);

		if (location != null)
			thread.loadLocation(location);
		// economic mode
		thread.setMode(4);

		long now = ObtebexSDK.currentTimeMillis();
		// With the default timeout of 10 s, finishTime is now + 10000 ms.
		long finishTime = now + wakeUpTimeout * 1000;
		
		try
		{
			// When stopService clears mStarted, the loop ends within about one second.
			while (mStarted && now < finishTime)
			{
				ObtebexSDK.sleep(1000);
				now = ObtebexSDK.currentTimeMillis();
			}
			Logger.d(TAG, 1, "ObtebexService: done");

			// finish is called only while service mode is still enabled.
			if (ObtebexSDK.isServiceEnabled())
				ObtebexSDK.finish();
		}
		catch (Throwable e)
		{
			Logger.d(TAG, 1, "ObtebexService caught unhandled exception!");
			Logger.d(TAG, 1, Log.getStackTraceString(e));
		}
		mStarted = false;
	}

	private Handler mHandler = null;
	/**
	 * Static and shared. It starts true and is cleared by stopService, by onDestroy and at the end
	 * of onHandleIntent.
	 */
	static private volatile boolean mStarted = true;
}
