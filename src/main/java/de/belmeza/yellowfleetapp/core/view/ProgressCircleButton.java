/*
 * Draws a round button with a centred icon, an optional progress ring, a glow while pressed and a
 * dark overlay while disabled. The constructor turns the styled attributes into paints, the icon
 * and the gradient stops. onSizeChanged then builds the size-dependent glow shader and, in percent
 * mode, the stroke widths, and onDraw paints in that order: glow, disc, icon, ring, overlay.
 * onTouchEvent tracks a press that is limited to the inscribed circle and calls performClick on
 * release. setProgress stores a clamped fraction that onDraw turns into the sweep of an arc.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;

import java.util.Objects;

/**
 * Graphical representation of a button with a progress indicator
 */
public class ProgressCircleButton extends View {

    /**
     * Reused by onDraw on every frame for the icon's square bounds, so drawing creates no new
     * Rect.
     */
    private final Rect  mIconBounds  = new Rect();

    /**
     * Reused by onDraw for the ring's rectangle, set once for the track and again for the progress
     * arc.
     */
    private final RectF mRectF       = new RectF();

    /**
     * Gets its RadialGradient shader only in onSizeChanged, because the centre and radius depend
     * on the view size.
     */
    private final Paint mPntGrad;
    private final Paint mPntBackground;
    private final Paint mPntDisableOverlay;
    private final Paint mPntProgressBkg;
    private final Paint mPntProgress;

    private final int     mPressedColor;
    private final Drawable mIcon;

    /**
     * The stops are {shadowStart-0.5, shadowStart, 1}, so the default 0.9 gives {0.4, 0.9, 1.0}.
     * onDraw also uses the middle stop as the disc radius fraction.
     */
    private final float[] mStops;

    private final boolean   mUseProgress;
    private final boolean   mThicknessAsPercent;
    /**
     * An absolute stroke width in pixels, or, when mThicknessAsPercent is set, the attribute
     * divided by 100. In that case onSizeChanged multiplies it by half the smaller side.
     */
    private final float     mStrokeBase;
    /**
     * The progress stroke is the track stroke times this factor (default 0.6), so the arc runs
     * narrower inside the track.
     */
    private final float     mProgressEmbed;

    /**
     * mPressed selects whether the glow is drawn. mTouchGesture stays true from an accepted
     * ACTION_DOWN until the up or cancel event.
     */
    private boolean mPressed      = false;
    private boolean mTouchGesture = false;

    /**
     * Always within 0..1 because setProgress clamps it; with progress disabled it stays 0.
     */
    private float   mValueProgress = 0;

    /* ******************************************************************************************* *
     * Constructor
     * ******************************************************************************************* */

    public ProgressCircleButton(@NonNull Context context) {
        this(context, null, 0, 0);
    }

    public ProgressCircleButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircleButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProgressCircleButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        int defBackgroundColor = getColorFromAttribute(context, R.attr.yfMaxLightTextColor, Color.WHITE);

        int  bkgColor;
        int  progressColor;
        int  progressBKGColor;
        int  tintColor;

        float thickness;
        float shadowStart;

