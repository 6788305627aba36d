/*
 * Shows a zoomable, scrollable map image of one sublocation in a frame of three stacked image
 * views: a base view drawn from a downsampled bitmap or an SVG picture, a detail view that holds a
 * sharper decode of the area around the screen, and a transparent overlay that records listener
 * drawing and takes all touches. loadSubLocation stores the map size and starts a background
 * loader. When the loader finishes it sets the base bitmap, the initial ratio and center, and the
 * transform matrices. After that, scrollBy and zoomBy move mCenterX, mCenterY and mRatio in step
 * with both matrices. Every change goes through requestUpdate, which posts one runnable that
 * pushes the matrices to the views, redraws the overlay and, when the visible area leaves the
 * decoded rectangle, starts a DecoderTask. The public entry points check for the main thread, and
 * the background tasks work on values captured when they are constructed.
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
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtebex.naviginesdk.svg.SVG;
import com.obtebex.naviginesdk.svg.SVGParseException;

import java.util.Locale;

/**
 * Three coordinate spaces are used: map units (mMapWidth x mMapHeight, y growing upward), full
 * image pixels (mImageWidth x mImageHeight), and displayed pixels, where the base bitmap of
 * (mImageWidth / mSampleSize) pixels is scaled by mRatio. mCenterX and mCenterY give the view
 * center in displayed pixels from the image's top-left, so a map x becomes displayed x *
 * (mImageWidth / mSampleSize) * mRatio / mMapWidth.
 */
public class LocationView extends FrameLayout
{
    public static final String TAG                  = "OBTEBEX_SDK." + LocationView.class.getSimpleName();
    public static final float  ZOOM_FACTOR_MIN      = 1.0f;    // Minimal zoom factor
    public static final float  ZOOM_FACTOR_MAX      = 1000.0f; // Maximal zoom factor
    /**
     * These two are not final, so changing them affects loader and detail-bitmap sizing done
     * afterwards; budgets are clamped into [BITMAP_SIZE_MIN, BITMAP_SIZE_MAX], e.g. a 20 MB budget
     * becomes 16,777,216 bytes.
     */
    public static       int    BITMAP_SIZE_MAX      = 16 * 1024 * 1024; // Maximal allocated memory for detailed image view
    public static       int    BITMAP_SIZE_MIN      = 256 * 1024;       // Minimal allocated memory for detailed image view
    
    /**
     * Every callback has an empty default body, so a subclass overrides only the events it needs;
     * the callbacks are called synchronously from touch handling, scroll and zoom calls, the
     * update runnable or the loader's completion.
     */
    public static class Listener
    {
        /**
         * Invoked when user <b>clicks</b> at <i>LocationView</i> window.
         * @param x    Pointer's point <i>x</i>
         * @param y    Pointer's point <i>y</i>
         */
        public void onClick(float x, float y) { }
        
        /**
         * Invoked when user <b>long clicks</b> at <i>LocationView</i> window.
         * @param x    Pointer's point <i>x</i>
         * @param y    Pointer's point <i>y</i>
         */
        public void onLongClick(float x, float y) { }
        
        /**
         * Invoked when user <b>double clicks</b> at <i>LocationView</i> window.
         * @param x    Pointer's point <i>x</i>
         * @param y    Pointer's point <i>y</i>
         */
        public void onDoubleClick(float x, float y) { }

        /**
         * Invoked when <i>LocationView</i> window was scrolled.
         * @param x    current target point <i>x</i>
         * @param y    current target point <i>y</i>
         * @param byTouchEvent    true if scroll was triggered by touch event
         */
        public void onScroll(float x, float y, boolean byTouchEvent) { }

        /**
         * Invoked when <i>LocationView</i> window was zoomed.
         * @param zoomFactor    current zoom factor
         * @param byTouchEvent  true if zoom was triggered by touch event
         */
        public void onZoom(float zoomFactor, boolean byTouchEvent) { }
        
        /**
         * Invoked when <i>LocationView</i> should be redrawn.
         * @param canvas
         */
        public void onDraw(Canvas canvas) { }
        
        /**
         * Invoked when <i>LocationView</i> finishes loading image.
         */
        public void onLoadFinished() { }
        
        /**
         * Invoked when <i>LocationView</i> failed loading image
         */
        public void onLoadFailed() { }
    }
    /**
     * May be null; every call site checks it before invoking a callback.
     */
    Listener mListener;
    
    /////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////
    
    // Location image
    private ImageView mMapImageView  = null;
    private ImageView mMapImageView2 = null;
    private ImageView mPicImageView  = null;
    
    // Location drawables
    private Drawable        mMapDrawable  = null;
    /**
     * mMapDrawable and mMapDrawable2 double as flags: the update runnable pushes a matrix to a map
     * view only while that view's drawable is non-null.
     */
    private Drawable        mMapDrawable2 = null;
    /**
     * Non-null only after a successful load with a sized view; scrollBy, zoomBy and doTouch return
     * early while it is null, so it marks the view as ready for interaction.
     */
    private PictureDrawable mPicDrawable  = null;
    
    // Location extras
    private Picture mPicture  = null;
    private Bitmap  mBitmap   = null;  // Basic bitmap representing whole location
    private Bitmap  mBitmap2  = null;  // Detailed bitmap to be drawn on top of mBitmap
    /**
     * mMatrix maps base-bitmap pixels to view pixels and mMatrix2 maps detail-bitmap pixels;
     * scrollBy and zoomBy apply the same translate or scale to both so the layers stay aligned
     * until DecoderTask rebuilds mMatrix2 from scratch.
     */
    private Matrix  mMatrix   = new Matrix();
    private Matrix  mMatrix2  = new Matrix();
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the view; requestUpdate posts the redraw runnable through it.
     */
    private Handler mHandler  = new Handler();
    /**
     * Clamped to 5..95 by setMemoryUsage and read only when a loader task is constructed.
     */
    private int     mMemoryUsage = 50; // Maximal allocated memory behavior (percentage of free RAM)
    
    /**
     * Pixels per density-independent pixel; the loader multiplies bitmap area by its square, and
     * the detail bitmap's sides are divided by it.
     */
    private float   mDisplayDensity = 1.0f;
    
    // If true, bitmap has adaptive quality: basic model plus detailed view
    // If false, only basic model is drawn
    private boolean mAdaptiveQualityMode = true;
    
    // Screen size in pixels
    private int mViewWidth    = 0;
    /**
     * Zero until onSizeChanged runs; the update runnable and the layout-dependent setters bail out
     * while either is zero.
     */
    private int mViewHeight   = 0;
    
