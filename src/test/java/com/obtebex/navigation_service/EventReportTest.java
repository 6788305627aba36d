package com.obtebex.navigation_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtebex.naviginesdk.ObtebexSDK;
import com.obtebex.naviginesdk.SdkTestBase;

import org.junit.Test;

import stubs.server.StubServer;

/** Events, through the navigation_service facades, reach the server only while the SDK runs. */
public class EventReportTest extends SdkTestBase
{
    @Test
    public void eventsReachTheServerOnlyAfterInitialize() throws Exception
    {
        startServer();
        NavigationHelper.setServerUrl(app, serverUrl());
        NavigationHelper.setUserHash(app, "H3");
        NavigationHelper.reportEvent("early-helper");
        NavigationManager.reportEvent("early-manager");

        assertTrue(NavigationHelper.initialize(app, null, null));
        NavigationHelper.reportEvent("door opened");
        waitFor("the event", 10000, () -> posted("door opened"));
        StubServer.Request r = requests("/xmlParserInsert").get(0);
        assertEquals("H3", r.part("userHash"));
        assertTrue(r.part("xml").contains("<X u=\"" + ObtebexSDK.getDeviceId() + "\" d=\""));
        assertTrue(r.part("xml").contains("<![CDATA[door opened]]></X>"));
        NavigationHelper.finish();

        assertTrue(NavigationManager.initialize(app, "H4", serverUrl()));
        NavigationManager.reportEvent("checkout");
        waitFor("the second event", 10000, () -> posted("checkout"));
        assertFalse("events before initialize are dropped", posted("early"));
    }

    private boolean posted(String text)
    {
        for (StubServer.Request r : requests("/xmlParserInsert"))
            if (r.part("xml").contains(text)) return true;
        return false;
    }
}
