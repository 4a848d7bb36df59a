/*
 * Draws a row of rounded boxes, one per character of the current text, or mItemCount empty boxes
 * while the text is empty, and animates each character sliding from the top of its box down to a
 * centered baseline. Layout is computed in calculationsBeforeAnimation, which onSizeChanged and
 * setText call once the view has a size: the outer rectangle comes from the view padding, the item
 * rectangles from fractional paddings, and the text size is fitted to the first box. onDraw then
 * advances per-character progress from the uptime clock and keeps invalidating until every
 * character has reached 1.
 */
package de.belmeza.lib.common.yfui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Repräsentiert einen animierten Text, der über separate rechtekige Untersegmente verfügt.
 */
public class CharsInRectangles extends View
{
    /*--------------------------------------------------------------------------------------------*/

    private int mItemCount;
    /**
     * This and the next three paddings are fractions of the outer rectangle's width or height, not
     * pixels; the inner padding is a fraction of an item's size.
     */
    private float mPaddingBetweenItems;
    private float mPaddingLeftOrRight;
    private float mOuterTopOrBottomPadding;
    private float mItemInnerPadding;
    private float mItemCornerRadius;
    /**
     * Unlike the fractional fields above, this is a pixel value read with getDimension.
     */
    private float mItemBorderThickness;
    private int mFontColor;
    private int mItemBorderColor;
    private int mItemBackgroundColor;
    private String mFontFamily;
    private String mText = "";
    /**
     * Reused for every single-character measure and draw, so no String is created per character.
     */
    private final char[] mSingleCharBuffer = new char[1];
    /**
     * mBaseline is the y where a character rests when its progress is 1; mStartY is where it
     * starts, with the glyph top at the box top.
     */
    private float mBaseline;
    private float mStartY;
    private boolean mIsAnimating = false;
    private long mAnimationStartTime;
    /**
     * One progress value between 0 and 1 per text character, reallocated by setText to the new
     * text length.
     */
    private float[] mAnimationProgress;

    /**
     * Each character animates for 500 ms and starts 80 ms after the previous one, so with 12
     * characters the last one ends at 11 * 80 + 500 = 1380 ms.
     */
    private static final long ANIMATION_DURATION = 500L;
    private static final long ANIMATION_DELAY_PER_ITEM = 80L;
    /*--------------------------------------------------------------------------------------------*/

    private final DecelerateInterpolator mAnimationInterpolator = new DecelerateInterpolator();
    private final RectF mOuterRectF = new RectF();
    private final List<RectF> mItems = new ArrayList<>();

    // Paint
    private final Paint mTextPaint;
    /**
     * Not final because initItemPaints assigns these after the constructor's attribute read.
     */
    private Paint mItemBackgroundPaint;
    private Paint mItemBorderPaint;

    /*--------------------------------------------------------------------------------------------*/

