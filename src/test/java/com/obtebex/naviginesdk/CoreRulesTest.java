package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** Rules of the classes added beside their callers, and of ObtebexSDK's time and file names. */
public class CoreRulesTest extends SdkTestBase
{
    private static Zone zone(float... xy)
    {
        Zone zone = new Zone();
        for (int i = 0; i < xy.length; i += 2)
            zone.points.add(new LocationPoint(1, xy[i], xy[i + 1]));
        return zone;
    }

    @Test
    public void zoneContainsByEvenOddWithBorderInsideAndIgnoresSubLocation()
    {
        Zone square = zone(0, 0, 20, 0, 20, 20, 0, 20);
        assertTrue(square.contains(new LocationPoint(1, 10, 10)));
        assertTrue(square.contains(new LocationPoint(1, 0, 5)));     // on the border
        assertFalse(square.contains(new LocationPoint(1, 30, 10)));
        assertFalse(square.contains(new LocationPoint(1, -5, 10)));  // the ray crosses two edges
        assertTrue(square.contains(new LocationPoint(2, 10, 10)));   // the sublocation is not compared
        assertFalse(new Zone().contains(new LocationPoint(1, 0, 0)));
        // A ray through a vertex counts once, whichever way the polygon runs
        assertTrue(zone(10, 0, 20, 10, 10, 20, 0, 10).contains(new LocationPoint(1, 5, 10)));
        assertTrue(zone(10, 0, 0, 10, 10, 20, 20, 10).contains(new LocationPoint(1, 5, 10)));

        LocationPoint centre = square.center();
        assertEquals(1, centre.subLocation);
        assertEquals(10f, centre.x, 1e-6);
        assertEquals(10f, centre.y, 1e-6);
        assertFalse(new Zone().center().isValid());
    }

    @Test
    public void filterApDropsMalformedAndLocallyAdministeredBssids()
    {
        assertTrue(FilterAP.filter("HOME", "00:1A:2B:3C:4D:5E"));
        assertFalse(FilterAP.filter("PHONE", "02:1A:2B:3C:4D:5E"));   // locally administered
        assertFalse(FilterAP.filter("HOME", "00:1A:2B:3C:4D"));
        assertFalse(FilterAP.filter("HOME", "00-1A-2B-3C-4D-5E"));
        assertFalse(FilterAP.filter("HOME", "GG:1A:2B:3C:4D:5E"));
        assertFalse(FilterAP.filter("HOME", null));
    }

    @Test
    public void crashIsWrittenToCrashDirAndHandedOnOnce() throws Exception
    {
        final List<Throwable> seen = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler app = (t, e) -> seen.add(e);
        File dir1 = new File(dataDir, "crashes1");
        File dir2 = new File(dataDir, "crashes2");

        Thread.setDefaultUncaughtExceptionHandler(app);
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(dir1.getPath()));
        // A second one replaces the first instead of chaining to it
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(dir2.getPath()));

        RuntimeException boom = new RuntimeException("boom-core");
        Thread thread = new Thread(() -> { throw boom; }, "crasher");
        thread.start();
        thread.join(10000);

        assertEquals(1, seen.size());
        assertSame(boom, seen.get(0));
        assertFalse(dir1.exists());
        File[] files = dir2.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("crash-\\d+-\\d+\\.txt"));
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.contains("Thread: crasher"));
        assertTrue(text.contains("boom-core"));
    }

    @Test
    public void timeIsFormattedAndParsedAsUtc()
    {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));   // whatever the device zone is
        try
        {
            assertEquals("1970-01-01 00:00:00.000", ObtebexSDK.timeToString(0));
            assertEquals("2017-08-15 10:00:00.123", ObtebexSDK.timeToString(1502791200123L));
            assertEquals(1502791200123L, ObtebexSDK.timeFromString("2017-08-15 10:00:00.123"));
            assertEquals(1502791200000L, ObtebexSDK.timeFromString("2017-08-15 10:00:00"));
            assertEquals(0, ObtebexSDK.timeFromString("2017-08-15 10:00"));
            assertEquals(0, ObtebexSDK.timeFromString("2017-08-15 10:00:00.1"));
            assertEquals(0, ObtebexSDK.timeFromString("not a time at all!!"));
            assertEquals(0, ObtebexSDK.timeFromString(null));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void locationFilesAreNamedByIdOrFoldedName() throws Exception
    {
        assertNull(ObtebexSDK.getLocationFile("#42"));   // no home dir before initialize
        startSdk();
        String home = ObtebexSDK.getHomeDir();

        assertEquals(home + "/42/map-42.nvg", ObtebexSDK.getLocationFile("#42"));
        assertEquals(home + "/42", ObtebexSDK.getLocationDir("#42"));
        assertEquals(ObtebexSDK.getLocationFile(42), ObtebexSDK.getLocationFile("#42"));
        assertEquals(home + "/0/map-0.nvg", ObtebexSDK.getLocationFile("#99999999999"));
        assertEquals(home + "/My_Mall_1/My_Mall_1.nvg", ObtebexSDK.getLocationFile("My Mall/1"));
        assertEquals(home + "/a_b_c/a_b_c.nvg", ObtebexSDK.getLocationFile("a ?* b<>|\\c"));
        assertEquals(home + "/Mall_2/Mall_2.nvg", ObtebexSDK.getLocationFile("Mall#2"));
    }
}
