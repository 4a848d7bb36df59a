/*
 * Adds a StatesFragment to a plain AppCompatActivity with the arguments for an offset of
 * MAX_STATE_VIEWS. It checks that its eight StateViews show the manager's states from that offset
 * on. The manager's list therefore needs at least offset + 8 entries, or get throws
 * IndexOutOfBoundsException.
 */
package de.belmeza.yellowfleetapp.core.states.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.items.StateItem;
import de.belmeza.yellowfleetapp.core.view.StateView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A dashboard page of states shows the eight states of the manager's list from its offset on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StatesPageTest.App.class)
public class StatesPageTest {

    /** The app's context for the static helpers, without the app's start. */
    public static class App extends YellowFleetApp {
        @Override
        public void onCreate() {
        }
    }

    /**
     * The view ids in display order: VIEWS[i] must show the state at offset + i.
     */
    private static final int[] VIEWS = {R.id.state_0, R.id.state_1, R.id.state_2, R.id.state_3,
                                        R.id.state_4, R.id.state_5, R.id.state_6, R.id.state_7};

    @Test
    public void thePageAtAnOffsetShowsTheNextEightStates() {
        List<StateItem> states = StateManager.get().getStates();
        // An offset of one full page selects the page after the first.
        final int offset = StatesFragment.MAX_STATE_VIEWS;

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StatesFragment page = new StatesFragment();
        page.setArguments(StatesFragment.arguments(offset));
        // commitNow adds the fragment synchronously, so its view exists once the looper has been
        // idled.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < VIEWS.length; i++) {
            StateView view = page.requireView().findViewById(VIEWS[i]);
            // Compares by id, because the view's state and the manager's list entry need not be
            // the same object.
            assertEquals(states.get(offset + i).getId(), view.getState().getId());
        }
    }
}
