// Stand-in for com.google.mlkit.vision.documentscanner.GmsDocumentScanning of ML Kit's document
// scanner (play-services-mlkit-document-scanner, not served by any registry). Only what
// core/utils/DocumentScannerUtils and forms/ui/FormFragment call. The scanner module is not part of
// this build: the start of a scan fails, so the callers fall back to the camera.
package com.google.mlkit.vision.documentscanner;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Tasks;

/** Entry point to the document scanner. */
public final class GmsDocumentScanning {
    private GmsDocumentScanning() {
    }

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        if (options == null)
            throw new IllegalArgumentException("options are required");
        return new GmsDocumentScanner() {
            @Override
            public com.google.android.gms.tasks.Task<android.content.IntentSender> getStartScanIntent(android.app.Activity activity) {
                // The scan always fails in this stub, unlike ML Kit, whose task normally gives the
                // scanner screen's IntentSender.
                return Tasks.forException(new UnsupportedOperationException("ML Kit document scanner module is not available"));
            }

            @Override
            public Feature[] getOptionalFeatures() {
                return new Feature[0];
            }
        };
    }
}
