package com.obtebex.navigation_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.obtebex.naviginesdk.ObtebexSDK;
import com.obtebex.naviginesdk.SdkTestBase;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StubServer;

/** The service detects the location by the beacons heard, loads it, navigates and reports zones. */
public class ServiceWorkTest extends SdkTestBase
{
    private StubServer https;
    private Thread loop;
    private ServiceController<NavigationService> service;

    @After
    public void stopService() throws Exception
    {
        NavigationService.requestToStop();
        if (loop != null) loop.join(5000);
        if (service != null) service.destroy();
        if (https != null) https.stop();
    }

    @Test
    public void serviceDetectsLoadsNavigatesAndReportsItsZone() throws Exception
    {
        demoArchive(new File(dataDir, "locations/42.nvg"));
        // The fixed host direct.vendor.example resolves here (hosts file); the build's key store serves it
        https = StubServer.startHttps(dataDir, 443, new File(System.getProperty("javax.net.ssl.trustStore")), "changeit");
        runService(1);
        // Economic mode: the fix comes in the first 10 s active phase, or after a 30 s sleep on a slow start
        waitFor("the zone report", 60000, () -> hear(1) && !at(https, "/").isEmpty());

        assertTrue(requests("/v0/locations/byBeacon").get(0).part("data").contains("major=\"100\" minor=\"1\""));
        assertEquals("Demo Mall", ObtebexSDK.getParameter(app, "advertising__location_name", ""));
        assertEquals(7, ObtebexSDK.getParameter(app, "advertising__location_version", 0));
        assertTrue(new File(ObtebexSDK.getLocationFile("Demo Mall")).isFile());
        assertEquals("Demo Mall", NavigationManager.Navigation.getLocationName());
        StubServer.Request report = at(https, "/").get(0);
        assertEquals("H1", report.part("userHash"));
        // Beacon at (10, 10) m of 40 x 20 m, inside zone 5
        assertTrue(report.part("xml"), report.part("xml").matches("<Z d=\"[^\"]+\" i=\"1\" kx=\"0.250000\" ky=\"0.500000\" z=\"5\"/>\n"));
        waitFor("the sent lines cleared", 10000,
                () -> ObtebexSDK.getSettings().getStringSet("advertising__zone_strings", null) == null);

        // The InstanceID token, saved once the server took it
        String token = InstanceID.getInstance(app).getToken(NavigationService.GCM_SENDER_ID, "GCM", null);
        waitFor("cloud setup", 10000, () -> token.equals(ObtebexSDK.getParameter(app, "gcm_token", "")));
        StubServer.Request setup = at(https, "/device/cloudSetup").get(0);
        assertEquals(token, setup.part("token"));
        assertEquals("android", setup.part("deviceType"));
        assertEquals(ObtebexSDK.getDeviceId(), setup.part("deviceId"));
    }

    @Test
    public void beaconsOfNoKnownLocationLoadNothing() throws Exception
    {
        demoArchive(new File(dataDir, "locations/42.nvg"));
        runService(2);
        // The server answers {}: the service clears the stored location and asks for no archive
        waitFor("the detection answer", 15000,
                () -> hear(2) && ObtebexSDK.getSettings().contains("advertising__location_version"));
        assertEquals(1, requests("/v0/locations/byBeacon").size());
        assertEquals("", ObtebexSDK.getParameter(app, "advertising__location_name", "x"));
        assertEquals(0, ObtebexSDK.getParameter(app, "advertising__location_version", -1));
        assertTrue(requests("/locations").isEmpty());
        assertFalse(NavigationManager.Navigation.hasLocation());
    }

    /** Starts the service with the stored server and user; its loop runs once beacon minor is heard. */
    private void runService(int minor) throws Exception
    {
        startServer();
        NavigationManager.setServerUrl(app, serverUrl());
        NavigationManager.setUserHash(app, "H1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NavigationManager.startService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(NavigationService.class, intent).create();
        waitFor("an LE scan", 10000, () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        hear(minor);
        loop = new Thread(() -> service.get().onHandleIntent(intent));
        loop.start();
    }

    /** Delivers the iBeacon major 100 / minor to the running LE scan; always true (for waitFor). */
    private boolean hear(int minor)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try
        {
            for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0]))
                cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -59, iBeaconRecord(UUID, 100, minor, -59));
        }
        catch (ConcurrentModificationException e)
        {
            // the scan started or stopped meanwhile (the shadow's set is not thread-safe); next round
        }
        return true;
    }

    private static List<StubServer.Request> at(StubServer s, String path)
    {
        return s.received().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }
}
