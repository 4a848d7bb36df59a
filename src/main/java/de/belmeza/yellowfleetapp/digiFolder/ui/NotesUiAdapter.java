/*
 * Holds the full row list and the currently shown, possibly filtered, list for the notes
 * RecyclerView, inflating heading and note rows from two layouts by view type. swap replaces both
 * lists with new data and sends range notifications. setFilter filters a copy of the full list off
 * the UI thread and applies the result through a DiffUtil diff against a copy of the shown list. A
 * generation counter shared by both methods keeps a late filter result from overwriting newer data
 * or a newer filter.
 */
package de.belmeza.yellowfleetapp.digiFolder.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.digiFolder.database.NoteTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class NotesUiAdapter extends RecyclerView.Adapter<NotesUiAdapter.Holder> {
    private final LayoutInflater                mInflater;
    private final Consumer<MemoEntry<NoteTable>> mItemClick;
    private final Consumer<String>              mOnAttachments;
    /**
     * mShowContent is what the RecyclerView displays. mOrigin is the unfiltered list from the last
     * swap; filtering never changes it, because setFilter works on copies.
     */
    private       List<MemoEntry<?>>            mShowContent  = new ArrayList<>();
    private       List<MemoEntry<?>>            mOrigin       = new ArrayList<>();
    /**
     * Incremented by every swap and setFilter; a filter result is applied only while its captured
     * value is still current.
     */
    private       int                           mFilterGeneration;

    NotesUiAdapter(final @NonNull Context context,
                   final @NonNull Consumer<MemoEntry<NoteTable>> itemClick,
                   final @NonNull Consumer<String> onAttachments) {
        mInflater = LayoutInflater.from(context);
        mItemClick = itemClick;
        mOnAttachments = onAttachments;
    }

    void swap(final List<MemoEntry<?>> content) {
        List<MemoEntry<?>> mFormer = mShowContent;
        // Results of filters started before this swap no longer match the shown list.
        mFilterGeneration++;

        // Both fields point to the same list until a filter replaces mShowContent.
        mShowContent = mOrigin = content;

        // Notifies by position range, not by content. For example, 5 old rows and 3 new ones mark
        // rows 0 to 2 changed and remove 2 rows at position 3. With 2 old rows and 4 new ones,
        // rows 0 and 1 are marked changed and 2 rows are inserted at position 2.
        if (!mFormer.isEmpty()) {
            if (mOrigin.isEmpty()) {
                notifyItemRangeRemoved(0, mFormer.size());
            } else {
                if (mFormer.size() <= mOrigin.size()) {
                    notifyItemRangeChanged(0, mFormer.size());
                } else {
                    notifyItemRangeChanged(0, mOrigin.size());
                    notifyItemRangeRemoved(mOrigin.size(), mFormer.size() - mOrigin.size());
                }
            }
        }

        if (mOrigin.size() > mFormer.size()) {
            notifyItemRangeInserted(mFormer.size(), mOrigin.size() - mFormer.size());
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // The view type comes from MemoEntry.Type: NOTE rows use the note layout and every other
        // type uses the section heading layout. The type is passed to Holder so it knows whether
        // an attachment icon exists.
        return new Holder(mInflater.inflate(MemoEntry.Type.NOTE.isSame(viewType) ? R.layout.digifolder_list_item : R.layout.list_item_section,
                                            parent, false), MemoEntry.Type.fromSame(viewType));
    }

    @Override
    public void onBindViewHolder(final @NonNull Holder holder, final int position) {
        holder.bind(mShowContent.get(position), mItemClick, mOnAttachments);
    }

    @Override
    public int getItemCount() {
        return mShowContent.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return mShowContent.get(position)
                           .getType()
                           .toSame();
    }

    void setFilter(final @NonNull Activity activity, final @Nullable String filter) {
        // Copies are taken because filter removes entries from its list in the background, and
        // swap may replace these fields in the meantime.
        final var l_orig = new ArrayList<>(mOrigin);
        final var l_shown = new ArrayList<>(mShowContent);
        final int l_generation = ++mFilterGeneration;

        final var future = ChainableFuture.produceAsync(() -> filter(filter, l_orig, l_shown));

        future.thenAcceptUI(filterData -> {
                    // Only the most recent filter is applied; its snapshot still matches the shown list.
                    if (l_generation != mFilterGeneration) {
                        return;
                    }

                    GraphicHelper.ensureActivityBy(activity);

                    // mShowContent must be replaced before the diff is dispatched, so that item
                    // counts and bindings already reflect the new list.
                    mShowContent = filterData.filtered();

                    // A Snackbar naming the query reports an empty result; it never appears for a
                    // null filter, which restores every row.
                    if (mShowContent.isEmpty() && filter != null) {
                        Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.empty_search, filter), Snackbar.LENGTH_LONG)
                                .show();
                    }

                    filterData.updater().dispatchUpdatesTo(NotesUiAdapter.this);
                })
              .whenCompleteAsync(Logger.onFailedResult("MemoStorage", "UI filter failed"));

    }


    // Filters the full list and computes the changes against the currently shown list
    private FilterData filter(final @Nullable String query, final List<MemoEntry<?>> filtered, final List<MemoEntry<?>> shown) {
        // A null or blank query leaves the full copy unchanged, so the diff brings back every row
        // hidden by an earlier filter.
        if (query != null && !query.isBlank()) {
            // The query is lower-cased and split on single spaces into terms. A note stays if any
            // one term occurs in its lower-cased headline, its content or one of its search tags.
            final String[] filterArray = query.toLowerCase(Locale.getDefault())
                                              .split(" ");

            for (final Iterator<MemoEntry<?>> entryIt = filtered.iterator(); entryIt.hasNext(); ) {
                final MemoEntry<?> item = entryIt.next();

                // Only note rows are tested here; headings are handled in the next pass.
                if (item.getType() == MemoEntry.Type.NOTE) {
                    final var l_note = item.getNote();
                    final String headline = l_note.Headline.toLowerCase(Locale.getDefault());
                    final String content = l_note.Content.toLowerCase(Locale.getDefault());
                    final String[] searchTags = l_note.getSearchTags(true);
                    boolean found = false;

                    for (final String search : filterArray) {
                        if ((found = headline.contains(search))) {
                            break;
                        }

                        if ((found = content.contains(search))) {
                            break;
                        }

                        for (final String tag : searchTags) {
                            if ((found = tag.contains(search))) {
                                break;
                            }
                        }

                        if (found) {
                            break;
                        }
                    }

                    if (!found) {
                        entryIt.remove();
                    }
                }
            }

            // Categories left without any note are removed as well
            final Set<Object> categoryIds = new HashSet<>();

            // A heading counts as empty when it is the last row or is directly followed by another
            // heading; for example, [C1, C2, n, C3] marks C1 and C3. Their ids are collected first
            // and removed in a second pass, so positions do not shift while they are being
            // checked.
            for (int i = 0; i < filtered.size(); i++) {
                MemoEntry<?> entry = filtered.get(i);
                if (entry.getType() == MemoEntry.Type.CATEGORY && (i == filtered.size() - 1 || filtered.get(i + 1)
                                                                                                       .getType() == MemoEntry.Type.CATEGORY)) {
                    categoryIds.add(entry.getCategory().Id);
                }
            }

            for (final Iterator<MemoEntry<?>> entryIt = filtered.iterator(); entryIt.hasNext(); ) {
                final MemoEntry<?> item = entryIt.next();

                if (item.getType() == MemoEntry.Type.CATEGORY) {
                    if (categoryIds.contains(item.getCategory().Id)) {
                        entryIt.remove();
                    }
                }
            }
        }

        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return shown.size();
            }

            @Override
            public int getNewListSize() {
                return filtered.size();
            }

            @Override
            public boolean areItemsTheSame(final int oldItemPosition,
                                           final int newItemPosition) {
                // Rows count as the same item only when they are equal, so an edited entry appears
                // as a removal plus an insertion rather than an in-place change.
                return areContentsTheSame(oldItemPosition, newItemPosition);
            }

            @Override
            public boolean areContentsTheSame(final int oldItemPosition,
                                              final int newItemPosition) {
                return filtered.get(newItemPosition)
                               .equals(shown.get(oldItemPosition));
            }
        });

        return new FilterData(filtered, diffResult);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        private final TextView   mTitle;
        private final ImageView  mAttachments;

        /**
         * Category rows have no attachment icon, so mAttachments is null for them, and bind
         * touches it only for NOTE rows.
         */
        private Holder(final @NonNull View viewitem, final MemoEntry.Type type) {
            super(viewitem);

            mTitle = viewitem.findViewById(android.R.id.text1);

            if (type == MemoEntry.Type.NOTE) {
                mAttachments = viewitem.findViewById(R.id.ivAttachment);

                GraphicHelper.setRippleEffect(viewitem);
                GraphicHelper.setRippleEffect(mAttachments);
            } else {
                mAttachments = null;
            }
        }

        private void bind(final MemoEntry<?> entry,
                         final Consumer<MemoEntry<NoteTable>> itemClick,
                          final Consumer<String> onAttachments) {
            mTitle.setText(entry.getTitle());

            // Listeners are set or cleared on every bind because holders are reused between rows;
            // any exception thrown by a callback is swallowed.
            if (entry.getType() == MemoEntry.Type.NOTE) {
                itemView.setOnClickListener(v -> {
                    try {
                        itemClick.consume((MemoEntry<NoteTable>) entry);
                    } catch (Throwable ignore) {
                    }
                });

                // The icon is shown only when the entry has a non-empty files string, which is
                // passed unchanged to the attachments callback.
                if (entry.getFiles() != null && !entry.getFiles().isEmpty()) {
                    mAttachments.setVisibility(View.VISIBLE);
                    mAttachments.setOnClickListener(v -> {
                        try {
                            onAttachments.consume(entry.getFiles());
                        } catch (Throwable ignore) {
                        }
                    });
                } else {
                    mAttachments.setVisibility(View.GONE);
                    mAttachments.setOnClickListener(null);
                }
            } else {
                itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * Carries the filtered list, together with the diff that turns the shown list into it, from
     * the background step to the UI callback.
     */
    private record FilterData(List<MemoEntry<?>> filtered, DiffUtil.DiffResult updater) {
    }
}
