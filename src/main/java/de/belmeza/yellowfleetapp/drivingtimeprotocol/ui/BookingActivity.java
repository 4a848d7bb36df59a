/*
 * Hosts a BookingFragment in a padded container, building the fragment's BookingData from the
 * launching intent. The driver hex key is copied in only when item_type maps to FINISH. The
 * fragment is added only on first creation; after recreation the fragment manager restores it. The
 * Up button closes the activity.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingData;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.DrivingTimeBase;

public class BookingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager has already restored the fragment, and running the
        // replace below would swap it for a fresh one.
        if (savedInstanceState != null) return;

        final Bundle bundle = getIntent().getExtras();

        final BookingData data = new BookingData();

        // The intent must carry extras, or bundle is null here. A missing item_type reads as 0 and
        // is mapped through TYPE.get; every type other than FINISH leaves the BookingData empty.
        switch (DrivingTimeBase.TYPE.get(bundle.getInt("item_type", 0))) {
            case FINISH:
                data.setDriverHexkey(bundle.getString("driver_hexkey"));
                break;
        }

        final BookingFragment fragment = BookingFragment.newInstance(data);

        // Add padding to the fragment container.
        final View frgElement = findViewById(R.id.fragmentXml);
        final int padHorizontal = GraphicHelper.dpToPx(this, 4);
        final int padTop = GraphicHelper.dpToPx(this, 16);
        // Gives 4 dp on the sides and bottom and 16 dp on top.
        frgElement.setPadding(padHorizontal, padTop, padHorizontal, padHorizontal);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentXml, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up closes this activity instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

}
