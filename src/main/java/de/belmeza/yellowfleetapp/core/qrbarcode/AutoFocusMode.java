package de.belmeza.yellowfleetapp.core.qrbarcode;

/**
 * Auto-focus modes for the QR/Barcode scanner.
 */
public enum AutoFocusMode {

    SAFE, CONTINUOUS
}
