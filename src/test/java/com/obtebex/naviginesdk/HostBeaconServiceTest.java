package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** BeaconReceiver and BeaconService: the actions of a map matched against the beacons heard. */
public class HostBeaconServiceTest extends SdkTestBase
{
    private static String actions(String extraAction)
    {
        return "<data><data><location><sublocations><item><beacons><item><id>10</id><uuid>" + UUID + "</uuid>"
            + "<major>100</major><minor>1</minor><actions><item><id>7</id><active>1</active><title>Hi</title>"
            + "<content>Text</content><image>/img/7.png</image><frequency>30</frequency><priority>1</priority></item>"
            + extraAction + "</actions></item></beacons></item></sublocations></location></data></data>";
    }

    private final List<Intent> posted = new ArrayList<Intent>();

    /** Points the service at the stub server, sets user and map, and runs its loop on a worker thread. */
    private Thread runService(Intent intent) throws Exception
    {
        startServer();
        app.getSharedPreferences("BeaconService", 0).edit()
            .putString("location_server_address", "127.0.0.1:" + server.port())
            .putBoolean("location_server_ssl_enabled", false).commit();
        BeaconService.setUserHash("H1");
        BeaconService.setMapId(42);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i) { posted.add(i); }
        }, new IntentFilter("com.obtebex.obtebex.beacon_action"));
        BeaconService service = Robolectric.buildService(BeaconService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        return worker;
    }

    private void stop(Thread worker) throws Exception
    {
        BeaconService.requestToStop();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void scannedBeaconTriggersTheDownloadedActionOfItsMap() throws Exception
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Files.createDirectories(new File(dataDir, "actions").toPath());
        Files.write(new File(dataDir, "actions/42.xml").toPath(), actions("").getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), intent.getComponent().getClassName());

        Thread worker = runService(intent);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // Android hands over the whole 62-byte advertising buffer, zero-padded
        byte[] record = Arrays.copyOf(iBeaconRecord(UUID, 100, 1, -59), 62);
        // The scanner keeps reporting the beacon, as a real one does, until the action is sent
        waitFor("the beacon action", 15000, () ->
        {
            scan.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:01"), -65, record);
            return !posted.isEmpty();
        });
        stop(worker);

        assertTrue(new File(app.getCacheDir(), "beacons_42.xml").exists());
        assertEquals("H1", requests("/actions").get(0).query.get("userHash"));
        assertEquals("42", requests("/actions").get(0).query.get("locationId"));
        Intent action = posted.get(0);
        assertEquals(7, action.getIntExtra("beacon_action_id", 0));
        assertEquals("Hi", action.getStringExtra("beacon_action_title"));
        assertEquals("Text", action.getStringExtra("beacon_action_content"));
        assertTrue(app.getSharedPreferences("BeaconService", 0).getLong("notification_time_7", 0) > 0);
    }

    @Test
    public void queuedBeaconMatchesAFreshCacheAndAnInactiveActionStaysQuiet() throws Exception
    {
        File cache = new File(app.getCacheDir(), "beacons_42.xml");
        String inactive = "<item><id>8</id><active>0</active><title>Off</title><content>No</content></item>";
        // A beacon listed without actions comes first and leaves the others usable
        String withoutActions = "<beacons><item><id>11</id><uuid>" + UUID + "</uuid><major>100</major><minor>2</minor></item>";
        Files.write(cache.toPath(), actions(inactive).replace("<beacons>", withoutActions).getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences("BeaconService", 0).edit()
            .putLong("download_time", System.currentTimeMillis() / 1000).commit();
        BeaconService.addBeacon(UUID, 100, 1);

        Thread worker = runService(new Intent(app, BeaconService.class));
        waitFor("the beacon action", 15000, () -> !posted.isEmpty());
        stop(worker);

        assertEquals(7, posted.get(0).getIntExtra("beacon_action_id", 0));
        assertTrue(requests("/actions").isEmpty());
        SharedPreferences prefs = app.getSharedPreferences("BeaconService", 0);
        assertFalse(prefs.contains("notification_time_8"));
    }
}
