/*
 * Fills a DestinationTable from one destination JSON object on top of the shared fields that Base
 * sets, links it to its tour and hands its values back through prepareItem().
 */
package de.belmeza.yellowfleetapp.messagequeue.Events.workflow;

import android.content.ContentValues;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Destination extends Base
{
    private static final String TAG = "Destination";

    Destination(JSONObject jData, long tourId, HashMap<String, CustomDialogTable> dialogs, JSONArray files, ArrayList<OrderStatusTable> status) throws JSONException
    {
        // Base fills the shared fields first. Reference is set to the tour's portal id, the value
        // that TourFromDB looks destinations up by. "position" is required and is narrowed from
        // double to float.
        super(jData, new DestinationTable(), dialogs, files, status);

        ((DestinationTable) Table).Reference   = tourId;
        ((DestinationTable) Table).SortOrder   = (float) jData.getDouble("position");

        // Each optional field below maps a missing or JSON-null value to an empty string, or to 0
        // for the coordinates.
        if (jData.isNull("number"))
            ((DestinationTable) Table).Number = "";
        else
            ((DestinationTable) Table).Number = jData.getString("number");

        if (jData.isNull("description"))
            ((DestinationTable) Table).Description = "";
        else
            ((DestinationTable) Table).Description = jData.getString("description");

        if (jData.isNull("lat"))
            ((DestinationTable) Table).Lat = 0;
        else
            ((DestinationTable) Table).Lat = jData.getDouble("lat");

        if (jData.isNull("lon"))
            ((DestinationTable) Table).Lon = 0;
        else
            ((DestinationTable) Table).Lon = jData.getDouble("lon");

        if (jData.isNull("trailers"))
            ((DestinationTable) Table).Trailers = "";
        else
            ((DestinationTable) Table).Trailers = jData.getString("trailers");
    }

    @Override
    ContentValues prepareOperations() throws JSONException
    {
        return ((DestinationTable) Table).prepareItem();
    }
}
