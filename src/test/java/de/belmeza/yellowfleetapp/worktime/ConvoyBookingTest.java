package de.belmeza.yellowfleetapp.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.ui.utils.Guide;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyActivity;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyContract;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyContractParam;
import de.belmeza.yellowfleetapp.worktime.ui.ConvoyLoginUI;
import de.belmeza.yellowfleetapp.worktime.ui.MainSurface;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Work time in a convoy: with the convoy switched on, the work-time module opens the convoy login; two drivers join
 * on the convoy screen (keys checked at the portal stand-in), the convoy goes on to booking with the cost centers of
 * both from the portal, and one activity booked for the convoy queues one booking per member.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConvoyBookingTest {

    /** The shown dialog, a moment after it opened (as a driver taps it). */
    static AlertDialog dialog() throws InterruptedException {
        Dialog d = PnaQueue.awaitValue("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return (AlertDialog) d;
    }

    /** Taps the row of the booking list that shows the text. */
    static void tapRow(Activity screen, String text) throws InterruptedException {
        PnaQueue.awaitValue(text + " listed", () -> {
            RecyclerView list = screen.findViewById(R.id.collection);
            if (list == null || !list.isShown()) return null;
            list.measure(View.MeasureSpec.EXACTLY | 1080, View.MeasureSpec.EXACTLY | 1920);   // lay the list out as on a screen
            list.layout(0, 0, 1080, 1920);
            ArrayList<View> hits = new ArrayList<>();
            list.findViewsWithText(hits, text, View.FIND_VIEWS_WITH_TEXT);
            return hits.isEmpty() ? null : list.findContainingItemView(hits.get(0));
        }).performClick();
    }

    @Test
    public void twoDriversJoinTheConvoyAndOneBookingQueuesOnePerMember() throws Exception {
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-convoy"), "{\"pins\":{\"4711\":{}},"
                + "\"persons\":{\"A1\":{\"name\":\"Anna\"},\"B2\":{\"name\":\"Ben\"}},\"costcenters\":[{\"id\":\"cc1\",\"name\":\"Site\","
                + "\"activities\":[{\"id\":\"a1\"},{\"id\":\"a2\"},{\"id\":\"a3\"}]}],\"activities\":[{\"id\":\"a1\",\"name\":\"Loading\"},"
                + "{\"id\":\"a2\",\"name\":\"Driving\"},{\"id\":\"a3\",\"name\":\"Pause\"}]}").routeHttps()) {
            PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_worktime_convoy", true).commit();
            Guide.instance(Guide.Area.CONVOY).reset(true);   // the driver has read the convoy guide

            // the work-time module opens its screen with the convoy login
            Activity home = Robolectric.buildActivity(Activity.class).setup().get();
            WTCommonModule.register().doAction(home);
            MainSurface surface = Robolectric.buildActivity(MainSurface.class, shadowOf(home).getNextStartedActivity()).setup().get();
            PnaQueue.await("convoy login", () -> surface.getSupportFragmentManager().findFragmentById(R.id.fragmentXml) instanceof ConvoyLoginUI);

            // the convoy screen: Anna (the master) and Ben join with their keys, then "book"
            surface.findViewById(R.id.btn_convoy_edit).performClick();
            ShadowActivity.IntentForResult edit = PnaQueue.awaitValue("convoy screen", () -> {
                ShadowActivity.IntentForResult started = shadowOf(surface).getNextStartedActivityForResult();
                return started != null && ConvoyActivity.class.getName().equals(started.intent.getComponent().getClassName()) ? started : null;
            });
            ConvoyActivity convoy = Robolectric.buildActivity(ConvoyActivity.class, edit.intent).setup().get();
            for (String key : List.of("A1", "B2")) {
                assertTrue(shadowOf(convoy).clickMenuItem(R.id.convoy_add));
                AlertDialog keyDialog = dialog();
                ((ScannableEditTextView) keyDialog.findViewById(R.id.edit)).setText(key);
                keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            ListView members = convoy.findViewById(android.R.id.list);
            PnaQueue.await("both in the convoy", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
            // Ben's row (not the master's) offers to remove him: a control drawn with a size
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            ImageView remove = PnaQueue.awaitValue("Ben's row", () -> {
                for (int i = 0; i < members.getChildCount(); i++)
                    if (members.getChildAt(i).findViewById(R.id.convoy_remove).isShown())
                        return members.getChildAt(i).findViewById(R.id.convoy_remove);
                return null;
            });
            ComingGoingBookingTest.assertOnScreen(remove);
            assertNotNull("remove control drawn", remove.getDrawable());
            assertTrue(shadowOf(convoy).clickMenuItem(R.id.convoy_book));
            PnaQueue.await("convoy closed", convoy::isFinishing);
            shadowOf(surface).receiveResult(edit.intent, shadowOf(convoy).getResultCode(), shadowOf(convoy).getResultIntent());

            // the booking for both: cost center, activity, "book for all of the convoy?" yes
            tapRow(surface, "Site");
            tapRow(surface, "Loading");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // one booking per member in the booking queue (waiting for the location fix or ready to be sent)
            PnaQueue.await("bookings queued", () -> Utils.fetchRunning().first.size() + Utils.fetchRunning().second.size() >= 2);
            List<String> booked = new ArrayList<>();
            for (List<ApiRequestQueueTable> rows : List.of(Utils.fetchRunning().first, Utils.fetchRunning().second))
                for (ApiRequestQueueTable row : rows)
                    booked.add(new Utils.HistoryEntry(row).person() + " " + new Utils.HistoryEntry(row).activityName() + " " + new Utils.HistoryEntry(row).costCenter());
            booked.sort(null);
            assertEquals("[A1 Loading cc1, B2 Loading cc1]", booked.toString());
            String record = portal.record();   // the cost centers of both members came from the portal
            assertTrue(record.contains("/timerecording/persons/A1/") && record.contains("/timerecording/persons/B2/"));
        }
    }

    @Test
    public void cutInTheConvoyHistoryLeavesOutTheBookingsListedSoFar() throws Throwable {
        MessagingTestApp.deviceWithImei();
        Guide.instance(Guide.Area.CONVOY).reset(true);   // the driver has read the convoy guide
        Utils.sendBookingApiRequest(List.of(new Driver.Storage("A1", "Anna")), "a1", "Loading", "cc1", "Site", 0, 0, false);

        // the convoy screen's booking history, first choice: the history of the convoy
        ActivityController<ConvoyActivity> controller = Robolectric.buildActivity(ConvoyActivity.class,
                new ConvoyContract().createIntent(RuntimeEnvironment.getApplication(), new ConvoyContractParam.In(new ArrayList<>(), null))).setup();
        ConvoyActivity convoy = controller.get();
        assertTrue(shadowOf(convoy).clickMenuItem(R.id.booking_history));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PnaQueue.await("Anna's booking listed", () -> convoy.findViewById(android.R.id.list) != null && convoy.findViewById(android.R.id.list).isShown());

        // cut, then the driver leaves the screen and comes back: the booking listed so far is left out
        View cut = convoy.findViewById(R.id.btn_cut);
        cut.performClick();
        PnaQueue.await("cut confirmed", () -> !cut.isEnabled());
        controller.pause().resume();
        PnaQueue.await("history read again", cut::isEnabled);
        assertTrue("history empty after the cut", convoy.findViewById(android.R.id.empty).isShown());
    }
}
