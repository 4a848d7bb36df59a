/*
 * Adds the total fragment count and the parent graph completer to a fragment id, so consumers can
 * ask whether the parent run was cancelled.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

import de.belmeza.yellowfleetapp.async.graph.Graph;

public class ProvidedPayload extends ProvidedFragment {
    public final int mFragmentCount;
    public final Graph.Completer<?> mParentPropagator;

    public ProvidedPayload(int fragementCount, String uploadId, int fragmentId, Graph.Completer<?> propagator) {
        super(uploadId, fragmentId);

        mFragmentCount = fragementCount;
        mParentPropagator = propagator;
    }

    /**
     * False when no completer was given.
     */
    public boolean isCancelled() {
        return mParentPropagator != null && mParentPropagator.get().isCancelled();
    }
}
