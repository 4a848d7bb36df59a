/*
 * Starts the show-app-message event on the app's Graph with a pair of two strings. It then pumps
 * the main looper until the start's future is done, because the handler shows a dialog that needs
 * the main thread. After completion, the latest dialog must be showing, and its
 * android.R.id.message view must hold the pair's second string.
 */
package de.belmeza.yellowfleetapp.async.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.app.TestYellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.utils.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Both graphs read one catalog. An event started on the app's graph whose handler is written for
 * the library's graph (here the app message of ShowAppMessageHandler) runs there, and the start's
 * future completes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestYellowFleetApp.class)
public class GraphCatalogTest {

    @Test
    public void eventOfALibraryHandlerStartedOnTheAppGraphRuns() throws Exception {
        final ChainableFuture<Void> shown = Graph.instance().start(Void.class, "yf.graph.event.ui.show.app.message", Pair.create("Depot", "Gate 4 is closed"));

        // At most 50 rounds of 20 ms, roughly one second: each round runs the main looper's
        // pending work, then sleeps so that work on other threads can finish.
        for (int i = 0; i < 50 && !shown.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shown.isDone());
        // isDone is also true for a failed start, so get is called to rethrow any failure and fail
        // the test.
        shown.get();

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gate 4 is closed", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
