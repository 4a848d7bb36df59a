package de.belmeza.yellowfleetapp.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.inventory.ui.InventoriesActivity;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryActivity;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemTextView;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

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
 * Its position page says it has no position and asks the portal again; the list's filter panel filters by a value.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InventoryTest {

    /**
     * The served inventory data: pin 4711, matching the driver set later; one inventory INV titled
     * "Trailer 4" with dbversion 7 whose profile 3 sets detail 11 to S-1; and a profile definition
     * naming detail 11 "Seal" of type text. INV, 7, 3 and 11 all reappear in the expected PNA 863.
     */
    private static final String INV = "6f1c1f7e-0000-4000-8000-000000000001", PROFILE = "6f1c1f7e-0000-4000-8000-0000000000aa",
        DATA = "{\"pins\":{\"4711\":{}},\"inventory\":{\"inventories\":[{\"uuid\":\"" + INV + "\",\"title\":\"Trailer 4\","
        + "\"dbversion\":\"7\",\"profiles\":[{\"id\":3,\"uuid\":\"" + PROFILE + "\",\"details\":[{\"id\":11,\"value\":\"S-1\"}]}]}],"
        + "\"profiles\":[{\"id\":3,\"uuid\":\"" + PROFILE + "\",\"title\":\"Cargo\",\"details\":[{\"id\":11,\"title\":\"Seal\",\"type\":\"text\"}]}]}}";

    /**
     * Depth-first: returns the view itself if it matches, otherwise the first match in child
     * order, and null when none exists, which keeps awaitValue polling.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++)
            if (find(group.getChildAt(i), type) != null) return find(group.getChildAt(i), type);
        return null;
    }

    /** The control is shown, drawn with an image and a size, inside the window (laid out as it is now). */
    public static void assertDrawn(View view) {
        // Measures and lays out the root at its current size first, so positions reflect the
        // latest clicks. The whole view must then fit inside the window; for example, a 100 px
        // wide view at x 1000 fails in a 1080 px window, because 1100 > 1080.
        View window = view.getRootView();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " drawn", view.isShown() && (view instanceof ImageView image ? image.getDrawable() : view.getForeground()) != null
            && view.getWidth() > 0 && view.getHeight() > 0
            && at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
    }

    /** Taps the entry of the popup menu that the app shows now (the newest window). */
    @SuppressWarnings("unchecked")
    private static void tapPopupEntry(int id) throws Exception {
        // Reads WindowManagerGlobal's private list of root views by reflection; the last root is
        // the most recently added window, here the popup.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(windows);
        ListView popup = find(roots.get(roots.size() - 1), ListView.class);
        // Every entry whose id matches is clicked; no row view is passed, only its position.
        for (int i = 0; i < popup.getCount(); i++)
            if (((MenuItem) popup.getItemAtPosition(i)).getItemId() == id) popup.performItemClick(null, i, 0);
    }

    /** How often the app asked the stand-in for the inventory's position. */
    private static int positionAsks(PortalStandInProcess portal) {
        // A split limit of -1 keeps trailing empty pieces, so a path at the very end still counts:
        // two occurrences give three pieces, and the result is 2. A failing record() counts as 0.
        try { return portal.record().split("/inventory/position", -1).length - 1; } catch (Exception e) { return 0; }
    }

    @Test
    public void aSyncedInventoryIsEditedAndTheChangeQueued() throws Exception {
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-inventory"), DATA).routeHttps()) {
            PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
            // Each setup step is awaited before the next, because PNA 860 is sent only after
            // descriptions, the inventory right and a driver are all in place.
            PnaQueue.await("PNA descriptions", YellowFleetApp.PnaDescriptions::isDone);
            PnaQueue.await("module rights", PortalMsgIn.processPna("PNA|0|1|1|46|" + 0x800 + "|*")::isDone);   // the inventory module
            Driver.get().setDriver("4711", Driver.Controlling.LOCAL);   // sending needs a driver
            PnaQueue.await("PNA 860", PortalMsgIn.processPna("PNA|0|1|1|860|*")::isDone);

            // the list: a letter header, then the inventory
            Activity list = Robolectric.buildActivity(InventoriesActivity.class).setup().get();
            ListView rows = PnaQueue.awaitValue("inventory listed", () -> find(list.getWindow().getDecorView(), ListView.class));
            // Needs more than one row, because row 0 is the header; getView with no view to reuse
            // builds a fresh row for reading.
            View row = PnaQueue.awaitValue("inventory row", () -> rows.getCount() > 1 ? rows.getAdapter().getView(1, null, rows) : null);
            assertEquals("Trailer 4", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            rows.performItemClick(row, 1, rows.getAdapter().getItemId(1));

            // Robolectric does not launch the started activity itself, so the captured intent is
            // used to build InventoryActivity here.
            Activity screen = Robolectric.buildActivity(InventoryActivity.class, PnaQueue.awaitValue("opened", () -> shadowOf(list).getNextStartedActivity())).setup().get();
            InventoryItemTextView seal = PnaQueue.awaitValue("detail shown", () -> find(screen.getWindow().getDecorView(), InventoryItemTextView.class));
            // S-1 is the value that DATA gives detail 11.
            assertEquals("S-1", seal.getStringValue());
            seal.performClick();
            AlertDialog dialog = PnaQueue.awaitValue("input dialog", () -> (AlertDialog) ShadowDialog.getLatestDialog());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // the user reads the dialog (its 100 ms keyboard hide runs while it is open)
            ((EditText) dialog.findViewById(R.id.scannable_te_input)).setText("S-2");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();   // the dialog's result reaches the fragment
            shadowOf(screen).clickMenuItem(R.id.action_send);

            // uuid, db version, the changed details by profile, source type and id (none: the inventory screen)
            String pna = PnaQueue.newest(863);
            // Only the changed detail is listed, grouped under profile 3, with S-2 replacing S-1.
            assertTrue(pna, pna.endsWith("|863|" + INV + "|7|[{\"id\":3,\"details\":[{\"id\":11,\"value\":\"S-2\"}]}]|0|0|*"));

            // the position page: the inventory has none, which it says; its position button asks the portal again
            ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1, false);
            shadowOf(Looper.getMainLooper()).idle();
            TextView noPos = screen.findViewById(R.id.inv_nav_tv_no_pos);
            assertTrue(noPos.isShown() && noPos.getHeight() > 0);
            assertEquals(screen.getString(R.string.navigation_empty_position), noPos.getText().toString());
            View gps = screen.findViewById(R.id.action_gps);
            assertDrawn(gps);
            // The count after loading must already be above zero, and the click must push it
            // higher, so a request on load alone does not satisfy the second wait.
            int asked = PnaQueue.awaitValue("position asked on load", () -> positionAsks(portal) > 0 ? positionAsks(portal) : null);
            gps.performClick();
            PnaQueue.await("position asked again", () -> positionAsks(portal) > asked);

            // the list's filter panel: a feature's value is chosen and removed again, favourites toggle,
            // its menu switches to the advanced filter, where a feature is hidden and shown again
            shadowOf(list).clickMenuItem(R.id.action_filter);
            ImageView menu = PnaQueue.awaitValue("filter panel", () -> list.findViewById(R.id.btn_menu));
            shadowOf(Looper.getMainLooper()).idle();
            assertDrawn(menu);
            ViewGroup features = list.findViewById(R.id.current_content), chosen = list.findViewById(R.id.selected_content);
            features.getChildAt(0).performClick();   // the feature Seal: its values
            assertDrawn(list.findViewById(R.id.btn_back));
            // The same index 0 now refers to a different row: after the first tap the panel lists
            // the feature's values.
            features.getChildAt(0).performClick();   // its value
            shadowOf(Looper.getMainLooper()).idle();
            assertDrawn(chosen.getChildAt(0).findViewById(R.id.btn_delete));
            chosen.getChildAt(0).findViewById(R.id.btn_delete).performClick();
            // Deleting the only chosen value leaves the selection empty.
            assertEquals(0, chosen.getChildCount());
            assertDrawn(list.findViewById(R.id.btn_favorites_off));
            list.findViewById(R.id.btn_favorites_off).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertDrawn(list.findViewById(R.id.btn_favorites_on));
            list.findViewById(R.id.btn_favorites_on).performClick();
            // Opens the panel's popup menu, which tapPopupEntry finds as the newest window.
            menu.performClick();
            tapPopupEntry(R.id.action_advance);   // the advanced filter
            // Polls until the hide button both exists and is shown, because the advanced view may
            // appear after the tap.
            View hide = PnaQueue.awaitValue("advanced filter", () -> list.findViewById(R.id.btn_hide) != null && list.findViewById(R.id.btn_hide).isShown() ? list.findViewById(R.id.btn_hide) : null);
            shadowOf(Looper.getMainLooper()).idle();
            assertDrawn(hide);
            hide.performClick();   // the feature is hidden: its row leaves the list until the hidden ones are shown
            // Seal is the only feature, so hiding it empties the list.
            assertEquals(0, ((ViewGroup) list.findViewById(R.id.current_content)).getChildCount());
            list.findViewById(R.id.btn_show_all).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View show = list.findViewById(R.id.btn_show);
            assertDrawn(show);
            show.performClick();
            // Showing the feature again brings back its hide control.
            assertTrue(list.findViewById(R.id.btn_hide).isShown());
        }
    }
}
