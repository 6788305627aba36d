/*
 * Holds one sublocation's metadata, its emitter, venue and zone lists, and the name of a map file
 * from which image bytes are fetched through NativeUtils. The deprecated image getters read raw
 * bytes from mapFile under the svgFile, pngFile or jpgFile entry name, and turn any failure into a
 * logged null. getBitmap also picks a sample size so the decoded pixel count stays under a limit,
 * and retries at coarser sampling after running out of memory. Coordinate conversion and the
 * lookup methods rely on id and location, so those two fields must agree with the native side and
 * with the stored objects.
 */
package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.obtebex.naviginesdk.svg.SVG;

import java.util.ArrayList;
import java.util.List;

/**
 Container class for a sublocation.
 */

public class SubLocation
{
    /// SubLocation ID
    public int  id         = 0;
    
    /// ID of parent location
    public int  location  = 0;
    
    /// Name of this SubLocation
    public String  name          = "";
    
    /// Real width of this sublocation
    public float   width         = 0.0f;
    
    /// Real height of this sublocation
    public float   height        = 0.0f;
    
    /// Absolute azimuth of this sublocation
    public float   azimuth       = 0.0f;
    
    /// Latitude of this sublocation
    public double  latitude      = 0;
    
    /// Longitude of this sublocation
    public double  longitude     = 0;
    
    /// MeasureObject data
    public List<MeasureObject>  measureList  = new ArrayList<MeasureObject>();
    
    /// Beacon data
    public List<Beacon>         beacons      = new ArrayList<Beacon>();
    
    /// Venue data
    public List<Venue>          venues       = new ArrayList<Venue>();
    
    /// Zone data
    public List<Zone>           zones        = new ArrayList<Zone>();
    
    /**
     * Entry name read from mapFile by getSvgImage and getPicture; when it is empty, getPicture
     * returns null at once.
     */
    @Deprecated
    public String  svgFile = "";
    /**
     * Entry name read by getPngImage; getBitmap tries it before jpgFile.
     */
    @Deprecated
    public String  pngFile = "";
    /**
     * getBitmap uses this name only when pngFile is null or empty.
     */
    @Deprecated
    public String  jpgFile = "";
    
    /**
     * Returned by getImage; the copy constructor shares this reference instead of building a new
     * image, so the original and the copy point to one object.
     */
    SubLocationImage image;
    /**
     * mapFile is the first argument of every NativeUtils.jniZipReadFile call in this class;
     * updateFile and actionsFile are only carried over by the copy constructor here.
     */
    String   mapFile     = "";
    String   updateFile  = "";
    String   actionsFile = "";
    
    public SubLocation()
    {
    }
    
    /**
     * Scalar fields and file names are assigned directly, while each element of measureList,
     * venues and zones is passed to its type's constructor, so the new lists hold new element
     * objects.
     */
    public SubLocation(SubLocation subLoc)
    {
        id        = subLoc.id;
        location = subLoc.location;
        name       = subLoc.name;
        
        svgFile    = subLoc.svgFile;
        pngFile    = subLoc.pngFile;
        jpgFile    = subLoc.jpgFile;
        
        width      = subLoc.width;
        height     = subLoc.height;
        azimuth    = subLoc.azimuth;
        
        latitude   = subLoc.latitude;
        longitude  = subLoc.longitude;
        
        image = subLoc.getImage();
        
        for(int i = 0; i < subLoc.measureList.size(); ++i)
            measureList.add(new MeasureObject(subLoc.measureList.get(i)));
        
        for(int i = 0; i < subLoc.venues.size(); ++i)
            venues.add(new Venue(subLoc.venues.get(i)));
        
        for(int i = 0; i < subLoc.zones.size(); ++i)
            zones.add(new Zone(subLoc.zones.get(i)));
        
        mapFile     = subLoc.mapFile;
        updateFile  = subLoc.updateFile;
        actionsFile = subLoc.actionsFile;
    }
    
    /// Checks whether both sublocation ID and location ID are valid
    public boolean isValid()
    {
        // Both ids default to 0, so an object from the no-argument constructor stays invalid until
        // both are set to positive values.
        return (id > 0 && location > 0);
    }
    
    public SubLocationImage getImage()
    {
        return image;
    }
    
