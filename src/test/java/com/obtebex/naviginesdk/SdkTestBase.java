package com.obtebex.naviginesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.libnavigate.LibNavigate;
import stubs.server.StubServer;

/**
 * Test support: every test gets the SDK's static state as it was at class load, a fresh
 * application, and helpers for the stub server, archives and polling.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase
{
    public static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    /** The archive of native.md §6: location 42, sublocation 1 (40 x 20 m), one beacon, one zone. */
    public static final String CONFIG_XML = "<Location id=\"42\" name=\"Demo Mall\"><Sublocation id=\"1\" name=\"F1\">"
        + "<Files><File type=\"PNG\" name=\"f1.png\"/></Files><Metrics width_meters=\"40\" height_meters=\"20\"/>"
        + "<GPS latitude_deg=\"55.75\" longitude_deg=\"37.62\" azimuth_angle_deg=\"0\"/></Sublocation></Location>";
    public static final String BEACONS_XML = "<Location id=\"42\"><Sublocation id=\"1\"><beacon id=\"1\" name=\"b1\" uuid=\""
        + UUID + "\" major=\"100\" minor=\"1\" kx=\"0.25\" ky=\"0.5\" power=\"-59\"/></Sublocation></Location>";
    public static final String ZONES_XML = "<Location id=\"42\"><Sublocation id=\"1\"><Zone id=\"5\" uuid=\"z5\" name=\"West\" color=\"#F00\">"
        + "<Vertex kx=\"0\" ky=\"0\"/><Vertex kx=\"0.5\" ky=\"0\"/><Vertex kx=\"0.5\" ky=\"1\"/><Vertex kx=\"0\" ky=\"1\"/></Zone></Sublocation></Location>";

    private static final String[] STATE_CLASSES = {
        "com.obtebex.naviginesdk.ObtebexSDK", "com.obtebex.naviginesdk.NavigationHelper",
        "com.obtebex.naviginesdk.BeaconService", "com.obtebex.naviginesdk.ObtebexService",
        "com.obtebex.naviginesdk.ObtebexJobService", "com.obtebex.naviginesdk.Logger",
        "com.obtebex.naviginesdk.NetworkUtils", "com.obtebex.naviginesdk.LocationLoader",
        "com.obtebex.naviginesdk.MeasurerThread", "com.obtebex.navigation_service.NavigationManager",
        "com.obtebex.navigation_service.NavigationHelper", "com.obtebex.navigation_service.NavigationService",
        "com.google.android.gms.iid.InstanceID" };
    private static Map<Field, Object> initialState = null;

    protected Application app;
    protected File dataDir;
    protected StubServer server;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUpSdk() throws Exception
    {
        if (initialState == null)
        {
            initialState = new LinkedHashMap<Field, Object>();
            for (String name : STATE_CLASSES)
            {
                for (Field f : Class.forName(name).getDeclaredFields())
                {
                    if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                    if (f.getName().equals("mJniLoaded")) continue; // the library stays loaded in this class loader
                    f.setAccessible(true);
                    initialState.put(f, f.get(null));
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        dataDir = Files.createTempDirectory("stub-server").toFile();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDownSdk() throws Exception
    {
        ObtebexSDK.finish();
        LibNavigate.reset();
        if (server != null) server.stop();
        for (Map.Entry<Field, Object> e : initialState.entrySet())
            e.getKey().set(null, e.getValue());
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    protected StubServer startServer() throws Exception
    {
        server = StubServer.start(dataDir, 0);
        return server;
    }

    protected String serverUrl()
    {
        return "http://127.0.0.1:" + server.port();
    }

    /** Starts the stub server and the SDK with user hash H1 against it. */
    protected void startSdk() throws Exception
    {
        if (server == null) startServer();
        if (!ObtebexSDK.initialize(app, "H1", serverUrl()))
            throw new AssertionError("ObtebexSDK.initialize failed");
    }

    /** Requests the server received on the given path so far. */
    protected List<StubServer.Request> requests(String path)
    {
        List<StubServer.Request> list = new ArrayList<StubServer.Request>();
        for (StubServer.Request r : server.received())
            if (r.path.equals(path)) list.add(r);
        return list;
    }

    /** Runs the main looper and sleeps until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A GPS fix at the given position, known to the location manager from now on. */
    protected void gpsFix(double latitude, double longitude)
    {
        LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Writes a zip of name/content pairs (String or byte[] contents). */
    public static File zip(File file, Object... entries) throws Exception
    {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2)
        {
            out.putNextEntry(new ZipEntry((String)entries[i]));
            Object data = entries[i + 1];
            out.write(data instanceof byte[] ? (byte[])data : ((String)data).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    /** The demo archive (location 42, version 7) with a 400 x 200 PNG map. */
    public static File demoArchive(File file) throws Exception
    {
        return zip(file, "config.xml", CONFIG_XML, "beacons.xml", BEACONS_XML, "zones.xml", ZONES_XML,
                   "version.txt", "7", "f1.png", png(400, 200, 0xFF3366CC));
    }

    /** A PNG image of one solid colour. */
    public static byte[] png(int width, int height, int argb) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An iBeacon advertisement record: flags, then the Apple iBeacon block with UUID, major, minor, power. */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int power)
    {
        byte[] rec = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte)0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, rec, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++)
            rec[9 + i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        rec[25] = (byte)(major >> 8);
        rec[26] = (byte)major;
        rec[27] = (byte)(minor >> 8);
        rec[28] = (byte)minor;
        rec[29] = (byte)power;
        return rec;
    }
}
