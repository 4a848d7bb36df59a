/*
 * Runs a round trip between the portal queue and a navigator service under MessagingTestApp. The
 * test installs a package with a launcher activity and version code 158, and stores
 * Navigator.Type.PTV as the selection. A Messenger is registered as the binder for the RI service
 * component, and Navigator.get().start() then binds to it. An incoming PNA 800 must come back on
 * PnaQueue carrying the profiles the fake service sent. Events the test then sends to the app's
 * reply messenger must go out as PNA 806 and 807. The preferences and the bind mapping have to
 * exist before start(), and the main looper is idled so the service is connected before the PNA
 * arrives.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The portal's PNA 800 (query the navigator's profiles) reaches the selected navigator, PTV over its bound RI
 * service, whose answer goes back as PNA 800; the ETA the navigator pushes goes out as PNA 806, its end as PNA 807.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class DestinationToNavigatorTest {

    private static final String PTV = "com.ptvag.navigation.app";

    @Test
    public void pna800ReachesTheNavigatorAndItsAnswerAndEtaGoOut() throws Exception {
        // Waits at most ten seconds for PnaDescriptions before any PNA is processed.
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        // PTV 158 (the V8 protocol) is installed and selected.
        final PackageInfo info = new PackageInfo();
        info.packageName = PTV;
        info.setLongVersionCode(158);
        final var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent filter on an activity of the package makes it show up as a launchable
        // app.
        pm.addIntentFilterForActivity(pm.addActivityIfNotPresent(new ComponentName(PTV, PTV + ".Main")).getComponentName(), launcher);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Navigator.PREF_KEY_NAVIGATOR_SELECTION, Navigator.Type.PTV.ordinal()).commit();
        // Its RI service: keeps the app's reply messenger and answers the profile query (400) with two profiles.
        final Messenger[] app = new Messenger[1];
        // The handler runs on the main looper, so it only runs when that looper is idled. It
        // stores msg.replyTo for every message, which lets the test push navigator events to the
        // app later.
        final Messenger service = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            app[0] = msg.replyTo;
            final Message answer = Message.obtain(null, 400);
            answer.getData().putStringArray("Profiles", new String[]{"Truck", "Car"});
            // Only messages with what 400 get the profile answer; a failing send becomes an
            // AssertionError so it fails the test instead of vanishing inside the handler.
            try { if (msg.what == 400) msg.replyTo.send(answer); } catch (Exception e) { throw new AssertionError(e); }
            return true;
        }));
        // From here on, binding to that component hands the app this Messenger's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(PTV, "com.ptvag.navigation.ri.RIService"), service.getBinder());
        Navigator.get().start();                                                    // as YellowFleetApp.init() does
        ShadowLooper.idleMainLooper();                                              // the service connects

        PortalMsgIn.processPna("PNA|0|1|1|800|*");
        // The outgoing 800 must hold the service's profiles joined by semicolons, in the order the
        // service returned them.
        PnaQueue.first(800, "|800|0|Truck;Car|");

        // The navigator's ETA (event data 703, type 2) to 52.5 N 13.4 E in PTV Mercator, then "destination reached" (4).
        final Message eta = Message.obtain(null, 703);
        eta.getData().putInt("EventType", 2);
        eta.getData().putInt("DestinationMercPosX", 1490012);
        eta.getData().putInt("DestinationMercPosY", 6883331);
        eta.getData().putLong("TimeToDestination", 3600);
        // A copy is sent because the message is changed and sent again below; after sending, the
        // original is only used as a template.
        app[0].send(Message.obtain(eta));
        // Splits on the pipe, so fields 4 and 5 of the 806 are the converted latitude and
        // longitude, each checked to within 0.001.
        final String[] pna806 = PnaQueue.first(806, "|806|").split("\\|");
        assertEquals(52.5, Double.parseDouble(pna806[4]), 0.001);
        assertEquals(13.4, Double.parseDouble(pna806[5]), 0.001);
        eta.getData().putInt("EventType", 4);
        app[0].send(eta);
        PnaQueue.first(807, "|807|");
    }
}
