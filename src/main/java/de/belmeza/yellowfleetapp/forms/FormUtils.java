/*
 * Helpers for saved form records (pnf rows) and the screens that edit them, built mostly on the
 * content provider behind PnfProvider and on rows whose status is STATUS_DO_NOT_SEND. Parent and
 * sub forms are linked by a sub form's parentpnfid holding the parent's pnfid, and one form may
 * span several rows that share a pnfid and differ in their fragment number. Other helpers build
 * launch bundles or contract objects for the form screens, and pick a pnf ID not yet used as a
 * pnfid or parentpnfid while a progress dialog is shown, then pass it to the current fragment or
 * activity instance. The media part creates per-form directories and, no more than once per seven
 * days, deletes files under the media dialog path that no stored row references.
 */
package de.belmeza.yellowfleetapp.forms;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.forms.model.DialogResult;
import de.belmeza.yellowfleetapp.forms.ui.FormActivity;
import de.belmeza.yellowfleetapp.forms.ui.FormFragment;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.tours.model.FormContractData;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.tours.model.Level;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Holds only static members; the shared state lives in the provider rows, the media directory tree
 * and one preference key.
 */
public class FormUtils {

    /**
     * Log tag passed to every Logger call and failure logger in this class.
     */
    public static final String TAG = "YFForm";
    /**
     * Tag built from the fully qualified FormFragment class name plus a fixed suffix.
     */
    public static final String F_TAG = FormFragment.class.getName()+".fm.tag";

    public enum ModificationState {
        UNMODIFIED, CUSTOM_TITLE_EMPTY, MODIFIED
    }

    /**
     * Passed through to sub form launches, and stored as HIDE in the launch bundle of a pending
     * tour form; as an enum it can travel as a Serializable extra.
     */
    public enum SaveBehavior {
        AUTO,
        SHOW,
        HIDE,
    }

