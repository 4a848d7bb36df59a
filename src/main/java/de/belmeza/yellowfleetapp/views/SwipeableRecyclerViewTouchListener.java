/*
 * Both onInterceptTouchEvent and onTouchEvent run every event through one state machine in handle.
 * ACTION_DOWN records the item under the finger, its adapter position and the raw start point, and
 * starts a VelocityTracker. ACTION_MOVE decides once per gesture whether a horizontal swipe
 * starts, and from then on moves and fades the item. ACTION_UP either dismisses the item with an
 * animation, slides it back, or reports a click, and ACTION_CANCEL slides it back. Returning true
 * from the intercept while swiping makes the RecyclerView send the rest of the gesture to
 * onTouchEvent, and reset() ends every gesture.
 */
package de.belmeza.yellowfleetapp.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the items of a RecyclerView be swiped away to the left or to the right. An item that is
 * dragged beyond half its width, or flung fast enough, slides out and the listener learns its
 * position; any other drag lets it slide back. A touch that does not move is reported as a click.
 */
public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Decides which items may be swiped and receives the swipes and clicks.
     */
    public interface SwipeListener {
        boolean canSwipe(int position);

        /**
         * This class always passes an array with one position. The listener only gets it after the
         * slide-out animation has ended.
         */
        void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onClicked(View v, int position);
    }

    private final RecyclerView mRecyclerView;
    private final SwipeListener mListener;
    /**
     * Touch slop in pixels: movement below it counts neither as a move nor as a swipe.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private View mDownView;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mMoved;
    /**
     * Set while a slide-out runs. New gestures are ignored until its end callback clears the flag,
     * so no second item starts moving before the first one has been reported.
     */
    private boolean mAnimating;
    private VelocityTracker mVelocityTracker;

    public SwipeableRecyclerViewTouchListener(final RecyclerView recyclerView, final SwipeListener listener) {
        final ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mRecyclerView = recyclerView;
        mListener = listener;
        mSlop = vc.getScaledTouchSlop();
        // A fling only dismisses at 16 times the system's minimum fling velocity, in pixels per
        // second.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Length in ms of the slide-out and slide-back animations: the platform's short animation
        // time.
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull final RecyclerView rv, @NonNull final MotionEvent e) {
        // The intercept result decides whether the RecyclerView hands the gesture over. It is true
        // only while an item is being swiped.
        return handle(e);
    }

    @Override
    public void onTouchEvent(@NonNull final RecyclerView rv, @NonNull final MotionEvent e) {
        handle(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        // Nothing
    }

    private boolean handle(final MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No new gesture starts while a slide-out runs. The down is passed on, so the list
                // can still scroll.
                if (mAnimating) return false;

                // Clears a gesture that ended without UP or CANCEL, and recycles its tracker
                // before a new one is obtained.
                reset();
                mDownView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                // A down between items starts no gesture. MOVE and UP then return at once, because
                // mDownView is null.
                if (mDownView == null) return false;

                mDownPosition = mRecyclerView.getChildAdapterPosition(mDownView);
                // Raw screen coordinates keep the deltas stable while the item itself is being
                // translated.
                mDownX = e.getRawX();
                mDownY = e.getRawY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(e);
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mDownView == null) return false;

                mVelocityTracker.addMovement(e);
                final float deltaX = e.getRawX() - mDownX;
                final float deltaY = e.getRawY() - mDownY;

                // mMoved stays true for the rest of the gesture, so a touch that wandered off and
                // came back is not a click.
                if (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop) mMoved = true;

                // A swipe starts at most once per gesture. It needs horizontal travel beyond the
                // slop and more than twice the vertical travel, a known position, and the
                // listener's consent. Example with slop 8 and dx 20: dy 9 starts a swipe, but dy
                // 10 does not, because it is not below 20 / 2.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2
                        && mDownPosition != RecyclerView.NO_POSITION && mListener.canSwipe(mDownPosition)) {
                    mSwiping = true;
                    // Asks the RecyclerView and its parents not to intercept the rest of the
                    // gesture while the item follows the finger.
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                }

                if (mSwiping) {
                    // A width of at least 1 keeps the alpha division away from zero for an item
                    // that has not been laid out.
                    final int width = Math.max(1, mDownView.getWidth());
                    mDownView.setTranslationX(deltaX);
                    // Fades linearly to fully transparent at half the width. Example: width 400
                    // and dx 100 give alpha 0.5; dx 200 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null || mDownView == null) return false;

                mVelocityTracker.addMovement(e);
                // Velocities are in pixels per second, capped at the system's maximum fling
                // velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);

                if (mSwiping) {
                    final float deltaX = e.getRawX() - mDownX;
                    final float velocityX = mVelocityTracker.getXVelocity();
                    final float velocityY = mVelocityTracker.getYVelocity();
                    final int width = Math.max(1, mDownView.getWidth());

                    boolean dismiss = false;
                    boolean right = false;

                    // Distance wins over speed: past half the width, the direction of the drag
                    // decides. Otherwise a fling counts only when it is fast enough, more
                    // horizontal than vertical, and in the same direction as the drag, so a flick
                    // back towards the start slides the item back.
                    if (Math.abs(deltaX) > width / 2f) {
                        dismiss = true;
                        right = deltaX > 0;
                    } else if (Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                            && (velocityX < 0) == (deltaX < 0)) {
                        dismiss = true;
                        right = velocityX > 0;
                    }

                    if (dismiss) {
                        // dismiss keeps its own references to the view and the position, so the
                        // reset() right after it does not affect the animation or the callback.
                        dismiss(mDownView, mDownPosition, right);
                    } else {
                        mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                    }
                    reset();
                    return true;
                }

                // Only a touch that never left the slop is a click. A drag that did not become a
                // swipe reports nothing.
                if (!mMoved && mDownPosition != RecyclerView.NO_POSITION) {
                    mListener.onClicked(mDownView, mDownPosition);
                }
                reset();
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A cancelled swipe slides back just like a short drag, and no listener is called.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                return false;
            }

            default:
                return false;
        }
    }

    private void dismiss(final View view, final int position, final boolean right) {
        mAnimating = true;
        // The item leaves by its full width in the swipe direction while it fades out.
        final int width = view.getWidth();

        view.animate()
            .translationX(right ? width : -width)
            .alpha(0)
            .setDuration(mAnimationTime)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Clears this animator listener, so a later animation of the same view does
                    // not call it again.
                    view.animate().setListener(null);
                    // The holder is reused by the adapter: put it back before the item goes.
                    view.setTranslationX(0);
                    view.setAlpha(1);
                    // New gestures are accepted again from here on, before the listener is told
                    // about the dismissal.
                    mAnimating = false;

                    final int[] positions = new int[]{position};
                    if (right) {
                        mListener.onDismissedBySwipeRight(mRecyclerView, positions);
                    } else {
                        mListener.onDismissedBySwipeLeft(mRecyclerView, positions);
                    }
                }
            });
    }

    /**
     * Ends a gesture: returns the tracker to its pool, since it must not be used after recycle,
     * and forgets the item. mAnimating is left as it is, because a slide-out may still be running.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
        mMoved = false;
    }
}
