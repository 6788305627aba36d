/*
 * Acts as a static front end to the navigation SDK. initialize has ObtebexSDK start up and then
 * caches its navigation thread in the shared Navigation field, and finish shuts the SDK down and
 * clears that field. The setters and getters store four settings in a private SharedPreferences
 * file, and each getter falls back to a default when its key is unset. The service methods start
 * NavigationService or ask it to stop, based on its started flag. All methods except reportEvent
 * lock on the class.
 */
package com.obtebex.navigation_service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtebex.naviginesdk.NavigationThread;
import com.obtebex.naviginesdk.ObtebexSDK;

public class NavigationHelper
{
	/**
	 * Null until initialize succeeds and again after finish; finish and reportEvent test it to
	 * tell whether the SDK is running.
	 */
	public static NavigationThread Navigation = null;
	
	// Methods for creation/reinitialization of Navigation
	
	public static synchronized boolean initialize(Application mainApplication, String userHash, String serverUrl)
	{
		// If initialization fails, Navigation keeps its previous value rather than being cleared.
		if(!ObtebexSDK.initialize(mainApplication, userHash, serverUrl))
			return false;
		Navigation = ObtebexSDK.getNavigation();
		return true;
	}
	
	public static synchronized void finish()
	{
		// Calling finish twice, or before initialize, does nothing, so ObtebexSDK.finish runs at
		// most once per successful initialize.
		if(Navigation != null)
		{
			ObtebexSDK.finish();
			Navigation = null;
		}
	}
	
	// Methods for setting global parameters
	
	public static synchronized void setServerUrl(Context context, String serverUrl)
	{
		// Every setting lives in the ObtebexSDK.OBTEBEX_SETTINGS file, and each setter's key must match its
		// getter's key.
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server_url", serverUrl);
		// commit writes synchronously, and its boolean result is ignored, so a failed write is not
		// reported to the caller.
		editor.commit();
	}
	
	public static synchronized void setUserHash(Context context, String userHash)
	{
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user_hash", userHash);
		editor.commit();
	}
	
	public static synchronized void setLocationName(Context context, String locationName)
	{
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("location_name", locationName);
		editor.commit();
	}
	
	public static synchronized void setDebugLevel(Context context, int level)
	{
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("debug_level", level);
		editor.commit();
	}
	
	// Methods for retrieving global parameters
	
	public static synchronized String getServerUrl(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		return settings.getString("server_url", ObtebexSDK.DEFAULT_SERVER_URL);
	}
	
	public static synchronized String getUserHash(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		// An empty string stands for no stored user hash; location_name uses the same convention.
		return settings.getString("user_hash", "");
	}
	
	public static synchronized String getLocationName(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		return settings.getString("location_name", "");
	}
	
	public static synchronized int getDebugLevel(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, Context.MODE_PRIVATE);
		// When no level has been stored, 0 is returned.
		return settings.getInt("debug_level", 0);
	}
	
	// Method for reporting events through the navigation thread
	public static void reportEvent(String event)
	{
		// Events are dropped silently while Navigation is null. Posting goes through the SDK's
		// NavigationHelper, which is a different class with the same name.
		if(Navigation != null) com.obtebex.naviginesdk.NavigationHelper.postEvent(event);
	}
	
	// Methods for controlling the service
	
	public static synchronized void startService(Context context)
	{
		// Skips sending a second start intent when the service's flag already reports it started.
		if(!NavigationService.isStarted())
		{
			Intent intent = new Intent(context, NavigationService.class);
			context.startService(intent);
		}
	}
	
	public static synchronized void stopService()
	{
		if(NavigationService.isStarted())
		{
			// Needs no Context, because stopping goes through a static request on
			// NavigationService rather than an intent.
			NavigationService.requestToStop();
		}
	}
	
	public static synchronized void toggleService(Context context)
	{
		if(NavigationService.isStarted())
		{
			NavigationService.requestToStop();
		}
		else
		{
			Intent intent = new Intent(context, NavigationService.class);
			context.startService(intent);
		}
	}
	
	public static synchronized boolean checkService()
	{
		return NavigationService.isStarted();
	}
}
