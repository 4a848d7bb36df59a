/*
 * A FrameLayout that takes over a single-finger downward drag when its scroller is at the top.
 * During the drag it shifts its children, fades and spins a progress image, and calls performClick
 * when the drag is released at full distance. A small state machine drives the gesture:
 * ACTION_DOWN moves it to PRE_SLOP, and onInterceptTouchEvent enters REFRESHING after the touch
 * slop. onTouchEvent then animates until up or cancel resets everything. onLayout must have found
 * the scroller and the child with id pull_to_refresh_progress before touches arrive. The pull
 * distances come from the window size read in the constructor.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ScrollingView;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.activities.R;

/**
 * Pull down - to - refresh widget showing a scrolling progress icon with additional feedbacks
 */
public class PullToRefresh extends FrameLayout {
    /**
     * The window length left beyond mMaxOffset; it damps the overshoot in onTouchEvent.
     */
    private final float mOverlongSize;
    /**
     * The full pull distance, 15% of the window side chosen in the constructor.
     */
    private final float mMaxOffset;
    /**
     * The scaled touch slop, which is the downward distance needed before interception.
     */
    private final float mSlop;

    private final int mColorHighlight;
    private final int mColorNormal;

    private final Vibrator mVibrator;

    private final boolean  mFreeToPull;     // No special handling/view detection, if true

    private final Class<?> mClazzScroller;  // Class identifier for scroller to look for

    /**
     * Assigned in onLayout; touch handling uses it without a null check, so a child with that id
     * is required.
     */
    private ImageView mMyProgress  = null;

    /**
     * Set in onLayout; the first scroller found that implements ScrollingView.
     */
    private ScrollingView mScrollingView         = null;    // Scrolling view implementing ScrollingView
    /**
     * Set in onLayout when the found scroller is a ListView instead.
     */
    private ListView      mAlternateScrollingView= null;    // Scrolling view (ListView)

    /* ******************************************************************************************* *
     * Constructor
     * ******************************************************************************************* */

    public PullToRefresh(@NonNull Context context) {
        this(context, null, 0);
    }

    public PullToRefresh(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefresh(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mSlop = ViewConfiguration.get(context)
                .getScaledTouchSlop();

        boolean landscape = context.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        /*
         * The maximum position of the sliding progress icon (here mMaxOffset) is derived from
         * the window size instead of the view's height.
         */
        Point  point = new Point();
        CoreUIUtils.extractWindowBounds(context, false, point);

        // Landscape takes the smaller side and portrait the larger. For a 1080x2340 portrait
        // window max is 2340, so mMaxOffset is 351 and mOverlongSize is 1989.
        float max = landscape ? Math.min(point.x, point.y) : Math.max(point.x, point.y);
        mMaxOffset = max*0.15F;
        mOverlongSize=max-mMaxOffset;

        // Indices 0 and 1 follow the order of the attribute array passed in.
        try( TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.yfSolidColor, androidx.appcompat.R.attr.colorControlNormal}) ) {
            mColorHighlight = ta.getColor(0, Color.YELLOW);
            mColorNormal = ta.getColor(1, Color.WHITE);
        }

        mVibrator=CoreUIUtils.extractVibrator(context);

        String className;

