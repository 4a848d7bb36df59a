package de.belmeza.yellowfleetapp.forms.model;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline.CurrentDialog;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable.CustomDialogEntry;
import de.belmeza.yellowfleetapp.database.CustomDialogTable.CustomDialogEntry.FORM_ELEMENT;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.FormUtils.ModificationState;
import de.belmeza.yellowfleetapp.forms.views.CustomDialogBaseView.SummaryType;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ToDB;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

/**
 * Alle Daten zur Initialisierung und Nutzung des Modells.
 */
public class Backend extends ViewModel
{
    /**
     * Prefix for all log lines from this model.
     */
    private static final String TAG = "YFForm-Backend";

    /**
     * Privates Modell
     */
    private final MutableLiveData<BackendData>                            mData             = new MutableLiveData<>();
    /**
     * Holds the same entry objects as the form's entry array. Edits through setValue and the other
     * setters mutate them in place, so every holder sees the change.
     */
    private final MutableLiveData<List<CustomDialogEntry>>                mItems            = new MutableLiveData<>();
    private final MutableLiveData<CustomDialogEntry>                      mItemForValue     = new MutableLiveData<>();
    private final MutableLiveData<List<StateData>>                        mItemForState     = new MutableLiveData<>();
    /**
     * Each pair is (list position, number of sub-forms). It is posted once per sub-form group
     * after loading, and again as a single pair whenever updateParentForm runs.
     */
    private final MutableLiveData<Collection<Pair<Integer, Integer>>>     mOnSetCurrent     = new MutableLiveData<>();
    /**
     * Baseline sub-form count per sub-form ID, used by dataChanged. The map is synchronized, but
     * iterating it still needs a synchronized block on the map.
     */
    private final Map<Integer /*subFormId*/, ChainableFuture<Integer>>    mInitialSubFormCount = Collections.synchronizedMap(new HashMap<>());

    /**
     * Standard Konstruktor
     */
    public Backend()
    {
    }

    /**
     * Notwendiger Konstruktor
     * Wird innerhalb der Factory aufgerufen
     */
    public Backend(@NonNull BackendData backendData)
    {
        // The no-argument constructor has an empty body, so this call does nothing.
        this();

        Logger.get().d(TAG, "Backend(" + backendData + ")");

        // postValue is delivered on the main thread later. Until then mData.getValue() returns
        // null, and dataChanged, sendForm and storeForm take their "no data" paths.
        mData.postValue(backendData);
        // Also fixes every entry's ViewPosition, which updateSubFormsView reads next.
        load(backendData.getItems());


        // Now make sure, that the sub-forms have a correct initial value
        updateSubFormsView(backendData);
    }

    /**
     * Zeilen liefern
     *
     * @return Zeilen
     */
    public LiveData<List<CustomDialogEntry>> data()
    {
        return mItems;
    }

    /**
     * Einzelner Wert wechselt
     *
     * @return Emittiert bei updateValue und resetValue
     */
    public LiveData<CustomDialogEntry> getItemForValue()
    {
        return mItemForValue;
    }

    /**
     * Notification, that the initially set number of sub-forms (Second is the number of forms) for a listView (First is the list position) has changed
     */
    public LiveData<Collection<Pair<Integer, Integer>>> getOnSetCurrent()
    {
        return mOnSetCurrent;
    }

    /**
     * Einzelner Status wechselt
     *
     * @return Emittiert bei allItemsAreSet und beim Setzen eines Wertes
     */
    public LiveData<List<Backend.StateData>> getItemForState()
    {
        return mItemForState;
    }

    /**
     * Interne Daten
     *
     * @return Interne Daten
     */
    public LiveData<BackendData> getBackendData()
    {
        return mData;
    }

