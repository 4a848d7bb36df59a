/*
 * Maps tour rows, holding a number, a description and an optional mode, between SQLite and an
 * object built on OrderTable. getItem fills the tour fields and then passes the same cursor to
 * OrderTable.getItem. prepareItem trims the text fields, takes the parent's ContentValues and adds
 * number, description and mode.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;

@Deprecated
public class TourTable extends OrderTable {

    public static final String TABLE = "tour";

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
            + "number text not null, "
            + "description text not null, "
            + "mode integer, "
            + "files text not null, "
            + "dialog text not null, "
            + "inventory text not null,  "
            + "workflow integer not null, "
            + "workflowstep integer, "
            + "workflowlaststep integer "
            + ");";

    public static final String COLUMN_NUMBER = "number";

    public static final String COLUMN_DESCRIPTION = "description";

    public static final String COLUMN_MODE = "mode";

    public static final int MODE_DEAFULT = 0;

    public static final int MODE_CUSTOM = 1;

    /**
     * Unlike ShipmentTable, these strings start as null. prepareItem turns null into an empty
     * string before saving, because both columns are not null.
     */
    public String Number;
    public String Description;
    public int Mode;
    public long WorkflowActive;

    public TourTable() {
        WorkFlowStep = -1;
        WorkFlowLastStep = -1;
    }


    public static TourTable getItem( Cursor cursor ) throws JSONException
    {
        TourTable _Item = new TourTable();

        _Item.Number = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_NUMBER ) );
        _Item.Description = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_DESCRIPTION ) );
        // getColumnIndex returns -1 instead of throwing when the column is missing. So a cursor
        // without mode, or a row whose mode is null, yields MODE_DEAFULT (0) instead of an
        // exception.
        int modeIndex = cursor.getColumnIndex( COLUMN_MODE );
        _Item.Mode = ( modeIndex >= 0 && !cursor.isNull( modeIndex ) ) ? cursor.getInt( modeIndex ) : MODE_DEAFULT;
        OrderTable.getItem( _Item, cursor );

        return _Item;
    }

    @Override
    public ContentValues prepareItem() throws JSONException
    {
        // Remove starting and trailing whitespaces

        Number = ( Number != null ) ? Number.trim() : "";
        Description = ( Description != null ) ? Description.trim() : "";

        ContentValues values = super.prepareItem();

        values.put( COLUMN_NUMBER, Number );
        values.put( COLUMN_DESCRIPTION, Description );
        values.put( COLUMN_MODE, Mode );

        return values;
    }

    /**
     * String Debug representation of the simple Tour
     *
     * @return String
     */
    public String toString()
    {
        // Mode is not part of the fragment handed to the parent's toString(String).
        final String TourString = "Number=" + this.Number
                + ",Description=" + this.Description;

        return super.toString( TourString );
    }
}
