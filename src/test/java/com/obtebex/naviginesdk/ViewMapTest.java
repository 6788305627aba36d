package com.obtebex.naviginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/** A LocationView shows a sublocation of a loaded archive. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewMapTest extends SdkTestBase
{
    /** Sublocation 1 of an archive, parsed as NavigationThread.loadLocation parses it. */
    static SubLocation subLocation(File archive)
    {
        assertTrue(ObtebexSDK.loadJNI(RuntimeEnvironment.getApplication()));
        Location location = new Location();
        location.archiveFile = archive.getPath();
        assertTrue(Parser.parseConfigXml(NativeUtils.jniZipReadFile(location.archiveFile, "config.xml"), location));
        return location.getSubLocation(1);
    }

    static LocationView layOut(LocationView view, int width, int height)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static Bitmap shownBitmap(LocationView view, int child)
    {
        return ((BitmapDrawable)((ImageView)view.getChildAt(child)).getDrawable()).getBitmap();
    }

    @Test
    public void pngMapIsDecodedAndShownAtTheMinimalZoom() throws Exception
    {
        SubLocation sub = subLocation(demoArchive(new File(dataDir, "demo.nvg")));
        // Layout attributes as an inflater passes them: the framework's list_content root is a
        // FrameLayout with layout_width and layout_height match_parent. (Robolectric's
        // buildAttributeSet finds no framework attribute names under SDK 35.)
        XmlResourceParser layout = app.getResources().getLayout(android.R.layout.list_content);
        while (layout.next() != XmlPullParser.START_TAG) {}
        AttributeSet attrs = Xml.asAttributeSet(layout);
        // Loaded before layout (finished by onSizeChanged) and after layout (finished at once)
        LocationView early = new LocationView(app);
        assertTrue(early.loadSubLocation(sub));
        layOut(early, 400, 200);
        LocationView late = layOut(new LocationView(app, attrs), 400, 200);
        assertTrue(late.loadSubLocation(sub));
        shadowOf(Looper.getMainLooper()).idle();
        for (LocationView view : new LocationView[] { early, late })
        {
            Bitmap map = shownBitmap(view, 0);
            assertEquals(400, map.getWidth());
            assertEquals(0xFF3366CC, map.getPixel(200, 100));
            // Zoom 1 = one screen pixel per metre: the 400 px image of 40 m is drawn 40 px wide
            assertEquals(1.0f, view.getZoomFactor(), 1e-4f);
            float[] m = new float[9];
            ((ImageView)view.getChildAt(0)).getImageMatrix().getValues(m);
            assertEquals(0.1f, m[Matrix.MSCALE_X], 1e-4f);
            PointF centre = view.getAbsCoordinates(view.getScreenCenter());
            assertEquals(20.0f, centre.x, 1e-3f);
            assertEquals(10.0f, centre.y, 1e-3f);
        }
    }

    @Test
    public void largeMapIsPreviewedSubsampledAndSharpenedByRegions() throws Exception
    {
        // 1600 x 1600 is over BITMAP_SIZE_MAX: the preview is decoded at sample size 2
        File archive = zip(new File(dataDir, "big.nvg"), "config.xml", CONFIG_XML, "f1.png", png(1600, 1600, 0xFF00AA00));
        LocationView view = layOut(new LocationView(app), 400, 200);
        assertTrue(view.loadSubLocation(subLocation(archive)));
        assertEquals(800, shownBitmap(view, 0).getWidth());
        // Zoomed in, the visible region is decoded at full resolution into the second layer
        view.setZoomFactor(100.0f);
        waitFor("region decode", 10000, () -> shownBitmap(view, 1).getPixel(0, 0) == 0xFF00AA00);
    }

    @Test
    public void svgMapShowsItsPictureAndBadMapsAreRefused() throws Exception
    {
        String config = CONFIG_XML.replace("type=\"PNG\" name=\"f1.png\"", "type=\"SVG\" name=\"f1.svg\"");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"200\"><rect width=\"400\" height=\"200\" fill=\"#36C\"/></svg>";
        LocationView view = layOut(new LocationView(app), 400, 200);
        assertTrue(view.loadSubLocation(subLocation(zip(new File(dataDir, "svg.nvg"), "config.xml", config, "f1.svg", svg))));
        PictureDrawable picture = (PictureDrawable)((ImageView)view.getChildAt(0)).getDrawable();
        assertEquals(400, picture.getPicture().getWidth());
        assertEquals(1.0f, view.getZoomFactor(), 1e-4f);

        // Smaller than one metre, an image that does not decode, no image at all
        SubLocation tiny = subLocation(demoArchive(new File(dataDir, "demo.nvg")));
        tiny.height = 0.5f;
        assertFalse(view.loadSubLocation(tiny));
        File corrupt = zip(new File(dataDir, "bad.nvg"), "config.xml", CONFIG_XML, "f1.png", "not a png");
        assertFalse(view.loadSubLocation(subLocation(corrupt)));
        assertFalse(view.loadSubLocation(subLocation(zip(new File(dataDir, "none.nvg"), "config.xml", CONFIG_XML))));
    }
}