    /**
     * Wird das Formular geschlossen, muss dieses gesichert werden?
     *
     * @return {@link ModificationState#UNMODIFIED} - nein; {@link ModificationState#MODIFIED} oder {@link ModificationState#CUSTOM_TITLE_EMPTY} - ja
     */
    public ChainableFuture<ModificationState> dataChanged(boolean changeTitle)
    {
        // Read once on the caller's thread. The async block below uses this snapshot.
        final var backendData = mData.getValue();
        if (backendData == null)
        {
            return ChainableFuture.failedFuture(new IllegalStateException("No back-end data retrieved"));
        }

        return ChainableFuture.produceAsync(() -> {

            final var initData = backendData.getInitialValues();

            // Indexes line up with getInitialValues(), because BackendData captures one value per
            // entry in the same order.
            for (int i = 0; i < backendData.getForm().Entries.length; i++)
            {
                // Feld bereits ausgefüllt?
                final var item = backendData.getForm().Entries[i];

                if (item.Type == FORM_ELEMENT.TYPE_SUBFORM)
                {
                    // A sub-form entry's own value does not reflect its children, so it is
                    // compared by the number of stored sub-forms instead.
                    final var curCount     = FormUtils.fetchAnySubForms(backendData.pnfID(), item.Form.Id, false).size();
                    final var formNewCount = mInitialSubFormCount.get(item.Form.Id);
                    // With no recorded baseline, the current count counts as unchanged. get() may
                    // block until the initial count query finishes, which is acceptable inside
                    // produceAsync.
                    if (curCount != (formNewCount == null ? curCount : formNewCount.get()))
                    {
                        // The first difference found ends the scan. changeTitle only chooses which
                        // "modified" state is reported.
                        return changeTitle ? ModificationState.CUSTOM_TITLE_EMPTY : ModificationState.MODIFIED;
                    }
                }
                else
                {
                    // getValue() must not return null here, otherwise this throws inside the
                    // future and the future fails.
                    if (!item.getValue().equals(initData.get(i)))
                    {
                        return changeTitle ? ModificationState.CUSTOM_TITLE_EMPTY : ModificationState.MODIFIED;
                    }
                }
            }

            return ModificationState.UNMODIFIED;
        });
    }

    /**
     * Sollen Daten gesendet werden
     *
     * @param dialog       Dialog zur Anzeige einer Meldung
     * @param previousTask Vorangehende Aufgabe, nach der gesendet wird
     * @param storage      Ablageort für anzuhängende Dateien
     * @param parentPnfId  PnfID des übergeordneten Formulars, 0 für ein Formular ohne übergeordnetes Formular
     * @param pnfId        PnfID des Formulars
     * @param changedTitle Geänderter Titel des Formulars
     * @return {@link ChainableFuture} mit eingereihter Message. 0 entspricht einem Fehler.
     */
    @WorkerThread
    public ChainableFuture<Long> sendForm(@NonNull CurrentDialog dialog, @NonNull ChainableFuture<Void> previousTask,
                                   @NonNull Driver.Storage storage, long parentPnfId, long pnfId, String changedTitle)
    {
        Logger.get().d(TAG, "sendForm()");

        final var context     = YellowFleetApp.getAppContext();
        final var backendData = mData.getValue();
        if (backendData == null)
        {
            // Still waits for previousTask. 0 is the documented error result.
            return previousTask.thenApplyAsync(v -> 0L, ChainableFuture.de());
        }

        return previousTask.thenAcceptAsync(v -> {
            // Sub-forms are sent before the parent. The next stage starts only after this one
            // completes, so a throw here skips sending the parent.
            if (parentPnfId == 0)  // only if this is not a sub-form of a saved form, send the sub-forms directly
            {
                sendSubFormsDirect(context, pnfId, dialog, storage, backendData.getPhotoDirectory());
            }
        }).thenApplyAsync(v -> {

            dialog.setProgressTitle(context.getString(R.string.custom_dialog_saving));

            // Throws if the item list has not been posted yet, which fails the returned future.
            return FormUtils.sendAnyForm(backendData.getForm().Id, backendData.getForm().Title, storage, Objects.requireNonNull(mItems.getValue()), backendData.getSourceType(),
                                         backendData.getPortalId(), backendData.getForm().getIdType(), backendData.getPhotoDirectory(), parentPnfId, pnfId, changedTitle);
        }).thenApplyAsync(l -> {

            // Runs only if sendAnyForm returned without throwing. The draft is kept while a saved
            // form exists for it.
            deleteDraftIfPossible(backendData.getForm().Id);

            return l;
        });
    }

