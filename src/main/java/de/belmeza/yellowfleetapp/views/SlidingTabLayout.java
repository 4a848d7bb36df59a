/*
 * A horizontal scroll view holding a single LinearLayout strip of TextView tabs, built from a
 * ViewPager's adapter. The pager's page-change listener drives three things: where the strip's
 * underline sits and how far it has moved, the scroll position of the row, and which tab is drawn
 * as selected. A tap on a tab sets the pager's current item, and the change comes back through
 * that same listener. setDistributeEvenly must be called before setViewPager, because the tabs'
 * layout parameters are chosen while they are built.
 */
package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs above a {@link ViewPager}: one tab per page with the page's title. A tap on a tab
 * shows its page; an underline follows the pager while it scrolls and marks the selected page.
 * With {@link #setDistributeEvenly(boolean)} the tabs share the width equally.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Horizontal padding of each tab. Three times this value is also the margin kept to the left
     * of the followed tab when the row scrolls.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_THICKNESS_DP = 3;

    private final TabStrip mStrip;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;
    /**
     * Kept in a field so that this same listener object can be removed from the previous pager in
     * setViewPager.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // Called again and again during a drag or settle. position is the left one of the two
            // pages on screen, and positionOffset is the fraction (0..1) of the way to the next
            // page.
            mStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(final int position) {
            // Snaps the underline and the row to the selected page with no offset, and moves the
            // selected state and full opacity to its tab.
            mStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
            updateSelection(position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // Nothing
        }
    };

    public SlidingTabLayout(final Context context) {
        this(context, null);
    }

    public SlidingTabLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // fillViewport lets the strip stretch to the view's width. Evenly spread tabs (width 0,
        // weight 1) need that width to share.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        // The underline colour is the theme's colorAccent, or a fixed fallback colour when the
        // theme does not define one.
        mStrip = new TabStrip(context, themeColor(context, android.R.attr.colorAccent, Color.rgb(0xFF, 0xC1, 0x07)));
        addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * With true, every tab gets the same share of the width, otherwise each is as wide as its title.
     */
    public void setDistributeEvenly(final boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from now on. Call it
     * after the pager has its adapter.
     */
    public void setViewPager(final ViewPager viewPager) {
        // Detaches from the previous pager and drops its tabs first, so a second call, or a call
        // with null, leaves no old listener and no old tabs behind.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }

        mStrip.removeAllViews();
        mViewPager = viewPager;

        // With null the row stays empty and no pager is followed.
        if (viewPager == null) return;

        viewPager.addOnPageChangeListener(mPageListener);

        final PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter the listener is still registered, but no tabs are built. Tabs for an
        // adapter set later need another call.
        if (adapter == null) return;

        for (int i = 0; i < adapter.getCount(); i++) {
            final TextView tab = createTab(getContext());
            final CharSequence title = adapter.getPageTitle(i);
            // A page without a title gets an empty tab.
            tab.setText(title != null ? title : "");

            // Weight 1 with width 0 splits the strip's width equally. Otherwise each tab takes the
            // width of its title plus padding.
            if (mDistributeEvenly) {
                mStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            } else {
                mStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            // The loop index is copied for the lambda. mViewPager is read at tap time, so a tap
            // goes to the pager attached at that moment.
            final int page = i;
            tab.setOnClickListener(v -> {
                if (mViewPager != null) mViewPager.setCurrentItem(page);
            });
        }

        // Marks the pager's current page at once, because no page-change callback arrives until
        // the pager moves.
        final int current = viewPager.getCurrentItem();
        mStrip.onPageScrolled(current, 0f);
        updateSelection(current);
    }

    private TextView createTab(final Context context) {
        final TextView tab = new TextView(context);
        final int padding = (int) dp(TAB_PADDING_DP);

        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setSingleLine(true);
        // No vertical padding: the tab takes the height of the row and centres its title.
        tab.setPadding(padding, 0, padding, 0);

        final TypedValue outValue = new TypedValue();
        // Gives the tab the theme's touch-feedback background when the theme resolves
        // selectableItemBackground. Otherwise the tab has no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            tab.setBackgroundResource(outValue.resourceId);
        }
        return tab;
    }

    /**
     * The selected tab gets the selected state and full opacity; every other tab is dimmed to 60
     * %.
     */
    private void updateSelection(final int position) {
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            final View tab = mStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
    }

    private void scrollToTab(final int position, final float positionOffset) {
        // Ignores positions that have no tab, for example callbacks that arrive when no tabs have
        // been built.
        if (position < 0 || position >= mStrip.getChildCount()) return;

        final View tab = mStrip.getChildAt(position);
        // The scroll target follows the underline: the tab's left edge plus the scrolled fraction
        // of its width. Example: a tab at 400 px that is 200 px wide, at offset 0.5, gives 500 px
        // before the margin is subtracted.
        int target = tab.getLeft() + (int) (positionOffset * tab.getWidth());

        // Keeps the selected tab a little away from the left edge when the row is scrolled.
        if (position > 0 || positionOffset > 0) target -= (int) dp(TAB_PADDING_DP * 3);
        // Only the first tab at rest keeps its exact edge. The clamp at 0 prevents a negative
        // scroll for tabs closer to the left than the margin.
        scrollTo(Math.max(0, target), 0);
    }

    private float dp(final float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Reads one theme attribute as a colour. The finally block recycles the TypedArray even if
     * getColor throws.
     */
    private static int themeColor(final Context context, final int attr, final int fallback) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /**
     * The row of tabs. Draws the underline below the selected tab, moving between two tabs while the
     * pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mThickness;
        /**
         * The page and the fraction last reported by the pager. onDraw places the underline from
         * these two values.
         */
        private int mPosition;
        private float mOffset;

        TabStrip(final Context context, final int color) {
            super(context);
            // LinearLayout skips onDraw by default. This turns drawing on so the underline is
            // painted.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mIndicatorPaint.setColor(color);
            mThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_THICKNESS_DP, context.getResources().getDisplayMetrics());
        }

        void onPageScrolled(final int position, final float offset) {
            mPosition = position;
            mOffset = offset;
            // Redraws the strip, so the underline moves with every scroll callback.
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull final Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn before the tabs exist, or for a position outside them.
            if (mPosition < 0 || mPosition >= getChildCount()) return;

            final View tab = getChildAt(mPosition);
            float left = tab.getLeft();
            float right = tab.getRight();

            // Blends linearly between the edges of the current tab and the next one. Example:
            // offset 0.25, current tab 0..100 and next tab 100..250 give left 25 and right 137.5,
            // so the underline also changes width when the tabs differ in width. The last tab has
            // no next one and keeps its own edges.
            if (mOffset > 0f && mPosition < getChildCount() - 1) {
                final View next = getChildAt(mPosition + 1);
                left = mOffset * next.getLeft() + (1f - mOffset) * left;
                right = mOffset * next.getRight() + (1f - mOffset) * right;
            }

            // A band mThickness pixels high along the bottom of the strip, spanning from left to
            // right.
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
