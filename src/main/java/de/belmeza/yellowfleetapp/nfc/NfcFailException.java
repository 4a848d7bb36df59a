/*
 * Checked exception that carries an NFC error code next to its message; NfcManager fills both from
 * an NfcError constant.
 */
package de.belmeza.yellowfleetapp.nfc;

public class NfcFailException extends Exception {
    private static final long serialVersionUID = -8736255982901507623L;

    private int mErrorCode;
    private String mErrorMessage;

    /**
     * With this constructor getErrorCode returns 0 and getErrorMessage returns null; only
     * getMessage holds the text.
     */
    public NfcFailException(String message) {
        super(message);
    }

    public NfcFailException(String errorMessage, int errorCode) {
        super(errorMessage);
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() { return mErrorMessage; }

}
