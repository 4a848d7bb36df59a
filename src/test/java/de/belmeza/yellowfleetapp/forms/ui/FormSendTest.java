package de.belmeza.yellowfleetapp.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A form received by PNA 513, opened as the forms list opens it, filled in and sent, is queued as a PNF in customdialogqueue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class FormSendTest {

    private static String first(Uri uri, String where, String column) {
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(uri, null, where, null, "_id DESC")) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void aReceivedFormFilledInIsQueuedAsPnf() throws Exception {
        MessagingTestApp.deviceWithImei();
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        // the portal sends form 42 on position 3, no driver authentication, one mandatory text field
        String xml = "<d i=\"42\" n=\"Damage report\" p=\"3\" dm=\"0\"><es><e n=\"Remark\" t=\"6\" m=\"1\" p=\"0\"/></es></d>";
        PortalMsgIn.processPna("PNA|0|1|1|513|42|" + CompressibleJSONObject.escape(xml) + "|*").get(10, TimeUnit.SECONDS);
        assertTrue(PnaQueue.newest(513).contains("|513|42|0|"));

        CustomDialogTable form;
        try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(SettingsProvider.getUri(70), null, "position = 3", null, null)) {
            assertTrue(c.moveToFirst());
            form = CustomDialogTable.getItem(c);
        }
        // as FormsDraftFragment opens a draft
        FormActivity screen = Robolectric.buildActivity(FormActivity.class, new Contracts.OpenForm()
                .createIntent(YellowFleetApp.getAppContext(), new Contracts.FormInputCustom(form, false, 0L, "", false))).setup().get();
        PnaQueue.await("the form's text field", () -> editText(screen.findViewById(R.id.fragmentXml)) != null);
        editText(screen.findViewById(R.id.fragmentXml)).setText("Dent left door");

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_send));
        String data = PnaQueue.awaitValue("the PNF of form 42", () -> first(PnfProvider.URI, "dialogid = 42", "data"));
        assertTrue(data, data.contains("Dent left door"));
        assertEquals("Damage report", first(PnfProvider.URI, "dialogid = 42", "title"));
        PnaQueue.await("the form closed", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
