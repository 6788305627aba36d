package com.obtebex.naviginesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Picture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.obtebex.naviginesdk.SubLocationImage.ImageType;

/** Map images read through SubLocationImage, and Parser's save methods writing back into the archive. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreArchiveTest extends SdkTestBase
{
    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"300\" height=\"150\">"
        + "<rect width=\"300\" height=\"150\" fill=\"#36C\"/></svg>";

    private String images() throws Exception
    {
        assertTrue(ObtebexSDK.loadJNI(app));
        return zip(new File(dataDir, "images.nvg"), "f1.png", png(400, 200, 0xFF3366CC), "f1.svg", SVG,
                   "bad.png", "not a png", "bad.svg", "<svg", "empty.png", "").getPath();
    }

    private static String text(String archive, String name)
    {
        return new String(NativeUtils.jniZipReadFile(archive, name), StandardCharsets.UTF_8);
    }

    @Test
    public void imageEntriesDecodeToABitmapOrAPicture() throws Exception
    {
        String archive = images();
        SubLocationImage png = new SubLocationImage(ImageType.PNG, "f1.png", archive);
        Bitmap bitmap = png.getBitmap();
        assertEquals(400, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        assertEquals(0xFF3366CC, bitmap.getPixel(10, 10));

        SubLocationImage svg = new SubLocationImage(ImageType.SVG, "f1.svg", archive);
        assertArrayEquals(SVG.getBytes(StandardCharsets.UTF_8), svg.getData());
        Picture picture = svg.getPicture();
        assertEquals(300, picture.getWidth());
        assertEquals(150, picture.getHeight());
    }

    @Test
    public void bitmapsShrinkToMaxSizeAndBadEntriesGiveNull() throws Exception
    {
        String archive = images();
        SubLocationImage png = new SubLocationImage(ImageType.PNG, "f1.png", archive);
        // 400 x 200 = 80000 pixels: the divisor doubles until width x height fits (2: 200 x 100, 4: 100 x 50)
        assertEquals(200, png.getBitmap(20000).getWidth());
        assertEquals(100, png.getBitmap(10000).getWidth());
        assertNull(new SubLocationImage(ImageType.PNG, "missing.png", archive).getBitmap());
        assertNull(new SubLocationImage(ImageType.PNG, "empty.png", archive).getData());
        assertNull(new SubLocationImage(ImageType.PNG, "bad.png", archive).getBitmap());
        assertNull(new SubLocationImage(ImageType.SVG, "bad.svg", archive).getPicture());
    }

    @Test
    public void savedMeasurementsAndBeaconsMarkTheArchiveModified() throws Exception
    {
        startSdk();
        String file = demoArchive(new File(ObtebexSDK.getLocationFile(42))).getPath();
        NavigationThread navigation = ObtebexSDK.getNavigation();
        assertTrue(navigation.loadLocation(file));
        Location location = navigation.getLocation();
        SubLocation sub = location.getSubLocation(1);
        MeasureObject point = new MeasureObject();
        point.name = "Hall & lobby";
        point.kx1 = 0.5f;
        point.ky1 = 0.25f;
        point.status = MeasureObject.STATUS_NEW;
        point.entries.add("<entry type=\"WIFI\" bssid=\"00:1A:2B:3C:4D:5E\" value=\"-60\"/>");
        sub.measureList.add(point);
        sub.measureList.get(0).kx1 = 0.75f;                     // the beacon moves to (30, 10) m

        assertTrue(Parser.saveMeasureXml(location));
        assertEquals("7+", text(file, "version.txt"));
        assertTrue(ObtebexSDK.getLocationModified(42));
        assertEquals(7, ObtebexSDK.getLocationVersion(42));
        assertTrue(Parser.saveBeaconsXml(location));

        assertTrue(navigation.loadLocation(file));
        Location reloaded = navigation.getLocation();
        assertTrue(reloaded.modified);
        List<MeasureObject> objects = reloaded.getSubLocation(1).measureList;
        assertEquals(2, objects.size());
        assertEquals(0.75f, objects.get(0).kx1, 1e-6);
        MeasureObject saved = objects.get(1);
        assertFalse(point.uuid.isEmpty());                      // given by the save
        assertEquals(point.uuid, saved.uuid);
        assertEquals(point.name, saved.name);
        assertEquals(MeasureObject.STATUS_NEW, saved.status);
        assertEquals(0.25f, saved.ky1, 1e-6);
        assertEquals(point.entries, saved.entries);
    }

    @Test
    public void versionGetsItsPlusOnlyFromASuccessfulSave() throws Exception
    {
        startSdk();
        String file = demoArchive(new File(ObtebexSDK.getLocationFile(42))).getPath();
        NavigationThread navigation = ObtebexSDK.getNavigation();
        assertTrue(navigation.loadLocation(file));
        Location location = navigation.getLocation();
        location.version = 8;
        assertTrue(Parser.saveVersion(location));
        assertEquals("8", text(file, "version.txt"));
        assertFalse(ObtebexSDK.getLocationModified(42));
        assertEquals(8, ObtebexSDK.getLocationVersion(42));
        assertTrue(Parser.saveBeaconsXml(location));
        assertEquals("8+", text(file, "version.txt"));

        Location lost = new Location();
        lost.archiveFile = new File(dataDir, "no/such/dir/map.nvg").getPath();
        assertFalse(Parser.saveBeaconsXml(lost));
        assertFalse(Parser.saveMeasureXml(lost));
        assertFalse(lost.modified);
        assertFalse(Parser.saveVersion(null));
    }
}
