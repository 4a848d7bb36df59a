/*
 * Follows a sub-form through saving and sending. Form 42 with sub-form 43 arrives by 513, and
 * tapping the entry makes FormActivity start SubFormActivity for a result. The test builds that
 * activity from the captured intent, saves it and hands its result back with receiveResult,
 * because Robolectric only records started activities. The saved child stays in PnfProvider as
 * STATUS_DO_NOT_SEND until the parent is sent and the question accepted. After that, the child's
 * parentpnfid equals the parent's pnfid. Last, it checks the forms list setting dialog and that
 * picking ask stores SendSubForms.ASK.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogSubFormView;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A form with a sub-form: the sub-form is filled and saved from the form, then both are sent, the sub-form as its own PNF tied to the parent; the forms list offers how sub-forms are sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class SubFormTest {

    /** {parentpnfid, data, status, pnfid} of the newest PNF of the dialog, or null. */
    private static String[] pnf(int dialogId) {
        // The fixed projection makes indices 0 to 3 match the returned array; the dialog id is
        // bound as a selection argument, and _id DESC puts the newest row first.
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, new String[]{"parentpnfid", "data", "status", "pnfid"},
                "dialogid = ?", new String[]{String.valueOf(dialogId)}, "_id DESC")) {
            return c != null && c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
        }
    }

    /** Shown with its words, measured inside the window. */
    private static boolean wordedOnScreen(TextView v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = v.getRootView();
        // Same window bounds check as FormSendTest.drawnOnScreen, but it requires non-empty text
        // instead of a drawable.
        return v.isShown() && v.getText().length() > 0 && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= window.getWidth() && at[1] + v.getHeight() <= window.getHeight();
    }

    @Test
    public void aSavedSubFormIsSentWithItsParent() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        // form 42 holds sub-form 43 (one mandatory text field) as its second entry
        String xml = "<d i=\"42\" n=\"Damage report\" p=\"3\" dm=\"0\"><es><e n=\"Remark\" t=\"6\" m=\"0\" p=\"0\"/>"
                + "<e n=\"Damages\" t=\"13\" m=\"0\" p=\"1\"><d i=\"43\" n=\"Damage\"><es><e n=\"Part\" t=\"6\" m=\"1\" p=\"0\"/></es></d></e></es></d>";
        PortalMsgIn.processPna("PNA|0|1|1|513|42|" + CompressibleJSONObject.escape(xml) + "|*").get(10, TimeUnit.SECONDS);
        CustomDialogTable form = FormUtils.fetchTemplate(42);   // the template, as the saved-forms list reads it
        FormActivity screen = Robolectric.buildActivity(FormActivity.class, new Contracts.OpenForm()
                .createIntent(YellowFleetApp.getAppContext(), new Contracts.FormInputCustom(form, false, 0L, "", false))).setup().get();

        // the driver taps the sub-form entry; with none saved yet, a new sub-form opens
        PnaQueue.awaitValue("the sub-form entry", () -> FormSendTest.find(screen.findViewById(R.id.fragmentXml), CustomDialogSubFormView.class))
                .findViewById(R.id.clickContainer).performClick();
        // This is null until the tap has started the sub-form, so awaitValue polls for it.
        ShadowActivity.IntentForResult opened = PnaQueue.awaitValue("the sub-form started", () -> shadowOf(screen).getNextStartedActivityForResult());
        SubFormActivity sub = Robolectric.buildActivity(SubFormActivity.class, opened.intent).setup().get();
        PnaQueue.awaitValue("the sub-form's text field", () -> FormSendTest.find(sub.findViewById(R.id.fragmentXml), EditText.class)).setText("Left door");
        assertTrue(shadowOf(sub).clickMenuItem(R.id.action_save_form));
        PnaQueue.await("the sub-form saved and closed", sub::isFinishing);
        // Passing the sub-form's result code and intent back lets the parent pick up the saved
        // child.
        shadowOf(screen).receiveResult(opened.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());

        String[] saved = PnaQueue.awaitValue("the saved sub-form, held back", () -> pnf(43));
        // pnf returns strings, so the draft status is compared in its string form.
        assertEquals(String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), saved[2]);
        // sending the parent asks whether its saved sub-form goes too
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_send));
        // The dialog is accepted only once its positive button is visible.
        PnaQueue.awaitValue("the sub-form question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing()
                && d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE ? d.getButton(DialogInterface.BUTTON_POSITIVE) : null).performClick();
        // Polls until form 42 has a PNF whose status differs from the draft status, that is, once
        // the parent has been queued.
        String[] parent = PnaQueue.awaitValue("the PNF of form 42", () -> { String[] p = pnf(42); return p != null && !p[2].equals(saved[2]) ? p : null; });
        String[] child = pnf(43);
        // The parent carries parentpnfid "0", and the child points at the parent's pnfid.
        assertEquals("0", parent[0]);
        assertEquals(parent[3], child[0]);
        assertTrue(child[1], child[1].contains("Left door"));
        // The child has left the draft status it was saved with.
        assertNotEquals(saved[2], child[2]);

        // the forms list's setting offers three worded choices of how sub-forms are sent; the driver picks asking
        FormsListActivity list = Robolectric.buildActivity(FormsListActivity.class).setup().get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.open_settings));
        // Waits for the dialog that contains action_ask; each of the three choices must show
        // non-empty text inside the window.
        AlertDialog choices = PnaQueue.awaitValue("the sub-form setting", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing()
                && d.findViewById(R.id.action_ask) != null ? d : null);
        for (int id : new int[]{R.id.action_anyway, R.id.action_ask, R.id.action_never})
            assertTrue(wordedOnScreen(choices.findViewById(id)));
        choices.findViewById(R.id.action_ask).performClick();
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The setting is polled because it is read only after the positive button's handler has
        // run.
        PnaQueue.await("asking set", () -> ConfigurationManager.Forms.sendSubForms() == ConfigurationManager.Forms.SendSubForms.ASK);
    }
}
