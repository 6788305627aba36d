package com.obtebex.naviginesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The plain Java loader NetworkUtils and the 2016 LocationLoader against the stub server. */
public class NetLoadersTest extends SdkTestBase
{
    @Test
    public void networkUtilsGetSavesOrReturnsTheBody() throws Exception
    {
        File archive = demoArchive(new File(dataDir, "locations/42.nvg"));
        startSdk();
        File out = new File(app.getFilesDir(), "get/map.nvg");
        out.getParentFile().mkdirs();

        int toFile = NetworkUtils.startGetLoader(serverUrl() + "/locations?locationId=42", out.getPath());
        int toMemory = NetworkUtils.startGetLoader(serverUrl() + "/locations?format=xml", null);
        int missing = NetworkUtils.startGetLoader(serverUrl() + "/locations?locationId=9", null);
        waitFor("loaders", 20000, () -> NetworkUtils.checkLoader(toFile) == 100 && NetworkUtils.checkLoader(toMemory) == 100
                                        && NetworkUtils.checkLoader(missing) < 0);
        assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(out.toPath()));
        assertTrue(new String(NetworkUtils.getLoaderResponse(toMemory), StandardCharsets.UTF_8).contains("<title>Demo Mall</title>"));
        assertEquals(-102, NetworkUtils.checkLoader(missing));
        NetworkUtils.stopLoader(toFile);
        assertEquals(-1, NetworkUtils.checkLoader(toFile));
    }

    @Test
    public void locationLoaderFetchesFromServerAndUrl() throws Exception
    {
        demoArchive(new File(dataDir, "locations/42.nvg"));
        startSdk();
        LocationLoader.SERVER = serverUrl();
        LocationLoader.USER_HASH = "H2";
        String file = LocationLoader.getLocationFile(app, "Demo Mall");

        int id = LocationLoader.startLocationLoader(LocationLoader.USER_HASH, "Demo Mall", file, false);
        waitFor("location", 20000, () -> LocationLoader.checkLocationLoader(id) == 100);
        assertEquals("7", LocationLoader.getLocalVersion(app, "Demo Mall"));
        assertEquals("H2", requests("/locations").get(0).query.get("userHash"));

        File list = new File(new File(file).getParent(), "maps.xml");
        int url = LocationLoader.startUrlLoader(serverUrl() + "/locations?format=xml", list.getPath());
        waitFor("url", 20000, () -> LocationLoader.checkLocationLoader(url) == 100);
        assertTrue(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).contains("<version>7</version>"));
        LocationLoader.stopLocationLoader(id);
        LocationLoader.stopLocationLoader(url);
    }
}
