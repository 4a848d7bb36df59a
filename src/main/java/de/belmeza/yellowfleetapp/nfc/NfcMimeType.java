package de.belmeza.yellowfleetapp.nfc;

/*
 * These are the supported MimeType, following a simple defines
 */
public class NfcMimeType {

    public static final String DRIVER_LICENSE_PLAIN = "driverlicense/plain";
    public static final String EVENT_PLAIN = "yfevent/plain";
    public static final String PERS_ID_PLAIN = "persid/plain";
    /**
     * The only type NfcManager registers for NDEF discovery.
     */
    public static final String TEXT_PLAIN = "text/plain";
}
