/*
 * A vertical-or-horizontal linear layout manager that logs any failure during child layout instead
 * of letting it propagate, tagging the log with the owner's tag, and allows predictive item
 * animations only when the caller enabled them.
 */
package de.belmeza.yellowfleetapp.core.view.sticky_head;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.logger.Logger;

public class YfLinearLayoutManager extends LinearLayoutManager
{
    private final String mOwnerTag;
    private final boolean mWithItemAnimation;

    public YfLinearLayoutManager(Context context, String ownerTag, boolean withItemAnimations)
    {
        // Defaults to a vertical, non-reversed layout.
        this(context, VERTICAL, false, ownerTag, withItemAnimations);
    }

    public YfLinearLayoutManager(Context context, int orientation, boolean reverseLayout, String ownerTag, boolean withItemAnimations)
    {
        super(context, orientation, reverseLayout);
        mOwnerTag = ownerTag;
        mWithItemAnimation = withItemAnimations;
    }

    @Override
    public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state)
    {
        try
        {
            super.onLayoutChildren(recycler, state);
        }
        catch (Throwable t)
        {
            // The Throwable is logged and swallowed, so the layout pass ends with whatever the
            // superclass placed before failing.
            Logger.get().e(mOwnerTag + "-YfLLM", "onLayoutChildren(" + state + ") failed", t);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        // A false flag turns predictive animations off whatever the superclass reports.
        return mWithItemAnimation && super.supportsPredictiveItemAnimations();
    }
}
