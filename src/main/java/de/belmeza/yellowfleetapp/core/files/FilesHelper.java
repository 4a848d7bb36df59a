/*
 * Brings file references sent by the portal into the local filehash table and starts downloads
 * only for files that were not registered before. Incoming JSON arrays or tour-library attachments
 * are each turned into ContentValues rows by FileHashTable.prepareItem. Every path then ends in
 * insertAndAcquire, which inserts each row through the ContentResolver and collects the hashes
 * whose insert produced a new id. processFileHashs stands apart: it only reduces the array to its
 * hash strings for storage in a record and touches neither the table nor the downloads.
 */
package de.belmeza.yellowfleetapp.core.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import androidx.annotation.NonNull;

import de.belmeza.cross.libtours.interfaces.INotification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.FileProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Files that the portal attaches to messages, tours, notes and the rest: each file is known by its
 * hash ("ref"). The records store only the hashes; the file itself gets a row in the filehash table
 * and is downloaded by {@link Download}.
 */
public final class FilesHelper
{
    private static final String TAG = "FilesHelper";

    private FilesHelper() { /* static class */ }

    /**
     * Turns the portal's list of file objects ({"ref", "name", "size", "path"}) into the form the
     * records store: a JSON array of the hashes, in the same order.
     *
     * @param files the file objects as sent
     * @return the JSON array of hashes as a string, e.g. ["a1b2", "c3d4"]
     * @throws JSONException when an entry is no object or has no "ref"
     */
    @NonNull
    public static String processFileHashs(@NonNull JSONArray files) throws JSONException
    {
        final JSONArray hashes = new JSONArray();
        // Order is kept and duplicate refs stay duplicate; an empty input array yields "[]".
        for (int i = 0; i < files.length(); i++)
            hashes.put(files.getJSONObject(i).getString("ref"));
        return hashes.toString();
    }

    /**
     * Registers each file of the list in the filehash table and starts the download of those that
     * were not known yet. A file that already has a row is left as it is.
     *
     * @param files the file objects as sent ({"ref", "name", "size", "path"})
     * @throws Exception when an entry lacks "ref", "name" or "size"
     */
    public static void processFiles(@NonNull JSONArray files) throws Exception
    {
        final List<ContentValues> rows = new ArrayList<>();
        // All rows are built before any insert, so an exception from prepareItem aborts before
        // anything from this list reaches the table.
        for (int i = 0; i < files.length(); i++)
            rows.add(FileHashTable.prepareItem(files.getJSONObject(i)));
        insertAndAcquire(rows);
    }

    /**
     * {@link #processFiles(JSONArray)} for several lists, each given as its JSON text.
     *
     * @param listOfFiles JSON arrays of file objects, as text
     * @throws Exception when a text is no JSON array or an entry is incomplete
     */
    public static void processListOfFile(@NonNull List<String> listOfFiles) throws Exception
    {
        for (String files : listOfFiles)
            processFiles(new JSONArray(files));
    }

    /**
     * Registers the attachments of the tour library in the filehash table and starts the download
     * of those that were not known yet.
     *
     * @param attachments the attachments of a tour, destination or shipment
     * @throws Exception when an attachment can't be stored
     */
    public static void processCrossTours(@NonNull List<INotification.Attachment> attachments) throws Exception
    {
        final List<ContentValues> rows = new ArrayList<>();
        for (INotification.Attachment attachment : attachments)
            rows.add(FileHashTable.prepareItem(attachment));
        insertAndAcquire(rows);
    }

    /**
     * Inserts the rows through the FileProvider, which leaves existing hashes untouched and answers
     * them with id 0, and downloads the new ones.
     */
    private static void insertAndAcquire(@NonNull List<ContentValues> rows)
    {
        final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
        final List<String> newHashes = new ArrayList<>();

        for (ContentValues row : rows)
        {
            // Each row is inserted on its own, and the last segment of the returned Uri is read as
            // the new row id.
            final Uri inserted = resolver.insert(FileProvider.getUri(FileProvider.CONTENT_FILE), row);
            final String id = inserted == null ? null : inserted.getLastPathSegment();
            // A null Uri or an id of "0" counts as not new. The contains check keeps each hash at
            // most once in the download list, e.g. rows for a, b, a with non-zero ids give [a, b].
            if (id != null && !"0".equals(id) && !newHashes.contains(row.getAsString(FileHashTable.COLUMN_HASH)))
                newHashes.add(row.getAsString(FileHashTable.COLUMN_HASH));
        }

        // Download.start is called once with the whole batch, and not at all when every file was
        // already known or the list was empty.
        if (!newHashes.isEmpty())
        {
            Logger.get().d(TAG, "New files to download: " + newHashes.size());
            Download.start(newHashes);
        }
    }
}
