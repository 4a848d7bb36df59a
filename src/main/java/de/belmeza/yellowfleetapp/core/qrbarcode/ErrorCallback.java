/*
 * Callback through which CodeScanner hands over each failure, posted to the main thread.
 */
package de.belmeza.yellowfleetapp.core.qrbarcode;

import androidx.annotation.NonNull;

/**
 * Receives the errors of the CodeScanner (no camera, camera busy or failing), on the main thread.
 */
public interface ErrorCallback {

    void onError(@NonNull Exception error);
}
