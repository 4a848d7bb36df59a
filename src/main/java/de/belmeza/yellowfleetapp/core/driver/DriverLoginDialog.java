/*
 * Shows the driver-logon input dialog from an activity or a fragment and passes its result to
 * DriverLogin. Both show methods build the same dialog through advance and register a result
 * callback under request key 1. A positive answer logs on the entered id, and the neutral button
 * logs off.
 */
package de.belmeza.yellowfleetapp.core.driver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;

@SuppressWarnings("WeakerAccess")
public class DriverLoginDialog
{
    @SuppressWarnings("unused")
    private static final String TAG = "DriverLoginDialog";

    @SuppressWarnings("UnusedReturnValue")
    public static <A extends AppCompatActivity> void show(A cx)
    {
        // The key links showForResult to the callbacks given to BaseDialogInline.advance; of the
        // two activity callbacks, only the second acts on the result.
        final int REQUEST_KEY = 0x01;

        BaseDialogInline

            .advance(
                cx, REQUEST_KEY,
                DriverLoginDialog.advance(new BaseInputDialog.Builder(cx)),
                (activity, ret) -> { /* UNUSED */ },
                (activity, ret) -> DriverLoginDialog.complete(activity, ret.action(), ret.content()))

            .showForResult(null, REQUEST_KEY);
    }

    public static <F extends Fragment> void show(F frag)
    {
        final int REQUEST_KEY = 0x01;

        BaseDialogInline

            .advance(
                frag, REQUEST_KEY,
                DriverLoginDialog.advance(new BaseInputDialog.Builder(frag)),
                (fragment, ret) -> DriverLoginDialog.complete((AppCompatActivity)fragment.requireActivity(), ret.action(), ret.content()))

            .showForResult(frag, REQUEST_KEY);
    }

    private static BaseInputDialog.Builder advance(BaseInputDialog.Builder b)
    {
        // The id is limited to 50 characters, the same limit DriversSyncWorker checks, and it can
        // also be read from an NFC tag of either MIME type or from a code scanner.
        b.setInputMaxLength(50)
         .addInputFilterPersId()
         .setInputValue("")
         .useDriverSpecialHint(Driver.get().hasDriver())
         .setNfcTitle(R.string.person_key, R.string.put_on_nfc_reader)
         .setBarcodeTitle(R.string.person_key, R.string.put_on_code_scanner)
         .addNfcMime("persid/plain")
         .addNfcMime("driverlicense/plain")
         .setTitle(R.string.driver_logon)
         .setPositiveButton(android.R.string.ok)
         .setNegativeButton(android.R.string.cancel);

        // The logoff button exists only while a driver is logged on, so ACTION_NEUTRAL can arrive
        // in complete only then.
        if (Driver.get().hasDriver()) b.setNeutralButton(R.string.person_driver_logoff);

        return b;
    }

    private static <A extends AppCompatActivity> void complete(A activity, int id, String content)
    {
        // Every positive result is passed as Source.EDIT, so an unknown id needs confirmation;
        // cancel does nothing.
        if      (id == BaseDialog.ACTION_POSITIVE) DriverLogin.logon(content, DriverLogin.Source.EDIT, "DriverLoginDialog", activity);
        else if (id == BaseDialog.ACTION_NEUTRAL) DriverLogin.logoff();
    }
}
