// Stand-in for com.google.mlkit.vision.documentscanner.GmsDocumentScanner of ML Kit's document scanner
// (play-services-mlkit-document-scanner, not served by any registry). Only what
// core/utils/DocumentScannerUtils and forms/ui/FormFragment call.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;

/** A document scanner client: an optional Play services module that gives the scan screen's intent. */
public interface GmsDocumentScanner extends OptionalModuleApi {
    Task<IntentSender> getStartScanIntent(Activity activity);
}