    // Some data from the input image
    private int   mImageWidth  = 0;
    private int   mImageHeight = 0;
    /**
     * The base bitmap is 1/mSampleSize of the image per side with integer division, so
     * (mImageWidth / mSampleSize) appears in every coordinate formula; e.g. 1001 / 2 gives 500.
     */
    private int   mSampleSize  = 1;      // Current sample size of mBitmap
    
    /**
     * Zero identifiers mean nothing is loaded: clearState resets both to 0, and setZoomFactor and
     * setTargetPoint ignore calls while either is 0.
     */
    private int   mLocation    = 0;
    private int   mSubLocation = 0;
    /**
     * Map extent in absolute units, copied from the sublocation; loadSubLocation rejects sizes
     * below 1 and the layout code requires both above 1.
     */
    private float mMapWidth    = 0;
    private float mMapHeight   = 0;
    /**
     * View center in displayed pixels from the scaled image's top-left; scrollBy keeps it within
     * [0, displayed width] and [0, displayed height].
     */
    private float mCenterX     = 0;
    private float mCenterY     = 0;
    /**
     * Displayed width equals (mImageWidth / mSampleSize) * mRatio; a 4000-pixel image sampled by 4
     * at ratio 0.5 shows 500 pixels wide.
     */
    private float mRatio       = 1.0f;    // Scaling ratio wrt "mImageWidth x mImageHeight"
    /**
     * Recomputed after each zoom as displayed width over mMapWidth, so a 500-pixel display of a
     * 100-unit map gives 5.
     */
    private float mZoomFactor  = 1.0f;    // Relative zooming factor (1 - fit to window)
    /**
     * User range set by setZoomRange and kept inside [ZOOM_FACTOR_MIN, ZOOM_FACTOR_MAX]; zoomBy
     * turns it into bounds on mRatio.
     */
    private float mZoomFactorMin = ZOOM_FACTOR_MIN;
    private float mZoomFactorMax = ZOOM_FACTOR_MAX;
    /**
     * Map point at the view center, updated on every scroll; a target set before the image is
     * ready is kept and applied when loading finishes.
     */
    private LocationPoint mTargetPoint = new LocationPoint();
    /**
     * Image source of the current sublocation, captured by each new loader task.
     */
    private SubLocationImage mSubLocationImage = null;
    
    // Touch interface
    private static final int TOUCH_MODE_SCROLL = 1;
    private static final int TOUCH_MODE_ZOOM   = 2;
    private static final int TOUCH_MODE_ROTATE = 3;
    /**
     * Zero means no gesture is in progress; a MOVE acts only when the mode already matches the
     * pointer count, so the first MOVE of a gesture just records positions.
     */
    private int mTouchMode = 0;
    /**
     * Last pointer positions seen by doTouch, used as the baseline for the next move delta or
     * pinch distance.
     */
    private PointF mTouchPoints[] = { new PointF(0, 0), new PointF(0, 0), new PointF(0, 0) };
    
    private GestureDetector mGestureDetector;
    
