package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Background wake-ups: ObtebexReceiver and its alarms, ObtebexService, BootReceiver, ObtebexJobService. */
public class HostServiceTest extends SdkTestBase
{
    private static final String START = "com.obtebex.naviginesdk.ObtebexService.SERVICE_START";
    private static final String WAKE = "com.obtebex.naviginesdk.ObtebexService.SERVICE_WAKE";

    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
    }

    private ScheduledAlarm alarm(String action)
    {
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getAction().equals(action)) return a;
        return null;
    }

    private void send(Intent intent)
    {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings an earlier run of the app left: server, user and the service switch. */
    private void settings(boolean serviceEnabled) throws Exception
    {
        startServer();
        ObtebexSDK.setParameter(app, "server_url", serverUrl());
        ObtebexSDK.setParameter(app, "user_hash", "H1");
        ObtebexSDK.setParameter(app, "obtebex_service_enabled", serviceEnabled);
        ObtebexSDK.setParameter(app, "obtebex_service_wakeup_timeout", 1);
    }

    private boolean economic()
    {
        NavigationThread navigation = ObtebexSDK.getNavigation();
        return navigation != null && navigation.getMode() == NavigationThread.MODE_ECONOMIC;
    }

    @Test
    public void wakeAlarmRunsTheSdkInEconomicModeUntilItsTimeout() throws Exception
    {
        settings(true);
        ObtebexService.startService(app);
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm wake = alarm(WAKE);
        assertEquals(AlarmManager.RTC_WAKEUP, wake.type);
        assertEquals(60000, wake.interval);
        assertTrue(ObtebexService.isStarted(app));
        assertTrue(ObtebexJobService.isStarted(app));

        alarms().fireAlarm(wake);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ObtebexService.class.getName(), intent.getComponent().getClassName());
        ObtebexService service = Robolectric.buildService(ObtebexService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        waitFor("economic mode", 10000, this::economic);
        NavigationThread navigation = ObtebexSDK.getNavigation();
        waitFor("the end of the wake-up", 10000, () -> !worker.isAlive());
        assertNull(ObtebexSDK.getNavigation());
        waitFor("the navigation thread to stop", 10000, () -> !navigation.isAlive());
        assertFalse(ObtebexService.isWakeUp(app));

        ObtebexService.stopService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(ObtebexService.isStarted(app));
        assertFalse(ObtebexJobService.isStarted(app));
    }

    @Test
    public void bootAndPackageReplacementScheduleTheStartInAMinute() throws Exception
    {
        settings(true);
        long before = System.currentTimeMillis();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm start = alarm(START);
        assertEquals(AlarmManager.RTC_WAKEUP, start.type);
        assertTrue(start.triggerAtTime >= before + 60000 && start.triggerAtTime <= System.currentTimeMillis() + 60000);
        assertTrue(ObtebexService.isStarted(app));
        alarms().fireAlarm(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, alarm(WAKE).interval);

        ObtebexService.stopService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(START));
        // Under Robolectric the manifest filter (scheme package) takes the action without data, not a package: Uri
        send(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(START).type);
    }

    @Test
    public void switchedOffTheServiceIsNeitherScheduledNorWoken() throws Exception
    {
        settings(false);
        ObtebexService.startService(app);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(ObtebexService.isStarted(app));

        // An alarm set while it was on keeps firing, but starts nothing once it is off
        ObtebexSDK.setParameter(app, "obtebex_service_enabled", true);
        ObtebexService.startService(app);
        shadowOf(Looper.getMainLooper()).idle();
        ObtebexSDK.setParameter(app, "obtebex_service_enabled", false);
        alarms().fireAlarm(alarm(WAKE));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            assertNotEquals(ObtebexService.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void jobRunsOneEconomicWakeUpAndFinishes() throws Exception
    {
        settings(true);
        ObtebexSDK.setParameter(app, "location_file", demoArchive(new File(dataDir, "demo.nvg")).getPath());
        ObtebexJobService job = Robolectric.buildService(ObtebexJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        waitFor("economic mode", 10000, this::economic);
        assertTrue(ObtebexSDK.isServiceEnabled());
        waitFor("jobFinished", 10000, () -> shadowOf(job).getIsJobFinished());
        assertNull(ObtebexSDK.getNavigation());
        assertEquals(42, ObtebexSDK.getParameter(app, "location_id", 0));   // it navigated with the last location
    }

    @Test
    public void serviceAndJobLeaveAnSdkTheAppStartedAlone() throws Exception
    {
        settings(true);
        startSdk();
        NavigationThread navigation = ObtebexSDK.getNavigation();
        Robolectric.buildService(ObtebexService.class).create().get().onHandleIntent(new Intent());
        ObtebexJobService job = Robolectric.buildService(ObtebexJobService.class).create().get();
        job.onStartJob(null);
        waitFor("jobFinished", 10000, () -> shadowOf(job).getIsJobFinished());
        assertSame(navigation, ObtebexSDK.getNavigation());
        assertTrue(navigation.isAlive());
        assertEquals(NavigationThread.MODE_IDLE, navigation.getMode());
    }
}
