package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Loading an archive, replaying a message log, routes, GPS and the clock through NavigationThread. */
public class CoreNavigationTest extends SdkTestBase
{
    private static final String MEASURE_XML = "<Location id=\"42\"><Sublocation id=\"1\">"
        + "<point name=\"p1\" uuid=\"m1\" kx=\"0.5\" ky=\"0.25\" quality=\"3\" duration=\"10\" deviceId=\"d1\" deviceModel=\"Abc X1\""
        + " timeLabel=\"2017-08-15 10:00:00\"><entry type=\"WIFI\" bssid=\"00:1A:2B:3C:4D:5E\" frequency=\"2412\" value=\"-60\"/></point>"
        + "<line name=\"l1\" kx1=\"0\" ky1=\"0\" kx2=\"1\" ky2=\"0.5\"/></Sublocation></Location>";
    private static final String VENUES_XML = "<Location id=\"42\"><Sublocation id=\"1\"><Venue id=\"801\" kx=\"0.75\" ky=\"0.5\" categoryId=\"3\">"
        + "<name>Cafe</name><description>Coffee</description><phone>123</phone><image>cafe.png</image></Venue>"
        + "<Venue id=\"802\"><name>Shop</name></Venue></Sublocation></Location>";

    private NavigationThread loadDemo() throws Exception
    {
        File archive = zip(new File(dataDir, "demo.nvg"), "config.xml", CONFIG_XML, "beacons.xml", BEACONS_XML,
                           "measure.xml", MEASURE_XML, "venues.xml", VENUES_XML, "zones.xml", ZONES_XML, "version.txt", "7");
        NavigationThread navigation = ObtebexSDK.getNavigation();
        assertTrue(navigation.getLastError(), navigation.loadLocation(archive.getPath()));
        return navigation;
    }

    private static String message(int number, int major)
    {
        return "<message request=\"navigate\" packetNumber=\"" + number + "\">\n<device type=\"android\" model=\"Abc X1\" id=\"dev1\""
            + " buildVersion=\"e44e2c64\" battery=\"87\" location=\"42:7\" time=\"2017-08-15 10:00:00.000\" serverTime=\"\"/>\n"
            + "<entries>\n<entry type=\"BEACON\" bssid=\"(" + major + ",00001," + UUID + ")\" rssi=\"-59\" power=\"-59\""
            + " battery=\"0\" distance=\"1.00\" offset=\"40\"/>\n</entries>\n</message>\n\n";
    }

    @Test
    public void loadLocationReadsEveryPartOfTheArchive() throws Exception
    {
        startSdk();
        NavigationThread navigation = loadDemo();

        Location location = navigation.getLocation();
        assertEquals(42, location.id);
        assertEquals("Demo Mall", location.name);
        assertEquals(7, location.version);
        assertEquals(42, ObtebexSDK.getParameter(app, "location_id", 0));
        assertEquals(1, location.subLocations.size());
        SubLocation sub = location.getSubLocation(1);
        assertEquals(40f, sub.width, 0);
        assertEquals("f1.png", sub.pngFile);

        assertEquals(3, sub.measureList.size());    // the beacon, then the measure point and line
        MeasureObject point = sub.measureList.get(1);
        assertEquals(MeasureObject.MEASURE_POINT, point.type);
        assertEquals("<entry type=\"WIFI\" bssid=\"00:1A:2B:3C:4D:5E\" frequency=\"2412\" value=\"-60\"/>", point.entries.get(0));
        MeasureObject line = sub.measureList.get(2);
        assertEquals(MeasureObject.MEASURE_LINE, line.type);
        assertEquals(0.5f, line.ky2, 0);
        assertEquals(MeasureObject.STATUS_MOD, line.status);   // no uuid: a new one, marked modified
        assertFalse(line.uuid.isEmpty());
        assertEquals(100, sub.measureList.get(0).beaconMajor);

        Venue venue = location.getVenue(801);   // each venue by its own id
        assertEquals("Cafe", venue.name);
        assertEquals(3, venue.category);
        assertEquals("Shop", location.getVenue(802).name);
        Zone zone = location.getZone(5);
        assertEquals("West", zone.name);
        assertEquals(20f, zone.points.get(1).x, 1e-6);
        assertEquals(1, navigation.getZones(new LocationPoint(1, 5, 5)).size());
        assertEquals(0, navigation.getZones(new LocationPoint(1, 30, 5)).size());

        assertTrue(navigation.loadLocation(""));
        assertFalse(navigation.hasLocation());
        assertEquals(0, ObtebexSDK.getParameter(app, "location_id", -1));
    }

