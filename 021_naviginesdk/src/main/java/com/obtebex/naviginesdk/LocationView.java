/*
 * Displays a sub-location map as stacked image layers with pan and pinch zoom, and converts
 * between map coordinates and screen pixels. loadSubLocation starts a background task that decodes
 * the raster image into a memory-limited, sub-sampled bitmap, or falls back to the image's
 * Picture, then initMap fits the result to the view and sets up the transform matrices. scrollBy
 * and zoomBy update the shared center and ratio state and both matrices, then post mRunnable.
 * mRunnable applies the matrices, lets the listener draw into a transparent overlay picture and,
 * in adaptive quality mode, starts a DecoderTask that redecodes the visible region at finer
 * sampling into a second bitmap layer. Window visibility changes free the bitmaps and reload them.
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

/**
 * Three ImageViews are stacked. mMapImageView shows the sub-sampled base map, mMapImageView2 shows
 * the sharper region decode, and mPicImageView sits on top, shows the listener's drawing and
 * receives all touches.
 */
public class LocationView extends FrameLayout {
    public static final String TAG                  = "OBTEBEX_SDK.LocationView";
    public static final float  ZOOM_FACTOR_MIN      = 1.0f;
    public static final float  ZOOM_FACTOR_MAX      = 1000.0f;
    /**
     * Upper clamp of the size budget. loadBitmap compares it with pixel area times density
     * squared, and loadBitmap2 compares it with a byte count. It is public and non-final, so it
     * can be changed before a load.
     */
    public static       int BITMAP_SIZE_MAX       = 16777216;
    /**
     * Lower clamp of the same budget, applied after the upper one.
     */
    public static       int BITMAP_SIZE_MIN       = 262144;
    private ImageView        mMapImageView       = null;
    private ImageView        mMapImageView2      = null;
    private ImageView        mPicImageView       = null;
    private Drawable         mMapDrawable        = null;
    private Drawable         mMapDrawable2       = null;
    private PictureDrawable  mPicDrawable        = null;
    private Picture          mPicture            = null;
    private Bitmap           mBitmap             = null;
    private Bitmap           mBitmap2            = null;
    private Matrix           mMatrix             = new Matrix();   // Transform matrix for bitmap
    private Matrix           mMatrix2            = new Matrix();   // Transform matrix for bitmap2
    /**
     * Created with no Looper argument, so posted runnables run on the thread that built the view.
     */
    private Handler          mHandler            = new Handler();  // Redraw handler
    private int              mMemoryUsage        = 50;             // Permitted memory usage in percents (minimum = 5%, maximum = 95%)
    private float            mDisplayDensity     = 1.0f;           // Ratio of logical density to 160 dpi display
    private boolean           mAdaptiveQualityMode = true;         // Whether adaptive quality mode is enabled
    private int              mViewWidth          = 0;              // Width of view
    private int              mViewHeight         = 0;              // Height of view
    private int              mImageWidth         = 0;              // Width of original not-subsampled bitmap
    private int              mImageHeight        = 0;              // Height of original not-subsampled bitmap
    private int              mSampleSize         = 1;              // Image sub-sample size based on max available memory usage
    private int mLocation = 0;        // Current location ID
    private int mSubLocation = 0;     // Current sublocation ID
    /**
     * Map units, not pixels; map y grows upward, so every conversion flips it against the bitmap's
     * downward y.
     */
    private float mMapWidth   = 0;    // Real width of image
    private float mMapHeight  = 0;    // Real height of image
    private float            mCenterX            = 0;            // Current X-coord of map center in rescaled and sub-sampled bitmap
    private float            mCenterY            = 0;            // Current Y-coord of map center in rescaled and sub-sampled bitmap
    /**
     * Screen pixels per sub-sampled bitmap pixel. For example, 0.1 shows a 1000-pixel-wide
     * sub-sampled bitmap 100 pixels wide.
     */
    private float            mRatio              = 1.0f;         // Current scale ratio of sub-sampled bitmap
    /**
     * Screen pixels per map unit; zoomBy keeps it equal to (mImageWidth / mSampleSize) * mRatio /
     * mMapWidth.
     */
    private float            mZoomFactor         = ZOOM_FACTOR_MIN; // Current zoom factor
    private float            mZoomFactorMin      = ZOOM_FACTOR_MIN; // Minimum permitted zoom factor
    private float            mZoomFactorMax      = ZOOM_FACTOR_MAX; // Maximum permitted zoom factor
    /**
     * Refreshed by every scrollBy from the new center; initMap scrolls back to it when it is
     * valid.
     */
    private LocationPoint mTargetPoint    = new LocationPoint();        // Point at the map center
    private SubLocation mSubLoc           = null;
    private static final int TOUCH_MODE_SCROLL = 1;
    private static final int TOUCH_MODE_ZOOM = 2;
    private static final int TOUCH_MODE_ROTATE = 3;
    private static final int TOUCH_SENSITIVITY = 20;
    /**
     * 0 means no gesture is armed. The first ACTION_MOVE only records points and arms a mode, so
     * motion is applied from the second move on.
     */
    private int mTouchMode = 0;
    /**
     * Pointer positions from the previous ACTION_MOVE; scroll deltas and pinch distances are
     * measured against them.
     */
    private PointF[] mTouchPoints = {
            new PointF(0, 0),
            new PointF(0, 0),
            new PointF(0, 0)};
    private GestureDetector mGestureDetector;

