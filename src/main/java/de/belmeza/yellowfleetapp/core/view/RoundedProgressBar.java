/*
 * Draws a half-ring gauge: a thick background arc along the top half of a circle, a thinner arc
 * over it whose sweep follows a progress fraction, and optional centred text. The constructors
 * read colors, thickness, font and gravity from styled attributes, fall back to theme attributes,
 * and build three Paint objects once. A formatter must be passed to setUp before setProgress can
 * produce text. setProgress clamps the value, formats it and invalidates the view. onDraw then
 * fits a 2:1 box into the view and draws from the stored fields.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;

public class RoundedProgressBar extends View {
    private Paint mBackgroundArcPaint;
    private int mBackgroundColor;
    private Paint mPaintProgress;

    private Supplier<Double, String> mSupplier;
    /**
     * mStroke is the background arc width in pixels. mProgressEmbed scales it for the progress
     * arc, so 30 px with the default 0.5 gives a 15 px progress stroke.
     */
    private float mStroke, mProgressEmbed, mTextSize;
    private Paint mTextPaint;
    private Typeface mTypeface;

    /**
     * Text from the formatter. It stays null until a setProgress call formats successfully, and
     * outside edit mode onDraw skips the text while it is null.
     */
    private String mFormattedProgress = null;
    private final RectF mRectF = new RectF();
    /**
     * Fraction of the arc to fill, kept within 0..1 by setProgress.
     */
    private double mProgress = 0.;
    private int mGravityValue = Gravity.NO_GRAVITY;

    public RoundedProgressBar(Context context) {
        this(context, null, 0);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Attributes come from the RoundedProgressBar styleable, with defStyle as the default
        // style attribute. The array is recycled once every value has been copied out.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedProgressBar, defStyle, 0);
        mBackgroundColor = a.getColor(R.styleable.RoundedProgressBar_android_background, Color.TRANSPARENT);
        // The stroke defaults to 30 dp in pixels; the text size below defaults to 18 sp.
        mStroke = a.getDimension(R.styleable.RoundedProgressBar_thickness, GraphicHelper.dpToPx(context, 30));
        mProgressEmbed = a.getFloat(R.styleable.RoundedProgressBar_progressEmbed, .5F);
        int defBackgroundArcColor = getColorFromAttribute(context, android.R.attr.colorControlNormal, Color.BLACK);
        int defProgressColor = getColorFromAttribute(context, android.R.attr.colorControlHighlight, Color.YELLOW);
        int defTextColor = getColorFromAttribute(context, android.R.attr.textColor, Color.GRAY);
        // Gravity only matters in onDraw, when the view's aspect differs from 2:1; it defaults to
        // CENTER_HORIZONTAL.
        mGravityValue = a.getInt(R.styleable.RoundedProgressBar_android_gravity, Gravity.CENTER_HORIZONTAL);

        // styled attributes take precedence over the theme defaults
        int backgroundArcColor = a.getColor(R.styleable.RoundedProgressBar_colorControlNormal, defBackgroundArcColor);
        int progressColor = a.getColor(R.styleable.RoundedProgressBar_colorControlHighlight, defProgressColor);
        int textColor = a.getColor(R.styleable.RoundedProgressBar_android_textColor, defTextColor);

        int typefaceResId = a.getResourceId(R.styleable.RoundedProgressBar_android_font, 0);

        // A font resource id wins over a fontFamily name; with neither, the default typeface is
        // used.
        if (typefaceResId > 0) {
            mTypeface = ResourcesCompat.getFont(context, typefaceResId);
        } else {
            String typefaceName = a.getString(R.styleable.RoundedProgressBar_android_fontFamily);
            if (typefaceName != null) mTypeface = Typeface.create(typefaceName, Typeface.NORMAL);
            else mTypeface = Typeface.DEFAULT;
        }

        mTextSize = a.getDimension(R.styleable.RoundedProgressBar_android_textSize, GraphicHelper.spToPx(context, 18));
        a.recycle();
        initDefaultPaint(backgroundArcColor, progressColor, textColor);
    }

    private void initDefaultPaint(int backgroundArcColor, int progressColor, int textColor) {
        mBackgroundArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundArcPaint.setStyle(Paint.Style.STROKE);
        mBackgroundArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundArcPaint.setStrokeWidth(mStroke);
        mBackgroundArcPaint.setColor(backgroundArcColor);

        mPaintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintProgress.setStyle(Paint.Style.STROKE);
        mPaintProgress.setStrokeCap(Paint.Cap.ROUND);
        // Both arcs use the same rectangle, so the narrower progress stroke sits centred inside
        // the background stroke.
        mPaintProgress.setStrokeWidth(mStroke * mProgressEmbed);
        mPaintProgress.setColor(progressColor);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(mTypeface);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(textColor);
    }

    /**
     * Resolves a theme attribute, following references, and returns its raw data as a color;
     * defaultValue is used when the theme does not resolve it.
     */
    private int getColorFromAttribute(Context context, int attr, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        boolean resolved = theme.resolveAttribute(attr, typedValue, true);
        if (resolved) {
            return typedValue.data;
        } else {
            return defaultValue;
        }
    }

    /**
     * Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0. If no formatter is set or it throws,
     * the exception is swallowed. mProgress is already updated, so the arc still redraws, but the
     * text keeps its previous value.
     */
    public void setProgress(double progress) {
        try {
            mProgress = NumberCommon.clamp(progress, 0., 1.);
            mFormattedProgress = mSupplier.supply(mProgress);
        } catch (Throwable ignore) {
        }
        invalidate();
    }

    /**
     * The formatter receives the clamped fraction on each later setProgress call; setting it
     * neither reformats nor redraws.
     */
    public void setUp(Supplier<Double, String> formatter) {
        this.mSupplier = formatter;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        boolean isInEditMode = isInEditMode();
        canvas.drawColor(mBackgroundColor);

        float left = 0;
        float top = 0;

        float w = getWidth();
        float h = getHeight();
        float aspect = w / h;
        // Keeps a 2:1 box. A 200 by 150 view (aspect 1.33) draws in 200 by 100, shifted down 25
        // for CENTER or CENTER_VERTICAL or 50 for BOTTOM; any other gravity value leaves it at the
        // top.
        if (aspect < 2F) {
            h = (1F / 2F) * w;
            switch (mGravityValue) {
                case Gravity.CENTER_VERTICAL:
                case Gravity.CENTER:
                    top = (getHeight() - h) / 2F;
                    break;
                case Gravity.BOTTOM:
                    top = getHeight() - h;
                    break;
            }
        } else if (aspect > 2.) {
            w = 2F * h;
            switch (mGravityValue) {
                case Gravity.CENTER_HORIZONTAL:
                case Gravity.CENTER:
                    left = (getWidth() - w) / 2F;
                    break;
                case Gravity.RIGHT:
                case Gravity.END:
                    left = getWidth() - w;
                    break;
            }
        }

        // The translation is undone by the restore at the end of onDraw.
        canvas.save();
        canvas.translate(left, top);

        // The rectangle spans a full circle twice the box height, inset by half the stroke so the
        // thick stroke stays inside the box; only its upper half is drawn.
        float off = mStroke / 2F;
        //noinspection SuspiciousNameCombination
        mRectF.set(off, off, w - off, 2F * h - off);

        // ANGLE on first bend
        float angle = (float) (Math.atan(off / (mRectF.width() / 2F)) * 180. / Math.PI);

        // angle trims both ends so the round caps stay within the box. Stroke 30 and box width 200
        // give a radius of 85 and atan(15/85) of about 10 degrees, so the arc starts at 190
        // degrees and sweeps 160. The progress arc starts at the same point and sweeps that span
        // times the fraction, or times 0.7 in the layout editor.
        canvas.drawArc(mRectF, 180F + angle, 180F - 2F * angle, false, mBackgroundArcPaint);
        canvas.drawArc(mRectF, 180F + angle, (float) ((180F - 2F * angle) * (isInEditMode ? .7 : mProgress)), false, mPaintProgress);

        if (mFormattedProgress != null || isInEditMode) {
            float x = mRectF.left + mRectF.width() / 2F;
            // height / 2 equals h minus half the stroke, so the text baseline sits half a stroke
            // above the bottom of the box, centred horizontally.
            float y = mRectF.height() / 2;
            canvas.drawText(isInEditMode ? "75%" : mFormattedProgress, x, y, mTextPaint);
        }

        canvas.restore();
    }
}
