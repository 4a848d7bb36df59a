/*
 * Holds one entry of the update table, describing a package version and its file. It moves that
 * entry between a Cursor row, ContentValues for an insert, and a Parcel. getItem and prepareItem
 * use the same COLUMN constants that build DATABASE_CREATE. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class UpdateTable implements Parcelable
{
    /**
     * The name is wrapped in single quotes because UPDATE is an SQL keyword; every statement built
     * from TABLE uses the quoted form.
     */
    public static final String TABLE = "'update'";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_PACKAGE_NAME = "packagename";

    public static final String COLUMN_VERSION_CODE = "versioncode";

    public static final String COLUMN_VERSION_NAME = "versionname";

    public static final String COLUMN_FILE = "file";

    public static final String COLUMN_FILE_SIZE = "filesize";

    public static final String COLUMN_SOURCE = "source";

    /**
     * filesize is the only nullable column besides the key. The SOURCE constants are the values
     * defined for source, but getItem accepts any stored number.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PACKAGE_NAME + " text not null, "
            + COLUMN_VERSION_CODE + " integer not null, "
            + COLUMN_VERSION_NAME + " text not null, "
            + COLUMN_FILE + " text not null, "
            + COLUMN_FILE_SIZE + " integer, "
            + COLUMN_SOURCE + " integer not null"
            + ");";

    public static final short SOURCE_INTERNET = 10;

    public static final short SOURCE_LOCAL = 20;

    public int Id;
    public String PackageName;
    public int VersionCode;
    public String VersionName;
    public String File;
    public long FileSize;
    public short Source;


    public UpdateTable()
    {
    }

    /**
     * Reads in the same order writeToParcel writes: Id, PackageName, VersionCode, VersionName,
     * File, FileSize, Source. Changing one side without the other shifts every later field. Source
     * travels as an int and is narrowed back to short here.
     */
    protected UpdateTable( Parcel in )
    {
        Id = in.readInt();
        PackageName = in.readString();
        VersionCode = in.readInt();
        VersionName = in.readString();
        File = in.readString();
        FileSize = in.readLong();
        Source = ( short ) in.readInt();
    }

    /**
     * The cursor must be on a row and select all seven columns, _id included. A missing column
     * makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static UpdateTable getItem( Cursor cursor )
    {
        UpdateTable _Item = new UpdateTable();

        _Item.Id = cursor.getInt( cursor.getColumnIndexOrThrow( COLUMN_ID ) );
        _Item.PackageName = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_PACKAGE_NAME ) );
        _Item.VersionCode = cursor.getInt( cursor.getColumnIndexOrThrow( COLUMN_VERSION_CODE ) );
        _Item.VersionName = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_VERSION_NAME ) );
        _Item.File = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_FILE ) );
        _Item.FileSize = cursor.getLong( cursor.getColumnIndexOrThrow( COLUMN_FILE_SIZE ) );
        _Item.Source = cursor.getShort( cursor.getColumnIndexOrThrow( COLUMN_SOURCE ) );

        return _Item;
    }

    public ContentValues prepareItem()
    {
        // Id is left out, so the autoincrement key is assigned on insert. A null PackageName,
        // VersionName or File makes an insert fail, because those columns are not null.
        ContentValues values = new ContentValues();

        values.put( COLUMN_PACKAGE_NAME, PackageName );
        values.put( COLUMN_VERSION_CODE, VersionCode );
        values.put( COLUMN_VERSION_NAME, VersionName );
        values.put( COLUMN_FILE, File );
        values.put( COLUMN_FILE_SIZE, FileSize );
        values.put( COLUMN_SOURCE, Source );

        return values;
    }

    /**
     * String Debug representation of the update entry
     *
     * @return String
     */
    @Override
    public String toString()
    {
        // Init string buffer
        StringBuilder JSON_String = new StringBuilder();

        JSON_String.append( "[" )
                .append( "Id=" ).append( Id )
                .append( ",PackageName=" ).append( PackageName )
                .append( ",VersionCode=" ).append( VersionCode )
                .append( ",VersionName=" ).append( VersionName )
                .append( ",File=" ).append( File )
                .append( ",FileSize=" ).append( FileSize )
                .append( ",Source=" ).append( Source )
                .append( "]" );

        return JSON_String.toString();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( Id );
        dest.writeString( PackageName );
        dest.writeInt( VersionCode );
        dest.writeString( VersionName );
        dest.writeString( File );
        dest.writeLong( FileSize );
        dest.writeInt( Source );
    }

    /**
     * The Parcelable contract requires this; createFromParcel delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<UpdateTable> CREATOR =
            new Creator<UpdateTable>() {
                @Override
                public UpdateTable createFromParcel( Parcel in )
                {
                    return new UpdateTable( in );
                }

                @Override
                public UpdateTable[] newArray( int size )
                {
                    return new UpdateTable[ size ];
                }
            };
}
