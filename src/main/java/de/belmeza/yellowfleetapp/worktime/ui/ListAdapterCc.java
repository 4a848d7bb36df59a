/*
 * Lists cost centers in a filterable RecyclerView and binds rows from the RecyclerFilter base's
 * current list. The title color shows usability: a cost center with a non-empty unusable list
 * stays red. Otherwise it gets the normal color, or, in the plain layout, the recent-booking color
 * when its id matches the last booked id. The YTTC layout shows the going marker, the id label and
 * the last-booking label as separate views. A tap passes the cost center to the consumer.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.CostCenter;

import java.util.List;

public class ListAdapterCc extends RecyclerFilter<CostCenter, ListAdapterCc.LocalHolder>
{
    public static final String TAG = "WorkingTime_CC_adapter";

    private final Consumer<CostCenter> mOnCostCenter;
    /**
     * Id of the most recently booked cost center; when it is null, no row is marked as recent.
     */
    private final String               mRecentCostCenter;
    private final boolean              mIamYTTC;

    ListAdapterCc( Context context, List<CostCenter> original, String recentCostCenter, boolean iamYttc, Consumer<CostCenter> onCostCenter )
    {
        super( context, TAG, original, CostCenter::getName );

        mIamYTTC    = iamYttc;
        mOnCostCenter = onCostCenter;
        mRecentCostCenter = recentCostCenter;
    }

    @NonNull @Override
    public LocalHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        View root = LayoutInflater.from( parent.getContext() ).inflate( mIamYTTC ? R.layout.yttc_list_item_cc : R.layout.recycler_item_costcenter, parent, false );
        // The flag is passed on so the holder looks up the YTTC-only views only when that layout
        // is inflated.
        return new LocalHolder( root, mIamYTTC );
    }

    @Override
    public void onBindViewHolder( @NonNull LocalHolder holder, @SuppressLint( "RecyclerView" ) int pos )
    {
        List<Unit<CostCenter>> units = currentList();
        if( ( pos < 0 ) || ( pos >= units.size() ))
        {
            Logger.get().e( TAG, "Wrong binding position: " + pos );
            holder.itemView.setOnClickListener( null );
            return;
        }

        Unit<CostCenter> unit = units.get( pos );

        // Red is the default and stays whenever getUnusable() is non-empty.
        int color = Color.RED;
        if( mIamYTTC )
        {
            holder.mGoing       .setVisibility( unit.mElement.going() ? View.VISIBLE : View.GONE );
            // The id label is hidden for cost centers that have no id.
            holder.mCcLabel.setVisibility( ( unit.mElement.getId() == null ) ? View.GONE : View.VISIBLE );

            holder.mLastBookingLabel. setVisibility( ( mRecentCostCenter == null ) || !mRecentCostCenter.equals( unit.mElement.getId() ) ? View.GONE : View.VISIBLE );

            if( unit.mElement.getUnusable().isEmpty()) color = mColorNormal;
        }
        else if( unit.mElement.getUnusable().isEmpty())
              color = ( mRecentCostCenter != null ) && mRecentCostCenter.equals( unit.mElement.getId() ) ? mColorYf : mColorNormal;

        holder.itemView.setOnClickListener( v ->
        {
            try { mOnCostCenter.consume( unit.mElement ); } catch( Throwable ignore ) {}
        });

        holder.mTitle.setText( unit.markUp( unit.mElement.getName() ) );
        holder.mTitle.setTextColor( color  );
    }

    @Override
    public int getItemCount()
    {
        return currentList().size();
    }

    public static class LocalHolder extends RecyclerView.ViewHolder
    {
        private final TextView mTitle;

        private final View mCcLabel;
        private final View mGoing;
        private final View mLastBookingLabel;

        private LocalHolder( @NonNull View root, boolean iamYttc )
        {
            super( root );
            mTitle      = root.findViewById( R.id.name );
            // These three views stay null in the plain layout and are only touched while mIamYTTC
            // is true.
            mCcLabel    = iamYttc ? root.findViewById( R.id.text_costcenter  ) : null;
            mGoing      = iamYttc ? root.findViewById( R.id.accent ) : null;
            mLastBookingLabel = iamYttc ? root.findViewById( R.id.label_last_booking ) : null;
        }
    }
}
