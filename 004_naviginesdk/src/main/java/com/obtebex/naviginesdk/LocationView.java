/*
 * A pannable, zoomable map view that shows one sublocation image and converts between screen
 * pixels and map units, with the map y axis pointing up. Three ImageViews are stacked: a
 * background copy of the whole image, a detailed overlay holding a finer decode of the area around
 * the screen, and a transparent top layer that takes touches and holds listener drawings.
 * loadSubLocation stores the map size and image, and SubLocationLoaderTask then decodes the image
 * in the background and installs the results on the main thread. Pan and zoom change mCenterX,
 * mCenterY, mRatio and both matrices, then call requestUpdate. requestUpdate posts mRunnable once,
 * and mRunnable may start a DecoderTask, records the listener's drawing and applies the matrices.
 * Methods that call checkUiThread throw when called off the main looper.
 */
package com.obtebex.naviginesdk;

import android.animation.ValueAnimator;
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
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtebex.naviginesdk.svg.SVG;
import com.obtebex.naviginesdk.svg.SVGParseException;

import java.util.Locale;

/**
 * Android view displaying a single sublocation image.
 */
public class LocationView extends FrameLayout
{
    public static final String  TAG                    = "OBTEBEX_SDK.LocationView";
    /**
     * Bounds used by setZoomFactor and setZoomRange; mZoomFactor is screen pixels of scaled image
     * per map unit, so the minimum of 1 gives one pixel per map unit.
     */
    public static final float   ZOOM_FACTOR_MIN        = 1.0f;
    public static final float   ZOOM_FACTOR_MAX        = 1000.0f;
    /**
     * Public and non-final, so any change affects every instance; these clamp the decode budget in
     * SubLocationLoaderTask and the detailed bitmap budget in its onPostExecute.
     */
    public static int           BITMAP_SIZE_MAX        = 1024 * 1024 * 16;
    public static int           BITMAP_SIZE_MIN        = 1024 * 256;

    /**
     * Equals ln(0.78)/ln(0.9), about 2.358, so DECELERATION_RATE - 1 is about 1.358; only the
     * spline fling formulas below use it.
     */
    private static final float  DECELERATION_RATE      = (float)(Math.log(0.78f) / Math.log(0.9f));
    private static final double INFLEXION              = 0.35f;
    private static final double SPEED_MULTIPLIER       = 1.2f;  // Velocity multiplier (relative to ViewConfiguration.getMaximumFlingVelocity)
    private static final float  INCH_TO_METER          = 39.37f;
    private static final float  FRICTION               = 0.96f;
    /**
     * Minimum absolute per-axis fling coefficient computed in onFling; below it on both axes the
     * fling is ignored.
     */
    private static final float  DISTANCE_THRESHOLD     = 0.025f;

    private ImageView           mMapImageView          = null; // background image view
    private ImageView           mMapImageView2         = null; // detailed image view
    private ImageView           mPicImageView          = null; // picture image view
    /**
     * Drawables shown by the two map views; mRunnable only pushes a matrix to a view whose
     * drawable is non-null.
     */
    private Drawable            mMapDrawable           = null;
    private Drawable            mMapDrawable2          = null;
    private PictureDrawable     mPicDrawable           = null;
    /**
     * Set only for SVG images; then mBitmap stays null and mMapDrawable wraps this picture.
     */
    private Picture             mPicture               = null;
    private Bitmap              mBitmap                = null; // background bitmap
    private Bitmap              mBitmap2               = null; // detailed bitmap
    /**
     * mMatrix places the background image and mMatrix2 the detailed bitmap; every pan and zoom
     * posts the same translate or scale to both so they stay aligned, and DecoderTask rebuilds
     * mMatrix2 when a region decode lands.
     */
    private Matrix              mMatrix                = new Matrix();
    private Matrix              mMatrix2               = new Matrix();
    /**
     * Created with the constructing thread's looper; mRunnable is posted here, and checkUiThread
     * requires that thread to be the main one.
     */
    private Handler             mHandler               = new Handler();
    private int                 mMemoryUsage           = 50;   // percent of free available memory available for bitmap
    private float               mDisplayDensity        = 1.0f; // display density
    private boolean             mAdaptiveQualityMode   = true; // adaptive quality processing

    private int                 mViewWidth             = 0;     // view width
    private int                 mViewHeight            = 0;     // view height
    private int                 mImageWidth            = 0;     // image width
    private int                 mImageHeight           = 0;     // image height
    /**
     * Divisor of the full image size for the background bitmap; mImageWidth/mSampleSize uses
     * integer division wherever the sampled size is needed.
     */
    private int                 mSampleSize            = 1;     // sample size

    private int                 mLocation              = 0;     // current location
    private int                 mSubLocation           = 0;     // current sublocation
    /**
     * Sublocation size in map units from SubLocation; most geometry code returns early unless both
     * exceed 1.
     */
    private float               mMapWidth              = 0.0f;
    private float               mMapHeight             = 0.0f;
    /**
     * Screen-pixel position of the view center measured from the scaled image's top-left corner,
     * e.g. half the scaled image size right after loading.
     */
    private float               mCenterX               = 0.0f;
    private float               mCenterY               = 0.0f;
    private float               mRatio                 = 1.0f;  // scale from sampled image pixels to screen pixels
    /**
     * Example: image 2000 px wide, sample 2, mRatio 0.5, map 100 units gives 1000*0.5/100 = 5.
     */
    private float               mZoomFactor            = 1.0f;
    private float               mZoomFactorMin         = 1.0f;
    private float               mZoomFactorMax         = 1000.0f;
    /**
     * Map point shown at the view center, recomputed on every scroll; a fresh LocationPoint may
     * not be valid, which the loader checks with isValid.
     */
    private LocationPoint       mTargetPoint           = new LocationPoint();
    private SubLocationImage    mSubLocationImage      = null;

    private static final int    TOUCH_MODE_SCROLL      = 1;
    private static final int    TOUCH_MODE_ZOOM        = 2;
    private static final int    TOUCH_MODE_ROTATE      = 3;
    /**
     * 0 means no pinch in progress; doTouch only ever assigns TOUCH_MODE_ZOOM or 0.
     */
    private int                 mTouchMode             = 0;
    /**
     * Both animators are cancelled by stopAnimations before any new scroll or zoom starts.
     */
    private ValueAnimator       mTranslateAnimator     = null;
    private ValueAnimator       mScaleAnimator         = null;
    /**
     * Static, so setFlingEnabled on one view changes fling for every LocationView; off by default.
     */
    private static boolean      mFlingEnabled          = false;

    private GestureDetector         mGestureDetector;
    /**
     * Indices 0 and 1 keep the two finger positions from the previous move so a pinch ratio can be
     * computed.
     */
    private PointF                  mTouchPoints[] = {new PointF(0.0f, 0.0f), new PointF(0.0f, 0.0f), new PointF(0.0f, 0.0f)};

    /**
     * Callback listener for LocationView.
     * Should receive all events related to touch screen actions and draw events.
     */
    static public class Listener
    {
        /**
         * Every callback has an empty body, so a subclass overrides only the events it needs;
         * click coordinates are view pixels taken from the MotionEvent.
         */
        public void onClick(float x, float y)       {}
        public void onLongClick(float x, float y)   {}
        public void onDoubleClick(float x, float y) {}
        public void onTwoFingerTap(float x, float y){}
        /**
         * x and y are the new target point in map units, not pixels; with animation they are the
         * point before the move starts.
         */
        public void onScroll(float x, float y, boolean byTouchEvent) {}
        public void onZoom(float zoomFactor, boolean byTouchEvent)   {}
        /**
         * Called from mRunnable on each update with a canvas recording into the top overlay
         * picture of view size.
         */
        public void onDraw(Canvas canvas)           {}
        public void onLoadFinished()                {}
        /**
         * Also called by loadSubLocation when a pending load is dropped for a new one.
         */
        public void onLoadFailed()                  {}
    }