    private static void sendSubFormsDirect(@NonNull Context context, long pnfId, @NonNull CurrentDialog dialog,
                                           @NonNull Driver.Storage storage, File photoDir) throws Throwable
    {
        // -1 requests sub-forms of every form ID under this pnfId.
        final var subForms = FormUtils.fetchAnySubForms(pnfId, -1, true);    // retrieve all forms
        if (!subForms.isEmpty())
        {
            for (var subForm : subForms)
            {
                // The changed title is used only when it is non-empty; otherwise the form's own
                // title is shown.
                dialog.setProgressTitle(context.getString(R.string.form_saving_sub_form, subForm.ChangedTitle != null && !subForm.ChangedTitle.isEmpty() ? subForm.ChangedTitle : subForm.Title));

                // The saved copy is removed only after it was sent. If sending throws, the remaining
                // sub-forms are neither deleted nor sent.
                if (FormUtils.sendAnyForm(subForm.DialogId, subForm.Title, storage, Arrays.asList(subForm.Data), subForm.SourceType,
                                          subForm.SourceId, subForm.Type, photoDir, subForm.ParentPnfId, subForm.PnfId, subForm.ChangedTitle) != 0)
                {
                    FormUtils.deleteSavedForm(subForm);  // remove as save form from data base
                }
            }
        }
    }

    /**
     * Entgültiges Speichern
     * Es wird nicht gesendet, nur Speichern
     *
     * @param parentPnfId  PnfID des übergeordneten Formulars
     * @param pnfId        The PNFID of the form
     * @param changedTitle Geänderter Titel des Formulars
     * @return {@code pnfId}, wenn das Formular in die Warteschlange eingetragen wurde, sonst 0
     */
    @WorkerThread
    public ChainableFuture<Long> storeForm(long parentPnfId, long pnfId, String changedTitle)
    {
        Logger.get().d(TAG, "storeForm(" + pnfId + ")");

        final var backendData = mData.getValue();
        if (backendData == null)
        {
            return ChainableFuture.failedFuture(new IllegalStateException("Backend is not initialized."));
        }

        // The dialog results are collected on the calling thread by the direct executor, while the
        // queue deletion runs in parallel. save starts only when both have finished.
        return ChainableFuture.produceAsync(this::getDialogResults, ChainableFuture.de()).thenCombineAsync(
                ChainableFuture.runAsync(() -> FormUtils.deleteFormFromQueue(pnfId)),  // Drops the form from the queue

                (dialogResults, unused) -> {
                    // Re-reads mData, which is still non-null because it was non-null at entry and
                    // nothing in this class clears it.
                    final var currentData = Objects.requireNonNull(mData.getValue());
                    return DialogManager.save(currentData.getForm().Id, currentData.getForm().Title, Driver.get().getDriver(), dialogResults, currentData.getSourceType(),
                                              currentData.getPortalId(), currentData.getForm().getIdType(), currentData.getPhotoDirectory(), parentPnfId, pnfId, changedTitle);
                }

        ).thenApplyAsync(values -> {
            // Finally, fill the database and receive the ID that represents the data set in the queue
            final int queueId = ToDB.pnf(values, true).get();

            return queueId > 0 ? pnfId : 0L;   // Positive queueID: the form was filled in the database queue
        });
    }

    /**
     * Datensatz am Modell mit neuem Wert versehen
     *
     * @param value Neuer Wert
     */
    public void setValue(String value, int position)
    {
        Logger.get().d(TAG, "setValue(" + value + ", at " + position + ")");

        // Overwrites the value without notifying getItemForValue observers.
        updateData(value, position, false, true);
    }

    /**
     * Datensatz am Modell mit neuem Wert versehen
     *
     * @param value Neuer Wert
     */
    public void updateValue(final String value, final int position)
    {
        Logger.get().d(TAG, "updateValue(" + value + ", at " + position + ")");

        // Overwrites the value and notifies getItemForValue observers.
        updateData(value, position, true, true);
    }

    /**
     * Ergänzt dem Datensatz am Modell mit neuem Wert
     *
     * @param value Neuer Wert
     */
    public void addValue(final String value, final int position)
    {
        Logger.get().d(TAG, "addValue(" + value + ", at " + position + ")");

        // Appends the value as a file instead of replacing it, and sends no notification.
        updateData(value, position, false, false);
    }

