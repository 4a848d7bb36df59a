/*
 * Wraps NfcManager creation with a snackbar hint shown when NFC is disabled. A shared ShowState
 * mirrors a stored preference that records whether the user acknowledged the hint. Pressing the
 * snackbar action sets it, and a later successful attach clears it, so the hint returns the next
 * time NFC is off. A listener that forces the hint and supplies a completion runnable gets null
 * back and is called when the snackbar is dismissed, instead of receiving the exception.
 */
package de.belmeza.yellowfleetapp.nfc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

public class NfcManagerWithHint {

    private static final String PROP_ENTRY = "nfc.do_not_show_disable_hint";

    private static ShowState gDoNotShowAgain = null;

    /**
     * Returns the manager, returns null when the hint's completion runnable will take over, or
     * rethrows. Only NFC_DISABLED triggers the hint; missing NFC, a missing NfcListener and every
     * other failure propagate unchanged.
     */
    public static NfcManager attach(Activity activity)
            throws Exception {

        try {
            // Created lazily, so the preference is read once on the first attach and then shared
            // by all activities.
            if (gDoNotShowAgain == null)
                gDoNotShowAgain = new ShowState();

            NfcManager manager = new NfcManager(activity);
            gDoNotShowAgain.enableIf();

            return manager;

        } catch (NfcFailException e) {
            if (e.getErrorCode() == NfcError.NFC_DISABLED.getErrorCode()) {
                // This cast cannot fail: the NfcManager constructor throws ClassCastException
                // before any NfcFailException when the activity is not a listener.
                NfcListener listener = (NfcListener) activity;
                boolean forceShowHint = listener.forceShowNfcHint();

                Runnable onSnackbarDismissed = forceShowHint ?
                        listener.onCompletionNfcHint() :
                        null;

                showHintOnly(activity.getWindow().getDecorView(),
                        forceShowHint,
                        onSnackbarDismissed);

                // A forced hint with a runnable defers the error to the snackbar's dismissal.
                // Without a runnable, the exception still reaches the caller after the hint is
                // shown.
                if (onSnackbarDismissed != null)
                    return null;
            }

            throw e;
        }
    }

    private static void showHintOnly(@NonNull View rootView, boolean forceShowHint, final Runnable onDismiss) {

        // Once acknowledged, the hint stays hidden unless the listener forces it.
        if (gDoNotShowAgain.mState && (! forceShowHint)) {
            return;
        }

        // Uses the content view as the snackbar parent and falls back to the decor view.
        View containerForSnackbar = rootView.findViewById(android.R.id.content);
        if (containerForSnackbar == null) {
            containerForSnackbar = rootView;
        }

        Snackbar.make(containerForSnackbar, R.string.data_nfc_disabled, Snackbar.LENGTH_LONG)
                .setAction(R.string.text_undestood, view -> { gDoNotShowAgain.disableIf(); })
                .setTextColor(Color.RED)
                .setBackgroundTint(Color.YELLOW)
                .setActionTextColor(Color.BLUE)
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Runs for every kind of dismissal, whether timeout, swipe or action, so
                        // the completion always runs once the hint disappears.
                        if (onDismiss != null)
                            ChainableFuture.runAsyncUI(onDismiss::run);
                    }
                })
                .show();
    }

    private static class ShowState {

        /**
         * True means the hint should not be shown; it is kept in step with the PROP_ENTRY
         * preference and written only when it changes.
         */
        private boolean mState;

        private ShowState() {
            mState = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getBoolean(PROP_ENTRY, false);
        }

        private void disableIf() {
            if (! mState) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
                mState = true;
                p.edit().putBoolean(PROP_ENTRY, mState).apply();
            }
        }

        private void enableIf() {
            if (mState) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
                mState = false;
                p.edit().putBoolean(PROP_ENTRY, mState).apply();
            }
        }
    }
}
