/*
 * Holds the string keys that name fields in the synchronisation data exchanged between app and
 * server. Each value is the constant's name after the FIELD_ prefix, in lower case, so every
 * reader and writer shares one spelling.
 */
package de.belmeza.yellowfleetapp.core.synchronisation;

/**
 * @Description: Konstantenklasse des Modules für die Synchronisation zwischen App und Server.
 */
public class SynchronisationConstants
{
    /**
     * These literal constants are inlined into the classes that use them, so changing a value
     * needs those classes recompiled too.
     */
    public static final String FIELD_ID           = "id";
    public static final String FIELD_VERSION      = "version";
    public static final String FIELD_TYPE         = "type";
    public static final String FIELD_FLEET        = "fleet";
    public static final String FIELD_ACTION       = "action";
    public static final String FIELD_SYNC         = "sync";
    public static final String FIELD_TABLE        = "table";
    public static final String FIELD_HISTORY      = "history";
    public static final String FIELD_RESYNC       = "resync";
    public static final String FIELD_RESET        = "reset";
    public static final String FIELD_DATA         = "data";
    /**
     * Plural key "ids", distinct from the singular "id" above.
     */
    public static final String FIELD_IDS          = "ids";
    public static final String FIELD_TIMESTAMP    = "timestamp";
    public static final String FIELD_COLUMNS      = "columns";
    public static final String FIELD_META         = "meta";
    public static final String FIELD_RESULT       = "result";
    public static final String FIELD_MESSAGE      = "message";

}
