package de.belmeza.yellowfleetapp.core.view.sticky_head;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of list elements: a fixed view type plus an active flag. An active second-level head can
 * push the sticky second head away.
 */
public class ElementBase {
    /** The view's type */
    private final ItemType mViewType;
    /** Element is active */
    protected boolean mActive = false;

    /**
     * <p>Create a new base element.</p>
     *
     * @param type The ViewType
     */
    protected ElementBase(ItemType type) {
        mViewType = type;
    }

    /**
     * <p>Get the view type.</p>
     *
     * @return The view's type (unique).
     */
    @NonNull
    public ItemType getViewType() { return mViewType; }

    /**
     * <p>Is view are active?</p>
     *
     * @return {@code true} if are active.
     */
    public boolean active() { return mActive; }

    /**
     * <p>Set active flag</p>
     *
     * @param active {@code true} If are active.
     */
    public void active(boolean active) { mActive = active; }

    // region > Object >

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equal when the type codes and active flags match, even for distinct elements.
        if (!(obj instanceof ElementBase elB))
            return false;

        // && binds tighter than ||, so this is identity or (same type and same flag).
        return this == obj || this.mViewType.valueOfType() == elB.mViewType.valueOfType() && this.mActive == elB.mActive;
    }

    // endregion
}
