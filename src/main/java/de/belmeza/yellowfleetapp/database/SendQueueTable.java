/*
 * Maps rows of the sendqueue table to objects and back, and turns a loaded row into a
 * pipe-delimited outgoing message. The prepareItem overloads build ContentValues for the
 * row-specific columns and all end in the six-argument form, after serializing a JSONObject or
 * compressing a CompressibleJSONObject. getItem reverses this from a Cursor and passes the shared
 * queue columns to BaseQueueTable.getItem. prepareMessage reads this class's fields and inherited
 * ones such as YfCounter and DriverKey, so it expects an item fully loaded by getItem.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.CheckSumUtils;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
class SendQueueTable extends BaseQueueTable
{
    private static final String TAG = "SendQueueTable";

    public static final String TABLE = "sendqueue";

    /**
     * prepareItem here writes only the last six columns, module through data, and never history.
     * Every other column is declared not null without a default, so an insert fails unless those
     * values are put into the same ContentValues as well.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "_id integer primary key autoincrement, "
            + "yfcounter integer not null, "
            + "imei text not null, "
            + "inserttime integer not null, "
            + "updatetime integer not null, "
            + "status integer not null, "
            + "statustext text not null, "
            + "gpsqueued integer not null, "
            + "gpsfix integer not null, "
            + "gps text not null, "
            + "uploads integer not null, "
            + "uploaddata String not null, "
            + "trycounter integer not null, "
            + "retrycounter integer not null, "
            + "retrytime integer not null, "
            + "driverkey text not null, "
            + "drivername text not null, "
            + "module text not null, "
            + "pna integer not null, "
            + "history text not null, "
            + "length integer not null, "
            + "position integer not null, "
            + "data_type integer not null, "
            + "data text not null "
            + ");";

    public static final String COLUMN_MODULE = "module";
    public static final String COLUMN_PNA = "pna";
    public static final String COLUMN_HISTORY = "history";
    public static final String COLUMN_LENGTH = "length";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_DATA_TYPE = "data_type";
    public static final String COLUMN_DATA = "data";

    public String Module;
    public int PNA;
    public int Length;
    public int Position;
    public int DataType;
    public String Data;

    /**
     * The cursor must already be positioned on a row. getColumnIndexOrThrow throws
     * IllegalArgumentException if a named column is missing. The same cursor is then passed with
     * the item to BaseQueueTable.getItem, after this class's own fields are set.
     */
    public static SendQueueTable getItem( Cursor cursor ) throws JSONException {

        SendQueueTable _Item = new SendQueueTable();

        _Item.Module = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_MODULE ) );
        _Item.PNA = cursor.getInt( cursor.getColumnIndexOrThrow( COLUMN_PNA ) );
        _Item.Length = cursor.getInt( cursor.getColumnIndexOrThrow( COLUMN_LENGTH ) );
        _Item.Position = cursor.getInt( cursor.getColumnIndexOrThrow( COLUMN_POSITION ) );
        _Item.DataType = cursor.getInt( cursor.getColumnIndexOrThrow( COLUMN_DATA_TYPE ) );
        _Item.Data = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_DATA ) );

        BaseQueueTable.getItem( _Item, cursor );

        return _Item;
    }

    public static ContentValues prepareItem( String Module, int PNA, int Length, int Position,
                                             int DataType, String Data )
    {
        // A null Data becomes the empty string because the data column is not null. Length is
        // taken as given and not recomputed from Data.
        if( Data == null )
            Data = "";

        ContentValues initialItemValues = new ContentValues();
        initialItemValues.put( COLUMN_MODULE, Module );
        initialItemValues.put( COLUMN_PNA, PNA );
        initialItemValues.put( COLUMN_LENGTH, Length );
        initialItemValues.put( COLUMN_POSITION, Position );
        initialItemValues.put( COLUMN_DATA_TYPE, DataType );
        initialItemValues.put( COLUMN_DATA, Data );

        return initialItemValues;
    }

    /**
     * Length is the character count of the escaped JSON text, and Position and DataType are both
     * 0. A null object is replaced by an empty one, so a row is still produced.
     */
    public static ContentValues prepareItem( String Module, int PNA, JSONObject Data ) throws JSONException
    {
        if( Data == null )
            Data = new JSONObject( "{}" );

        String _msg = CompressibleJSONObject.escape(Data.toString() );

        return prepareItem( Module, PNA, _msg.length(), 0, 0, _msg );
    }

    public static ContentValues prepareItem(String Module, int PNA, CompressibleJSONObject Data)
            throws JSONException, IOException {
        return prepareItem (Module, PNA, Data, CompressibleJSONObject.Type.AUTO);
    }

    public static ContentValues prepareItem(String Module, int PNA,
                                            CompressibleJSONObject Data, CompressibleJSONObject.Type type )
            throws JSONException, IOException {

        if( Data == null )
            Data = new CompressibleJSONObject( "{}" );

        // AUTO calls the no-argument compress; any other type calls compress(type, true). DataType
        // always stores toPnaField() of the requested type, AUTO included, and Length is the
        // character count of the resulting string.
        String _msg = (type == CompressibleJSONObject.Type.AUTO ) ? Data.compress() :
                Data.compress( type, true );

        return prepareItem( Module, PNA, _msg.length(), 0, type.toPnaField(), _msg );
    }


    public static String prepareMessage( SendQueueTable sendQueueTable )
    {
        // The checksum covers the bytes of Data in the platform default charset, that is the
        // escaped or compressed text stored by prepareItem.
        byte CheckSum = CheckSumUtils.createCheckSum( sendQueueTable.Data.getBytes() );

        // Fields appear in a fixed order, separated by '|' and closed by '*'; the fourth is always
        // 4420 and the seventh always empty. %02X prints the checksum byte as two uppercase hex
        // digits and treats a negative byte as unsigned, so (byte)-1 prints FF and 10 prints 0A.
        return String.format( YellowFleetApp.PortalMassageLocale,
                "PNA|%d|%s|%d|%d|%d|%d|%s|%02X|%d|%s|*",
                sendQueueTable.YfCounter,
                sendQueueTable.DriverKey,
                sendQueueTable.PNA,
                4420,
                sendQueueTable.Length,
                sendQueueTable.Position,
                "",
                CheckSum, //checksum
                sendQueueTable.DataType,
                sendQueueTable.Data);
    }

    /**
     * String Debug representation of the Sendqueue entry
     *
     * @return String
     */
    public String toString()
    {
        return "[" + super.toString()
                + ",Module=" + this.Module
                + ",PNA=" + this.PNA
                + ",Length=" + this.Length
                + ",Position=" + this.Position
                + ",DataType=" + this.DataType
                + ",Data=" + this.Data
                + "]";
    }
}
