package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;

/** Starting and finishing the SDK. */
public class CoreStartTest extends SdkTestBase
{
    @Test
    public void initializeSavesSettingsAndRunsNavigationUntilFinish() throws Exception
    {
        startServer();
        assertTrue(ObtebexSDK.initialize(app, "H1", serverUrl()));

        SharedPreferences prefs = app.getSharedPreferences(ObtebexSDK.OBTEBEX_SETTINGS, 0);
        assertEquals("H1", prefs.getString("user_hash", null));
        assertEquals(serverUrl(), prefs.getString("server_url", null));
        assertEquals(ObtebexSDK.getDeviceId(), prefs.getString("device_id", null));
        assertTrue(new File(ObtebexSDK.getHomeDir()).isDirectory());
        final NavigationThread navigation = ObtebexSDK.getNavigation();
        assertTrue(navigation.isAlive());
        waitFor("the first config request", 20000, () -> !requests("/v0/apps/config").isEmpty());

        // A URL without http(s):// gives the default, which is what gets saved
        assertTrue(ObtebexSDK.initialize(app, null, "127.0.0.1:" + server.port()));
        assertEquals(ObtebexSDK.DEFAULT_SERVER_URL, ObtebexSDK.getServerUrl());
        assertEquals(ObtebexSDK.DEFAULT_SERVER_URL, prefs.getString("server_url", null));
        assertEquals("H1", ObtebexSDK.getUserHash());

        ObtebexSDK.finish();
        assertNull(ObtebexSDK.getNavigation());
        waitFor("the navigation thread to stop", 10000, () -> !navigation.isAlive());
    }
}
