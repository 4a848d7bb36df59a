/*
 * Slide-to-confirm control built from child views that are looked up by id on first use. A knob
 * (btn_action) is pressed and dragged right along a background, and releasing it beyond 80% of its
 * travel calls performClick. While dragging, a trail view stretches to the knob's right edge and
 * fades, and crossing the threshold gives one haptic click on API 29 (Q) and later. onTouchEvent
 * drives a three-step state machine, asks the parent not to intercept once a drag starts, and
 * publishes begin/end events through Flow. A tap without a drag calls the twin listener, plays a
 * wobble animation, or shows a one-time usage hint whose shown state is kept in shared
 * preferences.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;

//noinspection unused
public class SwipeButton extends FrameLayout {

    //region << Enums >>
    public enum EventOnTouching implements Flow.Occurrence {
        /**
         * BEGIN is published when a press lands on the knob. END is published after every up or
         * cancel, and for every touch rejected while disabled or during the warning.
         */
        BEGIN_TOUCH_OPERATION,
        END_TOUCH_OPERATION;

        /**
         * Builds the event name by appending the constant's name, e.g. BEGIN_TOUCH_OPERATION gives
         * Swipe.Button.Flow.EventBEGIN_TOUCH_OPERATION.
         */
        @Override public String event() { return "Swipe.Button.Flow.Event" + this; }
    }

    /**
     * Which optional side button is shown; NO hides both and keeps taps away from the twin
     * listener.
     */
    public enum TwinType {
        NO, UP, DOWN
    }

    private enum GestureState {
        IDLE, PRE_SLOP, ACTIONING;

        /**
         * Allows only the forward steps IDLE to PRE_SLOP to ACTIONING. Calling it in ACTIONING
         * throws, so the state must return to IDLE between gestures; onTouchEvent does this on up,
         * cancel and rejected touches.
         */
        private GestureState goNext() {
            switch (this) {
                case IDLE:
                    return PRE_SLOP;
                case PRE_SLOP:
                    return ACTIONING;
                case ACTIONING:
                default:
                    throw new IllegalStateException("Wrong state to perform traversing.");
            }
        }
    }
    //endregion


    //region << Attributes >>
    private final float                 mSlop;
    private final Vibrator              mVibrator;
    private       View                  mActionDown;
    private       View                  mActionUp;
    private       View                  mBackground;
    private       View                  mAttachments;
    private       View                  mMyProgress = null;
    private       TextView              mShadowText;
    private       TextView              mText;
    private       View                  mTrail;
    /**
     * Knob x beyond which a release counts as confirmation: 80% of mMaxX.
     */
    private       float                 mAcceptX;
    private       float                 mMaxX;
    /**
     * mMinX is the knob's x when initPositions last ran. mMaxX leaves the same margin at the
     * background's right end.
     */
    private       float                 mMinX;
    private       TwinType              mTwin = TwinType.NO;
    private       GestureState          mState = GestureState.IDLE;
    /**
     * Finger-to-knob distance captured when the drag begins; knob x = finger x - mOffsetX.
     */
    private       float                 mOffsetX;
    /**
     * Raw screen point of the press, used only to measure the rightward slop.
     */
    private final PointF                mPtDown = new PointF();
    private       BiConsumer<TwinType, Rect>   mOnClickTwin = null;
    /**
     * True while the warning animation runs; onTouchEvent rejects touches until then.
     */
    private       boolean               mInWarningProcess = false;
    /**
     * Armed while the knob is below the accept point and cleared after one vibration above it, so
     * the click fires once per crossing.
     */
    private       boolean               mGiveHapticFeedback = true;
    /**
     * Alternates on each false tap until the hint is stored; the hint snackbar can only appear on
     * a tap where this is true.
     */
    private       boolean               mShowHint = false;
    /**
     * Once true, every false tap plays the warning animation.
     */
    private       boolean               mAlreadyShowedWarning;
    /**
     * After setShadowText is called, setText stops overwriting the shadow text.
     */
    private       boolean               mShadowTextIsSet = false;
    //endregion

    //region << Constructor >>
    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    @SuppressLint("ClickableViewAccessibility")
    public SwipeButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Scaled touch slop: how far the finger must move right before a press turns into a drag.
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // vibratePhone skips vibration when this is null.
        mVibrator = CoreUIUtils.extractVibrator(context);
        mAlreadyShowedWarning = getSwipeButtonWarning(getContext());
    }
    //endregion

    //region << UI-Handling +Accessors... >>
    @SuppressLint("RtlHardcoded")
    private void init() {
        // mMyProgress doubles as the done flag, so if btn_action is missing the lookup repeats on
        // every call.
        if (mMyProgress == null) {
            mMyProgress = findViewById(R.id.btn_action);
            mText           = findViewById(android.R.id.text1);
            mAttachments    = findViewById(R.id.attachment);
            mActionUp       = findViewById(R.id.actionUp);
            mActionDown     = findViewById(R.id.actionDown);
            mShadowText     = findViewById(R.id.tv_shadow_text);
            mTrail          = findViewById(R.id.trail);
            mBackground     = findViewById(R.id.background);
            // The default size of 16 is applied once, on the first lookup.
            setTextSize(16);
        }
    }

    /**
     * Applied as scaled pixels (sp) to both the label and its shadow copy.
     */
    public void setTextSize(int sizeDP) {
        init();
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDP);
        mShadowText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDP);
    }

    /**
     * The listener is replaced on every call, but the up/down button visibility changes only when
     * the type changes.
     */
    public void setTwin(TwinType type, BiConsumer<TwinType, Rect> listener) {
        init();
        mOnClickTwin = listener;

        if (type != mTwin) {
            mTwin = type;
            switch (mTwin) {
                case UP:
                    mActionUp.setVisibility(VISIBLE);
                    mActionDown.setVisibility(GONE);
                    break;
                case DOWN:
                    mActionUp.setVisibility(GONE);
                    mActionDown.setVisibility(VISIBLE);
                    break;
                default:
                    mActionUp.setVisibility(GONE);
                    mActionDown.setVisibility(GONE);
            }
        }
    }

    public void setText(CharSequence text) {
        init();
        mText.setText(text);
        if (!mShadowTextIsSet) {
            mShadowText.setText(text);
        }
    }

    public void setText(int textResId) {
        init();
        mText.setText(textResId);
        if (!mShadowTextIsSet) {
            mShadowText.setText(textResId);
        }
    }

    public void showIcon(boolean show) {
        init();
        mAttachments.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        init();
        mMyProgress.setEnabled(enabled);
        // Also disables the knob and dims the whole control to 30% opacity; onTouchEvent rejects
        // touches while disabled.
        setAlpha(enabled ? 1.0f : 0.3f);
    }
    //endregion

    //region << Gesture/Move >>
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        init();

        // Rejected touches return false, so the rest of this gesture is not delivered here. Parent
        // interception is released if a drag was in progress.
        if (!isEnabled() || mInWarningProcess) {
            if (mState == GestureState.ACTIONING)
                getParent().requestDisallowInterceptTouchEvent(false);

            mState = GestureState.IDLE;
            Flow.instance().surePublish(EventOnTouching.END_TOUCH_OPERATION, null);
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Bounds are refreshed on every press while the knob is at rest. The press starts
                // a gesture only if its raw screen point lies inside the knob's on-screen
                // rectangle.
                initPositions();
                int[] coord = new int[2];
                mMyProgress.getLocationOnScreen(coord);
                Rect block = new Rect(coord[0], coord[1], coord[0] + mMyProgress.getWidth(), coord[1] + mMyProgress.getHeight());

                if (block.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                    mPtDown.set(event.getRawX(), event.getRawY());
                    mState = mState.goNext();
                    Flow.instance().surePublish(EventOnTouching.BEGIN_TOUCH_OPERATION, null);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Only a rightward move of at least the slop starts a drag; leftward or small
                // moves keep PRE_SLOP. Disallowing interception then stops a scrolling parent from
                // taking over the drag.
                if ((mState == GestureState.PRE_SLOP) && ((event.getRawX() - mPtDown.x) >= mSlop)) {
                    mState = mState.goNext();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    initSlide(event.getRawX());

                } else if (mState == GestureState.ACTIONING) {
                    handleSlide(event.getRawX());

                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the gesture and snaps the knob back without confirming.
                getParent().requestDisallowInterceptTouchEvent(false);
                mState = GestureState.IDLE;
                resetSlider();
                Flow.instance().surePublish(EventOnTouching.END_TOUCH_OPERATION, null);
                break;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);

                // In ACTIONING the release position decides confirmation; otherwise the touch was
                // a tap.
                if (mState == GestureState.ACTIONING) {
                    endSlide(event.getRawX());

                } else {
                    Rect rect = new Rect();
                    getGlobalVisibleRect(rect);
                    try {
                        // The twin listener runs only for a tap that did not start on the knob
                        // (state IDLE) while a twin type is set. A tap on the knob, or any tap
                        // without a twin, goes to handleFalseTab. Any Throwable from either path
                        // is swallowed so the state reset below still runs.
                        if ((mState != GestureState.PRE_SLOP) && (mTwin != TwinType.NO))
                            mOnClickTwin.consume(mTwin, rect);
                        else
                            handleFalseTab();

                    } catch (Throwable th) {
                        // ignore
                    }
                }

                mState = GestureState.IDLE;
                Flow.instance().surePublish(EventOnTouching.END_TOUCH_OPERATION, null);
                break;
        }

        return true;
    }

    private void startWarning() {
        init();
        // Refreshes the bounds so the animation starts and ends at the knob's resting x.
        initPositions();

        mInWarningProcess = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            vibratePhone(VibrationEffect.EFFECT_DOUBLE_CLICK);

        // Keyframes go out to one fifth of the background's right edge, dip back by 1/40 of it
        // twice, then return home over 2 s. E.g. right=1000 and mMinX=20 give 20, 200, 175, 200,
        // 175, 200, 20.
        final float mid = mBackground.getRight() / 5f;
        final float röh = mBackground.getRight() / 40f;

        final ValueAnimator anim = ValueAnimator.ofFloat(mMinX, mid, mid - röh, mid, mid - röh, mid, mMinX);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(2000);
        anim.addUpdateListener(valueAnimator -> {
            Float val = (Float) valueAnimator.getAnimatedValue();
            mMyProgress.setX(val);
            // The trail follows the animated knob as it does during a drag.
            handleTrail();
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            // End delegates to the cancel handler, so both paths put the knob back at mMinX and
            // clear mInWarningProcess.
            @Override public void onAnimationEnd(Animator animation) { onAnimationCancel(animation); }
            @Override public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationCancel(Animator animation) {
                mMyProgress.setX(mMinX);
                mInWarningProcess = false;
            }
        });
        anim.start();
    }

    public void setShadowText(String shadowText) {
        init();
        mShadowText.setText(shadowText);
        mShadowTextIsSet = true;
    }

    public void setShadowText(int shadowTextResId) {
        init();
        mShadowText.setText(shadowTextResId);
        mShadowTextIsSet = true;
    }

    /**
     * Stretches the trail to the knob's right edge and fades it as it grows, using alpha = 1 -
     * min(right/(mMaxX + knob width), 0.8). With mMaxX=780 and width 200, right=220 gives about
     * 0.78 and right=980 gives 0.2. handleSlide raises the alpha to 1 past the accept point.
     */
    private void handleTrail() {
        final int right = Math.round(mMyProgress.getX() + mMyProgress.getWidth());
        mTrail.setRight(right);
        mTrail.setAlpha(1f - Math.min((right/(mMaxX + mMyProgress.getWidth())), 0.8f));
    }

    /**
     * Takes the knob's current x as the left bound, so it must run while the knob is at rest. With
     * background right 1000, knob width 200 and minX 20, mMaxX is 780 and mAcceptX 624.
     */
    private void initPositions() {
        mMinX   = mMyProgress.getX();
        mMaxX   = mBackground.getRight() - (mMyProgress.getWidth() + mMinX);
        mAcceptX= 0.8f * mMaxX;
    }

    /**
     * Anchors the drag where the slop was crossed: a finger at 300 with mMinX 20 gives mOffsetX
     * 280, so the knob starts at rest and moves with the finger from there.
     */
    private void initSlide(float fingerX) {
        init();
        initPositions();
        mOffsetX = fingerX - mMinX;
    }

    private void handleSlide(float fingerX) {
        // Knob x follows the finger minus the anchor offset, clamped to the range mMinX to mMaxX.
        float newX = Math.min(Math.max(fingerX - mOffsetX, mMinX), mMaxX);
        mMyProgress.setX(newX);
        handleTrail();

        // Past the accept point the trail turns fully opaque and a heavy click vibrates once on
        // API 29 and later; dropping back below re-arms it.
        if (newX > mAcceptX) {
            mTrail.setAlpha(1f);
            //noinspection ConstantConditions
            if (mGiveHapticFeedback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    vibratePhone(VibrationEffect.EFFECT_HEAVY_CLICK);
                mGiveHapticFeedback = false;
            }
        } else {
            mGiveHapticFeedback = true;
        }
    }

    private void endSlide(float fingerX) {
        // Compares the finger-derived knob x, before clamping, with mAcceptX. With mAcceptX 624, a
        // release at 700 calls performClick and one at 600 does not; the knob is reset either way.
        if (fingerX - mOffsetX >= mAcceptX)
            performClick();
        resetSlider();
    }

    /**
     * Until the hint is stored, taps alternate. The first tap plays the animation and sets
     * mShowHint. The second tap shows the instruction snackbar if the preference is still unset,
     * then stores it. After that every tap plays the animation. The preference is re-read each
     * time, so a hint shown by another SwipeButton also ends the alternation.
     */
    private void handleFalseTab() {
        if (!mAlreadyShowedWarning) {
            mAlreadyShowedWarning = getSwipeButtonWarning(getContext());
            if ((!mShowHint) || (mAlreadyShowedWarning)) {
                startWarning();

            } else {
                showInfo(R.string.swipebutton_operating_instruction);
                setSwipeButtonWarning(getContext());
                mAlreadyShowedWarning = true;
            }

            mShowHint = !mShowHint;
            return;
        }

        startWarning();
    }
    //endregion

    //region << Preferences, Vibration, ... >>
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void vibratePhone(int effect) {
        // Predefined vibration effects need API 29, which is why callers check the SDK level
        // first.
        if (mVibrator != null)
            mVibrator.vibrate(VibrationEffect.createPredefined(effect));
    }

    /**
     * Stored in the app's default preferences, so every SwipeButton in the app shares this flag.
     */
    private static void setSwipeButtonWarning(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean("pref_swipe_button_warning", true).apply();
    }

    private static boolean getSwipeButtonWarning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("pref_swipe_button_warning", false);
    }

    private void showInfo(int resId) {
        showInfo(String.valueOf(getContext().getResources().getText(resId)));
    }

    private void showInfo(String msg) {
        AppUtils.YFSnackBar.instance(getContext(), this)
                .setWarnLevel(AppUtils.YFSnackBar.WarnLevel.INFO)
                .setMessage(msg)
                .setDuration(10000)
                .setBottomMargin(25)
                .show();
    }

    /**
     * Passes mMinX as the finger position. After mOffsetX is subtracted, the clamp lands on mMinX
     * whenever mOffsetX is not negative, and the haptic flag is re-armed.
     */
    private void resetSlider() {
        handleSlide(mMinX);
    }
    //endregion
}
