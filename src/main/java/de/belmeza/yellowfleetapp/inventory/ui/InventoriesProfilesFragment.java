/*
 * Lists every distinct inventory profile found across all entities, sorted by title with letter
 * headers, and opens a profile screen on tap. A storage observer gets this fragment's insert, sort
 * and update as callbacks: insert collects profiles without duplicates, sort returns a new list
 * with headers, and update loads it into the adapter. Filtering and scanning do nothing here:
 * every inclusion matches, apply checks report zero and scans are ignored.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class InventoriesProfilesFragment extends InventoriesBaseFragment
{
    private static final String TAG = "InventoriesProfilesF";

    /**
     * The adapter gets no filter reference, captions are profile titles, and the row hook does
     * nothing.
     */
    private static class ProfileAdapter extends ItemsAdapter<Entity.Profile>
    {
        private ProfileAdapter(@NonNull Context context, int resource, int textViewResourceId,
                               @NonNull List<EntryItem<Entity.Profile>> objects)
        {
            super(context, resource, textViewResourceId, objects, null);
        }

        @NonNull
        @Override
        protected String getCaption(@NonNull Entity.Profile item)
        {
            return item.title();
        }

        @Override
        protected boolean isMatch(@NonNull Entity.Profile item, @NonNull EFNS.Inclusion value)
        {
            return true;
        }

        @Override
        protected void onAppearanceView(@NonNull View view, @NonNull EntryItem<Entity.Profile> viewHolder)
        {
        }
    }

    //=========================================================================
    public InventoriesProfilesFragment()
    {
        super(R.string.search_profile, false);
    }

    //-------------------------------------------------------------------------
    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);
        getLifecycle().addObserver(InvCore.storage_obtainAnyObserver(TAG, true,
                                                                    unused -> new ArrayList<>(),
                                                                    this::insert, this::sort, this::update));
    }

    //-------------------------------------------------------------------------
    private void insert(ArrayList<EntryItem<Entity.Profile>> list, Entity item)
    {
        // Each profile is added unless an entry with the same UUID is already listed, so a profile
        // shared by several entities appears once; the check walks the whole list for every
        // profile.
        next:
        for(Entity.Profile profile : item.profiles())
        {
            for(EntryItem<Entity.Profile> existent : list)
            {
                if(existent.getItem().uuid().equals(profile.uuid()))
                    continue next;
            }

            list.add(new EntryItem<>(profile));
        }
    }

    //-------------------------------------------------------------------------
    private ArrayList<EntryItem<Entity.Profile>> sort(ArrayList<EntryItem<Entity.Profile>> list)
    {
        // Headers are added while copying into a new list that is returned, and empty titles get
        // '#'. Example: Beta, alpha and an empty title become #, "", A, alpha, B, Beta.
        Collections.sort(list, (o1, o2) -> o1.getItem().title().compareToIgnoreCase(o2.getItem().title()));

        final ArrayList<EntryItem<Entity.Profile>> result = new ArrayList<>();
        char currentChar = 0;
        for(EntryItem<Entity.Profile> entry : list)
        {
            final char newChar = entry.getItem().title().isEmpty() ? '#' : Character.toUpperCase(entry.getItem().title().charAt(0));
            if(currentChar != newChar)
            {
                currentChar = newChar;
                result.add(new EntryItem<>(newChar));
            }

            result.add(entry);
        }

        return result;
    }

    //-------------------------------------------------------------------------
    private void update(ArrayList<EntryItem<Entity.Profile>> list, @SuppressWarnings("unused") boolean affectsHeavyWeighs)
    {
        // The instanceof check also covers a missing adapter, in which case the update is dropped.
        final ListAdapter adapter = getListAdapter();
        if(adapter instanceof ProfileAdapter)
        {
            final ProfileAdapter listAdapter = (ProfileAdapter) adapter;
            listAdapter.clear();
            if(!list.isEmpty())
                listAdapter.addAll(list);

            // The sorted list is empty only when no profile was found, since headers come only
            // with profiles; reSearch is told so, and if it returns false the adapter is notified
            // here.
            if(!reSearch(list.isEmpty()))
                listAdapter.notifyDataSetChanged();
        }
    }

    //-------------------------------------------------------------------------
    @NonNull
    @Override
    protected ListAdapter createAdapter()
    {
        return new ProfileAdapter(getActivity(),
                                 Device.get().isGarmin() ? R.layout.list_item_gen_single_garmin : R.layout.list_item_gen_single,
                                 android.R.id.text1,
                                 new ArrayList<>());
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onElementClick(@NonNull EntryItem<?> item)
    {
        final Entity.Profile profile = (Entity.Profile) item.getItem();

        // The extras use the literal keys "param_uuid" and "param_title".
        startActivity(new Intent(getActivity(), InventoryProfileActivity.class)
                              .putExtra("param_uuid", profile.uuid().toString())
                              .putExtra("param_title", profile.title()));
    }

    //-------------------------------------------------------------------------
    @NonNull
    @Override
    protected ChainableFuture<EFNS.Applyable> checkForApply(@NonNull Set<EFNS.Inclusion> value)
    {
        return ChainableFuture.completedFuture(new EFNS.Applyable(0));
    }

    //-------------------------------------------------------------------------
    @Override
    protected void notifyScannedObject(@NonNull UUID uuid)
    {
    }

    //-------------------------------------------------------------------------
    @StringRes
    @Override
    protected int getEmptyText()
    {
        return R.string.empty_profiles;
    }
}
