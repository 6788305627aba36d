package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

/**
 * Interface class representing a venue.
 */
public class Venue
{
    /// Venue Category.
    public static class Category
    {
        /// Category identifier.
        public int id = 0;

        /// Category name.
        public String name = "";

        /// Constructor.
        public Category() {}
        
        /// Copy-Constructor.
        public Category(Category c)
        {
            id = c.id;
            name = c.name;
        }
    }
    
    // Venue identifier.
    public int id = 0;
    
    // Venue GUID.
    public int guid = 0;
    
    // Identifier of the location, where the venue is located.
    public int location = 0;
    
    // Identifier of the sublocation, where the venue is located.
    public int subLocation = 0;

    // X-coordinate of the venue.
    public float x = 0;
    
    // Y-coordinate of the venue.
    public float y = 0;
    
    // Venue name.
    public String name = "";
    
    // Venue alias.
    public String alias = "";
    
    // Venue phone.
    public String phone = "";
    
    // Venue image (base64-coded data URI).
    public String image = "";

    // Venue description.
    public String description = "";
    
    // Venue Category.
    public Category category = null;
    
    // Venue image (decoded from base64 on demand).
    public Bitmap bitmap = null;
    
    /// Constructor.
    public Venue() {}

    /// Copy-Constructor.
    public Venue(Venue v)
    {
        id = v.id;
        guid = v.guid;
        location = v.location;
        subLocation = v.subLocation;
        x = v.x;
        y = v.y;
        name = new String(v.name);
        alias = new String(v.alias);
        phone = new String(v.phone);
        image = new String(v.image);
        description = new String(v.description);
        category = (v.category == null) ? null : new Category(v.category);
        // The copy shares the same Bitmap object; only the strings and category are duplicated.
        bitmap = v.bitmap;
    }

    // Get bitmap object from venue 'image' field (if available).
    /** 
     *  @return Bitmap obtained from base64-string (if valid), or null otherwise.
     */
    public Bitmap getBitmap()
    {
        // A decoded bitmap is cached, so later changes to 'image' are not seen.
        if (bitmap != null) return bitmap;
        try
        {
            final String prefixes[] = {
                "data:image/png;base64,",
                "data:image/PNG;base64,",
                "data:image/jpg;base64,",
                "data:image/JPG;base64,",
                "data:image/jpeg;base64,",
                "data:image/JPEG;base64,"
            };
            String base64 = null;
            // Stops at the first matching prefix; an image with any other prefix or letter case
            // yields null.
            for(int i = 0; i < prefixes.length && base64 == null; ++i)
                if (image.startsWith(prefixes[i]))
                    base64 = image.substring(prefixes[i].length());
            if (base64 == null) return null;
            byte[] imgData = Base64.decode(base64, Base64.NO_WRAP);
            if (imgData == null) return null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight without allocating pixels, so the
            // scale is known before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
            // Downsample until the image fits into 512x512 pixels
            int scale = 1, W = options.outWidth, H = options.outHeight;
            // Bounds the pixel area, not each side: 2000x1500 (3,000,000 px) gives scale 4
            // (500x375), while 1024x200 stays at scale 1. Scale stays a power of two for
            // inSampleSize.
            while(W * H > 512 * 512)
            {
                scale *= 2;
                W /= 2;
                H /= 2;
            }
            options.inPreferQualityOverSpeed = true;
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            options.inMutable = false;
            // Null on undecodable data leaves 'bitmap' unset, so the next call decodes again.
            bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
        }
        catch(Throwable e)
        {
            // Catching Throwable also covers bad base64 and OutOfMemoryError during decoding.
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
            Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid image for venue #" + id + " (" + name + ")");
            return null;
        }
        return bitmap;
    }
}
