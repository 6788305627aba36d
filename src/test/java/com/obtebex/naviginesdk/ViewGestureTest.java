package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Panning, zooming and coordinate conversion on a 400 x 200 view of the 40 x 20 m demo map. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewGestureTest extends SdkTestBase
{
    private LocationView view;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void showDemoMap() throws Exception
    {
        view = ViewMapTest.layOut(new LocationView(app), 400, 200);
        assertTrue(view.loadSubLocation(ViewMapTest.subLocation(demoArchive(new File(dataDir, "demo.nvg")))));
        view.setListener(new LocationView.Listener()
        {
            public void onClick(float x, float y) { events.add("click " + point(view.getAbsCoordinates(x, y))); }
            public void onLongClick(float x, float y) { events.add("long " + point(view.getAbsCoordinates(x, y))); }
            public void onDoubleClick(float x, float y) { events.add("double"); }
            public void onZoom(float zoomFactor) { }
            public void onScroll(float x, float y) { events.add("scroll " + point(new PointF(x, y))); }
            public void onDraw(Canvas canvas) { events.add("draw"); }
        });
    }

    private static String point(PointF p)
    {
        return Math.round(p.x) + "," + Math.round(p.y);
    }

    private void touch(int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The overlay on top (child 2) takes every touch
        view.getChildAt(2).dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void zoomStaysInRangeAndScreenAndMapCoordinatesAreInverse()
    {
        view.setZoomFactor(5.0f);
        assertEquals(5.0f, view.getZoomFactor(), 1e-3f);
        view.setZoomRange(2.0f, 8.0f);
        view.setZoomFactor(50.0f);
        assertEquals(8.0f, view.getZoomFactor(), 1e-3f);
        view.zoomBy(0.01f);
        assertEquals(2.0f, view.getZoomFactor(), 1e-3f);

        // 2 px per metre, map centre (20, 10) m at the view centre (200, 100), y up
        PointF screen = view.getScreenCoordinates(30.0f, 15.0f);
        assertEquals("220,90", point(screen));
        assertEquals("30,15", point(view.getAbsCoordinates(screen)));

        // Scrolling stops at the map edge: the top-left corner (0, 20) m at the centre
        view.scrollBy(1e6f, 1e6f);
        assertEquals("0,20", point(view.getAbsCoordinates(view.getScreenCenter())));
        LocationPoint target = new LocationPoint(1, 10.0f, 5.0f);
        target.location = 42;
        view.setTargetPoint(target);
        assertEquals("10,5", point(view.getAbsCoordinates(view.getScreenCenter())));
        // A point of another location is ignored
        target.location = 7;
        target.x = 30.0f;
        view.setTargetPoint(target);
        assertEquals(10.0f, view.getTargetPoint().x, 1e-3f);
    }

    @Test
    public void touchesGiveClicksDoubleClicksLongClicksAndScrolls()
    {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("overlay drawn by the listener", events.contains("draw"));
        events.clear();

        // Zoom 1: the tap at (210, 95) is 10 px right of and 5 px above the centre (20, 10) m
        touch(MotionEvent.ACTION_DOWN, 210, 95);
        touch(MotionEvent.ACTION_UP, 210, 95);
        touch(MotionEvent.ACTION_DOWN, 210, 95);
        touch(MotionEvent.ACTION_UP, 210, 95);
        assertEquals(List.of("click 30,15", "click 30,15", "double"), events);
        events.clear();

        // At 4 px per metre a drag of 40 px (over 20 dp) scrolls the map 10 m and is no click
        view.setZoomFactor(4.0f);
        touch(MotionEvent.ACTION_DOWN, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 240, 100);
        touch(MotionEvent.ACTION_UP, 240, 100);
        assertEquals(List.of("scroll 10,10"), events);
        events.clear();

        // A press held still past 600 ms is reported by the timer through the main looper
        touch(MotionEvent.ACTION_DOWN, 200, 100);
        waitFor("long click", 10000, () -> events.contains("long 10,10"));
        touch(MotionEvent.ACTION_UP, 200, 100);
        assertTrue(events.stream().noneMatch(e -> e.startsWith("click")));
    }
}
