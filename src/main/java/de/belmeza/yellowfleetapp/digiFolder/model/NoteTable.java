/*
 * Describes the notes SQLite table and maps its rows to NoteTable objects and back. getItem reads
 * a row and turns the categories column into a map of category id to sort number. prepareItem
 * writes the fields out as ContentValues and turns that map back into text, using the same
 * comma-separated id-sortNo pair format. getSearchTags splits the stored tag text into single tags
 * for searching. fileHashJsonToFileHashTableList turns a JSON list of file hashes into file hash
 * records in a chained asynchronous job.
 */
package de.belmeza.yellowfleetapp.digiFolder.model;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class NoteTable {
    private static final String TAG = "NoteTable";

    public static final String TABLE = "notes";

    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_TYPE        = "entryType";
    public static final String COLUMN_CATEGORIES  = "categories";
    public static final String COLUMN_HEADLINE    = "headline";
    public static final String COLUMN_CONTENT     = "content";
    public static final String COLUMN_SEARCH_TAGS = "searchTags";
    public static final String COLUMN_FILES       = "files";

    /* Database creation sql statement */
    public static final String DATABASE_CREATE =  "create table if not exists " + TABLE + " ("
                                                       + COLUMN_ID + " integer primary key, "
                                                       + COLUMN_TYPE + " integer default 0, "
                                                       + COLUMN_CATEGORIES + " string default '', "
                                                       + COLUMN_HEADLINE + " text not null, "
                                                       + COLUMN_CONTENT + " text not null, "
                                                       + COLUMN_SEARCH_TAGS + " text not null, "
                                                       + COLUMN_FILES + " text "
                                                       + ");";

    public int     Id;
    public int     Type;
    public HashMap<Integer, Integer> Categories;  // Category: sort no
    public String  Headline;
    public String  Content;
    public String  SearchTags;
    /**
     * State is neither read from the cursor nor written by prepareItem; it appears only in
     * toString.
     */
    public int     State;
    /**
     * Files is the only content column created without not null, so it can come back null from
     * getItem. ListItem and the adapter check for null before using it.
     */
    public String  Files;

    public static NoteTable getItem(final Cursor cursor) {
        final NoteTable result = new NoteTable();

        // extract properties from cursor
        result.Id         = cursor.getInt(   cursor.getColumnIndexOrThrow(COLUMN_ID));
        result.Type       = cursor.getInt(   cursor.getColumnIndexOrThrow(COLUMN_TYPE));
        // An empty categories column, which is the table default, yields an empty map.
        result.Categories = categoriesParse( cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CATEGORIES)));
        result.Headline   = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HEADLINE));
        result.Content    = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
        result.SearchTags = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SEARCH_TAGS));
        result.Files      = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILES));

        return result;
    }

    /**
     * Gets the prepared database item to use in DB
     * @return Database item
     */
    public ContentValues prepareItem() {
        ContentValues value = new ContentValues();

        value.put(COLUMN_TYPE,        Type);
        value.put(COLUMN_CATEGORIES,  CategoriesToString(Categories));
        value.put(COLUMN_HEADLINE,    Headline);
        value.put(COLUMN_CONTENT,     Content);
        value.put(COLUMN_SEARCH_TAGS, SearchTags);
        value.put(COLUMN_FILES,       Files);

        return value;
    }

    /**
     * Convert categories to string
     * @param categories Categories
     * @return Comma separated list with pairs (category-sort-no)
     */
    private String CategoriesToString(HashMap<Integer, Integer> categories) {
        // Writes each entry as key-value and joins the entries with commas. For {3=1, 7=2} this
        // gives "3-1,7-2", with the pair order set by HashMap iteration. An empty map gives an
        // empty string, which categoriesParse reads back as an empty map.
        StringBuilder result = new StringBuilder();

        for (Map.Entry<Integer, Integer> entry : categories.entrySet()) {
            if (result.length() > 0) result.append(",");
            result.append(entry.getKey());
            result.append("-");
            result.append(entry.getValue());
        }

        return result.toString();
    }

    /**
     * Parse string to categories
     * @param value Comma separated list with pairs (category-sort-no)
     * @return List of categories
     */
    private static HashMap<Integer, Integer> categoriesParse(String value) {
        // Splits on commas, then splits each piece on "-", so "3-1,7-2" gives {3=1, 7=2}. A piece
        // that does not split into exactly two parts is logged as a warning and skipped. A part
        // that is not an integer makes Integer.valueOf throw, which is logged and that pair
        // skipped, so one bad pair never drops the others. A later pair with the same id
        // overwrites the earlier one.
        HashMap<Integer, Integer> categories = new HashMap<>();

        if (!value.isEmpty()) {
            String[] pairs = value.split(",");

            for (String pair : pairs) {
                try {
                    String[] keyValue = pair.split("-");

                    if (keyValue.length == 2) {
                        categories.put(Integer.valueOf(keyValue[0]), Integer.valueOf(keyValue[1]));

                    } else if (Logger.get().isEnabled()) {
                        Logger.get().w(TAG, "categoriesParse() - invalid value pair: " + value);

                    }
                } catch (NumberFormatException e) {
                    Logger.get().e(TAG, "categoriesParse()", e);

                } catch (Exception e) {
                    Logger.get().e(TAG, "categoriesParse()", e);

                }
            }
        }
        return categories;
    }

    public String[] getSearchTags(boolean toLower) {
        // Strips the first and last characters when there are at least two, then splits on commas:
        // "[oil,tyre]" becomes "oil,tyre" and then {"oil", "tyre"}. A value of one character or
        // none is split as it is, and an empty value gives a single empty tag.
        String searchTags = toLower ? SearchTags.toLowerCase(Locale.getDefault()) : SearchTags;
        if (searchTags.length() >= 2)   searchTags = searchTags.substring(1, searchTags.length()-1);

        return searchTags.split(",");
    }

    public static ChainableFuture<Collection<FileHashTable>> fileHashJsonToFileHashTableList(final String json) {
        // The first stage parses the JSON into a list of hash strings. That list is then handed,
        // as a String array, to FileDownloadUtils.getFileHashTableItem in a following stage, whose
        // result the returned future carries.
        return ChainableFuture.produceAsync(() -> {
            final JSONArray jsonArray = new JSONArray(json);
            final List<String> hashList = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                hashList.add(jsonArray.getString(i));
            }

            return hashList;

        }).thenApplyAsync((hashList) ->
                FileDownloadUtils.getFileHashTableItem(hashList.toArray(new String[0]))
        );
    }

    @Override
    public String toString() {
        return "[Id=" + Id
                + ",Type=" + Type
                + ",Categories=" + CategoriesToString(Categories)
                + ",Headline=" + Headline
                + ",Content=" + Content
                + ",SearchTags=" + SearchTags
                + ",State=" + State
                + ",Files=" + Files + "]";
    }
}
