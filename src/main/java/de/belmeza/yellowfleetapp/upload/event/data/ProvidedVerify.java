/*
 * Pairs an upload id with a checksum string and the parent graph completer, all set once in the
 * constructor.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

import de.belmeza.yellowfleetapp.async.graph.Graph;

public class ProvidedVerify {
    public final String mUploadId;
    public final String mCheckSum;
    public final Graph.Completer<?> mParentPropagator;

    public ProvidedVerify(String uploadId, String checkSum, Graph.Completer<?> propagator) {
        mUploadId = uploadId;
        mCheckSum = checkSum;
        mParentPropagator = propagator;
    }
}
