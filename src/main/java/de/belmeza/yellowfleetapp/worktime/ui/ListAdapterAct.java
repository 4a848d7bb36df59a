/*
 * Lists activities in a filterable RecyclerView and binds rows from the RecyclerFilter base's
 * current list, not from the original one. Each row shows the activity name passed through the
 * unit's markUp. It can also tint an accent view with the activity's color. A tap hands the
 * activity to the consumer given at construction. The YTTC flag only picks which row layout is
 * inflated.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.Activity;

import java.util.List;

public class ListAdapterAct extends RecyclerFilter<Activity, ListAdapterAct.LocalHolder>
{
    public static final String TAG = "WorkingTime_ACT_adapter";

    private final Consumer<Activity> mOnActivity;
    private final boolean            mIamYTTC;
    private final boolean            mShowAccent;

    ListAdapterAct( Context context, boolean shouldShowAccentAdjustments, List<Activity> original, boolean iamYttc, Consumer<Activity> onActivity )
    {
        // Name extractor handed to the base class; a null name becomes an empty string.
        super( context, TAG, original, ( Activity act ) -> ( act.getName() == null ) ? "" : act.getName() );

        mIamYTTC    = iamYttc;
        mShowAccent = shouldShowAccentAdjustments;
        mOnActivity = onActivity;
    }

    @NonNull @Override
    public LocalHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        View root = LayoutInflater.from( parent.getContext() ).inflate( mIamYTTC ? R.layout.yttc_list_item_act : R.layout.recycler_item_activity, parent, false );
        return new LocalHolder( root, mShowAccent );
    }

    @Override
    public void onBindViewHolder( @NonNull LocalHolder holder, @SuppressLint( "RecyclerView" ) int pos )
    {
        List<Unit<Activity>> units = currentList();
        // Positions outside the current filtered list are logged, and the row's click listener is
        // cleared, so a recycled row cannot fire for an activity that is no longer listed.
        if( ( pos < 0 ) || ( pos >= units.size() ))
        {
            Logger.get().e( TAG, "Wrong binding position: " + pos );
            holder.itemView.setOnClickListener( null  );
            return;
        }

        Unit<Activity> unit = units.get( pos );
        holder.mTitle.setText( unit.markUp( unit.mElement.getName() ) );

        if( mShowAccent )
        {
            Drawable d = holder.mAccent.getBackground();
            // mutate detaches the drawable's state, so this row's color does not spread to other
            // views that use the same background.
            d.mutate();

            if( d instanceof ShapeDrawable )
                ((ShapeDrawable) d).getPaint().setColor( unit.mElement.color() );
            else if( d instanceof GradientDrawable)
                ((GradientDrawable) d).setColor( unit.mElement.color() );
        }

        holder.itemView.setOnClickListener( v ->
        {
            // Any exception thrown by the consumer is swallowed.
            try { mOnActivity.consume( unit.mElement ); } catch( Throwable ignore ) {}
        });
    }

    @Override
    public int getItemCount()
    {
        return currentList().size();
    }

    public static class LocalHolder extends RecyclerView.ViewHolder
    {
        private final TextView mTitle;
        private final View     mAccent;

        private LocalHolder( @NonNull View root, boolean showAccent )
        {
            super( root );

            mTitle = root.findViewById( R.id.name );
            mAccent = root.findViewById( R.id.accent );

            // Without the accent, the accent view is removed from the layout and the title is
            // centered horizontally.
            if( !showAccent ) { mAccent.setVisibility( View.GONE ); mTitle.setGravity( Gravity.CENTER_HORIZONTAL ); }
        }
    }
}
