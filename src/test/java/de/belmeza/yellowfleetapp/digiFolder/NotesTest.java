package de.belmeza.yellowfleetapp.digiFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.digiFolder.ui.NoteActivity;
import de.belmeza.yellowfleetapp.digiFolder.ui.NotesActivity;
import de.belmeza.yellowfleetapp.inventory.InventoryTest;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.ui.FileAttachmentsListActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The digital folder: notes and categories synchronised by the portal (PNA 552, module "digiFolder")
 * are stored in notes.db, answered with PNA 552, listed under their category on the open notes
 * screen (a note with files shows its attachment mark, which opens them), a tapped note opens with
 * its text, and the search finds a note by a word of its text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class NotesTest {

    // a plain-text PNA value is HTML-escaped: the note's page is "<p>Check the ADR papers</p>"
    private static final String SYNC = "{\"data\":{\"digiFolder\":{\"timestamp\":1700000000000,\"sync\":{\"notes\":3,\"notes_categories\":2},"
        + "\"data\":[{\"type\":\"tables\",\"table\":\"notes_categories\",\"action\":\"data\",\"columns\":[\"_id\",\"sortNo\",\"descr\"],"
        + "\"data\":[[7,1,\"Safety\"]]},{\"type\":\"tables\",\"table\":\"notes\",\"action\":\"data\",\"columns\":[\"_id\",\"entryType\","
        + "\"categories\",\"headline\",\"content\",\"searchTags\",\"files\"],\"data\":[[40,0,\"7-1\",\"Hazmat rules\",\"&lt;p&gt;Check the ADR papers&lt;&#47;p&gt;\",\"[adr]\",\"[\\\"4a7d\\\"]\"]]}]}}}";

    /** The newest queued PNA of the number as it is now, or "". */
    private static String queued(int number) {
        final List<String> rows = PnaQueue.rows(number);
        return rows.isEmpty() ? "" : rows.get(rows.size() - 1);
    }

    @Test
    public void syncedNotesAreListedByCategoryAndOpen() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        // as YellowFleetApp.init() does: the sync manager and the module workers (digiFolder among them)
        MessageRegistrar.get().registerModules();

        final FragmentActivity screen = Robolectric.buildActivity(NotesActivity.class).setup().get();
        final RecyclerView list = screen.findViewById(android.R.id.list);

        PortalMsgIn.processPna("PNA|0|1|1|552|0|" + SYNC + "|*").get(10, TimeUnit.SECONDS);
        PnaQueue.await("PNA 552 answer", () -> queued(552).contains("\"digiFolder\":{\"result\":0"));

        // the open screen reloads on the sync broadcast: the category heading, then its note
        PnaQueue.await("the synced note listed", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Safety", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Hazmat rules", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        final ImageView attachments = list.getChildAt(1).findViewById(R.id.ivAttachment);
        InventoryTest.assertDrawn(attachments);
        attachments.performClick();
        PnaQueue.await("the note's files opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(FileAttachmentsListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        list.getChildAt(1).performClick();
        PnaQueue.await("the note opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        final Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
        final FragmentActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hazmat rules", note.getTitle().toString());
        final WebView page = (WebView) note.getSupportFragmentManager().findFragmentById(R.id.fragmentXml).getView();
        final String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("<p>Check the ADR papers</p>"));

        // the search field opens in the notes screen: another word finds nothing, a word of the note's text finds it
        shadowOf(screen).clickMenuItem(R.id.action_search);
        shadowOf(Looper.getMainLooper()).idle();
        final TextView query = screen.findViewById(androidx.appcompat.R.id.search_src_text);
        assertTrue(query.isShown());
        query.setText("ferry");
        PnaQueue.await("nothing found", () -> list.getAdapter().getItemCount() == 0);
        assertEquals("Nothing found for \"ferry\"", ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        query.setText("papers");
        PnaQueue.await("the note found", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aPhoneNumberOfANoteIsLinked() {
        ConfigurationManager.Phone.initDetection();   // as YellowFleetApp.init() does
        final Intent open = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class)
            .putExtra(NoteActivity.PARAMETER_TITLE, "Depot").putExtra(NoteActivity.PARAMETER_CONTENT, "<p>Gate: 0171 2345678</p>");
        final FragmentActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final WebView page = (WebView) note.getSupportFragmentManager().findFragmentById(R.id.fragmentXml).getView();
        final String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("<p>Gate: <a href=\"tel:0171 2345678\">0171 2345678</a></p>"));
    }

    @Test
    public void changedModuleRightsMakeTheRegisteredSyncPoll() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        MessageRegistrar.get().registerModules();
        CommunicationService.setConnectStateMobileNetwork(true, YellowFleetApp.getAppContext());   // polls go out on the mobile network

        LocalBroadcastManager.getInstance(YellowFleetApp.getAppContext()).sendBroadcast(new Intent(ModuleManager.ACTION_MODULE_RIGHTS_CHANGED));
        PnaQueue.await("PNA 551 poll", () -> queued(551).contains("digiFolder"));
    }
}
