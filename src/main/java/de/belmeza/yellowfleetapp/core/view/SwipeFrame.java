/*
 * A horizontal swipe container. One three-state counter tracks pointer-0 touches (idle, pressed,
 * swiping) and is shared by onInterceptTouchEvent and onTouchEvent. Once horizontal movement
 * exceeds twice the touch slop, the frame takes over the gesture and shifts every child by the
 * finger distance with a damped overshoot. On release it reports a direction to the listener if
 * the threshold was reached. A static owner id lets only one instance track a gesture at a time.
 * Taps that never become swipes either play a scripted swipe animation on a registered surface or
 * fall through to click and long-click handling, and optional markers and a vibrator give
 * threshold feedback.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rechts-/Linkswisher.
 */
public class SwipeFrame extends FrameLayout {

    /**
     * Mögliche Effekte des Wischers.
     */
    public enum SideEffect {
        /**
         * As a reported value, LEFT stands for a positive (rightward) drag. As an enableSwipe flag
         * it restricts dragging to positive offsets; RIGHT is the mirror case.
         */
        LEFT,
        RIGHT,
        /**
         * NOTHING stops swipe detection in onInterceptTouchEvent and in the move step of
         * intercepting. Surfaces registered with BOTH or NOTHING are skipped on tap.
         */
        BOTH,
        NOTHING
    }

    /**
     * Unique per instance and compared with gInSwiping to tell whether this frame owns the current
     * gesture.
     */
    private final long    mMyIdentify;
    private final long    mLongPressTm;
    /**
     * Threshold of 64 dp that a drag must reach to count as a swipe; also the cap on the linear
     * part of the child translation.
     */
    private final float   mMaxOffset;
    /**
     * Damping scale for the overswipe: the larger window side in landscape, the smaller in
     * portrait, minus mMaxOffset.
     */
    private final float   mOverlong;
    private final float   mMinTouchSide;
    /**
     * Twice the system touch slop; horizontal distance from the down point that switches the frame
     * from pressed to swiping.
     */
    private final float   mSlop;
    private SideEffect    mSideEffect      = SideEffect.BOTH;
    /**
     * 0 is idle, 1 means a down was seen and is being tracked, 2 means a swipe is in progress.
     * Children lose their events only in state 2.
     */
    private int           mSwiping         = 0;
    private float         mStartPoint      = 0;
    /**
     * Float.MIN_VALUE is the smallest positive float and means "not set". The first move in state
     * 2 stores its x here, and every offset is measured from that anchor, not from mStartPoint.
     */
    private float         mShiftStart      = Float.MIN_VALUE;
    /**
     * Remembers whether the markers were told the threshold is reached, so markAsCompleted fires
     * only on crossings rather than on every move.
     */
    private boolean       mBkIsActioned    = false;
    /**
     * Long.MAX_VALUE makes the elapsed time negative, which disables the long-press check.
     */
    private long          mLongPressStarted = Long.MAX_VALUE;
    /**
     * Set on down and cleared when a swipe or long press starts. An up leads to a click or
     * scripted swipe only while it is still set.
     */
    private boolean       mCallClick        = false;

    /**
     * Ids start at 1, so 0 in gInSwiping can mean "no owner".
     */
    private static long gIdentifyCount = 0;
    /**
     * Id of the frame that claimed the gesture on down, or 0 for none. It is cleared on up or
     * cancel and by every constructor.
     */
    private static long gInSwiping = 0;


    private Consumer<SideEffect> mOnSwipe = null;


    /**
     * Tap surfaces from doubleUsageFor, kept in descending order so the highest index is
     * hit-tested first.
     */
    private final List<DoubleEntry> mShowUsage   = new ArrayList<>();
    /**
     * Empty until attachMarkers runs. After that it holds exactly two entries, the left marker at
     * 0 and the right at 1, and either may be null.
     */
    private final List<View>        mMarkers     = new ArrayList<>();
    private       BiConsumer<View, Boolean> mCustomMarker     = null;
    private Vibrator mVibrator    = null;

    /**
     * Verdoppelte Objekte.
     */
    private record DoubleEntry(SideEffect sideEffect, View surface, int order) implements Comparable<DoubleEntry> {