    /// Get SVG image data (deprecated)
    @Deprecated
    public byte[] getSvgImage()
    {
        try
        {
            // An empty array is mapped to null so callers test a single case; any Throwable from
            // the native read, errors as well as exceptions, is logged and also yields null.
            byte[] imageData = NativeUtils.jniZipReadFile(mapFile, svgFile);
            if (imageData == null || imageData.length == 0) return null;
            return imageData;
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        return null;
    }
    
    /// Get PNG image data (deprecated)
    @Deprecated
    public byte[] getPngImage()
    {
        try
        {
            byte[] imageData = NativeUtils.jniZipReadFile(mapFile, pngFile);
            if (imageData == null || imageData.length == 0) return null;
            return imageData;
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        return null;
    }
    
    /// Get JPG image data (deprecated)
    @Deprecated
    public byte[] getJpgImage()
    {
        try
        {
            byte[] imageData = NativeUtils.jniZipReadFile(mapFile, jpgFile);
            if (imageData == null || imageData.length == 0) return null;
            return imageData;
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        return null;
    }
    
    /// Get SVG Picture object for further rendering (deprecated)
    @Deprecated
    public Picture getPicture()
    {
        // Returning here avoids a native call when no SVG name is set.
        if (svgFile == null || svgFile.length() == 0) return null;
        
        try
        {
            byte[] imageData = NativeUtils.jniZipReadFile(mapFile, svgFile);
            if (imageData == null || imageData.length == 0) return null;
            
            // Bytes are decoded with the platform default charset before the SVG parser sees them;
            // a parse failure lands in the catch and gives null.
            String s = new String(imageData);
            return SVG.getFromString(s).getPicture();
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        return null;
    }
    
    @Deprecated
    public Bitmap getBitmap()
    {
        // Reads BITMAP_MAX_SIZE at call time, so changing that public static field affects later
        // calls.
        return getBitmap(BITMAP_MAX_SIZE);
    }
    
    @Deprecated
    public Bitmap getBitmap(int maxSize)
    {
        String image = null;
        
        // PNG wins when both names are set; with neither set, no read is attempted.
        if (pngFile != null && pngFile.length() > 0) image = pngFile;
        else if (jpgFile != null && jpgFile.length() > 0) image = jpgFile;
        if (image == null) return null;
        
        byte[] imageData = NativeUtils.jniZipReadFile(mapFile, image);
        if (imageData == null || imageData.length == 0)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, "Unable to read file " + image);
            return null;
        }
        
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight without allocating pixels; the
            // real decode later reuses the same options object.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            
            int imageW = options.outWidth;
            int imageH = options.outHeight;
            int sampleSize = 1;
            
            // Compute sampleSize
            while(imageW * imageH > maxSize)
            {
                sampleSize++;
                imageW = options.outWidth / sampleSize;
                imageH = options.outHeight / sampleSize;
            }
            
            // Only OutOfMemoryError is caught here. After it, sampleSize doubles and the logged
            // size halves before the next attempt, while any other Throwable leaves through the
            // outer catch. A null from the decoder is returned as it is.
            while(true)
            {
                try
                {
                    Logger.d("OBTEBEX_SDK.Navigation", 2, "Decoding image '" + image +
                            "' to size " + imageW + "x" + imageH + ", sampleSize=" + sampleSize);
                    
                    options.inPreferQualityOverSpeed = true;
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    options.inMutable = false;
                    return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                }
                catch(OutOfMemoryError e)
                {
                    Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
                }
                
                sampleSize *= 2;
                imageW /= 2;
                imageH /= 2;
            }
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        // Reached only after the outer catch, since the retry loop ends only by return or throw.
        Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid or corrupted image file: " + image);
        return null;
    }
    
    /**
     Convert LocationPoint to GlobalPoint (void value will be returned in case of error)
     @param[in] LP Location point to be converted
     */
    public GlobalPoint getGlobalCoordinates(LocationPoint LP)
    {
        // A point from another location or sublocation gives an empty GlobalPoint without calling
        // native code.
        if (LP.location != location ||
            LP.subLocation != id) return new GlobalPoint();
        
        double[] d = NativeUtils.jniGlobalCoordinates(id, LP.x, LP.y);
        // NaN in either native component marks a failed conversion and also yields an empty
        // GlobalPoint.
        if (Double.isNaN(d[0]) || Double.isNaN(d[1])) return new GlobalPoint();
        return new GlobalPoint(d[0], d[1]);
    }
    
    public LocationPoint getLocationCoordinates(GlobalPoint GP)
    {
        // Unlike getGlobalCoordinates, the input is not checked; the result is narrowed to float
        // and tagged with this object's location and id.
        double[] d = NativeUtils.jniLocalCoordinates(id, GP.latitude, GP.longitude);
        if (Double.isNaN(d[0]) || Double.isNaN(d[1])) return new LocationPoint();
        return new LocationPoint(location, id, (float)d[0], (float)d[1]);
    }
    
    /// Return Beacon object by its integer identifier (null will be returned if ID was not found)
    public Beacon  getBeacon(int id)
    {
        // A linear scan that returns the first match, so with duplicate ids the later entries are
        // never returned.
        for(int i = 0; i < beacons.size(); ++i)
        {
            Beacon b = beacons.get(i);
            if (b.id == id) return b;
        }
        return null;
    }
    
    /// Return Venue object by its integer identifier (null will be returned if ID was not found)
    public Venue   getVenue(int id)
    {
        for(int i = 0; i < venues.size(); ++i)
        {
            Venue v = venues.get(i);
            if (v.id == id) return v;
        }
        return null;
    }
    
    /// Return Zone object by its integer identifier (null will be returned if ID was not found)
    public Zone    getZone(int id)
    {
        for(int i = 0; i < zones.size(); ++i)
        {
            Zone z = zones.get(i);
            if (z.id == id) return z;
        }
        return null;
    }
    
    /// Return Zone object by its string alias (null will be returned if alias was not found)
    public Zone    getZone(String alias)
    {
        for(int i = 0; i < zones.size(); ++i)
        {
            Zone z = zones.get(i);
            // equals is called on the stored alias, so a null argument matches nothing.
            if (z.alias.equals(alias)) return z;
        }
        return null;
    }
    
    /**
     * Compared with decoded width times height in getBitmap; because it is public and non-final,
     * it can be changed at runtime.
     */
    public static int BITMAP_MAX_SIZE = 17572864; // Image max size (in pixels)
};
