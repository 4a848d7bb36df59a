/*
 * Inflates a row for every TourItemType through the adapter that owns it, under a plain
 * Application. The one-tour and overview adapters are built with empty data and no-op callbacks,
 * since only onCreateViewHolder is exercised and nothing is bound. belongsTo decides which adapter
 * a type goes to by asking TourItemType.from whether the one-tour adapter resolves the type's
 * number back to that same type.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.view.sticky_head.StickyAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tour screens build a row for every kind of element: each view type of the tour overview and
 * of the one-tour list gets its layout and a holder that finds the views it binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TourElementViewsTest {

    @Test
    public void everyElementOfTheTourScreensHasItsRow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The wrapper gives the inflated rows LightAppTheme's attributes.
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.LightAppTheme);
        FrameLayout parent = new FrameLayout(context);

        OneTourAdapter oneTour = new OneTourAdapter(new ArrayList<>(), context, null, (d, h) -> { }, null,
            v -> { }, v -> { }, c -> { }, r -> { }, p -> { }, activity.getSupportFragmentManager());
        AllToursAdapter overview = new AllToursAdapter(new ArrayList<>(), context, null, (d, h) -> { }, null, null);

        for (TourItemType type : TourItemType.values()) {
            // ANY_TOUR_MAP is skipped, so it gets no row check here.
            if (type == TourItemType.ANY_TOUR_MAP)
                continue;
            // Any type that does not belong to the one-tour adapter is built by the overview
            // adapter.
            StickyAdapter<?, ?> adapter = belongsTo(OneTourAdapter.class, type) ? oneTour : overview;
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, type.valueOfType());
            // The type's name is the failure message, so a failing run names the kind of element
            // that lacks a row.
            assertNotNull(type.name(), holder.itemView);
        }
    }

    private static boolean belongsTo(Class<?> adapter, TourItemType type) {
        try {
            // The two adapters share type numbers, so a number that resolves to another type marks
            // the type as the overview's.
            return TourItemType.from(adapter, type.valueOfType()) == type;
        } catch (IllegalStateException e) {
            // If from throws IllegalStateException for this number, the type is also treated as
            // not the one-tour adapter's.
            return false;
        }
    }
}
