package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.obtebex.naviginesdk.svg.SVG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class describing a sub-location.
 */
public class SubLocation
{
	/** Max size of bitmap (in pixels). */
	public static int BITMAP_MAX_SIZE = 4192 * 4192;

	/** Integer sub-location identifier. */
	@Deprecated
	public int			 id = 0;
	
	/** Integer parent location identifier. */
	@Deprecated
	public int			 location = 0;
	
	/** Name. */
	@Deprecated
	public String		name = "";
	
	/** Horizontal size in meters. */
	@Deprecated
	public float		 width = 0.0f;

	/** Vertical size in meters. */
	@Deprecated
	public float		 height = 0.0f;
	
	/** Azimuth. */
	@Deprecated
	public float		azimuth = 0.0f;
	
	/** Geographical latitude in degrees. */
	@Deprecated
	public double		latitude = 0.0;
	
	/** Geographical longitude in degrees. */
	@Deprecated
	public double		longitude = 0.0;
	
	/** List of measure objects. */
	@Deprecated
	public List<MeasureObject> measureList = new ArrayList<MeasureObject>();
	
	/** List of beacons. */
	@Deprecated
	public List<Beacon> beacons = new ArrayList<Beacon>();
	
	/** List of venues. */
	@Deprecated
	public List<Venue> venues = new ArrayList<Venue>();
	
	/** List of zones. */
	@Deprecated
	public List<Zone> zones = new ArrayList<Zone>();
	
	/**
	 * Archive that the image entries are read from; each image getter passes it with the entry
	 * name.
	 */
	String mapFile = "";
	String updateFile = "";
	String actionsFile = "";
	
	@Deprecated
	public String svgFile = "";
	@Deprecated
	public String pngFile = "";
	@Deprecated
	public String jpgFile = "";
	SubLocationImage image;
	
	@Deprecated
	public SubLocation()
	{
	}
	
	@SuppressWarnings("deprecation")
	@Deprecated
	public SubLocation(SubLocation subLoc)
	{
		this.id = subLoc.id;
		this.location = subLoc.location;
		this.name = subLoc.name;
		this.svgFile = subLoc.svgFile;
		this.pngFile = subLoc.pngFile;
		this.jpgFile = subLoc.jpgFile;
		this.width = subLoc.width;
		this.height = subLoc.height;
		this.azimuth = subLoc.azimuth;
		this.latitude = subLoc.latitude;
		this.longitude = subLoc.longitude;
		// Shares the same image instance as the source rather than building a new one.
		this.image = subLoc.getImage();
		for (int i = 0; i < subLoc.measureList.size(); ++i)
			this.measureList.add(new MeasureObject(subLoc.measureList.get(i)));
		this.beacons.addAll(subLoc.beacons);
		for (int i = 0; i < subLoc.venues.size(); ++i)
			this.venues.add(new Venue(subLoc.venues.get(i)));
		for (int i = 0; i < subLoc.zones.size(); ++i)
			this.zones.add(new Zone(subLoc.zones.get(i)));
		this.mapFile = subLoc.mapFile;
		this.updateFile = subLoc.updateFile;
		this.actionsFile = subLoc.actionsFile;
	}
	
	/** Integer sub-location identifier. */
	public int					getId() { return id; }

	/** Integer parent location identifier. */
	public int					getLocationId() { return location; }

	/** Name. */
	public String				getName() { return name; }
	
	/** Horizontal size in meters. */
	public float				getWidth() { return width; }
	
	/** Vertical size in meters. */
	public float				getHeight() { return height; }
	
	/** Azimuth. */
	public float				getAzimuth() { return azimuth; }
	
	/** Geographical latitude in degrees. */
	public double				getLatitude() { return latitude; }
	
	/** Geographical longitude in degrees. */
	public double				getLongitude() { return longitude; }
	
	/** Returns list of measure objects. */
	public List<MeasureObject>	getMeasureList() { return measureList; }
	
	/** Returns list of beacons. */
	public List<Beacon>			getBeacons() { return Collections.unmodifiableList(beacons); }
	
