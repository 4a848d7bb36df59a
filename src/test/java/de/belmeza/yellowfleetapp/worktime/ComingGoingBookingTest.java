/*
 * Runs the work-time booking end to end against a local portal process started by
 * PortalStandInProcess. A device is registered there, and the work-time module is started from a
 * plain home activity. book walks the module from login to the coming/going screen and checks that
 * its buttons lie inside the window; for going it also opens the history. The test then polls the
 * portal's request record until both booking requests appear.
 */
package de.belmeza.yellowfleetapp.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.ui.AppStarter;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;
import de.belmeza.yellowfleetapp.worktime.ui.HistorySurface;
import de.belmeza.yellowfleetapp.worktime.ui.MainSurface;

import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Work time V3: a driver logs in with the key, picks a cost center with one activity and books "coming" on the
 * coming/going screen, later "going" the same way; both bookings reach the portal (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")   // the device of the README start (StartApp)
public class ComingGoingBookingTest {

    /** The view is laid out with a size inside the window of its screen. */
    static void assertOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        // The view must be shown and have a positive width and height. It must also start at or
        // after 0,0, with its right and bottom edges within the root view's width and height. The
        // failure message names the view's resource entry with its position and size.
        assertTrue(view.getResources().getResourceEntryName(view.getId()) + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight(),
                view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
    }

    /** The work-time module from the dashboard: Anna logs in with her key, picks her cost center and taps the button. */
    private static void book(Activity home, int button) throws Exception {
        WTCommonModule.register().doAction(home);
        // The module's action started an activity, and that started intent builds the MainSurface.
        ActivityController<MainSurface> screen = Robolectric.buildActivity(MainSurface.class, shadowOf(home).getNextStartedActivity()).setup();
        MainSurface surface = screen.get();
        // The key field may appear only after the screen loads, so its lookup is polled.
        EditText key = PnaQueue.awaitValue("login", () -> surface.findViewById(R.id.user_input));
        key.setText("A1");
        surface.findViewById(R.id.login_btn).performClick();
        // Picks the cost center row named Site, the one defined in the portal's config, from the
        // booking list.
        ConvoyBookingTest.tapRow(surface, "Site");
        // one activity: the coming/going screen, laid out as on a screen
        PnaQueue.await("coming/going", () -> surface.findViewById(button) != null && surface.findViewById(button).isShown());
        // 500 ms of main looper time lets the layout settle before the positions are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertOnScreen(surface.findViewById(R.id.btn_coming));
        assertOnScreen(surface.findViewById(R.id.btn_going));
        if (button == R.id.btn_going) {
            // her history from the screen's menu: the row of her coming booking shows her person mark
            assertTrue(shadowOf(surface).clickMenuItem(R.id.action_history));
            ActivityController<HistorySurface> history = Robolectric.buildActivity(HistorySurface.class, shadowOf(surface).getNextStartedActivity()).setup();
            PnaQueue.await("history row", () -> history.get().findViewById(R.id.person_id_same) != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ImageView mark = history.get().findViewById(R.id.person_id_same);
            assertOnScreen(mark);
            assertNotNull("person mark drawn", mark.getDrawable());
            history.pause().stop().destroy();
        }
        surface.findViewById(button).performClick();
        PnaQueue.await("booked", surface::isFinishing);   // booked: back to the dashboard
        // The surface's controller is taken down so that the second call of book starts a fresh
        // screen.
        screen.pause().stop().destroy();
    }

    @Test
    public void comingAndGoingReachThePortal() throws Exception {
        // The config gives the portal pin 4711, person A1 named Anna, and cost center cc1 named
        // Site with the single activity a1 named Work.
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-coming"), "{\"pins\":{\"4711\":{}},"
                + "\"persons\":{\"A1\":{\"name\":\"Anna\"}},\"costcenters\":[{\"id\":\"cc1\",\"name\":\"Site\",\"activities\":[{\"id\":\"a1\"}]}],"
                + "\"activities\":[{\"id\":\"a1\",\"name\":\"Work\"}]}")) {
            // the device: the process name of the package, under which WorkManager runs the booking queue, and online
            AppStarter.device();
            AppStarter.pointAt(portal);
            PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
            Activity home = Robolectric.buildActivity(Activity.class).setup().get();
            book(home, R.id.btn_coming);
            book(home, R.id.btn_going);

            // the portal took (201) both bookings of Anna at the cost center: its activity on coming, then going
            StringBuilder bookings = new StringBuilder();
            AppStarter.await("bookings at the portal", () -> {
                try {
                    JSONArray record = new JSONArray(portal.record());
                    // The condition may run many times, so the text is rebuilt from an empty
                    // builder on each pass.
                    bookings.setLength(0);
                    for (int i = 0; i < record.length(); i++)
                        if (record.getJSONObject(i).optString("path").endsWith("/timerecording/bookings")) {
                            JSONObject b = record.getJSONObject(i).getJSONObject("body");
                            bookings.append(record.getJSONObject(i).getInt("status")).append(' ').append(b.getString("person")).append(' ')
                                    .append(b.getJSONObject("activity").getString("id")).append(' ').append(b.getJSONObject("costcenter").getString("id")).append(';');
                        }
                    // Each booking ends in a semicolon, and split drops the trailing empty part.
                    // Two bookings give 2 parts, no booking gives one empty part, and one booking
                    // gives 1.
                    return bookings.toString().split(";").length == 2;
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so a JSON failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            });
            // Both bookings went through with status 201 for A1 at cc1. The coming one carries the
            // picked activity a1, and the going one carries the fixed FlowHolder.GOING_ID.
            assertEquals("201 A1 a1 cc1;201 A1 " + FlowHolder.GOING_ID + " cc1;", bookings.toString());
        }
    }
}
