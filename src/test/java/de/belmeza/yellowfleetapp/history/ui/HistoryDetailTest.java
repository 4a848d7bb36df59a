/*
 * Robolectric tests that open HistoryDetailActivity for one stored message and check what the
 * screen shows and does. The fuel case inserts a PNA row through PnaProvider. The form cases get
 * their PNF row from sentForm, which saves and pushes a form and then feeds in the portal's
 * answer. Each case passes the module and the row's _id as extras, drains the main looper, and
 * reads the result from the view tree, the PNF status, started intents or toasts. The PDF case
 * needs two pieces of setup: the ShadowPdfDocument from @Config, and the Folder provider, whose
 * static dir must be set before the activity writes anything.
 */
package de.belmeza.yellowfleetapp.history.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The detail of a history entry shows what the message carried. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class, shadows = ShadowPdfDocument.class)
public class HistoryDetailTest {

    /** The folder the user picks (a document tree, as the device's storage offers one): a directory, a document's id its name. */
    public static class Folder extends ContentProvider {
        /**
         * Shared by every Folder instance and set by the PDF test before the provider is
         * registered; query and openFile resolve document ids as file names inside it, so while it
         * is null they throw NullPointerException.
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        /**
         * Every requested column of a row carries the same name, so id and display name both read
         * as the file name. For example, a children listing with projection [document_id,
         * _display_name] over a dir holding Damage.pdf gives one row ("Damage.pdf", "Damage.pdf");
         * any other uri gives one row holding its own document id.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String name : uri.getPath().endsWith("/children") ? dir.list() : new String[]{DocumentsContract.getDocumentId(uri)})
                c.addRow(Collections.nCopies(projection.length, name));
            return c;
        }
        /**
         * Every method name gets the same answer. The new document's id is simply the requested
         * display name, and no file is made here; openFile creates it later, because the "w" mode
         * parses to create and truncate flags.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { // creates a document
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable("uri"), extras.getString("_display_name")));
            return out;
        }
        /**
         * The document id is used directly as a file name in dir; opening a missing file for
         * reading throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * The remaining operations are unused by these tests and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Walks the tree depth-first in child order and appends each TextView's text on its own line.
     * Buttons and EditTexts extend TextView, so their texts are included; a plain ViewGroup
     * contributes only its children.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void aFuelEntryShowsItsAmountsAndCard() throws Exception {
        MessagingTestApp.deviceWithImei();

        // A queue row filled in every column as a stored message would be; status complete is what
        // the test expects to read as "Transferred".
        ContentValues v = new ContentValues();
        v.put("yfcounter", 1);
        v.put("imei", "356938035643809");
        v.put("inserttime", 1000L);
        v.put("updatetime", 1000L);
        v.put("status", MSG_STATE.STATUS_COMPLETE.toDB());
        v.put("gpsfix", 0);
        v.put("gps", "");
        v.put("trycounter", 0);
        v.put("driverkey", "");
        v.put("drivername", "");
        v.put("pna_number", 403);
        // Of these six values, only the second and sixth are looked for, shown with two decimals
        // (62.5 as 62.50, 12.0 as 12.00), plus the card text unchanged.
        v.put("pna", PNAProcessor.number(403).addValues(40.0, 62.5, 120000.0, "CARD-1", 10.0, 12.0).create().get());
        // The returned row uri ends in the new _id, which is parsed into param_queue_id below.
        Uri row = YellowFleetApp.getAppContext().getContentResolver().insert(PnaProvider.URI, v);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class)
                .putExtra("param_history_module", HISTORY_MODULE.FUEL.getItem())
                .putExtra("param_queue_id", Integer.parseInt(row.getLastPathSegment()));
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, open).setup().get();
        // Up to about two seconds of idling with pauses, so work finished off the main thread can
        // post its results before the views are read; one idle could return too early.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }

        StringBuilder shown = new StringBuilder();
        texts(detail.getWindow().getDecorView(), shown);
        // fuel and AdBlue totals, the fuel card, the status of the message
        for (String expected : new String[]{"62.50", "12.00", "CARD-1", "Transferred"})
            assertTrue(expected + " in " + shown, shown.toString().contains(expected));
    }

    /** Form 42 sent as PNF 4711 and answered by the portal (PNA 531, "0" took it); the _id of its row, which has the status given. */
    private static int sentForm(String answer, MSG_STATE status) throws Throwable {
        MessagingTestApp.deviceWithImei();
        // A single text element with no choices (Entries empty), so the saved results hold exactly
        // one remark.
        CustomDialogTable.CustomDialogEntry remark = new CustomDialogTable.CustomDialogEntry();
        remark.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_TEXT500;
        remark.Title = "Remark";
        remark.setValue("Dent left door");
        remark.Entries = new String[0];
        DialogManager.pushMessage(DialogManager.save(42, "Damage report", new Driver.Storage(), FormUtils.extractDialogResults(List.of(remark)),
                FormSrcType.CUSTOM_DIALOG, 0L, PnfTable.ID_TYPE.ALLOCATION, null, 0L, 4711L, null));
        // Fragment id 0, fragment 1 of 1, so the answer arrives as one whole message; get fails
        // with TimeoutException after 10 s.
        PortalMsgIn.processPna("PNA|0|1|1|531|4711|" + answer + "|*").get(10, TimeUnit.SECONDS);
        // The status asserted here is the one the answer produced; the returned _id becomes
        // param_queue_id for the detail screen.
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, "pnfid = 4711", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(status, PnfTable.getItem(c).Status);
            return c.getInt(c.getColumnIndexOrThrow("_id"));
        }
    }

