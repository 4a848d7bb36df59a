/*
 * Unchecked exception for scanner failures; each constructor only passes its arguments to
 * RuntimeException, so it can be thrown without being declared.
 */
package de.belmeza.yellowfleetapp.core.qrbarcode;

public final class CodeScannerException extends RuntimeException {

    public CodeScannerException() {
        super();
    }

    public CodeScannerException(String message) {
        super(message);
    }

    public CodeScannerException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodeScannerException(Throwable cause) {
        super(cause);
    }

    protected CodeScannerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
