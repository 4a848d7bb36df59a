/*
 * Shows a driver's work-time history as a RecyclerView list with a date header above each day's
 * group of entries. setHistory flattens the incoming entries into a private list of Entry rows and
 * adds a header row whenever the calendar day changes; getItemViewType, onCreateViewHolder and
 * onBindViewHolder all read that list by position. Entry rows show cost center, activity, time and
 * a send-state icon, plus one of two person icons depending on whether the entry's person matches
 * the master storage's key. Divider visibility and accent color are worked out from the
 * neighbouring rows, both on bind and again on attach. Taps on an entry row go to the listener
 * given to setListener.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View type codes stored in each Entry; onCreateViewHolder inflates a header for any value
     * other than VIEW_ITEM.
     */
    private static final int VIEW_HEADER = 10;
    private static final int VIEW_ITEM   = 20;

    /**
     * Storage of the current driver; its Key decides which person icon an entry row shows, so it
     * must be non-null by the time rows are bound.
     */
    private final Driver.Storage mMaster;
    /**
     * Flattened rows built by setHistory, with headers and items in display order, so adapter
     * positions index this list directly.
     */
    private final List<Entry> history = new ArrayList<>();

    /**
     * Null until setListener is called; while it is null, binding attaches no click listener.
     */
    private Consumer<Utils.HistoryEntry> mListener = null;

    HistoryFragmentAdapter( Driver.Storage master )
    {
        mMaster = master;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        if( viewType == VIEW_ITEM )
        {
            View root = LayoutInflater.from( parent.getContext() ).inflate( R.layout.working_time_history_item, parent, false );
            return new EntryViewHolder( root );
        }

        View root = LayoutInflater.from( parent.getContext() ).inflate( R.layout.list_item_section, parent, false );
        return new HeaderViewHolder( root );
    }


    @Override
    public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder, int position )
    {
        // Uses the holder's current adapter position rather than the passed one, and skips binding
        // when the holder has no position.
        int pos = holder.getBindingAdapterPosition();
        if( pos == RecyclerView.NO_POSITION ) return;

        if( holder instanceof HeaderViewHolder )
        {
            HeaderViewHolder h = ( HeaderViewHolder ) holder;
            // Header rows carry only a timestamp, taken from the first entry of that day.
            h.mDateTime.setText( DateTimeUtils.toDateString(( history.get( pos ).mDateMillis ) ) );
        }
        else
        {
            EntryViewHolder h = ( EntryViewHolder ) holder;
            adjustDivider( pos, history, h );

            // Entries owned by a different staff member show a different icon
            // than the entries of the current staff member.

            String  id  = history.get( pos ).mItem.person();
            // A null person id makes equals return false, so the other-person icon is shown.
            boolean same = mMaster.Key.equals( id );
            h.mPersonIdOther.setVisibility( same ? View.INVISIBLE : View.VISIBLE );
            h.mPersonIdSame.setVisibility( same ? View.VISIBLE : View.INVISIBLE );

            // An empty cost center id shows a dashes placeholder; otherwise the cost center's
            // display name is shown.
            h.mCostcenterText.setText( history.get( pos ).mItem.costCenter().isEmpty() ? "------" : history.get( pos ).mItem.ccName() );
            h.mActivityText.setText  ( history.get( pos ).mItem.activityName() );
            h.mTimeText.setText      ( DateTimeUtils.toShortTimeString( history.get( pos ).mItem.insertTime() ) );
            setStateIcon( h.mStateIcon, history.get( pos ).mItem.status() );

            // The lambda captures pos from this bind, and any exception thrown by the listener is
            // swallowed.
            if( mListener != null ) h.itemView.setOnClickListener( v ->
            {
                try { mListener.consume( history.get( pos ).mItem ); } catch( Throwable ignore ) {}
            });
        }
    }


    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder )
    {
        super.onViewAttachedToWindow( holder );

        if( holder instanceof EntryViewHolder )
        {
            // Each time an entry row is attached, its state icon and dividers are set again from
            // the current binding position, without waiting for a new bind.
            int pos = holder.getBindingAdapterPosition();
            if( pos == RecyclerView.NO_POSITION ) return;

            EntryViewHolder h = ( EntryViewHolder ) holder;
            setStateIcon( h.mStateIcon, history.get( pos ).mItem.status() );
            adjustDivider( pos, history, h );
        }
    }


    /**
     * Maps a queue send status to its icon: READY and SENDING share the single check, COMPLETED
     * gets the double check, LOCATION_REQUIRED gets the location pin, and any other status gets a
     * red error icon. status must not be null, because a switch on a null enum throws.
     */
    static Drawable getStateDrawable( Context context, @NonNull ApiRequestQueueTable.Status status )
    {
        switch( status )
        {
        case STATUS_READY:
            return ImageManipulation.getDrawable( context, R.drawable.ic_baseline_done_24, true );
        case STATUS_SENDING:
            return ImageManipulation.getDrawable( context, R.drawable.ic_baseline_done_24, true );
        case STATUS_COMPLETED:
            return ImageManipulation.getDrawable( context, R.drawable.ic_baseline_done_all_24, true );
        case STATUS_LOCATION_REQUIRED:
            return ImageManipulation.getDrawable( context, R.drawable.ic_location_on, true );
        default:
            return ImageManipulation.getColoredDrawableDirect( context, R.drawable.ic_error, Color.RED, true );
        }
    }


    /**
     * Package-visible so other views can show the same state icon; the drawable is loaded with the
     * icon's own context.
     */
    static void setStateIcon( @NonNull AppCompatImageView icon, ApiRequestQueueTable.Status status )
    {
        icon.setImageDrawable( getStateDrawable( icon.getContext(), status ) );
    }


    @Override
    public int getItemViewType( int position )
    {
        // Returns the stored VIEW_HEADER or VIEW_ITEM code, which RecyclerView passes back to
        // onCreateViewHolder.
        return history.get( position ).mViewType;
    }


    @SuppressLint( "NotifyDataSetChanged" )
    void setHistory( @NonNull List<Utils.HistoryEntry> history )
    {
        // Every call replaces all rows; an empty input leaves the list with no rows at all.
        this.history.clear();

        for( int i=0; i < history.size(); i++ )
        {
            // Only neighbouring entries are compared, so the input must be ordered by time for
            // each day to get a single header. Example: entries on Mon 08:00, Mon 12:00 and Tue
            // 09:00 become header Mon, item, item, header Tue, item, which is five rows.
            if( i == 0 || !DateTimeUtils.isSameDay( new Date( history.get(i-1).insertTime() ), new Date( history.get(i).insertTime() ) ) )
              this.history.add( new Entry( VIEW_HEADER, history.get(i).insertTime() ) );
            this.history.add( new Entry( VIEW_ITEM, history.get(i) ) );
        }

        // Full refresh, because headers can appear or vanish anywhere in the rebuilt list.
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount()
    {
        return history.size();
    }


    // Sets the listener that is called on taps on a history entry.

    void setListener( Consumer<Utils.HistoryEntry> listener )
    {
        mListener = listener;
    }


    /**
     * Chooses the divider lines from the rows around pos. A row starts a group when it is first or
     * follows a header, and ends a group when it is last or comes before a header. Example: rows
     * H, A, B, C, H, D give A the bottom divider, B the full one, C the top one and D none. pos
     * must point to an item row, because the accent color is read from mItem.
     */
    private static void adjustDivider( int pos, List<Entry> history, EntryViewHolder h )
    {
        boolean start = ( pos == 0                 ) || ( history.get( pos-1 ).mViewType == VIEW_HEADER );
        boolean end   = ( pos == history.size()-1  ) || ( history.get( pos+1 ).mViewType == VIEW_HEADER );

        if( start && end )
        {
            h.mDividerBottom.setVisibility( View.GONE );
            h.mDividerFull  .setVisibility( View.GONE );
            h.mDividerTop   .setVisibility( View.GONE );
        }
        else if( start )
        {
            h.mDividerBottom.setVisibility( View.VISIBLE );
            h.mDividerFull  .setVisibility( View.GONE );
            h.mDividerTop   .setVisibility( View.GONE );
        }
        else if( end )
        {
            h.mDividerTop   .setVisibility( View.VISIBLE );
            h.mDividerBottom.setVisibility( View.GONE );
            h.mDividerFull  .setVisibility( View.GONE );
        }
        else
        {
            h.mDividerFull  .setVisibility( View.VISIBLE );
            h.mDividerTop   .setVisibility( View.GONE );
            h.mDividerBottom.setVisibility( View.GONE );
        }

        // Adjusts the accent color of the background.

        int color = history.get( pos ).mItem.color();
        // A color of 0 leaves the background as it last was.
        if( color != 0 )
        {
            Drawable d = h.mAccent.getBackground();
            // mutate detaches this drawable's state, so recoloring one row does not change other
            // views that share the same background resource; backgrounds of other drawable types
            // keep their color.
            d.mutate();

            if( d instanceof ShapeDrawable )
                ((ShapeDrawable) d).getPaint().setColor( color );
            else if( d instanceof GradientDrawable)
                ((GradientDrawable) d).setColor( color );
        }
    }


    private static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView mDateTime;
        private HeaderViewHolder( View root )
        {
            super( root );
            mDateTime = root.findViewById( android.R.id.text1 );
        }
    }


    private static class EntryViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView mPersonIdOther;      // The staff icon is visually differentiated to distinguish
        private final ImageView mPersonIdSame;       // staff from another staff member from that of the current user staff.

        private final TextView  mCostcenterText;
        private final TextView  mActivityText;
        private final TextView  mTimeText;

        private final AppCompatImageView mStateIcon;

        private final View mDividerTop;
        private final View mDividerFull;
        private final View mDividerBottom;
        private final View mAccent;

        private EntryViewHolder( View root )
        {
            super( root );
            mPersonIdOther  = root.findViewById( R.id.person_id_other );
            mPersonIdSame   = root.findViewById( R.id.person_id_same );
            mCostcenterText = root.findViewById( R.id.text_costcenter  );
            mActivityText   = root.findViewById( R.id.text_activity  );
            mTimeText       = root.findViewById( R.id.time );
            mStateIcon      = root.findViewById( R.id.state_icon );

            mDividerTop     = root.findViewById( R.id.start_divider );
            mDividerFull    = root.findViewById( R.id.full_divider  );
            mDividerBottom  = root.findViewById( R.id.end_divider   );
            mAccent         = root.findViewById( R.id.accent );
        }
    }


    /**
     * One row of the flattened list: header rows use mDateMillis and have a null mItem, while item
     * rows use mItem and have mDateMillis 0.
     */
    private static class Entry
    {
        private final int          mViewType;
        private final long         mDateMillis;
        private final Utils.HistoryEntry mItem;

        public Entry( int mViewType, long date )
        {
            this.mViewType  = mViewType;
            this.mDateMillis = date;
            this.mItem       = null;
        }

        public Entry( int mViewType, Utils.HistoryEntry item )
        {
            this.mViewType  = mViewType;
            this.mItem      = item;
            this.mDateMillis = 0;
        }
    }
}
