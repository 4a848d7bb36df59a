/*
 * Binds a list of FileHashTable rows to RecyclerView rows, each showing the file name and either
 * an image preview or a file icon. The owning fragment supplies the list through setData and must
 * dispatch change notifications itself. onBindViewHolder hands the whole list, the row's entry and
 * the fragment to the holder. The holder uses the fragment for its context and parent fragment
 * manager. For images it finds the entry's index in the list FileDownloadUtils.getPicsList builds,
 * so a tap can open that picture within that set.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class FileAttFragmentFilesAdapter extends RecyclerView.Adapter<FileAttFragmentFilesAdapter.LocalHolder>
{
    private final Fragment       mUI;
    /**
     * Read once at construction, so every holder this adapter creates sizes its thumbnail for the
     * orientation the fragment had when the adapter was made.
     */
    private final boolean        mLandscape;
    /**
     * Starts empty so getItemCount returns 0 before setData is called. setData keeps the caller's
     * list object itself rather than a copy, so later changes to that list show up here without
     * any notification.
     */
    private List<FileHashTable>  mFiles = new ArrayList<>();

    //=============================================================================================================================================================================================================
    FileAttFragmentFilesAdapter(@NonNull final Fragment ui)
    {
        super();

        mUI = ui;
        mLandscape = ui.requireContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    //=============================================================================================================================================================================================================
    void setData(@NonNull final List<FileHashTable> store)
    {
        mFiles = store;
    }

    //=============================================================================================================================================================================================================
    @NonNull
    @Override
    public LocalHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_file_att_frag_files, parent, false);
        return new LocalHolder(view, mLandscape);
    }

    //=============================================================================================================================================================================================================
    @Override
    public void onBindViewHolder(@NonNull final LocalHolder holder, final int position)
    {
        // The full list is passed along, not just this entry, because image rows need it to build
        // the picture set their click listener opens.
        holder.bind(mFiles, mFiles.get(position), mUI);
    }

    //=============================================================================================================================================================================================================
    @Override
    public int getItemCount()
    {
        return mFiles.size();
    }

    //=============================================================================================================================================================================================================
    public static class LocalHolder extends RecyclerView.ViewHolder
    {
        private final ImageView mIcon;
        private final TextView  mFilename;

        //=========================================================================================================================================================================================================
        private LocalHolder(@NonNull final View view, final boolean landscape)
        {
            super(view);

            Guideline width = view.findViewById(R.id.thumbnail_width);
            // The guideline sets the thumbnail column to 20 percent of the row width in landscape
            // and 33 percent in portrait.
            width.setGuidelinePercent(landscape ? 0.2f : 0.33f);

            mIcon = view.findViewById(R.id.recycler_item_files_icon);
            mFilename = view.findViewById(R.id.recycler_item_files_filename);

            GraphicHelper.setRippleEffect(view);
        }

        //=========================================================================================================================================================================================================
        private void bind(@NonNull final List<FileHashTable> store, @NonNull final FileHashTable file, @NonNull final Fragment ui)
        {
            mFilename.setText(file.Name);

            if (StorageUtils.isImage(file.Mime))
            {
                // The image listener takes the entry's index within this list rather than its
                // adapter position, so the entry is looked up here again.
                List<FileHashTable> pics = FileDownloadUtils.getPicsList(store);

                for (int i = 0; i < pics.size(); ++i)
                {
                    // Entries are matched by Hash and the first match wins; if nothing matches, no
                    // image click listener is set for this row, though the preview is still shown
                    // below.
                    if (pics.get(i).Hash.equals(file.Hash))
                    {
                        FileDownloadUtils.addAttachedImageClickListener(ui.getParentFragmentManager(), itemView, i, pics);
                        break;
                    }
                }

                FileDownloadUtils.showImage(ui, mIcon, file, 0);
            }
            else
            {
                // Non-image entries get an icon chosen by FileDownloadUtils and a click listener
                // bound to this single file instead of a picture set.
                FileDownloadUtils.setFileIcon(ui.requireContext(), mIcon, file);
                FileDownloadUtils.setAttachedFileOnClickListener(ui, itemView, file);
            }
        }
    }
}
