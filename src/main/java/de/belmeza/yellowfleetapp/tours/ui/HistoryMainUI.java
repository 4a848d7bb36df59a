/*
 * Hosts a history fragment for one portal and view type. Those two values come from saved instance
 * state, then intent extras, then default shared preferences. They are written back to preferences
 * on every pause, so a later launch without extras reuses the last values.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.ui.HistoryFragmentBase;
import de.belmeza.yellowfleetapp.tours.model.Level;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

public class HistoryMainUI extends BaseActivity {
	public static final String PORTAL_ID = "portal_id";
	public static final String TOURS_VIEW_TYPE = "tours_view_type";

	private long mPortalId = 0;
	private int mViewType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_container);

		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the values are restored and the method returns before adding a fragment,
		// because the fragment manager brings back the existing one; replacing again would rebuild
		// it.
		if (savedInstanceState != null) {
			mPortalId = savedInstanceState.getLong(PORTAL_ID, 0);
			mViewType = savedInstanceState.getInt(TOURS_VIEW_TYPE, 0);
			return;
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPortalId = extras.getLong(PORTAL_ID, 0);
			mViewType = extras.getInt(TOURS_VIEW_TYPE, 0);

		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
			mPortalId = sp.getLong(PORTAL_ID, 0);
			mViewType = sp.getInt(TOURS_VIEW_TYPE, 0);
		}

		// The stored int view type is turned into a level through Level.Where.fromDB. Defaults of
		// 0 are passed through unchanged when nothing was stored.
		Fragment f = HistoryFragmentBase.createOf(HISTORY_MODULE.WORKFLOW, null, mPortalId, Level.Where.fromDB(mViewType));
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, f).commit();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// apply writes asynchronously, so pausing does not block on disk.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit();
		editor.putLong(PORTAL_ID, mPortalId);
		editor.putInt(TOURS_VIEW_TYPE, mViewType);

		editor.apply();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the current values across recreation.
		outState.putLong(PORTAL_ID, mPortalId);
		outState.putInt(TOURS_VIEW_TYPE, mViewType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up finishes this activity instead of navigating to a parent. Other items return
			// false so they are handled elsewhere.
			case android.R.id.home:
				finish();
				return true;

			default:
				return false;

		}
	}
}
