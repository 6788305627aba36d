package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * Points to one image entry inside a map archive. Its data is read from the archive on every
 * request, never cached.
 */
public class SubLocationImage
{
    /**
      Location image type.
    */
    public static enum ImageType
    {
        SVG,
        PNG,
        JPG
    }
    
    /// Get type of location image.
    public ImageType getType() { return mType; }
    
    /// Get byte (binary) data of original image file (e.g. PNG, JPG, SVG)
    public byte[] getData()
    {
        try
        {
            byte[] imageData = NativeUtils.jniZipReadFile(mMapFile, mName);
            if (imageData == null || imageData.length == 0) return null;
            return imageData;
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        return null;
    }
    
    /// Get Bitmap object for further rendering into an Android Canvas (applicable to raster types)
    public Bitmap getBitmap()
    {
        // Uses this class's own BITMAP_MAX_SIZE, not the one in SubLocation.
        return getBitmap(BITMAP_MAX_SIZE);
    }
    
    /**
      Get Bitmap object for further rendering into an Android Canvas (applicable to raster types).
      @param[in] maxSize Maximum image size (in pixels). Images larger than this size will be rescaled
     */
    public Bitmap getBitmap(int maxSize)
    {
        // Vector images have no bitmap form; use getPicture instead.
        if (mType == ImageType.SVG) return null;
        
        byte[] imageData = getData();
        if (imageData == null || imageData.length == 0) return null;
        
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            
            int imageW = options.outWidth;
            int imageH = options.outHeight;
            int sampleSize = 1;
            
            // Compute sampleSize
            while(imageW * imageH > maxSize)
            {
                // Double the divisor until width times height fits maxSize, as the decoder rounds
                // it down to a power of two. For example, 6000x4000 needs sampleSize 2, which gives
                // 3000x2000.
                sampleSize *= 2;
                imageW = options.outWidth / sampleSize;
                imageH = options.outHeight / sampleSize;
            }
            
            while(true)
            {
                try
                {
                    Logger.d("OBTEBEX_SDK.Navigation", 2, "Decoding image to size " + imageW + "x" + imageH + ", sampleSize=" + sampleSize);
                    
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
                
                // Each out-of-memory failure halves the target dimensions and retries.
                sampleSize *= 2;
                imageW /= 2;
                imageH /= 2;
            }
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid or corrupted image file");
        return null;
    }
    
    /// Get SVG Picture object for further rendering into an Android Canvas (applicable to vector type)
    public Picture getPicture()
    {
        // Raster images have no Picture form; use getBitmap instead.
        if (mType != ImageType.SVG) return null;
        
        byte[] imageData = getData();
        if (imageData == null || imageData.length == 0) return null;
        
        try
        {
            // Bytes are decoded with the platform default charset.
            String s = new String(imageData);
            return SVG.getFromString(s).renderToPicture();
        }
        catch(SVGParseException e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
        }
        return null;
    }
    
    public static int BITMAP_MAX_SIZE = 17572864; ///< Max image size (in pixels)
    
    /**
     * Package-private, so only SDK code creates instances.
     */
    SubLocationImage(ImageType type, String name, String mapFile)
    {
        mType = type; mName = name; mMapFile = mapFile;
    }
    
    private ImageType  mType;
    private String     mName;
    private String     mMapFile;
};
