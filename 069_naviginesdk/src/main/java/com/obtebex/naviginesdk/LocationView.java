/*
 * Displays a sublocation map, either a raster image or a vector Picture, that can be scaled and
 * scrolled inside a FrameLayout of three stacked ImageViews: the whole map, an optional sharper
 * crop of the visible area, and a transparent overlay that the listener draws on and that takes
 * every touch. Positions move between three spaces: map meters with y growing upward, sampled
 * image pixels, and screen pixels through mRatio, with mCenterX/mCenterY holding the view center
 * on the scaled image. loadSubLocation decodes the map and onSizeChanged supplies the view size,
 * and whichever arrives second lets initMap build the matrices and the overlay. Gestures and the
 * public methods then change that state through scrollBy and zoomBy, which apply the same step to
 * both matrices and post mRunnable, the redraw routine that also starts background DecoderTask
 * runs for the sharper crop.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

public class LocationView extends FrameLayout
{
	public static final String TAG = "OBTEBEX_SDK.LocationView";
	/**
	 * The zoom factor equals screen pixels per map meter along x, computed as the scaled image
	 * width divided by mMapWidth, so 1.0 shows one meter as one screen pixel.
	 */
	static public final float ZOOM_FACTOR_MIN = 1.0f;
	static public final float ZOOM_FACTOR_MAX = 1000.0f;
	/**
	 * Clamp bounds shared by the main-bitmap budget in loadSubLocation and the crop-buffer size in
	 * initMap; they are static and not final, so changing them affects every later load in all
	 * instances.
	 */
	static public int   BITMAP_SIZE_MAX = 16*1024*1024;
	static public int   BITMAP_SIZE_MIN =     256*1024;
	
	private ImageView      mMapImageView   = null;
	private ImageView      mMapImageView2  = null;
	private ImageView      mPicImageView   = null;
	/**
	 * mMapDrawable wraps mBitmap or mPicture and is drawn through mMatrix; mMapDrawable2 wraps the
	 * crop buffer mBitmap2 and is drawn through mMatrix2.
	 */
	private Drawable       mMapDrawable    = null;
	private Drawable       mMapDrawable2   = null;
	/**
	 * Overlay drawable whose Picture is re-recorded on each redraw; a non-null value also marks
	 * that initMap has finished, and touch, scroll and zoom all return early until then.
	 */
	private PictureDrawable mPicDrawable   = null;
	private Picture        mPicture        = null;
	private Bitmap         mBitmap         = null;
	private Bitmap         mBitmap2        = null;
	private Matrix         mMatrix         = new Matrix();
	private Matrix         mMatrix2        = new Matrix();
	private Handler        mHandler        = new Handler();
	/**
	 * Percentage of free heap that loadSubLocation may spend on the main bitmap, kept in 5..95 by
	 * setMemoryUsage.
	 */
	private int            mMemoryUsage         = 50;      //   50%
	/**
	 * Screen density from the display metrics; it divides the crop-buffer size and enters squared
	 * into the main-bitmap budget check.
	 */
	private float          mDisplayDensity = 1.0f;
	private boolean        mAdaptiveQualityMode = true;
	
	private int   mViewWidth    = 0;                // Width of the view pane in screen pixels
	private int   mViewHeight   = 0;                // Height of the view pane in screen pixels
	private int   mImageWidth   = 0;                // Width of the image in image pixels
	private int   mImageHeight  = 0;                // Height of the image in image pixels
	private int   mSampleSize   = 1;                // Image sample size (1, 2, 3 etc.)
	private int   mLocation     = 0;                // Location ID
	private int   mSubLocation  = 0;                // Sublocation ID
	private float mMapWidth     = 0.0f;             // Map width in meters
	private float mMapHeight    = 0.0f;             // Map height in meters
	private float mCenterX      = 0.0f;             // X of the view center on the scaled image
	private float mCenterY      = 0.0f;             // Y of the view center on the scaled image
	private float mRatio        = 1.0f;             // Screen pixels per sampled image pixel
	private float mZoomFactor   = ZOOM_FACTOR_MIN; // Zoom factor
	private float mZoomFactorMin = ZOOM_FACTOR_MIN; // Minimum zoom factor
	private float mZoomFactorMax = ZOOM_FACTOR_MAX; // Maximum zoom factor
	private LocationPoint mTargetPoint  = new LocationPoint(); // Target point
	private GestureDetector mGestureDetector;
	
	// Touch-related constants
	private static final int TOUCH_MODE_NONE   = 0;
	/**
	 * Only the mode set by the previous MOVE matters: a new mode first records a baseline and does
	 * not act, which keeps a pointer count change from causing a jump.
	 */
	private static final int TOUCH_MODE_SCROLL = 1;
	private static final int TOUCH_MODE_ZOOM   = 2;
	private static final int TOUCH_MODE_ROTATE = 3;
	private static final int TOUCH_SENSITIVITY = 20;
	private int mTouchMode = 0;
	/**
	 * Last finger positions in screen pixels; single-finger scrolling uses index 0, pinch zooming
	 * uses 0 and 1.
	 */
	private PointF[] mTouchPoints = { new PointF(0,0), new PointF(0,0), new PointF(0,0) };
	
	// Listener class
	static public class Listener
	{
		/**
		 * Every callback does nothing by default, so a subclass overrides only what it needs.
		 * Click positions are screen pixels, onScroll receives the target point in meters, onZoom
		 * receives the zoom factor, and onDraw receives a canvas the size of the view for the
		 * overlay.
		 */
		public Listener() {}
		public void onClick(float x, float y) {}
		public void onLongClick(float x, float y) {}
		public void onDoubleClick(float x, float y) {}
		public void onScroll(float x, float y, boolean byTouchEvent) {}
		public void onZoom(float zoomFactor, boolean byTouchEvent) {}
		public void onDraw(Canvas canvas) {}
	};
	
	Listener mListener = null;

	/**
	 * Decodes one region of the full image into the crop buffer mBitmap2 off the UI thread and
	 * then aligns mMatrix2 so the crop sits exactly over the same part of the map.
	 */
	class DecoderTask extends AsyncTask<Void, Void, Bitmap>
	{
		private Rect decodeRect = new Rect();
		private int  sampleSize = 1;
		
		/**
		 * Copies the requested rectangle so later changes to mDecodeRect do not affect this task,
		 * then raises the sample size until the region fits the buffer. Example: a 4000x3000 rect
		 * with a 1500x1000 buffer gives 4000 at 1, 2000 at 2, and 1333 with 1000 at 3, so
		 * sampleSize is 3.
		 */
		public DecoderTask(Rect oldRect)
		{
			if (mBitmap2 == null) return;
			decodeRect.set(oldRect);
			while (decodeRect.width()/sampleSize > mBitmap2.getWidth() || decodeRect.height()/sampleSize > mBitmap2.getHeight())
				sampleSize++;
		}
		
		/**
		 * Skips decoding when the crop would be no finer than the main bitmap, i.e. sampleSize is
		 * not below mSampleSize. The 250 ms sleep delays the work; a newer task cancels this one
		 * with interruption, which ends the sleep through the catch, so rapid scrolling decodes
		 * only the last region.
		 */
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			if (mBitmapDecoder == null || mBitmap2 == null) return null;
			if (sampleSize >= mSampleSize) return null;
			
			try { Thread.sleep(250); } catch (Throwable e) {return null;}
			if (isCancelled()) return null;
			
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig     = mBitmap2.getConfig();
				options.inPreferQualityOverSpeed = true;
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				options.inMutable = false;
				Bitmap newbmp = mBitmapDecoder.decodeRegion(decodeRect, options);
				return !isCancelled() ? newbmp : null;
			}
			catch (Throwable e)
			{
				return null;
			}
		}
		
		/**
		 * bitmapRatio is screen pixels per crop pixel: mRatio is per sampled pixel, a sampled
		 * pixel spans mSampleSize image pixels and a crop pixel spans sampleSize of them. With
		 * mRatio 2, mSampleSize 4 and sampleSize 2 it is 1. The matrix centers the scaled crop in
		 * the view, then shifts it by the rect center's offset from the view center on the scaled
		 * image.
		 */
		protected void onPostExecute(Bitmap newbmp)
		{
			if (newbmp == null || mBitmap2 == null) return;
			try
			{
				float bitmapRatio = mRatio * sampleSize / mSampleSize;
				float bitmapCenterX  = mRatio * decodeRect.centerX() / mSampleSize - mCenterX;
				float bitmapCenterY  = mRatio * decodeRect.centerY() / mSampleSize - mCenterY;
				mMatrix2.reset();
				mMatrix2.postScale(bitmapRatio, bitmapRatio);
				mMatrix2.postTranslate(mViewWidth/2 - bitmapRatio*(decodeRect.width())/sampleSize/2.0f, mViewHeight/2 - bitmapRatio*decodeRect.height()/sampleSize/2.0f);
				mMatrix2.postTranslate(bitmapCenterX, bitmapCenterY);
				
				// The crop is drawn at the buffer origin after clearing, so any part of the buffer
				// it does not cover stays transparent; the decoded temporary is recycled straight
				// after copying.
				mBitmap2.eraseColor(0);
				Canvas canvas = new Canvas(mBitmap2);
				canvas.drawBitmap(newbmp, 0.0f, 0.0f, null);
				newbmp.recycle();
				printMemory();
				mHandler.post(mRunnable);
			}
			catch (Throwable e)
			{
				Logger.d(TAG, 1, Log.getStackTraceString(e));
			}
		}
	};
	
	/**
	 * Region decoder kept over the current image bytes for DecoderTask; it is released and
	 * replaced on each load or cancel.
	 */
	private BitmapRegionDecoder mBitmapDecoder = null;
	private DecoderTask         mDecoderTask   = null;
	/**
	 * Region of the full image, in image pixels, last sent to DecoderTask; empty means nothing has
	 * been requested yet.
	 */
	private Rect                mDecodeRect    = new Rect(0, 0, 0, 0);
	
	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// CONSTRUCTORS /////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	public LocationView(Context context)
	{
		// Child order sets the stacking: the whole map at the bottom, the crop above it, the
		// overlay on top.
		super(context);
		mMapImageView  = new ImageView(context);
		mMapImageView2 = new ImageView(context);
		mPicImageView  = new ImageView(context);
		addView(mMapImageView);
		addView(mMapImageView2);
		addView(mPicImageView);
		init(context);
	}
	
	public LocationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mMapImageView = new ImageView(context, attrs);
		mMapImageView2 = new ImageView(context, attrs);
		mPicImageView = new ImageView(context, attrs);
		// The same layout params object is added with all three children.
		ViewGroup.LayoutParams layoutParams = generateLayoutParams(attrs);
		addView(mMapImageView, layoutParams);
		addView(mMapImageView2, layoutParams);
		addView(mPicImageView, layoutParams);
		init(context);
	}
	
	public LocationView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		mMapImageView = new ImageView(context, attrs, defStyleAttr);
		mMapImageView2 = new ImageView(context, attrs, defStyleAttr);
		mPicImageView = new ImageView(context, attrs, defStyleAttr);
		ViewGroup.LayoutParams layoutParams = generateLayoutParams(attrs);
		addView(mMapImageView, layoutParams);
		addView(mMapImageView2, layoutParams);
		addView(mPicImageView, layoutParams);
		init(context);
	}
	
	@Override
	public void setBackgroundColor(int color)
	{
		super.setBackgroundColor(color);
		mMapImageView.setBackgroundColor(color);
		// The map view ends with a transparent background regardless of the color passed.
		mMapImageView.setBackgroundColor(0x00000000);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// PRIVATE METHODS //////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	private void init(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mDisplayDensity = dm.density;
		
		// Taps and long presses are passed to the listener with screen coordinates; scroll and
		// pinch are handled separately by doTouch.
		GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener()
		{
			@Override public boolean onDown(MotionEvent event) { return true; }
			@Override public boolean onSingleTapConfirmed(MotionEvent event) {
				if (mListener != null) mListener.onClick(event.getX(), event.getY());
				return true;
			}
			@Override public boolean onDoubleTap(MotionEvent event) {
				if (mListener != null) mListener.onDoubleClick(event.getX(), event.getY());
				return true;
			}
			@Override public void onLongPress(MotionEvent event) {
				if (mListener != null) mListener.onLongClick(event.getX(), event.getY());
			}
		};
		
		mGestureDetector = new GestureDetector(context, onGestureListener);
		
		mPicImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mPicImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// The overlay is the view that receives touches, since it is on top and the two map views
		// are disabled; every event goes first to doTouch and then to the gesture detector, and is
		// always consumed.
		mPicImageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				doTouch(event);
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		
		mMapImageView .setEnabled(false);
		mMapImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mMapImageView2 .setEnabled(false);
		mMapImageView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		MarginLayoutParams mlp;
		// The cast relies on the children having been added with FrameLayout layout params, which
		// are margin params.
		mlp = (MarginLayoutParams)mMapImageView.getLayoutParams(); 
		mlp.leftMargin  = 0;
		mlp.topMargin   = 0;
		mlp.rightMargin = 0;
		mlp.bottomMargin = 0;
		mMapImageView.setLayoutParams(mlp);
		mlp = (MarginLayoutParams)mMapImageView2.getLayoutParams(); 
		mlp.leftMargin  = 0;
		mlp.topMargin   = 0;
		mlp.rightMargin = 0;
		mlp.bottomMargin = 0;
		mMapImageView2.setLayoutParams(mlp);
		
		// MATRIX scale type lets mMatrix2 place the crop; mMapImageView gets the same mode in
		// initMap.
		mMapImageView2.setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	/**
	 * Builds the display state once the view size, image size and map size are all known, and
	 * otherwise returns without doing anything, so both onSizeChanged and loadSubLocation may call
	 * it.
	 */
	private void initMap()
	{
		if (mViewWidth <= 0 || mViewHeight <= 0 ||
				mImageWidth <= 0 || mImageHeight <= 0 ||
				mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
		Logger.d(TAG, 2, "Map   size: " + mMapWidth + " x " + mMapHeight);
		Logger.d(TAG, 2, "View  size: " + mViewWidth + " x " + mViewHeight);
		Logger.d(TAG, 2, "Image size: " + mImageWidth + " x " + mImageHeight + ", " + mSampleSize);
		if (mBitmap != null) {
			Logger.d(TAG, 2, "Bitmap size: " + mBitmap.getWidth() + " x " + mBitmap.getHeight() + ", sample size: " + mSampleSize);
		}
		
		// Starts at the minimum zoom: for a 100 m wide map and a 2000 px image sampled by 2, the
		// sampled width is 1000 and mRatio is 0.1, so the map spans 100 screen pixels. The center
		// starts in the middle of the scaled image.
		mRatio = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
		mCenterX = mImageWidth / mSampleSize * mRatio / 2;
		mCenterY = mImageHeight / mSampleSize * mRatio / 2;
		// An empty Picture the size of the view becomes the overlay; bringing it to front keeps it
		// above the map views for drawing and touches.
		Picture pic = new Picture();
		pic.beginRecording(mViewWidth, mViewHeight);
		pic.endRecording();
		mPicDrawable = new PictureDrawable(pic);
		mPicImageView.setImageDrawable(mPicDrawable);
		mPicImageView.bringToFront();
		
		if (mBitmap != null)
		{
			mMapDrawable = new BitmapDrawable(getContext().getResources(), mBitmap);
			printMemory();
			
			if (mAdaptiveQualityMode)
			{
				// The crop budget is twice the main bitmap's byte count, clamped to the class
				// bounds. bitmap2Ratio makes width times height equal that budget at the view's
				// aspect ratio before dividing by density. Example: 4194304 with a 1080x1920 view
				// gives a ratio near 1.422 and, at density 3, a 512x910 buffer.
				long bitmap2Size   = Math.max(Math.min(2*mBitmap.getByteCount(), BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
				float bitmap2Ratio = (float)Math.sqrt((float)bitmap2Size / mViewWidth / mViewHeight);
				int bitmap2Width  = Math.round(bitmap2Ratio * mViewWidth  / mDisplayDensity);
				int bitmap2Height = Math.round(bitmap2Ratio * mViewHeight / mDisplayDensity);
				
				try
				{
					mBitmap2 = Bitmap.createBitmap(bitmap2Width, bitmap2Height, Bitmap.Config.ARGB_8888);
					Logger.d(TAG, 2, "Creating bitmap2: " + bitmap2Width + "x" + bitmap2Height + ", bytes=" + (mBitmap2.getByteCount()/1024) + " KB");
					mMapDrawable2 = new BitmapDrawable(getContext().getResources(), mBitmap2);
					mMapImageView2.setImageDrawable(mMapDrawable2);
					mMapImageView2.setVisibility(View.VISIBLE);
				}
				catch (Throwable e)
				{
					Logger.d(TAG, 1, Log.getStackTraceString(e));
					Logger.d(TAG, 2, "Failed to create bitmap2: " + bitmap2Width + "x" + bitmap2Height);
					// Without a crop buffer mRunnable still requests regions, but each DecoderTask
					// ends at once because mBitmap2 is null.
					mMapImageView2.setVisibility(View.INVISIBLE);
					mBitmap2 = null;
				}
				
				printMemory();
			}
		}
		else if (mPicture != null)
		{
			mMapDrawable = new PictureDrawable(mPicture);
		}
		
		mMapImageView.setImageDrawable(mMapDrawable);
		mMapImageView.setScaleType(ImageView.ScaleType.MATRIX);
		// The matrix centers the sampled image in the view and scales it by mRatio about the view
		// center; zoomBy then applies any zoom factor stored before this call, relative to the
		// minimum.
		mMatrix.reset();
		mMatrix.postTranslate(mViewWidth/2 - (mImageWidth / mSampleSize) / 2,
				mViewHeight/2 - (mImageHeight / mSampleSize) / 2);
		mMatrix.postScale(mRatio, mRatio, mViewWidth/2, mViewHeight/2);
		zoomBy(mZoomFactor / mZoomFactorMin);
		
		// dx and dy move the view center from its current place to the stored target point on the
		// scaled image, with y flipped because map y grows upward. scrollBy clamps the move and
		// posts the first redraw.
		float dx = (mTargetPoint.isValid()) ? mCenterX - (mImageWidth / mSampleSize) * mRatio / mMapWidth * mTargetPoint.x : 0;
		float dy = (mTargetPoint.isValid()) ? mCenterY - (mImageHeight / mSampleSize) * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y) : 0;
		scrollBy(dx, dy, false);
		mHandler.post(mRunnable);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// PROTECTED METHODS ////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Fires again on every resize, and initMap then rebuilds ratio, center and matrices from
		// the minimum zoom plus the stored zoom factor and target.
		mViewWidth  = w;
		mViewHeight = h;
		if (mImageWidth > 0 && mImageHeight > 0)
			initMap();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posting the redraw lets matrices and the overlay catch up with state changed while the
		// view was detached.
		mHandler.post(mRunnable);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mDecoderTask != null)
		{
			// Cancelling with interruption stops a pending decode; a new one is started by the
			// next redraw if the crop is still needed.
			mDecoderTask.cancel(true);
			mDecoderTask = null;
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		switch (visibility)
		{
		case View.VISIBLE:
			mHandler.post(mRunnable);
			break;
		// Hidden windows cancel decoding; becoming visible posts a redraw, which requests a region
		// again if needed.
		case View.INVISIBLE:
		case View.GONE:
			if (mDecoderTask != null)
			{
				mDecoderTask.cancel(true);
				mDecoderTask = null;
			}
			break;
		default:
			break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	/////////////////////////// TOUCH-RELATED METHODS /////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	private void doTouch(MotionEvent event) {
		// The delta from DOWN to the first MOVE is dropped, because the first MOVE only switches
		// to scroll mode and records the position. Pointer-down and pointer-up events reach the
		// default branch, so the next MOVE sets a fresh baseline.
		if (mPicDrawable == null) return;
		long     eventTime   = System.currentTimeMillis();
		int      actionMask  = event.getActionMasked();
		int      actionIndex = event.getActionIndex();
		int      pointers    = event.getPointerCount();
		PointF[] touchPoints = new PointF[pointers];
		for (int i = 0; i < pointers; i++)
			touchPoints[i] = new PointF(event.getX(i), event.getY(i));
		
		switch (actionMask)
		{
		case MotionEvent.ACTION_DOWN:
			mTouchPoints[0].set(touchPoints[0]);
			mTouchMode = TOUCH_MODE_NONE;
			break;
			
		case MotionEvent.ACTION_UP:
			mTouchMode = TOUCH_MODE_NONE;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (pointers == 1)
			{
				if (mTouchMode == TOUCH_MODE_SCROLL)
				{
					float deltaX = touchPoints[0].x - mTouchPoints[0].x;
					float deltaY = touchPoints[0].y - mTouchPoints[0].y;
					scrollBy(deltaX, deltaY, true);
				}
				mTouchMode = TOUCH_MODE_SCROLL;
				mTouchPoints[0].set(touchPoints[0]);
			}
			else if (pointers == 2)
			{
				// The zoom step is the ratio of finger distances; with fingers going from 100 to
				// 150 pixels apart, zoomBy gets 1.5. Clamping each distance to 1 avoids dividing
				// by zero when the fingers meet. Zooming is about the view center, not the
				// midpoint between the fingers.
				if (mTouchMode == TOUCH_MODE_ZOOM)
				{
					float oldDist = PointF.length(mTouchPoints[0].x - mTouchPoints[1].x,
							mTouchPoints[0].y - mTouchPoints[1].y);
					float newDist = PointF.length(touchPoints[0].x - touchPoints[1].x,
							touchPoints[0].y - touchPoints[1].y);
					oldDist = Math.max(oldDist, 1.0f);
					newDist = Math.max(newDist, 1.0f);
					float ratio = newDist / oldDist;
					zoomBy(ratio, true);
				}
				mTouchMode = TOUCH_MODE_ZOOM;
				mTouchPoints[0].set(touchPoints[0]);
				mTouchPoints[1].set(touchPoints[1]);
			}
			break;
			
		default:
			mTouchMode = TOUCH_MODE_NONE;
			break;
		}
	}
	
	/**
	 * Logs the current ratio, center and scaled image size.
	 */
	private void printState()
	{
		Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Ratio=%.2f; Center=(%.2f, %.2f); Size=%.2fx%.2f",
				    mRatio, mCenterX, mCenterY, (mImageWidth / mSampleSize) * mRatio, (mImageHeight / mSampleSize) * mRatio));
	}
	
	private void printMemory()
	{
		Runtime rt = java.lang.Runtime.getRuntime();
		long usedMemInMB = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
        long maxHeapSizeInMB = rt.maxMemory() / 1048576L;
        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Memory: total=%d MB, used=%d MB, free=%d MB", maxHeapSizeInMB, usedMemInMB, availHeapSizeInMB));
	}
	
	/**
	 * Returns the most the heap may still grow by: the maximum heap minus the bytes now in use.
	 */
	private long getFreeMemory()
	{
		Runtime rt = java.lang.Runtime.getRuntime();
		long usedMemory = rt.totalMemory() - rt.freeMemory();
        long maxHeapSize = rt.maxMemory();
        long availHeapSize = maxHeapSize - usedMemory;
        return availHeapSize;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// PUBLIC METHODS ///////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	
	// Scroll the map to the point with specified (dx, dy) offset
	public void scrollBy(float deltaX, float deltaY)
	{
		scrollBy(deltaX, deltaY, false);
	}
	
	// Scroll the map to the point with specified (dx, dy) offset
	private void scrollBy(float deltaX, float deltaY, boolean byTouchEvent)
	{
		// The delta is clamped so the new center stays within 0..scaled size on each axis, which
		// keeps the view center on the image. Example: center 300 on a 1000-pixel-wide scaled
		// image allows deltaX from -700 to 300.
		if (mPicDrawable == null) return;
		float minDeltaX = 0.0f, maxDeltaX  = 0.0f;
		float minDeltaY = 0.0f, maxDeltaY  = 0.0f;
		
		minDeltaX =  mCenterX - (mImageWidth  / mSampleSize) * mRatio;
		maxDeltaX =  mCenterX;
		minDeltaY =  mCenterY - (mImageHeight / mSampleSize) * mRatio;
		maxDeltaY =  mCenterY;
		
		deltaX     = Math.max(Math.min(deltaX, maxDeltaX), minDeltaX);
		deltaY     = Math.max(Math.min(deltaY, maxDeltaY), minDeltaY);
		mCenterX  -= deltaX;
		mCenterY  -= deltaY;
		
		// The target point follows the view center, converted back to meters with y flipped.
		mTargetPoint.location    = mLocation;
		mTargetPoint.subLocation = mSubLocation;
		mTargetPoint.x = mMapWidth * mCenterX / mRatio / (mImageWidth / mSampleSize);
		mTargetPoint.y = - mMapHeight * mCenterY / mRatio / (mImageHeight / mSampleSize) + mMapHeight;
		
		// Both matrices get the same translation so the crop stays aligned with the whole map
		// until the next decode resets mMatrix2.
		mMatrix .postTranslate(deltaX, deltaY);
		mMatrix2.postTranslate(deltaX, deltaY);
		mHandler.post(mRunnable);
		
		if (mListener != null)
			mListener.onScroll(mTargetPoint.x, mTargetPoint.y, byTouchEvent);
	}

	// Zoom out/in the map
	public void zoomBy(float ratio)
	{
		zoomBy(ratio, false);
	}
	
	// Zoom out/in the map
	private void zoomBy(float ratio, boolean byTouchEvent)
	{
		// maxRatio and minRatio are the ratios at the current zoom bounds, and the step is clamped
		// so mRatio stays between them. The center is multiplied by the same step because zooming
		// about the view center keeps the same image point there. Example: with mRatio 0.1 at the
		// minimum, a step of 0.5 is raised to 1.
		if (mPicDrawable == null) return;
		float maxRatio = mZoomFactorMax * mMapWidth / (mImageWidth / mSampleSize);
		float minRatio = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
		ratio = Math.max(Math.min(ratio, maxRatio / mRatio), minRatio / mRatio);
		mRatio *= ratio;
		mCenterX *= ratio;
		mCenterY *= ratio;
		// The zoom factor is recomputed from the clamped ratio instead of being multiplied, so it
		// always matches mRatio.
		mZoomFactor = mImageWidth / mSampleSize * mRatio / mMapWidth;
		
		mMatrix .postScale(ratio, ratio, mViewWidth/2, mViewHeight/2);
		mMatrix2.postScale(ratio, ratio, mViewWidth/2, mViewHeight/2);
		mHandler.post(mRunnable);
		
		if (mListener != null)
			mListener.onZoom(mZoomFactor, byTouchEvent);
	}

	// Get screen coordinates of some point
	public PointF getScreenCoordinates(LocationPoint point)
	{
		return getScreenCoordinates(point.x, point.y);
	}

	// Get screen coordinates of some point
	public PointF getScreenCoordinates(float x, float y)
	{
		// Converts meters to a position on the scaled image, flipping y, then to the screen by
		// subtracting the center and adding half the view; getAbsCoordinates is the inverse.
		float dx = x * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
		float dy = (mMapHeight - y) / mMapHeight * (mImageHeight / mSampleSize) * mRatio;
		return new PointF(dx - mCenterX + mViewWidth /2,
				dy - mCenterY + mViewHeight /2);
	}

	// Get screen X-size of specified segment (in meters)
	public float getScreenLengthX(float x)
	{
		// Length conversions ignore the center, so they suit distances and sizes, not positions.
		return x * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
	}

	// Get screen Y-size of specified segment (in meters)
	public float getScreenLengthY(float y)
	{
		return y * (mImageHeight / mSampleSize) * mRatio / mMapHeight;
	}

	// Convert screen coordinates to absolute
	public PointF getAbsCoordinates(float x, float y)
	{
		// Moves the screen point to a position on the scaled image, then to meters, flipping y
		// back with 1 minus the fraction of the height.
		float dx = x + mCenterX - mViewWidth  / 2;
		float dy = y + mCenterY - mViewHeight / 2;
		return new PointF(
				mMapWidth  * dx / mRatio / (mImageWidth  / mSampleSize),
				mMapHeight * (1.0f - dy / mRatio / (mImageHeight / mSampleSize)));
	}

	// Convert screen X-size to absolute
	public float getAbsLengthX(float x)
	{
		return x * mMapWidth / (mImageWidth / mSampleSize) / mRatio;
	}

	// Convert screen Y-size to absolute
	public float getAbsLengthY(float y)
	{
		return y * mMapHeight / (mImageHeight / mSampleSize) / mRatio;
	}

	// Get current zoom factor
	public float getZoomFactor()
	{
		return mZoomFactor;
	}

	// Set current zoom factor
	public void setZoomFactor(float zoomFactor)
	{
		// Ignored until a sublocation is loaded. The value is clamped only to the class-wide range
		// here; zoomBy then clamps it to the current range and overwrites mZoomFactor with the
		// result. If the view is not ready, initMap applies the stored value later, but
		// loadSubLocation resets it, so this must be called after loading.
		if (mLocation == 0 || mSubLocation == 0) return;
		mZoomFactor = Math.min(Math.max(zoomFactor, ZOOM_FACTOR_MIN), ZOOM_FACTOR_MAX);
		if (mViewWidth > 0 && mViewHeight > 0 &&
			mImageWidth > 0 && mImageHeight > 0 &&
			mMapWidth > 1.0f && mMapHeight > 1.0f)
		{
			float currentZoomFactor = (mImageWidth / mSampleSize) * mRatio / mMapWidth;
			zoomBy(mZoomFactor / currentZoomFactor, false);
		}
	}

	// Adjust zoom factor range
	public void setZoomRange(float minZoomFactor, float maxZoomFactor)
	{
		// The minimum is kept at 1 or more and the maximum at 1000 or less, and the maximum is
		// raised to the minimum if needed; zoomBy(1) then brings the current zoom back inside the
		// new range.
		minZoomFactor    = Math.max(minZoomFactor, ZOOM_FACTOR_MIN);
		maxZoomFactor    = Math.min(maxZoomFactor, ZOOM_FACTOR_MAX);
		mZoomFactorMin = minZoomFactor;
		mZoomFactorMax = Math.max(maxZoomFactor, minZoomFactor);
		if (mViewWidth > 0 && mViewHeight > 0 &&
			mImageWidth > 0 && mImageHeight > 0 &&
			mMapWidth > 1.0f && mMapHeight > 1.0f)
		{
			zoomBy(1.0f, false);
		}
	}

	// Get target point
	public LocationPoint getTargetPoint()
	{
		return new LocationPoint(mTargetPoint);
	}

	// Set target point
	public void setTargetPoint(LocationPoint target)
	{
		// A point from another location or sublocation is dropped. If the view is not ready, the
		// point is stored and initMap scrolls to it later.
		if (mLocation == 0 || mSubLocation == 0) return;
		if (mLocation != target.location ||
			mSubLocation != target.subLocation) return;
		mTargetPoint.location    = target.location;
		mTargetPoint.subLocation = target.subLocation;
		mTargetPoint.x = target.x;
		mTargetPoint.y = target.y;
		if (mViewWidth > 0 && mViewHeight > 0 &&
			mImageWidth > 0 && mImageHeight > 0 &&
			mMapWidth > 1.0f && mMapHeight > 1.0f)
		{
			float dx = mCenterX - (mImageWidth / mSampleSize) * mRatio / mMapWidth * mTargetPoint.x;
			float dy = mCenterY - (mImageHeight / mSampleSize) * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y);
			scrollBy(dx, dy, false);
		}
	}

	// Share of free memory used during image decoding (5-95%)
	public void setMemoryUsage(int coef)
	{
		// Read only when an image is decoded, so it applies from the next loadSubLocation.
		mMemoryUsage = Math.min(Math.max(coef, 5), 95);
	}
	
	// Set adaptive quality mode (boolean)
	public void setAdaptiveQualityMode(boolean mode)
	{
		// The crop buffer is made only in initMap and the reduced budget is applied only in
		// loadSubLocation, so a change mostly takes effect on the next load; mRunnable reads it on
		// every redraw.
		mAdaptiveQualityMode = mode;
	}
	
	// Load and decode sublocation (bitmap or vector format)
	public boolean loadSubLocation(SubLocation subLoc)
	{
		if (subLoc == null) return false;
		// Sublocations smaller than one meter on either side are rejected before anything is
		// released.
		if (subLoc.width < 1.0f || subLoc.height < 1.0f) return false;
		Logger.d(TAG, 2, "Load sublocation: " + subLoc.name);
		// The pending decode is cancelled and mDecodeRect is emptied, so the first redraw after
		// loading always requests a fresh region. Views are cleared before their bitmaps are
		// recycled so a recycled bitmap is never drawn.
		if (mDecoderTask != null)
		{
			mDecoderTask.cancel(true);
			mDecoderTask = null;
		}
		mDecodeRect.setEmpty();
		
		if (mBitmap != null) {
			mMapImageView.setImageResource(android.R.color.transparent);
			mMapDrawable = null;
			mBitmap.recycle();
			mBitmap = null;
		}
		
		if (mBitmap2 != null) {
			mMapImageView2.setImageResource(android.R.color.transparent);
			mMapDrawable2 = null;
			mBitmap2.recycle();
			mBitmap2 = null;
		}
		
		if (mBitmapDecoder != null) {
			mBitmapDecoder.recycle();
			mBitmapDecoder = null;
		}
		
		mLocation    = subLoc.location;
		mSubLocation = subLoc.id;
		mMapWidth    = subLoc.width;
		mMapHeight   = subLoc.height;
		mImageWidth  = 0;
		mImageHeight = 0;
		mSampleSize  = 1;
		mCenterX     = 0.0f;
		mCenterY     = 0.0f;
		mRatio       = 1.0f;
		// The zoom falls back to the minimum, so a zoom set earlier must be set again after
		// loading.
		mZoomFactor  = mZoomFactorMin;
		mMatrix      = new Matrix();
		mTargetPoint = new LocationPoint();
		
		mBitmapDecoder = null;
		mMapDrawable  = null;
		mMapDrawable2 = null;
		mPicDrawable  = null;
		mPicture      = null;
		mMapImageView.setImageResource(android.R.color.transparent);
		mMapImageView2.setImageResource(android.R.color.transparent);
		Runtime.getRuntime().gc();
		printMemory();
		
		// PNG data is tried first, then JPEG, then the vector Picture; if none is present the
		// method returns false with the old map already released.
		byte[] imageData = subLoc.getPngImage();
		if (imageData == null) imageData = subLoc.getJpgImage();
		if (imageData != null)
		{
			try {
				mBitmapDecoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
				
				// Bitmap bounds
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig     = Bitmap.Config.valueOf("RGB_565");
				// A bounds-only decode reads the image size without decoding pixels.
				options.inJustDecodeBounds    = true;
				BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
				mImageWidth                   = options.outWidth;
				mImageHeight                  = options.outHeight;
				mSampleSize                   = 1;
				Logger.d(TAG, 2, "IMAGE: " + mImageWidth + "x" + mImageHeight);
				
				// Bitmap sample size
				long bitmapMaxSize = getFreeMemory() * mMemoryUsage / 100;
				// The budget is the chosen share of free heap, divided by 5 in adaptive mode to
				// leave room for the crop, then clamped to the class bounds.
				if (mAdaptiveQualityMode) bitmapMaxSize /= 5;
				bitmapMaxSize = Math.max(Math.min(bitmapMaxSize, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
				
				int bitmapWidth  = mImageWidth;
				int bitmapHeight = mImageHeight;
				// The sample size grows until the sampled pixel count times density squared fits
				// the budget. Example: 4000x3000 at density 2 gives 48M, over a 16M budget; at
				// sample size 2 it is 2000x1500x4 = 12M, which fits.
				while (bitmapWidth * bitmapHeight * mDisplayDensity * mDisplayDensity > bitmapMaxSize)
				{
					mSampleSize++;
					bitmapWidth  = mImageWidth / mSampleSize;
					bitmapHeight = mImageHeight / mSampleSize;
				}
				
				// Bitmap itself
				options.inPreferQualityOverSpeed = true;
				options.inJustDecodeBounds    = false;
				options.inSampleSize          = mSampleSize;
				options.inMutable             = false;
				mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
				Logger.d(TAG, 2, "BITMAP " + bitmapWidth + "x" + bitmapHeight +
						", sampleSize=" + mSampleSize + ", bytes=" + (mBitmap.getByteCount()/1024) + " KB");
			}
			catch (Throwable e) {
				// Any decode failure, including running out of memory, returns false after the old
				// map was released.
				Logger.d(TAG, 1, Log.getStackTraceString(e));
				Logger.d(TAG, 1, "Invalid or corrupted image file!");
				return false;
			}
			
			// Final part
			initMap();
			return true;
		}
		
		// Vector image
		mPicture = subLoc.getPicture();
		// A vector map uses its picture size as image size with no sampling, and gets no crop
		// buffer because mBitmap stays null.
		if (mPicture != null)
		{
			mImageWidth  = mPicture.getWidth();
			mImageHeight = mPicture.getHeight();
			mSampleSize  = 1;
			Logger.d(TAG, 2, "PICTURE " + mImageWidth + "x" + mImageHeight);
			
			// Final part
			initMap();
			return true;
		}
		
		return false;
	}
	
	// Cancel sublocation
	public void cancelSubLocation()
	{
		// Releases the map like loadSubLocation does, then zeroes the ids so setZoomFactor and
		// setTargetPoint are ignored, and nulls mPicDrawable so touch, scroll and zoom return
		// early.
		if (mBitmap != null) {
			mMapImageView.setImageResource(android.R.color.transparent);
			mMapDrawable = null;
			mBitmap.recycle();
			mBitmap = null;
		}
		
		if (mBitmap2 != null) {
			mMapImageView2.setImageResource(android.R.color.transparent);
			mMapDrawable2 = null;
			mBitmap2.recycle();
			mBitmap2 = null;
		}
		
		if (mBitmapDecoder != null) {
			mBitmapDecoder.recycle();
			mBitmapDecoder = null;
		}
		
		Logger.d(TAG, 2, "Cancelling sublocation");
		mLocation    = 0;
		mSubLocation = 0;
		mMapWidth    = 0.0f;
		mMapHeight   = 0.0f;
		mImageWidth  = 0;
		mImageHeight = 0;
		mSampleSize  = 1;
		mCenterX     = 0.0f;
		mCenterY     = 0.0f;
		mRatio       = 1.0f;
		mZoomFactor  = mZoomFactorMin;
		mMatrix      = new Matrix();
		mTargetPoint = new LocationPoint();
		
		mBitmapDecoder = null;
		mMapDrawable  = null;
		mMapDrawable2 = null;
		mPicDrawable  = null;
		mPicture      = null;
		mMapImageView.setImageResource(android.R.color.transparent);
		mMapImageView2.setImageResource(android.R.color.transparent);
		Runtime.getRuntime().gc();
		printMemory();
	}

	// Set this view listener
	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	// Get map width (in meters)
	public float getMapWidth()
	{
		return mMapWidth;
	}

	// Get map height (in meters)
	public float getMapHeight()
	{
		return mMapHeight;
	}
	
	// Request redrawing of the view
	public void redraw()
	{
		// The redraw also re-records the overlay through the listener's onDraw.
		mHandler.post(mRunnable);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// PRIVATE MEMBERS //////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	
	// Draw sublocation
	final Runnable mRunnable = new Runnable()
	{
		// Does nothing until the view has a size. In adaptive mode with a raster map, x0..y1 is
		// the visible area in full image pixels: center minus or plus half the view, divided by
		// mRatio, times mSampleSize, clamped to the image. X0..Y1 adds half the shorter view side
		// on each side, e.g. 500 screen pixels for a 1000x2000 view.
		@SuppressWarnings("deprecation")
		public void run()
		{
			if (mViewWidth == 0 || mViewHeight == 0) return;
			if (mAdaptiveQualityMode && mBitmap != null)
			{
				int paddingX = Math.min(mViewWidth, mViewHeight);
				int paddingY = Math.min(mViewWidth, mViewHeight);
				int x0 = Math.max(Math.round(((mCenterX - mViewWidth  / 2) / mRatio) * mSampleSize), 0);
				int y0 = Math.max(Math.round(((mCenterY - mViewHeight / 2) / mRatio) * mSampleSize), 0);
				int x1 = Math.min(Math.round(((mCenterX + mViewWidth  / 2) / mRatio) * mSampleSize), mImageWidth);
				int y1 = Math.min(Math.round(((mCenterY + mViewHeight / 2) / mRatio) * mSampleSize), mImageHeight);
				int X0 = Math.max(Math.round(((mCenterX - mViewWidth  / 2 - paddingX/2) / mRatio) * mSampleSize), 0);
				int Y0 = Math.max(Math.round(((mCenterY - mViewHeight / 2 - paddingY/2) / mRatio) * mSampleSize), 0);
				int X1 = Math.min(Math.round(((mCenterX + mViewWidth  / 2 + paddingX/2) / mRatio) * mSampleSize), mImageWidth);
				int Y1 = Math.min(Math.round(((mCenterY + mViewHeight / 2 + paddingY/2) / mRatio) * mSampleSize), mImageHeight);
				// Decode a new region when the visible area leaves the decoded one or the decoded one is too large
				if (x0 < mDecodeRect.left || x1 > mDecodeRect.right || y0 < mDecodeRect.top  || y1 > mDecodeRect.bottom ||
						X1-X0 < mDecodeRect.width()*0.75f || Y1-Y0 < mDecodeRect.height()*0.75f)
				{
					mDecodeRect.set(X0, Y0, X1, Y1);
					
					// Only the newest region request stays active; the older task is cancelled
					// before a new one copies mDecodeRect.
					if (mDecoderTask != null)
						mDecoderTask.cancel(true);
					mDecoderTask = new DecoderTask(mDecodeRect);
					mDecoderTask.execute();
				}
			}
			
			if (mPicDrawable != null && mListener != null)
			{
				// The same Picture is re-recorded each time, so the overlay holds only what the
				// listener drew on this pass, in screen coordinates.
				Picture pic = mPicDrawable.getPicture();
				Canvas canvas = pic.beginRecording(mViewWidth, mViewHeight);
				mListener.onDraw(canvas);
				pic.endRecording();
				mPicImageView.invalidate();
			}
			
			// Scroll and zoom change the matrix objects, so setting them again here and
			// invalidating is what brings them to the screen.
			if (mMapDrawable != null)
			{
				mMapImageView.setImageMatrix(mMatrix);
				mMapImageView.invalidate();
			}
			
			if (mMapDrawable2 != null)
			{
				mMapImageView2.setImageMatrix(mMatrix2);
				mMapImageView2.invalidate();
			}
		}
	};
};
