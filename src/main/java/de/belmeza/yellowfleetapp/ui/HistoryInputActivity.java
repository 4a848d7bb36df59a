/*
 * Shows a screen where the user types or picks a text value, stores it in a per-key history held
 * by a content provider, and returns it as the activity result. The intent extras set the title,
 * the history key, the hint, the starting value and the texts of the dialog shown when the input
 * is empty. A CursorLoader fills the list with the rows for that key, newest first, and tapping a
 * row copies its value into the input. Sending inserts the value or refreshes its timestamp, then
 * finishes with the original extras plus the value. A long press opens a selection action mode for
 * deleting rows, and the search item opens an action mode whose SearchView filters the list
 * through runQuery. Dialog answers come back through onDialogResult by request code, and back
 * presses reach make().
 */
package de.belmeza.yellowfleetapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogHelper;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.qrbarcode.CodeScannerActivity;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.InputHistoryTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.nfc.NfcReaderActivity;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Hosts one HistoryInputFragment in the container layout and keeps that same fragment instance
 * when the activity is recreated, using the fragment manager's saved state.
 */
public class HistoryInputActivity extends BaseActivity
{
	/**
	 * Bundle key under which the fragment reference is stored and read again; onSaveInstanceState
	 * and onCreate must use the same key.
	 */
	private final static String FRAGMENT_HISTORY_INPUT_TAG = "fragment_history_input";

	HistoryInputFragment mFragment;

	/**
	 * Intent extra keys read by the fragment. Title and input key are required, while subtitle,
	 * hint and value fall back to empty. PARAMETER_INPUT_VALUE also carries the chosen value back
	 * in the result intent.
	 */
	public final static String PARAMETER_TITLE = "param_title";
	public final static String PARAMETER_SUBTITLE = "param_subtitle";
	public final static String PARAMETER_INPUT_KEY = "param_input_key";
	public final static String PARAMETER_INPUT_HINT = "param_input_hint";
	public final static String PARAMETER_INPUT_VALUE = "param_input_value";
	
