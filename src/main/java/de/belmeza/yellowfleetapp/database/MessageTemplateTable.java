/*
 * Stores message templates that have a default title and an optional set of translations kept as
 * JSON text in the localized column. localizationFor looks up the text for a language and falls
 * back to Title. setLocalization adds or replaces the text for one language and rewrites the JSON.
 * updateOnLocalization returns only that column, so an existing row can be updated after
 * setLocalization. If the JSON does not parse, it is cleared in memory and rebuilt from scratch.
 */
package de.belmeza.yellowfleetapp.database;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message templates.
 *
 * Table: messagetemplate
 */
public class MessageTemplateTable
{
    public static final String TABLE = "messagetemplate";
    public static final String DATABASE_CREATE = "create table if not exists messagetemplate (_id integer primary key, title text not null, localized text not null );";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_LOCALIZED = "localized";

    public int Id;
    public String Title;
    /**
     * Holds a JSON array of objects shaped like {"l": language, "t": text}, and the empty string
     * means no translations.
     */
    private String mLocalized = "";

    public static MessageTemplateTable getItem(int id, String title)
    {
        MessageTemplateTable item = new MessageTemplateTable();
        item.Id = id;
        item.Title = title;
        item.mLocalized = "";

        return item;
    }

    public static MessageTemplateTable getItem(Cursor cursor)
    {
        MessageTemplateTable item = new MessageTemplateTable();
        item.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.Title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        item.mLocalized = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOCALIZED));

        return item;
    }

    public ContentValues prepareItem()
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, Id);
        values.put(COLUMN_TITLE, Title);
        values.put(COLUMN_LOCALIZED, mLocalized);

        return values;
    }

    /**
     * Returns only the localized column, for updating a row whose id and title are unchanged.
     */
    public ContentValues updateOnLocalization()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOCALIZED, mLocalized);

        return values;
    }

    /**
     * Returns the "t" of the first entry whose "l" matches language.compare. Title is returned
     * when mLocalized is empty, the language is null, no entry matches, or the JSON fails to
     * parse.
     */
    public String localizationFor(LocalizationUtils.Language language)
    {
        if ( !mLocalized.isEmpty() && (language != null) )
        {
            try
            {
                JSONArray jArray = new JSONArray(mLocalized);

                for (int i = 0; i < jArray.length(); i+=1) {

                    JSONObject jObject = jArray.getJSONObject(i);

                    if (language.compare(jObject.getString("l"))) {
                        return jObject.getString("t");
                    }
                }
            }
            catch (Throwable ignored)
            {
                // Clearing the field makes later lookups skip parsing and makes setLocalization
                // start a new array. The stored row keeps the bad text until the values are
                // written again.
                mLocalized = ""; // invalid JSONArray
            }
        }

        return Title;
    }

    public void setLocalization(LocalizationUtils.Language language, String text)
    {
        internSetLang(language, text, true);
    }

    /**
     * try_recover allows a single retry after a parse failure and stops the method from recursing
     * endlessly.
     */
    private void internSetLang(LocalizationUtils.Language language, String text, boolean try_recover)
    {
        try
        {
            JSONArray jArray;

            if ( mLocalized.isEmpty() )
            {
                jArray = new JSONArray();
            }
            else
            {
                jArray = new JSONArray(mLocalized);
            }

            boolean found = false;

            for (int i = 0; i < jArray.length(); i+=1)
            {
                JSONObject jObject = jArray.getJSONObject(i);

                // Only the first matching entry is updated, so an earlier duplicate for a language
                // is the one that gets rewritten.
                if (language.compare(jObject.getString("l")))
                {
                    jObject.put("t", text);
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                JSONObject jObject = new JSONObject();
                // New entries store language.combined(), which later lookups test against with
                // language.compare.
                jObject.put("l", language.combined());
                jObject.put("t", text);

                jArray.put(jObject);
            }

            mLocalized = jArray.toString();
        }
        catch (Throwable ignore)
        {
            // Invalid JSON-String
            if( try_recover ) {
                mLocalized = "";
                // The retry starts from an empty array and so drops every other translation. If
                // the retry fails too, mLocalized stays "".
                internSetLang(language, text, false);
            }
        }
    }

    @Override
    public String toString()
    {
        return "[" + "Id=" + Id + ",Title=" + Title + "]";
    }
}
