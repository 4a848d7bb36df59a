/*
 * Feeds a ListView with a mixed list of category header rows and note rows, built from ListItem
 * objects, and lets that list be narrowed by a text filter. The adapter keeps two list references:
 * mOriginalItems is the full list, and mItems is the list currently shown, which getCount, getItem
 * and getView read. The filter's performFiltering scans the full list and builds a new list of
 * matching notes, each preceded by its category header. publishResults then swaps that list into
 * mItems and refreshes the view. Each row view carries a ViewHolder in its tag, created per view
 * type and rebound on every getView call.
 */
package de.belmeza.yellowfleetapp.digiFolder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.digiFolder.model.ListItem;
import de.belmeza.yellowfleetapp.digiFolder.model.NoteTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NotesAdapter extends ArrayAdapter<ListItem> {
    private static final String TAG = "NotesAdapter";

    /**
     * Full, unfiltered list. Every filter run scans this one, and an empty constraint hands it
     * back unchanged.
     */
    private final ArrayList<ListItem>       mOriginalItems;     //Original list to mItems
    private final LayoutInflater            mLayoutInflater;
    /**
     * List the adapter currently shows; publishResults replaces it with each filter result.
     */
    private ArrayList<ListItem>             mItems;             //For internal use only
    private final int                       mResource;
    private final View.OnClickListener      mListener;

    public NotesAdapter(Context context, View.OnClickListener clickListener, int resource, int textViewResourceId, ArrayList<ListItem> items) {
        // The base class gets an empty list of its own. getCount and getItem are overridden to
        // read mItems, so rows never come from the superclass list.
        super(context, resource, textViewResourceId, new ArrayList<>());

        mListener           = clickListener;
        mLayoutInflater     = LayoutInflater.from(context);
        mResource           = resource;
        // Both fields start as the caller's list object itself, so they are one and the same list
        // until a filter result replaces mItems.
        mItems              = items;
        mOriginalItems      = items;
    }

    @Override
    public void clear() {
        // Both are cleared because after filtering mItems is a separate list. Before any filter
        // run they are the same object, and the second clear finds it already empty.
        mItems.clear();
        mOriginalItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ListItem getItem(int position){
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns TYPE_CATEGORY (0) or TYPE_NOTE (1), which stays below getViewTypeCount, as
        // ListView requires for recycling views by type.
        final ListItem item = getItem(position);

        return item.getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ListItem item = getItem(position);
        ViewHolder vh;

        // ListView only hands back a recycled view of the same view type, so the holder in its tag
        // already has the fields for this row's type.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = vh.createView(parent, mLayoutInflater, mResource, mListener, item.getType());
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Rebinding on every call is needed because a recycled view still shows the data of the
        // row it last displayed.
        vh.setData(item);

        return convertView;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            private static final boolean FILTER_CASE_INSENSITIVE = true;

            private static final int FILTER_MODE_COMPLETE = 0;
            private static final int FILTER_MODE_AND      = 1;
            private static final int FILTER_MODE_OR       = 2;

            // With the mode fixed at FILTER_MODE_COMPLETE, only the first switch case runs, and
            // the whole constraint is matched as one substring.
            private static final int FILTER_MODE = FILTER_MODE_COMPLETE;

            /* Fields the filter string applies to. */
            private static final boolean FILTER_CONTENT  = true;
            private static final boolean FILTER_HEADLINE = true;
            private static final boolean FILTER_TAGS     = true;


            // Filter runs this on a worker thread. It walks the full list in order and remembers
            // the latest category header. That header is added only just before the first matching
            // note under it and is then reset, so headers with no matches vanish and none repeats.
            // Example: [Cat A, note1 (no match), note2 (match), Cat B, note3 (no match)] gives
            // [Cat A, note2].
            protected FilterResults performFiltering(CharSequence constraint) {
                if (Logger.get().isEnabled()) Logger.get().d(TAG, "performFiltering() " + constraint);

                FilterResults results = new FilterResults();
                ArrayList<ListItem> FilteredArrList = new ArrayList<>();
                ListItem categoryItem = null;

                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalItems.size();
                    results.values = mOriginalItems;

                } else {
                    String lowerConstraint = constraint.toString().toLowerCase(Locale.getDefault());
                    List<String> constraints = new ArrayList<>();

                    switch (FILTER_MODE) {
                        case FILTER_MODE_COMPLETE:
                            /* Filter the whole constraint string as one expression. */
                            constraints.add(lowerConstraint);
                            break;

                        case FILTER_MODE_AND:
                        case FILTER_MODE_OR:
                            /* Split the constraint string and filter for each or all entries. */
                            String[] parts = lowerConstraint.split(" ");

                            constraints = Arrays.asList(parts);

                            break;
                    }

                    for (ListItem item : mOriginalItems) {

                        if (item.getType() == ListItem.TYPE_CATEGORY) {
                            categoryItem = item;

                        } else if (item.getType() == ListItem.TYPE_NOTE) {
                            NoteTable note = (NoteTable) item.getItem();
                            boolean bContent = false;
                            boolean bHeadline = false;
                            boolean bTags = false;

                            // The headline and content flags carry over between constraint parts,
                            // since filterFind keeps true once it is set.
                            for (String tmpConstraint : constraints) {
                                String headline = FILTER_CASE_INSENSITIVE ? note.Headline.toLowerCase(Locale.getDefault())
                                                                          : note.Headline;
                                String content = FILTER_CASE_INSENSITIVE ? note.Content.toLowerCase(Locale.getDefault())
                                                                         : note.Content;
                                String[] tags = note.getSearchTags(FILTER_CASE_INSENSITIVE);

                                if (FILTER_HEADLINE) {
                                    bHeadline = filterFind(bHeadline, headline, tmpConstraint);
                                }
                                if (FILTER_CONTENT) {
                                    bContent = filterFind(bContent, content, tmpConstraint);
                                }
                                if (FILTER_TAGS) {
                                    for (String tag : tags) {
                                        bTags = filterFind(bContent, tag, tmpConstraint);
                                        if (bTags) break;
                                    }
                                }
                            }
                            if (bHeadline || bContent || bTags) {
                                if (categoryItem != null) {
                                    FilteredArrList.add(categoryItem);
                                    categoryItem = null;
                                }
                                FilteredArrList.add(item);
                            }
                        }
                    }

                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }

                return results;
            }

            // Returns true as soon as bFound is true, without searching again; otherwise it does a
            // plain substring test.
            private boolean filterFind(boolean bFound, String sText, String sPattern) {
                return bFound || sText.contains(sPattern);
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (Logger.get().isEnabled()) Logger.get().d(TAG, "publishResults()");

                // publishResults runs on the UI thread, so swapping mItems here and then notifying
                // keeps both the list reads and the change on one thread.
                try {
                    mItems = (ArrayList<ListItem>) results.values;
                } catch (Exception e) {
                    Logger.get().e(TAG,"publishResults()",e);
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getViewTypeCount() {
        return ListItem.TYPE_COUNT;
    }

    /**
     * One holder per row view, kept in the view's tag. It holds the views found once at inflation,
     * so rebinding needs no lookups.
     */
    public static class ViewHolder {
        private NoteTable mNote = null;
        private TextView mTitle;
        private ImageView mIvAttachement;

        /**
         * Category rows use the fixed section layout, and note rows use the adapter's resource,
         * which must contain android.R.id.text1 and R.id.ivAttachment. Fields not used by a type
         * stay null.
         */
        public View createView(ViewGroup parent, LayoutInflater inflater, int resource, View.OnClickListener listener, int listItemType) {
            View view = null;

            switch (listItemType) {
                case ListItem.TYPE_CATEGORY :
                    view = inflater.inflate(R.layout.list_item_section, parent, false);
                    mTitle = view.findViewById(android.R.id.text1);
                    break;

                case ListItem.TYPE_NOTE:
                    view = inflater.inflate(resource, parent, false);
                    mTitle = view.findViewById(android.R.id.text1);
                    mIvAttachement = view.findViewById(R.id.ivAttachment);
                    // The shared listener is set once per inflated note view. The files string it
                    // can read from the icon's tag is refreshed by setData on each bind.
                    mIvAttachement.setOnClickListener(listener);
                    break;

            }

            if (view != null) view.setTag(this);

            return view;
        }

        public void setData(ListItem listItem) {
            switch (listItem.getType()) {
                case ListItem.TYPE_NOTE :
                    mNote = (NoteTable)listItem.getItem();
                    mTitle.setText(listItem.getTitle());
                    // The icon is shown only for a non-null, non-empty files string. INVISIBLE
                    // rather than GONE keeps its space, so the row layout does not shift.
                    if ((listItem.getFiles() != null) && !listItem.getFiles().isEmpty()) {
                        mIvAttachement.setTag(listItem.getFiles());
                        mIvAttachement.setVisibility(View.VISIBLE);
                    } else {
                        mIvAttachement.setVisibility(View.INVISIBLE);
                    }
                    break;

                case ListItem.TYPE_CATEGORY :
                    // Cleared for headers, so getNote returns null on category rows.
                    mNote = null;
                    mTitle.setText(listItem.getTitle());
                    break;

            }
        }

        public NoteTable getNote() {
            return mNote;
        }
    }
}
