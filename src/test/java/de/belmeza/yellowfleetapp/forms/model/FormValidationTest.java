/*
 * Tests Backend's completeness check, its per-field state list and how it stores a first picture,
 * on forms built in memory. field builds text entries, and backendOf wraps them in a
 * CustomDialogTable and a Backend. Both the construction and the validation post work to the main
 * looper, so the looper is drained before results are read through getValue.
 */
package de.belmeza.yellowfleetapp.forms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.CustomDialogTable.CustomDialogEntry;
import de.belmeza.yellowfleetapp.database.CustomDialogTable.CustomDialogEntry.FORM_ELEMENT;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogBaseView.SummaryType;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A form is complete only when every mandatory field has a value; each field gets its state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormValidationTest
{
    /** The app's context for the form code, without starting the whole app. */
    @Before
    public void appContext() throws Exception
    {
        // The test config uses a plain Application, so YellowFleetApp is created by hand.
        // attachBaseContext is protected in ContextWrapper, so it is called by reflection with
        // setAccessible, using the Robolectric application as base.
        final YellowFleetApp app = new YellowFleetApp();
        final Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
    }

    /**
     * Every field is a TYPE_TEXT30 entry unless the caller changes Type afterwards; an empty value
     * counts as not filled.
     */
    private static CustomDialogEntry field(String title, boolean mandatory, String value)
    {
        final CustomDialogEntry e = new CustomDialogEntry();
        e.Title = title;
        e.Type = FORM_ELEMENT.TYPE_TEXT30;
        e.Mandatory = mandatory;
        e.Value = value;
        return e;
    }

    private static Backend backendOf(CustomDialogEntry... entries) throws Exception
    {
        final CustomDialogTable form = new CustomDialogTable();
        form.Id = 7;
        form.Title = "Check";
        form.Entries = entries;
        final Backend backend = new Backend(new BackendData(form, FormSrcType.CUSTOM_DIALOG, 0, 4711));
        // Draining the looper here runs work posted while Backend was constructed, before any test
        // calls into it.
        shadowOf(Looper.getMainLooper()).idle();
        return backend;
    }

    @Test
    public void anEmptyMandatoryFieldKeepsTheFormIncomplete() throws Exception
    {
        final Backend backend = backendOf(field("Name", true, ""), field("Remark", false, ""));

        // The mandatory "Name" is empty, so the check returns false; the idle that follows
        // publishes the field states.
        assertFalse(backend.allItemsAreSet(false));
        shadowOf(Looper.getMainLooper()).idle();

        // One state per field, in order: Name is mandatory and empty, so it gets ERROR at pos 0,
        // while the optional, empty Remark only gets INFO.
        final List<Backend.StateData> states = backend.getItemForState().getValue();
        assertEquals(2, states.size());
        assertEquals(SummaryType.ERROR, states.get(0).type());
        assertEquals(0, states.get(0).pos());
        assertEquals(SummaryType.INFO, states.get(1).type());
    }

    @Test
    public void theFirstPictureAddedToAnEmptyFieldIsKept() throws Exception
    {
        final CustomDialogEntry photo = field("Photo", false, "");
        photo.Type = FORM_ELEMENT.TYPE_PICTURE;
        final Backend backend = backendOf(photo);
        final java.io.File picture = java.io.File.createTempFile("damage", ".jpg");

        // Position 0 is the only field, the picture field.
        backend.addValue(picture.getAbsolutePath(), 0);

        // The stored value is not the temp file's path but a directory that holds exactly one
        // file.
        final java.io.File stored = new java.io.File(backend.data().getValue().get(0).getValue());
        assertTrue(stored.isDirectory());
        assertEquals(1, stored.listFiles().length);
    }

    @Test
    public void filledMandatoryFieldsCompleteTheForm() throws Exception
    {
        // The mandatory field holds "Jane", and the empty optional Remark does not block
        // completion.
        assertTrue(backendOf(field("Name", true, "Jane"), field("Remark", false, "")).allItemsAreSet(false));
    }
}
