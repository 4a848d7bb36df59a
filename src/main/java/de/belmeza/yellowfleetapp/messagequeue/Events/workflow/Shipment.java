/*
 * Turns one shipment JSON object into a filled ShipmentTable row. The base constructor receives
 * the object together with a new ShipmentTable, which is then reached through the inherited Table
 * field and cast back for every assignment. Each column is copied from its JSON key. A missing or
 * null key leaves an empty string for text columns and zero for numeric ones. prepareOperations
 * then hands back the ContentValues built from that table.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events.workflow;

import android.content.ContentValues;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Shipment extends Base {
    /**
     * Reference comes from the caller rather than the JSON, so the same object always links to
     * whatever id is passed here.
     */
    Shipment(final JSONObject a_Data, long a_lReference, HashMap<String, CustomDialogTable> a_Dialogs, JSONArray a_Values, ArrayList<OrderStatusTable> a_Status) throws JSONException {
        super(a_Data, new ShipmentTable(), a_Dialogs, a_Values, a_Status);

        ((ShipmentTable)Table).Reference = a_lReference;
        ((ShipmentTable)Table).SortOrder = a_Data.isNull("position") ? 0 : (float) a_Data.getDouble("position");

        // isNull is true both when the key is absent and when it holds JSON null, so every text
        // column below ends up as an empty string and never as null.
        if(a_Data.isNull("number")) ((ShipmentTable)Table).Number = "";
        else ((ShipmentTable)Table).Number = a_Data.getString("number");

        if(a_Data.isNull("description")) ((ShipmentTable)Table).Description = "";
        else ((ShipmentTable)Table).Description = a_Data.getString("description");

        if(a_Data.isNull("actionText")) ((ShipmentTable)Table).ActionText = "";
        else ((ShipmentTable)Table).ActionText = a_Data.getString("actionText");

        // The count is read as a double and narrowed to float, so a fractional value such as 2.5
        // is kept.
        if(a_Data.isNull("packageCount")) ((ShipmentTable)Table).PackageCount = 0;
        else ((ShipmentTable)Table).PackageCount = (float) a_Data.getDouble("packageCount");

        if(a_Data.isNull("unit")) ((ShipmentTable)Table).Unit = "";
        else ((ShipmentTable)Table).Unit = a_Data.getString("unit");

        if(a_Data.isNull("name1")) ((ShipmentTable)Table).Name1 = "";
        else ((ShipmentTable)Table).Name1 = a_Data.getString("name1");

        if(a_Data.isNull("name2")) ((ShipmentTable)Table).Name2 = "";
        else ((ShipmentTable)Table).Name2 = a_Data.getString("name2");

        if(a_Data.isNull("contact")) ((ShipmentTable)Table).Contact = "";
        else ((ShipmentTable)Table).Contact = a_Data.getString("contact");

        if(a_Data.isNull("street")) ((ShipmentTable)Table).Street = "";
        else ((ShipmentTable)Table).Street = a_Data.getString("street");

        if(a_Data.isNull("houseNumber")) ((ShipmentTable)Table).HouseNumber = "";
        else ((ShipmentTable)Table).HouseNumber = a_Data.getString("houseNumber");

        if(a_Data.isNull("zipCode")) ((ShipmentTable)Table).ZipCode = "";
        else ((ShipmentTable)Table).ZipCode = a_Data.getString("zipCode");

        if(a_Data.isNull("city")) ((ShipmentTable)Table).City = "";
        else ((ShipmentTable)Table).City = a_Data.getString("city");

        if(a_Data.isNull("country")) ((ShipmentTable)Table).Country = "";
        else ((ShipmentTable)Table).Country = a_Data.getString("country");

        // Values are multiplied by 1000 on the way in, so 12 becomes 12000; an absent or null
        // value is stored as 0 rather than scaled.
        if(a_Data.isNull("deliveryDateFrom")) ((ShipmentTable)Table).DeliveryDateFrom = 0L;
        else ((ShipmentTable)Table).DeliveryDateFrom = a_Data.getLong("deliveryDateFrom") * 1000L;

        if(a_Data.isNull("deliveryDateTo")) ((ShipmentTable)Table).DeliveryDateTo = 0L;
        else ((ShipmentTable)Table).DeliveryDateTo = a_Data.getLong("deliveryDateTo") * 1000L;

        // Unlike the fields above, Action is only written when the key exists; otherwise it keeps
        // the value ShipmentTable starts with.
        if(a_Data.has("action")) {
            int nIndex = JsonData.getInt("action");

            // Incoming codes are remapped: 0 becomes 20, 1 becomes 10 and any other number becomes
            // 0.
            switch(nIndex) {
                case 0:
                    ((ShipmentTable)Table).Action = 20;
                    break;

                case 1:
                    ((ShipmentTable)Table).Action = 10;
                    break;

                default:
                    ((ShipmentTable)Table).Action = 0;
                    break;
            }
        }
    }

    /**
     * The row's ContentValues come straight from prepareItem on the table filled by the
     * constructor.
     */
    @Override
    ContentValues prepareOperations() throws JSONException {
        return ((ShipmentTable)Table).prepareItem();
    }
}
