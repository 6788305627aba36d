/*
 * Displays one sublocation map that the user can pan and pinch-zoom, and converts between map
 * meters and view pixels. Three full-size ImageViews are stacked in the FrameLayout: a
 * low-resolution preview bitmap or vector Picture at the bottom, a sharper decoded region of the
 * full image above it, and on top an overlay Picture recorded by the listener's onDraw, which also
 * receives touches. loadSubLocation decodes the image and resets state, and initMap fits it to the
 * view once both sizes are known. scrollBy and zoomBy update the shared center, ratio and
 * matrices, then post mRedrawRunnable. That runnable starts a background DecoderTask whenever the
 * visible area leaves the last decoded region, and a 100 ms timer checks for long presses on the
 * UI thread.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 ***************************************************************************************************
 * LocationView is a view displaying onto the screen sublocation image.
 *
 * LocationView uses separate layouts:
 * 1) 'background' layout containing bitmap image properly scaled;
 * 2) 'foreground' layout used for rendering dynamic vector extras (the latter may be put onto Canvas)
 *
 * LocationView provides some features:
 *   - scrolling using fingers/target points
 *   - zooming using fingers/zoom factor
 ***************************************************************************************************
 */
public class LocationView extends FrameLayout
{
    public static final String TAG = "OBTEBEX_SDK.LocationView";

    /**
     ************************************************************************************
     * The minimal zoom factor (can't be less than 1.0)
     ************************************************************************************
     */
    public static final float ZOOM_FACTOR_MIN = 1.0f;

    /**
     ************************************************************************************
     * The maximal zoom factor
     ************************************************************************************
     */
    public static final float ZOOM_FACTOR_MAX = 1000.0f;

    /**
     ************************************************************************************
     * The maximal allowed bitmap size (in pixels)
     ************************************************************************************
     */
    public static final int BITMAP_SIZE_MAX = 1500 * 1500;

    /**
     * All three views get the same match-parent layout and are drawn in the order they are added;
     * initMap brings mPicImageView to the front.
     */
    private ImageView     mMapImageView    = null;  //!< Main view - map
    private ImageView     mRegionImageView = null;  //!< Second map view - decoded region bitmap
    private ImageView     mPicImageView    = null;  //!< Drawing view - vector extras
    /**
     * Wraps mBitmap in a BitmapDrawable or mPicture in a PictureDrawable, depending on which
     * source loadSubLocation found.
     */
    private Drawable      mMapDrawable     = null;  //!< Main map drawable - bitmap or picture
    private Drawable      mRegionDrawable  = null;  //!< Second map drawable - decoded region bitmap
    /**
     * Stays null until initMap succeeds. doTouch, scrollBy and zoomBy return early while it is
     * null, so it also serves as the map-ready flag.
     */
    private PictureDrawable  mPicDrawable  = null;  //!< Drawing drawable
    private Picture       mPicture         = null;  //!< Map Picture - vector image
    private Bitmap        mBitmap          = null;  //!< Image bitmap - preliminary decoded for efficiency
    /**
     * A fixed 1500x1500 ARGB buffer allocated in initMap. Each finished DecoderTask copies its
     * region into it through mRegionPixels.
     */
    private Bitmap        mRegionBitmap    = null;  //!< Decoded region bitmap for displaying
    private int[]         mRegionPixels    = null;  //!< Output pixels buffer for the decoded region bitmap
    /**
     * Maps preview pixels to view pixels. scrollBy and zoomBy apply each change to both this
     * matrix and mRegionMatrix.
     */
    private Matrix        mMatrix          = new Matrix();  //!< Current bitmap transformation matrix
    private Matrix        mRegionMatrix    = new Matrix();  //!< Current decoded region bitmap transformation matrix
    private Handler       mHandler         = new Handler(); //!< GUI handler
    private TimerTask     mTimerTask       = null;  //!< Timer task
    /**
     * Cancelled and set to null when the view is detached, and recreated on the next attach.
     */
    private Timer         mTimer           = new Timer();  //!< Timer executing our task

    private float   mDisplayDensity = 1.0f;  //!< Display density
    private int     mViewWidth      = 0;     //!< View width
    private int     mViewHeight     = 0;     //!< View height
    /**
     * Full-resolution pixel size of the source image. Divided by mSampleSize it gives the preview
     * size used in all the coordinate math, and both divisions are integer divisions.
     */
    private int     mImageWidth     = 0;     //!< NOT decoded image width
    private int     mImageHeight    = 0;     //!< NOT decoded image height
    private int     mSampleSize     = 1;     //!< Sample size used for preliminary image decoding
    private int     mLocation       = 0;     //!< ID of current Location
    private int     mSubLocation    = 0;     //!< ID of current SubLocation
    private float   mMapWidth       = 0.0f;  //!< Map width in meters
    private float   mMapHeight      = 0.0f;  //!< Map height in meters
    /**
     * Measured in preview pixels already multiplied by mRatio, so it is the view-pixel distance
     * from the image's left or top edge to the view center. scrollBy keeps it between 0 and the
     * scaled image size.
     */
    private float   mCenterX        = 0.0f;  //!< X-coordinate of the central screen point in decoded image pixels
    private float   mCenterY        = 0.0f;  //!< Y-coordinate of the central screen point in decoded image pixels
    /**
     * View pixels per preview pixel. At zoom factor z, mRatio = z * mMapWidth / previewWidth, so z
     * itself is view pixels per map meter.
     */
    private float   mRatio          = 1.0f;  //!< Ratio (decoded image pixels to screen pixels)
    /**
     * Can be set before the map is ready; initMap then zooms to it.
     */
    private float   mZoomFactor     = 1.0f;  //!< Current zoom factor in [1:1000] range
    private float   mZoomFactorMin  = ZOOM_FACTOR_MIN;  //!< Minimal zoom factor in [1:1000] range
    private float   mZoomFactorMax  = ZOOM_FACTOR_MAX;  //!< Maximal zoom factor in [1:1000] range

