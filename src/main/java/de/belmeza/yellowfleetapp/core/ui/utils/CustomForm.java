/*
 * Static helpers that open form screens for custom dialogs and remove queued form rows. The
 * launchForm and launchSubForm methods wrap their arguments in contract objects and hand them to
 * an ActivityResultLauncher the caller registered, so any result comes back through that
 * launcher's callback. launchAndForget instead starts FormActivity directly from the application
 * context on the UI thread, passing the dialog as JSON and flags as extras. It returns a future
 * that settles once that start attempt ends. deleteFormFromQueue removes the PNF rows for one
 * dialog that are still marked not to be sent.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.ui.FormActivity;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;

/**
 * Holds only static members, so calls share no state through this class.
 */
public class CustomForm
{
    // Exception to dismiss dialog from subform
    public static class DismissDialogException extends Exception
    {
    }

    /*******************************************************************************************
     * Delete form data from queue.
     *
     * @param id Dialog ID.
     * @param sourceId  Source ID.
     * @param pnfId  PNF ID.
     * @return Always true.
     ******************************************************************************************/
    public static boolean deleteFormFromQueue(int id,
                                              long sourceId,
                                              long pnfId)
    {
        // The delete goes through the PnfProvider content provider. A row matches only when its
        // status equals the do-not-send state and its dialog, source and PNF IDs all match. The
        // three IDs are bound as string arguments, while the status value is concatenated into the
        // selection. Rows with any other status, such as ones already waiting for upload, are left
        // in place.
        YellowFleetApp.getAppContext().getContentResolver().delete(PnfProvider.URI,
                                                                   "status = " + MSG_STATE.STATUS_DO_NOT_SEND.toDB() + " AND " +
                                                                   "dialogid= ? AND " +
                                                                   "sourceid = ? AND " +
                                                                   "pnfid = ?",
                                                                   new String[] {String.valueOf(id),
                                                                                 String.valueOf(sourceId),
                                                                                 String.valueOf(pnfId)});

        // The result does not reflect how many rows were deleted, so a call that matched nothing
        // still returns true.
        return true;
    }

    /***********************************************************************************************
     * Launch special form.
     *
     * @param launcher Launcher reference.
     * @param dialog Dialog table instance.
     * @param process Process for the dialog.
     * @param storage Current storage.
     * @param title Dialog title.
     * @param invoiceId Invoice ID.
     * @param mandatory Mandatory form.
     **********************************************************************************************/
    public static void launchForm(ActivityResultLauncher<Contracts.OpenFormSpecial> launcher,
                                  CustomDialogTable dialog,
                                  ProcessData process,
                                  long storage,
                                  String title,
                                  String invoiceId,
                                  boolean mandatory)
    {
        // The launcher must already be registered by the calling activity or fragment. Unlike the
        // OpenFormCustom overload, this contract also carries the process data.
        launcher.launch(new Contracts.OpenFormSpecial(dialog,
                                                      process,
                                                      storage,
                                                      title,
                                                      invoiceId,
                                                      mandatory));
    }

    /***********************************************************************************************
     * Launch special form.
     *
     * @param launcher Launcher reference.
     * @param dialog Dialog table instance.
     * @param storage Current storage.
     * @param title    Dialog title.
     * @param invoiceId Invoice ID.
     * @param mandatory Mandatory form.
     **********************************************************************************************/
    public static void launchForm(ActivityResultLauncher<Contracts.OpenFormCustom> launcher,
                                  CustomDialogTable dialog,
                                  long storage,
                                  String title,
                                  String invoiceId,
                                  boolean mandatory)
    {
        // Passes a fixed false as the second contract argument, so callers of this overload cannot
        // set it. All other arguments are forwarded unchanged.
        launcher.launch(new Contracts.OpenFormCustom(dialog,
                                                     false,
                                                     storage,
                                                     title,
                                                     invoiceId,
                                                     mandatory));
    }

    /***********************************************************************************************
     * Launch sub form.
     *
     * @param launcher Launcher reference.
     * @param subform Dialog table instance.
     * @param source Source ID.
     * @param parent Parent instance.
     * @param sourceType Type for parent.
     **********************************************************************************************/
    public static void launchSubForm(ActivityResultLauncher<Contracts.SubForm> launcher,
                                     CustomDialogTable subform,
                                     long source,
                                     long parent,
                                     FormSrcType sourceType)
    {
        // Forwards the sub form, source ID, parent ID and parent type unchanged to the SubForm
        // contract.
        launcher.launch(new Contracts.SubForm(subform,
                                              source,
                                              parent,
                                              sourceType));
    }

    /**********************************************************************************************
     * Launch and forget custom form.
     *
     * @param dialog Dialog to open.
     * @param mandatory Mandatory form.
     * @param idType If ID, find existing.
     * @return Completable future.
     *********************************************************************************************/
    public static ChainableFuture<Void> launchAndForget(CustomDialogTable dialog,
                                                        boolean mandatory,
                                                        PnfTable.ID_TYPE idType)
    {
        // The returned future is separate from the UI task, so callers see only completion or
        // failure and never a value.
        final ChainableFuture<Void> iCompletedFuture = ChainableFuture.incompleteFuture();

        // Schedules the work on the UI thread through runAsyncUI. The method returns before the
        // activity is started.
        ChainableFuture.runAsyncUI(() -> {
            // Must run before toJsonObject, so that the serialised dialog carries the ID type.
            dialog.setIdTypeIfNone(idType);

            // The whole dialog travels to FormActivity as a single JSON string extra.
            String json = dialog.toJsonObject().toString();

            // Starting an activity from the application context, not from an activity, requires
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws. TASK_ON_HOME makes leaving that new
            // task return to the home screen. The source type is fixed to CUSTOM_DIALOG, the
            // action to 0, and auto close to true.
            YellowFleetApp.getAppContext()
                          .startActivity(new Intent(YellowFleetApp.getAppContext(),
                                                    FormActivity.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                              Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                                                    .putExtra("param_dialog", json)
                                                    .putExtra("param_dialog_id", dialog.Id)
                                                    .putExtra("param_dialog_title", dialog.Title)
                                                    .putExtra("param_source_type", FormSrcType.CUSTOM_DIALOG.toDB())
                                                    .putExtra("param_action", 0)
                                                    .putExtra("param_form_required", mandatory)
                                                    .putExtra("param_form_driver_id_required", dialog.DriverAuthentication)
                                                    .putExtra("param_auto_close", true));
        }).whenCompleteAsync((v,e) -> {
            // A failure in the UI task, such as in JSON serialisation or startActivity, fails the
            // returned future. Otherwise the future completes with null. Completion only means the
            // activity was requested, not that the form was filled in.
            if (e != null)
                iCompletedFuture.completeExceptionally(e);
            else
                iCompletedFuture.complete(null);
        });

        return iCompletedFuture;
    }
}
