/*
 * Builds the custom-dialog history list from PnfTable rows, keeping one entry per PnfId and
 * attaching rows that have a parent to that parent's entry. createEmptyDbList resets the shared
 * child map, insertFromDb puts each row either into the top-level list or into a per-parent list
 * in that map, and sort then hangs each gathered list on its parent, orders entries by latest
 * activity and filters by error state. The map links these three calls, so they must run in that
 * order for one load. The options menu toggles the show-all setting, and the clear dialog turns
 * its two checkboxes into a flag set for the clear callback. The nested adapter and holders draw
 * each entry with a reusable pool of child rows.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.Utils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

// Setup the history fragment for custom dialogs
public class HistoryCustomDialog extends HistoryFragmentBase
{
	// The children gathered by the ID of their parent
	private final Map<Long, List<HistoryCustomDialogItem>> mGatheredChildren = new HashMap<>();

	/** ======================================================================================== */
	public HistoryCustomDialog()
	{
		// Ties this fragment to the CUSTOM_DIALOGS module.
		super(HISTORY_MODULE.CUSTOM_DIALOGS);
	}

	/** ======================================================================================== */
	@Override
	protected List<HistoryItem> createEmptyDbList()
	{
		// Children left over from an earlier load would otherwise be attached again to the parents
		// of the new load.
		mGatheredChildren.clear();
		return super.createEmptyDbList();
	}

	/** ======================================================================================== */
	@Override
	protected String getDbSelect()
	{
		// Uses a single placeholder, which getDbArg fills.
		return "dialogid > ? ";
	}

	/** ======================================================================================== */
	@Override
	protected String[] getDbArg()
	{
		// Binds -15 to the placeholder, so only rows with dialogid greater than -15 are loaded.
		return new String[]{ String.valueOf(-15) };
	}

	/** ======================================================================================== */
	@Override
	protected <F extends HistoryItem, T extends HistoryAdapterBaseHolder<F>>
											HistoryAdapter<F, T> createAdapter(Context context, Consumer<HistoryItem> consumer)
	{
		// Double cast through the raw type, because the compiler cannot prove that the concrete
		// adapter matches the caller's F and T. The cast is unchecked.
		return (HistoryAdapter<F, T>)(HistoryAdapter)new HistoryCustomLocalAdapter( context, consumer );
	}

	/** ======================================================================================== */
	@Override
	protected boolean onMenuRegistration()
	{
		// Register the menu for the history fragment
		getLifecycle().addObserver( new YfMenu( YfMenu.CreateStrategy.CLEAR, R.menu.menu_history_forms,
				this::optionsItemSelected, this::prepareOptionsMenu ));

		return true;
	}

	/** ======================================================================================== */
	@Override
	protected void insertFromDb(List<HistoryItem> list, Cursor cursor) throws JSONException
	{
		// Get the item
		PnfTable pnfRequested = PnfTable.getItem( cursor );

		// Children are gathered by their parents
		if (pnfRequested.ParentPnfId != 0L)
		{
			// From here on, a child row works on its parent's gathered list, so the caller's list
			// only receives rows with ParentPnfId 0.
			list = (List<HistoryItem>)(List)mGatheredChildren.get( pnfRequested.ParentPnfId );
			if (list == null)
			{
				// The first child of a parent creates that parent's list and registers it in the
				// map.
				list = new ArrayList<>();
				mGatheredChildren.put( pnfRequested.ParentPnfId, (List<HistoryCustomDialogItem>)(List)list );
			}
		}

		// Correct list not containing old/deleted objects
		for (Iterator<HistoryItem> it = list.iterator(); it.hasNext(); )
		{
			// Looks for an earlier row with the same PnfId. With a listed status of 3 and fragment
			// 2, a new row with status 1 replaces the listed one. A new row with status 4 is
			// dropped. With status 3, a fragment of 2 or more is dropped, and a fragment of 1
			// replaces the listed one.
			HistoryCustomDialogItem pnfInList = (HistoryCustomDialogItem)it.next();

			// Potential object?
			if (pnfRequested.PnfId != pnfInList.pnfId())
				continue;

			// Get corrected status
			if (pnfRequested.Status.toDB() < pnfInList.getStatus().toDB())
				it.remove();

			// Keep the listed object, unless it has the same status and a newer fragment arrived
			else if ((pnfRequested.Status.toDB() != pnfInList.getStatus().toDB()) || (pnfRequested.Fragment >= pnfInList.fragment()))
				return;

			// Remove the older fragment
			else
				it.remove();

			// Only the first match is handled, so at most one entry per PnfId is replaced, and the
			// new row is added after the loop.
			break;
		}

		// Potential new object
		list.add( new HistoryCustomDialogItem(pnfRequested) );
	}

	/** ======================================================================================== */
	private static boolean belongsHistory(HistoryCustomDialogItem pnf)
	{
		// Check the children first
		for (HistoryCustomDialogItem child : pnf.children())
			if (child.getStatus().toDB() >= MSG_STATE.STATUS_ERROR.toDB())
				return true;

		// Fallback to parent
		return pnf.getStatus().toDB() >= MSG_STATE.STATUS_ERROR.toDB();
	}

	/** ======================================================================================== */
	@Override
	protected List<HistoryItem> sort(List<HistoryItem> list, Comparator<HistoryItem> comparator)
	{
		// Match remaining from parents
		for (HistoryItem pnf : list)
		{
			// Removing rather than reading consumes each gathered list, so anything left in the
			// map afterwards has no top-level parent in this list, such as a child whose parent is
			// itself a child.
			List<HistoryCustomDialogItem> found = mGatheredChildren.remove(((HistoryCustomDialogItem)pnf).pnfId());
			if (found != null)
				((HistoryCustomDialogItem)pnf).appendChildren( found );
		}

		// All the pending objects should be at the parental object, so there should be
		// a problem, if there are more objects with parents inside than pending parents
		if (!mGatheredChildren.isEmpty())
		{
			// Orphaned children are logged with their count and dropped, so they never show and
			// never reach the next load.
			Logger.get().e( "YFForm-HistoryF", "Inconsistent child-parent state, children remaining: " + mGatheredChildren.size() );
			mGatheredChildren.clear();
		}

		// Sort by time
		super.sort( list, new LocalComparator() );

		// Unless all are to be shown, keep only entries with an error state or above
		if (!ConfigurationManager.Forms.showAll())
			list.removeIf(obj -> !belongsHistory((HistoryCustomDialogItem)obj));

		return null;
	}

	/** ======================================================================================== */
	@Override
	protected <F extends HistoryFragmentBase> void showClearAskDialog(BiConsumer<F, Set<Object>> clearCall)
	{
		// Mutable holders, because the lambdas below can only capture effectively final variables.
		// They carry the checkbox states between dialog steps.
		AtomicBoolean withFailed = new AtomicBoolean( false );
		AtomicBoolean withToured = new AtomicBoolean( false );

		BaseDialogInline.advance( this, 1,
				new BaseDialog.Builder( this, R.layout.form_delete_ask_dlg )
						.setTitle( R.string.history )
						.setCancelable( false )
						.setBlockNfc( true )
						.setNegativeButton( android.R.string.cancel )
						.setPositiveButton( android.R.string.ok ), (dialog, data ) ->
		{
			// Runs on each dialog step. At CREATE_DIALOG it restores the remembered checkbox
			// states into the new views, and at any other step it saves the current states back.
			CheckBox chkFailed = data.dialog().findViewById( R.id.chk_with_failed );
			if (data.step() == BaseDialogInline.Step.CREATE_DIALOG)
			{
				chkFailed.setChecked( withFailed.get() );
				((CheckBox)data.dialog().findViewById( R.id.chk_with_toured )).setChecked( withToured.get() );
			}
			else
			{
				withFailed.set( chkFailed.isChecked() );
				withToured.set( ((CheckBox)data.dialog().findViewById( R.id.chk_with_toured )).isChecked() );
			}

		}, (dialog, data) ->
		{
			// Only ACTION_POSITIVE starts the clearing; any other action leaves the history untouched.
			if (data.action() == BaseDialog.ACTION_POSITIVE)
			{
				// Each ticked checkbox adds its RemoveFormWith flag. With neither ticked, the
				// callback still runs, with an empty set.
				Set<Object> set = new HashSet<>();
				if (((CheckBox)data.dialog().findViewById( R.id.chk_with_failed )).isChecked())
					set.add( Utils.RemoveFormWith.FAILED );
				if (((CheckBox)data.dialog().findViewById( R.id.chk_with_toured )).isChecked())
					set.add( Utils.RemoveFormWith.TOURED );

				// Unchecked cast of the dialog's owner to the caller's fragment type.
				clearCall.consume( (F) dialog, set );
			}

		})
		.showForResult( 1 );
	}

	/** ======================================================================================== */
	@Override
	protected ChainableFuture<Void> clearDb(Set<Object> withToured, ChainableFuture<Void> prepareFuture )
	{
		// Runs after prepareFuture completes and blocks inside the async step until the clearing
		// future finishes. A null set fails with NullPointerException inside that step.
		return prepareFuture.thenAcceptAsync(v -> Utils.clearHistoryFromPnfTable( Objects.requireNonNull( withToured ) ).get() );
	}

	/** ======================================================================================== */
	private void prepareOptionsMenu(Menu menu)
	{
		// The show-all item is hidden only for the WORKFLOW module.
		MenuItem menuItem = menu.findItem( R.id.show_all_items );
		menuItem.setVisible( mHistoryModule != HISTORY_MODULE.WORKFLOW );

		// ticked if yes
		menuItem.setChecked( ConfigurationManager.Forms.showAll() );
	}

	/** ======================================================================================== */
	private boolean optionsItemSelected(MenuItem item)
	{
		// Flips the persisted show-all setting, redraws the menu so the tick follows the new
		// value, and updates the view. Any other item returns false.
		if (item.getItemId() == R.id.show_all_items )
		{
			// Toggle showing all entries
			ConfigurationManager.Forms.showAll( !ConfigurationManager.Forms.showAll() );

			// Refresh the view
			requireActivity().invalidateMenu();
			updateObserverAndView();

			return true;
		}

		return false;
	}

	/** ======================================================================================== */
	private static class LocalComparator implements Comparator<HistoryItem>
	{
		/** ==================================================================================== */
		@Override
		public int compare(HistoryItem itemA, HistoryItem itemB)
		{
			// Newest first. With A at 1000 and B at 2000, cmp is 1000, so 1 is returned and A
			// sorts after B. Mapping the long difference to its sign avoids truncating it to int.
			long cmp = ((HistoryCustomDialogItem)itemB).lastModification() - ((HistoryCustomDialogItem)itemA).lastModification();
			if (cmp < 0)
				return -1;

			return (cmp > 0) ? 1 : 0;
		}
	}

	/** ======================================================================================== */
	private static class HistoryCustomLocalAdapter extends HistoryAdapter<HistoryCustomDialogItem, LocalHolder>
	{
		/** ==================================================================================== */
		HistoryCustomLocalAdapter(Context context, Consumer<HistoryItem> consumer)
		{
			// Every entry uses the form-container row layout, which holds the pool for child rows.
			super( context, R.layout.list_item_history_formcontainer, consumer );
		}

		/** ==================================================================================== */
		@Override
		protected LocalHolder createHolder(View view)
		{
			return new LocalHolder( view );
		}
	}

	/** ======================================================================================== */
	private static class LocalHolder extends HistoryAdapterBaseHolder<HistoryCustomDialogItem>
	{
		/**
		 * Sent and saved icons, of which exactly one is visible after bind.
		 */
		private final ImageView 	mSent;
		private final ImageView 	mSaved;

		/**
		 * Inflater from the row's own context, used to grow the child row pool.
		 */
		private final LayoutInflater mInflater;
		private final LinearLayout 	mChildLayout;
		private final LinearLayout 	mGpsLayout;
		private final TextView 		mOrigin;

		/** ==================================================================================== */
		LocalHolder(View view)
		{
			super( view, HistoryItem.Type.ITEM );

			mSent   = view.findViewById( R.id.history_send_symbol );
			mSaved  = view.findViewById( R.id.history_saved_symbol );

			mInflater = LayoutInflater.from(view.getContext());
			// Container whose child rows each carry a ChildHolder in their tag.
			mChildLayout = view.findViewById( R.id.form_children_history );
			mGpsLayout = view.findViewById( R.id.linearlayout );
			mOrigin = view.findViewById( R.id.text_origin );
		}

		/** ==================================================================================== */
		private static class ChildHolder extends HistoryAdapterBaseHolder<HistoryCustomDialogItem>
		{
			private final ImageView 	mSent;
			private final ImageView 	mSaved;

			private final LinearLayout 	mGpsLayout;
			private final TextView 		mOrigin;

			/** ================================================================================ */
			private ChildHolder(View view)
			{
				super( view, HistoryItem.Type.ITEM );

				// Child rows use their own _child icon ids.
				mSent   = view.findViewById( R.id.history_send_symbol_child );
				mSaved  = view.findViewById( R.id.history_saved_symbol_child );

				mGpsLayout = view.findViewById( R.id.linearlayout );
				mOrigin = view.findViewById( R.id.text_origin );
			}

			/** ================================================================================ */
			@Override
			void bind(HistoryCustomDialogItem item, Animation appear, Consumer<HistoryCustomDialogItem> dispatch)
			{
				// Hidden before binding so that a reused row does not keep the previous item's
				// origin. adjustOnTranslation makes it visible again.
				mOrigin.setVisibility( View.GONE );
				super.bind( item, appear, dispatch );

				boolean doNotSend = (item.getStatus() == MSG_STATE.STATUS_DO_NOT_SEND);
				// A child with STATUS_COMPLETE hides its GPS layout.
				boolean tour 	  = (item.getStatus() == MSG_STATE.STATUS_COMPLETE);
				mGpsLayout.setVisibility( tour ? View.GONE : View.VISIBLE );

				// Sent icon unless the status is STATUS_DO_NOT_SEND, in which case the saved icon
				// shows instead.
				mSent.setVisibility( doNotSend ? View.GONE : View.VISIBLE );
				mSaved.setVisibility( doNotSend ? View.VISIBLE : View.GONE );
			}

			/** ================================================================================ */
			@Override
			protected void adjustOnTranslation( String title )
			{
				mOrigin.setVisibility( View.VISIBLE );
				mOrigin.setText( title );
			}
		}

		/** ==================================================================================== */
		@Override
		void bind(HistoryCustomDialogItem item, Animation appear, Consumer<HistoryCustomDialogItem> dispatch)
		{
			mOrigin.setVisibility( View.GONE );
			super.bind( item, appear, dispatch );

			if (!item.children().isEmpty())
			{
				// The pool only grows. With 3 children and 5 existing rows, rest is -2, nothing is
				// added and rows 3 and 4 are set to GONE. With 4 children and 1 row, 3 rows are
				// added.
				int count = item.children().size();

				// Add child views as needed
				int rest = (count - mChildLayout.getChildCount());
				for (int i = 0; i < rest; ++i )
					appendChildLayout( mChildLayout );

				// Show only as many child views as there are children
				mChildLayout.setVisibility( View.VISIBLE );
				for (int i = 0; i < mChildLayout.getChildCount(); ++i)
				{
					View view = mChildLayout.getChildAt( i );
					view.setVisibility( (i < count) ? View.VISIBLE : View.GONE );

					// If needed, bind the data
					if (i < count)
					{
						// The holder was attached as the tag when the row was inflated in
						// appendChildLayout.
						ChildHolder holder = (ChildHolder)view.getTag();
						holder.bind( item.children().get( i ), appear, dispatch );
					}
				}
			}
			else
				mChildLayout.setVisibility( View.GONE );

			// STATUS_DO_NOT_SEND hides the GPS layout, shows the title in italics and swaps the
			// sent icon for the saved one.
			boolean doNotSend = (item.getStatus() == MSG_STATE.STATUS_DO_NOT_SEND);
			mGpsLayout.setVisibility( doNotSend ? View.GONE : View.VISIBLE );
			mTitle.setTypeface( Typeface.defaultFromStyle( doNotSend ? Typeface.ITALIC : Typeface.NORMAL ) );

			mSent.setVisibility( doNotSend ? View.GONE : View.VISIBLE );
			mSaved.setVisibility( doNotSend ? View.VISIBLE : View.GONE );
		}

		/** ==================================================================================== */
		private void appendChildLayout( ViewGroup parent )
		{
			// Inflated without attaching, so the parent supplies only the layout params, then
			// added explicitly to the container.
			View child = mInflater.inflate( R.layout.list_item_history_child, parent, false );
			child.setTag( new ChildHolder( child ) );
			mChildLayout.addView( child );
		}

		/** ==================================================================================== */
		@Override
		protected void adjustOnTranslation(String origin )
		{
			mOrigin.setVisibility( View.VISIBLE );
			mOrigin.setText( origin );
		}
	}
}
