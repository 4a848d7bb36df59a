/*
 * Callback for a decoded zxing Result, called by CodeScanner on the main thread after its decoding
 * flag is cleared.
 */
package de.belmeza.yellowfleetapp.core.qrbarcode;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

/**
 * Receives the code that the CodeScanner decoded, on the main thread. Decoding stops with it; the
 * scanner's startPreview() starts it again.
 */
public interface DecodeCallback {

    void onDecoded(@NonNull Result result);
}
