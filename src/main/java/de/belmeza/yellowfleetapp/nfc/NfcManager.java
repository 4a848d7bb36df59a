/*
 * Connects an activity to NFC tag reading. Construction checks the listener and whether NFC is
 * present and enabled. It then subscribes to the Flow occurrence NfcRead.COMPLETE and turns on
 * foreground dispatch, so tags seen while the activity is in front go to NfcReaderService. Results
 * published on that occurrence reach supplyResult, which posts them to the UI thread and passes
 * them to the activity's onNfcDataReceive. The reader token doubles as the active flag: it is
 * nonzero from a successful register until close. Create the manager while the activity is resumed
 * and close it before the activity pauses.
 */
package de.belmeza.yellowfleetapp.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.Closeable;

// Class to handle reading data from NFC tags.
public class NfcManager implements Closeable {

    private static final String TAG = "NfcManager";

    // Prevent double registration
    private long mReaderToken = 0;

    private final Activity mActivity;
    private NfcAdapter mNfcAdapter = null;

    // Constructor
    public NfcManager(Activity activity) throws ClassCastException, NfcFailException, IntentFilter.MalformedMimeTypeException {

        // If a handler isn't implemented we are unable to return the received NFC-message.
        if (!(activity instanceof NfcListener)) {
            // Checked first, so the later casts of mActivity to NfcListener cannot fail.
            throw new ClassCastException(activity + " NfcListener not implemented");
        }

        mActivity = activity;
        register();
    }

    private void supplyResult(final NfcResult result) {
        ChainableFuture.runAsyncUI(() -> {
            // The post runs asynchronously, so a result can arrive after close. The token, reset
            // to zero by then, drops it instead of calling into a paused or finished activity.
            if (mReaderToken != 0)
                ((NfcListener) mActivity).onNfcDataReceive(result);
        });
    }

    private void register() throws IllegalStateException, IntentFilter.MalformedMimeTypeException, NfcFailException {
        Logger.get().d(TAG, "register() for " + mActivity.getClass().getSimpleName());

        // Check whether NFC is available at all
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (mNfcAdapter == null) {
            // NFC is NOT available
            Logger.get().d(TAG, "NfcManager() This device doesn't support NFC.");
            throw new NfcFailException(NfcError.NO_NFC_SUPPORT.getErrorMessage(), NfcError.NO_NFC_SUPPORT.getErrorCode());
        }

        // Return an error if NFC is not activated
        if (!mNfcAdapter.isEnabled()) {
            mNfcAdapter = null;
            Logger.get().d(TAG, "NfcManager() NFC is disabled. Enable it and go back.");
            throw new NfcFailException(NfcError.NFC_DISABLED.getErrorMessage(), NfcError.NFC_DISABLED.getErrorCode());
        }

        // Refuses a second subscription while a token is held; close resets the token to 0.
        if (mReaderToken != 0) {
            throw new IllegalStateException("More than one subscription for " + NfcRead.COMPLETE);
        }

        // Subscribing before dispatch is enabled means a tag read right after enabling already has
        // a receiver. close needs the returned token to unsubscribe.
        mReaderToken = Flow.instance().subscribe(NfcRead.COMPLETE, this::supplyResult);

        // Matches NDEF tags whose first record has the MIME type text/plain; the second filter
        // accepts any tag whose technology appears in techList.
        final IntentFilter ndefEmmited = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndefEmmited.addCategory(Intent.CATEGORY_DEFAULT);
        ndefEmmited.addDataType(NfcMimeType.TEXT_PLAIN);
        final IntentFilter nfcEmmited = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

        final IntentFilter[] filters = new IntentFilter[] {
                ndefEmmited,
                nfcEmmited
        };

        // Android matches a tag when it has every technology of any one inner array. Each inner
        // array here names a single technology, so a tag with any one of these triggers dispatch.
        final String[][] techList = new String[][] {
                new String[] { IsoDep.class.getName() },
                new String[] { NfcA.class.getName() },
                new String[] { NfcB.class.getName() },
                new String[] { NfcF.class.getName() },
                new String[] { NfcV.class.getName() },
                new String[] { MifareClassic.class.getName() },
                new String[] { MifareUltralight.class.getName() },
                new String[] { NdefFormatable.class.getName() },
                new String[] { Ndef.class.getName() } };

        PendingIntent pendingIntent;

        // From Android 12 on, a PendingIntent must declare its mutability. It is made mutable so
        // the system can add the tag data to the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            pendingIntent = PendingIntent.getForegroundService(mActivity,
                    0,
                    new Intent(mActivity, NfcReaderService.class),
                    PendingIntent.FLAG_MUTABLE);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // From Android 8 on, the service is started as a foreground service because background
            // service starts are restricted; older versions use a plain service start.
            pendingIntent = PendingIntent.getForegroundService(mActivity,
                    0,
                    new Intent(mActivity, NfcReaderService.class),
                    0);

        } else {
            pendingIntent = PendingIntent.getService(mActivity,
                    0,
                    new Intent(mActivity, NfcReaderService.class),
                    0);
        }

        // While this activity is in front, matching tag intents go to NfcReaderService instead of
        // other apps. This call must run on the main thread while the activity is resumed.
        mNfcAdapter.enableForegroundDispatch(
                mActivity,
                pendingIntent,
                filters,
                techList);
    }

    @Override
    public void close() {

        Logger.get().d(TAG, "close() with" + (null == mNfcAdapter ? "out" : "") + " NFC adapter and Flow-token: " +
                mReaderToken + " for " + mActivity.getClass().getSimpleName());

        // Unsubscribes first so no new results are delivered, then stops dispatch. Resetting the
        // token afterwards also makes pending supplyResult posts drop their result.
        Flow.instance().unsubscribe(mReaderToken);

        // If there is an instance, disable it
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(mActivity);

        mReaderToken = 0;
        mNfcAdapter = null;
    }

    /**
     * Flow occurrence on which NFC results are published; its event string is NFC_RECEIVER_ACTION.
     */
    enum NfcRead implements Flow.Occurrence {
        COMPLETE;


        @Override
        public String event() {
            return NFC_RECEIVER_ACTION;
        }
    }

    private static final String NFC_RECEIVER_ACTION = "de.belmeza.yellowfoxnfc.ACTION_NFC_RECEIVE";
}
