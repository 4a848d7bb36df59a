/*
 * Maps one row of the notes table to an object and back, including the text encoding of its
 * categories column. getItem fills the fields from a Cursor and decodes categories with
 * categoriesParse; prepareItem encodes them with categoriesToString and writes the other columns
 * for an insert or update. getSearchTags splits the bracketed searchTags text.
 * fileHashJsonToFileHashTableList turns a JSON array of strings into FileHashTable items through
 * two chained async steps.
 */
package de.belmeza.yellowfleetapp.digiFolder.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class NoteTable
{
    public static final String TABLE = "notes";
    private static final String TAG = "MemoStorage-NoteTable";

    public static final String COLUMN_ID           = "_id";
    public static final String COLUMN_TYPE         = "entryType";
    public static final String COLUMN_CATEGORIES   = "categories";
    public static final String COLUMN_HEADLINE     = "headline";
    public static final String COLUMN_CONTENT      = "content";
    public static final String COLUMN_SEARCH_TAGS  = "searchTags";
    public static final String COLUMN_FILES        = "files";

    public int    Id;
    public int    Type;
    /**
     * State has no column: getItem and prepareItem never touch it, so it is 0 after a read and is
     * not stored.
     */
    public int    State;
    public HashMap<Integer, Integer> Categories;
    public String Headline;
    public String Content;
    public String SearchTags;
    public String Files;

    @NonNull
    @Override
    public String toString()
    {
        return "[Id=" + Id + ",Type=" + Type + ",Categories=" + categoriesToString(Categories) + ",Headline=" + Headline
                + ",Content=" + Content + ",SearchTags=" + SearchTags + ",State=" + State + ",Files=" + Files + "]";
    }

    /**
     * The files column has no default here; databases upgraded from version 1 get it through ALTER
     * TABLE with default ''.
     */
    public static final String DATABASE_CREATE = "create table if not exists " + TABLE + " (" + COLUMN_ID + " integer primary key, " +
            COLUMN_TYPE        + " integer default 0, " +
            COLUMN_CATEGORIES  + " string default '', " +
            COLUMN_HEADLINE    + " text not null, " +
            COLUMN_CONTENT     + " text not null, " +
            COLUMN_SEARCH_TAGS + " text not null, " +
            COLUMN_FILES       + " text " +
            ");";

    public static NoteTable getItem(Cursor p_Cursor)
    {
        NoteTable item = new NoteTable();
        item.Id           = p_Cursor.getInt(p_Cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.Type         = p_Cursor.getInt(p_Cursor.getColumnIndexOrThrow(COLUMN_TYPE));
        item.Categories   = categoriesParse(p_Cursor.getString(p_Cursor.getColumnIndexOrThrow(COLUMN_CATEGORIES)));
        item.Headline     = p_Cursor.getString(p_Cursor.getColumnIndexOrThrow(COLUMN_HEADLINE));
        item.Content      = p_Cursor.getString(p_Cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
        item.SearchTags   = p_Cursor.getString(p_Cursor.getColumnIndexOrThrow(COLUMN_SEARCH_TAGS));
        item.Files        = p_Cursor.getString(p_Cursor.getColumnIndexOrThrow(COLUMN_FILES));

        return item;
    }

    /**
     * Id and State are not written, so an insert gets a new primary key from SQLite.
     */
    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE,         Type);
        values.put(COLUMN_CATEGORIES,   categoriesToString(Categories));
        values.put(COLUMN_HEADLINE,     Headline);
        values.put(COLUMN_CONTENT,      Content);
        values.put(COLUMN_SEARCH_TAGS,  SearchTags);
        values.put(COLUMN_FILES,        Files);

        return values;
    }

    /**
     * Joins each entry as key-value with '-' and the pairs with ','; for example {3=1, 7=2} gives
     * "3-1,7-2" in HashMap iteration order, and an empty map gives an empty string.
     */
    private static String categoriesToString(@NonNull HashMap<Integer, Integer> p_Categories)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> entry : p_Categories.entrySet())
        {
            if(sb.length() > 0)
                sb.append(",");
            sb.append(entry.getKey()).append("-").append(entry.getValue());
        }

        return sb.toString();
    }

    /**
     * Inverse of categoriesToString: "3-1,7-2" gives {3=1, 7=2}. A pair without exactly one '-' is
     * logged and skipped. A non-numeric part throws NumberFormatException, which is logged, and
     * later pairs are still parsed. A repeated key keeps its last value.
     */
    private static HashMap<Integer, Integer> categoriesParse(@NonNull String p_Categories)
    {
        HashMap<Integer, Integer> categories = new HashMap<>();

        if(!p_Categories.isEmpty())
        {
            String[] pairList = p_Categories.split(",");
            String[] values;
            for(String pair : pairList)
            {
                try
                {
                    values = pair.split("-");

                    if (values.length == 2)
                        categories.put(Integer.valueOf(values[0]), Integer.valueOf(values[1]));
                    else
                        Logger.get().w(TAG, "categoriesParse() - invalid value pair: " + p_Categories);
                }
                catch (Exception e)
                {
                    Logger.get().e(TAG, "categoriesParse()", e);
                }
            }
        }
        return categories;
    }

    public String[] getSearchTags(boolean lower)
    {
        String data = SearchTags;

        if(lower)
            data = data.toLowerCase(Locale.getDefault());

        // Drops the first and last character, so "[a,b]" becomes "a,b" and splits into "a" and
        // "b"; a string shorter than 2 is split unchanged, and an empty one gives a single empty
        // element.
        if(data.length() >= 2)
            data = data.substring(1, data.length()-1);

        return data.split(",");
    }

    public static ChainableFuture<Collection<FileHashTable>> fileHashJsonToFileHashTableList(@NonNull String jsonArray)
    {
        // Parses the JSON array off the calling thread and reads each element with getString; a
        // malformed array throws inside this producer.
        ChainableFuture<ArrayList<String>> future = ChainableFuture.produceAsync(() -> {

            JSONArray jArr = new JSONArray(jsonArray);
            ArrayList<String> list = new ArrayList<>();

            for (int i = 0; i < jArr.length(); i++)
            {
                list.add(jArr.getString(i));
            }

            return list;
        });

        // Hands the whole list at once, as a String array, to getFileHashTableItem in a second
        // async step.
        return future.thenApplyAsync(p -> FileDownloadUtils.getFileHashTableItem(p.toArray(new String[0])));
    }
}
