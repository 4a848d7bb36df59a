/*
 * Callbacks an activity must implement to receive NFC results and to control the NFC-disabled
 * hint.
 */
package de.belmeza.yellowfleetapp.nfc;

public interface NfcListener {

    boolean forceShowNfcHint();

    Runnable onCompletionNfcHint();

    void onNfcDataReceive(NfcResult nfcResult);
}