	/** Returns list of venues. */
	public List<Venue>			getVenues() { return Collections.unmodifiableList(venues); }
	
	/** Returns list of zones. */
	public List<Zone>			getZones() { return Collections.unmodifiableList(zones); }
	
	/** Validity check. */
	public boolean				isValid() { return (id > 0 && location > 0); }

	/** Returns sub-location image. */
	public SubLocationImage getImage()
	{
		return image;
	}
	
	/** Returns raw SVG image data. Deprecated approach. {@link SubLocation#getImage}. */
	@SuppressWarnings("deprecation")
	@Deprecated
	public byte[] getSvgImage()
	{
		try
		{
			// Missing or zero-length data and any thrown error, including native link errors, all
			// come back as null.
			byte[] data = NativeUtils.jniZipReadFile(mapFile, svgFile);
			if (data == null || data.length == 0) return null;
			return data;
		}
		catch (Throwable e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			return null;
		}
	}
	
	/** Returns raw PNG image data. Deprecated approach. {@link SubLocation#getImage}. */
	@SuppressWarnings("deprecation")
	@Deprecated
	public byte[] getPngImage()
	{
		try
		{
			byte[] data = NativeUtils.jniZipReadFile(mapFile, pngFile);
			if (data == null || data.length == 0) return null;
			return data;
		}
		catch (Throwable e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			return null;
		}
	}
	
	/** Returns raw JPG image data. Deprecated approach. {@link SubLocation#getImage}. */
	@SuppressWarnings("deprecation")
	@Deprecated
	public byte[] getJpgImage()
	{
		try
		{
			byte[] data = NativeUtils.jniZipReadFile(mapFile, jpgFile);
			if (data == null || data.length == 0) return null;
			return data;
		}
		catch (Throwable e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			return null;
		}
	}
	
	/** Returns SVG image (if it exists). Deprecated approach. {@link SubLocation#getImage}. */
	@SuppressWarnings("deprecation")
	@Deprecated
	public Picture getPicture()
	{
		// Without an SVG entry name there is nothing to read.
		if (svgFile == null || svgFile.length() == 0)
			return null;
		
		try
		{
			byte[] data = NativeUtils.jniZipReadFile(mapFile, svgFile);
			if (data == null || data.length == 0) return null;
			// Decodes the bytes with the platform default charset.
			String str = new String(data);
			return SVG.getFromString(str).getPicture();
		}
		catch (Throwable e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			return null;
		}
	}
	
	/** Returns bitmap image (if it exists). Deprecated approach. {@link SubLocation#getImage}. */
	@SuppressWarnings("deprecation")
	@Deprecated
	public Bitmap getBitmap()
	{
		return getBitmap(BITMAP_MAX_SIZE);
	}
	
