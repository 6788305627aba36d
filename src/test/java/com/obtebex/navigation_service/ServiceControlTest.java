package com.obtebex.navigation_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.obtebex.naviginesdk.NavigationThread;
import com.obtebex.naviginesdk.ObtebexSDK;
import com.obtebex.naviginesdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** An app starts, checks, stops and toggles the navigation service. */
public class ServiceControlTest extends SdkTestBase
{
    @Test
    public void appStartsChecksStopsAndTogglesTheService() throws Exception
    {
        startServer();
        NavigationManager.setServerUrl(app, serverUrl());
        NavigationManager.setUserHash(app, "H2");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        NavigationHelper.startService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NavigationService.class.getName(), intent.getComponent().getClassName());
        ServiceController<NavigationService> service = Robolectric.buildService(NavigationService.class, intent).create();
        // onCreate: the SDK runs with the stored server and user, in economic mode, under a 60 s alarm
        assertEquals(serverUrl(), ObtebexSDK.getServerUrl());
        assertEquals("H2", ObtebexSDK.getUserHash());
        assertEquals(NavigationThread.MODE_ECONOMIC, NavigationManager.Navigation.getMode());
        assertEquals(60000, alarms.peekNextScheduledAlarm().interval);
        assertTrue(NavigationHelper.checkService());
        NavigationHelper.startService(app);
        assertNull("no second start while it runs", shadowOf(app).getNextStartedService());

        NavigationService running = service.get();
        Thread loop = new Thread(() -> running.onHandleIntent(intent));
        loop.start();
        waitFor("the service loop", 10000, () -> loop.getState() == Thread.State.TIMED_WAITING);
        NavigationHelper.stopService();
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertNull("the loop cancels its alarm", alarms.peekNextScheduledAlarm());
        service.destroy();
        assertFalse(NavigationManager.checkService());
        assertNull(NavigationManager.Navigation);

        // Toggle flips it: on when stopped, off when running
        NavigationManager.toggleService(app);
        Intent again = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(NavigationService.class, again).create();
        NavigationManager.toggleService(app);
        assertNull(shadowOf(app).getNextStartedService());
        service.get().onHandleIntent(again); // returns at once: the stop was requested
        assertNull(alarms.peekNextScheduledAlarm());
        service.destroy();
    }
}
