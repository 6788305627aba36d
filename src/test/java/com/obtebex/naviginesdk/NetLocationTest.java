package com.obtebex.naviginesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Archives against the stub server: download, upload and the automatic refresh. */
public class NetLocationTest extends SdkTestBase
{
    private File serverArchive()
    {
        return new File(dataDir, "locations/42.nvg");
    }

    @Test
    public void loadLocationDownloadsByIdOrNameAndLoadsIt() throws Exception
    {
        demoArchive(serverArchive());
        ObtebexSDK.setParameter(app, "debug_level", 2);
        startSdk();

        assertTrue(ObtebexSDK.loadLocation("#42", 20));
        assertTrue(new File(ObtebexSDK.getLocationFile(42)).isFile());
        assertEquals(42, ObtebexSDK.getParameter(app, "location_id", 0));
        assertEquals(7, ObtebexSDK.getLocationVersion(42));

        assertTrue(ObtebexSDK.loadLocation("Demo Mall", 20));
        String byName = ObtebexSDK.getLocationFile("Demo Mall");
        assertEquals(byName, ObtebexSDK.getNavigation().getLocationFile());
        assertArrayEquals(Files.readAllBytes(serverArchive().toPath()), Files.readAllBytes(new File(byName).toPath()));

        // An unknown name fails with the loader's "no such location" state (-1050), not by timeout
        assertFalse(ObtebexSDK.loadLocation("Nowhere", 20));
        assertTrue(ShadowLog.getLogsForTag(ObtebexSDK.TAG).stream()
                   .anyMatch(l -> l.msg.contains("Nowhere: FAILED with error=-1050")));
        assertFalse(new File(ObtebexSDK.getLocationFile("Nowhere")).exists());

        int id = ObtebexSDK.startLocationLoader("Demo Mall", true);
        waitFor("loader", 20000, () -> ObtebexSDK.checkLoader(id) == 100);
        assertEquals(byName, ObtebexSDK.getLoaderFile(id));
        ObtebexSDK.stopLoader(id);
    }

    @Test
    public void startLocationUploaderStoresTheArchiveOnTheServer() throws Exception
    {
        startSdk();
        File local = demoArchive(new File(ObtebexSDK.getLocationFile(42)));

        int id = ObtebexSDK.startLocationUploader(42, local.getPath(), true);
        waitFor("upload", 20000, () -> ObtebexSDK.checkLoader(id) == 100);
        ObtebexSDK.stopLoader(id);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(serverArchive().toPath()));
        assertEquals("H1", requests("/locations").get(0).query.get("userHash"));
    }

    @Test
    public void loadedLocationIsRefreshedAfterLocationUpdateTimeout() throws Exception
    {
        demoArchive(serverArchive());
        ObtebexSDK.setParameter(app, "location_update_timeout", 1);
        startSdk();
        assertTrue(ObtebexSDK.loadLocation(42, 20));

        // The server gets version 8; the navigation thread's pass fetches it by "#42" a second later
        File next = zip(new File(dataDir, "next.nvg"), "config.xml", CONFIG_XML, "version.txt", "8");
        Files.move(next.toPath(), serverArchive().toPath(), StandardCopyOption.REPLACE_EXISTING);
        waitFor("version 8", 20000, () -> ObtebexSDK.getLocationVersion(42) == 8);
        assertTrue(requests("/locations").stream().anyMatch(r -> "7".equals(r.query.get("localVersion"))));
    }
}
