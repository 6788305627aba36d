/*
 * Wraps ObtebexSDK in a static facade that configures, starts and stops navigation, and controls
 * NavigationService. initialize writes fixed defaults, starts the SDK and keeps its navigation
 * thread in economic mode. finish tears the SDK down again. The getters and setters go through
 * ObtebexSDK parameters keyed by name. Every method except reportEvent locks on the class, so
 * setup, teardown and service toggling never interleave.
 */
package com.obtebex.navigation_service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.obtebex.naviginesdk.NavigationHelper;
import com.obtebex.naviginesdk.NavigationThread;
import com.obtebex.naviginesdk.ObtebexSDK;

public class NavigationManager
{
    /**
     * Non-null only between a successful initialize and finish; finish and reportEvent treat it as
     * the initialized flag.
     */
    public static NavigationThread Navigation = null;

    /**
     * Defaults are written on every call, before ObtebexSDK.initialize, so any value stored
     * earlier under these keys is overwritten each time.
     */
    public static synchronized boolean initialize(Application application, String userHash, String serverUrl)
    {
        // DEFAULT PARAMETERS SET
        ObtebexSDK.setParameter(application, "actions_update_timeout",           0);
        ObtebexSDK.setParameter(application, "config_loader_timeout",           30);
        ObtebexSDK.setParameter(application, "config_update_timeout",         5*60);
        ObtebexSDK.setParameter(application, "config_retry_timeout",          5*60);
        ObtebexSDK.setParameter(application, "location_update_timeout",         0);
        ObtebexSDK.setParameter(application, "notifications_enabled",           false);
        ObtebexSDK.setParameter(application, "post_beacons_enabled",            false);
        ObtebexSDK.setParameter(application, "post_messages_enabled",           false);
        ObtebexSDK.setParameter(application, "crash_messages_enabled",          false);
        ObtebexSDK.setParameter(application, "economic__bluetooth_scan_enabled", true);
        ObtebexSDK.setParameter(application, "economic__wifi_scan_enabled",     false);
        ObtebexSDK.setParameter(application, "economic__sensors_enabled",       false);
        ObtebexSDK.setParameter(application, "economic__gps_enabled",           false);
        ObtebexSDK.setParameter(application, "economic__navigation_enabled",    true);
        ObtebexSDK.setParameter(application, "economic__active_phase_timeout", 10);
        ObtebexSDK.setParameter(application, "economic__sleep_phase_timeout", 30);
        
        // On failure Navigation is left as it was, which is null on a first call, and the mode is
        // not set.
        if (!ObtebexSDK.initialize(application, userHash, serverUrl)) return false;
        Navigation = ObtebexSDK.getNavigation();
        Navigation.setMode(NavigationThread.MODE_ECONOMIC);
        return true;
    }

    /**
     * Calling this before initialize, or twice, does nothing, because the null check skips
     * ObtebexSDK.finish.
     */
    public static synchronized void finish()
    {
        if (Navigation != null)
        {
            ObtebexSDK.finish();
            Navigation = null;
        }
    }

    public static synchronized void setServerUrl(Context context, String serverUrl)
    {
        ObtebexSDK.setParameter(context, "server_url", serverUrl);
    }

    public static synchronized void setUserHash(Context context, String userHash)
    {
        ObtebexSDK.setParameter(context, "user_hash", userHash);
    }

    public static synchronized void setDebugLevel(Context context, int value)
    {
        ObtebexSDK.setParameter(context, "debug_level", value);
    }

    public static synchronized String getServerUrl(Context context)
    {
        // Falls back to ObtebexSDK.DEFAULT_SERVER_URL when nothing is stored; user hash falls back
        // to an empty string and debug level to 0.
        return ObtebexSDK.getParameter(context, "server_url", ObtebexSDK.DEFAULT_SERVER_URL);
    }

    public static synchronized String getUserHash(Context context)
    {
        return ObtebexSDK.getParameter(context, "user_hash", "");
    }

    public static synchronized int getDebugLevel(Context context)
    {
        return ObtebexSDK.getParameter(context, "debug_level", 0);
    }

    /**
     * Not synchronized, so it reads Navigation without the class lock; events sent before
     * initialize or after finish are silently dropped.
     */
    public static void reportEvent(String msg)
    {
        if (Navigation != null)
            NavigationHelper.postEvent(msg);
    }

    /**
     * Skips the start intent when the service already reports started, so repeated calls don't
     * send repeated intents.
     */
    public static synchronized void startService(Context context)
    {
        if (!NavigationService.isStarted()) context.startService(new Intent(context, NavigationService.class));
    }

    public static synchronized void stopService()
    {
        if (NavigationService.isStarted()) NavigationService.requestToStop();
    }

    /**
     * Stopping uses NavigationService.requestToStop, as stopService does, rather than
     * Context.stopService.
     */
    public static synchronized void toggleService(Context context)
    {
        if (NavigationService.isStarted()) NavigationService.requestToStop();
        else context.startService(new Intent(context, NavigationService.class));
    }

    /**
     * Reports only the service state, not whether initialize succeeded.
     */
    public static synchronized boolean checkService()
    {
        return NavigationService.isStarted();
    }
}
