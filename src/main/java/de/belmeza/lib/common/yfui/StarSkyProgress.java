/*
 * Draws an animated ring progress indicator. The constructor reads the styled attributes once into
 * final fields and a fill paint, and onDraw both paints the current frame and advances the
 * animation. Each frame draws mPointsCount circles per line, spaced 360/mSegments degrees apart
 * around the view center, with radii swelling toward the middle point. Further lines sit closer to
 * the center and can be angularly offset. After drawing, onDraw steps the rotation base at most
 * once per mTick milliseconds and calls invalidate, so it keeps redrawing itself outside edit
 * mode.
 */
package de.belmeza.lib.common.yfui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.util.TypedValueCompat;

/**
 * Implements "star sky" progress control
 * <p>
 * You can customise it by specify custom attributes within your layout design.
 * These custom attributes located within R.styleable.StarSkyProgress group. Here is a sample:
 *           &lt;de.belmeza.lib.common.yfui.StarSkyProgress
 *               //------ View common params
 *               android:id="@+id/view_id"
 *               android:layout_width="wrap_content"
 *               android:layout_height="wrap_content"
 *               android:visibility="visible"
 *               android:padding="4dp"
 *               //------ Custom attributes
 *               app:yfvElementsColor="@color/red"    // Process as color attribute.
 *               app:yfvElementsCount="5"             // Process as integer attribute.
 *               app:yfvAbsoluteSize="8dp"            // Process as dimension attribute.
 *               app:yfvElementsGap="0.1"             // Process as float attribute, relative to the point size.
 *               app:yfvTimeTick="33"                 // Process as integer attribute.
 *               app:yfvDimensionsCount="1"
 *               app:yfvPartsCount="4"
 *               app:yfvRotationLineShift="0"/>
 */
public class StarSkyProgress extends View {

    private final int mPointsCount;
    private final long mTick;
    private final int mLines;
    private final float mPointSize;
    private final int mSegments;
    private final float mLineSpace;
    private final float mRotationLineShift;
    /**
     * Angle in degrees of the first point. It decreases by one segment per tick and is kept above
     * -360.
     */
    private float mCurrentRotationBase = 0;
    private final Paint mPoints;
    /**
     * Time in ms of the last animation step. Starting at 0 makes the first drawn frame step
     * immediately.
     */
    private long mLastTm = 0;

    public StarSkyProgress(final Context context) {
        this(context, null, 0, 0);
    }

    public StarSkyProgress(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0, 0);
    }

    public StarSkyProgress(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public StarSkyProgress(final Context context, final AttributeSet attributeSet, final int defStyleAttr, final int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);

        final int color;
        // The TypedArray is closed by try-with-resources after reading, and missing attributes
        // fall back to the defaults shown. The gap is turned into pixels by multiplying it with
        // the point size, so 8dp times 0.1 gives 0.8dp.
        try(final TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.StarSkyProgress, defStyleAttr, defStyleRes)) {
            mPointsCount = a.getInteger(R.styleable.StarSkyProgress_yfvElementsCount, 5);
            mTick = a.getInteger(R.styleable.StarSkyProgress_yfvTimeTick, 33);
            mLines = a.getInteger(R.styleable.StarSkyProgress_yfvDimensionsCount, 1);
            mPointSize = a.getDimension(R.styleable.StarSkyProgress_yfvAbsoluteSize, TypedValueCompat.dpToPx(8, context.getResources().getDisplayMetrics()));
            mSegments = a.getInteger(R.styleable.StarSkyProgress_yfvPartsCount, 4);
            color = a.getColor(R.styleable.StarSkyProgress_yfvElementsColor, Color.WHITE);
            mLineSpace = mPointSize * a.getFloat(R.styleable.StarSkyProgress_yfvElementsGap, 0.1f);
            mRotationLineShift = a.getFloat(R.styleable.StarSkyProgress_yfvRotationLineShift, 0);
        }

        mPoints = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPoints.setStyle(Paint.Style.FILL);
        mPoints.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float sT = 360f / mSegments;
        float y = getHeight();

        // y becomes the bottom edge of the largest square centered vertically, so height 200 and
        // width 100 give y = 150.
        final float p = Math.min(width, y);
        y = (y + p) / 2f;

        for(int l = 0; l < mLines; l++) {
            float c = 1;
            for(int i = 0; i < mPointsCount; i++) {
                final float r = mCurrentRotationBase - i * sT;
                // The scale grows by one step up to the middle point and shrinks after it. With 5
                // points, c runs 1,2,3,2,1 and count/2f is 2.5, giving scales 0.4,0.8,1.2,0.8,0.4.
                final float s = c / (mPointsCount / 2f);

                if(i < mPointsCount / 2) {
                    c++;
                }
                else {
                    c--;
                }

                // --- Invoke rotation effect
                canvas.save();
                // Each line l is rotated back by l times the shift in degrees.
                final float t = r - (mRotationLineShift * l);
                canvas.rotate(t, width / 2f, getHeight() / 2f);
                canvas.drawCircle(width / 2f, y - mPointSize, mPointSize / 2f * s, mPoints);
                // Restoring undoes this point's rotation, so angles don't accumulate over the
                // following points and lines.
                canvas.restore();
            }
            // The next line is drawn one point size plus gap nearer the center, giving a smaller
            // ring.
            y -= mPointSize + mLineSpace;
        }

        if (!isInEditMode()) {
            final long now = System.currentTimeMillis();
            // Rotation advances only after mTick ms have passed, and frames in between redraw the
            // same positions.
            if(now - mLastTm >= mTick) {
                mLastTm = now;
                mCurrentRotationBase -= sT;
                // With 4 segments the base goes 0, -90, ..., -360, then -450 wraps to -90, keeping
                // the angle bounded.
                if(mCurrentRotationBase < -360) {
                    mCurrentRotationBase += 360;
                }
            }
            // Requesting another draw keeps the animation running. In edit mode a single static
            // frame is drawn.
            invalidate();
        }
    }

}
