/*
 * Holds the columns and fields common to order rows and converts between them and SQLite.
 * BASE_COLUMNS_PREFIX ends with a comma and BASE_COLUMNS_SUFFIX has none, so a CREATE statement
 * places its own columns between the two. getItem fills an existing instance from a cursor.
 * prepareItem produces ContentValues without _id, leaving the key to the autoincrement column.
 * Dialogs and inventory links are stored as JSON array text, so both columns must hold valid
 * arrays ("[]" when empty) for getItem to succeed; States is not part of either mapping.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic definition for order table
 */
@Deprecated
public class OrderTable {

    // <editor-fold defaultstate="collapsed" desc="Table structure & names">
    public static final String COLUMN_ID = "_id";
    /**
     * Column names used by the base column fragments, getItem and prepareItem, so a rename has to
     * reach all three.
     */
    public static final String COLUMN_CREATED_BY = "createdby";
    public static final String COLUMN_CREATED_ON = "createdon";
    public static final String COLUMN_RECEIVED_ON = "receivedon";
    public static final String COLUMN_UPDATE_TIME = "updatetime";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_STATUS_TEXT = "statustext";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_PORTAL_ID = "portalid";
    public static final String COLUMN_FILES = "files";
    public static final String COLUMN_DIALOG = "dialog";
    public static final String COLUMN_INVENTORY = "inventory";
    public static final String COLUMN_WORKFLOW = "workflow";
    public static final String COLUMN_WORKFLOW_STEP = "workflowstep";
    public static final String COLUMN_WORKFLOW_LASTSTEP = "workflowlaststep";

    /**
     * Common leading columns for the create table (ID field)
     */
    public static final String BASE_COLUMNS_PREFIX =
            COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_CREATED_BY + " integer not null, " +
                    COLUMN_CREATED_ON + " integer not null, " +
                    COLUMN_RECEIVED_ON + " integer not null, " +
                    COLUMN_UPDATE_TIME + " integer not null, " +
                    COLUMN_STATUS + " integer not null, " +
                    COLUMN_STATUS_TEXT + " text not null, " +
                    "   " +
                    COLUMN_READ + " integer not null, " +
                    COLUMN_PORTAL_ID + " integer not null, ";

    /**
     * Common trailing columns for the create table
     */
    public static final String BASE_COLUMNS_SUFFIX =
            COLUMN_FILES + " text not null, " +
                    COLUMN_DIALOG + " text not null, " +
                    COLUMN_INVENTORY + " text not null,  " +
                    COLUMN_WORKFLOW + " integer not null, " +
                    COLUMN_WORKFLOW_STEP + " integer, " +
                    COLUMN_WORKFLOW_LASTSTEP + " integer ";
    // </editor-fold>

    public static final short CREATED_BY_PORTAL = 10;
    /**
     * Origin of an order, stored in the createdby column.
     */
    public static final short CREATED_BY_DISPLAY = 20;
    public static final short CREATED_BY_MIGRATE = 30;

    /**
     * Values for the status column, spaced by ten.
     */
    public static final int STATUS_NEW = 10;
    public static final int STATUS_READ = 20;
    public static final int STATUS_CUSTOM = 30;
    public static final int STATUS_ACTIVE = 40;
    public static final int STATUS_CANCELED = 50;
    public static final int STATUS_COMPLETED = 60;

    /**
     * These numbers differ from the TYPE_ constants of OrderStatusTable, where 10 is a simple
     * order and 20 is a tour.
     */
    public static final short TYPE_TOUR = 10;
    public static final short TYPE_DESTINATION = 20;
    public static final short TYPE_SHIPMENT = 30;


    /**
     * The defaults give a new order empty text and empty arrays, so toString(String) can read
     * their lengths on a freshly built instance.
     */
    public int Id = 0;
    public short CreatedBy = 0;
    public long CreatedOn = 0;
    public long ReceivedOn = 0;
    public long UpdateTime = 0;
    public short Status = 0;
    public String StatusText = "";
    public boolean Read = false;
    public long PortalId = 0;
    public String Files = "";
    public CustomDialogTable[] Dialogs = {};
    public InventoryLink[] Inventories = {};

    /**
     * Status definitions held in memory only; neither getItem nor prepareItem reads or writes this
     * list.
     */
    public ArrayList<OrderStatusTable> States = new ArrayList<>();
    /**
     * -1 is the starting value for the workflow fields before a row is loaded.
     */
    public long WorkFlow = -1L;
    public short WorkFlowStep = -1;
    public short WorkFlowLastStep = -1;


