package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief The class representing the subLocation
 *
 * A subLocation is a 2D map with its images, venues, zones and measurement objects.
 * Images are read on request from the zip archive `archiveFile`.
 */

public class SubLocation
{
	/// A subLocation identifier
	public int id;

	/// The identifier of the location holding this subLocation
	public int location = 0;
	
	/// A name of subLocation
	public String name;

	/// A subLocation image file in svg format
	public String svgFile;

	/// A subLocation image file in png format
	public String pngFile;

	/// A subLocation image file in jpg format
	public String jpgFile;

	/// A width of the subLocation image
	public float width;

	/// A height of the subLocation image
	public float height;

	/// North of subLocation (vertical axis) rotated to azimuth degrees with respect to real North
	public float azimuth;

	/// A GPS latitude of the subLocation reference point
	public double gpsLatitude;

	/// A GPS longitude of the subLocation reference point
	public double gpsLongitude;

	/// A filename of the zip archive containing subLocation images
	public String archiveFile;

	/// A list of measurement objects of the subLocation
	public List<MeasureObject> measureList;

	/// A list of all venues of the subLocation
	public List<Venue> venues;

	/// A list of all zones of the subLocation
	public List<Zone> zones;
	
	/**
	 * Pixel-count limit (width times height) for decoded bitmaps: 4,194,304. It is not final, so
	 * changing it affects later getBitmap calls.
	 */
	public static int BITMAP_MAX_SIZE = 4*1024*1024;
	public Picture picture = null; // A subLocation picture, obtained from SVG (initialized only upon request)
	public Bitmap  bitmap  = null; // A subLocation bitmap, obtained from PNG or JPG (initialized only upon request)
	
	/**
	 * With empty file names, getPicture and getBitmap return null without reading the archive.
	 */
	public SubLocation()
	{
		id            = 0;
		name          = "";
		svgFile       = "";
		pngFile       = "";
		jpgFile       = "";
		width         = 0.0f;
		height        = 0.0f;
		azimuth       = 0.0f;
		gpsLatitude   = 0.0;
		gpsLongitude  = 0.0;
		picture       = null;
		bitmap        = null;
		archiveFile   = "";
		measureList   = new ArrayList<MeasureObject>();
		venues        = new ArrayList<Venue>();
		zones         = new ArrayList<Zone>();
	}
	
	/**
	 * Deep copy: every list element is copied, and the bitmap always becomes a mutable ARGB_8888
	 * copy whatever its source config. subLoc's strings and lists must be non-null.
	 */
	public SubLocation(SubLocation subLoc)
	{
		id            = subLoc.id;
		location      = subLoc.location;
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
		if (subLoc.bitmap  != null) bitmap  = subLoc.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		measureList   = new ArrayList<MeasureObject>();
		for(int i = 0; i < subLoc.measureList.size(); ++i)
			measureList.add(new MeasureObject(subLoc.measureList.get(i)));
		
		venues      = new ArrayList<Venue>();
		for(int i = 0; i < subLoc.venues.size(); ++i)
			venues.add(new Venue(subLoc.venues.get(i)));
		
		zones       = new ArrayList<Zone>();
		for(int i = 0; i < subLoc.zones.size(); ++i)
			zones.add(new Zone(subLoc.zones.get(i)));
	}
	
	/**
	 * @brief Read subLocation SVG image
	 *
	 * @return Byte array of a subLocation image in svg format
	 */
	public byte[] getSvgImage() {
		byte[] data = NativeUtils.jniZipReadFile(archiveFile, svgFile);
		// An empty archive entry is reported as null, the same as a failed read. getPngImage and
		// getJpgImage follow the same rule.
		if (data == null || data.length == 0)
			return null;
		return data;
	}

	/**
	 * @brief Read subLocation PNG image
	 *
	 * @return Byte array of a subLocation image in png format
	 */
	public byte[] getPngImage() {
		byte[] data = NativeUtils.jniZipReadFile(archiveFile, pngFile);
		if (data == null || data.length == 0)
			return null;
		return data;
	}

