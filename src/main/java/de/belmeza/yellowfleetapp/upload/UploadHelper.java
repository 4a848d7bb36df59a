/*
 * Collects form attachments that are waiting for upload from the PNF content provider, turns each
 * one into an UploadImage with file, MIME type and form position, and writes the result of each
 * upload attempt back to the same row. fetch builds the work list on a worker thread and stores
 * one ActionManager completer per item in the caller's anchor. updateOnComplete and updateOnError
 * both go through internalUpdate, which drops or replaces the matching UploadEntry and passes the
 * remaining list to updateDB. updateDB sets the row status from what remains: complete when
 * nothing is left, error when every entry reached the try limit, otherwise still uploading.
 */
package de.belmeza.yellowfleetapp.upload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.cross.libtours.Tours;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.communication.InternetConnectionFailException;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

class UploadHelper
{
    /**
     * Name under which onContext looks up its executor in the shared QueuedExecutor pool, at
     * minimum priority.
     */
    private static final String THREAD_NAME       = "upload.queue";

    /**
     * Try counter at which fetch skips an attachment and updateDB counts it as failed;
     * updateOnError jumps straight to it for most 4xx responses.
     */
    private static final int    MAX_TRY_COUNT     = 1000;
    /**
     * Retries left after the first HTTP 408: the counter is raised to 1000 - 10 = 990, and each
     * later 408 only adds one (990 is not below 990), so at most ten more attempts follow before
     * the limit.
     */
    private static final int    MAX_TRY_COUNT_408 = 10;

    /**
     * Start callback in the context of the lowest priority upload queue
     *
     * @return The executor reference
     */
    static Executor onContext()
    { return QueuedExecutor.Pool.instance().byName(THREAD_NAME, QueuedExecutor.Priority.MIN); }

    /**
     * Throws when there is no mobile internet. Otherwise returns one entry per usable attachment
     * of rows in wait-of-upload or upload state, sorted by ascending try counter, and fills anchor
     * with one completer per entry.
     */
    @WorkerThread
    static List<UploadImage> fetch(
            final @NonNull Context context,
            final @NonNull AtomicBoolean shutdown,
            final @NonNull AtomicReference<Collection<ActionManager.Completer>> anchor)
            throws Exception
    {
        // The connectivity check runs before the shutdown flag is read, so an offline device
        // throws even during shutdown instead of returning an empty list.
        if (!DeviceUtils.hasMobileInternet(context))
            throw new InternetConnectionFailException();

        final List<UploadImage> result = new ArrayList<>();
        // Shutdown is checked before the query and before each row; a scan that stops early
        // returns what it has collected so far, and those entries still get completers below.
        if (!shutdown.get())
        {
            try (final Cursor pendingList = context.getContentResolver().query(PnfProvider.URI,
                                                                        null,
                                                                        "status = ? OR status = ?",
                                                                        new String[] {
                                                                                String.valueOf(MSG_STATE.STATUS_WAIT_OF_UPLOAD.toDB()),
                                                                                String.valueOf(MSG_STATE.STATUS_UPLOAD.toDB()),
                                                                        },
                                                                        null))
            {
                // A null or empty cursor leaves the result empty.
                if (null != pendingList && pendingList.moveToFirst())
                    do
                    {
                        if (shutdown.get())
                            break;

                        final PnfTable pnf = PnfTable.getItem(pendingList);
                        // Rows without upload data or without form data cannot be matched and are
                        // skipped.
                        if (((null == pnf.UploadData) || (null == pnf.Data)))
                            continue;

                        // For each attachment below the try limit, the first uploadable form item
                        // whose value equals the attachment's file name decides the entry; the
                        // break after it allows at most one UploadImage per attachment.
                        for (final PnfTable.UploadEntry attachment : pnf.UploadData)
                            if (attachment.tryCounter() >= MAX_TRY_COUNT)
                                continue;
                            else
                                for (final CustomDialogTable.CustomDialogEntry item : pnf.Data)
                                    if (item.Type.canBeUploaded() && TextUtils.equals(attachment.fileName(), item.getValue()))
                                    {
                                        final String uuid = attachment.fileName();
                                        final File   origin = new File(uuid);
                                        // A missing file produces a corrupt entry with null MIME
                                        // type, null origin and position -1. Its fileId is the
                                        // full stored name, which is what internalUpdate compares
                                        // against when origin is null.
                                        if (!origin.exists() || (!origin.isFile() && !origin.isDirectory()))
                                        {
                                            result.add(new UploadImage(pnf.Id, pnf.PnfId, attachment.fileName(), null, -1, null, pnf.UpdateTime, attachment.tryCounter(), item.Type));
                                            break;
                                        }

                                        String mime;
                                        final String fileId;

                                        // Directories and document items are both sent as PDF, and
                                        // their id comes from getDocumentFileId instead of the
                                        // extension split below.
                                        if (origin.isDirectory() || (item.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_DOCUMENT))
                                        {
                                            fileId = getDocumentFileId(origin);
                                            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
                                        }
                                        else
                                        {
                                            final String   name  = origin.getName();
                                            final int      index = name.lastIndexOf('.');

                                            // Example: "/x/IMG_1.jpg" gives fileId "IMG_1" and
                                            // extension "jpg"; ".jpg" has its dot at index 0, so
                                            // the whole name is kept and the extension is empty.
                                            fileId = (index > 0) ? name.substring(0, index) : name;

                                            final String extension = ((index > 0) ? name.substring(index + 1) : "");
                                            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                        }

                                        // When the extension has no known MIME type, no entry is
                                        // added, and the row's try counter is not changed for this
                                        // attachment.
                                        if (null != mime)
                                            result.add(new UploadImage(pnf.Id, pnf.PnfId, fileId, mime, Math.max(1, item.Position), origin, pnf.UpdateTime, attachment.tryCounter(), item.Type));

                                        break;
                                    }
                    }
                    while (pendingList.moveToNext());
            }
            catch (Exception ex)
            {
                // Any failure during the scan is logged and caught here, so the entries collected
                // before it are still returned.
                Logger.get().e("YFForm-UploadManager", "fetch()", ex);
            }

            Logger.get().d("YFForm-UploadManager", "fetch(): " + result.size());
        }

        // Collections.sort is stable, so entries with equal try counters keep cursor order.
        if (!result.isEmpty())
        {
            // Sort by [tryCounter] - the worst entries to the end. The tryCounter is prioritized
            Collections.sort(result, (a, b) -> Integer.compare(a.tryCounter(), b.tryCounter()));

            // Prepare the action items, one per upload
            final List<ActionManager.Completer> anchors = new ArrayList<>();
            for (final UploadImage e : result)
                anchors.add(ActionManager.instance().begin(ModuleIdentifiers.FORM_UPLOAD));
            // The anchor is set only when there is work; with an empty result, whatever it held
            // before stays in place.
            anchor.set(anchors);
        }

        return result;
    }