    /**
     * Null by default; every call site checks for null before calling.
     */
    Listener mListener = null;

    /**
     * Background decode of mDecodeRect from the full image through the shared region decoder at
     * the finest sample size whose result fits mBitmap2; the result is copied into mBitmap2 and
     * mMatrix2 is rebuilt to place it.
     */
    class DecoderTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * A task cancelled during this wait, as happens when the next update picks a new region,
         * returns without decoding, so a fast pan ends with a single decode of the final region.
         */
        private final int              DECODE_DELAY_MS = 250;
        private final BitmapRegionDecoder bitmapDecoder;
        private final Bitmap.Config       bitmapConfig;
        private final int                 bitmapWidth;
        private final int                 bitmapHeight;
        private final int                 maxSampleSize;
        private       Rect                decodeRect;
        private       int                 sampleSize;

        /**
         * Runs on the main thread while mBitmap2 is non-null; the rect is copied because mRunnable
         * overwrites mDecodeRect for later tasks.
         */
        public DecoderTask()
        {
            bitmapDecoder = mBitmapDecoder;
            bitmapConfig  = mBitmap2.getConfig();
            bitmapWidth   = mBitmap2.getWidth();
            bitmapHeight  = mBitmap2.getHeight();
            maxSampleSize = mSampleSize;
            decodeRect    = new Rect(mDecodeRect);
            sampleSize    = 1;
        }

