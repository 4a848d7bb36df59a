package de.belmeza.yellowfleetapp.workflows.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.database.TourTable;
import de.belmeza.yellowfleetapp.database.WorkFlowTable;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.tours.ui.TourScreenTest;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;
import de.belmeza.yellowfleetapp.workflows.process.ProcessingTrailerCheck;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tour received from the portal (PNA 605) shows in the legacy workflow list, and its next button opens its destinations, whose row of done destinations lists those. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class WorkFlowScreenTest {

    /** Idles the main looper while the list loads on a worker, until its first row shows the number. */
    private static View rowShowing(ListView list, String number) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter().getCount() > 0) {
                View row = list.getAdapter().getView(0, null, list);
                if (((TextView) row.findViewById(R.id.state_line_tv_number)).getText().toString().equals(number)) return row;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no row " + number);
    }

    /** Stores the tour as received (PNA 605) in the legacy order tables and returns their database. */
    private static SQLiteDatabase tourReceived(String tour) throws Exception {
        // a device with an IMEI (else the screen restarts the app)
        MessagingTestApp.deviceWithImei();
        // The legacy order tables were dropped with database version 39 (tours moved to TourLib), and a new
        // database lacks them: they are made here as the app's table classes define them. The shared database
        // helper outlives a test, so tables that an earlier test filled are emptied.
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[]{TourTable.DATABASE_CREATE, DestinationTable.DATABASE_CREATE, ShipmentTable.DATABASE_CREATE, WorkFlowTable.DATABASE_CREATE})
            db.execSQL(table);
        for (String table : new String[]{TourTable.TABLE, DestinationTable.TABLE, ShipmentTable.TABLE, WorkFlowTable.TABLE})
            db.delete(table, null, null);
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        PortalMsgIn.processPna("PNA|0|1|1|605|100|1|" + tour + "|*").get(10, TimeUnit.SECONDS);
        return db;
    }

    @Test
    public void aReceivedTourIsListedAndOpensItsDestinations() throws Exception {
        tourReceived(TourScreenTest.TOUR);

        WorkFlowActivity screen = Robolectric.buildActivity(WorkFlowActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.workflows_list);
        rowShowing(list, "T-100").findViewById(R.id.buttons_ib_next).performClick();
        rowShowing(list, "D-1");
    }

    @Test
    public void aTourReceivedWhileTheListIsShownKeepsTheListShown() throws Exception {
        tourReceived(TourScreenTest.TOUR);
        ListView list = Robolectric.buildActivity(WorkFlowActivity.class).setup().get().findViewById(R.id.workflows_list);
        rowShowing(list, "T-100");
        Object shown = list.getAdapter().getItem(0);

        // a second tour, whose workflow sets it active on receipt, comes while the screen's tours are those it loaded
        String workflow = "{\"mode\":\"STRICT_ORDERED\",\"id\":8,\"links\":[],\"nodes\":[{\"id\":1,\"type\":\"SYS_RECEIVED\",\"params\":{\"l\":\"received\","
            + "\"ident\":\"received\",\"aid\":12,\"actions\":[{\"a\":\"SET_ACTIVE\",\"p\":{}}],\"s\":[{\"l\":\"de\",\"t\":\"Erhalten\"}]}}]}";
        String tour = TourScreenTest.TOUR.replace("\"id\":100,\"number\":\"T-100\"", "\"id\":101,\"number\":\"T-101\",\"workflow\":8,\"workflows\":[" + workflow + "]")
            .replace("\"id\":200,", "\"id\":201,").replace("\"id\":300,", "\"id\":301,");
        PortalMsgIn.processPna("PNA|0|1|1|605|101|1|" + tour + "|*").get(10, TimeUnit.SECONDS);
        PnaQueue.await("the list refilled", () -> list.getAdapter().getCount() == 0 || list.getAdapter().getItem(0) != shown);
        rowShowing(list, "T-100");
    }

    @Test
    public void theDoneRowListsTheDoneDestinations() throws Exception {
        tourReceived(TourScreenTest.TOUR.replace("]}]}", "]},{\"id\":201,\"number\":\"D-2\",\"description\":\"Shop\",\"createdOn\":1,\"position\":2,"
            + "\"shipments\":[{\"id\":301,\"number\":\"S-2\",\"description\":\"Boxes\",\"createdOn\":1,\"position\":1,\"city\":\"Berlin\",\"action\":1}]}]}"))
            .execSQL("update destination set status = 60 where portalid = 201"); // D-2 is done (completed)

        WorkFlowActivity screen = Robolectric.buildActivity(WorkFlowActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.workflows_list);
        rowShowing(list, "T-100").findViewById(R.id.buttons_ib_next).performClick();
        rowShowing(list, "D-1");
        // the row after D-1 counts the done destination; tapped twice before the list reloads, it lists D-2 alone
        View done = list.getAdapter().getView(1, null, list).findViewById(R.id.deleted_tv_description);
        done.performClick();
        done.performClick();
        rowShowing(list, "D-2");
        // both taps' loads have ended: the list still lists D-2 alone
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        rowShowing(list, "D-2");
    }

    @Test
    public void aTrailerCheckEndingOnADestinationWhoseWorkflowIsNotStoredEndsQuietly() throws Exception {
        // D-1 names workflow 7, which the tour does not carry
        tourReceived(TourScreenTest.TOUR.replace("\"position\":1,\"shipments\"", "\"position\":1,\"workflow\":7,\"shipments\""));
        assertNull(Graph.instance().start(PResponse.class, ProcessingTrailerCheck.IDENT, new ProcessingTrailerCheck.TrailerCheckResult(
            new Level.Info(Level.WHERE.LEVEL_DESTINATION, 200), true)).get(10, TimeUnit.SECONDS));
    }
}
