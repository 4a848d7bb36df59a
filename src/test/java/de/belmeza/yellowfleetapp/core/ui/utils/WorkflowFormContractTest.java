/*
 * Checks both directions of Contracts.OpenFormOnTour. createIntent turns a FormInputOnTour (dialog
 * table, workflow process data, pnf id, custom title) into an intent for FormActivity. parseResult
 * turns the intent that sentForm builds in FormFragment's shape back into a FormOutputOnTour. The
 * first test follows a workflow form at destination level; the second follows a tour form whose
 * data token carries a FormContractData.ProcessData instead. Process data and results travel as
 * Cupboard tokens, so the tests can compare them by identity.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.forms.model.DialogResult;
import de.belmeza.yellowfleetapp.forms.ui.FormActivity;
import de.belmeza.yellowfleetapp.forms.ui.FormFragment;
import de.belmeza.yellowfleetapp.tours.model.FormContractData;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;
import de.belmeza.yellowfleetapp.workflows.uidata.State;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A form opened from the workflow list goes to FormActivity for the workflow's destination and
 * comes back, as FormFragment hands it back, with the same process data and the form's results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkflowFormContractTest {

    /** The result intent as FormFragment.sendResult builds it for a form FormActivity opened with {@code opened}. */
    private static Intent sentForm(Intent opened, long pnfId, Object results) {
        // Only the dialog id, data token, custom title and source type are copied from the opened
        // intent. The pnf id is the caller's, so a test can tell whether parseResult reads the
        // returned value rather than the one sent. A missing dialog id comes back as 0, and a
        // missing source type is looked up as -1. The results are put into the Cupboard here, and
        // only their key travels in the intent.
        return new Intent().putExtra(FormFragment.PARAMETER_DIALOG_ID, opened.getIntExtra(FormFragment.PARAMETER_DIALOG_ID, 0))
                           .putExtra(FormFragment.PARAMETER_PNF_ID, pnfId)
                           .putExtra(FormFragment.PARAMETER_DATA_TOKEN, Cupboard.from(FormFragment.PARAMETER_DATA_TOKEN, opened.getExtras()))
                           .putExtra(FormFragment.PARAMETER_DIALOG_TITLE, opened.getStringExtra(FormFragment.PARAMETER_CUSTOM_TITLE))
                           .putExtra(FormFragment.PARAMETER_SOURCE_TYPE, FormSrcType.get(opened.getIntExtra(FormFragment.PARAMETER_SOURCE_TYPE, -1)).toDB())
                           .putExtra(FormFragment.PARAMETER_RESULT_KEY, Cupboard.instance().put(results));
    }

    @Test
    public void aWorkflowFormComesBackWithItsProcessDataAndResults() {
        final CustomDialogTable table = new CustomDialogTable();
        table.Id = 7;
        table.Title = "Unloading check";
        final ProcessData process = new ProcessData(new State.Builder(Node.TYPE.STATE, new HashMap<>()).create(),
                                                    new Level.Info(Level.WHERE.LEVEL_DESTINATION, 200L));
        final Contracts.OpenFormOnTour contract = new Contracts.OpenFormOnTour();

        final Intent opened = contract.createIntent(RuntimeEnvironment.getApplication(), new Contracts.FormInputOnTour(table, process, 55L, "Ramp 3"));
        assertEquals(FormActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(FormSrcType.DESTINATION.toDB(), opened.getIntExtra(FormFragment.PARAMETER_SOURCE_TYPE, -1));
        assertEquals(200L, opened.getLongExtra(FormFragment.PARAMETER_PORTAL_ID, 0));
        assertEquals(55L, opened.getLongExtra(FormFragment.PARAMETER_PNF_ID, 0));
        assertEquals("Ramp 3", opened.getStringExtra(FormFragment.PARAMETER_CUSTOM_TITLE));
        assertTrue(opened.getBooleanExtra(FormFragment.PARAMETER_IS_TOUR, false));

        final List<DialogResult> results = List.of(new DialogResult(new CustomDialogTable.CustomDialogEntry()));
        // The returned pnf id is 56, not the 55 that was sent, so the check on PnfId proves it is
        // read from the returned intent.
        final Contracts.FormOutputOnTour result = contract.parseResult(Activity.RESULT_OK, sentForm(opened, 56L, results));
        assertEquals(7, result.DialogID);
        // The title is "Ramp 3", the custom title, and not the table's "Unloading check": the
        // custom title is what goes back as the dialog title.
        assertEquals("Ramp 3", result.Title);
        assertEquals(FormSrcType.DESTINATION, result.SourceType);
        assertEquals(56L, result.PnfId);
        // assertSame: the result holds the very ProcessData object passed in, carried through the
        // data token rather than rebuilt.
        assertSame(process, result.ProcessData);
        assertSame(results, result.ResultKey.get());
    }

    @Test
    public void aTourFormComesBackWithoutWorkflowDataAndReleasesItsResults() {
        final FormContractData.ProcessData tour = new FormContractData.ProcessData(null, null);
        final Intent opened = new Intent().putExtra(FormFragment.PARAMETER_DATA_TOKEN, Cupboard.instance().put(tour))
                                          .putExtra(FormFragment.PARAMETER_SOURCE_TYPE, FormSrcType.SHIPMENT.toDB());

        final Contracts.FormOutputOnTour result = new Contracts.OpenFormOnTour().parseResult(Activity.RESULT_OK, sentForm(opened, 57L, List.of()));
        // The tour's data is not a workflow ProcessData, so the ProcessData field stays null while
        // processData() still returns the tour object.
        assertNull(result.ProcessData);
        assertSame(tour, result.processData());
        // getSafe gives null: once a tour form's result is parsed, its results are no longer held.
        assertNull(result.ResultKey.getSafe());
    }
}