    /**
     * @see #CharsInRectangles(Context, AttributeSet, int, int)
     */
    public CharsInRectangles(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * @see #CharsInRectangles(Context, AttributeSet, int, int)
     */
    public CharsInRectangles(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * @see #CharsInRectangles(Context, AttributeSet, int, int)
     */
    public CharsInRectangles(Context context)
    {
        this(context, null, 0);
    }

    /**
     * Initialisiert eine neue Instanz
     *
     * @param context  Anwendungskontext
     * @param attrs    AttributeSet, die aus der XML-Definition geparsed wurden
     * @param defStyle Zeiger auf das Styling wie definiert (kann auch 0 sein)
     * @param defTheme Zeiger auf den Anwendungsdefinierten Style
     */
    public CharsInRectangles(Context context, AttributeSet attrs, int defStyle, int defTheme)
    {
        super(context, attrs, defStyle, defTheme);

        // Order matters: the paints read the colors and font family that initAttributes sets, and
        // mTextPaint must exist before initTextPaint configures it.
        initAttributes(context, attrs, defStyle);
        initItemPaints();

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initTextPaint();
    }
    /*--------------------------------------------------------------------------------------------*/

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // The TypedArray is released automatically
        try (TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CharsInRectangles, defStyle, 0))
        {
            // The item count of 12 is only used while the text is empty; otherwise the text length
            // decides the number of boxes.
            mItemCount   = ta.getInt(R.styleable.CharsInRectangles_cir_number_of_items, 12);
            mPaddingBetweenItems = ta.getFloat(R.styleable.CharsInRectangles_cir_paddingBetweenItems, 0.02f);
            mPaddingLeftOrRight = ta.getFloat(R.styleable.CharsInRectangles_cir_paddingLeftOrRight, 0.02f);
            mOuterTopOrBottomPadding = ta.getFloat(R.styleable.CharsInRectangles_cir_outerTopBottomPadding, 0.1f);
            mItemInnerPadding = ta.getFloat(R.styleable.CharsInRectangles_cir_itemInnerPadding, 0.15f);
            mItemCornerRadius = ta.getFloat(R.styleable.CharsInRectangles_cir_itemCornerRadius, 0.3f);
            mItemBorderThickness = ta.getDimension(R.styleable.CharsInRectangles_cir_itemBorderThickness, 5f);
            mFontColor = ta.getColor(R.styleable.CharsInRectangles_cir_fontColor, Color.BLACK);
            mItemBorderColor = ta.getColor(R.styleable.CharsInRectangles_cir_itemBorderColor, Color.WHITE);
            mItemBackgroundColor = ta.getColor(R.styleable.CharsInRectangles_cir_itemBkgColor, Color.GRAY);
            mFontFamily = ta.getString(R.styleable.CharsInRectangles_cir_fontFamily);
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    private void initItemPaints()
    {
        mItemBackgroundPaint = createFillPaint(mItemBackgroundColor);
        mItemBorderPaint = createStrokePaint(mItemBorderColor, mItemBorderThickness);
    }
    private Paint createFillPaint(int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }
    private Paint createStrokePaint(int color, float width)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        return paint;
    }

    /*--------------------------------------------------------------------------------------------*/

    private void initTextPaint()
    {
        mTextPaint.setColor(mFontColor);
        mTextPaint.setTextAlign(Align.LEFT);
        mTextPaint.setTypeface(Typeface.create(mFontFamily, Typeface.NORMAL));
    }

    /*--------------------------------------------------------------------------------------------*/

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Before the first layout the size is 0, so nothing is computed; the next onSizeChanged
        // with a real size does the work.
        if (isViewNotReady()) return;
        calculationsBeforeAnimation();
        startAnimation();
    }
    private boolean isViewNotReady()
    {
        return getWidth() <= 0 || getHeight() <= 0;
    }
    private void calculationsBeforeAnimation()
    {
        calculateOuterRect();
        calculateItems();
        // Text fitting reads mItems.get(0), which exists here because a non-empty text yields at
        // least one item.
        if (!mText.isEmpty()) calculateStartAndEndPointForChars();
    }
    private void calculateOuterRect() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();

