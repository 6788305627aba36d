package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import stubs.server.StubServer;

/** What the SDK sends and fetches around the signals it hears: actions, beacon posts, messages. */
public class NetSignalsTest extends SdkTestBase
{
    private static String action(int id, int active, String title, int priority)
    {
        return "<item><id>" + id + "</id><active>" + active + "</active><title>" + title + "</title><content>" + title
            + " text</content><image>/img/" + id + ".png</image><frequency>0</frequency><priority>" + priority + "</priority></item>";
    }

    private NavigationThread startWithBeacons() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startSdk();
        return ObtebexSDK.getNavigation();
    }

    private static void hear(NavigationThread navigation, int minor)
    {
        // A sample stamped just before a posting pass is never posted: the beacon advertises again
        // after a while, as a real one does, until its signal is there
        String key = "BEACON:100:" + minor + ":" + UUID;
        for (int attempt = 0; !navigation.getRecentSignals().containsKey(key); attempt++)
        {
            if (attempt == 8) throw new AssertionError("signal " + minor + " was not posted");
            navigation.provideBluetoothMeasurement("b" + minor, "C0:00:00:00:00:0" + minor, -60, iBeaconRecord(UUID, 100, minor, -59));
            try
            {
                waitFor("signal " + minor, 2500, () -> navigation.getRecentSignals().containsKey(key));
            }
            catch (AssertionError notYet)
            {
            }
        }
    }

    @Test
    public void actionsOfTheLocationTurnBeaconDetectionIntoNotification() throws Exception
    {
        demoArchive(new File(dataDir, "locations/42.nvg"));
        File actions = new File(dataDir, "actions/42.xml");
        actions.getParentFile().mkdirs();
        Files.write(actions.toPath(), ("<data><data><location><sublocations><item><beacons><item><id>10</id><uuid>" + UUID
            + "</uuid><major>100</major><minor>1</minor><actions>" + action(7, 1, "Hi", 1) + action(8, 1, "Sale", 2)
            + action(9, 0, "Old", 3) + "</actions></item></beacons></item></sublocations></location></data></data>")
            .getBytes(StandardCharsets.UTF_8));
        ObtebexSDK.setParameter(app, "notifications_enabled", true);
        NavigationThread navigation = startWithBeacons();
        assertTrue(ObtebexSDK.loadLocation(42, 20));
        List<Intent> created = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                created.add(intent);
            }
        }, new IntentFilter("com.obtebex.naviginesdk.NOTIFICATION_CREATED"));

        // A beacon heard in the last 300 s starts the actions download beside the location file
        hear(navigation, 1);
        String local = new File(new File(ObtebexSDK.getLocationFile(42)).getParent(), "actions-42.xml").getPath();
        // The stamp is written under the SDK lock just before the file is read into memory
        waitFor("actions", 20000, () -> ObtebexSDK.getTimeStamp(local) > 0);
        assertTrue(new File(local).isFile());
        assertEquals("H1", requests("/actions").get(0).query.get("userHash"));

        Intent detected = new Intent("com.obtebex.naviginesdk.BEACON_DETECTED");
        app.sendBroadcast(detected.putExtra("beacon_uuid", UUID).putExtra("beacon_major", 100).putExtra("beacon_minor", 1));
        waitFor("notification", 20000, () -> !created.isEmpty());
        // The active action with the highest priority wins
        assertEquals("Sale", created.get(0).getStringExtra("notification_title"));
        assertEquals("Sale text", created.get(0).getStringExtra("notification_content"));
        assertEquals(8, created.get(0).getIntExtra("notification_id", 0));

        // The global cooldown is the app config's notifications_timeout (30 s by default)
        app.sendBroadcast(detected);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created.size());
        ObtebexSDK.setParameter(app, "notifications_timeout", 0);
        app.sendBroadcast(detected);
        waitFor("second notification", 20000, () -> created.size() == 2);
    }

    @Test
    public void postBeaconsSendsSignalsWithTheirKnownGpsPosition() throws Exception
    {
        NavigationThread navigation = startWithBeacons();
        hear(navigation, 1);
        gpsFix(55.75, 37.62);
        hear(navigation, 2);

        ObtebexSDK.setParameter(app, "post_beacons_enabled", true);
        waitFor("byBeacon", 20000, () -> !requests("/v0/locations/byBeacon").isEmpty());
        String data = requests("/v0/locations/byBeacon").get(0).part("data");
        assertFalse(data, bluetooth(data, 1).contains("latitude="));
        assertTrue(data, bluetooth(data, 2).contains("latitude=\"55.75000000\" longitude=\"37.62000000\""));
        // The recent signals are the decoded hashes alone
        assertEquals("[BEACON:100:1:" + UUID + ", BEACON:100:2:" + UUID + "]", navigation.getRecentSignals().keySet().toString());
    }

    private static String bluetooth(String data, int minor)
    {
        Matcher m = Pattern.compile("<bluetooth [^>]*minor=\"" + minor + "\"[^>]*>").matcher(data);
        assertTrue(data, m.find());
        return m.group();
    }

    @Test
    public void eventsAndPositionMessagesReachTheServer() throws Exception
    {
        demoArchive(new File(dataDir, "locations/42.nvg"));
        ObtebexSDK.setParameter(app, "post_messages_enabled", true);
        NavigationThread navigation = startWithBeacons();
        assertTrue(ObtebexSDK.loadLocation(42, 20));

        NavigationHelper.postEvent("door opened");
        navigation.setMode(NavigationThread.MODE_NORMAL);
        waitFor("messages", 20000, () ->
        {
            navigation.provideBluetoothMeasurement("b1", "C0:00:00:00:00:01", -59, iBeaconRecord(UUID, 100, 1, -59));
            return xml().contains("<H ") && xml().contains("<![CDATA[door opened]]></X>");
        });
        // The position at the beacon (10, 10) m of the 40 x 20 m sublocation 1
        assertTrue(xml(), xml().contains(" i=\"1\" kx=\"0.250000\" ky=\"0.500000\" "));
        assertEquals("H1", requests("/xmlParserInsert").get(0).part("userHash"));
    }

    private String xml()
    {
        StringBuilder all = new StringBuilder();
        for (StubServer.Request r : requests("/xmlParserInsert"))
            all.append(r.part("xml")).append('\n');
        return all.toString();
    }
}
