/*
 * Runs a JSON array of workflow actions for one destination portal, where each entry names an
 * action code under "a" and may carry parameters under "p". The constructor does all the work: it
 * walks the array in order, maps each code to Node.ACTION and hands it to UI helpers, PNA sending,
 * or the private helpers showForm, triggerState and setActive. Latitude and longitude are used
 * only for navigation, while the portal id goes to the form, trigger and activation paths. Each
 * entry runs inside its own try block, so an entry that fails is logged and the next entry still
 * runs.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.ContentValues;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.RunOnce;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.ui.event.GraphUiEvent;
import de.belmeza.yellowfleetapp.workflows.process.ProcessingActions;
import de.belmeza.yellowfleetapp.workflows.ui.ExecuteUIActions;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perform Action (Actions of Orders as result of Conditions)
 *
 * "AC_SET_ACTIVE" will return the Order to STATUS_ACTIVE after processing
 *
 */
public class PerformConditionTrailerCheckActions
{
    private static final String TAG = "PerformConditionActions";

    /**
     * Entries are handled in array order, so a message or form action listed before AC_SET_ACTIVE
     * is started before the order row is updated.
     */
    public PerformConditionTrailerCheckActions(JSONArray actions, Map<String, CustomDialogTable> forms, double latitude, double longitude, long portalId)
    {
        Logger.get().d(TAG, "PerformConditionActions() - forms: " + forms + " actions: " + actions);

        for (int i = 0; i < actions.length(); i++)
        {
            try
            {
                JSONObject action           = actions.getJSONObject(i);
                Node.ACTION actionType      = Node.ACTION.fromWorkFlow(action.getString("a"));
                // When "p" is absent the handlers receive null; in showForm this surfaces as a
                // NullPointerException, which is not a JSONException and so reaches the catch of
                // this loop.
                JSONObject  actionParams    = action.has("p") ? action.getJSONObject("p") : null;

                // Action codes without a case here are passed over without effect.
                switch(actionType)
                {
                    case AC_SHOW_MSG:
                        ExecuteUIActions.showDialog (actionParams);
                        break;

                    case AC_OPEN_URL:
                        ExecuteUIActions.showURL    (actionParams);
                        break;

                    case AC_START_NAVIGATION:
                        ExecuteUIActions.startNavigation (latitude, longitude);
                        break;

                    case AC_SEND_PNA:
                        ProcessingActions.sendPNA   (actionParams);
                        break;

                    case AC_OPEN_FORM:
                        showForm (forms, portalId, actionParams);
                        break;

                    case AC_TRIGGER_STATUS:
                        triggerState(actionParams, portalId);
                        break;

                    case AC_SET_ACTIVE:
                        setActive   (portalId);
                        break;
                }
            }
            catch (Exception e)
            {
                // Catching Exception per entry keeps one malformed or failing action from
                // cancelling the remaining ones.
                Logger.get().e(TAG, "PerformConditionActions()", e);
            }
        }
    }

    /**
     * Show the dynamic dialog form named in the parameters
     *
     * @param forms Map of available forms by upper case name
     * @param portalId active portal
     * @param p JSON parameter
     */
    private void showForm (Map<String, CustomDialogTable> forms, final long portalId, JSONObject p)
    {
        try
        {
            // The form map is keyed by upper-case names, so the requested name is upper-cased
            // before lookup, e.g. "checkList" finds the entry "CHECKLIST".
            String name = p.getString("form").toUpperCase();
            final CustomDialogTable table = forms.get (p.getString("form").toUpperCase());

            if (table == null)
            {
                Logger.get().e(TAG, "showForm() - form not found: " + name);
                return;
            }

            // The table's ID type is set to DIALOG only when it has none, so a type assigned
            // elsewhere is kept.
            table.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);

            final de.belmeza.yellowfleetapp.tours.model.Level.FormInfo info = new de.belmeza.yellowfleetapp.tours.model.Level.FormInfo(FormSrcType.DESTINATION, portalId);
            // The form is shown by starting the graph event "yf.graph.event.ui.show.form.at" with
            // the table and a FormInfo marking the source as DESTINATION for this portal.
            final RunOnce runOnce = new RunOnce(() ->
                    Graph.instance().start(Void.class, "yf.graph.event.ui.show.form.at", new GraphUiEvent.FormData(table, info)));

            runOnce.runSafe();
        }
        catch (JSONException e)
        {
            Logger.get().e(TAG, "showForm()", e);
        }
    }

    /**
     * Trigger a state with PNA 663
     * @param p JSON parameter describing the state
     * @param portalId portal id of the destination
     */
    private void triggerState(JSONObject p, long portalId)
    {
        try
        {
            // If the parameters cannot be parsed into state info, the JSONException is logged and
            // no PNA 663 is sent.
            final Node.Info         trigger = NodeModel.getStateInfoFromJSONParams (p);
            final Level.Info        portal  = new Level.Info(Level.WHERE.LEVEL_DESTINATION, portalId);
            // AC_CUSTOM_NOTHING is sent as the action here, whereas setActive sends AC_SET_ACTIVE
            // with the same kind of PNA.
            final Node.ACTION       action  = Node.ACTION.AC_CUSTOM_NOTHING;

            ProcessingActions.sendPNA663 (trigger, portal, action);
        }
        catch (JSONException e)
        {
            Logger.get().e(TAG , "triggerState()", e);
        }
    }

    /**
     * Set the (Tour) Order state to Active in Database
     * @param portalId portal id to find the order
     */
    private void setActive (long portalId)
    {
        // A fixed system trigger describes this activation, since there are no JSON parameters to
        // read it from.
        final Node.Info         trigger     = new Node.Info("system: destination active", "0", "0", "de", "system: destination active");
        final Level.Info        level       = new Level.Info(Level.WHERE.LEVEL_DESTINATION, portalId);
        final Node.ACTION       action      = Node.ACTION.AC_SET_ACTIVE;

        // send PNA663
        ProcessingActions.sendPNA663 (trigger, level , action);

        // set DB active
        ContentValues values = new ContentValues();

        // The update time is stored in milliseconds since the epoch.
        values.put("updatetime",   System.currentTimeMillis());
        // The status column receives the database form of STATUS_ACTIVE, written as a string.
        values.put("status",       String.valueOf(OrderModel.ORDER_STATE.STATUS_ACTIVE.toDB()));

        // Every destination row whose portalid matches is updated; if none match, nothing changes
        // and the returned row count is not checked.
        YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), values,
                "portalid = ? ", new String[] { String.valueOf (portalId) });
    }

}
