/*
 * Checked exception wrapping a cause; with a non-null cause, its message is the cause's
 * `toString()`.
 */
package de.belmeza.yellowfleetapp.exceptions;

public class ConnectionFailException extends Exception
{
	private static final long serialVersionUID = -2559785882869562593L;

	public ConnectionFailException(Throwable e)
    {
        super(e);
    }
}
