/*
 * Hosts a single ToursFragment in the activity container and sends back and home presses to it,
 * finishing the activity when the fragment reports that it did not step back. On a fresh start it
 * creates the fragment and, if a positive retention duration is configured, starts the background
 * delete process for finished tours with that duration. After recreation it gets the fragment
 * instance that onSaveInstanceState stored with putFragment, and both paths then place it into the
 * container with replace. A warning dialog appears when the "Don't keep activities" developer
 * setting is on.
 */
package de.belmeza.yellowfleetapp.workflows.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

/**
 * Bietet alle geeigneten Dateien für die Arbeitsabläufe im Container an
 */

public class WorkFlowActivity extends BaseActivity
{
    private static final String TAG = "WorkFlowActivity";

    /**
     * Reference used by the back and home handling. It is restored from the saved state, so it
     * points to the fragment being shown.
     */
    private ToursFragment mToursFragment;   // Hosted im angezeigten Fragment
    private static final String FRAGMENT_WORKFLOW_TAG = "fragment_workflow";
    private static final String SAVE_FRAG = "save_frag";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        Logger.get().d(TAG, "onCreate()");
        setModule(ModuleManager.EModule.ORDER.mask());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Settings.System.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            Logger.get().d(TAG, "dev option 'Don't keep activities' is active");
            // Only informs the user. ToursFragment also drops form results while this setting is
            // active.
            new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setMessage(R.string.warning_dev_option_do_not_save_activity)
                    .setPositiveButton(R.string.text_undestood, null)
                    .setCancelable(false).show();
        }
        if (savedInstanceState == null)
        {
            mToursFragment = new ToursFragment();

            // Zero or a negative value turns the automatic cleanup off. It runs only on a fresh
            // start, not after recreation.
            final long duration = ConfigurationManager.App.getFinishedToursDeletedAfter();
            if (duration > 0) {
                Graph.instance()
                        .start(Void.class, "yf.workflows.process.tours.delete", duration)
                        .whenCompleteAsync((v, e) -> {
                            if (e != null) {
                                Logger.get().e("ProcessingDeleteTours", "execute()", e);
                            }
                        });
            }
        }
        else {
            // On recreation the stored fragment is read back by its key. The replace below then
            // places it into the container again.
            mToursFragment = (ToursFragment)getSupportFragmentManager().getFragment(savedInstanceState, SAVE_FRAG);
        }
        try {
            // A failing commit is only logged, which leaves the activity without the list.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentXml, mToursFragment, FRAGMENT_WORKFLOW_TAG)
                    .commit();
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "onCreate()", e);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (this.isFinishing())
            Logger.get().d("WORKFLOW", "isFinishing()");
        else
            Logger.get().d("WORKFLOW", "NOT isFinishing()");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the fragment under SAVE_FRAG so that onCreate can retrieve the same instance.
        getSupportFragmentManager().putFragment(outState, SAVE_FRAG, mToursFragment);
    }

    /**
     * Aktion beim druecken der Home Taste in der Actionbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // goBack returning false means the fragment is on its first level, so the activity
            // closes. The superclass is called whatever happened.
            if (mToursFragment != null) {
                if (!mToursFragment.goBack()) {
                    finish();                                                                       // Im ersten Level
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The superclass is not called, so back handling happens only here. With no fragment, the
        // back press does nothing.
        if (mToursFragment != null) {
            if (!mToursFragment.goBack()) {
                finish();                                                                       // Im ersten Level
            }
        }
    }

    /**
     * Fragment kann bei der Activity nachfragen ob der Backbutton in diesem Fragment weitergereicht werden soll
     */
    public interface IStepBack {
        /**
         * Returns true when the fragment handled the step back itself, and false when the caller
         * should close.
         */
        boolean goBack();
    }
}