    public LocationView(Context context)
    {
        super(context);
        // Initializing all sub-views
        mMapImageView  = new ImageView(context);
        mMapImageView2 = new ImageView(context);
        mPicImageView  = new ImageView(context);
        // Children are added as base map, detail map, then overlay, so the overlay draws last;
        // init must run after addView because it reads each child's layout params.
        addView(mMapImageView);
        addView(mMapImageView2);
        addView(mPicImageView);
        
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Initializing all sub-views
        mMapImageView  = new ImageView(context, attrs);
        mMapImageView2 = new ImageView(context, attrs);
        mPicImageView  = new ImageView(context, attrs);
        
        // One params object, generated from the frame's attribute set, is shared by all three
        // children.
        ViewGroup.LayoutParams params = generateLayoutParams(attrs);
        addView(mMapImageView,  params);
        addView(mMapImageView2, params);
        addView(mPicImageView,  params);
        
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        
        // Initializing all sub-views
        mMapImageView  = new ImageView(context, attrs, defStyleAttr);
        mMapImageView2 = new ImageView(context, attrs, defStyleAttr);
        mPicImageView  = new ImageView(context, attrs, defStyleAttr);
        
        ViewGroup.LayoutParams params = generateLayoutParams(attrs);
        addView(mMapImageView,  params);
        addView(mMapImageView2, params);
        addView(mPicImageView,  params);
        
        init(context);
    }
    
    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
    }
    
    /**
     * Reads display density, wires the gesture detector and touch listener to the overlay, and
     * zeroes the map views' margins; the casts to MarginLayoutParams rely on the children already
     * having params from addView.
     */
    private void init(Context context)
    {
        // Getting current display density
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDisplayDensity = metrics.density;
        
        // Initializing gesture detector
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
        {
            // Returning true on down lets the detector keep tracking the gesture so taps, double
            // taps and long presses are reported.
            @Override
            public boolean onDown(MotionEvent event) { return true; }
    
            // Fires only after the double-tap timeout passes without a second tap, so a double tap
            // does not also report a click.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event)
            {
                if (mListener != null) mListener.onClick(event.getX(), event.getY());
                return true;
            }
    
            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                if (mListener != null) mListener.onDoubleClick(event.getX(), event.getY());
                return true;
            }
            
            @Override
            public void onLongPress(MotionEvent event)
            {
                if (mListener != null) mListener.onLongClick(event.getX(), event.getY());
            }
        };
        mGestureDetector = new GestureDetector(context, gestureListener);
        
        // Setting onTouch listener
        mPicImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Touches go to the overlay, the topmost child; each event feeds both the scroll/zoom
        // handler and the gesture detector, and returning true claims the whole event stream.
        mPicImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                doTouch(event);
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Disabling ImageView touch functionality
        mMapImageView.setEnabled(false);
        mMapImageView2.setEnabled(false);
        
        ViewGroup.MarginLayoutParams params;
        params = (ViewGroup.MarginLayoutParams)mMapImageView.getLayoutParams();
        params.leftMargin = params.topMargin = params.rightMargin = params.bottomMargin = 0;
        mMapImageView.setLayoutParams(params);

        params = (ViewGroup.MarginLayoutParams)mMapImageView2.getLayoutParams();
        params.leftMargin = params.topMargin = params.rightMargin = params.bottomMargin = 0;
        mMapImageView2.setLayoutParams(params);
        
        // The detail view is positioned only through mMatrix2; the base view gets MATRIX scale
        // type when its drawable is set after loading.
        mMapImageView2.setScaleType(ImageView.ScaleType.MATRIX);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mViewWidth  = w;
        mViewHeight = h;
        // The initial ratio and center depend on the view size, so a size change while a
        // sublocation is set cancels any running loader and reloads from scratch; with no
        // sublocation only the size is recorded.
        if (mViewWidth > 0 && mViewHeight > 0 && mSubLocation > 0)
        {
            if (mSubLocationLoaderTask != null)
                mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = new SubLocationLoaderTask();
            mSubLocationLoaderTask.execute();
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Schedules a redraw so matrices and overlay are pushed once the view is in a window.
        requestUpdate();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Both tasks are cancelled before the bitmaps are freed, so neither installs results into
        // freed state afterwards.
        if (mSubLocationLoaderTask != null)
        {
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
        }
        if (mDecoderTask != null)
        {
            mDecoderTask.cancel(true);
            mDecoderTask = null;
        }
        clearBitmaps();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility)
        {
            // Bitmaps were freed when the window was hidden, so becoming visible reloads the
            // sublocation when one is set and the view is sized.
            case View.VISIBLE:
                if (mViewWidth > 0 && mViewHeight > 0 && mSubLocation > 0)
                {
                    if (mSubLocationLoaderTask != null)
                        mSubLocationLoaderTask.cancel(true);
                    mSubLocationLoaderTask = new SubLocationLoaderTask();
                    mSubLocationLoaderTask.execute();
                }
                requestUpdate();
                break;
                
            // Hiding the window releases bitmap memory and requests a collection; zoom factor and
            // target point are kept, and the reload on becoming visible applies them again.
            case View.GONE:
            case View.INVISIBLE:
                if (mSubLocationLoaderTask != null)
                {
                    mSubLocationLoaderTask.cancel(true);
                    mSubLocationLoaderTask = null;
                }
                if (mDecoderTask != null)
                {
                    mDecoderTask.cancel(true);
                    mDecoderTask = null;
                }
                clearBitmaps();
                Runtime.getRuntime().gc();
                break;
        }
    }
    
    private void doTouch(MotionEvent event)
    {
        // Touches are ignored until an image is laid out, since scrolling and zooming need a valid
        // ratio and center.
        if (mPicDrawable == null) return;
        
        System.currentTimeMillis();
        int action  = event.getActionMasked();
        event.getActionIndex();
        int ptrNum  = event.getPointerCount();
        PointF points[] = new PointF[ptrNum];
        for (int i = 0; i < ptrNum; ++i)
            points[i] = new PointF(event.getX(i), event.getY(i));
        
        float newDist = 0.0f;
        float oldDist = 0.0f;
        
        switch (action)
        {
            // A new gesture resets the mode, so the next MOVE only records its position.
            case MotionEvent.ACTION_DOWN:
                mTouchPoints[0].set(points[0]);
                mTouchMode = 0;
                break;
                
            case MotionEvent.ACTION_UP:
                mTouchMode = 0;
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Example: a finger moving from (100, 200) to (130, 190) gives dx = 30, dy = -10,
                // shifting the image right by 30 and up by 10 unless an edge clamps it.
                if (ptrNum == 1) // Move
                {
                    if (mTouchMode == TOUCH_MODE_SCROLL)
                    {
                        float dx = points[0].x - mTouchPoints[0].x;
                        float dy = points[0].y - mTouchPoints[0].y;
                        scrollBy(dx, dy, true);
                    }
                    mTouchMode = TOUCH_MODE_SCROLL;
                    mTouchPoints[0].set(points[0]);
                }
                else if (ptrNum == 2) // Zoom
                {
                    // Going from one to two fingers first records both points; only the next
                    // two-finger MOVE zooms, which avoids a jump from stale positions.
                    if (mTouchMode == TOUCH_MODE_ZOOM)
                    {
                        oldDist = PointF.length(mTouchPoints[0].x - mTouchPoints[1].x, mTouchPoints[0].y - mTouchPoints[1].y);
                        newDist = PointF.length(points[0].x - points[1].x, points[0].y - points[1].y);
                        
                        // Distances are floored at 1 pixel so coincident fingers cannot cause a
                        // division by zero; fingers spreading from 100 to 150 pixels apart zoom by
                        // 1.5.
                        oldDist = Math.max(oldDist, 1.0f);
                        newDist = Math.max(newDist, 1.0f);
                        float ratio = newDist / oldDist;
                        zoomBy(ratio, true);
                    }
                    mTouchMode = TOUCH_MODE_ZOOM;
                    mTouchPoints[0].set(points[0]);
                    mTouchPoints[1].set(points[1]);
                }
                break;
                
            // Pointer down, pointer up and cancel land here and reset the mode, so a change in
            // finger count restarts the baseline.
            default:
                mTouchMode = 0;
                break;
        }
    }
    
    /**
     * Logs ratio, center and displayed image size; the size divides image size by sample size with
     * integers before scaling.
     */
    private void printState()
    {
        Logger.d(TAG, 2,
            String.format(Locale.ENGLISH, "Ratio=%.2f; Center=(%.2f, %.2f); Size=%.2fx%.2f",
                mRatio, mCenterX, mCenterY,
                mImageWidth / mSampleSize * mRatio,
                mImageHeight / mSampleSize * mRatio));
    }
    
    /**
     * Reports heap figures in whole megabytes: used is allocated minus free within the current
     * heap, total is the heap limit, and free is their difference.
     */
    private void printMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory  = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long totalMemory = runtime.maxMemory() / 1048576L;
        long freeMemory  = totalMemory - usedMemory;
        Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Memory: total=%d MB, used=%d MB, free=%d MB", totalMemory, usedMemory, freeMemory));
    }
    
    /**
     * Returns headroom in bytes before the heap limit; a 256 MB limit with 200 MB allocated, 40 MB
     * of it free, gives 256 - 160 = 96 MB.
     */
    private long getFreeMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory  = runtime.totalMemory() - runtime.freeMemory();
        long totalMemory = runtime.maxMemory();
        return totalMemory - usedMemory;
    }
    
    /**
     * Throws when called on any thread other than the main looper's, so misuse fails at once
     * instead of interleaving with the update runnable.
     */
    private void checkUiThread(String name)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("Error: " + name + " should be called from the main thread!");
    }
    
    /**
     * Scroll location by (dx,dy) in screen coordinates
     */
    public void scrollBy(float dx, float dy)
    {
        checkUiThread("LocationView.scrollBy");
        scrollBy(dx, dy, false);
    }
    
    /**
     * Clamps the shift so the center stays on the scaled image: dx is at most mCenterX (center
     * reaches 0) and at least mCenterX minus the displayed width (center reaches the far edge).
     * Example: with the center at 400 on a 1000-pixel display, dx = 600 is cut to 400, leaving the
     * center at 0.
     */
    private void scrollBy(float dx, float dy, boolean byTouchEvent)
    {
        checkUiThread("LocationView.scrollBy");
        
        if (mPicDrawable == null) return;
        
        float rightGap  = 0;
        float leftGap   = 0;
        float bottomGap = 0;
        float topGap    = 0;
        rightGap  = mCenterX - mImageWidth  / mSampleSize * mRatio;
        leftGap   = mCenterX;
        bottomGap = mCenterY - mImageHeight / mSampleSize * mRatio;
        topGap    = mCenterY;

        dx = Math.max(Math.min(dx, leftGap), rightGap);
        dy = Math.max(Math.min(dy, topGap), bottomGap);
        mCenterX -= dx;
        mCenterY -= dy;
        
        // Recomputes the centered map point, flipping y because map y grows upward while screen y
        // grows downward; with the center at displayed y 0 the target y equals mMapHeight.
        mTargetPoint.location = mLocation;
        mTargetPoint.subLocation = mSubLocation;
        mTargetPoint.x = mMapWidth * mCenterX / mRatio / (mImageWidth / mSampleSize);
        mTargetPoint.y = -mMapHeight * mCenterY / mRatio / (mImageHeight / mSampleSize) + mMapHeight;
        
        // Positive dx moves content right, matching the decrease of mCenterX above.
        mMatrix.postTranslate(dx, dy);
        mMatrix2.postTranslate(dx, dy);
        
        requestUpdate();
        if (mListener != null) mListener.onScroll(mTargetPoint.x, mTargetPoint.y, byTouchEvent);
    }
    
    /**
     * Zoom location by given ratio: factor > 1 means zoom-in, factor < 1 means zoom-out
     * @param ratio
     */
    public void zoomBy(float ratio)
    {
        checkUiThread("LocationView.zoomBy");
        zoomBy(ratio, false);
    }
    
    /**
     * Converts the zoom range into bounds on mRatio and clamps the step to stay within them;
     * scaling the center by the same ratio keeps the same image point under the view midpoint,
     * matching postScale about that midpoint. Example: a 500-pixel display of a 100-unit map with
     * range [1, 10] allows widths from 100 to 1000, so a step of 4 is cut to 2.
     */
    private void zoomBy(float ratio, boolean byTouchEvent)
    {
        checkUiThread("LocationView.zoomBy");
        
        if (mPicDrawable == null) return;
        
        float maxRatio = mZoomFactorMax * mMapWidth / (mImageWidth / mSampleSize);
        float minRatio = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
        ratio = Math.max(Math.min(ratio, maxRatio / mRatio), minRatio / mRatio);
        mRatio  *= ratio;
        mCenterX *= ratio;
        mCenterY *= ratio;
        // The zoom factor reads 1 when the image is displayed as many pixels wide as the map has
        // units.
        mZoomFactor = mImageWidth / mSampleSize * mRatio / mMapWidth;
        
        mMatrix.postScale(ratio, ratio, mViewWidth / 2, mViewHeight / 2);
        mMatrix2.postScale(ratio, ratio, mViewWidth / 2, mViewHeight / 2);
        requestUpdate();
        if (mListener != null) mListener.onZoom(mZoomFactor, byTouchEvent);
    }
    
    /**
     * Convert absolute coordinates to screen coordinates
     * @param P - absolute point
     * @return screen point (x unchanged, y is reversed)
     */
    public PointF getScreenCoordinates(LocationPoint P)
    {
        return getScreenCoordinates(P.x, P.y);
    }
    
    /**
     * Convert absolute coordinates to screen coordinates
     * @param x - absolute point x-coordinate
     * @param y - absolute point y-coordinate
     * @return screen point (x unchanged, y is reversed)
     */
    public PointF getScreenCoordinates(float x, float y)
    {
        float tempX = x * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
        float tempY = (mMapHeight - y) / mMapHeight * (mImageHeight / mSampleSize) * mRatio;
        return new PointF(tempX - mCenterX + mViewWidth / 2,
                          tempY - mCenterY + mViewHeight / 2);
    }
    
    /**
     * Convert X-offset to screen units in the horizontal direction
     * @param x - offset in absolute units
     * @return x offset in pixels
     */
    public float getScreenLengthX(float x)
    {
        // Same scale as getScreenCoordinates without the offset, so it suits sizes; 5 units on a
        // 100-unit map shown 1000 pixels wide gives 50 pixels.
        return x * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
    }
    
    /**
     * Convert Y-offset to screen units in the vertical direction
     * @param y - offset in absolute units
     * @return y offset in pixels
     */
    public float getScreenLengthY(float y)
    {
        // Unlike getScreenCoordinates, y is not flipped, because a length has no origin.
        return y * (mImageHeight / mSampleSize) * mRatio / mMapHeight;
    }
    
    /**
     * Convert screen coordinates to absolute coordinates
     * @param x - screen point x-coordinate
     * @param y - screen point y-coordinate (reversed)
     * @return absolute location point
     */
    public PointF getAbsCoordinates(float x, float y)
    {
        // Inverse of getScreenCoordinates: removes the view offset, then divides by the displayed
        // scale and flips y back; with the numbers above, screen x = 240 gives 240 + 500 - 540 =
        // 200 displayed pixels, so 100 * 200 / 1000 = 20 units.
        float tempX = x + mCenterX - mViewWidth / 2;
        float tempY = y + mCenterY - mViewHeight / 2;
        return new PointF(mMapWidth * tempX / mRatio / (mImageWidth / mSampleSize),
                          mMapHeight * (1.0f - tempY / mRatio / (mImageHeight / mSampleSize)));
    }
    
    /**
     * Convert X-offset to absolute units in the horizontal direction
     * @param x - offset in screen units (pixels)
     * @return x offset in absolute units
     */
    public float getAbsLengthX(float x)
    {
        // Inverse of getScreenLengthX; while no image is loaded the divisor is 0, so the result is
        // not a finite number.
        return x * mMapWidth / (mImageWidth / mSampleSize) / mRatio;
    }
    
    /**
     * Convert Y-offset to absolute units in the vertical direction
     * @param y - offset in screen units (pixels)
     * @return y offset in absolute units
     */
    public float getAbsLengthY(float y)
    {
        return y * mMapHeight / (mImageHeight / mSampleSize) / mRatio;
    }
    
    /**
     * Zoom factor: 1.0 = fit to window; 2.0 = two times more than fit-to-window
     */
    public float getZoomFactor()
    {
        return mZoomFactor;
    }
    
    /**
     * Set new zoom factor: 1.0 = fit to window; 2.0 = two times more than fit-to-window
     */
    public void setZoomFactor(float zoomFactor)
    {
        // The request is stored even before the image is ready and clamped only to the global
        // limits; the loader later applies it, and zoomBy narrows it to the user range. Example:
        // going from factor 2 to 6 zooms by 3.
        if (mLocation == 0 || mSubLocation == 0) return;
        
        mZoomFactor = Math.min(Math.max(zoomFactor, ZOOM_FACTOR_MIN), ZOOM_FACTOR_MAX);
        
        if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 ||
            mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
        
        zoomFactor = mImageWidth / mSampleSize * mRatio / mMapWidth;
        float ratio = mZoomFactor / zoomFactor;
        zoomBy(ratio, false);
    }
    
    /**
     * Set zoom factor range (limited to [ZOOM_FACTOR_MIN, ZOOM_FACTOR_MAX]).
     */
    public void setZoomRange(float zoomFactorMin, float zoomFactorMax)
    {
        // Keeps min at least 1, max at most 1000 and max at least min; (0.5, 2000) becomes (1,
        // 1000) and (20, 5) becomes (20, 20).
        mZoomFactorMin = Math.max(zoomFactorMin, ZOOM_FACTOR_MIN);
        mZoomFactorMax = Math.min(zoomFactorMax, ZOOM_FACTOR_MAX);
        mZoomFactorMax = Math.max(mZoomFactorMax, mZoomFactorMin);
        
        if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 ||
            mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
        
        // A unit zoom step re-clamps the current ratio into the new range, so a range of [2, 10]
        // lifts zoom factor 1 to 2.
        zoomBy(1.0f, false);
    }
    
    /**
     * Get current target point (to scroll around)
     */
    public LocationPoint getTargetPoint()
    {
        // Returns a new LocationPoint built from the internal target, not the field itself.
        return new LocationPoint(mTargetPoint);
    }
    
    /**
     * Set new target point (to scroll around)
     */
    public void setTargetPoint(LocationPoint target)
    {
        // Only points on the loaded sublocation are accepted; the point is stored before the
        // readiness check, so a target set during loading is applied when the loader finishes.
        if (mLocation == 0 || mSubLocation == 0) return;
        
        if (mLocation != target.location || mSubLocation != target.subLocation) return;
        
        mTargetPoint.location = target.location;
        mTargetPoint.subLocation = target.subLocation;
        mTargetPoint.x = target.x;
        mTargetPoint.y = target.y;
        
        if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 ||
            mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
        
        // dx is the center minus the target's displayed position, so scrollBy brings the target to
        // the view center, clamped at the image edges.
        float dx = mCenterX - mImageWidth  / mSampleSize * mRatio / mMapWidth  * mTargetPoint.x;
        float dy = mCenterY - mImageHeight / mSampleSize * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y);
        scrollBy(dx, dy, false);
    }
    
    /**
     * Set maximum RAM memory usage of View component as percentage of free RAM.
     */
    public void setMemoryUsage(int maxMemory)
    {
        // The percentage is kept within 5..95 and is read when the next loader task is
        // constructed.
        mMemoryUsage = Math.min(Math.max(maxMemory, 5), 95);
    }

    /**
     * Set adaptive quality mode: in this case View is composed by map + detailed view.
     */
    public void setAdaptiveQualityMode(boolean mode)
    {
        // Turning this on takes effect at the next load, which decides whether a detail bitmap
        // exists; turning it off stops new detail decodes at once.
        mAdaptiveQualityMode = mode;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // SubLocation loading
    ///////////////////////////////////////////////////////////////////////////////////////////////
    SubLocationLoaderTask mSubLocationLoaderTask = null;
    
    /**
     * Decodes the sublocation image off the main thread and installs it in onPostExecute. The
     * field initializers copy view state when the task is constructed on the main thread, so later
     * view changes do not affect a running decode; JPG and PNG give a downsampled bitmap plus a
     * region decoder, SVG gives a Picture.
     */
    private class SubLocationLoaderTask extends AsyncTask<Void, Void, Boolean>
    {
        private final int   viewWidth         = mViewWidth;
        private final int   viewHeight        = mViewHeight;
        private final long  maxBitmapSize;
        private final float mapWidth          = mMapWidth;
        private final float mapHeight         = mMapHeight;
        private final float displayDensity    = mDisplayDensity;
        private final SubLocationImage subLocImage  = mSubLocationImage;
        
        private BitmapRegionDecoder bitmapDecoder = null;
        private int   sampleSize = 1;
        private int   imageWidth = 0;
        private int   imageHeight = 0;
        private Bitmap  bitmap   = null;
        private Picture picture  = null;
        
        public SubLocationLoaderTask()
        {
            // Example: 200 MB of headroom at 50% is 100 MB; in adaptive mode this is divided by 5
            // to 20 MB, then clamped to BITMAP_SIZE_MAX.
            long freeMemory = getFreeMemory();
            long bitmapSize = freeMemory * mMemoryUsage / 100;
            // Leave room for the detailed bitmap in adaptive mode
            if (mAdaptiveQualityMode)
                bitmapSize /= 5;
            maxBitmapSize = Math.max(Math.min(bitmapSize, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
        }
        
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            byte[] imageData = null;
            
            // Loading image data
            imageData = subLocImage.getData();
            // Missing image data makes the load fail.
            if (imageData == null)
                return false;
            
            if (isCancelled()) return false;
            
            switch (subLocImage.getType())
            {
                case JPG:
                case PNG:
                    try
                    {
                        // The region decoder is kept for later detail decodes of arbitrary
                        // rectangles of the full image.
                        bitmapDecoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.valueOf("RGB_565");
                        // The bounds-only pass returns no pixels but fills outWidth and outHeight.
                        options.inJustDecodeBounds = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                        imageWidth  = options.outWidth;
                        imageHeight = options.outHeight;
                        if (imageWidth <= 0 || imageHeight <= 0)
                        {
                            Logger.d(TAG, 1, "Invalid image size!");
                            return false;
                        }
                        
                        Logger.d(TAG, 2, "IMAGE: " + imageWidth + "x" + imageHeight);
                        
                        int minWidth  = imageWidth;
                        int minHeight = imageHeight;
                        
                        // Raises the sample size one step at a time until the sampled area times
                        // density squared fits the budget. Example: an 8000x6000 image at density
                        // 2 with a 16 MB budget gives 192M, 48M and 21.3M for sizes 1 to 3, and
                        // fits at 4 with 2000x1500x4 = 12M.
                        while (minWidth * minHeight * displayDensity * displayDensity > maxBitmapSize)
                        {
                            sampleSize += 1;
                            minWidth  = imageWidth / sampleSize;
                            minHeight = imageHeight / sampleSize;
                        }
                        
                        // Checked again before the full decode, which is the expensive step.
                        if (isCancelled()) return false;
                        
                        options.inPreferQualityOverSpeed = true;
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = sampleSize;
                        options.inMutable = false;
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                        this.bitmap = bitmap;
                        
                        Logger.d(TAG, 2, "BITMAP " + minWidth + "x" + minHeight + ", sampleSize=" + sampleSize +
                            ", bytes=" + (bitmap.getByteCount() / 1024) + " KB");
                    }
                    catch (Throwable e)
                    {
                        // Catching Throwable turns decoding errors, including running out of
                        // memory, into a failed load.
                        Logger.d(TAG, 1, Log.getStackTraceString(e));
                        Logger.d(TAG, 1, "Invalid or corrupted image file!");
                        return false;
                    }
                    
                    return true;
                    
                case SVG:
                    try
                    {
                        // The SVG text is decoded with the platform default charset.
                        SVG svg = SVG.getFromString(new String(imageData));
                        picture = svg.getPicture();
                    }
                    catch (SVGParseException e)
                    {
                        Logger.d(TAG, 1, Log.getStackTraceString(e));
                        Logger.d(TAG, 1, "Invalid or corrupted SVG image file!");
                        return false;
                    }
                    if (picture == null)
                    {
                        Logger.d(TAG, 1, "Invalid or corrupted SVG image file!");
                        return false;
                    }
    
                    // SVG size comes from the picture; no bitmap or region decoder is made, so the
                    // sample size stays 1 and no detail layer is created.
                    imageWidth  = picture.getWidth();
                    imageHeight = picture.getHeight();
                    if (imageWidth <= 0 || imageHeight <= 0)
                    {
                        Logger.d(TAG, 1, "Invalid image size!");
                        return false;
                    }
                    return true;
                    
                default:
                    Logger.d(TAG, 1, "Image type is not supported!");
                    return false;
            }
        }
        
        @Override
        protected void onCancelled(Boolean result)
        {
            // Only logs; a cancelled task never reaches onPostExecute, so none of its results are
            // installed.
            Logger.d(TAG, 2, "Loading sublocation: CANCELLED");
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // Cleared first so a later start sees no running loader.
            mSubLocationLoaderTask = null;
            if (!result)
            {
                // On failure all state is reset, so the sublocation identifiers become 0 and zoom
                // and target calls are ignored until a new load.
                clearState();
                Logger.d(TAG, 2, "Loading sublocation: FAILED");
                if (mListener != null) mListener.onLoadFailed();
                return;
            }
            
            // Set new image
            mBitmapDecoder = bitmapDecoder;
            mSampleSize    = sampleSize;
            mImageWidth    = imageWidth;
            mImageHeight   = imageHeight;
            mBitmap        = bitmap;
            mPicture       = picture;
            mMatrix.reset();
            
            // Setting initial view properties
            if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 ||
                mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
            
            Logger.d(TAG, 2, "Map   size: " + mMapWidth + " x " + mMapHeight);
            Logger.d(TAG, 2, "View  size: " + mViewWidth + " x " + mViewHeight);
            Logger.d(TAG, 2, "Image size: " + mImageWidth + " x " + mImageHeight);
            if (mBitmap != null)
                Logger.d(TAG, 2, "Bitmap size: " + mBitmap.getWidth() + " x " + mBitmap.getHeight() + ", sample size: " + mSampleSize);
            
            // Start at the minimum zoom with the image centered: the ratio makes the displayed
            // width equal mZoomFactorMin times the map width, e.g. 500 sampled pixels and a
            // 100-unit map at minimum 1 give ratio 0.2 and a center x of 50.
            mRatio    = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
            mCenterX  = (mImageWidth / mSampleSize) * mRatio / 2;
            mCenterY  = (mImageHeight / mSampleSize) * mRatio / 2;
            
            // Creating picture drawable (for overlay purposes)
            Picture pic = new Picture();
            // An empty picture the size of the view backs the overlay; the update runnable
            // re-records it through the listener, and bringing the overlay to the front keeps it
            // on top for drawing and touches.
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
                    // Creating detailed bitmap
                    long bitmapSize = mBitmap.getByteCount();
                    // The detail bitmap gets a byte budget of twice the base bitmap, clamped, and
                    // keeps the view's aspect ratio. Example: a 4 MB base on a 1080x1920 view at
                    // density 3 gives 8 MB, ratio sqrt(8,388,608 / 2,073,600) ≈ 2.01, and a
                    // 724x1287 bitmap.
                    bitmapSize *= 2;
                    bitmapSize  = Math.max(Math.min(bitmapSize, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
                    float ratio = (float)Math.sqrt((float)bitmapSize / mViewWidth / mViewHeight);
                    int width  = Math.round(ratio * mViewWidth / mDisplayDensity);
                    int height = Math.round(ratio * mViewHeight / mDisplayDensity);
                    try
                    {
                        mBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Logger.d(TAG, 2, "Creating detailed bitmap: " + width + "x" + height + ", bytes=" + (mBitmap2.getByteCount() / 1024) + " KB");
                        mMapDrawable2 = new BitmapDrawable(getContext().getResources(), mBitmap2);
                        mMapImageView2.setImageDrawable(mMapDrawable2);
                        mMapImageView2.setVisibility(View.VISIBLE);
                    }
                    catch (Throwable e)
                    {
                        Logger.d(TAG,  1, Log.getStackTraceString(e));
                        Logger.d(TAG, 2, "Failed to create bitmap2: " + width + "x" + height);
                        // If allocation fails the detail layer is hidden and mBitmap2 stays null,
                        // so the update runnable starts no decodes and only the base image shows.
                        mMapImageView2.setVisibility(View.INVISIBLE);
                        mBitmap2 = null;
                    }
                    
                    printMemory();
                }
            }
            else if (mPicture != null)
            {
                // An SVG picture is positioned by the same matrix, with the picture's own size in
                // place of the sampled bitmap size.
                mMapDrawable = new PictureDrawable(mPicture);
            }
            mMapImageView.setImageDrawable(mMapDrawable);
            mMapImageView.setScaleType(ImageView.ScaleType.MATRIX);
            
            // Setting initial view matrix
            mMatrix.postTranslate(mViewWidth / 2 - mImageWidth / mSampleSize / 2,
                                  mViewHeight / 2 - mImageHeight / mSampleSize / 2);
            // Together with the translate before it, this centers the unscaled image in the view
            // and scales it by mRatio about the view midpoint, matching mCenterX and mCenterY.
            mMatrix.postScale(mRatio, mRatio, mViewWidth / 2, mViewHeight / 2);
            // Moves from the minimum zoom to the stored zoom factor, which may have been set
            // during loading.
            zoomBy(mZoomFactor / mZoomFactorMin, false);
            
            // A valid stored target is scrolled to the center; otherwise dx and dy are 0 and the
            // call only recomputes the target from the centered image.
            float dx = mTargetPoint.isValid() ? mCenterX - mImageWidth  / mSampleSize * mRatio / mMapWidth  * mTargetPoint.x : 0;
            float dy = mTargetPoint.isValid() ? mCenterY - mImageHeight / mSampleSize * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y) : 0;
            scrollBy(dx, dy, false);
            
            // Notify listeners
            Logger.d(TAG, 2, "Loading sublocation: FINISHED");
            if (mListener != null) mListener.onLoadFinished();
            
            // Requesting View update
            requestUpdate();
        }
    }
    
    /**
     * Returns false without starting anything when the sublocation is null, has a non-positive id
     * or has a size below 1; a still-running previous load is cancelled and reported to the
     * listener as failed before that validation.
     */
    public boolean loadSubLocation(SubLocation subLoc)
    {
        checkUiThread("LocationView.loadSubLocation");
        
        if (mSubLocationLoaderTask != null)
        {
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
            
            // Notify listeners
            if (mListener != null) mListener.onLoadFailed();
        }
        
        // Some initial checks
        if (subLoc == null)
        {
            Logger.d(TAG, 1, "Invalid sublocation!");
            return false;
            
        }
        if (subLoc.id <= 0)
        {
            Logger.d(TAG, 1, "Invalid sublocation identifier!");
            return false;
        }
        if (subLoc.width < 1.0f || subLoc.height < 1.0f)
        {
            Logger.d(TAG, 1, "Invalid sublocation size!");
            return false;
        }
        
        // Resets the previous image, zoom and target before recording the new sublocation, so zoom
        // and target calls made after this one apply to the new sublocation.
        clearState();
        Logger.d(TAG, 2, "Loading sublocation: STARTED: " + subLoc.name);
        mLocation    = subLoc.location;
        mSubLocation = subLoc.id;
        mSubLocationImage = subLoc.getImage();
        mMapWidth    = subLoc.width;
        mMapHeight   = subLoc.height;
        
        if (mViewWidth > 0 || mViewHeight > 0)
        {
            mSubLocationLoaderTask = new SubLocationLoaderTask();
            mSubLocationLoaderTask.execute();
        }
        return true;
    }
    
    /**
     * Drops the current sublocation together with its images, zoom and target state.
     */
    public void cancelSubLocation()
    {
        checkUiThread("LocationView.cancelSubLocation");
        
        Logger.d(TAG, 2, "Cancelling sublocation");
        clearState();
    }

    /**
     * Cancels a pending detail decode, resets the geometry to empty with zoom at the user minimum,
     * and releases drawables and bitmaps; mPicDrawable becoming null turns off scrolling, zooming
     * and touch until the next load.
     */
    private void clearState()
    {
        checkUiThread("LocationView.clearState");
        if (mDecoderTask != null)
        {
            mDecoderTask.cancel(true);
            mDecoderTask = null;
        }
        mLocation = 0;
        mSubLocation = 0;
        mMapWidth = 0;
        mMapHeight = 0;
        mImageWidth = 0;
        mImageHeight = 0;
        mSampleSize = 1;
        mCenterX = 0;
        mCenterY = 0;
        mRatio = 1.0f;
        mZoomFactor = mZoomFactorMin;
        mMatrix = new Matrix();
        mTargetPoint = new LocationPoint();

        mBitmapDecoder = null;
        mMapDrawable    = null;
        mMapDrawable2   = null;
        mPicDrawable    = null;
        mPicture = null;
        
        // The views get a transparent image before the bitmaps are recycled, so no view is left
        // holding a recycled bitmap.
        mMapImageView.setImageResource(android.R.color.transparent);
        mMapImageView2.setImageResource(android.R.color.transparent);
        clearBitmaps();
    }
    
    /**
     * Each view is detached from its bitmap before recycle, since drawing a recycled bitmap
     * throws; the region decoder is recycled too, and a collection is requested at the end.
     */
    private void clearBitmaps()
    {
        checkUiThread("LocationView.clearBitmaps");
        if (mBitmap != null)
        {
            mMapImageView.setImageResource(android.R.color.transparent);
            mMapDrawable = null;
            mBitmap.recycle();
            mBitmap = null;
        }
        
        if (mBitmap2 != null)
        {
            mMapImageView2.setImageResource(android.R.color.transparent);
            mMapDrawable2 = null;
            mBitmap2.recycle();
            mBitmap2 = null;
        }
        if (mBitmapDecoder != null)
        {
            mBitmapDecoder.recycle();
            mBitmapDecoder = null;
        }
        Runtime.getRuntime().gc();
        printMemory();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Decoding detailed portion of subLocation image in a separate thread
    ///////////////////////////////////////////////////////////////////////////////////////////////
    class DecoderTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Decodes mDecodeRect, a rectangle in full-image pixels, at the finest sample size that
         * fits the detail bitmap. The fields copy the decoder, the detail bitmap's format and
         * size, and the base sample size when the task is constructed, so mBitmap2 must be
         * non-null at that point; the 250 ms delay lets rapid scrolling cancel a task before it
         * decodes.
         */
        private final int DECODE_DELAY_MS = 250;
        private final BitmapRegionDecoder bitmapDecoder = mBitmapDecoder;
        private final Bitmap.Config       bitmapConfig  = mBitmap2.getConfig();
        private final int   bitmapWidth  = mBitmap2.getWidth();
        private final int   bitmapHeight = mBitmap2.getHeight();
        private final int   maxSampleSize = mSampleSize;
        
        private Rect decodeRect = new Rect(mDecodeRect);
        private int  sampleSize = 1;
        
        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            Bitmap bitmap = null;
            if (bitmapDecoder == null) return null;
            
            // Smallest sample size whose scaled rectangle fits the detail bitmap; a 3000x2000
            // rectangle into 724x1287 needs 5, since 3000 / 4 = 750 is still too wide.
            while (decodeRect.width() / sampleSize > bitmapWidth || decodeRect.height() / sampleSize > bitmapHeight)
                sampleSize += 1;
            // No decode happens when the result would be no sharper than the base bitmap;
            // onPostExecute then leaves the detail layer transparent.
            if (sampleSize >= maxSampleSize) return null;
            
            // Wait some time before start decoding
            try
            {
                Thread.sleep(DECODE_DELAY_MS);
            }
            catch (Throwable e)
            {
                // cancel(true) interrupts the sleep, which ends the task here.
                return null;
            }
            if (isCancelled()) return null;
            
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig  = bitmapConfig;
                options.inPreferQualityOverSpeed = true;
                options.inJustDecodeBounds = false;
                options.inSampleSize  = sampleSize;
                options.inMutable = false;
                // Any decoding failure, including running out of memory, leaves the result null.
                bitmap = bitmapDecoder.decodeRegion(decodeRect, options);
            }
            catch (Throwable e)
            {
                return null;
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Clears the slot so the runnable can start the next decode.
            mDecoderTask = null;
            if (mBitmap2 == null) return;
            try
            {
                // A detail pixel spans sampleSize image pixels and a base pixel spans mSampleSize,
                // so this ratio converts detail pixels to screen pixels; e.g. mRatio 0.5,
                // sampleSize 2, mSampleSize 4 give 0.25. The rectangle is centered in the view,
                // then shifted by dx and dy, the offset of its center from the view center in
                // displayed pixels.
                float ratio = mRatio * sampleSize / mSampleSize;
                float dx = mRatio * decodeRect.centerX() / mSampleSize - mCenterX;
                float dy = mRatio * decodeRect.centerY() / mSampleSize - mCenterY;
                mMatrix2.reset();
                mMatrix2.postScale(ratio, ratio);
                mMatrix2.postTranslate(mViewWidth  / 2 - ratio  * decodeRect.width()  / sampleSize / 2,
                                       mViewHeight / 2 - ratio  * decodeRect.height() / sampleSize / 2);
                mMatrix2.postTranslate(dx, dy);
                
                // The detail bitmap is wiped even when decoding failed, so pixels from the
                // previous rectangle are not shown with the new matrix.
                mBitmap2.eraseColor(0);
                if (bitmap != null)
                {
                    // The decode is copied into the reused detail bitmap at its origin and then
                    // recycled; the detail drawable keeps pointing at mBitmap2.
                    Canvas canvas = new Canvas(mBitmap2);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    bitmap.recycle();
                }
                printMemory();
                requestUpdate();
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        } // onPostExecute
    } // DecoderTask
    
    private BitmapRegionDecoder mBitmapDecoder = null;
    private DecoderTask mDecoderTask = null;
    /**
     * Full-image rectangle last sent to a DecoderTask; it starts empty, so normally the first
     * update with a visible image starts a decode.
     */
    private Rect mDecodeRect = new Rect(0, 0, 0, 0); // Rect to be decoded

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Other stuff
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean mUpdateRequested = false;
    /**
     * Any number of requests collapse into one posted run; the flag is cleared at the start of the
     * run, so changes made during it schedule another.
     */
    private void requestUpdate()
    {
        checkUiThread("LocationView.requestUpdate");
        if (mUpdateRequested) return;
        mUpdateRequested = true;
        mHandler.post(mRunnable);
    }
    
    /**
     * Set new <i>LocationView</i> event {@link Listener listener}.
     * @param listener
     */
    public void setListener(Listener listener)
    {
        checkUiThread("LocationView.setListener");
        mListener = listener;
    }
    
    /**
     * Get map width
     */
    public float getMapWidth()
    {
        checkUiThread("LocationView.getMapWidth");
        return mMapWidth;
    }
    
    /**
     * Get map height
     */
    public float getMapHeight()
    {
        checkUiThread("LocationView.getMapHeight");
        return mMapHeight;
    }

    /**
     * Redraw all visible overlays.
     */
    public void redraw()
    {
        // Only schedules; the listener's onDraw runs later in the posted runnable.
        checkUiThread("LocationView.redraw");
        requestUpdate();
    }
    
    /**
     * Does all redrawing in order: an optional detail re-decode, re-recording of the overlay, then
     * the matrix pushes; it returns at once while the view has no size.
     */
    final Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mUpdateRequested = false;
            if (mViewWidth == 0 || mViewHeight == 0) return;
            
            if (mAdaptiveQualityMode && mBitmap2 != null)
            {
                // Updating detailed bitmap if necessary
                int paddingX = Math.min(mViewWidth, mViewHeight);
                int paddingY = Math.min(mViewWidth, mViewHeight);
                
                // x0..y1 is the visible area converted from displayed pixels to full-image pixels
                // and clamped to the image; X0..Y1 extends it by half the smaller view side on
                // each side. Example: center 500, view 1080 wide, ratio 0.25, sample 4 give x0 =
                // round((500 - 540) / 0.25 * 4) = -640, clamped to 0.
                int x0 = Math.max(Math.round((mCenterX - mViewWidth  / 2) / mRatio * mSampleSize), 0);
                int y0 = Math.max(Math.round((mCenterY - mViewHeight / 2) / mRatio * mSampleSize), 0);
                int x1 = Math.min(Math.round((mCenterX + mViewWidth  / 2) / mRatio * mSampleSize), mImageWidth);
                int y1 = Math.min(Math.round((mCenterY + mViewHeight / 2) / mRatio * mSampleSize), mImageHeight);
                int X0 = Math.max(Math.round((mCenterX - mViewWidth  / 2 - paddingX / 2) / mRatio * mSampleSize), 0);
                int Y0 = Math.max(Math.round((mCenterY - mViewHeight / 2 - paddingY / 2) / mRatio * mSampleSize), 0);
                int X1 = Math.min(Math.round((mCenterX + mViewWidth  / 2 + paddingX / 2) / mRatio * mSampleSize), mImageWidth);
                int Y1 = Math.min(Math.round((mCenterY + mViewHeight / 2 + paddingY / 2) / mRatio * mSampleSize), mImageHeight);

                // Re-decodes when the visible area sticks out of the decoded rectangle, or when
                // zooming in has shrunk the padded area below 75% of it, so the detail both covers
                // the view and stays sharp; the padded rectangle becomes the new target and any
                // pending decode is cancelled.
                if (x0 < mDecodeRect.left || x1 > mDecodeRect.right  || y0 < mDecodeRect.top    || y1 > mDecodeRect.bottom ||
                    X1 - X0 < 0.75f * mDecodeRect.width() || Y1 - Y0 < 0.75f * mDecodeRect.height())
                {
                    mDecodeRect.set(X0, Y0, X1, Y1);
                    if (mDecoderTask != null) mDecoderTask.cancel(true);
                    mDecoderTask = new DecoderTask();
                    mDecoderTask.execute();
                }
            }
            
            // Updating overlay canvas
            if (mPicDrawable != null && mListener != null)
            {
                // The overlay picture is recorded from scratch on each update, so the listener has
                // to draw every overlay in onDraw each time.
                Picture pic = mPicDrawable.getPicture();
                Canvas canvas = pic.beginRecording(mViewWidth, mViewHeight);
                mListener.onDraw(canvas);
                pic.endRecording();
                mPicImageView.invalidate();
            }
            
            // Updating fast view only
            if (mMapDrawable != null)
            {
                // Pushes the matrices kept up to date by scrollBy, zoomBy and DecoderTask.
                mMapImageView.setImageMatrix(mMatrix);
                mMapImageView.invalidate();
            }
            
            // Updating detailed view
            if (mMapDrawable2 != null)
            {
                mMapImageView2.setImageMatrix(mMatrix2);
                mMapImageView2.invalidate();
            }
        }
    };
} // LocationView
