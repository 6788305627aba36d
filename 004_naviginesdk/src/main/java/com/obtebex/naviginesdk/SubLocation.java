/*
 * Describes one sub-location of a location: its identity, size, azimuth and geographic anchor,
 * plus the measure objects, beacons, Eddystones, venues and zones placed on it. Map images are not
 * held in memory. They are read on demand through NativeUtils.jniZipReadFile from the archive
 * named by mapFile, using the entry names in svgFile, pngFile or jpgFile. Conversion between local
 * points and global latitude/longitude is delegated to native code keyed by this sub-location's
 * id, and lookups by id or alias scan the lists linearly.
 */
package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.obtebex.naviginesdk.svg.SVG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubLocation
{
    private static final String LOG_TAG = "OBTEBEX_SDK.Navigation";

    /**
     * Pixel-count cap (width × height) used by getBitmap() with no argument; it is static and not
     * final, so changing it affects every later call.
     */
    public static int  BITMAP_MAX_SIZE = 17572864;

    @Deprecated public int       id;
    @Deprecated public int       location;
    @Deprecated public String    name;
    @Deprecated public String    svgFile;
    @Deprecated public String    pngFile;
    @Deprecated public String    jpgFile;
    @Deprecated public float     width;
    @Deprecated public float     height;
    @Deprecated public float     azimuth;
    @Deprecated public double    latitude;
    @Deprecated public double    longitude;
    @Deprecated public List<MeasureObject> measureList;
    @Deprecated public List<Beacon>        beacons;
               /**
                * Package-private, unlike its neighbours; outside code sees it only through
                * getEddystones().
                */
               List<Eddystone>      eddystones;
    @Deprecated public List<Venue>         venues;
    @Deprecated public List<Zone>          zones;

    /**
     * Archive path passed as the first argument to every jniZipReadFile call in this class.
     */
    String mapFile;
    String updateFile;
    String actionsFile;
    SubLocationImage image;

    @Deprecated
    public SubLocation()
    {
        id = 0;
        location = 0;
        name = "";
        svgFile = "";
        pngFile = "";
        jpgFile = "";
        width = 0.0f;
        height = 0.0f;
        azimuth = 0.0f;
        latitude = 0.0;
        longitude = 0.0;
        measureList = new ArrayList<MeasureObject>();
        beacons = new ArrayList<Beacon>();
        eddystones = new ArrayList<Eddystone>();
        venues = new ArrayList<Venue>();
        zones = new ArrayList<Zone>();

        mapFile = "";
        updateFile = "";
        actionsFile = "";
    }

    /**
     * Measure objects, venues and zones are copied element by element through their copy
     * constructors. Beacons and Eddystones get new lists that hold the same element objects, and
     * image is the same reference as in src.
     */
    @Deprecated
    public SubLocation(SubLocation src)
    {
        id        = src.id;
        location  = src.location;
        name      = src.name;
        svgFile   = src.svgFile;
        pngFile   = src.pngFile;
        jpgFile   = src.jpgFile;
        width     = src.width;
        height    = src.height;
        azimuth   = src.azimuth;
        latitude  = src.latitude;
        longitude = src.longitude;
        image     = src.getImage();
        measureList = new ArrayList<MeasureObject>();
        for (int i = 0; i < src.measureList.size(); ++i)
            measureList.add(new MeasureObject(src.measureList.get(i)));
        beacons   = new ArrayList<Beacon>(src.beacons);
        eddystones = new ArrayList<Eddystone>(src.eddystones);
        venues    = new ArrayList<Venue>();
        for (int i = 0; i < src.venues.size(); ++i)
            venues.add(new Venue(src.venues.get(i)));
        zones     = new ArrayList<Zone>();
        for (int i = 0; i < src.zones.size(); ++i)
            zones.add(new Zone(src.zones.get(i)));
        mapFile = src.mapFile;
        updateFile = src.updateFile;
        actionsFile = src.actionsFile;
    }

    public int    getId           () { return id; }
    public int    getLocationId   () { return location; }
    public String getName         () { return name; }
    public float  getWidth        () { return width; }
    public float  getHeight       () { return height; }
    public float  getAzimuth      () { return azimuth; }
    public double getLatitude     () { return latitude; }
    public double getLongitude    () { return longitude; }
    /**
     * Returns the live list, so callers can change it, unlike the wrapped lists returned by the
     * getters below.
     */
    public List<MeasureObject> getMeasureList() { return measureList; }

    /**
     * Read-only view over the live list: later changes to the field's list show up in it, but
     * mutators such as add throw UnsupportedOperationException.
     */
    public List<Beacon> getBeacons() { return Collections.unmodifiableList(beacons); }

    // New list of eddystones
    public List<Eddystone> getEddystones() { return Collections.unmodifiableList(eddystones); }

    public List<Venue> getVenues() { return Collections.unmodifiableList(venues); }

    public List<Zone> getZones() { return Collections.unmodifiableList(zones); }

    /**
     * Valid only when both id and location are positive; the default constructor leaves both at 0.
     */
    public boolean isValid()
    {
        return (id > 0 && location > 0);
    }

    public SubLocationImage getImage()
    {
        return image;
    }

    /**
     * Returns the raw SVG bytes, or null when the entry is missing or empty or the read throws;
     * the throwable is logged, not rethrown.
     */
    @Deprecated
    public byte[] getSvgImage()
    {
        try {
            byte[] svgData = NativeUtils.jniZipReadFile(mapFile, svgFile);
            if (svgData == null || svgData.length == 0)
                return null;
            return svgData;
        } catch (Throwable e) {
            Logger.d(LOG_TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Same contract as getSvgImage, for the PNG entry.
     */
    @Deprecated
    public byte[] getPngImage()
    {
        try {
            byte[] pngData = NativeUtils.jniZipReadFile(mapFile, pngFile);
            if (pngData == null || pngData.length == 0)
                return null;
            return pngData;
        } catch (Throwable e) {
            Logger.d(LOG_TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Same contract as getSvgImage, for the JPG entry.
     */
    @Deprecated
    public byte[] getJpgImage()
    {
        try {
            byte[] jpgData = NativeUtils.jniZipReadFile(mapFile, jpgFile);
            if (jpgData == null || jpgData.length == 0)
                return null;
            return jpgData;
        } catch (Throwable e) {
            Logger.d(LOG_TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    @Deprecated
    public Picture getPicture()
    {
        // An empty or null name returns null at once, without calling into native code.
        if (svgFile == null || svgFile.length() == 0) return null;
        try
        {
            byte[] svgData = NativeUtils.jniZipReadFile(mapFile, svgFile);
            if (svgData == null || svgData.length == 0) return null;
            // The bytes are decoded with the platform default charset before the SVG text is
            // parsed.
            String svgStr = new String(svgData);
            return SVG.getFromString(svgStr).getPicture();
        }
        catch (Throwable e) {
            Logger.d(LOG_TAG, 1, Log.getStackTraceString(e));
            return null;
        }
    }

    @Deprecated
    public Bitmap getBitmap()
    {
        return getBitmap(BITMAP_MAX_SIZE);
    }

    @Deprecated
    public Bitmap getBitmap(int maxSize)
    {
        // PNG takes priority over JPG; with neither set there is nothing to decode.
        String imgFile = null;
        if (pngFile != null && pngFile.length() > 0) imgFile = pngFile;
        else if (jpgFile != null && jpgFile.length() > 0) imgFile = jpgFile;
        if (imgFile == null) return null;

        byte[] imgData = NativeUtils.jniZipReadFile(mapFile, imgFile);
        if (imgData == null || imgData.length == 0)
        {
            Logger.d(LOG_TAG, 1, "Unable to read file " + imgFile);
            return null;
        }

        try
        {
            // Getting image info
            BitmapFactory.Options imgInfo = new BitmapFactory.Options();
            // This first pass reads only the dimensions, so no pixel memory is allocated yet.
            imgInfo.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imgData, 0, imgData.length, imgInfo);

            // Estimate sample size
            int width      = imgInfo.outWidth;
            int height     = imgInfo.outHeight;
            int sampleSize = 1;

            // Raises the divisor by one until the scaled pixel count fits maxSize. For example,
            // 8000×6000 = 48,000,000 exceeds 17,572,864, while sampleSize 2 gives 4000×3000 =
            // 12,000,000, so the loop stops at 2.
            while (width * height > maxSize)
            {
                sampleSize++;
                width  = imgInfo.outWidth  / sampleSize;
                height = imgInfo.outHeight / sampleSize;
            }

            // Decode image
            while (true)
            {
                try
                {
                    Logger.d(LOG_TAG, 2, "Decoding image '" + imgFile + "' to size " + width + "x" + height + ", sampleSize=" + sampleSize);
                    imgInfo.inPreferQualityOverSpeed = true;
                    imgInfo.inJustDecodeBounds       = false;
                    imgInfo.inSampleSize             = sampleSize;
                    imgInfo.inMutable = false;
                    return BitmapFactory.decodeByteArray(imgData, 0, imgData.length, imgInfo);
                }
                catch (OutOfMemoryError e)
                {
                    // Retry with a doubled sample size
                    Logger.d(LOG_TAG, 1, Log.getStackTraceString(e));
                    // Doubling halves each side, so each retry needs roughly a quarter of the
                    // previous pixel memory.
                    sampleSize *= 2;
                    width  /= 2;
                    height /= 2;
                }
            }
        }
        catch (Throwable e)
        {
            // Any other failure, including one from the bounds pass, is logged with the file name
            // and yields null.
            Logger.d(LOG_TAG, 1, Log.getStackTraceString(e));
            Logger.d(LOG_TAG, 1, "Invalid or corrupted image file: " + imgFile);
            return null;
        }
    }

    public GlobalPoint getGlobalCoordinates(LocationPoint locPoint)
    {
        // A point on another location or sub-location gets an empty GlobalPoint instead of a
        // conversion.
        if (locPoint.location != location || locPoint.subLocation != id)
            return new GlobalPoint();

        // This local array shadows the location field for the rest of the method; elements 0 and 1
        // become the two coordinates passed to GlobalPoint.
        double[] location = NativeUtils.jniGlobalCoordinates(id, locPoint.x, locPoint.y);
        // Native code signals failure with NaN, and either component being NaN yields the empty
        // point.
        if (Double.isNaN(location[0]) || Double.isNaN(location[1]))
            return new GlobalPoint();

        return new GlobalPoint(location[0], location[1]);
    }

    public LocationPoint getLocationCoordinates(GlobalPoint point)
    {
        // There is no ownership check here: on success the result is stamped with this
        // sub-location's location and id, with the native doubles narrowed to float.
        double[] localPoint = NativeUtils.jniLocalCoordinates(id, point.latitude, point.longitude);
        if (Double.isNaN(localPoint[0]) || Double.isNaN(localPoint[1]))
            return new LocationPoint();

        return new LocationPoint(location, id, (float)localPoint[0], (float)localPoint[1]);
    }

    /**
     * Linear scan that returns the first element with a matching id, or null if none matches;
     * getVenue and getZone(int) work the same way.
     */
    public Beacon getBeacon(int id)
    {
        for (int i = 0; i < beacons.size(); ++i)
        {
            Beacon res = beacons.get(i);
            if (res.id == id) return res;
        }
        return null;
    }

    public Venue getVenue(int id)
    {
        for (int i = 0; i < venues.size(); ++i)
        {
            Venue res = venues.get(i);
            if (res.id == id) return res;
        }
        return null;
    }

    public Zone getZone(int id)
    {
        for (int i = 0; i < zones.size(); ++i)
        {
            Zone res = zones.get(i);
            if (res.id == id) return res;
        }
        return null;
    }

    /**
     * Compares with res.alias.equals, so each zone's alias must be non-null; a null argument
     * matches nothing and returns null.
     */
    public Zone getZone(String alias)
    {
        for (int i = 0; i < zones.size(); ++i)
        {
            Zone res = zones.get(i);
            if (res.alias.equals(alias)) return res;
        }
        return null;
    }
}
