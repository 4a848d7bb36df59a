/*
 * Custom view that draws a horizontal progress bar as two round-capped lines. A full-width track
 * uses the normal control color, and over it a thinner line in the highlight color has a length
 * that follows a progress value from 0 to 1. Colors, thickness, the thinner line's share of that
 * thickness and the vertical placement come from styled attributes read once in init().
 * setProgress stores the value and triggers a redraw through onDraw.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;

public class StraightProgressBar extends View {

    private @ColorInt
    int mBackgroundColor;
    /**
     * Fraction of the track thickness used for the progress line, default 0.5; e.g. a 30 px track
     * gives a 15 px progress line.
     */
    private float mProgressEmbed;
    private float mStroke;

    /**
     * Fraction of the usable width to fill, updated through setProgress.
     */
    private double mProgress = 0.0;
    private Paint mBackgroundPaint;
    private Paint mPaintProgress;
    /**
     * Only BOTTOM, CENTER_VERTICAL and CENTER move the bar down in onDraw, because the check is an
     * equality test. Any other value, including the default CENTER_HORIZONTAL or combined flags
     * such as BOTTOM|CENTER_HORIZONTAL, draws the bar at the top edge.
     */
    private int mGravityValue = Gravity.NO_GRAVITY;

    public StraightProgressBar(Context context) {
        this(context, null, 0);
    }

    public StraightProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StraightProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        @SuppressLint("CustomViewStyleable")
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StraightProgressBar, defStyleAttr, 0);

        mBackgroundColor = a.getColor(R.styleable.StraightProgressBar_android_background, Color.TRANSPARENT);
        mStroke       = a.getDimension(R.styleable.StraightProgressBar_thickness, GraphicHelper.dpToPx(context, 30));
        mProgressEmbed = a.getFloat(R.styleable.StraightProgressBar_progressEmbed, 0.5f);
        // Each control color falls back from the view attribute to the theme's colorControlNormal
        // or colorControlHighlight, and to black or yellow if the theme lacks them.
        int corNorm   = a.getColor(R.styleable.StraightProgressBar_colorControlNormal, getColorFromAttribute(context, android.R.attr.colorControlNormal, Color.BLACK));
        int corHigh   = a.getColor(R.styleable.StraightProgressBar_colorControlHighlight, getColorFromAttribute(context, android.R.attr.colorControlHighlight, Color.YELLOW));
        mGravityValue  = a.getInt(R.styleable.StraightProgressBar_android_gravity, Gravity.CENTER_HORIZONTAL);


        // Don't forget this
        a.recycle();

        // Must run after mStroke and mProgressEmbed are read, because both paint widths are
        // derived from them.
        initDefaultPaint(corNorm, corHigh);
    }

    /**
     * The input goes through NumberCommon.clamp with bounds 0 and 1; invalidate() then schedules
     * onDraw with the new value.
     */
    public void setProgress(double p) {
        mProgress = NumberCommon.clamp(p, 0d, 1d);
        invalidate();
    }

    private int getColorFromAttribute(Context context, @AttrRes int colorNumberAttr,@ColorInt int defaultColor) {
        //Hack to read real ThemeColor
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to the final value, and its data field is
        // returned as the color int.
        boolean wasFound = context.getTheme().resolveAttribute(colorNumberAttr, typedValue, true);
        // return default color if attribute not found
        return (wasFound ? typedValue.data : defaultColor);
    }

    private void initDefaultPaint(int corNorm, int color) {
        // Set up the default Paint objects
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundPaint.setStrokeWidth(mStroke);
        mBackgroundPaint.setColor(corNorm);

        mPaintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintProgress.setStyle(Paint.Style.STROKE);
        mPaintProgress.setStrokeCap(Paint.Cap.ROUND);
        // Narrower than the track, so the progress line sits inside it as an inlay.
        mPaintProgress.setStrokeWidth(mStroke * mProgressEmbed);
        mPaintProgress.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean inEditMode = isInEditMode();
        // Fills the whole canvas, including the area outside the bar, with the android:background
        // color.
        canvas.drawColor(mBackgroundColor);

        float h = getHeight();
        float w = getWidth();
        float offset = 0;
        // Shifts the bar so its top edge lands at h - mStroke for BOTTOM, or halfway down for the
        // centered cases; e.g. h=100 and mStroke=30 give 70 or 35.
        if (mGravityValue == Gravity.BOTTOM) {
            offset = (h - mStroke);
        } else if ((mGravityValue == Gravity.CENTER_VERTICAL) || (mGravityValue == Gravity.CENTER)) {
            offset = (h - mStroke) / 2;
        }

        // The save/restore pair wraps the translation only when there is one, so the canvas matrix
        // is put back after drawing.
        if (offset != 0) {
            canvas.save();
            canvas.translate(0, offset);
        }

        // Endpoints are inset by half the track thickness so the track's round caps, which extend
        // that far past each end, stay inside the view.
        float halfStroke = mStroke / 2f;
        canvas.drawLine(halfStroke, halfStroke, w - halfStroke, halfStroke, mBackgroundPaint);

        // The layout preview shows a fixed 75% so the bar is visible in editors.
        double progress = inEditMode ? 0.75 : mProgress;
        // Zero progress draws nothing instead of a lone dot from the round caps. The end point
        // maps progress over the inner length: w=330, mStroke=30 and progress 0.5 give
        // 0.5*300+15=165.
        if (progress > 0.0)
            canvas.drawLine(halfStroke, halfStroke, ((float)(progress * (w-mStroke)) + halfStroke), halfStroke, mPaintProgress);

        if (offset != 0) {
            canvas.restore();
        }
    }
}
