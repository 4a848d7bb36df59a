/*
 * Reads the prepared file in chunks of the setup's size, numbers them from 1 and hands each chunk
 * not already acknowledged to the setup's fragment callback. It then computes an MD5 of the file
 * and starts WAIT_FOR_VERIFY, blocking until it finishes. The file name without extension serves
 * as both upload id and part-storage key. begin runs before the first hasBeenUploaded so that
 * resumed fragments are skipped in order.
 */
package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.upload.UploadException;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedSetup;
import de.belmeza.yellowfleetapp.upload.event.data.ProvidedVerify;
import de.belmeza.yellowfleetapp.utils.CheckSumUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

public class UploadFile extends IEventHandler<Void> {
    private static final String TAG = "UploadManager";

    @Override
    public Void onEventProcessing(Graph.Completer<?> parentPropagator, String nodeDescription, Object param) throws Throwable {
        final var payload = (ProvidedSetup)param;
        final var uploadId = StorageUtils.getFileNameWithoutExtension(payload.mFile);

        try(BufferedInputStream stream = UploadException.wrapIOFail(() -> new BufferedInputStream(new FileInputStream(payload.mFile)))) {
            // Ceiling division: a 70000-byte file with 32768-byte chunks gives (70000 + 32767) /
            // 32768 = 3 fragments.
            final var numOfFragments = (int)((payload.mFile.length() + payload.mChunkSize - 1) / payload.mChunkSize);
            // One buffer is reused for every fragment, so the callback must be done with it before
            // the next read overwrites it; PrepareFile's callback blocks until the send is
            // handled.
            final var buffer = new byte[payload.mChunkSize];

            Logger.get().d(TAG, "[ONE FILE] Upload " + uploadId + ", chunk size: " + payload.mChunkSize + ", chunks: " + numOfFragments);

            UploadManager.instance().getPartStorage().begin(uploadId);

            var counter = 0;
            while( true ) {
                final int bytesRead = UploadException.wrapIOFail(() -> stream.read(buffer));

                if( bytesRead <= 0 )
                    break;

                // The fragment id is starting from 1.
                ++counter;
                if( !UploadManager.instance().getPartStorage().hasBeenUploaded(uploadId, counter) )
                    payload.mFragmentPropagator.consume(new ProvidedSetup.PartData(bytesRead, buffer, parentPropagator, uploadId, counter, numOfFragments));

                // Cancellation is checked after each chunk; a cancelled upload returns before
                // verification starts.
                if( parentPropagator.get().isCancelled() )
                    return null;
            }
        }

        Logger.get().d(TAG, "[ONE FILE] Start verification for " + uploadId);
        // The checksum always covers the whole file, however many fragments were skipped.
        final var checkSum = CheckSumUtils.createMd5(payload.mFile);

        Graph.instance().start(Void.class, Node.WAIT_FOR_VERIFY.toGraph(), new ProvidedVerify(uploadId, checkSum, parentPropagator)).get();
        return null;
    }
}
