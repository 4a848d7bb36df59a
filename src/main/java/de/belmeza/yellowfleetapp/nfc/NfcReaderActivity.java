/*
 * Screen that asks the user to hold a card to the device and returns the outcome to its caller.
 * Extras set the title, the action text and the card icon. The action bar title comes from the
 * single module or, on terminals, from the worktime module. NFC is attached in onResume and closed
 * in onPause, so tags are read only while the screen is visible. Every outcome, success or error,
 * finishes with RESULT_OK and an NfcResult under PARAMETER_RESULT; only the up button returns
 * RESULT_CANCELED.
 */
package de.belmeza.yellowfleetapp.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;

public class NfcReaderActivity extends AppCompatActivity implements NfcListener{
    private static final String TAG = "NfcReader";

    public static final int REQUEST_CODE  = 8173;

    public static final String PARAMETER_TITLE     = "param_title";
    public static final String PARAMETER_CARD_TYPE = "param_card_type";
    public static final String PARAMETER_ACTION    = "param_action";
    public static final String PARAMETER_RESULT    = "param_result";

    private NfcManager mNfcManager = null;

    /**
     * Turns any failure into an NfcResult. An NfcFailException keeps its code and message; other
     * exceptions get NFC_ERROR's code and their toString text.
     */
    private void completeWithError(Throwable e) {
        Intent errorResult = new Intent();

        if (e instanceof NfcFailException) {
            NfcFailException nfcError = (NfcFailException)e;
            errorResult.putExtra(PARAMETER_RESULT, new NfcResult(nfcError.getErrorCode(), nfcError.getErrorMessage()));

        } else {
            errorResult.putExtra(PARAMETER_RESULT, new NfcResult(NfcError.NFC_ERROR.getErrorCode(), e.toString()));
        }

        // Returns RESULT_OK even for errors, so callers must check the NfcResult's error code.
        setResult(Activity.RESULT_OK, errorResult);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.get().d(TAG, "onCreate()");
        setContentView(R.layout.activity_nfc_reader);

        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {

            if (ModuleManager.get().isSingleModule() || MainUIConfigurator.instance().isTerminal()) {
                ModuleItem item;

                if (ModuleManager.get().isSingleModule()) {
                    item = ModuleManager.get().getModules(-1).get(0);

                } else {
                    item = ModuleManager.get().getModule(ModuleManager.EModule.WORKTIME_V3.mask());
                }

                // Without a module, the action bar keeps its default title.
                if (item != null)
                    actionBar.setTitle(item.getTitleRes());
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if (null != extras) {

            // Empty or missing extras leave the layout's texts unchanged; the card icon defaults
            // to ic_badge.
            String strTitle = extras.getString(PARAMETER_TITLE, "");
            if (! strTitle.isEmpty())
                ((TextView)findViewById(R.id.tv_title_readtag)).setText(strTitle);

            String strAction = extras.getString(PARAMETER_ACTION, "");
            if (! strAction.isEmpty())
                ((TextView)findViewById(R.id.tv_action_readtag)).setText(strAction);

            int resCardType = extras.getInt(PARAMETER_CARD_TYPE, R.drawable.ic_badge);
            ((ImageView)findViewById(R.id.card_to_scan)).setImageResource(resCardType);
        }
    }

    @Override
    protected void onResume() {

        Logger.get().d(TAG, "onResume()");
        super.onResume();

        try {
            // Returns null when NFC is disabled; the hint's completion then finishes the activity
            // once the snackbar is dismissed.
            mNfcManager = NfcManagerWithHint.attach(this);

        } catch (Exception e) {
            // Missing NFC, or any other attach failure, ends the screen at once with an error
            // result.
            Logger.get().e(TAG, "onResume()", e);
            completeWithError(e);
        }
    }

    @Override
    protected void onPause() {

        Logger.get().d(TAG, "onPause()");
        // Closing stops dispatch and drops results still queued for the UI thread, so none arrive
        // while the activity is paused.
        if (null != mNfcManager) {
            mNfcManager.close();
        }
        mNfcManager = null;

        super.onPause();
    }

    // NfcListener
    @Override
    public void onNfcDataReceive(NfcResult nfcResult) {

        // Called on the UI thread through NfcManager. The result may itself carry an error code
        // and is passed on unchanged.
        Logger.get().d(TAG, "onNfcDataReceive() ErrorCode: " + nfcResult.getErrorCode());

        Intent resultData = new Intent().putExtra(PARAMETER_RESULT, nfcResult);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    @Override
    public boolean forceShowNfcHint() {
        // Always forces the NFC-disabled hint, so this screen waits for the snackbar to close
        // before reporting the error.
        return true;
    }

    @Override
    public Runnable onCompletionNfcHint() {
        return () -> completeWithError(new NfcFailException(NfcError.NFC_DISABLED.getErrorMessage(),
                NfcError.NFC_DISABLED.getErrorCode()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation cancels without any NfcResult extra.
            case android.R.id.home: {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }
        }

        return false;
    }
}
