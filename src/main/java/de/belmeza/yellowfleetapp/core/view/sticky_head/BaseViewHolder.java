package de.belmeza.yellowfleetapp.core.view.sticky_head;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Row holder that sends a click to a sticky head instead of the row when the touch falls inside a
 * head drawn over it. An empty head rectangle means that head is not shown.
 */
public abstract class BaseViewHolder<T extends ElementBase> extends RecyclerView.ViewHolder {
    /** Temp rectangle */
    private final Rect mTemp = new Rect();
    /** Bounds of first Head (if exist) */
    private Rect mMainHead;
    /** Bounds of second Head (if exist) */
    private Rect mSecondHead;
    /** Click Handler */
    private WeakReference<OverlapClick<T>> mOverClickHandler = null;
    /** Recycler coordinates. */
    private Point mRVBounds;
    /** Last clicked point */
    private Point mLastTouchDown;
    /**
     * <p>Create a base View holder</p>
     *
     * @param itemView the view.
     */
    protected BaseViewHolder(View itemView) { super(itemView); }

    // region > Internal helper >

    /**
     * <p>Bind the helper</p>
     *
     * @param main The main bounds
     * @param sec The second bounds
     * @param point Last touched
     * @param bounds Recycler coordinates
     */
    void attachHitLocations(Rect main, Rect sec, Point point, Point bounds) {
        // Keeps the passed objects themselves, not copies, so later changes to them apply to the
        // next click check. Must run before any click or overlay check, because those read these
        // fields without null checks.
        mRVBounds = bounds;
        mMainHead = main;
        mSecondHead = sec;
        mLastTouchDown = point;
    }

    /**
     * Returns false when the touch hit a head and was dispatched, true when normal handling should
     * go on. touchRect must be in screen coordinates. The second head is tested before the main
     * head.
     */
    protected boolean checkOverlayAndProceed(Rect touchRect) {
        OverlapClick<T> handler = mOverClickHandler != null ? mOverClickHandler.get() : null;

        // Skip if no touch location, no click handler or no element
        if (handler != null && (!mMainHead.isEmpty() || !mSecondHead.isEmpty()) && !touchRect.isEmpty()) {
            // Check all available heads for match
            if (!mSecondHead.isEmpty()) {
                // Head rectangles are relative to the RecyclerView. Shifting by its screen origin
                // puts them in touchRect's space, and reusing mTemp avoids an allocation per
                // touch.
                mTemp.set(mSecondHead);
                mTemp.offset(mRVBounds.x, mRVBounds.y);
                // Rect.intersect overwrites touchRect only when it returns true, so the main-head
                // test below still sees the original touch.
                if(touchRect.intersect(mTemp)) {
                    handler.onClick(null, OverlapClick.ClickedElement.SECOND_HEAD);
                    return false;
                }
            }

            if (!mMainHead.isEmpty()) {
                mTemp.set(mMainHead);
                mTemp.offset(mRVBounds.x, mRVBounds.y);
                if(touchRect.intersect(mTemp)) {
                    handler.onClick(null, OverlapClick.ClickedElement.MAIN_HEAD);
                    return false;
                }
            }
        }

        return true;
    }

    // endregion

    // region > Abstract >

    /**
     * <p>On bind the view</p>
     *
     * @param item The tour element.
     */
    public abstract void onBind(@NonNull T item);

    // endregion

    // region > Intern >

    /**
     * <p>Bind data and click method.</p>
     *
     * @param item The element.
     * @param listener The click listener.
     */
    void bindData(@NonNull final T item, @NonNull final OverlapClick<T> listener) {
        // checkOverlayAndProceed reads the handler only through this reference and does nothing
        // once it is cleared.
        mOverClickHandler = new WeakReference<>(listener);
        // Bind local data
        onBind(item);

        // Handler the click and dispatch it to the interface.
        itemView.setOnClickListener(v -> {
            // The last touch-down point is compared with the head rectangles without the
            // RecyclerView offset. Here the main head is tested first, and a head click passes a
            // null element.
            if (!mMainHead.isEmpty() || !mSecondHead.isEmpty()) {
                if (!mMainHead.isEmpty() && mMainHead.contains(mLastTouchDown.x, mLastTouchDown.y)) {
                    listener.onClick(null, OverlapClick.ClickedElement.MAIN_HEAD);
                    return;
                } else if (!mSecondHead.isEmpty() && mSecondHead.contains(mLastTouchDown.x, mLastTouchDown.y)) {
                    listener.onClick(null, OverlapClick.ClickedElement.SECOND_HEAD);
                    return;
                }
            }

            listener.onClick(item, OverlapClick.ClickedElement.ITEM);
        });
    }

    // endregion
}
