/*
 * Draws a horizontal pill-shaped progress bar split into segments, one per (done, total) pair
 * passed to setProgress. In the even mode each pair gets an equal segment, filled only when done
 * equals total. In the other mode each pair's width grows with its unit count, and its fill is
 * clipped to the done share. Both modes fall back to one pill filled by the overall ratio when
 * there is at most one unit or pair, or when segments would be shorter than the configured
 * minimum. setProgress caches the pairs and their sums for onDraw, and calcRightBound passes its
 * results through two fields that drawInRelation reads.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SegmentedProgressBar extends View {
    /**
     * Stored pairs in left-to-right order: first is the completed count and second is the
     * segment's unit count.
     */
    private final List<Pair<Integer, Integer>> mProgress = new ArrayList<>();
    private final boolean mEvenly;
    private final Paint mPntActive, mPntFill;
    private final float mSegmentSize;
    private final float mSegmentGapSize;
    /**
     * Sum of every pair's second value. mTotalProgress is the sum of first values divided by it,
     * clamped to 0..1.
     */
    private int mUnits = 0;
    private float mTotalProgress = 0;

    /**
     * Outputs of calcRightBound for the segment being drawn: its absolute right edge, and the
     * filled width measured from its left edge.
     */
    private float mInterRightBound, mInterSegmentClip;

    /**
     * Returns the resolved theme attribute's raw data as a color, or defaultValue when the theme
     * does not resolve it.
     */
    private static int getColorFromAttribute(Context context, int attr, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        boolean resolved = theme.resolveAttribute(attr, typedValue, true);
        if (resolved) {
            return typedValue.data;
        } else {
            return defaultValue;
        }
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int colorActive, colorFill;

        // try-with-resources closes the TypedArray after reading. Active falls back to the theme
        // accent attribute and then green, fill to secondary text color and then grey. The minimum
        // segment length defaults to 8 dp and the gap to 2 dp.
        try (TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentedProgressBar, defStyleAttr, 0)) {
            mEvenly = a.getBoolean(R.styleable.SegmentedProgressBar_segmentedProgressEvenly, true);
            colorActive = a.getColor(R.styleable.SegmentedProgressBar_segmentedProgressColorActive, getColorFromAttribute(context, R.attr.yfGuideAccentColor, Color.GREEN));
            colorFill = a.getColor(R.styleable.SegmentedProgressBar_segmentedProgressColorFill, getColorFromAttribute(context, android.R.attr.textColorSecondary, Color.GRAY));
            mSegmentSize = a.getDimension(R.styleable.SegmentedProgressBar_segmentedProgressSegmentLength, GraphicHelper.dpToPx(context, 8));
            mSegmentGapSize = a.getDimension(R.styleable.SegmentedProgressBar_segmentedProgressSegmentGap, GraphicHelper.dpToPx(context, 2));
        }

        mPntActive = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPntActive.setStyle(Paint.Style.FILL);
        mPntActive.setColor(colorActive);

        mPntFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPntFill.setStyle(Paint.Style.FILL);
        mPntFill.setColor(colorFill);
    }

    public SegmentedProgressBar(Context context) {
        this(context, null, 0);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setProgress(List<Pair<Integer, Integer>> progress) {
        // The update and redraw are skipped when the new list has the same pairs in the same
        // order, compared value by value.
        boolean different = !(progress.size() == mProgress.size());

        if (!different) {
            for (int i = 0; i < progress.size(); i++) {
                Pair<Integer, Integer> a = progress.get(i), b = mProgress.get(i);
                if (!(Objects.equals(a.first, b.first) && Objects.equals(a.second, b.second))) {
                    different = true;
                    break;
                }
            }
        }

        if (!different) return;

        // The caller's elements are copied into the internal list, so later adding or removing in
        // the caller's list does not change what is drawn.
        mProgress.clear();
        mProgress.addAll(progress);

        mUnits = 0;
        int progressParts = 0;
        for (Pair<Integer, Integer> p : mProgress) {
            mUnits += p.second;
            progressParts += p.first;
        }

        // For pairs (1,2) and (3,3) the sums are 4 of 5 units, so the plain pill fills 0.8 of the
        // width.
        mTotalProgress = NumberCommon.clamp((float) progressParts / (float) mUnits, 0F, 1F);
        invalidate();
    }

    /**
     * A segment of n units spans n lengths plus n-1 gaps, so length 58 and gap 2 give 118 for 2
     * units. The fill width is that span times progress/units clamped to 0..1, so progress 1 of 2
     * gives 59.
     */
    private void calcRightBound(int progress, int units, float left, float segmentSize) {
        float bounds = segmentSize;
        for (int i = 1; i < units; i++)
            bounds += mSegmentGapSize + segmentSize;

        mInterRightBound = left + bounds;
        mInterSegmentClip = NumberCommon.clamp((float) progress / (float) units, 0F, 1F) * bounds;
    }

    /**
     * Draws one pill: two end circles with a radius of half the height, joined by a rectangle in
     * the fill color. The same shape is then repainted in the active color, clipped from the left
     * to the progress ratio of the width.
     */
    private void drawSimple(@NonNull Canvas canvas) {
        final float h = getHeight(), w = getWidth(), r = h / 2F;

        canvas.drawCircle(r, r, r, mPntFill);
        canvas.drawCircle(w - r, r, r, mPntFill);
        canvas.drawRect(r, 0, w - r, h, mPntFill);

        float clip = w * mTotalProgress;
        if (clip > 0F) {
            canvas.save();
            canvas.clipRect(0F, 0F, clip, h);
            canvas.drawCircle(r, r, r, mPntActive);
            canvas.drawCircle(w - r, r, r, mPntActive);
            canvas.drawRect(r, 0, w - r, h, mPntActive);
            canvas.restore();
        }
    }

    private void drawEvenlyDistributed(@NonNull Canvas canvas) {
        final float h = getHeight(), w = getWidth(), r = h / 2F;

        // One unit or one pair gives nothing to divide, so the plain pill is drawn.
        if (mUnits <= 1 || mProgress.size() <= 1) {
            drawSimple(canvas);
            return;
        }

        // Equal widths share what remains after the gaps, rounded to whole pixels: width 300,
        // three pairs and 2-pixel gaps give round(296 / 3) = 99.
        float segmentSize = Math.round((w - (mProgress.size() - 1F) * mSegmentGapSize) / mProgress.size());
        // Below the minimum segment length the plain pill is drawn instead.
        if (segmentSize < mSegmentSize) {
            drawSimple(canvas);
            return;
        }

        float left = 0F, right = segmentSize;
        Pair<Integer, Integer> pr;

        // Each step moves left past the previous segment and one gap. The first segment gets a
        // rounded left end, and the last gets a rounded right end that always reaches the view's
        // right edge, which absorbs rounding differences.
        for (int i = 0; i < mProgress.size(); left = right + mSegmentGapSize, right = left + segmentSize, i++) {
            pr = mProgress.get(i);
            // A segment turns active only once completed equals its total; partial progress stays
            // in the fill color.
            Paint active = Objects.equals(pr.first, pr.second) ? mPntActive : mPntFill;
            if (i == 0) {
                canvas.drawCircle(r, r, r, active);
                canvas.drawRect(r, 0, right, h, active);
            } else if (i == mProgress.size() - 1) {
                canvas.drawRect(left, 0, w - r, h, active);
                canvas.drawCircle(w - r, r, r, active);
            } else
                canvas.drawRect(left, 0, right, h, active);
        }
    }

    private void drawInRelation(@NonNull Canvas canvas) {
        final float h = getHeight(), w = getWidth(), r = h / 2F;

        if (mUnits <= 1 || mProgress.size() <= 1) {
            drawSimple(canvas);
            return;
        }

        // Here each unit gets an equal length: width 300, 5 units and 2-pixel gaps give round(292
        // / 5) = 58.
        float segmentSize = Math.round((w - (mUnits - 1F) * mSegmentGapSize) / mUnits);

        if (segmentSize < mSegmentSize) {
            drawSimple(canvas);
            return;
        }

        Pair<Integer, Integer> pr;
        float left = 0F;

        // The next segment starts one gap after the right bound just computed for the current one,
        // so calcRightBound must run before that bound is read.
        for (int i = 0; i < mProgress.size(); left = mInterRightBound + mSegmentGapSize, i++) {
            pr = mProgress.get(i);
            calcRightBound(pr.first, pr.second, left, segmentSize);

            // For the first segment left is 0, so the clip width can serve directly as the clip's
            // right edge.
            if (i == 0) {
                canvas.drawCircle(r, r, r, mPntFill);
                canvas.drawRect(r, 0, mInterRightBound, h, mPntFill);
                if (mInterSegmentClip > 0F) {
                    canvas.save();
                    canvas.clipRect(0F, 0F, mInterSegmentClip, h);
                    canvas.drawCircle(r, r, r, mPntActive);
                    canvas.drawRect(r, 0, mInterRightBound, h, mPntActive);
                    canvas.restore();
                }
            } else if (i == mProgress.size() - 1) {
                // The last segment stretches to the right edge whatever its computed bound; its
                // clip still uses the computed fill width measured from left.
                canvas.drawRect(left, 0, w - r, h, mPntFill);
                canvas.drawCircle(w - r, r, r, mPntFill);
                if (mInterSegmentClip > 0F) {
                    canvas.save();
                    canvas.clipRect(left, 0F, left + mInterSegmentClip, h);
                    canvas.drawRect(left, 0, w - r, h, mPntActive);
                    canvas.drawCircle(w - r, r, r, mPntActive);
                    canvas.restore();
                }
            } else {
                canvas.drawRect(left, 0, mInterRightBound, h, mPntFill);
                if (mInterSegmentClip > 0F) {
                    canvas.save();
                    canvas.clipRect(left, 0F, left + mInterSegmentClip, h);
                    canvas.drawRect(left, 0, mInterRightBound, h, mPntActive);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // mEvenly is fixed at construction from the styled attribute and is true by default.
        if (mEvenly) drawEvenlyDistributed(canvas);
        else drawInRelation(canvas);
    }
}
