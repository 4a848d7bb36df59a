/*
 * Parses an array of form definitions into CustomDialogTable objects keyed by lowercased title, so
 * of two forms whose titles differ only in case, only the later one is kept. Each form's entries
 * become CustomDialogEntry items. Spinners carry their choice strings, and subforms carry their
 * bounds and a nested form parsed the same way, kept only inside its parent entry.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events.workflow;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseForms
{
    private static final String TAG = "ParseForms";

    // Result
    private HashMap<String, CustomDialogTable> mResult = new HashMap<>();

    // Constructor
    private ParseForms(final JSONArray jData) throws JSONException
    {
        // Alle Forms durchlaufen
        for(int f = 0; f < jData.length(); f++)
        {
            // Parsen
            CustomDialogTable formData = parseForm(jData.getJSONObject(f));

            // Zu den Ergebnis hinzufügen
            mResult.put(formData.Title.toLowerCase(), formData);
        }
    }

    /**
     * This is the only entry point: the constructor does all the parsing and its map is returned.
     * A JSONException from any form aborts the whole call.
     */
    public static HashMap<String, CustomDialogTable> get(final JSONArray jData) throws JSONException
    {
        return new ParseForms(jData).mResult;
    }

    private CustomDialogTable parseForm(JSONObject jForm) throws JSONException
    {
        Logger.get().d(TAG, "parseForm()");
        final CustomDialogTable dialogTable = new CustomDialogTable();

        dialogTable.Title = jForm.getString("name");
        // draft_id wins over id; with neither key, Id keeps the table's default.
        if(jForm.has("draft_id"))
            dialogTable.Id = jForm.getInt("draft_id");
        else if(jForm.has("id"))
            dialogTable.Id = jForm.getInt("id");
        // Any non-zero number counts as mandatory; the key is required.
        dialogTable.DriverAuthentication = jForm.getInt("driverMandatory") != 0;

        // entries is required, since getJSONArray throws when it is missing.
        JSONArray jEntries = jForm.getJSONArray("entries");

        // Array der Einträge
        dialogTable.Entries = new CustomDialogTable.CustomDialogEntry[jEntries.length()];

        // Alle Einträge des Forms durchgehen
        for (int i = 0; i < jEntries.length(); i++)
        {
            JSONObject jeEntity = jEntries.getJSONObject(i);

            // Neuer Eintrag
            CustomDialogTable.CustomDialogEntry dialogEntity = new CustomDialogTable.CustomDialogEntry();
            dialogEntity.Mandatory = jeEntity.getInt("mandatory") != 0;
            dialogEntity.Title     = jeEntity.getString("label");
            // Position comes from the JSON, not from the index, so Entries keeps JSON order
            // whatever the positions say.
            dialogEntity.Position  = jeEntity.getInt("position");
            // The numeric type code is mapped by FORM_ELEMENT.get; only spinner and subform get
            // extra fields below, and other types keep just the common ones.
            dialogEntity.Type      = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.get(jeEntity.getInt("type"));

            // A spinner without subEntries is stored with its empty Entries, so no slot in Entries
            // stays null. The array length always equals the number of JSON entries.
            if (dialogEntity.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SPINNER)
            {
                // Auswahl ohne Untereinträge wird ohne Auswahlwerte übernommen
                if (!jeEntity.has("subEntries"))
                {
                    dialogTable.Entries[i] = dialogEntity;
                    continue;
                }

                JSONArray jsSubEntries = jeEntity.getJSONArray("subEntries");

                // Every sub-entry is read as a string; an empty subEntries array gives a spinner
                // with no choices.
                dialogEntity.Entries = new String[jsSubEntries.length()];

                for (int s = 0; s < jsSubEntries.length(); s++)
                    dialogEntity.Entries[s] = jsSubEntries.getString(s);
            }
            else if (dialogEntity.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM)
            {
                dialogEntity.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM;

                // min is required, while a missing or null max becomes 0.
                dialogEntity.Min = jeEntity.getInt("min");
                dialogEntity.Max = jeEntity.isNull("max") ? 0 : jeEntity.getInt("max");

                // The child form is parsed recursively under the same rules and is not added to
                // the result map.
                if (jeEntity.has("childDraft"))
                    dialogEntity.Form = parseForm(jeEntity.getJSONObject("childDraft"));
            }

            dialogTable.Entries[i] = dialogEntity;
        }

        return dialogTable;
    }
}
