/*
 * Stores one workflow definition as an id, a mode and three text values for links, nodes and
 * forms. It moves that definition between Cursor rows, ContentValues and Parcels. The WOKFLOW_MODE
 * enum converts between the integer kept in the database or Parcel and the enum value. Both
 * getItem and the Parcel constructor go through fromDB, so either one throws if the stored number
 * is neither 10 nor 20.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class WorkFlowTable implements Parcelable
{
    public static final String TABLE = "workflow";

    /**
     * _id is a plain integer primary key without autoincrement, so prepareItem supplies the id
     * itself. Inserting an id that already exists fails on the key constraint.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " ("
            + "_id integer not null primary key, "
            + "mode integer not null, "
            + "links text, "
            + "forms text, "
            + "nodes text "
            + ");";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_MODE = "mode";

    public static final String COLUMN_FORMS = "forms";

    public static final String COLUMN_NODES = "nodes";

    public static final String COLUMN_LINKS = "links";

    public int Id;
    public WOKFLOW_MODE Mode;
    public String Links;
    public String Nodes;
    public String Forms;

    /**
     * The field order must match writeToParcel: Id, the mode's item, Links, Nodes, Forms.
     */
    protected WorkFlowTable( Parcel in )
    {
        Id = in.readInt();
        Mode = WOKFLOW_MODE.fromDB( in.readInt() );
        Links = in.readString();
        Nodes = in.readString();
        Forms = in.readString();
    }

    public static final Creator<WorkFlowTable> CREATOR = new Creator<WorkFlowTable>()
    {
        @Override
        public WorkFlowTable createFromParcel( Parcel in )
        {
            return new WorkFlowTable( in );
        }

        @Override
        public WorkFlowTable[] newArray( int size )
        {
            return new WorkFlowTable[ size ];
        }
    };

    public WorkFlowTable() {

    }

    /**
     * Each constant's item is the number stored in the mode column and written to Parcels.
     */
    public enum WOKFLOW_MODE
    {
        FREE( 20 ),
        STRICT( 10 );

        public final int item;

        WOKFLOW_MODE( int item )
        {
            this.item = item;
        }

        /**
         * Linear search over the constants: 10 returns STRICT and 20 returns FREE, while 0 or any
         * other number throws IllegalArgumentException.
         */
        public static WOKFLOW_MODE fromDB( int state )
        {
            for( WOKFLOW_MODE _state : WOKFLOW_MODE.values() )
            {
                if( _state.item == state )
                {
                    return _state;
                }
            }
            throw new IllegalArgumentException( "there is not such a state in enum - WOKFLOW_MODE" );
        }

        /**
         * STRICT prints as STRICT_ORDERED, and that text is what the class's toString shows for
         * the mode. The final throw runs only if a constant is added without a matching case.
         */
        public String toString()
        {
            switch( this )
            {
                case FREE:
                    return "FREE";

                case STRICT:
                    return "STRICT_ORDERED";
            }

            throw new IncompatibleClassChangeError();
        }
    }

    public static WorkFlowTable getItem( Cursor cursor )
    {
        WorkFlowTable _Item = new WorkFlowTable();

        _Item.Id = cursor.getInt( cursor.getColumnIndexOrThrow( COLUMN_ID ) );
        // The short from getShort is widened to int for fromDB, so a stored mode other than 10 or
        // 20 makes getItem throw instead of returning an item.
        _Item.Mode = WOKFLOW_MODE.fromDB( cursor.getShort( cursor.getColumnIndexOrThrow( COLUMN_MODE ) ) );
        _Item.Links = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_LINKS ) );
        _Item.Nodes = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_NODES ) );
        _Item.Forms = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_FORMS ) );

        return _Item;
    }

    /**
     * Mode must be set before calling, because reading Mode.item on a null Mode throws
     * NullPointerException. writeToParcel has the same requirement.
     */
    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();

        values.put( COLUMN_ID, Id );
        values.put( COLUMN_MODE, Mode.item );
        values.put( COLUMN_LINKS, Links );
        values.put( COLUMN_NODES, Nodes );
        values.put( COLUMN_FORMS, Forms );

        return values;
    }

    /**
     * String Debug representation of the WorkFlow
     *
     * @return String
     */
    public String toString()
    {
        return  "["
                + "Id=" + this.Id
                + ",Mode=" + this.Mode
                + ",Links=" + this.Links
                + ",Nodes=" + this.Nodes
                + ",Forms=" + this.Forms
                + "]";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( Id );
        dest.writeInt( Mode.item );
        dest.writeString( Links );
        dest.writeString( Nodes );
        dest.writeString( Forms );
    }
}
