/*
 * Shows event messages in the history: it selects message rows whose pna_number is in the EVENT
 * module's list, turns each into a HistoryEventItem, and draws them with a holder that tints an
 * accent view in the event's color. The adapter and holder are nested here and are built by
 * createAdapter.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.animation.Animation;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;

import java.util.List;

public class HistoryEvent extends HistoryFragmentBase
{

    public HistoryEvent()
    {
        // Ties this fragment to the EVENT module, whose message numbers also form the query below.
        super( HISTORY_MODULE.EVENT );
    }

    @Override
    protected String getDbSelect()
    {
        // Writes the value list directly into the IN clause, so the selection has no placeholders.
        return String.format( YellowFleetApp.PortalMassageLocale, "%s IN ( %s )", "pna_number", HISTORY_MODULE.EVENT.getPnas() );
    }

    @Override
    protected String[] getDbArg()
    {
        // No placeholders in getDbSelect, so there are no arguments.
        return null;
    }

    @Override
    protected void insertFromDb(List<HistoryItem> list, Cursor cursor) throws Throwable
    {
        // Any parse or lookup failure while building the item propagates to the caller, and the
        // row is not added.
        HistoryItem item = HistoryEventItem.getItem(cursor);

        list.add( item );
    }

    @Override
    protected <F extends HistoryItem, T extends HistoryAdapterBaseHolder<F>> HistoryAdapter<F, T> createAdapter(Context context, Consumer<HistoryItem> itemSelected)
    {
        // Unchecked double cast through the raw type to the caller's generic adapter type.
        return (HistoryAdapter<F, T>) (HistoryAdapter) new HistoryEventLocalAdapter(context, R.layout.list_item_history_event, itemSelected);
    }

    private static class HistoryEventHolder extends HistoryAdapterBaseHolder<HistoryEventItem>
    {
        private final View mAccent;

        protected HistoryEventHolder(View itemView)
        {
            super(itemView, HistoryItem.Type.ITEM);

            // View whose background is tinted with the event color.
            mAccent = itemView.findViewById( R.id.accent);
        }

        @Override
        void bind(HistoryEventItem item, Animation appear, Consumer<HistoryEventItem> dispatch)
        {
            super.bind(item, appear, dispatch);

            // Mutating first gives this row its own drawable state, so tinting does not recolor
            // other rows that share the same background resource.
            Drawable drawable = mAccent.getBackground();
            drawable.mutate();

            // Only ShapeDrawable and GradientDrawable backgrounds are tinted. Any other drawable
            // keeps its color.
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable)drawable).getPaint().setColor(item.getColor());
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable)drawable).setColor(item.getColor());
            }
        }
    }

    private static class HistoryEventLocalAdapter extends HistoryAdapter<HistoryEventItem, HistoryEventHolder>
    {
        HistoryEventLocalAdapter(Context context, int layoutId, Consumer<HistoryItem> itemSelected)
        {
            super( context, layoutId, itemSelected );
        }

        @Override
        protected HistoryEventHolder createHolder(View view)
        {
            // Every row gets a HistoryEventHolder for the event layout passed in at construction.
            return new HistoryEventHolder( view );
        }
    }
}