    /**
     * Callbacks with no-op defaults, so a subclass overrides only the events it needs. onDraw gets
     * a canvas recording the view-sized overlay picture each time mRunnable runs.
     */
    public static class Listener {
        public void onLoadFinished()              { }
        public void onLoadFailed()                { }
        public void onClick(float x, float y)     { }
        public void onLongClick(float x, float y) { }
        public void onDoubleClick(float x, float y){}
        public void onScroll(float x, float y, boolean byTouchEvent) { }
        public void onZoom(float zoom, boolean byTouchEvent) { }
        public void onDraw(Canvas canvas)         { }
    }

    Listener mListener = null;

    /**
     * Decodes a region of the original image in the background at finer sampling than the base
     * bitmap, and copies it into mBitmap2 for the detail layer. mRunnable cancels the running task
     * before starting a new one, so normally only the latest region is shown.
     */
    class DecoderTask extends AsyncTask<Void, Void, Bitmap> {
        private Rect decodeRect  = new Rect();
        private int  sampleSize  = 1;

        public DecoderTask(Rect rect) {
            if (mBitmap2 == null)
                return;
            decodeRect.set(rect);
            // Picks the smallest integer sample size whose decoded region fits mBitmap2. A
            // 3000x2000 region into a 1000x500 bitmap fails at 3 (2000/3 = 666 > 500) and stops at
            // 4 (750x500).
            while (decodeRect.width()/sampleSize  > mBitmap2.getWidth() ||
                    decodeRect.height()/sampleSize > mBitmap2.getHeight()) {
                ++sampleSize;
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (mBitmapDecoder == null || mBitmap2 == null)
                return null;
            // A sample size at or above the base bitmap's adds no detail over mMapImageView, so
            // the decode is skipped.
            if (sampleSize >= mSampleSize)
                return null;

            try {
                // The pause acts as a debounce. During fast panning or zooming each new mRunnable
                // pass cancels this task, and cancel(true) interrupts the sleep into the catch
                // before the costly decode starts.
                final int sleepInterval = 250;
                Thread.sleep(sleepInterval);
            } catch (Throwable e) {
                return null;
            }
            if (isCancelled())
                return null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig      = mBitmap2.getConfig();
                options.inPreferQualityOverSpeed = true;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                options.inMutable = false;

                Bitmap bitmap = mBitmapDecoder.decodeRegion(decodeRect, options);
                // The result is dropped if the task was cancelled during the decode, because a
                // newer region has been requested.
                return isCancelled() ? null : bitmap;
            } catch (Throwable e) {
                return null;
            }
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || mBitmap2 == null)
                return;

            try {
                // r maps decoded pixels to screen pixels. One decoded pixel spans sampleSize
                // original pixels, which is sampleSize / mSampleSize base pixels, each mRatio
                // screen pixels wide. For example, mRatio 0.5, sampleSize 1 and mSampleSize 4 give
                // r = 0.125.
                float r = (mRatio * sampleSize) / mSampleSize;
                // dx and dy are the offset of the region's center from the view center's position,
                // both in scaled base-bitmap coordinates (original pixels / mSampleSize * mRatio).
                float dx = mRatio * decodeRect.centerX()/mSampleSize - mCenterX;
                float dy = mRatio * decodeRect.centerY()/mSampleSize - mCenterY;

                // Scales the decoded pixels, centers the decoded area on the view, then shifts it
                // by the offset, so it covers the same spot as the base map. Later scrollBy and
                // zoomBy calls keep appending to this matrix.
                mMatrix2.reset();
                mMatrix2.postScale(r, r);
                mMatrix2.postTranslate(mViewWidth/2 - r*decodeRect.width()/sampleSize/2.0f,
                        mViewHeight/2 - r*decodeRect.height()/sampleSize/2.0f);
                mMatrix2.postTranslate(dx, dy);

                // The decoded region is drawn at the top-left of the cleared mBitmap2, which the
                // constructor sized it to fit, so the rest stays transparent and the base map
                // shows through. The decoded bitmap is recycled once copied.
                mBitmap2.eraseColor(0);
                Canvas canvas = new Canvas(mBitmap2);
                canvas.drawBitmap(bitmap, 0, 0, null);
                if (!bitmap.isRecycled())
                    bitmap.recycle();

                printMemory();
                // Posting mRunnable applies the new mMatrix2 to mMapImageView2.
                mHandler.post(mRunnable);
            } catch (Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Region decoder over the raw image bytes, created in loadBitmap and released by clearBitmaps;
     * DecoderTask reads it on a background thread.
     */
    private BitmapRegionDecoder  mBitmapDecoder = null;
    private DecoderTask          mDecoderTask   = null;
    /**
     * Area of the original image, in unsampled pixels, last sent to DecoderTask. Because it starts
     * empty, it fails the containment test in mRunnable on the first pass with a visible image.
     */
    private Rect                 mDecodeRect    = new Rect(0,0,0,0);


    /**
     * Adds the layers in stacking order, base map first and the touch and picture layer last, then
     * wires gestures in init.
     */
    public LocationView(Context context) {
        super(context);
        mMapImageView  = new ImageView(context);
        mMapImageView2 = new ImageView(context);
        mPicImageView  = new ImageView(context);
        addView(mMapImageView);
        addView(mMapImageView2);
        addView(mPicImageView);
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMapImageView  = new ImageView(context, attrs);
        mMapImageView2 = new ImageView(context, attrs);
        mPicImageView  = new ImageView(context, attrs);


        // All three children share layout params generated from the same attributes.
        ViewGroup.LayoutParams params = generateLayoutParams(attrs);
        addView(mMapImageView, params);
        addView(mMapImageView2, params);
        addView(mPicImageView, params);
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mMapImageView  = new ImageView(context, attrs, defStyleAttr);
        mMapImageView2 = new ImageView(context, attrs, defStyleAttr);
        mPicImageView  = new ImageView(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams params = generateLayoutParams(attrs);

        addView(mMapImageView, params);
        addView(mMapImageView2, params);
        addView(mPicImageView, params);
        init(context);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(color);
        mMapImageView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Stores the display density, which sizes bitmaps in loadBitmap and loadBitmap2. Touches on
     * the top layer go both to doTouch, for scroll and pinch, and to a GestureDetector, for taps,
     * double taps and long presses.
     */
    private void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDisplayDensity = metrics.density;
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent event) {
                return true;
            }

            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (mListener != null) mListener.onClick(event.getX(), event.getY());
                return true;
            }

            public boolean onDoubleTap(MotionEvent event) {
                if (mListener != null) mListener.onDoubleClick(event.getX(), event.getY());
                return true;
            }

            public void onLongPress(MotionEvent event) {
                if (mListener != null) mListener.onLongClick(event.getX(), event.getY());
            }
        };

