/*
 * Drives the work-time V2 flow end to end under Robolectric. Portal messages switch the module on,
 * supply two booking types and hide the history; the module's tile then opens WorktimeActivity,
 * where a type is tapped and sent and a person key is entered. The test checks the outgoing PNA 81
 * that results. PnaQueue is polled between steps so that each one sees the state the previous one
 * produced.
 */
package de.belmeza.yellowfleetapp.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.ui.WorktimeActivity;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Work time V2: the portal switches it on (PNA 46), gives the booking types (PNA 80) and hides the history (PNA 86); a tapped type is booked as PNA 81. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class WorktimeV2BookingTest {

    @Test
    public void aTappedTypeIsBookedAsPna81WithoutTheHiddenHistory() throws Exception {
        MessagingTestApp.deviceWithImei();
        long v2 = ModuleManager.EModule.WORKTIME_V2.mask();
        // PNA 46 carries the WORKTIME_V2 module mask, which switches the module on.
        PortalMsgIn.processPna("PNA|0|1|1|46|" + v2 + "|*");
        PortalMsgIn.processPna("PNA|0|1|1|80|&lt;l&gt;&lt;b id='1' k='K1' a='0' t='Work'/&gt;&lt;b id='2' k='K2' a='1' t='Project'/&gt;&lt;/l&gt;|*");   // XML, HTML-escaped
        PortalMsgIn.processPna("PNA|0|1|1|86|1|*");
        PnaQueue.first(80, "|80|0|");
        PnaQueue.first(86, "|86|0|1|");
        PnaQueue.await("V2 on", () -> ModuleManager.get().getModule(v2) != null);

        // the work-time tile opens the V2 screen: its booking types, no history page
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ModuleManager.get().getModule(v2).doAction(home);
        // The tile's action only starts an activity; the started intent is taken from the home
        // activity and used to build the V2 screen.
        WorktimeActivity screen = Robolectric.buildActivity(WorktimeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView types = PnaQueue.awaitValue("types listed", () -> {
            ListView list = screen.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3 ? list : null;   // Work, the project section, Project
        });
        // A single page: after PNA 86 with 1, the pager holds no history page.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());

        // "Work" tapped and sent; the person's key entered
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_send));
        AlertDialog person = ConvoyBookingTest.dialog();
        ((ScannableEditTextView) person.findViewById(R.id.edit)).setText("A1B2");
        person.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The booked field joins the tapped type's k value K1 with the entered key A1B2.
        assertTrue(PnaQueue.first(81).contains("|81|1|K1A1B2|"));
    }
}
