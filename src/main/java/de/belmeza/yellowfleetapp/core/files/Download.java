/*
 * Downloads files identified by content hashes through the API request queue and records each
 * file's progress in the file hash table. start() queues one request per hash with a JSON input of
 * the form {"hash": ...}. RequestProducer reads that hash back, marks the row REQUESTED and builds
 * a binary GET. Completer then either stores the received blob in the media folder or marks the
 * row ERROR or DELETED_REMOTE. Listeners learn the outcome through the DOWNLOADED flow event,
 * which carries the hash and a success flag.
 */
package de.belmeza.yellowfleetapp.core.files;

import android.content.ContentValues;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.api.SafeQueue;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.apicache.ApiNetwork;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.FileProvider;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Class for handling the download of files. */
public class Download {
    private static final String TAG = "FileDownload";

    /** Starts the download of files uniquely identified by the hash.
     *
     * @param pHashes File hashes list. */
    public static void start(@NonNull List<String> pHashes) {
        // With an empty list nothing is queued and no combined future is created.
        if (pHashes.isEmpty()) return;
        // The hashes are copied because the loop removes entries, and a caller's list may be
        // unmodifiable, such as a singleton list.
        final List<String> aHashes = new ArrayList<>(pHashes);
        List<ChainableFuture<?>> aList = new ArrayList<>();

        Iterator<String> it = aHashes.iterator();
        while(it.hasNext()) {
            final String aHash = it.next();
            // Each hash is removed before the queue call, so it.hasNext() is false only for the
            // last hash; the final argument is therefore true only for the last request, e.g.
            // hashes [a, b] give false, true.
            it.remove();
            // The JSON input {"hash": aHash} is stored with the queue item and is read back by
            // both RequestProducer and Completer through inputRaw().
            aList.add(SafeQueue.add(
                    ChainableFuture.produceAsync(() -> new JSONObject().put("hash", aHash)),
                    RequestProducer.class,
                    Completer.class,
                    null,
                    false,
                    !it.hasNext()
            ));
        }
        // Failures of any queued download are only logged, under the tag FILE_DOWNLOAD_API.
        ChainableFuture.allOf(aList.toArray(new ChainableFuture[0])).whenCompleteAsync(Logger.onFailedResult("FILE_DOWNLOAD_API", "failed"));
    }

    private Download() { /* static class */ }

    /** Request producer, part of api request queue */
    public static class RequestProducer implements ApiRequestQueueTable.RequestProvider {

        @NonNull
        @Override
        public ApiProcessor.YfRequest produce(@NonNull ApiRequestQueueTable pItem) throws Throwable {
            // This throws if the item has no input or the input lacks the "hash" key.
            String aHash = Objects.requireNonNull(pItem.inputRaw()).getString("hash");

            ContentValues aValues = new ContentValues();
            aValues.put("requested", System.currentTimeMillis());
            aValues.put("state", FileHashTable.HashStatus.REQUESTED.asDb());
            // The requested timestamp is written before the request is built; FileCleanupWorker
            // uses this column to decide which files are old enough to delete.
            YellowFleetApp.getAppContext().getContentResolver().update(FileProvider.getUri(FileProvider.CONTENT_FILE), aValues, "hash = ? ", new String[]{aHash});

            // Both the read and connect timeouts are 30 seconds for the binary download.
            return ApiProcessor.request(ApiUtils.makeRequest(aUrl -> aUrl.setUrlPath(FleetCommands.Cmd.GET_FILE, aHash).setMethod(ApiRequest.Method.GET).setBinary(true)).hostAsync()).setReadTimeout(30, TimeUnit.SECONDS).setConnectionTimeout(30, TimeUnit.SECONDS);
        }
    }