    /**
     * Setzen/Aktualisieren den Datensatz am Modell mit neuem Wert
     *
     * @param value    Neuer Wert
     * @param position Position des Listenelements
     */
    private void updateData(String value, int position, boolean withNotification, boolean overrideExisting)
    {
        // Before the first load the list is null, and the call is silently ignored. position must
        // be a valid index, otherwise get() throws.
        final var entries = mItems.getValue();
        if (entries != null)
        {
            final var element = entries.get(position);

            final var prevValue = element.getValue();
            // Taken before the element is mutated, because afterwards the old value is gone.
            final var prevEmpty = prevValue.isBlank();

            if (overrideExisting)
            {
                element.setValue(value);
            }
            else
            {
                element.addValueAsFile(value);
            }

            if (withNotification)
            {
                mItemForValue.postValue(element);
            }

            // Was removed?
            if (element.Type.isImagination() && !prevEmpty && value.isBlank())
            {
                // Asynchronous. So the normal thread released first.
                ChainableFuture.runAsync(() -> {

                    // The previous value is treated as a file path. Deletion runs off the caller's
                    // thread, and a failure is only logged.
                    final var rm = new File(prevValue);
                    if (rm.isFile() && !rm.delete())
                    {
                        Logger.get().e(TAG, "updateData() remove '" + prevValue + "' failed");
                    }
                });
            }

            // If a mandatory information was set, has the status state of this element to be changed?
            final var itemState = mItemForState.getValue();
            // The size check ensures position can index the state list. Sub-form entries without
            // errors add no state, which makes the list shorter. value must not be null.
            if (itemState != null && !itemState.isEmpty() && itemState.size() == entries.size() && !value.isBlank())
            {
                if (itemState.get(position).type() == SummaryType.ERROR)
                {
                    // Yes, change the state
                    itemState.remove(position);
                    // The list is edited in place and posted again, so observers receive the same
                    // list instance.
                    itemState.add(position, new StateData(SummaryType.INFO, "", position));

                    // Notify the listeners
                    mItemForState.postValue(itemState);
                }
            }
        }
    }

    /**
     * Werden Daten nicht wie gedacht zugewiesen, kann mit dieser Methode der Wert zurückgesetzt werden.
     */
    public void resetValue()
    {
        // setValue is synchronous and must run on the main thread. Observers receive null.
        mItemForValue.setValue(null);
    }

    /**
     * Nochmal Daten an Anzeige übertragen
     */
    public void reLoad()
    {
        Logger.get().d(TAG, "reLoad()");

        final var data = mData.getValue();
        if (data != null)
        {
            load(data.getItems());
            updateSubFormsView(data);
        }
    }

    /**
     * Daten an Anzeige übertragen
     */
    private void load(CustomDialogEntry[] items)
    {
        Logger.get().d(TAG, "load()");

        for (var i = 0; i < items.length; i++)
        {
            // ViewPosition equals the array index. State positions and the getOnSetCurrent pairs
            // refer to it.
            items[i].ViewPosition = i;
        }

        // List.of copies the array into an immutable list; the entry objects themselves are
        // shared. It throws if any entry is null.
        mItems.postValue(List.of(items));
    }

    private void updateSubFormsView(@NonNull BackendData backendData)
    {
        // If two sub-form entries share a form ID, the later entry wins for both the position and
        // the count.
        final var formToPos = new HashMap<Integer, Integer>();
        for (final var element : backendData.getItems())
        {
            if (element.Type == FORM_ELEMENT.TYPE_SUBFORM)
            {
                formToPos.put(element.Form.Id, element.ViewPosition);

                mInitialSubFormCount.put(element.Form.Id, ChainableFuture.produceAsync(() -> FormUtils.fetchAnySubForms(backendData.pnfID(), element.Form.Id, false).size()));
            }
        }

        // The map is never cleared, so after reLoad it also holds earlier entries.
        if (mInitialSubFormCount.isEmpty())
        {
            return;  // there is no sub-form
        }

        // After allOf completes, the get() calls below return without waiting.
        ChainableFuture.allOf(mInitialSubFormCount.values().toArray(new ChainableFuture[0])).thenAcceptAsync(v -> {

            final var valueSetToInform = new HashSet<Pair<Integer /*position*/, Integer /*count*/>>();

            // Without this lock, a concurrent put from updateParentForm could break the iteration.
            synchronized (mInitialSubFormCount)   // Mutex for synchronizedMap
            {
                for (Map.Entry<Integer /*formID*/, ChainableFuture<Integer>> entry : mInitialSubFormCount.entrySet())
                {
                    final var count = entry.getValue().get();

                    valueSetToInform.add(Pair.create(formToPos.get(entry.getKey()), count));
                }
            }
            // Posts one pair per sub-form ID, in no defined order, because the pairs are collected
            // in a HashSet.
            mOnSetCurrent.postValue(valueSetToInform);
        });
    }

