package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.states.items.StateInboxButtonItem;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app started as a user starts it (as StartApp does) reaches the dashboard with its module buttons,
 * and its link to the portal (stand-in) comes up: the device greets it, and a message it hands over shows in the
 * dashboard's inbox, which the user opens with its tile;
 * a module that the portal then switches on (PNA 46) comes with the dashboard that the change starts anew.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowGooglePlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class AppStartTest {

    @Test
    public void firstStartEndsOnTheDashboard() throws Exception {
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-apptest"), AppStarter.IMEI_DATA)) {
            AppStarter.pointAt(portal);
            Activity main = AppStarter.start(new StringBuilder());
            // Idling runs what the first screen posted to the main looper before its views are
            // read.
            ShadowLooper.idleMainLooper();

            assertTrue(main instanceof HomeMainActivity);
            Fragment shown = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragmentXml);
            assertTrue(String.valueOf(shown), shown instanceof HomeFragment);
            String texts = AppStarter.texts(main.getWindow().getDecorView());
            // Both module buttons must be present in the collected texts of the dashboard.
            assertTrue(texts, texts.contains("[Tours]") && texts.contains("[Messages]"));
            // the virtual IMEI came from the portal and was confirmed there
            assertTrue(portal.record().contains("/devices/virtual-imei/confirm"));
            // the portal link is up: the device greeted the stand-in; the user opens the inbox (a pager page that
            // loads while it is shown), and a message the stand-in hands over shows there
            String imei = DeviceIdentification.get().getImei();
            // The greeting is looked up under the IMEI the device holds now.
            AppStarter.await("the greeting", () -> AppStarter.greeting(portal, imei) != null);
            // The inbox page loads only while shown, so it is opened before the message is handed
            // over.
            inboxTile(main.getWindow().getDecorView()).performClick();
            // createdOn is the current time in milliseconds, and the message text is what the
            // inbox must then show.
            portal.hand("PNA|0|1|1|57|1|{\"id\":4711,\"createdOn\":" + System.currentTimeMillis() + ",\"message\":\"Bitte Rampe 3\",\"sender\":\"Dispo\"}|*");
            AppStarter.await("the message in the inbox", () -> AppStarter.texts(main.findViewById(R.id.tl_inbox)).contains("Bitte Rampe 3"));
            // The new rights are the current rights with Inventory's bit added by OR; a bit
            // already set stays as it is.
            portal.hand("PNA|0|1|1|46|" + (ModuleManager.get().getRights() | ModuleManager.EModule.INVENTORY.mask()) + "|*");
            PnaQueue.await("the dashboard restarts", main::isFinishing);
            // The intent the finishing dashboard started is used to build the new dashboard, since
            // Robolectric does not start it.
            Activity again = Robolectric.buildActivity(HomeMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            texts = AppStarter.texts(again.getWindow().getDecorView());
            assertTrue(texts, texts.contains("[Inventory]"));
            AppStarter.end();
        }
    }

    /** The dashboard's inbox tile (on the first states page). */
    private static View inboxTile(View v) {
        // Depth-first: a view counts when it is a StateView whose state is a StateInboxButtonItem.
        // Otherwise its children are searched in order until one yields a tile, and null is
        // returned when none does.
        View tile = v instanceof StateView && ((StateView) v).getState() instanceof StateInboxButtonItem ? v : null;
        for (int i = 0; tile == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            tile = inboxTile(((ViewGroup) v).getChildAt(i));
        return tile;
    }
}