    /** Result receiver, part of api request queue */
    public static class Completer implements ApiRequestQueueTable.ResultReceiver {
        @Override
        public void consume(@NonNull ApiRequestQueueTable pItem, @NonNull JSONObject pAnswer, boolean pPartial) throws Throwable {
            String aHash = Objects.requireNonNull(pItem.inputRaw()).getString("hash");
            ContentValues aValues = new ContentValues();
            // The received timestamp is written on success and on failure alike, because the
            // finally block stores these values either way.
            aValues.put("received", System.currentTimeMillis());

            try {
                ApiNetwork.BinaryBlob aBlob = new ApiNetwork.BinaryBlob(pAnswer);
                // The target name is the hash plus the extension for the mime type, e.g. hash abc
                // with image/png gives abc.png; FileCleanupWorker rebuilds names the same way.
                File aTarget = new File(StorageUtils.StoragePath.MEDIA_FILES.ensureExist(), aHash + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(aBlob.mime()));
                StorageUtils.copy(aBlob.tempFile(), aTarget);
                aValues.put("state", FileHashTable.HashStatus.PERSIST.asDb());
                aValues.put("mime", aBlob.mime());
                //noinspection ResultOfMethodCallIgnored
                aBlob.tempFile().delete();

            } catch(Throwable e) {
                // The row is marked ERROR and the exception is rethrown, so the queue still sees
                // the failure, and no mime value is stored.
                aValues.put("state", FileHashTable.HashStatus.ERROR.asDb());
                throw e;
            } finally {
                YellowFleetApp.getAppContext().getContentResolver().update(FileProvider.getUri(FileProvider.CONTENT_FILE), aValues, "hash = ? ", new String[]{aHash});
            }

            // This is reached only when no exception was thrown, so the true flag always means the
            // file was stored.
            Flow.instance().surePublish(FlowEvent.DOWNLOADED, Pair.create(aHash, true));
        }

        @Override
        public boolean failed(@NonNull ApiRequestQueueTable pItem, @NonNull Throwable pE) throws Throwable {

            // Only API exceptions are inspected; any other throwable falls through and returns
            // true.
            if (pE instanceof YfApiException) {
                YfApiException aE = (YfApiException) pE;

                if (Logger.get().isEnabled()) {
                    final JSONObject aIn = pItem.inputRaw();
                    // An item without input is logged as "<NO DATA>" instead of throwing here.
                    final String aRequest = aIn == null ? "<NO DATA>" : aIn.toString();
                    Logger.get().e(TAG, aRequest + " failed: " + pE);
                }

                // A 404 or 403 response is treated as the file being removed on the server, not as
                // a transient error.
                if ((aE.httpResponse() == HttpURLConnection.HTTP_NOT_FOUND) || (aE.httpResponse() == HttpURLConnection.HTTP_FORBIDDEN)) {
                    String aHash = Objects.requireNonNull(pItem.inputRaw()).getString("hash");

                    ContentValues aValues = new ContentValues();
                    aValues.put("received", System.currentTimeMillis());
                    aValues.put("state", FileHashTable.HashStatus.DELETED_REMOTE.asDb());
                    YellowFleetApp.getAppContext().getContentResolver().update(FileProvider.getUri(FileProvider.CONTENT_FILE), aValues, "hash = ? ", new String[]{aHash});

                    // A false flag tells listeners the download finished without a file.
                    Flow.instance().surePublish(FlowEvent.DOWNLOADED, Pair.create(aHash, false));
                    return false;
                }
            }
            // Every failure other than a 404 or 403 API response returns true.
            return true;
        }
    }

    //--------------------------------------------------------------------------------------------

    /** Used events description for the flow. */
    public enum FlowEvent implements Flow.Occurrence {
        /** Download event, deliver file hash and a finish flag. */
        DOWNLOADED;

        @Override
        public String event() {
            // Getting the name of a nested class uses '$', so the event string is
            // "de.belmeza.yellowfleetapp.core.files.Download$FlowEvent.downloaded".
            return FlowEvent.class.getName() + '.' + name().toLowerCase(Locale.ROOT);
        }
    }
}