    /**
     * Liefere dem Formularmodell den aktuellen Set von nach außen zu lefernden Formularelementen.
     *
     * @return Liste aller Bestandteile des Formulars
     */
    public List<DialogResult> getDialogResults() throws Exception
    {
        Logger.get().d(TAG, "getDialogResults()");

        final var items = mItems.getValue();
        if (items == null)
        {
            // Thrown before the first load has been delivered.
            throw new Exception("did not get custom entries");
        }

        return FormUtils.extractDialogResults(items);
    }

    /**
     * Wurden alle Pflichtfelder ausgefühlt?
     *
     * @param withErrorSignal {@code false}: Keine Meldung; {@code true}: Es wird eine allgemeine Fehlermeldung an den Nutzer ausgegeben.
     * @return {@code true}: alle Pflichtfelder ausgefüllt.
     */
    @SuppressWarnings("all")
    public boolean allItemsAreSet(boolean withErrorSignal) throws JSONException
    {
        Logger.get().d(TAG, "allItemsAreSet()");

        final var backendData  = mData.getValue();
        final var currentItems = mItems.getValue();

        if (currentItems == null || backendData == null)
        {
            return false;
        }

        final var allItemsState = new ArrayList<StateData>();

        // Also queries stored sub-forms, so this must not run on the main thread.
        final var allSet = checkFormFields(currentItems, backendData.pnfID(), allItemsState);

        // An empty state list is never posted, so earlier states stay visible.
        if (!allItemsState.isEmpty())
        {
            mItemForState.postValue(allItemsState);
        }

        // Validation errors are shown only when withErrorSignal is set. The toast appears once,
        // however many fields failed.
        if (!allSet && withErrorSignal)
        {
            // Show a general error information
            AppUtils.toast(R.string.input_error, true);
        }

        return allSet;
    }

    /**
     * Prüft ob alle Pflichtfelder ausgefüllt sind und liefert das über das Ergebnisflag und die Angaben im statesToFill zurück.
     *
     * @param fieldsToCheck Alle zu prüfenden Formularfelder
     * @param parentPnfID   PnfID of the form whose sub-forms are checked
     * @param statesToFill  Collection of states for every checked element
     * @return Gesamtergebnis aller einzelnen Prüfungen
     */
    @WorkerThread
    @SuppressWarnings("all")
    private static boolean checkFormFields(final Collection<CustomDialogEntry> fieldsToCheck, final long parentPnfID, final Collection<StateData> statesToFill) throws JSONException
    {
        boolean allSet = true;

        for (final CustomDialogEntry fld : fieldsToCheck)
        {
            // isEmpty, not isBlank: a value made only of whitespace counts as filled here. A
            // mandatory sub-form entry with an empty value fails on this check alone.
            if (fld.Mandatory && fld.getValue().isEmpty())
            {
                statesToFill.add(new StateData(SummaryType.ERROR, YellowFleetApp.getAppContext().getString(R.string.mandatory_field), fld.ViewPosition));
                allSet = false;
            }
            else if (fld.Type != FORM_ELEMENT.TYPE_SUBFORM)
            {
                statesToFill.add(new StateData(SummaryType.INFO, "", fld.ViewPosition));
            }
            else
            {
                final var subForms = FormUtils.fetchAnySubForms(parentPnfID, fld.Form.Id, false);   // Retrieve form and initial entries

                // Min <= 0 means there is no minimum. Example: Min 2 with one stored sub-form
                // takes the else branch.
                if (fld.Min <= 0 || subForms.size() >= fld.Min)
                {
                    if (!subForms.isEmpty())
                    {
                        final var errorMsg = new StringBuilder();
                        for (var aForm : subForms)     // Scan all element of this subForm, whether they are all set
                        {
                            // Only sub-forms held back from sending are validated. All others are
                            // skipped.
                            if (aForm.Status != MSG_STATE.STATUS_DO_NOT_SEND)
                            {
                                continue;   // This form should be send, do not check this content at this point
                            }

                            // Prüfe alle Felder des Unterformulars und schreib diese in einen Puffer oder lasse diese ignorieren
                            final var unimportantInfoData = new ArrayList<StateData>();  // list is not important, only the error stuff
                            // The recursion uses the sub-form's own PnfId, so nested sub-forms are
                            // checked as well. Only the boolean result is used.
                            if (!checkFormFields(Arrays.asList(aForm.Data), aForm.PnfId, unimportantInfoData))
                            {
                                // Builds, for example: <incomplete text>: "A"; "B".
                                if (errorMsg.length() > 0)
                                {
                                    errorMsg.append("; ");
                                }
                                else
                                {
                                    errorMsg.append(YellowFleetApp.getAppContext().getString(R.string.form_sub_form_incomplete)).append(": ");
                                }
                                errorMsg.append('"').append(aForm.ChangedTitle != null && !aForm.ChangedTitle.isEmpty() ? aForm.ChangedTitle : aForm.Title).append('"');

                                allSet = false;  // There is data, which is not set
                            }
                        }

                        // Wenn Unterformulare eine Information haben, setze als Status. Übergehe das Ergebnis.
                        if (errorMsg.length() > 0)
                        {
                            // A sub-form entry without errors adds no state at all.
                            statesToFill.add(new StateData(SummaryType.ERROR, errorMsg.toString(), fld.ViewPosition));
                        }
                    }
                }
                else
                {
                    // The localized text takes the minimum as its format argument.
                    statesToFill.add(new StateData(SummaryType.ERROR, String.format(YellowFleetApp.PortalMassageLocale, YellowFleetApp.getAppContext().getString(R.string.forms_min_not_reached),
                                                                                    fld.Min), fld.ViewPosition));
                    allSet = false;
                }
            }
        }

        return allSet;
    }

