/*
 * Hosts the convoy editing screen. It shows a ConvoyFragment inside a container layout under an
 * action bar with up navigation. closeConvoy turns the edited list and the forwarding flag into
 * the activity result and then finishes. ConvoyContract fills the input and master extras when it
 * launches this screen and reads the output and forwarding extras back.
 */
package de.belmeza.yellowfleetapp.worktime.convoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.convoy.ConvoyManager;

import java.util.ArrayList;

public class ConvoyActivity extends BaseActivity {
    @SuppressWarnings("unused")
    public static final String TAG = "Convoy";

    /**
     * The input and master keys are written by ConvoyContract.createIntent; the output and
     * forwarding keys are written by closeConvoy and read by ConvoyContract.parseResult.
     */
    public static final String PARAM_KEY_CONVOY_INPUT      = "convoy.input";
    public static final String PARAM_KEY_CONVOY_OUTPUT     = "convoy.output";
    public static final String PARAM_KEY_CONVOY_MASTER     = "convoy.master";
    public static final String PARAM_KEY_CONVOY_FORWARDING = "convoy.forwarding";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.convoy_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation to avoid a duplicate.
        if(savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentXml, new ConvoyFragment(), ConvoyFragment.F_TAG)
                    .commit();
    }

    /**
     * Convoy done and return the changes.
     * <p>
     * If the convoy setting was canceled, the result parameter will be set to null.
     *
     * @param lConvoy Changed convoy settings
     */
    void closeConvoy(ArrayList<ConvoyManager.Item> lConvoy, boolean forwarding) {
        // A null list sets RESULT_CANCELED with no data intent, which parseResult turns into a
        // null result.
        if(lConvoy == null) setResult(Activity.RESULT_CANCELED);
        else                setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(PARAM_KEY_CONVOY_OUTPUT, lConvoy)
                                                                       .putExtra(PARAM_KEY_CONVOY_FORWARDING, forwarding));

        finish();
    }
}
