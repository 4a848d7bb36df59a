/*
 * Shows the driving-time screen for one driver, identified by a hex key. The key comes from the
 * launching intent's "nfc_id" extra. Saved instance state replaces it, and if it is still empty a
 * person-key dialog asks for it. Once a key is known, checkAndApplyDriverHexKey wraps it in a
 * BookingData and setLayout fills a ViewPager with three tabs: booking, today's bookings and the
 * calendar protocol. Dialog answers arrive in onDialogResult, which applies the key, starts a sync
 * poll or finishes the activity.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.Automatism;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingData;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.Utils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;
import de.belmeza.yellowfleetapp.views.ViewPagerAdapter;

import java.util.Calendar;

public class MainFragment extends Fragment implements BaseDialog.Callback
{
  private static final String TAG = "DrivingTimeF";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String DLG_TAG = "save_state_DrivingTimeF_dialog";

  /**
   * Driver key shared by all pages; empty means none is known yet, which makes onCreateView open
   * the person dialog instead of building the tabs.
   */
  private String mDriverHexkey = "";

  private static final int DIALOG_PERSON = 1;
  /**
   * Request code for which a negative answer triggers syncNow rather than closing the activity.
   */
  private static final int DIALOG_SYNC = 5;

  /**
   * Bundle keys; writer and reader must use the same string, so changing a value stops
   * earlier-stored arguments from being found.
   */
  public static final String PARAM_TYPE = "item_type";
  public static final String PARAM_TS_FROM = "ts_from";
  public static final String PARAM_ID_FROM = "ts_id_from";
  public static final String PARAM_ID_PORTAL_FROM = "id_paortal_from";
  public static final String PARAM_TS_TO = "ts_to";
  public static final String PARAM_ID_TO = "ts_id_to";
  public static final String PARAM_ID_PORTAL_TO = "id_portal_to";
  public static final String PARAM_TS_BEFORE_FROM = "ts_before_from";
  public static final String PARAM_TS_AFTER_TO = "ts_after_to";
  public static final String PARAM_REMARKS = "param_remarks";
  public static final String PARAM_DRIVER_HEXKEY = "driver_hexkey";
  public static final String PARAM_ACTION = "action";
  public static final String PARAM_ODOMETER = "odometer";
  public static final String PARAM_SHOW_ODOMETER = "show_odometer";
  public static final String PARAM_CAR_IDENT = "car_ident";

  public static final String PARAM_PROTOCOL_DAY = "protocol_day";
  public static final String PARAM_PROTOCOL_MONTH = "protocol_month";
  public static final String PARAM_PROTOCOL_YEAR = "protocol_year";

  private ViewPager mPager;
  private SlidingTabLayout mTabs;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    BaseActivity activity = (BaseActivity) requireActivity();

    setHasOptionsMenu(true);

    // getSupportActionBar() is null when the activity has no action bar, so the elevation is only
    // cleared when one exists.
    if (activity.getSupportActionBar() != null)
      activity.getSupportActionBar().setElevation(0);

    Bundle bundles = activity.getIntent().getExtras();

    if (bundles != null)
      mDriverHexkey = bundles.getString("nfc_id", "");

    // Checked after the intent extra, so after recreation the saved key takes precedence over
    // "nfc_id".
    if (savedInstanceState != null)
      mDriverHexkey = savedInstanceState.getString("hexkey");
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Stored under the same "hexkey" name that onCreate reads back.
    outState.putString("hexkey", mDriverHexkey);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_tabs, container, false);
    // mPager and mTabs must be assigned before checkAndApplyDriverHexKey, because setLayout uses
    // both.
    mPager = view.findViewById(R.id.pager);

    mTabs = view.findViewById(R.id.tabs);

    // Runs after onCreate, so mDriverHexkey already holds the extra or restored key; without one,
    // the tabs are built later from onDialogResult.
    if (mDriverHexkey.isEmpty())
    {
      personInput();
    }
    else
    {
      checkAndApplyDriverHexKey(mDriverHexkey);
    }

    return view;
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_driving_time, menu);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    // The "drivingTime" name matches the module string polled in syncNow.
    if (id == R.id.action_sync_information)
    {
      //noinspection unchecked
      SynchronisationManager.syncInfoDialog(this, R.string.booking_driving_time, "drivingTime", false);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void syncNow()
  {
    // Reached only from onDialogResult when the sync dialog returns ACTION_NEGATIVE.
    SynchronisationManager.sendPoll("drivingTime");
  }


  /**
   * Handles the results of the person key dialog and the sync dialog.
   */
  @Override
  public void onDialogResult(int requestCode, int resultCode, int selectedValue, int some, String result, Object object)
  {
    Logger.get().d(TAG, "onDialogResult()");

    // requireActivity() throws IllegalStateException when the fragment is detached; such errors
    // are logged here instead of leaving the dialog callback.
    try
    {
      // ACTION_POSITIVE is treated as a submitted key, whatever the requestCode. An empty key
      // closes the activity, because the screen cannot work without a driver.
      if (resultCode == BaseDialog.ACTION_POSITIVE)
      {
        Logger.get().d(TAG, String.format("personInput() - set key: %s", result));

        if (!result.isEmpty())
          checkAndApplyDriverHexKey(result);
        else
          requireActivity().finish();

        return;
      }

      // This must be tested before the generic ACTION_NEGATIVE branch below; otherwise a
      // confirmed sync dialog would close the activity instead of polling.
      if (requestCode == DIALOG_SYNC && resultCode == BaseDialog.ACTION_NEGATIVE)
      {
        syncNow();
        return;
      }

      // Any other dialog returning ACTION_NEGATIVE ends the activity.
      if (resultCode == BaseDialog.ACTION_NEGATIVE)
        requireActivity().finish();
    }
    catch (Exception e)
    {
      Logger.get().e(TAG, "onDialogResult()", e);
    }
  }

  /**
   * The remaining callback hooks need no work; onDialogResultObject supplies no result object.
   */
  @Override
  public void onDialogCreated(int requestCode, Dialog dialog, Bundle savedInstanceState)
  {
  }

  @Override
  public void onDialogSaveInstanceState(int requestCode, Dialog dialog, Bundle outState)
  {
  }

  @Override
  public Object onDialogResultObject(int requestCode, Dialog dialog, int selectedValue)
  {
    return null;
  }

  /**
   * Only a BaseActivity has an NFC listener to clear; any other host is left unchanged.
   */
  private void nfcListenerDisable()
  {
    if (getActivity() instanceof BaseActivity)
      ((BaseActivity) getActivity()).setNfcListener(null);
  }

  private void personInput()
  {
    Logger.get().d(TAG, "personInput()");

    // The activity's listener is cleared before the dialog opens, and the dialog registers the
    // "persid/plain" and "driverlicense/plain" NFC types itself.
    nfcListenerDisable();

    BaseInputDialog.Builder builder = new BaseInputDialog.Builder(this);

    //noinspection unchecked
    builder.setInputCanBeEmpty(false)
      .addInputFilterPersId()
      .setInputShowSoftKeyboard(false)
      .setInputMaxLength(50)
      .setInputHint(R.string.person_key)
      .setInputValue(Driver.get().hasDriver() ? Driver.get().getDriver().Key : "")
      .useDriverSpecialHint(Driver.get().hasDriver())
      .setAutomatism(Driver.get().hasDriver(), Automatism.UseCase.DO_NOT_SHOW_ON_AUTH)
      .addNfcMime("persid/plain")
      .addNfcMime("driverlicense/plain")
      .setNfcReturn(true)
      .setNfcTitle(R.string.person_key, R.string.put_on_nfc_reader)
      .setBarcodeTitle(R.string.person_key, R.string.put_on_code_scanner)
      .setScanButtons(-1)
      .setAutoClose(!ConfigurationManager.Worktime.getTerminalMode() && !ModuleManager.get().isSingleModule())
      .setCancelable(false)
      .setTitle(R.string.person_select_title)
      .setMessage(R.string.person_select_message)
      .setPositiveButton(android.R.string.ok)
      .setNegativeButton(android.R.string.cancel);

    // The answer arrives in onDialogResult; an empty key or Cancel finishes the activity there.
    builder.showForResult(this, DIALOG_PERSON, DLG_TAG);
  }
  /**
   * Stores the key first so onSaveInstanceState keeps it, then builds a fresh BookingData holding
   * only that key for all three pages.
   */
  private void checkAndApplyDriverHexKey(String key)
  {
    mDriverHexkey = key;

    BookingData data = new BookingData();
    data.setDriverHexkey(key);

    setLayout(data);
  }

  private void setLayout(BookingData data)
  {
    Logger.get().d(TAG, "setLayout()");

    // Calendar.MONTH is zero-based (January = 0) and goes to Utils unchanged. The range spans
    // today from 00:00:00 to 23:59:59, and both ends are multiplied by 1000 before reaching the
    // today list.
    Calendar current = Calendar.getInstance();

    int year = current.get(Calendar.YEAR);
    int month = current.get(Calendar.MONTH);
    int day = current.get(Calendar.DAY_OF_MONTH);

    long tsFrom = Utils.getTimestampFromDate(year, month, day, 0, 0, 0) * 1000;
    long tsTo = Utils.getTimestampFromDate(year, month, day, 23, 59, 59) * 1000;

    // Page order matters: index 2 must stay the CalendarFragment for the cast in onPageSelected.
    final ViewPagerAdapter adapter = new ViewPagerAdapter.Builder(getParentFragmentManager())
      .addPage(R.string.driving_protocol_activity, BookingFragment.class, BookingFragment.arguments(data))
      .addPage(R.string.driving_protocol_today, BookingListFragment.class, BookingListFragment.arguments(data, false, tsFrom, tsTo))
      .addPage(R.string.driving_protocol_protocol, CalendarFragment.class, CalendarFragment.arguments(data))
      .build();

    // Margins are increased rather than set, so every call on the same view adds another 8 dp on
    // top and 4 dp on each side.
    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) mPager.getLayoutParams();
    param.topMargin += GraphicHelper.dpToPx(requireContext(), 8);
    param.leftMargin += GraphicHelper.dpToPx(requireContext(), 4);
    param.rightMargin += GraphicHelper.dpToPx(requireContext(), 4);

    mPager.setAdapter(adapter);
    // A limit equal to the page count (3) keeps every page alive while swiping.
    mPager.setOffscreenPageLimit(adapter.getCount());
    mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int state)
      {
      }

      @Override
      public void onPageScrolled(int i, float v, int i1)
      {
      }

      @Override
      public void onPageSelected(int position)
      {
        // Only entering the calendar tab is reported; other positions are ignored.
        if (position == 2)
          ((CalendarFragment) adapter.getItem(position)).setPageActive(true);
      }
    });

    mTabs.setDistributeEvenly(true);
    mTabs.setViewPager(mPager);
  }
}
