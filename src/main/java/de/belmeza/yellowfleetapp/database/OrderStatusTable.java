/*
 * Maps order status definitions between three forms: a server JSON payload, a SQLite row in the
 * orderstatus table, and an Android Parcel. The JSON constructor turns the server's 0-based type
 * and action codes into this class's TYPE_ and ACTION_ constants and builds a language-to-text
 * map. prepareItem and getItem write and read that map as a JSON array of {"l","t"} objects, so
 * both must keep the same keys. getItem also replaces Title with the translation for the device
 * language when there is one. createDeleteState builds an in-memory status, not read from the
 * table, whose id is SYS_DELETE_ID.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class OrderStatusTable implements Parcelable {
    private static final String TAG = "OrderStatusTable";

    // <editor-fold defaultstate="collapsed" desc="Table structure & names">
    public static final String TABLE = "orderstatus";

    /**
     * Column names shared by DATABASE_CREATE, getItem and prepareItem, so renaming one changes the
     * schema and both directions of the mapping at once.
     */
    public static final String   COLUMN_ID = "_id";
    public static final String   COLUMN_TYPE = "type";
    public static final String   COLUMN_TITLE = "title";
    public static final String   COLUMN_TRANSLATIONS = "translations";
    public static final String   COLUMN_ACTION = "action";
    public static final String   COLUMN_ACTION_ID = "actionid";
    public static final String   COLUMN_RELATION = "relation";
    public static final String   COLUMN_IDENT = "ident";
    public static final String   COLUMN_FORM = "form";

    /**
     * Only _id, type, title and action are declared not null. getItem and prepareItem address
     * columns by name, so the column order here does not matter to them.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " (" +
            COLUMN_ID + " integer not null, " +
            COLUMN_TYPE + " integer not null, " +
            COLUMN_TITLE + " text not null, " +
            COLUMN_ACTION + " integer not null, " +
            COLUMN_ACTION_ID + " text, " +
            COLUMN_RELATION + " integer, " +
            COLUMN_IDENT + " text, " +
            COLUMN_FORM + " text, " +
            COLUMN_TRANSLATIONS + " text " +
            ");";

    /**
     * Types here run from 10 to 40, with TYPE_SIMPLE at 10. OrderTable uses 10 to 30 starting with
     * tour, so the same stored number means different things in the two classes.
     */
    public static final short TYPE_SIMPLE = 10;
    public static final short TYPE_TOUR = 20;
    public static final short TYPE_DESTINATION = 30;
    public static final short TYPE_SHIPMENT = 40;
    // </editor-fold>

    /**
     * Simple action, nothing else to do
     */
    public static final short ACTION_NOTHING  = 10;

    /**
     * Set lifecycle to active
     */
    public static final short ACTION_SET_ACTIVE = 20;

    /**
     * Set lifecycle to delete (dead)
     */
    public static final short ACTION_SET_DELETED = 30;

    /**
     * Id of the synthetic delete state
     */
    public static final int SYS_DELETE_ID = -1;

    /**
     * Public mutable fields, written directly by getItem, the constructors and createDeleteState,
     * and read by prepareItem.
     */
    public int Id;
    public short Type;
    public String Title;
    /**
     * Maps a language code to its display text, filled from the server JSON or from the
     * translations column. Every constructor sets it to a map, which may be empty.
     */
    public HashMap<String, String> Translations;
    public short Action;
    public String ActionId;
    public long Relation;
    public String Ident;
    /**
     * Optional dialog for this status. It is null when the form column is empty or cannot be
     * parsed.
     */
    public CustomDialogTable Form;

    // <editor-fold defaultstate="collapsed" desc="Ctors">
    public OrderStatusTable() {
        // Creating the map here lets getItem and createDeleteState rely on a non-null
        // Translations, which may be empty.
        Translations = new HashMap<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: Id, Type, Title, Action,
     * ActionId. Relation, Ident and Form are not in the parcel and keep their defaults, and
     * Translations comes back empty.
     */
    protected OrderStatusTable(Parcel in) {
        Id = in.readInt();
        Type = (short) in.readInt();
        Title = in.readString();
        Action = (short) in.readInt();
        ActionId = in.readString();
        Translations = new HashMap<>();
    }

    /**
     * Builds a status from server values. ActionId holds the action type as text, so actionType 5
     * becomes "5".
     */
    public OrderStatusTable(int id, int type, String ident, int actionType, int action, JSONArray translations) {
        Id = id;
        Ident = ident;
        ActionId = String.valueOf(actionType);

        // Server action codes 0, 1 and 2 map to ACTION_NOTHING, ACTION_SET_ACTIVE and
        // ACTION_SET_DELETED. Any other code leaves Action at 0, which matches none of the
        // constants.
        switch (action) {
            case 2:
                Action = ACTION_SET_DELETED;
                break;

            case 1:
                Action = ACTION_SET_ACTIVE;
                break;

            case 0:
                Action = ACTION_NOTHING;
                break;
        }

        // Server type codes 0 to 3 become 10 to 40, so type 2 gives TYPE_DESTINATION (30). Other
        // codes leave Type at 0, which getType prints as "0".
        switch (type) {
            case 3:
                Type = TYPE_SHIPMENT;
                break;

            case 2:
                Type = TYPE_DESTINATION;
                break;

            case 1:
                Type = TYPE_TOUR;
                break;

            case 0:
                Type = TYPE_SIMPLE;
                break;
        }

        // Must run before the Title lookup below, which reads from this map.
        Translations = getTranslationsAsHashmap(translations);
        // Title defaults to the "de" text, else any other translation, else an empty string.
        Title = Translations.get("de");
        if (Title == null)
            Title = Translations.isEmpty() ? "" : Translations.values().iterator().next();
    }
    // </editor-fold>

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the cursor's current row, and every column must exist or getColumnIndexOrThrow throws.
     * If the form or the translations fail to parse, the failure is logged, Form stays null and
     * the stored Title is kept.
     */
    public static OrderStatusTable getItem(Cursor cursor) {
        // Basics (id, type, title, ...)
        OrderStatusTable item = new OrderStatusTable();
        item.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.Type = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
        item.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        item.Action = cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_ACTION));
        item.ActionId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACTION_ID));
        item.Relation = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RELATION));
        item.Ident = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IDENT));
        // Cleared explicitly so that a failed parse below leaves no form.
        item.Form = null;

        // Dialog?
        final String jForm = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FORM));
        try {
            // prepareItem writes an empty string when there is no form, so an empty string is
            // treated the same as null.
            if (jForm != null && !jForm.isEmpty()) {
                item.Form = CustomDialogTable.getItem(jForm);
            }
        } catch (Exception ex) {
            if (Logger.get().isEnabled()) {
                Logger.get().d(TAG, String.format("getItem() - item: %s", jForm), ex);
            }
        }

        // Translations...
        final String jTranslations = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TRANSLATIONS));
        if (jTranslations != null) {
            try {
                // Replaces the empty map from the constructor. If the text is not a JSON array,
                // the exception skips this step and Translations stays empty.
                item.Translations = getTranslationsAsHashmap(new JSONArray(jTranslations));

                // Takes the first two characters of the default locale, so "de_DE" gives "de" and
                // "en_US" gives "en".
                String language = java.util.Locale.getDefault().toString().substring(0, 2);
                // The translated text overrides the title column only when the device language has
                // an entry.
                if (item.Translations.containsKey(language))
                    item.Title = item.Translations.get(language);

            } catch (JSONException ex) {
                if (Logger.get().isEnabled()) {
                    Logger.get().d(TAG, String.format("getItem() - item: %s", jTranslations), ex);
                }
            }
        }

        return item;
    }

    /**
     * Builds the values for writing this status, including _id. A null ActionId is replaced with
     * "" on the object itself, not just in the output.
     */
    public ContentValues prepareItem() {
        if (ActionId == null)
            ActionId = "";

        ContentValues item = new ContentValues();
        item.put(COLUMN_ID, Id);
        item.put(COLUMN_TYPE, Type);
        item.put(COLUMN_TITLE, Title);
        item.put(COLUMN_ACTION, Action);
        item.put(COLUMN_ACTION_ID, ActionId);
        item.put(COLUMN_RELATION, Relation);
        item.put(COLUMN_IDENT, Ident);

        /* Check for form dialog ... */
        try {
            // A missing form is stored as an empty string, which getItem reads back as no form. If
            // serialising the form throws, the form column is left out of the values.
            if (Form != null) {
                item.put(COLUMN_FORM, Form.toJsonObject().toString());
            } else {
                item.put(COLUMN_FORM, "");
            }
        } catch (Exception ex) {
            if (Logger.get().isEnabled()) {
                Logger.get().d(TAG, String.format("prepareItem() - item: %s", Form), ex);
            }
        }

        // Prepare translations ...
        item.put(COLUMN_TRANSLATIONS, "");
        // An empty string was put first, so if building the array throws, for example because
        // Translations is null, the column still gets a value.
        JSONArray jTranslations = new JSONArray();
        try {
            Set<Map.Entry<String, String>> entries  = Translations.entrySet();

            // Each entry becomes {"l": language, "t": text}, the shape getTranslationsAsHashmap
            // reads back. For example {"en": "Pickup"} is stored as [{"l":"en","t":"Pickup"}].
            for (Map.Entry<String, String> entry : entries) {
                JSONObject t = new JSONObject();
                t.put("l", entry.getKey());
                t.put("t", entry.getValue());
                jTranslations.put(t);
            }
            // Overwrites the empty-string placeholder only after every entry has been added.
            item.put(COLUMN_TRANSLATIONS, jTranslations.toString());
        } catch (Exception ex) {
            if (Logger.get().isEnabled()) {
                Logger.get().d(TAG, String.format("prepareItem()"), ex);
            }
        }


        return item;
    }

    @Override
    public String toString() {
        return "[Id=" + Id
                + ",Type=" + getType(Type)
                + ",Title=" + Title
                + ",Action=" + Action
                + ",ActionId=" + ActionId
                + ",RelationId=" + Relation
                + ",Ident=" + Ident
                + ",Form=" + Form
                + ",Trans=" + Translations.get("de") + "]";
    }

    /**
     * Turns a TYPE_ constant into a readable label for toString; unknown values print as their
     * number.
     */
    private String getType(int type) {
        switch (type) {
            case TYPE_SIMPLE:
                return "Order";

            case TYPE_SHIPMENT:
                return "Shipment";

            case TYPE_DESTINATION:
                return "Destination";

            case TYPE_TOUR:
                return "Tour";

            default:
                return String.valueOf(type);
        }
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<OrderStatusTable> CREATOR = new Parcelable.Creator<OrderStatusTable>() {
        @Override
        public OrderStatusTable createFromParcel(Parcel in) {
            return new OrderStatusTable(in);
        }

        @Override
        public OrderStatusTable[] newArray(int size) {
            return new OrderStatusTable[size];
        }
    };

    /**
     * Always returns a non-null map. Each element needs both "l" and "t", and the first element
     * missing either stops the loop while keeping the entries read before it. So
     * [{"l":"de","t":"A"},{"l":"en"}] yields only "de". A repeated language keeps the last text.
     */
    private static HashMap<String, String> getTranslationsAsHashmap(JSONArray jArray) {
        HashMap<String, String> translations = new HashMap<>();
        try {
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jItem = jArray.getJSONObject(i);
                translations.put(jItem.getString("l"), jItem.getString("t"));
            }
        } catch (JSONException ex) {
            if (Logger.get().isEnabled()) {
                Logger.get().d(TAG, String.format("getTranslationsAsHashmap()"), ex);
            }
        }
        return translations;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type and Action are written as ints and narrowed back to short by the Parcel
        // constructor, and this write order must match that constructor's read order.
        dest.writeInt(Id);
        dest.writeInt(Type);
        dest.writeString(Title);
        dest.writeInt(Action);
        dest.writeString(ActionId);
    }

    /**
     * Builds a delete state for the given relation and type without touching the table. Id is
     * SYS_DELETE_ID and ActionId is "0", Translations stays empty, and Form and Ident stay null.
     */
    public static OrderStatusTable createDeleteState(long relation, short type) {
        OrderStatusTable item = new OrderStatusTable();
        item.Relation = relation;
        item.Type = type;
        item.Title = "ENTFERNEN";
        item.Action = ACTION_SET_DELETED;
        item.ActionId = "0";
        item.Id = SYS_DELETE_ID;
        return item;
    }
}
