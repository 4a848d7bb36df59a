/*
 * Lets the user pick a message template and hands the chosen text back to the caller as an
 * activity result. The activity hosts TemplateUI, whose observer fills a list of template titles
 * from the settings content provider and passes it to update. Update swaps that list into
 * LocalAdapter and switches between the list and the empty-state text. Each row shows a
 * translation when one differs from the stored title. A tap finishes the activity with RESULT_OK
 * and the untranslated title under PARAMETER_VALUE, and Contract is the caller's side that
 * launches the activity and reads that extra back.
 */
package de.belmeza.yellowfleetapp.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.database.MessageTemplateTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MessageTemplateActivity extends BaseActivity
{
	/**
	 * Extra key shared by the fragment's click handler, which writes the result, and
	 * Contract.parseResult, which reads it.
	 */
	private static final String PARAMETER_VALUE = "template_value";

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_container);

		if( null != getSupportActionBar() )
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// On recreation the fragment manager restores the existing TemplateUI, so adding another
		// one here would stack a second copy in the container.
		if( null == savedInstanceState )
		{
			getSupportFragmentManager().beginTransaction()
			                           .replace(R.id.fragmentXml, new TemplateUI())
			                           .commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if( android.R.id.home == item.getItemId() )
		{
			// Leaving via the up arrow counts as a cancel, so Contract.parseResult yields null.
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//------------------------------------------------------------------------------------------------------------------

	public static class TemplateUI extends Fragment
	{
		private static final String TAG = "ChatMessageModule-TemplateGUI";

		/**
		 * Watches the template content URI ordered by _id ascending; it is handed ArrayList::new
		 * to create the list, insert to add an entry from the cursor, and update to publish the
		 * finished list.
		 */
		private final EntryStatusObserver<List<String>> mObserver = new EntryStatusObserver<>(TAG,
		                                                                                      SettingsProvider.getUri(SettingsProvider.CONTENT_MESSAGE_TEMPLATE),
		                                                                                      null, null, null, "_id ASC",
		                                                                                      ArrayList::new,
		                                                                                      this::insert,
		                                                                                      this::update);

		private RecyclerView mList = null;
		private TextView     mEmpty = null;

		/**
		 * Theme colour for the language subtitle, resolved once in onCreate and falling back to
		 * yellow when the theme lacks yfSolidColor.
		 */
		private int mYfColor;

		public TemplateUI()
		{
			super(R.layout.fragment_list_recycle);
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			try( TypedArray colors = requireContext().obtainStyledAttributes(new int[] { R.attr.yfSolidColor }))
			{
				mYfColor = colors.getColor(0, Color.YELLOW);
			}
		}

		@Override
		public void onViewCreated(@NonNull final View v, final Bundle savedInstanceState)
		{
			super.onViewCreated(v, savedInstanceState);

			Logger.get().d(TAG, "onViewCreated()");

			mEmpty = v.findViewById(android.R.id.empty);
			mEmpty.setText(R.string.empty_message_templates);

			mList = v.findViewById(android.R.id.list);
			mList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
			// The click handler finishes the hosting activity, so a single tap ends the picker.
			mList.setAdapter(new LocalAdapter(requireContext(), t -> {
				requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(PARAMETER_VALUE, t));
				requireActivity().finish();
			}));
			// Hidden until update delivers the first result, so an empty list is not shown before
			// the empty-state text is decided.
			mList.setVisibility(View.INVISIBLE);

			// Registered only after mList and mEmpty are set, since update returns early while
			// either is null.
			getLifecycle().addObserver(mObserver);

			// Sets the subtitle once from the current setting; the AutoUpdater below repeats this
			// on each change and also rebinds every row so their translations are requested again.
			Localization.instance().setting().thenAcceptUI(this::updateLanguageView);
			getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(s -> {
				updateLanguageView(s);

				final RecyclerView.Adapter<?> a = mList.getAdapter();
				if( a instanceof LocalAdapter )
				{
					final LocalAdapter adapter = (LocalAdapter)a;
					adapter.notifyItemRangeChanged(0, adapter.getItemCount());
				}
			}));
		}

		//--------------------------------------------------------------------------------------------------------------
		// Localization

		private void updateLanguageView(final LocalizationUtils.Setting s)
		{
			final ActionBar a = ((BaseActivity)requireActivity()).getSupportActionBar();
			// When localisation is inactive the subtitle is null, clearing any language name shown
			// before; when active it is the target's name, with the span callback colouring
			// parameter 0 in mYfColor.
			final CharSequence mSubTitle = s.active() ?
				                               TextManipulation.formatText("{0}",
				                                                           p ->
				                                                           {
					                                                           return s.target().name();
				                                                           },
				                                                           (p, v) ->
				                                                           {
					                                                           if( p == 0 )
					                                                           {
						                                                           return new ForegroundColorSpan(mYfColor);
					                                                           }
					                                                           return null;
				                                                           }) : null;

			if( a != null )
			{
				a.setSubtitle(mSubTitle);
			}
		}

		//--------------------------------------------------------------------------------------------------------------
		// Observation

		private void insert(final List<String> list, final Cursor cursor)
		{
			// Keeps only the Title of each template row; no other field reaches the list.
			list.add(MessageTemplateTable.getItem(cursor).Title);
		}

		private void update(final List<String> list)
		{
			// Results that arrive before onViewCreated has set both views are dropped.
			if( mList == null || mEmpty == null )
			{
				return;
			}

			//----------------------------------------------------------------------------------------------------------

			final RecyclerView.Adapter<?> a = mList.getAdapter();
			if( a instanceof LocalAdapter )
			{
				final LocalAdapter adapter = (LocalAdapter)a;

				adapter.swap(list);
				// Empty list: list INVISIBLE and empty text VISIBLE; any items: list VISIBLE and
				// empty text GONE.
				mList.setVisibility(list.isEmpty() ? View.INVISIBLE : View.VISIBLE);
				mEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);

				// A full refresh is used because swap replaces the whole list with no record of
				// which rows changed.
				adapter.notifyDataSetChanged();
			}
		}

		//--------------------------------------------------------------------------------------------------------------

		private static class LocalAdapter extends RecyclerView.Adapter<LocalAdapter.LocalHolder>
		{
			private final LayoutInflater                mInflater;
			private final Consumer<String>              mOnClick;
			/**
			 * Starts empty so getItemCount is 0 before the first swap.
			 */
			private       List<String>                  mTemplates = new ArrayList<>();

			private LocalAdapter(@NonNull final Context context, @NonNull final Consumer<String> click)
			{
				mInflater = LayoutInflater.from(context);
				mOnClick = click;
			}

			private void swap(final List<String> templates)
			{
				// Stores the caller's list object itself rather than a copy.
				mTemplates = templates;
			}

			@Override
			public LocalHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new LocalHolder(mInflater.inflate(R.layout.list_item_message_templates, parent, false));
			}

			@Override
			public void onBindViewHolder(@NonNull LocalHolder holder, int position)
			{
				holder.bind(mTemplates.get(position), mOnClick);
			}

			@Override
			public int getItemCount()
			{
				return mTemplates.size();
			}

			//----------------------------------------------------------------------------------------------------------

			protected static class LocalHolder extends RecyclerView.ViewHolder
			{
				private final TextView mMainText;
				private final TextView mOriginText;
				/**
				 * Bind counter: holders are recycled, so each bind takes a new number and a
				 * translation arriving for an earlier template sees a different value and is
				 * ignored.
				 */
				private       int      mState = 0;

				public LocalHolder(@NonNull View v)
				{
					super(v);

					mMainText = v.findViewById(R.id.text_main);
					mOriginText = v.findViewById(R.id.text_origin);
				}

				private void bind(final String template, final Consumer<String> consumer)
				{
					mMainText.setText(template);
					// Resets to the single-line layout first, because a recycled holder may still
					// show the two-line layout of a previous row.
					mOriginText.setVisibility(View.GONE);
					mMainText.setGravity(Gravity.CENTER_VERTICAL);

					final int state = ++mState;
					Localization.instance().translate(template).thenAcceptUI(target -> {
						// Switches to two lines only when the translation differs: translation in
						// the main text aligned to the bottom, stored title in mOriginText.
						// Example: bind "A" (state 1), then rebind "B" (state 2) before A's
						// translation arrives; A's callback sees 1 != 2 and changes nothing.
						if( state == mState && !target.equals(template) )
						{
							mOriginText.setVisibility(View.VISIBLE);
							mOriginText.setText(template);

							mMainText.setGravity(Gravity.BOTTOM);
							mMainText.setText(target);
						}
					});

					itemView.setOnClickListener(f -> {
						try
						{
							// Passes the stored title, not the displayed translation, so the
							// result is always the original text.
							consumer.consume(template);
						}
						catch( Throwable ignored )
						{
						}
					});
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------

	static class Contract extends ActivityResultContract<Void, String>
	{
		/**
		 * Caller side of the picker: the input is unused and the output is the chosen template
		 * text.
		 */
		@Override
		public Intent createIntent(Context c, Void p)
		{
			return new Intent(c, MessageTemplateActivity.class);
		}

		@Override
		public String parseResult(int r, Intent i)
		{
			// Returns null for a cancel, a missing intent or a missing extra, so callers must
			// treat null as nothing chosen.
			if( r == Activity.RESULT_OK && i != null && i.hasExtra(PARAMETER_VALUE) )
			{
				return i.getStringExtra(PARAMETER_VALUE);
			}
			return null;
		}
	}
}