	/** Returns bitmap image (if it exists) with specified size (in pixels). Deprecated approach. {@link SubLocation#getImage}. */
	@SuppressWarnings("deprecation")
	@Deprecated
	public Bitmap getBitmap(int max_bitmap_size)
	{
		// PNG takes precedence when both PNG and JPG names are set; with neither set, nothing is
		// read.
		String filename = null;
		if (pngFile != null && pngFile.length() > 0)
			filename = pngFile;
		else if (jpgFile != null && jpgFile.length() > 0)
			filename = jpgFile;
		if (filename == null) return null;
		byte[] data = NativeUtils.jniZipReadFile(mapFile, filename);
		if (data == null || data.length == 0)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, "Unable to read file " + filename);
			return null;
		}
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample_size = 1;
			int width = options.outWidth;
			int height = options.outHeight;
			// The sample size grows by one until the pixel count fits. For example, 8000x6000 is
			// 48,000,000 pixels, above 4192*4192 = 17,572,864. Sample size 2 gives 4000x3000 =
			// 12,000,000, which fits.
			while (width * height > max_bitmap_size)
			{
				++sample_size;
				width = options.outWidth / sample_size;
				height = options.outHeight / sample_size;
			}
			// The loop ends only by returning the decoder result, which may be null, or by a
			// throwable other than OutOfMemoryError reaching the outer catch.
			while (true)
			{
				try
				{
					Logger.d("OBTEBEX_SDK.Navigation", 2, "Decoding image '" + filename + "' to size " + 
						width + "x" + height + ", sampleSize=" + sample_size);
					options.inPreferQualityOverSpeed = true;
					options.inJustDecodeBounds = false;
					options.inSampleSize = sample_size;
					options.inMutable = false;
					return BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
				catch (OutOfMemoryError e)
				{
					// Retry with a coarser sample size
					Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
					sample_size *= 2;
					// Width and height here only feed the log message; the decoder uses
					// inSampleSize.
					width /= 2;
					height /= 2;
				}
			}
		}
		catch (Throwable e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid or corrupted image file: " + filename);
			return null;
		}
	}
	
	/**
	 * Returns global coordinates from the internal location coordinates.
	 * Takes an instance of {@link LocationPoint} as parameter containing
	 * location and sub-location identifiers, and x/y coordinates in meters
	 * relative to upper-left corner of the sub-location (x axis is directed right,
	 * y axis is directed down). Returns a {@link GlobalPoint} object
	 * containing the same coordinates expressed in terms of latitude and longitude.
	 */
	public GlobalPoint getGlobalCoordinates(LocationPoint LP)
	{
		// A point from another location or sub-location yields a default GlobalPoint instead of a
		// conversion.
		if (LP.location != location || LP.subLocation != id)
			return new GlobalPoint();
		
		double[] d = NativeUtils.jniGlobalCoordinates(id, LP.x, LP.y);
		// A NaN from the native conversion marks failure and maps to a default point.
		if (Double.isNaN(d[0]) || Double.isNaN(d[1]))
			return new GlobalPoint();
		
		return new GlobalPoint(d[0], d[1]);
	}
	
	/**
	 * Returns internal location coordinates from the global coordinates.
	 * Takes an instance of {@link GlobalPoint} as parameter containing
	 * global coordinates expressed in terms of latitude and longitude.
	 * Returns a {@link LocationPoint} object containing the location and
	 * sub-location identifiers together with x/y coordinates in meters
	 * relative to upper-left corner of the sub-location (x axis is directed right,
	 * y axis is directed down).
	 */
	public LocationPoint getLocationCoordinates(GlobalPoint GP)
	{
		// Unlike getGlobalCoordinates there is no id check; the result is always tagged with this
		// sub-location's identifiers.
		double[] d = NativeUtils.jniLocalCoordinates(id, GP.latitude, GP.longitude);
		if (Double.isNaN(d[0]) || Double.isNaN(d[1]))
			return new LocationPoint();
		
		return new LocationPoint(location, id, (float)d[0], (float)d[1]);
	}
	
	/** Finds beacon object by its identifier. */
	public Beacon getBeacon(int id)
	{
		// Linear scan. With duplicate ids the first match wins; null means not found.
		for (int i = 0; i < beacons.size(); ++i)
		{
			Beacon b = beacons.get(i);
			if (b.id == id)
				return b;
		}
		
		return null;
	}
	
	/** Finds venue object by its identifier. */
	public Venue getVenue(int venueId)
	{
		for (int i = 0; i < venues.size(); ++i)
		{
			Venue v = venues.get(i);
			if (v.getId() == venueId)
				return v;
		}
		
		return null;
	}
	
	/** Finds zone object by its identifier. */
	public Zone getZone(int zoneId)
	{
		for (int i = 0; i < zones.size(); ++i)
		{
			Zone z = zones.get(i);
			if (z.getId() == zoneId)
				return z;
		}
		
		return null;
	}
	
	/** Finds zone object by its alias. */
	public Zone getZone(String alias)
	{
		for (int i = 0; i < zones.size(); ++i)
		{
			Zone z = zones.get(i);
			// A null alias argument never matches, so the result is null.
			if (z.getAlias().equals(alias))
				return z;
		}
		
		return null;
	}
}