        mOuterRectF.set(left, top, right, bottom);
    }
    private void calculateItems()
    {
        mItems.clear();

        int count;
        if(mText.isEmpty()) count = mItemCount;
        else count = mText.length();

        float width = mOuterRectF.width();
        float height = mOuterRectF.height();

        float itemGap = mPaddingBetweenItems * width;
        float paddingLeftRight = mPaddingLeftOrRight * width;
        float paddingTopBottom = mOuterTopOrBottomPadding * height;

        // With a 1000 x 100 outer rectangle and the defaults, gap and side padding are 20 each, so
        // 1000 - (40 + 11 * 20) = 740 gives items 61.67 wide and 100 - 2 * 10 = 80 high.
        float availableWidth = width - (2 * paddingLeftRight + (count - 1) * itemGap);
        float itemWidth = availableWidth / count;
        float itemHeight = height - (2 * paddingTopBottom);

        for (int i = 0; i < count; i++)
        {
            float itemLeft = mOuterRectF.left + paddingLeftRight + i * (itemWidth + itemGap);
            float itemTop = mOuterRectF.top + paddingTopBottom;
            float itemRight = itemLeft + itemWidth;
            float itemBottom = itemTop + itemHeight;

            mItems.add(new RectF(itemLeft, itemTop, itemRight, itemBottom));
        }
    }
    private void calculateStartAndEndPointForChars() {
        RectF ref = mItems.get(0);
        adjustTextSize(ref);
        FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative in FontMetrics, hence abs; placing the baseline one ascent below the
        // box top puts the glyph top at the box top.
        mStartY = ref.top + Math.abs(fm.ascent);
        // Centers the ascent-to-descent span vertically: with centerY 50, ascent 30 and descent 8
        // the baseline is 50 + (30 - 8) / 2 = 61.
        mBaseline = ref.centerY() + (Math.abs(fm.ascent) - fm.descent) / 2f;
    }
    private void adjustTextSize(RectF ref) {
        // With the default 0.15 the character may use 70 % of the box width and height.
        float padding = 1 - 2 * mItemInnerPadding;
        float targetWidth = ref.width() * padding;
        float targetHeight = ref.height() * padding;

        FontMetrics fm = mTextPaint.getFontMetrics();
        float base = Math.abs(fm.ascent) + fm.descent;
        // Font metrics scale linearly with text size, so multiplying the size by this factor makes
        // ascent plus descent equal the target height; a 56 px target against a 14 px span at size
        // 12 gives size 48.
        float targetFactor = targetHeight / base;

        mTextPaint.setTextSize(mTextPaint.getTextSize() * targetFactor);
        float textWidth = calculateMaxCharWidth(mTextPaint);

        // If the widest character of the current text is then too wide, the size is scaled down a
        // second time so the width fits as well.
        if (textWidth > targetWidth) {
            float widthFactor = targetWidth / textWidth;
            mTextPaint.setTextSize(mTextPaint.getTextSize() * widthFactor);
        }
    }
    /**
     * Measures each character on its own, since all boxes share one text size and it must suit the
     * widest glyph.
     */
    private float calculateMaxCharWidth(Paint paint)
    {
        float maxWidth = 0;
        for (int i = 0; i < mText.length(); i++) {
            mSingleCharBuffer[0] = mText.charAt(i);
            float w = paint.measureText(mSingleCharBuffer, 0, 1);
            if (w > maxWidth) maxWidth = w;
        }
        return maxWidth;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Setzt den Text neu
     *
     * @param text Anzuzeigender Text
     */
    public void setText(String text)
    {
        // True when the new text equals the current one; then the progress array and layout are
        // kept and only the animation restarts.
        boolean updated = mText.equals(text);

        if (!updated)
        {
            mText = text;
            mAnimationProgress = new float[text.length()];
        }
        // The values set above are kept, and the later onSizeChanged lays them out and starts the
        // animation.
        if (isViewNotReady()) return;

        if (!updated)
            calculationsBeforeAnimation();
        startAnimation();
    }
    public void startAnimation()
    {
        // For empty text no animation runs; invalidate alone redraws the empty boxes.
        if (!mText.isEmpty())
        {
            mIsAnimating = true;
            mAnimationStartTime = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    /*--------------------------------------------------------------------------------------------*/

    @Override
    protected void onDraw(@NonNull Canvas canvas)
    {
        // Progress is refreshed before drawing so the frame shows the current time, and the
        // trailing invalidate requests the next frame until updateAnimationProgress clears
        // mIsAnimating.
        if (mIsAnimating) updateAnimationProgress();

        drawItemsWithText(canvas);

        if (mIsAnimating) invalidate();
    }
    private void updateAnimationProgress()
    {
        boolean anyCharNeedUpdate = false;

        long currentTime = SystemClock.uptimeMillis();

        for (int i = 0; i < mText.length(); i++)
        {
            float progress = calculateCharacterProgress(currentTime, i);
            if (progress < 1.0f) anyCharNeedUpdate = true;
            mAnimationProgress[i] = progress;
        }
        // Stays true while any character is still below 1, including those still in their start
        // delay.
        mIsAnimating = anyCharNeedUpdate;
    }

    private float calculateCharacterProgress(long currentTime, int index)
    {
        // For index 3 the start lies 240 ms after mAnimationStartTime; at 490 ms elapsed is 250,
        // fraction 0.5, and the decelerate curve 1 - (1 - 0.5)² gives 0.75.
        long startTime = mAnimationStartTime + index * ANIMATION_DELAY_PER_ITEM;
        long elapsed = currentTime - startTime;

        if (elapsed < 0)
            return 0.0f;
        else if (elapsed >= ANIMATION_DURATION)
            return 1.0f;
        else
        {
            float fraction = (float) elapsed / ANIMATION_DURATION;
            return mAnimationInterpolator.getInterpolation(fraction);
        }
    }
    private void drawItemsWithText(Canvas canvas)
    {
        for (int i = 0; i < mItems.size(); i++)
        {
            RectF rect = mItems.get(i);
            drawItem(canvas, rect);
            // With empty text the boxes come from mItemCount and no character is drawn; otherwise
            // boxes and characters pair up one to one.
            if (i < mText.length())
            {
                drawAnimatedItemChars(canvas, rect, mText.charAt(i), mAnimationProgress[i]);
            }
        }
    }

    private void drawItem(Canvas canvas, RectF rect) {
        // The radius is a fraction of the smaller side: a 61.67 x 80 box with 0.3 gets a radius of
        // 18.5.
        float minSize = Math.min(rect.width(), rect.height());
        float cornerRadius = minSize * mItemCornerRadius;
        // Fill first, then stroke, so the border is painted over the background.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, mItemBackgroundPaint);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, mItemBorderPaint);
    }

    private void drawAnimatedItemChars(Canvas canvas, RectF rect, char letter, float progress)
    {
        // Characters still waiting for their delay are not drawn at all.
        if (progress <= 0.0f) return;

        mSingleCharBuffer[0] = letter;
        // Centers each character horizontally by its own measured width, since the paint is
        // left-aligned.
        float x = rect.left + (rect.width() - mTextPaint.measureText(mSingleCharBuffer, 0, 1)) / 2.f;
        // All boxes share the same top and height, so the start and end y computed from the first
        // box apply to every box; progress moves linearly between them.
        float y = mStartY + ((mBaseline - mStartY) * progress);
        canvas.drawText(mSingleCharBuffer, 0, 1, x, y, mTextPaint);
    }

    /*--------------------------------------------------------------------------------------------*/
}
