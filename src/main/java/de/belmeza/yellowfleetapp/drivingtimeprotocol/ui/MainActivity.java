/*
 * Hosts the driving-time protocol screen with up navigation and a title holding today's date. On
 * first creation it clears protocol data through DrivingTimeProvider and attaches MainFragment.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.os.Bundle;
import android.view.MenuItem;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.Objects;

public class MainActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment, so the provider delete and
        // the fragment transaction are not repeated.
        if (savedInstanceState != null) return;

        // The selection is empty, so the URI alone decides which rows the provider removes.
        YellowFleetApp.getAppContext().getContentResolver().delete(DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_DELETE_PROTOCOL), "", new String[]{});

        String title = String.format(getResources().getString(R.string.drivingtime_at),
                                     DateTimeUtils.toDateString(System.currentTimeMillis()));
        getSupportActionBar().setTitle(title);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new MainFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes this activity.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