	/**
	 * @brief Read subLocation JPG image
	 *
	 * @return Byte array of a subLocation image in jpg format
	 */
	public byte[] getJpgImage() {
		byte[] data = NativeUtils.jniZipReadFile(archiveFile, jpgFile);
		if (data == null || data.length == 0)
			return null;
		return data;
	}

	/**
	 * @brief Read and decode subLocation SVG file
	 *
	 * @return [Picture](https://developer.android.com/reference/android/graphics/Picture.html) library
	 */
	public Picture getPicture()
	{
		// Once decoded, the same Picture is returned on every call without re-reading the archive.
		if (picture != null) return picture;
		if (svgFile == null || svgFile.length() == 0) return null;
		
		byte[] data = NativeUtils.jniZipReadFile(archiveFile, svgFile);
		if (data == null || data.length == 0) return null;
		
		try {
			// Bytes are decoded with the platform default charset.
			String str = new String(data);
			SVG svg = SVG.getFromString(str);
			picture = svg.renderToPicture();
		} catch (Throwable e) {
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			return null;
		}
		
		return picture;
	}

	/**
	 * @brief Read and decode subLocation PNG or JPG file
	 *
	 * @return [Bitmap](https://developer.android.com/reference/android/graphics/Bitmap.html) library
	 */
	public Bitmap getBitmap()
	{
		if (bitmap != null) return bitmap;
		
		// Selecting which image to load: PNG or JPG
		String fileName = null;
		// PNG wins when both PNG and JPG names are set.
		if      (pngFile != null && pngFile.length() > 0) fileName = pngFile;
		else if (jpgFile != null && jpgFile.length() > 0) fileName = jpgFile;
		if (fileName == null) return null;
		
		// Reading file from the zip archive
		byte[] data = NativeUtils.jniZipReadFile(archiveFile, fileName);
		if (data == null || data.length == 0)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, "Unable to read file " + fileName);
			return null;
		}
		
		// Try to determine image size without decoding the whole bitmap
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass allocates no pixels and only fills outWidth and outHeight.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int scaleFactor = 1;
			int imageW = options.outWidth;
			int imageH = options.outHeight;
			// Halves both sides until the pixel count fits. For example, 4000x3000 is 12,000,000
			// pixels, so one halving gives 2000x1500 (3,000,000) and scaleFactor 2. If the header
			// is unreadable the bounds are -1, the loop does not run, and the full decode below
			// returns null.
			while (imageW * imageH > BITMAP_MAX_SIZE)
			{
				scaleFactor *= 2;
				imageW /= 2;
				imageH /= 2;
			}
			
			// Loading bitmap from byte array
			options.inPreferQualityOverSpeed = true;
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			// The decode can return null without throwing; bitmap then stays null and the next
			// call tries again.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Throwable e) {
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid or corrupted image file: " + fileName);
			return null;
		}
		return bitmap;
	}

	/**
	 * @brief Obtain GPS latitude and longitude coordinates from the x,y point on the subLocation.
	 *
	 * @param   x A horizontal coordinate of the point
	 * @param   y A vertical coordinate of the point
	 * @return `double[]` array containing latitude and longitude
	 */
	public double[] getGpsCoordinates(float x, float y)
	{
		return NativeUtils.jniGpsCoordinates(x, y, azimuth, gpsLatitude, gpsLongitude);
	}

	/**
	 * @brief Obtain Venue by venue identifier
	 *
	 * @param  id Venue identifier
	 * @return Corresponding @ref Venue, or null if not found
	 */
	public Venue getVenue(int id)
	{
		// Linear search; with duplicate ids, the first match wins.
		for(int i = 0; i < venues.size(); ++i)
		{
			Venue venue = venues.get(i);
			if (venue.id == id) return venue;
		}
		return null;
	}

	/**
	 * @brief Obtain Zone by zone identifier
	 *
	 * @param  id Zone identifier
	 * @return Corresponding @ref Zone, or null if not found
	 */
	public Zone getZone(int id)
	{
		for(int i = 0; i < zones.size(); ++i)
		{
			Zone zone = zones.get(i);
			if (zone.id == id) return zone;
		}
		return null;
	}
}
