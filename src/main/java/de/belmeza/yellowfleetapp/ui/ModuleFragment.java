/*
 * Shows the module menu as a list and keeps it current. Each resume reloads the modules
 * asynchronously into a fresh ModuleMenuAdapter and registers a receiver through ModuleManager for
 * the two module-configuration actions, which reload the list again while the fragment is resumed.
 * The receiver is removed in onPause, so changes made while paused are picked up only by the
 * reload in the next onResume. ListPosition restores the scroll position from saved state and
 * stores it on pause and on state save. A tap hands the clicked ModuleItem its action and closes
 * the activity when the item asks for it.
 */
package de.belmeza.yellowfleetapp.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleMenuAdapter;
import de.belmeza.yellowfleetapp.core.utils.ListPosition;
import de.belmeza.yellowfleetapp.logger.Logger;

public class ModuleFragment extends ListFragment {
    private static final String TAG = "ModuleManager-UIFragment";

    private ListPosition mPosition;
    /**
     * Both handled actions fall through to the empty default, so any other action is ignored. A
     * null intent or action returns early, because switching on a null string would throw.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent iMsg) {
            Logger.get()
                  .d(TAG, "onReceive()");
            if (iMsg == null || iMsg.getAction() == null) {
                return;
            }
            switch (iMsg.getAction()) {
                case "action_config_module_changed":
                case "action_config_module_rights_changed":
                    fillList();
                default:
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published on every creation, including recreation after a configuration change, with the
        // host activity as the event argument.
        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only in list mode; otherwise the activity keeps whatever title it
        // already has.
        if (ModuleManager.get().showAsList()) {
            requireActivity().setTitle(R.string.app_name);
        }
        // Must exist before onResume, which calls set() on it. It is built against this view's
        // list, so it is recreated with each new view.
        mPosition = new ListPosition(getListView(), TAG, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload comes before registering, so the list reflects the state at resume even if no
        // broadcast arrives.
        fillList();
        ModuleManager.get().registerReceiver(mLocalReceiver, getIntentFilter());
        mPosition.set();
    }

    @Override
    public void onPause() {
        // Wrapped so that a failing unregister or store is only logged and super.onPause() still
        // runs.
        try {
            ModuleManager.get().unregisterReceiver(mLocalReceiver);
            mPosition.store();
        } catch (Exception ex) {
            Logger.get().e(TAG, "onPause()", ex);
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Get the listitem that was clicked and do the action defined in it
        ModuleMenuAdapter menuAdapter = (ModuleMenuAdapter) getListAdapter();

        // Guards against a tap when the adapter is gone or holds fewer items than the position,
        // for example after the list was replaced by a shorter one.
        if (menuAdapter != null && menuAdapter.getCount() > position) {
            ModuleItem item = (ModuleItem) menuAdapter.getItem(position);
            // Do the action
            ModuleItem.ResponseOnAction action = item.doAction(getActivity());
            // Close the UI if the module asks for it
            if (action == ModuleItem.ResponseOnAction.CLOSE_UI) {
                requireActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPosition.store(outState);
    }

    private void fillList() {
        ModuleManager.get()
              .getListModules().thenAcceptUI(l -> {
                        // Runs on the UI thread once the module list is ready; each call replaces
                        // the whole adapter rather than updating it.
                        GraphicHelper.ensureActivityBy(this);
                        setListAdapter(new ModuleMenuAdapter(getContext(), l));
                    }
              );
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Registration intents
    // //////////////////////////////////////////////////////////////////////////////////////////////
    @SuppressLint("InlinedApi")
    private IntentFilter getIntentFilter() {
        // Must match the action strings handled in mLocalReceiver; an action added here but not
        // there is delivered and then ignored.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("action_config_module_changed");
        iFilter.addAction("action_config_module_rights_changed");
        return iFilter;
    }
}