    /* ****************************************************************************
     *   A small class to hold summary information of different elements
     * ****************************************************************************/
    @SuppressWarnings("all")
    public static class StateData
    {
        private final SummaryType mType;
        private final String      mDescription;
        private final int         mListPosition;

        /**
         * Private constructor: instances are created only by Backend.
         */
        private StateData(SummaryType type, String description, int position)
        {
            mType = type;
            mDescription = description;
            mListPosition = position;
        }

        public SummaryType type()
        {
            return mType;
        }

        public String desc()
        {
            return mDescription;
        }

        public int pos()
        {
            return mListPosition;
        }
    }

    /**
     * Update based on a changed sub-form, so to have a correct view for the parent. Afterwards the parent form is stored.
     *
     * @param formId  ID of the sub-form
     * @param pnfId   PnfID of the parent form
     * @param newTitle The new title of the form
     */
    public void updateParentForm(final int formId, final long pnfId, final String newTitle)
    {
        ChainableFuture.runAsync(() -> {

            // Runs off the main thread because it queries stored sub-forms. If the item list has
            // not been posted yet, the chain fails here.
            final var count = FormUtils.fetchAnySubForms(pnfId, formId, false).size();  // current number of sub-forms

            for (CustomDialogEntry entry : Objects.requireNonNull(mItems.getValue()))
            {
                if (entry.Type == FORM_ELEMENT.TYPE_SUBFORM && entry.Form.Id == formId)
                {
                    // Makes the new count the baseline, so dataChanged does not report this change
                    // as a modification of the parent.
                    mInitialSubFormCount.put(formId, ChainableFuture.completedFuture(count));   // Important "left hand" to set the count!
                    mOnSetCurrent.postValue(Collections.singleton(Pair.create(entry.ViewPosition, count)));

                    break;
                }
            }
        })

        .thenAcceptAsync(v -> {

            // The parent is stored as a top-level form (parentPnfId 0). get() waits for the store
            // to finish.
            storeForm(0, pnfId, newTitle).get();
        });
    }

    /**
     * Removes the draft, unless there is a saved form for it
     *
     * @param pnfID - of the form to test
     */
    private void deleteDraftIfPossible(long pnfID)
    {
        // A saved form that references this draft keeps the draft alive.
        if (FormUtils.savedFormForThisDraft(pnfID))
        {
            return;
        }

        // Deletes only rows with this _id whose position is below zero.
        YellowFleetApp.getAppContext().getContentResolver().delete(Uri.parse(SettingsProvider.CONTENT_URI + "/70"), "_id = ? AND position < 0",
                                                                   new String[]{String.valueOf(pnfID)});
    }
}
