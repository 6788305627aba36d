package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

/**
 * Class describing a venue object (POI).
 */
public class Venue
{
    /** Venue category. */
	public static class Category
    {
        @Deprecated
        public Category()
        {
        }

        /**
         * Copies identifier and name; the name string is shared.
         */
        @SuppressWarnings("deprecation")
        @Deprecated
        public Category(Category c)
        {
            this.id = c.id;
            this.name = c.name;
        }

        /** Integer category identifier. */
        @Deprecated
        public int id = 0;

        /** Category name. */
        @Deprecated
        public String name = "";

        /** Returns category identifier. */
        public int getId() { return id; }
        
        /** Returns category name. */
        public String getName() { return name; }
        
        /**
         * Returns TRUE iff the category is valid.
         * <p>
         *
         * @return whether the venue category is valid.
         */
        public boolean isValid() { return id > 0; }
    }

    private static final String LOGTAG = "OBTEBEX_SDK.Navigation";
    
    /** Integer venue identifier. */
    @Deprecated
    public int id = 0;
    
    /** Integer location identifier. */
    @Deprecated
    public int location = 0;
    
    /** Integer sub-location identifier. */
    @Deprecated
    public int subLocation = 0;
    
    /** X coordinate. */
    @Deprecated
    public float x = 0.0f;
    
    /** Y coordinate. */
    @Deprecated
    public float y = 0.0f;
    
    /** Venue name. */
    @Deprecated
    public String name = "";
    
    /** Alias. */
    @Deprecated
    public String alias = "";
    
    /** Phone number. */
    @Deprecated
    public String phone = "";
    
    /** Base64-encoded image with prefix. */
    @Deprecated
    public String image = "";
    
    /** Description. */
    @Deprecated
    public String description = "";

    /** Venue category. */
    @Deprecated
    public Category category = null;

    @Deprecated
    public Venue()
	{
	}

    /**
     * Strings are shared; the category is copied into a new object, and a null category stays
     * null.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public Venue(Venue v)
    {
        this.id = v.id;
        this.location = v.location;
        this.subLocation = v.subLocation;
        this.x = v.x;
        this.y = v.y;
        this.name = v.name;
        this.alias = v.alias;
        this.phone = v.phone;
        this.image = v.image;
        this.description = v.description;
        this.category = (v.category == null ? null : new Category(v.category));
    }

    /** Returns integer venue identifier. */
    public int		getId() { return id; }
    
    /** Returns integer location identifier. */
    public int		getLocationId() { return location; }
    
    /** Returns integer sub-location identifier. */
    public int		getSubLocationId() { return subLocation; }

    /** Returns venue coordinates relative to upper-left sub-location corner. */
    public float	getX() { return x; }

    /** Returns venue coordinates relative to upper-left sub-location corner. */
    public float	getY() { return y; }

    /** Returns venue name. */
    public String	getName() { return name; }
    
    /** Returns venue alias. */
    public String	getAlias() { return alias; }
    
    /** Returns venue phone number. */
    public String	getPhone() { return phone; }
    
    /** Returns base64-encoded image. */
    public String	getImage() { return image; }
    
    /** Returns venue description. */
    public String	getDescription() { return description; }
    
    /** Returns venue category. */
    public Category	getCategory() { return category; }
    
    /** Returns TRUE iff the venue is valid. */
    public boolean  isValid() { return (id > 0 && location > 0 && subLocation > 0); }
    
    /** Decodes image and returns bitmap. The method can take long time to finish. */
    public Bitmap	getBitmap()
    {
		try
		{
		    // Only these six data-URI prefixes are accepted, each in all-lowercase or
		    // all-uppercase form. A mixed-case prefix or bare base64 text yields null.
		    String[] prefixes = new String[] {"data:image/png;base64,", "data:image/PNG;base64,", 
		        "data:image/jpg;base64,", "data:image/JPG;base64,", 
		        "data:image/jpeg;base64,", "data:image/JPEG;base64,"
		    };
		    
		    // Pixel cap of 512*512 = 262,144.
		    int maxSize = 512 * 512;
            String str = null;
            for (int i = 0; i < prefixes.length && str == null; ++i)
                if (image.startsWith(prefixes[i]))
                    str = image.substring(prefixes[i].length());
            if (str == null) return null;
            
			// Malformed base64 throws and is handled by the catch below.
			byte[] data = Base64.decode(str, Base64.NO_WRAP);
			if (data == null) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass reads dimensions without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            
            int sampleSize = 1;
            int width = options.outWidth;
            int height = options.outHeight;
            // Halving keeps sampleSize a power of two. For example, 1600x1200 = 1,920,000 becomes
            // 800x600 = 480,000, then 400x300 = 120,000, which fits with sampleSize 4.
            while (width * height > maxSize)
            {
                sampleSize *= 2;
                width /= 2;
                height /= 2;
            }
            
            options.inPreferQualityOverSpeed = true;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		catch (Throwable e)
		{
		    // Any failure, from prefix handling through decoding, yields null.
		    Logger.d(LOGTAG, 1, Log.getStackTraceString(e));
		    Logger.d(LOGTAG, 1, "Invalid image for venue #" + id + " (" + name + ")");
		    return null;
		}
	}
}
