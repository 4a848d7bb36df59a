package de.belmeza.yellowfleetapp.exceptions;

/**
 * Exception to catch if assumption of changed IMEI is recognized.
 */
public class ImeiChangedException extends Exception
{
    /**
     * Requires a message; there is no constructor taking a cause.
     */
    public ImeiChangedException(String msg)
    {
        super(msg);
    }
}