        mGestureDetector = new GestureDetector(context, listener);
        // A transparent background lets the map layers beneath show through the overlay.
        mPicImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        mPicImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mPicImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LocationView.this.doTouch(event);
                mGestureDetector.onTouchEvent(event);
                // Returning true consumes every event on the top layer, so the map layers beneath
                // receive no touches.
                return true;
            }
        });

        mMapImageView.setEnabled(false);
        mMapImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mMapImageView2.setEnabled(false);
        mMapImageView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The cast holds because FrameLayout children carry FrameLayout.LayoutParams, a
        // MarginLayoutParams subclass. Zero margins make each layer's matrix start at the view's
        // origin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mMapImageView.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        mMapImageView.setLayoutParams(params);

        params = (ViewGroup.MarginLayoutParams)mMapImageView2.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        mMapImageView2.setLayoutParams(params);

        // setImageMatrix only takes effect with the MATRIX scale type; mMapImageView gets it when
        // its drawable is set.
        mMapImageView2.setScaleType(ImageView.ScaleType.MATRIX);
    }


    /**
     * Runs from onSizeChanged and from the loader task. It returns early until view size, image
     * size and map size are all known, so whichever arrives last performs the setup.
     */
    private void initMap() {
        if(mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0
                || mMapWidth <= 1 || mMapHeight <= 1)
            return;

        Logger.d(TAG, 2, "Map   size: " + mMapWidth + " x " + mMapHeight);
        Logger.d(TAG, 2, "View  size: " + mViewWidth + " x " + mViewHeight);
        Logger.d(TAG, 2, "Image size: " + mImageWidth + " x " + mImageHeight + ", " + mSampleSize);
        if (mBitmap != null)
            Logger.d(TAG, 2, "Bitmap size: " + mBitmap.getWidth() + " x "
                    + mBitmap.getHeight() + ", sample size: " + mSampleSize);

        // mRatio at minimum zoom makes the scaled bitmap mZoomFactorMin * mMapWidth pixels wide.
        // Map width 100, image width 2000, sample size 2 and minimum zoom 1 give 100 / 1000 = 0.1,
        // and the center starts at the scaled middle, x = 50.
        mRatio = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
        mCenterX = mImageWidth / mSampleSize * mRatio / 2.0f;
        mCenterY = mImageHeight / mSampleSize * mRatio / 2.0f;

        // The empty view-sized picture is the canvas that mRunnable re-records through
        // Listener.onDraw. A non-null mPicDrawable also marks the map ready for doTouch, scrollBy
        // and zoomBy, so it must be set before the zoomBy and scrollBy calls below.
        Picture pic = new Picture();
        pic.beginRecording(mViewWidth, mViewHeight);
        pic.endRecording();

        mPicDrawable = new PictureDrawable(pic);
        // View changes are posted because initMap may run on the loader's background thread.
        post(new Runnable() {
            @Override
            public void run() {
                mPicImageView.setImageDrawable(mPicDrawable);
                mPicImageView.bringToFront();
            }
        });

        // loadBitmap2 returns false only when there is no raster bitmap, and then the vector
        // Picture is shown instead.
        if (!loadBitmap2() && mPicture != null) {
            mMapDrawable = new PictureDrawable(mPicture);
            post(new Runnable() {
                @Override
                public void run() {
                    mMapImageView.setImageDrawable(mMapDrawable);
                    mMapImageView.setScaleType(ImageView.ScaleType.MATRIX);
                }
            });
        }

        // Moves the sub-sampled bitmap's center onto the view center, then scales about that point
        // by mRatio. A 400x300 view and a 1000x800 bitmap translate by (-300, -250); these terms
        // use integer division.
        mMatrix.reset();
        mMatrix.postTranslate(mViewWidth /2 - mImageWidth/mSampleSize/2, mViewHeight/2 - mImageHeight/mSampleSize/2);
        mMatrix.postScale(mRatio, mRatio, mViewWidth/2, mViewHeight/2);      // Scale up
        // Reapplies the stored zoom on top of the minimum-zoom ratio; zoomBy clamps it to the
        // configured range.
        zoomBy(mZoomFactor / mZoomFactorMin);
        // The offsets move the view center from the bitmap middle to mTargetPoint, and with no
        // valid target the map stays centered. The y term uses mMapHeight - y because map y runs
        // upward.
        float dx = (mTargetPoint.isValid()) ? mCenterX - (mImageWidth / mSampleSize * mRatio / mMapWidth) * mTargetPoint.x : 0;
        float dy = (mTargetPoint.isValid()) ? mCenterY - (mImageHeight / mSampleSize * mRatio / mMapHeight) * (mMapHeight - mTargetPoint.y) : 0;
        scrollBy(dx, dy);
        // Layers hidden by loadSubLocation are shown only after the transforms are set.
        mHandler.post(new Runnable() {
            @Override public void run() {
                mMapImageView2.setVisibility(VISIBLE);
                mMapImageView.setVisibility(VISIBLE);
                mPicImageView.setVisibility(VISIBLE);
            }
        });
        mHandler.post(mRunnable);
    }


    /**
     * Every resize refits the map, restoring zoom from mZoomFactor and center from mTargetPoint.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewWidth  = w;
        mViewHeight = h;
        if (mImageWidth > 0 && mImageHeight > 0)
            initMap();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.post(mRunnable);
    }


    /**
     * Cancelling the loader here makes it report onLoadFailed through onCancelled; cancel(true)
     * also interrupts a DecoderTask that is still sleeping.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mSubLocationLoaderTask != null) {
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
        }

        if (mDecoderTask != null) {
            mDecoderTask.cancel(true);
            mDecoderTask = null;
        }
    }


    /**
     * Frees all bitmaps while the window is hidden and rebuilds them when it shows again; mSubLoc
     * and the geometry fields are kept.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case View.VISIBLE: {
                // needInitialization false reuses the stored image size and mSampleSize, so the
                // reloaded bitmap matches the existing matrices and center.
                if (mSubLoc != null && mBitmap == null)  loadBitmap(false);
                if (mSubLoc != null && mBitmap2 == null) loadBitmap2();
                mHandler.post(mRunnable);
                break;
            }

            case View.INVISIBLE:
            case View.GONE: {
                if (mDecoderTask != null) {
                    mDecoderTask.cancel(true);
                    mDecoderTask = null;
                }
                clearBitmaps();
                Runtime.getRuntime().gc();
                break;
            }
        }
    }


    /**
     * Turns one-finger moves into scrollBy and two-finger moves into zoomBy, each measured against
     * the previous move in mTouchPoints.
     */
    private void doTouch(MotionEvent event) {
        if(mPicDrawable == null) {
            return;
        }
        long milis = System.currentTimeMillis();
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int size = event.getPointerCount();
        PointF[] cur = new PointF[size];
        for (int i = 0; i < size; ++i) {
            cur[i] = new PointF(event.getX(i), event.getY(i));
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchPoints[0].set(cur[0]);
                mTouchMode = 0;
                break;
            // Lifting any finger resets the mode. The next move then only re-arms it, instead of
            // measuring against points stored for a different pointer count, which would make the
            // map jump.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (size == 1) {
                    if(mTouchMode == TOUCH_MODE_SCROLL) {
                        float deltaX = cur[0].x - mTouchPoints[0].x;
                        float deltaY = cur[0].y - mTouchPoints[0].y;

                        scrollBy(deltaX, deltaY, true);
                    }
                    mTouchMode = TOUCH_MODE_SCROLL;
                    mTouchPoints[0].set(cur[0]);
                }
                else if (size == 2) {
                    if(mTouchMode == TOUCH_MODE_ZOOM) {
                        float oldDist = PointF.length(mTouchPoints[0].x - mTouchPoints[1].x,
                                mTouchPoints[0].y - mTouchPoints[1].y);
                        float newDist = PointF.length(cur[0].x - cur[1].x,
                                cur[0].y - cur[1].y);
                        // Distances are floored at one pixel so fingers at the same spot cannot
                        // cause a division by zero. Fingers moving from 100 to 150 pixels apart
                        // zoom by 1.5.
                        oldDist = Math.max(oldDist, 1.0f);
                        newDist = Math.max(newDist, 1.0f);

                        float ratio = newDist / oldDist;
                        zoomBy(ratio, true);
                    }
                    mTouchMode = TOUCH_MODE_ZOOM;
                    mTouchPoints[0].set(cur[0]);
                    mTouchPoints[1].set(cur[1]);
                }
                break;
            default:
                mTouchMode = 0;
                break;
        }
    }


    /**
     * Logs ratio, center and scaled bitmap size for debugging.
     */
    private void printState() {
        Logger.d(TAG, 2, String.format(Locale.ENGLISH,
                "Ratio=%.2f; Center=(%.2f, %.2f); Size=%.2fx%.2f",
                mRatio, mCenterX, mCenterY,
                (mImageWidth / mSampleSize) * mRatio,
                (mImageHeight / mSampleSize) * mRatio));
    }


    private void printMemory() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB   = (runtime.totalMemory() - runtime.freeMemory()) / (1048576L);
        long maxHeapSizeInMB = runtime.maxMemory() / (1048576L);
        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

        Logger.d(TAG, 2, String.format(Locale.ENGLISH,
                "Memory: total=%d MB, used=%d MB, free=%d MB",
                maxHeapSizeInMB, usedMemInMB, availHeapSizeInMB));
    }


    /**
     * Heap headroom: the maximum heap minus the bytes in use. Unlike Runtime.freeMemory() alone,
     * this counts heap the runtime has not yet claimed.
     */
    private long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxHeapSize = runtime.maxMemory();
        return maxHeapSize - usedMemory;
    }


    public void scrollBy(float deltaX, float deltaY) {
        this.scrollBy(deltaX, deltaY, false);
    }

    /**
     * Pans by screen pixels; positive deltas move the map right and down. The clamp keeps the view
     * center inside the scaled bitmap, between 0 and its width, so with mCenterX 50 and scaled
     * width 100, deltaX is limited to [-50, 50].
     */
    private void scrollBy(float deltaX, float deltaY, boolean byTouchEvent) {
        if(mPicDrawable == null) {
            return;
        }
        float minDeltaX = 0, maxDeltaX = 0;
        float minDeltaY = 0, maxDeltaY = 0;

        minDeltaX = mCenterX - (mImageWidth / mSampleSize * mRatio);
        maxDeltaX = mCenterX;
        minDeltaY = mCenterY - (mImageHeight / mSampleSize * mRatio);
        maxDeltaY = mCenterY;

        deltaX = Math.max(Math.min(deltaX, maxDeltaX), minDeltaX);
        deltaY = Math.max(Math.min(deltaY, maxDeltaY), minDeltaY);

        mCenterX -= deltaX;
        mCenterY -= deltaY;

        mTargetPoint.location = mLocation;
        mTargetPoint.subLocation = mSubLocation;
        // x = mMapWidth * mCenterX / scaled width, and y is flipped, so the top edge of the bitmap
        // maps to y = mMapHeight.
        mTargetPoint.x =  mMapWidth  * mCenterX / mRatio / (mImageWidth / mSampleSize);
        mTargetPoint.y = -mMapHeight * mCenterY / mRatio / (mImageHeight / mSampleSize) + mMapHeight;

        // Both matrices get the same shift so the detail layer stays aligned with the base map.
        mMatrix.postTranslate(deltaX, deltaY);
        mMatrix2.postTranslate(deltaX, deltaY);
        mHandler.post(mRunnable);

        if (mListener != null)
            mListener.onScroll(mTargetPoint.x, mTargetPoint.y, byTouchEvent);
    }

    public void zoomBy(float ratio) {
        this.zoomBy(ratio, false);
    }

    /**
     * Multiplies the scale by ratio about the view center. ratio is first clamped so that mRatio
     * stays between the ratios for mZoomFactorMin and mZoomFactorMax: with mRatio 0.1 at the
     * minimum and a maximum of 100, ratio is limited to [1, 1000].
     */
    private void zoomBy(float ratio, boolean byTouchEvent)  {
        if(mPicDrawable == null) {
            return;
        }
        
        float maxRatio = mZoomFactorMax * mMapWidth / (mImageWidth / mSampleSize);
        float minRatio = mZoomFactorMin * mMapWidth / (mImageWidth / mSampleSize);
        ratio = Math.max(Math.min(ratio, maxRatio / mRatio), minRatio / mRatio);

        // Scaling the center by the same factor keeps the map point under the view center fixed,
        // matching the postScale about the view center below.
        mRatio *= ratio;
        mCenterX  *= ratio;
        mCenterY *= ratio;

        mZoomFactor = mImageWidth / mSampleSize * mRatio / mMapWidth;
        mMatrix.postScale(ratio, ratio, mViewWidth/2, mViewHeight/2);
        mMatrix2.postScale(ratio, ratio, mViewWidth/2, mViewHeight/2);
        mHandler.post(mRunnable);

        if (mListener != null)
            mListener.onZoom(mZoomFactor, byTouchEvent);
    }


    public PointF getScreenCoordinates(LocationPoint P) {
        return this.getScreenCoordinates(P.x, P.y);
    }

    /**
     * Converts map coordinates to view pixels: map x becomes scaled bitmap x, flipped map y
     * becomes scaled bitmap y, and both become relative to the center. x 50 on a 100-wide map
     * shown 200 pixels wide gives 100, and with mCenterX 100 in a 400-wide view the result is 200.
     */
    public PointF getScreenCoordinates(float x, float y) {
        float dx = x * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
        float dy = (mMapHeight - y) / mMapHeight * (mImageHeight / mSampleSize) * mRatio;
        return new PointF(dx - mCenterX + mViewWidth/2, dy - mCenterY + mViewHeight/2);
    }

    /**
     * Map distance to screen pixels at the current zoom. The X and Y versions differ only when the
     * image and map aspect ratios differ.
     */
    public float getScreenLengthX(float d) {
        return d * (mImageWidth / mSampleSize) * mRatio / mMapWidth;
    }

    public float getScreenLengthY(float d) {
        return d * (mImageHeight / mSampleSize) * mRatio / mMapHeight;
    }

    /**
     * Inverse of getScreenCoordinates: view pixels go back to map units, with y flipped so larger
     * map y is higher on screen.
     */
    public PointF getAbsCoordinates(float x, float y) {
        x += mCenterX - mViewWidth/2;
        y += mCenterY - mViewHeight/2;
        return new PointF(mMapWidth * x / mRatio / (mImageWidth / mSampleSize),
                mMapHeight * (1 - y / mRatio / (mImageHeight / mSampleSize)));
    }

    /**
     * Screen pixels to map units, the inverse of getScreenLengthX.
     */
    public float getAbsLengthX(float d) {
        return d * mMapWidth / (mImageWidth / mSampleSize) / mRatio;
    }

    public float getAbsLengthY(float d) {
        return d * mMapHeight / (mImageHeight / mSampleSize) / mRatio;
    }

    public float getZoomFactor() {
        return mZoomFactor;
    }

    /**
     * Ignored until a sub-location has set location IDs. Here the value is clamped only to the
     * global limits, and zoomBy then clamps it to the configured range. Before sizes are known it
     * is only stored, and initMap applies it.
     */
    public void setZoomFactor(float zoomFactor) {
        if(mLocation == 0 || mSubLocation == 0)
            return;
        mZoomFactor = Math.min(Math.max(zoomFactor, ZOOM_FACTOR_MIN), ZOOM_FACTOR_MAX);
        if(mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0
                || mMapWidth <= 1 || mMapHeight <= 1)
            return;
        // The current zoom is read from the scale itself, and the step is the ratio to the target:
        // current 2 and target 3 give 1.5.
        float nowZoomFactor = mImageWidth / mSampleSize * mRatio / mMapWidth;
        float zoomBy = mZoomFactor / nowZoomFactor;
        this.zoomBy(zoomBy);
    }


    /**
     * The maximum is raised to the minimum when needed, so the range is never inverted.
     * zoomBy(1.0f) then re-clamps the current scale into the new range.
     */
    public void setZoomRange(float zoomFactorMin, float zoomFactorMax) {
        mZoomFactorMin = Math.max(zoomFactorMin, ZOOM_FACTOR_MIN);
        mZoomFactorMax = Math.min(zoomFactorMax, ZOOM_FACTOR_MAX);
        mZoomFactorMax = Math.max(mZoomFactorMax, mZoomFactorMin);
        if(mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0
                || mMapWidth <= 1 || mMapHeight <= 1)
            return;
        zoomBy(1.0f);
    }

    public LocationPoint getTargetPoint() {
        return new LocationPoint(mTargetPoint);
    }

    /**
     * Accepts only points on the loaded location and sub-location. The point is stored even before
     * sizes are known, so initMap can center on it.
     */
    public void setTargetPoint(LocationPoint target) {
        if(mLocation == 0 || mSubLocation == 0)
            return;
        if (mLocation != target.location || mSubLocation != target.subLocation)
            return;
        mTargetPoint.location    = target.location;
        mTargetPoint.subLocation = target.subLocation;
        mTargetPoint.x = target.x;
        mTargetPoint.y = target.y;

        if(mViewWidth <= 0 || mViewHeight <= 0 || mImageWidth <= 0 || mImageHeight <= 0
            || mMapWidth <= 1 || mMapHeight <= 1)
            return;
        // The offset is the center minus the point's scaled bitmap position, so scrollBy brings
        // the point to the view center, clamped to the bitmap.
        float dx = mCenterX - (mImageWidth / mSampleSize * mRatio / mMapWidth) * mTargetPoint.x;
        float dy = mCenterY - (mImageHeight / mSampleSize * mRatio / mMapHeight) * (mMapHeight - mTargetPoint.y);
        scrollBy(dx, dy);
    }

    /**
     * The percentage of free heap that loadBitmap may budget for the base bitmap. It only affects
     * the next load that initializes the sample size.
     */
    public void setMemoryUsage(int coef) {
        mMemoryUsage = Math.min(Math.max(coef, 5), 95);
    }

    /**
     * Read when bitmaps load and on each redraw; when it is on, loadBitmap divides the base budget
     * by five and loadBitmap2 allocates the detail bitmap.
     */
    public void setAdaptiveQualityMode(boolean mode) {
        mAdaptiveQualityMode = mode;
    }

    /**
     * Loads mSubLoc in the background. It resets the geometry, tries a raster decode through
     * loadBitmap(true) and, if that fails, uses the image's Picture, then initMap fits the result.
     * Success or failure reaches the listener on the UI thread.
     */
    private class SubLocationLoaderTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once into a local, so the rest of the run works on one SubLocation even if
            // mSubLoc is replaced meanwhile.
            final SubLocation subLoc = mSubLoc;
            if (subLoc == null)
                return null;
            // Resetting various internal data
            mLocation      = subLoc.location;
            mSubLocation   = subLoc.id;
            mMapWidth      = subLoc.width;
            mMapHeight     = subLoc.height;
            mImageWidth    = 0;
            mImageHeight   = 0;
            mSampleSize    = 1;
            mCenterX       = 0;
            mCenterY       = 0;
            mRatio         = 1.0f;
            mZoomFactor    = mZoomFactorMin;
            mMatrix        = new Matrix();
            mTargetPoint   = new LocationPoint();
            mBitmapDecoder = null;
            mMapDrawable   = null;
            mMapDrawable2  = null;
            mPicDrawable   = null;
            mPicture       = null;
            
            post(new Runnable() {
                @Override
                public void run() {
                    mMapImageView.setImageResource(android.R.color.transparent);
                    mMapImageView2.setImageResource(android.R.color.transparent);
                    mPicImageView.setImageResource(android.R.color.transparent);
                }
            });
            // Requests garbage collection after dropping the previous image's references, before
            // the new decode allocates.
            Runtime.getRuntime().gc();
            printMemory();
            if (isCancelled())
                return null;
            
            // loadBitmap(true) returns false for SVG images, missing data or decode errors, which
            // leads to the picture fallback.
            if (loadBitmap(true)) {
                if(isCancelled())
                    return null;
                initMap();
                return true;
            }

            if (isCancelled())
                return null;

            mPicture = subLoc.getImage().getPicture();
            if (mPicture != null) {
                mImageWidth  = mPicture.getWidth();
                mImageHeight = mPicture.getHeight();
                // A picture is drawn at its own size, so no sub-sampling applies.
                mSampleSize  = 1;
                Logger.d(TAG, 2, "PICTURE " + mImageWidth + "x" + mImageHeight);
                initMap();
                return true;
            }

            return false;
        }
        
        /**
         * Runs instead of onPostExecute after cancel(), so a cancelled load is reported as a
         * failure.
         */
        protected void onCancelled(Boolean result) {
            if (mListener != null)
                mListener.onLoadFailed();
            mSubLocationLoaderTask = null;
        }
        
        protected void onPostExecute(Boolean result) {
            if (mListener != null) {
                if (result)  mListener.onLoadFinished();
                else         mListener.onLoadFailed();
            }
            mSubLocationLoaderTask = null;
        }
    };

    private SubLocationLoaderTask mSubLocationLoaderTask = null;


    /**
     * Detaches each drawable from its view before recycling its bitmap, so no view keeps a
     * recycled bitmap. Each step is skipped when its object is null or already recycled, so a
     * second call does nothing more.
     */
    private void clearBitmaps() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mMapImageView.setImageResource(android.R.color.transparent);
            mMapDrawable = null;
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mBitmap2 != null && !mBitmap2.isRecycled()) {
            mMapImageView2.setImageResource(android.R.color.transparent);
            mMapDrawable2 = null;
            mBitmap2.recycle();
            mBitmap2 = null;
        }
        if (mBitmapDecoder != null && !mBitmapDecoder.isRecycled()) {
            mBitmapDecoder.recycle();
            mBitmapDecoder = null;
        }
    }


    /**
     * Decodes the raster image into mBitmap and creates the region decoder for DecoderTask. With
     * needInitialization it reads the image size and picks mSampleSize; otherwise it reuses them.
     * Returns false for SVG, missing data or any decode failure.
     */
    private boolean loadBitmap(boolean needInitialization) {
        SubLocation subLoc = mSubLoc;
        if (subLoc == null)
            return false;
        SubLocationImage image = subLoc.getImage();
        if (image.getType() == SubLocationImage.ImageType.SVG)
            return false;
        
        byte[] imageData = image.getData();
        if (imageData == null)
            return false;
        
        try {
            mBitmapDecoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.valueOf("RGB_565");

            if (needInitialization) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                mImageWidth  = options.outWidth;
                mImageHeight = options.outHeight;
                mSampleSize  = 1;

                Logger.d(TAG, 2, "IMAGE: " + mImageWidth + "x" + mImageHeight);

                // The budget is free heap times mMemoryUsage percent, divided by five in adaptive
                // mode, then clamped to [BITMAP_SIZE_MIN, BITMAP_SIZE_MAX].
                long maxSize = getFreeMemory() * mMemoryUsage / 100;
                if (mAdaptiveQualityMode)
                    maxSize /= 5;
                maxSize = Math.max(Math.min(maxSize, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
                
                int bmWidth  = mImageWidth;
                int bmHeight = mImageHeight;
                // Raises the sample size until pixel area times density squared fits the budget. A
                // 4000x3000 image at density 2 against 16777216 gives 48000000 at size 1 and
                // 12000000 at size 2, so mSampleSize becomes 2.
                while (bmWidth * bmHeight * mDisplayDensity * mDisplayDensity > maxSize)
                {
                    ++mSampleSize;
                    bmWidth  = mImageWidth / mSampleSize;
                    bmHeight = mImageHeight / mSampleSize;
                }
            }
            
            options.inPreferQualityOverSpeed = true;
            options.inJustDecodeBounds = false;
            options.inSampleSize = mSampleSize;
            options.inMutable = false;
            
            mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            mMapDrawable = new BitmapDrawable(this.getContext().getResources(), mBitmap);
            post(new Runnable() {
                @Override public void run() {
                    mMapImageView.setImageDrawable(mMapDrawable);
                    mMapImageView.setScaleType(ImageView.ScaleType.MATRIX);
                }
            });
            
            Logger.d(TAG, 2, "BITMAP " + (mImageWidth / mSampleSize) + "x" + (mImageHeight / mSampleSize)
                    + ", sampleSize=" + mSampleSize + ", bytes=" + (mBitmap.getByteCount() / 1024) + " KB");

            return true;
        } catch(Throwable e) {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            Logger.d(TAG, 1, "Invalid or corrupted image file!");
            return false;
        }
    }


    /**
     * In adaptive mode, allocates the ARGB_8888 bitmap that DecoderTask fills. Its budget is twice
     * the base bitmap's byte count, clamped, and its shape follows the view divided by density:
     * 1000000 bytes gives 2000000, a 1000x500 view gives x = 2, and density 2 gives 1000x500
     * pixels.
     */
    private boolean loadBitmap2() {
        if (mBitmap == null)
            return false;
        printMemory();
        if (mAdaptiveQualityMode) {
            int bmWidth, bmHeight;
            
            long maxSize = Math.max(Math.min(mBitmap.getByteCount() * 2, BITMAP_SIZE_MAX), BITMAP_SIZE_MIN);
            float x = (float)Math.sqrt((float)maxSize / (float)mViewWidth / (float)mViewHeight);
            bmWidth  = Math.round(x * mViewWidth / mDisplayDensity);
            bmHeight = Math.round(x * mViewHeight / mDisplayDensity);
            
            try {
                mBitmap2 = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
                Logger.d(TAG, 2, "Creating bitmap2: " + bmWidth + "x" + bmHeight
                        + ", bytes=" + (mBitmap2.getByteCount() / 1024) + " KB");
                mMapDrawable2 = new BitmapDrawable(this.getContext().getResources(), mBitmap2);
                post(new Runnable() {
                    @Override public void run() {
                        mMapImageView2.setImageDrawable(mMapDrawable2);
                    }
                });
            } catch(Throwable e) {
                Logger.d(TAG, 1, Log.getStackTraceString(e));
                Logger.d(TAG, 2, "Failed to create bitmap2: " + bmWidth + "x" + bmHeight);
                // If allocation fails, the detail layer is hidden and only the base bitmap shows.
                // true is still returned because the base bitmap exists.
                post(new Runnable() {
                    @Override public void run() {
                        mMapImageView2.setVisibility(INVISIBLE);
                    }
                });
                mBitmap2 = null;
            }
            printMemory();
        }
        return true;
    }

    
    /**
     * Loads a copy of subLoc. It refuses while a load is running or when the width or height is
     * below 1. The layers stay hidden until initMap shows them, and the result arrives through
     * Listener.onLoadFinished or onLoadFailed.
     */
    public boolean loadSubLocation(SubLocation subLoc) {
        if (mSubLocationLoaderTask != null)
            return false;
        if(subLoc == null)
            return false;
        if (subLoc.width  < 1 || subLoc.height < 1)
            return false;

        mSubLoc = new SubLocation(subLoc);
        Logger.d(TAG, 2, "Load sublocation: " + subLoc.name);
        clearBitmaps();
        mMapImageView2.setVisibility(INVISIBLE);
        mMapImageView.setVisibility(INVISIBLE);
        mPicImageView.setVisibility(INVISIBLE);
        mSubLocationLoaderTask = new SubLocationLoaderTask();
        mSubLocationLoaderTask.execute();
        return true;
    }


    /**
     * Stops any load and resets the geometry to the empty state. Zero location IDs make
     * setZoomFactor and setTargetPoint ignore calls until the next load.
     */
    public void cancelSubLocation() {
        if (mSubLocationLoaderTask != null) {
            mSubLocationLoaderTask.cancel(true);
            mSubLocationLoaderTask = null;
        }
        mSubLoc = null;
        clearBitmaps();
        Logger.d(TAG, 2, "Cancelling sublocation");
        
        // Resetting various internal data
        mLocation      = 0;
        mSubLocation   = 0;
        mMapWidth      = 0;
        mMapHeight     = 0;
        mImageWidth    = 0;
        mImageHeight   = 0;
        mSampleSize    = 1;
        mCenterX       = 0;
        mCenterY       = 0;
        mRatio         = 1.0f;
        mZoomFactor    = mZoomFactorMin;
        mMatrix        = new Matrix();
        mTargetPoint   = new LocationPoint();
        mBitmapDecoder = null;
        mMapDrawable   = null;
        mMapDrawable2  = null;
        mPicDrawable   = null;
        mPicture       = null;
        
        mMapImageView.setImageResource(android.R.color.transparent);
        mMapImageView2.setImageResource(android.R.color.transparent);
        
        Runtime.getRuntime().gc();
        printMemory();
    }


    public void setListener(Listener listener) {
        mListener = listener;
    }


    public float getMapWidth() {
        return mMapWidth;
    }


    public float getMapHeight() {
        return mMapHeight;
    }


    /**
     * Re-runs mRunnable, which re-records the overlay through Listener.onDraw and reapplies both
     * matrices.
     */
    public void redraw() {
        mHandler.post(mRunnable);
    }


    /**
     * Runs on the handler's thread after each change. It checks whether a new detail region is
     * needed, re-records the overlay picture and applies both matrices.
     */
    final Runnable mRunnable = new Runnable() {
        public void run() {
            if (mViewWidth == 0 || mViewHeight == 0) 
                return;
            
            if (mAdaptiveQualityMode && mBitmap != null) {
                int paddingX = Math.min(mViewWidth, mViewHeight);
                int paddingY = Math.min(mViewWidth, mViewHeight);
                // Bounds are in original image pixels (scaled coordinate / mRatio * mSampleSize):
                // center 500 in a 400-wide view with mRatio 0.5 and sample size 2 gives x0 = (500
                // - 200) / 0.5 * 2 = 1200. Lowercase bounds cover the view; uppercase bounds add
                // half the shorter view side on each side.
                int x0 = Math.max(Math.round((mCenterX - mViewWidth / 2) / mRatio * mSampleSize), 0);
                int y0 = Math.max(Math.round((mCenterY - mViewHeight / 2) / mRatio * mSampleSize), 0);
                int x1 = Math.min(Math.round((mCenterX + mViewWidth / 2) / mRatio * mSampleSize), mImageWidth);
                int y1 = Math.min(Math.round((mCenterY + mViewHeight / 2) / mRatio * mSampleSize), mImageHeight);
                int X0 = Math.max(Math.round((mCenterX - mViewWidth / 2 - paddingX / 2) / mRatio * mSampleSize), 0);
                int Y0 = Math.max(Math.round((mCenterY - mViewHeight / 2 - paddingY / 2) / mRatio * mSampleSize), 0);
                int X1 = Math.min(Math.round((mCenterX + mViewWidth / 2 + paddingX / 2) / mRatio * mSampleSize), mImageWidth);
                int Y1 = Math.min(Math.round((mCenterY + mViewHeight / 2 + paddingY / 2) / mRatio * mSampleSize), mImageHeight);

                // A new decode starts when the view leaves the last decoded area, or when the
                // padded area is below 75% of it in either direction. That happens after zooming
                // in, when a smaller region can be decoded at finer sampling.
                if (x0 < mDecodeRect.left || x1 > mDecodeRect.right ||
                        y0 < mDecodeRect.top  || y1 > mDecodeRect.bottom ||
                        X1 - X0 < mDecodeRect.width() * 0.75f ||
                        Y1 - Y0 < mDecodeRect.height() * 0.75f) {
                    
                    mDecodeRect.set(X0, Y0, X1, Y1);

                    if (mDecoderTask != null)
                        mDecoderTask.cancel(true);
                    mDecoderTask = new DecoderTask(mDecodeRect);
                    mDecoderTask.execute();
                }
            }

            // Each run records the picture from scratch, so the overlay holds only what onDraw
            // draws on this pass.
            if (mPicDrawable != null && mListener != null) {
                Picture pic = mPicDrawable.getPicture();
                Canvas canvas = pic.beginRecording(mViewWidth, mViewHeight);
                // draw to picture
                mListener.onDraw(canvas);
                pic.endRecording();
                mPicImageView.invalidate();
            }
            if (mMapDrawable != null) {
                mMapImageView.setImageMatrix(mMatrix);
                mMapImageView.invalidate();
            }
            if (mMapDrawable2 != null) {
                mMapImageView2.setImageMatrix(mMatrix2);
                mMapImageView2.invalidate();
            }
        }
    };
}
