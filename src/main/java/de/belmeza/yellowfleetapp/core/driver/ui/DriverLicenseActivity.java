/*
 * Hosts the driver-license module's fragment in a container activity. On a fresh start it clears
 * the module's notification. In single-module mode, when the module is registered, it forwards the
 * last-check extras to the home activity and closes itself; otherwise it inserts the fragment the
 * module creates. A new intent replaces the current one and recreates the activity so its extras
 * are read again. The nested Observer registers under the driver-license mask and contributes one
 * measurement title.
 */
package de.belmeza.yellowfleetapp.core.driver.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.notification.MultiTargetNotify;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.HomeActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Objects;

public class DriverLicenseActivity extends BaseActivity
{
  static final String TAG = "DriverLicenseManager-UI";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Set before super.onCreate so the module is already assigned while the base class creates the
    // activity.
    setModule(ModuleManager.EModule.DRIVER_LICENSE.mask());
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_container);

    //------------------------------------------------------------------------------
    // remove notification if UI is in front
    //------------------------------------------------------------------------------
    if (savedInstanceState == null)
      MultiTargetNotify.instance().remove(this, ModuleManager.EModule.DRIVER_LICENSE);

    //------------------------------------------------------------------------------
    // is this module not part of the standard modules (single module in APK)
    //------------------------------------------------------------------------------
    if (ModuleManager.get().isSingleModule())
    {
      // The redirect happens only when the driver-license module is registered; otherwise the
      // activity falls through and hosts the fragment itself. Missing extras default to false and
      // 0.
      if (ModuleManager.get().getModule(ModuleManager.EModule.DRIVER_LICENSE.mask()) != null)
      {
        final boolean showLastCheck = getIntent().getBooleanExtra(  DriverLicenseFragment.PARAMETER_SHOW_LAST_CHECK, false);
        final long    lastCheckDate = getIntent().getLongExtra   (  DriverLicenseFragment.PARAMETER_LAST_CHECK, 0L);

        Logger.get().d(TAG, "Called in single mode, redirect to main UI with " + showLastCheck + " - " + DateTimeUtils.toDateString(lastCheckDate));

        // The two extras are passed on unchanged under the same keys, with flags that bring the
        // home activity to the front.
        startActivity(Intent.makeMainActivity(new ComponentName(YellowFleetApp.getAppContext(), HomeActivity.class))
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra(  DriverLicenseFragment.PARAMETER_SHOW_LAST_CHECK, showLastCheck)
                            .putExtra(  DriverLicenseFragment.PARAMETER_LAST_CHECK, lastCheckDate));

        finish();
        return;
      }
    }

    Logger.get().d(TAG, "onCreate(" + ((savedInstanceState == null) ? "FIRST" : "UPDATE") + ")");

    // The fragment is added only on a fresh start; after recreation the fragment manager restores
    // it.
    if (savedInstanceState == null)
    {
      final ModuleItem              module = ModuleManager.get().getModule(ModuleManager.EModule.DRIVER_LICENSE.mask());

      try
      {
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // A missing module or a null fragment throws here, and the catch then closes the activity.
        trans.replace(R.id.fragmentXml, Objects.requireNonNull(Objects.requireNonNull(module).instantiateFragment())).commit();
      }
      catch (Exception e)
      {
        finish();
        return;
      }
    }

    if (getSupportActionBar() != null)
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onNewIntent(@NonNull Intent pIntent)
  {
    super.onNewIntent(pIntent);
    setIntent(pIntent);

    // Recreating runs onCreate again with the new intent's extras. The saved state then keeps the
    // existing fragment and skips removing the notification.
    recreate();
  }

  /**
   * When the NFC hint completes, this activity is closed.
   */
  @Override
  public Runnable onCompletionNfcHint()
  {
    return this::finish;
  }

  @Override
  public boolean forceShowNfcHint()
  {
    return true;
  }

  // =============================================================================================
  //
  // Observer class
  //
  // =============================================================================================

  public static class Observer extends ModuleObserver
  {
    /**
     * Registers the observer for the driver-license module; its init, start, stop and update hooks
     * do nothing.
     */
    public Observer()
    {
      super(ModuleManager.EModule.DRIVER_LICENSE.mask());
    }

    @Override
    protected ArrayList<String> getMeasurementTitles()
    {
      // Returns a single title, the short name of the driver-license check.
      final ArrayList<String> titles = new ArrayList<>();

      titles.add(getString(R.string.driver_license_check_short));

      return titles;
    }

    @Override
    protected void init()
    { /*void*/ }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void update(boolean isStart)
    { /*void*/ }
  }


}