    /**
     * Returns true when at least one held-back row exists for the given dialog ID; a null cursor
     * yields false, and try-with-resources skips closing a null resource.
     */
    public static boolean savedFormForThisDraft(long dialogID) {
        try (Cursor data = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.CONTENT_URI, null, "status = ? AND dialogid = ? ", new String[]{String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), String.valueOf(dialogID)}, null)) {

            return data != null && data.getCount() > 0;
        }
    }

    /**
     * Shows a non-cancelable input dialog prefilled with the current custom title (non-empty, at
     * most 100 characters) and titled with the form's default title. The returned future completes
     * with the stored title, or fails when the user picks anything but the positive button or the
     * database write fails. The same request code 1 is given to both advance and showForResult so
     * the result reaches this callback.
     */
    public static <F extends Fragment> ChainableFuture<String> changeCustomTitleWithUI(F sender, PnfTable pnf, Consumer<F> dismiss) {
        final var promise = ChainableFuture.<String>incompleteFuture();

        // The ID is read once, so the callback writes to the row that was open when the dialog was
        // requested, even if the pnf object's field changes meanwhile.
        final long PNF_ID = pnf.PnfId;
        BaseDialogInline.advance(
                sender, 1, new BaseInputDialog.Builder(sender)
                        .setInputCanBeEmpty(false)
                        .setMessage(R.string.form_result_title)
                        .setScanButtons(0)
                        .setInputValue(pnf.ChangedTitle)
                        .setInputCanBeEmpty(false)
                        .setInputMaxLength(100)
                        .setNegativeButton(android.R.string.cancel)
                        .setPositiveButton(android.R.string.ok)
                        .setCancelable(false)
                        .setCancelableByNav(false)
                        .setTitle(pnf.Title),
                (current, action) -> {
                    // We are only interested in positive actions.
                    if (action.action() != BaseDialog.ACTION_POSITIVE) {
                        // Failing the promise lets callers run their cancel path; the title is not
                        // written.
                        promise.completeExceptionally(new IllegalStateException("Cancelled by used"));
                        return;
                    }

                    // A failing dismiss callback is swallowed, so the new title is still stored.
                    try {
                        if (dismiss != null) dismiss.consume(current);
                    } catch (Throwable ignore) {
                    }

                    changeTitleOfSavedForm(PNF_ID, action.content())
                            .whenCompleteAsync((result, ex) -> {
                                // On success the result is the non-empty title from the dialog;
                                // otherwise the cause of the reported exception, not the exception
                                // itself, is passed on.
                                if (result != null){
                                    promise.complete(result);
                                } else {
                                    promise.completeExceptionally(ex.getCause());
                                }
                            });
                }

        ).showForResult(sender, 1);

        return promise;
    }

    /**
     * Writes the title into the ctitle column of every row with the given pnfid on a background
     * thread and completes with that title. When no row was updated, the SQLException fails the
     * future, and the failure logger attached at the end records any error without changing the
     * outcome.
     */
    public static ChainableFuture<String> changeTitleOfSavedForm(long pnfID, String title) {

        return ChainableFuture
                .<String>produceAsync(() -> {

                    var cv = new ContentValues();
                    cv.put("ctitle", title);

                    final var contentResolver = YellowFleetApp.getAppContext().getContentResolver();
                    var result = contentResolver.update(PnfProvider.URI, cv, "pnfid = ?", new String[]{String.valueOf(pnfID)});
                    if (result <= 0) {
                        throw new SQLException("Custom form name could not be written.");
                    }

                    return title;
                })
                .whenCompleteAsync(Logger.onFailedResult(TAG, "changeTitleOfSavedForm()"));
    }

    /**
     * Removes only held-back rows; the argument is matched against the pnfid column, so every
     * fragment row of that form goes at once.
     */
    public static void deleteFormFromQueue(long dialogId) {
        final var contentResolver = YellowFleetApp.getAppContext().getContentResolver();
        contentResolver.delete(PnfProvider.URI, "status = ? AND pnfid = ?", new String[]{String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), String.valueOf(dialogId)});
    }

    /**
     * A sub form can always be removed. A parent form can be removed only while none of its sub
     * form rows has a status other than STATUS_DO_NOT_SEND; a null cursor counts as no such rows.
     */
    public static boolean canBeRemoved(PnfTable table) {
        if (table.ParentPnfId != 0) {
            // It is a subform
            return true;
        }

        // It is a global form, so we need to check if there not sent sub forms.
        // In case there are subforms not sent yet, we cannot remove the parent form.
        final var contentResolver = YellowFleetApp.getAppContext().getContentResolver();
        // Example: parent 42 whose sub rows are all held back gives a count of 0 and true; a
        // single sub row in any other status gives false.
        try (Cursor data = contentResolver.query(PnfProvider.URI, new String[]{"_id"}, "parentpnfid = ? AND status <> ?",
                new String[]{String.valueOf(table.PnfId), String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB())}, null)) {

            return data == null || data.getCount() == 0;
        }
    }

    /**
     * Deletes only held-back rows. For a parent form, its own rows and its held-back sub form rows
     * go in one statement, while sub forms in any other status stay; for a sub form only its own
     * rows go.
     */
    public static void deleteSavedForm(PnfTable table) {
        final var contentResolver = YellowFleetApp.getAppContext().getContentResolver();

        if (table.ParentPnfId == 0) {
            // If global form, delete all not yet send sub forms.
            contentResolver.delete(PnfProvider.URI, "(pnfid = ? OR parentpnfid = ?) AND status = ?",
                    new String[]{String.valueOf(table.PnfId), String.valueOf(table.PnfId), String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB())});
        } else {
            contentResolver.delete(PnfProvider.URI, "pnfid = ? AND status = ?",
                    new String[]{String.valueOf(table.PnfId), String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB())});
        }
    }

    /**
     * Loads a custom dialog definition by _id from the settings provider; a missing row ends in an
     * unchecked Resources.NotFoundException, while parsing the row may throw JSONException.
     */
    public static CustomDialogTable fetchTemplate(int id) throws JSONException {
        try (Cursor data = YellowFleetApp.getAppContext().getContentResolver().query(SettingsProvider.getUri(SettingsProvider.CONTENT_CUSTOM_DIALOGS), null, "_id = ? ", new String[]{String.valueOf(id)}, null)) {

            if (data != null && data.moveToFirst()) {
                return CustomDialogTable.getItem(data);
            }
        }

        throw new Resources.NotFoundException("Template for "+id+" is not available.");
    }

    /**
     * Returns the DialogId of the first row with the given pnfid; no sort order is given, so with
     * several fragment rows the provider's order decides which one is read.
     */
    public static int retrieveParentDialogID(long pnfID) throws JSONException {
        try (Cursor data = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, "pnfid = ?", new String[]{String.valueOf(pnfID)}, null)) {
            if (data != null && data.moveToFirst()) {
                return PnfTable.getItem(data).DialogId;
            }
        }

        throw new Resources.NotFoundException("Parent form could not be found for "+pnfID);
    }

    /**
     * Returns the sub forms of a parent, with all fragments of one sub form merged into a single
     * object. A dialogID of -1 means any dialog, and doNotSend limits the query to held-back rows.
     * The returned objects are the parsed rows themselves, altered in place.
     */
    public static List<PnfTable> fetchAnySubForms(long pnfID, int dialogID, boolean doNotSend) throws JSONException {
        var selection = "parentpnfid = ?";
        if (dialogID != -1) {
            selection = "parentpnfid = ? AND dialogid = ?";
        }
        if (doNotSend) {
            selection += " AND status = ?";
        }
        // Arguments are added in the same order as the placeholders: parentpnfid, then dialogid,
        // then status.
        var selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(pnfID));
        if (dialogID != -1) {
            selectionArgs.add(String.valueOf(dialogID));
        }
        if (doNotSend) {
            selectionArgs.add(String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()));
        }

        // Rows are grouped by pnfid, since the fragments of one form share it; being a HashMap,
        // the result order does not follow the query order.
        var forms = new HashMap<Long, List<PnfTable>>();

        try (Cursor data = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, selection, selectionArgs.toArray(new String[0]), null)) {
            if (data != null && data.moveToFirst()) {
                do {
                    var form = PnfTable.getItem(data);
                    var formPartList = forms.get(form.PnfId);
                    if (formPartList == null) {
                        forms.put(form.PnfId, formPartList = new ArrayList<>());
                    }

                    formPartList.add(form);
                } while (data.moveToNext());
            }
        }

        var result = new ArrayList<PnfTable>();

        if (!forms.isEmpty()) {
            for (var formGroup : forms.values()) {
                PnfTable masterForm;
                // Example: fragments 2 and 1 holding 3 and 2 entries sort to 1, 2; the object of
                // fragment 1 becomes the master with all 5 entries, fragment 1's first, and its
                // FragmentCounter is set to 1.
                if (formGroup.size() > 1) {

                    // Sort it, so the fragments are in their original ascending order.
                    formGroup.sort((pnf1, pnf2) -> pnf1.Fragment - pnf2.Fragment);

                    // Combine them into one form.
                    final var customEntries = new ArrayList<CustomDialogTable.CustomDialogEntry>();
                    for (var subForm : formGroup) {
                        customEntries.addAll(Arrays.asList(subForm.Data));
                    }

                    // Take the first sub form in the list and attach all values.
                    masterForm = formGroup.get(0);
                    masterForm.Data = customEntries.toArray(new CustomDialogTable.CustomDialogEntry[0]);
                    masterForm.FragmentCounter = 1;
                } else {
                    masterForm = formGroup.get(0);
                }

                // Reset the positional values of the entries.
                for (int i = 0; i < masterForm.Data.length; i++) {
                    masterForm.Data[i].ViewPosition = i;
                }

                result.add(masterForm);
            }
        }

        return result;
    }

    /**
     * Turns form entries into message parts in input order. An empty value becomes a
     * reference-only part, signature, picture and document entries become parts backed by the file
     * at the value's path, and all other entries carry the value's bytes in the platform default
     * charset. Missing files do not stop the conversion; they are only reported.
     */
    public static List<DialogResult> extractDialogResults(Collection<CustomDialogTable.CustomDialogEntry> data) throws Exception {
        var messages = new ArrayList<DialogResult>();
        String imaginationPathErrorSysLog = null;

        // Browse through all entries and build the message parts
        for (var entry : data) {
            DialogResult part;
            if (entry.Value.isEmpty()) {
                // If there is no entry, just use the reference.
                messages.add(new DialogResult(entry));
            } else if (entry.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SIGNATURE
                    || entry.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_PICTURE
                    || entry.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_DOCUMENT) {
                // For all entries that have imageries associated.
                part = new DialogResult(entry, new File(entry.Value));
                // A file-backed part with zero data length counts as missing; only the first such
                // file is kept for the report.
                if (part.getDataLength() == 0 && imaginationPathErrorSysLog == null && part.getFile() != null) {
                    // Only the first missing file is reported.
                    imaginationPathErrorSysLog = "File '"+part.getFile().getAbsolutePath()+"' does not exist.";
                }
                messages.add(part);
            } else {
                // For all other types we just transferring the value the user entered.
                messages.add(new DialogResult(entry, entry.Value.getBytes()));
            }
        }

        // Report a missing file to the log and as a system log PNA.
        if (imaginationPathErrorSysLog != null) {
            // Logged as an error and handed to PNAProcessor as a system log entry with the message
            // text.
            Logger.get().e(TAG,"extractDialogResults() "+imaginationPathErrorSysLog);
            PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), imaginationPathErrorSysLog).handle();
        }

        return messages;
    }

    /**
     *
     * @param customDialogID   The ID of the dialog representing the values.
     * @param title            The name of the custom dialog to display.
     * @param driverAuth       Authentication object representing the logged in status of the driver.
     * @param formData         The value collection.
     * @param formType         The {@link FormSrcType} of reference, which kind of form is represented by this operation.
     * @param portalId         The portal ID.
     * @param idType           The type of the submitting level.
     * @param source           The source file.
     * @param fromDraftOfId    The ID of the draft the form originates from.
     * @param relativePnfId    The related pnf ID.
     * @param comment          The optional comment of the form.
     *
     * @return The result of pushing the saved message.
     *
     * @throws Throwable  In case anything failed. Might wrap any error information.
     */
    public static long sendAnyForm(int customDialogID, String title, Driver.Storage driverAuth, Collection<CustomDialogTable.CustomDialogEntry> formData,
                                   FormSrcType formType, long portalId, PnfTable.ID_TYPE idType, File source, long fromDraftOfId, long relativePnfId, String comment)
            throws Throwable {

        // Extraction runs before saving, so a missing attachment is only reported and the form is
        // still saved and pushed; any exception from saving or pushing reaches the caller
        // unchanged.
        var msg = DialogManager.save(customDialogID, title, driverAuth, extractDialogResults(formData), formType, portalId, idType, source, fromDraftOfId, relativePnfId, comment);

        return DialogManager.pushMessage(msg);
    }

    /**
     * Launches the on-tour form contract with the prepared contract data.
     */
    public static void launchFormOnTour(ActivityResultLauncher<Contracts.FormInputOnTour> launcher, FormContractData contractData) {
        launcher.launch(new Contracts.FormInputOnTour(contractData));
    }

    /**
     * Builds the on-tour contract from the dialog definition, process data, pnf ID and title, then
     * launches it.
     */
    public static void launchFormOnTour(ActivityResultLauncher<Contracts.FormInputOnTour> launcher, CustomDialogTable table, ProcessData process, long pnfId, String title) {
        launcher.launch(new Contracts.FormInputOnTour(table, process, pnfId, title));
    }

    /**
     * Launches the custom form contract; its second argument is always false for this entry point.
     */
    public static void launchForm(ActivityResultLauncher<Contracts.FormInputCustom> launcher, CustomDialogTable custom, long fromDraftOfId, String comment, boolean isTour) {
        launcher.launch(new Contracts.FormInputCustom(custom, false, fromDraftOfId, comment, isTour));
    }

    /**
     * Launches the sub form contract with all given values passed through unchanged.
     */
    public static void launchSubForm(ActivityResultLauncher<Contracts.SubFormInput> launcher, CustomDialogTable custom, long fromDraftOfId, long pnfId, String comment, long portalId, FormSrcType type, SaveBehavior behavior, boolean plausibilityCheck) {
        launcher.launch(new Contracts.SubFormInput(custom, fromDraftOfId, pnfId, comment, portalId, type, behavior, plausibilityCheck));
    }

    /**
     * Starts the form activity from the application context on the UI thread, without any result
     * callback. The returned future completes once startActivity has returned, or fails with the
     * exception thrown while building or starting; it says nothing about how the form itself ends.
     */
    public static ChainableFuture<Void> launchAndForget(CustomDialogTable dialog, boolean loginRequired, PnfTable.ID_TYPE idType, Level.FormInfo pendingForm, long fromDraftOfId) {
        final var promise = ChainableFuture.<Void>incompleteFuture();

        ChainableFuture.runAsyncUI(() -> {
            // The ID type is set before serializing, so the JSON placed in the bundle carries it.
            dialog.setIdTypeIfNone(idType);
            final var strDialog = dialog.toJsonObject().toString();

            var bundle = new Bundle();
            bundle.putString("param_dialog", strDialog);
            bundle.putInt("param_dialog_id", dialog.Id);
            bundle.putString("param_dialog_title", dialog.Title);
            bundle.putInt("param_action", 0);
            bundle.putBoolean("param_form_required", loginRequired);
            bundle.putBoolean("param_form_driver_id_required", dialog.DriverAuthentication);
            // Without a pending form the screen opens as an auto-closing custom dialog event form;
            // with one, the save option is hidden and portal ID and source type come from that
            // form.
            if (pendingForm == null) {
                bundle.putInt("param_source_type", FormSrcType.CUSTOM_DIALOG.toDB());
                bundle.putBoolean("param_auto_close", true);
                bundle.putBoolean("param_event_form", true);
                // A value of 0 means the form does not come from a draft, so no pnf ID is passed.
                if (fromDraftOfId != 0) {
                    bundle.putLong("param_pnf_id", fromDraftOfId);
                }
            } else {
                bundle.putSerializable("param_use_save_option", SaveBehavior.HIDE);
                bundle.putLong("param_portal_id", pendingForm.portalID());
                bundle.putInt("param_source_type", pendingForm.formSource().toDB());
            }

            var intent = new Intent(YellowFleetApp.getAppContext(), FormActivity.class);
            // NEW_TASK is required because the application context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intent.putExtras(bundle);

            YellowFleetApp.getAppContext().startActivity(intent);
        }).whenCompleteAsync((result, ex) -> {
            if (ex != null) {
                promise.completeExceptionally(ex);
            } else {
                promise.complete(null);
            }
        });

        return promise;
    }

    /**
     * Shows a progress dialog, looks up a free pnf ID on a background thread, then dismisses the
     * dialog on the UI thread. Because the fragment may have been recreated in the meantime, the
     * callback receives the instance found in the activity returned by the dialog, not necessarily
     * the one passed in. When no ID is produced, only the dialog is dismissed and the callback is
     * not called.
     */
    public static <F extends Fragment> void determineSurePnfID(F fragment, BiConsumer<F, Long> unconsumedPnfId) {

        // The class and name are taken now, so the lookup later does not depend on the old
        // instance.
        final var systemOwningClass = fragment.getClass();
        final var systemOwningName = systemOwningClass.getName();
        final var progressDialog = new BaseDialogInline.CurrentDialog();

        BaseDialogInline.openProgressDialog(fragment, progressDialog, R.string.forms_create_uniq_pnfid)
                .thenApplyAsync(ignore -> FormUtils.lookingForUniqueID())
                .whenCompleteUI((result, ex) -> {

                    // Dismissing returns the activity that currently hosts the dialog, whose
                    // fragment manager is then searched.
                    AppCompatActivity act = progressDialog.dismiss();
                    if (result != null) {

                        // We need to find the fragment in the current instances of Fragments that matches our
                        // class or is assignable from it, because the current instance that is not null here
                        // might be obsolete.
                        var fm = act.getSupportFragmentManager();
                        Fragment current = null;
                        for (var frag : fm.getFragments()) {
                            // The first fragment that is an instance of the requesting class wins.
                            if (systemOwningClass.isInstance(frag)) {
                                current = frag;
                                break;
                            }
                        }

                        // Last way would be to try retrieving the fragment from the tag that was most likely given on attach.
                        if (current == null) {
                            // The tag tried here is the requesting class's fully qualified name.
                            current = fm.findFragmentByTag(systemOwningName);
                        }

                        // We should now have the correct fragment.
                        unconsumedPnfId.consume((F) (current != null ? current : fragment), result);
                    }
                });
    }

    /**
     * Variant for activities: the lookup starts only after the progress dialog has been created,
     * and the ID goes to the dialog's owner activity if it is of the requesting type. In every
     * other case, an owner or the requesting activity is finished with RESULT_CANCELED, so the
     * caller never waits forever.
     */
    public static <A extends BaseActivity> void determineSurePnfID(A activity, BiConsumer<A, Long> unconsumedPnfId) {
        final var systemOwningClass = activity.getClass();
        final var unconsumedConsumer = ChainableFuture.<Void>incompleteFuture();
        final var progressDial = new AtomicReference<Dialog>();

        // The progress dialog is owned by the currently attached activity, so that activity can be resolved
        // from the dialog once the ID has been determined.
        BaseDialogInline.advance(
                activity, 1, new BaseDialog.Builder(activity, R.layout.view_progressbar2).setCancelable(false).setCancelableByNav(false).setBlockNfc(true),
                (target, message) -> {
                    if (message.step() == BaseDialogInline.Step.CREATE_DIALOG) {
                        // The dialog is stored before the future completes, so the completion
                        // handler can always read it.
                        progressDial.set(message.dialog());
                        unconsumedConsumer.complete(null);

                        // Tell the user that a unique pnf ID is being created.
                        ((TextView) message.dialog().findViewById(R.id.progressMessage)).setText(R.string.forms_create_uniq_pnfid);
                    }
                },
                (t, s) -> {}
        ).showForResult(1);

        // getAndSet(null) below empties the reference, so the dialog is dismissed only once.
        unconsumedConsumer.thenApplyAsync(ignore -> FormUtils.lookingForUniqueID())
                .whenCompleteUI((result, ex) -> {

                    // Get the first value from the atomic reference to resolve the attached dialog.
                    var attachedDialog = progressDial.getAndSet(null);
                    if (attachedDialog != null) {
                        // Get the owner activity, that is the fragment host.
                        var owner = attachedDialog.getOwnerActivity();

                        // Always dismiss the dialog after we don`t need it anymore.
                        attachedDialog.dismiss();

                        if (owner != null) {
                            if (result != null && systemOwningClass.isAssignableFrom(owner.getClass())) {
                                // Send the calculated PNF ID to the activity from where it has been requested.
                                unconsumedPnfId.consume((A) owner, result);
                                return;
                            }

                            // Without an ID or with an owner of a different type, the owner cancels itself.
                            owner.setResult(Activity.RESULT_CANCELED, null);
                            owner.finish();

                            return;
                        }
                    }

                    // Without a resolvable owner, the requesting activity is closed immediately.
                    activity.setResult(Activity.RESULT_CANCELED, null);
                    activity.finish();
                });
    }

    /**
     * Starts at the current time in seconds and counts up until no row uses the value as pnfid or
     * parentpnfid; a null cursor counts as free. Example: at 1000 with rows 1000 and 1001 present,
     * it returns 1002.
     */
    private static long lookingForUniqueID() {
        final var contentResolver = YellowFleetApp.getAppContext().getContentResolver();
        long uniqueId = System.currentTimeMillis() / 1000L;

        // Look for an unused pnf ID, giving up after a limited number of retries.
        int abortCount = 100;
        while (true) {
            try (Cursor data = contentResolver.query(PnfProvider.URI, new String[]{"pnfid"}, "pnfid = ? OR parentpnfid = ?", new String[]{String.valueOf(uniqueId), String.valueOf(uniqueId)}, null)) {
                if (data == null || !data.moveToFirst()) {
                    return uniqueId;
                }
            }
            uniqueId++;
            // The counter allows 101 taken candidates; after the last one, the next value is
            // returned without being queried.
            if (abortCount-- <= 0) {
                return uniqueId;
            }
        }
    }

    /**
     * An empty custom title shows the generic form label. The subtitle shows the default title
     * only when it differs from the custom one, so "Tour A" over default "Tour" shows "Tour",
     * while equal texts or an empty Optional clear it. A null Optional leaves the subtitle
     * untouched.
     */
    public static void setBarTitle(AppCompatActivity activity, String customTitle, Optional<String> defaultTitle) {
        var actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(customTitle.isEmpty() ? activity.getString(R.string.form) : customTitle);
            if (defaultTitle != null) {
                actionBar.setSubtitle(defaultTitle.filter(p -> !TextUtils.equals(p, customTitle)).orElse(null));
            }
        }
    }

    /**
     * Returns the directory for one form's media, named after its pnf ID under the media dialog
     * path. Creating the .nomedia marker is best effort, while a failure to create the form
     * directory is logged and rethrown.
     */
    public static File createFormDirectory(long pnfID) throws Exception {
        Logger.get().d(TAG, "createDirectory() " + pnfID);
        try {
            // Make sure, that there $ROOT/.nomedia is available, so any attachment like pictures will not show up in
            // the galleries.
            var noMediaFile = new File(StorageUtils.StoragePath.ROOT.ensureExist(), ".nomedia");
            if (!noMediaFile.exists()) {
                // An empty file is enough; only its presence matters to media scanners.
                StorageUtils.writeFile(noMediaFile, new byte[0]);
            }
        } catch (Exception ex) {
            // Can be ignored.
        }

        try {
            // Make sure the media dialog path is available.
            var dir = new File(StorageUtils.StoragePath.MEDIA_DIALOG.ensureExist(), String.valueOf(pnfID));
            StorageUtils.mkdir(dir);

            return dir;
        } catch (Exception ex) {
            Logger.get().a(TAG, "createDirectory()", ex);
            throw ex;
        }
    }

    /**
     * Preference key holding the time in milliseconds of the last cleanup start.
     */
    private static final String PREF_LAST_CLEAN_UP_DANGLED = FormUtils.class.getName()+".last.delete.dangled";
    /**
     * Seven days in milliseconds, 604800000.
     */
    private static final long PERIOD_CLEAN_UP_DANGLED = TimeUnit.DAYS.toMillis(7);

    /**
     * Skips the run unless more than seven days have passed since the stored start time; exactly
     * seven days is still too early. Storing the new time before the job runs means a failed or
     * slow run is not retried within the period.
     */
    public static void launchFormsCleanUp(Context ctx) {
        final var prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        final var lastDeleteDangled = prefs.getLong(PREF_LAST_CLEAN_UP_DANGLED, 0L);
        final var currentTimestamp = System.currentTimeMillis();

        if (currentTimestamp - lastDeleteDangled <= PERIOD_CLEAN_UP_DANGLED) {
            // Too early for the next run.
            return;
        }

        prefs.edit().putLong(PREF_LAST_CLEAN_UP_DANGLED, currentTimestamp).apply();
        // Runs on a named queued executor, and any failure is only logged.
        ChainableFuture.runAsync(() -> {
                    var deleted = 0;
                    final var mediaDir = StorageUtils.StoragePath.MEDIA_DIALOG.fullPath();
                    if (mediaDir.isDirectory()) {
                        final var distinctFiles = gatherReferencedFiles();
                        // If no stored row references any file, nothing is deleted.
                        if (!distinctFiles.isEmpty()) {
                            final var untracked = excludeMediaFiles(distinctFiles, mediaDir, null);
                            for (var file : untracked) {
                                // Counts only the deletions that succeed, so the log compares
                                // successes with attempts.
                                deleted += file.delete() ? 1 : 0;
                            }

                            if (!untracked.isEmpty()) {
                                Logger.get().i(TAG, "launchFormsCleanUp() deleted: " + deleted + " / " + untracked.size());
                            }
                        }
                    }
                }, QueuedExecutor.Pool.instance().byName("AG.common"))
                .whenCompleteAsync(Logger.onFailedResult(TAG, "launchFormsCleanUp() failed"));
    }

    /**
     * Collects the resolved paths of every file referenced by any stored row, whatever its status,
     * from non-blank values of entry types for which isImagination() returns true. A directory
     * value stands for all regular files directly inside it. The set removes duplicates among
     * rows.
     */
    private static Collection<File> gatherReferencedFiles() throws Exception {
        final var distinctFiles = new HashSet<File>();
        try (var pnfData = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, null, null, null)) {
            if (pnfData != null && pnfData.moveToFirst()) {
                do {
                    var dataCt = PnfTable.getItem(pnfData).Data;
                    for (var entry : dataCt) {
                        if (entry.Type.isImagination() && !entry.Value.isBlank()) {

                            var value = new File(entry.getValue());
                            if (value.isDirectory()) {
                                // Multi selection is supported, so there might be more than one file in here!
                                for (var file : Objects.requireNonNull(value.listFiles(File::isFile))) {
                                    try {
                                        distinctFiles.add(StorageUtils.resolveFilePath(file.getAbsolutePath()));
                                    } catch (Throwable ignore) {
                                        // A path that cannot be resolved is logged and skipped; it
                                        // no longer counts as referenced.
                                        Logger.get().e(TAG, "launchFormsCleanUp(1) could not resolve " + file);
                                    }
                                }
                                continue;
                            }

                            try {
                                distinctFiles.add(StorageUtils.resolveFilePath(entry.Value));
                            } catch (Throwable ignore) {
                                Logger.get().e(TAG, "launchFormsCleanUp(2) could not resolve " + entry.Value);
                            }
                        }
                    }
                } while (pnfData.moveToNext());
            }
        }

        return distinctFiles;
    }

    /**
     * Walks the directory tree and collects every file whose normalized path is not in the
     * referenced set, passing the same collection down into subdirectories. An empty subdirectory
     * is deleted on sight, but the starting directory is never deleted. Files are deleted by the
     * caller after the walk, so a directory emptied by this run is removed only on a later one.
     */
    private static Collection<File> excludeMediaFiles(Collection<File> distinctFiles, File dir, Collection<File> untracked) {
        Collection<File> collected = untracked;
        if (collected == null) {
            collected = new HashSet<>();

        }

        final var availableFiles = new HashSet<File>();
        // The filter is used only to fill the set with normalized paths; the array listFiles
        // returns is ignored, and entries that fail to normalize are left out.
        dir.listFiles(found -> {
            try {
                return availableFiles.add(StorageUtils.normalizeFilePath(found));
            } catch (Throwable ignore) {
                return false;
            }
        });

        if (!availableFiles.isEmpty()) {
            // Check if there are distinct files in the referenced files list.
            for (var currentlyAvailable : availableFiles) {
                // A file counts as referenced only if its normalized path equals one of the
                // resolved referenced paths.
                if (currentlyAvailable.isFile() && distinctFiles.stream().noneMatch(c -> c.equals(currentlyAvailable))) {
                    collected.add(currentlyAvailable);
                    continue;
                }
                if (currentlyAvailable.isDirectory()) {
                    excludeMediaFiles(distinctFiles, currentlyAvailable, collected);
                }
            }
        } else if (untracked != null) {
            // Empty sub directories are removed, the root directory is kept.
            if (!dir.delete()) {
                Logger.get().e(TAG, "launchFormsCleanUp() could not delete directory " + dir);
            }
        }

        return collected;
    }
}
