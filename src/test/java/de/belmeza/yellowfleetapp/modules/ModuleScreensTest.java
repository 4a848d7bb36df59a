/*
 * Starts each module's screen in the real app and checks that it hosts the expected fragment in
 * R.id.fragmentXml. No test Application is configured, so YellowFleetApp's own onCreate runs. It
 * then opens the work-time screen with the single-person model and login, and queues a booking
 * through Utils. Finally it reads the booking back from the request queue. The IMEI is stored
 * first because every screen started afterwards depends on it.
 */
package de.belmeza.yellowfleetapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.chat.ui.MessageActivity;
import de.belmeza.yellowfleetapp.chat.ui.MessageFragment;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.digiFolder.ui.NotesActivity;
import de.belmeza.yellowfleetapp.digiFolder.ui.NotesFragment;
import de.belmeza.yellowfleetapp.event.ui.EventActivity;
import de.belmeza.yellowfleetapp.event.ui.EventFragment;
import de.belmeza.yellowfleetapp.forms.ui.FormsListActivity;
import de.belmeza.yellowfleetapp.forms.ui.FormsMainContainer;
import de.belmeza.yellowfleetapp.inventory.ui.InventoriesActivity;
import de.belmeza.yellowfleetapp.inventory.ui.InventoriesFragment;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;
import de.belmeza.yellowfleetapp.worktime.ui.MainSurface;
import de.belmeza.yellowfleetapp.worktime.ui.SingleLoginUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The module screens (messages, inventory, digital folder, events, forms, work time) start in the
 * app and host the module's fragment, and a work-time booking is queued. One test: the app
 * (YellowFleetApp) registers its event catalog once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest
{
    /**
     * Builds the activity through setup() to the resumed state and idles the main looper before
     * the lookup. It returns null when nothing sits in fragmentXml, which makes the instanceof
     * assertion fail.
     */
    private static Fragment hosted(Class<? extends FragmentActivity> screen)
    {
        final FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
        // Without this idle, a fragment added by a posted transaction would not be attached yet
        // when findFragmentById runs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentXml);
    }

    @Test
    public void moduleScreensAndBookingQueue() throws Exception
    {
        // the device has its (virtual) IMEI, as after the first start; without one a screen restarts the app
        final Context ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so setImei on the next line reads this IMEI.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("auth_virtual_imei", "358240051111110").commit();
        DeviceIdentification.get().setImei(ctx);

        assertTrue(hosted(MessageActivity.class) instanceof MessageFragment);
        assertTrue(hosted(InventoriesActivity.class) instanceof InventoriesFragment);
        assertTrue(hosted(NotesActivity.class) instanceof NotesFragment);
        assertTrue(hosted(EventActivity.class) instanceof EventFragment);
        assertTrue(hosted(FormsListActivity.class) instanceof FormsMainContainer);

        // work time: the module's screen shows the login of the single-person model first
        final Intent worktime = new Intent(ctx, MainSurface.class)
                .putExtra(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, FlowHolder.WTv4SingleModel.class)
                .putExtra(MainSurface.ARG_WORKING_TIME_LOGIN_CLASS, SingleLoginUI.class);
        // MainSurface takes the model class and the login class from the extras; the assert checks
        // that it shows exactly the login class passed in.
        final FragmentActivity surface = Robolectric.buildActivity(MainSurface.class, worktime).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(surface.getSupportFragmentManager().findFragmentById(R.id.fragmentXml) instanceof SingleLoginUI);

        // a booking goes into this device's request queue (one row per person) and reads back as a history entry
        final ChainableFuture<Void> booked = ChainableFuture.runAsync(() -> Utils.sendBookingApiRequest(
                Collections.singletonList(new Driver.Storage("4711", "Driver")), "act1", "Loading", "cc1", "Site", 0xff00ff00, 0L, false));
        // The booking runs on a worker via runAsync. Meanwhile the test thread idles the main
        // looper for up to ten seconds, so any step the booking posts to the main thread can
        // finish.
        final long until = System.currentTimeMillis() + 10000;
        while (!booked.isDone() && System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle();
        // get() rethrows a failed booking as ExecutionException. If the ten seconds ran out first,
        // it blocks until the booking completes.
        booked.get();

        // fetchRunning returns two lists, and both are merged because the row may be in either.
        // Exactly one row is expected, for the one driver passed.
        final Pair<List<ApiRequestQueueTable>, List<ApiRequestQueueTable>> running = Utils.fetchRunning();
        final List<ApiRequestQueueTable> rows = new ArrayList<>(running.first);
        rows.addAll(running.second);
        assertEquals(1, rows.size());
        // The entry must read back the driver id "4711", activity "Loading" and cost center "cc1"
        // given to sendBookingApiRequest.
        final Utils.HistoryEntry entry = new Utils.HistoryEntry(rows.get(0));
        assertEquals("4711", entry.person());
        assertEquals("Loading", entry.activityName());
        assertEquals("cc1", entry.costCenter());
    }
}