    /**
     * Map point in meters under the view center, rewritten by every scrollBy. A target stored
     * before initMap is where initMap scrolls to.
     */
    private LocationPoint mTargetPoint = new LocationPoint();  //!< Current target point

    /**
     ************************************************************************************
     * @brief Touch modes (TouchPad)
     */
    private static final int TOUCH_MODE_SCROLL = 1;  //!< Screen scrolling
    private static final int TOUCH_MODE_ZOOM   = 2;  //!< Screen zooming
    private static final int TOUCH_MODE_ROTATE = 3;  //!< Screen rotation

    /**
     ************************************************************************************
     * @brief Time limits
     */
    private static final int TOUCH_SENSITIVITY  = 20;    //!< Touch sensitivity
    /**
     * The timeouts are in milliseconds, compared with System.currentTimeMillis. TOUCH_SENSITIVITY
     * is scaled by mDisplayDensity into pixels before each comparison.
     */
    private static final int TOUCH_SHORT_TIMEOUT = 200;  //!< Short touch timeout
    private static final int TOUCH_LONG_TIMEOUT  = 600;  //!< Long touch timeout
    private static final int DOUBLE_CLICK_TIMEOUT = 250;  //!< Double click timeout

    /**
     ************************************************************************************
     * @brief TouchPad data
     */
    private long   mTouchTime    = 0;
    /**
     * mTouchTime is the press start; it is set to 0 once the press can no longer become a click or
     * long click. mTouchMode stays 0 until the first move after a down or a pointer change, so
     * that move only records positions and applies no jump. mTouchLength sums the finger travel in
     * pixels.
     */
    private int    mTouchMode    = 0;
    private int    mTouchLength  = 0;
    /**
     * Time of the last click, so a second click within DOUBLE_CLICK_TIMEOUT can be detected.
     */
    private long    mClickTime   = 0;
    private PointF mClickPoint   = new PointF(0.0f, 0.0f);
    /**
     * Finger positions from the previous event, in view pixels; each move is the difference from
     * these.
     */
    private PointF[] mTouchPoints = { new PointF(0.0f, 0.0f), new PointF(0.0f, 0.0f), new PointF(0.0f, 0.0f) };

    /**
     * Listener - a set of internal callbacks
     */
    public interface Listener
    {
        /**
         * Click callbacks receive the press position in view pixels, not map meters.
         */
        void onClick(float x, float y);

        void onLongClick(float x, float y);

        void onDoubleClick(float x, float y);

        /**
         * Receives the new zoom factor, in view pixels per meter.
         */
        void onZoom(float zoomFactor);

        /**
         * Receives the new target point in map meters, with y counted up from the map's bottom
         * edge.
         */
        void onScroll(float x, float y);

        /**
         ********************************************************************************
         * @brief Draw event - for extras
         */
        void onDraw(Canvas canvas);
    }

    /**
     * May be null; every callback site checks it first.
     */
    Listener mListener = null;  //!< Internal listener


    // ======================================= CONSTRUCTORS ==========================================

    public LocationView(Context context)
    {
        super(context);
        mMapImageView = new ImageView(context);
        mRegionImageView = new ImageView(context);
        mPicImageView = new ImageView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Views are added bottom to top: preview, decoded region, then the touch-handling overlay.
        addView(mMapImageView, params);
        addView(mRegionImageView, params);
        addView(mPicImageView, params);
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mMapImageView = new ImageView(context, attrs);
        mRegionImageView = new ImageView(context, attrs);
        mPicImageView = new ImageView(context, attrs);
        // Layout params come from attrs, and this one params object is passed to all three addView
        // calls.
        ViewGroup.LayoutParams params = generateLayoutParams(attrs);
        addView(mMapImageView, params); 
        addView(mRegionImageView, params);
        addView(mPicImageView, params);
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mMapImageView = new ImageView(context, attrs, defStyle);
        mRegionImageView = new ImageView(context, attrs, defStyle);
        mPicImageView = new ImageView(context, attrs, defStyle);
        ViewGroup.LayoutParams params = generateLayoutParams(attrs);
        addView(mMapImageView, params); 
        addView(mRegionImageView, params); 
        addView(mPicImageView, params);
        init(context);
    }

