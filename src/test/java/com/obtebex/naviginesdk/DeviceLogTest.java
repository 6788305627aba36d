package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Logging: Logger levels and its file, debug_level, the message log and the track file of NavigationThread. */
public class DeviceLogTest extends SdkTestBase
{
    private static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";

    private static String read(File file)
    {
        try
        {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** The track lines without their time stamp. */
    private static List<String> positions(File track)
    {
        List<String> list = new ArrayList<String>();
        for (String line : read(track).split("\n"))
            if (!line.isEmpty()) list.add(line.substring(24));
        return list;
    }

    @Test
    public void loggerKeepsLevelsPerTagAndWritesItsFile() throws Exception
    {
        File file = new File(dataDir, "sdk.log");
        Logger.setLogFile(file.getPath());
        Logger.setLogLevel(2);
        Logger.setLogLevel("Quiet", 0);     // an override below the global level still wins
        Logger.setLogLevel("Loud", 4);
        Logger.d("T", 2, "two");
        Logger.d("T", 3, "three");
        Logger.d("T", 0, "zero");
        Logger.d("Quiet", 1, "one");
        Logger.d("Loud", 4, "four");

        List<String> shown = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.matches("T|Quiet|Loud")) shown.add(item.tag + ":" + item.msg);
        assertEquals(Arrays.asList("T:two", "Loud:four"), shown);
        String[] lines = read(file).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("\\[" + STAMP + " - T\\]: two"));
        assertTrue(lines[1], lines[1].matches("\\[" + STAMP + " - Loud\\]: four"));
    }

    @Test
    public void initializeLogsToHomeDirAndEveryPassRereadsDebugLevel() throws Exception
    {
        ObtebexSDK.setParameter(app, "debug_level", 2);
        startSdk();
        String text = read(new File(ObtebexSDK.getHomeDir(), "Obtebex.log"));
        assertTrue(text, text.contains(" - " + ObtebexSDK.TAG + "]: SDK initialize: DeviceId  = " + ObtebexSDK.getDeviceId() + "\n"));
        assertTrue(ShadowLog.getLogsForTag(ObtebexSDK.TAG).stream().anyMatch(i -> i.msg.equals("SDK initialize: UserHash  = H1")));

        ObtebexSDK.setParameter(app, "debug_level", 3);
        waitFor("the running SDK to take debug_level 3", 10000, () -> Logger.getLogLevel() == 3);
    }

    @Test
    public void normalModeMessageLogReplaysInFileModeToTheSameTrack() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        startSdk();
        String archive = zip(new File(dataDir, "demo.nvg"), "config.xml", CONFIG_XML, "zones.xml", ZONES_XML, "version.txt", "7",
                             "beacons.xml", BEACONS_XML.replace("kx=\"0.25\"", "kx=\"0.75\"")).getPath();   // at (30, 10) m
        NavigationThread navigation = ObtebexSDK.getNavigation();
        assertTrue(navigation.loadLocation(archive));
        navigation.setMode(NavigationThread.MODE_NORMAL);
        waitFor("an LE scan", 10000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        byte[] record = Arrays.copyOf(iBeaconRecord(UUID, 100, 1, -59), 62);
        File log = new File(dataDir, "messages.log");
        File track = new File(dataDir, "track.txt");
        navigation.setLogFile(log.getPath());
        navigation.setTrackFile(track.getPath());
        waitFor("three track lines", 20000, () ->
        {
            scan.onLeScan(adapter.getRemoteDevice("C0:00:00:00:00:01"), -59, record);
            return read(track).split("\n").length >= 3;
        });
        ObtebexSDK.finish();
        waitFor("the navigation thread to stop", 10000, () -> !navigation.isAlive());
        for (String line : read(track).split("\n"))     // time loc sub x y r az
            assertTrue(line, line.matches(STAMP + " 42 1 30\\.00 10\\.00 1\\.00 0\\.00"));

        startSdk();                                     // a later session replays the log
        NavigationThread replay = ObtebexSDK.getNavigation();
        assertTrue(replay.loadLocation(archive));
        File log2 = new File(dataDir, "replayed.log");
        File track2 = new File(dataDir, "replayed.txt");
        replay.setLogFile(log2.getPath());
        replay.setTrackFile(track2.getPath());
        replay.setNavigationFile(log.getPath());
        replay.setMode(NavigationThread.MODE_FILE);
        waitFor("the end of the log", 20000, () -> replay.getMode() == NavigationThread.MODE_IDLE);
        assertEquals(positions(track), positions(track2));
        assertEquals(Arrays.asList(read(log).trim().split("\n{2,}")), Arrays.asList(read(log2).trim().split("\n{2,}")));
    }
}
