/*
 * Checked exception with no message or cause, and a fixed `serialVersionUID` for serialization.
 */
package de.belmeza.yellowfleetapp.exceptions;

public class StorageException extends Exception 
{
	private static final long serialVersionUID = -2159775482863562593L;

	public StorageException()
	{
		super();
	}
}
