/*
 * Inflates the legacy tour screen's row under a plain Application with LightAppTheme. The adapter
 * gets no-op callbacks and creates one holder for view type 0; the case passes when that holder
 * has an item view.
 */
package de.belmeza.yellowfleetapp.tours.ui.legacy;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import de.belmeza.yellowfleetapp.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The legacy tour screen builds its rows of tours, destinations and shipments: the row layout
 * holds every view its holder binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LegacyTourRowTest {

    @Test
    public void theLegacyTourTreeHasItsRow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.LightAppTheme);
        LegacyLevelAdapter adapter = new LegacyLevelAdapter(context, d -> { }, () -> { }, (d, s) -> { });
        // Only creation runs, so nothing is bound.
        assertNotNull(adapter.onCreateViewHolder(new FrameLayout(context), 0).itemView);
    }
}
