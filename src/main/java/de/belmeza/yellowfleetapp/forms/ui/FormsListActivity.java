/*
 * Hosts the forms list by showing a FormsMainContainer in the container, keeping that fragment
 * instance across recreation through the fragment manager's saved state, and launching forms clean
 * up only when the activity is finally destroyed. The nested Observer is a ModuleObserver for the
 * forms module that shows a "count/count" value. It listens to a settings content URI and to
 * ActionOnEventSetting change events. Each update counts the forms from
 * ActionOnEventSetting.getAllForms and the available custom dialogs on background futures, then
 * sets the value on the UI thread.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;

public class FormsListActivity extends BaseActivity
{
	private FormsMainContainer mCustomDialogListFragment;
	private static final String SAVE_FRAGMENT = "save_fragment";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        // A first creation builds a new fragment; a recreation takes back the instance stored in
        // onSaveInstanceState, which is then placed again by the replace below.
        if(savedInstanceState == null)
            mCustomDialogListFragment = new FormsMainContainer();
        else
            mCustomDialogListFragment = (FormsMainContainer) getSupportFragmentManager().getFragment(savedInstanceState,SAVE_FRAGMENT);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, mCustomDialogListFragment).commit();
		
		if (getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		getSupportFragmentManager().putFragment(outState, SAVE_FRAGMENT, mCustomDialogListFragment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		// isChangingConfigurations is true during recreation, for example on rotation, so clean up
		// runs only when the activity is leaving for good.
		if(!isChangingConfigurations())
			FormUtils.launchFormsCleanUp(this);
		
		super.onDestroy();
	}

    public static class Observer extends ModuleObserver
    {
        private final String mCaption;
        /**
         * Holds the handle returned by Flow.subscribe, where 0 means not subscribed, so start
         * subscribes at most once and stop unsubscribes only once.
         */
        private long mActionOnEvent = 0;

        public Observer()
        {
            super(ModuleManager.EModule.FORMS.mask());

            mCaption = getString(R.string.form_subtitle);
        }

        @Override
        protected void init()
        {
            mContentObserver = new DatabaseContentObserver(new Handler());
        }

        @Override
        public void start()
        {
            if(mContentObserver != null)
                getContext().getContentResolver().registerContentObserver(Uri.parse(SettingsProvider.CONTENT_URI + "/70"), false, mContentObserver);

            if(mActionOnEvent == 0)
                mActionOnEvent = Flow.instance().subscribe(ActionOnEventSetting.FlowEvent.CHANGED, data -> update(false));

            // Shows "0/0" as a placeholder while no value exists, until the asynchronous update
            // below completes.
            if(mValue == null || mValue.isEmpty())
                set( "0/0", mCaption, true);

            update(true);
        }

        @Override
        public void stop()
        {
            if(mContentObserver != null)
                getContext().getContentResolver().unregisterContentObserver(mContentObserver);

            if(mActionOnEvent != 0)
            {
                Flow.instance().unsubscribe(mActionOnEvent);
                mActionOnEvent = 0;
            }
        }

        @Override
        public void update(boolean force)
        {
            // Both counts run off the UI thread, and thenAcceptBothUI combines them once both
            // finish. A second count below 10 is shown as is; larger ones are rounded down to tens
            // with "+". For example, 3 and 7 give "3/7", while 3 and 27 give 27/10*10 = 20 and so
            // "3/20+".
            final ChainableFuture<Integer> formsToSend = ChainableFuture.produceAsync(() -> new ActionOnEventSetting(PropertyManager.createReader()).getAllForms().size());
            final ChainableFuture<Integer> formForCreation = ChainableFuture.produceAsync(this::getAvailForms);
            formsToSend.thenAcceptBothUI(formForCreation, (f1, f2) -> set( String.valueOf(f1) + "/" + (f2 < 10 ? f2 : f2/10*10 + "+"), mCaption, force));
        }

        private int getAvailForms()
        {
            // Counts custom dialog rows whose position is not -1; a null cursor or any exception
            // gives 0, and the try-with-resources closes the cursor.
            try(Cursor cursor = getContext().getContentResolver().query(SettingsProvider.getUri(SettingsProvider.CONTENT_CUSTOM_DIALOGS), null,"position != ? ", new String[]{String.valueOf(-1)}, null))
            {
                if(cursor != null)
                    return cursor.getCount();
            }
            catch(Exception ex)
            {
                Logger.get().e("YFForm-ModuleManager-Observer", "onChange() Message", ex);
            }
            return 0;
        }

        @Override
        protected ArrayList<String> getMeasurementTitles()
        {
            ArrayList<String> list = new ArrayList<>();
            list.add(getString(R.string.forms));

            return list;
        }

        @Override
        protected ArrayList<String> getMeasurementValues()
        {
            ArrayList<String> list = new ArrayList<>();
            // Each measurement list holds exactly one entry; this one is a fixed placeholder in
            // the same shape as the live value.
            list.add("00/00");

            return list;
        }

        @Override
        protected ArrayList<String> getMeasurementInfos()
        {
            ArrayList<String> list = new ArrayList<>();
            list.add(getString(R.string.open));

            return list;
        }
    }
}
