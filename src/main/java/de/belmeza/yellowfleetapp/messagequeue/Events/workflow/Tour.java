/*
 * Builds a TourTable row from a tour JSON object through the base constructor and fills only its
 * number and description. A missing or null key becomes an empty string. prepareOperations returns
 * the ContentValues that the table produces from those fields.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events.workflow;

import android.content.ContentValues;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.TourTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tour extends Base {
    private static final String TAG = "Tour";

    public Tour(final JSONObject a_oData, HashMap<String, CustomDialogTable> a_Dialogs, JSONArray a_Values, ArrayList<OrderStatusTable> a_Status) throws Exception {
        super(a_oData, new TourTable(), a_Dialogs, a_Values, a_Status);

        // isNull covers both an absent key and JSON null, so Number is never left null.
        if (a_oData.isNull("number")) {
            ((TourTable) Table).Number = "";
        } else {
            ((TourTable) Table).Number = a_oData.getString("number");
        }

        if (a_oData.isNull("description")) {
            ((TourTable) Table).Description = "";
        } else {
            ((TourTable) Table).Description = a_oData.getString("description");
        }
    }

    /**
     * Returns the ContentValues that prepareItem builds from the fields set in the constructor.
     */
    @Override
    ContentValues prepareOperations() throws JSONException {
        return ((TourTable) Table).prepareItem();
    }
}
