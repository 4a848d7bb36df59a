package de.belmeza.yellowfleetapp.core.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.event.ui.EventActivity;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The portal syncs the fleet's drivers (PNA 552, module "driver", table drivers); a synced driver logs on with his
 * key in the driver logon dialog of a screen's menu, the app takes him with the synced name and reports the change
 * as PNA 836 with the driver. The portal can also assign the driver itself (PNA 83), which the app confirms with PNA 83.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class DriverLoginTest {

    @Test
    public void aSyncedDriverLogsOnWithHisKey() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        MessageRegistrar.get().registerModules();   // as YellowFleetApp.init does

        // Holds one row for the drivers table, whose values follow the column order: _id, hex key,
        // name and parent id.
        String sync = "{\"data\":{\"driver\":{\"sync\":{\"version\":4},\"data\":[{\"type\":\"tables\",\"table\":\"drivers\",\"action\":\"data\","
                + "\"columns\":[\"_id\",\"driver_hexkey\",\"driver_name\",\"driver_parent_id\"],\"data\":[[\"12\",\"0815AB\",\"Max Muster\",\"0\"]]}]}}}";
        PortalMsgIn.processPna("PNA|0|1|1|552|0|" + sync + "|*").get(10, TimeUnit.SECONDS);
        // Waits for an outgoing 552 whose driver part reports result 0.
        PnaQueue.await("PNA 552 answer", () -> PnaQueue.rows(552).stream().anyMatch(p -> p.contains("\"driver\":{\"result\":0")));

        // the driver opens the logon dialog from the event screen's menu and enters his key
        EventActivity screen = Robolectric.buildActivity(EventActivity.class).setup().get();
        // clickMenuItem returns true only when the menu holds the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_driver_set));
        // The newest dialog counts only while it is showing and has the key field, which tells the
        // logon dialog apart from any others.
        AlertDialog logon = (AlertDialog) PnaQueue.awaitValue("logon dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.edit) != null ? d : null;
        });
        ((ScannableEditTextView) logon.findViewById(R.id.edit)).setText("0815AB");
        logon.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The logon completes after the click returns, hence the wait.
        PnaQueue.await("driver logged on", () -> Driver.get().isDriver("0815AB"));
        assertEquals("Max Muster", Driver.get().getName());
        PnaQueue.newest(836);   // the driver change, sent with the driver of its queue row
        // Reads the queued 836 row back by its pna_number. The driver columns must carry the
        // entered key and the name taken from the sync.
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnaProvider.URI, null, "pna_number = ?", new String[]{"836"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0815AB Max Muster", c.getString(c.getColumnIndexOrThrow("driverkey")) + " " + c.getString(c.getColumnIndexOrThrow("drivername")));
        }
    }

    @Test
    public void thePortalAssignsTheDriver() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        MessageRegistrar.get().registerModules();

        // The key and the name follow the PNA number as its two fields.
        PortalMsgIn.processPna("PNA|0|1|1|83|4711CD|Erika Beispiel|*").get(10, TimeUnit.SECONDS);
        assertEquals("4711CD", Driver.get().getKey());
        // The answer must end with result 0 and an empty field. The whole queued row serves as the
        // failure message.
        assertTrue(PnaQueue.newest(83), PnaQueue.newest(83).endsWith("|83|0||*"));
    }
}
