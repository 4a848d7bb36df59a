/*
 * Feeds every touch event the RecyclerView passes to its item touch listeners into a
 * GestureDetector. A completed single tap becomes onClick, called from onInterceptTouchEvent, and
 * a long press becomes onLongClick, called from the detector's callback. Both look up the child
 * view under the touch point and its adapter position. Neither calls the listener when there is no
 * child, no adapter position or no listener. The listener never intercepts, so scrolling and the
 * items' own touch handling carry on as usual.
 */
package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the items of a RecyclerView into calls of a {@link ClickListener}
 * with the item's view and adapter position. Touches outside an item are ignored.
 */
public class ClickRecyclerViewListener implements RecyclerView.OnItemTouchListener {

    /**
     * Receives the taps and long presses on the items.
     */
    public interface ClickListener {
        void onClick(RecyclerView recyclerView, View view, int position);

        void onLongClick(RecyclerView recyclerView, View view, int position);
    }

    private final RecyclerView mRecyclerView;
    private final ClickListener mListener;
    private final GestureDetector mGestureDetector;

    public ClickRecyclerViewListener(final Context context, final RecyclerView recyclerView, final ClickListener listener) {
        mRecyclerView = recyclerView;
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(@NonNull final MotionEvent e) {
                // Returning true makes GestureDetector.onTouchEvent report the ACTION_UP of a tap
                // as handled. onInterceptTouchEvent takes that as its signal to call onClick.
                return true;
            }

            @Override
            public void onLongPress(@NonNull final MotionEvent e) {
                // A long press arrives from the detector's own timer rather than as a return
                // value, so the child is looked up here from the coordinates of the down event the
                // detector passes in.
                final View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                final int position = positionOf(child);

                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onLongClick(mRecyclerView, child, position);
                }
            }
        });
    }

    private int positionOf(final View child) {
        // Gives NO_POSITION when no child is under the point. getChildAdapterPosition also gives
        // NO_POSITION for a child whose adapter position is not known.
        return child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull final RecyclerView rv, @NonNull final MotionEvent e) {
        // A completed tap is reported here; the touch is not consumed, so the item keeps its own
        // pressed state and ripple.
        if (mGestureDetector.onTouchEvent(e)) {
            final View child = rv.findChildViewUnder(e.getX(), e.getY());
            final int position = positionOf(child);

            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(rv, child, position);
            }
        }

        // Returning false keeps every event flowing to the RecyclerView and its children, so a tap
        // never stops a scroll or an item's own click handling.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull final RecyclerView rv, @NonNull final MotionEvent e) {
        // Nothing: onInterceptTouchEvent never takes over the gesture.
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        // Nothing
    }
}