	/**
	 * Message and the two button labels of the dialog shown when the user sends empty input; all
	 * three are required extras.
	 */
	public final static String PARAMETER_EMPTY_INPUT_MESSAGE = "param_empty_input_message";
	public final static String PARAMETER_EMPTY_INPUT_BUTTON1 = "param_empty_input_button1";
	public final static String PARAMETER_EMPTY_INPUT_BUTTON2 = "param_empty_input_button2";

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_container);
		
		// A new fragment is built only on first creation. After recreation the saved reference is
		// fetched, so the replace below reattaches that instance and does not create a second one.
		if (savedInstanceState == null)
			mFragment = new HistoryInputFragment ();
		else
			mFragment = (HistoryInputFragment) getSupportFragmentManager().getFragment (savedInstanceState, FRAGMENT_HISTORY_INPUT_TAG);

		getSupportFragmentManager ().beginTransaction ().replace (R.id.fragmentXml, mFragment).commit ();
		
		if (getSupportActionBar () != null)
		{
			getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
			getSupportActionBar ().setElevation (0f);
		}
	}
	
	@Override
	protected void onSaveInstanceState (@NonNull Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// mFragment can be null if the fragment manager found no saved fragment; putFragment is
		// skipped in that case.
		if (mFragment != null)
			getSupportFragmentManager().putFragment (outState, FRAGMENT_HISTORY_INPUT_TAG, mFragment);
	}
	
	/******************************************************************************************/
	public static class HistoryInputFragment extends ListFragment
			  implements LoaderManager.LoaderCallbacks<Cursor>,
						 ScannableEditTextView.OnScanButtonClickListener,
						 BaseActivity.NfcBaseListener,
						 ActionMode.Callback,
						 SearchView.OnCloseListener,
						 SearchView.OnQueryTextListener,
						 FilterQueryProvider,
						 AdapterView.OnItemLongClickListener,
						 Producer<Boolean>,
						 BaseDialog.Callback
	{
		// Consts
		private static final String TAG = "HistoryInputF";

		// Const
		private final static String SEARCH_STRING_KEY = "search_string_key";
		/**
		 * Keys for the fragment's own saved state: the input text, whether an action mode was
		 * open, and whether that mode was the search mode.
		 */
		private final static String INPUT_STRING_KEY = "input_string_key";
		private final static String ACTION_MODE_ACTIVE_KEY = "action_mode_active_key";
		private final static String SEARCH_ACTIVE_KEY = "search_active_key";
		
		/**
		 * Request codes passed to showForResult and matched again in onDialogResult.
		 */
		private static final int DIALOG_SEND = 1;
		private static final int DIALOG_CANCEL = 2;
		private static final int DIALOG_CLEAR = 3;
		private static final int DIALOG_CLEAR_ALL = 4;
		private static final int DIALOG_ERROR = 5;
		
		// Vars
		private ActionMode mActionMode;
		/**
		 * Unlike mActionMode, this flag survives recreation, and onCreateOptionsMenu restarts the
		 * action mode when it is true. The code that finishes the mode resets the flag itself,
		 * because onDestroyActionMode does not.
		 */
		private boolean mActionModeActive = false;
		/**
		 * Last query typed in the search view. When it is empty, the next search mode is seeded
		 * from the input field instead.
		 */
		private String mSearchString = "";
		/**
		 * Chooses the menu that onCreateActionMode inflates. It also decides whether a list tap
		 * toggles a selection or picks the value.
		 */
		private boolean mSearchActive = false;

		private LinearLayout mInputArea;
		private TextView mEmpty;
		private ScannableEditTextView mInput;

		private BaseDialogHelper mDialog;

		private MenuItem mMenuItemSearch;

		/**
		 * History key from the intent. Every query, insert and delete below is limited to rows
		 * with this key, so each caller key keeps its own history.
		 */
		private String mInput_key;
		private String mEmpty_input_message;
		private String mEmpty_input_button1;
		private String mEmpty_input_button2;

		/**
		 * Keys are list positions, not row ids. Entries are put as true and deleted on deselect,
		 * so size() is the selected count.
		 */
		private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate (R.layout.fragment_history_input, container, false); 
		}
	
		@Override
		public void onViewCreated (@NonNull View v, Bundle savedInstanceState)
		{
			if (Logger.get().isEnabled())
				Logger.get().d (TAG, "onViewCreated()");

			super.onViewCreated (v, savedInstanceState);

			((BaseActivity) requireActivity()).setOnBackPressListener (this);
			
			// The dialog helper gets savedInstanceState, and its tag is passed to every
			// showForResult call in this fragment.
			mDialog = new BaseDialogHelper (requireActivity().getSupportFragmentManager(), TAG, true, savedInstanceState);

			String tempTitle, tempSubTitle, tempInputValue, tempInputHint;
			
			try
			{
				// Missing extras are handled the same way as a missing required extra: both throw
				// into the catch below.
				Bundle parameters = requireActivity().getIntent ().getExtras ();
				if (parameters == null)
					throw new Exception ("Invalid parameters.");
				
				tempTitle = parameters.getString (PARAMETER_TITLE);
				tempSubTitle = parameters.getString (PARAMETER_SUBTITLE, "");
				
				mInput_key = parameters.getString (PARAMETER_INPUT_KEY);
				
				// A saved input text takes priority over the caller's starting value, so edits
				// survive recreation.
				tempInputValue = parameters.getString (PARAMETER_INPUT_VALUE, "");
				if (savedInstanceState != null)
					tempInputValue = savedInstanceState.getString (INPUT_STRING_KEY, "");

				tempInputHint = parameters.getString (PARAMETER_INPUT_HINT, "");
				
				mEmpty_input_message = parameters.getString (PARAMETER_EMPTY_INPUT_MESSAGE);
				mEmpty_input_button1 = parameters.getString (PARAMETER_EMPTY_INPUT_BUTTON1);
				mEmpty_input_button2 = parameters.getString (PARAMETER_EMPTY_INPUT_BUTTON2);

				if (tempTitle == null || mInput_key == null || (mEmpty_input_message == null | mEmpty_input_button1 == null) || mEmpty_input_button2 == null)
					throw new Exception ("Invalid parameters.");
			}
			catch (Exception e)
			{
				if (Logger.get().isEnabled())
					Logger.get().a (TAG, "onViewCreated()", e);
				
				// The screen cannot work without its parameters. It shows a toast and finishes,
				// and the return stops the view setup from running on null fields.
				AppUtils.toast (R.string.invalid_parameters, true);
				requireActivity().finish ();
				
				return;
			}

			setHasOptionsMenu (true);

			BaseActivity activity = ((BaseActivity)requireActivity());

			activity.setTitle (tempTitle);
			if (activity.getSupportActionBar () != null)
				activity.getSupportActionBar ().setSubtitle (tempSubTitle);

			getListView ().setOnItemLongClickListener (this);
			
			mEmpty = (TextView) getListView ().getEmptyView();
			mEmpty.setText (R.string.empty_history);

			mInputArea = (LinearLayout) v.findViewById (android.R.id.inputArea);
		
			mInput	= v.findViewById (android.R.id.input);
			mInput.setHint (tempInputHint);
			mInput.setListener (this);
			mInput.setText (tempInputValue);
			mInput.selectAll ();

			// Only the history key "projecttime" gets an extra length filter, of 150.
			if (mInput_key.equals ("projecttime"))
			{
				mInput.addFilterLength (150);
			}

			if (savedInstanceState == null)
				registerWatches ();
			
			// The adapter starts without a cursor and maps column "value" to text1; onLoadFinished
			// supplies the cursor. The layout depends on whether the device reports itself as
			// Garmin.
			setListAdapter (new SimpleCursorAdapter (requireActivity(),
													 (Device.get().isGarmin () ? R.layout.list_item_gen_single_garmin : R.layout.list_item_gen_single),
													 null,
													 new String[] { "value" },
													 new int[] { android.R.id.text1 },
													 0)
			{
				// Recycled views are coloured from the selection, not left as the last row had them.
				@Override
				public View getView (int position, View convertView, ViewGroup parent)
				{
					View view = super.getView (position, convertView, parent);
					view.setBackgroundColor (mSelectedItemsIds.get (position) ? ImageManipulation.getColor (parent.getContext(), R.color.highlight_dark) : Color.TRANSPARENT);
					return view;
				}
			});

			((SimpleCursorAdapter) Objects.requireNonNull (getListAdapter())).setFilterQueryProvider (this);
			
			if (savedInstanceState == null)
			{
				// First creation only starts the loader. After recreation, restartLoader forces a
				// fresh query once the saved search and action-mode flags have been read back.
				LoaderManager.getInstance(this).initLoader (0, null, this);
			}
			else
			{
				// SearchString
				mSearchString = savedInstanceState.getString (SEARCH_STRING_KEY, "");
				
				// SearchActive
				mSearchActive = savedInstanceState.getBoolean (SEARCH_ACTIVE_KEY, false);

				// ActionMode active?
				mActionModeActive = savedInstanceState.getBoolean (ACTION_MODE_ACTIVE_KEY, false);

				LoaderManager.getInstance(this).restartLoader (0, null, this);
			}
		}
		
		/**
		 * A failure here is only logged, so the screen stays usable without the watch.
		 */
		private void registerWatches ()
		{
			try
			{
				((BaseActivity) requireActivity()).registerWatch (mInput);
			}
			catch (Exception e)
			{
				Logger.get().e (TAG, "registerWatches()", e);
			}
		}

		@Override
		public void onSaveInstanceState (@NonNull Bundle outState)
		{
			// mInput is read without a check. If onViewCreated returned early on bad parameters,
			// mInput was never set.
			outState.putString (SEARCH_STRING_KEY, mSearchString);
			outState.putString (INPUT_STRING_KEY, mInput.getText ());
			
			outState.putBoolean (ACTION_MODE_ACTIVE_KEY, mActionModeActive);
			outState.putBoolean (SEARCH_ACTIVE_KEY, mSearchActive);
		
			super.onSaveInstanceState (outState);
		}
		
		@Override
		public void onCreateOptionsMenu (@NonNull Menu menu, @NonNull MenuInflater inflater)
		{
			inflater.inflate(R.menu.menu_history_input, menu);
			mMenuItemSearch = menu.findItem (R.id.action_search);
			// The search item is shown only when the history has rows. onLoadFinished updates it
			// again, because the menu can be built before any data has loaded.
			mMenuItemSearch.setVisible (Objects.requireNonNull (getListAdapter()).getCount () != 0);
			
			// Start ActionMode
			if (mActionModeActive)
				mActionMode = ((BaseActivity) requireActivity()).startSupportActionMode (this);
			
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected (MenuItem item)
		{
			int id = item.getItemId ();
			if (id == android.R.id.home)
			{
				// The up button goes through the back dispatcher, so it takes the same route as a
				// back press.
				requireActivity().getOnBackPressedDispatcher().onBackPressed ();
			}
			else if (id == R.id.action_send)
			{
				// The validating path: empty input first asks through the caller's dialog.
				send (true);
			}
			else if (id == R.id.action_clear)
			{
				// Asks before deleting the whole history for this key.
				clear (true, true);
			}
			else if (id == R.id.action_search)
			{
				// The flags must be set before startSupportActionMode, because onCreateActionMode
				// reads mSearchActive to inflate the search menu.
				mSearchActive = true;
				mActionModeActive = true;
				mActionMode = ((BaseActivity) requireActivity()).startSupportActionMode (this);
			}
			return super.onOptionsItemSelected (item);
		}
		
		@Override
		public void onListItemClick (ListView l, View v, int position, long id)
		{
			super.onListItemClick (l, v, position, id);
			
			// Actionmode -> selectItem
			if (mActionMode != null && !mSearchActive)
			{
				toggleSelection (position);
				return;
			}

			try
			{
				if (mActionMode != null)
				{
					// Finishing the mode runs onDestroyActionMode, which clears the filter and the
					// selection before the value is copied.
					mActionMode.finish ();
					mActionModeActive = false;
				}
				
				// The row value is only copied into the input for editing; nothing is sent or
				// stored until send runs.
				InputHistoryTable t = InputHistoryTable.getItem ((Cursor) l.getItemAtPosition (position));
				mInput.setText (t.Value);
				mInput.selectAll ();
			}
			catch (Exception e)
			{
				if (Logger.get().isEnabled())
					Logger.get().a (TAG, "onListItemClick()", e);
			}
		}
		
		@Override
		public void onActivityResult (int requestCode, int resultCode, Intent data)
		{
			if (Logger.get().isEnabled())
				Logger.get().d (TAG, "onActivityResult() Request: " + requestCode + " Result: " + resultCode);
			
			String s = null;
	
			// An NFC result is used only when the parser's test passes; otherwise s stays null and
			// the input is left unchanged.
			if (resultCode == Activity.RESULT_OK && requestCode == NfcReaderActivity.REQUEST_CODE)
			{
				NfcResultParser result = new NfcResultParser (data);
				if (result.test (this, true, true, R.string.nfc_title_readtag, R.string.put_on_nfc_reader))
					s = result.getResult (false);
			}
			else if (resultCode == Activity.RESULT_OK && requestCode == CodeScannerActivity.REQUEST_CODE)
			{
				// The scanner result is read from the "content" extra. A missing intent or extra
				// leaves the input unchanged.
				if (data != null && data.hasExtra ("content"))
					s = data.getStringExtra ("content");
			}
			else
			{
				// Every other request, including an NFC or scan result that is not OK, goes to the
				// superclass, and s stays null.
				super.onActivityResult (requestCode, resultCode, data);
			}
			
			if (s != null && mInput != null)
			{
				mInput.setText (s, true);
				mInput.selectAll ();
			}
		}
		
		@Override
		public void onPause()
		{
			((BaseActivity) requireActivity()).setNfcListener (null);
			// The NFC listener is registered only between onResume and onPause. This fragment
			// returns false for every tag and ignores received data, so tags reach the input only
			// through the NFC reader activity's result.
			super.onPause();
		}

		@Override
		public void onResume()
		{
			super.onResume();
			((BaseActivity) requireActivity()).setNfcListener (this);
		}

		@Override
		public boolean catchThisNfcData (NfcResultParser result, boolean allowsMultipleTokens)
		{
			return false;
		}
	
		@Override
		public void onNfcBaseDataReceive (int incomingState, String tokenName, String tokenType, ArrayList<String> tokens) {}

		/**
		 * Starts the selection mode with the pressed row selected. When a mode is already open, it
		 * returns false and leaves the press unconsumed.
		 */
		@Override
		public boolean onItemLongClick (AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			// Already in editmode
			if (mActionMode != null)
				return false;
	
			mActionMode = ((BaseActivity) requireActivity()).startSupportActionMode (this);
			mActionModeActive = true;
	
			toggleSelection (arg2);
			
			return true;
		}

		/**
		 * With validate false, empty input is accepted and returned as "". Otherwise empty input
		 * opens the caller's dialog, and a result code of 5 from it calls back here with validate
		 * false.
		 */
		private void send (boolean validate)
		{
			if (Logger.get().isEnabled())
				Logger.get().d (TAG, "send() " + validate);
			
			try
			{
				String value = mInput.getText().trim();
				
				if (validate && value.isEmpty())
				{
					new BaseDialog.Builder (this)
						.setTitle (requireActivity().getTitle().toString())
						.setMessage (mEmpty_input_message)
						.setPositiveButton (mEmpty_input_button1)
						.setNegativeButton (mEmpty_input_button2)
						.setCancelable (false)
						.setBlockNfc (true)
						.showForResult (this, DIALOG_SEND, mDialog.getTag());

					return;
				}
				else if (!value.isBlank ())
				{
					for (int i = 0; i < value.length(); i++)
					{
						// Any character above 255 blocks sending with a message. For example
						// "Straße" passes, because 'ß' is 223, while "€5" is refused, because '€'
						// is 8364.
						if (value.charAt (i) > 255)
						{
							BaseDialogInline.advance
							(
									this,
									DIALOG_SEND,
									new BaseDialog.Builder (this)
									.setTitle (requireActivity().getTitle().toString())
									.setMessage (R.string.logbook_wrong_reason)
									.setPositiveButton (android.R.string.ok)
									.setBlockNfc (true),
									(from, result) -> { }
							).showForResult (DIALOG_SEND);

							return;
						}
					}
				}

				// Insert/Update value in settings db
				if (!value.isEmpty () && getListAdapter () != null)
				{
					boolean exist = false;
					InputHistoryTable t  = null;
	
					// Scans only the rows the adapter holds right now, comparing exactly and with
					// case. t keeps the matching row, which the update below needs.
					for (int i = 0; i < getListAdapter().getCount(); i++)
					{
						t = InputHistoryTable.getItem ((Cursor) getListAdapter().getItem (i));
						
						if (t.Value.equals (value))
						{
							exist = true;
							break;
						}
					}
	
					ContentValues values = new ContentValues();

					if (exist)
					{
						if (Logger.get().isEnabled())
							Logger.get().d (TAG, "send() Update: " + value);

						// For an existing value only lastuse is rewritten, by row id, which moves
						// the row to the top of the "lastuse DESC" order. A new value gets key,
						// value and timestamp.
						values.put ("lastuse", System.currentTimeMillis());
	
						requireActivity().getContentResolver().update (Uri.parse (SettingsProvider.CONTENT_URI + "/30"),
																	   values, 
																	   BaseColumns._ID + " = ? ",
																	   new String[] { String.valueOf (t.Id) });
					}
					else
					{
						if (Logger.get().isEnabled())
							Logger.get().d (TAG, "send() Insert: " + value);
	
						values.put ("key", mInput_key);
						values.put ("lastuse", System.currentTimeMillis());
						values.put ("value", value);
						
						requireActivity().getContentResolver().insert (Uri.parse (SettingsProvider.CONTENT_URI + "/30"), values);
					}
				}
	
				// The result copies every original extra and then overwrites PARAMETER_INPUT_VALUE
				// with the trimmed value, so the caller gets its own parameters back next to the
				// value.
				Intent data = new Intent ();
				data.putExtras (Objects.requireNonNull(requireActivity().getIntent().getExtras()));
				data.putExtra (PARAMETER_INPUT_VALUE, value);
	
				requireActivity().setResult (Activity.RESULT_OK, data);
				requireActivity().finish ();
			}
			catch (Exception e)
			{
				if (Logger.get().isEnabled())
					Logger.get().a (TAG, "send()", e);
	
				// Any exception, including a failed provider call, shows an error dialog and
				// leaves the activity open.
				new BaseDialog.Builder (this)
					.setTitle (requireActivity().getTitle ().toString())
					.setMessage (R.string.send_history_error)
					.setPositiveButton (android.R.string.ok)
					.setCancelable (false)
					.setBlockNfc (true)
					.showForResult (this, DIALOG_ERROR, mDialog.getTag());
			}
		}
		
		/**
		 * dialogText true means the whole history for the key, and false means the selected rows.
		 * With dialog true it only asks. After confirmation onDialogResult calls again with dialog
		 * false, and only then is anything deleted.
		 */
		private void clear (boolean dialog, boolean dialogText)
		{
			if (Logger.get().isEnabled())
				Logger.get().d (TAG, "clear() Click: " + dialog + " clearAll: " + dialogText);
			
			try
			{
				if (dialog)
				{
					new BaseDialog.Builder (this)
						.setTitle (requireActivity().getTitle().toString())
						.setMessage (dialogText ? R.string.clear_history_question : R.string.clear_selected_history_question)
						.setNegativeButton (android.R.string.cancel)
						.setPositiveButton (android.R.string.ok)
						.setCancelable (false)
						.setBlockNfc (true)
						.showForResult (this, dialogText ? DIALOG_CLEAR_ALL : DIALOG_CLEAR, mDialog.getTag());
			
					return;
				}
	
				if (dialogText)
				{
					// Delete all
					requireActivity().getContentResolver ().delete (Uri.parse (SettingsProvider.CONTENT_URI + "/30"),
																	"key = ?",
																	new String[] { mInput_key });
				}
				else
				{
					ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
					
					// Selected positions are turned into row ids through the adapter at delete
					// time, and each delete is also limited to the key. For example, selected
					// positions 0 and 2 give two delete operations with the ids of those rows.
					for (int i = 0; i < mSelectedItemsIds.size (); i++)
					{
						ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete (Uri.parse (SettingsProvider.CONTENT_URI + "/30"));
						builder.withSelection (BaseColumns._ID + " = ? AND key = ?", new String[] { String.valueOf (Objects.requireNonNull (getListAdapter()).getItemId (mSelectedItemsIds.keyAt(i))), mInput_key });
						operationList.add (builder.build ());
					}
	
					requireActivity().getContentResolver ().applyBatch ("de.belmeza.yellowfleetapp.provider.settings", operationList);
					
					// Only the selection path ends the action mode; deleting the whole history
					// leaves the modes untouched.
					if (mActionMode != null)
					{
						mActionMode.finish ();
						mActionModeActive = false;
					}
				}
			}
			catch (Exception e)
			{
				if (Logger.get().isEnabled())
					Logger.get().a (TAG, "clear()", e);
				
				new BaseDialog.Builder (this)
					.setTitle (requireActivity().getTitle().toString())
					.setMessage (R.string.clear_history_error)
					.setPositiveButton (android.R.string.ok)
					.setCancelable (false)
					.setBlockNfc (true)
					.showForResult (this, DIALOG_ERROR, mDialog.getTag());
			}
		}

		@Override
		public void onScanButtonClick (ScannableEditTextView editText, ScannableEditTextView.ScannableButtons button)
		{
			if (Logger.get().isEnabled())
				Logger.get().d (TAG, "onScanButtonClick() " + button);
			
			try
			{
				// Starts the NFC reader or the barcode scanner for a result, which
				// onActivityResult writes into the input. Other buttons do nothing.
				if (button == ScannableEditTextView.ScannableButtons.NFC)
				{
					startActivityForResult (new Intent (getActivity(), NfcReaderActivity.class), NfcReaderActivity.REQUEST_CODE);
				}
				else if (button == ScannableEditTextView.ScannableButtons.BARCODE)
				{
					startActivityForResult (new Intent (getActivity(), CodeScannerActivity.class), CodeScannerActivity.REQUEST_CODE);
				}
			}
			catch (Exception e)
			{
				Logger.get().a (TAG, "onScanButtonClick()", e);
			}
		}
		
		@Override
		public boolean onCreateActionMode (ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			
			// Search mode gets an expanded, full-width SearchView; the selection mode gets the
			// selection menu instead.
			if (mSearchActive)
			{
				inflater.inflate (R.menu.menu_search_embed, menu);
				
				SearchView searchView = (SearchView) menu.findItem (R.id.search).getActionView();
				if (searchView != null)
				{
					searchView.setIconified (false);
					searchView.setMaxWidth (Integer.MAX_VALUE);
					searchView.setOnCloseListener (this);
					searchView.setOnQueryTextListener (this);
					
					// A fresh search is seeded with the current input and submitted. A restored
					// search reuses its saved query without submitting, and onQueryTextChange
					// re-applies the filter.
					if (mSearchString.isEmpty())
						searchView.setQuery (mInput.getText(), true);
					else
						searchView.setQuery (mSearchString, false);
				}
			}
			else
			{
				inflater.inflate (R.menu.menu_selection, menu);
			}
			
			// The input area stays hidden while either mode is open; onDestroyActionMode shows it
			// again.
			mInputArea.setVisibility (View.GONE);
			
			return true;
		}
		
		@Override
		public boolean onActionItemClicked (ActionMode mode, MenuItem item)
		{
			int id = item.getItemId ();
			if (id == R.id.action_select_all)
			{
				// selectView sets the title once per row, so the final title shows the full count.
				for (int i = 0; i < getListView().getCount(); i++)
					selectView (i, true);
			}
			else if (id == R.id.action_delete)
			{
				// Deleting the selection first asks for confirmation; the rows are removed in
				// clear(false, false).
				clear (true, false);
			}
			return false;
		}
		
		@Override
		public boolean onPrepareActionMode (ActionMode mode, Menu menu)
		{
			return false;
		}
	
		@Override
		public void onDestroyActionMode (ActionMode mode)
		{
			// Resets what the modes changed: input area, empty text and an empty filter, which
			// shows every row again. Nulling mActionMode lets a later long press start a new mode.
			mInputArea.setVisibility (View.VISIBLE);
			mEmpty.setText (R.string.empty_history);
			
			((SimpleCursorAdapter) Objects.requireNonNull (getListAdapter())).getFilter ().filter ("");
			
			mSearchActive = false;
	
			// removeSelection must run before mActionMode is cleared, because selectView sets the
			// mode's title.
			removeSelection ();
			mActionMode = null;
		}
		
		@Override
		public boolean onClose()
		{
			// Closing the search view ends the whole search mode through onDestroyActionMode.
			mActionMode.finish ();
			mActionModeActive = false;
	
			return true;
		}
		
		@Override
		public boolean onQueryTextSubmit (String arg0)
		{
			return false;
		}
	
		@Override
		public boolean onQueryTextChange (String arg0)
		{
			// The query is kept for saved state and shown in the empty text. The adapter filter
			// then runs runQuery off the UI thread and swaps in the result.
			mSearchString = arg0;
			mEmpty.setText (String.format (getString (R.string.empty_search), mSearchString));
			((SimpleCursorAdapter) Objects.requireNonNull (getListAdapter())).getFilter().filter (mSearchString);
	
			return true;
		}

		@Override
		public Cursor runQuery (CharSequence constraint)
		{
			// The constraint is wrapped in % on both sides, so "ab" matches "cab1". Key and order
			// match the loader's query, so search results keep the same ranking.
			return requireActivity().getContentResolver ().query (Uri.parse (SettingsProvider.CONTENT_URI + "/30"),
																  null, 
																  "value LIKE ? AND key = ?",
																  new String[] { "%" + constraint + "%", mInput_key },
																  "lastuse DESC");
		}
	
		@NonNull
		@Override
		public Loader<Cursor> onCreateLoader (int id, Bundle args)
		{
			// Loads every row for the key, most recently used first.
			return new CursorLoader (requireActivity(),
									 Uri.parse (SettingsProvider.CONTENT_URI + "/30"),
									 null, 
									 "key = ?",
									 new String[] { mInput_key },
									 "lastuse DESC");
		}
	
		@Override
		public void onLoadFinished (@NonNull Loader<Cursor> loader, Cursor data)
	    {
			((SimpleCursorAdapter) Objects.requireNonNull (getListAdapter())).swapCursor (data);
			// Refreshes the search item's visibility on each load, so it hides once the history is
			// empty.
			if (mMenuItemSearch != null)
				mMenuItemSearch.setVisible (data.getCount() != 0);
		}
	
		@Override
		public void onLoaderReset (@NonNull Loader<Cursor> arg0)
		{
			((SimpleCursorAdapter) Objects.requireNonNull (getListAdapter())).swapCursor (null);
		}
	
		// The item was selected -> selected
		// The item was selected -> deselected
		// The last selected item deselected -> finish editmode
		//
		private void toggleSelection (int position)
		{
			// The selection mode also ends when the last selected row is deselected; its flag is
			// reset here because onDestroyActionMode does not reset it.
			selectView (position, !mSelectedItemsIds.get (position));
			if (mActionMode != null && getSelectedCount() == 0)
			{
				mActionMode.finish ();
				mActionModeActive = false;
			}
		}

		// Remove selection
		private void removeSelection()
		{
			// Clears the highlight on the visible rows, then drops every entry by replacing the
			// array.
			for (int i = 0; i < getListView().getCount(); i++)
				selectView (i, false);
			
			mSelectedItemsIds = new SparseBooleanArray();
		}
	
		// Select item and change background-color
		private void selectView (int position, boolean value)
		{
			// The view is null for rows scrolled out of sight. Only the stored selection changes
			// for them, and getView colours them when they are shown.
			View view = getViewByPosition (position, getListView ());
			
			if (value)
			{
				mSelectedItemsIds.put (position, value);
				if (view != null)
					view.setBackgroundColor (ImageManipulation.getColor (getContext(), R.color.highlight_dark));
			}
			else
			{
				mSelectedItemsIds.delete (position);
				if (view != null)
					view.setBackgroundColor (Color.TRANSPARENT);
			}
	
			// mActionMode must be set here. Every caller runs while a mode is open, and
			// onDestroyActionMode calls this before clearing it.
			mActionMode.setTitle (getString (R.string.history_selected_count, String.valueOf (getSelectedCount())));
		}
	
		// Return selected items count
		private int getSelectedCount()
		{
			return mSelectedItemsIds.size ();
		}

		// Get view -> position
		private View getViewByPosition (int position, ListView listView)
		{
			// Visible rows map to children by offset. For example, with the first visible row 10
			// and 6 children, rows 10 to 15 are shown and row 12 is child 2. Any other position
			// has no view; the adapter colours it from the selection when it is shown.
			final int firstListItemPosition = listView.getFirstVisiblePosition ();
			final int lastListItemPosition = firstListItemPosition + listView.getChildCount () - 1;
	
			if (position < firstListItemPosition || position > lastListItemPosition )
				return null;
			else
				return listView.getChildAt (position - firstListItemPosition);
		}

		@Override
		public Boolean make () throws Throwable
		{
			// Back handling: with no changes reported by the activity it cancels at once;
			// otherwise it asks first, and a result code of 6 cancels in onDialogResult. It
			// returns true in both cases.
			if (!((BaseActivity) requireActivity()).hasChanges ())
			{
				requireActivity().setResult (Activity.RESULT_CANCELED);
				requireActivity().finish ();
			}
			else
			{
				new BaseDialog.Builder (this)
					.setTitle (requireActivity().getTitle ().toString())
					.setMessage (R.string.cancel_recording)
					.setNegativeButton (android.R.string.cancel)
					.setPositiveButton (android.R.string.ok)
					.setCancelable (false)
					.setBlockNfc (true)
					.showForResult (this, DIALOG_CANCEL, mDialog.getTag ());
			}
	
			return true;
		}

		@Override
		public void onDialogResult (int requestCode, int resultCode, int which, int value, String text, Object data)
		{
			// Only the listed request and result code pairs act; every other answer, including the
			// error dialog's, does nothing.
			if (requestCode == DIALOG_SEND && resultCode == 5)
			{
				send (false);
			}
	        else if (requestCode == DIALOG_CANCEL && resultCode == 6)
	        {
	        	// getActivity is checked here instead of requireActivity, so a result that arrives
	        	// without an activity is ignored.
	        	if (getActivity() != null)
	    		{
	    			getActivity().setResult (Activity.RESULT_CANCELED);
	    			getActivity().finish ();
	    		}
	        }
	        else if (requestCode == DIALOG_CLEAR && resultCode == 6)
	        {
	        	clear (false, false);
	        }
	        else if (requestCode == DIALOG_CLEAR_ALL && resultCode == 6)
	        {
	        	clear (false, true);
	        }
		}
		
		/**
		 * The dialogs here need no setup, saved state or result object.
		 */
		@Override
		public void onDialogCreated (int requestCode, Dialog dialog, Bundle savedInstanceState)
		{
			// Not needed
		}

		@Override
		public void onDialogSaveInstanceState (int requestCode, Dialog dialog, Bundle outState)
		{
			// Not needed
		}

		@Override
		public Object onDialogResultObject (int requestCode, Dialog dialog, int requestAbility)
		{
			// Not needed

			return null;
		}

	}
}
