/*
 * Draws one compact state tile in one of three layouts, chosen by the StateItem type. The default
 * layout puts a progress graphic (ring, tacho needle or star fill) in a square at the left, with
 * an icon and a tendency arrow over it and a value line and an info area to its right. An IMAGE
 * item shows only an icon across the view, and a TITLE item shows an icon and one title line.
 * performInit builds the paints, rectangles and a placeholder state, performLayout derives every
 * rectangle from mRectView and sizes the text, and performDraw reads colors and progress from the
 * current StateItem on every draw. Text sizes are shared across instances through static fields:
 * setLayoutMode collects the widest texts, the view in mode 1 computes sizes from them on layout,
 * and views in other modes reuse those sizes.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.belmeza.api.FleetCommands;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.items.StateItem;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class StateView extends CustomBaseView {

    private static final String TAG = "StateView";

    /**
     * Used as the progress maximum of the placeholder state, so its progress reads as a
     * percentage.
     */
    private static final int DEFAULT_PROGRESS_MAX = 100;

    // Enums =======================================================================================

    @SuppressWarnings("unused")
    public enum ProgressType { HIDE, RING, TACHO, STAR }
    /**
     * drawTendency has a drawable only for DOWN, NONE, UP and ALERT, so HIDE draws nothing.
     */
    public enum Tendency { HIDE, DOWN, NONE, UP, ALERT }

    /**
     * Each constant holds one bit value, and contains tests membership bitwise.
     */
    public enum ProgressStyle {

        NORMAL      (0x00),
        REVERSE     (0x01),
        GRADIENT    (0x02),
        USE_SECOND  (0x04);

        private final int mValue;

        ProgressStyle(int value) {
            mValue = value;
        }

        /**
         * True when every bit of value is already set in mask. For example, mask GRADIENT (2) and
         * value REVERSE (1) give 2|1 = 3, which is not 2, so the result is false. Because NORMAL
         * is 0, contains(mask, NORMAL) is true for any mask.
         */
        public static boolean contains(ProgressStyle mask, ProgressStyle value) {
            return mask.mValue == (mask.mValue | value.mValue);
        }
    }

    // Content =====================================================================================

    private static final ProgressType  DEFAULT_PROGRESS_TYPE   = ProgressType.HIDE;
    private static final ProgressStyle DEFAULT_PROGRESS_STYLE  = ProgressStyle.NORMAL;
    private static final Tendency      DEFAULT_TENDENCY        = Tendency.HIDE;

    // Statics =====================================================================================

    private static float sValueSize;
    private static Typeface sValueTypeFace;
    /**
     * Stays null until setLayoutMode runs, and while it is null performLayout always takes the
     * calibration branch.
     */
    private static String[] sValueMeasure;

    private static float sInfoSize;
    private static Typeface sInfoTypeFace;
    private static String[] sInfoMeasure;

    /**
     * Smallest title size that fits any TITLE view laid out so far, shared by all instances and
     * drawn by each of them. Every constructor resets it to Float.MAX_VALUE.
     */
    private static float gTitleFontSize;

    // Resources ===================================================================================

    private Rect mRectProgress;
    private Rect mRectIcon;
    private Rect mRectTendency;
    private Rect mRectTitle;
    private Rect mRectValue;
    private Rect mRectInfo;

    // Ressources ==================================================================================

    private Paint mPaint;
    private Paint mPaintSec;
    private Paint mPaintBack;
    private TextPaint mPaintTitle;
    private TextPaint mPaintValue;
    private TextPaint mPaintInfo;

    /**
     * Reused on each title draw, so no metrics object is allocated per frame.
     */
    private final Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();

    // Layout ======================================================================================

    private StateItem mState;

    private int mBackgroundColor;

    private int mSectionTextColor;

    @Override
    protected void performInit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        mBackgroundColor = GraphicHelper.resolveResRef(context, android.R.attr.colorBackground, R.color.module_btn_background);
        mSectionTextColor = GraphicHelper.resolveResRef(context, R.attr.yfSolidColor     , R.color.highlight);

        mPadding = 0;

        mPaintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaintTitle.setTextAlign(Paint.Align.LEFT);
        mPaintTitle.setTypeface(getFontInterstate(false));

        mPaintValue = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaintValue.setTextAlign(Paint.Align.LEFT);
        mPaintValue.setTypeface(getFontInterstate(false));

        mPaintInfo  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaintInfo .setAntiAlias(true);
        mPaintInfo .setTextAlign(Paint.Align.LEFT);
        mPaintInfo .setTypeface(getFontInterstate(false));

        mPaint     = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mPaintSec  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mPaintBack = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        mRectProgress = new Rect();
        mRectIcon     = new Rect();
        mRectTendency = new Rect();
        mRectTitle    = new Rect();
        mRectValue    = new Rect();
        mRectInfo     = new Rect();

        // Placeholder state with empty texts, type EMPTY, progress 0 of 100, and hidden progress
        // and tendency, so the view can lay out and draw before setState supplies real data. The
        // color arguments are theme attribute ids, turned into colors through the getters with
        // getContext() at draw time. The anonymous subclass ignores request data and always
        // returns an empty Data.
        mState = new StateItem("", "", StateItem.Type.EMPTY, FleetCommands.Cmd.EMPTY, 0, DEFAULT_PROGRESS_MAX, DEFAULT_PROGRESS_TYPE, DEFAULT_PROGRESS_STYLE, DEFAULT_TENDENCY,
                R.attr.yfStateBtnProgressBackground,
                R.attr.yfStateBtnProgressNormal,
                R.attr.yfStateBtnProgressNormal,
                R.attr.yfStateBtnProgressNormal,
                R.attr.yfStateBtnProgressNormal,
                R.attr.yfStateBtnProgressNormal,
                R.attr.yfStateBtnProgressNormal,
                android.R.attr.textColor,
                android.R.attr.textColor,
                android.R.attr.textColor,
                android.R.attr.colorBackground,
                R.attr.yfStateBtnInactive,
                R.attr.yfStateBtnIcon,
                R.attr.yfStateBtnProgressFail) {
                    @Override
                    protected Data parseData(StateRequestData requestResponse, boolean refresh, List<Driver.Storage> storages) {
                        return defaultData();
                    }
                    @Override
                    protected Data defaultData() {
                        return new StateItem.Data();
                    }
                };
        // Only the value attribute is read from XML. The finally block recycles the TypedArray
        // even when reading it throws.
        if(attrs != null) {
            TypedArray styledAttributes = null;
            try {
                styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StateView, defStyleAttr, defStyleRes);
                mState.setValue(styledAttributes.getString(R.styleable.StateView_value));
            } finally {
                if (styledAttributes != null) {
                    styledAttributes.recycle();
                }
            }
        }
    }

    @Override
    protected void performLayout(int w, int h) {
        int padding2  = dpToPx(2);
        int padding4  = dpToPx(4);
        int padding6  = dpToPx(6);

        // Halving and then doubling rounds the height down to an even number. For example, a
        // height of 101 gives a step of 50 and a square of 100, anchored at the top-left of
        // mRectView and inset 2dp on each side.
        int progressStep = mRectView.height() / 2;

        int progressSize = 2 * progressStep;
        mRectProgress.set(mRectView.left, mRectView.top, mRectView.left + progressSize, mRectView.top + progressSize);
        mRectProgress.inset(padding2, padding2);

        // An IMAGE item uses the whole view width less 6dp per side, and mRectTendency is left
        // unchanged because performDraw draws no tendency for it.
        if(mState.getType() == StateItem.Type.IMAGE) {
            mRectIcon.set(mRectView);
            mRectIcon.inset(padding6, 0);
        } else {
            mRectIcon.set(mRectProgress);
            mRectIcon.inset(padding2, padding2);

            // The tendency box is a centered third of the progress box. For example, a height of
            // 96 gives a size of 31 and an inset of (96-31)/2 = 32 per side, which leaves a 32px
            // square.
            int tendencySize = (int) (0.33f * mRectProgress.height());
            int tendencyPosi = (mRectProgress.height() - tendencySize) / 2;

            mRectTendency.set(mRectProgress);
            mRectTendency.inset(tendencyPosi, tendencyPosi);
        }

        mRectTitle.set(mRectView.left, mRectView.top, mRectView.right, mRectView.bottom);
        // Keeps the upper half of the view. For example, top 0 and bottom 100 give bottom 50.
        mRectTitle.bottom = mRectTitle.bottom - mRectTitle.height() / 2;

        // Value occupies the upper half to the right of the progress box plus 4dp, and info fills
        // the lower half down to 4dp above the bottom.
        mRectValue.set(mRectProgress.right + padding4, mRectView.top, mRectView.right, mRectView.top + mRectView.height() / 2);
        mRectInfo.set(mRectValue.left, mRectValue.bottom, mRectView.right, mRectView.bottom - padding4);

        // Mode 0, or no collected measurement strings, sizes the text against the view's own
        // rectangles.
        if(mLayoutMode == 0 || sValueMeasure == null) {
            // Calibration mode
            calculateTextSize(mPaintValue, mRectValue, 1, 80, true);
            calculateTextSize(mPaintInfo , mRectInfo , 2, 48, true);
        } else {
            // Use with prepared mode
            if(mLayoutMode == 1) {
                // Mode 1 fits the widest collected strings, then stores the sizes and typefaces in
                // the statics so views in other modes match this one.
                sValueSize     = calculateTextShrinked(mPaintValue, mRectValue, 1, 80, sValueMeasure, 2);
                sValueTypeFace = mPaintValue.getTypeface();

                sInfoSize      = calculateTextShrinked(mPaintInfo , mRectInfo , 2, 48, sInfoMeasure , 2);
                sInfoTypeFace  = mPaintInfo .getTypeface();
            } else {
                // Other modes reuse the sizes stored by the mode-1 view and only recompute the
                // text rectangles, so they depend on that view having been laid out first.
                mPaintValue.setTextSize(sValueSize);
                mPaintValue.setTypeface(sValueTypeFace);
                calculateTextRect(mPaintValue, mRectValue, 1, 80);

                mPaintInfo.setTextSize(sInfoSize);
                mPaintInfo.setTypeface(sInfoTypeFace);
                calculateTextRect(mPaintInfo, mRectInfo, 2, 48);
            }
        }

        if (mState.isType(StateItem.Type.TITLE)) {
            mPaintTitle.setTypeface(sTitleTypeFace);

            // Each TITLE view lowers the shared minimum, and since performDraw always draws with
            // gTitleFontSize, every title drawn afterwards uses the smallest size fitted so far.
            int titleFontSize = determineMaxTextSize(mState.getTitle(), mRectTitle);
            gTitleFontSize = Math.min(gTitleFontSize, titleFontSize);
        }
    }

    @Override
    protected void performDraw(Canvas canvas) {
        // setState accepts null, which hides the view, but a pending draw can still arrive, so
        // drawing stops here.
        if(mState == null) {
            return;
        }

        if(mState.getType() == StateItem.Type.IMAGE) {
            drawIcon(canvas, mRectIcon);
        } else if (mState.getType() == StateItem.Type.TITLE) {
            drawIcon(canvas, mRectIcon);
            // An active title in the first tile (id state_0) uses the section text color, other
            // active titles use their title color, and inactive ones use the inactive color.
            int color = mState.getActive()
                    ? isFirst() ? mSectionTextColor : mState.getTitleColor(getContext())
                    : mState.getInactiveColor(getContext());
            mPaintTitle.setColor(getColor(color));
            mPaintTitle.setTextSize(gTitleFontSize);
            mPaintTitle.getFontMetrics(mFontMetrics);
            // Centers the text size vertically above the descent. For example, with bottom 50,
            // height 50, size 30 and a metrics bottom of 8, the baseline is 50 - 8 - 10 = 32.
            float baseline = mRectTitle.bottom - mFontMetrics.bottom - (mRectTitle.height() - mPaintTitle.getTextSize())/2;
            canvas.drawText(mState.getTitle(), mRectTitle.left, baseline, mPaintTitle);
        } else {
            drawProgress  (canvas, mRectProgress, mPaint, mPaintSec, mPaintBack);
            drawIcon      (canvas, mRectIcon);
            drawTendency  (canvas, mRectTendency);

            mPaintValue.setColor (getColor(mState.getActive() ? mState.getValueColor (getContext()) : mState.getInactiveColor(getContext())));
            drawText(canvas, mPaintValue, mRectValue, mState.getValue(), 1, false);

            mPaintInfo .setColor (getColor(mState.getActive() ? mState.getInfoColor  (getContext()) : mState.getInactiveColor(getContext())));
            drawText(canvas, mPaintInfo , mRectInfo, mState.getInfo() , 2, true);
        }
    }

    // Logic =======================================================================================

    private static int determineMaxTextSize(String text, Rect rect) {
        // Starts at the rectangle height and steps down by one until the text width fits. The
        // post-decrement means the returned value is one below the last size measured: if 40
        // already fits, the loop sets 40 and returns 39. Empty text returns height - 1.
        int size = rect.height();
        Paint paint = new Paint();
        do {
            paint.setTextSize(size--);
        }
        while (size > 0 && paint.measureText(text) > rect.width());
        return size;
    }

    private void drawProgress(Canvas canvas, Rect rect, Paint progressPaint, Paint secProgressPaint, Paint backPaint) {
        if(mState.getProgressType() == ProgressType.HIDE) {
            return;
        }

        RectF rectF = new RectF(rect);
        // On the model Device reports here, the rect for RING and TACHO is shrunk by a fixed
        // factor along its height in landscape or its width in portrait, and it stays centered
        // because half the difference is inset from each side. STAR gets the unshrunk Rect.
        if(Device.get().isGarmin6()) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                float dy = rectF.height() - rectF.height() * 0.893715f;
                rectF.inset(0, 0.5f * dy);
            } else {
                float dx = rectF.width() - rectF.width() * 0.893715f;
                rectF.inset(0.5f * dx, 0);
            }
        }

        final boolean bReverse = ProgressStyle.contains(mState.getProgressStyle(), ProgressStyle.REVERSE);
        final boolean bGradient = ProgressStyle.contains(mState.getProgressStyle(), ProgressStyle.GRADIENT);
        final boolean bUseSecond = ProgressStyle.contains(mState.getProgressStyle(), ProgressStyle.USE_SECOND);

        backPaint.setColor(getColor(mState.getProgressColorBackground(getContext())));
        // The middle color is listed twice at 0.45 and 0.55, so the center band is solid between
        // the two end colors. STAR gets a vertical gradient running from the bottom up, and the
        // other types get a sweep gradient. Both are placed from rect.width() and rect.height()
        // measured from the canvas origin.
        if (bGradient) {
            final int gc[] = {
                    getColor(mState.getProgressColorStart(getContext())),
                    getColor(mState.getProgressColorMid(getContext())),
                    getColor(mState.getProgressColorMid(getContext())),
                    getColor(mState.getProgressColorEnd(getContext()))
            };
            final int gc_sec[] = {
                    getColor(mState.getProgressSecColorStart(getContext())),
                    getColor(mState.getProgressSecColorMid(getContext())),
                    getColor(mState.getProgressSecColorMid(getContext())),
                    getColor(mState.getProgressSecColorEnd(getContext()))
            };
            final float gp[] = {0.05f, 0.45f, 0.55f, 0.95f};
            if (mState.getProgressType() == ProgressType.STAR) {
                progressPaint  .setShader(new LinearGradient(0f, rect.height(), 0f, 0f, gc    , gp, Shader.TileMode.MIRROR));
                secProgressPaint.setShader(new LinearGradient(0f, rect.height(), 0f, 0f, gc_sec, gp, Shader.TileMode.MIRROR));
            } else {
                progressPaint  .setShader(new SweepGradient(rect.width() / 2f, rect.height() / 2f, gc    , gp));
                secProgressPaint.setShader(new SweepGradient(rect.width() / 2f, rect.height() / 2f, gc_sec, gp));
            }
        } else {
            // Without the gradient flag only the start colors are used.
            progressPaint  .setColor(getColor(mState.getProgressColorStart(getContext())));
            secProgressPaint.setColor(getColor(mState.getProgressSecColorStart(getContext())));
        }
        // Needle width for the lines that drawTacho draws.
        if (mState.getProgressType() == ProgressType.TACHO) {
            progressPaint.setStrokeWidth(dpToPx(2));
            secProgressPaint.setStrokeWidth(dpToPx(2));
        }

        // Progress becomes a fraction clamped to [0, 1]. For example, 150 of 100 gives 1.5, which
        // is clamped to 1.
        float progress    = NumberCommon.clamp(NumberCommon.div(mState.getProgress()   , mState.getProgressMax()), 0f, 1f);
        float progressSec = NumberCommon.clamp(NumberCommon.div(mState.getProgressSec(), mState.getProgressMax()), 0f, 1f);

        switch (mState.getProgressType()) {
            case HIDE: break;
            case RING: drawRing(canvas, rectF, progress, progressSec, bReverse, bUseSecond, progressPaint, secProgressPaint, backPaint);  break;
            case TACHO:drawTacho(canvas, rectF, progress, progressSec, bUseSecond, progressPaint, secProgressPaint, backPaint);            break;
            case STAR: drawStar(canvas, rect, progress, progressSec, bReverse, bUseSecond, progressPaint, secProgressPaint, backPaint);    break;
        }
    }

    private void drawStar(Canvas canvas, Rect rect, float progress, float progressSec, boolean bReverse, boolean bUseSecond, Paint progressPaint, Paint secProgressPaint, Paint backPaint) {
        Path path = new Path();

        // Geometry of a five-pointed star built from the 18° and 72° angles of a pentagram, with
        // the top tip at the center of the rect's top edge. For example, a width of 100 gives dy ≈
        // 32.5, so the lower tips sit 32 px left and right of center and 100 px below the top.
        double dl = rect.width() / Math.cos(Math.toRadians(18));
        double dx = rect.width();
        double dy = dx * Math.tan(Math.toRadians(18));

        double bx = dl / (Math.cos(Math.toRadians(72)) + 2d + Math.cos(Math.toRadians(72)));
        double by = bx * Math.sin(Math.toRadians(72));
        double ex = bx * Math.cos(Math.toRadians(72));

        int ox = rect.left + rect.width() / 2;
        int oy = rect.top;
        // One self-crossing stroke visits the tips in pentagram order (top, lower right, left,
        // right, lower left). With Path's default winding fill type, the inner pentagon is filled
        // as well.
        path.moveTo (ox                , oy               );
        path.lineTo((int)(ox + dy)     , (int) (oy + dx  ));
        path.lineTo((int)(ox - ex - by), (int) (oy +  by) );
        path.lineTo((int)(ox + ex + by), (int) (oy +  by) );
        path.lineTo((int)(ox - dy)     , (int) (oy + dx  ));
        path.lineTo(ox               , oy              );
        path.close();

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // The star is drawn into an offscreen layer so the SRC_IN rectangles below keep only the
        // pixels where the star is already drawn, which clips the fill to the star shape. restore
        // composites the layer back.
        canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawPath(path, backPaint);

        progressPaint  .setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        secProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if(mState.getActive()) {
            if (!bReverse) {
                // Fills from the bottom up. For example, progress 0.25 with top 0 and height 100
                // gives py = 75. The secondary value fills only the right half.
                float py = rect.top + rect.height() * (1f - progress);
                canvas.drawRect(rect.left, py, rect.right, rect.bottom, progressPaint);
                if (bUseSecond) {
                    float dxSec = rect.left + rect.width() * 0.5f;
                    float dySec = rect.top + rect.height() * (1f - progressSec);
                    canvas.drawRect(dxSec, dySec, rect.right, rect.bottom, secProgressPaint);
                }
            } else {
                // Reverse fills from the top down to progress × height.
                canvas.drawRect(rect.left, rect.top, rect.right, rect.top + rect.height() * progress, progressPaint);
                if (bUseSecond) {
                    float dxSec = rect.left + rect.width() * 0.5f;
                    canvas.drawRect(dxSec, rect.top, rect.right, rect.top + rect.height() * progressSec, secProgressPaint);
                }
            }
        }
        // The Xfermode is cleared again so that later drawing with these paints, such as the ring
        // or tacho paths, is not composited in SRC_IN mode.
        progressPaint  .setXfermode(null);
        secProgressPaint.setXfermode(null);

        canvas.restore();
    }

    private void drawRing(Canvas canvas, RectF rect, float progress, float progressSec, boolean bReverse, boolean bUseSecond, Paint progressPaint, Paint secProgressPaint, Paint backPaint) {
        RectF rectBack = new RectF(rect);

        // Ring thickness is width/8, or width/7 when a second ring is shown. For example, a width
        // of 112 gives 14 or 16, and the inner ring is inset by half of that.
        float fProgress = rect.width() / (bUseSecond ? 14 : 16) * 2;
        boolean showInnerBack = (mState.getProgressType() == ProgressType.RING);

        float halfFProgress = fProgress / 2;
        canvas.save();

        // Rotating by -90° puts angle 0 at twelve o'clock, so arcs grow clockwise from the top.
        canvas.rotate(-90, rect.centerX(), rect.centerY());

        canvas.drawOval(rect, backPaint);
        if(mState.getActive()) {
            if (!bReverse) {
                // Wedges are filled to the center. The ring shape comes from the
                // background-colored disc punched out at the end. For example, progress 0.25
                // sweeps 90°.
                canvas.drawArc(rect, 0, progress * 360, true, progressPaint);
                if (bUseSecond) {
                    // This changes the caller's RectF in place; rectBack keeps the original so the
                    // center hole can be measured from the full size.
                    rect.inset(halfFProgress, halfFProgress);
                    if (showInnerBack) {
                        canvas.drawOval(rect, backPaint);
                    }
                    canvas.drawArc(rect, 0, progressSec * 360, true, secProgressPaint);
                }
            } else {
                // Reverse fills from the progress angle to the top. For example, 0.25 starts at
                // 90° and sweeps 270°.
                canvas.drawArc(rect, progress * 360, 360 - progress * 360, true, progressPaint);
                if (bUseSecond) {
                    rect.inset(halfFProgress, halfFProgress);
                    if (showInnerBack) {
                        canvas.drawOval(rect, backPaint);
                    }
                    canvas.drawArc(rect, progressSec * 360, 360 - progressSec * 360, true, secProgressPaint);
                }
            }
        }
        if(mState.getProgressType() == ProgressType.RING) {
            // Overwrites backPaint's color with the view background for the center hole.
            // drawProgress sets it again before every later draw.
            backPaint.setColor(getColor(mBackgroundColor));
            rect.set(rectBack);
            rect.inset(fProgress, fProgress);
            canvas.drawOval(rect, backPaint);
        }

        canvas.restore();
    }

    private void drawTacho(Canvas canvas, RectF rect, float progress, float progressSec, boolean bUseSecond, Paint progressPaint, Paint secProgressPaint, Paint backPaint) {
        // Needle radii are half the size minus 2 px, measured from the center.
        float rx = 0.5f *   rect.width() - 2;
        float ry = 0.5f *  rect.height() - 2;
        float ox = rect.centerX();
        float ey = rect.centerY();

        canvas.save();

        canvas.rotate(-90, ox, ey);
        canvas.drawOval(rect, backPaint);
        if(mState.getActive()) {
            // After the -90° rotation, progress 0 points up and 0.5 (180°) points down. The
            // secondary needle is drawn at half length.
            double r = Math.toRadians(progress * 360);
            canvas.drawLine(ox, ey, ox + (float) (rx * Math.cos(r)), ey + (float) (ry * Math.sin(r)), progressPaint);
            if (bUseSecond) {
                double rs = Math.toRadians(progressSec * 360);
                canvas.drawLine(ox, ey, ox + (float) (rx * Math.cos(rs) / 2), ey + (float) (ry * Math.sin(rs) / 2), secProgressPaint);
            }
        }
        canvas.restore();
    }

    private void drawIcon(Canvas canvas, Rect rect) {
        // An icon id of 0 means there is no icon.
        if(mState.getIcon() == 0) {
            return;
        }
        // IMAGE icons keep their icon color whether or not the item is active.
        if(mState.getType() == StateItem.Type.IMAGE) {
            drawDrawable(canvas, rect, mState.getIcon(), getColor(mState.getIconColor(getContext())), true);
        } else {
            int color = mState.getActive()
                    ? mState.getType() == StateItem.Type.TITLE && isFirst() ? mSectionTextColor : mState.getIconColor(getContext())
                    : mState.getInactiveColor(getContext());
            drawDrawable(canvas, rect, mState.getIcon(), getColor(color), true);
        }
    }

    /**
     * The tile with id state_0 is styled as the section header in titles and title icons.
     */
    private boolean isFirst() {
        return this.getId() == R.id.state_0;
    }

    private void drawTendency(Canvas canvas, Rect rect) {
        if(mState.getActive()) {
            // The STAR type tints the tendency arrow with the info color instead of the tendency
            // color, while ALERT always uses its own alert color.
            int color = getColor(mState.getProgressType() == ProgressType.STAR ? mState.getInfoColor(getContext()) : mState.getTendencyColor(getContext()));
            switch (mState.getTendency()) {
                case DOWN:drawDrawable(canvas, rect, R.drawable.ic_tendence_down, color); break;
                case NONE:drawDrawable(canvas, rect, R.drawable.ic_tendence_no  , color); break;
                case UP  :drawDrawable(canvas, rect, R.drawable.ic_tendence_up  , color); break;
                case ALERT:drawDrawable(canvas, rect, android.R.drawable.ic_dialog_alert, getColor(mState.getTendencyAlertColor(getContext()))); break;
            }
        }
    }

    // Overrides ===================================================================================

    public StateView(Context context) {
        super(context);
        // Each new view resets the shared title minimum, so it is recomputed from the views laid
        // out after this one.
        gTitleFontSize = Float.MAX_VALUE;
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gTitleFontSize = Float.MAX_VALUE;
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gTitleFontSize = Float.MAX_VALUE;
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        gTitleFontSize = Float.MAX_VALUE;
    }

    // Interface ===================================================================================

    public void setState(StateItem state) {
        // A non-null state makes the view visible if it was not, or just redraws it, while null
        // removes it from layout with GONE.
        mState = state;
        if(state != null) {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            } else {
                invalidate();
            }
        } else {
            setVisibility(GONE);
        }
    }

    public StateItem getState() {
        return mState;
    }

    public void setLayoutMode(ArrayList<StateItem> items) {
        // Mode 1 makes this view's next layout compute the shared value and info sizes.
        this.mLayoutMode = 1;
        //-- Prepare items text for layout measurement
        ArrayList<String> values    = new ArrayList<>();
        ArrayList<String> interrupt = new ArrayList<>();
        // Only the first eight items are measured. An item that throws is logged and skipped so
        // the rest are still collected.
        for (int index=0, max=Math.min(items.size(), 8); index<max; index++) {
            try {
                items.get(index).getMeasurementTexts(values, interrupt);
            } catch (Exception ex) {
                Logger.get().e(TAG, "setLayoutMode()", ex);
            }
        }
        //-- Determine group values
        List<String> info = new ArrayList<>();
        // Measured in the same font family as drawing, with the shared condensed flag, so the
        // widest string is judged in the font that will render it.
        final TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(getFontInterstate(sFontCondensed));

        float      textSize, textNext = 0f;
        String     text, textValue = "";
        // Keeps the widest value string, and the first one wins on ties. An empty list leaves "".
        for (String textElement : values) {
            textSize = textPaint.measureText(textElement);
            if (textNext < textSize) {
                textNext = textSize;
                textValue = textElement;
            }
        }
        sValueMeasure = new String[]{textValue};

        textNext = 0f;
        text = "";
        // Info texts are uppercased. Every text containing a space is kept, and of the single-word
        // texts only the widest is kept. For example, "ok", "low fuel" and "disconnected" give
        // ["LOW FUEL", "DISCONNECTED"].
        for (String textElement: interrupt) {
            textElement = textElement.toUpperCase();
            textSize = textPaint.measureText(textElement);
            if(textElement.contains(" ")) {
                info.add(textElement);
            } else {
                if (textNext < textSize) {
                    textNext = textSize;
                    text = textElement;
                }
            }
        }

        // The single-word candidate is added last, and only if one was found, so sInfoMeasure can
        // end up empty.
        if(!text.isEmpty()) {
            info.add(text);
        }

        sInfoMeasure = info.toArray(new String[0]);
    }
}
