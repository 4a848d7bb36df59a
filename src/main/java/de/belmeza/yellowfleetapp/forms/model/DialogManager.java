package de.belmeza.yellowfleetapp.forms.model;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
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
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class DialogManager
{
    private static final String TAG = "YFForm-DialogManager";

    /**
     * Summed value length of the entries after which a new chunk is started.
     */
    private static final int MAX_DIALOG_LENGTH = 450;

    /**
     * <p> Stores the form results temporary. And prepares ContentValues for the PnF database. <p/>
     *
     * <p> The dialog values are split into chunks by their value length. </p>
     *
     * @param id            Id of the dialog
     * @param customForm    Form name passed to the PnF item
     * @param storage       Storage passed to the PnF item
     * @param resultData    Dialog data
     * @param source        Source of the form
     * @param orderId       Identifies the parent of the dialog
     * @param whereId       Type of the parent identifier
     * @param folder        Directory for the binary values, created when null
     * @param referenceId   Identifier passed to the PnF item
     * @param pnfId         pnfId Marker
     * @param title         Title of the form
     * @return Array of ContentValues for the PnF database
     * @throws Throwable    Throws a Throwable
     */
    public static ContentValues[] save(
        @Nullable int               id,
        @NonNull String             customForm,
        @NonNull Driver.Storage     storage,
        @Nullable List<DialogResult>resultData,
        @NonNull FormSrcType        source,
        @NonNull long               orderId,
        @NonNull PnfTable.ID_TYPE   whereId,
        @Nullable File              folder,
        long                        referenceId,
        @NonNull long               pnfId,
        @Nullable String            title) throws Throwable
    {
        // Keys every log line of this save to the PnF id and dialog id.
        Logger.get().d(TAG, "save() Pnf-Id: " + pnfId + " DialogId: " + id + " Entries: " + resultData.size());

        try
        {
            //Check the amount of memory needed
            long requiredMemory = 0L;

            for (DialogResult result : resultData)
            {
                if (result.getEntry().Type.canBeUploaded())
                {
                    // The directory is created only when at least one entry can be uploaded, and
                    // at most once. The second loop writes new files into it.
                    if ( folder == null ) folder = createDirectory(pnfId);

                    requiredMemory += result.getDataLength();
                }
            }

            // Requires twice the summed binary size to be free. For example, 3 MB of pictures
            // needs more than 6 MB available. The catch block below removes the directory again.
            if ( requiredMemory * 2 > StorageUtils.getAvailableStorage() ) throw new StorageException();

            //Write any binary data into the directory and add the names to both logs
            for (DialogResult result : resultData)
            {
                CustomDialogTable.CustomDialogEntry.FORM_ELEMENT type = result.getEntry().Type;

                // An entry with no data gets an empty value and no upload entry, even if its type
                // can be uploaded.
                if (result.getDataLength() == 0)
                {
                    Logger.get().d(TAG, "Empty value for dialog entry " + result.getEntry());
                    result.getEntry().setValue("");
                }
                else if (type.canBeUploaded())
                {
                    String extension;

                    switch (type)
                    {
                        case TYPE_SIGNATURE: extension = ".png"; break;
                        case TYPE_PICTURE:   extension = ".jpg"; break;
                        case TYPE_DOCUMENT:
                            extension = ".jpg";
                            // A document keeps the extension of its current value, so "report.pdf"
                            // gives ".pdf". With no dot, or a dot only at index 0, it falls back
                            // to ".jpg".
                            final int extIndex = result.getEntry().getValue().lastIndexOf('.');
                            if ( extIndex > 0 ) extension = result.getEntry().getValue().substring(extIndex);
                            break;
                        default: throw new IllegalStateException("Only imagination values are allowed.");
                    }

                    File file = result.getFile();

                    // A result that already has a file reuses it and writes nothing. Only results
                    // built from raw bytes get a new file with a random name.
                    if (file == null)
                    {
                        file = new File(folder, UUID.randomUUID().toString() + extension);
                        result.writeToFile(file);
                    }

                    result.setUploadEntry(file);
                }
                else
                {
                    String value = result.getDataAsString();

                    if (!TextUtils.equals(value, result.getEntry().getValue()))
                        result.getEntry().setValue(value);
                }
            }

            //Chunk the data
            Stack<ChunkValue> values = new Stack<>();
            values.push(new ChunkValue());

            int chunkLength = 0;
            for (DialogResult res : resultData)
            {
                int length = res.getEntry().getValueLength();

                // "chunkLength > 0" stops an empty chunk from being emitted. An entry longer than
                // 450 therefore gets a chunk of its own. Lengths 300, 200, 500 give three chunks,
                // while 100, 300, 40 fit in one.
                if (chunkLength > 0 && chunkLength + length > MAX_DIALOG_LENGTH)
                {
                    values.push(new ChunkValue());
                    chunkLength = 0;
                }

                chunkLength += length;
                values.peek().dialogValues().put(res.getEntry().toJsonObject());

                // A binary entry always lands in the same chunk as its dialog entry.
                if (res.getUploadEntry() != null)
                    values.peek().binaryValues().put(res.getUploadEntry().toJsonObject());
            }

            List<ContentValues> list = new LinkedList<>();
            // Chunk numbers are 1-based and run up to chunkTotal.
            final short chunkTotal = (short) values.size();
            short chunk = 0;

            // The do-while is safe because a first chunk is always pushed, so an empty result list
            // still yields one empty chunk. remove(0) takes from the bottom of the stack, so
            // chunks come out in creation order.
            do
            {
                final ChunkValue val = values.remove(0);
                chunk++;

                ContentValues cv = PnfTable.prepareItem(chunk, chunkTotal, pnfId, id, customForm, storage,
                                                        val.dialogValues(), val.binaryValues(), (short) resultData.size(),
                                                        source, orderId, whereId, referenceId, title);

                list.add(cv);
            }
            while (!values.empty());

            return list.toArray(new ContentValues[0]);
        }
        catch (Throwable t)
        {
            Logger.get().e(TAG, "save() failed", t);
            // Deletes the whole directory for this pnfId, including files written by this call,
            // then rethrows the original error.
            cleanUp(pnfId);
            throw t;
        }
    }


    /**
     * Creates the data directory of a form.
     * @param pnfId         Marker for the data record
     * @return          Data directory
     * @throws Exception    Throws a Exception
     */
    public static File createDirectory(long pnfId) throws Exception
    {
        Logger.get().d(TAG, "createDirectory() " + pnfId);

        try
        {
            // The ".nomedia" marker keeps Android's media scanner from indexing the form images.
            // If it fails, directory creation continues anyway.
            File file = new File(StorageUtils.StoragePath.ROOT.ensureExist(), ".nomedia");
            if ( !file.exists() ) StorageUtils.writeFile(file, new byte[0]);
        }
        catch (Exception ignored) { }

        try
        {
            File root = StorageUtils.StoragePath.MEDIA_DIALOG.ensureExist();
            // One directory per pnfId. getDirectory and cleanUp resolve the same path.
            File file = new File(root, String.valueOf(pnfId));
            StorageUtils.mkdir(file);
            return file;
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "createDirectory()", e);
            throw e;
        }
    }


    /**
     * Deletes the files of a form by data record identifier
     * @param pnfId Marker
     */
    public static void cleanUp(long pnfId)
    {
        Logger.get().d(TAG, "cleanUp() " + pnfId);
        try
        {
            // Errors are only logged, so this can run inside a catch block without hiding the
            // original exception.
            File dir = getDirectory(pnfId);
            if (dir != null && dir.exists()) StorageUtils.delete(dir);
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "cleanUp()", e);
        }
    }


    /**
     * Returns a path to the files of a form by data record identifier
     * @param pnfId Marker
     * @return  Directory to the files of a form
     */
    public static File getDirectory(long pnfId)
    {
        Logger.get().d(TAG, "getDirectory() " + pnfId);

        try
        {
            // Never creates the directory. The method returns null rather than a path that does
            // not exist.
            File file = new File(StorageUtils.StoragePath.MEDIA_DIALOG.fullPath(), String.valueOf(pnfId));
            if (!file.exists()) return null;
            return file;
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "getDirectory()", e);
            return null;
        }
    }


    /**
     * Blocks the caller until the rows are stored. An empty array returns 0 without writing
     * anything.
     */
    public static long pushMessage(@NonNull ContentValues[] pnf) throws ExecutionException, InterruptedException
    {
        if (pnf.length == 0) return 0L;

        // Id and title are taken from the first chunk only, since every chunk carries the same
        // pnfid.
        final long pnfId = pnf[0].getAsLong("pnfid");
        final String title = pnf[0].getAsString("title");

        return ToDB.pnf(pnf, false)
                .thenApplyAsync(i ->
                {
                    MessageQueueObserver.make(ModuleIdentifiers.FORM_UPLOAD,
                            YellowFleetApp.getAppContext().getString(R.string.activities_notify_form_error, title),
                            PnfProvider.URI,
                            "pnfid = ? ", new String[]{String.valueOf(pnfId)},
                            MSG_STATE.STATUS_WAIT_OF_UPLOAD.toDB());

                    return pnfId;
                })
                .whenCompleteAsync(Logger.onFailedResult(TAG, "", throwable -> cleanUp(pnfId)))
                .get();
    }


    /**
     * Holds the dialog values and binary values of one chunk.
     */
    private record ChunkValue(@NonNull JSONArray dialogValues, @NonNull JSONArray binaryValues)
    {
        private ChunkValue()
        {
            this(new JSONArray(), new JSONArray());
        }
    }
}
