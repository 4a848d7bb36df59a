package de.belmeza.lib.common.yfui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implementiert einen Ladebildschirm oder Fotschrittsanimation aus tanzenden
 * Punkten, gerne z.B. Unterhalb einer Liste zu platzieren um weitere Daten nachzuladen
 * oder ähnliches
 */
public class BouncingPointsProgress extends View
{
    /*--------------------------------------------------------------------------------------------*/

    private final  int     mPointsCount;
    private final  float   mPointsGapFactor;
    private final  float   mPointsSizeFactor;
    private final  Paint   mPoints;
    private final  double  mPointOffset;
    private final boolean mInfinityMoving;
    private final  int     mGravity;
    private final  double  mAnimationOneStep;

    private double mAnimationProgress = 0.0;
    private long mLastTm = 0L;

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Creates an instance of BouncingPointsProgress
     *
     * @param context  The Context this view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param theme    An attribute in the current theme that contains a
     *                 reference to a style resource that supplies default values for
     *                 the view. Can be 0 to not look for defaults.
     * @param resStyle A resource identifier of a style resource that
     *                 supplies default values for the view, used only if
     *                 defStyleAttr is 0 or can not be found in the theme. Can be 0
     *                 to not look for defaults.
     */
    public BouncingPointsProgress(@NonNull final Context context, @Nullable final AttributeSet attrs,
                                  int theme, int resStyle)
    {
        super(context, attrs, theme, resStyle);

        final int defaultPointsColor = Color.YELLOW;
        int mPointsColor;

        try (TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.BouncingPointsProgress, theme, resStyle))
        {
            // Degrees added per 33 ms frame. The default of 1 gives one 360 degree cycle in about
            // 360 frames, roughly 12 s.
            mAnimationOneStep = ta.getFloat(R.styleable.BouncingPointsProgress_yfvAnimationStep, 1);

            mPointsCount = ta.getInteger(R.styleable.BouncingPointsProgress_yfvElementsCount, 3);
            mPointsGapFactor = ta.getFloat(R.styleable.BouncingPointsProgress_yfvElementsGap, 1);
            mPointsSizeFactor = ta.getFloat(R.styleable.BouncingPointsProgress_yfvElementsSize, .5f);
            mPointsColor = ta.getColor(R.styleable.BouncingPointsProgress_yfvElementsColor, defaultPointsColor);

            mInfinityMoving = ta.getBoolean(R.styleable.BouncingPointsProgress_yfvInfinityMoving, true);

            mGravity = ta.getInteger(R.styleable.BouncingPointsProgress_yfvContentGravity, Gravity.LEFT);
        }

        mPoints = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPoints.setStyle(Paint.Style.FILL);
        mPoints.setColor(mPointsColor);

        // Phase lag between neighbouring points, spreading one sine period over all points. With 3
        // points each lags the previous by 2π/3, i.e. 120 degrees.
        mPointOffset = 2.0 * Math.PI / (double) mPointsCount;
    }

    /**
     * @see #BouncingPointsProgress(Context, AttributeSet, int, int)
     */
    public BouncingPointsProgress(Context context, AttributeSet attrs, int theme)
    {
        this(context, attrs, theme, 0);
    }

    /**
     * @see #BouncingPointsProgress(Context, AttributeSet, int, int)
     */
    public BouncingPointsProgress(Context context, AttributeSet attrs)
    {
        this(context, attrs,0);
    }

    /**
     * @see #BouncingPointsProgress(Context, AttributeSet, int, int)
     */
    public BouncingPointsProgress(Context context)
    {
        this(context, null,0);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Liefert die konfigurierte Punktfarbe
     *
     * @return Die konfigurierte ARGB-Farbdefinition
     */
    @ColorInt
    public int getPointColor()
    {
        return mPoints.getColor();
    }

    /**
     * Setzt die Farbe auf den neuen ARGB-Wert
     *
     * @param color Neuer RGB-Wert
     */
    public void setPointColor(@ColorInt int color)
    {
        mPoints.setColor(color);

        // Only if visible
        if (getVisibility() == View.VISIBLE)
            invalidate();
    }

    /*--------------------------------------------------------------------------------------------*/

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Available
        float w = getWidth();
        float h = getHeight();

        // Max diameter is the height
        float dSize = h * mPointsSizeFactor;

        // Diameter from points to moving and overall width
        float r = dSize / 2f;
        // Vertical amplitude is the free space above a centered point. With h 100 and size factor
        // 0.5, dSize is 50, r is 25 and d is 25, so centers move between 25 and 75 and edges touch
        // top and bottom.
        double d = (h - dSize) / 2f;

        // Calculate start position X
        float totalWidth = (mPointsCount * dSize) + ((mPointsCount - 1) * (dSize * mPointsGapFactor));

        // Calculate first point offset (Gravity.LEFT = left, Gravity.RIGHT = right, otherwise centered)
        float xPos;
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
        {
            case Gravity.LEFT:
                xPos = 0;
                break;

            case Gravity.RIGHT:
                xPos = w - totalWidth;
                break;

            default:
                xPos = (w - totalWidth) / 2f;
        }
        // xPos is used as a circle center, so it is shifted by the radius from the left edge of
        // the row.
        xPos += r;

        // Distance between centers is one diameter plus a gap of mPointsGapFactor diameters. With
        // dSize 50 and factor 1 this is 100.
        float xStep = dSize + (dSize * mPointsGapFactor);
        // Degrees are converted to radians. Without moving, every point sits at sin(0), the
        // vertical center.
        double progress = mInfinityMoving ? mAnimationProgress * (Math.PI / 180.0) : 0.0;

        // Paint all total points
        for (int i = 0; i < mPointsCount; i++)
        {
            // Canvas y grows downward, so a positive sine moves a point below the center line.
            canvas.drawCircle(xPos, (h / 2f) + ((float) (d * Math.sin(progress))), r, mPoints);
            // The phase only advances per point when moving, so a static view draws a straight
            // row.
            if (mInfinityMoving) progress += mPointOffset;
            xPos += xStep;
        }

        // Infinity moving possible ?
        if (mInfinityMoving && !isInEditMode())
        {
            final double maxFps = 33.0; // Elapsed time per frame is capped at 33 ms (about 30 FPS)
            long currentTm = System.currentTimeMillis();

            // The advance is scaled by elapsed time: a 16 ms frame adds 16/33 of a step. Longer
            // gaps, including the first frame after mLastTm 0, count as exactly one step, so
            // pauses do not make the points jump.
            mAnimationProgress += (((Math.min(maxFps, currentTm - mLastTm) * mAnimationOneStep) / maxFps));

            // Resetting to 0 instead of subtracting 360 drops the overshoot, which is at most one
            // step.
            if (mAnimationProgress > 360.0) mAnimationProgress = 0.0;

            mLastTm = currentTm;
            // Requests the next frame right away. In edit mode nothing is scheduled, so the layout
            // preview stays still.
            invalidate();
        }
    }

    /*--------------------------------------------------------------------------------------------*/
}
