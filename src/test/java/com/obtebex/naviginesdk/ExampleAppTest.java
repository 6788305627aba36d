package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * What an app does: start the SDK against a server (here the stub server with the demo archive),
 * load location 42, navigate (here by replaying recorded messages), print the position and a
 * route, and show the map.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleAppTest extends SdkTestBase
{
    @Test
    public void appStartsTheSdkNavigatesAndShowsTheMap() throws Exception
    {
        demoArchive(new File(dataDir, "locations/42.nvg"));
        startServer();
        assertTrue(ObtebexSDK.initialize(app, "H1", serverUrl()));
        assertTrue(ObtebexSDK.loadLocation("#42", 30));
        NavigationThread navigation = ObtebexSDK.getNavigation();

        // Recorded input: a beacon of the archive heard at about 2 m, once a second
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 10; i++)
            log.append("<message request=\"navigate\" packetNumber=\"" + i + "\"><device type=\"android\" model=\"Example\""
                + " id=\"example\" buildVersion=\"e44e2c64\" battery=\"90\" location=\"42:7\" time=\"2017-08-15 10:00:0" + i
                + ".000\" serverTime=\"\"/><entries><entry type=\"BEACON\" bssid=\"(00100,00001," + UUID + ")\" rssi=\"-65\""
                + " power=\"-59\" battery=\"0\" distance=\"2.00\" offset=\"40\"/></entries></message>\n\n");
        File messages = new File(dataDir, "messages.log");
        Files.write(messages.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        navigation.setNavigationFile(messages.getPath());
        navigation.setMode(NavigationThread.MODE_FILE);

        DeviceInfo[] fix = new DeviceInfo[1];
        waitFor("a position", 20000, () -> (fix[0] = navigation.getDeviceInfo()).subLocation > 0);
        DeviceInfo device = fix[0];
        System.out.println(String.format(Locale.ENGLISH, "Position: location %d, sublocation %d, x=%.2f m, y=%.2f m, r=%.2f m, zone %s",
            device.location, device.subLocation, device.x, device.y, device.r, device.zones.get(0).name));

        LocationPoint here = new LocationPoint(device.subLocation, device.x, device.y);
        here.location = device.location;
        RoutePath route = navigation.makeRoute(here, new LocationPoint(1, 35.0f, 10.0f));
        System.out.println(String.format(Locale.ENGLISH, "Route to (35, 10): %.2f m, %d points",
            route.length, route.points.size()));

        LocationView map = new LocationView(app);
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 200);
        assertTrue(map.loadSubLocation(navigation.getLocation().getSubLocation(device.subLocation)));
        map.setZoomFactor(4.0f);
        map.setTargetPoint(here);
        System.out.println(String.format(Locale.ENGLISH, "Map: %.0f x %.0f m, zoom %.1f px/m, centred on (%.2f, %.2f)",
            map.getMapWidth(), map.getMapHeight(), map.getZoomFactor(), map.getTargetPoint().x, map.getTargetPoint().y));

        assertEquals(42, device.location);
        assertEquals("West", device.zones.get(0).name);
        assertEquals(25.0f, route.length, 0.5f);
        assertEquals(device.x, map.getTargetPoint().x, 0.01f);
    }
}