        try( TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh, defStyleAttr, 0) ) {

            // "View class identifier" to look for in the current view tree
            className   = ta.getString(R.styleable.PullToRefresh_verticalScrollerClass);

            // No view detection if true
            mFreeToPull = ta.getBoolean(R.styleable.PullToRefresh_freeToPull, false);
        }

        Class<?> clazz;

        // A blank or unknown class name falls back silently to ScrollingView.
        if( className!=null && !className.isBlank() ) {
            try {
                clazz = Class.forName(className);
            }
            catch (ClassNotFoundException ignored) {
                clazz = ScrollingView.class;
            }
        }
        else
            clazz=ScrollingView.class;

        mClazzScroller=clazz;
    }

    /* ******************************************************************************************* *
     * Private helper
     * ******************************************************************************************* */

    private enum GestureState {
        /**
         * IDLE means no gesture, PRE_SLOP means a down was accepted and the slop is awaited, and
         * REFRESHING means the drag has been intercepted. goNext only moves forward and throws
         * from REFRESHING, so callers reset to IDLE directly.
         */
        IDLE,
        PRE_SLOP,
        REFRESHING;

        private GestureState goNext() {
            return switch( this ) {
                case IDLE ->
                        PRE_SLOP;
                case PRE_SLOP ->
                        REFRESHING;
                case REFRESHING ->
                        throw new IllegalStateException("Wrong state to perform traversing.");
            };
        }
    }

    /**********************************************************************************************/

    private final   PointF       mPtDown    = new PointF();
    /**
     * The previous clamped offset, compared with the current one to detect entering or leaving the
     * maximum.
     */
    private         float        mLastOffset= 0;
    private         GestureState mState     = GestureState.IDLE;

    /**
     * Allows pulling only with exactly one pointer. A ListView counts as at the top when it is
     * empty, or when position 0 is visible with its top at or below the list's top. A
     * ScrollingView counts when its vertical offset is 0. When there is no scroller and free pull
     * is off, it returns false.
     */
    private boolean canPullingDown(@NonNull MotionEvent ev) {
        boolean rc;

        if( ev.getPointerCount()==1 ) {
            if( mFreeToPull )
                rc=true;
            else
                if( mAlternateScrollingView!=null ) {
                    if( mAlternateScrollingView.getChildCount()==0 )
                        rc=true;
                    else
                        rc=mAlternateScrollingView.getFirstVisiblePosition()==0 &&
                           mAlternateScrollingView.getChildAt(0).getTop()>=0;
                }
                else
                    rc=mScrollingView!=null && mScrollingView.computeVerticalScrollOffset()==0;   // use only one dimension, no need to support both directions
        }
        else
            rc=false;

        return rc;
    }

    @SuppressWarnings( {"RedundantSuppression", "SwitchIntDef"} )
    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        boolean rc;

        // With no scroller found and free pull off, the view never intercepts; a running pull is
        // hidden and the state is reset.
        if( !mFreeToPull && mAlternateScrollingView==null && mScrollingView==null ) {
            rc = false;

            if( mState==GestureState.REFRESHING ) {
                ViewParent parent = getParent();

                if( parent!=null )
                    parent.requestDisallowInterceptTouchEvent(false);

                mMyProgress.setVisibility(GONE);
            }

            mState = GestureState.IDLE;

            return rc;
        }

        rc=false;

        int  actionMasked=ev.getActionMasked();

        switch( actionMasked ) {
            case MotionEvent.ACTION_DOWN -> {
                // Resetting to IDLE before goNext means a stale state cannot reach the throwing
                // REFRESHING branch.
                if( canPullingDown(ev) ) {
                    mState=GestureState.IDLE;
                    mPtDown.set(ev.getRawX(), ev.getRawY());
                    mState = mState.goNext();
                }
            }
            case MotionEvent.ACTION_MOVE -> {
                // Upward or short moves keep waiting; losing the top position or gaining a second
                // finger drops back to IDLE.
                if( canPullingDown(ev) ) {
                    if( mState==GestureState.PRE_SLOP && (ev.getRawY()-mPtDown.y) >= mSlop ) {
                        ViewParent parent = getParent();

                        // Without a parent the gesture is dropped instead of intercepted.
                        if( parent!=null ) {
                            mState=mState.goNext();

                            // Re-initialisation for this circuit...
                            mLastOffset = 0;
                            mPtDown.set(ev.getRawX(), ev.getRawY());

                            // Stops ancestors from intercepting the drag while the pull runs.
                            parent.requestDisallowInterceptTouchEvent(true);

                            mMyProgress.setTranslationY(0);
                            mMyProgress.setRotation(0);
                            mMyProgress.setAlpha(0);
                            mMyProgress.setScaleX(1);
                            mMyProgress.setScaleY(1);
                            mMyProgress.setVisibility(VISIBLE);
                            mMyProgress.setImageTintList(ColorStateList.valueOf(mColorNormal));

                            // Intercepting sends the rest of the gesture to onTouchEvent.
                            rc = true;
                        }
                        else
                            mState = GestureState.IDLE;
                    }
                }
                else
                    mState = GestureState.IDLE;
            }
            case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if( mState == GestureState.REFRESHING ) {
                    ViewParent parent = getParent();
                    if( parent!=null )
                        parent.requestDisallowInterceptTouchEvent(false);

                    mMyProgress.setVisibility(GONE);
                }

                mState = GestureState.IDLE;
            }
        }

        return rc;
    }

    @SuppressWarnings( {"RedundantSuppression", "SwitchIntDef"} )
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Acts only while REFRESHING and while canPullingDown still holds; any other case aborts
        // the pull in the else branch.
        if( canPullingDown(ev) && mState == GestureState.REFRESHING ) {
            switch( ev.getActionMasked() ) {
                case MotionEvent.ACTION_MOVE -> {
                    // Distance between start point and current point
                    float distance = ev.getRawY() - mPtDown.y;

                    // Provide page with a small overlongTranslation
                    float offset   = NumberCommon.clamp(distance, 0F, mMaxOffset);
                    // Beyond mMaxOffset the excess e adds e*(1-e/mOverlongSize), which grows ever
                    // more slowly. With max 351 and overlong 1989, a distance of 551 gives e=200,
                    // an extra of about 179.9 and a translation of about 530.9.
                    float overlong = distance > mMaxOffset ? (distance - mMaxOffset) * (1 - (distance - mMaxOffset) / mOverlongSize) : 0F;
                    float overlongTranslation = offset + overlong;

                    for( int i = 0; i < getChildCount(); i++ )
                        getChildAt(i).setTranslationY(overlongTranslation);

                    // Alpha and rotation follow the clamped offset, so half the pull gives alpha
                    // 0.5 and 180 degrees. The icon is centred in the gap above the shifted
                    // content.
                    mMyProgress.setAlpha(offset / mMaxOffset);
                    mMyProgress.setTranslationY(overlongTranslation/2 - mMyProgress.getHeight()/2F);
                    mMyProgress.setRotation(360 * offset / mMaxOffset);

                    // Reached max or back to normal...
                    boolean reachedMax       = offset == mMaxOffset && mLastOffset != offset;
                    boolean returnedToNormal = offset != mMaxOffset && mLastOffset == mMaxOffset;

                    mLastOffset = offset;

                    observeStates(reachedMax, returnedToNormal);
                }
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    for( int i = 0; i < getChildCount(); i++ )
                        getChildAt(i).setTranslationY(0);

                    ViewParent parent = getParent();
                    if( parent!=null )
                        parent.requestDisallowInterceptTouchEvent(false);

                    mMyProgress.setVisibility(GONE);

                    if( ev.getActionMasked() == MotionEvent.ACTION_UP && mState == GestureState.REFRESHING ) {
                        // Releasing at or past the full distance clicks, for example at 400 with
                        // max 351; a shorter release does not.
                        if( NumberCommon.clamp((ev.getRawY()-mPtDown.y), 0F, mMaxOffset) == mMaxOffset )
                            performClick();
                    }

                    mState = GestureState.IDLE;
                }
            }
        }
        else {
            // A second finger, content leaving the top or a state other than REFRESHING ends the
            // pull and restores the children.
            if( mState == GestureState.REFRESHING ) {
                for( int i = 0; i < getChildCount(); i++ )
                    getChildAt(i).setTranslationY(0);

                ViewParent parent = getParent();
                if( parent!=null )
                    parent.requestDisallowInterceptTouchEvent(false);

                mMyProgress.setVisibility(GONE);
            }

            mState = GestureState.IDLE;
        }

        return false;
    }

    /* ******************************************************************************************* *
     * Private helper
     * ******************************************************************************************* */

    private void observeStates(boolean reachedMax, boolean returnedToNormal) {
        // Entering the maximum triggers a heavy haptic click on API 29 and above, highlights the
        // icon and pulses its scale through 1, 0.8, 1.2 and back to 1. End or cancel of the
        // animation restores a scale of 1, and leaving the maximum restores the normal tint.
        if( reachedMax ) {
            if( mVibrator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                mVibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));

            mMyProgress.setImageTintList(ColorStateList.valueOf(mColorHighlight));

            ValueAnimator animator = ValueAnimator.ofFloat(1, 0.8F, 1.2F, 1);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float scale = (float) animation.getAnimatedValue();
                mMyProgress.setScaleX(scale);
                mMyProgress.setScaleY(scale);
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    mMyProgress.setScaleX(1);
                    mMyProgress.setScaleY(1);
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {
                }
            });

            animator.start();
        }
        else if( returnedToNormal ) {
            mMyProgress.setImageTintList(ColorStateList.valueOf(mColorNormal));
        }
    }

    /**
     * Depth-first search in pre-order over the descendants of parent, excluding parent itself. It
     * returns the first view whose class is clazz or a subclass of it, or null.
     */
    private static View findView(@NonNull final ViewGroup parent, final Class<?> clazz) {
        int  totalCount=parent.getChildCount();

        for( int  vpi=0; vpi<totalCount; vpi++ ) {
            final View childView = parent.getChildAt(vpi);

            if( clazz.isAssignableFrom(childView.getClass()) )
                return childView;

            if( childView instanceof ViewGroup ) {
                View  found=findView((ViewGroup) childView, clazz);

                if( found!=null )
                    return found;
            }
        }

        return null;
    }

    /* ******************************************************************************************* *
     * Overridden methods
     * ******************************************************************************************* */

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Repeated on every layout. When nothing matches, or the match is neither a ScrollingView
        // nor a ListView, the earlier fields stay as they were.
        View scrollView=mFreeToPull ? null : findView(this, mClazzScroller);

        if( scrollView!=null ) {
            // ScrollingView is checked first, so a view that is both is handled as a
            // ScrollingView.
            if( ScrollingView.class.isAssignableFrom(scrollView.getClass()) )
                mScrollingView=(ScrollingView) scrollView;
            else
                if( ListView.class.isAssignableFrom(scrollView.getClass()) )
                    mAlternateScrollingView=(ListView) scrollView;
        }

        int    childCount=this.getChildCount();

        View  child;

        // Only direct children are searched, and the first ImageView with the progress id wins.
        for( int  idx=0; idx<childCount; idx++ )
            if( (child=getChildAt(idx)) instanceof ImageView && child.getId()==R.id.pull_to_refresh_progress ) {
                mMyProgress = (ImageView) child;
                break;
            }
    }
}