    @Override public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(color);
        // The net effect is a transparent map view, so the color set on this FrameLayout shows
        // around and behind the image.
        mMapImageView.setBackgroundColor(0);  // For transparency
    }

    private void init(Context context)
    {
        // doTouch and mRefreshRunnable multiply TOUCH_SENSITIVITY by this density.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mDisplayDensity = dm.density;
        
        mPicImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));  // For transparency
        mPicImageView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        // Only the top overlay view handles touches; the two map views below it are disabled.
        mPicImageView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    doTouch(event);
                    return true;
                }
            });
    
        mMapImageView.setEnabled(false);
        mMapImageView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);

        mRegionImageView.setEnabled(false);
        mRegionImageView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);

        // FrameLayout converts the params passed to addView into its own margin-aware
        // LayoutParams, which is why this cast holds.
        ViewGroup.MarginLayoutParams mapParams = (ViewGroup.MarginLayoutParams)mMapImageView.getLayoutParams();
        mapParams.leftMargin   = 0;
        mapParams.topMargin    = 0;
        mapParams.rightMargin  = 0;
        mapParams.bottomMargin = 0;
        mMapImageView.setLayoutParams(mapParams);

        mapParams = (ViewGroup.MarginLayoutParams)mRegionImageView.getLayoutParams();
        mapParams.leftMargin   = 0;
        mapParams.topMargin    = 0;
        mapParams.rightMargin  = 0;
        mapParams.bottomMargin = 0;
        mRegionImageView.setLayoutParams(mapParams);
        // With the MATRIX scale type the view draws its drawable through setImageMatrix, which
        // mRedrawRunnable updates.
        mRegionImageView.setScaleType(ImageView.ScaleType.MATRIX);

        // The timer thread only posts to mHandler, so the long-press check in mRefreshRunnable
        // runs on the UI thread.
        mTimerTask = new TimerTask() {
                public void run() {
                    mHandler.post(mRefreshRunnable);
                }
            };

        // Starts after 100 ms and repeats every 100 ms, so a long press is reported up to about
        // 100 ms after TOUCH_LONG_TIMEOUT.
        mTimer.schedule(mTimerTask, 100, 100);
    }

    private void initMap()
    {
        // Needs the view size, the image size and the map size. Both onSizeChanged and
        // loadSubLocation call this, and whichever runs last with all three known does the work.
        if (mViewWidth <= 0 || mViewHeight <= 0) return;
        if (mImageWidth  <= 0 || mImageHeight  <= 0) return;
        if (mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;

        Logger.d(TAG, 2, "Map   size: " + mMapWidth + " x " + mMapHeight);
        Logger.d(TAG, 2, "View  size: " + mViewWidth + " x " + mViewHeight);
        Logger.d(TAG, 2, "Image size: " + mImageWidth + " x " + mImageHeight + ", " + mSampleSize);
        if (mBitmap != null)
            Logger.d(TAG, 2, "Bitmap size: " + mBitmap.getWidth() + " x " + mBitmap.getHeight() + ", sample size: " + mSampleSize);
        
        // Starts at the minimal zoom. A 100 m map with a 1500-pixel-wide preview gives mRatio = 1
        // * 100 / 1500 = 0.0667, so the image spans 100 view pixels and the center starts at (50,
        // half the scaled height).
        mRatio = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
        mCenterX = mImageWidth  / mSampleSize * mRatio / 2.0f;
        mCenterY = mImageHeight / mSampleSize * mRatio / 2.0f;

        // An empty Picture the size of the view. mRedrawRunnable re-records it through the
        // listener on every redraw, and its non-null drawable marks the map as ready.
        Picture pic = new Picture();
        pic.beginRecording(mViewWidth, mViewHeight);
        pic.endRecording();
        mPicDrawable = new PictureDrawable(pic);
        mPicImageView.setImageDrawable(mPicDrawable);
        mPicImageView.bringToFront();

        if (mBitmap != null)
        {
            mMapDrawable = new BitmapDrawable(getContext().getResources(), mBitmap);
            
            // mRegionBitmap is a fixed 1500x1500 buffer, the square root of BITMAP_SIZE_MAX, reused for
            // every decoded region.
            int bmWidth = (int)Math.round(Math.sqrt((double)BITMAP_SIZE_MAX));
            int bmHeight = (int)Math.round(Math.sqrt((double)BITMAP_SIZE_MAX));
            
            if (mRegionBitmap != null)
                mRegionBitmap.recycle();
            // Emptying the decode rect makes the next redraw start a decode as soon as the visible
            // area has a positive size.
            mDecodeRect.setEmpty();
            mRegionBitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
            mRegionPixels = new int[mRegionBitmap.getWidth() * mRegionBitmap.getHeight()];
            mRegionDrawable = new BitmapDrawable(mRegionBitmap);
            mRegionImageView.setImageDrawable(mRegionDrawable);
        }
        else if (mPicture != null)
        {
            mMapDrawable = new PictureDrawable(mPicture);
        }
        
        mMapImageView.setImageDrawable(mMapDrawable);
        mMapImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mMatrix.reset();
        // Centers the preview in the view, then scales it by mRatio about the view center. Both
        // steps use integer divisions, so odd sizes lose half a pixel.
        mMatrix.postTranslate(
                mViewWidth  / 2 - mImageWidth  / mSampleSize / 2,
                mViewHeight / 2 - mImageHeight / mSampleSize / 2
        );
        mMatrix.postScale(mRatio, mRatio, mViewWidth / 2, mViewHeight / 2);
        // mRatio was set for the minimal zoom, so this multiplies it up to the stored mZoomFactor;
        // a stored factor of 4 with a minimum of 1 zooms by 4.
        zoomBy(mZoomFactor / mZoomFactorMin);
        
        // The scroll that brings the stored target to the view center is mCenterX minus the
        // target's scaled x. Without a valid target it scrolls by 0, which still recomputes
        // mTargetPoint from the center and calls onScroll.
        float dx = mTargetPoint.isValid() ? (mCenterX - mImageWidth  / mSampleSize * mRatio / mMapWidth  * mTargetPoint.x) : 0.0f;
        float dy = mTargetPoint.isValid() ? (mCenterY - mImageHeight / mSampleSize * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y)) : 0.0f;
        scrollBy(dx, dy);
        // Posted rather than run directly, so drawing happens on a later UI pass.
        mHandler.post(mRedrawRunnable);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // initMap runs again on every size change and resets the view to the stored zoom factor
        // and target point.
        mViewWidth  = w;
        mViewHeight = h;
        if (mImageWidth > 0 && mImageHeight > 0)
            initMap();
    }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // mTimer is null only after a detach, so the first attach keeps the timer created in init
        // and does not start a second one.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                    public void run() {
                        mHandler.post(mRefreshRunnable);
                    }
                };
            mTimer.schedule(mTimerTask, 100, 100);
        }
    }

    @Override protected void onDetachedFromWindow()
    {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Removes a refresh the timer had already posted before it was cancelled.
        mHandler.removeCallbacks(mRefreshRunnable);
        super.onDetachedFromWindow();
    }

    private void doTouch(MotionEvent event)
    {
        // Touches are ignored until initMap has run.
        if (mPicDrawable == null) return;
        long timeNow = System.currentTimeMillis();
        int action = event.getActionMasked();
        event.getActionIndex();
        int count  = event.getPointerCount();

        // Fresh copies of all pointer positions for this event, in view pixels.
        PointF[] points = new PointF[count];
        for (int i = 0; i < count; ++i)
            points[i] = new PointF(event.getX(i), event.getY(i));

        switch (action)
        {
            // A new press: record where and when it started, and clear the mode and travel so a
            // click or long press can be detected.
            case MotionEvent.ACTION_DOWN:
                {
                    mTouchPoints[0].set(points[0]);
                    mTouchTime   = timeNow;
                    mTouchMode   = 0;
                    mTouchLength = 0;
                    break;
                }

            case MotionEvent.ACTION_UP:
                {
                    // A click needs a press still marked active, released within
                    // TOUCH_SHORT_TIMEOUT, with travel under the sensitivity. At density 2 that
                    // means less than 40 pixels.
                    if (mTouchTime > 0 &&
                        mTouchTime + TOUCH_SHORT_TIMEOUT > timeNow &&
                        mTouchLength < TOUCH_SENSITIVITY * mDisplayDensity)
                    {
                        if (mListener != null) {
                            mListener.onClick(mTouchPoints[0].x, mTouchPoints[0].y);
                            // onClick fires for both presses of a double click. The second press
                            // also fires onDoubleClick if it is released within
                            // DOUBLE_CLICK_TIMEOUT of the first click.
                            if (mClickTime > 0 && (mClickTime + DOUBLE_CLICK_TIMEOUT > timeNow)) {
                                mListener.onDoubleClick(mTouchPoints[0].x, mTouchPoints[0].y);
                            }
                        }
                        // Recorded even without a listener, so a double click is always timed from
                        // the last click.
                        mClickTime = timeNow;
                        mClickPoint = new PointF(mTouchPoints[0].x, mTouchPoints[0].y);
                    }
                    // Any release ends the gesture.
                    mTouchTime   = 0;
                    mTouchMode   = 0;
                    mTouchLength = 0;
                    break;
                }

            case MotionEvent.ACTION_MOVE:
                {
                    // With one finger, the map pans by the movement since the last event.
                    if (count == 1)
                    {
                        if (mTouchMode == TOUCH_MODE_SCROLL)
                        {
                            // The screen delta goes straight to scrollBy, so the map follows the
                            // finger.
                            float x = points[0].x - mTouchPoints[0].x;
                            float y = points[0].y - mTouchPoints[0].y;
                            // Travel is summed as a Manhattan distance, and the compound
                            // assignment truncates each sum to int.
                            mTouchLength+= Math.abs(x);
                            mTouchLength+= Math.abs(y);
                            // Past the sensitivity, the press can no longer become a click or a
                            // long click.
                            if (mTouchLength > TOUCH_SENSITIVITY * mDisplayDensity)
                                mTouchTime = 0;
                            scrollBy(x, y);
                        }
                        // The first move after a down or a pointer change only records the
                        // position.
                        mTouchMode = TOUCH_MODE_SCROLL;
                        mTouchPoints[0].set(points[0]);
                    }
                    else if (count == 2)
                    {
                        // A pinch zooms by the change in finger distance; going from 200 to 300
                        // pixels zooms by 1.5.
                        if (mTouchMode == TOUCH_MODE_ZOOM)
                        {
                            float oldDist = PointF.length(mTouchPoints[0].x - mTouchPoints[1].x, mTouchPoints[0].y - mTouchPoints[1].y);
                            float newDist = PointF.length(points[0].x - points[1].x, points[0].y - points[1].y);
                            // Both distances are floored at 1 pixel so coinciding fingers cause no
                            // division by zero.
                            oldDist = Math.max(oldDist, 1.0f);
                            newDist = Math.max(newDist, 1.0f);
                            float ratio = newDist / oldDist;
                            zoomBy(ratio);
                        }
                        mTouchMode = TOUCH_MODE_ZOOM;
                        mTouchPoints[0].set(points[0]);
                        mTouchPoints[1].set(points[1]);
                    }
                    break;
                }

            // Pointer down or up, cancel and other actions reset the gesture. The next move with
            // the new finger count then records positions before scrolling or zooming, and a
            // multi-finger press never ends as a click.
            default:
                {
                    mTouchTime   = 0;
                    mTouchMode   = 0;
                    mTouchLength = 0;
                    break;
                }
        }
    }

    private void printState()
    {
        Logger.d(TAG, 2, String.format(Locale.ENGLISH, 
            "Ratio=%.2f; Center=(%.2f, %.2f); Size=%.2fx%.2f", 
            mRatio, mCenterX, mCenterY,
            mImageWidth / mSampleSize * mRatio,
            mImageHeight / mSampleSize * mRatio
        ));
    }

    /**
     ****************************************************************************************************************
     * Scroll the map by a given value
     ****************************************************************************************************************
     */
    public void scrollBy(float dx, float dy)
    {
        // Does nothing until the map is ready.
        if (mPicDrawable == null) return;
        float dxMin = 0.0f;
        float dxMax = 0.0f;
        float dyMin = 0.0f;
        float dyMax = 0.0f;

        // The clamp keeps the center, after dx is subtracted, between 0 and the scaled image
        // width. With mCenterX 50 and a scaled width of 100, dx is limited to [-50, 50].
        dxMin = mCenterX - mImageWidth  / mSampleSize * mRatio; dxMax = mCenterX;
        dyMin = mCenterY - mImageHeight / mSampleSize * mRatio; dyMax = mCenterY;
        
        dx = Math.max(Math.min(dx, dxMax), dxMin);
        dy = Math.max(Math.min(dy, dyMax), dyMin);

        // Center coordinates of the central screen point (decoded image pixels)
        mCenterX-= dx;
        mCenterY-= dy;

        mTargetPoint.location = mLocation;
        mTargetPoint.subLocation = mSubLocation;
        // Converts the center to map meters. y is flipped because image rows grow downward while
        // map y counts from the bottom edge, so mCenterY 0 gives y = mMapHeight.
        mTargetPoint.x = mMapWidth * mCenterX / mRatio / (mImageWidth / mSampleSize);
        mTargetPoint.y = -mMapHeight * mCenterY / mRatio / (mImageHeight / mSampleSize) + mMapHeight;
        // Both matrices move by the same clamped amount, which keeps the preview and the region
        // aligned.
        mMatrix.postTranslate(dx, dy);
        mRegionMatrix.postTranslate(dx, dy);
        mHandler.post(mRedrawRunnable);
        if (mListener != null) {
            mListener.onScroll(mTargetPoint.x, mTargetPoint.y);
        }
    }

    /**
     ****************************************************************************************************************
     * Zoom the map by a given ratio
     ****************************************************************************************************************
     */
    public void zoomBy(float ratio)
    {
        if (mPicDrawable == null) return;
        // Bounds on mRatio for the current zoom range, since zoom factor = previewWidth * mRatio /
        // mMapWidth.
        float ratioMax = mZoomFactorMax * mMapWidth / (mImageWidth / mSampleSize);
        float ratioMin = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
        // Clamps the multiplier so the new mRatio stays within range. At mRatio 0.0667 with
        // ratioMin 0.0667, zoomBy(0.5) becomes 1.0.
        ratio = Math.max(Math.min(ratio, ratioMax / mRatio), ratioMin / mRatio);
        mRatio*= ratio;
        // Scaling the center by the same ratio keeps the same image point under the view center,
        // matching the matrix scale about the view center below.
        mCenterX*= ratio;
        mCenterY*= ratio;
        // Recomputed from mRatio, so it always equals view pixels per map meter.
        mZoomFactor = mImageWidth / mSampleSize * mRatio / mMapWidth;
        mMatrix.postScale(ratio, ratio, mViewWidth / 2, mViewHeight / 2);
        mRegionMatrix.postScale(ratio, ratio, mViewWidth / 2, mViewHeight / 2);
        mHandler.post(mRedrawRunnable);
        if (mListener != null) {
            mListener.onZoom(mZoomFactor);
        }
    }

    public PointF getScreenCenter()  {
        // Integer division, so an odd view size rounds down.
        return new PointF(mViewWidth / 2, mViewHeight / 2);
    }

    public PointF getScreenCoordinates(LocationPoint P) {
        return getScreenCoordinates(P.x, P.y);
    }
    public PointF getScreenCoordinates(PointF P) {
        return getScreenCoordinates(P.x, P.y);
    }
    /**
     * Converts map meters to view pixels. Meters times view pixels per meter give the offset from
     * the image's top-left corner; subtracting the center and adding half the view places it on
     * screen. With zoom 1, mCenterX 50 and a view 400 wide, x = 100 m maps to 100 - 50 + 200 =
     * 250.
     */
    public PointF getScreenCoordinates(float x, float y) {
        float dx = x * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
        float dy = (mMapHeight - y) / mMapHeight * (mImageHeight / mSampleSize) * mRatio;
        return new PointF(dx - mCenterX + mViewWidth / 2, dy - mCenterY + mViewHeight / 2);
    }

    public float getScreenLengthX(float d)
    {
        // Equal to d * mZoomFactor, since the factor is scaled preview width per meter.
        return d * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
    }

    public float getScreenLengthY(float d)
    {
        // Uses the height scale, which matches the width scale only when the image and the map
        // share an aspect ratio.
        return d * (mImageHeight / mSampleSize) * mRatio / mMapHeight;
    }

    public PointF getAbsCoordinates(PointF P) {
        return getAbsCoordinates(P.x, P.y);
    }

    /**
     * Inverse of getScreenCoordinates: converts view pixels to map meters, with y flipped to count
     * from the bottom edge.
     */
    public PointF getAbsCoordinates(float x, float y) {
        float dx = x + mCenterX - mViewWidth / 2;
        float dy = y + mCenterY - mViewHeight / 2;
        return new PointF(
                mMapWidth * dx / mRatio / (mImageWidth / mSampleSize),
                mMapHeight * (1.0f - dy / mRatio / (mImageHeight / mSampleSize))
        );
    }

    public float getAbsLengthX(float d)
    {
        // Inverse of getScreenLengthX: converts view pixels to meters.
        return d * mMapWidth / (mImageWidth / mSampleSize) / mRatio;
    }

    public float getAbsLengthY(float d)
    {
        return d * mMapHeight / (mImageHeight / mSampleSize) / mRatio;
    }

    /**
     ****************************************************************************************************************
     * Get the current zoom factor
     ****************************************************************************************************************
     */
    public float getZoomFactor() {
        // View pixels per map meter.
        return mZoomFactor;
    }

    /**
     ****************************************************************************************************************
     * Zoom to a given factor
     ****************************************************************************************************************
     */
    public void setZoomFactor(float zoomFactor) {
        // Ignored while no sublocation is loaded. Once one is, the value is stored even if the map
        // is not ready, and initMap applies it later.
        if (mLocation != 0 && mSubLocation != 0) {
        // Clamped to the global limits only; zoomBy then clamps it to the range set by
        // setZoomRange.
        mZoomFactor = Math.min(Math.max(zoomFactor, ZOOM_FACTOR_MIN), ZOOM_FACTOR_MAX);
        if (mViewWidth <= 0 || mViewHeight <= 0) return;
        if (mImageWidth  <= 0 || mImageHeight  <= 0) return;
        if (mMapWidth  <= 1.0f || mMapHeight  <= 1.0f) return;
        // The current zoom factor, computed from mRatio. The multiplier takes it to the requested
        // factor, so going from 2 to 6 zooms by 3.
        float ratio = mImageWidth / mSampleSize * mRatio / mMapWidth;
        zoomBy(mZoomFactor / ratio);
        }
    }

    /**
     ****************************************************************************************************************
     * Set the zoom factor range
     ****************************************************************************************************************
     */
    public void setZoomRange(float zoomFactorMin, float zoomFactorMax) {
        mZoomFactorMin = Math.max(zoomFactorMin, ZOOM_FACTOR_MIN);
        mZoomFactorMax = Math.min(zoomFactorMax, ZOOM_FACTOR_MAX);
        // If the maximum ends up below the minimum it is raised to the minimum, so the range is
        // never inverted.
        mZoomFactorMax = Math.max(mZoomFactorMax, mZoomFactorMin);
        if (mViewWidth <= 0 || mViewHeight <= 0) return;
        if (mImageWidth  <= 0 || mImageHeight  <= 0) return;
        if (mMapWidth  <= 1.0f || mMapHeight  <= 1.0f) return;
        // A unit zoom re-applies the clamp and pulls the current zoom into the new range.
        zoomBy(1.0f);
    }

    /**
     ****************************************************************************************************************
     * Get the current target point
     ****************************************************************************************************************
     */
    public LocationPoint getTargetPoint()
    {
        return new LocationPoint(mTargetPoint);
    }

    /**
     ****************************************************************************************************************
     * Set the new target point
     ****************************************************************************************************************
     */
    public void setTargetPoint(LocationPoint target)
    {
        // Points on another location or sublocation are ignored. Call this after loadSubLocation,
        // which also clears the target.
        if (mLocation == 0 || mSubLocation == 0) return;
        if (mLocation != target.location || mSubLocation != target.subLocation) return;
        mTargetPoint.location = target.location;
        mTargetPoint.subLocation = target.subLocation;
        mTargetPoint.x = target.x;
        mTargetPoint.y = target.y;
        // Before the map is ready the target is only stored, and initMap scrolls to it later.
        if (mViewWidth <= 0 || mViewHeight <= 0) return;
        if (mImageWidth  <= 0 || mImageHeight  <= 0) return;
        if (mMapWidth  <= 1.0f || mMapHeight  <= 1.0f) return;
        // The difference between the current center and the target, in scaled preview pixels.
        // scrollBy clamps it so the center stays on the image.
        float dx = mCenterX - mImageWidth  / mSampleSize * mRatio / mMapWidth  * mTargetPoint.x;
        float dy = mCenterY - mImageHeight / mSampleSize * mRatio / mMapHeight * (mMapHeight - mTargetPoint.y);
        scrollBy(dx, dy);
    }

    /**
     ****************************************************************************************************************
     * Load location map
     ****************************************************************************************************************
     */
    public boolean loadSubLocation(SubLocation subLoc)
    {
        if (subLoc == null) return false;
        // Rejects maps under 1 meter in either dimension; initMap needs more than 1.
        if (subLoc.width < 1.0f || subLoc.height < 1.0f) return false;
        
        Logger.d(TAG, 2, "Load sublocation: " + subLoc.name);

        // Each bitmap is detached from its view before it is recycled, so no view draws a recycled
        // bitmap.
        if (mBitmap != null) {
            mMapImageView.setImageResource(android.R.color.transparent);
            mMapDrawable = null;
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mRegionBitmap != null) {
            mRegionImageView.setImageResource(android.R.color.transparent);
            mRegionDrawable = null;
            mRegionBitmap.recycle();
            mRegionBitmap = null;
        }

        mLocation     = subLoc.location;
        mSubLocation  = subLoc.id;
        mMapWidth     = subLoc.width;
        mMapHeight    = subLoc.height;
        mImageWidth   = 0;
        mImageHeight  = 0;
        mSampleSize   = 1;
        mCenterX      = 0.0f;
        mCenterY      = 0.0f;
        mRatio        = 1.0f;
        // Each load returns the zoom to the minimum and clears the target.
        mZoomFactor   = mZoomFactorMin;
        mMatrix       = new Matrix();
        mTargetPoint  = new LocationPoint();
        // Stops a region decode still running for the previous image.
        if (mDecoderTask != null)
            mDecoderTask.cancel(true);
        mDecodeRect.setEmpty();
        if (mBitmapDecoder != null)
            mBitmapDecoder.recycle();
        mBitmapDecoder = null;
        mMapDrawable  = null;
        mRegionDrawable = null;
        mPicDrawable  = null;
        mPicture      = null;

        mMapImageView.setImageResource(android.R.color.transparent);
        mRegionImageView.setImageResource(android.R.color.transparent);

        // Get PNG and JPG images
        byte[] imageData = subLoc.getPngImage();
        if (imageData == null)
            imageData = subLoc.getJpgImage();
        
        if (imageData != null)
        {
            try
            {
                // The region decoder keeps the full-resolution image for DecoderTask. The
                // bounds-only decode below reads the dimensions without allocating pixels.
                mBitmapDecoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
		        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                mImageWidth     = options.outWidth;
                mImageHeight    = options.outHeight;
                mSampleSize = 1;
                Logger.d(TAG, 2, "IMAGE: " + mImageWidth + "x" + mImageHeight);
                
                // Finds the smallest integer sample size whose preview fits BITMAP_SIZE_MAX
                // pixels. 3000x2000 is 6,000,000 pixels, which is too many, so the loop ends at 2
                // with 1500x1000 = 1,500,000.
                int bmWidth  = mImageWidth;
                int bmHeight = mImageHeight;
                while (bmWidth * bmHeight > BITMAP_SIZE_MAX) {
                    ++mSampleSize;
                    bmWidth  = mImageWidth  / mSampleSize;
                    bmHeight = mImageHeight / mSampleSize;
                }
                Logger.d(TAG, 2, "BITMAP " + bmWidth + "x" + bmHeight + ", sampleSize=" + mSampleSize);

                options.inPreferQualityOverSpeed = false;
                options.inJustDecodeBounds = false;
                options.inSampleSize = mSampleSize;
                options.inMutable = false;

                // Decodes the low-resolution preview that mMapImageView shows.
                mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            }
            catch (Throwable error)
            {
                // Any Throwable, including running out of memory, makes the load return false.
                Logger.d(TAG, 1, Log.getStackTraceString(error));
                Logger.d(TAG, 1, "Invalid or corrupted image file!");
                return false;
            }
        }
        else
        {
            // Vector maps are drawn at their own size, with no subsampling and no region decoding.
            mPicture = subLoc.getPicture();
            if (mPicture != null) {
                mImageWidth  = mPicture.getWidth();
                mImageHeight = mPicture.getHeight();
                mSampleSize = 1;
                Logger.d(TAG, 2, "PICTURE " + mImageWidth + "x" + mImageHeight);
            }
            else return false;
        }

        // Returns early if the view has not been laid out yet; onSizeChanged then finishes the
        // setup.
        initMap();
        return true;
    }

    /**
     ****************************************************************************************************************
     * Cancel location map
     ****************************************************************************************************************
     */
    public void cancelSubLocation()
    {
        // Returns the view to the unloaded state. Afterwards setZoomFactor and setTargetPoint are
        // ignored, and touches, scrolling and zooming do nothing.
        if (mBitmap != null) {
            mMapImageView.setImageResource(android.R.color.transparent);
            mMapDrawable = null;
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mRegionBitmap != null) {
            mRegionImageView.setImageResource(android.R.color.transparent);
            mRegionDrawable = null;
            mRegionBitmap.recycle();
            mRegionBitmap = null;
        }

        Logger.d(TAG, 2, "Cancelling sublocation");
        mLocation     = 0;
        mSubLocation  = 0;
        mMapWidth     = 0.0f;
        mMapHeight    = 0.0f;
        mImageWidth   = 0;
        mImageHeight  = 0;
        mSampleSize   = 1;
        mCenterX      = 0.0f;
        mCenterY      = 0.0f;
        mRatio        = 1.0f;
        mZoomFactor   = mZoomFactorMin;
        mMatrix       = new Matrix();
        mTargetPoint  = new LocationPoint();
        if (mBitmapDecoder != null)
            mBitmapDecoder.recycle();
        mBitmapDecoder = null;
        mMapDrawable  = null;
        mRegionDrawable = null;
        mPicDrawable  = null;
        mPicture      = null;

        mMapImageView.setImageResource(android.R.color.transparent);
        mRegionImageView.setImageResource(android.R.color.transparent);
    }

    /**
     ****************************************************************************************************************
     * Set the inner render listener
     ****************************************************************************************************************
     */
    public void setListener(Listener listener)
    {
        // The listener also draws the overlay; without one, mRedrawRunnable does not re-record the
        // overlay Picture.
        mListener = listener;
    }

    /**
     ****************************************************************************************************************
     * Get the location map width (meters)
     ****************************************************************************************************************
     */
    public float getMapWidth()
    {
        return mMapWidth;
    }

    /**
     ****************************************************************************************************************
     * Get the location map height (meters)
     ****************************************************************************************************************
     */
    public float getMapHeight()
    {
        return mMapHeight;
    }

    /**
     ****************************************************************************************************************
     * Redraw map fully
     ****************************************************************************************************************
     */
    public void redraw()
    {
        // Use this after overlay content changes; the listener's onDraw is then called again on
        // the UI thread.
        mHandler.post(mRedrawRunnable);
    }

    // Internal Runnable
    final Runnable mRedrawRunnable = new Runnable()
    {
        public void run()
        {
            // Nothing is drawn until the view has a size.
            if (mViewWidth == 0 || mViewHeight == 0) return;

            // *** DECODING REGION BITMAP ***
            if (mBitmap != null) {
                // The visible area in full-resolution pixels: the view edges relative to the
                // center, divided by mRatio to get preview pixels, multiplied by mSampleSize, and
                // clamped to the image.
                int x0 = Math.max(Math.round((mCenterX - mViewWidth / 2) / mRatio * mSampleSize), 0);
                int y0 = Math.max(Math.round((mCenterY - mViewHeight / 2) / mRatio * mSampleSize), 0);
                int x1 = Math.min(Math.round((mCenterX + mViewWidth / 2) / mRatio * mSampleSize), mImageWidth);
                int y1 = Math.min(Math.round((mCenterY + mViewHeight / 2) / mRatio * mSampleSize), mImageHeight);
                // A new decode starts when the visible area leaves the decoded rect, or when it
                // covers less than half the rect's width or height after zooming in, since a
                // smaller rect is decoded with a smaller subsample.
                if (x0 < mDecodeRect.left  || x1 > mDecodeRect.right ||
                    y0 < mDecodeRect.top   || y1 > mDecodeRect.bottom ||
                    (x1 - x0) < mDecodeRect.width() / 2  || 
                    (y1 - y0) < mDecodeRect.height() / 2) 
                {
                    // Grows the visible area by half its size on each side, within the image. x0
                    // 1000 and x1 2000 give 500 to 2500, so small pans stay inside it.
                    mDecodeRect.set(
                        Math.max((3 * x0 - x1 - 1) / 2, 0),
                        Math.max((3 * y0 - y1 - 1) / 2, 0),
                        Math.min((3 * x1 - x0 + 1) / 2, mImageWidth),
                        Math.min((3 * y1 - y0 + 1) / 2, mImageHeight)
                    );

                    // Only the newest request runs. The older task is cancelled, which also
                    // interrupts its wait.
                    if (mDecoderTask != null)
                        mDecoderTask.cancel(true);
                    mDecoderTask = new DecoderTask(mDecodeRect);
                    mDecoderTask.execute();
                }
            }

            // Re-records the overlay Picture in place; onDraw draws in view pixels onto a canvas
            // the size of the view.
            if (mPicDrawable != null && mListener != null) {
                Picture pic = mPicDrawable.getPicture();
                Canvas canvas = pic.beginRecording(mViewWidth, mViewHeight);
                mListener.onDraw(canvas);
                pic.endRecording();
                mPicImageView.invalidate();
            }
            
            if (mMapDrawable != null) {
                mMapImageView.setImageMatrix(mMatrix);
                mMapImageView.invalidate();
            }
            
            if (mRegionDrawable != null) {
                mRegionImageView.setImageMatrix(mRegionMatrix);
                mRegionImageView.invalidate();
            }
        }
    };

    // Internal DecoderTask
    class DecoderTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Decodes one region of the full-resolution image in the background and copies it into
         * mRegionBitmap, drawn over the preview.
         */
        private Rect decodeRect = new Rect();
        /**
         * Subsample passed to decodeRegion, chosen in the constructor.
         */
        private int  sampleSize = 1;

        /**
         * The rect is copied, so later changes to mDecodeRect do not affect this task. The
         * constructor reads mRegionBitmap, which initMap creates whenever a preview bitmap exists.
         */
        public DecoderTask(Rect rect)
        {
            decodeRect.set(rect);
            // Picks the smallest subsample that fits the region into the 1500x1500 mRegionBitmap. A
            // 4000-pixel-wide region needs 3, because 4000/2 = 2000 is still too wide.
            while (decodeRect.width() / sampleSize > mRegionBitmap.getWidth() || 
                   decodeRect.height() / sampleSize > mRegionBitmap.getHeight())
                {
                    ++sampleSize;
                }
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // Skips the decode when its subsample is not finer than the preview's, since the
            // region would be no sharper.
            if (mBitmapDecoder == null) return null;
            if (sampleSize >= mSampleSize) return null;

            try {
                // Waits before decoding, so a fast pan or zoom that cancels and replaces this task
                // does not decode every intermediate rect. cancel(true) interrupts the sleep and
                // the task returns null.
                Thread.sleep(250);
            } catch (Throwable error) {
                return null;
            }

            if (isCancelled()) return null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferQualityOverSpeed = false;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                options.inMutable = false;

                // Decodes only this rect from the full-resolution data.
                Bitmap bitmap = mBitmapDecoder.decodeRegion(decodeRect, options);
                // A cancelled task's result is dropped, and AsyncTask then calls onCancelled
                // instead of onPostExecute.
                if (isCancelled()) return null;
                return bitmap;
            }
            catch (Throwable error)
            {
                return null;
            }
        }

        /**
         * Runs on the UI thread and reads the current mRatio and center, which may have changed
         * since the task started.
         */
        protected void onPostExecute(Bitmap bitmap)
        {
            if (bitmap == null) return;
            try
            {
                // Ratio for Matrix
                float ratio        = mRatio * sampleSize / mSampleSize;
                // ratio is view pixels per region pixel. One preview pixel covers mSampleSize
                // source pixels drawn at mRatio, and one region pixel covers sampleSize source
                // pixels, so mRatio 0.5, mSampleSize 2 and sampleSize 1 give 0.25. deltaX and
                // deltaY are the offset of the region's center from the view center, in view
                // pixels.
                float deltaX       = mRatio * decodeRect.centerX() / mSampleSize - mCenterX;
                float deltaY       = mRatio * decodeRect.centerY() / mSampleSize - mCenterY;
                // mRegionMatrix is rebuilt from the current center and ratio. Until the next decode,
                // scrollBy and zoomBy keep moving it.
                mRegionMatrix.reset();
                // The region is scaled first, then centered in the view and shifted by the delta,
                // so the translations are in view pixels. Only the scale includes mDisplayDensity.
                mRegionMatrix.postScale(ratio * mDisplayDensity, ratio * mDisplayDensity);
                mRegionMatrix.postTranslate(
                    mViewWidth  / 2 - ratio * decodeRect.width()  / sampleSize / 2.0f,
                    mViewHeight / 2 - ratio * decodeRect.height() / sampleSize / 2.0f
                );
                mRegionMatrix.postTranslate(deltaX, deltaY);

                // The region can be smaller than mRegionBitmap. The buffer is cleared to transparent
                // first so pixels from a larger earlier region do not show.
                for (int i = 0; i < mRegionPixels.length; ++i)
                    mRegionPixels[i] = 0;

                // The copy uses the stride of mRegionBitmap, so the region lands in its top-left
                // corner, where mRegionMatrix expects it.
                bitmap.getPixels(mRegionPixels, 0, mRegionBitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                mRegionBitmap.setPixels(mRegionPixels, 0, mRegionBitmap.getWidth(), 0, 0, mRegionBitmap.getWidth(), mRegionBitmap.getHeight());
                
                // The decoded bitmap is needed only for the copy.
                bitmap.recycle();
                // Redraws with the new pixels and matrix.
                mHandler.post(mRedrawRunnable);
            }
            catch (Throwable error)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(error));
            }
        }
    }

    // Variables for DecoderTask
    private BitmapRegionDecoder mBitmapDecoder = null;
    /**
     * The latest decode request. It is cancelled when a newer one starts or a new sublocation
     * loads.
     */
    private DecoderTask         mDecoderTask   = null;
    /**
     * Full-resolution pixel rect of the last requested decode. It is empty until the first redraw
     * after initMap.
     */
    private Rect                mDecodeRect    = new Rect(0, 0, 0, 0);



    // Internal TimerTask
    final Runnable mRefreshRunnable = new Runnable() {
        // Fires onLongClick once when a press is held past TOUCH_LONG_TIMEOUT without moving past
        // the sensitivity.
        public void run() {
            long timeNow = System.currentTimeMillis();
            if (mTouchTime > 0 &&
                mTouchTime + TOUCH_LONG_TIMEOUT < timeNow &&
                mTouchLength < TOUCH_SENSITIVITY * mDisplayDensity)
            {
                if (mListener != null)
                {
                    mListener.onLongClick(mTouchPoints[0].x, mTouchPoints[0].y);
                }
                // Clearing mTouchTime stops a repeat and keeps the release from counting as a
                // click.
                mTouchLength = 0;
                mTouchTime   = 0;
            }
        }
    };
}
