/*
 * Checked exception that adds no message, cause or fields of its own.
 */
package de.belmeza.yellowfleetapp.communication;

public class InternetConnectionFailException extends Exception {
    private static final long serialVersionUID = 7010723284992758116L;
}
