/*
 * Shows the digiFolder notes as a list of category headings, each followed by its notes. The rows
 * are built from the local database on a background executor and handed to NotesUiAdapter on the
 * UI thread. Local sync broadcasts cause a reload or an empty reset, but only while the fragment
 * is resumed. A search action mode passes each query change to the adapter's filter. Its active
 * flag and text survive recreation through the saved state, and they are reapplied after every
 * reload because a reload swaps the full list back in.
 */
package de.belmeza.yellowfleetapp.digiFolder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.digiFolder.database.CategoryTable;
import de.belmeza.yellowfleetapp.digiFolder.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.digiFolder.database.NoteTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.FileAttachmentsListActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Acts as its own action-mode callback and SearchView listener, so the search UI reports straight
 * back into the fields below.
 */
public class NotesFragment extends Fragment implements ActionMode.Callback,
                                                       androidx.appcompat.widget.SearchView.OnCloseListener,
                                                       androidx.appcompat.widget.SearchView.OnQueryTextListener {
    /**
     * Bundle keys used to restore the search state after recreation.
     */
    private static final String SAVE_SEARCH_ACTIVE = "save_search_active";
    private static final String SAVE_SEARCH_FILTER = "save_search_filter";
    private static final String TAG                = "MemoStorage-NotesFragment";

    private ActionMode   mActionMode;
    private RecyclerView mContent;
    private TextView     mEmptyText;
    /**
     * mSearchActive is true while the search action mode is open; mSearchFilter holds its current
     * text, or "" when there is none.
     */
    private boolean      mSearchActive;
    private String       mSearchFilter;

    public NotesFragment() {
        super(R.layout.fragment_list_recycle_update);
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // Registers the options menu, built on menu_search_extended, through a lifecycle observer;
        // the two callbacks below hide unused items and handle sync information and search.
        getLifecycle().addObserver(
                new YfMenu(YfMenu.CreateStrategy.EXPAND, R.menu.menu_search_extended, NotesFragment.this::yfOptionsItemSelected,
                                                                                      NotesFragment.this::yfPrepareMenu));
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the search state; onViewCreated overrides it from the saved bundle when one
        // exists.
        mActionMode = null;
        mSearchActive = false;
        mSearchFilter = "";

        Flow.instance()
            .surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContent = view.findViewById(android.R.id.list);
        mContent.setLayoutManager(new LinearLayoutManager(requireContext()));
        mContent.setAdapter(new NotesUiAdapter(requireContext(), NotesFragment.this::onItemClick,
                                               NotesFragment.this::onAttachmentsClick));

        mEmptyText = view.findViewById(android.R.id.empty);
        mEmptyText.setText(R.string.empty_notes);

        // Tapping the list's root view starts a direct sync of the "digiFolder" data set.
        view.setOnClickListener(v -> SynchronisationManager.syncDirect("digiFolder", true));

        if (savedInstanceState != null) {
            mSearchActive = savedInstanceState.getBoolean(SAVE_SEARCH_ACTIVE, false);
            mSearchFilter = savedInstanceState.getString(SAVE_SEARCH_FILTER, "");

            // Restarting the action mode lets onCreateActionMode put the restored text back into
            // the search field; dataLoad then reapplies it to the rows.
            if (mSearchActive) {
                mActionMode = ((BaseActivity) requireActivity()).startSupportActionMode(NotesFragment.this);
            }
        }

        dataLoad();
    }

    @Override
    public void onSaveInstanceState(final @NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVE_SEARCH_ACTIVE, mSearchActive);
        outState.putString(SAVE_SEARCH_FILTER, mSearchFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so sync broadcasts that
        // arrive while the fragment is paused do not trigger a reload.
        LocalBroadcastManager.getInstance(requireContext())
                             .registerReceiver(mLocalReceiver, getIntentFilter());
    }


    private static IntentFilter getIntentFilter() {
        IntentFilter s_intentFilter = new IntentFilter();
        s_intentFilter.addAction("synchronization_sync_done");
        s_intentFilter.addAction("synchronization_reset_done");
        return s_intentFilter;
    }


    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(requireContext())
                             .unregisterReceiver(mLocalReceiver);

        super.onPause();
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final @Nullable Intent intent) {
            Logger.get()
                  .d(TAG, "received broadcast sync done");

            // Only broadcasts carrying the identifier "digiFolder" are handled; sync_done reloads
            // from the database, and reset_done only empties the list.
            if (intent == null || intent.getAction() == null || !intent.hasExtra("identifier")) {
                return;
            }

            if (!Objects.equals(intent.getStringExtra("identifier"), "digiFolder")) {
                return;
            }

            if (intent.getAction()
                      .equals("synchronization_sync_done")) {
                dataLoad();
            } else if (intent.getAction()
                             .equals("synchronization_reset_done")) {
                 dataReset();
            }
        }
    };

    /**
     * Hides the entries of the shared extended menu that this screen does not use, leaving sync
     * information and search.
     */
    private void yfPrepareMenu(final @NonNull Menu menu) {
        menu.findItem(R.id.action_nfc)
            .setVisible(false);
        menu.findItem(R.id.action_barcode)
            .setVisible(false);
        menu.findItem(R.id.action_filter)
            .setVisible(false);
        menu.findItem(R.id.action_reset)
            .setVisible(false);
        menu.findItem(R.id.toggle_scanned_all)
            .setVisible(false);
        menu.findItem(R.id.action_remove_all_scanned)
            .setVisible(false);
    }

    private boolean yfOptionsItemSelected(final @NonNull MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_sync_information) {
            SynchronisationManager.syncInfoDialog(NotesFragment.this, R.string.digi_folder_title,
                                                                      "digiFolder", true);

            return true;
        } else if (menuItem.getItemId() == R.id.action_search) {
            // Search opens only when the list has at least one row, but the click is reported as
            // consumed either way.
            final var l_adapter = mContent.getAdapter();

            if ((l_adapter instanceof NotesUiAdapter) && ((NotesUiAdapter) l_adapter).getItemCount() > 0) {
                mSearchActive = true;
                mActionMode = ((BaseActivity) requireActivity()).startSupportActionMode(NotesFragment.this);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(final @NonNull ActionMode actionMode, final @NonNull Menu menu) {
        Logger.get()
              .d(TAG, "onCreateActionMode()");
        actionMode.getMenuInflater().inflate(R.menu.menu_search_embed, menu);

        // The embedded SearchView opens expanded and may take the full width. It is prefilled with
        // the current filter without submitting, and this fragment receives its close and text
        // events.
        final var l_searchView = (androidx.appcompat.widget.SearchView) menu.findItem(R.id.search).getActionView();
        if (l_searchView != null) {
            l_searchView.setIconified(false);
            l_searchView.setMaxWidth(Integer.MAX_VALUE);
            l_searchView.setQuery(mSearchFilter, false);
            l_searchView.setOnCloseListener(NotesFragment.this);
            l_searchView.setOnQueryTextListener(NotesFragment.this);
            l_searchView.setQueryHint(getString(R.string.search_note));
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final @NonNull ActionMode actionMode, final @NonNull Menu menu) {
        // Returning false means the action-mode menu never needs to be refreshed.
        return false;
    }


    @Override
    public boolean onActionItemClicked(final @NonNull ActionMode actionMode, final @NonNull MenuItem menuItem) {
        return false;
    }


    @Override
    public void onDestroyActionMode(final @NonNull ActionMode actionMode) {
        // Leaving search restores the full list and clears the stored filter text.
        filterReset();
        mSearchActive = false;
        mSearchFilter = "";
        mActionMode = null;
    }

    // callback when the search view is closed
    @Override
    public boolean onClose() {
        // Closing the search view ends the action mode, and its onDestroyActionMode then resets
        // the filter and state. The listener is installed only while the mode exists, after
        // startSupportActionMode has assigned mActionMode.
        mActionMode.finish();
        return true;
    }

    // callback when clicking the submit button on the keyboard
    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Only hides the keyboard, because filtering already happens in onQueryTextChange on every
        // keystroke.
        GraphicHelper.keyboardHide(requireActivity(), null);
        return true;
    }

    // callback when each character entered/deleted
    @Override
    public boolean onQueryTextChange(final String newText) {
        // Each change starts a new background filter, and the adapter drops the results of older
        // ones, so fast typing shows only the latest result.
        mSearchFilter = newText;
        filterSet(newText);
        return true;
    }

    private void dataLoad() {
        // The empty text stays visible while loading, and afterwards if no rows were produced.
        mEmptyText.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.GONE);

        // Builds the flat row list off the UI thread on the "AG.common" executor; a category with
        // no notes gets no heading row.
        final var future = ChainableFuture.produceAsync(() -> {
            final var data = new ArrayList<MemoEntry<?>>();
            final var db = DatabaseHelper.getInstance(getContext());
            final var notes = db.getNotes();

            // Each category is followed by its notes, ordered by their position within the category
            for (final CategoryTable category : db.getCategories()) {
                // headlineIndex is the row of this category's first note. The insertion loop below
                // therefore scans only this category's rows, which are always the last ones in
                // data.
                int headlineIndex = -1;

                for (final NoteTable note : notes) {

                    if (!note.Categories.containsKey(category.Id)) {
                        continue;
                    }

                    // The first matching note opens the category by adding the heading row
                    // followed by that note.
                    if (headlineIndex < 0) {
                        headlineIndex = data.size() + 1;
                        data.add(new MemoEntry<>(category));
                        data.add(new MemoEntry<>(note, category.Id));
                        continue;
                    }

                    // The note's position within this category; a missing value counts as 0.
                    Integer tempIndex = note.Categories.get(category.Id);
                    final int index = tempIndex == null ? 0 : tempIndex;

                    // Insertion sort: the note goes before the first row with a greater position,
                    // or at the end, so equal positions keep database order. For example,
                    // positions 3, 1, 2 arriving in that order give [C, 3], then [C, 1, 3], then
                    // [C, 1, 2, 3].
                    for (int i = headlineIndex; i < data.size(); i++) {
                        Integer tempNewIndex = data.get(i)
                                                    .getNote().Categories.get(category.Id);
                        final int newIndex = tempNewIndex == null ? 0 : tempNewIndex;

                        if (index < newIndex) {
                            data.add(i, new MemoEntry<>(note, category.Id));
                            break;
                        } else if (i == data.size() - 1) {
                            data.add(new MemoEntry<>(note, category.Id));
                            break;
                        }
                    }
                }
            }

            return data;
        }, QueuedExecutor.Pool.instance().byName("AG.common"));

        future.thenAcceptUI(data -> {
            GraphicHelper.ensureActivityBy(NotesFragment.this);

            // The views switch to the list only when rows exist; otherwise the state set at the
            // start of dataLoad stays.
            if (!data.isEmpty()) {
                mEmptyText.setVisibility(View.GONE);
                mContent.setVisibility(View.VISIBLE);
            }

            final var adapter = mContent.getAdapter();
            if (adapter instanceof NotesUiAdapter) {
                ((NotesUiAdapter) adapter).swap(data);
                mContent.startLayoutAnimation();
            }

            if (mSearchActive && !mSearchFilter.isEmpty()) {
                filterSet(mSearchFilter);
            }
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "dataLoad() failed"));
    }

    private void dataReset() {
        // Empties the adapter and shows the empty text without reading the database; used after a
        // sync reset.
        final var adapter = mContent.getAdapter();
        if (adapter instanceof NotesUiAdapter) {
            final var l_adapter1 = (NotesUiAdapter) adapter;
            mEmptyText.setVisibility(View.VISIBLE);
            mContent.setVisibility(View.GONE);
            l_adapter1.swap(new ArrayList<>());
        }
    }

    private void onItemClick(final MemoEntry<NoteTable> item) {
        Logger.get()
              .d(TAG, "onClick() ");
        final var l_note = item.getNote();

        // Starts as an already completed null result, so a note without files opens at once with
        // no attachments extra.
        ChainableFuture<? extends Collection<? extends Parcelable>> files = ChainableFuture.completedFuture(null);

        if (l_note.Files != null && !l_note.Files.isEmpty()) {
            // Files holds JSON, which is converted asynchronously into parcelable file entries.
            files = NoteTable.fileHashJsonToFileHashTableList(l_note.Files);
        }

        files.thenAcceptUI(res -> {
            // The note activity receives the headline, the content and, when present, the
            // attachments as a parcelable list.
            final var l_intent = new Intent(GraphicHelper.ensureActivityBy(NotesFragment.this), NoteActivity.class);
            l_intent.putExtra("param_title", l_note.Headline);
            l_intent.putExtra("param_content", l_note.Content);

            if (res != null) {
                l_intent.putParcelableArrayListExtra("param_attachments", new ArrayList<>(res));
            }

            startActivity(l_intent);
        });
    }

    private void onAttachmentsClick(final String attachment) {
        // The attachment JSON is resolved into file entries, and only their ids, taken through
        // FileDownloadUtils.idFrom, are passed to the attachments list.
        NoteTable.fileHashJsonToFileHashTableList(attachment).thenAcceptUI(res -> {
            final var intent = new Intent(getActivity(), FileAttachmentsListActivity.class);
            intent.putExtra("extra_att_files", FileDownloadUtils.idFrom(res));

            startActivity(intent);
        });
    }

    /**
     * Does nothing unless the adapter is a NotesUiAdapter; a null filter restores the full list.
     */
    private void filterSet(final String filter) {
        final var l_adapter = mContent.getAdapter();
        if (l_adapter instanceof NotesUiAdapter) {
            final var l_adapter1 = (NotesUiAdapter) l_adapter;
            l_adapter1.setFilter(requireActivity(), filter);
        }
    }

    private void filterReset() {
        // Passing null rather than "" also keeps the adapter from showing the empty-result
        // Snackbar.
        filterSet(null);
    }
}
