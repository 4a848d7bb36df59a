/*
 * Wraps one PnfTable row as a history entry. It holds the PnfId and fragment that
 * HistoryCustomDialog uses to pick one row per id, plus the list of child entries attached to it.
 * The timestamp starts at the row's insert time and is raised by appendChildren to the newest
 * child insert time, and both getSortedTimestamp and lastModification report it, so a parent sorts
 * by its latest activity. contentCompare extends the base comparison with the id, the fragment and
 * the children in order.
 */
package de.belmeza.yellowfleetapp.history.ui;

import de.belmeza.yellowfleetapp.database.PnfTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

// This class contains the custom dialog objects, with showing of the children as needed
public class HistoryCustomDialogItem extends HistoryItem
{
	// The objects to sort by
	private final long 	mPnfId;
	/**
	 * Fragment number, compared with other rows of the same PnfId during loading.
	 */
	private final int	mFragment;
	/**
	 * Child entries in the order they were appended. The list is returned directly by children(),
	 * not copied.
	 */
	private final List<HistoryCustomDialogItem>  mChildren = new ArrayList<>();
	/**
	 * Starts at the row's InsertTime and only ever rises, through appendChildren.
	 */
	private       long   mGatheredLastModification;

	/* --------------------------------------------------------------------------------------- */
	public HistoryCustomDialogItem(PnfTable dbData )
	{
		super( dbData.Status, dbData.Title, dbData.InsertTime, dbData );

		mPnfId = dbData.PnfId;
		mFragment = dbData.Fragment;
		mGatheredLastModification = dbData.InsertTime;
	}

	/* --------------------------------------------------------------------------------------- */
	HistoryCustomDialogItem(PnfTable dbData, String title )
	{
		// Same as the public constructor, but with a caller-supplied title instead of the row's
		// Title.
		super( dbData.Status, title, dbData.InsertTime, dbData );

		mPnfId = dbData.PnfId;
		mFragment = dbData.Fragment;
		mGatheredLastModification = dbData.InsertTime;
	}

	// return the ID of this object
	/* --------------------------------------------------------------------------------------- */
	long pnfId()
	{
		return mPnfId;
	}

	// Return the sticked fragment
	/* --------------------------------------------------------------------------------------- */
	int fragment()
	{
		return mFragment;
	}

	// return the children
	/* --------------------------------------------------------------------------------------- */
	List<HistoryCustomDialogItem> children()
	{
		return mChildren;
	}

	// return the greatest modification date/time with counting of children
	/* --------------------------------------------------------------------------------------- */
	long lastModification()
	{
		return mGatheredLastModification;
	}

	// Return the timestamp of the last modification
	/* --------------------------------------------------------------------------------------- */
	@Override
	Calendar getSortedTimestamp()
	{
		// Builds a new Calendar on each call from the gathered time, not from the row's own insert
		// time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( mGatheredLastModification );

		return calendar;
	}

	/* --------------------------------------------------------------------------------------- */
	<T extends HistoryCustomDialogItem> void appendChildren(Collection<T> history)
	{
		// Parent at 1000 with children at 1500 and 1200 ends at 1500. Children older than the
		// parent leave it unchanged.
		for (T item : history )
		{
			if (item.dbTable().InsertTime > mGatheredLastModification)
				mGatheredLastModification = item.dbTable().InsertTime;
		}
		// Appends the child objects themselves. Calling this twice adds the children twice.
		mChildren.addAll( history );
	}

	/** ======================================================================================== */
	@Override
	protected boolean contentCompare(HistoryItem other )
	{
		// Check the default items
		if (!super.contentCompare( other ))
			return false;

		// Reached only after the base comparison passed, and assumes other is also a
		// HistoryCustomDialogItem. Otherwise the cast throws ClassCastException.
		HistoryCustomDialogItem pnf = (HistoryCustomDialogItem)other;
		if ((mPnfId != pnf.mPnfId) || (mFragment != pnf.mFragment))
			return false;

		// Children are compared pairwise in order with equals, so the same children in a different
		// order count as changed content.
		if (mChildren.size() != pnf.mChildren.size())
			return false;

		for (int i = 0; i < mChildren.size(); ++i)
			if (!mChildren.get( i ).equals( pnf.mChildren.get( i ) ))
				return false;

		return true;
	}
}