    /**
     * Returns null when there is no row or the query throws, so callers polling for a change also
     * end on null.
     */
    private static MSG_STATE status4711() {
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, "pnfid = 4711", null, null)) {
            return c.moveToFirst() ? PnfTable.getItem(c).Status : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void aFormThePortalRefusedIsSentAgainFromItsDetail() throws Throwable {
        // The answer "1" leaves the row in STATUS_ERROR, which sentForm asserts before the screen
        // opens.
        int id = sentForm("1", MSG_STATE.STATUS_ERROR); // the portal refused it
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class)
                .putExtra("param_history_module", HISTORY_MODULE.CUSTOM_DIALOGS.getItem()).putExtra("param_queue_id", id)).setup().get();
        // Polls until the view is a Button that is actually shown; a hidden button keeps the wait
        // going.
        Button resend = PnaQueue.awaitValue("the resend button", () -> detail.findViewById(R.id.btnResend) instanceof Button b && b.isShown() ? b : null);
        int[] at = new int[2];
        resend.getLocationInWindow(at);
        assertEquals("Send again", resend.getText().toString());
        // The button must have a size and end inside the root view; for example, a 48 px button
        // placed at y 1900 in a 1920 px root fails, because 1948 > 1920.
        assertTrue(resend.getWidth() > 0 && resend.getHeight() > 0 && at[1] + resend.getHeight() <= resend.getRootView().getHeight());
        resend.performClick();
        // Passes once the row leaves STATUS_ERROR, meaning the click queued the form again.
        PnaQueue.await("the form queued again", () -> status4711() != MSG_STATE.STATUS_ERROR);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pages are really drawn
    public void aSentFormPrintsToAOnePagePdfThatOpensAndIsNotOverwritten() throws Throwable {
        int id = sentForm("0", MSG_STATE.STATUS_COMPLETE); // the portal took it
        // Set before the provider is registered and before the activity writes, because Folder
        // reads this directory on every call.
        Folder.dir = Files.createTempDirectory("documents").toFile();
        // The authority must match the one in the tree uri handed back at the picker result below.
        Robolectric.setupContentProvider(Folder.class, "test.documents");

        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class)
                .putExtra("param_history_module", HISTORY_MODULE.CUSTOM_DIALOGS.getItem()).putExtra("param_queue_id", id)).setup().get();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        // Both runs use the same name with overwrite off: the first writes Damage.pdf and opens
        // it, and the second must be refused because the file now exists, which the toast check at
        // the end verifies.
        for (int run = 0; run < 2; run++) { // menu "Print to PDF", a name, overwrite off, a folder
            assertTrue(shadowOf(detail).clickMenuItem(R.id.action_print_to_pdf));
            // Polls until the newest dialog is an AlertDialog that is showing.
            AlertDialog setup = PnaQueue.awaitValue("the PDF setup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
            ((EditText) setup.findViewById(R.id.outputPdfName)).setText("Damage");
            ((CheckBox) setup.findViewById(R.id.overwrite)).setChecked(false);
            setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Returns null until the activity has started the picker, so awaitValue keeps polling.
            var pick = PnaQueue.awaitValue("the folder picker", () -> shadowOf(detail).getNextStartedActivityForResult());
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
            // The "root" id in this tree uri is never used as a path: Folder serves dir for any
            // tree.
            shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "root")));
            if (run == 0) {
                Intent view = PnaQueue.awaitValue("the PDF opened", () -> {
                    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // after the picker's
                    return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
                });
                assertEquals("application/pdf", view.getType());
                // ISO-8859-1 maps every byte to exactly one character, so the binary JPEG data
                // survives and the text markers can still be searched.
                String pdf = new String(Files.readAllBytes(new File(Folder.dir, "Damage.pdf").toPath()), StandardCharsets.ISO_8859_1);
                // The trailing space matches the Pages dictionary written by ShadowPdfDocument for
                // exactly one page; "/Count 12" would not match.
                assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1 "));
                // Lets the first run's remaining main-thread work finish before the second run
                // opens the menu.
                for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
            }
        }
        // The second run must end with this toast, because the file exists and overwrite was
        // unchecked.
        PnaQueue.await("refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("File Damage.pdf already exists."));
    }
}
