/*
 * Checked exception that carries only a caller-supplied message.
 */
package de.belmeza.yellowfleetapp.download;

@SuppressWarnings("serial")
public class WrongPackageIndexException extends Exception 
{
	public WrongPackageIndexException(String message)
	{
		super(message);
	}
}
