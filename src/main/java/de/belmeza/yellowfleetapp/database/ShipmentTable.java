/*
 * Maps shipment rows, with action, package, contact, address and delivery-date data, between
 * SQLite and an object built on OrderTable. getItem reads the shipment-specific columns and then
 * hands the same cursor to OrderTable.getItem. prepareItem normalises the text fields, takes the
 * parent's ContentValues and adds the shipment columns on top. The fields are public and mutable,
 * and prepareItem writes the trimmed values back into them, so saving an object also changes it.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;

@Deprecated
public class ShipmentTable extends OrderTable {

    public static final String TABLE = "shipment";

    /**
     * This class's own code handles only reference through deliverydateto; the other columns are
     * outside it. Every column except _id, workflowstep and workflowlaststep is not null, so an
     * insert needs a value for each of them.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " ("
            + "_id integer primary key autoincrement, "
            + "createdby integer not null, "
            + "createdon integer not null, "
            + "receivedon integer not null, "
            + "updatetime integer not null, "
            + "status integer not null, "
            + "statustext text not null,    "
            + "read integer not null, "
            + "portalid integer not null, "
            + "reference integer not null, "
            + "sortorder integer not null, "
            + "number text not null, "
            + "description text not null, "
            + "action integer not null, "
            + "actiontext text not null, "
            + "packagecount real not null, "
            + "unit text not null, "
            + "name1 text not null, "
            + "name2 text not null, "
            + "contact text not null, "
            + "contactphone text not null, "
            + "contactemail text not null, "
            + "street text not null, "
            + "housenumber text not null, "
            + "zipcode text not null, "
            + "city text not null, "
            + "country text not null, "
            + "deliverydatefrom integer not null, "
            + "deliverydateto integer not null, "
            + "files text not null, "
            + "dialog text not null, "
            + "inventory text not null,  "
            + "workflow integer not null, "
            + "workflowstep integer, "
            + "workflowlaststep integer "
            + ");";

    public static final String COLUMN_REFERENCE = "reference";
    public static final String COLUMN_SORT_ORDER = "sortorder";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_ACTION_TEXT = "actiontext";
    public static final String COLUMN_PACKAGE_COUNT = "packagecount";
    public static final String COLUMN_UNIT = "unit";
    public static final String COLUMN_NAME1 = "name1";
    public static final String COLUMN_NAME2 = "name2";
    public static final String COLUMN_CONTACT = "contact";
    public static final String COLUMN_CONTACT_PHONE = "contactphone";
    public static final String COLUMN_CONTACT_EMAIL = "contactemail";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_HOUSE_NUMBER = "housenumber";
    public static final String COLUMN_ZIP_CODE = "zipcode";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_DELIVERY_DATE_FROM = "deliverydatefrom";
    public static final String COLUMN_DELIVERY_DATE_TO = "deliverydateto";

    /**
     * These are the values defined for the action column. getItem does no range check, so any
     * other stored number is kept as it is.
     */
    public static final short ACTION_UNKNOWN = 0;

    public static final short ACTION_PICKUP = 10;

    public static final short ACTION_DELIVER = 20;

    /**
     * The String fields start as empty strings, so a newly built object already fits the not-null
     * text columns. getItem overwrites them with whatever the row holds.
     */
    public long Reference;
    public float SortOrder;
    public String Number = "";
    public String Description = "";
    public short Action;
    public String ActionText = "";
    public float PackageCount;
    public String Unit = "";
    public String Name1 = "";
    public String Name2 = "";
    public String Contact = "";
    public String ContactPhone = "";
    public String ContactEmail = "";
    public String Street = "";
    public String HouseNumber = "";
    public String ZipCode = "";
    public String City = "";
    public String Country = "";
    public long DeliveryDateFrom;
    public long DeliveryDateTo;

    /**
     * The two inherited workflow step fields start at -1 rather than 0. getItem builds through
     * this constructor and calls OrderTable.getItem afterwards, so any value that call assigns
     * replaces -1.
     */
    public ShipmentTable() {
        WorkFlowStep = -1;
        WorkFlowLastStep = -1;
    }

    /**
     * The cursor must be positioned on a row, and the query must select every shipment column,
     * because each lookup throws IllegalArgumentException when its name is absent. The subclass
     * fields are filled first; then OrderTable.getItem receives the same item and cursor.
     */
    public static ShipmentTable getItem( Cursor cursor ) throws JSONException
    {
        ShipmentTable _Item = new ShipmentTable();

        _Item.Reference = cursor.getLong( cursor.getColumnIndexOrThrow( COLUMN_REFERENCE ) );
        _Item.SortOrder = cursor.getFloat( cursor.getColumnIndexOrThrow( COLUMN_SORT_ORDER ) );
        _Item.Number = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_NUMBER ) );
        _Item.Description = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_DESCRIPTION ) );
        _Item.Action = cursor.getShort( cursor.getColumnIndexOrThrow( COLUMN_ACTION ) );
        _Item.ActionText = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_ACTION_TEXT ) );
        _Item.PackageCount = cursor.getFloat( cursor.getColumnIndexOrThrow( COLUMN_PACKAGE_COUNT ) );
        _Item.Unit = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_UNIT ) );
        _Item.Name1 = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_NAME1 ) );
        _Item.Name2 = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_NAME2 ) );
        _Item.Contact = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_CONTACT ) );
        _Item.ContactPhone = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_CONTACT_PHONE ) );
        _Item.ContactEmail = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_CONTACT_EMAIL ) );
        _Item.Street = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_STREET ) );
        _Item.HouseNumber = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_HOUSE_NUMBER ) );
        _Item.ZipCode = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_ZIP_CODE ) );
        _Item.City = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_CITY ) );
        _Item.Country = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_COUNTRY ) );
        _Item.DeliveryDateFrom = cursor.getLong( cursor.getColumnIndexOrThrow( COLUMN_DELIVERY_DATE_FROM ) );
        _Item.DeliveryDateTo = cursor.getLong( cursor.getColumnIndexOrThrow( COLUMN_DELIVERY_DATE_TO ) );

        OrderTable.getItem( _Item, cursor );

        return _Item;
    }

    /**
     * Trimming happens before any value is collected. Stored text never has leading or trailing
     * whitespace, and null becomes an empty string to satisfy the not-null columns. For example, a
     * City of '  Berlin ' is saved as 'Berlin', and the field itself now holds 'Berlin'.
     */
    @Override
    public ContentValues prepareItem() throws JSONException
    {
        // Remove starting and trailing whitespaces

         Number = ( Number != null ) ? Number.trim() : "";
         Description = ( Description != null ) ? Description.trim() : "";
         ActionText = ( ActionText != null ) ? ActionText.trim() : "";
         Unit = ( Unit != null ) ? Unit.trim() : "";
         Name1 = ( Name1 != null ) ? Name1.trim() : "";
         Name2 = ( Name2 != null ) ? Name2.trim() : "";
         Contact = ( Contact != null ) ? Contact.trim() : "";
         ContactPhone = ( ContactPhone != null ) ? ContactPhone.trim() : "";
         ContactEmail = ( ContactEmail != null ) ? ContactEmail.trim() : "";
         Street = ( Street != null ) ? Street.trim() : "";
         HouseNumber = ( HouseNumber != null ) ? HouseNumber.trim() : "";
         ZipCode = ( ZipCode != null ) ? ZipCode.trim() : "";
         City = ( City != null ) ? City.trim() : "";
         Country = ( Country != null ) ? Country.trim() : "";

        // The parent's ContentValues come first, and the shipment columns are put into that same
        // object. If both ever wrote the same key, the shipment value written later would win.
        ContentValues values = super.prepareItem();

        // Reference, SortOrder, PackageCount and the two dates are primitives, so they always have
        // a value and are stored unchanged. On a new object they default to 0.
        values.put( COLUMN_REFERENCE, Reference );
        values.put( COLUMN_SORT_ORDER, SortOrder );
        values.put( COLUMN_NUMBER, Number );
        values.put( COLUMN_DESCRIPTION, Description );
        values.put( COLUMN_ACTION, Action );
        values.put( COLUMN_ACTION_TEXT, ActionText );
        values.put( COLUMN_PACKAGE_COUNT, PackageCount );
        values.put( COLUMN_UNIT, Unit );
        values.put( COLUMN_NAME1, Name1 );
        values.put( COLUMN_NAME2, Name2 );
        values.put( COLUMN_CONTACT, Contact );
        values.put( COLUMN_CONTACT_PHONE, ContactPhone );
        values.put( COLUMN_CONTACT_EMAIL, ContactEmail );
        values.put( COLUMN_STREET, Street );
        values.put( COLUMN_HOUSE_NUMBER, HouseNumber );
        values.put( COLUMN_ZIP_CODE, ZipCode );
        values.put( COLUMN_CITY, City );
        values.put( COLUMN_COUNTRY , Country );
        values.put( COLUMN_DELIVERY_DATE_FROM, DeliveryDateFrom );
        values.put( COLUMN_DELIVERY_DATE_TO, DeliveryDateTo );

        return values;
    }

    /**
     * String Debug representation of the shipment
     *
     * @return String
     */
    public String toString()
    {
        // Only the shipment fields are formatted here. The parent's toString(String) overload
        // receives this fragment and builds the final string.
        final String TourString = "Reference=" + this.Reference
                + ",SortOrder=" + this.SortOrder
                + ",Number=" + this.Number
                + ",Description=" + this.Description
                + ",Action=" + this.Action
                + ",ActionText=" + this.ActionText
                + ",PackageCount=" + this.PackageCount
                + ",Unit=" + this.Unit
                + ",Name1=" + this.Name1
                + ",Name2=" + this.Name2
                + ",Contact=" + this.Contact
                + ",ContactPhone=" + this.ContactPhone
                + ",ContactEmail=" + this.ContactEmail
                + ",Street=" + this.Street
                + ",HouseNumber=" + this.HouseNumber
                + ",ZipCode=" + this.ZipCode
                + ",City=" + this.City
                + ",Country=" + this.Country
                + ",DeliveryDateFrom=" + this.DeliveryDateFrom
                + ",DeliveryDateTo=" + this.DeliveryDateTo;

        return super.toString( TourString );
    }
}
