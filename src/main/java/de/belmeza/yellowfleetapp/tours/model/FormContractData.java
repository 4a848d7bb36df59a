/*
 * Builds the model for one form opened on a tour, destination or shipment. The form definition
 * arrives as JSON in OpenFormParams, and parseForm turns it into a CustomDialogTable, recursing
 * into nested sub-forms. The constructor then looks up a locally saved draft of the same dialog
 * for the same portal id. When a draft exists, its id, changed title and entries replace the fresh
 * values; otherwise the id is 0 and the title is empty. Every field is final and set once in the
 * constructor, and the getters only hand them out.
 */
package de.belmeza.yellowfleetapp.tours.model;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.cross.libtours.tourModels.OpenFormParams;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormContractData {
    @NonNull
    private final ProcessData      mData;
    @NonNull
    private final CustomDialogTable mTable;
    @NonNull
    private final FormSrcType      mSourceType;
    /**
     * Row id of the saved draft read from PnfProvider, or 0 when no draft matched.
     */
    private final long             mPnfId;
    /**
     * Title stored with a saved draft; an empty string when the form was opened without one.
     */
    @NonNull
    private final String           mChangedTitle;
    /**
     * Copied from the YFBase at construction; it is also the sourceid value the saved-draft lookup
     * matches on.
     */
    private final long             mPortalId;

    /**
     * Holds the object and the tour state the form was opened for.
     *
     * @param yfBase     {@link YFBase}
     * @param tourState  {@link TourState}
     */
    public static final record ProcessData(
        @NonNull YFBase yfBase,
        @NonNull TourState tourState
    ) { }

    public FormContractData(@NonNull YFBase data, @NonNull TourState state, @NonNull OpenFormParams form) throws JSONException {
        final JSONObject json = new JSONObject(form.getForm());
        mTable = parseForm(json);
        // parseForm shown here sets no id type, so this fills in DIALOG unless CustomDialogTable
        // already carries one.
        mTable.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
        mData = new ProcessData(data, state);
        mPortalId = data.getPortalId();
        // The source type is chosen by the runtime class: YFTour gives TOUR, YFDestination gives
        // DESTINATION, and any other YFBase falls back to SHIPMENT.
        if(data instanceof YFTour)
            mSourceType = FormSrcType.TOUR;
        else if(data instanceof YFDestination)
            mSourceType = FormSrcType.DESTINATION;
        else
            mSourceType = FormSrcType.SHIPMENT;
        // Must run after parseForm, because the lookup key is the table Id read from draft_id or
        // id; with neither key, Id keeps whatever value CustomDialogTable starts with.
        var savedData = getDataFromSavedForm(mTable.Id, data.getPortalId());
        if(savedData != null) {
            mPnfId = savedData.PnfId;
            mChangedTitle = savedData.ChangedTitle;
            // Saved entries replace the parsed ones wholesale, so earlier field values come back
            // on reopen, while Title and DriverAuthentication still come from the JSON.
            mTable.Entries = savedData.Data;
        } else {
            mChangedTitle = "";
            mPnfId = 0;
        }
    }

    @Nullable
    private PnfTable getDataFromSavedForm(int tableId, long portalId) throws JSONException {
        // Matches rows on dialog id, portal id and a status equal to STATUS_DO_NOT_SEND;
        // try-with-resources closes the cursor on every path, including a thrown JSONException.
        try (final Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, "dialogid = ? and sourceid = ? and status = ? " ,
                new String[]{String.valueOf(tableId), String.valueOf(portalId), String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB())}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                List<PnfTable> savedForms = new ArrayList<>();
                do {
                    savedForms.add(PnfTable.getItem(cursor));
                } while (cursor.moveToNext());

                // A single match is returned as is. With several matches, the first row supplies
                // id and title, and the entries of all rows are concatenated in cursor order; for
                // example, rows holding 3 and 2 entries give one table with 5 entries.
                if (savedForms.size() == 1)
                    return savedForms.get(0);
                else {
                    ArrayList<CustomDialogTable.CustomDialogEntry> entries = new ArrayList<>();
                    PnfTable pnfTable = savedForms.get(0);
                    for(var table: savedForms) {
                        Collections.addAll(entries, table.Data);
                    }
                    if(pnfTable != null) {
                        pnfTable.Data = entries.toArray(new CustomDialogTable.CustomDialogEntry[0]);
                        return pnfTable;
                    }
                }
            }
        }
        // Null here means the cursor was null or empty, and the constructor then starts without a
        // draft.
        return null;
    }

    @NonNull
    public static CustomDialogTable parseForm(@NonNull JSONObject json) throws JSONException {
        final CustomDialogTable dialogTable = new CustomDialogTable();
        dialogTable.Title = json.getString("name");
        // draft_id wins over id when both are present.
        if(json.has("draft_id"))
            dialogTable.Id = json.getInt("draft_id");
        else if(json.has("id"))
            dialogTable.Id = json.getInt("id");
        dialogTable.DriverAuthentication = json.getInt("driverMandatory") != 0;
        final JSONArray entries = json.getJSONArray("entries");
        // Fields keep the JSON array order; position is only stored and is not used for sorting
        // here.
        dialogTable.Entries = new CustomDialogTable.CustomDialogEntry[entries.length()];
        for(int entry = 0; entry < entries.length(); ++entry) {
            final JSONObject fieldJson = entries.getJSONObject(entry);
            final CustomDialogTable.CustomDialogEntry field = new CustomDialogTable.CustomDialogEntry();
            field.Mandatory = fieldJson.getInt("mandatory") != 0;
            field.Title = fieldJson.getString("label");
            field.Position = fieldJson.getInt("position");
            field.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.get(fieldJson.getInt("type"));
            if (field.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SPINNER) {
                // A spinner without subEntries leaves its Entries array unset.
                if (fieldJson.has("subEntries")) {
                    final JSONArray subEntries = fieldJson.getJSONArray("subEntries");
                    field.Entries = new String[subEntries.length()];
                    for(int sub = 0; sub < subEntries.length(); ++sub)
                        field.Entries[sub] = subEntries.getString(sub);
                }
            } else if (field.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM) {
                field.Min = fieldJson.getInt("min");
                // isNull is true for both a JSON null and a missing key, so either gives Max 0;
                // min has no such fallback and must be present.
                field.Max = fieldJson.isNull("max") ? 0 : fieldJson.getInt("max");
                if (fieldJson.has("childDraft")) {
                    field.Form = parseForm(fieldJson.getJSONObject("childDraft"));
                }
            }
            dialogTable.Entries[entry] = field;
        }

        return dialogTable;
    }

    @NonNull
    public ProcessData getData() {
        return mData;
    }

    @NonNull
    public CustomDialogTable getTable() {
        return mTable;
    }

    public long getPnfId() {
        return mPnfId;
    }

    @NonNull
    public String getChangedTitle() {
        return mChangedTitle;
    }

    public long getPortalId() {
        return mPortalId;
    }

    @NonNull
    public FormSrcType getSrcType() {
        return mSourceType;
    }

    @NonNull
    @Override
    public String toString() {
        return "[FORM: " + mTable.Title + ", SRC: " + mSourceType + ", PortalID: " + mPortalId + ']';
    }
}
