/*
 * Imports a JSON configuration into local storage, first clearing the existing configuration
 * tables and stored tour configurations, then rebuilding each section present. process() requires
 * a "configuration" object; forms, fuel, logbook, messages and timerecording sections become table
 * rows inserted through the settings content provider under a path specific to each section, while
 * tour states are turned into JSON and stored through TourStorage. Because clearing comes before
 * parsing, an exception partway leaves only the sections inserted before it.
 */
package de.belmeza.yellowfleetapp.core.config;

import android.net.Uri;

import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.FuelCardTable;
import de.belmeza.yellowfleetapp.database.LogbookTable;
import de.belmeza.yellowfleetapp.database.MessageTemplateTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.WorktimeTable;
import de.belmeza.yellowfleetapp.exceptions.ConfigurationException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.subcontractor.DatabaseTools;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.model.MigrateToTourLib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigParser {

    private static final String TAG = "ConfigParser";

    public static void process (JSONObject config) throws Exception {

        Logger.get ().d (TAG, "parse()");

        JSONObject configuration = config.optJSONObject ("configuration");

        // Thrown before anything is deleted, so the current configuration survives a document
        // without this object.
        if (configuration == null)
            throw new ConfigurationException ("no config sent");

        // Clearing first means a section missing from the document ends up with no rows.
        DatabaseTools.deleteAllConfigTables ();
        TourStorage.instance ().removeConfigurations ();

        //region FORMS

        JSONArray forms = configuration.optJSONArray ("forms");
        if (forms != null)
            ConfigParser.processForms (forms);

        //endregion

        //region FUEL

        JSONObject fuel = configuration.optJSONObject ("fuel");
        if (fuel != null)
            ConfigParser.processFuel (fuel);

        //endregion

        //region LOGBOOK

        JSONObject logbook = configuration.optJSONObject ("logbook");
        if (logbook != null)
            ConfigParser.processLogbook (logbook);

        //endregion

        //region MESSAGE TEMPLATES

        JSONObject messages = configuration.optJSONObject ("messages");
        if (messages != null)
            ConfigParser.processMessageTemplates (messages);

        //endregion

        //region TIME RECORDING

        JSONObject timerecording = configuration.optJSONObject ("timerecording");
        if (timerecording != null)
            ConfigParser.processTimeRecording (timerecording);

        //endregion

        //region TOUR STATES


        JSONObject tour_states = configuration.optJSONObject ("tour");
        if (tour_states != null)
            ConfigParser.processTourStates (tour_states);

        //endregion
    }

    /**
     * Forms without fields are only logged; each other form becomes one row at path /70, with an
     * entries array sized to its field count.
     */
    private static void processForms (JSONArray forms) throws Exception {

        for (int i = 0; i < forms.length (); i++) {

            JSONObject current_form = forms.getJSONObject (i);

            JSONArray current_form_elements = current_form.optJSONArray ("fields");

            String current_form_name = current_form.optString ("name", "");

            if (current_form_elements == null || current_form_elements.length () == 0) {
                if (Logger.get ().isEnabled ())
                    Logger.get ().d (TAG, String.format ("parseForms() - no elements for form: %s", current_form_name));
                continue;
            }

            CustomDialogTable customDialogTable = new CustomDialogTable ();
            customDialogTable.Id = current_form.optInt ("id", 0);
            customDialogTable.Title = current_form_name;
            customDialogTable.Position = current_form.optInt ("slot", 0);
            customDialogTable.Entries = new CustomDialogTable.CustomDialogEntry [current_form_elements.length ()];
            customDialogTable.DriverAuthentication = current_form.optBoolean ("authentification_required", false);

            for (int j = 0; j < current_form_elements.length (); j++) {

                JSONObject current_form_element = current_form_elements.getJSONObject (j);

                CustomDialogTable.CustomDialogEntry customDialogEntry = new CustomDialogTable.CustomDialogEntry ();

                customDialogEntry.Position = current_form_element.optInt ("id", 0);

                // A field without a "type" object throws and aborts the rest of the import.
                JSONObject form_element_type = current_form_element.getJSONObject ("type");

                customDialogEntry.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.get (form_element_type.optInt ("id", 0));

                customDialogEntry.Mandatory = current_form_element.optBoolean ("required", false);

                customDialogEntry.Title = current_form_element.optString ("name", "");

                // Only spinner fields carry choices, and empty strings are dropped: ["A","","B"]
                // gives {"A","B"}.
                if (customDialogEntry.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SPINNER) {

                    JSONArray current_form_element_strings = form_element_type.getJSONObject ("properties").optJSONArray ("choices");
                    ArrayList<String> temp = new ArrayList<> ();

                    for (int k = 0; k < current_form_element_strings.length (); k++) {
                        String element_string = current_form_element_strings.getString (k);
                        if (!element_string.isEmpty ()) {
                            temp.add (element_string);
                        }
                    }

                    customDialogEntry.Entries = temp.toArray (new String [temp.size ()]);
                }

                customDialogTable.Entries [j] = customDialogEntry;
            }

            YellowFleetApp.getAppContext ().getContentResolver ().insert (Uri.parse (SettingsProvider.CONTENT_URI + "/70"), customDialogTable.prepareItem ());
        }
    }

    /**
     * Fuel cards go to path /40; with no "cards" array nothing is inserted, leaving the cleared
     * table empty.
     */
    private static void processFuel (JSONObject source) throws Exception {

        if (Logger.get ().isEnabled ())
            Logger.get ().d (TAG, "processsFuel()");

        JSONArray source_fuel_cards = source.optJSONArray ("cards");

        if (source_fuel_cards == null)
            return;

        ArrayList<FuelCardTable> fuelCards = new ArrayList<> ();

        for (int i = 0; i < source_fuel_cards.length (); i++) {

            FuelCardTable card = new FuelCardTable ();

            JSONObject current_source_fuel_card = source_fuel_cards.getJSONObject (i);

            card.Id = current_source_fuel_card.optInt ("id", 0);

            card.Title = current_source_fuel_card.optString ("name", "");

            fuelCards.add (card);
        }

        // All cards are parsed before any insert, so a malformed card means no card rows are
        // written.
        for (FuelCardTable fuelCard : fuelCards)
            YellowFleetApp.getAppContext ().getContentResolver ().insert (Uri.parse (SettingsProvider.CONTENT_URI + "/40"), fuelCard.prepareItem ());
    }

    private static void processLogbook (JSONObject source) throws Exception {

        if (Logger.get ().isEnabled ())
            Logger.get ().d (TAG, "processLogbook()");

        JSONArray source_logbook_types = source.optJSONArray ("types");

        ArrayList<LogbookTable> logbookEntries = new ArrayList<> ();

        for (int i = 0; i < source_logbook_types.length (); i++) {

            JSONObject current_source_logbook_type = source_logbook_types.getJSONObject (i);

            LogbookTable logbookEntry = new LogbookTable ();

            logbookEntry.Id = current_source_logbook_type.optInt ("id", 0);

            // A missing text_id falls back to the fixed default shown.
            logbookEntry.Identifier = current_source_logbook_type.optString ("text_id", "fb:dien");

            logbookEntry.Title = current_source_logbook_type.optString ("text", "");

            logbookEntries.add (logbookEntry);
        }

        // Logbook types go to path /10, also after every entry has parsed.
        for (LogbookTable logbookEntry : logbookEntries)
            YellowFleetApp.getAppContext ().getContentResolver ().insert (Uri.parse (SettingsProvider.CONTENT_URI + "/10"), logbookEntry.prepareItem ());
    }

    private static void processMessageTemplates (JSONObject source) throws Exception {

        if (Logger.get ().isEnabled ())
            Logger.get ().d (TAG, "processMessageTemplates()");

        JSONArray source_templates = source.optJSONArray ("templates");

        ArrayList<MessageTemplateTable> messageTemplates = new ArrayList<> ();

        for (int i = 0; i < source_templates.length (); i++) {

            JSONObject current_source_template = source_templates.getJSONObject (i);

            MessageTemplateTable messageTemplate = new MessageTemplateTable ();

            messageTemplate.Id = current_source_template.optInt ("id", 0);

            messageTemplate.Title = current_source_template.optString ("text", "");

            // Titles must be 1 to 50 characters: an empty text or a 51-character text is skipped.
            // Kept templates go to path /50.
            if (messageTemplate.Title.length () <= 50 && messageTemplate.Title.length () != 0)
                messageTemplates.add (messageTemplate);
        }

        for (MessageTemplateTable messageTemplate : messageTemplates)
            YellowFleetApp.getAppContext ().getContentResolver ().insert (Uri.parse (SettingsProvider.CONTENT_URI + "/50"), messageTemplate.prepareItem ());
    }

    private static void processTimeRecording (JSONObject source) throws Exception {

        if (Logger.get ().isEnabled ())
            Logger.get ().d (TAG, "processTimeRecording()");

        JSONArray source_worktime_types = source.optJSONArray ("booking_types");

        ArrayList<WorktimeTable> workTimeEntries = new ArrayList<> ();

        for (int i = 0; i < source_worktime_types.length (); i++) {

            JSONObject current_source_worktime_type = source_worktime_types.getJSONObject (i);

            WorktimeTable workTimeEntry = new WorktimeTable ();

            workTimeEntry.Id = current_source_worktime_type.optInt ("id", 0);

            workTimeEntry.Key = current_source_worktime_type.optString ("key", "");

            workTimeEntry.Title = current_source_worktime_type.optString ("name", "");

            // A missing type or "normal" gives 0, and any other string gives 1.
            if (current_source_worktime_type.optString ("type", "normal").equals ("normal"))
                workTimeEntry.Type = 0;

            else
                workTimeEntry.Type = 1;

            if (workTimeEntry.Type < 0 || workTimeEntry.Type > 1)
                continue;

            // Entries with a key over 10 or a name over 20 characters are skipped; for example an
            // 11-character key is dropped. Kept entries go to path /20.
            if (workTimeEntry.Key.length () > 10 || workTimeEntry.Title.length () > 20)
                continue;

            workTimeEntries.add (workTimeEntry);
        }

        for (WorktimeTable workTimeEntry : workTimeEntries)
            YellowFleetApp.getAppContext ().getContentResolver ().insert (Uri.parse (SettingsProvider.CONTENT_URI + "/20"), workTimeEntry.prepareItem ());
    }

    private static void processTourStates (JSONObject source) throws Exception {

        Logger.get ().d (TAG, "processTourStates()");

        JSONArray source_tour_states = source.optJSONArray ("state_types");

        if (source_tour_states == null)
            return;

        List<OrderStatusTable> simpleStatusTables = new ArrayList<> ();
        List<OrderStatusTable> tourStatusTables = new ArrayList<> ();

        for (int i = 0; i < source_tour_states.length (); i++) {

            JSONObject current_source_tour_state = source_tour_states.getJSONObject (i);

            // Without "sort", the position in the array counting from 1 is used, so the third
            // entry gets 3.
            int sorting = current_source_tour_state.optInt ("sort", i + 1);
            String type = current_source_tour_state.optString ("type", "");
            String identifier = current_source_tour_state.optString ("identifier", "");
            int id = current_source_tour_state.optInt ("id", 0);
            // A state without "translations" throws and aborts the import.
            JSONArray translations = current_source_tour_state.getJSONArray ("translations");

            int localType;
            int localActivation;

            // Any type outside the four listed throws, and the tables cleared earlier stay empty.
            switch (type) {
                case "order":    localType = 0;break;
                case "destination": localType = 2;break;
                case "shipment": localType = 3; break;
                case "tour":     localType = 1; break;
                default:
                    throw new Exception ("Incorrect type value");
            }

            // 2 = deleted, 1 = active, 0 = inactive
            if (current_source_tour_state.optBoolean ("set_deleted", false))
                localActivation = 2;

            else {
                // set_deleted wins over set_active: both true give 2.
                if (current_source_tour_state.optBoolean ("set_active", false))
                    localActivation = 1;
                else
                    localActivation = 0;
            }

            JSONArray translations_data_obj = new JSONArray ();

            for (int j = 0; j < translations.length (); j++) {

                JSONObject current_translation = translations.optJSONObject (j);

                // Each translation is reduced to {"l": iso2 code, "t": text}.
                String lang = current_translation.getJSONObject ("language").getString ("iso2");

                String text = current_translation.getString ("text");

                translations_data_obj.put (new JSONObject ().put ("l", lang).put ("t", text));
            }

            OrderStatusTable orderStatusTable
                    = new OrderStatusTable (
                            sorting,
                            localType,
                            identifier,
                            id,
                            localActivation,
                            translations_data_obj);

            // States whose Type is 10 go to the simple group, and all others go to the tour group.
            if (orderStatusTable.Type == 10)
                simpleStatusTables.add (orderStatusTable);
            else
                tourStatusTables.add (orderStatusTable);
        }

        // Each group's entries object is stored as a string value rather than a nested object, and
        // the whole result replaces the tour_states storage.
        JSONObject statusObj = new JSONObject ()
                .put ("simple",
                        new JSONObject ().put ("entries",
                                MigrateToTourLib.statusJson (simpleStatusTables, false)).toString ())
                .put ("tour",
                        new JSONObject ().put ("entries",
                                MigrateToTourLib.statusJson (tourStatusTables, false)).toString ());

        TourStorage.instance ().store (statusObj.toString (), IStorage.StoreType.tour_states);
    }
}
