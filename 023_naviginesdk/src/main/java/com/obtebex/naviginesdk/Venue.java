/*
 * Represents a venue placed on a sublocation, with its ids, coordinates, text fields and an
 * optional category. isValid requires all three ids to be positive. getBitmap turns a base64
 * data-URI image into a Bitmap: it reads the image size first, then decodes it again at a
 * power-of-two reduction so it fits within 512 by 512 pixels.
 */
package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

public class Venue
{
    public static class Category
    {
        public int id = 0;
        public String name = "";

        public Category() {}

        public Category(Category c)
        {
            id   = c.id;
            name = c.name;
        }

        /**
         * A category is valid only when its id is positive, so the default id of 0 marks it as
         * unset.
         */
        public boolean isValid()
        {
            return id > 0;
        }
    }

    public int id = 0;
    public int location = 0;
    public int subLocation = 0;
    public float x = 0.0f;
    public float y = 0.0f;
    public String name = "";
    public String alias = "";
    public String phone = "";
    public String image = "";
    public String description = "";
    public Category category = null;

    public Venue() {}

    public Venue(Venue v)
    {
        id = v.id;
        location = v.location;
        subLocation = v.subLocation;
        x = v.x;
        y = v.y;
        name         = new String(v.name);
        alias        = new String(v.alias);
        phone        = new String(v.phone);
        image        = new String(v.image);
        description  = new String(v.description);
        // A null category stays null; otherwise the copy gets its own Category object, so later
        // changes to one venue's category leave the other's unchanged.
        category     = (v.category == null) ? null : new Category(v.category);
    }

    public boolean isValid()
    {
        return id > 0 && location > 0 && subLocation > 0;
    }

    public Bitmap getBitmap()
    {
        try
        {
            String start = null;
            String prefixes[] = new String[]{"data:image/png;base64,", "data:image/PNG;base64,", "data:image/jpg;base64,", "data:image/JPG;base64,", "data:image/jpeg;base64,", "data:image/JPEG;base64,"};

            // The loop stops at the first matching prefix. Matching is case-sensitive, so an image
            // with any header outside this list makes the method return null.
            for (int i = 0; i < prefixes.length && start == null; i++)
                if (image.startsWith(prefixes[i]))
                    start = image.substring(prefixes[i].length());

            if (start == null)
                return null;

            byte data[] = Base64.decode(start, Base64.NO_WRAP);

            if (data == null)
                return null;

            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight, without allocating pixel memory.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);

            // For a 2000x1500 image (3,000,000 pixels), the loop halves it to 1000x750 and then to
            // 500x375 (187,500 pixels), which fits, giving a sampleSize of 4.
            int sampleSize = 1;
            int maxPixels = 512 * 512;
            int width = o.outWidth;
            int height = o.outHeight;

            // Calculate sample size
            while (width*height > maxPixels)
            {
                sampleSize *= 2;
                width  /= 2;
                height /= 2;
            }

            // Decode bitmap with inSampleSize set
            o.inPreferQualityOverSpeed = true;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sampleSize;
            o.inMutable = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o);
        }
        catch (Throwable e)
        {
            // Malformed base64 throws IllegalArgumentException, which lands here; it is logged
            // with the venue id and name, and the method returns null instead of failing.
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
            Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid image for venue #" + id + " (" + name + ")");
            return null;
        }
    }
}
