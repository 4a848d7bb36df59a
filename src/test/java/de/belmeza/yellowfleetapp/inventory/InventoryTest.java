package de.belmeza.yellowfleetapp.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.inventory.ui.InventoriesActivity;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryActivity;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemTextView;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * PNA 860 has the app sync its inventories from the inventory service (the portal stand-in): the inventory is
 * listed on the inventory screen, the driver enters a value for a detail of its profile and sends it as PNA 863.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InventoryTest {

    private static final String INV = "6f1c1f7e-0000-4000-8000-000000000001", PROFILE = "6f1c1f7e-0000-4000-8000-0000000000aa",
        DATA = "{\"pins\":{\"4711\":{}},\"inventory\":{\"inventories\":[{\"uuid\":\"" + INV + "\",\"title\":\"Trailer 4\","
        + "\"dbversion\":\"7\",\"profiles\":[{\"id\":3,\"uuid\":\"" + PROFILE + "\",\"details\":[{\"id\":11,\"value\":\"S-1\"}]}]}],"
        + "\"profiles\":[{\"id\":3,\"uuid\":\"" + PROFILE + "\",\"title\":\"Cargo\",\"details\":[{\"id\":11,\"title\":\"Seal\",\"type\":\"text\"}]}]}}";

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++)
            if (find(group.getChildAt(i), type) != null) return find(group.getChildAt(i), type);
        return null;
    }

    @Test
    public void aSyncedInventoryIsEditedAndTheChangeQueued() throws Exception {
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-inventory"), DATA).routeHttps()) {
            PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
            PnaQueue.await("PNA descriptions", YellowFleetApp.PnaDescriptions::isDone);
            PnaQueue.await("module rights", PortalMsgIn.processPna("PNA|0|1|1|46|" + 0x800 + "|*")::isDone);   // the inventory module
            Driver.get().setDriver("4711", Driver.Controlling.LOCAL);   // sending needs a driver
            PnaQueue.await("PNA 860", PortalMsgIn.processPna("PNA|0|1|1|860|*")::isDone);

            // the list: a letter header, then the inventory
            Activity list = Robolectric.buildActivity(InventoriesActivity.class).setup().get();
            ListView rows = PnaQueue.awaitValue("inventory listed", () -> find(list.getWindow().getDecorView(), ListView.class));
            View row = PnaQueue.awaitValue("inventory row", () -> rows.getCount() > 1 ? rows.getAdapter().getView(1, null, rows) : null);
            assertEquals("Trailer 4", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            rows.performItemClick(row, 1, rows.getAdapter().getItemId(1));

            Activity screen = Robolectric.buildActivity(InventoryActivity.class, PnaQueue.awaitValue("opened", () -> shadowOf(list).getNextStartedActivity())).setup().get();
            InventoryItemTextView seal = PnaQueue.awaitValue("detail shown", () -> find(screen.getWindow().getDecorView(), InventoryItemTextView.class));
            assertEquals("S-1", seal.getStringValue());
            seal.performClick();
            AlertDialog dialog = PnaQueue.awaitValue("input dialog", () -> (AlertDialog) ShadowDialog.getLatestDialog());
            ((EditText) dialog.findViewById(R.id.scannable_te_input)).setText("S-2");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();   // the dialog's result reaches the fragment
            shadowOf(screen).clickMenuItem(R.id.action_send);

            // uuid, db version, the changed details by profile, source type and id (none: the inventory screen)
            String pna = PnaQueue.newest(863);
            assertTrue(pna, pna.endsWith("|863|" + INV + "|7|[{\"id\":3,\"details\":[{\"id\":11,\"value\":\"S-2\"}]}]|0|0|*"));
        }
    }
}
