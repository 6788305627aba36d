package com.obtebex.naviginesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** Graph tags and routes along graph.xml, targets in DeviceInfo.paths, the PDR anchor. */
public class CoreRouteTest extends SdkTestBase
{
    /** Sublocation 2 (F2), 40 x 20 m like F1. */
    private static final String CONFIG2 = CONFIG_XML.replace("</Location>",
        "<Sublocation id=\"2\" name=\"F2\"><Metrics width_meters=\"40\" height_meters=\"20\"/></Sublocation></Location>");
    /** "walk": (4,2)-(20,2)-(20,18)-(36,18) on F1, a lift to (36,18) on F2, and a longer detour 1-5-4 via (0,20). */
    private static final String GRAPH_XML = "<Graphs><Graph tag=\"walk\" description=\"Walkways\">"
        + "<Vertex id=\"1\" sublocation=\"1\" kx=\"0.1\" ky=\"0.1\"/><Vertex id=\"2\" sublocation=\"1\" kx=\"0.5\" ky=\"0.1\"/>"
        + "<Vertex id=\"3\" sublocation=\"1\" kx=\"0.5\" ky=\"0.9\"/><Vertex id=\"4\" sublocation=\"1\" kx=\"0.9\" ky=\"0.9\"/>"
        + "<Vertex id=\"5\" sublocation=\"1\" kx=\"0\" ky=\"1\"/><Vertex id=\"6\" sublocation=\"2\" kx=\"0.9\" ky=\"0.9\"/>"
        + "<Edge src=\"1\" dst=\"2\"/><Edge src=\"2\" dst=\"3\"/><Edge src=\"3\" dst=\"4\"/><Edge src=\"1\" dst=\"5\"/>"
        + "<Edge src=\"5\" dst=\"4\"/><Edge src=\"4\" dst=\"6\"/></Graph></Graphs>";
    private static final LocationPoint P = new LocationPoint(1, 0, 2);
    private static final LocationPoint Q = new LocationPoint(2, 36, 18);

    private NavigationThread load(boolean graph) throws Exception
    {
        startSdk();
        File archive = graph ? zip(new File(dataDir, "graph.nvg"), "config.xml", CONFIG2, "graph.xml", GRAPH_XML)
                             : demoArchive(new File(dataDir, "demo.nvg"));
        NavigationThread navigation = ObtebexSDK.getNavigation();
        assertTrue(navigation.getLastError(), navigation.loadLocation(archive.getPath()));
        return navigation;
    }

    /** The walk from P to Q: P, vertices 1-2-3-4 (not the detour), the lift vertex; a right, a left turn, the lift. */
    private static void assertWalk(RoutePath route)
    {
        float[][] points = { {1, 0, 2}, {1, 4, 2}, {1, 20, 2}, {1, 20, 18}, {1, 36, 18}, {2, 36, 18} };
        assertEquals(points.length, route.points.size());
        for (int i = 0; i < points.length; i++)
        {
            LocationPoint p = route.points.get(i);
            assertArrayEquals(points[i], new float[] { p.subLocation, p.x, p.y }, 0.01f);
        }
        assertEquals(52, route.length, 0.01);
        int[][] events = { {RoutePath.Event.TURN_RIGHT, 90, 20}, {RoutePath.Event.TURN_LEFT, 90, 36}, {RoutePath.Event.TRANSITION, 2, 52} };
        assertEquals(events.length, route.events.size());
        for (int i = 0; i < events.length; i++)
        {
            RoutePath.Event e = route.events.get(i);
            assertArrayEquals(events[i], new int[] { e.type, e.value, Math.round(e.distance) });
        }
    }

    private static LocationPoint target(NavigationThread navigation)
    {
        List<RoutePath> paths = navigation.getDeviceInfo().paths;
        if (paths == null || paths.isEmpty() || paths.get(0) == null) return null;
        return paths.get(0).points.get(paths.get(0).points.size() - 1);
    }

    @Test
    public void routesFollowTheGraphOfTheCurrentTag() throws Exception
    {
        NavigationThread navigation = load(true);
        assertArrayEquals(new String[] { "default", "walk" }, navigation.getGraphTags());
        assertEquals("Walkways", navigation.getGraphDescription("walk"));
        assertEquals("", navigation.getGraphDescription("none"));
        assertEquals("default", navigation.getGraphTag());
        RoutePath direct = navigation.makeRoute(P, Q);          // no graph under "default"
        assertEquals(2, direct.points.size());
        assertEquals(RoutePath.Event.TRANSITION, direct.events.get(0).type);
        assertEquals(2, direct.events.get(0).value);

        navigation.setGraphTag("walk");
        assertEquals("walk", navigation.getGraphTag());
        assertWalk(navigation.makeRoute(P, Q));
        assertEquals(2, navigation.makeRoute(P, Q, "default").points.size());   // a given tag wins
    }

    @Test
    public void targetsShowAsPathsFromTheDeviceToTheFirstTarget() throws Exception
    {
        NavigationThread navigation = load(true);
        navigation.setGraphTag("walk");
        navigation.setPdrEnabled(P.subLocation, P.x, P.y);
        navigation.setTarget(Q);
        navigation.addTarget(new LocationPoint(1, 5, 5));       // queued behind Q
        navigation.setMode(NavigationThread.MODE_NORMAL);
        waitFor("a path", 10000, () -> target(navigation) != null);
        assertEquals(1, navigation.getDeviceInfo().paths.size());
        assertWalk(navigation.getDeviceInfo().paths.get(0));

        navigation.setTarget(new LocationPoint(1, 36, 18));     // replaces the whole queue
        waitFor("the new target", 10000, () -> target(navigation) != null && target(navigation).subLocation == 1);
        navigation.cancelTargets();
        waitFor("no path", 10000, () -> navigation.getDeviceInfo().paths == null);
        navigation.setMode(NavigationThread.MODE_IDLE);
    }

    @Test
    public void pdrAnchorStandsInForAMissingBeaconFix() throws Exception
    {
        NavigationThread navigation = load(false);
        navigation.setMode(NavigationThread.MODE_NORMAL);
        waitFor("the no-signal error", 10000, () -> navigation.getErrorCode() == 3);

        navigation.setPdrEnabled(1, 30, 5);
        waitFor("the anchor", 10000, () -> navigation.getDeviceInfo().subLocation == 1);
        DeviceInfo info = navigation.getDeviceInfo();
        assertEquals(0, info.errorCode);
        assertEquals(42, info.location);
        assertEquals(30f, info.x, 0.01);
        assertEquals(5f, info.y, 0.01);
        assertNull(info.zones);                                 // outside zone "West"

        navigation.setPdrDisabled();
        waitFor("the error again", 10000, () -> navigation.getErrorCode() == 3);
        navigation.setMode(NavigationThread.MODE_IDLE);
    }
}