        @Override
        public boolean equals(Object o) {
            // Equality looks only at order, so a lookup or removal matches any entry with the same
            // index whatever its side or view.
            return (o instanceof DoubleEntry) && (((DoubleEntry)o).order == this.order);
        }

        public int compareTo(@NonNull DoubleEntry o) {
            // The reversed subtraction sorts descending; orders 1, 3, 2 become 3, 2, 1.
            return o.order - this.order;
        }
    }

    // ----------------------------------------------------------------------------------------------------------

    public SwipeFrame(Context context, AttributeSet attr, int def) {
        super(context, attr, def);

        // Each new instance clears the shared owner id, releasing a claim held by any other frame.
        gInSwiping  = 0;
        mSlop       = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        mLongPressTm = ViewConfiguration.getLongPressTimeout();
        mMaxOffset  = GraphicHelper.dpToPx(context, 64);
        mMinTouchSide = GraphicHelper.dpToPx(context, 50);
        // Pre-increment makes the first id 1.
        mMyIdentify = ++gIdentifyCount;

        boolean isLandsc = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        Point r = new Point();
        CoreUIUtils.extractWindowBounds(context, false, r);

        // Example: a portrait window of 1080 x 2340 px with mMaxOffset 168 px (density 2.625)
        // gives mOverlong = 1080 - 168 = 912.
        mOverlong = (isLandsc ? Math.max(r.x, r.y) : Math.min(r.x, r.y)) - mMaxOffset;
    }

    public SwipeFrame(Context context) {
        this(context,null,0);
    }

