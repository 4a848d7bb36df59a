/*
 * Checked exception with neither message nor cause, so only its type tells the condition.
 */
package de.belmeza.yellowfleetapp.exceptions;

public class ServiceNotReadyException extends Exception
{
	public ServiceNotReadyException()
	{
		super();
	}
}
