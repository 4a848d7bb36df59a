/*
 * Carries one fragment's data as a string, with the fragment count, upload id, fragment number and
 * parent completer inherited from ProvidedPayload.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

import de.belmeza.yellowfleetapp.async.graph.Graph;

public class ProvidedPayloadTcp extends ProvidedPayload {
    public final String mPayload;

    public ProvidedPayloadTcp(String data, int fragementCount, String uploadId, int fragmentId, Graph.Completer<?> propagator) {
        super(fragementCount, uploadId, fragmentId, propagator);

        mPayload = data;
    }
}
