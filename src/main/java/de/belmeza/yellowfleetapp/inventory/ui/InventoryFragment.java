/*
 * Shows one inventory asset as three tabs and keeps the action bar subtitle in step with the
 * current driver. onViewCreated reads the asset title and UUID from the hosting activity's intent,
 * sets the activity title, and connects a ViewPager of details, location and history pages to the
 * sliding tab strip; the history page gets the asset UUID in its arguments. From onStart to onStop
 * a receiver registered through Driver listens for "action_config_driver_changed" and rewrites the
 * subtitle. From onResume to onPause the fragment is the activity's NFC listener, yet it declines
 * every NFC result.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.ui.HistoryFragmentBase;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.Objects;

public class InventoryFragment extends    Fragment
                               implements BaseActivity.NfcBaseListener {
  //region LOG TAG
  private final static String TAG = "InventoryF";
  //endregion

  private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.get().d(TAG, "onReceive()");
      // A null intent or any other action is ignored.
      if ((intent != null) && "action_config_driver_changed".equals(intent.getAction())) {
        setDriverInformation();
      }
    }
  };

  //region LIFECYCLE
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_tabs, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Logger.get().d(TAG, "onViewCreated()");
    // Both extras come from the activity intent, not from fragment arguments; assetUuid may be
    // null when the extra is absent and is passed on unchanged to the history page arguments.
    String assetTitle = requireActivity().getIntent().getStringExtra(InventoryProfileActivity.PARAMETER_TITLE);
    String assetUuid  = requireActivity().getIntent().getStringExtra(InventoryProfileActivity.PARAMETER_UUID);

    requireActivity().setTitle(assetTitle);
    // requireNonNull throws NullPointerException when the activity has no support action bar.
    Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setElevation(0);

    // The pager and the tab strip are looked up through the activity's view hierarchy rather than
    // through the view passed in.
    ViewPager viewPager = requireActivity().findViewById(R.id.pager);
    // Pages are added in tab order: details, location, history; the adapter is built on the parent
    // fragment manager.
    viewPager.setAdapter(
        new ViewPagerAdapter.Builder(getParentFragmentManager())
            .addPage(R.string.details,  InventoryDetailFragment.class)
            .addPage(R.string.location, InventoryNavigationFragment.class)
            .addPage(R.string.history,  HistoryFragmentBase.findOf(HISTORY_MODULE.INVENTORY), Objects.requireNonNull(HistoryFragmentBase.argumentsOf(HISTORY_MODULE.INVENTORY, null, assetUuid)))
            .build()
    );

    SlidingTabLayout slidingTabLayout = requireActivity().findViewById(R.id.tabs);
    slidingTabLayout.setDistributeEvenly(true);
    slidingTabLayout.setViewPager(viewPager);
  }

  @Override
  public void onStart() {
    if (Logger.get().isEnabled()) Logger.get().d(TAG,"onStart()");
    super.onStart();

    // Refreshing before registering shows the current driver at once, whether or not a broadcast
    // follows.
    setDriverInformation();
    Driver.get().registerReceiver(mLocalReceiver, getIntentFilter());
  }

  @Override
  public void onResume() {
    super.onResume();
    ((BaseActivity) requireActivity()).setNfcListener(this);
  }

  @Override
  public void onPause() {
    ((BaseActivity) requireActivity()).setNfcListener(null);
    super.onPause();
  }

  @Override
  public void onStop() {
    Logger.get().d(TAG,"onStop()");
    // Mirrors the registration in onStart; each start/stop cycle registers and unregisters exactly
    // once.
    Driver.get().unregisterReceiver(mLocalReceiver);
    super.onStop();
  }
  //endregion

  //region PRIVATE FUNCTIONS
  private IntentFilter getIntentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action_config_driver_changed");

    return intentFilter;
  }

  private void setDriverInformation() {
    Logger.get().d(TAG,"setDriverInformation()");
    // Throws NullPointerException when the activity has no support action bar, including when
    // called from the receiver.
    Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setSubtitle(Driver.get().getDisplayText(false));
  }
  //endregion

  @Override
  public boolean catchThisNfcData(NfcResultParser parseResult, boolean isConnected) {
    // Returning false declines every NFC result.
    return false;
  }

  @Override
  public void onNfcBaseDataReceive(int state, String manufacture, String type, ArrayList<String> moreInfo) {
  }
}
