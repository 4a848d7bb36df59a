/*
 * Bundles the file to upload, the chunk size and a consumer that takes PartData values; each
 * PartData holds one buffer with its read count, the upload id, the fragment number and count, and
 * a graph completer.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.graph.Graph;

import java.io.File;

public class ProvidedSetup {
    public final File mFile;
    public final int mChunkSize;
    public final ChainableFuture.Consumer<PartData> mFragmentPropagator;

    public ProvidedSetup(File file, int chunkSize, ChainableFuture.Consumer<PartData> onEvent) {
        mFile = file;
        mChunkSize = chunkSize;
        mFragmentPropagator = onEvent;
    }

    /**
     * Holder for one piece of the file; every field is final and set only by the constructor,
     * though the buffer array itself stays mutable.
     */
    public static class PartData {
        public final int mRead;
        public final byte[] mBuffer;
        public final Graph.Completer<?> mPropagator;
        public final String mUploadId;
        public final int mFragmentId;
        public final int mFragmentCount;

        public PartData(int read, byte[] buffer, Graph.Completer<?> propagator, String uploadId, int fragmentId, int fragmentCount) {
            mRead = read;
            mBuffer = buffer;
            mPropagator = propagator;
            mUploadId = uploadId;
            mFragmentId = fragmentId;
            mFragmentCount = fragmentCount;
        }
    }
}
