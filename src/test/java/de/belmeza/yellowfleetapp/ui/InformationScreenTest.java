/*
 * Checks the information screen's preference entries under Robolectric: the IMEI and trailer
 * summaries are read through findPreference, and the what's-new entry shows its notes in a dialog.
 * The 750 message and the notes are handled off the test thread. For that reason the helpers and
 * loops run the main looper with short sleeps until the expected text or dialog shows, and the
 * bound makes a missing result fail an assertion instead of hanging. A third test checks that the
 * up arrow still finishes the screen after the activity is recreated.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.TestYellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The information screen shows the device's IMEI and the trailers the portal reports coupled (PNA 750), as they come in, and its what's new the note of this version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class InformationScreenTest {

    /**
     * Returns null when the key is absent; otherwise it returns the summary as text, and a null
     * summary becomes the string "null" through String.valueOf.
     */
    private static String summary(PreferenceFragmentCompat screen, String key) {
        Preference p = screen.findPreference(key);
        return p == null ? null : String.valueOf(p.getSummary());
    }

    /** Runs the main looper until the entry shows the text (the screen takes a 750 on the UI thread). */
    private static void awaitSummary(PreferenceFragmentCompat screen, String key, String text) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, before the final assertEquals reports
        // the last summary seen.
        for (int i = 0; i < 250 && !text.equals(summary(screen, key)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(text, summary(screen, key));
    }

    @Test
    public void showsTheImeiAndTheTrailersCoupledByPna750() throws Exception {
        MessagingTestApp.deviceWithImei();

        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentXml);
        // Read right after setup, before any 750 arrives, so the trailer entry still shows its
        // empty text on the next line.
        assertEquals("356938035643809", summary(screen, "pref_information_imei"));
        assertEquals("No trailer coupled", summary(screen, "pref_trailers_coupled"));

        // the portal reports one trailer coupled and one uncoupled (timestamp, not compressed, plain JSON)
        PortalMsgIn.processPna("PNA|0|1|1|750|1700000000|0|{\"trailers\":[{\"id\":\"7\",\"state\":true,\"label\":\"HH-TR 42\"},"
                + "{\"id\":\"8\",\"state\":false,\"label\":\"HH-TR 99\"}]}|*").get(10, TimeUnit.SECONDS);
        // Only the trailer with state true is listed, as its label followed by "; ", so the
        // uncoupled HH-TR 99 is left out.
        awaitSummary(screen, "pref_trailers_coupled", "Coupled: HH-TR 42; ");
    }

    /** The app's own start reads its version code, which picks the notes. */
    @Test
    @Config(application = TestYellowFleetApp.class)
    public void whatsNewShowsTheNoteOfThisVersion() throws Exception {
        MessagingTestApp.deviceWithImei();

        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentXml);
        ShadowLooper.idleMainLooper();
        // Kept so the loop below can tell when a new dialog has replaced it; comparing identity
        // rather than checking for null also covers a dialog that is already showing at start.
        Dialog shown = ShadowDialog.getLatestDialog();
        screen.onPreferenceTreeClick(screen.findPreference("pref_whatsnew"));
        // the notes load on a worker, the dialog shows on the UI thread
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == shown; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // android.R.id.message is the alert's message view; on failure the whole note text is
        // shown as the assertion message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(String.valueOf(message.getText()), message.getText().toString().contains("Version 1.0.0"));
    }

    @Test
    public void theUpArrowClosesTheScreenAfterItWasRecreated() throws Exception {
        MessagingTestApp.deviceWithImei();

        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class).setup();
        controller.recreate();   // e.g. the device is rotated
        // Clicking home on controller.get() after recreate targets the new instance, so the up
        // handling must be set up again there, not only in the first one.
        assertTrue(shadowOf(controller.get()).clickMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());
    }
}
