/*
 * Owns the single SQLite helper for notes.db. It creates the note and category tables, upgrades
 * older schema versions one step at a time, and reads all notes or all categories into lists.
 * getInstance lazily builds one shared helper. deleteDatabase closes that helper and drops it
 * before removing the file, so the next getInstance opens a fresh one. createBackup copies the
 * database file into the cache directory on an async task.
 */
package de.belmeza.yellowfleetapp.digiFolder.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = "MemoStorage-DB";

    //DB-Änderungen nur mit Erhöhung der Versionsnummer:
    private static final int    DATABASE_VERSION  = 2;
    private static final String DATABASE_NAME     = "notes.db";

    /**
     * Holds the application-wide helper; the synchronized getInstance and deleteDatabase are the
     * only methods that assign it.
     */
    @SuppressLint("StaticFieldLeak")
    private static DatabaseHelper instance = null;

    public static synchronized DatabaseHelper getInstance(@NonNull Context context)
    {
        if (instance == null)
        {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    private DatabaseHelper(@NonNull Context context)
    {
        super(context, DATABASE_NAME /* SQLite */, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a brand-new database and creates both tables already in the version 2 layout,
     * because NoteTable's schema includes the files column.
     */
    @Override
    public void onCreate(@NonNull SQLiteDatabase db)
    {
        Logger.get().d(TAG, "onCreate() Version: " + DATABASE_VERSION);
        db.execSQL(NoteTable.DATABASE_CREATE);
        db.execSQL(CategoryTable.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.get().d(TAG,"onUpgrade() OldVersion: " + oldVersion + " NewVersion: " + newVersion);

        //      von bis , Version
        for(int onV = oldVersion+1; onV <= newVersion; onV++)
        {
            Logger.get().d(TAG,"onUpgrade() - update to database version " + onV);

            switch (onV)
            {
                case 2:
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", NoteTable.TABLE, NoteTable.COLUMN_FILES));
                    break;
            }
        }
    }

    public ArrayList<NoteTable> getNotes()
    {
        ArrayList<NoteTable> items = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Reads every note in no particular order; an exception is logged and the notes read
        // before it are returned, so callers never see the error.
        try(Cursor eCursor = db.query(NoteTable.TABLE, null, null, null, null, null, null))
        {
            if (eCursor != null && eCursor.moveToFirst())
            {
                do
                {
                    items.add(NoteTable.getItem(eCursor));

                }while (eCursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "getNotes()", e);
        }
        return items;
    }

    public ArrayList<CategoryTable> getCategories()
    {
        ArrayList<CategoryTable> items = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Sorts by sortNo ascending; rows with equal sortNo come back in no fixed order.
        try(Cursor eCursor = db.query(CategoryTable.TABLE, null, null, null, null, null, CategoryTable.COLUMN_SORT_NO + " ASC"))
        {
            if (eCursor != null && eCursor.moveToFirst())
            {
                do
                {
                    items.add(CategoryTable.getItem(eCursor));

                }while (eCursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "getCategories()", e);
        }
        return items;
    }

    public static synchronized boolean deleteDatabase(Context context)
    {
        Logger.get().d(TAG, "deleteDatabase()");

        // Closing and clearing the singleton first releases the open connection, so the file can
        // be deleted and getInstance builds a new helper afterwards.
        if(instance != null)
        {
            instance.close();
            instance = null;
        }

        // Stays true when no database file exists, so a missing database counts as deleted.
        boolean b = true;

        if(context.getDatabasePath(DATABASE_NAME).exists())
            b = context.deleteDatabase(DATABASE_NAME);

        return b;
    }

    public static synchronized ChainableFuture<File> createBackup()
    {
        return ChainableFuture.produceAsync(() -> {

            File dbSrc = YellowFleetApp.getAppContext().getDatabasePath(DATABASE_NAME);

            if(!dbSrc.isFile())
                throw new FileNotFoundException("The notes DB could not be found.");

            // The name carries a timestamp to the second; two backups within the same second get
            // the same name, which is why an existing file with that name is deleted before
            // copying.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.GERMANY);
            String name = "notes_" + sdf.format(System.currentTimeMillis()) + ".db";

            File dbDst = new File(YellowFleetApp.getAppContext().getCacheDir(), name);

            if(dbDst.isFile() && !dbDst.delete())
                throw new IOException("Backup file could not be deleted");

            StorageUtils.copy(dbSrc, dbDst);

            return dbDst;
        });
    }
}
