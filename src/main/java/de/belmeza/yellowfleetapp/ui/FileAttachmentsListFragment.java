/*
 * Shows the file attachments whose database ids are passed in the arguments, in a RecyclerView
 * backed by FileAttFragmentFilesAdapter. On attach it builds an "_id = ?" selection from those ids
 * and registers a lifecycle observer on the file content URI. That observer reads each cursor row
 * into a FileHashTable, then calls sortFiles and showFiles. sortFiles orders the rows and computes
 * a DiffUtil result against the previous list in mLastList, and showFiles hands rows to the
 * adapter and dispatches that stored result. Both steps share mLastResult and mLastList, so
 * sortFiles must run before showFiles for each load.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.provider.FileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileAttachmentsListFragment extends Fragment
{
    private static final String ARG_FILES = "param_files";

    /**
     * Copy of the last sorted list, used as the old side of the next diff; sortFiles refills it
     * after each diff.
     */
    private final List<FileHashTable>  mLastList = new ArrayList<>();
    private RecyclerView               mListView;
    /**
     * Stays null until the first sortFiles call, and while it is null showFiles leaves the adapter
     * untouched.
     */
    private DiffUtil.DiffResult        mLastResult = null;

    //=============================================================================================================================================================================================================
    public FileAttachmentsListFragment()
    {
        // The framework uses this no-argument constructor when it recreates the fragment; the ids
        // survive because they live in the arguments Bundle.
        super(R.layout.fragment_file_attachments_list);
    }

    //=============================================================================================================================================================================================================
    public FileAttachmentsListFragment(@NonNull final int[] files)
    {
        this();
        Bundle args = new Bundle();
        args.putIntArray(ARG_FILES, files);
        setArguments(args);
    }

    //=============================================================================================================================================================================================================
    @NonNull
    private Pair<String, String[]> getDbSelection()
    {
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments.
        int[] fileIds = requireArguments().getIntArray(ARG_FILES);

        // With no ids, both the selection string and its arguments are null.
        if ((fileIds == null) || (fileIds.length == 0)) return Pair.create(null, null);

        String []       selArgs = new String[fileIds.length];
        StringBuilder   selection = new StringBuilder();

        int k = 0;

        // Builds one placeholder per id joined with OR, so the values stay out of the SQL text;
        // ids {4, 9} give "_id = ? OR _id = ?" with arguments {"4", "9"}.
        for (int id : fileIds)
        {
            selArgs[k++] = String.valueOf(id);

            if (selection.length() > 0) selection.append(" OR ");
            selection.append("_id").append(" = ?");
        }

        return Pair.create(selection.toString(), selArgs);
    }

    //=============================================================================================================================================================================================================
    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);

        Pair<String, String[]> selection = getDbSelection();

        getLifecycle().addObserver(new EntryStatusObserver<>("FileAttachmentsListFragment", FileProvider.getUri(FileProvider.CONTENT_FILE),
                                   selection.first, selection.second, null,
                                   ArrayList::new, (store, cursor) -> store.add(FileHashTable.getItem(cursor)),
                                   this::sortFiles, this::showFiles));
    }

    //=============================================================================================================================================================================================================
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        // The cast relies on the RecyclerView being the root view of
        // fragment_file_attachments_list.
        mListView = (RecyclerView)view;
        mListView.setAdapter(new FileAttFragmentFilesAdapter(this));
    }

    //=============================================================================================================================================================================================================
    private ArrayList<FileHashTable> sortFiles(@NonNull final List<FileHashTable> files)
    {
        // Orders by State.sort() ascending and, within one State, by name ignoring case; two files
        // in the same State named "b.pdf" and "A.jpg" come out as A.jpg, then b.pdf.
        Collections.sort(files, (l, r) ->
        {
            if (l.State == r.State) return l.Name.compareToIgnoreCase(r.Name);
            return Integer.compare(l.State.sort(), r.State.sort());
        });

        // Move detection is off, so an entry that only changes position is reported as a removal
        // plus an insertion.
        mLastResult = DiffUtil.calculateDiff(new DiffUtil.Callback()
            {
                @Override
                public int getOldListSize()
                {
                    return mLastList.size();
                }

                @Override
                public int getNewListSize()
                {
                    return files.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
                {
                    // Identity and content both use equals, so an entry whose fields changed
                    // counts as a different item and is removed and reinserted rather than updated
                    // in place.
                    return areContentsTheSame(oldItemPosition, newItemPosition);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
                {
                    return mLastList.get(oldItemPosition).equals(files.get(newItemPosition));
                }
            }, false);

        // Must come after the diff, which reads the old contents of mLastList through the
        // callback.
        mLastList.clear();
        mLastList.addAll(files);

        return null;
    }

    //=============================================================================================================================================================================================================
    private void showFiles(@NonNull final List<FileHashTable> files)
    {
        RecyclerView.Adapter<?> adapter = mListView.getAdapter();

        if (adapter instanceof FileAttFragmentFilesAdapter)
        {
            FileAttFragmentFilesAdapter a = (FileAttFragmentFilesAdapter)adapter;

            if (mLastResult != null)
            {
                // The adapter must hold the new list before dispatchUpdatesTo, since RecyclerView
                // reads item counts and rebinds rows while it handles those notifications.
                a.setData(files);
                mLastResult.dispatchUpdatesTo(a);
            }
        }
    }
}
