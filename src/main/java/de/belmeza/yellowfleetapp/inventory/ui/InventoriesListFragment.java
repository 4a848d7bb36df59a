/*
 * Shows inventory entities from storage as a title-sorted list with letter headers, which can be
 * narrowed to objects the user has scanned. A storage observer gets this fragment's makeEmpty,
 * insert, sort and update as callbacks: insert keeps the entities that pass the scan filter, sort
 * orders them and adds headers, and update refills the adapter. The adapter's data-set observer
 * then posts afterListChanged once per update. The nested ScannedManager singleton keeps scanned
 * UUIDs with their scan times in a file and the display mode in shared preferences, and calls
 * recreate on the observer registered by attach in onAttach until onDetach calls detach.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.lib.inventory.InventoryObserver;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class InventoriesListFragment extends InventoriesBaseFragment
{
    private static final String TAG = "InventoriesListF";

    /**
     * Adapter for entity rows: captions are titles, filter inclusions are tested with matching,
     * and each row's delete button follows the scanned-only mode.
     */
    private static class InventoryAdapter extends ItemsAdapter<Entity>
    {
        private InventoryAdapter(@NonNull Context context, int resource, int textViewResourceId,
                                 @NonNull List<EntryItem<Entity>> objects, AtomicReference<Set<EFNS.Inclusion>> filter)
        {
            super(context, resource, textViewResourceId, objects, filter);
        }

        @NonNull
        @Override
        protected String getCaption(@NonNull Entity item)
        {
            return item.title();
        }

        @Override
        protected boolean isMatch(@NonNull Entity item, @NonNull EFNS.Inclusion value)
        {
            return matching(item, value);
        }

        @Override
        protected void onAppearanceView(@NonNull View view, @NonNull EntryItem<Entity> viewHolder)
        {
            // In scanned-only mode the button removes this row's entity UUID from the scanned set;
            // otherwise it is hidden and its listener cleared, so a view shown outside that mode
            // keeps no removal action from an earlier binding.
            final boolean editMode = ScannedManager.instance().showScannedOnly();
            final View deleteButton = view.findViewById(R.id.btn_delete);
            deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if(editMode)
                deleteButton.setOnClickListener(v -> ScannedManager.instance().removeObject(viewHolder.getItem().uuid()));
            else deleteButton.setOnClickListener(null);

        }
    }

    //-------------------------------------------------------------------------
    private final AtomicInteger mDbCount = new AtomicInteger(0);
    /**
     * Raised by update and cleared by the first onChanged after it, so one update schedules
     * afterListChanged at most once even if the adapter reports several changes.
     */
    private boolean mNotifyListChanged = false;

    private final DataSetObserver mListObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            if(mNotifyListChanged)
            {
                mNotifyListChanged = false;
                // afterListChanged is posted to the UI thread rather than run inside the observer
                // callback.
                ChainableFuture.runAsyncUI(InventoriesListFragment.this::afterListChanged);
            }
        }
    };

    //-------------------------------------------------------------------------
    private static boolean matching(Entity item, EFNS.Inclusion value)
    {
        // Profiles without the inclusion's feature are skipped, and the raw value is compared with
        // compareTo, so a match means compareTo returns zero.
        for(Entity.Profile profile : item.profiles())
        {
            final Entity.ProfileDetailValue detail = profile.findValue(value.mFeatureId);
            if(detail == null)
                continue;

            // Only the first profile carrying the feature decides
            return detail.rawValue().compareTo(value.mValue) == 0;
        }
        // Reached only when no profile carries the feature, for example an entity with no
        // profiles.
        return false;
    }

    //=========================================================================
    public InventoriesListFragment()
    {
        super(R.string.search_inventory, true);
    }

    //-------------------------------------------------------------------------
    @Override
    public void onAttach(@NonNull Context context)
    {
        // The observer is handed to the ScannedManager singleton so that later changes to the
        // scanned set or to the mode can call recreate on it and rebuild this list.
        super.onAttach(context);
        final InventoryObserver<?> observer = InvCore.storage_obtainAnyObserver(TAG, false,
                                                       this::makeEmpty, this::insert, this::sort, this::update);
        ScannedManager.instance().attach(this, observer);

        final Lifecycle lifecycle = getLifecycle();
        // The YfMenu observer routes menu selection to yfMenuSelected and preparation to
        // yfPrepareMenu; its creation callback does nothing.
        lifecycle.addObserver(observer);
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.EXPAND, (a,m) -> {}, this::yfMenuSelected, this::yfPrepareMenu));
    }

    //-------------------------------------------------------------------------
    @Override
    public void onDetach()
    {
        // Clearing the singleton's references first means pending scanned-set updates no longer
        // call recreate on this detached fragment's observer.
        ScannedManager.instance().detach();

        // Unregisters the observer added in createAdapter so adapter changes no longer schedule
        // afterListChanged.
        final ListAdapter list = getListAdapter();
        if(list != null)
            list.unregisterDataSetObserver(mListObserver);

        super.onDetach();
    }

    //-------------------------------------------------------------------------
    private ArrayList<EntryItem<Entity>> makeEmpty(Object param)
    {
        // Resets the count of entities delivered by storage; insert increments it for every
        // entity, including those the scan filter drops.
        mDbCount.set(0);
        return new ArrayList<>();
    }

    //-------------------------------------------------------------------------
    private void insert(ArrayList<EntryItem<Entity>> list, Entity item)
    {
        mDbCount.incrementAndGet();
        // In scanned-only mode only entities whose UUID is in the scanned set are listed;
        // otherwise every entity is.
        if(ScannedManager.instance().filterByScan(item))
            list.add(new EntryItem<>(item));
    }

    //-------------------------------------------------------------------------
    private ArrayList<EntryItem<Entity>> sort(ArrayList<EntryItem<Entity>> list)
    {
        // The comparator calls getItem().title() on every entry, so the list must hold only entity
        // entries, as insert builds it, before headers are added.
        list.sort((o1, o2) -> o1.getItem().title().compareToIgnoreCase(o2.getItem().title()));

        // Starting from 0 gives the first entry a header; a header goes before each change of
        // upper-cased first letter, '#' for an empty title, and the extra increment skips past the
        // inserted header. Example: apple, Avocado, banana becomes A, apple, Avocado, B, banana.
        char currentChar = 0;
        for(int index=0; index<list.size(); index++)
        {
            final Entity item = list.get(index).getItem();
            final char newChar = item.title().isEmpty() ? '#' : Character.toUpperCase(item.title().charAt(0));
            if(currentChar != newChar)
            {
                currentChar = newChar;
                list.add(index, new EntryItem<>(newChar));
                index++;
            }
        }

        return null;
    }

    //-------------------------------------------------------------------------
    private void update(ArrayList<EntryItem<Entity>> list, @SuppressWarnings("unused") boolean affectsHeavyWeighs)
    {
        final InventoryAdapter adapter = (InventoryAdapter) getListAdapter();

        if(adapter != null)
        {
            // The adapter receives the sorted list including its header entries; nothing happens
            // when no adapter exists yet.
            adapter.clear();
            if(!list.isEmpty())
                adapter.addAll(list);

            // The flag is raised only after clear and addAll, so changes those calls may report do
            // not schedule afterListChanged; the next one reported after this point does.
            mNotifyListChanged = true;
            // reSearch is told whether storage delivered no entities at all, counted before scan
            // filtering, and the count is reset in the same step; only when reSearch returns false
            // is the adapter notified here. Example: 5 entities in scanned-only mode with none
            // scanned leave the list empty yet pass false.
            if(!reSearch(mDbCount.getAndSet(0) == 0))
                adapter.notifyDataSetChanged();
        }
    }

    //-------------------------------------------------------------------------
    @NonNull
    @Override
    protected ListAdapter createAdapter()
    {
        // A separate row layout is used on Garmin devices, and the adapter gets the same
        // mObjectFilter AtomicReference rather than a snapshot of its set.
        final InventoryAdapter adapter = new InventoryAdapter(getActivity(),
                                                             Device.get().isGarmin() ? R.layout.list_item_inventory_object_garmin : R.layout.list_item_inventory_object,
                                                             android.R.id.text1,
                                                             new ArrayList<>(), mObjectFilter);

        // Registering mListObserver here ties afterListChanged scheduling to this adapter until
        // onDetach unregisters it.
        adapter.registerDataSetObserver(mListObserver);
        return adapter;
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onElementClick(@NonNull EntryItem<?> item)
    {
        // Profiles are extended before InventoryActivity starts, and the activity is started on
        // the UI thread once that future completes, with the UUID as a string and the title, both
        // of which the activity requires.
        final Entity inventory = (Entity) item.getItem();

        inventory.extendProfiles().thenAcceptUI(unused -> startActivity(new Intent(getActivity(), InventoryActivity.class)
                                                    .putExtra(InventoryActivity.PARAMETER_UUID, inventory.uuid().toString())
                                                    .putExtra(InventoryActivity.PARAMETER_TITLE, inventory.title())));
    }

    //-------------------------------------------------------------------------
    @NonNull
    @Override
    protected ChainableFuture<EFNS.Applyable> checkForApply(@NonNull Set<EFNS.Inclusion> value)
    {
        // Computes an EFNS.Applyable for a proposed inclusion set from the entries currently in
        // the adapter; a missing adapter or empty content yields 0 at once.
        final InventoryAdapter adapter = (InventoryAdapter) getListAdapter();

        if(adapter == null)
            return ChainableFuture.completedFuture(new EFNS.Applyable(0));

        final List<EntryItem<Entity>> list = adapter.currentContent();
        if(list.isEmpty()) // Anyway nothing to exclude
            return ChainableFuture.completedFuture(new EFNS.Applyable(0));

        if(value.isEmpty()) // Exclusion with empty values will just count all items
        {
            // Counts only ItemType.ITEM entries so headers are left out: A, apple, Avocado gives
            // 2.
            int count = 0;
            for(EntryItem<Entity> item : list)
                if(item.getType() == ItemType.ITEM)
                    count++;

            return ChainableFuture.completedFuture(new EFNS.Applyable(count));
        }

        // Both the list and the set are wrapped as unmodifiable views before the background
        // accumulation, which tests entries with matching and identifies them by UUID.
        final List<EntryItem<Entity>> containerToMatch = Collections.unmodifiableList(list);

        final Set<EFNS.Inclusion> toMatch = Collections.unmodifiableSet(value);
        return ChainableFuture.produceAsync(() -> EFNS.Applyable.beginAccumulate(toMatch).create(
                                      containerToMatch,
                                      InventoriesListFragment::matching,
                                      Entity::uuid));
    }

    //-------------------------------------------------------------------------
    @Override
    protected void notifyScannedObject(@NonNull UUID uuid)
    {
        // The scan is recorded with the current time and saved, and the list is rebuilt if
        // scanned-only mode is on.
        ScannedManager.instance().appendObject(uuid);
    }

    //-------------------------------------------------------------------------
    @StringRes
    @Override
    protected int getEmptyText()
    {
        // In scanned-only mode an empty list prompts the user to scan instead of reporting that
        // there are no inventories.
        return ScannedManager.instance().showScannedOnly() ? R.string.inventory_suggest_scan
                                                           : R.string.empty_inventories;
    }

    //-------------------------------------------------------------------------
    private boolean yfMenuSelected(@NonNull MenuItem item)
    {
        // Handles only the mode toggle and remove-all items and returns true for them; every other
        // item returns false.
        if((item.getItemId() == R.id.toggle_scanned_all) || (item.getItemId() == R.id.action_remove_all_scanned))
        {
            boolean toggle = item.getItemId() == R.id.toggle_scanned_all;
            // flag is true only when the toggle switches from showing all to scanned-only, which
            // asks with OK/Cancel; leaving scanned-only or removing all asks with Yes/No.
            final boolean flag = toggle && !ScannedManager.instance().showScannedOnly();
            final BaseDialog.Builder builder = new BaseDialog.Builder(this)
                    .setTitle(R.string.inventories)
                    .setMessage(flag ? R.string.inventory_change_to_scanned_only : R.string.inventory_change_to_show_all)
                    .setCancelable(false)
                    .setPositiveButton(flag ? android.R.string.ok : R.string.yes)
                    .setNegativeButton(flag ? android.R.string.cancel : R.string.no);
            BaseDialogInline.advance(this, 1, builder, (f, r) ->
                    {
                        // When switching to scanned-only, only ACTION_POSITIVE proceeds.
                        // Otherwise ACTION_NEGATIVE and ACTION_POSITIVE proceed. ACTION_POSITIVE
                        // also clears the scanned objects whenever the dialog does not switch to
                        // scanned-only.
                        if((flag && (r.action() != BaseDialog.ACTION_POSITIVE)) ||
                           ((r.action() != BaseDialog.ACTION_POSITIVE) && (r.action() != BaseDialog.ACTION_NEGATIVE)))
                            return;

                        // Toggling off with No still switches to showing all, while remove-all
                        // with No passes the guard and changes nothing because toggle is false and
                        // the action is not positive.
                        if(toggle)
                            ScannedManager.instance().setShow(flag);

                        if(!flag && (r.action() == BaseDialog.ACTION_POSITIVE))
                            ScannedManager.instance().removeObjects();

                        // After a mode change the menu is invalidated so yfPrepareMenu recomputes
                        // item visibility and the checked state.
                        if(toggle)
                            f.requireActivity().invalidateOptionsMenu();
                    })
                    .showForResult(this, 1);

            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------
    private void yfPrepareMenu(@NonNull Menu menu)
    {
        // Filtering is hidden in scanned-only mode; the toggle and remove-all items appear only
        // while no object filter is set, and remove-all also needs scanned-only mode.
        final MenuItem filter = menu.findItem(R.id.action_filter);
        filter.setVisible(!ScannedManager.instance().showScannedOnly());

        final MenuItem toggleMode = menu.findItem(R.id.toggle_scanned_all);
        toggleMode.setVisible(mObjectFilter.get().isEmpty());
        toggleMode.setChecked(ScannedManager.instance().showScannedOnly());

        final MenuItem removeScanned = menu.findItem(R.id.action_remove_all_scanned);
        removeScanned.setVisible(ScannedManager.instance().showScannedOnly() && mObjectFilter.get().isEmpty());
    }

    //=========================================================================
    private static class ScannedManager
    {
        /**
         * The scanned set maps UUIDs to scan times in milliseconds and lives in this file under
         * the storage origin path; entries whose age reaches MAX_SAVE_DURATION_DAYS are dropped
         * when loading and before saving.
         */
        private static final String FILE_NAME = "inventory_scanned.dat";
        private static final long MAX_SAVE_DURATION_DAYS = 2;
        /**
         * Preference key for the mode, read once when the singleton is created and written by
         * setShow.
         */
        private static final String KEY_SHOW_SCANNED = ScannedManager.class.getName() + ".show.scanned";
        private static ScannedManager gInstance = null;

        /**
         * Holds the future of the loaded map, set in the constructor; every read or edit waits on
         * it, so nothing touches the map before loading finishes.
         */
        private final AtomicReference<ChainableFuture<Map<UUID, Long>>>
                mScannedObjects = new AtomicReference<>(null);

        /**
         * Set by attach and cleared by detach together with mUi; recreate is called only while
         * both are set.
         */
        private InventoryObserver<?> mObserver = null;
        private LifecycleOwner mUi = null;
        /**
         * Volatile so that a change made by setShow is visible to any thread reading it, for
         * example through filterByScan.
         */
        private volatile boolean mShowScannedOnly = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                                                                     .getBoolean(KEY_SHOW_SCANNED, false);

        //---------------------------------------------------------------------
        private static synchronized ScannedManager instance()
        {
            // Lazily creates the single instance under the class lock; the first call also starts
            // loading the file.
            ScannedManager instance = gInstance;
            if(instance == null)
                gInstance = instance = new ScannedManager();
            return instance;
        }

        //---------------------------------------------------------------------
        private ScannedManager()
        {
            mScannedObjects.set(ChainableFuture.produceAsync(ScannedManager::load));
        }

        //---------------------------------------------------------------------
        private boolean showScannedOnly()
        {
            return mShowScannedOnly;
        }

        //---------------------------------------------------------------------
        private void setShow(boolean showScanned)
        {
            // A call with the current mode does nothing; otherwise the mode is persisted with
            // apply and an attached list is rebuilt, because insert's filtering depends on the
            // mode.
            if(mShowScannedOnly != showScanned)
            {
                mShowScannedOnly = showScanned;
                PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit()
                        .putBoolean(KEY_SHOW_SCANNED, mShowScannedOnly).apply();
                if((mObserver != null) && (mUi != null))
                    mObserver.recreate();
            }
        }

        //---------------------------------------------------------------------
        private void attach(LifecycleOwner ui, InventoryObserver<?> observer)
        {
            mObserver = observer;
            mUi = ui;
        }

        //---------------------------------------------------------------------
        private void detach()
        {
            mObserver = null;
            mUi = null;
        }

        //---------------------------------------------------------------------
        private void internalTreatObject(UUID uuid, Supplier<Pair<UUID, Map<UUID, Long>>, Boolean> consumer)
        {
            // Waits in the background for the loaded map, then runs the consumer on the
            // "AG.common" executor; the consumer edits the map and returns whether it changed, and
            // only then is the file saved. On the UI thread the list is rebuilt if scanned-only
            // mode is on and a fragment is attached, and any failure in the chain, including a
            // failed load or save, is logged.
            ChainableFuture.produceAsync(() -> Pair.create(uuid, mScannedObjects.get().get()))
                    .thenAcceptAsync(p ->
                                     {
                                         if(consumer.supply(p))
                                             save(p.second);
                                     }, QueuedExecutor.Pool.instance().byName("AG.common"))
                    .thenAcceptUI(unused ->
                                  {
                                      if(mShowScannedOnly && (mObserver != null) && (mUi != null))
                                          mObserver.recreate();
                                  })
                    .whenCompleteAsync(Logger.onFailedResult(TAG, "ScannedManager::internalTreatObject() failed"));
        }


        //---------------------------------------------------------------------
        private void appendObject(UUID uuid)
        {
            // Always reports a change, so every scan rewrites the file, and rescanning an object
            // refreshes its time and restarts its two-day lifetime.
            internalTreatObject(uuid, p -> {p.second.put(p.first, System.currentTimeMillis());
                                            return true;});
        }

        //---------------------------------------------------------------------
        private void removeObject(UUID uuid)
        {
            // Saves only if the UUID was present.
            internalTreatObject(uuid, p -> p.second.remove(p.first) != null);
        }

        //---------------------------------------------------------------------
        private void removeObjects()
        {
            // The UUID is unused; clearing an empty map saves nothing, while clearing a non-empty
            // one saves an empty map, which deletes the file without writing a new one.
            internalTreatObject(null, p -> {boolean flag = !p.second.isEmpty();
                                            p.second.clear();
                                            return flag;});
        }

        //---------------------------------------------------------------------
        private boolean filterByScan(Entity item)
        {
            // Outside scanned-only mode every entity passes without waiting for the map.
            if(!mShowScannedOnly)
                return true;

            try
            {
                // Blocks until loading completes; if loading failed or the wait is interrupted,
                // the error is logged and the item is kept, so errors show everything rather than
                // nothing.
                return mScannedObjects.get().get().containsKey(item.uuid());
            }
            catch(Throwable e)
            {
                Logger.get().e(TAG, "ScannedManager::contains(" + item.uuid() + ") failed", e);
                return true;
            }
        }

        //---------------------------------------------------------------------
        private static Map<UUID, Long> load() throws Exception
        {
            // The file holds a count written with writeInt, then three longs for each entry: the
            // UUID's most and least significant bits and the scan time.
            final Map<UUID, Long> result = new HashMap<>();

            final File file = new File(StorageUtils.StoragePath.ORIGIN.fullPath(), FILE_NAME);
            final long timeNow = System.currentTimeMillis();

            // A file shorter than 28 bytes (4 for the count plus 24 for one entry) is treated as
            // holding nothing.
            if(file.exists() && file.canRead() && (file.length() >= Integer.BYTES + 3*Long.BYTES))
            {
                try(final ObjectInputStream fileIS = new ObjectInputStream(new FileInputStream(file)))
                {
                    int size = fileIS.readInt();
                    // A negative count reads nothing, and a count larger than the stored entries
                    // makes readLong hit the end of the stream and throw, which fails the future.
                    while(--size >= 0)
                    {
                        final long mostSigBits = fileIS.readLong();
                        final long leastSigBits = fileIS.readLong();
                        final long timeWhen = fileIS.readLong();

                        // The limit is 172800000 ms, so an entry scanned 47 hours ago is kept and
                        // one scanned 48 hours ago is dropped.
                        if((timeNow - timeWhen) < TimeUnit.DAYS.toMillis(MAX_SAVE_DURATION_DAYS))
                            result.put(new UUID(mostSigBits, leastSigBits), timeWhen);
                    }
                }
            }

            // Synchronized because the consumers in internalTreatObject edit the map on the
            // executor while filterByScan reads it.
            return Collections.synchronizedMap(result);
        }

        //---------------------------------------------------------------------
        private static void save(Map<UUID, Long> map) throws Exception
        {
            final File file = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), FILE_NAME);

            // The old file is removed first, so a map that ends up empty leaves no file; a failed
            // delete throws and nothing is written.
            if(file.exists() && !file.delete())
                throw new IOException("file corrupt");

            final long timeNow = System.currentTimeMillis();

            // Iterating a synchronized map requires holding its own lock, so both pruning and
            // writing synchronize on it.
            synchronized(map)
            {
                map.entrySet()
                   .removeIf(e -> (timeNow - e.getValue()) >= TimeUnit.DAYS.toMillis(MAX_SAVE_DURATION_DAYS));
            }

            if(!map.isEmpty())
            {
                try(final ObjectOutputStream fileOS = new ObjectOutputStream(new FileOutputStream(file)))
                {
                    synchronized(map)
                    {
                        // Writes the layout load reads: the count, then the bits and the time for
                        // each entry.
                        fileOS.writeInt(map.size());
                        for(Map.Entry<UUID, Long> entry : map.entrySet())
                        {
                            final UUID uuid = entry.getKey();
                            fileOS.writeLong(uuid.getMostSignificantBits());
                            fileOS.writeLong(uuid.getLeastSignificantBits());
                            fileOS.writeLong(entry.getValue());
                        }
                    }
                }
            }
        }
    }
}