    @Test
    public void brokenArchivesFailWithTheirErrorText() throws Exception
    {
        startSdk();
        NavigationThread navigation = ObtebexSDK.getNavigation();
        String noConfig = zip(new File(dataDir, "noconfig.nvg"), "beacons.xml", BEACONS_XML).getPath();
        String badConfig = zip(new File(dataDir, "badconfig.nvg"), "config.xml", "<Map id=\"42\"/>").getPath();

        assertFalse(navigation.loadLocation(noConfig));
        assertEquals("Invalid or corrupted location file (unable to read 'config.xml')!", navigation.getLastError());
        assertNull(navigation.lookupLocation(noConfig));
        assertFalse(navigation.loadLocation(badConfig));
        assertEquals("Invalid or corrupted 'config.xml'!", navigation.getLastError());
        assertNull(navigation.lookupLocation(badConfig));
        assertFalse(navigation.hasLocation());
    }

    @Test
    public void replayedLogGivesErrorThenPositionThenIdle() throws Exception
    {
        startSdk();
        NavigationThread navigation = loadDemo();
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 10; i++)
            log.append(message(i, 999));          // no known beacon
        for (int i = 10; i < 20; i++)
            log.append(message(i, 100));          // the beacon at (10, 10) m
        File file = new File(dataDir, "navigation.log");
        Files.write(file.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));

        navigation.setNavigationFile(file.getPath());
        navigation.setMode(NavigationThread.MODE_FILE);
        waitFor("an error code", 20000, () -> navigation.getErrorCode() != 0);
        assertEquals(0, navigation.getDeviceInfo().subLocation);

        waitFor("a position", 20000, () -> navigation.getDeviceInfo().subLocation == 1);
        DeviceInfo info = navigation.getDeviceInfo();
        assertEquals(0, info.errorCode);
        assertEquals("dev1", info.id);
        assertEquals(42, info.location);
        assertEquals(10f, info.x, 0.5);
        assertEquals(10f, info.y, 0.5);
        assertEquals(5, info.zones.get(0).id);

        waitFor("the end of the file", 20000, () -> navigation.getMode() == NavigationThread.MODE_IDLE);

        // A last message that ends the file without a blank line is still navigated
        File track = new File(dataDir, "track.txt");
        navigation.setTrackFile(track.getPath());
        Files.write(file.toPath(), message(20, 100).trim().getBytes(StandardCharsets.UTF_8));
        navigation.setNavigationFile(file.getPath());
        navigation.setMode(NavigationThread.MODE_FILE);
        waitFor("the end of the file", 20000, () -> navigation.getMode() == NavigationThread.MODE_IDLE);
        assertTrue(track.exists());
    }

    @Test
    public void makeRouteJoinsTheTwoPoints() throws Exception
    {
        startSdk();
        NavigationThread navigation = loadDemo();
        LocationPoint p = new LocationPoint(1, 5, 2);
        LocationPoint q = new LocationPoint(1, 35, 15);
        RoutePath route = navigation.makeRoute(p, q);
        LocationPoint first = route.points.get(0);
        LocationPoint last = route.points.get(route.points.size() - 1);
        assertEquals(5f, first.x, 0.01);
        assertEquals(2f, first.y, 0.01);
        assertEquals(1, last.subLocation);
        assertEquals(35f, last.x, 0.01);
        assertEquals(15f, last.y, 0.01);
        assertEquals(Math.hypot(30, 13), route.length, 0.01);
        assertNull(navigation.makeRoute(p, new LocationPoint(9, 1, 1)));   // unknown sublocation

        navigation.cancelLocation();
        assertNull(navigation.makeRoute(p, q));
    }

    @Test
    public void clockAndGpsFollowTheirReferences() throws Exception
    {
        startSdk();
        long before = System.currentTimeMillis();
        long now = ObtebexSDK.currentTimeMillis();
        long after = System.currentTimeMillis();
        assertTrue(now + " not in [" + before + ", " + after + "]", now >= before && now <= after);

        SubLocation sub = loadDemo().getLocation().getSubLocation(1);
        double[] anchor = sub.getGpsCoordinates(0, 0);
        assertEquals(55.75, anchor[0], 1e-5);
        assertEquals(37.62, anchor[1], 1e-5);
        GlobalPoint origin = new GlobalPoint(anchor[0], anchor[1]);
        double[] east = sub.getGpsCoordinates(20, 0);      // at azimuth 0, x runs east
        assertEquals(anchor[0], east[0], 1e-9);
        assertTrue(east[1] > anchor[1]);
        assertEquals(20, origin.distanceTo(new GlobalPoint(east[0], east[1])), 0.1);
        double[] south = sub.getGpsCoordinates(0, 10);     // and y runs south
        assertEquals(anchor[1], south[1], 1e-9);
        assertTrue(south[0] < anchor[0]);
        assertEquals(10, origin.distanceTo(new GlobalPoint(south[0], south[1])), 0.1);
    }
}
