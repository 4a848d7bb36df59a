/*
 * Builds the logbook, worktime, file attachment and module menu screens with
 * ModuleManagerTest.App. For each host it checks the fragment placed in R.id.fragmentXml, the
 * title and the tab strip. A device identity is set before each test and ModuleManagerTest's state
 * is forgotten after each one, so one test's leftovers do not reach the next. Two tests cover
 * timing: the module menu's idle close after a recreation, and the reconnect dialog after a stop
 * broadcast that arrives while the screen is paused.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.ConnectionRestartTask;
import de.belmeza.yellowfleetapp.core.module.ModuleManagerTest;
import de.belmeza.yellowfleetapp.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host screens of the logbook and worktime modules and of the file attachment list: each
 * shows its fragment, the module screens with their entries and history tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleManagerTest.App.class)
public class ModuleHostsTest {

    /**
     * Runs before every test because forget() drops the identity again after each one.
     */
    @Before
    public void deviceHasAnIdentity() throws Exception {
        // without one, a screen restarts the app
        ModuleManagerTest.deviceIdentity("351234567890123");
    }

    @After
    public void forget() throws Exception {
        // Clears what ModuleManagerTest keeps between tests.
        ModuleManagerTest.forgetState();
    }

    private static void assertTabs(BaseActivity activity, String... titles) {
        // The strip is taken to be the tab layout's first child, holding one TextView per tab.
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
        // Comparing the count first makes an extra or missing tab fail plainly, before the titles
        // are compared by index.
        assertEquals(titles.length, strip.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
    }

    @Test
    public void logbookShowsItsEntriesAndHistory() {
        LogbookActivity activity = Robolectric.buildActivity(LogbookActivity.class).setup().get();
        // Lets fragment transactions and posted work finish before the fragment manager is
        // queried.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentXml) instanceof LogbookFragment);
        assertEquals(activity.getString(R.string.logbook), activity.getTitle().toString());
        assertTabs(activity, activity.getString(R.string.entries), activity.getString(R.string.history));
    }

    @Test
    public void worktimeShowsItsBookingsAndHistory() {
        WorktimeActivity activity = Robolectric.buildActivity(WorktimeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentXml) instanceof WorktimeFragment);
        assertTabs(activity, activity.getString(R.string.entries), activity.getString(R.string.history));
    }

    @Test
    public void attachmentListGetsTheFilesOfTheIntent() {
        int[] files = {4, 7};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileAttachmentsListActivity.class)
                .putExtra("extra_att_files", files);
        FileAttachmentsListActivity activity = Robolectric.buildActivity(FileAttachmentsListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentXml);
        assertTrue(list instanceof FileAttachmentsListFragment);
        // The array from extra "extra_att_files" must arrive as argument "param_files" with the
        // same elements in the same order, here 4 then 7.
        assertArrayEquals(files, list.requireArguments().getIntArray("param_files"));
        assertEquals(activity.getString(R.string.attachments), activity.getTitle().toString());
    }

    @Test
    public void moduleMenuClosesAfterIdleTimeAlsoWhenRecreated() {
        // recreate destroys and rebuilds the screen, so the idle close must be set up again by the
        // new instance.
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().recreate().get();
        ShadowLooper.idleMainLooper();

        // Advances the main looper's clock and runs every task due in that span, which includes
        // the delayed close.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);   // one minute without a touch
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reconnectDialogGoesWhenTheRestartEndedWhileTheScreenWasAway() {
        ActivityController<WorktimeActivity> controller = Robolectric.buildActivity(WorktimeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        broadcasts.sendBroadcast(new Intent(ConnectionRestartTask.ACTION_RECONNECT_START));
        ShadowLooper.idleMainLooper();
        Dialog reconnect = ShadowDialog.getLatestDialog();
        ArrayList<View> connecting = new ArrayList<>();
        // Searches the dialog's whole view tree for the connecting text, proving this is the
        // reconnect dialog and not some other one.
        reconnect.getWindow().getDecorView().findViewsWithText(connecting,
                reconnect.getContext().getString(R.string.connection_connecting), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(connecting.isEmpty());
        assertTrue(reconnect.isShowing());

        // the driver looks at another screen while the restart ends, then comes back
        controller.pause();
        // The stop arrives while the controller holds the screen paused.
        broadcasts.sendBroadcast(new Intent(ConnectionRestartTask.ACTION_RECONNECT_STOP));
        controller.resume();
        ShadowLooper.idleMainLooper();
        // Whether or not the screen heard the stop while paused, after resuming and idling the
        // dialog must no longer show.
        assertFalse(reconnect.isShowing());
    }
}