        @Override
        protected Bitmap doInBackground(Void... args)
        {
            if (bitmapDecoder == null) return null;

            // Example: region 3000x2000 and bitmap 1200x800; sample 1 and 2 are too wide (3000,
            // 1500), sample 3 gives 1000x666 and fits.
            while (decodeRect.width()/sampleSize > bitmapWidth || decodeRect.height()/sampleSize > bitmapHeight)
                sampleSize++;
            // If the needed sample is not finer than the background's, the decode would add no
            // detail; returning null makes onPostExecute clear mBitmap2 to transparent.
            if (sampleSize >= maxSampleSize) return null;

            // cancel(true) interrupts the sleep, which also ends the task with null.
            try { Thread.sleep(DECODE_DELAY_MS); } catch (Throwable e) { return null; }
            if (isCancelled()) return null;

            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig     = bitmapConfig;
                options.inPreferQualityOverSpeed = true;
                options.inJustDecodeBounds    = false;
                options.inSampleSize          = sampleSize;
                options.inMutable             = false;
                // The decoded bitmap may be smaller than mBitmap2; it is drawn at the origin and
                // mMatrix2 scales from that corner.
                return bitmapDecoder.decodeRegion(decodeRect, options);
            }
            catch (Throwable e) { return null; }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // AsyncTask calls onPostExecute only for tasks that were not cancelled, so this task
            // is still the current one.
            mDecoderTask = null;
            // clearBitmaps may have released the detailed bitmap while the decode ran.
            if (mBitmap2 == null) return;
            try
            {
                // Screen pixels per decoded pixel: mRatio/mSampleSize per full-image pixel times
                // sampleSize. Example: mRatio 2, mSampleSize 4, sampleSize 2 gives r = 1.
                float r  = mRatio*sampleSize/mSampleSize;
                // Offset of the region center from the view center in screen pixels, using the
                // current center so pans made during the decode are included.
                float dx = mRatio*decodeRect.centerX()/mSampleSize - mCenterX;
                float dy = mRatio*decodeRect.centerY()/mSampleSize - mCenterY;
                mMatrix2.reset();
                mMatrix2.postScale(r, r);
                // First centers the scaled region in the view, then the next translate moves it to
                // its true place.
                mMatrix2.postTranslate(mViewWidth/2 - r*decodeRect.width()/sampleSize/2, mViewHeight/2 - r*decodeRect.height()/sampleSize/2);
                mMatrix2.postTranslate(dx, dy);
                // Cleared to transparent so pixels from an earlier decode do not linger; on a null
                // result the overlay stays empty and the background shows through.
                mBitmap2.eraseColor(0x00000000);
                if (bitmap != null)
                {
                    Canvas canvas = new Canvas(mBitmap2);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    // The decoded copy has been drawn into mBitmap2 and is no longer needed.
                    bitmap.recycle();
                }
                printMemory();
                requestUpdate();
            }
            catch (Throwable e)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }    
        }
    }

    /**
     * Installed by the loader for JPG and PNG images and read by each DecoderTask; clearBitmaps
     * recycles it.
     */
    private BitmapRegionDecoder mBitmapDecoder = null;
    private DecoderTask         mDecoderTask   = null;
    /**
     * Last requested region in full-image pixels; empty after clearBitmaps, so the next update
     * always starts a decode.
     */
    private Rect                mDecodeRect    = new Rect(0, 0, 0, 0);

    /**
     * This constructor does not allow setting any XML attributes.
     */
    public LocationView(Context context)
    {
        // The children are added before init because init casts their layout params; add order
        // sets z-order with background at the bottom and the touch layer on top.
        super(context);
        mMapImageView  = new ImageView(context);
        mMapImageView2 = new ImageView(context);
        mPicImageView  = new ImageView(context);
        addView(mMapImageView);
        addView(mMapImageView2);
        addView(mPicImageView);
        init(context);
    }

    /**
     * The constructor which give a chance to override some default layout parameters of LocationView.
     * For instance, use of this constructor allows you to eliminate paddings/margins
     * around the view by setting the following attributes in your layout XML file:
     * 
     *      android:layout_margin="0dp"
     */
    public LocationView(Context context, AttributeSet attrs)
    {
        // The same attributes go to each child, and one LayoutParams instance is shared by all
        // three.
        super(context, attrs);
        mMapImageView  = new ImageView(context, attrs);
        mMapImageView2 = new ImageView(context, attrs);
        mPicImageView  = new ImageView(context, attrs);
        ViewGroup.LayoutParams layoutParams = generateLayoutParams(attrs);
        addView(mMapImageView,  layoutParams);
        addView(mMapImageView2, layoutParams);
        addView(mPicImageView,  layoutParams);
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mMapImageView  = new ImageView(context, attrs, defStyleAttr);
        mMapImageView2 = new ImageView(context, attrs, defStyleAttr);
        mPicImageView  = new ImageView(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams layoutParams = generateLayoutParams(attrs);
        addView(mMapImageView,  layoutParams);
        addView(mMapImageView2, layoutParams);
        addView(mPicImageView,  layoutParams);
        init(context);
    }

    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(0);
    }

    /**
     * Display density read here scales the loader's decode budget and the detailed bitmap size.
     */
    private void init(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDisplayDensity        = metrics.density;

        GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event)
            {
                if (mListener != null)
                    mListener.onClick(event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                if (mListener != null)
                    mListener.onDoubleClick(event.getX(), event.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event)
            {
                if (mListener != null)
                    mListener.onLongClick(event.getX(), event.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // GestureDetector distances are previous minus current position, so the sign is
                // flipped to move the map with the finger.
                scrollBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY)
            {
                // Returning false leaves the fling unhandled.
                if (! mFlingEnabled) return false;

                final float maxVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
                final float velocity    = (float) Math.hypot(velocityX, velocityY);
                // The view diagonal in pixels, used to split the fling into per-axis shares.
                float diagonalVelocity  = (float) Math.hypot(mViewHeight, mViewWidth);
                // Share of maximum fling speed along the axis, weighted by that axis over the
                // diagonal. Example: view 1080x1920 (diagonal about 2203) and velocityX half the
                // maximum gives 1.2*0.5*1080/2203, about 0.294.
                double velocityX_coeff  = SPEED_MULTIPLIER*velocityX/maxVelocity*mViewWidth/diagonalVelocity;
                double velocityY_coeff  = SPEED_MULTIPLIER*velocityY/maxVelocity*mViewHeight/diagonalVelocity;
                // Duration in ms and total distance come from the spline model using the combined
                // speed.
                int duration            = getSplineFlingDuration(velocity, FRICTION);
                double totalDistance    = getSplineFlingDistance(velocity, FRICTION);
                // The animated scroll vector is totalDistance times each coefficient, rounded.
                if (Math.abs(velocityX_coeff) >= DISTANCE_THRESHOLD || Math.abs(velocityY_coeff) >= DISTANCE_THRESHOLD)
                    scrollBy(Math.round(totalDistance*velocityX_coeff), Math.round(totalDistance*velocityY_coeff), true, true, duration);
                return true;
            }
        };
        mGestureDetector = new GestureDetector(context, onGestureListener);

        // Transparent so the map layers below show through.
        mPicImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Only the top layer listens; each event goes to doTouch for pinch handling and to the
        // gesture detector for taps, scrolling and flings.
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

        // The map layers never react to input.
        mMapImageView.setEnabled (false);
        mMapImageView2.setEnabled(false);

        // The cast relies on FrameLayout giving its children MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mMapImageView.getLayoutParams();
        layoutParams.leftMargin   = 0;
        layoutParams.topMargin    = 0;
        layoutParams.rightMargin  = 0;
        layoutParams.bottomMargin = 0;
        mMapImageView.setLayoutParams(layoutParams);

        layoutParams = (ViewGroup.MarginLayoutParams) mMapImageView2.getLayoutParams();
        layoutParams.leftMargin   = 0;
        layoutParams.topMargin    = 0;
        layoutParams.rightMargin  = 0;
        layoutParams.bottomMargin = 0;
        mMapImageView2.setLayoutParams(layoutParams);
        // MATRIX scale type is needed for setImageMatrix in mRunnable to take effect; the
        // background view gets it when loading finishes.
        mMapImageView2.setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * A new size makes the ratio and the view-sized bitmaps stale, so with a sublocation selected
     * everything is cancelled and reloaded; with no size yet this is also where a pending
     * loadSubLocation starts its loader.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        mViewWidth  = w;
        mViewHeight = h;

        if (mViewWidth > 0 && mViewHeight > 0 && mSubLocation > 0)
        {
            if (mSubLocationLoaderTask != null)
                mSubLocationLoaderTask.cancel(true);
            if (mDecoderTask != null)
                mDecoderTask.cancel(true);
            mDecoderTask = null;
            clearBitmaps();
            mSubLocationLoaderTask = new SubLocationLoaderTask();
            mSubLocationLoaderTask.execute();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        requestUpdate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Pending tasks are cancelled and the bitmaps freed; becoming visible again reloads the
        // sublocation.
        super.onDetachedFromWindow();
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
        // Hidden windows free bitmaps and tasks; visible windows reload when the view has a size
        // and a sublocation selected.
        switch (visibility)
        {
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

            default:
                break;
        }
    }

    /**
     * Duration in ms = 1000*exp(l/(D-1)), where l is getSplineDeceleration and D is
     * DECELERATION_RATE.
     */
    private int getSplineFlingDuration(float velocity, float friction)
    {
        return (int) (1000.0 * Math.exp(getSplineDeceleration(velocity, friction) / (DECELERATION_RATE - 1.0f)));
    }

    private double getSplineFlingDistance(float velocity, float friction)
    {
        // Distance in pixels = scrollFriction*deceleration*exp(D/(D-1)*l); with D about 2.358 the
        // exponent factor is about 1.736.
        return ViewConfiguration.getScrollFriction() * computeDeceleration(friction)
                * Math.exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0f) * getSplineDeceleration(velocity, friction));
    }

    private double getSplineDeceleration(float velocity, float friction)
    {
        // l = ln(INFLEXION*|velocity|/(scrollFriction*deceleration)).
        return Math.log(INFLEXION * Math.abs(velocity) / (ViewConfiguration.getScrollFriction() * computeDeceleration(friction)));
    }

    private float computeDeceleration(float friction)
    {
        // Deceleration in pixels per second squared for this screen density, scaled by the
        // friction argument.
        return SensorManager.GRAVITY_EARTH * INCH_TO_METER * getContext().getResources().getDisplayMetrics().density * 160.0f * friction;
    }

    /**
     * Set once a pinch has changed the zoom, so lifting a finger after a pinch is not also
     * reported as a two-finger tap.
     */
    private boolean mMultiScroll = false;

    /**
     * Process user touch event.
     * 
     * @param event User event.
     */
    private void doTouch(MotionEvent event)
    {
        // Touches are ignored until a load finishes, since the loader sets mPicDrawable.
        if (mPicDrawable == null) return;
        int actionMask   = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        // Every pointer's coordinates are copied before the switch.
        PointF[] points  = new PointF[pointerCount];
        for (int i = 0; i < pointerCount; ++i)
            points[i] = new PointF(event.getX(i), event.getY(i));

        switch (actionMask)
        {
            case MotionEvent.ACTION_DOWN:
            // Any finger going down stops running animations and resets the mode, so the next
            // two-finger move only records positions.
            case MotionEvent.ACTION_POINTER_DOWN:
                stopAnimations();
                mTouchPoints[0].set(points[0]);
                mTouchMode = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // A pointer leaving while two are down means the gesture drops to one finger; the
                // tap is reported at the first pointer's last recorded position.
                if (event.getPointerCount() == 2 && ! mMultiScroll && mListener != null)
                    mListener.onTwoFingerTap(mTouchPoints[0].x, mTouchPoints[0].y);
                mMultiScroll = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Pinch needs exactly two pointers; the first such move only stores positions, so
                // each ratio compares two consecutive moves.
                if (pointerCount == 2)
                {
                    if (mTouchMode == TOUCH_MODE_ZOOM)
                    {
                        float oldDist = PointF.length(mTouchPoints[0].x - mTouchPoints[1].x, mTouchPoints[0].y - mTouchPoints[1].y);
                        float newDist = PointF.length(points[0].x - points[1].x, points[0].y - points[1].y);
                        // Distances are floored at 1 pixel to keep the division finite when
                        // fingers overlap.
                        oldDist       = Math.max(oldDist, 1.0f);
                        newDist       = Math.max(newDist, 1.0f);
                        float ratio   = newDist / oldDist;
                        // Changes under 0.2% per event are ignored, e.g. 500 to 500.9 px gives
                        // 1.0018; the stored points are still replaced below.
                        if (ratio >= 1.002 || ratio <= 0.998)
                        {
                            zoomBy(ratio, true);
                            mMultiScroll = true;
                        }
                    }
                    mTouchMode = TOUCH_MODE_ZOOM;
                    mTouchPoints[0].set(points[0]);
                    mTouchPoints[1].set(points[1]);
                }
                break;

            case MotionEvent.ACTION_UP:
                mTouchMode = 0;
                break;

            default:
                mTouchMode = 0;
                break;
        }
    }

    private void printState()
    {
        // Logs the ratio, center and scaled image size in screen pixels.
        Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Ratio=%.2f; Center=(%.2f, %.2f); Size=%.2fx%.2f",
            mRatio, mCenterX, mCenterY, mImageWidth/mSampleSize*mRatio, mImageHeight/mSampleSize*mRatio));
    }

    private void printMemory()
    {
        Runtime info = Runtime.getRuntime();
        // Used heap = allocated minus free, converted to MB by integer division.
        long totalMemory     = (info.totalMemory() - info.freeMemory()) / (1024*1024);
        long maxHeapSize     = info.maxMemory() / (1024*1024);
        long availHeapSizeMB = maxHeapSize - totalMemory;
        Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Memory: total=%d MB, used=%d MB, free=%d MB", maxHeapSize, totalMemory, availHeapSizeMB));
    }

    /**
     * Bytes the heap can still grow into: maximum heap minus what is in use now.
     */
    private long getFreeMemory()
    {
        Runtime info = Runtime.getRuntime();
        long totalMemory     = info.totalMemory() - info.freeMemory();
        long maxHeapSize     = info.maxMemory();
        return maxHeapSize - totalMemory;
    }

    /**
     * Throws a RuntimeException naming the caller when not on the main looper.
     */
    private void checkUiThread(String methodName)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("Error: " + methodName + " should be called from the main thread!");
    }

    /**
     * Move the view by (distX; distY) vector. Coordinates are specified in screen pixels.
     * 
     * @param distX Distance to right (negative value - to the left).
     * @param distY Distance to bottom (negative value - to the top).
     */
    public void scrollBy(float distX, float distY)
    {
        // Always reported to the listener with byTouchEvent false.
        checkUiThread("LocationView.scrollBy");
        scrollBy(distX, distY, false);
    }

    /**
     * Move the view by (distX; distY) vector without animation. Coordinates are specified in screen pixels.
     * 
     * @param distX Distance to right (negative value - to the left).
     * @param distY Distance to bottom (negative value - to the top).
     * @param byTouchEvent Whether the scroll is caused by a touch event
     */
    private void scrollBy(float distX, float distY, boolean byTouchEvent)
    {
        scrollBy(distX, distY, byTouchEvent, false, 0);
    }

    /**
     * Move the view by (deltaX; deltaY) vector, optionally with animation effects. Coordinates are specified in screen pixels.
     * 
     * @param deltaX Distance to right (negative value - to the left).
     * @param deltaY Distance to bottom (negative value - to the top).
     * @param byTouchEvent Whether the scroll is caused by a touch event
     * @param withAnimation Whether the animation effects involved
     * @param animationDuration Animation duration
     */
    private void scrollBy(float deltaX, float deltaY, boolean byTouchEvent, boolean withAnimation, int animationDuration)
    {
        checkUiThread("LocationView.scrollBy");

        // Nothing moves before a load finishes.
        if (mPicDrawable == null) return;
        stopAnimations();

        float minDeltaX = 0.0f;
        float maxDeltaX = 0.0f;
        float minDeltaY = 0.0f;
        float maxDeltaY = 0.0f;

        // Limits keep the new center, mCenter minus delta, inside the scaled image. Example:
        // scaled width 1000, center 900 allows delta in [-100, 900]; -300 is clamped to -100,
        // leaving the center at 1000.
        minDeltaX = mCenterX - mImageWidth/mSampleSize*mRatio;
        maxDeltaX = mCenterX;
        minDeltaY = mCenterY - mImageHeight/mSampleSize*mRatio;
        maxDeltaY = mCenterY;

        // Constraining delta
        deltaX = Math.max(Math.min(deltaX, maxDeltaX), minDeltaX);
        deltaY = Math.max(Math.min(deltaY, maxDeltaY), minDeltaY);

        // The animator drives X and derives Y from the slope deltaY/deltaX, so a zero deltaX moves
        // at once without animation.
        if (withAnimation && deltaX != 0)
            startTranslateAnimator(deltaX, deltaY, animationDuration);
        else
        {
            mCenterX -= deltaX;
            mCenterY -= deltaY;
            // x = mapWidth*centerX/scaledWidth, y flipped as mapHeight minus the same share.
            // Example: map 100x50, scaled 1000x500, center (250,100) gives (25, 40).
            mTargetPoint.location    = mLocation;
            mTargetPoint.subLocation = mSubLocation;
            mTargetPoint.x           = +mMapWidth *mCenterX/mRatio/(mImageWidth /mSampleSize);
            mTargetPoint.y           = -mMapHeight*mCenterY/mRatio/(mImageHeight/mSampleSize) + mMapHeight;
            // A positive delta moves the image right or down on screen.
            mMatrix.postTranslate(deltaX, deltaY);
            mMatrix2.postTranslate(deltaX, deltaY);
            requestUpdate();
        }
        // With animation this reports the target before the move, since the animator updates it
        // later without calling the listener.
        if (mListener != null) mListener.onScroll(mTargetPoint.x, mTargetPoint.y, byTouchEvent);
    }

    /**
     * Zoom the view by the specified ratio.
     * 
     * @param ratio Zoom ratio (valid values: [0;+inf])
     */
    public void zoomBy(float ratio)
    {
        checkUiThread("LocationView.zoomBy");
        zoomBy(ratio, false);
    }

    /**
     * Zoom the view by the specified ratio.
     * 
     * @param ratio Zoom ratio (valid values: [0;+inf])
     * @param byTouchEvent Whether the zoom is caused by a touch event
     */
    private void zoomBy(float ratio, boolean byTouchEvent)
    {
        // Always passes no animation.
        checkUiThread("LocationView.zoomBy");
        zoomBy(ratio, byTouchEvent, false, 0);
    }

    /**
     * Zoom the view by the specified ratio.
     * 
     * @param ratio Zoom ratio (valid values: [0;+inf])
     * @param withAnimation If need to add animation effects
     * @param animationDuration Animation duration.
     */
    public void zoomBy(float ratio, boolean withAnimation, int animationDuration)
    {
        // Reports byTouchEvent false to the listener.
        checkUiThread("LocationView.zoomBy");
        zoomBy(ratio, false, withAnimation, animationDuration);
    }

    /**
     * Zoom the view by the specified ratio.
     * 
     * @param ratio Zoom ratio (valid values: [0;+inf])
     * @param byTouchEvent Whether the zoom is caused by a touch event
     * @param withAnimation If need to add animation effects
     * @param animationDuration Animation duration.
     */
    private void zoomBy(float ratio, boolean byTouchEvent, boolean withAnimation, int animationDuration)
    {
        checkUiThread("LocationView.zoomBy");

        if (mPicDrawable == null) { return; }
        stopAnimations();

        // Zoom limits expressed as mRatio values. Example: sampled width 1000, map 100, range
        // [1,1000] gives mRatio in [0.1, 100]; at 0.5 a request of 300 is clamped to 200.
        float maxRatio = +mZoomFactorMax*mMapWidth/(mImageWidth/mSampleSize);
        float minRatio = +mZoomFactorMin*mMapWidth/(mImageWidth/mSampleSize);

        ratio = Math.max(Math.min(ratio, maxRatio/mRatio), minRatio/mRatio);

        if (withAnimation)
            startScaleAnimator(ratio, animationDuration);
        else
        {
            mRatio    *= ratio;
            // The center scales with the image because the matrices scale about the view center,
            // keeping the same map point in the middle.
            mCenterX  *= ratio;
            mCenterY  *= ratio;
            mMatrix.postScale(ratio, ratio, mViewWidth/2, mViewHeight/2);
            mMatrix2.postScale(ratio, ratio, mViewWidth/2, mViewHeight/2);
            requestUpdate();
            // The zoom factor is recomputed from the new ratio; the animated path updates it per
            // frame instead.
            mZoomFactor = mImageWidth/mSampleSize*mRatio/mMapWidth;
        }
        if (mListener != null) mListener.onZoom(mZoomFactor, byTouchEvent);
    }

    /**
     * Enable fling action.
     * 
     * @param isEnabled Whether the fling enabled
     */
    public void setFlingEnabled(boolean isEnabled)
    {
        // Writes the static field shared by all instances.
        mFlingEnabled = isEnabled;
    }

    /**
     * Animates X from 0 to deltaX and applies only each frame's increment; Y moves by the X
     * increment times deltaY/deltaX. Example: deltaX 200, deltaY 100 gives slope 0.5, so a frame
     * moving X by 20 moves Y by 10. The caller ensures deltaX is non-zero.
     */
    private void startTranslateAnimator(float deltaX, float deltaY, int animationDuration)
    {
        final float deltaDiff = deltaY / deltaX;

        mTranslateAnimator = ValueAnimator.ofFloat(0, deltaX);
        mTranslateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            float prevValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float valueX  = (float)animation.getAnimatedValue() - prevValue;
                float valueY  = valueX * deltaDiff;
                mCenterX      = mCenterX - valueX;
                mCenterY      = mCenterY - valueY;
                prevValue     = (float)animation.getAnimatedValue();

                // The target point follows every frame, but onScroll is not called per frame.
                mTargetPoint.location    = mLocation;
                mTargetPoint.subLocation = mSubLocation;
                mTargetPoint.x           = +mMapWidth *mCenterX/mRatio/(mImageWidth /mSampleSize);
                mTargetPoint.y           = -mMapHeight*mCenterY/mRatio/(mImageHeight/mSampleSize) + mMapHeight;

                mMatrix.postTranslate(valueX, valueY);
                mMatrix2.postTranslate(valueX, valueY);
                requestUpdate();
            }
        });
        mTranslateAnimator.setDuration(animationDuration);
        // The decelerating interpolator gives the fling its slowdown toward the end.
        mTranslateAnimator.setInterpolator(new DecelerateInterpolator());
        mTranslateAnimator.start();
    }

    /**
     * Animates a factor from 1 to ratio and applies value/previous each frame, so the frame
     * factors multiply to ratio. Example: ratio 2 with frames at 1.5 and 2 applies 1.5 then about
     * 1.333.
     */
    private void startScaleAnimator(float ratio, int animationDuration)
    {
        mScaleAnimator = ValueAnimator.ofFloat(1.0f, ratio);
        mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            float prevValue = 1.0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value   = (float) animation.getAnimatedValue() / prevValue;
                mRatio        = mRatio * value;
                mCenterX      = mCenterX * value;
                mCenterY      = mCenterY * value;
                prevValue     = (float)animation.getAnimatedValue();

                mMatrix.postScale(value, value, mViewWidth/2, mViewHeight/2);
                mMatrix2.postScale(value, value, mViewWidth/2, mViewHeight/2);
                requestUpdate();
                mZoomFactor = mImageWidth/mSampleSize*mRatio/mMapWidth;
            }
        });
        mScaleAnimator.setDuration(animationDuration);
        mScaleAnimator.setInterpolator(new DecelerateInterpolator());
        mScaleAnimator.start();
    }

    /**
     * Since animators apply per-frame increments, cancelling leaves the center, ratio and matrices
     * consistent at the partial position.
     */
    private void stopAnimations()
    {
        if (mTranslateAnimator != null && mTranslateAnimator.isStarted())
            mTranslateAnimator.cancel();
        if (mScaleAnimator != null && mScaleAnimator.isStarted())
            mScaleAnimator.cancel();
    }

    /**
     * Convert 'absolute' coordinates to the screen pixel coordinates.
     * 
     * @param P A point in 'absolute' coordinates.
     * @return  Coordinates of this point in screen pixels.
     */
    public PointF getScreenCoordinates(LocationPoint P)
    {
        // Only x and y are used; the point's location and sublocation are not checked.
        return getScreenCoordinates(P.x, P.y);
    }

    /**
     * Convert 'absolute' coordinates to the screen pixel coordinates.
     * 
     * @param x Absolute X-coordinate.
     * @param y Absolute Y-coordinate.
     *
     * @return  Screen coordinates of the point (x,y) expressed in pixels.
     */
    public PointF getScreenCoordinates(float x, float y)
    {
        // Map units scale to screen pixels per axis, y flipped, then shifted so the center lands
        // at mid-view. Example: map 100x50, sampled 1000x500, ratio 1, view 800x600, center
        // (500,250): point (50,25) gives (400,300).
        float dx = x*(mImageWidth/mSampleSize)*mRatio/mMapWidth;
        float dy = (mMapHeight - y)/mMapHeight*(mImageHeight/mSampleSize)*mRatio;
        return new PointF(dx - mCenterX + mViewWidth/2, dy - mCenterY + mViewHeight/2);
    }

    /**
     * Compute length value in screen pixels.
     * 
     * @param length Length value in 'absolute' units
     * @return  Length expressed in screen pixels
     */
    public float getScreenLengthX(float length)
    {
        // Pixels per map unit along X times the length; Y uses the sampled height and map height.
        return length*(mImageWidth/mSampleSize)*mRatio/mMapWidth;
    }

    /**
     * Compute height value in screen pixels.
     * 
     * @param length Height value in 'absolute' units
     * @return  Height expressed in screen pixels
     */
    public float getScreenLengthY(float length)
    {
        return length*(mImageHeight/mSampleSize)*mRatio/mMapHeight;
    }

    /**
     * Get absolute coordinates by screen coordinates.
     * 
     * @param x Screen X-coordinate.
     * @param y Screen Y-coordinate.
     *
     * @return  Absolute coordinates of the point (x,y) expressed in location units.
     */
    public PointF getAbsCoordinates(float x, float y)
    {
        // Inverse of getScreenCoordinates; in the same example (400,300) gives back (50,25).
        float dx = x + mCenterX - mViewWidth/2;
        float dy = y + mCenterY - mViewHeight/2;
        return new PointF(+mMapWidth *dx/mRatio/(mImageWidth/mSampleSize), +mMapHeight*(1.0f - dy/mRatio/(mImageHeight/mSampleSize)));
    }

    /**
     * Compute X-axis length in location unit.
     * 
     * @param length Length value in screen pixels.
     * @return  Length expressed in location units.
     */
    public float getAbsLengthX(float length)
    {
        // Inverse of getScreenLengthX and getScreenLengthY respectively.
        return length*mMapWidth/(mImageWidth/mSampleSize)/mRatio;
    }

    /**
     * Compute Y-axis length in location unit.
     * 
     * @param length Height value in screen pixels.
     * @return  Height expressed in location units.
     */
    public float getAbsLengthY(float length)
    {
        return length*mMapHeight/(mImageHeight/mSampleSize)/mRatio;
    }

    /**
     * Get current zoom factor. This value should be in range [ZOOM_FACTOR_MIN; ZOOM_FACTOR_MAX].
     * If zoom factor equals to ZOOM_FACTOR_MIN, then 1 meter of sublocation is 1 pixel.
     * If zoom factor equals to ZOOM_FACTOR_MAX, then 1 millimeter of sublocation is 1 pixel.
     * 
     * @return Current zoom factor.
     */
    public float getZoomFactor()
    {
        return mZoomFactor;
    }

    /**
     * Set new zoom factor. This value should be in range [ZOOM_FACTOR_MIN; ZOOM_FACTOR_MAX].
     * 
     * @param zoomFactor New zoom factor.
     */
    public void setZoomFactor(float zoomFactor)
    {
        // The value is stored even when geometry is unknown; the loader applies it later through
        // zoomBy(mZoomFactor/mZoomFactorMin).
        if (mLocation == 0 || mSubLocation == 0) return;
        mZoomFactor = Math.min(Math.max(zoomFactor, ZOOM_FACTOR_MIN), ZOOM_FACTOR_MAX);
        if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 || mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
        // Example: current factor 2 and requested 5 gives zoomBy(2.5), which zoomBy still clamps
        // to the widget range.
        float currZoomFactor = mImageWidth/mSampleSize*mRatio/mMapWidth;
        zoomBy(mZoomFactor/currZoomFactor, false);
    }

    /**
     * Set minimum and maximum zoom factors for this widget.
     * They should be in range [ZOOM_FACTOR_MIN; ZOOM_FACTOR_MAX].
     * 
     * @param zoomFactorMin New minimum zoom factor
     * @param zoomFactorMax New maximum zoom factor
     */
    public void setZoomRange(float zoomFactorMin, float zoomFactorMax)
    {
        // Clamped to the global range with max kept at least min. Example: (0.5, 2000) gives (1,
        // 1000); (50, 10) gives (50, 50).
        mZoomFactorMin = Math.max(zoomFactorMin, ZOOM_FACTOR_MIN);
        mZoomFactorMax = Math.min(zoomFactorMax, ZOOM_FACTOR_MAX);
        mZoomFactorMax = Math.max(mZoomFactorMax, mZoomFactorMin);
        if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 || mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
        // Zooming by 1 just re-clamps the current zoom into the new range.
        zoomBy(1.0f, false);
    }

    /**
     * Get the coordinates of point currently displayed in center of screen.
     * This point doesn't belong to sublocation with mSubLocation ID, when being out of sublocation bounds.
     * 
     * @return Current position on the sublocation map.
     */
    public LocationPoint getTargetPoint()
    {
        // A copy, so callers cannot change the internal point.
        return new LocationPoint(mTargetPoint);
    }

    /**
     * Bring target point to the center of screen by using scroll position.
     * 
     * @param target New position on the sublocation map for displaying in center of screen.
     */
    public void setTargetPoint(LocationPoint target)
    {
        // Targets for another location or sublocation are ignored; the point is stored first so
        // the loader can center on it once loading ends.
        if (mLocation == 0 || mSubLocation == 0) return;
        if (mLocation != target.location || mSubLocation != target.subLocation) return;
        mTargetPoint.location    = target.location;
        mTargetPoint.subLocation = target.subLocation;
        mTargetPoint.x           = target.x;
        mTargetPoint.y           = target.y;
        if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 || mMapWidth <= 1.0f || mMapHeight <= 1.0f) return;
        // Distance from the current center to the target's pixel position; scrollBy subtracts it
        // from the center, landing on the target unless clamped.
        float distX = mCenterX - mImageWidth/mSampleSize*mRatio/mMapWidth*mTargetPoint.x;
        float distY = mCenterY - mImageHeight/mSampleSize*mRatio/mMapHeight*(mMapHeight - mTargetPoint.y);
        scrollBy(distX, distY, false);
    }

    /**
     * Set the coefficient of free memory which can be used by LocationView.
     * If needed by application, LocationView can aggressively consume up
     * to 95% of available Java heap, or save as little as 5% for other purposes.
     * Values less than 5 and greater than 95 will be treated as 5 or 95 respectively.
     * 
     * Original value is: 50%
     * 
     * @param coef Integer value in range [5; 95].
     */
    public void setMemoryUsage(int coef)
    {
        // Example: 120 becomes 95 and 0 becomes 5.
        mMemoryUsage = Math.min(Math.max(coef, 5), 95);
    }

    /**
     * Set mode of adaptive quality.
     * 
     * @param mode Whether the adaptive quality mode enabled
     */
    public void setAdaptiveQualityMode(boolean mode)
    {
        // Read when a loader task is created or finishes and on each update, so a change fully
        // applies from the next load.
        mAdaptiveQualityMode = mode;
    }

    /**
     * Copies view and map values on the main thread, decodes in the background, then installs the
     * results into the view fields on the main thread; a cancelled task releases what it made.
     */
    private class SubLocationLoaderTask extends AsyncTask<Void, Void, Boolean>
    {
        private final int                viewWidth;
        private final int                viewHeight;
        private final float              mapWidth;
        private final float              mapHeight;
        private final float              displayDensity;
        private final SubLocationImage   subLocImage;
        private       long               maxBitmapSize;
        private       BitmapRegionDecoder bitmapDecoder;
        private       int                sampleSize;
        private       int                imageWidth;
        private       int                imageHeight;
        private       Bitmap             bitmap;
        private       Picture            picture;

        public SubLocationLoaderTask()
        {
            viewWidth            = mViewWidth;
            viewHeight           = mViewHeight;
            mapWidth             = mMapWidth;
            mapHeight            = mMapHeight;
            displayDensity       = mDisplayDensity;
            subLocImage          = mSubLocationImage;
            bitmapDecoder        = null;
            sampleSize           = 1;
            imageWidth           = 0;
            imageHeight          = 0;
            bitmap               = null;
            picture              = null;

            // Budget = free heap times the usage percent; adaptive mode takes a fifth and then
            // clamps. Example: 200 MB free at 50% gives 100 MB, a fifth is 20 MB, clamped to 16
            // MiB.
            maxBitmapSize        = getFreeMemory()*mMemoryUsage/100;
            if (mAdaptiveQualityMode) maxBitmapSize /= 5;
            maxBitmapSize        = Math.max(Math.min(maxBitmapSize, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
        }

        @Override
        protected Boolean doInBackground(Void... tmp)
        {
            byte[] imageData = subLocImage.getData();
            // Missing data counts as a failed load.
            if (imageData == null) return false;
            if (isCancelled()) return false;

            switch (subLocImage.getType())
            {
                case JPG:
                case PNG:
                {
                    try
                    {
                        // The region decoder is kept for later DecoderTask decodes of the
                        // full-resolution image.
                        bitmapDecoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses half the bytes per pixel of ARGB_8888.
                        options.inPreferredConfig = Bitmap.Config.valueOf("RGB_565");
                        // Bounds-only decode yields the dimensions without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                        imageWidth  = options.outWidth;
                        imageHeight = options.outHeight;
                        if (imageWidth <= 0 || imageHeight <= 0)
                        {
                            Logger.d(TAG, 1, "Invalid image size!");
                            return false;
                        }
                        Logger.d(TAG, 2, "IMAGE: " + imageWidth + "x" + imageHeight);

                        int bmWidth  = imageWidth;
                        int bmHeight = imageHeight;

                        // Increase sample size until the bitmap fits into the memory limit
                        while (bmWidth*bmHeight*displayDensity*displayDensity > maxBitmapSize)
                        {
                            sampleSize++;
                            bmWidth  = imageWidth/sampleSize;
                            bmHeight = imageHeight/sampleSize;
                        }
                        if (isCancelled()) return false;

                        options.inPreferQualityOverSpeed = true;
                        options.inJustDecodeBounds = false;
                        options.inSampleSize       = sampleSize;
                        options.inMutable          = false;
                        // A null result makes getByteCount below throw, which the catch turns into
                        // a failed load.
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                        Logger.d(TAG, 2, "BITMAP " + bmWidth + "x" + bmHeight + ", sampleSize=" + sampleSize + ", bytes=" + bitmap.getByteCount() / 1024 + " KB");
                    }
                    catch (Throwable e)
                    {
                        Logger.d(TAG, 1, Log.getStackTraceString(e));
                        Logger.d(TAG, 1, "Invalid or corrupted image file!");
                        return false;
                    }
                    return true;
                }

                case SVG:
                {
                    try
                    {
                        // The bytes are decoded with the platform default charset.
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
                    // SVG images keep sample size 1 and no region decoder, so no detailed overlay
                    // is decoded for them.
                    imageWidth  = picture.getWidth();
                    imageHeight = picture.getHeight();
                    if (imageWidth <= 0 || imageHeight <= 0)
                    {
                        Logger.d(TAG, 1, "Invalid image size!");
                        return false;
                    }
                    return true;
                }

                default:
                    Logger.d(TAG, 1, "Image type is not supported!");
                    return false;
            }
        }

        @Override
        protected void onCancelled(final Boolean ok)
        {
            // Results never reached the view, so this task recycles them itself.
            releaseResults();
            Logger.d(TAG, 2, "Loading sublocation: CANCELLED");
        }

        private void releaseResults()
        {
            if (bitmapDecoder != null) bitmapDecoder.recycle();
            if (bitmap != null) bitmap.recycle();
            bitmapDecoder = null;
            bitmap        = null;
        }

        @Override
        protected void onPostExecute(final Boolean ok)
        {
            // Cleared first so later calls do not cancel a finished task.
            mSubLocationLoaderTask = null;
            if (! ok)
            {
                releaseResults();
                // A failure resets the whole view state, leaving no sublocation selected.
                clearState();
                Logger.d(TAG, 2, "Loading sublocation: FAILED");
                if (mListener != null) mListener.onLoadFailed();
                return;
            }

            // From here the view owns the decoder and bitmap, and clearBitmaps recycles them.
            mBitmapDecoder = bitmapDecoder;
            mSampleSize    = sampleSize;
            mImageWidth    = imageWidth;
            mImageHeight   = imageHeight;
            mBitmap        = bitmap;
            mPicture       = picture;

            mMatrix.reset();

            // Without usable geometry the results stay installed but no drawables or matrices are
            // built.
            if (mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0 || mMapWidth <= 1.0f || mMapHeight <= 1.0f)
                return;
                
            Logger.d(TAG, 2, "Map   size: " + mMapWidth   + " x " + mMapHeight);
            Logger.d(TAG, 2, "View  size: " + mViewWidth  + " x " + mViewHeight);
            Logger.d(TAG, 2, "Image size: " + mImageWidth + " x " + mImageHeight);
            if (mBitmap != null)
                Logger.d(TAG, 2, "Bitmap size: " + mBitmap.getWidth() + " x " + mBitmap.getHeight() + ", sample size: " + mSampleSize);

            // Ratio at minimum zoom. Example: map width 100, minimum 1, sampled width 1000 gives
            // 0.1, a scaled image 100 px wide.
            mRatio   = mZoomFactorMin*mMapWidth/(mImageWidth/mSampleSize);
            mCenterX = mImageWidth/mSampleSize*mRatio/2;
            mCenterY = mImageHeight/mSampleSize*mRatio/2;

            // An empty picture of view size becomes the top layer; mRunnable re-records it on each
            // update.
            Picture tmp = new Picture();
            tmp.beginRecording(mViewWidth, mViewHeight);
            tmp.endRecording();
            mPicDrawable = new PictureDrawable(tmp);
            mPicImageView.setImageDrawable(mPicDrawable);
            // Keeps the touch layer above both map layers.
            mPicImageView.bringToFront();

            if (mBitmap != null)
            {
                mMapDrawable = new BitmapDrawable(getContext().getResources(), mBitmap);
                printMemory();

                if (mAdaptiveQualityMode)
                {
                    // Detail budget is twice the background bytes, clamped; x keeps the view's
                    // aspect ratio. Example: 16 MiB and a 1080x1920 view at density 3 gives x
                    // about 2.845 and a 1024x1821 bitmap.
                    long maxSize = Math.max(Math.min(mBitmap.getByteCount()*2, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
                    float x      = (float) Math.sqrt((float)maxSize / mViewWidth / mViewHeight);
                    int bmWidth  = Math.round(x*mViewWidth/mDisplayDensity);
                    int bmHeight = Math.round(x*mViewHeight/mDisplayDensity);
                    try
                    {
                        mBitmap2 = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
                        Logger.d(TAG, 2, "Creating detailed bitmap: " + bmWidth + "x" + bmHeight + ", bytes=" + mBitmap2.getByteCount() / 1024 + " KB");
                        mMapDrawable2 = new BitmapDrawable(getContext().getResources(), mBitmap2);
                        mMapImageView2.setImageDrawable(mMapDrawable2);
                        mMapImageView2.setVisibility(View.VISIBLE);
                    }
                    catch (Throwable e)
                    {
                        Logger.d(TAG, 1, Log.getStackTraceString(e));
                        Logger.d(TAG, 2, "Failed to create bitmap2: " + bmWidth + "x" + bmHeight);
                        // Without the detailed bitmap only the background is shown.
                        mMapImageView2.setVisibility(View.INVISIBLE);
                        mBitmap2 = null;
                    }
                    printMemory();
                }
            }
            else if (mPicture != null)
                mMapDrawable = new PictureDrawable(mPicture);

            mMapImageView.setImageDrawable(mMapDrawable);
            mMapImageView.setScaleType(ImageView.ScaleType.MATRIX);
            // Centers the sampled image in the view, then scales it about the view center,
            // matching a center at half the scaled size.
            mMatrix.postTranslate(mViewWidth/2 - mImageWidth/mSampleSize/2, mViewHeight/2 - mImageHeight/mSampleSize/2);
            mMatrix.postScale(mRatio, mRatio, mViewWidth/2, mViewHeight/2);
            // mRatio matches the minimum zoom, so this applies the stored factor; e.g. stored 5
            // with minimum 1 zooms by 5.
            zoomBy(mZoomFactor/mZoomFactorMin, false);

            // Without a valid target both deltas are 0, yet scrollBy still recomputes the target
            // point and notifies the listener.
            float dx = mTargetPoint.isValid() ? mCenterX - mImageWidth/mSampleSize*mRatio/mMapWidth *mTargetPoint.x : 0.0f;
            float dy = mTargetPoint.isValid() ? mCenterY - mImageHeight/mSampleSize*mRatio/mMapHeight*(mMapHeight - mTargetPoint.y) : 0.0f;
            scrollBy(dx, dy, false);

            Logger.d(TAG, 2, "Loading sublocation: FINISHED");
            if (mListener != null) mListener.onLoadFinished();
            requestUpdate();
        }
    }

    /**
     * At most one loader runs; any new one cancels the old first.
     */
    SubLocationLoaderTask mSubLocationLoaderTask = null;

    /**
     * Select the specified sublocation to display in this widget.
     * 
     * @param subLoc Object containing sublocation details.
     * @return true if loading has been started, false if the sublocation is invalid.
     */
    public boolean loadSubLocation(SubLocation subLoc)
    {
        checkUiThread("LocationView.loadSubLocation");
        if (mSubLocationLoaderTask != null)
        {
            // A pending load is cancelled and reported to the listener as failed.
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
            if (mListener != null) mListener.onLoadFailed();
        }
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
        // Both sizes must be at least one map unit.
        if (subLoc.width < 1.0f || subLoc.height < 1.0f)
        {
            Logger.d(TAG, 1, "Invalid sublocation size!");
            return false;
        }

        clearState();
        Logger.d(TAG, 2, "Loading sublocation: STARTED: " + subLoc.name);

        mLocation        = subLoc.location;
        mSubLocation     = subLoc.id;
        mSubLocationImage= subLoc.getImage();
        mMapWidth        = subLoc.width;
        mMapHeight       = subLoc.height;
        // Starts now when either view dimension is positive; otherwise onSizeChanged starts it
        // once the view is sized.
        if (mViewWidth > 0 || mViewHeight > 0)
        {
            mSubLocationLoaderTask = new SubLocationLoaderTask();
            mSubLocationLoaderTask.execute();
        }

        // True only means loading began; the outcome arrives through onLoadFinished or
        // onLoadFailed.
        return true;
    }

    /**
     * Cancel current sublocation loading.
     */
    public void cancelSubLocation()
    {
        checkUiThread("LocationView.cancelSubLocation");
        Logger.d(TAG, 2, "Cancelling sublocation");
        clearState();
    }

    private void clearState()
    {
        checkUiThread("LocationView.clearState");

        if (mDecoderTask != null)
        {
            mDecoderTask.cancel(true);
            mDecoderTask = null;
        }

        mLocation      = 0;
        mSubLocation   = 0;
        mMapWidth      = 0.0f;
        mMapHeight     = 0.0f;
        mImageWidth    = 0;
        mImageHeight   = 0;
        mSampleSize    = 1;
        mCenterX       = 0.0f;
        mCenterY       = 0.0f;
        mRatio         = 1.0f;
        // Zoom returns to the minimum and the target point becomes a fresh, unset one.
        mZoomFactor    = mZoomFactorMin;
        mMatrix        = new Matrix();
        mTargetPoint   = new LocationPoint();

        mBitmapDecoder = null;
        mMapDrawable   = null;
        mMapDrawable2  = null;
        mPicDrawable   = null;
        mPicture       = null;
        // Views show a transparent resource so they stop drawing the old image.
        mMapImageView.setImageResource(android.R.color.transparent);
        mMapImageView2.setImageResource(android.R.color.transparent);

        clearBitmaps();
    }

    /**
     * Each view drops its drawable before its bitmap is recycled so it never draws recycled
     * pixels; emptying mDecodeRect forces a new decode next time.
     */
    private void clearBitmaps()
    {
        checkUiThread("LocationView.clearBitmaps");
        if (mBitmap != null)
        {
            mMapImageView.setImageResource(android.R.color.transparent);
            mMapDrawable = null;
            mBitmap.recycle();           // Image data is no more required
            mBitmap = null;
        }
        if (mBitmap2 != null)
        {
            mMapImageView2.setImageResource(android.R.color.transparent);
            mMapDrawable2 = null;
            mBitmap2.recycle();           // Image data is no more required
            mBitmap2 = null;
        }
        if (mBitmapDecoder != null)
        {
            mBitmapDecoder.recycle();
            mBitmapDecoder = null;
        }
        mDecodeRect.setEmpty();
        Runtime.getRuntime().gc();
        printMemory();            // Print memory information
    }

    private boolean mUpdateRequested = false;

    /**
     * The flag stays set until mRunnable runs, so many calls in one frame post a single runnable.
     */
    private void requestUpdate()
    {
        checkUiThread("LocationView.requestUpdate");
        if (mUpdateRequested) return;
        mUpdateRequested = true;
        mHandler.post(mRunnable);
    }

    /**
     * Set callback listener for LocationView.
     */
    public void setListener(Listener listener)
    {
        checkUiThread("LocationView.setListener");
        mListener = listener;
    }

    /**
     * Get the current width of the sublocation scheme.
     * 
     * @return Width of the sublocation.
     */
    public float getMapWidth()
    {
        checkUiThread("LocationView.getMapWidth");
        return mMapWidth;
    }

    /**
     * Get the current height of the sublocation scheme.
     * 
     * @return Height of the sublocation scheme.
     */
    public float getMapHeight()
    {
        checkUiThread("LocationView.getMapHeight");
        return mMapHeight;
    }

    /**
     * Redraw the dynamic graphics, for instance, battery
     * sign or navigation path. It will call onDraw() callback
     * function in listener (if any).
     */
    public void redraw()
    {
        checkUiThread("LocationView.redraw");
        requestUpdate();
    }

    final Runnable mRunnable = new Runnable()
    {
        public void run()
        {
            // Cleared first so requests made while this runs post a new update.
            mUpdateRequested = false;
            // Nothing is drawn before the view has a size.
            if (mViewWidth == 0 || mViewHeight == 0) return;

            if (mAdaptiveQualityMode && mBitmap2 != null)
            {
                // The decode area extends half the shorter view side beyond each edge.
                int paddingX = Math.min(mViewWidth, mViewHeight);
                int paddingY = Math.min(mViewWidth, mViewHeight);
                // Visible area in full-image pixels, clamped to the image. Example: view 1000x800,
                // ratio 1, sample 2, center (2000,1500) gives x from 3000 to 5000.
                int x0 = Math.max(Math.round((mCenterX - mViewWidth/2)  /mRatio*mSampleSize), 0);
                int y0 = Math.max(Math.round((mCenterY - mViewHeight/2) /mRatio*mSampleSize), 0);
                int x1 = Math.min(Math.round((mCenterX + mViewWidth/2)  /mRatio*mSampleSize), mImageWidth);
                int y1 = Math.min(Math.round((mCenterY + mViewHeight/2) /mRatio*mSampleSize), mImageHeight);
                // Padded area; in the same example x runs from 2200 to 5800.
                int X0 = Math.max(Math.round((mCenterX - mViewWidth/2  - paddingX/2) /mRatio*mSampleSize), 0);
                int Y0 = Math.max(Math.round((mCenterY - mViewHeight/2 - paddingY/2) /mRatio*mSampleSize), 0);
                int X1 = Math.min(Math.round((mCenterX + mViewWidth/2  + paddingX/2) /mRatio*mSampleSize), mImageWidth);
                int Y1 = Math.min(Math.round((mCenterY + mViewHeight/2 + paddingY/2) /mRatio*mSampleSize), mImageHeight);
                // A new decode starts when the visible area leaves the last decoded region, or the
                // padded area shrinks below 75% of its width or height after zooming in.
                if (x0 < mDecodeRect.left || x1 > mDecodeRect.right || y0 < mDecodeRect.top || y1 > mDecodeRect.bottom ||
                    X1 - X0 < mDecodeRect.width()*0.75f || Y1 - Y0 < mDecodeRect.height()*0.75f)
                {
                    mDecodeRect.set(X0, Y0, X1, Y1);
                    // The previous task is cancelled and the new one copies mDecodeRect in its
                    // constructor.
                    if (mDecoderTask != null) mDecoderTask.cancel(true);
                    mDecoderTask = new DecoderTask();
                    mDecoderTask.execute();
                }
            }
            if (mPicDrawable != null && mListener != null)
            {
                // The overlay picture is re-recorded from scratch on every update, in view pixels.
                Picture pic = mPicDrawable.getPicture();
                Canvas canvas = pic.beginRecording(mViewWidth, mViewHeight);
                mListener.onDraw(canvas);
                pic.endRecording();
                mPicImageView.invalidate();
            }
            if (mMapDrawable != null)
            {
                // Matrices are only applied here, so a change to mMatrix or mMatrix2 appears after
                // requestUpdate.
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
}
