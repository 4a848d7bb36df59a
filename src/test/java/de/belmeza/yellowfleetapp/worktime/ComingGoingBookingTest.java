package de.belmeza.yellowfleetapp.worktime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.worktime.ui.MainSurface;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Work time V3: a driver logs in with the key, picks a cost center with one activity and books "coming" on the coming/going screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ComingGoingBookingTest {

    @Test
    public void comingIsBookedOnTheComingGoingScreen() throws Exception {
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-coming"), "{\"pins\":{\"4711\":{}},"
                + "\"persons\":{\"A1\":{\"name\":\"Anna\"}},\"costcenters\":[{\"id\":\"cc1\",\"name\":\"Site\",\"activities\":[{\"id\":\"a1\"}]}],"
                + "\"activities\":[{\"id\":\"a1\",\"name\":\"Work\"}]}").routeHttps()) {
            PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");

            // the work-time module opens its login; Anna logs in with her key and picks her cost center
            Activity home = Robolectric.buildActivity(Activity.class).setup().get();
            WTCommonModule.register().doAction(home);
            MainSurface surface = Robolectric.buildActivity(MainSurface.class, shadowOf(home).getNextStartedActivity()).setup().get();
            EditText key = PnaQueue.awaitValue("login", () -> surface.findViewById(R.id.user_input));
            key.setText("A1");
            surface.findViewById(R.id.login_btn).performClick();
            ConvoyBookingTest.tapRow(surface, "Site");

            // one activity: the coming/going screen, laid out as on a screen, and "coming"
            PnaQueue.await("coming/going", () -> surface.findViewById(R.id.btn_coming) != null && surface.findViewById(R.id.btn_coming).isShown());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            surface.findViewById(R.id.btn_coming).performClick();

            // the booking of "coming" (the cost center's activity) is queued for the portal
            PnaQueue.await("booking queued", () -> Utils.fetchRunning().first.size() + Utils.fetchRunning().second.size() == 1);
            ApiRequestQueueTable row = Utils.fetchRunning().first.isEmpty() ? Utils.fetchRunning().second.get(0) : Utils.fetchRunning().first.get(0);
            assertEquals("A1 a1 cc1", new Utils.HistoryEntry(row).person() + " " + new Utils.HistoryEntry(row).activity() + " " + new Utils.HistoryEntry(row).costCenter());
        }
    }
}
