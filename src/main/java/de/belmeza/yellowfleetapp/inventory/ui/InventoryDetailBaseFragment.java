package de.belmeza.yellowfleetapp.inventory.ui;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public abstract class InventoryDetailBaseFragment extends Fragment
{
    private static final String TAG = "Inventory-DetailBaseUI";

    //============================================================================================
    // Data Fields
    //============================================================================================

    /**
     * The unique ID of the currently displayed inventory
     */
    protected UUID          mInventoryUuid;

    /**
     * The id of the inventory source
     */
    protected long          mInventorySourceId;

    /**
     * The type of the inventory source
     */
    protected FormSrcType   mInventorySourceType;

    /**
     * Reference used to compare if a inventory change did occur after a finish reload
     */
    protected Entity        mCurrentInventory = null;

    //============================================================================================
    // Constructor
    //============================================================================================

    public InventoryDetailBaseFragment()
    {
        super(R.layout.fragment_linear_scrollview);
    }

    /**
     * Creates the fragment with a custom layout.
     * @param layoutId An integer with the layout resource ID inflated by the fragment.
     */
    protected InventoryDetailBaseFragment(final int layoutId)
    {
        super(layoutId);
    }

    //============================================================================================
    // Handler: Lifecycle
    //============================================================================================

    /**
     * Called when the {@link Fragment} is attached to its parent {@link Activity} to notify the
     * {@link Fragment} that it's time to load all context dependent data.
     * @param context The {@link Activity} to which this {@link Fragment} will be attached.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);

        final Intent intent = requireActivity().getIntent();

        // UUID.fromString throws if the extra is missing or malformed, so the starting intent must
        // carry param_uuid.
        mInventoryUuid = UUID.fromString(intent.getStringExtra("param_uuid"));

        final int sourceTypeId =
                intent.getIntExtra("param_source_type", FormSrcType.INVENTORY.toDB());

        // A type id of 0 means INVENTORY, as does a missing extra.
        mInventorySourceType = sourceTypeId == 0 ? FormSrcType.INVENTORY : FormSrcType.get(sourceTypeId);
        mInventorySourceId   = intent.getLongExtra("param_source_id", 0L);

        // The holder is created empty, filled through AtomicReference.set and handed to
        // onLoadFinished on each load.
        getLifecycle().addObserver(InvCore.storage_obtainSingleObserver(
                TAG,
                (control) -> new AtomicReference<Entity>(null),
                AtomicReference::set,
                null,
                this::onLoadFinished,
                mInventoryUuid));
    }

    //============================================================================================
    // Inventory
    //============================================================================================

    /**
     * Compares the current and the new {@link Entity}
     * @param inventory The new {@link Entity} to compare with the current one
     * @return True if there is a change, false if not.
     */
    private boolean hasInventoryChanged(final Entity inventory)
    {
        // Every mismatch throws, so the catch turns it into true; any other exception in here,
        // such as a null raw value, is also reported as a change.
        try
        {
            // Sizes are compared first, so the loops below only look up entries of the current
            // inventory in the new one.
            if (mCurrentInventory.profiles().size() != inventory.profiles().size())
                throw new Exception();

            for (final Entity.Profile pr : mCurrentInventory.profiles())
            {
                boolean found = false;
                for (final Entity.Profile pr2 : inventory.profiles())
                {
                    // Profiles are matched by UUID and values by id, so a different order alone
                    // does not count as a change.
                    if (!pr.uuid().equals(pr2.uuid()))
                        continue;

                    found = true;

                    if (pr.allValues().size() != pr2.allValues().size())
                        throw new Exception();

                    for (final Entity.ProfileDetailValue pdv : pr.allValues())
                    {
                        boolean lFound = false;
                        for (final Entity.ProfileDetailValue pdv2 : pr2.allValues())
                        {
                            if (pdv.id() != pdv2.id())
                                continue;

                            lFound = true;
                            if (!pdv.rawValue().equals(pdv2.rawValue()))
                                throw new Exception();
                        }

                        if (!lFound)
                            throw new Exception();
                    }
                }

                if (!found)
                    throw new Exception();
            }

            return false;
        }
        catch (final Exception e)
        {
            return true;
        }
    }

    /**
     * Callback after updates to the loaded {@link Entity}
     * @param entityControl The rewrap object that was updated
     * @param reloaded Flag passed by the observer; the change check only runs when it is set
     */
    private void onLoadFinished(@NonNull final AtomicReference<Entity> entityControl, final boolean reloaded)
    {
        // The holder starts out as null; a null entity fails on profiles() below and lands in the
        // error path.
        final Entity entity = entityControl.get();

        Logger.get().d(TAG, "onLoadFinished(" + entity + ")");

        try
        {
            // An inventory without profiles is treated as a load error, which shows the dialog
            // that closes the activity.
            if (entity.profiles().isEmpty())
                throw new Exception("Empty profiles of " + entity.uuid());

            // There is no comparison on the first load, while mCurrentInventory is still null, or
            // when the observer reports no reload.
            if (mCurrentInventory != null && reloaded && hasInventoryChanged(entity))
            {
                /*
                 * Something changed.
                 */
                NotificationManager.get().playNotificationSound();
                // The notice is not cancelable and its OK button does nothing; the new data is
                // still shown underneath.
                BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                        .setTitle(requireActivity().getTitle().toString())
                        .setMessage(R.string.inventory_updated)
                        .setPositiveButton(android.R.string.ok)
                        .setCancelable(false)
                        .setBlockNfc(true),
                        (F, N) -> { }
                ).showForResult(1);
            }

            loadInventory(entity);

            // This is set only after loadInventory returns, so a failed load keeps the previous
            // entity as the base for the next comparison.
            mCurrentInventory = entity;
        }
        catch (final Exception e)
        {
            Logger.get().a(TAG, "onLoadFinished()", e);
            // The OK button finishes the activity, because the screen has no inventory to show.
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                            .setTitle(requireActivity().getTitle().toString())
                            .setMessage(R.string.load_error_inventory)
                            .setPositiveButton(android.R.string.ok)
                            .setCancelable(false)
                            .setBlockNfc(true),
                    (F, N)->F.requireActivity().finish()
            ).showForResult(1);
        }
    }

    /**
     * This method must be implemented to present the current inventory into the UI.
     *
     * @param fInventory the current inventory to be presented
     */
    protected abstract void loadInventory(@NonNull final Entity fInventory);
}
