/*
 * Carries one fragment's data as a byte array plus a separate size value, along with the inherited
 * fragment count, upload id, fragment number and parent completer.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

import de.belmeza.yellowfleetapp.async.graph.Graph;

public class ProvidedPayloadCdt extends ProvidedPayload {
    public final byte[] mPayload;
    public final int mPayloadSize;

    public ProvidedPayloadCdt(byte[] data, int size, int fragementCount, String uploadId, int fragmentId, Graph.Completer<?> propagator) {
        super(fragementCount, uploadId, fragmentId, propagator);

        mPayload = data;
        mPayloadSize = size;
    }
}