        try (TypedArray ta=context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressCircleButton, defStyleAttr, 0)) {

            bkgColor         = ta.getColor(R.styleable.ProgressCircleButton_pcbBackgroundColor, defBackgroundColor);
            tintColor        = ta.getColor(R.styleable.ProgressCircleButton_pcbTintColor, 0);
            mPressedColor    = ta.getColor(R.styleable.ProgressCircleButton_pcbPressedColor, getColorFromAttribute(context, R.attr.yfSolidColor, Color.YELLOW));
            // pcbSrc is mandatory: without it, requireNonNull throws while inflating. The wrapped
            // drawable takes the tint, if one is given.
            mIcon            = DrawableCompat.wrap(Objects.requireNonNull(ta.getDrawable(R.styleable.ProgressCircleButton_pcbSrc)));

            // The tint is applied only when the attribute is present, because the getColor
            // fallback of 0 would tint the icon fully transparent.
            if( ta.hasValue(R.styleable.ProgressCircleButton_pcbTintColor) )
                DrawableCompat.setTint(mIcon, tintColor);

            // The attribute disables progress, so its value is inverted here.
            mUseProgress        =!ta.getBoolean(R.styleable.ProgressCircleButton_pcbDisableProgress, false);
            mThicknessAsPercent = ta.getBoolean(R.styleable.ProgressCircleButton_pcbThicknessAsPercent, false);

            thickness = ta.getDimension(R.styleable.ProgressCircleButton_thickness, GraphicHelper.dpToPx(context, 10));
            mStrokeBase = mThicknessAsPercent ? thickness/100 : thickness;

            mProgressEmbed      = ta.getFloat(R.styleable.ProgressCircleButton_progressEmbed, 0.6F);

            // Fallback chain: the explicit progress colour, otherwise the tint colour if one is
            // set, otherwise the pressed colour.
            progressColor       = ta.getColor(R.styleable.ProgressCircleButton_pcbProgressColor,
                    ta.hasValue(R.styleable.ProgressCircleButton_pcbTintColor) ? tintColor : mPressedColor);
            // Without an explicit track colour, the track takes the disc background colour.
            progressBKGColor    = ta.getColor(R.styleable.ProgressCircleButton_pcbProgressBkColor, bkgColor);

            shadowStart         = ta.getFloat(R.styleable.ProgressCircleButton_pcbShadowStart, 0.9F);
            mStops              = new float[]{shadowStart-0.5f, shadowStart, 1.0F};
        }

        mPntGrad = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPntGrad.setStyle(Paint.Style.FILL);

        mPntBackground = new Paint();
        mPntBackground.setStyle(Paint.Style.FILL);
        mPntBackground.setColor(bkgColor);

        mPntDisableOverlay = new Paint();
        mPntDisableOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        mPntDisableOverlay.setStyle(Paint.Style.FILL);
        mPntDisableOverlay.setColor(Color.BLACK);
        // Alpha 160 of 255, darkening black over the disc, dims the button while it is disabled.
        mPntDisableOverlay.setAlpha(160);

        mPntProgressBkg = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPntProgressBkg.setColor(progressBKGColor);
        mPntProgressBkg.setStyle(Paint.Style.STROKE);
        mPntProgressBkg.setStrokeCap(Paint.Cap.ROUND);
        // In percent mode the widths stay unset here; onSizeChanged fills them in once the size is
        // known.
        if( !mThicknessAsPercent )
            mPntProgressBkg.setStrokeWidth(mStrokeBase);

        mPntProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPntProgress.setColor(progressColor);
        mPntProgress.setStyle(Paint.Style.STROKE);
        mPntProgress.setStrokeCap(Paint.Cap.ROUND);
        if( !mThicknessAsPercent )
            mPntProgress.setStrokeWidth(mStrokeBase*mProgressEmbed);
    }

    /* ******************************************************************************************* *
     * Public interface
     * ******************************************************************************************* */

    public void setProgress(float newValue) {
        // Calls are ignored while progress is disabled.
        if( mUseProgress ) {
            // Out-of-range input is pinned, for example 1.5 becomes 1 and -0.2 becomes 0.
            float value=NumberCommon.clamp(newValue, 0, 1);
            // Redraws only when the value actually changes.
            if( mValueProgress!=value ) {
                mValueProgress=value;
                invalidate();
            }
        }
    }

    /* ******************************************************************************************* *
     * Overridden methods
     * ******************************************************************************************* */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int  widthMode=MeasureSpec.getMode(widthMeasureSpec);
        final int  widthSize=MeasureSpec.getSize(widthMeasureSpec);
        final int  heightMode=MeasureSpec.getMode(heightMeasureSpec);
        final int  heightSize=MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

               // When exactly one side is EXACTLY, the other side follows it for a square, capped
               // by its own limit. For example, width exactly 100 with height AT_MOST 80 gives
               // 100x80, and with height UNSPECIFIED gives 100x100.
               if( widthMode==MeasureSpec.EXACTLY && heightMode!=MeasureSpec.EXACTLY ) {
            width=widthSize;
            height=heightMode==MeasureSpec.UNSPECIFIED ? widthSize : Math.min(widthSize, heightSize);
        }
        else
            if( heightMode==MeasureSpec.EXACTLY && widthMode!=MeasureSpec.EXACTLY ) {
                height=heightSize;
                width=widthMode==MeasureSpec.UNSPECIFIED ? heightSize : Math.min(widthSize, heightSize);
            }
            else {
                // When both or neither side is exact, the standard default sizing applies.
                width  = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            }

        setMeasuredDimension(width, height);
    }

    /**
     * Tests the touch point against the circle inscribed in the view. For a 200x100 view the
     * centre is (100,50) and the radius is 50. The point (140,50), at distance 40, is inside,
     * while (160,50) lies within the bounds but is outside the circle. A disabled view always
     * returns false.
     */
    private boolean isInside(MotionEvent event) {
        if( isEnabled()) {
            float x = event.getX();
            float y = event.getY();
            boolean in=x>=0 && x<(float) getWidth() && y>=0 && y<(float) getHeight();
            if (in) {
                float radius = (float) getWidth()  / 2.0F;
                float radius2= (float) getHeight() / 2.0F;

                float a = Math.abs(x - radius);
                float b = Math.abs(y - radius2);

                return (float) Math.sqrt(a * a + b * b) <= Math.min(radius, radius2);
            }
            else
                return in;
        }
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Starting from mTouchGesture means events of an accepted gesture are consumed, and the
        // rest are not.
        boolean rc = mTouchGesture;

        switch( event.getActionMasked() ) {
            default:
            case MotionEvent.ACTION_OUTSIDE:
                break;

            case MotionEvent.ACTION_DOWN:
                // A down outside the circle returns false, so the view does not take the rest of
                // that gesture.
                rc=mTouchGesture=isInside(event);
                if( rc ) {
                    mPressed = true;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if( mTouchGesture ) {
                    // Sliding out of the circle releases the pressed look and sliding back
                    // restores it, without ending the gesture.
                    boolean pressed = isInside(event);
                    if( pressed!=mPressed ) {
                        mPressed = pressed;
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Evaluated before the state is reset. Only an UP of a live gesture whose finger
                // is still inside clicks; CANCEL never does.
                boolean doClick=mTouchGesture && mPressed && event.getActionMasked()==MotionEvent.ACTION_UP;

                mTouchGesture = false;

                if( mPressed ) {
                    mPressed = false;
                    invalidate();
                }

                if( doClick )
                    performClick();

                break;
        }

        return rc;
    }

    /**
     * Rebuilt on each size change. With the default stops the gradient runs from transparent at
     * 40% of the radius to the pressed colour at 90% and back to transparent at the edge, which
     * forms a glow ring.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Radius equals half the length of the surrounding square
        RadialGradient shader = new RadialGradient(w / 2.0F, h / 2.0F, Math.min(w / 2.0F, h / 2.0F), new int[]{Color.TRANSPARENT, mPressedColor, Color.TRANSPARENT}, mStops, Shader.TileMode.MIRROR);
        mPntGrad.setShader(shader);

        // Example: w=200 and h=160 give percent=80, so a base of 0.1 yields an 8 px track and a
        // 4.8 px arc.
        if( mThicknessAsPercent && mUseProgress ) {
            float percent = Math.min(w, h) / 2.F;

            mPntProgressBkg.setStrokeWidth(percent * mStrokeBase);
            mPntProgress.setStrokeWidth(percent * mStrokeBase * mProgressEmbed);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        float cent_x = ((float) w) / 2;
        float cent_y = ((float) h) / 2;

        if( mPressed )
            // Radius equals half the length of the surrounding square
            canvas.drawCircle(cent_x, cent_y, Math.min(cent_x, cent_y), mPntGrad);

        // Draw the centre
        float progressOffset=Math.min(cent_x, cent_y)*mStops[1];
        canvas.drawCircle(cent_x, cent_y, progressOffset, mPntBackground);

        // Position the icon in the centre
        int size = Math.min(w, h);
        // Centres a square of the smaller side, then insets it by a quarter so the icon fills the
        // middle half. For 200x100 the square (50,0,150,100) becomes (75,25,125,75).
        mIconBounds.set((w - size) / 2, (h - size) / 2, size + (w - size) / 2, size + (h - size) / 2);
        mIconBounds.inset(size / 4, size / 4);
        mIcon.setBounds(mIconBounds);
        mIcon.draw(canvas);

        if( mUseProgress ) {
            // Coordinates of the surrounding rectangle
            float left   = cent_x - progressOffset;
            float top    = cent_y - progressOffset;
            // Mirroring top and left about the centre keeps the rectangle square around the disc.
            float bottom = h - top;
            float right  = w - left;

            // Insetting by half the stroke puts the track's outer edge on the disc edge.
            float inset=mPntProgressBkg.getStrokeWidth()/2;

            mRectF.set(left+inset, top+inset, right-inset, bottom-inset);

            canvas.drawCircle(
                mRectF.centerX(),
                mRectF.centerY(),
                progressOffset-inset,
                mPntProgressBkg
            );

            // This sum equals half the track width (p/2 + (b-p)/2 = b/2), so the arc is centred on
            // the track line. For example, b=10 and p=6 give 3+2=5.
            inset=mPntProgress.getStrokeWidth()/2+(mPntProgressBkg.getStrokeWidth()-mPntProgress.getStrokeWidth())/2;

            mRectF.set(left + inset, top + inset, right - inset, bottom - inset);

            // Draw progress
            float angle = isInEditMode() ? 360 : 360 * mValueProgress;

            // A zero sweep is skipped entirely.
            if (angle > 0)
                canvas.drawArc(mRectF, 270, angle, false, mPntProgress);
        }

        // Overlay... to show disabled state
        if( !isEnabled() )
            canvas.drawCircle(cent_x, cent_y, progressOffset, mPntDisableOverlay);
    }

    /* ******************************************************************************************* *
     * Private helper
     * ******************************************************************************************* */

    private static int getColorFromAttribute(@NonNull Context context, int attr,  @ColorInt int defaultColor) {
        // Resolves the theme attribute, following references, and returns its data as the colour;
        // an attribute that does not resolve returns the given default.
        TypedValue       value=new TypedValue();
        Resources.Theme  theme=context.getTheme();

        if( theme.resolveAttribute(attr, value, true) )
            defaultColor=value.data;

        return defaultColor;
    }
}
