package de.belmeza.yellowfleetapp.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the creation of the signature view image from touch events
 */
public class SignatureView extends View {
    private static final String PARAM_LAST_SIGNATURE = "last.drawing.signature";

    private static final String TAG = "YFForm-SignUI-View";
    private static final float MIN_ASPECT_RATIO = 1.6f;

    private static final int STROKE_WIDTH = 2;
    /**
     * The condition is always true, so MAX_WIDTH is 2304 and MAX_HEIGHT is 1080.
     */
    private static final int MAX_WIDTH = BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_PLAYSTORE) || BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_NARROWED) ? 2304 : 1000;
    private static final int MAX_HEIGHT = BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_PLAYSTORE) || BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_NARROWED) ? 1080 : 468;
    private static final int MARGIN = 16;

    private final PathManager mPoints;
    /**
     * Reused slots for pointer index 0 and 1. A slot holding (-1, -1) means that pointer is
     * absent; the >= 0 checks below rely on this.
     */
    private final List<PointF> mCurrentPoints = List.of(new PointF(), new PointF());
    /**
     * True while the pointer at index 0 is feeding the first path. Once that finger lifts, the
     * remaining finger must not be appended to the first path.
     */
    private boolean mPrimePoint = false;

    private final Paint mBkPaint;
    private final Paint mPaint;
    private final int mStrokeWidth;

    /**
     * Constructor
     *
     * @param context   the view context
     * @param lastState last saved state of the view or null, if there is no one
     */
    public SignatureView(Context context, Bundle lastState) {
        super(context);

        mBkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBkPaint.setColor(ImageManipulation.getColor(context, R.color.signature_background));
        mBkPaint.setStyle(Paint.Style.FILL);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ImageManipulation.getColor(context, R.color.signature_pen));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mStrokeWidth = GraphicHelper.dpToPx(context, STROKE_WIDTH);
        mPaint.setStrokeWidth(mStrokeWidth);

        var token = Cupboard.fromSafe(PARAM_LAST_SIGNATURE, lastState);
        var pathManager = token != null ? (PathManager) token.getSafe() : null;

        mPoints = pathManager != null ? pathManager : new PathManager();
    }

    /**
     * life-cycle event handler
     *
     * @param bundle transient parameter map
     */
    public void onSaveInstanceState(Bundle bundle) {
        // Stores a copy, so strokes drawn after saving do not change the saved state.
        Cupboard.to(PARAM_LAST_SIGNATURE, bundle, Cupboard.instance().put(mPoints.copy()));
    }

    /**
     * Adjust the layout size of this view to the given parent size
     *
     * @param activity Current activity
     * @param width    parent view width
     * @param height   parent view height
     */
    public void adjustMySize(Activity activity, int width, int height) {
        // The aspect ratio is fixed on the first call and carried along by copy(), so the view
        // keeps its shape after rotation. Example: a 1000x1600 parent gives ratio 1.6 and a size
        // of 1000x625. A later 1600x1000 parent matches 1.6 and gets 1600x1000, before the margin
        // is taken off.
        var size = mPoints.getOrCalcMySize(activity, width, height);
        var params = getLayoutParams();
        params.width = size.x;
        params.height = size.y;

        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPoints.draw(canvas, mBkPaint, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mPoints.onSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        var ptrCount = ev.getPointerCount();
        // Gestures with more than two fingers are consumed but not drawn.
        if (ptrCount > 2)
            return true;

        int i;
        for (i = 0; i < ptrCount; ++i)
            mCurrentPoints.get(i).set(ev.getX(i), ev.getY(i));

        // Clears the second slot when only one pointer is down, so no stale position from an
        // earlier event gets drawn.
        for (; i < 2; ++i)
            mCurrentPoints.get(i).set(-1, -1);

        var action = ev.getActionMasked();
        var actionIdx = ev.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPrimePoint = true;
                mPoints.moveTo(mCurrentPoints.get(0), true);
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A point stop touching the screen
                if (action == MotionEvent.ACTION_POINTER_UP && actionIdx == 0)
                    mPrimePoint = false;

                // After the first finger lifted, a single remaining pointer is reported at index
                // 0. The swap moves it into slot 1, so it keeps extending the second path. Slot 0
                // receives the (-1, -1) marker.
                if (mPrimePoint) {
                    mPoints.lineTo(mCurrentPoints.get(0), true);
                } else if (ptrCount == 1) {
                    var x = mCurrentPoints.get(0).x;
                    var y = mCurrentPoints.get(0).y;

                    mCurrentPoints.get(0).set(mCurrentPoints.get(1));
                    mCurrentPoints.get(1).set(x, y);
                }

                if (mCurrentPoints.get(1).x >= 0 && mCurrentPoints.get(1).y >= 0)
                    mPoints.lineTo(mCurrentPoints.get(1), false);

                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A further point touched the screen while another one is already down
                if (actionIdx == 0) {
                    mPrimePoint = true;
                    mPoints.moveTo(mCurrentPoints.get(0), true);
                }

                // Starts a new subpath on the second path, so it is not connected to the last
                // stroke of that finger.
                if (mCurrentPoints.get(1).x >= 0 && mCurrentPoints.get(1).y >= 0)
                    mPoints.moveTo(mCurrentPoints.get(1), false);

                break;
        }

        return true;
    }

    /**
     * Returns the currently managed point vectors.
     *
     * @return the points
     */
    public PathManager getPoints() {
        // Returns a copy, so the caller cannot change the view's points.
        return mPoints.copy();
    }

    /**
     * Set another point vector to this view
     *
     * @param points point data.
     */
    public void setPoints(PathManager points) {
        // Takes the other manager's points and aspect ratio and rescales them to this view's size.
        mPoints.set(points);
        invalidate();
    }

    /**
     * Check, if the user has entered some signature points
     *
     * @return true in case of points were added.
     */
    public boolean hasInput() {
        return mPoints.hasPoints();
    }

    /**
     * Create an optimized image of the signature data
     *
     * @return Future to bitmap, to access the image.
     */
    public ChainableFuture<Bitmap> createImage() {
        // Works on a snapshot, so strokes drawn while the image is being produced do not affect
        // it.
        var pm = mPoints.copy();
        var bkPaint = mBkPaint;
        var paint = mPaint;
        // Padding of two pen widths around the signature when trimming, so stroke edges are not
        // cut off.
        int margin = mStrokeWidth * 2;

        return ChainableFuture.produceAsync(() -> pm.getOptimizedImage(bkPaint, paint, margin));
    }

    /**
     * Manages the point lists of the signature in resolution independent (relative) coordinates
     * and the paths scaled to the current view size.
     */
    public final static class PathManager {

        /**
         * Empty private Constructor
         */
        private PathManager() {
        }

        private final Path mPathPrime = new Path();
        private final Path mPathSecond = new Path();
        private final Point mCurrentSize = new Point();
        /**
         * Points are stored relative to the view size, paired with true for moveTo and false for
         * lineTo. The paths hold the same points in pixels for mCurrentSize. Example: a touch at
         * (300, 150) on a 600x300 view is stored as (0.5, 0.5) and redrawn at (600, 300) after a
         * resize to 1200x600.
         */
        private final List<Pair<PointF, Boolean>> mPointsPrime = new ArrayList<>();
        private final List<Pair<PointF, Boolean>> mPointsSecond = new ArrayList<>();
        private float mBkgOffset = 0;
        private float mRadius = 0;
        private float mAspectRatio = 0;

        /**
         * Returns true, if we have added points in either first or second list.
         *
         * @return true, in case of points were signed.
         */
        public boolean hasPoints() {
            return !mPointsPrime.isEmpty() || !mPointsSecond.isEmpty();
        }

        /**
         * Returns the size for the view that keeps the aspect ratio without any scaling distortion.<br>
         * If the variables 'mRadius' and 'mBkgOffset' are unset, we will set them to the border stroke
         * width. If the aspect ratio is unset, it is taken from the given size (higher value). Once set,
         * the same ratio is used again.
         *
         * @param activity Current activity
         * @param width    of parent view
         * @param height   of parent view
         * @return correct size for this view.
         */
        private Point getOrCalcMySize(Activity activity, int width, int height) {
            // Lazily sets the border inset and corner radius to the pen width in pixels. copy()
            // leaves both at 0, so they are set here on a restored manager.
            if (mRadius == 0 || mBkgOffset == 0)
                mBkgOffset = mRadius = GraphicHelper.dpToPx(activity, STROKE_WIDTH);

            if (mAspectRatio == 0)
                mAspectRatio = Math.max(width > height ? width / (float) height : height / (float) width, activity.isInMultiWindowMode() ? MIN_ASPECT_RATIO : 1.0f);

            var size = new Point();
            float ratio = width / (float) height;
            if (ratio < mAspectRatio) {
                size.set(width, Math.round(width / mAspectRatio));
            } else if (ratio > mAspectRatio) {
                size.set(Math.round(height * mAspectRatio), height);
            } else {
                size.set(width, height);
            }

            // Negative offset: removes twice the MARGIN in pixels from both width and height.
            int margin = -(GraphicHelper.dpToPx(activity, MARGIN) * 2);
            size.offset(margin, margin);

            return size;
        }

        /**
         * @return copy of this
         */
        private PathManager copy() {
            // mRadius and mBkgOffset are not copied and stay 0 in the copy.
            var copy = new PathManager();
            copy.mPathPrime.set(mPathPrime);
            copy.mPathSecond.set(mPathSecond);
            copy.mPointsPrime.addAll(mPointsPrime);
            copy.mPointsSecond.addAll(mPointsSecond);
            copy.mCurrentSize.set(mCurrentSize.x, mCurrentSize.y);
            copy.mAspectRatio = mAspectRatio;

            return copy;
        }

        /**
         * Replaces the content of this manager with the other manager
         */
        private void set(PathManager other) {
            // With null, points and paths are cleared while the aspect ratio is kept.
            reset();
            if (other != null) {
                mAspectRatio = other.mAspectRatio;
                // Appends the other manager's relative points and rebuilds the paths for this
                // manager's current size, not the other's.
                exchange(other);
            }
        }

        /**
         * reset this manager
         */
        private void reset() {
            mPathPrime.reset();
            mPathSecond.reset();
            mPointsPrime.clear();
            mPointsSecond.clear();
        }

        /**
         * add points of the other manager to this manager
         */
        private void exchange(PathManager other) {
            mPointsPrime.addAll(other.mPointsPrime);
            mPointsSecond.addAll(other.mPointsSecond);

            recalc(mPathPrime, mPointsPrime, mCurrentSize);
            recalc(mPathSecond, mPointsSecond, mCurrentSize);
        }

        /**
         * Recalculate the both {@link Path path lines} of this manager with new size given
         *
         * @param w new screen x width
         * @param h new screen y height
         */
        private void onSize(int w, int h) {
            var size = new Point(w, h);
            // Avoids rebuilding both paths when the size did not change.
            if (size.equals(mCurrentSize))
                return;

            recalc(mPathPrime, mPointsPrime, size);
            recalc(mPathSecond, mPointsSecond, size);
            mCurrentSize.set(w, h);
        }

        /**
         * Recalculate a single {@link Path path line}
         *
         * @param target  the path to refresh.
         * @param points  the points to use for processing.
         * @param newSize the new size.
         */
        private static void recalc(Path target, List<Pair<PointF, Boolean>> points, Point newSize) {
            target.reset();

            var w = newSize.x;
            var h = newSize.y;

            for (var p : points) {
                var x = p.first.x * w;
                var y = p.first.y * h;
                if (p.second) {
                    target.moveTo(x, y);
                } else {
                    target.lineTo(x, y);
                }
            }
        }

        /**
         * Draw and paint both paths in given colors.<br>
         * First a black rounded rectangle is drawn to get a solid border around the view. After
         * that the background will be filled and at the end the signature.
         *
         * @param canvas The canvas to draw into.
         * @param bkPain The paint of the view background.
         * @param paint  The paint of the pen.
         */
        private void draw(Canvas canvas, Paint bkPain, Paint paint) {
            // The background paint is temporarily switched to black for the outer rim and restored
            // afterwards, so callers keep their background colour.
            var color = bkPain.getColor();

            bkPain.setColor(Color.BLACK);
            canvas.drawRoundRect(0, 0, mCurrentSize.x, mCurrentSize.y, mRadius, mRadius, bkPain);
            bkPain.setColor(color);

            // Inset by mBkgOffset, so a black rim of that width stays visible.
            canvas.drawRoundRect(mBkgOffset, mBkgOffset, mCurrentSize.x - mBkgOffset, mCurrentSize.y - mBkgOffset, mRadius, mRadius, bkPain);
            // Clipping at twice the radius keeps strokes off the rim and rounded corners. With a
            // radius of 4 px, strokes stop 8 px inside each edge.
            canvas.clipRect(
                    2 * mRadius,
                    2 * mRadius,
                    mCurrentSize.x - 2 * mRadius,
                    mCurrentSize.y - 2 * mRadius);

            if (!mPathPrime.isEmpty())
                canvas.drawPath(mPathPrime, paint);

            if (!mPathSecond.isEmpty())
                canvas.drawPath(mPathSecond, paint);
        }

        /**
         * move the current drawing position of the pen to given coordinates
         *
         * @param coord  the new position
         * @param isFirst in case of true this position will be assigned with the first finger touch
         */
        private void moveTo(PointF coord, boolean isFirst) {
            drawTo(coord, isFirst, true);
        }

        /**
         * add a line to the drawing
         *
         * @param coord  the new position
         * @param isFirst in case of true this position will be assigned with the first finger touch
         */
        private void lineTo(PointF coord, boolean isFirst) {
            drawTo(coord, isFirst, false);
        }

        /**
         * register point to the manager
         *
         * @param coord  position point
         * @param isFirst true, if the point belongs to the first finger touch
         * @param move true, if we will perform a move operation, otherwise a line will be drawn
         */
        private void drawTo(PointF coord, boolean isFirst, boolean move) {
            drawPoint(isFirst ? mPathPrime : mPathSecond, isFirst ? mPointsPrime : mPointsSecond, coord, move, mCurrentSize);
        }

        /**
         * add point to the drawing path.
         *
         * @param path       the path to use.
         * @param pointsList the point list to use.
         * @param coord      the new position
         * @param move       true, if we will perform a move operation, otherwise a line will be drawn
         * @param size       the current screen size.
         */
        private static void drawPoint(Path path, List<Pair<PointF, Boolean>> pointsList, PointF coord, boolean move, Point size) {
            float w = size.x;
            float h = size.y;

            // The size must be non-zero; otherwise the stored coordinate becomes NaN or infinite.
            pointsList.add(Pair.create(new PointF(coord.x / w, coord.y / h), move));
            if (move) {
                path.moveTo(coord.x, coord.y);
            } else {
                path.lineTo(coord.x, coord.y);
            }
        }

        /**
         * Create an image from both paths of this manager
         * <ul>
         *     <li>Draw to bitmap
         *     <li>Optimize the boundaries and scale back the bitmap
         * </ul>
         * @param bkPaint The paint of the view background.
         * @param paint the paint of the pen.
         * @param offset the offset for the trim operation of the bitmap size in x and y direction
         * @return the optimized image
         * @see #optimizeBitmap(Bitmap, int)
         */
        private Bitmap getOptimizedImage(Paint bkPaint, Paint paint, int offset) {
            Logger.get().d(TAG, "getOptimizedImage()");

            // The bitmap has the view size stored in the snapshot. A zero width or height makes
            // Bitmap.createBitmap throw.
            var oBitmap = Bitmap.createBitmap(mCurrentSize.x, mCurrentSize.y, Bitmap.Config.ARGB_8888);
            var canvas = new Canvas(oBitmap);
            draw(canvas, bkPaint, paint);

            return optimizeBitmap(oBitmap, offset);
        }

        /**
         * Trim and scale bitmap to the defined boundaries.
         *
         * @param bitmap The bitmap to render to.
         * @param offset the offset for the trim operation of the bitmap size in x and y direction
         * @return the optimized image
         */
        private Bitmap optimizeBitmap(Bitmap bitmap, int offset) {
            if (hasPoints()) {
                var rectPrime = new RectF();
                var rectSecond = new RectF();

                if (!mPathPrime.isEmpty())
                    mPathPrime.computeBounds(rectPrime, true);

                if (!mPathSecond.isEmpty())
                    mPathSecond.computeBounds(rectSecond, true);

                // RectF.union ignores an empty rectangle, so one empty path does not pull the
                // bounds towards the origin.
                rectPrime.union(rectSecond);
                if (!rectPrime.isEmpty()) {
                    // Enlarge rectangle
                    rectPrime.left = Math.max(rectPrime.left - offset, 0);
                    rectPrime.top = Math.max(rectPrime.top - offset, 0);
                    rectPrime.right = Math.min(rectPrime.right + offset, mCurrentSize.x);
                    rectPrime.bottom = Math.min(rectPrime.bottom + offset, mCurrentSize.y);

                    // Crops only when the padded bounds differ from the full bitmap.
                    if (rectPrime.width() != mCurrentSize.x || rectPrime.height() != mCurrentSize.y) {
                        bitmap = Bitmap.createBitmap(bitmap, Math.round(rectPrime.left), Math.round(rectPrime.top), Math.round(rectPrime.width()), Math.round(rectPrime.height()));
                    }
                }
            }

            // Scaling happens only when a dimension exceeds the limit; smaller images are returned
            // at their size.
            if (bitmap.getWidth() > MAX_WIDTH || bitmap.getHeight() > MAX_HEIGHT) {
                bitmap = scaleBitmap(bitmap);
            }

            return bitmap;
        }

        /**
         * Scale the bitmap to the correct boundaries.
         *
         * @param bitmap The bitmap to render to.
         * @return the scaled bitmap.
         */
        private static Bitmap scaleBitmap(Bitmap bitmap) {
            var width = bitmap.getWidth();
            var height = bitmap.getHeight();
            var newWidth = MAX_WIDTH;
            var newHeight = MAX_HEIGHT;

            // Keeps the aspect ratio with integer division. Example: 3000x1000 becomes 2304 x
            // (1000*2304/3000) = 2304x768.
            if ((long) width * MAX_HEIGHT > (long) height * MAX_WIDTH) {
                newHeight = (height * MAX_WIDTH / width);
            } else {
                newWidth = (width * MAX_HEIGHT / height);
            }

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
    }
}