    // <editor-fold defaultstate="collapsed" desc="Methods">
    protected static void getItem(OrderTable item, Cursor cursor) throws JSONException {
        // Expects the cursor on a row with all base columns; getColumnIndexOrThrow throws for any
        // column that is missing.
        item.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.CreatedBy = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_CREATED_BY));
        item.CreatedOn = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATED_ON));
        item.ReceivedOn = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_RECEIVED_ON));
        item.UpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        item.Status = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
        item.StatusText = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_TEXT));
        // Any value other than 1 in the read column counts as unread.
        item.Read = (cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_READ)) == 1);
        item.PortalId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PORTAL_ID));
        item.Files = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILES));
        item.WorkFlow = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_WORKFLOW));
        item.WorkFlowStep = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_WORKFLOW_STEP));
        item.WorkFlowLastStep = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_WORKFLOW_LASTSTEP));

        // Dialogs
        List<CustomDialogTable> dialogs = new ArrayList<>();
        // The dialog column must hold a JSON array; any other text, including an empty string,
        // throws JSONException to the caller. Each element is taken as a string and parsed by
        // CustomDialogTable.getItem.
        JSONArray jDialogs = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DIALOG)));
        for (int i = 0; i < jDialogs.length(); i++)
            dialogs.add(CustomDialogTable.getItem(jDialogs.getString(i)));
        // An empty array gives a zero-length Dialogs rather than null.
        item.Dialogs = dialogs.toArray(new CustomDialogTable[0]);

        // Inventories
        item.Inventories = InventoryLink.getItems(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INVENTORY)));
    }

    /**
     * Normalises fields on the object itself before writing: text is trimmed, and nulls become
     * empty text or empty arrays, so a null Files is stored as "". _id is left out, so an insert
     * gets a new key.
     */
    protected ContentValues prepareItem() throws JSONException {
        StatusText = (StatusText == null) ? "" : StatusText.trim();
        Files = (Files == null) ? "" : Files.trim();
        Dialogs = (Dialogs == null) ? new CustomDialogTable[0] : Dialogs;
        Inventories = (Inventories == null) ? new InventoryLink[0] : Inventories;


        ContentValues item = new ContentValues();
        item.put(COLUMN_CREATED_BY, CreatedBy);
        item.put(COLUMN_CREATED_ON, CreatedOn);
        item.put(COLUMN_RECEIVED_ON, ReceivedOn);
        item.put(COLUMN_UPDATE_TIME, UpdateTime);
        item.put(COLUMN_STATUS, Status);
        item.put(COLUMN_STATUS_TEXT, StatusText);
        item.put(COLUMN_READ, (Read) ? 1 : 0);
        item.put(COLUMN_PORTAL_ID, PortalId);
        item.put(COLUMN_FILES, Files);
        item.put(COLUMN_WORKFLOW, WorkFlow);
        item.put(COLUMN_WORKFLOW_STEP, WorkFlowStep);
        item.put(COLUMN_WORKFLOW_LASTSTEP, WorkFlowLastStep);

        // add dialogs and inventories
        JSONArray jArr = new JSONArray();
        // Every dialog must be non-null, and a JSONException from toJsonObject reaches the caller.
        for (CustomDialogTable dia : Dialogs)
            jArr.put(dia.toJsonObject());
        // Written as array text, the format getItem parses back; no dialogs gives "[]".
        item.put(COLUMN_DIALOG, jArr.toString());

        // Inventory links are stored the same way, in the {"uuid","title"} shape that
        // InventoryLink.getItems reads.
        item.put(COLUMN_INVENTORY, InventoryLink.toJSONArray(Inventories).toString());

        return item;
    }

    /**
     * Debug text with the caller's extra fields inserted after PortalId. Files appears as its
     * length and Dialogs and Inventories as counts, so all three must be non-null.
     */
    public String toString(String extra) {
        return "Id=" + Id
                + ",CreatedBy=" + CreatedBy
                + ",CreatedOn=" + DateTimeUtils.toLogString(CreatedOn)
                + ",ReceivedOn=" + DateTimeUtils.toLogString(ReceivedOn)
                + ",UpdateTime=" + DateTimeUtils.toLogString(UpdateTime)
                + ",Status=" + Status
                + ",StatusText=" + StatusText
                + ",Read=" + Read
                + ",PortalId=" + PortalId + "," + extra
                + ",Files=" + Files.length()
                + ",Dialogs=" + Dialogs.length
                + ",Inventories=" + Inventories.length

                + ",, workflow=" + WorkFlow
                + ", workflowstep= " + WorkFlowStep
                + ",, WorkFLowAction " + WorkFlowLastStep;
    }

    // </editor-fold>

    public static class InventoryLink implements Parcelable {
        /**
         * Link from an order to an inventory item; the JSON and Parcel forms carry the same two
         * fields.
         */
        public String UUID;
        public String Title;

        public InventoryLink() {
        }

        /**
         * The arguments are title first, then uuid, the reverse of the field order.
         */
        public InventoryLink(String title, String uuid) {
            UUID = uuid;
            Title = title;
        }

        /**
         * Reads UUID then Title, the order in which writeToParcel writes them.
         */
        protected InventoryLink(Parcel in) {
            UUID = in.readString();
            Title = in.readString();
        }

        public static final Creator<InventoryLink> CREATOR = new Creator<InventoryLink>() {
            @Override
            public InventoryLink createFromParcel(Parcel in) {
                return new InventoryLink(in);
            }

            @Override
            public InventoryLink[] newArray(int size) {
                return new InventoryLink[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(UUID);
            dest.writeString(Title);
        }

        /**
         * Parses an array of {"uuid","title"} objects, and both keys are required. A missing key
         * or non-array text throws JSONException, so no partial result is returned. An empty JSON
         * array gives an empty array, not null.
         */
        public static InventoryLink[] getItems(String jsonData) throws JSONException {
            JSONArray jArray = new JSONArray(jsonData);

            List<InventoryLink> links = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jItem = jArray.getJSONObject(i);

                InventoryLink item = new InventoryLink();
                item.UUID = jItem.getString("uuid");
                item.Title = jItem.getString("title");
                links.add(item);
            }

            return links.toArray(new InventoryLink[0]);
        }

        /**
         * A null UUID or Title is written as "", so a null field read back through getItems
         * becomes an empty string. The array and its elements must be non-null.
         */
        public static JSONArray toJSONArray(InventoryLink[] links) throws JSONException {
            JSONArray jInvs = new JSONArray();

            for (InventoryLink inventory : links) {
                JSONObject item = new JSONObject();
                item.put("uuid", (inventory.UUID == null) ? "" : inventory.UUID);
                item.put("title", (inventory.Title == null) ? "" : inventory.Title);
                jInvs.put(item);
            }
            return jInvs;
        }

        @Override
        public String toString() {
            return "[UUID=" + UUID
                    + ",Title=" + Title + "]";
        }
    }
}