    public SwipeFrame(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    // ----------------------------------------------------------------------------------------------------------

    /**
     * Hinterlege die Marker-Views für den links- und rechts-Swipe.
     * @param matchLeft  Das Markerobject, für einen links-Swipe
     * @param matchRight Das Markerobject, für einen rechts-Swipe
     * @param vibrator   Der Vibrator
     * @param markConsumer Ein Callback, das bei Stateänderung die Markierung updated (Animationen etc).
     * <p>
     *     Der Worker wird zu Beginn des Swipes mit <b>completed=false</b> und beim Erreichen der Schwelle
     *     mit <b>completed=true</b> aufgerufen.
     * </p>
     */
    public <V extends View> void attachMarkers(@Nullable V matchLeft, @Nullable V matchRight, @Nullable Vibrator vibrator, @NonNull BiConsumer<V, Boolean> markConsumer) {
        mVibrator = vibrator;
        // Unchecked cast; the consumer is only ever called with the two markers passed here.
        mCustomMarker  = (BiConsumer<View, Boolean>) markConsumer;

        // Clearing and then adding both entries keeps the two-slot layout even when a marker is
        // null.
        mMarkers.clear();
        mMarkers.add(matchLeft);
        mMarkers.add(matchRight);
    }

    /**
     * Schalte den Swipe ein. Über die <b>SideEffect</b> kannst Du definieren, in welche Richtung Du den
     * Wiper erlauben möchtest.
     * @param flags Die Flags für den Effekt
     */
    public void enableSwipe(@NonNull SideEffect flags) {
        mSideEffect = flags;
    }

    /**
     * Über diesen Callback kannst Du einen Wisch auswerten. Übergeben wird die Richtung
     * (<b>SideEffect.LEFT</b> / <b>SideEffect.RIGHT</b>) bzw. der Effekt aus {@link #doubleUsageFor}.
     * @param callback Der Rückruf
     */
    public void setOnSwipeListener(Consumer<SideEffect> callback) {
        mOnSwipe = callback;
    }

    /**
     * Registriert eine View, bei deren Klick der Wisch in Richtung <code>action</code> animiert und
     * anschließend gemeldet wird. Ein Eintrag mit gleichem <code>index</code> wird ersetzt.
     * @param action   Die Richtung, die animiert und gemeldet wird
     * @param surface  Die View, auf die geklickt werden muss
     * @param index    Die Reihenfolge des Eintrags
     */
    public void doubleUsageFor(SideEffect action, View surface, int index) {

        // Removal relies on equality by order only, so an earlier entry with the same index is
        // replaced whatever its action.
        mShowUsage.remove(new DoubleEntry(action, null, index));
        mShowUsage.add(new DoubleEntry(action, surface, index));

        // Restores the descending order that onTouchEvent relies on when hit-testing.
        if (mShowUsage.size() > 1)
            Collections.sort(mShowUsage);
    }

    /**
     * Aktualisiert die Marker, bei <code>action</code> mit Vibration und Animation.
     * @param action The action
     * @param isRight on right
     */
    private void markAsCompleted(boolean action, boolean isRight) {

        // Predefined vibration effects need API 29, so older devices get no vibration.
        if (action && (mVibrator != null) && (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q)) {
            mVibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
        }

        if (!mMarkers.isEmpty()) {

            // Die View's mitteilen
            for(View v : mMarkers) {
                try {
                    mCustomMarker.consume(v, action);
                } catch (Throwable ignored) {}
            }

            // Extra anmimieren
            if (action && (mMarkers.get(isRight ? 0 : 1) != null)) {
                final View match = mMarkers.get(isRight ? 0 : 1);
                // Scale bounce 1 → 0.8 → 1.2 → 1, using the animator's default duration.
                ValueAnimator anim = ValueAnimator.ofFloat(1f, 0.8f, 1.2f, 1f);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addUpdateListener(valueAnimator -> {
                    float value = (float) valueAnimator.getAnimatedValue();
                    match.setScaleX(value);
                    match.setScaleY(value);
                });
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animator) {
                    }
                    @Override
                    public void onAnimationEnd(@NonNull Animator animator) {
                        // Runs on end and, through onAnimationCancel, on cancel, so the marker is
                        // never left scaled.
                        match.setScaleX(1);
                        match.setScaleY(1);
                    }
                    @Override
                    public void onAnimationCancel(@NonNull Animator animator) {
                        onAnimationEnd(animator);
                    }
                    @Override
                    public void onAnimationRepeat(@NonNull Animator animator) {
                    }
                });
                anim.start();
            }
        }
    }

    // Stimmt das Objekt innerhalb der Gruppe mit dem überein, der sich zuerst gemeldet hat?
    private boolean sameView() {
        // True when no frame owns the gesture or this one does, which keeps nested or neighbouring
        // frames from swiping at the same time.
        return (gInSwiping == 0) || (gInSwiping == mMyIdentify);
    }

    // ----------------------------------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Actions whose index is not 0 are ignored, and so are gestures owned by another frame.
        if ((mSideEffect != SideEffect.NOTHING) && (ev.getActionIndex() == 0) && sameView()) {
            intercepting(ev);
        }

        // Returning true in state 2 makes the framework send a cancel to the children and route
        // the rest of the gesture to onTouchEvent.
        return (mSwiping == 2);
    }

    /**
     * Both touch callbacks drive this state machine, so a gesture can begin on a child or on the
     * frame itself.
     */
    private void intercepting(MotionEvent ev) {

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A repeated down while already tracking keeps the original start point.
                if (mSwiping == 0) {
                    mSwiping = 1;
                    mStartPoint = ev.getX();
                    gInSwiping = mMyIdentify;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Only horizontal distance counts; vertical movement never starts a swipe.
                if ((mSwiping == 1) && (Math.abs(ev.getX() - mStartPoint) > mSlop) && (mSideEffect != SideEffect.NOTHING)) {
                    Drawable bk = getBackground();
                    if (bk != null) {
                        // The empty state set removes the pressed highlight applied on down.
                        bk.setState(new int[]{});
                    }
                    mSwiping    = 2;
                    // Starting a swipe cancels any pending click and tells the markers with
                    // completed=false.
                    mCallClick  = false;
                    mBkIsActioned = false;
                    markAsCompleted(false, false);

                    ViewParent uper = getParent();
                    if (uper != null) {
                        // Stops a scrolling parent from taking over the gesture while swiping.
                        uper.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Releases ownership so any frame can claim the next gesture.
                gInSwiping = 0;
                mSwiping   = 0;
                mStartPoint = 0;
                mShiftStart = Float.MIN_VALUE;

                ViewParent uper = getParent();
                if (uper != null) {
                    uper.requestDisallowInterceptTouchEvent(false);
                }

                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Secondary pointer actions are consumed without effect.
        if (ev.getActionIndex() != 0) {
            return true;
        }

        // While another frame owns the gesture, events are consumed without acting.
        if (!sameView()) {
            return true;
        }

        // Aktiv mit Swipe
        if (mSwiping == 2) {
            float mod = 0;

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                default: {
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {

                    // The offset on release is the raw distance from the anchor, not restricted by
                    // mSideEffect. If no move happened in state 2, it is 0 and nothing is
                    // reported.
                    mod = (mShiftStart == Float.MIN_VALUE) ? 0 : (ev.getX() - mShiftStart);

                    gInSwiping  = 0;
                    mSwiping    = 0;
                    mStartPoint = 0;
                    mShiftStart = Float.MIN_VALUE;

                    int count = getChildCount();
                    for(int i=0;i < count; i++) {
                        View v = getChildAt(i);
                        // Children snap back to zero without animation.
                        v.setTranslationX(0);
                    }

                    ViewParent uper = getParent();
                    if (uper != null) {
                        uper.requestDisallowInterceptTouchEvent(false);
                    }

                    // A report needs an up (not a cancel), a listener, a distance of at least
                    // mMaxOffset and an allowed direction. Example with mMaxOffset 168 and BOTH:
                    // +200 reports LEFT, -100 reports nothing. With RIGHT set, any positive drag
                    // is rejected.
                    if ((ev.getActionMasked() == MotionEvent.ACTION_UP) && (mOnSwipe != null) && (Math.abs(mod) >= mMaxOffset)
                            && (mSideEffect != ((mod > 0) ? SideEffect.RIGHT : SideEffect.LEFT))) {
                        try {
                            mOnSwipe.consume((mod > 0) ? SideEffect.LEFT : SideEffect.RIGHT);
                        } catch (Throwable ignored) {}
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The first move after takeover only sets the anchor, so content starts from
                    // zero instead of jumping by the slop distance.
                    if (mShiftStart == Float.MIN_VALUE) {
                        mShiftStart = ev.getX();
                        return true;
                    }
                    mod = (ev.getX() - mShiftStart);
                }
            }

            // With a single allowed direction, the other direction is pinned at 0: LEFT keeps only
            // positive offsets, RIGHT only negative ones.
            if (mSideEffect != SideEffect.BOTH) {
                if (mSideEffect == SideEffect.LEFT)
                    mod = Math.max(mod, 0f);
                else
                    mod = Math.min(mod, 0f);
            }

            // Dropping below the threshold resets the markers. Crossing it triggers vibration and
            // the bounce once per crossing.
            if ((Math.abs(mod) < mMaxOffset) && mBkIsActioned) {
                mBkIsActioned = false;
                markAsCompleted(false, false);
            }
            if ((Math.abs(mod) >= mMaxOffset) && !mBkIsActioned) {
                mBkIsActioned = true;
                markAsCompleted(true, mod > 0);
            }

            // Overswipe
            float ofs = (Math.abs(mod) > mMaxOffset) ? (1f - ((Math.abs(mod) - mMaxOffset) / mOverlong)) * (Math.abs(mod) - mMaxOffset) : 0;
            // ofs from the line above is the damped overswipe. The excess e = |mod| - mMaxOffset
            // is scaled by (1 - e/mOverlong). Example: mMaxOffset 168, mOverlong 912, mod 368
            // gives e = 200 and ofs ≈ 0.78 × 200 ≈ 156, signed like mod.
            if (mod < 0) {
                ofs *= -1f;
            }

            // In the same example, children end at 168 + 156 = 324 px while markers stay at 168.
            mod = NumberCommon.clamp(mod, -mMaxOffset, mMaxOffset);

            int count = getChildCount();
            for(int i=0;i < count; i++) {
                View v = getChildAt(i);
                // Marker erhalten keinen Overswipe
                float offset = ofs;
                if (!mMarkers.isEmpty()) {
                    for(View m : mMarkers) {
                        // Markers are matched by identity against direct children, so only markers
                        // that are children of this frame skip the overswipe.
                        if (m == v) {
                            offset = 0;
                            break;
                        }
                    }
                }
                v.setTranslationX(offset + mod);
            }
            return true;
        }
        // When not swiping, the state machine runs first, so a down on the frame itself claims the
        // gesture and a move past the slop switches to state 2 for the next event.
        intercepting(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {

                mCallClick = true;
                mLongPressStarted = System.currentTimeMillis();

                Drawable bk = getBackground();
                if (bk != null) {
                    // Shows the pressed state, because the frame handles clicks itself.
                    bk.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Longclick possible
                if ((mSwiping == 1) && (System.currentTimeMillis() - mLongPressStarted > mLongPressTm)) {
                    Drawable bk = getBackground();
                    if (bk != null) {
                        bk.setState(new int[]{});
                    }
                    mCallClick  = false;
                    mLongPressStarted = Long.MAX_VALUE;
                    // State 0 keeps this gesture from becoming a swipe, while gInSwiping holds
                    // ownership until up.
                    mSwiping    = 0;

                    ViewParent uper = getParent();
                    if (uper != null) {
                        uper.requestDisallowInterceptTouchEvent(true);
                    }
                    performLongClick();
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                Drawable bk = getBackground();
                if (bk != null) {
                    bk.setState(new int[]{});
                }

                mLongPressStarted = Long.MAX_VALUE;
                if ((mCallClick) && (ev.getActionMasked() == MotionEvent.ACTION_UP)) {

                    // Raw screen coordinates, to compare against each surface's
                    // getLocationOnScreen.
                    PointF point = new PointF(ev.getRawX(), ev.getRawY());
                    boolean found = false;
                    for (DoubleEntry e : mShowUsage) {
                        if ((e.sideEffect() == SideEffect.NOTHING) || (e.sideEffect() == SideEffect.BOTH) || (e.surface() == null)) continue;

                        View v = e.surface();

                        int[] location = new int[2];
                        v.getLocationOnScreen(location);

                        RectF ext = new RectF(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                        // A side shorter than mMinTouchSide gets a negative inset that widens each
                        // edge by the shortfall. Example: mMinTouchSide ≈ 131 px and width 60
                        // gives an inset of -71 and a width of 202.
                        ext.inset((ext.width() < mMinTouchSide) ? ext.width() - mMinTouchSide : 0,
                                  (ext.height() < mMinTouchSide) ? ext.height() - mMinTouchSide : 0);

                        if (ext.contains(point.x, point.y)) {
                            // The first hit in descending-index order wins; with no hit,
                            // performClick runs instead.
                            performShowUsage(e.sideEffect());
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        performClick();
                    }
                }
                // intercepting already reset mSwiping and gInSwiping for this event; the new step
                // here is clearing mCallClick to end the tap.
                mSwiping    = 0;
                mCallClick  = false;
                gInSwiping  = 0;
                break;
            }
        }

        // Consuming every event keeps the rest of the gesture coming to this frame.
        return true;
    }

    // ----------------------------------------------------------------------------------------------------------

    private void performShowUsage(SideEffect effect) {
        // The child count is captured once, so children added during the animation are not moved.
        final int cnt = getChildCount();

        // Moves all children out to 1.5 × mMaxOffset and back within 600 ms, positive for LEFT and
        // negative for RIGHT, like a real swipe.
        ValueAnimator anim = ValueAnimator.ofFloat(0, mMaxOffset * 1.5f, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(600);
        anim.addUpdateListener(valueAnimator -> {
            float value = (float) valueAnimator.getAnimatedValue();

            if (effect == SideEffect.RIGHT) {
                value *= -1;
            }
            for(int i=0;i < cnt; i++) {
                View v = getChildAt(i);
                v.setTranslationX(value);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {

            // Ensures a single report. A cancel clears it first, so the end callback that follows
            // only resets translations.
            private boolean mSuccess = true;
            @Override
            public void onAnimationStart(@NonNull Animator animation) {}

            private void completed() {
                for(int i=0;i < cnt; i++) {
                    View v = getChildAt(i);
                    v.setTranslationX(0);
                }

                if (mSuccess) {
                    mSuccess = false;
                    if (mOnSwipe != null) {
                        try {
                            mOnSwipe.consume(effect);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                completed();
            }
            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                mSuccess = false;
                completed();
            }
            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }
        });
        anim.start();
    }
}
