/*
 * Turns filled-in form results into content rows ready for upload, storing image data as files in
 * a media directory for each PNF. save sums the sizes of picture and signature entries and checks
 * free storage. It then writes the media files, sets each entry's Value, and packs the entries
 * into chunks of about 450 Value characters, with one ContentValues row per chunk. pushMessage
 * hands those rows to ToDB and registers an upload observer. If save throws or the push fails,
 * cleanUp deletes the PNF's media directory. createDirectory and getDirectory both resolve the
 * MEDIA_DIALOG root plus the PNF ID.
 */
package de.belmeza.yellowfleetapp.dialog;

import android.content.ContentValues;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.async.notify.MessageQueueObserver;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.exceptions.StorageException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ToDB;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONArray;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class DialogManager
{
    private static final String TAG = "DialogManager";
    /**
     * Soft limit on the summed Value lengths in one chunk. A single entry longer than this still
     * fills its own chunk, so a chunk can exceed the limit.
     */
    private static final int MAX_DIALOG_LENGTH = 450;

    /**
     * Collects, for one chunk, the entry JSON objects and the upload entry JSON objects. Both
     * arrays go into the same PNF row.
     */
    private static class ChunkValue
    {
        private final JSONArray mDialogValues = new JSONArray();
        private final JSONArray mBinaryValues = new JSONArray();
    }

    /***********************************************************************************************
     * Save dialog as files and convert into a database item.
     * @param dialogId Dialog ID.
     * @param dialogTitle Dialog title.
     * @param storage Storage.
     * @param entries List of form entries,
     * @param sourceType Source type.
     * @param sourceId Source ID.
     * @param idType If ID, find existing.
     * @param directory Directory for files.
     * @param id Id of the pnf.
     * @param contact Id of the contact or 0 if none.
     * @param subject Subject of the pnf.
     * @return List of database items.
     * @throws Throwable Anything.
     **********************************************************************************************/
    public static ContentValues[] save(int dialogId,
                                       String dialogTitle,
                                       Driver.Storage storage,
                                       List<DialogResult> entries,
                                       FormSrcType sourceType,
                                       long sourceId,
                                       PnfTable.ID_TYPE idType,
                                       File directory,
                                       long id,
                                       long contact,
                                       String subject) throws Throwable
    {
        Logger.get().d(TAG, "save() Pnf-Id: " + id + " DialogId: " + dialogId + " Entries: " + entries.size());

        // Any failure below deletes the media directory for this id and rethrows the error, so a
        // partial save does not leave files behind in that directory.
        try
        {
            // Sum up size of all files and create directory.
            long length = 0L;

            // The first pass only measures sizes. Nothing is written until the storage check has
            // passed.
            for (DialogResult entry : entries)
            {
                switch(entry.getEntry().Type)
                {
                    // Only picture and signature entries count toward the storage need. The
                    // directory is created lazily: only when such an entry exists and the caller
                    // passed no directory.
                    case TYPE_PICTURE:
                    case TYPE_SIGNATURE:

                        // Create directory ?
                        if (directory == null)
                            directory = createDirectory(id);

                        // The size comes from the in-memory buffer limit, not from any existing
                        // file on disk.
                        length += entry.getDataLength();
                        break;

                    default:
                        break;
                }
            }

            // Check storage.
            if (length > StorageUtils.getAvailableStorage())
                throw new StorageException();

            // Save entries into database or file system
            for(DialogResult entry : entries)
            {
                // An empty entry gets an empty Value and no file or upload entry, even when it is
                // a picture or signature.
                if (entry.getDataLength() == 0)
                {
                    entry.getEntry().Value = "";
                    continue;
                }

                switch (entry.getEntry().Type)
                {
                    case TYPE_PICTURE:
                    case TYPE_SIGNATURE:

                        File file = entry.getFile();

                        // New file ?
                        if (file == null)
                        {
                            // A new random name is used, with .png for signatures and .jpg for
                            // pictures.
                            file = new File(directory, UUID.randomUUID() + ((entry.getEntry().Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SIGNATURE) ? ".png" : ".jpg"));
                        }

                        // Save file
                        if ((entry.getEntry().Type != CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SIGNATURE) || (sourceType != FormSrcType.CUSTOM_DIALOG))
                        {
                            // A signature from a CUSTOM_DIALOG source is not written here, though
                            // its path and upload entry are still set below. Every other picture
                            // or signature is written, including over an existing file.
                            entry.writeToFile(file);
                        }

                        // Set path as value and add upload entry
                        entry.setUploadEntry(file);
                        // After setUploadEntry, the entry's Value holds the file's absolute path
                        // instead of its data.
                        break;

                    default:
                        // Other types store their content as text in Value. Here continue and
                        // break have the same effect, because nothing follows the switch.
                        entry.getEntry().Value = entry.getDataAsString();
                        continue;
                }
            }

            // Split into chunks
            Stack<ChunkValue> chunks = new Stack<>();
            // Running total of Value characters in the chunk currently on top of the stack.
            int size = 0;

            // Starts with one chunk, so even an empty entries list yields exactly one row.
            chunks.push(new ChunkValue());

            for(DialogResult entry : entries)
            {
                int valueLength = entry.getEntry().Value.length();

                // Example: with size 400 and a next Value of 100 characters, 500 > 450, so a new
                // chunk starts. The size > 0 guard keeps an oversized entry in the current empty
                // chunk, so no empty chunk is ever created.
                if ((size > 0) && ((size + valueLength) > MAX_DIALOG_LENGTH))
                {
                    chunks.push(new ChunkValue());
                    size = 0;
                }

                size += valueLength;
                // Entries keep their original order within and across chunks.
                chunks.peek().mDialogValues.put(entry.getEntry().toJsonObject());

                // Only entries that went through setUploadEntry above, which are non-empty
                // pictures and signatures, add a binary value.
                if (entry.getUploadEntry() != null)
                    chunks.peek().mBinaryValues.put(entry.getUploadEntry().toJsonObject());
            }

            // Create database items
            int index = 1;
            // The count is taken before the loop empties the stack, so every row gets the same
            // total, for example 3 rows with indexes 1, 2 and 3.
            int count = chunks.size();
            List<ContentValues> pnfEntries = new LinkedList<>();

            do
            {
                // Stack extends Vector, so remove(0) takes the bottom element, which is the first
                // chunk pushed. The rows are therefore emitted in entry order, not LIFO.
                ChunkValue dialog = chunks.remove(0);
                JSONArray  dvalue = dialog.mDialogValues;
                JSONArray  bvalue = dialog.mBinaryValues;

                // Prepare upload ready object
                pnfEntries.add(PnfTable.prepareItem((short)index,
                                                    (short)count,
                                                    id,
                                                    dialogId,
                                                    dialogTitle,
                                                    storage,
                                                    dvalue,
                                                    bvalue,
                                                    (short)entries.size(),
                                                    sourceType,
                                                    sourceId,
                                                    idType,
                                                    contact,
                                                    subject));
                // Index and count are cast to short for prepareItem.
                index++;

            } while(!chunks.empty());

            return pnfEntries.toArray(new ContentValues[0]);
        }
        catch (Throwable e)
        {
            Logger.get().e(TAG, "save() failed", e);
            // cleanUp only logs its own errors, so it cannot replace the original exception that
            // is rethrown here.
            cleanUp(id);
            throw e;
        }
    }

    /***********************************************************************************************
     * Create media directory for a pnf.
     *
     * @param pnfId PNF id.
     * @return Directory.
     * @throws Exception File exception.
     **********************************************************************************************/
    public static File createDirectory(long pnfId) throws Exception
    {
        Logger.get().d(TAG, "createDirectory() " + pnfId);

        // A .nomedia file in the storage root marks the folder to be skipped by Android media
        // scanning. Failures here are ignored, so they never block creating the directory.
        try
        {
            // Create .nomedia file
            File noMedia = new File(StorageUtils.StoragePath.ROOT.ensureExist(), ".nomedia");
            if (!noMedia.exists())
            {
                StorageUtils.writeFile(noMedia, new byte[0]);
            }
        }
        catch (Exception ignore)
        {
        }

        try
        {
            // ensureExist creates the MEDIA_DIALOG root if needed. The PNF subfolder is then made
            // inside it.
            File root = StorageUtils.StoragePath.MEDIA_DIALOG.ensureExist();
            File media = new File(root, String.valueOf(pnfId));

            // Create directory
            StorageUtils.mkdir(media);

            return media;
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "createDirectory()", e);
            // Unlike the .nomedia step, a failure here is rethrown, which aborts save.
            throw e;
        }
    }

    /***********************************************************************************************
     * Delete pnf media directory.
     *
     * @param pnfId PNF id.
     **********************************************************************************************/
    public static void cleanUp(long pnfId)
    {
        Logger.get().d(TAG, "cleanUp() " + pnfId);

        try
        {
            // getDirectory returns null when the folder is absent, so there is nothing to delete.
            File dialog = getDirectory(pnfId);

            if ((dialog != null) && dialog.exists())
            {
                StorageUtils.delete(dialog);
            }
        }
        catch (Exception e)
        {
            // Errors are only logged, so cleanUp is safe to call from catch blocks and future
            // callbacks without throwing.
            Logger.get().a(TAG, "cleanUp()", e);
        }
    }

    /***********************************************************************************************
     * Get the media directory for a PNF.
     *
     * @param pnfId PNF id.
     * @return The directory or null if none.
     **********************************************************************************************/
    public static File getDirectory(long pnfId)
    {
        Logger.get().d(TAG, "getDirectory() " + pnfId);

        try
        {
            // Uses fullPath rather than ensureExist, so this lookup never creates any folder.
            File file = new File(StorageUtils.StoragePath.MEDIA_DIALOG.fullPath(), String.valueOf(pnfId));
            return (file.exists() ? file : null);
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "getDirectory()", e);
        }

        return null;
    }

    /***********************************************************************************************
     * Push content ValueObject to the back end..
     *
     * @param content Content to push.
     * @return The future.
     **********************************************************************************************/
    @SuppressWarnings("UnusedReturnValue")
    public static ChainableFuture<Long> pushMessage(ContentValues[] content)
    {
        // An empty array completes immediately with 0 and queues nothing.
        if (content.length == 0)
            return ChainableFuture.completedFuture(0L);

        // Values for async part
        long   id    = content[0].getAsLong("pnfid");
        // The id and title are read from the first row only. save passes the same PNF id to every
        // chunk it builds.
        String title = content[0].getAsString("title");

        return
        ToDB.pnf(content, false)
            .thenApplyAsync(status ->
                            {
                                // Once ToDB.pnf completes, an observer watches PnfProvider rows
                                // with this pnfid for the wait-of-upload status. The title is used
                                // in its form error notification text.
                                MessageQueueObserver.make(ModuleIdentifiers.FORM_UPLOAD, YellowFleetApp.getAppContext().getString(R.string.activities_notify_form_error, title),
                                                          PnfProvider.URI,
                                                          "pnfid = ? ",
                                                          new String[] {String.valueOf(id)},
                                                          MSG_STATE.STATUS_WAIT_OF_UPLOAD.toDB());

                                // The future yields the PNF id.
                                return id;
                            })
            .whenCompleteAsync(Logger.onFailedResult(TAG, "", (e) -> cleanUp(id)));
    }
}
