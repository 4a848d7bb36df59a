package de.belmeza.yellowfleetapp.workflows.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.ui.HistoryFragmentBase;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.workflows.model.Level;

import java.util.Objects;

/**
 * <p>Tour history activity</p>
 *
 */
public class TourHistoryActivity extends BaseActivity
{
  /** The portal ID which is or was selected. */
  private long mPortalId = 0L;
  /** The tour view type. */
  private int  mViewType = 0;

  public static final String PORTAL_ID        = "portal_id";
  public static final String TOURS_VIEW_TYPE  = "tours_view_type";
  
  /**
   * Called when the activity is first created.
   * @param savedInstanceState state of the instance
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

    // After recreation the fragment manager restores the history fragment, so no new one is added.
    if (savedInstanceState != null)
    {
      mPortalId = savedInstanceState.getLong(PORTAL_ID, 0L);
      mViewType = savedInstanceState.getInt(TOURS_VIEW_TYPE, 0);
      return;
    }
  
    // Check the intents for parameters
    Bundle extras = getIntent().getExtras();
    // Intent extras take precedence. Without extras, the last stored selection is reused, and
    // missing values default to 0.
    if (extras != null)
    {
      mPortalId = extras.getLong(PORTAL_ID, 0L);
      mViewType = extras.getInt(TOURS_VIEW_TYPE, 0);
    }
    else
    {
      // Load the latest value from the preferences
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
      mPortalId = pref.getLong(PORTAL_ID, 0L);
      mViewType = pref.getInt(TOURS_VIEW_TYPE, 0);
    }
  
    // Retrieve the level according to the view type
    Level.WHERE level = Level.WHERE.fromDB(mViewType);
  
    // Get the history fragment
    Fragment fragment = HistoryFragmentBase.createOf(HISTORY_MODULE.WORKFLOW, null, mPortalId, level);

    // Add the fragment
    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentXml, fragment)
            .commit();
  }
  
  /**
   * While on pause store current selection.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    
    // Store data to the preferences
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
    SharedPreferences.Editor editor = pref.edit();
    editor.putLong(PORTAL_ID, mPortalId);
    editor.putInt(TOURS_VIEW_TYPE, mViewType);
    editor.apply();
  }

  /**
   * Keep the current selection across recreation.
   * @param outState state of the instance
   */
  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putLong(PORTAL_ID, mPortalId);
    outState.putInt(TOURS_VIEW_TYPE, mViewType);
  }
  
  /**
   * Handle selection of menu entries.
   * @param item selected menu item
   * @return menu selected
   */
  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // Home closes the activity directly, without any confirmation.
      finish();
      return true;
    }

    return false;
  }
}
