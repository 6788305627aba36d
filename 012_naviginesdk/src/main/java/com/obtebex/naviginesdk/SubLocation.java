/*
 * Holds one sublocation's plan metadata: names of its SVG, PNG and JPG images inside a zip
 * archive, plan size, azimuth, GPS anchor and a list of MeasureObject. Raw image bytes are read
 * through NativeUtils on every call. getPicture and getBitmap decode once and cache the result in
 * the public picture and bitmap fields. getGpsCoordinates turns a plan point into GPS coordinates
 * through a native routine using azimuth and the anchor.
 */
package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SubLocation
{
    /*
     * Идентификатор локации,
     * имя, SVG-файл и PNG-файл локации,
     * PNG/JPG изображение плана локации, его размеры,
     * угол поворота изображения и геопривязка
     */
    public static int MAX_BITMAP_SIZE = 4 * 1024 * 1024;  // Максимальный размер карты

    public int             id            = 0;
    public String          name          = "";
    public String          svgFile       = "";
    public String          pngFile       = "";
    public String          jpgFile       = "";
    public float           width         = 0;
    public float           height        = 0;
    public float           azimuth       = 0;
    public double          gpsLatitude   = 0;
    public double          gpsLongitude  = 0;
    public Picture         picture       = null;
    public Bitmap          bitmap        = null;
    public String          archiveFile   = "";
    public List<MeasureObject> measureList= new ArrayList<MeasureObject>();

    // Default constructor
    public SubLocation()
    {
    }

    // Класс может быть создан на базе существующего
    public SubLocation(SubLocation subLoc)
    {
        // Deep copy: strings, Picture, Bitmap and every MeasureObject are duplicated, so caches
        // and measure lists are not shared. The bitmap copy is always mutable ARGB_8888, whatever
        // the source config.
        id            = subLoc.id;
        name          = new String(subLoc.name);
        svgFile       = new String(subLoc.svgFile);
        pngFile       = new String(subLoc.pngFile);
        jpgFile       = new String(subLoc.jpgFile);
        width         = subLoc.width;
        height        = subLoc.height;
        azimuth       = subLoc.azimuth;
        gpsLatitude   = subLoc.gpsLatitude;
        gpsLongitude  = subLoc.gpsLongitude;
        archiveFile   = new String(subLoc.archiveFile);
        if (subLoc.picture != null) picture = new Picture(subLoc.picture);
        if (subLoc.bitmap != null) bitmap = subLoc.bitmap.copy(Bitmap.Config.ARGB_8888, true);

        measureList = new ArrayList<MeasureObject>();
        for(int i = 0; i < subLoc.measureList.size(); ++i)
            measureList.add(new MeasureObject(subLoc.measureList.get(i)));
    }
    
    // Получение изображения в формате SVG
    public byte[] getSvgImage()
    {
        byte[] image = NativeUtils.jniZipReadFile(archiveFile, svgFile);
        // A missing or empty archive entry both become null, so callers only need a null check;
        // the PNG and JPG getters below do the same.
        if (image == null || image.length == 0) return null;
        return image;
    }

    // Получение изображения в формате PNG
    public byte[] getPngImage()
    {
        byte[] image = NativeUtils.jniZipReadFile(archiveFile, pngFile);
        if (image == null || image.length == 0) return null;
        return image;
    }

    // Получение изображения в формате JPG
    public byte[] getJpgImage()
    {
        byte[] image = NativeUtils.jniZipReadFile(archiveFile, jpgFile);
        if (image == null || image.length == 0) return null;
        return image;
    }

    // Получение изображения в виде Picture
    public Picture getPicture()
    {
        // The parsed SVG is cached, so the archive is read and parsed only on the first successful
        // call.
        if (picture != null) return picture;
        if (svgFile == null || svgFile.length() == 0) return null;
        byte[] image = NativeUtils.jniZipReadFile(archiveFile, svgFile);
        if (image == null || image.length == 0) return null;
        try {
            // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
            String data = new String(image);
            picture = SVG.getFromString(data).getPicture();
            return picture;
        } catch(Throwable e) {
            if (NavigationThread.DEBUG_LEVEL >= 1) Log.e("OBTEBEX_SDK.Navigation", Log.getStackTraceString(e));
            // Failures are not cached, so the next call reads and parses again.
            return null;
        }
    }

    // Получение изображения в виде Bitmap
    public Bitmap getBitmap()
    {
        // Returns the cached bitmap, if any, before touching the archive.
        if (bitmap != null) return bitmap;
        
        String filename = null;
        // PNG is preferred; JPG is used only when no PNG name is set.
        if (pngFile != null && pngFile.length() > 0)
            filename = pngFile;
        else if (jpgFile != null && jpgFile.length() > 0)
            filename = jpgFile;
        if (filename == null) return null;
        
        byte[] image = NativeUtils.jniZipReadFile(archiveFile, filename);
        if (image == null || image.length == 0)
        {
            if (NavigationThread.DEBUG_LEVEL >= 1)
                Log.e("OBTEBEX_SDK.Navigation", String.format(Locale.ENGLISH, "Unable to read '%s'!", filename));
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight without allocating pixels, so the sample
            // size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);

            int scale    = 1;
            int origW    = options.outWidth;
            int origH    = options.outHeight;

            // Уменьшаем изображение вдвое, пока оно не уложится в MAX_BITMAP_SIZE
            while (origW * origH > MAX_BITMAP_SIZE)
            {
                origW /= 2;
                origH /= 2;
                scale *= 2;
            }

            options.inPreferQualityOverSpeed = true;
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            // The decoded bitmap is cached in the public field; a null result is not cached, so a
            // later call tries again.
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
            return bitmap;
        } catch(Throwable e) {
            if (NavigationThread.DEBUG_LEVEL >= 1)
            {
                Log.e("OBTEBEX_SDK.Navigation", Log.getStackTraceString(e));
                Log.e("OBTEBEX_SDK.Navigation", String.format(Locale.ENGLISH, "Invalid or corrupted image file: '%s'!", filename));
            }
            return null;
        }
    }
    
    public double[] getGpsCoordinates(float x, float y)
    {
        // All geometry is delegated to the native routine, with this sublocation's azimuth and GPS
        // anchor passed along with the point.
        return NativeUtils.jniGpsCoordinates(x, y, azimuth, gpsLatitude, gpsLongitude);
    }
}
