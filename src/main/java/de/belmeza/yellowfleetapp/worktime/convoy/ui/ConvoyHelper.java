/*
 * Gathers static convoy helpers: a check for whether the convoy feature is available, a builder
 * for the personal-key input dialog that reports its result through a callback, and an
 * authorization check for viewing a person's history. The methods share no state.
 */
package de.belmeza.yellowfleetapp.worktime.convoy.ui;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;

public class ConvoyHelper {

   public static boolean ability() {
      // Available only when the device is not a Garmin or is a Garmin of series 790 or higher, the
      // convoy preference is on (it defaults to off), and the app is not both single-module and
      // set to automatic login.
      return (!Device.get().isGarmin() || Device.get().Series() >= 790)
            && PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getBoolean("pref_worktime_convoy", false)
            && (!ModuleManager.get().isSingleModule() || !ConfigurationManager.Worktime.isAutoLogin());
   }

   public static <T extends Fragment> void openPersonalKeyDialog(T xFragment
                                                               , int iTitle
                                                               , int iMessage
                                                               , BiConsumer<T, BaseDialogInline.Result> dResultCallback) {
      // Math.random() * 100 rounds to a value from 0 to 100, so the request code ranges from 1 to
      // 101; for example, 0.374 gives 37 + 1 = 38.
      final int    iRequestCode = (int) (Math.round(Math.random() * 100) + 1);
      // The tag is built from the host fragment's class name, so dialogs opened from different
      // fragment classes get different tags.
      final String sAdvanceTag  = "Save.State::" + xFragment.getClass().getName() + "::Personal.Key.Dialog";

      BaseInputDialog.Builder xDlgBuilder = new BaseInputDialog.Builder(xFragment);
      xDlgBuilder.setInputCanBeEmpty(false)
                 .addInputFilterPersId()
                 .setInputShowSoftKeyboard(false)
                 .setInputMaxLength(50)
                 .setInputHint(R.string.person_key)
                 .setInputValue("")
                 .addNfcMime("persid/plain")
                 .addNfcMime("driverlicense/plain")
                 .setNfcReturn(true)
                 .setNfcTitle(R.string.person_key, R.string.put_on_nfc_reader)
                 .setBarcodeTitle(R.string.person_key, R.string.put_on_code_scanner)
                 .setScanButtons(-1)
                 .setCancelable(false)
                 .setTitle(iTitle)
                 .setMessage(iMessage)
                 .setPositiveButton(android.R.string.ok)
                 .setNegativeButton(android.R.string.cancel);

      BaseDialogInline.advance(xFragment, iRequestCode, xDlgBuilder, dResultCallback)
            .showForResult(xFragment, iRequestCode, sAdvanceTag);
   }

   //--------------------------------------------------------------------------
   //------------------------- Authorization --------------------------------
   //--------------------------------------------------------------------------
   public static boolean isAuthorizedForHistory(Driver.Storage xDriver, Driver.Storage xMaster, Driver.Storage xBooker) {
      // A master whose key equals the driver's or the booker's key is authorized; a null master
      // skips this check.
      if(xMaster != null && (xMaster.Key.equals(xDriver.Key) || xMaster.Key.equals(xBooker.Key)))
         return true;

      // Without an external connection, the active driver is authorized when they are the booker
      // or the driver. With an external connection no further check applies, and the result is
      // false.
      if(ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL) {
         final Driver.Storage xActive = Driver.get().getDriver();
         return xActive.Key.equals(xBooker.Key) || xActive.Key.equals(xDriver.Key);
      }

      return false;
   }
}