    /**
     * For a directory the whole name is the id; for a file the part after the last dot is removed,
     * so "report.pdf" gives "report" while a directory "scan.v2" stays "scan.v2".
     */
    @NonNull
    private static String getDocumentFileId(final @NonNull File file)
    {
        final int    index = file.isFile() ? file.getName().lastIndexOf('.') : -1;
        final String name = file.getName();

        return ((index > 0) ? name.substring(0, index) : name);
    }

    @WorkerThread
    static void updateOnComplete(
            final @NonNull Context context,
            final @NonNull UploadImage image)
            throws Throwable
    {
        // Returning null makes internalUpdate remove the matched entry without a replacement,
        // which leads to completion once no entries remain.
        internalUpdate(context, image, (e) -> {
            Logger.get().i("YFForm-UploadManager", "updateOnComplete() " + e);
            return null;
        });
    }

    @WorkerThread
    static void updateOnError(
            final @NonNull Context context,
            final @NonNull UploadImage image,
            final @NonNull Throwable anchor)
            throws Throwable
    {
        // Builds the replacement entry with the new try counter, HTTP response and message;
        // response stays -1 for errors that are not API errors.
        internalUpdate(context, image, (e) -> {
            int     response    = -1,
                    tryCounter  = -1;
            String  message     = null;

            if (anchor instanceof YfApiException)
            {
                final YfApiException apiError = (YfApiException)anchor;
                message     = apiError.getMessage();
                response    = apiError.httpResponse();

                switch (response)
                {
                    // Example: at try 3 a 408 sets the counter to 990 and logs a PNA 18 system
                    // entry; from 990 upward the condition fails and the counter only goes up by
                    // one.
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        if (image.tryCounter() < (MAX_TRY_COUNT - MAX_TRY_COUNT_408))
                        {
                            final String str = "HTTP 408 detected, " + MAX_TRY_COUNT_408 + " tryings remaining";
                            PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), str).handle();
                            tryCounter = MAX_TRY_COUNT - MAX_TRY_COUNT_408;
                        }
                        break;

                    // 404 and 409 match no rule, so they fall through to the plain increment
                    // below.
                    case HttpURLConnection.HTTP_NOT_FOUND:
                    case HttpURLConnection.HTTP_CONFLICT:
                        break;

                    default:
                        // Responses strictly between 400 and 500 (e.g. 403) set the counter to the
                        // limit, so the attachment is not retried; 400 itself and 5xx only
                        // increment.
                        if ((response > HttpURLConnection.HTTP_BAD_REQUEST) && (response < HttpURLConnection.HTTP_INTERNAL_ERROR))
                            tryCounter = MAX_TRY_COUNT;
                }
            }

            // A counter still at -1 means no rule above applied.
            if (tryCounter < 0)
                tryCounter = image.tryCounter() + 1;

            // The message falls back from the API message, to the throwable's message, to its
            // toString, so it is never null.
            if (message == null)
                message = anchor.getMessage();

            if (message == null)
                message = anchor.toString();

            final PnfTable.UploadEntry error = new PnfTable.UploadEntry(e.fileName(), tryCounter, response, message);
            Logger.get().e("YFForm-UploadManager", "updateOnError() " + error);
            return error;
        });
    }

    /**
     * Reads the row by dbId, passes the matching upload entry to the callback and writes the
     * changed list with updateDB; when no row or entry matches, nothing is written.
     */
    @WorkerThread
    private static void internalUpdate(
            final @NonNull Context context,
            final @NonNull UploadImage image,
            final @NonNull Supplier<PnfTable.UploadEntry, PnfTable.UploadEntry> callback)
            throws Throwable
    {
        int tryCounter = 0;
        List<PnfTable.UploadEntry> update = null;

        try (final Cursor pnfCursor = context.getContentResolver().query(PnfProvider.URI,
                                                                        null,
                                                                        "_id = ?",
                                                                        new String[] { String.valueOf(image.dbId()) },
                                                                        null))
        {
            if (null != pnfCursor && pnfCursor.moveToFirst())
            {
                final PnfTable pnf = PnfTable.getItem(pnfCursor);
                if ((pnf.UploadData != null) && (pnf.UploadData.length > 0))
                {
                    final List<PnfTable.UploadEntry> entries = new ArrayList<>(Arrays.asList(pnf.UploadData));
                    for (Iterator<PnfTable.UploadEntry> it = entries.iterator(); it.hasNext();)
                    {
                        final PnfTable.UploadEntry e = it.next();
                        // The stored file name is a full path, so it is matched against the origin
                        // file, or against fileId when the file was missing. Only the first
                        // matching entry is updated.
                        if ((image.origin() != null) ? image.origin().equals(new File(e.fileName())) : TextUtils.equals(e.fileName(), image.fileId()))
                        {
                            // The callback's result is added at the end of the list, so the
                            // updated entry moves behind the untouched ones.
                            final PnfTable.UploadEntry add = callback.supply(e);
                            it.remove();

                            if (add != null)
                                entries.add(add);

                            // Takes the highest of the image's counter, the row's counter and
                            // every remaining entry, e.g. image 2, row 3, entries 5 and 4 give 5;
                            // updateDB stores it only when the list is empty.
                            tryCounter = Math.max(image.tryCounter(), pnf.TryCounter);
                            for (final PnfTable.UploadEntry x : entries)
                                tryCounter = Math.max(tryCounter, x.tryCounter());

                            // Only a matching attachment leads to a database update
                            update = entries;
                            break;
                        }
                    }
                }
            }
        }

        if (null != update)
            updateDB(image.dbId(), tryCounter, update);
    }

    private static void updateDB(
            final int dbId,
            final int    tryCounter,
            List<PnfTable.UploadEntry> update)
            throws JSONException
    {
        final ContentValues values = new ContentValues();

        // An empty list means every attachment was uploaded.
        MSG_STATE  state = (update.isEmpty() ? MSG_STATE.STATUS_COMPLETE : MSG_STATE.STATUS_UPLOAD);

        if (!update.isEmpty())
        {
            // Error state only if every remaining upload reached the maximum try count
            boolean allFailed = true;
            // Example: counters 1000 and 12 leave one entry below the limit, so the row stays in
            // upload state.
            for (final PnfTable.UploadEntry e : update)
                if (e.tryCounter() < MAX_TRY_COUNT)
                {
                    allFailed = false;
                    break;
                }

            if (allFailed)
            {
                state       = MSG_STATE.STATUS_ERROR;
                // Each entry is rebuilt with the UploadEntry copy constructor before the list is
                // stored under error state.
                final List<PnfTable.UploadEntry> list = new ArrayList<>();
                for (final PnfTable.UploadEntry x : update)
                    list.add(new PnfTable.UploadEntry(x));

                update  = list;
                Logger.get().e("YFForm-UploadManager", "updateDB(" + dbId + ") was reset on error, failed uploads: " + update.size());
            }
        }
        else
        {
            // The status text and the overall try counter are written only on completion.
            values.put("statustext",    "");
            values.put("trycounter",    tryCounter);
        }

        // Retry time, the uploads flag (0 when empty, 1 otherwise), the JSON entry list and the
        // status are written in every case.
        values.put("retrytime",     System.currentTimeMillis());
        values.put("uploads",       update.isEmpty() ? 0 : 1);
        values.put("uploaddata",    PnfTable.UploadEntry.toJsonArray(update).toString());
        values.put("status",        state.toDB());

        final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
        // The update is keyed by _id and uses the application context, not the caller's context.
        resolver.update(PnfProvider.URI, values, "_id = ? ", new String[] { String.valueOf(dbId) });

        // Once every attachment is done and final states are configured, the tour final-state
        // check is started asynchronously on the tour executor, so it does not block the upload
        // queue.
        if (update.isEmpty() && ConfigurationManager.Order.getSendFinalState())
        {
            Logger.get().i("CrossTour-FinalState", "Form attachment completed, check final states");
            ChainableFuture.runAsync(() -> Tours.Companion.shared().checkFinalState(), OrderObserver.tourExecutableCtx());
        }
    }

    //<editor-fold desc="class UploadImage">
    static final class UploadImage
    {
        /**
         * Row _id, used by internalUpdate to read the row again.
         */
        private final int                                               dbId;
        private final long                                              pnfId;
        /**
         * Base name without extension, or the full stored path for a missing file.
         */
        private final String                                            fileId;
        private final String                                            mime;
        /**
         * 1 or above for valid entries, -1 for corrupt ones.
         */
        private final int                                               positionInForm;
        /**
         * Null marks a corrupt entry whose file was missing; isValid and toString depend on this.
         */
        private final File                                              origin;
        /**
         * The row's UpdateTime at fetch time.
         */
        private final long                                              lastAccessTime;
        /**
         * The attachment's try counter when fetched; updateOnError derives the next value from it.
         */
        private final int                                               tryCounter;
        private final CustomDialogTable.CustomDialogEntry.FORM_ELEMENT itemType;

        UploadImage(
                final int                                               dbId,
                final long                                              pnfId,
                final String                                            fileId,
                final String                                            mime,
                final int                                               positionInForm,
                final File                                              origin,
                final long                                              lastAccessTime,
                final int                                               tryCounter,
                final CustomDialogTable.CustomDialogEntry.FORM_ELEMENT itemType)
        {
            this.dbId            = dbId;
            this.pnfId           = pnfId;
            this.fileId          = fileId;
            this.mime            = mime;
            this.positionInForm  = positionInForm;
            this.origin          = origin;
            this.lastAccessTime  = lastAccessTime;
            this.tryCounter      = tryCounter;
            this.itemType        = itemType;
        }

        public int dbId()
        { return dbId; }

        /**
         * All nine fields take part, matching hashCode below, so two entries are equal only if
         * file, MIME type, position, counters and times all match.
         */
        @Override
        public final boolean equals(Object o)
        {
            if (o instanceof UploadImage)
            {
                final UploadImage image = (UploadImage) o;
                return dbId == image.dbId && positionInForm == image.positionInForm && tryCounter == image.tryCounter
                        && pnfId == image.pnfId && lastAccessTime == image.lastAccessTime
                        && Objects.equals(fileId, image.fileId) && Objects.equals(mime, image.mime)
                        && Objects.equals(origin, image.origin) && Objects.equals(itemType, image.itemType);
            }
            return false;
        }

        public String fileId()
        { return fileId; }

        @Override
        public final int hashCode()
        { return Objects.hash(dbId, positionInForm, tryCounter, pnfId, lastAccessTime, fileId, mime, origin, itemType); }

        public CustomDialogTable.CustomDialogEntry.FORM_ELEMENT itemType()
        { return itemType; }

        public long lastAccessTime()
        { return lastAccessTime; }

        public String mime()
        { return mime; }

        public File origin()
        { return origin; }

        public long pnfId()
        { return pnfId; }

        public int positionInForm()
        { return positionInForm; }

        public int tryCounter()
        { return tryCounter; }

        /**
         * False only for the corrupt entries fetch creates for missing files.
         */
        boolean isValid()
        { return origin != null; }

        /**
         * Corrupt entries print a shorter form without MIME type, position and try counter, since
         * those are not set.
         */
        @NonNull
        @Override
        public String toString()
        {
            final String timestamp = DateTimeUtils.toLogString(lastAccessTime);
            if (origin != null)
                return "[Pnf: "           + pnfId +
                        ", UUID: "        + fileId +
                        ", Mime: "        + mime +
                        ", Pos: "         + positionInForm +
                        ", LA: "          + timestamp +
                        ", Try: "         + tryCounter + "]";

            return "[Corrupt - Pnf: " + pnfId +
                    ", UUID: "        + fileId +
                    ", LA: "          + timestamp + "]";
        }
    }
    //</editor-fold>
}
