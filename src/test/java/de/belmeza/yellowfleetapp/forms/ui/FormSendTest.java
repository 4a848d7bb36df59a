/*
 * Exercises the forms feature through real screens. receiveForm42 prepares the device, awaits
 * PnaDescriptions and feeds a 513 message holding form 42 as escaped XML. Tests then open
 * FormActivity or FormsListActivity and poll with PnaQueue.await or awaitValue until views,
 * dialogs or PnfProvider rows appear. first reads the newest matching provider row, editText and
 * find search view trees depth first, and drawnOnScreen checks that a view is really visible. find
 * is package-visible, and SubFormTest uses it too.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.ui.event.GraphUiEvent;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A form received by PNA 513, opened as the forms list opens it, filled in and sent, is queued as a PNF in customdialogqueue; the forms list shows its marks and its saved draft. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class FormSendTest {

    /**
     * Sorting by _id descending makes the newest matching row win. The where clause is passed raw
     * with no selection arguments. A null cursor yields null; try-with-resources skips close on a
     * null resource.
     */
    private static String first(Uri uri, String where, String column) {
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(uri, null, where, null, "_id DESC")) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    /**
     * Depth first in child order, returning the first EditText found. A leaf that is not an
     * EditText fails the loop condition and yields null.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        T e = null;
        // The e == null condition stops the loop at the first match; a non-ViewGroup leaf that
        // does not match returns null.
        for (int i = 0; e == null && v instanceof ViewGroup g && i < g.getChildCount(); i++) e = find(g.getChildAt(i), type);
        return e;
    }

    /** Shown, drawn (an image or a background/foreground) and measured inside the window. */
    private static boolean drawnOnScreen(View v) {
        int[] at = new int[2];
        // Window coordinates are checked against the root view's size. For example, a 100x40 view
        // at (10, 20) in a 480x800 window passes, while at x = 400 it fails because 400 + 100 >
        // 480.
        v.getLocationInWindow(at);
        View window = v.getRootView();
        // An ImageView counts as drawn only with a drawable; any other view needs a background or
        // a foreground.
        boolean drawn = v instanceof ImageView i ? i.getDrawable() != null : v.getBackground() != null || v.getForeground() != null;
        return v.isShown() && drawn && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= window.getWidth() && at[1] + v.getHeight() <= window.getHeight();
    }

    private static void receiveForm42() throws Exception {
        MessagingTestApp.deviceWithImei();
        // Message descriptions must be loaded before the 513 arrives; the wait throws after 10
        // seconds.
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        // the portal sends form 42 on position 3, no driver authentication, one mandatory text field
        String xml = "<d i=\"42\" n=\"Damage report\" p=\"3\" dm=\"0\"><es><e n=\"Remark\" t=\"6\" m=\"1\" p=\"0\"/></es></d>";
        // The XML is escaped before it goes between the '|' separators of the message.
        PortalMsgIn.processPna("PNA|0|1|1|513|42|" + CompressibleJSONObject.escape(xml) + "|*").get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theFormsListMarksAFormThePortalRequiresAtAppStart() throws Exception {
        receiveForm42();
        // the portal ties the form to the app start, required (PNA 150); never sent yet, so it is due
        PortalMsgIn.processPna("PNA|0|1|1|150|0|{\"events\":[{\"type\":\"app.start\",\"action\":\"form\","
                + "\"data\":{\"id\":\"Damage report\",\"required\":true}}]}|*").get(10, TimeUnit.SECONDS);
        FormsListActivity screen = Robolectric.buildActivity(FormsListActivity.class).setup().get();
        // Polling goes on while the list is missing, empty or its first row's text1 is not "Damage
        // report"; the matching row is then returned.
        View row = PnaQueue.awaitValue("the form's row", () -> {
            ListView list = find(screen.getWindow().getDecorView(), ListView.class);
            return list != null && list.getChildCount() > 0
                    && "Damage report".contentEquals(((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText()) ? list.getChildAt(0) : null;
        });
        // A mark that is hidden, GONE, without an image, or outside the window fails
        // drawnOnScreen, so the wait times out.
        PnaQueue.await("the required mark", () -> drawnOnScreen(row.findViewById(R.id.mark_required)));
        PnaQueue.await("the ready mark", () -> drawnOnScreen(row.findViewById(R.id.ready)));
    }

    @Test
    public void aDraftSavedWithoutItsRequiredValueShowsItsErrorMarkAndIsDeletedFromTheSavedList() throws Exception {
        receiveForm42();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, new Contracts.OpenForm()
                .createIntent(YellowFleetApp.getAppContext(), new Contracts.FormInputCustom(FormUtils.fetchTemplate(42), false, 0L, "", false))).setup().get();
        PnaQueue.await("the form's text field", () -> editText(form.findViewById(R.id.fragmentXml)) != null);
        // clickMenuItem returns true only when the save item was handled, even though the
        // mandatory remark is empty.
        assertTrue(shadowOf(form).clickMenuItem(R.id.action_save_form)); // the remark left empty
        // A draft is a PNF of dialog 42 with status STATUS_DO_NOT_SEND. The same clause is used
        // first to wait for the draft and at the end to wait for its removal.
        String draft = "dialogid = 42 AND status = " + MSG_STATE.STATUS_DO_NOT_SEND.toDB();
        PnaQueue.await("the draft saved", () -> first(PnfProvider.URI, draft, "title") != null);

        FormsListActivity screen = Robolectric.buildActivity(FormsListActivity.class).setup().get();
        find(screen.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1, false); // the tab "saved"
        View row = PnaQueue.awaitValue("the draft's row", () -> {
            // The first RecyclerView in the tree is taken as the saved list, and its first child
            // as the draft row.
            RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class);
            return list != null && list.getChildCount() > 0 ? list.getChildAt(0) : null;
        });
        PnaQueue.await("the error mark, rename and delete", () -> drawnOnScreen(row.findViewById(R.id.error_image))
                && drawnOnScreen(row.findViewById(R.id.btn_edit)) && drawnOnScreen(row.findViewById(R.id.btn_delete)));
        row.findViewById(R.id.btn_delete).performClick();
        // The positive button is returned only once a dialog is showing with exactly this
        // question, so the click cannot hit an older dialog.
        PnaQueue.awaitValue("the question to delete", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView m && "Delete the saved form?".contentEquals(m.getText())
                ? d.getButton(DialogInterface.BUTTON_POSITIVE) : null).performClick();
        PnaQueue.await("the draft deleted", () -> first(PnfProvider.URI, draft, "title") == null);
    }

    @Test
    public void aReceivedFormFilledInIsQueuedAsPnf() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        // the portal sends form 42 on position 3, no driver authentication, one mandatory text field
        String xml = "<d i=\"42\" n=\"Damage report\" p=\"3\" dm=\"0\"><es><e n=\"Remark\" t=\"6\" m=\"1\" p=\"0\"/></es></d>";
        PortalMsgIn.processPna("PNA|0|1|1|513|42|" + CompressibleJSONObject.escape(xml) + "|*").get(10, TimeUnit.SECONDS);
        // The queued 513 answer carries form id 42 followed by 0.
        assertTrue(PnaQueue.newest(513).contains("|513|42|0|"));

        CustomDialogTable form;
        // The received form is read back by its position 3, which matches p in the XML, and turned
        // into a CustomDialogTable.
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(SettingsProvider.getUri(70), null, "position = 3", null, null)) {
            assertTrue(c.moveToFirst());
            form = CustomDialogTable.getItem(c);
        }
        // as FormsDraftFragment opens a draft
        FormActivity screen = Robolectric.buildActivity(FormActivity.class, new Contracts.OpenForm()
                .createIntent(YellowFleetApp.getAppContext(), new Contracts.FormInputCustom(form, false, 0L, "", false))).setup().get();
        PnaQueue.await("the form's text field", () -> editText(screen.findViewById(R.id.fragmentXml)) != null);
        // The form's only EditText is the mandatory Remark, so this fills the form.
        editText(screen.findViewById(R.id.fragmentXml)).setText("Dent left door");

        // Sending stores a PNF for dialog 42 whose data contains the typed text and whose title is
        // the form name; the screen then finishes with RESULT_OK.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_send));
        String data = PnaQueue.awaitValue("the PNF of form 42", () -> first(PnfProvider.URI, "dialogid = 42", "data"));
        assertTrue(data, data.contains("Dent left door"));
        assertEquals("Damage report", first(PnfProvider.URI, "dialogid = 42", "title"));
        PnaQueue.await("the form closed", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void formsDueBeforeTheDriverIsKnownAllOpenWhenThePortalAssignsHim() throws Exception {
        receiveForm42();
        MessageRegistrar.get().registerModules();   // as YellowFleetApp.init does
        String xml = "<d i=\"43\" n=\"Load check\" p=\"4\" dm=\"0\"><es><e n=\"Remark\" t=\"6\" m=\"1\" p=\"0\"/></es></d>";
        // Form 43 arrives after registerModules, so both forms exist before the forms list screen
        // is built.
        PortalMsgIn.processPna("PNA|0|1|1|513|43|" + CompressibleJSONObject.escape(xml) + "|*").get(10, TimeUnit.SECONDS);
        Robolectric.buildActivity(FormsListActivity.class).setup();   // the main screen, which opens the forms
        // both forms are due while the app still waits for the portal to name the driver
        for (int id : new int[]{42, 43})
            PnaQueue.await("form " + id + " due", Graph.instance().start(Void.class, "yf.graph.event.ui.show.form.at",
                    new GraphUiEvent.FormData(FormUtils.fetchTemplate(id), PnfTable.ID_TYPE.DIALOG))::isDone);
        // The 83 message arrives only after both forms are due; the test then expects both to
        // open.
        PortalMsgIn.processPna("PNA|0|1|1|83|4711CD|Erika Beispiel|*").get(10, TimeUnit.SECONDS);

        Set<Integer> opened = new HashSet<>();
        PnaQueue.await("both forms opened", () -> {
            // Started activity intents are drained one by one, and only FormActivity intents
            // count, keyed by param_dialog_id. The set lives outside the lambda, so an intent
            // consumed in an earlier poll still counts.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (FormActivity.class.getName().equals(i.getComponent().getClassName())) opened.add(i.getIntExtra("param_dialog_id", 0));
            return opened.equals(Set.of(42, 43));
        });
    }
}
