/*
 * Holds the data for one map sublocation: its size, azimuth, GPS anchor, measure objects and the
 * names of image files stored inside an archive. Image bytes are read from the archive through
 * native zip access. getPicture and getBitmap decode those bytes once and keep the result in
 * public fields for later calls. The copy constructor copies every field, including the cached
 * images, so the copy does not share Picture, Bitmap or measure objects with the source.
 */
package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import java.util.ArrayList;
import java.util.List;

/**
 * Class represents sublocation (building/floor).
 */
public class SubLocation
{
    /**
     * Pixel limit for decoded map bitmaps; 4194304 equals 2048 × 2048.
     */
    public static int MAX_BITMAP_SIZE = 4194304;
    public int    id           = 0;
    public String name         = "";
    public String svgFile      = "";
    public String pngFile      = "";
    public String jpgFile      = "";
    public float  width        = 0.0f;
    public float  height       = 0.0f;
    public float  azimuth      = 0.0f;
    public double gpsLatitude  = 0.0;
    public double gpsLongitude = 0.0;
    public Picture picture     = null;
    public Bitmap  bitmap      = null;
    public String  archiveFile = "";
    public List<MeasureObject> measureList = new ArrayList();
    
    public SubLocation()
    {
    }
    
    public SubLocation(SubLocation subLoc)
    {
        id           = subLoc.id;
        name         = new String(subLoc.name);
        svgFile      = new String(subLoc.svgFile);
        pngFile      = new String(subLoc.pngFile);
        jpgFile      = new String(subLoc.jpgFile);
        width        = subLoc.width;
        height       = subLoc.height;
        azimuth      = subLoc.azimuth;
        gpsLatitude  = subLoc.gpsLatitude;
        gpsLongitude = subLoc.gpsLongitude;
        archiveFile  = new String(subLoc.archiveFile);
        if (subLoc.picture != null)
            picture = new Picture(subLoc.picture);
        if (subLoc.bitmap != null)
            bitmap = subLoc.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        measureList = new ArrayList();
        for (int i = 0; i < subLoc.measureList.size(); ++i)
            measureList.add(new MeasureObject(subLoc.measureList.get(i)));
    }
    
    
    /**
     * Get SVG image of the map.<br>
     * <i>See also: getPicture</i>
     *
     * @return byte array containing SVG picture
     */
    public byte[] getSvgImage()
    {
        byte[] data = NativeUtils.jniZipReadFile(archiveFile, svgFile);
        // An empty entry is reported as null, the same as an unreadable one.
        if (data == null || data.length == 0) return null;
        return data;
    }
    
    
    /**
     * Get PNG image of the map.<br>
     * <i>See also: getBitmap</i>
     *
     * @return byte array containing PNG picture
     */
    public byte[] getPngImage()
    {
        byte[] data = NativeUtils.jniZipReadFile(archiveFile, pngFile);
        if (data == null || data.length == 0) return null;
        return data;
    }
    
    
    /**
     * Get JPG image of the map.<br>
     * <i>See also: getBitmap</i>
     *
     * @return byte array containing JPG picture
     */
    public byte[] getJpgImage()
    {
        byte[] data = NativeUtils.jniZipReadFile(archiveFile, jpgFile);
        if (data == null || data.length == 0) return null;
        return data;
    }
    
    
    /**
     * Get Picture object of the map.
     *
     * @return Picture object containing the map
     */
    public Picture getPicture()
    {
        // A cached picture is returned as is; failed decodes are not cached, so the next call
        // tries again.
        if (picture != null) return picture;
        if (svgFile == null || svgFile.length() == 0) return null;
        byte[] data = NativeUtils.jniZipReadFile(archiveFile, svgFile);
        if (data == null || data.length == 0) return null;
        
        try {
            // The bytes are decoded with the platform default charset before the SVG library
            // parses them.
            String svgText = new String(data);
            picture = SVG.getFromString(svgText).getPicture();
            return picture;
        } catch (Throwable e)
        {
            Logger.d("ObtebexSDK.Navigation", 1, Log.getStackTraceString(e));
            return null;
        }
    }
    
    
    /**
     * Get Bitmap object of the map.
     *
     * @return Bitmap object containing the map
     */
    public Bitmap getBitmap()
    {
        // PNG is used ahead of JPG when both names are set; the decoded bitmap is kept in the
        // bitmap field.
        if (bitmap != null) return bitmap;
        
        String name = null;
        if      (pngFile != null && pngFile.length() > 0) name = pngFile;
        else if (jpgFile != null && jpgFile.length() > 0) name = jpgFile;
        if (name == null) return null;
        
        byte[] data = NativeUtils.jniZipReadFile(archiveFile, name);
        if (data == null || data.length == 0)
        {
            Logger.d("ObtebexSDK.Navigation", 1, "Unable to read file " + name);
            return null;
        }
        
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size, so the sample factor can be chosen
            // before any pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int div = 1, w = options.outWidth, h = options.outHeight;
            // Halves the size until the pixel count fits; for example 5000×4000 (20M) goes to
            // 2500×2000 (5M) and then to 1250×1000, so div becomes 4.
            while (w * h > MAX_BITMAP_SIZE)
            {
                div *= 2;
                w /= 2;
                h /= 2;
            }
            
            options.inPreferQualityOverSpeed = true;
            options.inJustDecodeBounds = false;
            // inSampleSize makes the decoder subsample by div in each dimension, giving the
            // reduced size worked out above.
            options.inSampleSize = div;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return bitmap;
        }
        catch (Throwable e)
        {
            Logger.d("ObtebexSDK.Navigation", 1, Log.getStackTraceString(e));
            Logger.d("ObtebexSDK.Navigation", 1, "Invalid or corrupted image file: " + name);
            return null;
        }
    }
    
    
    /**
     * Get GPS coordinates for specific coordinates on the map.
     *
     * @param x coordinate
     * @param y coordinate
     *
     * @return a pair (latitude, longitude).
     */
    public double[] getGpsCoordinates(float x, float y)
    { return NativeUtils.jniGpsCoordinates(x, y, azimuth, gpsLatitude, gpsLongitude); }
}
