/*
 * Hosts the inventory management screen: two swipeable tabs for inventories and profiles, a menu
 * with sync information, and forwarding of NFC reads, back presses and the home button to the
 * tabs. The tabs are built in onViewCreated. onResume makes this fragment the activity's NFC and
 * back-press handler and onPause removes both. onStart and onStop register and unregister a
 * driver-change receiver unless the app runs as a single module. The sync dialog can erase local
 * inventory storage in the background and then send a fresh sync request.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.views.CustomViewPager;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

import java.util.ArrayList;

public class InventoriesFragment extends Fragment implements InventoriesActivity.OnSearchListener,
                                                             BaseActivity.NfcBaseListener
{
    /**
     * Request code that ties the sync dialog's result back to the callback given in
     * showSyncInformation.
     */
    private static final int DIALOG_SYNC = 1;
    private static final String TAG = "InventoriesF";

    /**
     * Refreshes the action bar subtitle when the driver changes; it is registered only between
     * onStart and onStop, and only when more than one module is active.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.get().d(TAG, "onReceive()");
            if (intent != null)
            {
                if ("action_config_driver_changed".equals(intent.getAction()))
                {
                    setDriverInformation();
                }
            }
        }
    };

    private CustomViewPager mPager;
    private SlidingTabLayout mTabs;

    public InventoriesFragment()
    {
        super(R.layout.fragment_tabs_update);
    }

    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);

        // The menu is attached as a lifecycle observer, and item handling and preparation are
        // delegated to yfSelectMenu and yfPrepareMenu.
        getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.EXPAND, R.menu.menu_search_extended, this::yfSelectMenu, this::yfPrepareMenu));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the toolbar to that activity
        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Fragment is loaded
        Logger.get().d(TAG, "onCreate()");

        // Set Fragment title
        ((AppCompatActivity) requireActivity()).setTitle(R.string.inventory_management);

        // Fragments
        ViewPagerAdapter.Builder builder = new ViewPagerAdapter.Builder(getParentFragmentManager());
        // Each page gets this fragment as its search listener, so opening a search in either tab
        // hides the tab strip and locks swiping.
        builder.addPage(R.string.inventories, InventoriesListFragment.class, (frg) -> frg.setSearchListener(this));
        builder.addPage(R.string.profiles, InventoriesProfilesFragment.class, (frg) -> frg.setSearchListener(this));
        ViewPagerAdapter adapter = builder.build();

        // Initialize the ViewPager and set an adapter
        mPager = view.findViewById(R.id.pager);
        mPager.setAdapter(adapter);

        // Assign the ViewPager to the sliding tabs
        mTabs = view.findViewById(R.id.tabs);
        mTabs.setDistributeEvenly(true);
        mTabs.setElevation(GraphicHelper.dpToPx(requireContext(), 2));
        mTabs.setViewPager(mPager);

        // A tap on the root view starts an inventory sync with both flags false, unlike the
        // sync-now path, which passes true as the first flag after erasing storage.
        view.setOnClickListener(v -> InvCore.syncInventory(requireContext(), false, false));
    }

    private void yfPrepareMenu(@NonNull final Menu menu)
    {
        // The NFC and barcode entries are shown only when the device has the matching hardware.
        menu.findItem(R.id.action_nfc).setVisible(Device.get().hasNfcReader());
        menu.findItem(R.id.action_barcode).setVisible(Device.get().hasCamera());
    }

    boolean yfSelectMenu(@NonNull final MenuItem item)
    {
        if (item.getItemId() == R.id.action_sync_information)
        {
            showSyncInformation();
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            // Home is offered to the visible tab; without an adapter, or when the tab is not an
            // inventories fragment, it is still consumed by returning true.
            int position = mPager.getCurrentItem();
            ViewPagerAdapter adapter = (ViewPagerAdapter) mPager.getAdapter();
            if (adapter != null)
            {
                Fragment fragment = adapter.getItem(position);
                if (fragment instanceof InventoriesBaseFragment)
                {
                    return ((InventoriesBaseFragment) fragment).yfOptionsItemSelected(item);
                }
            }

            return true;
        }

        // False lets other handlers process items not listed here.
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // In single-module mode no subtitle is set and no receiver is registered; onStop checks
        // the same condition, so registering and unregistering stay paired.
        if (!ModuleManager.get().isSingleModule())
        {
            setDriverInformation();
            Driver.get().registerReceiver(mLocalReceiver, getIntentFilter());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((BaseActivity) requireActivity()).setNfcListener(this);
        ((BaseActivity) requireActivity()).setOnBackPressListener(() ->
        {
            // Forward to current fragment
            int position = mPager.getCurrentItem();
            ViewPagerAdapter adapter = (ViewPagerAdapter) mPager.getAdapter();
            if (adapter != null)
            {
                // The visible tab decides whether the back press is consumed; without an adapter,
                // false lets the activity handle it.
                return ((InventoriesBaseFragment) adapter.getItem(position)).onProvidedBackPressed();
            }
            return false;
        });
    }

    /**
     * Clears the handlers set in onResume, so the activity no longer routes back presses and NFC
     * data to a fragment that has left the foreground.
     */
    @Override
    public void onPause()
    {
        // Remove when leave this fragment
        ((BaseActivity) requireActivity()).setOnBackPressListener(null);
        ((BaseActivity) requireActivity()).setNfcListener(null);

        super.onPause();
    }

    @Override
    public void onStop()
    {
        if (!ModuleManager.get().isSingleModule())
            Driver.get().unregisterReceiver(mLocalReceiver);

        super.onStop();
    }

    @Override
    public void onNfcBaseDataReceive(int mode, @Nullable String readerVersion, @NonNull String tagId, @NonNull ArrayList<String> dataBlocks)
    {
        Logger.get().d(TAG, "onNfcBaseDataReceive() - tag: " + tagId + " data: " + dataBlocks);
        NfcResultParser parser = new NfcResultParser(mode, tagId, dataBlocks);
        // Only a tag the parser accepts is used. Its result is treated as an inventory uuid and
        // searched in the first tab, index 0, whichever tab is visible.
        if (parser.test(this, false))
        {
            //noinspection SpellCheckingInspection
            String inventoryUuid = parser.getResult(true, null);
            ViewPagerAdapter adapter = (ViewPagerAdapter) mPager.getAdapter();
            if (adapter != null)
            {
                ((InventoriesBaseFragment) adapter.getItem(0)).searchTag(inventoryUuid, true);
            }
        }
    }

    private IntentFilter getIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_config_driver_changed");
        return intentFilter;
    }

    private void showSyncInformation()
    {
        Logger.get().d(TAG, "showSyncInformation()");

        // Just show a simple dialog with last synchronization date an a synchronization button
        long lastRequest  = ConfigurationManager.Inventory.lastSyncRequest();
        long lastResponse = ConfigurationManager.Inventory.lastSyncResponse();
        String message;

        // There are three cases. With neither timestamp set, the empty message is shown. When the
        // request is newer than the last response, for example a request at 10:05 and a response
        // at 09:00, the message shows when the pending request was sent. Otherwise the last
        // response time is shown.
        if (lastRequest == 0L && lastResponse == 0L)
            message = getString(R.string.last_synchronisation_empty);
        else if (lastRequest > lastResponse)
            message = getString(R.string.sync_request_sent_on, DateTimeUtils.toShortDateShortTimeString(lastRequest));
        else
            message = getString(R.string.last_synchronisation, DateTimeUtils.toShortDateShortTimeString(lastResponse));

        // The dialog cannot be cancelled and blocks NFC while shown, so only its buttons close it.
        var dialog  = new BaseDialog.Builder(this)
                .setTitle(R.string.inventory_management)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok)
                .setNeutralButton(R.string.sync_now)
                .setCancelable(false)
                .setBlockNfc(true);

        BaseDialogInline.advance(this, DIALOG_SYNC, dialog, (frg, result) ->
        {
            // Only the neutral sync-now button acts, and OK just closes the dialog. The storage
            // erase runs asynchronously, the sync request follows once the erase completes, using
            // the executor from ChainableFuture.de(), and a failure in either step is logged under
            // this tag.
            if (result.action() == BaseDialog.ACTION_NEUTRAL)
            {
                // Wipe the inventory storage, then request a new synchronization
                ChainableFuture.runAsync(() -> InvCore.storage_erase(false))
                               .thenAcceptAsync(v -> sendSyncRequest(), ChainableFuture.de())
                               .whenCompleteAsync(Logger.onFailedResult(TAG, "Sync-Request failed"));
            }
        }).showForResult(this, DIALOG_SYNC);
    }

    private void sendSyncRequest()
    {
        // Passes true as the first flag, unlike the view tap in onViewCreated, then toasts the
        // current time as the request time.
        InvCore.syncInventory(requireContext(), true, false);
        String txt = requireContext().getString(R.string.sync_request_sent_on, DateTimeUtils.toShortDateShortTimeString(System.currentTimeMillis()));
        AppUtils.toast(txt, true);
    }

    private void setDriverInformation()
    {
        // Set a subtitle with the current driver
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // Without a support action bar, the subtitle is skipped.
        if (actionBar != null)
        {
            actionBar.setSubtitle(Driver.get().getDisplayText(false));
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // interface OnSearchListener
    //
    //////////////////////////////////////////////////////////////////

    @Override
    public void openSearch()
    {
        // The null checks cover calls that arrive before onViewCreated has assigned the pager and
        // tabs.
        if (mPager != null && mTabs != null)
        {
            // Hide TabsStrip
            mTabs.setVisibility(View.GONE);

            // Disable swipe
            mPager.setSwiping(false);
        }
    }

    @Override
    public void closeSearch()
    {
        if (mPager != null && mTabs != null)
        {
            // Show TabsStrip
            mTabs.setVisibility(View.VISIBLE);

            // Enable swipe
            mPager.setSwiping(true);
        }
    }

    @Override
    public ViewGroup parentContainer()
    {
        // Gives search views a container inside this fragment's layout; requireView throws if the
        // view has not been created yet.
        return requireView().findViewById(R.id.root_layout);
    }

}
